package sellerio.common.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import sellerio.common.network.IConnection;
import sellerio.common.util.internal.IOUtil;

/**
 * A file that is looked up locally, or on the server while ServerMessage.useServer is set.
 * Request: FILEINFO_SLAVE, the path. Reply: int status, then a boolean (exists) and a string
 * (absolute path), or on failure a message.
 */
public class FileInfo
{
	String path;
	boolean exists;
	String absolutePath;

	public FileInfo(String path) {
		this.path = path;
	}

	/**
	 * Throws an unchecked exception when the server cannot be asked.
	 */
	public boolean exists() {
		if (!ServerMessage.useServer)
			return new File(path).exists();
		askServer();
		return exists;
	}

	public String getAbsolutePath() {
		if (!ServerMessage.useServer)
			return new File(path).getAbsolutePath();
		askServer();
		return absolutePath;
	}

	private void askServer() {
		if (absolutePath != null)
			return;
		IConnection conn = null;
		try {
			conn = ServerMessage.createConnection();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(ServerMessage.FILEINFO_SLAVE);
			IOUtil.writeString(dos, path);
			DataInputStream dis = ReadDatabase.exchange(conn, bos.toByteArray());
			exists = dis.readBoolean();
			absolutePath = IOUtil.readString(dis, true);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		} finally {
			if (conn != null)
				conn.close();
		}
	}
}
