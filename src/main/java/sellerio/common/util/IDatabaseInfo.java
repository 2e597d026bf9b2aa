package sellerio.common.util;

import java.sql.Connection;

/**
 * Where a report's database data comes from: the JDBC settings and the query.
 */
public interface IDatabaseInfo {
	public String getURLString();
	public String getDriverName();
	public String getUserID();
	public String getPassword();
	/** An open connection to use, or null to connect with the settings above. */
	public Connection getConnection();
	public String getQuery();
}
