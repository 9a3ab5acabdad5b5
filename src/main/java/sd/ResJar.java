package sd;

import java.io.InputStream;

public final class ResJar implements Res
{
  public InputStream open(String name)
  {
    try
    {
      StringBuffer  b=new StringBuffer(""); b.append(name);
      return getClass().getResourceAsStream(b.toString());
    } catch( Throwable e)
    {
      return null;
    }
  }
}
