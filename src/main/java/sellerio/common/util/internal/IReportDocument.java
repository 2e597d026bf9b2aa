package sellerio.common.util.internal;

/**
 * Marks a report document element.
 */
public interface IReportDocument {
}
