/*
 * Declares the contract of a query processor. Setters take an input result set, a selection
 * column, grouping and aggregate columns, a selection range, rounding settings and a linear-output
 * flag. run and the output accessors may throw checked exceptions, and MAX_ROWS is a shared
 * constant of 500.
 */
package sellerio.reportdesigner.queryproc;

import java.io.PrintStream;

import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.internal.IQueryProcInfo;

public interface IQueryProc {
	final static int MAX_ROWS = 500;

	abstract void setInputResultSet(IResultSet irs);

	abstract void setSelectionCol(int selectCol);

	abstract void setGroupColList(int[] groupColumns);

	abstract void setAggregateList(int[] aggrColumn, int[] aggrFunc);

	abstract void setSelectionRange(Object lbVal, Object ubVal);

	abstract Object getSelectionLBound();

	abstract Object getSelectionUBound();

	abstract void setRounded(boolean bRounded);

	abstract boolean isRounded();

	abstract Number getRoundingIntervalSize();

	/**
	 * NumberQueryProc returns -1 here because numeric rounding has no time unit.
	 */
	abstract int getRoundingIntervalUnit();

	abstract void setRoundingIntervalSize(Number s);

	abstract void setRoundingIntervalUnit(int unit);

	abstract void setLinearOutput(boolean bLinearOutput);

	abstract boolean isLinearOutput();

	abstract void setInputInfo(IQueryProcInfo qpInfo);

	abstract void run() throws Exception;

	abstract IResultSet getOutputRows() throws Exception;

	abstract void printResultSet(PrintStream out) throws Exception;

	abstract int[] getSortedColIndex();
}
