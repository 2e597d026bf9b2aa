package sellerio.reportdesigner.util;

import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * Marks a string column whose values name text documents to show in place of the value.
 */
public class TextURLFormat implements IFormat{
	public int getFormatType(){
		return 8;
	}
	public String format(Object o){
		if(o==null)
			o=FormatUtil.NULL_STRING;
		return o.toString();
	}
	public String getTextFormat(){
		return "Text URL";
	}
}
