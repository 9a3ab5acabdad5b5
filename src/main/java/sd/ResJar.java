/*
 * Opens named resources from the classpath relative to this class, returning null if opening
 * throws any Throwable.
 */
package sd;

import java.io.InputStream;

public final class ResJar implements Res
{
  public InputStream open(String name)
  {
    try
    {
      return getClass().getResourceAsStream(name);
    } catch( Throwable e)
    {
      return null;
    }
  }
}
