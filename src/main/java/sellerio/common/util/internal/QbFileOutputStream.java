package sellerio.common.util.internal;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A buffered stream into a local file whose buffer size can be changed while writing.
 */
public class QbFileOutputStream extends OutputStream {

	FileOutputStream file;
	OutputStream out;

	public QbFileOutputStream(String fileName) throws IOException {
		file = new FileOutputStream(fileName);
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
}
