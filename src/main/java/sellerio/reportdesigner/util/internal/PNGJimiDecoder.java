/*
 * Decodes images through the Jimi library, either from a URL or from an in-memory byte array read
 * as a stream.
 */
package sellerio.reportdesigner.util.internal;

import com.sun.jimi.core.Jimi;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.net.URL;

public class PNGJimiDecoder
{
   public static Image getImage(URL url)
   {
      return Jimi.getImage(url);
   }

   public static Image getImage(byte[] b)
   {
      return Jimi.getImage(new ByteArrayInputStream(b));
   }
}
