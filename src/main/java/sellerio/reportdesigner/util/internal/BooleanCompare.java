package sellerio.reportdesigner.util.internal;

public class BooleanCompare implements ICompareObject
{
   Boolean value;
   int index;

   public BooleanCompare(Boolean obj)
   {
      value = obj;
   }

   public BooleanCompare(Boolean obj, int index)
   {
      value = obj;
      this.index = index;
   }

   /**
    * Follows the same null rule as NumberCompare: nulls come first when ascending and last when
    * descending. False orders before true.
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
         boolean other = ((Boolean) obj.getValue()).booleanValue();
         return asc ? (value.booleanValue() && !other) : (other && !value.booleanValue());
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
