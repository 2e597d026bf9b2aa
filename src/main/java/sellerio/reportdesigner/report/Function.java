/*
 * Evaluates one named function node of a report expression and returns its value as a Double,
 * String, Boolean, date or time object. getValue first stores the evaluation context (table, row
 * index, page and section numbers, report, cell, data object, second-round flag) in fields. It
 * then matches the function name, ignoring case, against aggregates, row and page counters, math,
 * string, date, logical and comparison operators, type wrappers and finally the report's
 * custom-defined functions. Arguments are Operand nodes that are evaluated only when a branch asks
 * for them, through typed helpers that reuse the stored context, so those helpers may run only
 * after getValue has filled it. Each branch also sets the inherited datatype code, which
 * getDatatype can derive without evaluating anything.
 */
package sellerio.reportdesigner.report;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import sellerio.common.util.internal.LanguageEncoder;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.ICustomDefinedFunctions;
import sellerio.reportdesigner.util.IFunctionConstants;
import sellerio.reportdesigner.util.NumericFormat;
import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * An Operand whose value is computed from its argument Operands; constant names such as
 * CALENDAR_CONST come from IFunctionConstants.
 */
public class Function extends Operand implements IFunctionConstants
{   

   /**
    * Matched with equalsIgnoreCase in getValue and getDatatype, but with exact equals when looked
    * up among custom-defined functions.
    */
   String functionName;
   /**
    * Argument nodes, each cast to Operand when evaluated; a null element marks a missing operand
    * and makes getValue return a default value.
    */
   Vector args=new Vector();
   /**
    * These context fields are overwritten on every getValue call so that getdouble, getString,
    * getDate and the other helpers can evaluate arguments with the same table, row, page and
    * section as the function itself.
    */
   private ReportTable table=null ;
   private int index ;
   private int page;
   private int section;
   private int totalpages;
   private int totalsections;
   private Report report ;
   private ReportCell cell ;
   private Object dataobj ;
   /**
    * Passed unchanged to every nested argument evaluation and to the element evaluated inside
    * computeAggregation.
    */
   private boolean secondRound ;
   
   /**
    * Shared by the recursive calls of findIndex: set once the target table is reached, so the
    * loops in enclosing calls stop adding row counts.
    */
   private boolean found ;
   
   /**
    * Keeps the given Vector itself as the argument list, so later changes to that Vector are seen
    * here.
    */
   public Function(String functionName,Vector args)
   {
      this.functionName=functionName;
      this.args=args;
   }

   public String getFunctionName()
   {
      return functionName;
   }

   public void setFunctionName(String functionName)
   {
      this.functionName=functionName;
   }

   public Vector getArgs()
   {
      return this.args;
   }

   public void setArgs(Vector args)
   {
      this.args=args;
   }

   /**
    * Plain entry point: evaluates with secondRound set to false.
    */
   public Object getValue(ReportTable table, int index, int page, int section, int totalpages, int totalsections, Report report, ReportCell cell, Object dataobj) throws Exception
   {
      return getValue(table, index, page, section, totalpages, totalsections, report, cell, dataobj, false);
   }
   
   
   /**
    * Context is stored before any branch runs because every argument helper reads these fields
    * instead of taking parameters.
    */
   public Object getValue(ReportTable table, int index, int page, int section, int totalpages, int totalsections, Report report, ReportCell cell, Object dataobj, boolean secondRound) throws Exception
   {
      this.table=table ;
      this.index=index ;
      this.page=page;
      this.section=section;
      this.totalpages=totalpages;
      this.totalsections=totalsections;
      this.report=report ;
      this.cell=cell ;
      this.dataobj=dataobj ;
      this.secondRound = secondRound ;
      
      // Any null argument, at any position, counts as missing.
      boolean missingOperand = false;
      for(int i=0; args!=null && i<args.size(); i++) { // if an operand inside a function(expression) is missing
        if(args.elementAt(i)==null) { 
           missingOperand = true ;
        }
      }
       
      if(missingOperand) { 
         // The type is derived only if still unknown (-1), so the default below matches what
         // getDatatype reports: 0 gives Double 0, 1 gives an empty String, 2 gives false, and any
         // other code gives null.
         if(datatype==-1) datatype=getDatatype(report) ;
         if(datatype==0) return new Double(0); // ignores if data is not present. Returns 0 if it is NUMBER
         else if(datatype==1) return new String("") ;
         else if(datatype==2) return new Boolean("false") ;
         else return null ; // for OTHER datatypes (DATE, TIME, STAMP, CALENDARFIELD) 
      }
         
      // Aggregate names all go through computeAggregation with an IAggregateConstants op code;
      // first, last and none leave datatype as it is, and getDatatype takes their type from the
      // argument element instead.
      if(functionName.equalsIgnoreCase("average") || functionName.equalsIgnoreCase("AVG")){ // aggregation operator
         short op=IAggregateConstants.AVG ;
         datatype=0 ;
         return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("count")){
        short op=IAggregateConstants.COUNT;
        datatype=0;
        return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("countdistinct")) {
          short op=IAggregateConstants.COUNTDISTINCT;
          datatype=0;
          return computeAggregation(table,op);
      }  
      
      else if(functionName.equalsIgnoreCase("max")){
        short op=IAggregateConstants.MAX;
        datatype=0;
        return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("min")){
        short op=IAggregateConstants.MIN;
        datatype=0;
        return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("stddev")) // stddev
      {
        short op=IAggregateConstants.STDDEV;
        datatype=0;
        return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("sum")){
        short op=IAggregateConstants.SUM;
        datatype=0;
          return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("sumsquare")){
        short op=IAggregateConstants.SUMSQUARE;
        datatype=0;
          return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("variance")){
        short op=IAggregateConstants.VARIANCE;
        datatype=0;
          return computeAggregation(table,op);
      }
      else if(functionName.equalsIgnoreCase("first")) return computeAggregation(table,IAggregateConstants.FIRST) ;
      else if(functionName.equalsIgnoreCase("last")) return computeAggregation(table,IAggregateConstants.LAST) ;
      else if(functionName.equalsIgnoreCase("none")) return computeAggregation(table,IAggregateConstants.NONE) ;
      
      else if(functionName.equalsIgnoreCase("getRowIndex")) {
         // Row position counted from the report's first table, so rows of tables that come before
         // the current one in that tree are added to the current index.
         datatype=0 ;
         return new Double(findIndex((ReportTable)report.getReportTables().elementAt(0),table,index)) ;
        
      }
      else if(functionName.equalsIgnoreCase("getRowIndexOfCurrentTable")) {
         // Same search, but rooted at the current table, so a plain table simply yields the index
         // it was given.
         datatype=0 ;
         return new Double(findIndex(table,table,index)) ;
      }       
      else if(functionName.equalsIgnoreCase("getTotalRowIndex")) {
         // Total row count of every leaf table under the report's first table, each measured by
         // the data count of its column 0.
         datatype=0 ;
         return new Double(findTotalIndex((ReportTable)report.getReportTables().elementAt(0))) ;
      }
      else if(functionName.equalsIgnoreCase("getTotalRowIndexOfCurrentTable")) {
         datatype=0 ;
         return new Double(findTotalIndex(table)) ;
      }
   
      else if(functionName.equalsIgnoreCase("getSiblingCount")) {
         // Number of tables directly under the parent; the result stays 0 when the parent is not a
         // ReportTreeTable, which includes a null parent because instanceof is false for null.
         datatype=0 ;
         int count=0 ;
         ReportTable parent = report.getParentTable(table) ;
         if(parent instanceof ReportTreeTable) {
            count = ((ReportTreeTable)parent).getSubTable().size() ; 
         }
         return new Double(count) ;
      }
      
      else if(functionName.equalsIgnoreCase("getChildCount")) {
         // Number of direct subtables; a plain ReportTable has none and yields 0.
         datatype=0 ;
         int count=0 ;
         if(table instanceof ReportTreeTable) {
            count = ((ReportTreeTable)table).getSubTable().size() ; 
         }
         return new Double(count) ;
      }
      
      else if(functionName.equalsIgnoreCase("abs"))      { datatype=0 ;              return computeMath1((short)23,table,index) ; }
          else if(functionName.equalsIgnoreCase("acos"))     { datatype=0 ;              return computeMath1((short)6,table,index) ; }
          else if(functionName.equalsIgnoreCase("asin"))     { datatype=0 ;              return computeMath1((short)8,table,index) ; }
          else if(functionName.equalsIgnoreCase("atan"))     { datatype=0 ;              return computeMath1((short)10,table,index) ; }
          else if(functionName.equalsIgnoreCase("atan2"))     { datatype=0 ;              return computeMath2((short)11,table,index) ; }
          else if(functionName.equalsIgnoreCase("ceil"))     { datatype=0 ;              return computeMath1((short)13,table,index) ; }
          else if(functionName.equalsIgnoreCase("cos"))      { datatype=0 ;              return computeMath1((short)7,table,index) ; }
          else if(functionName.equalsIgnoreCase("e"))        { datatype=0 ;              return new Double(Math.E) ; }
          else if(functionName.equalsIgnoreCase("exp"))      { datatype=0 ;              return computeMath1((short)14,table,index) ; }
          else if(functionName.equalsIgnoreCase("factorial")){ datatype=0 ;              return computeMath1((short)33,table,index) ; }
          else if(functionName.equalsIgnoreCase("floor"))    { datatype=0 ;              return computeMath1((short)15,table,index) ; }
          else if(functionName.equalsIgnoreCase("log"))      { datatype=0 ;              return computeMath1((short)16,table,index) ; }
          else if(functionName.equalsIgnoreCase("mod"))      { datatype=0 ;              return computeMath2((short)4,table,index) ; }
          else if(functionName.equalsIgnoreCase("pi"))       { datatype=0 ;              return new Double(Math.PI) ; }
          else if(functionName.equalsIgnoreCase("pow"))      { datatype=0 ;              return computeMath2((short)19,table,index) ; }
          else if(functionName.equalsIgnoreCase("random"))   { datatype=0 ;              return new Double(Math.random()) ; }
          else if(functionName.equalsIgnoreCase("rint"))     { datatype=0 ;              return computeMath1((short)21,table,index) ; }
          else if(functionName.equalsIgnoreCase("sin"))      { datatype=0 ;              return computeMath1((short)9,table,index) ; }
          else if(functionName.equalsIgnoreCase("sqrt"))     { datatype=0 ;              return computeMath1((short)22,table,index) ; }
          else if(functionName.equalsIgnoreCase("tan"))      { datatype=0 ;              return computeMath1((short)12,table,index) ; }
          else if(functionName.equalsIgnoreCase("toDegrees")){ datatype=0 ;              return computeMath1((short)17,table,index) ; }
          else if(functionName.equalsIgnoreCase("toRadians")){ datatype=0 ;              return computeMath1((short)18,table,index) ; }
      
      else if(functionName.equalsIgnoreCase("toString")) // for String
      { 
          // Accepts one, two or three arguments: one gives the number's own toString, two or three
          // pass the value through NumericFormat with the given number of decimals.
          datatype=1 ;
          checkNumberOfArgs(new int[]{1, 2, 3});
          if(args.size()==1)
            return getNumber(args.elementAt(0)).toString();
      
          double value=getdouble(args.elementAt(0));
          int places=getDouble(args.elementAt(1)).intValue();
          if(places<0) places=0;
          // With a third argument that is false and at least one decimal, the value is first cut,
          // not rounded: 3.14159 with 2 places gives floor(314.159)/100 = 3.14.
          if(args.size()==3 && places>0 && !getboolean(args.elementAt(2)))
            value=Math.floor((value)*Math.pow(10,places))/Math.pow(10,places);
            
            // Negative places were clamped to 0 above, so the formatter never receives a negative
            // decimal count.
            NumericFormat nformat=new NumericFormat();
            nformat.decimal=places;
            return nformat.format(new Double(value));
      }
      
      else if(functionName.equalsIgnoreCase("getHeader")) // for column
      {
        // Only a ScriptReportElement argument has a header; its getHeader is resolved against the
        // current table.
        datatype = 1 ;
        checkNumberOfArgs(1);
        if(((Operand)args.elementAt(0)) instanceof ScriptReportElement) {
           return ((ScriptReportElement)(args.elementAt(0))).getHeader(table) ;
        }
        else {
           String message = LanguageEncoder.getText("Wrong argument type, expecting a Column Field") ;
           throw new Exception(message) ;
        }
      }
      
      else if(functionName.equalsIgnoreCase("getPage")) {
         datatype=1 ;
         // With more than one section the page and section are joined by a dash, e.g. page 3 of
         // section 2 gives "3-2"; otherwise just "3".
         if(totalsections>1) return page+"-"+section ;
         else return page+"" ;
      }
      else if(functionName.equalsIgnoreCase("getTotalPages")) // for subreports
      {
        datatype=1 ;
        // A totalpages of -1 yields the literal text #TOTALPAGES instead of a number.
        if(totalpages==-1) return "#TOTALPAGES" ;
        else return totalpages+"" ;
      }
      else if(functionName.equalsIgnoreCase("getTotalSections")) // for subreports
      {
        datatype=1 ;
        return totalsections+"" ;
      }
     
      else if(functionName.equalsIgnoreCase("indexOf")) // for string
      {
        // String.indexOf result as a Double, -1.0 when the second string does not occur.
        datatype=0 ;
        checkNumberOfArgs(new int[]{2, 3});
        String string1=getString(args.elementAt(0));
        String string2=getString(args.elementAt(1));
        
        if(args.size()==2)
          return new Double(string1.indexOf(string2));
        // Optional third argument is the start position, truncated to int.
        int startpos=getDouble(args.elementAt(2)).intValue();
          return new Double(string1.indexOf(string2,startpos));
      }
      else if(functionName.equalsIgnoreCase("insert")) // for string
      {
        // Inserts the third string at the given position, e.g. "abc", 1, "Z" gives "aZbc"; a
        // position outside 0..length throws from StringBuffer.
        datatype=1 ;
        checkNumberOfArgs(3);
        String str1=getString(args.elementAt(0));
        int pos=getDouble(args.elementAt(1)).intValue();
        String str2=getString(args.elementAt(2));
          return new StringBuffer(str1).insert(pos,str2).toString();
      }
      else if(functionName.equalsIgnoreCase("lastIndexOf")) // for string
      {
        // Same as indexOf but searching backwards, with an optional start position as third
        // argument.
        datatype=0 ;
        checkNumberOfArgs(new int[]{2, 3});
            
        String string1=getString(args.elementAt(0));
        String string2=getString(args.elementAt(1));
        
        if(args.size()==2)
          return new Double(string1.lastIndexOf(string2));
        int startpos=getDouble(args.elementAt(2)).intValue();
          return new Double(string1.lastIndexOf(string2,startpos));
      }
      else if(functionName.equalsIgnoreCase("replace")) // for string
      {
              datatype=1 ;
        checkNumberOfArgs(new int[]{3, 4});
        // Three arguments replace every occurrence of the second string by the third through
        // QbUtil.replace.
        if(args.size()==3)
        {
           String str=getString(args.elementAt(0));
           String str1=getString(args.elementAt(1));
           String str2=getString(args.elementAt(2));
            return QbUtil.replace(str,str1,str2);
        }
              
        // Four arguments replace the range start..end: "abcdef", 1, 3, "XY" keeps "a", inserts
        // "XY" and keeps "def", giving "aXYdef".
        String str=getString(args.elementAt(0));
        int start=getDouble(args.elementAt(1)).intValue();
        int end=getDouble(args.elementAt(2)).intValue();
        String str2=getString(args.elementAt(3));
          return new StringBuffer().append(str.substring(0,start)).append(str2).append(str.substring(end)).toString();
      }
      else if(functionName.equalsIgnoreCase("setMaxLength")) // for string
      {
              datatype=1 ;
        checkNumberOfArgs(2);
        String string=getString(args.elementAt(0));
        int len=getDouble(args.elementAt(1)).intValue();
        // A negative length or a string already short enough comes back unchanged; "abcdef" with 3
        // gives "abc".
        if(len<0 || string.length()<=len) return string;
        else return string.substring(0,len);
      }
      
      else if(functionName.equalsIgnoreCase("strcmp")) // for string
      {
        datatype=0 ;
        checkNumberOfArgs(2);
        String string1=getString(args.elementAt(0));
        String string2=getString(args.elementAt(1));
        // Lexicographic compareTo result as a Double: negative, zero or positive, not limited to
        // -1, 0 and 1.
        return new Double(string1.compareTo(string2));
      }
      else if(functionName.equalsIgnoreCase("strcmpIgnoreCase")) // for string
      {
        datatype=0 ;
        checkNumberOfArgs(2);
        String string1=getString(args.elementAt(0));
        String string2=getString(args.elementAt(1));
        return new Double(string1.compareToIgnoreCase(string2));
      }
      else if(functionName.equalsIgnoreCase("strcat")) // for string - unlimited parameters
      {
         // Accepts any number of arguments and converts each by its own datatype code; an argument
         // whose code is none of 0 to 5 adds nothing.
         datatype=1 ;
         StringBuffer returnString = new StringBuffer(); 
              
         for(int i=0;i<args.size();i++)
         {
            // The type comes from getDatatype, before the value is read by the matching helper.
            int formatDatatype = ((Operand)args.elementAt(i)).getDatatype(report) ;
            if(formatDatatype ==1) {
               returnString.append(getString(args.elementAt(i))) ;
            } // for number
            else if(formatDatatype ==0) {
               // Numbers are appended with Double.toString, so 5 appears as "5.0".
               returnString.append((getDouble(args.elementAt(i))).toString()) ;
            }
            else if(formatDatatype ==3) {
               // Codes 3, 4 and 5 use fixed patterns for date, time and date-time, formatted in
               // the report's locale and time zone.
               returnString.append(FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(),"MMM dd,yyyy", getDate(args.elementAt(i)))) ;
            }
            else if(formatDatatype ==4) {
               returnString.append(FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(),"hh:mm:ss", getDate(args.elementAt(i)))) ;
            }
            else if(formatDatatype ==5) {
               returnString.append(FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(),"MMM dd,yyyy hh:mm:ss", getDate(args.elementAt(i)))) ;
            }
            else if(formatDatatype ==2) {
               returnString.append((getBoolean(args.elementAt(i))).toString()) ;
            }
         }
           
         return returnString.toString() ;
      }
      else if(functionName.equalsIgnoreCase("strlen")) // for string
      {
              datatype=0 ;
        checkNumberOfArgs(1);
          // Length of the string as a Double.
          return new Double(getString(args.elementAt(0)).length());
      }
      else if(functionName.equalsIgnoreCase("substring")) // for string
      {
              datatype=1 ;
        checkNumberOfArgs(new int[]{2, 3});
           
        // Two arguments take the rest of the string from the start index; three take start up to,
        // but not including, end.
        if(args.size()==2)
          return (getString(args.elementAt(0))).substring(getDouble(args.elementAt(1)).intValue());
        else
          return (getString(args.elementAt(0))).substring(getDouble(args.elementAt(1)).intValue(),getDouble(args.elementAt(2)).intValue());
      }
      else if(functionName.equalsIgnoreCase("trim")) // for string
      {
              datatype=1 ;
        checkNumberOfArgs(1);
          return getString(args.elementAt(0)).trim();
      }
      else if(functionName.equalsIgnoreCase("toLowerCase")) // for string
      {
              datatype=1 ;
        checkNumberOfArgs(1);
          return getString(args.elementAt(0)).toLowerCase();
      }
      else if(functionName.equalsIgnoreCase("toNumeric")) // for string
      {
        datatype=0 ;
        checkNumberOfArgs(1);
        // Parses the string with the Double constructor, so text that is not a number throws
        // NumberFormatException.
        return new Double(getString(args.elementAt(0))) ;
      }
      else if(functionName.equalsIgnoreCase("toUpperCase")) // for string
      {
        datatype=1 ;
        checkNumberOfArgs(1);
        return getString(args.elementAt(0)).toUpperCase();
      }
      
      else if(functionName.equalsIgnoreCase("addTime")) // for date
      {
              // The result keeps the type of the first argument; the type is read before the
              // argument count is checked.
              datatype = ((Operand)args.elementAt(0)).getDatatype(report) ;
        checkNumberOfArgs(3);
         
              Calendar cal = createCalendar(report.getLocale(), report.getTimeZone()) ;
              cal.setTime(getDate(args.elementAt(0)));
        // The calendar field comes from the second argument's name and the amount from the third,
        // truncated to int; negative amounts move backwards.
        cal.add(getCalendarField(args.elementAt(1)), getDouble(args.elementAt(2)).intValue());
              java.util.Date d = cal.getTime() ;
        // The computed instant is wrapped again as the argument's own kind: plain Date for code 3,
        // Time for 4, Timestamp for 5.
        if(datatype==3) return d ;
        else if(datatype==4) return new Time(d.getTime()) ;
        else if(datatype==5) return new Timestamp(d.getTime()) ;
      }
      else if(functionName.equalsIgnoreCase("getAmPm")) // for date
      {
        datatype=1 ;
        checkNumberOfArgs(1);         
              // Pattern "a" gives the AM/PM marker text for the report locale.
              return FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(), "a", getDate(args.elementAt(0))) ; 
      }
      else if(functionName.equalsIgnoreCase("getCurrentDate")) // for date
      {
        datatype=3 ;
        // The current moment cut to midnight through newDate with the default locale and time
        // zone.
        return newDate(new java.util.Date()) ;
      }
      else if(functionName.equalsIgnoreCase("getCurrentDateTime")) // for date
      {
        datatype=5 ;
        return newTimestamp(new java.util.Date()) ;
      }
      else if(functionName.equalsIgnoreCase("getCurrentTime")) // for date
      {
        datatype=4 ;
        return newTime(new java.util.Date()) ;
      }
      else if(functionName.equalsIgnoreCase("getDateTime")) // for date
      {
        datatype=0 ; 
        checkNumberOfArgs(2);
              
              Calendar cal = createCalendar(report.getLocale(), report.getTimeZone()) ;
              cal.setTime(getDate(args.elementAt(0)));
        // Raw Calendar.get value for the named field, read in the report's locale and zone; for
        // the month field January gives 0.
        return new Double(cal.get(getCalendarField(args.elementAt(1))));
      }
      else if(functionName.equalsIgnoreCase("getDayDifference")) // for date
      {
         datatype=0 ; 
         checkNumberOfArgs(2);
         // Milliseconds from the second date to the first; the sign is kept aside while the
         // magnitude is turned into days.
         long diff = getDate(args.elementAt(0)).getTime() - getDate(args.elementAt(1)).getTime();
         // whole days, with one hour of tolerance
         int res = (int)Math.floor(((Math.abs(diff)+3600000)/86400000));
         
         // Adding one hour before the whole-day division counts a span short by up to one hour as
         // a full day: 23 hours gives (82800000+3600000)/86400000 = 1, and a negative difference
         // of the same size gives -1.
         if (diff < 0) res = -1 * res;
         return new Double(res);
      }
      else if(functionName.equalsIgnoreCase("getDayOfWeek")) // for date
      {
         datatype=1 ;
         checkNumberOfArgs(1);
              // Pattern "EEEEE" gives the full weekday name in the report locale.
              return FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(), "EEEEE", getDate(args.elementAt(0))) ; 
      }
      else if(functionName.equalsIgnoreCase("getWeekOfYear")) // for date
      {
        datatype=0 ; 
        checkNumberOfArgs(1);
              
              Calendar cal = createCalendar(report.getLocale(), report.getTimeZone()) ;
              cal.setTime(getDate(args.elementAt(0)));
              // Week number as defined by the calendar for the report locale, whose
              // first-day-of-week rules change the result.
              return new Double(cal.get(Calendar.WEEK_OF_YEAR));
      }
      else if(functionName.equalsIgnoreCase("getEra")) // for date
      {
          datatype=1 ;
        checkNumberOfArgs(1);
              return FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(), "G", getDate(args.elementAt(0))) ; 
      }
      else if(functionName.equalsIgnoreCase("getMonth")) // for date
      {
        datatype=1 ;
        checkNumberOfArgs(1);
              return FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(), "MMMMM", getDate(args.elementAt(0))) ; 
      }
      else if(functionName.equalsIgnoreCase("rollTime")) // for date
      {
              // Unlike addTime, cal.roll changes only the named field and wraps within its range
              // without carrying into larger fields.
              datatype = ((Operand)args.elementAt(0)).getDatatype(report) ;
        Calendar cal = createCalendar(report.getLocale(), report.getTimeZone()) ;
              cal.setTime(getDate(args.elementAt(0))) ;
        int idx = getCalendarField(args.elementAt(1)) ;
        int num = getDouble(args.elementAt(2)).intValue() ;
        // A positive count rolls the field up and a negative one rolls it down; the count's
        // magnitude is the number of single steps.
        boolean rollBack = (num > 0)?  true : false ;
        num = (int)Math.abs((double)num) ;
         
        // roll one unit at a time
        for(int i=0;i<num;i++) { 
           // Rolling up by -3, for example, becomes three calls of roll(field, false).
           cal.roll(idx, rollBack);
        }
        java.util.Date d = cal.getTime() ;
        if(datatype==3) return d ;
        else if(datatype==4) return new Time(d.getTime()) ;
        else if(datatype==5) return new Timestamp(d.getTime()) ;
      }
      else if(functionName.equalsIgnoreCase("printDate")) // for date
      {
              datatype=1 ;
        checkNumberOfArgs(new int[]{1, 2});
              // The date is rebuilt from its year, month and day in the report's zone, then
              // printed with the given pattern in the report locale.
              java.util.Date d = newDate(getDate(args.elementAt(0)), report.getLocale(), report.getTimeZone()) ;
        // Without a pattern the java.sql.Date text form yyyy-mm-dd is returned.
        if(args.size()==1) return d.toString() ;
        else         {
           return FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(), getString(args.elementAt(1)), d) ;
        }
      }
      else if(functionName.equalsIgnoreCase("printDateTime")) // for date
      {
              datatype=1 ;
        checkNumberOfArgs(new int[]{1, 2});
              // Keeps the full date and time down to milliseconds; without a pattern the Timestamp
              // text form is returned.
              java.util.Date d = newTimestamp(getDate(args.elementAt(0)), report.getLocale(), report.getTimeZone()) ;
        if(args.size()==1) return d.toString() ;
        else         {
           return FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(), getString(args.elementAt(1)), d) ;
        }
      }
      else if(functionName.equalsIgnoreCase("printTime")) // for date
      {
              datatype=1 ;
        checkNumberOfArgs(new int[]{1, 2});
              java.util.Date d = newTime(getDate(args.elementAt(0)), report.getLocale(), report.getTimeZone()) ;
        if(args.size()==1) return d.toString() ;
        else         {
           return FormatUtil.getDateTimeText(report.getLocale(), report.getTimeZone(), getString(args.elementAt(1)), d) ;
        }
      }
      else if(functionName.equalsIgnoreCase("toDate")) // for date
      {
        datatype=5 ;
        // The number is taken as milliseconds since the epoch and truncated to long, e.g. 86400000
        // gives one day after it.
        return new java.sql.Timestamp((long)getdouble(args.elementAt(0))) ;
      }
      
      else if(functionName.equalsIgnoreCase("add")) // operator
      {
        datatype=0 ;
        // Sums any number of arguments from left to right; add needs at least one argument.
        double finalresult=getdouble(args.elementAt(0));
        for(int i=1;i<args.size();i++)
          finalresult+=getdouble(args.elementAt(i));
          return new Double(finalresult);
      }
      else if(functionName.equalsIgnoreCase("subtract")) // operator
      {
        datatype=0 ;
        double finalresult=getdouble(args.elementAt(0));
        for(int i=1;i<args.size();i++)
          finalresult-=getdouble(args.elementAt(i));
          return new Double(finalresult);
      }
      else if(functionName.equalsIgnoreCase("multiply")) // operator
      {
        datatype=0 ;
        double finalresult=getdouble(args.elementAt(0));
        for(int i=1;i<args.size();i++)
          finalresult*=getdouble(args.elementAt(i));
          return new Double(finalresult);
      }
      else if(functionName.equalsIgnoreCase("divide")) // operator
      {
        datatype=0 ;
        // Uses only the first two arguments; double division by zero yields infinity or NaN
        // instead of throwing.
        double finalresult=getdouble(args.elementAt(0));
        double arg2=getdouble(args.elementAt(1));
        return new Double(finalresult/arg2);
      }
      
      else if(functionName.equalsIgnoreCase("and")) // operator
      {
        datatype=2 ;
        // Stops at the first false argument, so later arguments are not evaluated.
        for(int i=0;i<args.size();i++)
        {
          if(!getboolean(args.elementAt(i))) return new Boolean("false");
        }
          return new Boolean("true");
      }
      else if(functionName.equalsIgnoreCase("or")) // operator
      {
        datatype=2 ;
        // Stops at the first true argument, leaving the rest unevaluated.
        for(int i=0;i<args.size();i++)
        {
          if(getboolean(args.elementAt(i))) return new Boolean("true");
        }
        return new Boolean("false");
      }
      else if(functionName.equalsIgnoreCase("not")) // operator
      {
        return new Boolean(!getboolean(args.elementAt(0)));
      }
      else if(functionName.equalsIgnoreCase("nand")) // operator
      {
        datatype=2 ;
        // Java's && skips evaluating further arguments once the running result is false; the
        // negation of the conjunction is returned.
        boolean finalresult=getboolean(args.elementAt(0));
        for(int i=1;i<args.size();i++)
          finalresult=(finalresult && getboolean(args.elementAt(i)));
          return new Boolean(!finalresult);
      }
      else if(functionName.equalsIgnoreCase("nor")) // operator
      {
        datatype=2 ;
        // || skips further arguments once the running result is true; the negated disjunction is
        // returned.
        boolean finalresult=getboolean(args.elementAt(0));
        for(int i=1;i<args.size();i++)
          finalresult=(finalresult || getboolean(args.elementAt(i)));
          return new Boolean(!finalresult);
      }
      else if(functionName.equalsIgnoreCase("xnor")) // operator
      {
        datatype=2 ;
        // Uses exactly the first two arguments and is true when both have the same value.
        boolean arg1=getboolean(args.elementAt(0));
        boolean arg2=getboolean(args.elementAt(1));
        boolean finalresult=(arg1 && arg2) || ((!arg1)&&(!arg2));
        return new Boolean(finalresult);
      }
      else if(functionName.equalsIgnoreCase("xor")) // operator
      {
        datatype=2 ;
        boolean arg1=getboolean(args.elementAt(0));
        boolean arg2=getboolean(args.elementAt(1));
        boolean finalresult=(arg1 && (!arg2)) || ((!arg1) && arg2);
        return new Boolean(finalresult);
      }
      else if(functionName.equalsIgnoreCase("within")) // operator
      {
        datatype=2 ;
        // Checks the third argument against the range given by the first two, both ends included;
        // within(1, 10, 5) is true.
        return new Boolean(compare((short)0));
      }
      
      else if(functionName.equalsIgnoreCase("greaterThanEqualTo")) // operator
      {
        datatype=2 ;
        return new Boolean(compare((short)1));
      }
      else if(functionName.equalsIgnoreCase("lessThanEqualTo")) // operator
      {
        datatype=2 ;
        return new Boolean(compare((short)2));
      }
      else if(functionName.equalsIgnoreCase("equals")) // operator
      {
        datatype=2 ;
        return new Boolean(compare((short)3));
      }
      else if(functionName.equalsIgnoreCase("greaterThan")) // operator
      {
        datatype=2 ;
        return new Boolean(compare((short)4));
      }
      else if(functionName.equalsIgnoreCase("lessThan")) // operator
      {
        datatype=2 ;
        return new Boolean(compare((short)5));
      }
      else if(functionName.equalsIgnoreCase("ifElse")) // operator
      {
              datatype=1 ;
        // Only the chosen branch is evaluated; both branches must be strings, and the _Bool, _Date
        // and _Num variants below do the same for other types.
        if(getboolean(args.elementAt(0))) return (getString(args.elementAt(1)));
        else return getString(args.elementAt(2));
      }
      else if(functionName.equalsIgnoreCase("ifElse_Bool")) // operator
      {
        datatype=2 ;
        if(getboolean(args.elementAt(0))) return getBoolean(args.elementAt(1));
        else return (getBoolean(args.elementAt(2)));
      }
      else if(functionName.equalsIgnoreCase("ifElse_Date")) // operator
      {
        datatype=3 ;
        if(getboolean(args.elementAt(0))) return getDate(args.elementAt(1));
        else return (getDate(args.elementAt(2)));
      }
      else if(functionName.equalsIgnoreCase("ifElse_Num")) // operator
      {
        datatype=0 ;
        if(getboolean(args.elementAt(0))) return (getDouble(args.elementAt(1)));
        else return getDouble(args.elementAt(2));
      }
      
      else if(functionName.equalsIgnoreCase("NUM")|| functionName.equalsIgnoreCase("DBL")){ // dbi functions Number
        datatype=0 ;
        // Type wrappers: each forces its argument through the matching typed helper, which also
        // checks the argument's type.
        return (getDouble(args.elementAt(0)));
      }
      else if(functionName.equalsIgnoreCase("STR")) // dbi functions String
      {
        datatype=1 ;
        return getString(args.elementAt(0));
      }
      
      else if(functionName.equalsIgnoreCase("DATE")) { // dbi functions DATE
         // The result keeps the argument's own date kind, so getDatatype must report 3, 4 or 5
         // from it as well.
         Operand temp = (Operand)args.elementAt(0) ;
         datatype=temp.getDatatype(report) ;
         return getDate(args.elementAt(0));
      }
      else if(functionName.equalsIgnoreCase("BOOL")) // dbi functions BOOLEAN
      {
        datatype=2 ;
        return getBoolean(args.elementAt(0));
      }
      
      else if(isCustomDefinedFunction(functionName)) // custom defined functions do not have utility methods for the calculations
      {
         // Return and parameter type codes come from the report's custom function registry, and
         // the call must pass exactly as many arguments as there are parameter types.
         ICustomDefinedFunctions function = Report.getCustomDefinedFunctions();
         datatype=function.getReturnType(functionName);
         int incomingParam[]=function.getParamTypes(functionName);
         checkNumberOfArgs(incomingParam.length);
               
         Object objParam[]=new Object[incomingParam.length] ;
         for(int i=0; i<incomingParam.length; i++) {
           // Arguments are evaluated directly, with casts that throw ClassCastException when a
           // value does not match its declared parameter type.
           Object op= ((Operand)args.elementAt(i)).getValue(table, index, page, section, totalpages, totalsections, report, cell, dataobj, secondRound) ;
           if(incomingParam[i]==0) {
              objParam[i]=(Double)op ;
           }
           else if(incomingParam[i]==1) {
              objParam[i]=(String)op ;
                 }
           else if(incomingParam[i]==2) {
              objParam[i]=(Boolean)op ;
           }
           else if(incomingParam[i]==5) {
              // Date-like parameters are rebuilt with this class's converters, so the function
              // receives a Timestamp, Time or java.sql.Date for codes 5, 4 and 3.
              objParam[i]=this.newTimestamp((java.util.Date)op) ;
           }
           else if(incomingParam[i]==4) {
              objParam[i]=newTime((java.util.Date)op) ;
           }
           else if(incomingParam[i]==3) {
              objParam[i]=newDate((java.util.Date)op) ;
           }
         }
         // A parameter code other than 0 to 5 leaves its slot null in the array passed to the
         // function.
         return function.getValue(functionName,objParam) ;
      }
      
      // Reached when no branch matched and the name is not a custom-defined function.
      String ErrorMsg = LanguageEncoder.getText("Function name not recognized") ; 
      throw new Exception(ErrorMsg) ;
   }
   
   public int getDatatype(Report report)
   {
      // A stored code of zero or more is returned at once; otherwise the code is derived from the
      // name, with first and none taking the type of the first argument element and last that of
      // the final one.
      if(datatype>=0) return datatype;
      if(functionName.equalsIgnoreCase("average") || functionName.equalsIgnoreCase("AVG")) datatype=0;
      else if(functionName.equalsIgnoreCase("count")) datatype=0;
      else if(functionName.equalsIgnoreCase("countdistinct")) datatype=0;
      
      else if(functionName.equalsIgnoreCase("max")) datatype=0;
      else if(functionName.equalsIgnoreCase("min")) datatype=0;
      else if(functionName.equalsIgnoreCase("stddev")) datatype=0;
      else if(functionName.equalsIgnoreCase("sum")) datatype=0;
      else if(functionName.equalsIgnoreCase("sumsquare")) datatype=0;
      else if(functionName.equalsIgnoreCase("variance")) datatype=0;
      
      else if(functionName.equalsIgnoreCase("first")) datatype=((ScriptReportElement)args.elementAt(0)).getDatatype(report);
      else if(functionName.equalsIgnoreCase("last")) datatype=((ScriptReportElement)args.elementAt(args.size()-1)).getDatatype(report);
      else if(functionName.equalsIgnoreCase("none")) datatype=((ScriptReportElement)args.elementAt(0)).getDatatype(report);
      
      else if(functionName.equalsIgnoreCase("getRowIndex")) datatype=0;
      else if(functionName.equalsIgnoreCase("getTotalRowIndex")) datatype=0;
      
      else if(functionName.equalsIgnoreCase("abs")) datatype=0;
          else if(functionName.equalsIgnoreCase("acos")) datatype=0;
          else if(functionName.equalsIgnoreCase("asin")) datatype=0;
          else if(functionName.equalsIgnoreCase("atan")) datatype=0;
          else if(functionName.equalsIgnoreCase("atan2")) datatype=0;
          else if(functionName.equalsIgnoreCase("ceil")) datatype=0;
          else if(functionName.equalsIgnoreCase("cos")) datatype=0;
          else if(functionName.equalsIgnoreCase("e")) datatype=0;
      else if(functionName.equalsIgnoreCase("exp")) datatype=0;
          else if(functionName.equalsIgnoreCase("factorial")) datatype=0;
          else if(functionName.equalsIgnoreCase("floor")) datatype=0;
          else if(functionName.equalsIgnoreCase("log")) datatype=0;
          else if(functionName.equalsIgnoreCase("mod")) datatype=0;
          else if(functionName.equalsIgnoreCase("pi")) datatype=0;
          else if(functionName.equalsIgnoreCase("pow")) datatype=0;
          else if(functionName.equalsIgnoreCase("random")) datatype=0;
          else if(functionName.equalsIgnoreCase("rint")) datatype=0;
          else if(functionName.equalsIgnoreCase("sin")) datatype=0;
          else if(functionName.equalsIgnoreCase("sqrt")) datatype=0;
          else if(functionName.equalsIgnoreCase("tan")) datatype=0;
          else if(functionName.equalsIgnoreCase("toDegrees")) datatype=0;
          else if(functionName.equalsIgnoreCase("toRadians")) datatype=0;
      
      
      else if(functionName.equalsIgnoreCase("toString")) // for String
      {
         datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("getHeader")) // columnid
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("getPage")) // subreports
      {
        datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("getTotalPages")) // subreports
      {
        datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("getTotalSections")) // subreports
      {
        datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("indexOf")) // for string
      {
        datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("insert")) // for string
      {
        datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("lastIndexOf")) // for string
      {
        datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("replace")) // for string
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("setMaxLength")) // for string
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("strcmp")) // for string
      {
          datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("strcmpIgnoreCase")) // for string
      {
          datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("strcat")) // for string
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("strlen")) // for string
      {
              datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("substring")) // for string
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("trim")) // for string
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("toLowerCase")) // for string
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("toNumeric")) // for string
      {
        datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("toUpperCase")) // for string
      {
              datatype=1 ;
      }
      
      else if(functionName.equalsIgnoreCase("addTime")) // for date
      {
              datatype = ((Operand)args.elementAt(0)).getDatatype(report);
      }
      else if(functionName.equalsIgnoreCase("getAmPm")) // for date
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("getCurrentDate")) // for date
      {
              datatype=3 ;
      }
      else if(functionName.equalsIgnoreCase("getCurrentDateTime")) // for date
      {
              datatype=5 ;
      }
      else if(functionName.equalsIgnoreCase("getCurrentTime")) // for date
      {
              datatype=4 ;
      }
      else if(functionName.equalsIgnoreCase("getDateTime")) // for date
      {
              datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("getDayDifference")) // for date
      {
              datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("getDayOfWeek")) // for date
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("getEra")) // for date
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("getMonth")) // for date
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("rollTime")) // for date
      {
              datatype = ((Operand)args.elementAt(0)).getDatatype(report) ;
      }
      else if(functionName.equalsIgnoreCase("printDate")) // for date
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("printDateTime")) // for date
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("printTime")) // for date
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("toDate")) // for date
      {
              datatype=5 ;
      }
      
      else if(functionName.equalsIgnoreCase("add")) // operator
      {
        datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("subtract")) // operator
      {
        datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("multiply")) // operator
      {
        datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("divide")) // operator
      {
        datatype=0 ;
      }
      
      else if(functionName.equalsIgnoreCase("and")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("or")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("not")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("nand")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("nor")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("xnor")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("xor")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("within")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("greaterThanEqualTo")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("lessThanEqualTo")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("equals")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("greaterThan")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("lessThan")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("ifElse")) // operator
      {
              datatype=1 ;
      }
      else if(functionName.equalsIgnoreCase("ifElse_Bool")) // operator
      {
        datatype=2 ;
      }
      else if(functionName.equalsIgnoreCase("ifElse_Date")) // operator
      {
        datatype=3 ;
      }
      else if(functionName.equalsIgnoreCase("ifElse_Num")) // operator
      {
        datatype=0 ;
      }
      
      else if(functionName.equalsIgnoreCase("NUM")|| functionName.equalsIgnoreCase("DBL")){ // dbi functions Number
        datatype=0 ;
      }
      else if(functionName.equalsIgnoreCase("STR")) // dbi functions String
      {
        datatype=1 ;
      }
      
      else if(functionName.equalsIgnoreCase("DATE")) { // dbi functions DATE
         Operand temp = (Operand)args.elementAt(0) ;
         datatype=temp.getDatatype(report) ;
      }
      else if(functionName.equalsIgnoreCase("BOOL")) // dbi functions BOOLEAN
      {
        datatype=2 ;
      }
      else if(isCustomDefinedFunction(functionName))
      {
         // Asks the registry each time; the stored value then short-circuits later calls.
         datatype=Report.getCustomDefinedFunctions().getReturnType(functionName);
      }
      // A name matched by no branch leaves the field as it was, so the stored value is returned.
      return datatype;
   }
   
   /**
    * True when the report's registry exists and lists the function name; with no registry it is
    * false.
    */
   private boolean isCustomDefinedFunction(String fname)
   {
      boolean toReturn = false ;
      ICustomDefinedFunctions functions = Report.getCustomDefinedFunctions();
      
      if(functions!=null) {
         String definedfuncs[]=functions.getAllFunctionNames();
      
         for(int i=0;i<definedfuncs.length;i++) {
           // Exact, case-sensitive match against the field functionName, unlike the built-in
           // names.
           if(functionName.equals(definedfuncs[i]))  toReturn = true ;
         }
      }
      else {
         toReturn = false ;
      }
      
      return toReturn ;
   }
   
   
   /**
    * Aggregates one column when the single argument is a column element or a formula, or else
    * aggregates the argument values themselves; column results are cached in the table.
    */
   private Object computeAggregation(ReportTable table, short type) throws Exception {
      Object order[] = null ;
      
      // A single argument names a column; two or more are treated as a list of numbers.
      if(args.size()==1){
         if((Operand)args.elementAt(0) instanceof ScriptReportElement){         
            ScriptReportElement e=(ScriptReportElement)(Operand)args.elementAt(0);
            // reuse a value already cached in the table
            if(table.getAggrValue((type+" "+e.toString()))!=null) return table.getAggrValue((type+" "+e.toString()+" "+table.getColumn(e.getColumnIndex(table)).getScript()));
            
            // convert it to doubles or strings
            int cindex=e.getColumnIndex(table);
            // A non-negative index means the element maps to a column of the current table.
            if(cindex>=0){
               // A tree table holds no rows itself, so values are gathered from every leaf table
               // under it.
               if(table instanceof ReportTreeTable) {
                  Vector dataVector = new Vector() ;
                  int totalLength = collectData((ReportTreeTable)table, dataVector, cindex) ;
                  // The flat array is sized from the getActualData lengths summed by collectData,
                  // so each getScriptedData array must be exactly as long as its actual data.
                  order = new Object[totalLength];
                  int cnt = 0 ;
                  for(int i=0; i<dataVector.size(); i++) {
                     Object[] data = (Object[])dataVector.elementAt(i) ;
                     for(int j=0; j<data.length; j++) {
                        order[cnt++] = data[j] ;
                     }
                  }
               }
               else {
                  // A plain table supplies the scripted values of its own column.
                  order=table.getColumn(cindex).getScriptedData(table,report,cindex);
               }  
            }
            else{  // evaluates the expression and takes its column values
               // An element that is not a table column is evaluated with fixed placeholders (row
               // 0, page, section and totals of 1, no cell or data object) to fill its dbColumn.
               e.getValue(table,0,1,1,1,1,report,null,null, secondRound);
               if(e.dbColumn!=null){
                  int l=0;
                  order = new Object[e.dbColumn.size()];
                  // Each dbColumn entry is a row Vector; only its first element is aggregated.
                  for(int k=0;k<e.dbColumn.size();k++) order[l++]=((Vector)e.dbColumn.elementAt(k)).elementAt(0);
               }
            }
            
            // Aggregation receives Object values, which may be numbers, strings or nulls depending
            // on the column data.
            Object computedValue = Aggregation.getComputedValue(type,order);
            // The key joins the op code, the element text and the column script (null for an
            // element that is no column of the table) with spaces, so the same element under a
            // different script gets its own entry.
            table.addAggrValue((type+" "+e.toString()+" "+(cindex>=0 ? table.getColumn(cindex).getScript() : null)),computedValue);
            return computedValue;
         }         
         else if((Operand)args.elementAt(0) instanceof Formula)
         {
            // Formula results are cached under the op code and the formula name only, without any
            // script text.
            if(table.getAggrValue((type+" "+((Formula)args.elementAt(0)).getName()))!=null) return table.getAggrValue((type+" "+((Formula)args.elementAt(0)).getName()));
            int col = -1 ;
            // Finds the first report column whose formula name equals this formula's name; that
            // position is then used as the column index in the table.
            for(int i=0;i<report.colInfo.length;i++){
               if(report.colInfo[i].getFormulaName()!=null && report.colInfo[i].getFormulaName().equals(((Formula)args.elementAt(0)).getName())){
                  col=i;
                  break;
               }
            }
            // The same leaf collection as for column elements runs on the matched column position.
            if(col>=0){
               if(table instanceof ReportTreeTable) {
                  Vector dataVector =new Vector() ;
                  int totalLength = collectData((ReportTreeTable)table, dataVector, col) ;
                  order = new Object[totalLength];
                  int cnt = 0 ;
                  for(int i=0; i<dataVector.size(); i++) {
                     Object[] data = (Object[])dataVector.elementAt(i) ;
                     for(int j=0; j<data.length; j++) {
                        order[cnt++] = data[j] ;
                     }
                  }
               }
               else {
                  order=table.getColumn(col).getScriptedData(table,report,col);
               }  
               Object computedValue = Aggregation.getComputedValue(type,order);
               table.addAggrValue((type+" "+((Formula)args.elementAt(0)).getName()),computedValue) ;
                  return computedValue;
            }
            else{  
               // A formula that no report column uses cannot be aggregated.
               String errorMsg = LanguageEncoder.getText("This formula is not a column in the report") ;
               throw new Exception(errorMsg) ;
            }
                    
         } 
         else{
            String errorMsg = LanguageEncoder.getText("Wrong argument type, expecting a Column Field") ;
            throw new Exception(errorMsg) ;
         }        
      }
      else {         
         // Each argument is forced to a Double, so non-numeric arguments throw from getdouble.
         Double[] nums=new Double[args.size()];
         for(int i=0;i<args.size();i++){
            nums[i]=getDouble(args.elementAt(i));
         }
         return Aggregation.getComputedValue(type,nums);
      }
   }
   
   /**
    * Walks the tree depth-first, appending one scripted-data array per leaf that has the column
    * with actual data, and returns the total of their actual-data lengths.
    */
   private int collectData(ReportTreeTable treetable, Vector dataVector, int cindex)
   {
      int totalLength = 0 ;
      for(int i=0; i<treetable.countSubTable(); i++)
      {
         ReportTable table = treetable.getSubTable(i) ;
         if(table instanceof ReportTreeTable) {
            totalLength += collectData((ReportTreeTable)table, dataVector, cindex) ;
         }
         else {
            // A leaf without this column, or with no actual data, contributes nothing to the
            // vector or the count.
            if(table.getColumn(cindex)!=null)
            {
               if(table.getColumn(cindex).getActualData()!=null){
                  dataVector.addElement(table.getColumn(cindex).getScriptedData(table,report,cindex));
                  // The count comes from getActualData while the stored values come from
                  // getScriptedData.
                  totalLength += table.getColumn(cindex).getActualData().length ;
               }
            }
         }
      }
      return totalLength ;
   }
    
   /**
    * Applies the one-argument Math routine selected by its code; the table and index parameters
    * are not read here.
    */
   private Double computeMath1(short type, ReportTable table, int index) throws Exception
   {
      checkNumberOfArgs(1) ;
      double arg1=getdouble(args.elementAt(0));
         
      switch(type)
      {
        case 23: return new Double(Math.abs(arg1)) ;
        case 6: return new Double(Math.acos(arg1)) ;
        case 8: return new Double(Math.asin(arg1)) ;
        case 10: return new Double(Math.atan(arg1)) ;
        case 13: return new Double(Math.ceil(arg1)) ;
        case 7: return new Double(Math.cos(arg1)) ;
        case 14: return new Double(Math.exp(arg1)) ;
        // Multiplies 2, 3 and so on up to the argument: 5 gives 120, 4.5 stops after 4 and gives
        // 24, and anything below 2 gives 1.
        case 33: // factorial
           double result=1 ;
           double num=getdouble(args.elementAt(0));
           // A double counter allows a non-integer bound; large arguments run into double overflow
           // and give infinity.
           for(double i=2; i<=num; i++)
             result *=i ;
           return new Double(result) ;
        case 15: return new Double(Math.floor(arg1)) ;
        case 16: return new Double(Math.log(arg1)) ;
        case 21: return new Double(Math.rint(arg1)) ;
        case 9: return new Double(Math.sin(arg1)) ;
        case 22: return new Double(Math.sqrt(arg1)) ;
        case 12: return new Double(Math.tan(arg1)) ;
        case 17: return new Double(Math.toDegrees(arg1)) ;
        case 18: return new Double(Math.toRadians(arg1)) ;
        // A code not listed returns null instead of throwing.
        default: return null ;
      }
   }
   
   /**
    * Two-argument math; exactly two arguments are required.
    */
   private Double computeMath2(short type, ReportTable table, int index) throws Exception
   {
      checkNumberOfArgs(2) ;
      double arg1=getdouble(args.elementAt(0));
      double arg2=getdouble(args.elementAt(1));
         
      switch(type)
      {
        // Java's % on doubles keeps the sign of the dividend: -7 mod 3 gives -1.
        case 4: return new Double(arg1%arg2) ;
        case 19: return new Double(Math.pow(arg1,arg2)) ;
        case 11: return new Double(Math.atan2(arg1,arg2)) ;
        default: return null ;
      }
   }
   
   /**
    * Like getdouble but keeps the value's own Number class, so toString with one argument prints
    * it as that class does.
    */
   private Number getNumber(Object obj) throws Exception {
      Operand op=(Operand)obj;
      Object value = op.getValue(table, index, page,section, totalpages, totalsections, report, cell, dataobj, secondRound);
      // A null value becomes Integer 0 rather than an error.
      if(value==null) return new Integer(0) ;
      int opDataType = op.getDatatype(report) ;
      // A column element holding a non-number yields 0; any other operand must report NUMBER or an
      // exception is thrown.
      if(op instanceof ScriptReportElement) {
         if(value instanceof Number) return (Number)value ;
         else return new Double(0) ;
      }
      else {
         if(opDataType==0) return (Number)value ;
         else {
            String ErrorMsg = LanguageEncoder.getText(obj.toString()+" is of wrong datatype, NUMBER expected") ;
            throw new Exception(ErrorMsg) ;
         } 
      }
   }
   
   /**
    * Boxed form of getdouble.
    */
   private Double getDouble(Object a) throws Exception {
      return new Double(getdouble(a));
   }
   
   /**
    * Evaluates the operand in the stored context; null gives 0, column elements with non-numeric
    * values give 0, and other operands must have datatype 0.
    */
   private double getdouble(Object obj) throws Exception{
      Operand op=(Operand)obj;
      Object value = op.getValue(table, index, page,section, totalpages, totalsections, report, cell, dataobj, secondRound);
      if(value==null) return 0 ;
      int opDataType = op.getDatatype(report) ;
      if(op instanceof ScriptReportElement) {
         if(value instanceof Number) return ((Number)value).doubleValue() ;
         else return 0 ;
      }
      else {
         if(opDataType==0) return (((Number)value).doubleValue()) ;
         else {
            String ErrorMsg = LanguageEncoder.getText(obj.toString()+" is of wrong datatype, NUMBER expected") ;
            throw new Exception(ErrorMsg) ;
         }
      }
   }
   
   /**
    * Accepts operands of STRING type or any column element, whose value must then be a String or
    * null; null is returned as is.
    */
   private String getString(Object obj) throws Exception {
      Operand op=(Operand)obj;
      Object value = op.getValue(table, index, page,section, totalpages, totalsections, report, cell, dataobj, secondRound);
      int opDataType = op.getDatatype(report) ;
      // The value is cast without conversion, so a column element holding a number throws
      // ClassCastException.
      if(opDataType==1 || op instanceof ScriptReportElement){
         return (String)value;
      }
      else {
         String ErrorMsg = LanguageEncoder.getText(obj.toString()+" is of wrong datatype, STRING expected") ;
         throw new Exception(ErrorMsg) ;
      }
   }
   
   /**
    * Column elements with a non-Boolean value, including null, yield false; other operands must
    * report BOOLEAN.
    */
   private Boolean getBoolean(Object obj) throws Exception {
      Operand op=(Operand)obj;
      Object value = op.getValue(table, index, page,section, totalpages, totalsections, report, cell, dataobj, secondRound);
      int opDataType = op.getDatatype(report) ;
      if(op instanceof ScriptReportElement) {
         if(value instanceof Boolean) return (Boolean)value ;
         else return new Boolean(false) ;
      }
      else {
         if(opDataType==2){
            return (Boolean)value;
         }
         else {
            String ErrorMsg = LanguageEncoder.getText(obj.toString()+" is of wrong datatype, BOOLEAN expected") ;
            throw new Exception(ErrorMsg) ;
         }
      }
   }
   
   /**
    * Unboxes getBoolean; a BOOLEAN operand whose value is null throws NullPointerException here.
    */
   private boolean getboolean(Object obj)throws Exception {
      return getBoolean(obj).booleanValue() ;
   }
   
   /**
    * Returns a date normalised to the operand's own kind; other operand types throw.
    */
   private Date getDate(Object obj)throws Exception {
      Operand op=(Operand)obj;
      Object value = op.getValue(table, index, page,section, totalpages, totalsections, report, cell, dataobj, secondRound);
      int opDataType = op.getDatatype(report) ;
      if(op instanceof ScriptReportElement) {
         // A column element holding something other than a Date yields the current time instead.
         if(value instanceof Date) return newTimestamp((Date)value) ;
         else return new Date(System.currentTimeMillis()) ;
      }
      else {
         // Codes 3, 4 and 5 are rebuilt as java.sql.Date, Time and Timestamp using the default
         // locale and zone.
         if(opDataType==3){
            return newDate((Date)value) ;
         }
         else if(opDataType==4){
            return newTime((Date)value) ;
         }
         else if(opDataType==5){
            return newTimestamp((Date)value) ;
         }
         else {
            String ErrorMsg = LanguageEncoder.getText(obj.toString()+" is of wrong datatype, DATE expected") ;
            throw new Exception(ErrorMsg) ;
         }
      }
   }
   
   /**
    * Turns a CALENDARFIELD operand's name into the Calendar field number that add, roll and get
    * expect.
    */
   private int getCalendarField(Object obj)throws Exception {
     Operand op=(Operand)obj;
      Object value = op.getValue(table, index, page,section, totalpages, totalsections, report, cell, dataobj, secondRound);
      int opDataType = op.getDatatype(report) ;
      if(opDataType==6){
         String val = (String)value ;
         // The position in CALENDAR_CONST is used directly as the Calendar field number, so that
         // array's order must follow the Calendar field constants.
         for(int i=0;i<CALENDAR_CONST.length;i++){
            if(val.equalsIgnoreCase(CALENDAR_CONST[i]))    {
               return i ;
            }  
         }
         // An unknown name falls back to field 0 rather than throwing.
         return 0 ;
      }
      else {
         String ErrorMsg = LanguageEncoder.getText(obj.toString()+" is of wrong datatype, CALENDARFIELD expected") ;
         throw new Exception(ErrorMsg) ;
      }
   }
   
   /**
    * Throws a localized message unless exactly count arguments were given.
    */
   private void checkNumberOfArgs(int count) throws Exception {
      if(args.size()!=count) {
         String message = LanguageEncoder.getText(functionName+" has wrong number of arguments") ;
         throw new Exception(message) ;
      }
   }
   
   /**
    * Accepts the argument count if it equals any listed value, e.g. {2, 3} accepts two or three.
    */
   private void checkNumberOfArgs(int counts[]) throws Exception {
      boolean found=false ;
      for(int i=0;i<counts.length;i++) {
         if(args.size()==counts[i])   {
            found = true ;
         }
      }
      if(!found) {
         String message = LanguageEncoder.getText(functionName+" has wrong number of arguments") ;
         throw new Exception(message) ;
      }
   }
   
    /**
     * A null locale gives the default-locale calendar; a null zone keeps that calendar's default
     * zone.
     */
    private Calendar createCalendar(Locale locale, TimeZone tz){
          Calendar cal = null ;
          if(locale==null) {
             cal = Calendar.getInstance() ;
          }
          else {
             cal = Calendar.getInstance(locale) ;
          }
          if(tz!=null){
             cal.setTimeZone(tz);
          }
          return cal ;
    }
   
    /**
     * Default locale and zone: only drops the time of day.
     */
    private java.sql.Date newDate(java.util.Date dt) {
       return newDate(dt, null, null) ;
    }
   
    private java.sql.Date newDate(java.util.Date dt, Locale locale, TimeZone tz) {
       Calendar cal = createCalendar(locale, tz) ;
       cal.setTime(dt);
       // The deprecated constructor takes year minus 1900 and a zero-based month, and reads the
       // fields in the JVM's default zone, so a day read in another zone is kept as that calendar
       // day at local midnight.
       return new java.sql.Date(cal.get(Calendar.YEAR)-1900, cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
    }
   
    private java.sql.Timestamp newTimestamp(java.util.Date dt) {
       return newTimestamp(dt, null, null) ;
    }
   
    /**
     * Copies every field down to milliseconds into a new Timestamp.
     */
    private java.sql.Timestamp newTimestamp(java.util.Date dt, Locale locale, TimeZone tz) {
       Calendar cal = createCalendar(locale, tz) ;
       cal.setTime(dt);
       // Nanoseconds are milliseconds times 1000000, so 250 ms gives 250000000.
       return new java.sql.Timestamp(cal.get(Calendar.YEAR)-1900, cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND) * 1000000); 
    }
    
    private java.sql.Time newTime(java.util.Date dt) {
       return newTime(dt, null, null) ;
    }
    
    private java.sql.Time newTime(java.util.Date dt, Locale locale, TimeZone tz){
       // keeps only the time of day
       Calendar cal = createCalendar(locale, tz) ;
       cal.setTime(dt);
       // The deprecated constructor sets the date part to the epoch day, so two Times compare by
       // clock time only.
       return new java.sql.Time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }
   
    /**
     * Returns offset plus the row counts of all leaf tables that come before subTable in
     * depth-first order: leaves A with 10 rows and B with 5, then the target with offset 3, give
     * 18.
     */
    private int findIndex(ReportTable mainTable, ReportTable subTable, int offset) {
       // tree tables are searched recursively; plain tables are matched directly
       
       found = false ;
       // Children are summed until a recursive call sets found; a nested tree that contains the
       // target also ends the loops above it.
       if(mainTable instanceof ReportTreeTable) {
          int toReturn = 0 ;
          Vector tree = ((ReportTreeTable)mainTable).getSubTable() ;
          // Each recursive call resets found first, so the flag reflects only the subtree just
          // searched.
          for(int i=0; i<tree.size() && !found; i++) {
             ReportTable table = (ReportTable)tree.elementAt(i) ;
             toReturn += findIndex(table, subTable, offset) ;
          }
          return toReturn ;
       }
       
       // A leaf matches by identity or by equal getID, and then contributes the offset instead of
       // its size.
       if (mainTable==subTable) {
          found = true ;
          return offset ;
       }
       // The ID check covers a copy of the target table that is a different object with the same
       // ID.
       if (mainTable.getID() == subTable.getID() ) {
          found = true ;
          return offset ;
       }
       
       // no match: count all rows of this table
       return mainTable.getColumn(0).getDataCount() ;
    }
    
    /**
     * Sums column-0 data counts over every leaf of the tree, or returns one table's count.
     */
    private int findTotalIndex(ReportTable mainTable ) {
       if(mainTable instanceof ReportTreeTable) {
          int toReturn = 0 ;
          Vector tree = ((ReportTreeTable)mainTable).getSubTable() ;
          for(int i=0; i<tree.size(); i++) {
             toReturn += findTotalIndex((ReportTable)tree.elementAt(i)) ;
          }
          return toReturn ;
       }
       else {
          return mainTable.getColumn(0).getDataCount() ;
       }
    }
    
   /**
    * Compares the first two arguments, or tests the third against them for within, using the first
    * argument's datatype to choose numeric, string or date comparison.
    */
   private boolean compare(short compareType)throws Exception {
      Operand op1=(Operand)args.elementAt(0);
      // A nested Function only assigns its datatype while it is evaluated, so the first argument
      // is evaluated once before its type is read.
      op1.getValue(table, index, page,section, totalpages, totalsections, report, cell, dataobj, secondRound);
      
      int dataType = op1.getDatatype(report) ;
      
      // Numeric comparison; both arguments are read through getdouble, so nulls count as 0.
      if(dataType==0) {
         double result1=0,result2=0;
         result1=getdouble(args.elementAt(0));  
         result2=getdouble(args.elementAt(1));
         if(compareType==0) {
            double finalresult=getdouble(args.elementAt(2));
            return ((finalresult >= result1) && (finalresult <= result2)) ;
         }
         else if(compareType==1) return (result1 >= result2) ;
         else if(compareType==2) return (result1 <= result2) ;
         else if(compareType==3) return (result1 == result2) ;
         else if(compareType==4) return (result1 > result2) ;
         else if(compareType==5) return (result1 < result2) ;
      }      
      else if(dataType==1) {
         String result1=null,result2=null;
         result1=getString(args.elementAt(0));
         result2=getString(args.elementAt(1));
         // Two null strings count as equal for every comparison, and one null makes every
         // comparison false.
         if(result1==null && result2==null) return true;
         else if(result1==null || result2==null) return false;
         else{
            if(compareType==0) {
               String finalresult=getString(args.elementAt(2));
               return ((finalresult.compareTo(result1) >= 0) && (finalresult.compareTo(result2) <= 0)) ;
            }
            else if(compareType==1) return (result1.compareTo(result2) >= 0);
            else if(compareType==2) return (result1.compareTo(result2) <= 0);
            else if(compareType==3) return (result1.equals(result2));
            else if(compareType==4) return (result1.compareTo(result2) > 0);
            else if(compareType==5) return (result1.compareTo(result2) < 0);
         } 
      }      
      else if(dataType==3 || dataType==4 || dataType==5) {
         // Dates, times and timestamps are compared after getDate normalises each to its own kind.
         Date result1 = null ;
         Date result2 = null ;
         
         result1 = getDate(args.elementAt(0));
         result2 = getDate(args.elementAt(1));
         if(result1==null && result2==null) return true;
         else if(result1==null || result2==null) return false;
         else{
            if(compareType==0) {
               Date finalresult = getDate(args.elementAt(2)) ; 
               // within holds when the third date is neither before the first nor after the
               // second, so both ends are included.
               return !(finalresult.before(result1) || finalresult.after(result2)) ;
            }
            else if(compareType==1) return (result1.after(result2) || result1.equals(result2));
            else if(compareType==2) return (result1.before(result2) || result1.equals(result2));
            else if(compareType==3) return (result1.equals(result2));
            else if(compareType==4) return (result1.after(result2));
            else if(compareType==5) return (result1.before(result2));
         }
      }
      else if(dataType==2) {
         // Booleans cannot be ordered, so every comparison on them throws.
         throw new Exception("Cannot compare boolean objects") ;
      }
      // Any other datatype, such as a calendar field, compares as false.
      return false;
   }
     
   /**
    * Builds text like add(x,y) from the arguments' own toString; it appears in the wrong-datatype
    * messages when this function is an argument of another.
    */
   public String toString()
   {
      String s2=functionName+"(";
      if(args==null || args.size()==0) return s2+")";
      for(int i=0;i<args.size()-1;i++)
      {
        s2=s2+((Operand)args.elementAt(i)).toString()+",";
      }
      return s2+((Operand)args.elementAt(args.size()-1)).toString()+")";
   }

   /**
    * Does not change this function's own type; it passes the code to each column element argument
    * through setThisDataType.
    */
   public void setDatatype(int datatype)
   {
      if(args==null) return;
      for(int i=0;i<args.size();i++){
        if(args.elementAt(i) instanceof ScriptReportElement) ((ScriptReportElement)args.elementAt(i)).setThisDataType(datatype);
      }
   }
}
