package sellerio.reportdesigner.util;

import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * Prints any object through toString, cut to the maximum number of characters when that maximum
 * is above 0.
 */
public class StringFormat implements IFormat {

	int maxChars;

	public StringFormat() {
	}

	public StringFormat(int maxChars) {
		this.maxChars = maxChars;
	}

	public int getFormatType() {
		return 5;
	}

	public String format(Object o) {
		if (o == null)
			o = FormatUtil.NULL_STRING;
		String s = o.toString();
		return (maxChars > 0 && s.length() > maxChars) ? s.substring(0, maxChars) : s;
	}

	public int getMaxCharacter() {
		return maxChars;
	}

	public String getTextFormat() {
		// A maximum of 10 gives "5:10". createFormat reads back everything after the first colon.
		return "5:" + maxChars;
	}

	public static StringFormat createFormat(String s) throws Exception {
		return new StringFormat(Integer.parseInt(s.substring(s.indexOf(":") + 1)));
	}
}
