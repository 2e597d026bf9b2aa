/*
 * Evaluates an array subscript: the index operand is turned into an int, that element is fetched
 * from the ArraySet, and the array's datatype is recorded.
 */
package sellerio.reportdesigner.report;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;

public class ArrayElement extends Operand
{
ArraySet array;
Operand index;

public ArrayElement( ArraySet array, Operand index)
{
  this.array = array;
  this.index = index;
}

public Object getValue( ReportTable rtab, int row, int col,
	int grouplevel, int groupindex,
	 int pageindex, Report rpt, ReportCell rcell, Object grouptotal) throws Exception
{
   // Delegates with forGraph set to false.
   return getValue(rtab, row, col, grouplevel, groupindex, pageindex,
					rpt, rcell, grouptotal, false);
}

public Object getValue( ReportTable rtab, int row,
	int col, int grouplevel, int groupindex, int pageindex,
	Report rpt, ReportCell rcell, Object grouptotal, boolean forGraph) throws Exception
{
  // The index operand must yield a Number; intValue drops any fractional part.
  int elementindex = ((Number)index.getValue(rtab, row, col ,
		grouplevel, groupindex, pageindex, rpt, rcell, grouptotal, forGraph)).intValue();
  Object obj = array.getElement( elementindex);
  datatype = array.getDatatype(rpt);
  return obj;
}

public String toString()
{
  return array.toString() + "[" + index.toString() + "]";
}

public int getDatatype(Report rpt)
{
  // A negative datatype means none has been recorded yet, so it is read from the array.
  if ( datatype < 0)
  {
    datatype = array.getDatatype(rpt);
  }
  return datatype;
}

}
