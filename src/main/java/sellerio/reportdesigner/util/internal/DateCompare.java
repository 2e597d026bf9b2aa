package sellerio.reportdesigner.util.internal;

import java.util.Date;

public class DateCompare implements ICompareObject
{
   Date value;
   int index;

   public DateCompare(Date obj)
   {
      value = obj;
   }

   public DateCompare(Date obj, int index)
   {
      value = obj;
      this.index = index;
   }

   /**
    * Follows the same null rule as NumberCompare: nulls come first when ascending and last when
    * descending. An earlier date orders before a later one, compared by getTime.
    */
   public boolean greaterThan(boolean asc, ICompareObject obj)
   {
      if (value == null)
      {
         return !asc && (obj != null) && (obj.getValue() != null);
      }
      else if ((obj == null) || (obj.getValue() == null))
      {
         return asc;
      }
      else
      {
         long other = ((Date) obj.getValue()).getTime();
         return asc ? (value.getTime() > other) : (other > value.getTime());
      }
   }

   public Object getValue()
   {
      return value;
   }

   public int getIndex()
   {
      return index;
   }
}
