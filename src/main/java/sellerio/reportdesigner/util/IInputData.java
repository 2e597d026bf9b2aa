/*
 * Declares a report's input data: a column mapping, a source given as database info, a query file,
 * a data file, a class file or an XML file with its DTD, row access and edits by index, the whole
 * result set, and a spreadsheet model. The setters that load a source are declared to throw
 * checked exceptions.
 */
package sellerio.reportdesigner.util;

public interface IInputData {	
		
	public ColInfo[] getMapping();
	public void setMapping(ColInfo[] mapping);
	public IDatabaseInfo getDatabaseInfo();
	/**
	 * The setter takes the common-package IDatabaseInfo, while the getter returns the
	 * IDatabaseInfo of this package.
	 */
	public void setDatabaseInfo(sellerio.common.util.IDatabaseInfo dbInfo) throws Exception ;
	
	public String getQueryFilename();
	public void setQueryFilename(String queryFilename) throws Exception;
	public IQueryFileInfo readQueryFile(String queryFilename) throws Exception;
	
	public void setDataFile(String d)throws java.io.IOException;
	public String getDataFile();
	public void setClassFile(String classFile) throws java.io.IOException;
	public String getClassFile();
	
	public void setXMLFileQueryInfo(sellerio.common.util.internal.XMLFileQueryInfo xmlInfo);
	public sellerio.common.util.internal.XMLFileQueryInfo getXMLFileQueryInfo();
		
	public void setXMLFile(String XMLFile) throws java.io.IOException;
	public String getXMLFile();
	public String getDTDFile();
	
	public void addRow(IRow row);
	public void deleteRow(int row);	
	public void updateRow(int row,IRow update);
	public IRow getRow(int row);
	public int getRowCount();
	public int matchRecord(IRow updatedRow);
		
	public IResultSet getData();
	public void setData(IResultSet data) throws Exception;
	public void setData(IResultSet _data,boolean useExistingMapping) throws Exception;	
	
	public ISpreadSheetModel getSpreadSheetModel();
	public void setSpreadSheetModel(ISpreadSheetModel m);
}
