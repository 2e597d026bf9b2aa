/*
 * Query processing with rounding switched on, for a main column that must be DATE, TIME or
 * TIMESTAMP, using a unit code and a count of units. verifyInput checks and stores that column
 * type. newRECProvider then passes the bounds, the unit, the size and that type to a
 * DateRECProvider, so verifyInput has to run first.
 */
package sellerio.reportdesigner.queryproc;

import java.sql.Timestamp;
import java.sql.Types;

public class DateQueryProc extends QueryProc {
    int mainColType;

    int intervalUnit, numUnits;

    public DateQueryProc(boolean bigData) {
        super(bigData);
        setRounded(true);
    }

    public int getRoundingIntervalUnit() {
        return intervalUnit;
    }

    public Number getRoundingIntervalSize() {
        return new Integer(numUnits);
    }

    public void setRoundingIntervalUnit(int unit) {
        this.intervalUnit = unit;
        // valid units are 0 through 6
        if (intervalUnit < 0 || intervalUnit >= 7) {
            throw new IllegalArgumentException(
                "Invalid date/time interval unit :" + intervalUnit);
        }
    }

    public void setRoundingIntervalSize(Number interval) {
        // Fractional sizes are truncated by intValue, so 2.7 becomes 2.
        this.numUnits = interval.intValue();
    }

    void verifyInput() throws Exception {
        super.verifyInput();
        mainColType = md.getColumnType(mainCol);
        if (mainColType != Types.DATE && mainColType != Types.TIME
            && mainColType != Types.TIMESTAMP) {
            throw new IllegalArgumentException(
                "Invalid date/time column :" + mainCol);
        }
    }

    IRECProvider newRECProvider() {
        return new DateRECProvider((Timestamp) lBoundVal, (Timestamp) uBoundVal,
            intervalUnit, numUnits, mainColType);
    }

}
