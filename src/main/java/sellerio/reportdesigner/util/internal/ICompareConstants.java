package sellerio.reportdesigner.util.internal;

/**
 * Marks the users of filter comparator codes; code 0 means equal.
 */
public interface ICompareConstants
{
}
