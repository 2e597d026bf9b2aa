package sellerio.common.util.internal;

import java.applet.Applet;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.IDatabaseInfo;

/**
 * JDBC settings and a query, with an optional open Connection. A connection handed in or
 * established here stays open after use until closeConnection; one opened per request is closed
 * by the caller.
 */
public class DBInfoBasic implements IDatabaseInfo {
	public static final String XMLTAG = "DATABASE";
	private static final String[] TAGS = {"URL", "DRIVER", "USERID", "PASSWORD", "QUERY"};

	String url, driver, userID, password, query;
	Connection connection;

	public DBInfoBasic(String url, String driver, String userID, String password, String query) {
		this.url = url;
		this.driver = driver;
		this.userID = userID;
		this.password = password;
		this.query = query;
	}

	/**
	 * The applet is accepted for callers that run in one; the settings are kept as given.
	 */
	public DBInfoBasic(String url, String driver, String userID, String password, String query, Applet applet) {
		this(url, driver, userID, password, query);
	}

	public DBInfoBasic(Connection connection, String query) {
		this.connection = connection;
		this.query = query;
	}

	public DBInfoBasic(Connection connection, String query, Applet applet) {
		this(connection, query);
	}

	/**
	 * Copies the settings, the query and the connection of any IDatabaseInfo.
	 */
	public DBInfoBasic(IDatabaseInfo info) {
		this(info.getURLString(), info.getDriverName(), info.getUserID(), info.getPassword(), info.getQuery());
		this.connection = info.getConnection();
	}

	public String getURLString() {
		return url;
	}

	public String getDriverName() {
		return driver;
	}

	public String getUserID() {
		return userID;
	}

	public String getPassword() {
		return password;
	}

	public String getQuery() {
		return query;
	}

	public Connection getConnection() {
		return connection;
	}

	public void setURLString(String url) {
		this.url = url;
	}

	public void setDriverName(String driver) {
		this.driver = driver;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Opens a connection with the settings and keeps it, unless one is already held.
	 */
	public boolean establishConnection() throws SQLException {
		if (connection == null)
			connection = connect();
		return connection != null;
	}

	public void closeConnection() {
		try {
			if (connection != null)
				connection.close();
		} catch (SQLException e) {
		}
		connection = null;
	}

	/**
	 * The held connection, or a new one from the settings.
	 */
	public Connection openConnection() throws SQLException {
		return connection != null ? connection : connect();
	}

	/**
	 * A connection from openConnection may be closed only when it was not held here.
	 */
	public boolean isCloseConnectionEnabled() {
		return connection == null;
	}

	private Connection connect() throws SQLException {
		try {
			if (driver != null && driver.length() > 0)
				Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new SQLException("Driver class not found: " + driver);
		}
		return DriverManager.getConnection(url, userID, password);
	}

	private String[] values() {
		return new String[] {url, driver, userID, password, query};
	}

	private static void writeEncoded(DataOutput out, String s) throws IOException {
		out.write(s.getBytes(ServerMessage.xmlEncoding));
	}

	/**
	 * The five settings as null-safe strings; the connection is not written.
	 */
	public void write(DataOutput out) throws IOException {
		String[] v = values();
		for (int i = 0; i < v.length; i++)
			IOUtil.writeStr(out, v[i]);
	}

	public static DBInfoBasic read(DataInput in, int version) throws IOException {
		return new DBInfoBasic(IOUtil.readStr(in), IOUtil.readStr(in), IOUtil.readStr(in),
				IOUtil.readStr(in), IOUtil.readStr(in));
	}

	/**
	 * Writes a DATABASE element with one CDATA child per setting that is not null.
	 */
	public void writeXML(DataOutput out) throws IOException {
		String[] v = values();
		out.writeBytes("<" + XMLTAG + ">\n");
		for (int i = 0; i < v.length; i++)
			if (v[i] != null)
				writeEncoded(out, "<" + TAGS[i] + ">" + XMLUtil.encodeCDATA(v[i]) + "</" + TAGS[i] + ">\n");
		out.writeBytes("</" + XMLTAG + ">\n");
	}

	/**
	 * Reads the DATABASE element written by writeXML; returns null for any other element. A
	 * missing child leaves its setting null.
	 */
	public static DBInfoBasic readXML(Node node, int version) throws Exception {
		if (!node.getNodeName().equalsIgnoreCase(XMLTAG))
			return null;
		String[] v = new String[TAGS.length];
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
			for (int j = 0; j < TAGS.length; j++)
				if (list.item(i).getNodeName().equalsIgnoreCase(TAGS[j]))
					v[j] = XMLUtil.readCDATA(list.item(i));
		return new DBInfoBasic(v[0], v[1], v[2], v[3], v[4]);
	}
}
