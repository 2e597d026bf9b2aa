package sellerio.reportdesigner.queryproc.filter;

import java.util.Vector;

import sellerio.reportdesigner.util.IRow;

/**
	Filter nodes form a linked list of nodes using next.
	Everyone has a next except the last node where it is set to null.
	Each node holds a IFilter, which does the actual work.
*/
public abstract class AFilterNode {

	IFilter filter;
	int col;

	public AFilterNode(IFilter filter){
		this.filter = filter;
		// The column index is fixed when the node is built, so the filter must be non-null and its
		// column must not change afterwards.
		col = filter.getColumnIndex();	
	}

	public IFilter getFilter(){
		return filter;
	}

	/**
	 * This node's condition must pass before any child is tried. In a chain of single-child nodes
	 * this makes every condition required.
	 */
	public boolean pass(IRow row) throws Exception{
		Object value = row.getObject(col);
		//If your conditions fail, return false
		if(!getFilter().pass(value))
			return false;

		//If there are no children to test return true
		if(this.isLeaf()){
 			return true;
		}

		//Otherwise test children, if any pass, return true.
		else{
			// Among several children only one has to pass. If there are children and none pass,
			// the row fails.
			for(int i =0; i<getChildCount(); i++){
				if(getChild(i).pass(row)){
					return true;
				}
			}
			return false; //no children passed
		}
	}


	public abstract boolean isLeaf();
	public abstract int getChildCount();
	public abstract AFilterNode getChild(int index);

	
	/**
		Get the column vector of this filter. A column vector is an Integer Vector
		of the indices of columns that the filter needs to be tested on.
		FilterResultSet uses it to read these columns in ascending order
		before the row is tested.
	*/
	protected Vector getColumnVector(Vector vals){
		//If not leaf, then recurse at all children
		if(!isLeaf()){
			for(int i=0; i<getChildCount(); i++){
				vals =getChild(i).getColumnVector(vals);
			}
		}
		// This node's column is added after its children's columns. Duplicates are kept, so the
		// vector is never empty.
		vals.addElement(new Integer(col));
		return vals;
	}
}
