/*
 * Describes one level of the aggregation tree: the input column whose values key the nodes at that
 * level, a cap on children, the rounding function and collator, and, at the leaf, the aggregate
 * columns and operators. Levels form a singly linked chain built top-down through setChildCol. A
 * level with no childInfo is the leaf.
 */
package sellerio.reportdesigner.queryproc;

import sellerio.reportdesigner.util.IRSMetaData;

public class TreeLevelInfo implements ICollator
{
    /**
     * Default cap, replaced whenever setMaxChildren is called.
     */
    static final int MAX_CHILDREN = 50;

    //
    // Group by field for this level.
    //
    int colNo;
    //
    // Metadata of input result set for this tree.
    //
    IRSMetaData md;
    //
    // TreeLevelInfo of child nodes.
    //
    TreeLevelInfo childInfo;
    //
    // Maximum # of children.
    //
    int maxChildren;
    IRoundingFunc rndFunc;
    ICollator collator;
    //
    // Aggregate columns & operators
    //
    int [] aggrColNo; 
    int [] aggrOp;

    public TreeLevelInfo (IRSMetaData md, int colNo)
    {
	this.md = md;
	this.colNo = colNo;
	// Until setCollator replaces it, the level is its own collator and produces string keys.
	collator = this;
	maxChildren = MAX_CHILDREN;
    }

    public int getIdCol ()
    {
	return colNo;
    }

    public boolean isLeaf ()
    {
	return childInfo == null;
    }

    public TreeLevelInfo getChildInfo ()
    {
	return childInfo;
    }

    public int getChildCol ()
    {
	// Precondition: the level is not a leaf, because childInfo is read without a null check.
	return childInfo.colNo;
    }

    public void setChildCol (int childCol)
    {
	// Each call replaces the whole chain below this level with one new level on childCol, sharing
	// the same metadata.
	childInfo = new TreeLevelInfo (md, childCol);
    }
    
    public void setAggregateList (int [] col, int [] aggr)
    {
	// Both arrays must have the same length; on a mismatch it throws before either field is
	// changed.
	if (col.length != aggr.length)
	    throw new IllegalArgumentException ("Number of aggregate columns don't match operators.");
	aggrColNo = col;
	aggrOp = aggr;
    }

    public int getAggregateCount ()
    {
	// Valid only after setAggregateList has been called on this level, normally the leaf.
	return aggrColNo.length;
    }

    public int getAggregateCol (int i)
    {
	return aggrColNo[i];
    }

    public int getAggregateOp (int i)
    {
	return aggrOp[i];
    }

    public String getColName(int index) throws Exception
    {
	return md.getColumnName (index);
    }

    public int getColType (int index) throws Exception
    {
	return md.getColumnType (index);
    }

    public void setRoundingFunc (IRoundingFunc f)
    {
	rndFunc = f;
    }

    public IRoundingFunc getRoundingFunc ()
    {
	return rndFunc;
    }

    public void setCollator (ICollator c)
    {
	collator = c;
    }

    public ICollator getCollator ()
    {
	return collator;
    }

    public int getMaxChildren ()
    {
	return maxChildren;
    }

    public void setMaxChildren (int c)
    {
	maxChildren = c;
    }

    public ICollationKey getCollationKey (Object x)
    {
	// Keys compare by the toString of x.
	return new StringCollationKey (x);
    }
}
