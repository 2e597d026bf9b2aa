/*
 * Declares a factory building an Aggregator from column number and type.
 */
package sellerio.reportdesigner.queryproc;

public interface IAggregatorFactory {
	abstract Aggregator createAggregator(int colNo, int type);

}
