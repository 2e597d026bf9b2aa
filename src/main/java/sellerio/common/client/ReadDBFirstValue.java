package sellerio.common.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import sellerio.common.network.IConnection;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;

/**
 * Gets the first non-null value of a column from the server.
 */
public class ReadDBFirstValue
{
	/**
	 * Request: DBFIRSTVALUE_SLAVE, the database, table, column. Reply: a boolean (found), then
	 * the value as a string of DataType.write(Object).
	 */
	public static Object getFirstValue(DBInfoBasic db, String table, String column) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(ServerMessage.DBFIRSTVALUE_SLAVE);
		new DBInfoBasic(db).write(dos);
		IOUtil.writeString(dos, table);
		IOUtil.writeString(dos, column);
		IConnection conn = ServerMessage.createConnection();
		try {
			DataInputStream dis = ReadDatabase.exchange(conn, bos.toByteArray());
			return dis.readBoolean() ? DataType.read(IOUtil.readString(dis, true)) : null;
		} finally {
			conn.close();
		}
	}
}
