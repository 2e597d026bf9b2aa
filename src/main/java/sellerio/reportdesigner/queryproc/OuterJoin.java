/*
 * Merges a result set with an enumeration of join-column values, both ascending under the given
 * collator, into a single result set. Input rows are passed through, and each enumeration value
 * with no matching row becomes a synthetic row with only the join column filled. next records
 * which side supplied the current row in isDataFromEnum, and both getObject and the following next
 * call read that flag.
 */
package sellerio.reportdesigner.queryproc;

import java.util.Enumeration;

import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

public class OuterJoin implements IResultSet {
	int joinCol;
	int numCols;
	IResultSet irs;
	Enumeration enumerator;
	ICollator cmp;
	boolean isDataFromEnum;

	Object enumVal = null;
	Object rsVal = null;
	ICollationKey enumKey;
	ICollationKey rsKey;

	public OuterJoin(IResultSet rs, Enumeration e, int col, ICollator comp)
			throws Exception {
		irs = rs;
		enumerator = e;
		joinCol = col;
		cmp = comp;
		numCols = irs.getMetaData().getColumnCount();

		if (col <= 0 || col > numCols)
			throw new IllegalArgumentException(new StringBuffer().append(
					"Invalid column index :").append(col).toString());

		// The first enumeration value is read up front, so next compares it without fetching and
		// advances the enumeration only after that value has been used.
		if (enumerator.hasMoreElements()) {
			enumVal = enumerator.nextElement();
			enumKey = cmp.getCollationKey(enumVal);
		}

		isDataFromEnum = false;
	}

	/**
	 * Set when both sides hold equal keys: the result-set row is returned and the enumeration
	 * value is consumed with it, so both sides advance on the next call.
	 */
	boolean fetchEnumAgain = false;

	public boolean next() throws Exception {

		if (isDataFromEnum || fetchEnumAgain) {
			if (enumerator.hasMoreElements()) {
				enumVal = enumerator.nextElement();
				enumKey = cmp.getCollationKey(enumVal);
			} else {
				enumVal = null;
			}
		}

		if (!isDataFromEnum || fetchEnumAgain) { // for dataFromEnum, rs already
												 // has value
			if (irs.next()) {
				rsVal = irs.getObject(joinCol);
				rsKey = cmp.getCollationKey(rsVal);
			} else {
				rsVal = null;
			}
		}
		fetchEnumAgain = false;

		// A null value marks a side as exhausted; once one side ends, the rest of the other side
		// is returned as it comes.
		if (enumVal == null && rsVal == null) {
			return false;
		} else if (enumVal == null) {
			isDataFromEnum = false;
			return true;
		} else if (rsVal == null) {
			isDataFromEnum = true;
			return true;
		}

		int cmpResult = enumKey.compareTo(rsKey);
		if (cmpResult == 0) {
			fetchEnumAgain = true;
		}

		// Ties go to the result-set row so its other columns are kept. With several rows for one
		// key, only the first consumes the enumeration value; later ones sort below the next
		// enumeration value and are returned too.
		if (cmpResult >= 0) {
			isDataFromEnum = false;
		} else { // rsVal > enumVal
			isDataFromEnum = true;
		}

		return true;
	}

	public Object getObject(int colNo) throws Exception {
		if (isDataFromEnum) {
			// Synthetic rows return the enumeration value for the join column and null for every
			// other valid column.
			if (colNo == joinCol)
				return enumKey.getSourceObject();
			else if (colNo > 0 && colNo <= numCols)
				return null;
			else
				throw new IllegalArgumentException(new StringBuffer().append(
						"Invalid column index :").append(colNo).toString());
		} else {
			return irs.getObject(colNo);
		}
	}

	public void close() throws Exception {
		irs.close();
		irs = null;
		enumerator = null;
		isDataFromEnum = false;
	}

	// ResultSet
	public IRSMetaData getMetaData() throws Exception {
		return irs.getMetaData();
	}
}
