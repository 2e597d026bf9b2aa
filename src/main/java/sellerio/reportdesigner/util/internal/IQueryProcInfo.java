package sellerio.reportdesigner.util.internal;

/**
 * The selection, grouping and aggregation settings a query processor reads (see PreprocInfo).
 */
public interface IQueryProcInfo {
	public int getSelectionColType();
	public int getSelectionCol();
	public Object getSelectionLBound();
	public Object getSelectionUBound();
	public boolean isRounded();
	public boolean isLinearOutput();
	public Number getRoundingIntervalSize();
	public int getRoundingIntervalUnit();
	public int[] getGroupCols();
	public int[] getAggrCols();
	public int[] getAggrOps();
}
