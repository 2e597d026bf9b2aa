// Stands in for the data reload of the outside chart engine, which no registry serves.
package sellerio.chart;

public class ReloadChart
{
	/** The same chart, bound to data. */
	public static Chart reloadData(Chart chart, ColData[] data)
	{
		return chart.setNewData(data);
	}
}
