package sellerio.reportdesigner.util;

/**
 * This interface contains the information about the various parameters in a parameterized query. 
 * Only those methods that might be required by the user are mentioned here. <br><br>
 * Instances are returned by:<br>
 * 1. sellerio.reportdesigner.util.IQueryFileInfo#getInParam()<br>
 * 2. sellerio.reportdesigner.util.IParameterizedDataSource#getParameters()<br>
 *
 * @see sellerio.reportdesigner.util.IQueryParamValuesProvider 
 * @see sellerio.reportdesigner.util.IQueryFileInfo 
 */


public interface IQueryInParam extends sellerio.common.util.IQueryInParam{
	/**
     * Get the parameter name.
     * @return java.lang.String the name of the parameter.
     */
	public String getParamName();	
	/**
	 * Get the name that should be displayed to identify parameter.
	 * @return java.lang.String the name to be displayed for ParamName.
	 */
	public String getPromptName();	
	/**
	 * Set the name to be displayed to identify parameter.
	 * @param promptName java.lang.String the name to be displayed for ParamName.
	 */
	public void setPromptName(String promptName);
	/**
	 * Returns true if the parameter is parameterized directly to any column set
	 * else returns false.
	 * @return boolean
	 */
	public boolean isMapToColumn();
	/**
	 * Sets whether the parameter is parameterized directly to a column in mapping.
	 * @param mapToColumn
	 */
	public void setMapToColumn(boolean mapToColumn);	
        
	/**
	 * If MapToColumn property is true then returns the corresponding table name of the
	 * parammeter else a string/number/date.
	 * @return java.lang.String the table name of the parameter or a string/number/date.
	 */
	public String getTableName();
	/**
	 * Sets the table name of the parameter.
	 * @param tableName
	 */
	public void setTableName(String tableName);
	/**
	 * If MapToColumn property is true then returns the corresponding column name of the
	 * parammeter else a string/number/date.
	 * @return java.lang.String the column name of the parameter or a string/number/date.
	 */
	public String getColumnName();
	/**
	 * Sets the column name of the parameter.
	 * @param columnName
	 */
	public void setColumnName(String columnName);	
	
	/**
	 * Returns the JDBC Standard SQL type. 
	 * @see java.sql.Types
	 * @return int the SQL type of the parameter.
	 */
	public int getSqlType();
	/**
	 * Sets the JDBC Standard SQL type. 
	 * @see java.sql.Types
	 * @param sqlType int the SQL type of the parameter.
	 */
	public void setSqlType(int sqlType);	
	/**
	 * Returns the default value.
	 * @return java.lang.Object default value object.
	 */
	public Object getDefaultValue();
	/**
	 * Set the default value for the parameter
	 * @param defaultValue
	 */
	public void setDefaultValue(Object defaultValue);	
	
	/**
	 * return the value of the parameter
	 */
	public Object getValue();
	/**
	 * Sets the value of the parameter.
	 */
	public void setValue(Object value);	
}
