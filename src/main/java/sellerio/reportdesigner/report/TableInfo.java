package sellerio.reportdesigner.report;

/**
 * Placeholder for a table description; the CSV exporters only declare it.
 */
public class TableInfo {
}
