package sellerio.reportdesigner.queryproc.filter;

import java.util.Vector;

import sellerio.reportdesigner.queryproc.IQueryProc;
import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

/**
	Wraps an input resultset and returns only the rows that pass
	the filter graph. When an IQueryProc is set, the columns needed
	by the sort and by the filter are read from the input resultset
	in ascending column order before each row is tested.
*/
public class FilterResultSet implements IResultSet{


	AFilterNode filterGraph;
	IResultSet inputRS;	
	IQueryProc queryProc;
	//indexMap holds the sorted column indices read for each row
	int[] indexMap;
	

	public FilterResultSet(IResultSet input, AFilterNode fNode){
		inputRS = input;
		//A filter graph is required
		if(fNode == null)
			throw new IllegalArgumentException("Filter graph may not be null");
		filterGraph = fNode;
	}	

	public boolean next() throws Exception{
		/**
		Keep calling next on the input until a row passes the filter.
		*/
		while(inputRS.next()){
			if(queryProc != null){
				// The needed columns are read in ascending order before the filter touches the
				// row. The index map is built on the first row only.
				makeObjectBuffer();
			}
			if(filterGraph.pass(inputRS))
				return true;
		}
		// Cleared once input is exhausted, so the next use rebuilds it from the current
		// IQueryProc.
		indexMap = null;
		return false;
	}

	public void close() throws Exception{
		inputRS.close();
	}

	public IRSMetaData getMetaData() throws Exception{
		return inputRS.getMetaData();
	}
	
	public Object getObject(int index) throws Exception{
		return inputRS.getObject(index);
	}

	/**
	 * If a map has already been built, a new IQueryProc only takes effect after the input is
	 * exhausted.
	 */
	public void setIQueryProc(IQueryProc queryProc){
		this.queryProc = queryProc;
	}

	private void makeIndexMap(){
		//the column index of the sorted rs.
		int[] sortColIndex = queryProc.getSortedColIndex();
		//find out the list of columns that the filter needs
		Vector reqiredColIndex = filterGraph.getColumnVector(new Vector());
		//find the size of the above structs
		int sortCols = sortColIndex.length;
		int reqCols = reqiredColIndex.size();
		
		// Sort and filter columns may overlap, so duplicates are expected here.
		indexMap = new int[sortColIndex.length + reqiredColIndex.size()];

		//fill it up
		for(int i=0;i<sortCols ;i++)
			indexMap[i] = sortColIndex[i];
		for(int i =0; i<reqCols; i++)
			indexMap[i+sortCols] = ((Integer)reqiredColIndex.elementAt(i)).intValue();

		//sort the column indices in ascending order
		int max = indexMap.length;
		// Exchange sort into ascending order, for example {3, 1, 3} becomes {1, 3, 3}.
		for(int i=0;i<max-1;i++){
			for(int j= i+1; j<max; j++){
				int x = indexMap[i];
				int y = indexMap[j];
				if(x>y){
					indexMap[i] = y;
					indexMap[j] = x;
				}
			}
		}
	}

	//Read the needed columns once each, in ascending order
	private void makeObjectBuffer() throws Exception{
		if(indexMap == null){
			makeIndexMap();
		}
		int max = indexMap.length;
		// Never empty, because the filter graph always contributes at least the root node's
		// column.
		int myCol = indexMap[0];
		inputRS.getObject(myCol);
		for(int i=1;i<max;i++){
			int val = indexMap[i];
			// Because the map is sorted, equal neighbours are skipped, so {1, 3, 3, 5} reads
			// columns 1, 3 and 5 once each.
			if(val>myCol){
				inputRS.getObject(val);				
				myCol = val;
			}
		}
	}
	

}
