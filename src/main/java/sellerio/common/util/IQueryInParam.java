package sellerio.common.util;

/**
 * One named parameter of a parameterised query.
 */
public interface IQueryInParam {
	public String getParamName();
	public String getPromptName();
	public void setPromptName(String promptName);
	/** True when the parameter stands for a table column, given by getTableName and getColumnName. */
	public boolean isMapToColumn();
	public void setMapToColumn(boolean mapToColumn);
	public String getTableName();
	public void setTableName(String tableName);
	public String getColumnName();
	public void setColumnName(String columnName);
	/** A java.sql.Types code. */
	public int getSqlType();
	public void setSqlType(int sqlType);
	public Object getDefaultValue();
	public void setDefaultValue(Object defaultValue);
	public Object getValue();
	public void setValue(Object value);
}
