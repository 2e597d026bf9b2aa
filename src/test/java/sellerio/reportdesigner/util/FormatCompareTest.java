/*
 * Checks the formatting and comparison helpers: string cutting, date rounding and adding to dates,
 * numeric output for infinity and for scientific exponents, and index and value sorting with
 * nulls. Dates are built by date() in the default time zone.
 */
package sellerio.reportdesigner.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

import sellerio.reportdesigner.util.internal.BooleanCompare;
import sellerio.reportdesigner.util.internal.DateCompare;
import sellerio.reportdesigner.util.internal.DateTime;
import sellerio.reportdesigner.util.internal.ICompareObject;
import sellerio.reportdesigner.util.internal.NumberCompare;
import sellerio.reportdesigner.util.internal.SortObject;
import sellerio.reportdesigner.util.internal.StringCompare;

class FormatCompareTest {

	@Test
	void stringFormatReadsBackItsTextAndCuts() throws Exception {
		// StringFormat(4) keeps only the first four characters; its text form is parsed back by
		// createFormat, and the default instance does not cut.
		StringFormat f = StringFormat.createFormat(new StringFormat(4).getTextFormat());
		assertEquals("abcd", f.format("abcdef"));
		assertEquals("abcdef", new StringFormat().format("abcdef"));
	}

	@Test
	void dateTimeRoundsAndAddsDaysAndMonths() {
		Date d = date(2003, Calendar.JANUARY, 31, 13, 45);
		// Unit 3 rounds down to midnight of the day and unit 5 to the first of the month; adding
		// 13 months to 2003-01-01 gives 2004-02-01.
		Date day = DateTime.approxDate(d, 3);
		assertEquals(date(2003, Calendar.JANUARY, 31, 0, 0), day);
		assertEquals(day.getTime() + 2 * 86400000L, DateTime.getDateVal(day, 3, 2));
		Date month = DateTime.approxDate(d, 5);
		assertEquals(date(2003, Calendar.JANUARY, 1, 0, 0), month);
		assertEquals(date(2004, Calendar.FEBRUARY, 1, 0, 0).getTime(), DateTime.getDateVal(month.getTime(), 5, 13L));
	}

	@Test
	void compareOrdersFalseBeforeTrueAndEarlierBeforeLater() {
		ICompareObject[] b = {new BooleanCompare(Boolean.TRUE, 0), new BooleanCompare(null, 1), new BooleanCompare(Boolean.FALSE, 2)};
		// Ascending puts null first, then false, then true, giving indices 1, 2, 0; descending
		// reverses this to 0, 2, 1, so null comes last. Dates sort the same way.
		assertArrayEquals(new int[] {1, 2, 0}, SortObject.sortIndex(b, true));
		assertArrayEquals(new int[] {0, 2, 1}, SortObject.sortIndex(b, false));
		ICompareObject[] d = {new DateCompare(new Date(2000), 0), new DateCompare(null, 1), new DateCompare(new Date(1000), 2)};
		assertArrayEquals(new int[] {1, 2, 0}, SortObject.sortIndex(d, true));
		assertArrayEquals(new int[] {0, 2, 1}, SortObject.sortIndex(d, false));
	}

	@Test
	void numericFormatShowsInfinityAndCarriesIntoTheExponent() {
		NumericFormat f = new NumericFormat();
		// A preemptive timeout makes a format call that never returns fail the test instead of
		// hanging it.
		assertEquals("Infinity", assertTimeoutPreemptively(Duration.ofSeconds(5), () -> f.format(Double.POSITIVE_INFINITY)));
		f.setScientifExp(1);
		// 0.0999 rounds to a mantissa of 1.0, so the carry raises the exponent from -2 to -1;
		// 0.999 likewise becomes 1.0E+00.
		assertEquals("1.0E-01", f.format(0.0999));
		assertEquals("1.0E+00", f.format(0.999));
	}

	@Test
	void descendingSortPutsSeveralNullsLast() {
		ICompareObject[] s = {new StringCompare(null, 0), new StringCompare("b", 1), new StringCompare(null, 2), new StringCompare("a", 3)};
		// Both nulls go to the end in descending order, not just one of them.
		assertArrayEquals(new Object[] {"b", "a", null, null}, SortObject.sort(s, false));
		ICompareObject[] n = {new NumberCompare(null, 0), new NumberCompare(2, 1), new NumberCompare(null, 2), new NumberCompare(1, 3)};
		assertArrayEquals(new Object[] {2, 1, null, null}, SortObject.sort(n, false));
	}

	private static Date date(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so dates built from the same fields are
		// equal.
		c.clear();
		c.set(y, m, d, h, min);
		return c.getTime();
	}
}
