/*
 * Computes report aggregates: sum, min or max, count, average, first or last, sum of squares,
 * sample variance, standard deviation and distinct count. Each can run over a whole array of
 * values or build up one value at a time. getAggrColumn gathers the aggregate columns that a
 * section's formulas use and reserves one null slot for each. calculateAggregation then folds each
 * row value into its matching slot through performAggregation. For the whole-set functions the
 * slot holds a Vector of the values seen, while getComputedValue works on complete arrays.
 */
package sellerio.reportdesigner.report;

import java.util.Date;
import java.util.Vector;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.internal.BooleanCompare;
import sellerio.reportdesigner.util.internal.DateCompare;
import sellerio.reportdesigner.util.internal.NumberCompare;
import sellerio.reportdesigner.util.internal.StringCompare;

public class Aggregation implements IAggregateConstants {
	/**
	 * Function codes that match no case fall back to the first non-null value.
	 */
	public static Object getComputedValue(short AggrFunction, Object[] data) {
		switch (AggrFunction) {
		case SUM: return sum(data);
		case MAX: return findMinMax(data, false);
		case MIN: return findMinMax(data, true);
		case COUNT: return count(data);
		case AVG: return average(data);
		case FIRST: return getFirstValue(data);
		case LAST: return getLastValue(data);
		case SUMSQUARE: return sumSquare(data);
		case VARIANCE: return variance(data);
		case STDDEV: return standardDeviation(data);
		case COUNTDISTINCT: return countDistinct(data);
		default: return getFirstValue(data);
		}
	}

	static Double sum(Object[] data) {
		if(null == data)
			return new Double(0);
		double sum = 0.0;
		for (int i = 0; i < data.length; i++)
			sum += IOUtil2.getValue(data[i]);
		return new Double(sum);
	}

	static Double average(Object[] data) {
		if(data == null)
			return new Double(0);
		// Divides the sum by the number of non-null elements, not by the array length.
		return new Double(sum(data).doubleValue() / count(data).intValue());
	}

	static Integer count(Object[] data) {
		if(data == null)
			return new Integer(0);
		// Only non-null entries are counted, so {1, null, 3} gives 2.
		int nullCount = 0;
		for (int i = 0; i < data.length; i++)
			if(null == data[i])
				nullCount++;
		return new Integer(data.length - nullCount);
	}

	static Integer countDistinct(Object[] data) {
		if(data == null)
			return new Integer(0);
		Vector vec = new Vector();
		for(int i = 0; i < data.length; i++) {
			// Nulls and empty strings are skipped; duplicates are detected with equals through
			// Vector.contains.
			if(data[i] != null && !data[i].equals("") && !vec.contains(data[i]))
				vec.addElement(data[i]);
		}
		return new Integer(vec.size());
	}

	private static Object getFirstValue(Object[] data) {
		if(data == null)
			return null;
		for(int i = 0; i < data.length; i++) {
			if(data[i] != null)
				return data[i];
		}
		return null;
	}

	private static Object getLastValue(Object[] data) {
		if(data == null)
			return null;
		for(int i = data.length - 1; i >= 0; i--) {
			if(data[i] != null)
				return data[i];
		}
		return null;
	}

	static Object findMinMax(Object[] data, boolean findMax) {
		Object mmVal;
		if(data == null)
			return null;
		// Starts from the first non-null value, so an all-null array gives null.
		mmVal = getFirstValue(data);
		if(mmVal == null)
			return null;
		for(int y = 1; y < data.length; y++) {
			Object val = data[y];
			if(val == null)
				continue;
			// The comparison class is chosen by the type of the current value, and values of any
			// other type are skipped; the flag is handed to greaterThan as it was given.
			if(val instanceof Boolean)
				mmVal = new BooleanCompare((Boolean)mmVal).greaterThan(findMax, new BooleanCompare((Boolean)val)) ? val : mmVal;
			else if(val instanceof Number)
				mmVal = new NumberCompare((Number)mmVal).greaterThan(findMax, new NumberCompare((Number)val)) ? val : mmVal;
			else if(val instanceof Date)
				mmVal = new DateCompare((Date)mmVal).greaterThan(findMax, new DateCompare((Date)val)) ? val : mmVal;
			else if(val instanceof String)
				mmVal = new StringCompare((String)mmVal).greaterThan(findMax, new StringCompare((String)val)) ? val : mmVal;
		}
		return mmVal;
	}

	static Double sumSquare(Object[] data) {
		if(data == null)
			return new Double(0);
		double sum = 0.0;
		for (int i = 0; i < data.length; i++)
			sum += Math.pow(IOUtil2.getValue(data[i]), 2.0);
		return new Double(sum);
	}

	static Double variance(Object[] data) {
		if(data == null)
			return new Double(0);
		double avg = average(data).doubleValue();
		double var = 0;
		for(int i = 0; i < data.length; i++)
			var = var + (data[i] == null ? 0 : Math.pow((IOUtil2.getValue(data[i]) - avg), 2));
		// Fewer than two non-null values give zero, so the divisor is never zero or negative.
		if(count(data).intValue() > 1)
			var = var / (count(data).intValue() - 1);
		else
			var = 0;
		return new Double(var);
	}

	static Double standardDeviation(Object[] data) {
		if(data == null)
			return new Double(0);
		return new Double(Math.sqrt(variance(data).doubleValue()));
	}

	static void getAggrColumn(ReportSection rs, ReportTable rt, Vector columnVector, 
			Vector intermediateList) throws Exception {
		ReportCell[] rcell = rs.getData();
		if(rcell == null)
			return;
		for(int i = 0; i < rcell.length; i++) {
			String formula = rcell[i].getFormula();
			if(formula == null)
				continue;
			// FormulaParser adds the aggregate columns named in each formula to columnVector.
			FormulaParser.getAggrColumn(formula, rt, columnVector);
		}

		// Adds one null running value for each columnVector entry, so both vectors share indices.
		for(int i = 0; i < columnVector.size(); i++)
			intermediateList.addElement(null);
	}

	static void calculateAggregation(Object val, int rtColumnIndex, Vector []columnVector, Vector []intermediateList) {
		for(int k = 0; k < columnVector.length; k++)
			calculateAggregation(val, rtColumnIndex, columnVector[k], intermediateList[k]);
	}
	
	static void calculateAggregation(Object val, int rtColumnIndex, Vector columnVector, Vector intermediateList) {
		for(int k = 0; k < columnVector.size(); k++) {
			// Each entry is an int pair: the table column index, then the aggregate function code;
			// only entries for this column are updated.
			int[] iarray = (int[]) columnVector.elementAt(k);
			if(iarray[0] == rtColumnIndex)
				intermediateList.setElementAt
						(performAggregation(iarray[1], val, intermediateList.elementAt(k)), k);
		}
	}

	/**
	 * ob1 is the new row value and ob2 the running value stored in the slot; the returned object
	 * replaces that running value.
	 */
	private static Object performAggregation(int AggrFunction, Object ob1, Object ob2) {
		switch ((short) AggrFunction) {
		case SUM: return sum(new Object[] { ob1, ob2 });
		case MAX: return findMinMax(new Object[] { ob1, ob2 }, false);
		case MIN: return findMinMax(new Object[] { ob1, ob2 }, true);
		// Keeps a Double that grows by one for each non-null new value.
		case COUNT: return new Double(ob1 == null ? IOUtil2.getValue(ob2) : IOUtil2.getValue(ob2) + 1);
		// FIRST keeps the stored value once one exists, while LAST takes each new non-null value.
		case FIRST: return ob2 == null ? ob1 : ob2;
		case LAST: return ob1 == null ? ob2 : ob1;
		case AVG:
		case SUMSQUARE:
		case VARIANCE:
		case STDDEV:
		// These need every value, so the values are gathered in a Vector that is created on first
		// use.
		case COUNTDISTINCT:
			// collect the values so the result can be computed at the end
			if(ob2 == null) ob2 = new Vector();
				if(ob1 != null)
					((Vector)ob2).addElement(ob1);
				return ob2;
			default: return ob2;
			}
	}
}
