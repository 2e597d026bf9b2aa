package sellerio.reportdesigner.ReportAPI;

import java.util.Collection;
import java.util.Iterator;

import sellerio.reportdesigner.report.ColData;

/**
* This class define the query result in collection classes rather than
* arrays.  Any collection for query result can be easily obtained by 
* this class.
*
*/
public class DbDataCollection extends DbData
{
	/**
	 * Copies the collections, in iteration order, into the arrays that init validates. Every
	 * element must be a String, or the cast throws ClassCastException.
	 */
	public DbDataCollection( Collection dataType, Collection fieldName, 
		Collection records)
	{
	    // create the parameters from the Collections
	    String[] dt = new String[dataType.size()];
	    int i = 0,j=0;
	    for ( Iterator it = dataType.iterator(); it.hasNext();)
	    {
	        dt[i++] = (String)it.next();
	    }
	    String[] fn = new String[fieldName.size()];
	    i = 0;
	    for ( Iterator it = fieldName.iterator(); it.hasNext();)
	        	fn[i++] = (String)it.next();
	    
	    int rows = records.size();
	    int cols=0;
	    Iterator it = records.iterator();
	    if ( it.hasNext()) {
	        Collection c = (Collection)it.next();
	        cols = c.size();
	    }
	    // Every row array gets the first row's size. A shorter later row leaves null entries; a
	    // longer one throws ArrayIndexOutOfBoundsException before init runs.
	    String [][] rd = new String[rows][cols];
	    it = records.iterator();
	    i=0;
	    while ( it.hasNext())
	    {
	        Collection row = (Collection)it.next();
	        j = 0;
	        for ( Iterator it1 = row.iterator(); it1.hasNext();)
	        {
	            String trec = (String)it1.next();
	            rd[i][j++] = trec;
	        }
	       i++; 
	    }
	    
		init(dt,fn,rd);
	}

	/**
	 * The ColData objects are used as given, in collection order. No Count column is added here.
	 */
	public DbDataCollection( Collection colDataCollection)
	{
		colData = (ColData[])colDataCollection.toArray(new ColData[0]);	
		rs = ColData.getResultSet ( colData );
	}
}
