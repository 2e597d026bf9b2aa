/*
 * Takes any chart object and returns an IChart through its one method.
 */
package sellerio.reportdesigner.util;

public interface IChartModifier {
	  public IChart modifyChart(Object chartObject);
}
