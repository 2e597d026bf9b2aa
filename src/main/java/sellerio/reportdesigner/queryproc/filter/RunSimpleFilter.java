package sellerio.reportdesigner.queryproc.filter;

import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.internal.ICompareConstants;

/**
	RunSimpleFilter builds a chain of filters joined by AND
	and applies it to a resultset.
*/
public class RunSimpleFilter implements ICompareConstants{

	SimpleFilterNode root;

	public void andCondition(IFilter filter){
		// The new condition becomes the root and the earlier chain its child, so conditions are
		// tested newest first.
		SimpleFilterNode cur = new SimpleFilterNode(filter);
		if(root != null)
			cur.setChild(root);
		root = cur;
	}

	public IResultSet run(IResultSet rs){
		// With no conditions the input resultset is returned unwrapped.
		if(root == null)
			return rs;
		return new FilterResultSet(rs, root);
	}

	public IFilter getBinaryFilter(int col, int comparator, Object filterValue){
		switch (comparator){
			// Only comparator 0 yields a filter. A null result must not reach andCondition,
			// because the node constructor reads the filter's column.
			case 0:
				return new EqFilter(col, filterValue);
		}
		//unsupported comparators give no filter
		return null;
	}



}
