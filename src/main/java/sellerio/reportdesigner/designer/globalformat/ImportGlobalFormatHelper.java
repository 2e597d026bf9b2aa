/*
 * Reads an XML global-format file and turns it into a serialized byte array of report elements:
 * label, column header, image, chart, formula, column, line and grid. getInputStream opens and
 * parses the file, then importXMLDocument walks the root element's children. For each recognised
 * tag it builds a fresh element and fills it through importElement, importFormula or importColumn.
 * All three share processAttributes for fonts, colors, border, alignment, size and line style, and
 * the formula and column paths also call processFormat to fill per-type format slots. The output
 * is a version int and the adjust-viewer-font flag, followed by a presence boolean and the
 * element's own data for each slot in a fixed order.
 */
package sellerio.reportdesigner.designer.globalformat;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ColumnHeader;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.report.ReadDataFile;
import sellerio.reportdesigner.util.DateTimeFormat;
import sellerio.reportdesigner.util.LocaleDateTimeFormat;
import sellerio.reportdesigner.util.LocaleNumericFormat;
import sellerio.reportdesigner.util.LogicalFormat;
import sellerio.reportdesigner.util.NumericFormat;
import sellerio.reportdesigner.util.StringFormat;

public class ImportGlobalFormatHelper {
	
	public ImportGlobalFormatHelper() {
	}
	
	
	/**
	 * Null or blank names are rejected before anything is opened. Any failure while opening,
	 * parsing or serializing is printed and rethrown as an IOException that carries only the
	 * original message. The finally block closes the stream whether parsing succeeded or not.
	 */
	public byte[] getInputStream(String fileName) throws IOException {
		if (fileName == null || fileName.trim().equals("")) 
			throw new IOException("No file name selected !");
		
		InputStream in = null;
		
		try {
			in = new ReadDataFile().getInputStream(fileName);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dbuilder = dbf.newDocumentBuilder();
			Document doc = dbuilder.parse(in);
			return importXMLDocument(doc);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new IOException(ex.getMessage());
		} finally {
			if (in != null) in.close();
		}
	}
	
	
	/**
	 * Only direct children of the root are examined, and unknown tags are ignored. If a tag
	 * appears twice, the later element replaces the earlier one, because each match creates a new
	 * object. A null document yields output in which every presence flag is false.
	 */
	private byte[] importXMLDocument(Document doc) throws Exception{
		boolean isUseDefaultSize = true;
		boolean isAdjustViewerFont = false;
		
		ReportElement rc = null;
		ReportElement ic = null;
		ReportElement co = null;
		ColumnHeader ch  = null;
		// Four-slot arrays: index 0 holds the element carrying the attributes and string format, 1
		// the logical format, 2 the numeric format and 3 the date-time format. processFormat fills
		// slots 1 to 3 with plain ReportCells, even for columns.
		ReportElement[] fo = {null,null,null,null};
		ReportElement[] rco = {null,null,null,null};
		ReportLine ln = null;
		ReportGrid gr = null;
		NamedNodeMap attr = null;
		
		if (doc != null) {
			Node rootNode = doc.getDocumentElement();
			
			Node node = null;
			NodeList nodeList = rootNode.getChildNodes();
			// getChildNodes also returns whitespace text nodes; their name "#text" matches none of
			// the tags below, so they are passed over.
			for (int n = 0; n < nodeList.getLength(); n++) {
				node = nodeList.item(n);
				if (node != null) {
					String name = node.getNodeName();
					if (name.equals("AdjustViewerFont")) {
						String ret = XMLUtil.readText(node);
						isAdjustViewerFont = XMLUtil.parseBoolean(ret);
					}
					if (name.equals("Label")) {
						rc = new ReportCell();
						importElement(node, rc);
					}
					if (name.equals("ColumnHeader")) {
						ch = new ColumnHeader();
						importElement(node, ch);
					}
					if (name.equals("Image")) {
						ic = new ReportImage();
						importElement(node, ic);
						attr = node.getAttributes();
						if (attr!= null) {
							Node item = attr.getNamedItem("UseDefaultSize");
							// Parsed through Boolean, so only "true" in any letter case gives true
							// and any other text gives false. If the attribute is absent, the
							// default true is kept.
							if (item != null) isUseDefaultSize = (new Boolean(item.getNodeValue())).booleanValue();
						}
					}
					if (name.equals("Chart")) {
						co = new ReportChartObject();
						importElement(node, co);						
					}
					if (name.equals("Formula")) {
						// A plain StringFormat is set first so the formula still has a format when
						// no String child exists or its pattern fails to parse; the same holds for
						// the column below.
						fo[0] = new ReportCell();
						((ReportCell)fo[0]).setDataFormat(new StringFormat());
						importFormula(node, fo);
					}
					if (name.equals("Column")) {
						rco[0] = new ReportColumn();
						((ReportColumn)rco[0]).setDataFormat(new StringFormat());
						importColumn(node, rco);
					}
					if (name.equals("Line")) {
						ln = new ReportLine();
						importElement(node, ln);						
					}
					if (name.equals("Grid")) {
						gr = new ReportGrid();
						importElement(node, gr);						
					}
				}
			}
		}
		
		// Written as the first four bytes of the output, ahead of every flag and element.
		final int RPIM_VERSION = 0x94;
		
		// Serialize the imported elements; each one is preceded by a presence flag
		ByteArrayOutputStream bout = new ByteArrayOutputStream(2048);
		DataOutputStream dout = new DataOutputStream(bout);
		
		// Layout: int version, boolean adjust-viewer-font, then for each slot a boolean presence
		// flag, followed by that element's write output only when the flag is true.
		dout.writeInt(RPIM_VERSION);
		
		dout.writeBoolean(isAdjustViewerFont);
		
		if (rc != null) {
			dout.writeBoolean(true);
			rc.write(dout);
		} else
			dout.writeBoolean(false);

		if (ch != null) {
			dout.writeBoolean(true);
			ch.write(dout);
		} else
			dout.writeBoolean(false);

		if (ic != null) {
			dout.writeBoolean(true);
			ic.write(dout);
			// The default-size flag follows the image data and is written only when an image
			// exists, so an absent image occupies a single byte.
			dout.writeBoolean(isUseDefaultSize);			
		} else
			dout.writeBoolean(false);

		if (co != null) {
			dout.writeBoolean(true);
			co.write(dout);
		} else
			dout.writeBoolean(false);

		// Formula slots go out in index order 0 to 3, then column slots 0 to 3, then line, then
		// grid; a reader must consume them in exactly this sequence.
		if (fo[0] != null) {
			dout.writeBoolean(true);
			fo[0].write(dout);
		} else
			dout.writeBoolean(false);

		if (fo[1] != null) {
			dout.writeBoolean(true);
			fo[1].write(dout);
		} else
			dout.writeBoolean(false);

		if (fo[2] != null) {
			dout.writeBoolean(true);
			fo[2].write(dout);
		} else
			dout.writeBoolean(false);

		if (fo[3] != null) {
			dout.writeBoolean(true);
			fo[3].write(dout);
		} else
			dout.writeBoolean(false);

		if (rco[0] != null) {
			dout.writeBoolean(true);
			rco[0].write(dout);
		} else
			dout.writeBoolean(false);

		if (rco[1] != null) {
			dout.writeBoolean(true);
			rco[1].write(dout);
		} else
			dout.writeBoolean(false);

		if (rco[2] != null) {
			dout.writeBoolean(true);
			rco[2].write(dout);
		} else
			dout.writeBoolean(false);

		if (rco[3] != null) {
			dout.writeBoolean(true);
			rco[3].write(dout);
		} else
			dout.writeBoolean(false);

		if (ln != null) {
			dout.writeBoolean(true);
			ln.write(dout);
		} else
			dout.writeBoolean(false);

		if (gr != null) {
			dout.writeBoolean(true);
			gr.write(dout);
		} else
			dout.writeBoolean(false);
		
		// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray still
		// returns every byte written.
		dout.flush();
		dout.close();
		bout.close();
		
		return bout.toByteArray();
	}
	
	
	/**
	 * Only the node's attributes are applied; its child elements are ignored for these element
	 * kinds.
	 */
	private void importElement(Node node, ReportElement element) {
		if (node != null) {
			NamedNodeMap attr = node.getAttributes();
			processAttributes(attr, element);
		}
	}
	
	/**
	 * formats[0] must already be set, because processAttributes calls setters on it without a null
	 * check.
	 */
	private void importFormula(Node node, ReportElement[] formats) {
		if (node != null) {
			NamedNodeMap attr = node.getAttributes();
			processAttributes(attr, formats[0]);
			processFormat(node, formats);
		}
	}
	
	/**
	 * Applies the shared attributes, then the secondary "2" attributes, to rco[0], which must be a
	 * ReportColumn for the casts to succeed. Child format elements are processed last.
	 */
	private void importColumn(Node node, ReportElement[] rco) {
		
		if (node != null) {
			// default values
			String fontType  = Font.DIALOG;
			Color  fontColor = Color.black;
			int fontStyle    = Font.PLAIN;
			int fontSize     = 9;

			Color bgColor2   = new Color(233, 233, 233);

			int   alternateRow  = 0;

			NamedNodeMap attr = node.getAttributes();
			processAttributes(attr, rco[0]);			
			
			if (attr != null) {
				Node item;

				// secondary font color
				try {
				    item = attr.getNamedItem("FontColor2");
				    if (item != null) {
						// The decimal integer is passed to Color(int), which takes the low 24 bits
						// as RGB with full opacity; for example "16711680" gives red 255, green 0,
						// blue 0. A non-numeric value skips the setter.
						fontColor = new Color(Integer.parseInt(item.getNodeValue()));
						((ReportColumn)rco[0]).setFontColor2(fontColor);
				    }
				} catch (NumberFormatException nfex) {
				}

				// secondary font family, only if installed
				item = attr.getNamedItem("FontType2");
				// A family is taken only on an exact, case-sensitive match with an installed
				// family; otherwise Dialog is kept.
				if (item != null) {
					String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
					for (int i = 0; i < fonts.length; i++) {
						if (fonts[i].equals(item.getNodeValue())){
							fontType = fonts[i];
						}
					}
				}

				try {
				    item = attr.getNamedItem("FontStyle2");					
				    if (item != null) fontStyle = Integer.parseInt(item.getNodeValue());
				} catch (NumberFormatException nfex) {
				}

				try {
				    item = attr.getNamedItem("FontSize2");
				    if (item != null) fontSize = Integer.parseInt(item.getNodeValue());
				} catch (NumberFormatException nfex) {
				}

				// Runs whenever the node has attributes, so a column with no FontType2, FontStyle2
				// or FontSize2 still gets Dialog, plain, size 9 as its secondary font.
				try {
				    Font font = new Font(fontType, fontStyle, fontSize);
				    ((ReportColumn)rco[0]).setFont2(font);
				} catch (Exception ex) {}

				// secondary background color; "null" clears it
				try {
				    item = attr.getNamedItem("BackgroundColor2");
				    if (item != null) {
					    String sBgColor2 = item.getNodeValue();
					    if (sBgColor2.equalsIgnoreCase("null")) sBgColor2 = null;
					    // A value that is neither "null" nor a decimal integer throws, so the
					    // secondary background setter is never reached.
					    if(sBgColor2 != null){					
					    	bgColor2 = new Color(Integer.parseInt(sBgColor2));
					    }
					    else {
					    	bgColor2 = null;
					    }
					    ((ReportColumn)rco[0]).setBgColor2(bgColor2);
				    }

				} catch (NumberFormatException nfex) {
				}

				
				try {
				    item = attr.getNamedItem("AlternateRow");
				    if (item != null) {
						// Negative counts are clamped, so "-3" becomes 0; non-numeric text leaves
						// the column's value unchanged.
						alternateRow = Integer.parseInt(item.getNodeValue());	
						if (alternateRow < 0) alternateRow = 0;	
						((ReportColumn)rco[0]).setAlternateRow(alternateRow);
				    }
				} catch (NumberFormatException nfex) {
				}
			}
			
			processFormat(node, rco);
		}
	}
	
	/**
	 * Each attribute is handled in its own try block, so one malformed value does not stop the
	 * rest. A missing or malformed attribute leaves the element's current value, except the font,
	 * which is always replaced and falls back to Dialog, plain, size 9.
	 */
	private void processAttributes(NamedNodeMap attr, ReportElement re) {
		if (attr != null) {
			Node item;
			try {
				item = attr.getNamedItem("FontColor");
				if (item != null) {					
					re.setFontColor(new Color(Integer.parseInt(item.getNodeValue())));
				}
			} catch (NumberFormatException nfex) {
			}

			// default values
			String fontType  = Font.DIALOG;
			int fontStyle    = Font.PLAIN;
			int fontSize     = 9;
			
			item = attr.getNamedItem("FontType");
			if (item != null) {
				String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
				for (int i = 0; i < fonts.length; i++) {					
					if (fonts[i].equals(item.getNodeValue())){
						fontType = fonts[i];
					}
				}
			}
			try {
				item = attr.getNamedItem("FontStyle");
				if (item != null) {					
					fontStyle = Integer.parseInt(item.getNodeValue());
				}
			} catch (NumberFormatException nfex) {
			}
			try {
				item = attr.getNamedItem("FontSize");
				if (item != null) {
					fontSize = Integer.parseInt(item.getNodeValue());
				}
			} catch (NumberFormatException nfex) {
			}
			// Font maps a style outside the PLAIN/BOLD/ITALIC bitmask to PLAIN; for example "1"
			// gives bold and "3" gives bold italic.
			try {
				Font font = new Font(fontType, fontStyle, fontSize);
				re.setFont(font);
			} catch (Exception ex) {}
			
			
			
			Color bgColor    = null;
			// background color; "null" clears it
			try {
				item = attr.getNamedItem("BackgroundColor");
				if (item != null) {
					String sBgColor = item.getNodeValue();
					
					if (sBgColor.equalsIgnoreCase("null"))
						sBgColor = null;
					
					if(sBgColor != null){
						bgColor = new Color(Integer.parseInt(sBgColor));
					}
					else{
						bgColor = null;
					}
					
					re.setBgColor(bgColor);
				}
				
			} catch (NumberFormatException nfex) {
			}

			// As with the background, "null" in any letter case sets no border color, and
			// non-numeric text leaves it unchanged.
			Color bdColor    = Color.black;
			try {
				item = attr.getNamedItem("BorderColor");
				if (item != null) {
					
					String sBdColor = item.getNodeValue();
					if (sBdColor.equalsIgnoreCase("null"))
						sBdColor = null;
					
					if(sBdColor != null){
						bdColor = new Color(Integer.parseInt(sBdColor));
					}
					else{
						bdColor = null;
					}
						
					re.setBorderColor(bdColor);
				}
			} catch (NumberFormatException nfex) {
			}
			try {
				item = attr.getNamedItem("BorderThickness");
				if (item != null) {
					int n = Integer.parseInt(item.getNodeValue());
					// Negative thickness is clamped, so "-2" becomes 0.
					if (n < 0) n = 0;
					re.setBorder(n);
				}
			} catch (NumberFormatException nfex) {
			}

			// alignment; unknown values fall back to 0
			try {
				item = attr.getNamedItem("Alignment");
				if (item != null) {
					// Only 0, 1 and 2 are kept, so "5" becomes 0. Text such as "abc", or a number
					// outside the short range, throws, and the alignment is left unset.
					short n = Short.parseShort(item.getNodeValue());
					if (n != 1
							&& n != 2
							&& n != 0) {
						n = 0;
					}
					re.setAlign(n);
				}
			} catch (NumberFormatException nfex) {
			}

			// size
			double w = 1.0;
			double h = 0.3;

			// lines default to a height of one unit plus a small margin
			if (re instanceof ReportLine)
				h = QbUtil.toInch(1.0) + 0.02;

			// Width or Length gives the width, Thickness or Height gives the height
			try {
				// Width takes precedence over Length, and Thickness over Height. Both sizes are
				// set together, so one unparseable value leaves width and height unchanged. With
				// no size attributes, the defaults (1.0 by 0.3, or the line height) are applied.
				item = attr.getNamedItem("Width");

				if (item == null){
					item = attr.getNamedItem("Length");
				}
				if (item != null)
					w = Double.parseDouble(item.getNodeValue());

				item = attr.getNamedItem("Thickness");
				if (item != null) {
					h = Double.parseDouble(item.getNodeValue());
				} else {
					item = attr.getNamedItem("Height");
					if (item != null)
						h = Double.parseDouble(item.getNodeValue());
				}
				
				re.setWidth(w);
				re.setHeight(h);
			} catch (Exception e) {

			}

			try {
				item = attr.getNamedItem("LineStyle");
				if (item != null) {
					String str = item.getNodeValue();
					// Only "double" and "dash", in any letter case, change the style; "Solid"
					// gives 1 and "DASH" gives 3. The value affects lines and grids only.
					int lineStyle = 1;
					if (str.equalsIgnoreCase("double")) {
						lineStyle = 2;
					} else if (str.equalsIgnoreCase("dash")) {
						lineStyle = 3;
					}
					if (re instanceof ReportLine) {
						((ReportLine) re)
								.setLineStyle(lineStyle);
					} else if (re instanceof ReportGrid) {
						((ReportGrid) re)
								.setGridStyle(lineStyle);
					}

				}
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Scans direct children that carry a Format attribute. String sets the format of formats[0]
	 * and falls back to a plain StringFormat on failure. Logical goes to slot 1, Numeric or
	 * LocaleNumeric to slot 2, and DateTime or LocaleDateTime to slot 3, each in a new ReportCell.
	 */
	private void processFormat(Node node, ReportElement[] formats) {
		NodeList nodeList = node.getChildNodes();
		
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node fmt = nodeList.item(i);
			
			Node item = null;
			// Text and comment nodes have null attributes, so item stays null and they are
			// skipped.
			NamedNodeMap attr = fmt.getAttributes();
			if (attr != null) {
				item = attr.getNamedItem("Format");
			}
			
			String name = fmt.getNodeName();
			
			if (item != null) {
			
				if (name.equals("String")) {
					try {
						if(formats[0] instanceof ReportCell){
							((ReportCell)formats[0]).setDataFormat(StringFormat.
									createFormat(item.getNodeValue()));
						}
						else if(formats[0] instanceof ReportColumn){
							((ReportColumn)formats[0]).setDataFormat(StringFormat.
									createFormat(item.getNodeValue()));
						}
					} catch (Exception fex) {
						if(formats[0] instanceof ReportCell){
							((ReportCell)formats[0]).setDataFormat(new StringFormat());
						}
						else if(formats[0] instanceof ReportColumn){
							((ReportColumn)formats[0]).setDataFormat(new StringFormat());
						}
					}
				}
				
				if (name.equals("Logical")) {
					try {
						// The slot is assigned before parsing, so a failure resets it to null
						// instead of leaving a cell without a format. A later failing element also
						// discards an earlier success in the same slot.
						formats[1] = new ReportCell();
						((ReportCell)formats[1]).setDataFormat(LogicalFormat.createFormat(item.getNodeValue()));
					} catch (Exception fex) {
						formats[1] = null;
					}
				}
				
				if (name.equals("Numeric")) {
					try {
						formats[2] = new ReportCell();
						((ReportCell)formats[2]).setDataFormat(NumericFormat.createFormat(item.getNodeValue()));
					} catch (Exception fex) {
						formats[2] = null;
					}
				}
				// Shares slot 2 with Numeric, so whichever element appears later in document order
				// wins; the same applies to the two date-time kinds below.
				if (name.equals("LocaleNumeric")) {
					try {
						formats[2] = new ReportCell();
						((ReportCell)formats[2]).setDataFormat(LocaleNumericFormat.createFormat(item.getNodeValue()));
					} catch (Exception fex) {
						formats[2] = null;
					}
				}
				
				if (name.equals("DateTime")) {
					try {
						formats[3] = new ReportCell();
						((ReportCell)formats[3]).setDataFormat(DateTimeFormat.createFormat(item.getNodeValue()));
					} catch (Exception fex) {
						formats[3] = null;
					}
				}
				if (name.equals("LocaleDateTime")) {
					try {
						formats[3] = new ReportCell();
						((ReportCell)formats[3]).setDataFormat(LocaleDateTimeFormat.createFormat(item.getNodeValue()));
					} catch (Exception fex) {
						formats[3] = null;
					}
				}
			}
		}
	}
	

}
