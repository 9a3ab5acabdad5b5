/*
 * Abstracts opening a named resource as an input stream; ResJar implements it from the classpath.
 */
package sd;

import java.io.InputStream;

public interface Res
{
  InputStream open(String name);
}
