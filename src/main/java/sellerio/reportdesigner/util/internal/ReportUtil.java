/*
 * Bridges parameter and query objects between the sellerio.common.util interfaces and the report
 * designer interfaces by wrapping them in delegating adapters, and compares old and new parameter
 * arrays to find unselected ones. The cast overloads choose the adapter, and
 * CQueryFileInfo.getInParam calls cast again for each parameter it wraps. The adapters forward
 * their getters and setters to the wrapped object, so writes through them change it.
 * getValueObject and getMultiValueObject turn strings into typed values via DataType, giving null
 * for a value that fails to convert.
 */
package sellerio.reportdesigner.util.internal;

import java.sql.Connection;
import java.util.StringTokenizer;
import java.util.Vector;

import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.DataType;
import sellerio.reportdesigner.util.ICustomParameterDateFormat;
import sellerio.reportdesigner.util.IDatabaseInfo;
import sellerio.reportdesigner.util.IQueryFileInfo;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IQueryParamValuesProvider;

/**
 * Adapters from the sellerio.common.util parameter and query interfaces to the report designer
 * ones, plus string-to-value conversion for parameters.
 */
public class ReportUtil
{

   /**
    * Returns the argument itself when it already implements the designer interface, otherwise a
    * CQueryFileInfo wrapper.
    */
   public static IQueryFileInfo cast(sellerio.common.util.IQueryFileInfo qf)
   {
      if (qf instanceof IQueryFileInfo)
      {
         return (IQueryFileInfo) qf;
      }
      else
      {
         return new CQueryFileInfo(qf);
      }
   }

   /**
    * Always wraps, even when the argument already implements the designer interface.
    */
   public static IDatabaseInfo cast(sellerio.common.util.IDatabaseInfo qf)
   {
      return new CDatabaseInfo(qf);
   }

   /**
    * Picks the multi-value adapter when the parameter carries a value list, so the designer side
    * still sees getValues and setValues.
    */
   public static IQueryInParam cast(sellerio.common.util.IQueryInParam qp)
   {
      if (qp instanceof IQueryMultiValueInParam)
      {
         return new CQueryMultiValueInParam(
            (IQueryMultiValueInParam) qp);
      }
      else
      {
         return new CQueryInParam((qp));
      }
   }

   /**
    * Returns null for anything that is not a common IQueryFileInfo, including null.
    */
   public static IQueryInParam[] getInParam(Object qf)
   {
      if (qf instanceof sellerio.common.util.IQueryFileInfo)
      {
         return cast((sellerio.common.util.IQueryFileInfo) qf).getInParam();
      }
      return null;
   }

   /**
    * Walks oldParams and newParams in parallel, so newParams must be at least as long, in the same
    * order, and multi-value wherever the old entry is. An old parameter counts as unselected when
    * its new value or value list is null. Those old objects are returned in order, or null when
    * there are none. With updateParams, each new value, null included, is copied into the old
    * parameter. Example: old [A=5, B=[1,2]] and new [A=null, B=[1,2]] return [A], and A's value
    * becomes null.
    */
   public static sellerio.common.util.IQueryInParam[] getUnSelectedParams(
         sellerio.common.util.IQueryInParam[] oldParams,
         sellerio.common.util.IQueryInParam[] newParams,
         boolean updateParams)
   {

      // A null side leaves nothing to compare, so oldParams comes back as given.
      if ((oldParams == null) || (newParams == null))
      {
         return oldParams;
      }

      Vector vec = new Vector();
      Vector mvec;
      Object obj;
      // Becomes true at the first old/new pair that differs, counting one null and one non-null as
      // different. Once it is true, the comparisons are skipped.
      boolean doSave = false;
      //----- traverse the array -----//
      for (int cnt = 0; cnt < oldParams.length; cnt++)
      {
         if (oldParams[cnt] instanceof IQueryMultiValueInParam)
         {
            //--- handle multi value parameter ---//
            mvec = ((IQueryMultiValueInParam) newParams[cnt]).getValues();
            if (!doSave)
            {
               Vector vec1 = ((IQueryMultiValueInParam) oldParams[cnt]).getValues();
               if ((mvec != null) && (vec1 != null))
               {
                  // Vector.equals compares element by element in order, so the same values in a
                  // different order count as a change.
                  doSave = !mvec.equals(vec1);
               }
               else if ((mvec != null) || (vec1 != null))
               {
                  doSave = true;
               }
            }
            // Only a null new list marks the parameter unselected; an empty list does not.
            if (mvec == null)
            {
               vec.addElement(oldParams[cnt]);
            }
            // The old parameter takes the new list even when it is null, so an unselected
            // parameter is cleared.
            if (updateParams == true)
            {
               ((IQueryMultiValueInParam) oldParams[cnt]).setValues(
                     mvec);
            }
         }
         else
         {
            //--- handle single value parameter ---//
            obj = newParams[cnt].getValue();
            if (!doSave)
            {
               Object obj1 = oldParams[cnt].getValue();
               if ((obj != null) && (obj1 != null))
               {
                  doSave = !obj.equals(obj1);
               }
               else if ((obj != null) || (obj1 != null))
               {
                  doSave = true;
               }
            }
            // Same rule for single values: only a null new value marks the parameter unselected.
            if (obj == null)
            {
               vec.addElement(oldParams[cnt]);
            }
            if (updateParams == true)
            {
               oldParams[cnt].setValue(obj);
            }
         }
      }

      if (vec.size() > 0)
      {
         sellerio.common.util.IQueryInParam[] oldAry = new sellerio.common.util.IQueryInParam[vec.size()];
         for (int cnt = 0; cnt < oldAry.length; cnt++)
         {
            oldAry[cnt] = (sellerio.common.util.IQueryInParam) vec.elementAt(cnt);
         }
         return oldAry;
      }
      return null;
   }

   /**
    * True only when params contains an element equal to qp. qp must be non-null whenever params is
    * non-empty, since qp.equals is called.
    */
   public static boolean queryParamIsNotSelected(
         sellerio.common.util.IQueryInParam qp,
         sellerio.common.util.IQueryInParam[] params)
   {
      if (params == null)
      {
         return false;
      }
      for (int cnt = 0; cnt < params.length; cnt++)
      {
         if (qp.equals(params[cnt]))
         {
            return true;
         }
      }
      return false;
   }

   //------------------------------------------------------------------------
   // Inner Class
   //------------------------------------------------------------------------
   static public class CDatabaseInfo
         implements IDatabaseInfo
   {
      sellerio.common.util.IDatabaseInfo dbInfo;

      public CDatabaseInfo(sellerio.common.util.IDatabaseInfo dbInfo)
      {
         this.dbInfo = dbInfo;
      }

      public String getURLString()
      {
         return dbInfo.getURLString();
      }

      public String getDriverName()
      {
         return dbInfo.getDriverName();
      }

      public String getUserID()
      {
         return dbInfo.getUserID();
      }

      public String getPassword()
      {
         return dbInfo.getPassword();
      }

      public Connection getConnection()
      {
         return dbInfo.getConnection();
      }

      public String getQuery()
      {
         return dbInfo.getQuery();
      }
   }

   //------------------------------------------------------------------------
   // Inner Class
   //------------------------------------------------------------------------
   static public class CQueryInParam
         implements IQueryInParam, IQueryParamValuesProvider,
         ICustomParameterDateFormat
   {
      sellerio.common.util.IQueryInParam dbInfo;

      public CQueryInParam(sellerio.common.util.IQueryInParam qp)
      {
         this.dbInfo = qp;
      }

      public String getParamName()
      {
         return dbInfo.getParamName();
      }

      public String getPromptName()
      {
         return dbInfo.getPromptName();
      }

      public void setPromptName(String v)
      {
         dbInfo.setPromptName(v);
      }

      public boolean isMapToColumn()
      {
         return dbInfo.isMapToColumn();
      }

      public void setMapToColumn(boolean v)
      {
         dbInfo.setMapToColumn(v);
      }

      public String getTableName()
      {
         return dbInfo.getTableName();
      }

      public void setTableName(String v)
      {
         dbInfo.setTableName(v);
      }

      public String getColumnName()
      {
         return dbInfo.getColumnName();
      }

      public void setColumnName(String v)
      {
         dbInfo.setColumnName(v);
      }

      public int getSqlType()
      {
         return dbInfo.getSqlType();
      }

      public void setSqlType(int v)
      {
         dbInfo.setSqlType(v);
      }

      public Object getDefaultValue()
      {
         return dbInfo.getDefaultValue();
      }

      public void setDefaultValue(Object v)
      {
         dbInfo.setDefaultValue(v);
      }

      public Object getValue()
      {
         return dbInfo.getValue();
      }

      public void setValue(Object v)
      {
         dbInfo.setValue(v);
      }

      /**
       * Returns null unless the wrapped parameter also provides selection choices.
       */
      public Vector getSelectionChoices()
      {
         return (dbInfo instanceof sellerio.common.util.IQueryParamValuesProvider) ?
               ((sellerio.common.util.IQueryParamValuesProvider) dbInfo).getSelectionChoices() : null;
      }

      /**
       * Returns null unless the wrapped parameter carries its own date format.
       */
      public String getDateFormat()
      {
         return (dbInfo instanceof
               sellerio.common.util.ICustomParameterDateFormat) ?
               ((sellerio.common.util.ICustomParameterDateFormat) dbInfo).getDateFormat() : null;
      }
   }

   //------------------------------------------------------------------------
   // Inner Class
   //------------------------------------------------------------------------
   static public class CQueryMultiValueInParam
         implements sellerio.reportdesigner.util.IQueryMultiValueInParam, IQueryParamValuesProvider,
         ICustomParameterDateFormat
   {
      /**
       * Multi-value counterpart of CQueryInParam that also forwards getValues and setValues.
       */
      IQueryMultiValueInParam dbInfo;

      public CQueryMultiValueInParam(IQueryMultiValueInParam qp)
      {
         this.dbInfo = qp;
      }

      public String getParamName()
      {
         return dbInfo.getParamName();
      }

      public String getPromptName()
      {
         return dbInfo.getPromptName();
      }

      public void setPromptName(String v)
      {
         dbInfo.setPromptName(v);
      }

      public boolean isMapToColumn()
      {
         return dbInfo.isMapToColumn();
      }

      public void setMapToColumn(boolean v)
      {
         dbInfo.setMapToColumn(v);
      }

      public String getTableName()
      {
         return dbInfo.getTableName();
      }

      public void setTableName(String v)
      {
         dbInfo.setTableName(v);
      }

      public String getColumnName()
      {
         return dbInfo.getColumnName();
      }

      public void setColumnName(String v)
      {
         dbInfo.setColumnName(v);
      }

      public int getSqlType()
      {
         return dbInfo.getSqlType();
      }

      public void setSqlType(int v)
      {
         dbInfo.setSqlType(v);
      }

      public Object getDefaultValue()
      {
         return dbInfo.getDefaultValue();
      }

      public void setDefaultValue(Object v)
      {
         dbInfo.setDefaultValue(v);
      }

      public Object getValue()
      {
         return dbInfo.getValue();
      }

      public void setValue(Object v)
      {
         dbInfo.setValue(v);
      }

      public Vector getValues()
      {
         return dbInfo.getValues();
      }

      public void setValues(Vector v)
      {
         dbInfo.setValues(v);
      }

      public Vector getSelectionChoices()
      {
         return (dbInfo instanceof sellerio.common.util.IQueryParamValuesProvider) ?
               ((sellerio.common.util.IQueryParamValuesProvider) dbInfo).getSelectionChoices() : null;
      }

      public String getDateFormat()
      {
         return (dbInfo instanceof
               sellerio.common.util.ICustomParameterDateFormat) ?
               ((sellerio.common.util.ICustomParameterDateFormat) dbInfo).getDateFormat() : null;
      }
   }

   //------------------------------------------------------------------------
   // Inner Class
   //------------------------------------------------------------------------
   static public class CQueryFileInfo
         extends CDatabaseInfo
         implements IQueryFileInfo
   {
      /**
       * Refers to the same object as the superclass field, typed as IQueryFileInfo so getInParam
       * can inspect it.
       */
      sellerio.common.util.IQueryFileInfo dbInfo;

      public CQueryFileInfo(sellerio.common.util.IQueryFileInfo qf)
      {
         super(qf);
         this.dbInfo = qf;
      }

      /**
       * A wrapped object that already implements the designer IQueryFileInfo returns its
       * parameters unchanged. Otherwise the common parameters come from
       * sellerio.util.IQueryFileInfo or QueryFileInfo, and each is wrapped through
       * ReportUtil.cast. Any other wrapped type, or a null parameter array, gives null.
       */
      public IQueryInParam[] getInParam()
      {
         IQueryInParam[] result = null;
         if (dbInfo instanceof IQueryFileInfo)
         {
            result = ((IQueryFileInfo) dbInfo).getInParam();
         }
         else
         {
            sellerio.common.util.IQueryInParam[] qps = null;
            if (dbInfo instanceof sellerio.util.IQueryFileInfo)
            {
               qps = ((sellerio.util.IQueryFileInfo) dbInfo).getInParam();
            }
            else if (dbInfo instanceof QueryFileInfo)
            {
               qps = ((QueryFileInfo) dbInfo).getInParam();
            }

            if (qps == null)
            {
               return null;
            }
            result = new IQueryInParam[qps.length];
            for (int cnt = 0; cnt < qps.length; cnt++)
            {
               // Wrapping each element through cast gives multi-value parameters the multi-value
               // adapter.
               result[cnt] = ReportUtil.cast((qps[cnt]));
            }
         }
         return result;
      }
   }

   /**
    * Converts with no date format.
    */
   public static Vector getMultiValueObject(
         int aType, String[] values)
   {
      return getMultiValueObject(aType, values, null);
   }

   /**
    * values must be non-null. The result has one entry per string, in the same order, with null
    * for each string that failed to convert.
    */
   public static Vector getMultiValueObject(
         int aType, String[] values, String dateFormat)
   {
      Vector vec = new Vector();
      for (int cnt = 0; cnt < values.length; cnt++)
      {
         vec.addElement(getValueObject(aType, values[cnt],
               dateFormat));
      }
      return vec;
   }

   public static Object getValueObject(int aType, String value)
   {
      return getValueObject(aType, value, null);
   }

   /**
    * Maps the type code through DataType.mapType and builds the value with DataType.createObject.
    * Any exception is printed and null is returned, so a failed conversion shows up as null.
    */
   public static Object getValueObject(int aType, String value,
         String dateFormat)
   {
      Object result = null;
      try
      {
         result = DataType.createObject(value, DataType.mapType(aType),
               dateFormat);
      }
      catch (Exception xx)
      {
         xx.printStackTrace();
      }
      return result;
   }

   /**
    * StringTokenizer treats every character of delimeter as a separator and skips empty tokens, so
    * "a,,b" with "," gives ["a","b"]. Fewer tokens than minCount only prints a warning naming
    * fromClass, and the array still holds exactly the tokens found.
    */
   private static String[] getStringArray(
         String line, String delimeter, int minCount,
         String fromClass)
   {
      StringTokenizer fieldTokenizer =
            new StringTokenizer(line, delimeter);
      int fieldCount = fieldTokenizer.countTokens();
      if (fieldCount < minCount)
      {
         System.out.println("Warning: Insufficient Data in " +
               fromClass);
         System.out.println("This may result in erratic behavior!");
      }
      String[] fields = new String[fieldCount];

      for (int fldCnt = 0; fldCnt < fieldCount; fldCnt++)
      {
         fields[fldCnt] = fieldTokenizer.nextToken();
      }
      return fields;
   }
}
