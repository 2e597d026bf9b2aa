package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A part of a DTD model that stores itself in the binary DTD file.
 */
public interface DTDOutput {
	public void write(DataOutputStream dos) throws IOException;

	/**
	 * Returns a new object read from the stream; this one is left unchanged.
	 */
	public DTDOutput read(DataInputStream dis, int version) throws IOException;
}
