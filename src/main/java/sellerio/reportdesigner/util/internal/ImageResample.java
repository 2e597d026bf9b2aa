/*
 * Resamples an AWT image to a new size by bilinear interpolation done as two linear passes, and
 * separately whitens the colour of non-opaque pixels. The constructor grabs the source pixels as
 * packed ARGB ints. resample stretches each source row to the output width into an intermediate
 * buffer, then stretches each column of that buffer to the output height, and wraps the result in
 * a new image. resample clears the grabbed buffer, so each instance serves one call.
 */
package sellerio.reportdesigner.util.internal;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

public class ImageResample
{
   Image image;
   int inpixels[];
   int inwidth, inheight;

   /************************* ImageResample *****************************/
   public ImageResample(Image image) throws AWTException
   {
      this.image = image;
      inwidth = image.getWidth(null);
      inheight = image.getHeight(null);
      inpixels = new int[inwidth * inheight];
      PixelGrabber pg = new PixelGrabber(image, 0, 0, inwidth, inheight,
                                         inpixels, 0, inwidth);
      try
      {
         if (pg.grabPixels() == false)
         {
            throw new AWTException("Grabber return false :" + pg.status());
         }
      }
      catch (InterruptedException xx)
      {
         // Restores the interrupt flag so callers can still see the interruption.
         Thread.currentThread().interrupt();
         throw new AWTException("Interrupted while grabbing pixels");
      }
   }

   /************************* resample *****************************/
   public Image resample(int outwidth, int outheight)
   {
      // Intermediate buffer holding outwidth columns by the original inheight rows, row-major.
      int outpixels[] = new int[outwidth * inheight],
      ia, ir, ig, ib;
      int a0 = 0, r0 = 0, g0 = 0, b0 = 0, da = 0, dr = 0, dg = 0, db = 0;
      double x1, y1, delx, frac;
      int x, y, bx1, by, index1, index2;
      // The step is chosen so the first and last output columns land on the first and last source
      // columns. With inwidth 5 and outwidth 3 it is 4/2 = 2.0, sampling columns 0, 2 and 4. With
      // one output column it is 0, so only column 0 is used.
      delx = (outwidth > 1) ? (double) (inwidth - 1) / (outwidth - 1) : 0;
      int lastx = (inwidth - 1);

      for (y = 0; y < inheight; y++)
      {
         index1 = y * inwidth;
         index2 = y * outwidth;
         by = -1;
         // --- scale the line to new width --- //

         for (x = 0; x < outwidth; x++)
         {
            x1 = x * delx;
            bx1 = (int) x1;

            // by holds the base column whose channels and deltas are already loaded and is reset
            // to -1 for each row, so output columns that share a base column reuse them.
            if (bx1 != by)
            {
               by = bx1;
               ia = inpixels[index1 + bx1];
               b0 = ia & 0xff;
               g0 = (ia >> 8) & 0xff;
               r0 = (ia >> 16) & 0xff;
               a0 = (ia >>> 24) & 0xff;

               // Linear interpolation between neighbors.
               if (bx1 < lastx)
               {
                  ia = inpixels[index1 + bx1 + 1];
                  db = (ia & 0xff) - b0;
                  dg = ((ia >> 8) & 0xff) - g0;
                  dr = ((ia >> 16) & 0xff) - r0;
                  da = ((ia >>> 24) & 0xff) - a0;
               }
               else
               {
                  // The last column has no right neighbour, so zero deltas copy the edge pixel
                  // instead of reading into the next row.
                  da = dr = dg = db = 0;
               }
            }
            // For x1 = 1.5, frac is 0.5 and each channel becomes base + 0.5 * (neighbour - base),
            // truncated toward zero.
            frac = x1 - bx1;
            ir = (int) (a0 + frac * da);
            ig = (int) (r0 + frac * dr);
            ib = (int) (g0 + frac * dg);
            ia = (int) (b0 + frac * db);
            // Packs alpha, red, green and blue back into ARGB. Each result lies between two
            // channel bytes, so it stays in 0..255.
            outpixels[index2 + x] = ((ir << 24) & 0xff000000) | ((ig << 16) & 0x00ff0000) | ((ib << 8) & 0x0000ff00) | (ia & 0xff);
         }
      }
      inpixels = null;
      // The final pixels go to this local array. The field was cleared just above, so resample
      // runs once per instance.
      int inpixels[] = new int[outwidth * outheight];

      // --- resampling the image to the specified width,height --- //

      double dely;
      dely = (outheight > 1) ? (double) (inheight - 1) / (outheight - 1) : 0;
      int lasty = (inheight - 1);
      for (x = 0; x < outwidth; x++)
      {
         // ------ resample the image columnwise ------ //

         by = -1;
         for (y = 0; y < outheight; y++)
         {
            y1 = y * dely;
            bx1 = (int) y1;
            if (bx1 != by)
            {
               by = bx1;
               // Walks a column of the intermediate buffer, whose stride is outwidth.
               index2 = (bx1 * outwidth) + x;
               ia = outpixels[index2];
               b0 = ia & 0xff;
               g0 = (ia >> 8) & 0xff;
               r0 = (ia >> 16) & 0xff;
               a0 = (ia >>> 24) & 0xff;

               // Linear interpolation between neighbors.
               if (bx1 < lasty)
               {
                  index2 = ((bx1 + 1) * outwidth) + x;
                  ia = outpixels[index2];
                  db = (ia & 0xff) - b0;
                  dg = ((ia >> 8) & 0xff) - g0;
                  dr = ((ia >> 16) & 0xff) - r0;
                  da = ((ia >>> 24) & 0xff) - a0;
               }
               else
               {
                  da = dr = dg = db = 0;
               }
            }
            frac = y1 - bx1;
            ir = (int) (a0 + frac * da);
            ig = (int) (r0 + frac * dr);
            ib = (int) (g0 + frac * dg);
            ia = (int) (b0 + frac * db);
            inpixels[(y * outwidth) + x] = ((ir << 24) & 0xff000000) | ((ig << 16) & 0x00ff0000) | ((ib << 8) & 0x0000ff00) | (ia & 0xff);
         }
      }
      outpixels = null;
      return Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(outwidth, outheight, inpixels, 0, outwidth));
   }

   /**
    * Keeps each pixel's alpha but sets the colour of every pixel below full opacity to white, so
    * 0x40123456 becomes 0x40ffffff and 0xff123456 stays as it is. Any exception returns the
    * original image.
    */
   public static Image resetTransparentBackgroundColor(Image image)
   {
      try
      {
         int width = image.getWidth(null);
         int height = image.getHeight(null);
         int inpixels[] = new int[width * height];
         PixelGrabber pg = new PixelGrabber(image, 0, 0, width, height,
                                            inpixels, 0, width);
         if (pg.grabPixels() == false)
         {
            throw new AWTException("Grabber return false :" + pg.status());
         }

         for (int cnt = 0; cnt < inpixels.length; cnt++)
         {
            int val = (inpixels[cnt] >>> 24) & 0xff;
            if (val != 0xff)
            {
               inpixels[cnt] = ((val << 24) & 0xff000000) | (0xffffff);
            }
         }

         return Toolkit.getDefaultToolkit().createImage(
               new MemoryImageSource(width, height, inpixels, 0, width));
      }
      catch (Exception e)
      { ; }
      return image;
   }
}
