/*
 * Renders Boolean values as one of five text pairs, T/F, True/False, Yes/No, Y/N or 1/0, picked by
 * a style code; null becomes FormatUtil.NULL_BOOLEAN first and non-Boolean objects fall back to
 * toString. getTextFormat writes the style after a 0 family prefix, which createFormat reads back.
 */
package sellerio.reportdesigner.util;

import sellerio.reportdesigner.util.internal.FormatUtil;

public class LogicalFormat implements IFormat {

	public final static int T_F = 0;
	public final static int TRUE_FALSE = 1;
	public final static int YES_NO = 2;
	public final static int Y_N = 3;
	public final static int ONE_ZERO = 4;

	int style;

	public LogicalFormat(int type) {
		setformat(type);
	}

	public int getFormatType() {
		return 0;
	}

	public String format(Object o) {

		if (o == null) {
			o = FormatUtil.NULL_BOOLEAN;
		}

		if (o instanceof Boolean) {
			boolean value = ((Boolean) o).booleanValue();

			switch (style) {
			case T_F:
				return value ? "T" : "F";
			case TRUE_FALSE:
				return value ? "True" : "False";
			case YES_NO:
				return value ? "Yes" : "No";
			case Y_N:
				return value ? "Y" : "N";
			case ONE_ZERO:
				return value ? "1" : "0";
			default:
				return o.toString();
			}
		}

		return o.toString();
	}

	public int getformat() {
		return style;
	}

	/**
	 * Clamps out-of-range codes to the nearest end: -3 becomes T_F and 9 becomes ONE_ZERO.
	 */
	public void setformat(int style) {
		if (style < 0)
			style = T_F;
		else if (style > ONE_ZERO)
			style = ONE_ZERO;

		this.style = style;
	}

	public String getTextFormat() {
		return "0:" + style + "";
	}

	/**
	 * @param s
	 *            the format string
	 * @throws Exception
	 *             if some error occured while parsing the format string.
	 */
	public static LogicalFormat createFormat(String s) throws Exception {
		// Parses everything after the first colon, so 0:2 gives YES_NO; without a colon indexOf
		// gives -1 and the whole string is parsed.
		return new LogicalFormat(Integer.parseInt(s.substring(s.indexOf(":") + 1)));
	}

}
