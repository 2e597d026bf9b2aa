package sellerio.common.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import sellerio.common.network.IConnection;
import sellerio.common.util.internal.DBInfoBasic;

/**
 * Gets the SQL types of the parameters of a query from the server.
 */
public class ReadDBparamType
{
	/**
	 * Request: DBPARAMTYPE_SLAVE, the database. Reply: an int count, then each type as an int.
	 */
	public static Vector getType(DBInfoBasic db) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(ServerMessage.DBPARAMTYPE_SLAVE);
		new DBInfoBasic(db).write(dos);
		IConnection conn = ServerMessage.createConnection();
		try {
			DataInputStream dis = ReadDatabase.exchange(conn, bos.toByteArray());
			Vector types = new Vector();
			for (int i = dis.readInt(); i > 0; i--)
				types.addElement(Integer.valueOf(dis.readInt()));
			return types;
		} finally {
			conn.close();
		}
	}
}
