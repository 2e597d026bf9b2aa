/*
 * Opens an HTTP POST connection to the root path of the address's IP and port. hostNames is not
 * used, so a null address fails at once.
 */
package sellerio.common.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Vector;

/**
 * Connects to the server by HTTP POST to http://host:port/ .
 */
public class HttpConnectionFactory implements IConnectionFactory
{
	public IConnection createConnection(InetAddress addr, int port, Vector hostNames) throws IOException {
		if (addr == null)
			throw new IOException("No server address");
		return new HttpConnection(new URL("http", addr.getHostAddress(), port, "/"));
	}
}
