package sellerio.common.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request and its reply as an HTTP POST: the body is sent with its Content-Length, the
 * reply is the response body.
 */
public class HttpConnection implements IConnection
{
	HttpURLConnection conn;
	OutputStream out;

	public HttpConnection(URL url) throws IOException {
		conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/octet-stream");
	}

	public void setContentLength(int len) {
		conn.setFixedLengthStreamingMode(len);
	}

	public OutputStream getOutputStream() throws IOException {
		if (out == null)
			out = conn.getOutputStream();
		return out;
	}

	public InputStream getInputStream() throws IOException {
		return conn.getInputStream();
	}

	public void close() {
		conn.disconnect();
	}
}
