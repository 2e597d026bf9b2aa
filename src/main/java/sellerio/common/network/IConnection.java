package sellerio.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One request and its reply with the server. The length of the request body is set before the
 * body is written; the reply is read once the body is sent.
 */
public interface IConnection
{
	public void setContentLength(int len) throws IOException;

	public OutputStream getOutputStream() throws IOException;

	public InputStream getInputStream() throws IOException;

	public void close();
}
