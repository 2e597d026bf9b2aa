package sellerio.reportdesigner.queryproc;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Children are kept in a Vector sorted by collation key, which is why sortedChildren is a plain
 * in-order walk.
 */
public class VecTreeNode extends ATreeNode
{
    static final int DEFAULT_SIZE = 10;
    static final int DEFAULT_INCR = 10;
    //
    // Defines the set (NOT bag) of child nodes.
    //
    Vector childNodes;
    //
    // Collator for children.
    //
    ICollator collator;
    
    public VecTreeNode (TreeLevelInfo nodeInfo, ICollationKey key) throws Exception
    {
	super (nodeInfo, key);
	// On a leaf, childNodes and collator stay null. Only getSubTreeCount checks for a leaf.
	if (!info.isLeaf())
	{
	    childNodes = new Vector (DEFAULT_SIZE, DEFAULT_INCR);
	    collator = info.getChildInfo().getCollator();
	}
    }
    public int getChildCount ()
    {
	return childNodes.size();
    }
    
    public int getSubTreeCount ()
    {
	if (info.isLeaf())
	    return 0;
	int size = childNodes.size ();
	Enumeration e = childNodes.elements();
	while (e.hasMoreElements())
	{
	    ATreeNode node = (ATreeNode) e.nextElement();
	    size += node.getSubTreeCount();
	}
	return size;
    }

    /**
     * Finds or creates the child for an id, inserting it at its sorted position.
     */
    protected ATreeNode getChild (Object childId) throws Exception
    {
	ICollationKey childKey = collator.getCollationKey (childId);
	int index = binarySearch (childKey);
	ATreeNode node;
	if (index < childNodes.size ())
	{
	    node = (ATreeNode)  childNodes.elementAt (index);
	    // binarySearch returns an insertion point when the key is absent, so the key must be
	    // checked.
	    if (node.getKey().equals (childKey))
		    return node;
	}
	TreeLevelInfo childInfo = info.getChildInfo ();
	// When the level is full, an unseen id yields null instead of a new child. Ids already present
	// are still found.
	if (childInfo.getMaxChildren() <= childNodes.size())
	    return null;
	node = ATreeNode.getNodeFactory().createATreeNode(childInfo, childKey);
	if (index < childNodes.size())
		childNodes.insertElementAt(node, index);
	else
		childNodes.addElement (node);
	return node;
    }

    //
    // Binary search for the insertion point.
    //
    protected int binarySearch (ICollationKey key)
    {	
	// Returns the matching index, or else the first index with a greater key. With keys
	// "a","c","e", searching "d" gives 2 and "f" gives 3.
	int csize = 0;
	// lower limit of search and upper limit of search respectively
	int lsize = 0, rsize = childNodes.size()-1;
	ATreeNode candidate;	
	int value;
	while ( lsize <= rsize )
	{    
		csize = (lsize + rsize) / 2 ;
		candidate = (ATreeNode)childNodes.elementAt(csize);
		value = candidate.getKey().compareTo(key);
		if ( value == 0 )
			return csize ; // found key
		if ( value > 0 )
			rsize = csize-1 ; // search lower half
		else
			lsize = csize+1 ; // search upper half
    }
	return lsize;
    }
    //
    // Enumerate over child nodes in SORTED order.
    //
    public Enumeration sortedChildren ()
    {
		// The order holds because getChild inserts at the binary-search position.
		return childNodes.elements();
    }

    //
    // Return null if no children.
    //
    public ATreeNode getSmallestChild ()
    {
		if (childNodes.isEmpty())
			return null;
		return (ATreeNode) childNodes.firstElement();
    }

    //
    // Return null if no children.
    //
	public ATreeNode getLargestChild ()
	{
		if (childNodes.isEmpty())
			return null;
		return (ATreeNode) childNodes.lastElement();
	}
}
