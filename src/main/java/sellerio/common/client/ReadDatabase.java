package sellerio.common.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.network.IConnection;
import sellerio.common.util.IDatabaseInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;

/**
 * Asks the server about a database.
 */
public class ReadDatabase
{
	IDatabaseInfo db;

	public ReadDatabase(IDatabaseInfo db) {
		this.db = db;
	}

	/**
	 * Request: QBPRODUCTNAME_SLAVE, the database. Reply: the product name in upper case.
	 */
	public String getProductName() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
		DataOutputStream dos = new DataOutputStream(bos);
		dos.writeShort(ServerMessage.QBPRODUCTNAME_SLAVE);
		new DBInfoBasic(db).write(dos);
		IConnection conn = ServerMessage.createConnection();
		try {
			return IOUtil.readString(exchange(conn, bos.toByteArray()), true);
		} finally {
			conn.close();
		}
	}

	/**
	 * Sends the request and reads the status of the reply; returns the rest of the reply, or
	 * throws the server's message when the status is not SUCCESS.
	 */
	static DataInputStream exchange(IConnection conn, byte[] msg) throws Exception {
		conn.setContentLength(msg.length);
		conn.getOutputStream().write(msg);
		conn.getOutputStream().flush();
		DataInputStream dis = new DataInputStream(conn.getInputStream());
		int errorNo = dis.readInt();
		if (errorNo != ServerMessage.SUCCESS)
			throw new IOException(IOUtil.getErrorString(errorNo)+IOUtil.readString(dis, true));
		return dis;
	}
}
