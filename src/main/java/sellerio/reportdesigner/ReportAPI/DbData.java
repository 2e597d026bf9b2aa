package sellerio.reportdesigner.ReportAPI;

import sellerio.common.util.internal.DataType;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.IOUtil2;
import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

/**
 * The class is used to represent the result returned by a query.  A query is
 * originated to retrieve data and is always a String.  But the result of a query
 * is obtained by application from the client.  For example.
 *
 * DbData dbdata = new DbData(dataType, fieldName,records);
 *
 * Now dbdata represents a result of the query.  The application save it and
 * generates reports later.
 *
 * The same query may also generate different dbdata object in runtime.  For example
 * for a query "where user = <user id>", it may first be called with "alice" and then
 * "bob" .etc.
 */
public class DbData implements IResultSet
{
	/**
	 * One column per field, then a "Count" column of row numbers. rs is a single cursor over these
	 * same columns, shared by next, getObject and the other result-set calls.
	 */
	ColData[] colData = null;
	IResultSet rs;

	/**
	 * For subclass only
	 */
	protected DbData()
	{
	}

	/**
	 * Constructor.  It constructs DbData with the given query result, which
	 * was a two dimension String array.
	 * @param dataType String[] to define the data type of each field.  The index
	 * is the same of the index of fieldName array.
	 * @param fieldName String[] to describe the name of each field
	 * @param records String[][] records in the query result
	 * @exception IllegalArgumentException
	 */
	public DbData( String[] dataType, String[] fieldName, String[][] records ) throws IllegalArgumentException
	{
		init ( dataType, fieldName, records );
	}

	protected void init( String[] dataType, String[] fieldName, String[][] records ) throws IllegalArgumentException
	{
		if ( dataType == null
			|| fieldName == null
			|| records == null ) {
				throw new IllegalArgumentException( "[DbData] Invalid null input");
		}

		int maxRow = records.length;
		// The column count comes from dataType. fieldName and every record must have that same
		// length.
		int maxCol = dataType.length;
		if ( fieldName.length != maxCol) {
			throw new IllegalArgumentException( "[DbData] Length of dataType must equal to length of fieldName");
		}

		for ( int i=0; i<maxRow; i++)
		{
			if ( records[i].length != maxCol)
				throw new IllegalArgumentException( "[DbData] Length of record in position "
									+ i + " must equal to " + maxCol);
		}

		colData = new ColData[ maxCol +1 ];

		int i=0,j=0;
		for ( ; i < maxCol; i++)
			colData[i] = new ColData( fieldName[i], DataType.findType( dataType[i]));

		// On a value that does not parse, i and j still hold the failing record and field for the
		// message.
		try {
			for ( i=0; i < maxRow; i++)
			{
				for ( j=0; j < maxCol; j++)
					colData[j].add( DataType.
						createObject( records[i][j], colData[j].getDataType()));
			}
		} catch ( NumberFormatException e) {
			throw new IllegalArgumentException(
				 "Data type and value don't match in record " + i + " field " + j );
		}

		// Row numbers start at 0: three records give 0,1,2. An empty records array gives an empty
		// Count column.
		colData[maxCol] = new ColData( "Count", 4);
		for ( i=0; i < maxRow; i++)
			colData[maxCol].add ( new Integer ( i ));

		// Built only after all columns are filled, so the result set sees complete data.
		rs = ColData.getResultSet ( colData );
	}

	/**
	 * Constructor.  It constructs DbData with the given query result, which
	 * was a two dimension Object array.
	 * @param fieldName String[] to describe the name of each field
	 * @param records Object[][] records in the query result
	 * @exception IllegalArgumentException
	 */
	public DbData( String[] fieldName, Object[][] records ) throws IllegalArgumentException
	{
		// Check for null input
		if ( fieldName == null || records == null) {
				throw new IllegalArgumentException( "[DbData] Invalid null input");
		}

		int maxRow = records.length;
		// Unlike the String[][] constructor, zero records are rejected here.
		if ( maxRow == 0)
			throw new IllegalArgumentException( "[DbData] No record input");

		int maxCol = fieldName.length;

		int i=0,j=0;
		// get field type
		int[] types = new int[maxCol];
		// Each column's type comes from its first non-null value. A column that is null in every
		// row keeps type 0.
		for ( i= 0; i <maxCol; ++i)
		{
			for ( j=0; j < maxRow; ++j)
			{
				if ( i < records[j].length && records[j][i] != null)
				{
					types[i] = DataType.findType( records[j][i]);
					break;
				}
			}
		}

		// Check for same data type
		for ( i=0; i < maxRow; ++i)
		{
			if ( records[i].length != maxCol)
				throw new IllegalArgumentException( "[DbData] Length of record in position "
									+ i + " must equal to " + maxCol);
			for ( j=0; j < maxCol; ++j)
			{
								// Check for same object type
				if ( records[i][j] != null && DataType.findType(records[i][j]) != types[j])
					throw new IllegalArgumentException( "[DbData] mismatch Object type, record "
						+ i + " field " + j + " and record " + 0 + " field " + j);
			}
		}

		colData = new ColData[ maxCol +1 ];
		for ( i=0; i < maxCol; ++i)
		{
			colData[i] = new ColData( fieldName[i], types[i]);
		}

		try {
			for ( i=0; i < maxRow; ++i)
			{
				for ( j=0; j < maxCol; ++j)
					colData[j].add( records[i][j]);
			}
		} catch ( NumberFormatException e) {
			throw new IllegalArgumentException(
				 "Data type and value don't match in record " + i + " field " + j );
		}

		colData[maxCol] = new ColData( "Count", 4);
		for ( i=0; i < maxRow; ++i)
			colData[maxCol].add ( new Integer ( i ));

		rs = ColData.getResultSet ( colData );

	}


	DbData(ColData [] colData)
	{
		this.colData = colData;
		rs = ColData.getResultSet ( colData );
	}

	/**
	 * Constructs DbData from the data read from the given file.
	 * @param file
	 * @exception IllegalArgumentException
	 */
	public DbData(String file) throws IllegalArgumentException
	{
		try
		{
			colData = IOUtil2.getColData( file);
		}
		catch ( Exception e)
		{
			throw new IllegalArgumentException( e.getMessage());
		}
		rs = ColData.getResultSet ( colData );
	}

	public ColData[] getColData()
	{
		return this.colData;
	}

	/**
	 * Returns the field names
	 */
	public String[] getFieldName()
	{
		// The trailing Count column is not included.
		String[] name = new String[ colData.length - 1];
		for ( int i=0; i<colData.length -1; i++)
			name[i] = colData[i].getName();
		return name;
	}

	/**
	 * Returns the original data type of each field
	 */
	public int[] getFieldType()
	{
		int[] fldType = new int[ colData.length - 1];
		for ( int i=0; i<colData.length - 1; i++)
			fldType[i] = colData[i].getOriginalDataType();
		return fldType;
	}

	/**
	 * Returns the records as rows of field values
	 */
	public Object[][] getData()
	{
		// The row count comes from column 0; the Count column is not included.
		Object[][] obj = new Object[ colData[0].getSize() ][ colData.length - 1];
		for ( int i=0; i<obj.length; i++)
		{
			for ( int j=0; j<obj[i].length; j++)
			{
				obj[i][j] = colData[j].getVec().elementAt(i);
			}
		}
		return obj;
	}

	public final boolean next() throws Exception
	{
		return rs.next();
	}

	public final void close() throws Exception
	{
		rs.close();
	}

	public final IRSMetaData getMetaData() throws Exception
	{
		return rs.getMetaData();
	}

	public final  Object getObject(int i) throws Exception
	{
		return rs.getObject(i);
	}

}
