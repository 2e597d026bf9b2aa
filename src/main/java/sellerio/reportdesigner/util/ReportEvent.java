/*
 * Carries a request to add a drill-down or a subreport, identified by an operation code, together
 * with optional database info and an input parameter set that stay null until their setters are
 * called.
 */
package sellerio.reportdesigner.util;

import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.util.internal.DBInfoBasic;

public class ReportEvent {

	public static final int ADD_DRILLDOWN = 0;
	public static final int ADD_SUBREPORT = 1;
	private int operation = -1;
	private DBInfoBasic dbInfo = null;
	private QueryInParamSet inSet = null;

	/**
	 * Any code other than ADD_DRILLDOWN or ADD_SUBREPORT throws IllegalArgumentException.
	 */
	public ReportEvent(int operation) {
		if (operation != ADD_DRILLDOWN && operation != ADD_SUBREPORT)
			throw new IllegalArgumentException("Unrecognizable operation.");

		this.operation = operation;
	}

	public int getOperation() {
		return operation;
	}

	public void setDBInfo(DBInfoBasic dbInfo) {
		this.dbInfo = dbInfo;
	}

	public DBInfoBasic getDBInfo() {
		return dbInfo;
	}

	public void setInSet(QueryInParamSet inSet) {
		this.inSet = inSet;
	}

	public QueryInParamSet getInSet() {
		return inSet;
	}

}
