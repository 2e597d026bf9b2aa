/*
 * Presents a finished aggregation tree as a flat, forward-only result set. Each row is one path
 * below the root, with one column per level holding that node's id, followed by the aggregate
 * results of the path's leaf node. next works like an odometer: it advances the deepest
 * enumeration that still has elements, then reopens every deeper level at its first child. The
 * inner MetaData maps each output column back to its input column for names and SQL types.
 */
package sellerio.reportdesigner.queryproc;

import java.util.Enumeration;

import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

class TreeResultSet implements IResultSet
{
    //
    // Root of the Tree
    //
    ATreeNode root;
    //
    // Arrays of enumerations and nodes.  One entry for each
    // level of the tree.
    //
    ATreeNode [] node;
    Enumeration [] enumerators;
    //
    // Number of levels in the tree (No counting the root)
    //
    int numLevels = 0;
    int currLevel = 0;
    /**
     * Number of aggregates at the leaf level, which is the number of trailing output columns.
     */
    int aggrCount;
    //
    // Flag to indicate whether cursor is valid
    //
    boolean cursorValid = true;
    //
    // Input metadata.
    //
    IRSMetaData inputMD;
    
    TreeResultSet (IRSMetaData md, ATreeNode root) throws Exception
    {
	this.root = root;
	TreeLevelInfo info = root.getInfo();
	// The root itself is not counted; for example root, category level and one group level give
	// numLevels 2.
	while (!info.isLeaf())
	{
	    info = info.getChildInfo();
	    numLevels ++;
	}
	aggrCount = info.getAggregateCount();
	
	enumerators = new Enumeration [numLevels];
	node = new ATreeNode [numLevels];

	// Only the top enumeration is opened here; on the first next the deeper ones are still null,
	// so the top level advances and all deeper levels get filled.
	enumerators[0] = root.sortedChildren();
	this.inputMD  = md;
    }

    public boolean next ()
    {
	if (!cursorValid)
	    return false;

	int i;
	// Search upward from the deepest level for one with elements left. Example with levels year
	// and month: after the last month of one year, the year level advances and the month level is
	// reopened under the new year.
	for (i = numLevels -1; i >= 0; i--)
	{
	    if (enumerators[i] != null  && enumerators[i].hasMoreElements())
	    {
		node[i] = (ATreeNode)  enumerators[i].nextElement();
		break;
	    }
	}
	// Every level is exhausted, so the cursor ends and later calls return false at once.
	if (i < 0)
	{
	    cursorValid = false;
	    return false;
	}

	for (int j = i + 1; j < numLevels; j++)
	{
	    // If the level above has no node, this and all deeper columns read as null for the row.
	    if (node[j - 1] == null )
	    {
		enumerators[j] = null;
		node[j] = null;
	    }
	    else
	    {
		enumerators[j] = node[j - 1].sortedChildren();
		// A node with no children still produces a row, with null from this level down.
		if (enumerators[j].hasMoreElements())
		{
		    node[j] = (ATreeNode) enumerators[j].nextElement();
		}
		else
		{
		    node[j] = null;
		}
	    }
	}
	return true;
    }

    /**
     * After close every enumeration is null, so next finds nothing and returns false.
     */
    public void close ()
    {
	for (int i = 0; i < numLevels; i++)
	{
	    node[i] = null;
	    enumerators[i] = null;
	}
    }

    public IRSMetaData getMetaData() throws Exception
    {
	return new MetaData (root.getInfo());
    }

    public Object getObject (int index)
    {
	//
	// Flatten all recursive calls, since this will 
	// be called for every column.
	//
	if (index <= 0 || index > numLevels + aggrCount)
	    throw new IllegalArgumentException ("Invalid column index :"+index);
	// Example with numLevels 2 and aggrCount 3: indexes 1 and 2 give node ids, and index 4 gives
	// aggregate 1 of the level-2 node.
	if (index <= numLevels)
	{
	    if (node [index -1] == null)
		return null;
	    else
		return node[index - 1].getId();
	}
	// Aggregates come only from the deepest node, and are null when the path ended above it.
	if (node[numLevels - 1] == null)
	    return null;
	else
	    return node[numLevels -1].getAggregateResult (index - 1 - numLevels);
    }
    
    void printStatistics ()
    {
	System.out.println ("Tree root enumeration :");
	ATreeNode x = root;
	// For each level, prints the ids of the children of the last node printed on the level above,
	// then descends from that node.
	while (!x.getInfo().isLeaf())
	{
	    Enumeration e = x.sortedChildren();
	    if (!e.hasMoreElements())
		break;
	    while (e.hasMoreElements())
	    {
		x = (ATreeNode) e.nextElement();
		System.out.print (x.getId()+"\t");
	    }
	    System.out.println ("]");
	}
    }
    class MetaData implements IRSMetaData
    {
	//
	// Input column and SQL type of each output column:
	// one per tree level, then one per aggregate.
	//
	int [] colMap;
	int [] sqlType;

	TreeLevelInfo leafInfo;
	public MetaData (TreeLevelInfo info) throws Exception
	{
	    // Arrays hold one entry per tree level, then one per aggregate.
	    sqlType = new int [numLevels + aggrCount];
	    colMap = new int [numLevels + aggrCount];
	    int j = 0;
	    // The level is advanced before it is read, so the root level gets no output column.
	    while (!info.isLeaf())
	    {
		info = info.getChildInfo();
		colMap[j] = info.getIdCol();
		sqlType[j] = inputMD.getColumnType(colMap[j]);
		j++;
	    }
	    leafInfo = info;
	    for (int i = 0; i < aggrCount; i++)
	    {
		colMap[j] = leafInfo.getAggregateCol (i);
		// The output type depends on the operator and on the input column type.
		sqlType[j] = Aggregator.getResultType (leafInfo.getAggregateOp(i),
						       inputMD.getColumnType (colMap[j]));
		j++;
	    }
	}
	
	/**
	 * @see sellerio.reportdesigner.util.IRSMetaData#getColumnCount()
	 */
	public int getColumnCount()
	{
		return sqlType.length;
	}

	/**
	 * @see sellerio.reportdesigner.util.IRSMetaData#getColumnName(int)
	 */
	public String getColumnName(int index) throws Exception
	{
		if (index <= 0 || index > sqlType.length)
			throw new IllegalArgumentException("Invalid column index :"+index);
		String name = inputMD.getColumnName (colMap[index -1]);
		if (index <= numLevels)
			return name;
		// Aggregate columns are named as the operator name, an underscore and the input column
		// name.
		return (Aggregator.getName(leafInfo.getAggregateOp (index -numLevels -1))+"_"+name);
	}

	/**
	 * @see sellerio.reportdesigner.util.IRSMetaData#getTableName(int)
	 */
	public String getTableName(int index) throws Exception
	{
		return "";
	}

	/**
	 * @see sellerio.reportdesigner.util.IRSMetaData#getColumnType(int)
	 */
	public int getColumnType(int index) throws Exception
	{
		if (index <= 0 || index > sqlType.length)
			throw new IllegalArgumentException("Invalid column index :"+index);
		return sqlType[index -1];
	}
	}
}
