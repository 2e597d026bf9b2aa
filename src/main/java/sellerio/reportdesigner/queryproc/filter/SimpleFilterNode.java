package sellerio.reportdesigner.queryproc.filter;

/**
	A filter node with at most one child, so the nodes
	form a single chain.
*/
public final class SimpleFilterNode extends AFilterNode{

	private AFilterNode next;	

	public SimpleFilterNode(IFilter filter){
		super(filter);
	}

	public final boolean isLeaf(){
		// No child marks the end of the chain.
		return (next == null);
	}

	//return one if you have a descendant, 0 if not.
	public final int getChildCount(){
		return (isLeaf())?0:1;
	}

	//return the only child, whatever the index
	public final AFilterNode getChild(int index){
		// The index is ignored. For a leaf this returns null.
		return next;
	}

	//set the only child
	public final void setChild(AFilterNode newNext){
		next = newNext;
	}

}
