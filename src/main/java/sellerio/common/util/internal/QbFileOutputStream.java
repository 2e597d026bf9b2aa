package sellerio.common.util.internal;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;

/**
 * A buffered stream into a local file, or into a file on the server while ServerMessage.useServer
 * is set, whose buffer size can be changed while writing.
 */
public class QbFileOutputStream extends OutputStream {

	OutputStream file;
	OutputStream out;

	public QbFileOutputStream(String fileName) throws IOException {
		file = ServerMessage.useServer ? new ServerFile(fileName) : new FileOutputStream(fileName);
		out = new BufferedOutputStream(file);
	}

	/**
	 * Flushes what is buffered, then buffers size bytes at a time.
	 */
	public void setBufferSize(int size) throws IOException {
		out.flush();
		out = new BufferedOutputStream(file, size);
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	/**
	 * A file on the server: opened by request 10001, written by 10002 and closed by 10003. Each
	 * request is the short opcode and the file name, a write also the int length and the bytes;
	 * each reply an int status, and the message when it is not 0.
	 */
	static class ServerFile extends OutputStream {
		String name;

		ServerFile(String fileName) throws IOException {
			name = IOUtil.extractHostPath(fileName.replace('\\', '/'), ServerMessage.getApplet());
			send(ServerMessage.OUTPUTSTREAM_SLAVE_INITIALIZE, null, 0, 0);
		}

		public void write(int b) throws IOException {
			write(new byte[] {(byte) b}, 0, 1);
		}

		public void write(byte[] b, int off, int len) throws IOException {
			send(ServerMessage.OUTPUTSTREAM_SLAVE_WRITE, b, off, len);
		}

		public void close() throws IOException {
			send(ServerMessage.OUTPUTSTREAM_SLAVE_CLOSE, null, 0, 0);
		}

		void send(int op, byte[] b, int off, int len) throws IOException {
			new ServerMessage();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(50);
			DataOutputStream request = new DataOutputStream(bytes);
			request.writeShort(op);
			IOUtil.writeString(request, name);
			if (b != null) {
				request.writeInt(len);
				request.write(b, off, len);
			}
			IConnection connection = ServerMessage.createConnection();
			try {
				connection.setContentLength(bytes.size());
				connection.getOutputStream().write(bytes.toByteArray());
				connection.getOutputStream().flush();
				DataInputStream in = new DataInputStream(connection.getInputStream());
				int status = in.readInt();
				if (status != 0)
					throw new IOException(IOUtil.getErrorString(status) + IOUtil.readString(in, true));
			} finally {
				connection.close();
			}
		}
	}
}
