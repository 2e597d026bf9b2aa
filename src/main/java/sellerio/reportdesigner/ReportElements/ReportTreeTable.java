/*
 * Models a table whose body is an ordered list of child tables, which may themselves be tree
 * tables, so the tables form a tree. Template operations, drill-down data, formula recalculation
 * and script checks recurse into the children, and the row count is the sum of the children's
 * counts. firstTable caches the leaf reached by following first children; reformat and
 * setTopNTable clear it. sort ranks the children by a value read from a leaf column, and
 * setTopNTable applies the resulting index array. Beyond ReportTable's data, the binary form adds
 * one int that write always sets to 0.
 */
package sellerio.reportdesigner.ReportElements;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Node;

import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.Script;
import sellerio.reportdesigner.util.internal.BooleanCompare;
import sellerio.reportdesigner.util.internal.DateCompare;
import sellerio.reportdesigner.util.internal.ICompareObject;
import sellerio.reportdesigner.util.internal.NumberCompare;
import sellerio.reportdesigner.util.internal.SortObject;
import sellerio.reportdesigner.util.internal.StringCompare;

public class ReportTreeTable extends ReportTable implements Serializable{

	public static final String XMLTAG="REPORTTREETABLE";
	
	/**
	 * Elements are ReportTable instances; getSubTable(int) casts them without checking.
	 */
	private Vector subTables;	
	/**
	 * Cache for getFirstTable; null means it is not computed yet.
	 */
	private ReportTable firstTable=null;

	public ReportTreeTable(){
		super();
		subTables=new Vector();
	}

	public ReportTreeTable(Locale locale,TimeZone tz) {
		super(locale, tz);
		subTables=new Vector();
	}

	public ReportTreeTable(ReportTable table){
		super(table);
		subTables=new Vector();
	}

	/**
	 * Adds columns copying header text from the source where it has a column at that position. For
	 * example, a source with 2 columns and columns=3 gives texts c0, c1 and an empty string.
	 */
	public ReportTreeTable(ReportTable table, int columns){
		this(table);
		for(int i=0;i<columns;i++){
			String text="";
			if(i<table.getColumnCount()) text=table.getColumn(i).getText();
			addColumn(new ReportColumn(text));
		}
	}
	
	/**
	 * Children are paired by position up to the smaller of the two child counts. With 3 children
	 * here and 2 in the template, only the first 2 are updated.
	 */
	public void copyTemplate(ReportTable temp) {
		super.copyTemplate(temp);
		if (temp instanceof ReportTreeTable) {
			ReportTreeTable tempTable = (ReportTreeTable)temp;
			int count = 0;
			if(this.countSubTable()<=tempTable.countSubTable()) count = this.countSubTable();
			else count = tempTable.countSubTable();
			for(int i = 0; i < count; i++){
				this.getSubTable(i).copyTemplate(tempTable.getSubTable(i));
			}
		}
	}
	
	public void copyTemplate(ReportTable temp, boolean bchartform) {
		super.copyTemplate(temp, bchartform);
		if (temp instanceof ReportTreeTable) {
			ReportTreeTable tempTable = (ReportTreeTable)temp;
			int count = 0;
			if(this.countSubTable()<=tempTable.countSubTable()) count = this.countSubTable();
			else count = tempTable.countSubTable();
			for(int i = 0; i < count; i++){
				this.getSubTable(i).copyTemplate(tempTable.getSubTable(i), bchartform);
			}
		}
	}
	
	public void applyTemplate(ReportTable temp) {
		super.applyTemplate(temp);
		if (temp instanceof ReportTreeTable) {
			ReportTreeTable tempTable = (ReportTreeTable)temp;
			int count = 0;
			if(this.countSubTable()<=tempTable.countSubTable()) count = this.countSubTable();
			else count = tempTable.countSubTable();
			for(int i = 0; i < count; i++){
				this.getSubTable(i).applyTemplate(tempTable.getSubTable(i));
			}
		}
	}

	/**
	 * Returns the live vector; changing it changes this table without clearing firstTable.
	 */
	public Vector getSubTable(){
		return subTables;
	}

	public ReportTable getSubTable(int i){
		return (ReportTable)subTables.elementAt(i);
	}

	public int countSubTable(){
		return subTables.size();
	}

	/**
	 * Every child after the first has removeSubReportsReference called on it; the first child is
	 * added unchanged.
	 */
	public void addSubTable(ReportTable table){
		if(subTables.size()>0){
			table.removeSubReportsReference();
		}
		subTables.addElement(table);
	}

	/**
	 * Follows first children until it reaches a non-tree table and caches that leaf. If a tree
	 * table on the path has no children, it returns null and leaves the cache null, so the next
	 * call walks the path again.
	 */
	public ReportTable getFirstTable(){
		if (firstTable!=null) return firstTable;
		firstTable=this;
		while(firstTable instanceof ReportTreeTable){
			if ( ((ReportTreeTable)firstTable).countSubTable()==0){ 
				firstTable=null; 
				return firstTable;
			}
			firstTable=((ReportTreeTable)firstTable).getSubTable(0);
		}
		return firstTable;
	}

	/**
	 * Nested tree tables sum their own children; with no children the result is 0.
	 */
	public int getRowCount(){
		int count=0;
		for(int i=0;i<this.countSubTable();i++){
			count+=this.getSubTable(i).getRowCount();	
		}
		return count;
	}
	
	/**
	 * Drops all children and the cached first table.
	 */
	public void reformat(){
		subTables=new Vector();
		firstTable=null;
	}
	/**
	 * After ReportTable's data, writes a single int that read treats as a count of following
	 * tables; 0 means none.
	 */
	public void write(DataOutput d,boolean isQueryForm)throws IOException{
		super.write(d,isQueryForm);
		
		//write reserved int value
		d.writeInt(0);
	}

	public void writeXML(DataOutput d,boolean isWriteHeader)throws IOException{
		if(isWriteHeader)
			d.writeBytes("<"+XMLTAG+">\n");
		super.writeXML(d,false);
		if(isWriteHeader)
			d.writeBytes("</"+XMLTAG+">\n");
	}

	public static ReportTreeTable createTreeTable(Node n,int x)throws Exception{
		// The element name is compared case-insensitively.
		if ( !n.getNodeName().equalsIgnoreCase(XMLTAG)) {
			throw new Exception("'"+XMLTAG+"' element expected, but found '"+n.getNodeName()+"' element.");
		}
		ReportTreeTable trtable=new ReportTreeTable();
		trtable.readXML(n,x);
		return trtable;
	}

	public void readXML(Node n,int x)throws Exception{
		super.readXML(n,x);
	}

	public static ReportTreeTable createTreeTable(DataInput d,int x,boolean read,boolean readRow)throws Exception{
		ReportTreeTable table=new ReportTreeTable();
		table.read(d,x,read,readRow);
		return table;
	}
	
	public void setDrillDownData(int index, Object data){
		for(int i=0; i<countSubTable(); i++){
			getSubTable(i).setDrillDownData(index, data);
		}
	}
	
	public void read(DataInput d, int x, boolean needFormula,boolean readRow)throws Exception{
		super.read(d,x,needFormula,readRow);

		//read reserved int value; any tables stored after it are read and skipped
		int size=d.readInt();
		// Each entry starts with a boolean choosing a tree table or a plain table. The table is
		// read only to consume its bytes and is then discarded.
		for(int i=0;i<size;i++){
			if(d.readBoolean()) createTreeTable(d,x,needFormula,readRow);
			else ReportTable.createTable(d,x,needFormula,readRow);
		}
	}
	
	/**
	 * Sorting the sub table with specifically the column index and sorting order. 
	 * @param col Sorting column index
	 * @param order sorting order
	 * @return : array of index
	 */
	public int[] sort(int col, boolean order){
		// For each child, descends through nested tree tables, taking at each level the child at
		// indexArray[0] (or 0 when indexArray is null). It then reads column col of the leaf at
		// that leaf's own index. Each compare object keeps the child's position i, so sortIndex
		// returns positions into subTables. Data of any other type leaves co[i] null.
		Vector v=getSubTable();
		int size=v.size();
		ICompareObject[] co=new ICompareObject[size];
		
		for(int i=0;i<size;i++){
			ReportTable o=(ReportTable)v.elementAt(i);
			int currentpageidx=0;
			while(o instanceof ReportTreeTable){
				if (o.indexArray!=null) currentpageidx=o.indexArray[0]; else currentpageidx=0;
				o=(ReportTable)((ReportTreeTable)o).getSubTable().elementAt(currentpageidx);
			}
			if (o.indexArray!=null) currentpageidx=o.indexArray[0]; else currentpageidx=0;
			Object data=o.getColumn(col).getData(currentpageidx);
			
			// Null values are sorted as a null string
			if(data != null && (data.toString() == null || !data.toString().equals("  Null  "))){
	    		if ( data instanceof Boolean){
	    			
					co[i]=new BooleanCompare((Boolean)data,i);
				}else if ( data instanceof Number){
					
					co[i]=new NumberCompare((Number)data,i);
				}else if ( data instanceof String){
					
					co[i]=new StringCompare((String)data,i);
				}else if ( data instanceof Date){
					
					co[i]=new DateCompare((Date) data, i);
				}
			}else{
				co[i] = new StringCompare(null, i);
			}
		}

		return SortObject.sortIndex(co,order);
	}

	/**
	 * Rebuilds the children in the given order. Children not listed are dropped, and a repeated
	 * index repeats a child. For example, {2,0} puts the old third child first and the old first
	 * child second. The cache is cleared because the first child may have changed.
	 */
	public void setTopNTable(int[] index) {
		Vector newSubTables = new Vector();
		for (int i = 0; i < index.length; i++) {
			newSubTables.addElement(subTables.elementAt(index[i]));
		}
		subTables = newSubTables;
		firstTable=null;
		
	}
	
	public void recalculateFormulaColumnValue(Report report){
		for(int i=0; i<getSubTable().size(); i++){
			getSubTable(i).recalculateFormulaColumnValue(report);
		}
	}
	
	/**
	 * Checks the header, then the footer, then each child recursively; it stops at the first hit.
	 */
	public boolean scriptReferenced(Script script){
      if ( header.scriptReferenced(script)) {
          return true;
      } 
	  if ( footer.scriptReferenced(script)) {
	      return true;
	  } 

      for(int i = 0; i < getSubTable().size(); i++){
    	  if ( getSubTable(i).scriptReferenced(script))
    		  return true;
      }
      return false;
	}
	
	/**
	 * Returns this table when the cell ID is in its header or footer and childTable is this table
	 * or lies below it. Otherwise it asks each child in order and returns the first non-null
	 * answer.
	 */
	public ReportTable getParentTableWithCell(String cellID, ReportTable childTable){
		ReportCell rc=header.getData(cellID);
		if ( rc==null)
			rc=footer.getData(cellID);
		if (rc!=null&&hasSubTable(childTable))
			return this;
		for(int i=0;i<subTables.size();i++){
			ReportTable table=(ReportTable)subTables.elementAt(i);
			if (table.getParentTableWithCell(cellID,childTable)!=null){
				return table.getParentTableWithCell(cellID,childTable);
			}
		}
		return null;
	}
	
	public ReportTable getParentTable(ReportTable childTable){
		// Checks direct children by identity first, then searches each child's subtree
		// depth-first.
		for(int i=0;i<subTables.size();i++)
			if (subTables.elementAt(i)==childTable)
				return this;
		ReportTable pTable;
		for(int i=0;i<subTables.size();i++){
			pTable=((ReportTable)subTables.elementAt(i)).getParentTable(childTable);
			if (pTable!=null)
				return pTable;			
		}		
		return null;
	}
	
	/**
	 * Compares by identity, so only the same instance counts.
	 */
	public boolean hasSubTable(ReportTable childTable){
		if (this==childTable)
			return true;
		for(int i=0;i<subTables.size();i++){
			if (((ReportTable)subTables.elementAt(i)).hasSubTable(childTable))
				return true;
		}		
		return false;
	}
	
	/**
	 * Matches by column ID among the leaf table's columns, so the index refers to a leaf column.
	 * It falls back to the superclass when there is no leaf or no match.
	 */
	public int getColumnIndex(ReportColumn column){
		ReportTable ff = this.getFirstTable();
		if (ff != null){
			for(int i = 0; i < ff.getColumnCount(); i++){
				if (ff.getColumn(i).getID().equals(column.getID()))
					return i;
			}
		}
		return super.getColumnIndex(column);
	}
	
	/**
	 * Renames children to the parent ID plus "_" plus their position, but only when this table's
	 * ID is empty or "TBL0". For example, under "TBL0" the children become "TBL0_0" and "TBL0_1".
	 * A nested tree table then has the ID "TBL0_1", so its recursive call renames nothing.
	 */
	public void setTableID(){
		for (int i = 0 ; i < this.getSubTable().size(); i++){
			ReportTable table = (ReportTable)this.getSubTable().elementAt(i);
			if (this.getID().equals("") || this.getID().equals("TBL0")){
				table.setID(this.getID() + "_" + i );
				if (table instanceof ReportTreeTable){
					((ReportTreeTable)table).setTableID();
				}
			}
		}
	}
}
