package sellerio.common.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import sellerio.common.network.IConnection;
import sellerio.common.util.IDatabaseInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;

/**
 * Gets the distinct values of a column from the server.
 */
public class ReadDBdistinct
{
	/**
	 * Request: DBDISTINCT_SLAVE, the database, table, column. Reply: an int count, then each
	 * value as a string of DataType.write(Object).
	 */
	public static Vector getDistinct(IDatabaseInfo db, String table, String column) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(ServerMessage.DBDISTINCT_SLAVE);
		new DBInfoBasic(db).write(dos);
		IOUtil.writeString(dos, table);
		IOUtil.writeString(dos, column);
		IConnection conn = ServerMessage.createConnection();
		try {
			DataInputStream dis = ReadDatabase.exchange(conn, bos.toByteArray());
			Vector values = new Vector();
			for (int i = dis.readInt(); i > 0; i--)
				values.addElement(DataType.read(IOUtil.readString(dis, true)));
			return values;
		} finally {
			conn.close();
		}
	}
}
