package sellerio.common.util.internal;

/**
 * Marks a report image element.
 */
public interface IReportImage {
}
