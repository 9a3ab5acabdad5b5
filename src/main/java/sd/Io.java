/*
 * Reads a named resource, looked up through the class of Sid.inst, fully into a byte array;
 * returns null if it is missing or reading fails.
 */
package sd;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

final class Io
{
  private Io()
  {
  }

  static byte[] read(String name)
  {
    try {
      InputStream in=Sid.inst.getClass().getResourceAsStream(name);
      if( in==null)
        return null;
      ByteArrayOutputStream bo=new ByteArrayOutputStream();
      byte[]  data=new byte[4096];
      for( int len;(len=in.read( data))>0 ;)
        bo.write( data,0,len);
      in.close();
      return bo.toByteArray();
    } catch( Exception e)
    {
      return null;
    }
  }
}
