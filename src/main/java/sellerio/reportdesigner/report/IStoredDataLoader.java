package sellerio.reportdesigner.report;

/**
 * Loader of data stored with a report; LoadXMLReport only declares it.
 */
public interface IStoredDataLoader {
}
