/*
 * Asks the server where the given file names are actually stored and returns the path strings from
 * its reply. sendMessage buffers the whole request and writes it at once after setting the content
 * length: the service code, the root directory, the reportServer flag, the data root only when
 * that flag is false, then the name count and each name. receiveReply reads a status int, then a
 * count and that many strings. The connection is closed on success and on failure.
 */
package sellerio.common.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.network.IConnection;
import sellerio.common.util.internal.IOUtil;

/**
 * Find the actual stored paths of given file names on the server.
 */
public class ReadURL
{
	public static String[] getFilename(String rootDir, String[] fileNames) throws Exception {
		// Passes reportServer as true, so the empty data root is never written.
		return getFilename(rootDir, fileNames, "", true);
	}

	public static String[] getFilename(String rootDir, String[] fileNames, String dataRoot, boolean reportServer) throws Exception {
		IConnection conn = ServerMessage.createConnection();
		sendMessage(conn, rootDir, fileNames, dataRoot, reportServer);
		return receiveReply(conn);
	}

	private static void sendMessage(IConnection conn, String rootDir, String[] fileNames, String dataRoot, boolean reportServer)
			throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(50);
		DataOutputStream dos = new DataOutputStream(bos);

		dos.writeShort(ServerMessage.URL_SLAVE);

		IOUtil.writeString(dos, rootDir);
		dos.writeBoolean(reportServer);
		// The data root is present only when the flag is false, so a reader must check the flag
		// before expecting it.
		if (!reportServer) {
			IOUtil.writeString(dos, dataRoot);
		}
	
		// A null fileNames throws here; an empty array sends a count of 0.
		int fileCount = fileNames.length;
		dos.writeInt(fileCount);
		for (int i = 0; i < fileCount; i++) {
			IOUtil.writeString(dos, fileNames[i]);
		}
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

	private static String[] receiveReply(IConnection conn) throws Exception{
		DataInputStream dis = null;
		
		try {
			dis = new DataInputStream(conn.getInputStream());
			int errorNo = dis.readInt();
		        if (errorNo != ServerMessage.SUCCESS) {
				throw new IOException(IOUtil.getErrorString(errorNo)+IOUtil.readString(dis, true));
		        }

			// The array length comes from the reply's count, not from the request. A count of 2
			// gives a two-element array.
			int pathNo = dis.readInt();
			String[] paths = new String[pathNo];

			for (int i=0; i<pathNo; i++)
				paths[i] = IOUtil.readString(dis, true);
	
			dis.close();
			conn.close();
	
			return paths;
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
