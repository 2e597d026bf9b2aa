package sellerio.reportdesigner.util;

import java.sql.Connection;

/** The IDatabaseInfo interface that describes a database connection
  * inside the reportdesigner.
	*/
public interface IDatabaseInfo extends sellerio.common.util.IDatabaseInfo {
	/**
	 * Returns URL to connect to a database
	 */
    public String getURLString();
	/**
	 * Returns Name of a driver 
	 */
    public String getDriverName();
	/**
	 * Returns UserID
	 */
    public String getUserID();
	/**
	 * Returns Password
	 */
    public String getPassword();

	/** Get the Connection object 
	 * @return The Connection object.
	 */
    public Connection getConnection();
	
	/** Get the sql query string
	 * @return The sql query string
	 */
    public String getQuery();
}
