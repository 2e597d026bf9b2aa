package sellerio.reportdesigner.queryproc.filter;

/**
<p>
This is an <code>IFilter</code> used to compare two values for <b>equality</b>.
<code>EqFilter</code> reads two values -- one is a defined value and the other is read from a column of the  <code>IResultSet</code>. 
It applies the <b>equal to</b> condition to check if the two values are equal.
It returns <code>true</code> if the values match and <code>false</code> otherwise. 

 <blockquote><pre>
public class EqFilter implements IFilter{			
	public EqFilter(int colIndex, Object filterValue)
	public int getColumnIndex() 
	public boolean pass(Object data){
		return filterValue.equals(data);	
	}
}
</pre></blockquote>

The above code defines an equality condition filter called <code>EqFilter</code>, which implements a <code>pass(Object)</code> method.
On passing the value to filter,
it returns <code>true</code> if the  value matches with <code>filterValue</code>, and <code>false</code> otherwise.
 </p>
*/
public class EqFilter implements IFilter {
	 private Object value;
	 private int col;
	 	 
	public EqFilter(int col, Object value) {
	  this.col = col;
	  this.value = value;	  
	  // The check runs after the fields are set, but the throw means no instance with a null value
	  // is ever returned. pass depends on this.
	  if(value == null){
	  	throw new IllegalArgumentException("Value is null");
	  }
	}

	public final Object getValue() {
		return value;
	} 
	
	public final int getColumnIndex(){
		return col;
	}

	public final boolean pass(Object data){
		// A null column value gives false rather than an exception. Matching follows equals, so an
		// Integer 1 does not match a Long 1.
		return value.equals(data);
	}
	
}
