package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.util.internal.PNGJimiEncoder;

/**
 *	This class is used to generate the HTML text for RTF objects, which may span
 *	multiple pages
 */
public class XMLRTFObject extends XMLSubReport {
	
	private Vector lines = null;
	private ReportRTFObject rtfObject = null;

	/**
	 * Each element of lines is one line, a Vector of Object[] cells. An image cell holds {Image,
	 * Integer width, Integer height}. A text cell holds {String, FontMetrics, Color, Boolean
	 * underline}.
	 */
	public XMLRTFObject(ReportRTFObject rtfObject,Vector lines,
				int leftOffset,int y, int elementWidth, int elementHeight, XMLReport parent) {
		
		super(parent.report, leftOffset, y, elementWidth, elementHeight, parent);

		//a negative height means the parent's page height is used,
		//otherwise the object is limited to the given height
		if( elementHeight < 0 ) {
            this.pageHeight = parent.pageHeight;
		} else {
            // With checkVisibility set, pageBreak throws instead of going on to a new page, so the
            // object stays within elementHeight.
            checkVisibility = true;
            this.pageHeight = elementHeight;
		}
		this.rtfObject = rtfObject;
		this.lines = lines;
	}
	

	//override the run method
	public void run() {
		
		try {	
		
			int height = 0;
			String s = "";

			//process all the lines
			
			for(int i=0;i<lines.size();i++) {

				Vector cellData = (Vector)lines.elementAt(i);
				
				//initialize properties of the current line
				int lineHeight = 0;
				int fontDescent = 0;
				int fontAscent = 0;
				
				//get the max height and descent of a line
				for(int j=0;j<cellData.size();j++) {
								
					Object[] cell = (Object[])cellData.elementAt(j);
					if (cell[0] != null && cell[0] instanceof Image) {					
						int getHeight =((Integer)cell[2]).intValue();
						if (getHeight>lineHeight)
							lineHeight = getHeight;					
					}					
					else {
						FontMetrics fm = ((FontMetrics)cell[1]);
						if (fm.getMaxAscent() > fontAscent ) {
							fontAscent = fm.getMaxAscent();
							// The descent comes from the text cell with the largest ascent, not
							// the largest descent. Image cells add no descent.
							fontDescent = fm.getMaxDescent();
						}
						if (fontAscent > lineHeight)
							lineHeight = fontAscent;
					}
				}//end of for

				// A line that does not fit in the space left sends the text collected so far
				// first, then breaks the page. E.g. pageHeight 700, elementYPos 650, height 30: a
				// line of 16+5 gives 51 > 50 and breaks, while 15+5 fits.
				if( pageHeight - elementYPos < lineHeight + fontDescent + height ) {					
					//close the paragraph first				
					writeRichText(s);
					// elementYPos only moves forward in batches, here and after the loop, by the
					// height collected since the last flush.
					elementYPos = elementYPos + height;
					pageBreak(null);
					s = "";
					height = 0;
				}//end of if
				
				height = height + lineHeight + fontDescent;
				
				for(int j=0;j<cellData.size();j++) {
					
					Object[] cell = (Object[])cellData.elementAt(j);
					
					if (cell[0] != null && cell[0] instanceof Image) {
						//get the size of the image cell
						int width = ((Integer)cell[1]).intValue();
						int height1 = ((Integer)cell[2]).intValue();
	
						//write the image file to local disk

						ByteArrayOutputStream output = new ByteArrayOutputStream();                    				
						//check whether Jimi is included
						if (IOUtil.isJimiIncluded()) {
							// Without Jimi an image cell writes no file and no img tag; only the
							// line break may be added.
							PNGJimiEncoder.createPNGImage((Image)cell[0], output, 0);
							byte[] imageBytes = output.toByteArray();                        
							String filePath = null;
							String url = null;
							//user define the report file location
							if (rtfObject.getSavedFileLocation() != null && rtfObject.getSavedFileURL() != null) {
								// imageCount starts from the parent's value and rises per image,
								// so file names do not repeat within the export.
								filePath = rtfObject.getSavedFileLocation()+imageCount;
								url = rtfObject.getSavedFileURL()+imageCount;
								url = ChartObject.addExtension(url, 10);
							}
							else {
								filePath = imageName+imageCount;

								url = ChartObject.getChartName(imageName+imageCount, 10);
							}
							imageCount++;
							WriteDataFile wdf = new WriteDataFile();
							wdf.output(imageBytes, filePath+".png");

							s = s + "<img src=\""+url+"\" width="+width+" height="+height1+">";
						}
						output.close();
					
						// Every line except the last ends with <BR>, so the text has no trailing
						// break.
						if (j == cellData.size()-1 && i < lines.size()-1) {
							s = s + "<BR>";
						}
						
					}//end of if					
					else {
					
						FontMetrics fm = ((FontMetrics)cell[1]);
						String tmp = (String)cell[0];		
						tmp = QbUtil.replace(tmp, "\n", "<BR>");
						// Each pair of spaces becomes " &nbsp;" so HTML does not collapse runs of
						// spaces.
						tmp = QbUtil.replace(tmp, "  ", " &nbsp;");

						Font font = fm.getFont();

						s = s + "<font STYLE=\"";
						s= s + "color:" + DHTMLReport.colorToHTML((Color)cell[2]) + "; ";
						s = s + "font-family:"+ font.getName() + "; ";
						s = s + "font-size:"+ font.getSize() + "px; ";
						s = s + "font-weight:";
						if (font.isBold())
							s = s + "bold; ";
						else
							s = s + "normal; ";						
						s = s + "font-style:";
						if (font.isItalic())
							s = s + "italic; ";
						else
							s = s + "normal; ";
						//underline
						boolean bUnderline = ((Boolean)cell[3]).booleanValue();
						if (bUnderline) {
							s = s + "text-decoration:underline";
						}
						//end of styling
						s = s +"\">";
						
						if (j == cellData.size()-1 && i < lines.size()-1) {
							s = s + tmp + "<BR>";
						}
						else
							s = s + tmp;
							
						s = s + "</font>";									
					}
				}//end of for
			}//end of for

			if (s.length() > 0) {
				//write a paragraph for the rtf object
				writeRichText(s);
			}//end of if
			
			elementYPos = elementYPos + height;
		}//end of try
		catch(Exception e) {
			// pageBreak throws this message on purpose when checkVisibility is set, so only other
			// exceptions are printed.
			if(!(new String("Subreport page break.")).equals(e.getMessage())) {
				e.printStackTrace();
			}
		}
		catch(Error e) {
			e.printStackTrace();
		}
		finally {
			//close report tag
			try {closeElementTag("RICHTEXT");} catch(Exception e){}	
			// finish is set and the lock notified in finally, so the waiting parent thread is
			// woken even after an exception.
			finish = true;
			Object LOCK = getLOCK();
			synchronized(LOCK) {
				//wake the super thread
				try {LOCK.notify();} catch(Exception ee){}
			}				
		}					
	}                

			
	private void writeRichText(String text) throws Exception {
		out.write(XMLUtil.encodeCDATA(text));	
	}//end of writeRichText


	/**
	 * Since we have a specific constraint on the page height for the rtf object,
	 * we override this method of the 'XMLSubReport' class
	 */
	protected void pageBreak(ReportSection rs) throws Exception {
		
		// No break is taken while still within the page header area, so a page is never left with
		// only a header.
		if(elementYPos <= pageHeaderHeight ) {
			return;
		}//end of if		
		else {
			if(checkVisibility) {
				throw new Exception("Subreport page break.");
			}//end of inner if
			else {
				if(report.isExportToMultiPages()) {
					//close paragraph
					try {closeElementTag("RICHTEXT");} catch(Exception e) {}
					
					currentPageNumber++;
					
					Object LOCK = getLOCK();
					// Handing over to the parent thread and waiting until it notifies back keeps
					// the two threads writing one page at a time.
					synchronized(LOCK) {
						//wake the super thread
						try {LOCK.notify();} catch(Exception e){}
						//go to sleep
						try {LOCK.wait();} catch(Exception e){}	
					}
					
					//create a new RichText section, write the text style attribute,
					//initialize a new empty text
					ReportCell rc = new ReportCell();				
					rc.setWidth(maxWidthOfSections);
				
					String[] settings = {
						"X", "Y", "Width" 
					 };
				
					//open a new paragraph tag
					try {openElementTag("RICHTEXT",rc,null,
						0,settings);
					}
					catch(Exception e) {}					
					elementXPos = 0;
					
				}
			}
		}

	}//end of pageBreak	
				
}
