/*
 * Turns RTF bytes containing <% ... %> formula tags into styled documents and laid-out lines for
 * report rendering. getDocument loads the RTF and marks each non-empty tag with a "Data Format"
 * attribute taken in order from a format map, and getFormatMap reads those attributes back in the
 * same order. getFormulatedDocument builds on getDocument: it evaluates each tag as a report
 * formula, formats the result through the matching IFormat and splices it into the document in
 * place of the tag. getFullText returns that result as plain text, while breakRichText splits it
 * into style runs and wraps them into rows no wider than a given width.
 */
package sellerio.reportdesigner.util.rtf;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.NewFormulaParser;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.ReportGraphics;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.LocaleDateTimeFormat;

public class RTFUtil {

    public static RTFStyledDocument getDocument(byte[] bytes, Object[] formatMap) {
        RTFStyledDocument doc1 = null;
        try{
        	InputStream input1 = new ByteArrayInputStream(bytes);
        	doc1 = new RTFStyledDocument();
        	RTFEditorKit reader = new RTFEditorKit();
        	reader.read(input1, doc1, 0);
        	// Drops the final character of the loaded text; on an empty document the offset is -1,
        	// the call throws and the method returns null.
        	doc1.remove(doc1.getLength()-1, 1);
        	input1.close();
        	
        }
        catch(Exception e){
        	// A read failure yields null, which skips the tagging step below and is returned as
        	// is.
        	doc1 = null;
        }


        

        // Errors while tagging are swallowed, so a partly tagged document may be returned.
        try
        {
            if(doc1!=null){
            int mapCount = 0;
            String text = doc1.getText(0,doc1.getLength());
            int startIndex=0;
            boolean startFlag=true;
            // The text is cut into segments at each "<%". The first segment comes before any tag
            // and is skipped through startFlag. Each later segment starts just after a "<%", so a
            // "%>" inside it closes that tag. For "a<%x%>b" the segments are "a" (skipped) and
            // "x%>b", giving content "x".
            while(startIndex>=0){
                String content = "";
                int index = text.indexOf("<%",startIndex);
                String substring = "";
                if(index<0){
                    substring = text.substring(startIndex);
                }
                else{
                    substring = text.substring(startIndex,index);
                }
                int endindex = substring.indexOf("%>");
                if(startFlag == false && endindex>=0){
                    endindex+=startIndex;
                    try{
                        content = text.substring(startIndex,endindex).trim();
                    }catch(Exception e){}
                    // Content is the trimmed text between "<%" and "%>", so a tag holding only
                    // whitespace is neither marked nor counted.
                    if(!content.equals("")){
                        //Custom Attribute Added
                        SimpleAttributeSet customAttributes = new SimpleAttributeSet();


                        // mapCount advances only for non-empty tags, so formatMap entry k belongs
                        // to the k-th non-empty tag. Missing, null or out-of-range entries fall
                        // back to "None".
                        Object frm = "None";
                        if(formatMap!=null && mapCount < formatMap.length && formatMap[mapCount] != null){
                            frm = formatMap[mapCount];
                        }

                        customAttributes.addAttribute("Data Format", frm);
                        mapCount++;
                        // The range starts two characters before startIndex and spans the content
                        // plus four characters, which covers "<%" and "%>" too. For "a<%x%>b",
                        // startIndex is 3 and endindex 4, giving offset 1 and length 5. Passing
                        // false merges the attribute into the existing styling instead of
                        // replacing it.
                        doc1.setCharacterAttributes(startIndex-2,endindex-startIndex+4,customAttributes,false);
                    }
                }
                // The next segment starts just after the found "<%"; with no further "<%" the loop
                // ends after this segment.
                if(index<0)
                    startIndex=-1;
                else
                    startIndex = index+2;

                if(startFlag)
                    startFlag=false;
            }
            }
        }
        catch(Exception e){}
        return doc1;
    }

    public static RTFStyledDocument getFormulatedDocument(byte[] bytes, Object[] formatMap, Vector formats, Report report, ReportTable table) throws Exception {
        RTFStyledDocument doc1 = getDocument(bytes, formatMap);
        if(doc1!=null){
            String text = doc1.getText(0,doc1.getLength());
            int startIndex=0;
            boolean startFlag=true;
            // doc1 is edited while the original text is scanned, so textIndex tracks where the
            // current segment now sits in the changing document. After each segment it points at
            // the next "<%" in doc1.
            int textIndex = 0;
            while(startIndex>=0){
                String content = "";
                int index = text.indexOf("<%",startIndex);
                String substring = "";
                if(index<0){
                    substring = text.substring(startIndex);
                }
                else{
                    substring = text.substring(startIndex,index);
                }
                int endindex = substring.indexOf("%>");
                if(startFlag == false && endindex>=0){
                    endindex+=startIndex;
                    try{
                        content = text.substring(startIndex,endindex).trim();
                    }catch(Exception e){}
                    if(!content.equals("")){
						
                        // The attributes of the tag's first character, including the Data Format
                        // set by getDocument, are reused for the inserted value, so the
                        // replacement keeps that character's styling.
                        AttributeSet attributes = doc1.getCharacterElement(textIndex).getAttributes();
                        Object value = null;
						try {
							ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
							NewFormulaParser parser = new NewFormulaParser(inputStream);
							Formula formula = new Formula(content,content);               
							formula.setFormula(parser.parse(report.formulas, report.getQueryParameters(),report.getFormulaParameters(), formula.getName()));
		
							value = formula.getValue(table,0,1,1,1,1,report,new ReportCell(),new Object());
		
	
							// The Data Format attribute picks an IFormat through getFormat. A
							// LocaleDateTimeFormat is narrowed to a pure time or pure date
							// instance by the formula's mapped SQL type and keeps its original
							// style.
							IFormat format = getFormat((String)attributes.getAttribute("Data Format"),formats);
	                        if(format != null){
	                        	if(format instanceof  LocaleDateTimeFormat) {
	                            	int sqlType = DataType.mapType(formula.getSQLType());
	                            	// 9: time value, 8: date value
	                            	if(sqlType == 9) {
	                            		format = LocaleDateTimeFormat.getTimeInstance(((LocaleDateTimeFormat)format).getTimeStyle());
	                            	} else if (sqlType == 8) {
	                            		format = LocaleDateTimeFormat.getDateInstance(((LocaleDateTimeFormat)format).getDateStyle());
	                            	}
	                        	}
	                            value = format.format(value);
	                        }
						} catch(Exception e) {
							// A failure while parsing, evaluating or formatting is only printed.
							// value then keeps whatever was computed before the failure, and a
							// null becomes an empty string below.
							e.printStackTrace();
						}
                        //Finalizing Replacement

                        if(value==null)
                            value="";

                        // Removes the whole tag, content plus the four delimiter characters, at
                        // its current position before the value is inserted. For "a<%x%>b" with
                        // value "42" this removes 5 characters at offset 1 and leaves "a42b".
                        doc1.remove(textIndex,endindex-startIndex+4);
                        doc1.insertString(textIndex, value.toString(), attributes);
						
                        textIndex+=value.toString().length();
                    }
                    else{
                        // A tag whose trimmed content is empty, such as "<% %>", is deleted and
                        // nothing is inserted.
                        doc1.remove(textIndex,endindex-startIndex+4);
                    }
					
                    // Skips the rest of the segment after "%>": its length minus the content and
                    // the two closing characters. In the example textIndex goes from 3 to 4, the
                    // end of "a42b".
                    textIndex+= (substring.length()-endindex+startIndex-2);
                }
                else{
                    // Segments without a closing "%>" stay in the document. For every segment but
                    // the first, the preceding "<%" also stays, hence the extra 2.
                    textIndex+=substring.length() + (startFlag ? 0 : 2);
                }
				

                if(index<0)
                    startIndex=-1;
                else
                    startIndex = index+2;

                if(startFlag)
                    startFlag=false;
            }
        }

        return doc1;
    }

    /**
     * Linear search over formats, whose entries are two-element arrays of a mask and its IFormat.
     * The first entry whose mask equals the given one wins; a null list or no match gives null.
     */
    private static IFormat getFormat(String mask, Vector formats){
        if(formats == null)
            return null;
        for(int i=0;i<formats.size();i++){
            Object[] temp = (Object[])formats.elementAt(i);
            if(temp[0].equals(mask)){
                return (IFormat)temp[1];
            }
        }
        return null;
    }

    /**
     * Any exception, including a document that could not be read, results in an empty string.
     */
    public static String getFullText(byte[] bytes, Object[] formatMap, Vector formats, Report report, ReportTable table){
        try{
            RTFStyledDocument document = getFormulatedDocument(bytes,formatMap,formats, report, table);
            return document.getText(0,document.getLength());
        }
        catch(Exception e){
            return "";
        }
    }

    /**
     * Returns a Vector of rows, each a Vector of pieces. Text pieces are {String, FontMetrics,
     * Color, Boolean underline} and image pieces are {Image, Integer width, Integer height, null}.
     * Adjacent characters with equal attributes are gathered into one run, and each run is wrapped
     * into the width left on the current row.
     */
    public static Vector breakRichText(byte[] bytes, Object[] formatMap, Vector formats, Report report, ReportTable table, int maxWidth, Graphics g, boolean courierFont, ReportGraphics report1Graphics) throws Exception {
        RTFStyledDocument document = getFormulatedDocument(bytes,formatMap,formats, report, table);

        Hashtable htable = new Hashtable();

        if(document == null || document.getLength() == 0)
            return new Vector();

        Vector row = new Vector();
        Vector tempVector = null;
        String rawastext = "";
        AttributeSet attrib = null;
        // Width still free on the current row; it starts at maxWidth so the first run can fill a
        // whole line.
        int currentRowLen = maxWidth;

        // The loop runs one step past the last character so that, with newattrib left null, the
        // final pending run is always flushed.
        for(int i=0;i<=document.getLength();i++){
            AttributeSet newattrib = null;
            // A tab gets null attributes, so it always ends the current run and is handled as its
            // own run below.
            if(i< document.getLength()){
                if(document.getText(i,1).equals("\t"))
                    newattrib = null;
                else
                    newattrib = document.getCharacterElement(i).getAttributes();
            }

            // A run is flushed when the attributes change, when the previous or current character
            // is a tab, or at the end. Otherwise the character is appended to rawastext.
            if(attrib==null || newattrib == null || !newattrib.isEqual(attrib)){

                if(rawastext.length()>0 && attrib != null){

                    //Setting Image if any
                    if(StyleConstants.getIcon(attrib)!=null){
                        Icon icon = StyleConstants.getIcon(attrib);
                        if(icon instanceof ImageIcon){
                            Image img = ((ImageIcon)icon).getImage();
                            Object[] imageObject = new Object[4];
                            int width = img.getWidth(null);
                            imageObject[0] = img;
                            imageObject[1] = new Integer(width);
                            imageObject[2] = new Integer(img.getHeight(null));
                            imageObject[3] = null;

                            // An image joins the last row only if a row exists and the image fits
                            // in the width left. Otherwise it opens a new row, which leaves
                            // maxWidth minus its width, clamped at zero below for images wider
                            // than maxWidth.
                            if(width<=currentRowLen && row.size()>0){
                                Vector rowLine1 = (Vector)row.elementAt(row.size()-1);
                                rowLine1.addElement(imageObject);
                                currentRowLen -= width;
                            }
                            else{
                                tempVector = new Vector();
                                tempVector.addElement(imageObject);
                                row.addElement(tempVector);
                                currentRowLen = maxWidth - width;
                            }
                            if(currentRowLen<0)
                                currentRowLen=0;
                        }
                    }
                    else{

                        // Bold adds 1 and italic adds 2, matching Font.BOLD and Font.ITALIC, so
                        // bold italic gives 3.
                        int fontStyle = 0;
                        if(StyleConstants.isBold(attrib))
                            fontStyle++;
                        if(StyleConstants.isItalic(attrib))
                            fontStyle+=2;
                        Font  drawFont = new Font(StyleConstants.getFontFamily(attrib),fontStyle,StyleConstants.getFontSize(attrib));
                        Color color =   StyleConstants.getForeground(attrib);

                        boolean underline = StyleConstants.isUnderline(attrib);

                        FontMetrics metrics = (FontMetrics)htable.get(drawFont.getName()+":"+drawFont.getSize()+":"+drawFont.getStyle());
                        if(metrics==null){
                            String testStr = drawFont.getFontName()+":"+drawFont.getSize()+":"+drawFont.getStyle();
                            // With report graphics present, the font is resized against a sample
                            // of at most the first ten characters of the run before its metrics
                            // are taken.
                            if(report1Graphics!=null){
                                String testString = rawastext;
                                if(testString.length()>10)
                                    testString = testString.substring(0,10);
                                if(testString.length() == 0)
                                    testString = "abcdefghimk";
                                drawFont = report1Graphics.resizeFont(drawFont,testString);
                            }
                            metrics = g.getFontMetrics(drawFont);
                            htable.put(testStr,metrics);
                        }

                        // Wrapping measures with tempFont, whose size comes from
                        // QbUtil.resizeViewerFont and the report's adjust-font setting, while each
                        // piece carries the metrics obtained above. report must not be null here.
                        int actualSize = QbUtil.resizeViewerFont(drawFont.getSize(), report.isAdjustFont());
                        Font tempFont = new Font(drawFont.getName(), drawFont.getStyle(), actualSize);


                        // The tokenizer returns the wrapped lines in element 0 and the width left
                        // on the last line in element 1, which becomes the new currentRowLen.
                        Vector vec = ReportGraphics.tokenizer(rawastext,g.getFontMetrics(tempFont),maxWidth,currentRowLen,false);
                        currentRowLen = ((Integer)vec.elementAt(1)).intValue();
                        String[] line = (String[])vec.elementAt(0);
                        for(int j=0;j<line.length;j++){
                            Object[] object3 = new Object[4];
                            object3[0] = line[j];
                            object3[1] = metrics;
                            object3[2] = color;
                            object3[3] = new Boolean(underline);

                            // The first line of a run continues the current row, since tempVector
                            // always refers to the last row added; each further line starts a new
                            // row.
                            if(j==0
                                    && row.size()>0){
                                tempVector.addElement(object3);
                            }
                            else{
                                tempVector = new Vector();
                                tempVector.addElement(object3);
                                row.addElement(tempVector);
                            }
                        }
                    }
                }

                if(i< document.getLength()){
                    if(document.getText(i,1).equals("\t")){
                        // A tab becomes a run of seven spaces in a 12-point Monospaced font, or
                        // Courier when courierFont is set, and keeps only the tab character's
                        // underline.
                        rawastext="       ";
                        newattrib = new SimpleAttributeSet();
                        String fontName = "Monospaced";
                        if(courierFont)
                        {
                            fontName = "Courier";
                        }

                        StyleConstants.setFontFamily((SimpleAttributeSet)newattrib, fontName);
                        StyleConstants.setFontSize((SimpleAttributeSet)newattrib, 12);
                        StyleConstants.setUnderline((SimpleAttributeSet)newattrib, StyleConstants.isUnderline(document.getCharacterElement(i).getAttributes()));
                    }
                    else{
                        rawastext = document.getText(i,1);
                    }
                }
                // Starts tracking the attributes of the new run; at the final step this is null
                // and the loop ends.
                attrib = newattrib;
            }
            else
                rawastext+= document.getText(i,1);
        }

        return row;
    }

    /**
     * Reads back the Data Format attribute of each non-empty tag, scanning with the same segment
     * rules and order as getDocument. Entry k therefore matches the k-th non-empty tag, the same
     * indexing getDocument uses for formatMap. A null document gives an empty array, and a scan
     * error gives the entries found so far.
     */
    public static Object[] getFormatMap(RTFStyledDocument doc1){
        Vector vec = new Vector();
        try{
            if(doc1!=null){
                String text = doc1.getText(0,doc1.getLength());
                int startIndex=0;
                boolean startFlag=true;
                while(startIndex>=0){
                    String content = "";
                    int index = text.indexOf("<%",startIndex);
                    String substring = "";
                    if(index<0){
                        substring = text.substring(startIndex);
                    }
                    else{
                        substring = text.substring(startIndex,index);
                    }
                    int endindex = substring.indexOf("%>");
                    if(startFlag == false && endindex>=0){
                        endindex+=startIndex;
                        try{
                            content = text.substring(startIndex,endindex).trim();
                        }catch(Exception e){}
                        if(!content.equals("")){
                            // startIndex-2 is the offset of the "<%" that opens this tag, the
                            // first character getDocument marked.
                            vec.addElement(doc1.getCharacterElement(startIndex-2).getAttributes().getAttribute("Data Format"));
                        }
                    }
                    if(index<0)
                        startIndex=-1;
                    else
                        startIndex = index+2;

                    if(startFlag)
                        startFlag=false;
                }
            }
        }
        catch(Exception e){}

        Object[] formatARR = new Object[vec.size()];
        for(int p=0;p<formatARR.length;p++){
            formatARR[p] = vec.elementAt(p);
        }
        return formatARR;
    }
}
