package sellerio.reportdesigner.util.internal;

/**
 * A value that SortObject can order, with the index it had before sorting.
 */
public interface ICompareObject
{
   /**
    * True when this object belongs after obj in ascending (asc) or descending order.
    */
   public boolean greaterThan(boolean asc, ICompareObject obj);

   public Object getValue();

   public int getIndex();
}
