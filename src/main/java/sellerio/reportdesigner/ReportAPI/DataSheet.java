package sellerio.reportdesigner.ReportAPI;

import java.applet.Applet;
import java.io.PrintStream;

import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.DBAccess;
import sellerio.reportdesigner.report.DataFileInput;
import sellerio.reportdesigner.report.EJBAccess;
import sellerio.reportdesigner.util.IDatabaseInfo;
import sellerio.reportdesigner.util.IQueryFileInfo;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.ISpreadSheetModel;
import sellerio.reportdesigner.util.internal.TransposeRS;

/**
* This class allows data to be accessed as a two dimension spread sheet, which
* is essentially an array of rows of data.  The application can read an entire
* spread sheet (or part of it).  The application can also update, or add and
* delete records.  The spread sheet can be created from other classes like
* {@link DbData} and {@link sellerio.reportdesigner.ReportAPI.DBInfo DBInfo}.
*
*/
public class DataSheet  {

	/**
	 * One column per field plus a trailing row-index column. Every column holds one entry per row.
	 * The constructors guarantee the array is non-null and non-empty.
	 */
	private ColData[] colData = null;
	boolean doTranspose= false;
	boolean [] transposeCol;
	int dataFileType = 0;

	// the source the data was read from
	Object source = null;

	// database or query file source
	public DataSheet(Applet applet, IDatabaseInfo dbInfo)
	{
		try
		{
			ServerMessage.setApplet( applet );
			// A query-file source is wrapped in QueryFileInfo and read through its own DB access
			// parameters.
			if (dbInfo instanceof IQueryFileInfo) {
				QueryFileInfo qFileInfo = new QueryFileInfo(
					"EspressReport", 148, (IQueryFileInfo)dbInfo);
				colData = DBAccess.RetrieveResult( QueryFileInfo.getDBAccessParameter(qFileInfo), qFileInfo, true, false, null,
				null, null, false );
			} else {
				colData = DBInfo.getColData(dbInfo, false, null, 0, -1,false);
			}			
			// Null or empty data throws, and that becomes the IllegalArgumentException below.
			// source is assigned only after the data was read.
			createColDataFail();
			
			this.source = dbInfo;
		}
		catch ( Exception e)
		{
			throw new IllegalArgumentException( e.getMessage());
		}
	}

	public DataSheet (Applet applet, EJBInfo dbInfo)
	{
		try
		{
			ServerMessage.setApplet( applet );
			colData = EJBAccess.RetrieveResult ( dbInfo.getJNDIName(), dbInfo.getHomeName(),
				dbInfo.getRemoteName(), dbInfo.getSelectedMethodName(),
				dbInfo.getSelectedMethodParamVal(), dbInfo.getEnvironment());

			createColDataFail();

			this.source = dbInfo;
		}
		catch ( Exception e )
		{
			throw new IllegalArgumentException( e.getMessage());
		}
	}

	public DataSheet (Applet applet, String fileObject)
	{
		this (applet, fileObject, 0);
	}

	public DataSheet (Applet applet, String fileObject, int fileType)
	{
		try
		{
			ServerMessage.setApplet( applet );
			dataFileType = fileType;
			// fileType 3 reads as type 6 and fileType 2 as type 4; anything else reads as type 2.
			// getSourceType returns the same codes, so change both together.
			int type = 2;
			if (fileType == 3)
				type = 6;
			else if (fileType == 2)
				type = 4;

			DataFileInput dfInput = new DataFileInput ();
			colData = dfInput.readProcessedData( fileObject, false, null, null, type);
			createColDataFail();

			this.source = fileObject;
		}
		catch ( Exception e)
		{
			throw new IllegalArgumentException( e.getMessage() );
		}
	}

	public DataSheet(Applet applet, IResultSet result)
	{
		try
		{
			ServerMessage.setApplet( applet );
			if ( result instanceof DbData )
				colData = ((DbData)result).getColData();
			else
				colData = ColData.getColData(result);
			createColDataFail();

			// No source is kept for result sets and models, so getSourceType returns 0.
			this.source = null;
		}
		catch ( Exception e)
		{
			throw new IllegalArgumentException( e.getMessage());
		}
	}

	public DataSheet( Applet a, XMLFileQueryInfo xmlInfo)
	{
		try
		{
			ServerMessage.setApplet( a );

			DataFileInput df = new DataFileInput();
			colData = df.readProcessedData( xmlInfo.getFileName(), false, null, null, null,
			0, -1, xmlInfo, 7 );
			createColDataFail();

			this.source = xmlInfo;
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException( e.getMessage());
		}
	}

	public DataSheet( Applet a, ISpreadSheetModel model)
	{
		try
		{
			ServerMessage.setApplet( a );
			this.colData = ColData.getColData( model );
			createColDataFail();

			this.source = null;
		}
		catch ( Exception e)
		{
			throw new IllegalArgumentException( e.getMessage());
		}
	}

	private void createColDataFail()  throws Exception
	{
		if ( colData != null && colData.length > 0 )
			return;
		throw new Exception( "Fail to create data sheet");
	}

	/**
	 * Returns the number of rows.
	 */
	public int getRowCount()
	{
		return (this.colData[0].getVec().size());
	}

	/**
	 * Returns the number of columns.
	 */
	public int getColumnCount()
	{
		// The trailing row-index column is not counted.
		return (this.colData.length-1);
	}
    /**
     * Returns a row as in an array list
     * @param Row index
     */
	public Object[] getRow(int index)
	{
		// Only indexes at or past the row count return null. A negative index reaches
		// Vector.elementAt, which throws.
		if (index >= this.colData[0].getVec().size())
		{
			return null;
		}
		Object[] rtnValue = new Object[this.colData.length-1];
		for (int j=0;j<rtnValue.length;j++)
		{
			rtnValue[j] = this.colData[j].getVec().elementAt(index);
		}

		return rtnValue;
	}

	/**
	 * Adds a row.  If the column count does not match, it is ignored.
	 * @param Row data
	 */
	public void addRow(Object[] record)
	{
		int rowCount = this.getRowCount();
		int colCount = this.getColumnCount();
		// The record must hold exactly one value per field, not counting the index column.
		// Otherwise the call does nothing.
		if (record == null || record.length != colCount)
		{
			return;
		}
		for (int i=0;i<record.length;i++)
		{
			this.colData[i].add(record[i]);
			this.colData[i].bGenUniqueName = false;
		}
		// The new index is the last index plus one, or 0 on an empty sheet. With indexes 0,1,2 the
		// new row gets 3. After deleting the middle row (0,2), the next row still gets 3, so
		// indexes can have gaps.
		int maxCount = (rowCount==0? -1 : ((Integer)this.colData[colCount].getVec().lastElement()).intValue());
		this.colData[colCount].add(new Integer(maxCount+1));


	}

    /**
     * Deletes a row given index.  If index is out of range, it is
     * ignored.
     * @param Row index
     */
	public void deleteRow(int index)
	{
		int rowCount = this.getRowCount();
		int colCount = this.getColumnCount();
		if (index >= rowCount || rowCount == 0)
		{
			return;
		}
		// Goes up to and including the index column, so all columns stay the same length.
		for (int i=0;i<=colCount;i++)
		{
			this.colData[i].getVec().removeElementAt(index);
			this.colData[i].bGenUniqueName = false;
		}

	}

    /**
     * Updates a row given row data and index.  If index is out of range,
     * it is ignored.
     *
     * @param Row data
     * @param Row index
     */
	public void updateRow(Object[] record, int index)
	{
		if (index >= this.colData[0].getSize())
		{
			return;
		}
		int colCount = this.getColumnCount();
		if (record == null || record.length != colCount)
		{
			return;
		}
		// The row-index column is left unchanged.
		for (int i=0;i<record.length;i++)
		{
			this.colData[i].getVec().setElementAt(record[i],index);
			this.colData[i].bGenUniqueName = false;
		}
	}

   	/**
     * Prints rows
     * @param Stream to print
     * @param rowStart Start row
     * @param rowCount
     */
	public void print(PrintStream pstream, int rowStart, int rowCount)
	{
		ColData.print(pstream,this.colData,rowStart,rowCount);
	}

	// internal function
	ColData[] getColData()
	{
		return colData;
	}

	Object getSource()
	{
		return source;
	}

	int getSourceType()
	{
		if ( source == null)
			return 0;

		// Checked in this order. A query-file info is also an IDatabaseInfo, so it reports 1.
		if ( source instanceof IDatabaseInfo )
			return 1;
		else if ( source instanceof XMLFileQueryInfo )
			return 7;
		else if ( source instanceof EJBInfo )
			return 5;
		else if ( dataFileType == 3)
			return 6;
		else if ( dataFileType == 2)
			return 4;
		else
			return 2;
	}
	
	boolean isTranspose()
	{
	 	return doTranspose;
	}
	
	int[] getTransposedColumn()
	{
	  	return TransposeRS.getTransposeIndex( transposeCol );
	}
}
