/*
 * Renders a rich-text element's pre-laid-out lines as absolutely positioned DHTML blocks, split
 * across columns and pages. run measures each line, turns its cells into escaped, styled HTML or
 * image tags, and collects them in a buffer. It passes the buffer to writeRichText whenever a
 * column fills, then calls pageBreak, which either rewinds to pageTopY for the next column or
 * closes the page. drawBorder draws a background or border block behind the text, sized from the
 * shared elementYPos, pageTopY and bottomY. In multi-page exports pageBreak hands control to
 * another thread through notify and wait on the shared lock, and run's finally block sets finish
 * and notifies.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.util.internal.PNGJimiEncoder;

public class DHTMLRTFObject extends DHTMLSubReport {

   /**
    * Each element is a Vector of Object[] cells. An image cell holds the Image, its width and its
    * height as Integers; a text cell holds the String, its FontMetrics, its Color and an underline
    * Boolean.
    */
   private Vector lines = null;
   private ReportRTFObject rtfObject = null;

   /**
    * Zero-based index of the column being filled; writeRichText multiplies it by column width plus
    * spacing to get the block's left edge.
    */
   private int currentColumnCount = 0;
   /**
    * Deepest elementYPos reached by any finished column on the current page, so the border and the
    * final position cover the tallest column.
    */
   private int bottomY = 0;
   /**
    * Y position where the current page's columns start; each new column rewinds elementYPos to it.
    */
   private int pageTopY = 0;

   /**
    * Only the first drawn block gets a top border, unless the border is closed.
    */
   private boolean drawTop = true;
   /**
    * Set only just before the last drawBorder in run, so only the closing block gets a bottom
    * border.
    */
   private boolean drawBottom = false;
   /**
    * Set by the first writeRichText; until then drawBorder outputs nothing.
    */
   private boolean started = false;

   public DHTMLRTFObject(ReportRTFObject rtfObject, Vector lines, int startXPos, int startYPos, int elementHeight, int sectionHeight, DHTMLReport report) {
      super(report.report, startXPos, startYPos, elementHeight, sectionHeight, report);

      // A negative sectionHeight takes the page height from the report; otherwise the section
      // height is the limit and checkVisibility is set, so overflow ends rendering instead of
      // starting a new page.
      if (sectionHeight < 0) {
         this.pageHeight = report.pageHeight;
      }
      else {
         this.checkVisibility = true;
         this.pageHeight = sectionHeight;
      }

      this.pageTopY = startYPos;
      this.rtfObject = rtfObject;
      this.lines = lines;
   }

   public void run() {
      try {

         // The 999 value is never used: the second break test at the column check only applies
         // when colHeight is recomputed here. For example, 300 px of text in 3 columns gives
         // colHeight 100.
         float colHeight = 999f;
         // Text is split evenly across the columns only for single-page exports outside of sections
         if (!this.report.isExportToMultiPages() && !this.checkVisibility) {
            colHeight = (float) getTotalTextHeight() / this.rtfObject.getActualColumnCount();
         }

         String data = "";

         int currentColHeight = 0;
         for (int i= 0; i < lines.size(); i++) {
            Vector vLine = (Vector) lines.elementAt(i);

            // A line's height is the largest ascent among its cells plus the descent of the text
            // cell with the largest ascent, not the largest descent overall. An image adds its
            // height as ascent and no descent. getTotalTextHeight uses the same rule and must be
            // kept in step with this one.
            int maxAscent = 0;
            int maxDescent = 0;
            int fontAscent = 0;
            for (int j = 0; j < vLine.size(); j++) {
               Object [] cell = (Object []) vLine.elementAt(j);

               if (cell[0] != null && cell[0] instanceof Image) {
                  int h = ((Integer) cell[2]).intValue();
                  if (h > maxAscent) maxAscent = h;
               }
               else {
                  FontMetrics viewerMetrics = QbUtil.getViewerFontMetrics((FontMetrics) cell[1], report.isAdjustFont());

                  if (viewerMetrics.getMaxAscent() > fontAscent) {
                     fontAscent = viewerMetrics.getMaxAscent();
                     maxDescent = viewerMetrics.getMaxDescent();
                  }
                  if (fontAscent > maxAscent) maxAscent = fontAscent;
               }
            }

            // In multi-page or section mode a line breaks the column when it would not fit below
            // elementYPos plus the unflushed height. With pageHeight 800, elementYPos 700,
            // currentColHeight 80 and a 25 px line, 100 < 105 breaks. In single-page mode the
            // break comes once the column has reached colHeight.
            if ((this.report.isExportToMultiPages() || this.checkVisibility) && this.pageHeight - this.elementYPos < maxAscent + maxDescent + currentColHeight
               || (!this.report.isExportToMultiPages() && !this.checkVisibility && currentColHeight >= colHeight)) {

               // Skips flushing when the very first line already forces a break, so no empty block
               // is written.
               if (i > 0) {
                  writeRichText(data, currentColHeight);
               }

               // elementYPos only advances when a chunk is flushed; pageBreak and drawBorder rely
               // on it holding the column's bottom.
               this.elementYPos += currentColHeight;
               pageBreak(null);

               data = "";
               currentColHeight = 0;
            }

            // Added after the break test, so a line that triggered the break counts toward the new
            // column.
            currentColHeight += maxAscent + maxDescent;

            for (int j = 0; j < vLine.size(); j++) {
               Object [] cell = (Object []) vLine.elementAt(j);

               if (cell[0] != null && cell[0] instanceof Image) {
                  int width = ((Integer) cell[1]).intValue();
                  int height = ((Integer) cell[2]).intValue();
                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  // Without the encoder, a 1-pixel-high placeholder of the image's width keeps the
                  // horizontal spacing.
                  if (IOUtil.isJimiIncluded()) {
                     PNGJimiEncoder.createPNGImage((Image) cell[0], baos, 0);
                     byte [] imageBytes = baos.toByteArray();

                     String savedFileLocation = this.rtfObject.getSavedFileLocation();
                     String savedFileURL = this.rtfObject.getSavedFileURL();

                     String imageFileName = null;
                     String imageFileURL = null;
                     // Both the saved location and the URL must be set to name the file after
                     // them; otherwise the element's imageName is used. imageCount is appended in
                     // both cases.
                     if (savedFileLocation != null && savedFileURL != null) {
                        imageFileName = savedFileLocation + imageCount;
                        imageFileURL = ChartObject.addExtension(savedFileURL + imageCount, 10);
                     }
                     else {
                        imageFileName = this.imageName + imageCount;
                        imageFileURL = ChartObject.getChartName(this.imageName + imageCount, 10);
                     }

                     // imageCount advances only here, after the names are built, so the written
                     // file and its URL share one counter value.
                     if (!this.report.isDynamicExport) {
                        imageCount++;
                        WriteDataFile wdf = new WriteDataFile();
                        wdf.output(imageBytes, imageFileName + ".png");
                        data = data + "<IMG " + qt("SRC", imageFileURL) + " border=\"0\"" + qt("HEIGHT", height) + " " + qt("WIDTH", width) + ">";
                     }
                     else {
                        String sUrl = doDynamicImageExport(imageBytes);
                        data = data + "<IMG " + qt("SRC", sUrl) + " border=\"0\"" + qt("HEIGHT", height) + " " + qt("WIDTH", width) +  ">";

                     }
                  }
                  else {
                     data = data + "<IMG " + qt("HEIGHT", 1) + " " + qt("WIDTH", width) + ">";
                  }
                  baos.close();

                  // Every line except the last ends with a break after its final cell.
                  if (j == vLine.size() - 1 && i < lines.size() - 1) {
                     data = data + "<BR>";
                  }
               }
               else {

                  FontMetrics meta = (FontMetrics) cell[1];
                  String text = (String) cell[0];

                  // Ampersands are escaped first so the entities added by the next replacements
                  // are not escaped again.
                  text = QbUtil.replace(text, "&", "&amp;");
                  text = QbUtil.replace(text, "<", "&lt;");
                  text = QbUtil.replace(text, ">", "&gt;");
                  text = QbUtil.replace(text, "\"", "&quot;");
                  
                  // Done after escaping so the inserted break tags themselves stay unescaped.
                  text = QbUtil.replace(text, "\n", "<BR>");
                  // Keeps runs of spaces from collapsing: four spaces become " &nbsp; &nbsp;".
                  text = QbUtil.replace(text, "  ", " &nbsp;");

                  String convertedText = "";
                  for (int k = 0; k < text.length(); k++) {
                	  char cc = text.charAt(k);
                      // Characters above 255 become numeric references; U+20AC becomes "&#8364;".
                      if (cc > 255) {
                         convertedText += "&#" + (int) cc + ";";
                      }
                      else {
                         convertedText += cc;
                      }
                  }
                  text = convertedText;
                  
                  Font f = meta.getFont();
                  data = data + "<font STYLE=\"";
                  data = data + "color:" + DHTMLReport.colorToHTML((Color) cell[2]) + "; ";
                  String fontName = f.getName();

                  // Java logical font names are mapped to browser fonts; any other name passes
                  // through unchanged.
                  if (fontName.equals("Dialog") || fontName.equals("SansSerif")) {
                     fontName = "Arial";
                  }

                  if (fontName.equals("Monospaced")) {
                     fontName = "Courier New";
                  }

                  data = data + "font-family:" + fontName + "; ";
                  data = data + "font-size:" + QbUtil.resizeExportFont(f.getSize(), report.isAdjustFont()) + "pt; ";

                  data = data + "font-weight:" + (f.isBold() ? "bold; " : "normal; ");
                  data = data + "font-style:" + (f.isItalic() ? "italic; " : "normal; ");
                  
                  // Underline is the last property, so it carries no trailing semicolon before the
                  // closing quote.
                  if (((Boolean) cell[3]).booleanValue()) {
                     data = data + "text-decoration:underline";
                  }

                  data = data + "\">" + text;
                  // The line break goes inside the font element, before it closes.
                  if (j == vLine.size() - 1 && i < lines.size() - 1) {
                     data = data + "<BR>";
                  }

                  data = data + "</font>";
               }
            }
         }

         // Flushes the last partial column, which the break check never reached.
         if (data.length() > 0) {
            writeRichText(data, currentColHeight);
         }

         this.elementYPos += currentColHeight;

         // This is needed if the rich text block doesn't fill in its height to the end
         if (this.bottomY > this.elementYPos) {
            this.elementYPos = this.bottomY;
         }

         // Must be set before this drawBorder call so the final block closes with a bottom edge.
         this.drawBottom = true;
         drawBorder();
         
         // Moves past the outer border, which drawBorder grew by border minus one below the text,
         // so following content starts beneath it.
         if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
            this.elementYPos = this.elementYPos + rtfObject.getBorder() - 1;
         }
      }
      catch (Exception e) {
         // The section-overflow exception thrown by pageBreak ends rendering quietly; other
         // exceptions are printed.
         if (!new String("Subreport page break.").equals(e.getMessage())) {
            e.printStackTrace();
         }
      }
      catch (Error er) {
      }

      finally {
         // Runs even after the overflow exception, so a thread waiting on the lock is always
         // woken.
         this.finish = true;

         Object lock = getLOCK();
         synchronized (lock) {
            try {
               lock.notify();
            }
            catch (Exception eIn) {}
         }
      }
   }

   /**
    * Writes one flushed column chunk as a positioned block. In section mode its height is the
    * element's fixed height, not the measured text height.
    */
   private void writeRichText(String data, int height) throws Exception {
      this.started = true;

      int x = getX(null);
      int y = getY(null);

      int maxWidth = this.maxWidthOfSections;

      int h = height;
      if (this.checkVisibility) {
         h = this.rtfObject.getHeightOfElement();
      }

      StringBuffer sb = new StringBuffer();

      // For example, if column width plus spacing is 200 px, column 2 starts at x + 400.
      int left = x + QbUtil.toPixel(this.rtfObject.getColumnWidth() + this.rtfObject.getColumnSpacing()) * this.currentColumnCount;

      sb.append("<DIV ID=\"DivName");
      sb.append(this.divnameCount);
      sb.append("\" STYLE=\"position:absolute; ");
      sb.append("left:" + left + "px; ");
      sb.append("top:" + y + "px; ");
      sb.append("width:" + maxWidth + "px; height:");
      sb.append(h);
      sb.append("px; ");
      sb.append("margin:0px 0px 0px 0px; padding:0px 0px 0xp 0px; ");
      sb.append("\">");

      sb.append(data);

      sb.append("</DIV>\n");
      // Keeps every generated block id unique across text and border blocks.
      this.divnameCount++;

      out.write(sb.toString());
   }

   protected void pageBreak(ReportSection section) throws Exception {
      // Does nothing while elementYPos has not passed the page header height.
      if (this.elementYPos <= this.pageHeaderHeight) {
         return;
      }

      // When this is not the last column, the deepest y is recorded and the next column starts at
      // pageTopY. No border is drawn, so one border spans all columns of a page.
      if (this.currentColumnCount < rtfObject.getActualColumnCount() - 1) {
         if (this.elementYPos > this.bottomY) {
            this.bottomY = this.elementYPos;
         }

         this.elementYPos = this.pageTopY;
         this.currentColumnCount++;

         return;
      }

      // On the last column the tallest column sets the bottom, so the border covers it.
      if (this.bottomY > this.elementYPos) {
         this.elementYPos = this.bottomY;
      }

      drawBorder();

      // Section mode has no next page, so rendering is aborted through run's catch.
      if (this.checkVisibility) {
         throw new Exception("Subreport page break.");
      }

      // Multi-page mode wakes the waiting thread and blocks until woken back. It then starts a
      // fresh page whose top is the current elementYPos.
      if (this.report.isExportToMultiPages()) {
         this.currentPageNumber++;

         Object lock = getLOCK();
         synchronized (lock) {
            try {
               lock.notify();
            }
            catch (Exception eIn) {}

            try {
               lock.wait();
            }
            catch (Exception e) {}
         }

         this.currentColumnCount = 0;
         this.pageTopY = this.elementYPos;
         this.elementXPos = 0;
         this.bottomY = 0;
      }
   }

   /**
    * Sums line heights with the same ascent and descent rule as run; used only to split text
    * evenly across columns in single-page mode.
    */
   private int getTotalTextHeight() {
      int tHeight = 0;
      for (int i = 0; i < lines.size(); i++) {
         Vector vLine = (Vector) lines.elementAt(i);

         int maxAscent = 0;
         int maxDescent = 0;
         int fontAscent = 0;
         for (int j = 0; j < vLine.size(); j++) {
            Object [] cell = (Object []) vLine.elementAt(j);

            if (cell[0] != null && cell[0] instanceof Image) {
               int h = ((Integer) cell[2]).intValue();
               if (h > maxAscent) maxAscent = h;
            }
            else {
               FontMetrics viewerMetrics = QbUtil.getViewerFontMetrics((FontMetrics) cell[1], report.isAdjustFont());

               if (viewerMetrics.getMaxAscent() > fontAscent) {
                  fontAscent = viewerMetrics.getMaxAscent();
                  maxDescent = viewerMetrics.getMaxDescent();
               }
               if (fontAscent > maxAscent) maxAscent = fontAscent;
            }
         }

         tHeight += (maxAscent + maxDescent);

      }

      return tHeight;
   }

   private void drawBorder() throws Exception {
      if (!this.started) {
         return;
      }

      int x1 = getX(null);
      // Subtracting the column height moves the block's top back to where the current page's text
      // began.
      int y1 = getY(null) - (this.elementYPos - this.pageTopY);

      int w1 = this.maxWidthOfSections;
      int h1 = this.elementYPos - this.pageTopY;
      if (this.checkVisibility) {
         h1 = this.rtfObject.getHeightOfElement();
      }

      // The box grows outward by the border on each side. With a 2 px border, x1 and y1 move
      // up-left by 2 and the width and height grow by 3.
      if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
         x1 -= rtfObject.getBorder();
         y1 -= rtfObject.getBorder();
         w1 += (rtfObject.getBorder() * 2) - 1;
         h1 += (rtfObject.getBorder() * 2) - 1;
      }
      
      // A block is written only when there is a coloured border or a background colour.
      if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null || rtfObject.getBgColor() != null) {
         StringBuffer sb = new StringBuffer();

         sb.append("<DIV ID=\"DivName");
         sb.append(this.divnameCount);
         sb.append("\" STYLE=\"position:absolute; ");

         sb.append("left:" + x1 + "px; ");
         sb.append("top:" + y1 + "px; ");
         sb.append("width:" + w1 + "px; height:");
         sb.append(h1 + "px; ");
         sb.append("margin:0px 0px 0px 0px; padding:0px 0px 0xp 0px; ");

         if (rtfObject.getBgColor() != null) {
            sb.append("background-color:");
            sb.append(DHTMLReport.colorToHTML(rtfObject.getBgColor()));
            sb.append("; ");
         }

         if (rtfObject.getBorder() > 0 && rtfObject.getBorderColor() != null) {
            sb.append("border-style:solid; ");

            sb.append("border-width:");
            // Widths are top, right, bottom, left. The sides are always drawn, while the top and
            // bottom edges are left open across page continuations.
            sb.append(this.drawTop || rtfObject.isBorderClosed() ? rtfObject.getBorder() : 0);
            sb.append("px ");
            sb.append(rtfObject.getBorder());
            sb.append("px ");
            sb.append(this.drawBottom || rtfObject.isBorderClosed() || this.checkVisibility ? rtfObject.getBorder() : 0);
            sb.append("px ");
            sb.append(rtfObject.getBorder());
            sb.append("px; ");

            sb.append("border-color:");
            sb.append(DHTMLReport.colorToHTML(rtfObject.getBorderColor()));
            sb.append("; ");
         }

         // A negative z-index keeps the block behind the text blocks.
         sb.append("z-index:-5; ");

         sb.append("\">");

         sb.append("</DIV>\n");
         this.divnameCount++;

         out.write(sb.toString());
      }

      // Cleared after the first call past the started check, so later continuation blocks are open
      // at the top.
      if (this.drawTop)
         this.drawTop = false;
   }
}
