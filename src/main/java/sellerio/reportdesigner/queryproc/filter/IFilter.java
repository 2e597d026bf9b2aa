package sellerio.reportdesigner.queryproc.filter;

/** 
<p>
This is an <code>IFilter</code> interface that defines two methods to be implemented. Classes that implement the <code>IFilter</code> interface are used to filter the rows of an <code>IResultSet</code>object on column values.

 <blockquote><pre>
public interface IFilter{			
	int getColumnIndex();
	boolean pass(Object data);
}
</pre></blockquote>

The example below explains how to create a filter class that implements <code>IFilter</code>.

<blockquote><pre>
public class YourClass implements IFilter{
	public boolean pass(Object data);
	public int getColumnIndex();
}
</pre></blockquote>
<p> 
</p>
*/
public interface IFilter {
	/**
	 * AFilterNode reads this once at construction, so it must stay constant.
	 */
	public int getColumnIndex();
	/**
	 * Receives the value of that column for the current row, which may be null.
	 */
	public boolean pass(Object data);
}
