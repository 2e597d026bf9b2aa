/*
 * Wraps a JDBC ResultSet and serves as its own meta data, reading column labels, table names, SQL
 * types and scales once at construction. Column values are converted by DataType.getDefaultObject
 * on first request and cached until next moves on. A meta data failure is recorded in error and
 * errorMessage rather than thrown, and the column accessors throw it later as an SQLException.
 * Column indices are 1-based, as in JDBC.
 */
package sellerio.reportdesigner.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import sellerio.common.util.internal.DataType;

/**
 * Wraps a JDBC ResultSet as an IResultSet that is its own meta data.
 */
public class QueryResultSet implements IResultSet, IRSMetaData {
	/**
	 * To keep intermediate results from being calculated repeatedly. Initially,
	 * all objects are null.
	 */
	Object[] objectBuffer;
	/**
	 * Set only by the Statement constructors; close closes it after the result set.
	 */
	Statement stmt;
	ResultSet qrs;
	ResultSetMetaData md;
	int nColumn;
	String[] columnName;
	String[] tableName;
	int[] columnType;
	int[] columnScale;

	/**
	 * Set by initMetaData when reading meta data fails; the arrays may then be partly filled or
	 * unallocated.
	 */
	boolean error;
	String errorMessage;

	public QueryResultSet(ResultSet qrs) throws SQLException {
		initMetaData(qrs, "");
	}

	public QueryResultSet(Statement stmt) throws SQLException {
		this.stmt = stmt;
		initMetaData(stmt.getResultSet(), "");
	}

	public QueryResultSet(Statement stmt, String productName) throws SQLException {
		this.stmt = stmt;
		initMetaData(stmt.getResultSet(), productName);
	}

	public boolean next() throws SQLException {
		try {
			// Clearing the cache before advancing stops getObject returning values from the
			// previous row.
			for (int i = 0; i < nColumn; i++)
				objectBuffer[i] = null;
		} catch (Exception ee) {
			throw new SQLException(errorMessage);
		}
		return qrs.next();
	}

	public void close() throws SQLException {
		try {
			try {
				qrs.close();
			} finally {
				if (stmt != null)
					stmt.close();
			}
		} catch (Exception ee) {
			if (ee instanceof SQLException) {
				throw (SQLException) ee;
			} else {
				throw new SQLException(errorMessage);
			}
		}
	}

	public Object getObject(int columnIndex) throws SQLException {
		try {
			// A null slot means not yet read, so a column whose converted value is null is read
			// from the ResultSet again on each call; getObject(3) fills slot 2.
			if (objectBuffer[columnIndex - 1] == null) {
				Object obj = DataType.getDefaultObject(qrs, columnIndex, columnType[columnIndex - 1], columnScale[columnIndex - 1]);
				objectBuffer[columnIndex - 1] = obj;
				return obj;
			} else {
				return objectBuffer[columnIndex - 1];
			}
		} catch (Exception ee) {
			if (ee instanceof SQLException) {
				throw (SQLException) ee;
			} else {
				throw new SQLException(errorMessage);
			}
		}
	}

	public IRSMetaData getMetaData() throws SQLException {
		return this;
	}

	public int getColumnCount() throws SQLException {
		if (error)
			throw new SQLException(errorMessage);
		return nColumn;
	}

	public String getColumnName(int index) throws SQLException {

		if (error)
			throw new SQLException(errorMessage);
		return columnName[index - 1];
	}

	public String getTableName(int index) throws SQLException {
		if (error)
			throw new SQLException(errorMessage);
		return tableName[index - 1];
	}

	public int getColumnType(int index) throws SQLException {
		if (error)
			throw new SQLException(errorMessage);
		return columnType[index - 1];
	}

	private void initMetaData(ResultSet qrs, String productName) {
		this.qrs = qrs;
		try {
			md = this.qrs.getMetaData();
			nColumn = md.getColumnCount();
			objectBuffer = new Object[nColumn];
			columnName = new String[nColumn];
			tableName = new String[nColumn];
			columnType = new int[nColumn];
			columnScale = new int[nColumn];
			int columnAt = 0;
			for (int i = 1; i <= nColumn; i++) {
				columnName[i - 1] = md.getColumnLabel(i);
				// Empty by default because a driver may throw instead of returning a table name;
				// that exception is ignored.
				tableName[i - 1] = "";
				try {
					tableName[i - 1] = md.getTableName(i); // this might not be supported by all drivers.
				} catch (Exception ex) {
				}
				columnType[i - 1] = md.getColumnType(i);

				if (columnType[i - 1] == Types.OTHER && md.getColumnTypeName(i).equals("CLOB")) {
					columnType[i - 1] = Types.CLOB;
				} else if (columnType[i - 1] == Types.OTHER && md.getColumnTypeName(i).equals("BLOB")) {
					columnType[i - 1] = Types.BLOB;
				}
				// With a product name starting with oracle9i in any case, DATE columns become
				// TIMESTAMP; the one-argument constructors pass an empty name, so this never
				// applies to them.
				if (productName.toLowerCase().startsWith("oracle9i") && columnType[i - 1] == Types.DATE) {
					columnType[i - 1] = Types.TIMESTAMP;
				}
				// Unsigned integer columns are widened one step so their range fits: an unsigned
				// TINYINT holds up to 255, beyond a signed byte, and becomes SMALLINT.
				if (!md.isSigned(i)) {
					// check if it is unsigned...
					if (columnType[i - 1] == Types.TINYINT) {
						columnType[i - 1] = Types.SMALLINT;
					} else if (columnType[i - 1] == Types.SMALLINT) {
						columnType[i - 1] = Types.INTEGER;
					} else if (columnType[i - 1] == Types.INTEGER) {
						columnType[i - 1] = Types.BIGINT;
					}
				}
				// Scale is read only for NUMERIC and DECIMAL; other columns keep 0.
				if (columnType[i - 1] == Types.NUMERIC || columnType[i - 1] == Types.DECIMAL) {
					columnScale[i - 1] = md.getScale(i);
				}
			}
		} catch (Exception ee) {
			error = true;
			errorMessage = ee.toString();
		}
	}

}
