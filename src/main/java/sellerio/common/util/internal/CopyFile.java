package sellerio.common.util.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;

/**
 * Copies a file locally, or through the server when ServerMessage.useServer is set. Backslashes
 * become forward slashes.
 */
public class CopyFile {

	public CopyFile() {
	}

	/**
	 * Returns true only when the file was copied; false on any failure or server reply but 0.
	 */
	public static boolean copy(String from, String to) {
		from = from.replace('\\', '/');
		to = to.replace('\\', '/');
		if (!ServerMessage.useServer) {
			try {
				Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		IConnection con = null;
		try {
			con = ServerMessage.createConnection();
			ByteArrayOutputStream bao = new ByteArrayOutputStream(1024);
			DataOutputStream output = new DataOutputStream(bao);
			// The request is the opcode, then the source and the target name. The server answers
			// with one int.
			output.writeShort(ServerMessage.COPYFILE_SLAVE);
			IOUtil.writeString(output, from);
			IOUtil.writeString(output, to);
			byte[] content = bao.toByteArray();
			con.setContentLength(content.length);
			con.getOutputStream().write(content);
			con.getOutputStream().flush();
			int msg = new DataInputStream(con.getInputStream()).readInt();
			con.close();
			return msg == 0;
		} catch (Exception e) {
			try {
				con.close();
			} catch (Exception e1) {
			}
			return false;
		}
	}
}
