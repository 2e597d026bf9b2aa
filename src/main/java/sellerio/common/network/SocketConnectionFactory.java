package sellerio.common.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Vector;

/**
 * Connects to the server by TCP. The request is sent as its length (an int, from
 * setContentLength) followed by the body; the reply is the rest of the stream until the server
 * closes it.
 */
public class SocketConnectionFactory implements IConnectionFactory
{
	/**
	 * Tries the address first, then each host name in turn; throws the last failure.
	 */
	public IConnection createConnection(InetAddress addr, int port, Vector hostNames) throws IOException {
		IOException last = new IOException("No server address");
		if (addr != null) {
			try {
				return new SocketConnection(new Socket(addr, port));
			} catch (IOException e) {
				last = e;
			}
		}
		for (int i = 0; hostNames != null && i < hostNames.size(); i++) {
			if (hostNames.elementAt(i) == null)
				continue;
			try {
				return new SocketConnection(new Socket((String) hostNames.elementAt(i), port));
			} catch (IOException e) {
				last = e;
			}
		}
		throw last;
	}

	static class SocketConnection implements IConnection
	{
		Socket socket;

		SocketConnection(Socket socket) {
			this.socket = socket;
		}

		public void setContentLength(int len) throws IOException {
			new DataOutputStream(socket.getOutputStream()).writeInt(len);
		}

		public OutputStream getOutputStream() throws IOException {
			return socket.getOutputStream();
		}

		public InputStream getInputStream() throws IOException {
			return socket.getInputStream();
		}

		public void close() {
			try {
				socket.close();
			} catch (IOException e) {;}
		}
	}
}
