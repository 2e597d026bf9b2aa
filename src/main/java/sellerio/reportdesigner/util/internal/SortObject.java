/*
 * Sorts an array of comparison keys in place with a recursive quicksort driven by each key's
 * greaterThan, then returns either the keys' values or their stored indexes in sorted order. The
 * caller's array is reordered, an empty array comes back empty, and equal keys may change their
 * relative order.
 */
package sellerio.reportdesigner.util.internal;

public class SortObject
{
   public static Object[] sort(ICompareObject[] objs, boolean asc)
   {
      start(objs, asc);
      int len = objs.length;
      Object[] tmp = new Object[len];
      for (int cnt = 0; cnt < len; cnt++)
      {
         tmp[cnt] = objs[cnt].getValue();
      }
      return tmp;
   }

   /**
    * Yields each key's constructor index, which is 0 for keys built without one, so the result
    * maps sorted positions back to the original rows.
    */
   public static int[] sortIndex(ICompareObject[] objs, boolean asc)
   {
      start(objs, asc);
      int len = objs.length;
      int[] tmp = new int[len];
      for (int cnt = 0; cnt < len; cnt++)
      {
         tmp[cnt] = objs[cnt].getIndex();
      }
      return tmp;
   }

   private static void QuickSort(ICompareObject[] s, int lo0, int hi0, boolean asc)
   {
      int lo = lo0;
      int hi = hi0;
      ICompareObject mid;

      if (hi0 > lo0)
      {

         // Partitions around the middle element. The lo < hi0 and hi > lo0 bounds stop the scans
         // at the subarray ends.
         mid = s[(lo0 + hi0) / 2];

         while (lo <= hi)
         {

            while ((lo < hi0) && mid.greaterThan(asc, s[lo]))
            {

               ++lo;

            }

            while ((hi > lo0) && s[hi].greaterThan(asc, mid))
            {

               --hi;

            }

            if (lo <= hi)
            {
               swap(s, lo, hi);
               ++lo;
               --hi;

            }

         }

         if (lo0 < hi)
         {
            QuickSort(s, lo0, hi, asc);
         }

         if (lo < hi0)
         {
            QuickSort(s, lo, hi0, asc);
         }
      }

   }

   private static void swap(ICompareObject[] a, int i, int j)
   {

      ICompareObject t;

      t = a[i];

      a[i] = a[j];

      a[j] = t;

   }

   private static void start(ICompareObject[] objs, boolean asc)
   {
      QuickSort(objs, 0, objs.length - 1, asc);
   }
}
