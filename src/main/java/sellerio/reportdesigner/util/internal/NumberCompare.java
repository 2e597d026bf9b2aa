/*
 * Wraps a Number, with an optional caller-supplied position, as a sortable key whose greaterThan
 * orders values up or down. Nulls sort before values in ascending order and after them in
 * descending order.
 */
package sellerio.reportdesigner.util.internal;

import java.math.BigDecimal;

public class NumberCompare implements ICompareObject
{
   Number value;
   boolean isBigDecimal;
   int index;

   public NumberCompare(Number obj)
   {
      value = obj;
      isBigDecimal = (obj instanceof BigDecimal);
   }

   public NumberCompare(Number obj, int index)
   {
      value = obj;
      isBigDecimal = (obj instanceof BigDecimal);
      this.index = index;
   }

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
      else if (isBigDecimal)
      {
         // Both sides must be BigDecimal here. compareTo ignores scale, so 1.0 and 1.00 are not
         // greater than each other.
         return asc ? (((BigDecimal) value).compareTo(((BigDecimal) obj.getValue())) > 0) :
            (((BigDecimal) obj.getValue()).compareTo((BigDecimal) value) > 0);
      }
      else
      {
         // Other numbers compare as float, so large longs can tie: 16777217 and 16777216 both
         // become 16777216.0f.
         return asc ? (value.floatValue() > ((Number) obj.getValue()).floatValue()) :
            (((Number) obj.getValue()).floatValue() > value.floatValue());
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
