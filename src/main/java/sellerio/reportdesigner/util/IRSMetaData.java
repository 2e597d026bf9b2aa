/*
 * Describes result columns: their count, and each column's name, table name and type by index.
 */
package sellerio.reportdesigner.util;

public interface IRSMetaData{
	public int getColumnCount() throws Exception;
	public String getColumnName(int index) throws Exception;
	public String getTableName(int index) throws Exception;
	public int getColumnType(int index) throws Exception;
}
