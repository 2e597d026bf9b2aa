/*
 * Lays out and fills a master/detail report table from a Report. The constructor copies the
 * report's columns, groups rows into a MultiDimData tree keyed by the break columns, creates one
 * header/footer pair and positions the header cells. In the regular layout each master column gets
 * a label/value pair stacked above the column headers. In the side-by-side layout those pairs go
 * into a separate master section and the data columns are shifted right. formatTable walks the
 * tree through createTable to build nested sub-tables, then applies top-N selection, numbers the
 * sub-tables and carries sort settings over from the previous build.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ColumnHeader;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IAggregateConstants;

public class MasterDetailsTable extends ReportMultiSectionTable{
    /**
     * Root of the row-grouping tree, built once in the constructor; formatTable rebuilds
     * sub-tables from it on every call, and the layout code reads the Report through mData.report.
     */
    MultiDimData mData;
    
    public MasterDetailsTable(Report rd) {
        super(rd.getLocale(), rd.getTimeZone());
        setWidth(rd.getActualPageWidth());
        // One ReportColumn is added per colInfo entry, so column index i matches colInfo[i] in
        // every later loop of this class.
        for (int i = 0; i < rd.colInfo.length; i++) {
            ReportColumn rc = rd.createColumn(i);
            rc.setVisible(rd.colInfo[i].isVisible());
            addColumn(rc);
        }

        // split the column data
        mData = createMultiDimData(rd);
        // create header/footer for different levels
        dataHeader = new ReportSection[1];
        dataFooter = new ReportSection[1];
        
        dataHeader[0] = new ReportSection(this);
        dataFooter[0] = new ReportSection(this);
        
        // Must run after mData and dataHeader[0] are set, because the layout reads mData.report
        // and stores the header cells into dataHeader[0].
        formatColumn();
        
    }
    public void formatColumn() {
    	if (mData.report.isSideBySideLayout())
    	{
    		formatColumnForSideBySideLayout();
    	}
    	else
    	{
    		formatColumnForRegularLayout();
    	}
    	return;
    }
    // for the MDReport, get the column at this level and position them
    // since we are merging the data, only one header is at the top.
    private void formatColumnForRegularLayout() {
        // The array holds one header per visible column plus a label and a value cell per
        // masterIndex entry; for example, 4 visible columns and 2 masters give 8 slots.
        int vc = getVisibleColumnCount();
        ReportCell[] rcs = new ReportCell[vc + ((mData.report.masterIndex.length) * 2)];
        int iVC = 0;
        int iHC = 0;
        int iMC = 0;
        double startX = 0.0;
        double y = 0.0;
        // Hidden columns start right after the visible ones, and the header row sits below the
        // master rows; both use column 0's width and height as the size of every cell. With 2
        // masters of height h, the headers land at y = 2h.
        if (getColumnCount() > 0) {
        	startX = vc * getColumn(0).getWidth();
        	y = (mData.report.masterIndex.length)  * getColumn(0).getHeight();
        }
        for (int i = 0; i < getColumnCount(); i++) {
        	// Master cells take slots iVC+iMC and iVC+iMC+1, and headers take slot iVC+iMC; since
        	// each slot used advances iVC or iMC, the cells fill the array contiguously in column
        	// order.
        	if (mData.report.colInfo[i].isMaster())
        	{
        		rcs[iVC + iMC] = new ColumnHeader();
        	   // For column 3 this produces the formula text getHeader(COL(3))+ " :", the column's
        	   // header followed by a colon.
        	   String fstr = "getHeader(COL(" + i + "))"+ "+ \" "+ ":\""; 
        		
        	   Formula newFormula = new Formula(fstr,fstr);
        	   ByteArrayInputStream is = new ByteArrayInputStream(fstr.getBytes());
        	   NewFormulaParser nfp = new NewFormulaParser(is);
        	   
        	   Operand fn = null;
        	   try{
        		   fn = nfp.parse(new Vector(),null,null,null);
        		   newFormula.setFormula(fn);
        	   }
 			   catch(Exception p)
 			   {}

 			  rcs[iVC + iMC].setFormulaObj(newFormula);
                	 
                
                // The k-th master pair goes on row k (iMC/2 = k), so the pairs stack top to
                // bottom; the label is 2.0 wide at x 0 and the value starts at x 2.0.
                rcs[iVC + iMC].setY((iMC /2)  * rcs[iVC + iMC].getHeight())   ;
            rcs[iVC + iMC].setWidth(2.0);
            rcs[iVC + iMC].setAlign((short) 1);
        	
        	  rcs[iVC + iMC + 1] = new ReportCell();
              // The value cell refers to the column by its text in braces and is typed against the
              // report before being assigned.
              String fstr1 = "{"+getColumn(i).getText() + "}"; 
              Formula newFormula1 = new Formula(fstr1,fstr1);
              ByteArrayInputStream is1 = new ByteArrayInputStream(fstr1.getBytes());
       	   NewFormulaParser nfp1 = new NewFormulaParser(is1);
       	   
       	   Operand fn1 = null;
       	   try{
       		   fn1 = nfp1.parse(new Vector(),null,null,null);
       		   newFormula1.setFormula(fn1);
       		  newFormula1.getDatatype(mData.report);
               rcs[iVC + iMC + 1].setFormulaObj(newFormula1);
       	   	}
			   catch(Exception p)
			   {
				   System.out.println(p.toString());
			   }

			   // The value cell takes the label's height so both cells of a pair share one row.
			   rcs[iVC + iMC + 1].setY((iMC /2 )  * rcs[iVC + iMC].getHeight())   ;
                rcs[iVC + iMC + 1].setX(2.0);
                rcs[iVC + iMC + 1].setWidth(2.0);
                rcs[iVC + iMC + 1].setAlign((short) 1);
                
             
        	
            iMC = iMC + 2;
        	}
        	
        	if (getColumn(i).isVisible()) {
                // Visible columns are placed left to right by their visible index, skipping hidden
                // ones.
                getColumn(i).setX(iVC * getColumn(i).getWidth());
                rcs[iVC + iMC] = new ColumnHeader();
                String fstr = "getHeader(COL(" + i + "))" ;
                Formula newFormula = new Formula(fstr,fstr);
                ByteArrayInputStream is = new ByteArrayInputStream(fstr.getBytes());
                NewFormulaParser nfp = new NewFormulaParser(is);
                
                Operand fn = null;
                try{
                    fn = nfp.parse(new Vector(),null,null,null);
                    newFormula.setFormula(fn);
                }
     			   catch(Exception p)
     			   {}
                rcs[iVC + iMC].setFormulaObj(newFormula);             
                rcs[iVC + iMC].setX(iVC * rcs[iVC + iMC].getWidth());
                rcs[iVC + iMC].setY(y);
                iVC ++;
            } else {
                getColumn(i).setX(iHC * getColumn(i).getWidth() + startX);  // move hidden column to the right.
                iHC ++;
            }
        }

        // Header height is one row per master plus one row for the column headers; 2 masters give
        // 3 rows.
        if (rcs.length > 0) {
            dataHeader[0].setData(rcs);
            dataHeader[0].setHeight( ((mData.report.masterIndex.length)  + 1)* rcs[0].getHeight());
        }

    }
    
    /**
     * Same cell construction as the regular layout, but the master label (x 0, width 1.0) and
     * value (x 1.0, width 1.0) fill a 2.0-wide master section, and every data column and header is
     * shifted right by 2.0 to make room for it.
     */
    private void formatColumnForSideBySideLayout() {
        int vc = getVisibleColumnCount();
        ReportCell[] rcs = new ReportCell[vc ];
        ReportCell[] mrcs = new ReportCell[(mData.report.masterIndex.length) * 2];
        
        int iVC = 0;
        int iHC = 0;
        int iMC = 0;
        double startX = 0.0;
        if (getColumnCount() > 0) {
        	// Includes the 2.0 offset so hidden columns still start just past the shifted visible
        	// columns.
        	startX = vc * getColumn(0).getWidth() + 2.0;
        }
        for (int i = 0; i < getColumnCount(); i++) {
        	if (mData.report.colInfo[i].isMaster())
        	{
        		mrcs[iMC] = new ColumnHeader();
        	   String fstr = "getHeader(COL(" + i + "))"+ "+ \" "+ ":\""; 
        		
        	   Formula newFormula = new Formula(fstr,fstr);
        	   ByteArrayInputStream is = new ByteArrayInputStream(fstr.getBytes());
        	   NewFormulaParser nfp = new NewFormulaParser(is);
        	   
        	   Operand fn = null;
        	   try{
        		   fn = nfp.parse(new Vector(),null,null,null);
        		   newFormula.setFormula(fn);
        	   }
 			   catch(Exception p)
 			   {}

 			  mrcs[iMC].setFormulaObj(newFormula);
                	 
                
                mrcs[iMC].setY((iMC /2 )  * mrcs[iMC].getHeight())   ;
            mrcs[iMC].setWidth(1.0);
            mrcs[iMC].setAlign((short) 1);
        	
        	  mrcs[iMC + 1] = new ReportCell();
              String fstr1 = "{"+getColumn(i).getText() + "}"; 
              Formula newFormula1 = new Formula(fstr1,fstr1);
              ByteArrayInputStream is1 = new ByteArrayInputStream(fstr1.getBytes());
       	   NewFormulaParser nfp1 = new NewFormulaParser(is1);
       	   
       	   Operand fn1 = null;
       	   try{
       		   fn1 = nfp1.parse(new Vector(),null,null,null);
       		   newFormula1.setFormula(fn1);
       		  newFormula1.getDatatype(mData.report);
               mrcs[iMC + 1].setFormulaObj(newFormula1);
       	   	}
			   catch(Exception p)
			   {
				   System.out.println(p.toString());
			   }

			   mrcs[iMC + 1].setY((iMC /2 )  * mrcs[iMC].getHeight())   ;
                mrcs[iMC + 1].setX(1.0);
                mrcs[iMC + 1].setWidth(1.0);
                mrcs[iMC + 1].setAlign((short) 1);
                
             
        	
            iMC = iMC + 2;
        	}
        	
        	if (getColumn(i).isVisible()) {
                getColumn(i).setX(iVC * getColumn(i).getWidth() + 2.0);
                rcs[iVC] = new ColumnHeader();
                String fstr = "getHeader(COL(" + i + "))" ;
                Formula newFormula = new Formula(fstr,fstr);
                ByteArrayInputStream is = new ByteArrayInputStream(fstr.getBytes());
                NewFormulaParser nfp = new NewFormulaParser(is);
                
                Operand fn = null;
                try{
                    fn = nfp.parse(new Vector(),null,null,null);
                    newFormula.setFormula(fn);
                }
     			   catch(Exception p)
     			   {}
                rcs[iVC].setFormulaObj(newFormula);             
                rcs[iVC].setX(iVC * rcs[iVC].getWidth() + 2.0);
                rcs[iVC].setY(0.0);
                iVC ++;
            } else {
                getColumn(i).setX(iHC * getColumn(i).getWidth() + startX);  // move hidden column to the right.
                iHC ++;
            }
        }

        if (rcs.length > 0) {
            dataHeader[0].setData(rcs);
            // With the masters moved out, the data header is a single row.
            dataHeader[0].setHeight(rcs[0].getHeight());
        }
        
        // The master section is only created when there are master columns, so masterSection can
        // be null in later calls.
        if ( mrcs.length > 0)
     	{
     		// the master cells go into a separate section
     		ReportSection masterSection = new ReportSection("MTR_SEC","Master Section");
     		
     		masterSection.setData(mrcs);
     		masterSection.setHeight((mData.report.masterIndex.length) * mrcs[0].getHeight());
     		masterSection.setWidth(2.0);
     		setMasterSection(masterSection);
     		
     	}

    }
    /**
     * For unsorted data, each row is routed into the tree by its field mapping in every break
     * column; a row whose mapping is -999 in any break column is left out. Row count comes from
     * the first column's size. For example, with break columns region and year, a row mapping to
     * {2,0} goes to child 2, then its child 0, whose plotData records the row. Sorted data is
     * arranged by the MultiDimData constructor itself.
     */
    MultiDimData createMultiDimData(Report rd) {
        MultiDimData data;
        data = new MultiDimData(rd);
        if (!rd.isColDataSorted()) {
            int fm[] = new int[rd.breakColInfo.length];
            int max = rd.colData[0].getSize(); // get the size of the first column
            for (int iRow = 0; iRow < max; iRow ++) {
                boolean valid = true;
                for (int i = 0; i < rd.breakColInfo.length; i ++) {
                    fm[i] = rd.colData[rd.breakColInfo[i].getMapping()].mapHashTable(iRow);
                    if (fm[i] == -999) {
                        valid = false;
                        break;
                    }
                }
                if (valid)
                    data.add(fm, iRow);
            }
        }
        return data;
    }
    /**
     * Format Table according to data and others.
     */
    public void formatTable() throws Exception { 
        // The previous sub-tables are kept before the rebuild so their sort settings and numbers
        // can be copied onto the new ones below.
        Vector curTable = getSubTable();
        reformat();
    	// Passing this as the tree makes the top-level sub-tables land directly in this table.
    	createTable(mData, this);

        /* Create an initial level */
        if(countSubTable() == 0) {
            ReportTable rt = new ReportTable(this);
            // copy everything
            for (int i = 0; i < mData.report.colInfo.length; i ++)
                rt.addColumn(new ReportColumn(getColumn(i)));
            addSubTable(rt);
            if (dataHeader.length > 0) {
                rt.setHeader(dataHeader[0]);
                rt.setFooter(dataFooter[0]);
            }
        }

        // process topN, remove the rows is the topN is set.
        if (mData.report.getTopN() > 0)
            topN(this, mData.report, 0);
        
        // set the table number           
        setTableNumber(this);

    
        Vector newTable = getSubTable();
        // Carry-over matches tables by position, so it only happens when the count is unchanged.
        // The new sub-tables still get their IDs.
        if (curTable.size() != newTable.size()) {
            setTableID();
            return;
        }
        // copy the sorting info and table number from the previous tables
        for (int i = 0; i < curTable.size(); i ++) {
            ReportTable srcTable = (ReportTable) curTable.elementAt(i);
            ReportTable destTable = (ReportTable) newTable.elementAt(i);
            destTable.copySortingInfo (srcTable, 0, true, mData.report);
            destTable.setTableNumber( srcTable.getTableNumber());
        }
        
        setTableID();
    }

    /**
     * Recurses over the tree: a leaf builds a ReportTable whose rows are its grouped values, and
     * an inner node collects its children's tables into tree. A node with no rows yields null and
     * is skipped by its parent; an inner node whose children all return null also yields null.
     */
    private ReportTable createTable(MultiDimData data, ReportTreeTable tree) throws Exception {
        int n = data.report.colInfo.length;     // number of columns
        int vc;
        if (data.multiData == null) {
            if (data.plotData.isEmpty())
                return null;
            
            // Row count: 1 when aggregation is on (one computed value), otherwise the number of
            // rows grouped in this leaf.
            vc = data.getValueCount();
            int iVal = 0;
            ReportTable rt = new ReportTable(this);
            
            // Set the ColumnData and DrillDownData for the columns.
            for (int col = 0; col < n; col ++) {
                Object[] values = new Object[vc];
                Object drilldowndata = null;
                Vector avals = new Vector();
                // Break columns are blank except the one for this node's level, which shows the
                // group's field name in the first row only and uses it as drill-down data.
                if (data.report.colInfo[col].isRowBreak()) {
                    for (int v = 0; v < vc; v ++) {
                        values[v] = new String("");
                    }
                    if(col == data.report.breakColIndex[data.level-1]) {
                        values[0] = data.getFieldName();
                        drilldowndata = values[0];
                        avals.addElement(values[0]);
                    }
                } else if (data.report.colInfo[col].getFormulaObj() == null) {
                    for (int v = 0; v < vc; v ++) {
                        values[v] = data.getValue(v, iVal);
                    }
                    data.getValueList(iVal, avals); // Actual data may come from different column
                    iVal ++;   // columns with a formula are not counted
                }
                // Starts from a copy of this table's column so layout settings carry into the
                // sub-table.
                ReportColumn rc = new ReportColumn(getColumn(col));
                rc.setData(values);
                rc.setActualData(QbUtil.toArray(avals));
                rc.setDrillDownData(drilldowndata);
                rt.addColumn(rc);
                
            }
            
            // Now calculate and set the formula
            for (int col = 0; col < n; col ++) {
                Formula fo = data.report.colInfo[col].getFormulaObj();
                if (fo != null) {
                    fo.getSQLType();
                    Object []values = new Object[vc];
                    for (int v = 0; v < values.length; v ++) {
                        try {
                            values[v] = fo.getValue(rt, v, 1, 1, 1, 1, data.report,null,null);
                        } catch (Exception e) {
                            values[v] = null;
                    }
                }
                rt.getColumn(col).setData(values);
            }
                else {
                            // When only formula text is present it is parsed here; parse errors
                            // are not caught and propagate out of createTable and formatTable.
                            String str = data.report.colInfo[col].getFormula();
                            if (str != null) {
                                Formula newfo = new Formula(str, str);
                                data.report.colInfo[col].getDataType();
                                ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
                                NewFormulaParser qfp = new NewFormulaParser(is);
                                Operand fn = null;
                                
                                    fn = qfp.parse(new Vector(), null, null, null);
                                
                                newfo.setFormula(fn);
                                // calculate the value of this column
                                Object []values = new Object[vc];
                                for (int v = 0; v < values.length; v ++) {
                                    try {
                                        values[v] = newfo.getValue(rt, v, 1, 1, 1, 1, data.report,null,null);
                                    } catch (Exception e) {
                                        values[v] = null;
                                    }
                                }
                                rt.getColumn(col).setData(values);
                    
                            }
                        }

                    }
                    
                    // With one header level, only level-1 leaves receive the header and footer
                    // here.
                    if (data.level <= dataHeader.length && data.level > 0) {
                       rt.setHeader(dataHeader[data.level -1]);
                       rt.setFooter(dataFooter[data.level -1]);
                       
                        
                    }
                    
                    return rt;
                }
                
                ReportTable newTable = null;
                
                //This part process other levels...
                for (int i = 0; i < data.multiData.length; i ++) {
                    // Each child gets its own fresh tree table, so sibling groups never share
                    // sub-tables.
                    newTable = createTable(data.multiData[i], 
                    new ReportTreeTable(this, n));
                    if (newTable != null)
                        tree.addSubTable(newTable);
                    
                }
                if (tree.countSubTable() == 0)
                    return null;
                
                if (data.level <= dataHeader.length && data.level > 0) {
                    tree.setHeader(dataHeader[data.level -1]);
                    tree.setFooter(dataFooter[data.level -1]);
                    
                    // make the first table be a dummy table for carrying the
                    // drill down info.
                    ReportTable rt = tree.getFirstTable();
                    // The group's field name goes into the break column of the first sub-table and
                    // becomes the tree's drill-down data.
                    rt.getColumn(data.report.breakColIndex[data.level-1]).setData(0, data.getFieldName());
                    tree.setDrillDownData(data.report.breakColIndex[data.level-1], data.getFieldName());
                } 
                
                return tree;
            }
    /**
     * Serializes the reformatted table, then rebuilds the sub-tables so computed formulas are
     * current again; any exception from that rebuild is swallowed, so write only fails on reformat
     * or serialization errors.
     */
    public void write(DataOutput os) throws java.io.IOException {
        reformat();
        super.write(os);
        // this re-calculates the formula again
        try {
        	formatTable();
        }catch (Exception e)
		{
			
		}
    }
    // number the sub tables of the given table by their position
    private void setTableNumber(ReportTreeTable table)
    {
    	 // Numbers are zero-based positions, so formatTable can carry them over by index.
    	 for (int i = 0; i < table.getSubTable().size(); i ++) {
         	table.getSubTable(i).setTableNumber(i);
         }
    }
    /**
     * On a tree level whose break column is flagged for top-N, the sub-tables are ranked and only
     * the first N are kept, with no further descent. Otherwise each sub-table is handled at the
     * next level. On a leaf table, the rows are ranked by the top-N column and the first N are
     * kept in every column.
     */
    public void topN(ReportTable table, Report rd, int level) {
    	if (table instanceof ReportTreeTable) {
     		Vector subTables = ((ReportTreeTable)table).getSubTable();
    		if (rd.breakColInfo[level].isTopN()) {
    			// find the corresponding column id
    			int idx = 0;
    			// Matches the column by identity with the break column's info object; if none
    			// matches, index 0 is used.
    			for (int i = 0; i < rd.colInfo.length; i ++)
    				if (rd.colInfo[i] == rd.breakColInfo[level]) {
    					idx = i;
    				}
    			int[] ranks = ((ReportTreeTable)table).sort(idx, true);
    			
    			// Keeps at most the available ranks; topN 5 over 3 sub-tables keeps 3.
    			int size = rd.getTopN() < ranks.length ? rd.getTopN():ranks.length; // set to viewer's size max
    	    	int []selected = new int[size];
    	    	for (int i = 0; i < size; i ++)
    	    		selected[i] = ranks[i];
    	    	((ReportTreeTable)table).setTopNTable( selected);
    	    	//not down to the leaf level as long as found at this level...
    		} else
    		for (int i = 0; i < subTables.size(); i ++) {
    			topN((ReportTable) subTables.elementAt(i), rd, level + 1);
    		}
    	}
    	else
    	{
    	    	// The last column flagged top-N wins, defaulting to column 0 when none is flagged.
    	    	int tbc = 0;
    	    	// find the top N in this table, then propagate back
    	    	for (int i = 0; i < rd.colInfo.length; i ++) {
    	    		if (rd.colInfo[i].isTopN())
    	    			tbc = i;
    	    	}
    	    	ReportColumn col = table.getColumn(tbc);
    	    	int []ranks	= null;
    	    	// With aggregation on, ranking uses the column's actual underlying values rather
    	    	// than its displayed data.
    	    	if(!rd.isAggregationOn())
    	    	     ranks = col.sort(rd.isAscending());
    	    	else
    	    		 ranks = col.sortActualdata(rd.isAscending());
    	    	
    	    	int size = rd.getTopN() < ranks.length ? rd.getTopN():ranks.length; // set to viewer's size max
    	    	int []selected = new int[size];
    	    	for (int i = 0; i < size; i ++)
    	    		selected[i] = ranks[i];

    	    	// select these row for all tables in this level
    	    	for (int iCol = 0; iCol < table.getColumnCount(); iCol ++) {
    	    		// Only aggregated columns pass their aggregation mode; others use NONE when
    	    		// their rows are cut down.
    	    		short aggrMode = IAggregateConstants.NONE;
    	    		if (rd.colInfo[iCol].isAggregatedColumn())
    	    			aggrMode = rd.colInfo[iCol].getAggregation();
    	    		table.getColumn(iCol).setTopNData(selected, rd.colInfo[iCol].isRowBreak(), aggrMode); 
    	    	}
    	}
    }
    /**
     * The master section exists only in the side-by-side layout, hence the null check.
     */
    public void createFormulaObject(Report rd) {
        super.createFormulaObject(rd);
        if (masterSection != null)
      	  masterSection.createFormulaObject(rd);
        
  }
  /**
   * Same as createFormulaObject, including the master section when it exists.
   */
  public void createFormulaObjectFromName(Report rd) {
      super.createFormulaObjectFromName(rd);
      if (masterSection != null)
    	  masterSection.createFormulaObjectFromName(rd);
  }
}
