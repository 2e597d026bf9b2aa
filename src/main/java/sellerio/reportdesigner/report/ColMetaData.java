/*
 * Describes one result column as a name and SQL type, writes and reads that pair, and builds
 * Vectors of such descriptions from ColData arrays, XML field lists, data files and database
 * queries. The data-file and query paths go to the server message classes when
 * ServerMessage.useServer is set. Otherwise they open the source locally, read only its column
 * metadata and close it. When transposition is asked for, transposeVector then swaps the flagged
 * columns for a ColumnLabel and Value pair.
 */
package sellerio.reportdesigner.report;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.util.internal.Coder;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.XMLFieldInfo;
import sellerio.reportdesigner.report.message.ReadDBqueryMeta;
import sellerio.reportdesigner.report.message.ReadDataFileMeta;
import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.StreamResultSet;
import sellerio.reportdesigner.util.internal.TransposeRS;

public class ColMetaData {
	String columnName;
	int sqlType;

	public ColMetaData(String columnName, int sqlType) {
		this.columnName = columnName;
		this.sqlType = sqlType;
	}

	public String getColumnName() {
		return columnName;
	}

	public int getSqlType() {
		return sqlType;
	}

	/**
	 * The name passes through Coder before writing and the type follows as an int; read must
	 * consume them in that order.
	 */
	public void write(DataOutputStream ds) throws IOException {
		sellerio.common.util.internal.IOUtil.writeString(ds, Coder.encode(columnName));
		ds.writeInt(sqlType);
	}

	public static ColMetaData read(DataInputStream ds, int version) throws IOException {

		// The stream version goes to Coder.decode together with the stored name.
		String colName = Coder.decode(sellerio.common.util.internal.IOUtil.readString(ds, true), version);
		int sqlType = ds.readInt();

		return new ColMetaData(colName, sqlType);
	}

	public static Vector getVector(ColData[] dataSet) {
		Vector list = new Vector();
		// The last entry is left out, matching ColDataResultSet, whose getColumnCount also stops
		// one short.
		int ncols = dataSet.length - 1;

		for (int i = 0; i < ncols; ++i) {
			list.addElement(new ColMetaData(dataSet[i].getName(), dataSet[i].getOriginalDataType()));
		}

		return list;
	}

	public static Vector getVector(XMLFieldInfo[] xmlFieldInfoList) {
		Vector list = new Vector();
		int ncols = xmlFieldInfoList.length - 1;

		for (int i = 0; i < ncols; ++i) {
			list.addElement(new ColMetaData(xmlFieldInfoList[i].getAlias(), getDataType(xmlFieldInfoList[i])));
		}

		return list;
	}
	// XML type 1 is an element, 2 an attribute
	private static int getDataType(XMLFieldInfo fieldInfo) {
		if (fieldInfo.getXMLType() == 1 ) {
			return sellerio.common.util.internal.DataType.findType(fieldInfo.getElementDataType());
		}
		else if (fieldInfo.getXMLType() == 2 ) {
			return sellerio.common.util.internal.DataType.findType(fieldInfo.getAttributeDataType());
		}
		// Any other XML type gives -1.
		return -1;
	}

	public static Vector getVector(String dataFileName) {
		return EJBAccess.getColMetaData( dataFileName );
	}

	public static Vector getVector(String dataFileName, boolean isTransposed, boolean[] transposeColumns) throws Exception { 
		// Chains through the four-argument overload with fileType 2, which in turn passes a null
		// parameter set to the five-argument version.
		return getVector( dataFileName, isTransposed, transposeColumns, 2 );
	}
	
	public static Vector getVector(String dataFileName, boolean isTransposed, boolean[] transposeColumns, int fileType) throws Exception { 
		return getVector( dataFileName, isTransposed, transposeColumns, fileType, null );
	}
	private static Vector makeFromLocalDataFile(String dataFileName, boolean isTransposed, boolean[] transposeColumns, int fileType) throws Exception {
		ReadDataFile rdf = new ReadDataFile();
		// The stream is opened for every file type, even when the XML or class branch builds its
		// own result set, and the finally block closes it in each case.
		DataInputStream ds = rdf.getInputStream( dataFileName );
		try {

		IResultSet rs;
		// An XML file name or fileType 4 selects the XML reader, fileType 6 the class result set,
		// and anything else is read from the stream.
		if( sellerio.common.util.internal.IOUtil.isXMLFormat(dataFileName) || fileType == 4 )
			rs = new ReadDataFile().createXMLResultSet(dataFileName);
		else if( fileType == 6 )
			rs = new ReadDataFile().getClassResultSet( dataFileName );
		else
			rs = new StreamResultSet( ds );
		
		IRSMetaData rsMetaData = rs.getMetaData();

		Vector list = new Vector();
		int ncols = rsMetaData.getColumnCount();

		// Metadata columns are 1-based.
		for (int i = 1; i <= ncols; ++i) {
			list.addElement(new ColMetaData(rsMetaData.getColumnName(i), rsMetaData.getColumnType(i)));
		}

		rs.close();
		if (isTransposed) {
			return transposeVector(list, transposeColumns);
		}
		return list;
		} finally {
			if( ds != null ) ds.close();
		}
	}

	public static Vector getVector(Vector params, DBInfoBasic dbInfo, boolean isTransposed, boolean[] transposeColumns) throws Exception {
		if( ServerMessage.useServer ) {
		   return ReadDBqueryMeta.getMeta( params, dbInfo, isTransposed, transposeColumns );
		}
		return makeFromLocalDB( params, dbInfo,isTransposed, transposeColumns ); 	  
    }



	public static Vector makeFromLocalDB(Vector params, DBInfoBasic dbInfo, boolean isTrasposed, boolean[] transposeColumns) throws Exception {
        Vector list = new Vector();
		// Loads the driver class by name so DriverManager can find it before getConnection is
		// called.
		Class.forName( dbInfo.getDriverName() );
		Connection   con   = null;
		Statement    stmt  = null;
		PreparedStatement    pstmt  = null;
		CallableStatement    cstmt  = null;
		ResultSet    rs    = null;
		String query = dbInfo.getQuery();

		// When params carry parameters, convertToJDBCquery rewrites the query text before it is
		// prepared, and the values are then bound to the callable or prepared statement. Plain
		// statements never receive parameters.
		boolean useQuerySetParam = ( QueryFileInfo.hasParameter( params ) ) ;
		con  = DriverManager.getConnection( dbInfo.getURLString(), dbInfo.getUserID(), dbInfo.getPassword() );
		try {
        if( QueryParser.isCallableStmt( query ) ) {
			if( useQuerySetParam )
				query = findInParam( params ).convertToJDBCquery( query );
			cstmt = con.prepareCall( query );
			// stmt holds whichever statement was created so that the finally block closes it;
			// closing a JDBC statement also closes its result set.
			stmt = cstmt;
			if( useQuerySetParam ) 
				findInParam( params ).setStmtValue( cstmt );
			rs = cstmt.executeQuery();
		}
        else if(  QueryParser.isPreparedStmt( query ) ) {
			if( useQuerySetParam )
				query = findInParam( params ).convertToJDBCquery( query );
		    pstmt = con.prepareStatement( query );
			stmt = pstmt;
			
			if( useQuerySetParam )  
				findInParam( params ).setStmtValue( pstmt );
			rs = pstmt.executeQuery();	
        }
		else {
			stmt = con.createStatement();
			rs  = stmt.executeQuery( query );
		}

		// Only metadata is read; no rows are fetched.
		ResultSetMetaData rsMetaData = rs.getMetaData();
		int ncols = rsMetaData.getColumnCount();

		for( int i = 1; i <= ncols; i++ ) {
            int resultSetColumnType = rsMetaData.getColumnType( i );
		    String resultSetColumnName = rsMetaData.getColumnName( i );
			list.addElement( new ColMetaData(resultSetColumnName, resultSetColumnType ) );
		}
		} finally {
			// The nested finally closes the connection even if closing the statement throws. The
			// connection is opened before the try, so a failed connect leaves nothing to close.
			try {
				if( stmt != null ) stmt.close();
			} finally {
				con.close();
			}
		}
		if (isTrasposed ) {
			return transposeVector( list, transposeColumns );
		}
		return list;
	}


	/**
	 * Returns the first QueryInParamSet in params, or null if there is none.
	 */
	private static QueryInParamSet findInParam( Vector params ) {
		for( int i = 0; i < params.size(); i++ ) {
			Object param = params.elementAt( i );
			if( param instanceof QueryInParamSet ) {
				return (QueryInParamSet) param;
		    }
		}
		return null;
   }

	/**
	 * Unflagged columns keep their order. All flagged columns must share one SQL type and are
	 * replaced by a VARCHAR ColumnLabel and a Value column of that type. For Region VARCHAR, Q1
	 * INTEGER and Q2 INTEGER with flags false, true, true, the result is Region, ColumnLabel,
	 * Value INTEGER. A DATE in place of Q2 throws.
	 */
	static Vector transposeVector(Vector metaData, boolean[] transposeColumns) throws IllegalArgumentException {
		// Without caller flags, default flags are built for this column count.
		if (transposeColumns == null) {
			transposeColumns = TransposeRS.getDefaultTransposeColumn(metaData.size());
		}
		Vector tempMetaData = new Vector();
		// -5 marks that no transposed column type has been seen yet
		int typeToTranspose = -5;

		for (int i = 0; i < metaData.size(); ++i) {

			if (!transposeColumns[i]) {
				tempMetaData.addElement(metaData.elementAt(i));
			} else {
				if (typeToTranspose == -5) {
					typeToTranspose = ((ColMetaData) metaData.elementAt(i)).getSqlType();
				} else if (((ColMetaData) metaData.elementAt(i)).getSqlType() != typeToTranspose) {
					throw new IllegalArgumentException("Cannot transpose data");
				}
			}
		}
		// If no column was flagged, Value keeps the -5 type.
		tempMetaData.addElement(new ColMetaData("ColumnLabel", Types.VARCHAR));
		tempMetaData.addElement(new ColMetaData("Value", typeToTranspose));

		return tempMetaData;
	}

	public static Vector getVector(String dataFileName, boolean isTransposed, boolean[] transposeColumns, int fileType, QueryInParamSet param) throws Exception { 
		// Routes to the server message class when useServer is set, else to the local reader with
		// the same arguments.
		if( ServerMessage.useServer ) 
			return ReadDataFileMeta.getMeta( dataFileName, isTransposed, transposeColumns, fileType, param );
		else 
			return makeFromLocalDataFile(dataFileName, isTransposed, transposeColumns, fileType, param ); 
	}
	public static Vector makeFromLocalDataFile(String dataFileName, boolean isTransposed, boolean[] transposeColumns, int fileType, QueryInParamSet param) throws Exception {
		// A null parameter set falls back to the four-argument reader. Otherwise the file is
		// always read through DataFileInput.getClassResultSet, and fileType is not consulted.
		if( param == null ) 
			return makeFromLocalDataFile( dataFileName, isTransposed, transposeColumns, fileType );
		IResultSet rs = DataFileInput.getClassResultSet( dataFileName, param );
		IRSMetaData rsMetaData = rs.getMetaData();
		Vector list = new Vector();
		int ncols = rsMetaData.getColumnCount();
		for (int i = 1; i <= ncols; ++i) {
			list.addElement(new ColMetaData(rsMetaData.getColumnName(i), rsMetaData.getColumnType(i)));
		}
		rs.close();
		if (isTransposed) {
			return transposeVector(list, transposeColumns);
		}
		return list;
	}
}
