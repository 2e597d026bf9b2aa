/*
 * A single row of values read by column index; any read may throw.
 */
package sellerio.reportdesigner.util;

public interface IRow{
	public Object getObject(int index) throws Exception;
}
