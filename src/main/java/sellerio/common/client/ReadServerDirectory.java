/*
 * Asks the server for its working directory once and caches the answer in a static field, so later
 * calls return it without opening a connection. getServerDirectory opens a connection, sendMessage
 * writes a request holding only the service code, and receiveReply reads a status int and then the
 * directory string before closing the connection.
 */
package sellerio.common.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.network.IConnection;
import sellerio.common.util.internal.IOUtil;

/**
  * Get the working directory of Server.
  */
public class ReadServerDirectory
{
	/**
	 * Stays null until a reply succeeds, so a failed request is retried on the next call.
	 */
	private static String serverDirectory = null;

	public static String getServerDirectory() throws Exception {
		if (serverDirectory != null) {
			return serverDirectory;
		}
		IConnection conn = ServerMessage.createConnection();
		sendMessage(conn);
		return receiveReply(conn);		
	}

	private static void sendMessage(IConnection conn) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
		DataOutputStream dos = new DataOutputStream(bos);

		dos.writeShort(ServerMessage.SERVERDIRECTORY_SLAVE);
		
		try {
			byte[] msg = bos.toByteArray();
			conn.setContentLength(msg.length);
			conn.getOutputStream().write(msg);
			conn.getOutputStream().flush();
		} catch (Exception e) {
			conn.close();
			throw e;
		}
	}

	private static String receiveReply(IConnection conn) throws Exception{
		DataInputStream dis = null;
		
		try {
			dis = new DataInputStream(conn.getInputStream());
			int errorNo = dis.readInt();
		    // On any status other than SUCCESS, the server sends a message string after the code,
		    // and it is appended to the code's text in the thrown IOException.
		    if (errorNo != ServerMessage.SUCCESS) {
				throw new IOException(IOUtil.getErrorString(errorNo)+IOUtil.readString(dis, true));
		    }
			serverDirectory = IOUtil.readString(dis, true);

			dis.close();
			conn.close();

			return serverDirectory;
		}  catch (Exception e) {
			try {
				conn.close();
			} catch (Exception ex) {;}
			throw e;
		} catch (Error e) {
			try {
				conn.close();
			} catch (Exception ex) {;}
			throw new Exception(e.getMessage());
		}
	}
}
