/*
 * Collects static helpers used across the product: AWT panel and grid-bag building, string
 * rewriting for SQL, HTML file names and Unicode escapes, file-name manipulation, and conversion
 * between pixels, inches, points and centimetres. The pixel-based conversions go through
 * getPixelPerInch, which fetches the screen resolution once and caches it in PIXEL_PER_INCH.
 * PIXEL_PER_CM and CM_UNIT are derived from that resolution when the class loads, and they drive
 * the snap-to-grid methods. Because these are shared statics, setCM_UNIT changes the grid step for
 * every later snap call. The remaining methods keep no state.
 */
package sellerio.common.util.internal;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.File;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;

import sellerio.common.client.ReadDatabase;

/**
 * 這個類別為內部以及產品中使用到的一些方法
 *
 */

public class QbUtil {

  /**
   * Cached screen resolution in dots per inch. Any value up to 0, such as this -1, makes
   * getPixelPerInch query the toolkit on its next call, so the resolution is fetched once and then
   * reused.
   */
  private static int PIXEL_PER_INCH = -1;

  /**
   * One centimeter in pixels.
   */
  private static int PIXEL_PER_CM = (int) (toPixel(1.0) / 2.54);

  /**
   * The unit used for snapping to the grid
   */
  private static int CM_UNIT = (int) (PIXEL_PER_CM * 0.25);

  /**
   * There are 72 points in an inch.
   */
  private static float POINTS_PER_INCH = 72.0f;

  /**
   * 將 URL 轉成 File
   */
  static public File urlToFile(URL url) {
    // Example: a URL file part of "/C|/Temp/a.txt" yields "C:" followed by Temp and a.txt, joined
    // with the platform separator. In any other path each '/' or '\' is simply swapped for that
    // separator.
    String filename = url.getFile();
    StringBuffer realfilename = new StringBuffer(128);
    int i = 0;
    //For file parts like "/C|/Temp/...", turn the drive into "C:"
    if (filename.length() > 3 && filename.charAt(0) == '/'
        && filename.charAt(2) == '|') {
      // Copying resumes at index 3, so the '/' after the drive letter still becomes a separator.
      realfilename.append(filename.charAt(1));
      realfilename.append(':');
      i = 3;
    }

    String fileseparator = System.getProperty("file.separator");

    for (; i < filename.length(); i++)
      if (filename.charAt(i) == '/' || filename.charAt(i) == '\\')
        realfilename.append(fileseparator);
      else
        realfilename.append(filename.charAt(i));

    return new File(realfilename.toString());
  }

  public static final void add(Container container, Component component, GridBagLayout layout,
      GridBagConstraints constraints, int x, int y, int wx, int wy) {
    // Only the grid position and span are set here; fill, anchor, weights and insets keep whatever
    // the caller left in constraints. The constraints only take effect when layout is the layout
    // manager installed on container.
    constraints.gridx = x;
    constraints.gridy = y;
    constraints.gridwidth = wx;
    constraints.gridheight = wy;
    layout.setConstraints(component, constraints);
    container.add(component);
  }

  public static Panel makeButtonPanel(String buttontext, int position) {
    Panel panel = new Panel();
    FlowLayout flowlayout = new FlowLayout(position);
    panel.setLayout(flowlayout);
    // Splits buttontext on commas and adds one Button per token, in order, so "OK,Cancel" gives
    // two buttons. StringTokenizer skips empty tokens, so "OK,,Cancel" also gives two. position is
    // the FlowLayout alignment.
    StringTokenizer st = new StringTokenizer(buttontext, ",");
    while (st.hasMoreTokens())
      panel.add(new Button(st.nextToken()));

    return panel;
  }

  /*
   * 將字串中的單引號替換改成兩個單引號, 再存到資料庫中, 這樣資料庫存取字串中才不會有問題.
   */
  public static String escapeSqlString(String sqlstring) {
    // With no quote in the input, the input itself is returned. Otherwise each single quote is
    // doubled, so O'Brien becomes O''Brien; the +10 only sets the buffer's starting capacity.
    if (sqlstring.indexOf('\'') == -1)
      return sqlstring;
    StringBuffer buffer = new StringBuffer(sqlstring.length() + 10);
    char thischar;
    for (int i = 0; i < sqlstring.length(); i++)
      if ((thischar = sqlstring.charAt(i)) == '\'')
        buffer.append("''");
      else
        buffer.append(thischar);

    return buffer.toString();
  }

  /*
   * 產生一個 Panel, 將一個字串 (通常為描述) 及一個輸入之類的元件放入這個 Panel 中
   */
  public static Panel labelComponent(String labeltext, Component component) {
    Panel panel = new Panel();
    // Left alignment with 5 px horizontal and 2 px vertical gaps places the label directly before
    // the component.
    panel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
    panel.add(new Label(labeltext));
    panel.add(component);
    return panel;
  }

  /*
   * 將一個字串中包含所有符號 (#)及空格及其他不可列印字元分別替換成其代表的%XY.
   */
  public static String convertToHTMLFileName(String original) {
    // Each listed character becomes '%' plus its lowercase hex code from Integer.toHexString, so
    // "my file#2" becomes "my%20file%232". The inserted text holds only '%' and hex digits, so no
    // later step rewrites an earlier step's output; '%' itself is not encoded.
    original = replace(original, "#", "%" + Integer.toHexString(0x23));//35
    original = replace(original, " ", "%" + Integer.toHexString(0x20));//32
    original = replace(original, "\'", "%" + Integer.toHexString(0x27));//39
    original = replace(original, "?", "%" + Integer.toHexString(0x3f));//63
    original = replace(original, "&", "%" + Integer.toHexString(0x26));//38
    original = replace(original, ";", "%" + Integer.toHexString(0x3b));//59
    original = replace(original, "+", "%" + Integer.toHexString(0x2b));//43
    return original;
  }

  /**
   *  用 newString 取代的 original 中所有的 oldString.
   */
  public static String replace(String data, String oldstring,
      String newstring) {
    // Null data yields an empty string, not null.
    String newdata = "";
    int index = 0;

    if (data != null) {
      newdata = data;
      index = data.indexOf(oldstring);
      while (index != -1) {
        newdata = newdata.substring(0, index) + newstring
            + newdata.substring(index + oldstring.length(), newdata.length());
        // The next search starts after the inserted text, so a newstring that contains oldstring
        // is not rewritten again: replace("aa", "a", "aa") gives "aaaa".
        index = newdata.indexOf(oldstring, index + newstring.length());
      }
    }
    else
      newdata = "";

    return newdata;
  }

      /*
       * 將字串中的 \\uXXXX 轉成對應的字元
       */
  public static String replaceUnicode(String data) {
    StringBuffer buffer = new StringBuffer();
    int index = 0, index1 = 0;
    if (data != null) {
      index = data.indexOf("\\u");
      while (index != -1) {
        buffer.append(data.substring(index1, index));
        char c = (char) Integer.parseInt(data.substring(index + 2, index + 6),
            16);
        buffer.append((new Character(c)).toString());
        index1 = index + 6;
        index = data.indexOf("\\u", index1);
      }

      if (index1 < data.length())
            buffer.append(data.substring(index1));
    }

    return buffer.toString();
  }

  /**
   * Utility functions for computing positioning.
   */
  public static int getPixelPerInch() {
    // Fetches the resolution lazily and caches it. If the toolkit throws, for example in a
    // headless environment, 75 dpi is used. At 96 dpi PIXEL_PER_CM is 37 (96 / 2.54, truncated)
    // and CM_UNIT is 9 (a quarter of that, truncated); at the 75 dpi fallback they are 29 and 7.
    if (PIXEL_PER_INCH <= 0) try {
      PIXEL_PER_INCH = Toolkit.getDefaultToolkit().getScreenResolution();
    }
    catch (Exception e) {
      PIXEL_PER_INCH = 75;
    }
    return PIXEL_PER_INCH;
  }

  /**
   * Converts the given measurement (in inches) to pixels.
   */
  public static int toPixel(double inch) {
    // Math.rint rounds to the nearest pixel and sends exact halves to the even neighbour: 0.5 in
    // at 75 dpi is 37.5, which gives 38.
    return (int) Math.rint(getPixelPerInch() * inch);
  }

  /**
   * Converts the given measurement (in pixels) to inches.
   */
  public static double toInch(double pixel) {
    // The result is not rounded: 48 px at 96 dpi gives 0.5.
    return pixel / getPixelPerInch();
  }

  /**
   * Converts the given measurement (in inches) to points.
   */
  public static float toPoints(double inch) {
    // The result does not depend on screen resolution: 1 inch is always 72 points.
    return (float) inch * POINTS_PER_INCH;
  }

  /**
   * Converts the given measurement (in pixels) to points.
   */
  public static float pixelToPoints(int pixel) {
    // 48 px at 96 dpi is 0.5 in, which is 36 points.
    return toPoints(toInch(pixel));
  }

  /**
   * Converts the given measurement (in points) to inches.
   */
  public static double pointsToInch(float point) {
    return ((double) point) / POINTS_PER_INCH;
  }

  /**
   * Converts a point size ("Points" are "1/72 inch", independent of
   * resolution!) into number of pixels at the current resolution.
   */
  public static int resizeViewerFont(int fontsize, boolean rescale) {
    // Converts points to pixels as size * dpi / 72, rounded, so 12 at 96 dpi gives 16. With
    // rescale false the size is returned untouched.
    if (rescale)
      return (int) Math.rint(fontsize * getPixelPerInch() / 72.0);
    return fontsize;
  }

  /**
   * Converts the given font size (in pixels) to points.
   */
  public static int getAdjustedFont(int pointSize, boolean trueviewer) {
    if (trueviewer) {
      // Inverse of resizeViewerFont: 16 px at 96 dpi gives 12. Without trueviewer the size passes
      // through unchanged.
      return ((int) Math.rint((pointSize * 72.0) / getPixelPerInch()));
    }

    return pointSize;
  }

  /**
   * Converts a font size for export; the size is kept unchanged when
   * trueviewer is set, otherwise it is scaled by 72 / screen resolution.
   */
  public static int resizeExportFont(int fontsize, boolean trueviewer) {
    if (trueviewer) return fontsize;
    // Example: 16 at 96 dpi gives 12.
    return ((int) Math.rint((fontsize * 72.0) / getPixelPerInch()));
  }

  /**
   * Resizes the font to the current resolution.
   */
  public static Font resizeViewerFont(Font f, boolean rescale) {
    // Keeps the same font name and style with the rescaled size. With rescale false the same Font
    // object is returned.
    if (!rescale) return f;
    return new Font(f.getName(), f.getStyle(), resizeViewerFont(f.getSize(),
        rescale));
  }

  /**
   * Returns the font metrics for the given font, possibly scaled.
   */
  public static FontMetrics getViewerFontMetrics(FontMetrics fm, boolean rescale) {
    if (!rescale) return fm;
    // The metrics come from IOUtil's off-screen Graphics for the font rescaled by
    // resizeViewerFont; the incoming fm contributes only its font.
    return IOUtil.getOffScreenGraphics().getFontMetrics(
        resizeViewerFont(fm.getFont(), rescale));
  }

  /**
   * Convert a Vector to an Array
   */
  public static Object[] toArray(Vector vector) {
    Object[] array = new Object[vector.size()];
    for (int i = 0; i < array.length; i++)
      array[i] = vector.elementAt(i);
    return array;
  }

  /**
   * 傳回 HTML 檔的附檔名.
   */
  static public String[] getExtension() {
    // Builds a new array on each call. Its first entry is the default extension that getFullName
    // appends.
    return (new String[] { "HTML", "HTM" });
  }

  static public String getFullName(String filename) {
    // A case-insensitive suffix test on the upper-cased name, so "a.htm" and "A.HTML" are kept as
    // they are, while "report" becomes "report.html".
    String fileExt[] = getExtension();
    for (int i = 0; i < fileExt.length; i++) {
      if (filename.toUpperCase().endsWith(fileExt[i])) return filename;
    }
    //default extension:
    return filename + "." + fileExt[0].toLowerCase();
  }

  /**
   * Returns the prefix of the file name
   *  
   */
  static public String getPrefixFileName(String fileName) {
    // pos > 0 keeps a name that only starts with a dot, such as ".cfg", whole. "a.b.c" gives
    // "a.b".
    int pos = fileName.lastIndexOf(".");
    if (pos > 0) return fileName.substring(0, pos);
    return fileName;
  }

  /**
   * For DHTML ONLY
   * @param destinationFileName
   * @return String
   */
  static public String getDHTMLTempFileName(String destinationFileName) {
    // Example: "out.html" gives "out_tmp.html". The name passed to getFullName ends in "_tmp", so
    // getFullName always appends .html.
    String pfname = getPrefixFileName(destinationFileName);
    return QbUtil.getFullName(pfname + "_tmp");
  }

  static public String getHTMLTempFileName(String destinationFileName) {
    // Example: "out.htm" gives "out_temp.html". It differs from the DHTML temp name only in its
    // suffix.
    String pfname = getPrefixFileName(destinationFileName);
    return QbUtil.getFullName(pfname + "_temp");
  }

  /** 去除路徑之後的檔名*/
  static public String getFileName(String fullfilename) {
    // Backslashes are treated like slashes, so C:\dir\a.txt gives "a.txt". A name that has no
    // separator, or ends in one, is returned whole.
    int i = fullfilename.replace('\\', '/').lastIndexOf("/");
    if (i >= 0) {
      if (i + 1 < fullfilename.length()) return fullfilename.substring(i + 1);
    }
    return fullfilename;
  }

  static public int[] convertVectorToIntArray(Vector in) {
    // Each element must be an Integer; anything else makes the cast throw ClassCastException.
    int out[] = new int[in.size()];
    for (int i = 0; i < in.size(); i++) {
           out[i] = ((Integer) in.elementAt(i)).intValue();
    }
    return out;
  }

  /** 将字节码不在指定范围的字符转化成_ */
  public static String getValidFilename(String str) {
    // Only ASCII letters and digits are kept. Everything else, including non-ASCII letters and
    // '.', becomes '_', so "a b.txt" gives "a_b_txt". Null gives null.
    if (str == null) return null;
    String filename = "";
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c >= 'a' && c <= 'z' ||
          c >= 'A' && c <= 'Z' ||
          c >= '0' && c <= '9') {
        filename += c;
      } else {
        filename += '_';
      }
    }
    return filename;
  }

  /**
   * 判斷每個字元是否為英文字母, 數字, 或是底線符號(_)
   * @param verify String
   * @return boolean
   */
  public static boolean isValidName(String verify){
			// Unlike getValidFilename, Character.isLetter and isDigit also accept non-ASCII
			// letters and digits. Null or empty input is rejected.
			if(verify == null) return false;
			if(verify.equals("")) return false;
			for(int i = 0; i < verify.length() && verify != null; i++){
				char test = verify.charAt(i);
				if(! (Character.isDigit(test) || Character.isLetter(test) ||  test =='_')){
					return false;
				 }
		 }
			return true;
	 }
  
  /**
   * 取得之整數的數字型態字串
   * @param data String
   * @return String
   */
  public static String getIntegerString(String data){
			StringBuffer buf = new StringBuffer();
			// Keeps only digits, so signs and separators are lost: "-1,234" gives "1234". Null
			// gives an empty string.
			for(int i = 0; data != null && i < data.length(); i++ ){
					char test = data.charAt(i);
					if(Character.isDigit(test)){
						buf.append(test);
				 	}
                }
           return buf.toString();
	}
	
  /**
   * 取得之實數的數字型態字串
   * @param data String
   * @return String
   */
	public static String getDoubleString(String data){
			StringBuffer buf = new StringBuffer();
			// Keeps digits and every '.', so "$1,234.50" gives "1234.50". The result can hold
			// several dots and never keeps a sign.
			for(int i = 0; data != null && i < data.length(); i++ ){
					char test = data.charAt(i);
					if(Character.isDigit(test)|| test == '.'){
						buf.append(test);
					}
         }
			return buf.toString();
	 }
			
  /**
   * 去除字串中引號 (" 或 ') 前面的反斜線
   * @param src String
   * @return String
   */
      public static String removeSkipChar(String src) {
        // Each removal rebuilds buf without index i, leaving the quote at i so the loop steps past
        // it; the text a\"b becomes a"b.
        StringBuffer buf = new StringBuffer(src);
        for (int i = 0; i < buf.length(); i++) {
          if (buf.charAt(i) == '\\' && i + 1 < buf.length() &&
              (buf.charAt(i + 1) == '"' || buf.charAt(i + 1) == '\'')) {
            StringBuffer tmpbuf = new StringBuffer();
            for (int j = 0; j < buf.length(); j++) {
              if (j != i) tmpbuf.append(buf.charAt(j));
            }
            buf = tmpbuf;
          }
        }
        return buf.toString();
      }
	
	  /**
	   * 產生原字串換行後的字串(將 \\n \\r 轉成換行符號)
	   * @param org String
	   * @return String
	   */
      public static String makeNewLine(String org) {
    		// Two-state scan in which skip records a pending backslash. \n and \r both become a
    		// line feed, \\ becomes one backslash, and any other escape such as \t keeps its
    		// backslash. A backslash at the very end is dropped.
    		String result = "";
    		int len = org.length();
    		boolean skip = false;
    		for(int i = 0; i < len; i++){
    			 char ch;
    			 ch = org.charAt(i);
    			if(ch == '\\'  &&  skip == false) {
    				skip = true;
    			}
    			else {
    				if((ch == 'n' || ch == 'r') && skip == true) {
    					ch = '\n';
    				}
    				else if( ch != '\\' && skip == true) result = result + '\\';
    				skip = false;
    				result = result + ch;
    			}
		 }
		return result;
	  }
	  
	  /**
	   * Build Select statements for column names and tables name that
	   * contains special characters (including spaces) in different RDBMS
	   * @param rdb The read database object
	   * @param columnName
	   * @param tableName
	   * @return String
	   */

	  public static String buildSelectQuery(ReadDatabase rdb,
			  	String columnName,String tableName){

	    // Only a space in a name triggers delimiting; other special characters are appended as
	    // given. ACCESS gets brackets and every other product gets double quotes, so on ACCESS
	    // "Order Date" and "Sales Data" give select [Order Date] from [Sales Data].
	    StringBuffer querystring = new StringBuffer("select ");
	
	    // Select on a single word does not requires a delimiter.
        if (columnName.indexOf(" ") < 0) {
          querystring.append(columnName);
        }
        else {
          try {
            String productName = rdb.getProductName();
            if (productName.equals("STANDARD")) 
              querystring.append("\"" + columnName + "\"");
            else if (productName.equals("ACCESS")) 
              querystring.append("[" + columnName + "]");
            else if (productName.equals("ORACLE")) 
              querystring.append("\"" + columnName + "\"");
            else if (productName.equals("MICROSOFT SQL SERVER")) 
              querystring.append("\"" + columnName + "\"");
            else if (productName.equals("DB2")) 
              querystring.append("\"" + columnName + "\"");
            else
              querystring.append("\"" + columnName + "\"");
          }
          catch (Exception e) {
            System.out.println(e);
          }
        }
        querystring.append(" from ");
        // From a single word does not requires a delimiter.
        if(tableName.indexOf(" ") <0){
        		 querystring.append(tableName);
        }
        else{
        	try {
        		String productName = rdb.getProductName();
        		if(productName.equals("STANDARD")){
        			 querystring.append("\"" + tableName + "\"");
        		}
          else if(productName.equals("ACCESS")){
        	  querystring.append("[" + tableName + "]");
          }
          else if(productName.equals("ORACLE")){
        	  querystring.append("\"" + tableName + "\"");
          }
          else if(productName.equals("MICROSOFT SQL SERVER")){
        	  querystring.append("\"" + tableName + "\""); 
          }
          else if(productName.equals("DB2")){
        	  querystring.append("\"" + tableName + "\"");
        	  }
          else{
        	  querystring.append("\"" + tableName + "\"");
          }
        	}
        	catch(Exception e){
        	System.out.println(e);	
        	}
       }
       return querystring.toString();
	  }

	  static public int getPosAfterSnapToGrid(int value) {
	    // value / PIXEL_PER_CM is integer division, giving the whole centimetres, and the
	    // remainder is rounded to the nearest CM_UNIT step. At 96 dpi (37 px/cm, 9 px step), 50
	    // gives 37 + round(13 / 9.0) * 9 = 46, and 55 gives 37 + 18 = 55.
	    return (int) (Math.floor(value / PIXEL_PER_CM) * PIXEL_PER_CM + 
	                          Math.round((value - Math.floor(value / PIXEL_PER_CM) * PIXEL_PER_CM )/ CM_UNIT) * CM_UNIT);
	  }

	  static public double getPosAfterSnapToGrid(double value) {
	    // Snaps a value in inches the same way: it is converted to whole pixels, snapped, and
	    // divided back by the resolution.
	    int valuePixels = toPixel(value);
	    return (double) (int) (Math.floor(valuePixels / PIXEL_PER_CM) * PIXEL_PER_CM + 
	        Math.round((valuePixels - Math.floor(valuePixels / PIXEL_PER_CM)
	            * PIXEL_PER_CM) / CM_UNIT) * CM_UNIT) / (double)getPixelPerInch();
	  }
	  
	  /** 調整網格間隔. */
	  public static void setCM_UNIT(double newunit) {
	    // newunit is a fraction of a centimetre, so 0.5 at 37 px/cm gives an 18 px step. The new
	    // step applies to every later snap call.
	    CM_UNIT = (int) (PIXEL_PER_CM * newunit);
	  }
	  
      public static Vector readMultiValues(String str) {
         if (str == null) return null;
          try {
            Vector v = new Vector();
            // Uses StreamTokenizer with its default settings. Numbers come back as doubles, so 3
            // is stored as "3.0", and words and quoted strings are stored as text. A single
            // ordinary character such as ',' has no sval and is dropped, so abc, 5 "x y" gives
            // abc, 5.0 and x y.
            StreamTokenizer st = new StreamTokenizer(new StringReader(str));
            int type = st.nextToken();
            while (type != StreamTokenizer.TT_EOF) {
              if (type == StreamTokenizer.TT_NUMBER)
                v.addElement(st.nval + "");
              else {
                 if (st.sval != null) v.addElement(st.sval);
               }
              type = st.nextToken();
           }
          return v;
          } catch (Exception e) {
          return null;
        }
     }
	  
}
