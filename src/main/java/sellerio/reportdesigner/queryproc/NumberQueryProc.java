/*
 * Query processor for a numeric main column. It checks the column type and the rounding settings,
 * then picks the range, rounding and enumeration provider that matches the SQL type. Rounding is
 * set only by interval size, and the time-unit methods do nothing.
 */
package sellerio.reportdesigner.queryproc;

import java.sql.Types;

public class NumberQueryProc extends QueryProc {
	int mainColType;
	Number incrNum;

	public NumberQueryProc(boolean bSortInMemOnly) {
		super(bSortInMemOnly);
	}

	public void setRoundingIntervalSize(Number incr) {
		// Zero and negative sizes are rejected, compared as doubles.
		if (incr.doubleValue() <= 0)
			throw new IllegalArgumentException(
					"Rounding interval must be positive");
		incrNum = incr;
	}

	public Number getRoundingIntervalSize() {
		return incrNum;
	}

	public int getRoundingIntervalUnit() {
		return -1;
	}

	public void setRoundingIntervalUnit(int unit) {
	}

	void verifyInput() throws Exception {
		super.verifyInput();

		// newRECProvider switches on mainColType, which is only set here, so verifyInput has to
		// run before it.
		mainColType = md.getColumnType(mainCol);
		// Rounding needs a size set beforehand through setRoundingIntervalSize.
		if (isRounded() && incrNum == null) {
			throw new IllegalArgumentException(
					"Rounding interval not specified.");
		}

		if (!isNumeric(mainColType))
			throw new IllegalArgumentException(new StringBuffer().append(
					"Invalid numeric column :").append(mainCol).toString());

	}

	IRECProvider newRECProvider() {
		// Integer types get the size truncated by longValue, so 2.7 becomes 2 and 0.5 becomes 0,
		// which IntRECProvider treats as no rounding. Unrounded queries pass 0 for every type.
		switch (mainColType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return new IntRECProvider((Number) lBoundVal, (Number) uBoundVal,
					isRounded() ? incrNum.longValue() : 0, mainColType);
		case Types.NUMERIC:
		case Types.DECIMAL:
			return new BigDecRECProvider((Number) lBoundVal,
					(Number) uBoundVal, isRounded() ? incrNum.doubleValue()
							: 0, mainColType);
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return new FloatRECProvider((Number) lBoundVal,
					(Number) uBoundVal,
					isRounded() ? incrNum.doubleValue() : 0, mainColType);
		default:
			throw new IllegalArgumentException(new StringBuffer().append(
					"Invalid SQL type: ").append(mainColType).toString());
		}
	}
}
