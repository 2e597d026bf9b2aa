/*
 * Formats any value as its toString text under format type 7, substituting FormatUtil.NULL_STRING
 * for null.
 */
package sellerio.reportdesigner.util;

import sellerio.reportdesigner.util.internal.FormatUtil;

public class ImageURLFormat implements IFormat{
	public int getFormatType(){
		return 7;
	}
	public String format(Object o){
		if(o==null)
			o=FormatUtil.NULL_STRING;
		return o.toString();
	}
	public String getTextFormat(){
		return "Image URL";
	}
}
