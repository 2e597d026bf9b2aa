package sellerio.common.network;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Vector;

/**
 * Opens connections to the server.
 */
public interface IConnectionFactory
{
	/**
	 * @param hostNames further host names to try, in turn, when the address fails
	 */
	public IConnection createConnection(InetAddress addr, int port, Vector hostNames) throws IOException;
}
