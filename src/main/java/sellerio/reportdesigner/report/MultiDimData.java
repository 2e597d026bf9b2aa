package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.util.IReportTypeConstants;

/**
 * Tree of break-column values. Level k holds one child slot per distinct field of break column k.
 * Leaves, at level breakColInfo.length, hold row indices in plotData.
 */
public class MultiDimData {
    public MultiDimData []  multiData;  // children node
    public MultiDimData     parent;     // parent node
    PlotData                plotData;   // column data (for each dimension level)
    private int             colDataMapping; // the index of the colData
    private int             fieldMapping;   // the mapped field value of the colData
    Report                  report;     // Report
    int                     level;      // the current level

    /** Default constructor */
    public MultiDimData(Report rd) {
        // The root is level 0 and has no column or field mapping (-1), so getFieldName must not be
        // called on it.
        this(0, rd, null, -1,
        -1);
    }

    /**
     * Create MultiDimData.
     * @param lv level of this node
     * @param rd structure from which we may need to collect info of hashing..etc
     * @param parentData parent node
     * @param cm the column data mapping
     * @param fm the field mapping between columndata fields and raw value fields
     */
    public MultiDimData(int lv, Report rd, MultiDimData parentData, int cm, int fm) {
        report = rd;
        parent = parentData;
        // This node takes lv, and its children are created at lv + 1.
        level = lv++;
        colDataMapping = cm;
        fieldMapping = fm;

        if (!report.isColDataSorted()) { // Not sorted.. so need to create it. 
            if (level < report.breakColInfo.length) { // create other levels
                int mapping = report.breakColInfo[level].getMapping();
                int size = report.colData[report.breakColInfo[level].getMapping()].getNumField();
                // The unsorted path creates every child up front, one per field, even for fields
                // with no rows.
                multiData = new MultiDimData[ size];
                // recursive call to finish the rest of the level
                for (int i = 0; i < size; i ++) {
                    multiData[i] = new MultiDimData(lv, report, this, mapping, i);
                }
            } else { // end of level, get ready to collect data
                plotData = new PlotData(report);
            }
        } else { // pre-create the range. Every thing is well-ordered.
            // The sorted path only builds a tree for report type 2 when not export-only. Otherwise
            // both multiData and plotData stay null.
            if (report.getReportType() == IReportTypeConstants.CROSSTAB && !report.isForExportOnly())
            try {
                multiData = new MultiDimData[ report.colData[report.breakColInfo[level].getMapping()].getNumField()];
                 createTreeFromSortedData();
            } catch (Exception e) {
                // Failures are printed and the tree is left as far as it was built.
                e.printStackTrace();
            }
            // create the tree range according to sorted data.
        }
    }
    /**
     * Same as other constructor except level and not calling
     * for the creating of nodeTree.
     */
    private MultiDimData(int level, Report rd, MultiDimData parentData, int colDataMap,
                         int fieldMap, MultiDimData[] subTables) {
        report = rd;
        parent = parentData;
        this.level = level;
        colDataMapping = colDataMap;
        fieldMapping = fieldMap;
        // if subtables are given, set them
        if (subTables != null)
            multiData = subTables;
        else
            plotData = new PlotData(report);
    }

    /**
     * Builds the tree in one pass over sorted rows, where equal break values are contiguous.
     * nodeTree[k] is the open node at level k. vect[k] holds finished level-k nodes waiting to be
     * attached to their parent.
     */
    private void createTreeFromSortedData() {
        int n = report.breakColInfo.length; // total break column;
        int size = report.colData[0].getSize(); // get the size of the first column
        MultiDimData[] nodeTree;
        nodeTree = new MultiDimData[n];
        int lastFieldMapping, lastColMapping;
        Vector[] vect = new Vector[n];
        MultiDimData parent = this;
        for (int iBC = 0; iBC < n; iBC ++) { // for each break col
            int colMapping = report.breakColInfo[iBC].getMapping();
            int fieldMapping = report.colData[colMapping].mapHashTable(0);
            if (iBC < n - 1) {
                int childrenCount = report.colData[report.breakColInfo[iBC + 1].getMapping()].getNumField();
                nodeTree[iBC] = new MultiDimData(iBC + 1, report, parent, colMapping, fieldMapping,
                                                                new MultiDimData[childrenCount]);
                parent = nodeTree[iBC];
            } else {                    // last breaking column.
                nodeTree[iBC] = new MultiDimData(iBC + 1, report, parent, colMapping, fieldMapping, null);
                nodeTree[iBC].plotData.add(0); // add position 0, first one
            }
            vect[iBC] = new Vector();
        }

        // now the tree node is ready. we pop up all the ready node up the
        // chain and reconnect them.
        for (int row = 1; row < size; row ++) {
            for (int iBC = 0; iBC < n; iBC ++) { // for each break col
                int colMapping = report.breakColInfo[iBC].getMapping();
                int fieldMapping = report.colData[colMapping].mapHashTable(row);
                // check the field value of the node.
                Object prevValue, curValue;
                prevValue = report.colData[colMapping].getData(row-1);
                curValue = report.colData[colMapping].getData(row);
                
                // Two nulls count as equal. A null against a non-null counts as a change.
                if (!(prevValue == null && curValue == null) &&
                    (prevValue == null || curValue == null ||
                     !prevValue.equals(curValue))) {
                    // The first changed level and every level below it close their open node and
                    // start a new branch.
                    for (int lv = iBC; lv < n; lv ++) { // for that node to bottom create new branch
                        lastColMapping = report.breakColInfo[lv].getMapping(); 
                        lastFieldMapping = report.colData[lastColMapping].mapHashTable(row);
                        MultiDimData curNode;
                        if (lv == iBC) {
                            vect[lv].addElement(nodeTree[lv]);
                        }
                        if (lv < n - 1) {
                            vect[lv + 1].addElement(nodeTree[ lv + 1]);
                            //then connect all of them to corresponding prior level node
                            Vector srcVector = vect[ lv+1];
                            for (int newNode = 0; newNode <
                                 srcVector.size(); newNode ++) {
                                MultiDimData tempNode = (MultiDimData)
                                srcVector.elementAt(newNode);
                                int map = tempNode.fieldMapping;
                                
                                // Finished children go into the parent slot given by their field
                                // mapping. Mappings outside the array are dropped, and slots for
                                // values with no rows stay null.
                                if (map>=0 && map<nodeTree[lv].multiData.length)
                                    nodeTree[lv].multiData[map] = tempNode;
                            }
                            srcVector.removeAllElements();
                            // then create new branch
                            curNode = (lv > 0 ? nodeTree[lv - 1] : this);
                            int childrenCount = report.colData[report.breakColInfo[lv + 1].getMapping()].getNumField();
                            nodeTree[lv] = new MultiDimData(lv + 1, report, curNode, lastColMapping,
                                        lastFieldMapping, new MultiDimData[childrenCount]);
                        } else {
                            curNode = (lv > 0 ? nodeTree[lv - 1] : this);
                            nodeTree[lv] = new MultiDimData(lv + 1, report, curNode, lastColMapping,
                                                            lastFieldMapping, null);
                            nodeTree[lv].plotData.add(row); // allocate a value slot for this row
                        }
                    }
                    // Lower levels were already handled by the new branch.
                    break; // don't even bother to check for the rest of columns.
                } else {
                    if (iBC == n - 1) {
                        // No break value changed, so the row joins the current leaf.
                        nodeTree[iBC].plotData.add(row);
                    }
                }
            }
        }
        // Flushes the nodes still open after the last row. iBC = -1 attaches the level-0 nodes to
        // this object.
        for (int iBC = n - 1; iBC >= - 1; iBC -- ) { // up to level > 0 as level 0 is this object
            if (iBC > - 1) {
                vect[iBC].addElement(nodeTree[iBC]);
            }
            if (iBC < n - 1) {
                MultiDimData curNode;
                
                curNode = (iBC > - 1 ? nodeTree[iBC ] : this);
                Vector srcVector = vect[iBC + 1];
                for (int newNode = 0; newNode < srcVector.size(); newNode ++) {
                    MultiDimData tempNode = (MultiDimData)srcVector.elementAt(newNode);
                    int map = tempNode.fieldMapping;
                    if (map >= 0 && map < curNode.multiData.length)
                        curNode.multiData[map] = tempNode;
                    
                }
                
                srcVector.removeAllElements();
            }

        }
    }

    /**
     * Get the value of the corresponding Column.
     * @param item item of the column (different column may have different
     * number of items)
     * @param row index of row
     * @return value of this cell.
     */
    Object getValue(int item, int row) {
        // createTable passes the row index as item and the value-column index as row. With
        // aggregation on, item is ignored and one computed value is returned.
        if(!report.isAggregationOn())
        { 
        	return plotData.getValue(item, row);
        }
    	else
    	{
    		return plotData.getComputedValue(row);
    	}	
    }
    Object getComputedValue(int col)
    {
    	if(!report.isAggregationOn() )
    		return null;
    	else
    	{
    		 Vector v1 = new Vector();
    	     getValueList(col, v1);
    	     // Aggregates every leaf value of column col under this node, using that value
    	     // column's aggregation.
    	     return Aggregation.getComputedValue(report.valColInfo[col].getAggregation(),QbUtil.toArray(v1));	 
    	}
    }	
    /**
     * Build the value list of all the valid element. This method is usually
     * used for building actual data, e.g. w/o the list, the calculation of the
     * average value will be hard. This method will recursively list all the
     * val that has valid dimension. We take column in each level and gather
     * all that has that dimension.
     * @param col    the column position of the reportdata table.
     * @param list   the list to be gathered (append value)
     */
    public void getValueList(int col, Vector list) {
        // Depth first in slot order. Null slots are skipped and values are appended.
        if (multiData != null) { // have children
            for (int i = 0; i < multiData.length; i ++) {
                if (multiData[i] != null)
                    multiData[i].getValueList(col, list);
            }
        } else {                /* end of level , get the value */
            Object[] val = plotData.getColumnValue(col);
            for (int i = 0; i < val.length; i++) {
            	list.addElement(val[i]);
            }
            
        }
        
    }
    /**
     * Get the number of values that this level object present. This is valid
     * for leaf node only.
     */
    int getValueCount() {
        // if there are no rows, then return 0
        if (plotData.isEmpty())
            return 0;
        else {
        	// An aggregated leaf shows one summary row.
        	if(report.isAggregationOn())
        		return 1;
        	else		
        	 return plotData.countElement();
        }
    }
    /**
     * Add a row into this node.
     * @param fm the array of field mapping, so we can get down direct.
     * @param row the row index.
     */
    void add(int[] fm, int row) {
        if (level < report.breakColInfo.length) {
            // fm must have an entry for every break level. fm[level] selects the child slot; the
            // caller has already left out -999 values.
            multiData[fm[level]].add(fm, row);
        } else {
            plotData.add(row);
        }
    }

    /**
     * Get the name of this level.
     */
    Object getFieldName() {
        // Name of the field this node stands for at its break column.
        return report.colData[colDataMapping].getFieldName()[fieldMapping];
    }

    /**
     * Reorder the data or range. DATA: we move row according to the order.
     * RANGE: we move the order of the index in multiData[].
     * @param hash  the hashed table (reordered)
     * @param lv the level to be done.
     */
    void reorder(int[] hash, int lv) {
        if (level < lv) {
            // Move all levels (subranges). Each process at its own level.
            for (int i = 0; i < multiData.length; i ++) {
                multiData[i].reorder(hash, lv);
            }
        } else {
            // Reorder the hash, or range. [note that range starts from 0]
            MultiDimData[] tdata = new MultiDimData[multiData.length];
            for (int i = 0; i < multiData.length; i ++) {
                // New slot i takes the old slot hash[i]: hash {2,0,1} gives old 2, old 0, old 1.
                // hash must be as long as multiData, and every node above level lv must have
                // non-null children.
                tdata[i] = multiData[hash[i]];
            }
            multiData = tdata;
        }
    }

}
