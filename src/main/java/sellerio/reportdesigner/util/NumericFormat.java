package sellerio.reportdesigner.util;

import java.util.StringTokenizer;

import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * Formats numbers by hand. It supports a currency symbol, sign placement, custom separators,
 * rounding and scientific notation.
 */
public class NumericFormat implements IFormat {

	// Scientif Notation T/F
	public boolean sciExp;
	// Characterized by a positive value used to specify the number of digits
	// following the decimal point.
	public int decimal;

	public NumericFormat() {
		setDefault();
	}

	public int getFormatType() {
		return 1;
	}

	public String format(Object o) {

		if (o == null) {
			o = FormatUtil.NULL_NUMERIC;
		}

		if (o instanceof Number) {
			return output(((Number) o).doubleValue());
		}

		return o.toString();
	}

	public void setDefault() {

		int num_dec_digits = 2;
		int rounding = 1;
		int negative_use = 0;

		sciExp = false;
		// Char 32 (space) means "no currency symbol"; output checks for it.
		currencySymbol = (char) 32;
		oneSymPerPage = false;
		currencyPos = 0;
		decimal = num_dec_digits;
		this.rounding = rounding;
		negative = negative_use;
		decimalSep = '.';
		thousandSep = ',';
		leadingZero = true;
	}

	/**
	 * Scientific notation shows at least one digit after the point.
	 */
	public void setScientifExp(int num_digits) {
		sciExp = true;
		decimal = num_digits;

		if (decimal <= 0) {
			decimal = 1;
		}
	}

	public void setFormat(char currency_symbol, boolean one_sym_perpage, int currency_pos, int num_decimal, int rounding, int negative, char decimal_sep, char thousand_sep,
			boolean leading_zeros) {

		sciExp = false;
		currencySymbol = currency_symbol;
		oneSymPerPage = one_sym_perpage;
		currencyPos = currency_pos;
		decimal = num_decimal;
		this.rounding = rounding;
		this.negative = negative;
		decimalSep = decimal_sep;
		thousandSep = thousand_sep;
		leadingZero = leading_zeros;
	}

	public String output(double incoming) {

		int num = 0, exp = 0;
		boolean negNum = false;
		String temp = "";
		boolean neg_exp = false;
		boolean zero_exp = false;

		if (incoming < 0) {
			negNum = true;
			incoming *= -1;
		}
		if (Double.isInfinite(incoming)) {
			return Double.toString(negNum ? -incoming : incoming);
		}
		// Count the integer digits, scaling the value below 1.
		double value = incoming;
		// Counts the integer digits and scales the value into [0,1). Example: 1234.567 gives num=4
		// and value=0.1234567.
		while (value >= 1) {
			value /= 10;
			num++;
		}

		if (num == 0) {
			if (sciExp) {
				if (value != 0) {
					// Shifts the first significant digit to the left of the point, then backs off
					// one place. Example: 0.00123 ends with value=0.123 and exp=2, printed as
					// E-03.
					while (value < 1) {
						value *= 10;
						exp++;
					}
					value /= 10;
					exp--;
					if (exp == 0) {
						zero_exp = true;
					}
				}
			} else {
				// A value below 1 gets one integer digit, 0, so 0.314 is printed as 0.31.
				num = 1;
				value /= 10;
			}
		}

		int numDigits;
		if (sciExp)
			numDigits = (decimal + 2);
		else
			numDigits = (num + decimal + 1);
		// One extra digit beyond those shown drives the rounding decision.
		int[] digits = new int[numDigits];
		int i;
		for (i = 0; i < numDigits; i++) {
			value *= 10;
			digits[i] = (int) value;
			value -= digits[i];
			digits[i] = (char) digits[i];
		}

		// Scientific notation has been selected.
		if (sciExp) {
			boolean carried;

			if (digits[decimal + 1] >= 5) {
				carried = false;
				for (i = decimal; i >= 0; i--) {
					if (digits[i] == 9)
						digits[i] = 0;
					else {
						digits[i] = (digits[i] + 1);
						carried = true;
						break;
					}
				}

				if (!carried) {
					// Just doesn't fit:
					for (i = numDigits - 1; i > 0; i--) {
						digits[i] = digits[i - 1];
					}
					if (exp > 0) {
						exp--;
						zero_exp = (exp == 0);
					} else {
						zero_exp = false;
						num++;
					}
					digits[0] = 1;
				}
			}

			String ret = "";

			if (negNum == true)
				ret += '-';
			ret += digits[0];
			ret += '.';

			for (i = 0; i < decimal; i++) {
				ret += digits[i + 1];
			}

			if ((num != 0) || (exp != 0) || (zero_exp == true)) {
				ret += 'E';
				// display the exponential digits
				if ((exp == 0) && (zero_exp != true)) {
					ret += '+';
					ret += (num - 1) / 10;
					ret += (num - 1) % 10;
				} else {
					ret += '-';
					ret += (exp + 1) / 10;
					ret += (exp + 1) % 10;
				}
			}

			return ret;
		}
		// Assume we are not trying for scientific notation.
		// Check to see if we have to do any truncating:
		int truncPos = num + decimal - rounding;
		if (truncPos < 0)
			truncPos = 0;

		boolean nowcarried;

		// A carry past the first digit shifts the digits right and adds a leading 1: 999.996
		// becomes 1000.00.
		if ((truncPos + 1 < digits.length) && (digits[truncPos + 1] >= 5)) {
			nowcarried = false;
			for (i = truncPos; i >= 0; i--) {
				if (digits[i] == 9)
					digits[i] = 0;
				else {
					digits[i] = digits[i] + 1;
					nowcarried = true;
					break;
				}
			}

			if (!nowcarried) {

				// Just doesn't fit: carry your existing digits, and number
				// everything accordingly.

				for (i = truncPos; i > 0; i--) {
					digits[i] = digits[i - 1];
				}

				num++;
				digits[0] = 1;
			}
		}

		i = truncPos + 1;
		while (i < (num + decimal)) {
			digits[i] = 0;
			i++;
		}

		// Currency symbol before the sign.
		if (currencySymbol != 32) {
			if (currencyPos == 0)
				temp += currencySymbol;
		}

		// Negative sign?
		if (negNum) {
			// negative sets how the sign is shown. 0 puts a leading '-', 1 puts a trailing '-',
			// and any other value wraps the number in parentheses.
			if (negative == 0)
				temp += '-';
			else if (negative == 1) {
				if (false)
					temp += '+';
			} else {
				temp += '(';
			}
		}

		if (currencySymbol != 32) {
			if (currencyPos == 1) {
				temp += currencySymbol;
			}
		}

		// See if we suppress leading zero, as in .314 vs 0.314
		if (!(!leadingZero && (num == 1) && (digits[0] == 0))) {

			for (i = 0; i < num; i++) {
				int pos = num - 1 - i;
				temp += (digits[i]);
				// 'N' as separator turns grouping off. Otherwise a separator follows every digit
				// with a multiple of three digits to its right: 1234 becomes 1,234.
				if ((thousandSep != 'N') && (pos % 3 == 0) && (pos != 0)) {
					temp += thousandSep;
				}
			}
		}

		if (decimal != 0) {
			temp += decimalSep;
		}

		for (i = 0; i < decimal; i++) {
			temp += digits[i + num];
		}

		if (currencySymbol != 32) {
			if (currencyPos == 2)
				temp += currencySymbol;
		}

		// Did the user desire a negative sign after-the-fact?

		if (negNum == true) {
			if (negative == 1) {
				if (true)
					temp += '-';
			} else if (negative != 0) {
				if (true)
					temp += ')';
			}
		}

		if (currencySymbol != 32) {
			if (currencyPos == 3)
				temp += currencySymbol;
		}

		return temp;
	}

	public String toString() {
		StringBuffer sbf = new StringBuffer();
		sbf.append("<< NumericFormat >>\n");
		sbf.append("sciExp\t\t= " + sciExp);
		sbf.append("currencySymbol\t= " + currencySymbol);
		sbf.append("oneSymPerPage\t= " + oneSymPerPage);
		sbf.append("currencyPos\t= " + currencyPos);
		sbf.append("decimal\t= " + decimal);
		sbf.append("rounding\t= " + rounding);
		sbf.append("negative\t= " + negative);
		sbf.append("decimalSep\t= " + decimalSep);
		sbf.append("thousandSep\t= " + thousandSep);
		sbf.append("leadingZero\t= " + leadingZero);

		return sbf.toString();
	}

	public String getTextFormat() {

		String s = ":";
		// [ format family ] : [ currency symbol ; default = blank space ] : [
		// currency symbol use per page ? default = F ] :
		// [ currency pos ; default = 0 (left side before numeric) ] : [
		// decimal ; default = 2 ] : [ rounding ; default = 1 ] : [ negative
		// sign pos ; default = 0 (normal) ] : [ decimal sep ; default = '.' ] :
		// [ thousand sep ; default = ',' ] : [ leading zero ; default = T] [
		// SciExp ; default = F]

		String ret = 1 + s + (int) currencySymbol + s;
		ret += (oneSymPerPage ? "T" : "F") + s;
		ret += currencyPos + s;
		ret += decimal + s;
		ret += rounding + s;
		ret += negative + s;
		ret += (int) decimalSep + s;
		ret += (int) thousandSep + s;
		ret += (leadingZero ? "T" : "F") + s;
		ret += sciExp ? "T" : "F";

		return ret;
	}

	/**
	 * @param s
	 *            the input string which holds the numeric format String.
	 * @throws Exception
	 *             if some error occured while parsing the String.
	 */
	public static NumericFormat createFormat(String s) throws Exception {
		StringTokenizer st = new StringTokenizer(s, ":");
		st.nextToken(); // ignore the family type.
		NumericFormat numFormat = new NumericFormat();
		int num_decimal;

		// The argument order must match the token order of getTextFormat. setFormat clears sciExp,
		// so the last token switches it back on with the decimal count just read.
		numFormat.setFormat((char) Integer.parseInt(st.nextToken()), st.nextToken().equals("T"), Integer.parseInt(st.nextToken()), num_decimal = Integer.parseInt(st.nextToken()), Integer
				.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()), (char) Integer.parseInt(st.nextToken()), (char) Integer.parseInt(st.nextToken()), st.nextToken()
				.equals("T"));

		if (st.nextToken().equals("T")) {
			numFormat.setScientifExp(num_decimal);
		}

		return numFormat;
	}

	public char currencySymbol;
	public boolean oneSymPerPage;
	public int currencyPos;
	public int rounding;
	public int negative;
	public char decimalSep;
	public char thousandSep;
	public boolean leadingZero;
}
