/*
 * Wraps a String, with an optional position, as a sortable key for SortObject, ordering nulls and
 * direction the same way as NumberCompare.
 */
package sellerio.reportdesigner.util.internal;

public class StringCompare implements ICompareObject
{
   String value;
   int index;

   public StringCompare(String obj)
   {
      value = obj;
   }

   public StringCompare(String obj, int index)
   {
      value = obj;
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
      else
      {
         // compareTo orders by UTF-16 code units and is case-sensitive, so "B" sorts before "a".
         // Descending order flips the test.
         return asc ? (value.compareTo(
               (String) obj.getValue()) > 0) :
               (value.compareTo(
                     (String) obj.getValue()) < 0);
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
