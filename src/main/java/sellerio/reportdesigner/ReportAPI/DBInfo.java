/*
 * Holds database connection settings and a query on top of DBInfoBasic, and turns them into column
 * data for reports. Most instance methods only forward to DBInfoBasic. fetchData retrieves columns
 * through DBAccess.RetrieveResult and wraps them in DbData. The static getColData overloads accept
 * any IDatabaseInfo, wrapping implementations that are not DBInfoBasic in a DBInfo first.
 * getDatabaseConnection is a standalone JDBC helper that loads the driver and opens a connection.
 */
package sellerio.reportdesigner.ReportAPI;

import java.applet.Applet;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.DBAccess;
import sellerio.reportdesigner.util.IDatabaseInfo;

public class DBInfo extends  DBInfoBasic implements IDatabaseInfo
{
	public DBInfo( String driverName, String URLString, String userID, String password, String query, Applet applet )
	{
		// The superclass takes the URL before the driver name, the reverse of this constructor's
		// parameter order.
		super( URLString, driverName, userID, password, query, applet );
	}

	public DBInfo( String driverName, String URLString, String userID, String password, String query)
	{
		super( URLString, driverName, userID, password, query );
	}

	public DBInfo( sellerio.common.util.IDatabaseInfo dbInfo )
	{
		super( dbInfo );
	}

	public DBInfo( Connection conn, String query, Applet applet )
	{
		super( conn, query, applet );
	}
	public DBInfo( Connection conn, String query )
	{
		super( conn, query );
	}

	/**
	 * These accessors add nothing and forward straight to DBInfoBasic.
	 */
	public String getURLString()
	{
		 return super.getURLString();
	}

	public String getDriverName()
	{
		 return super.getDriverName();
	}

	public String getUserID()
	{
		 return super.getUserID();
	}

	public String getPassword()
	{
		 return super.getPassword();
	}

	public String getQuery()
	{
		return super.getQuery();
	}

	public Connection getConnection()
	{
		return super.getConnection();
	}

	public void setURLString(String URLString)
	{
		super.setURLString( URLString );
	}

	public void setDriverName(String driverName)
	{
		super.setDriverName( driverName );
	}

	public void setUserID(String userID)
	{
		super.setUserID( userID );
	}

	public void setPassword(String password)
	{
		super.setPassword( password );
	}

	public void setQuery(String query)
	{
		super.setQuery( query );
	}

	/**
	 * Callers must check for null: a driver-loading failure throws, but a failure to connect is
	 * only printed and returns null.
	 */
	public static Connection getDatabaseConnection( String driverName,
			String URLString, String userID, String password ) throws SQLException
	{
		Connection con = null;
		try
		{
			Class.forName( driverName );
		}
		catch ( Exception e )
		{
			// The driver name is appended directly after the text with no separator.
			throw new SQLException( "Driver class not found" + driverName);
		}

		try
		{
			con = DriverManager.getConnection( URLString, userID, password );

		}catch(Exception e)
		{
			System.out.println("Error establishing database connection: "+e.getMessage());

		}

		return con;
	}

	public void setConnection(Connection conn)
	{
		super.setConnection( conn );
	}

	public boolean establishConnection() throws SQLException
	{
		return super.establishConnection();
	}

	public void closeConnection()
	{
		super.closeConnection();
	}

	public DbData fetchData() throws ClassNotFoundException, SQLException
	{
		// Retrieves without generating unique column names and with no per-column flags.
		return new DbData( getColData( false, null ));
	}

	/**
	 * Any retrieval exception is rethrown as SQLException carrying only its message, so the
	 * original stack trace is lost.
	 */
	ColData[] getColData(boolean genUniqueName, boolean[] genUniqueNames) throws SQLException
	{
		try
		{
			return DBAccess.RetrieveResult ( null, (DBInfoBasic)this, true, genUniqueName, genUniqueNames,
												null, null, false);
		}
		catch ( Exception e )
		{
			throw new SQLException( e.getMessage());
		}
	}

	public static ColData []getColData(
		sellerio.common.util.IDatabaseInfo dbInfo, boolean genUniqueName, boolean[] genUniqueNames,
		int startRow, int maxRows ) throws Exception
	{
		// This overload always passes false for the new parameter-query format flag.
		return getColData ( dbInfo, genUniqueName, genUniqueNames, startRow, maxRows,false);
	}

	public static ColData []getColData(
		sellerio.common.util.IDatabaseInfo dbInfo, boolean genUniqueName, boolean[] genUniqueNames,
		int startRow, int maxRows, boolean toLookInNewParamQueryFormat) throws Exception
	{
		// DBInfoBasic instances are passed as they are; any other implementation goes through the
		// DBInfo(IDatabaseInfo) constructor.
		if ( dbInfo instanceof DBInfoBasic )
			return DBAccess.RetrieveResult ( null, (DBInfoBasic)dbInfo, true,
							genUniqueName, genUniqueNames, null, null, startRow,maxRows,toLookInNewParamQueryFormat);

		// wrap any other database info implementation
		return DBAccess.RetrieveResult ( null, new DBInfo(dbInfo), true,
							genUniqueName, genUniqueNames, null, null, startRow,maxRows,
							toLookInNewParamQueryFormat);
	}
}
