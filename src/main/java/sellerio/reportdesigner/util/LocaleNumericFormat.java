/*
 * Formats values through a java.text.NumberFormat of one of three kinds, currency, plain number or
 * percent, chosen by a type code fixed at creation through the static factories. format maps null
 * to FormatUtil.NULL_NUMERIC and passes numbers to the NumberFormat, while getTextFormat and
 * createFormat turn the type code and digit settings into a colon-separated string and back. The
 * locale is not part of that string, so createFormat always rebuilds with the default locale.
 */
package sellerio.reportdesigner.util;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import sellerio.reportdesigner.util.internal.FormatUtil;

public class LocaleNumericFormat implements IFormat {
	/**
	 * Type codes kept in type; getTextFormat writes the same values as its second token and
	 * createFormat reads them back.
	 */
	public static int CURRENCY = 0;
	public static int NUMBER = 1;
	public static int PERCENT = 2;
	
	private int type;
	private NumberFormat nf;

	private LocaleNumericFormat(int type, NumberFormat nf) {
		this.type = type;
		this.nf = nf;
	}

	/**
	 * Replaces the NumberFormat with a fresh one for the locale, so digit and grouping settings
	 * applied earlier through setFormat or createFormat are lost; apply them after this call.
	 */
	public void setLocale(Locale locale) {
		if (this.type == CURRENCY) {
			nf = NumberFormat.getCurrencyInstance(locale);
		} else if (this.type == NUMBER) {
			nf = NumberFormat.getNumberInstance(locale);
		} else if (this.type == PERCENT) {
			nf = NumberFormat.getPercentInstance(locale);
		}
	}

	public int getFormatType() {
		// 2 matches the family token that getTextFormat writes first.
		return 2;
	}

	public String format(Object o) {
		if (o == null) {
			o = FormatUtil.NULL_NUMERIC;
		}
		if (o instanceof Number) {
			if (o instanceof Double || o instanceof Float || o instanceof BigDecimal) {
				double value = ((Number) o).doubleValue();
				// Zero goes through format(0), so a negative zero such as -0.0 prints without a
				// minus sign.
				if (value == 0) {
					return nf.format(0);
				} else {
					// A percent NumberFormat multiplies by 100, so the value is divided first:
					// 25.0 becomes 0.25 and prints as 25% in an English locale.
					if (getInstanceType() == PERCENT)
						return nf.format(value / 100);
					else
						return nf.format(value);
				}
			} else {
				// Integer types are read as long; dividing by 100.0 rather than 100 keeps the
				// fraction, so 5 becomes 0.05 and prints as 5% rather than 0%.
				long value = ((Number) o).longValue();
				if (value == 0) {
					return nf.format(0);
				} else {
					if (getInstanceType() == PERCENT)
						return nf.format(value / 100.0);
					else
						return nf.format(value);
				}
			}
		}

		return o.toString();
	}

	public static LocaleNumericFormat getCurrencyInstance() {
		return new LocaleNumericFormat(CURRENCY, NumberFormat.getCurrencyInstance());
	}

	public static LocaleNumericFormat getCurrencyInstance(Locale l) {
		return new LocaleNumericFormat(CURRENCY, NumberFormat.getCurrencyInstance(l));
	}

	public static LocaleNumericFormat getNumberInstance() {
		return new LocaleNumericFormat(NUMBER, NumberFormat.getNumberInstance());
	}

	public static LocaleNumericFormat getNumberInstance(Locale l) {
		return new LocaleNumericFormat(NUMBER, NumberFormat.getNumberInstance(l));
	}

	public static LocaleNumericFormat getPercentInstance() {
		return new LocaleNumericFormat(PERCENT, NumberFormat.getPercentInstance());
	}

	public static LocaleNumericFormat getPercentInstance(Locale l) {
		return new LocaleNumericFormat(PERCENT, NumberFormat.getPercentInstance(l));
	}

	public NumberFormat getNumberFormat() {
		return nf;
	}

	public int getInstanceType() {
		return type;
	}

	/**
	 * Copies six settings from the other format's NumberFormat onto this one, keeping this
	 * instance's own type and locale.
	 */
	public void setFormat(LocaleNumericFormat format) {
		NumberFormat nf1 = format.getNumberFormat();
		nf.setMaximumFractionDigits(nf1.getMaximumFractionDigits());
		nf.setMaximumIntegerDigits(nf1.getMaximumIntegerDigits());
		nf.setMinimumFractionDigits(nf1.getMinimumFractionDigits());
		nf.setMinimumIntegerDigits(nf1.getMinimumIntegerDigits());
		nf.setGroupingUsed(nf1.isGroupingUsed());
		nf.setParseIntegerOnly(nf1.isParseIntegerOnly());
	}

	public String getTextFormat() {
		String s = ":";
		// [ format family ] : [ local numeric type ] : [ max fraction digits ]
		// : [ max integer digits ] : [ min fraction digits ] :
		// [ min integer digits ] : [ grouping used ? T:F ] : [ parse integer
		// only ? T:F ]
		String ret = 2 + s + getInstanceType() + s;
		// For type NUMBER with max fraction 2, max integer 40, min fraction 0, min integer 1,
		// grouping on and parse-integer-only off, the text is 2:1:2:40:0:1:T:F.
		NumberFormat nf = getNumberFormat();
		ret = ret + nf.getMaximumFractionDigits() + s;
		ret = ret + nf.getMaximumIntegerDigits() + s;
		ret = ret + nf.getMinimumFractionDigits() + s;
		ret = ret + nf.getMinimumIntegerDigits() + s;
		ret = ret + (nf.isGroupingUsed() ? "T" : "F") + s;
		ret = ret + (nf.isParseIntegerOnly() ? "T" : "F");

		return ret;
	}

	public static LocaleNumericFormat createFormat(String s) throws Exception {
		LocaleNumericFormat localeFormat;
		// Tokens must follow the getTextFormat order; a missing token makes nextToken throw
		// NoSuchElementException and a non-numeric one makes parseInt throw NumberFormatException.
		StringTokenizer st = new StringTokenizer(s, ":");
		st.nextToken(); // ignore the Family type
		int localeType = Integer.parseInt(st.nextToken());
		if (localeType == CURRENCY) {
			localeFormat = getCurrencyInstance();
		} else if (localeType == NUMBER) {
			localeFormat = getNumberInstance();
		} else if (localeType == PERCENT) {
			localeFormat = getPercentInstance();
		} else {
			throw new Exception("Illegal LocaleNumericFormat: " + localeType);
		}

		NumberFormat nf = localeFormat.getNumberFormat();
		nf.setMaximumFractionDigits(Integer.parseInt(st.nextToken()));
		nf.setMaximumIntegerDigits(Integer.parseInt(st.nextToken()));
		nf.setMinimumFractionDigits(Integer.parseInt(st.nextToken()));
		nf.setMinimumIntegerDigits(Integer.parseInt(st.nextToken()));
		// Only an exact T turns a flag on; any other token, including a lowercase t, turns it off.
		nf.setGroupingUsed(st.nextToken().equals("T"));
		nf.setParseIntegerOnly(st.nextToken().equals("T"));

		return localeFormat;
	}

}
