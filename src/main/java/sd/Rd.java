package sd;

import java.io.IOException;
import java.io.InputStream;

// character reader for internal and JAR resources ('\n' ends line)
final class Rd
{
  // current line
  static char ln[]=new char[512];
  static int n;

  private InputStream in;
  private byte[]  buf;
  private int     pos, bufLen;
  private String  text;
  private int     textPos;
  private boolean first=true;
  boolean lastNL=true;

  Rd(InputStream in)
  {
    this.in=in;
    buf=new byte[256];
  }

  Rd(String text)
  {
    this.text=text;
  }

  // read one byte
  private int rb()
  {
    if( pos>= bufLen)
    {
      try
      {
        bufLen=in.read( buf,0,buf.length);
      } catch( IOException e)
      {
        bufLen=-1;
      }
      pos=0;
      if( bufLen<=0)
      {
        bufLen=0;
        return -1;
      }
    }
    return buf[pos++]&255;
  }

  // read one character (utf-8)
  private int rc()
  {
    if( text!=null)
      return textPos<text.length() ?text.charAt(textPos++) :-1;
    int c=rb(); if( c<128) return c;
    if( (c&0xE0)==0xC0) return ((c&31)<<6) | (rb()&63);
    if( (c&0xF0)==0xE0) return ((c&15)<<12) | ((rb()&63)<<6) | (rb()&63);
    return '?';
  }

  // append one character to line
  static void put(int c)
  {
    if( n>= ln.length)
    {
      char[]  L=new char[ln.length*2];
      System.arraycopy( ln,0, L,0,n);
      ln=L;
    }
    ln[n++]=(char)c;
  }

  // read next line; false at end of input
  boolean next()
  {
    for( n=0; ;)
    {
      int c=rc(); if( c<0) return n>0; // last line without a trailing '\n'
      if( first) { first=false; if( c==0xFEFF) continue; }
      if( c=='\n') return lastNL=true;
      lastNL=false;
      put( c);
    }
  }

  void close()
  {
    if( in!=null)
    {
      try
      {
        in.close();
      } catch( IOException e)
      {
      }
      in=null;
    }
  }
}
