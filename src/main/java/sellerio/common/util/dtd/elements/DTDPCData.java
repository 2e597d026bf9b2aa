/*
 * Represents #PCDATA, whose only state is the inherited cardinality; that is all it writes and
 * reads back.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Text content (#PCDATA).
 */
public class DTDPCData extends DTDItem {

	public DTDPCData() {

	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDPCData))
			return false;
		// With no other state, two instances are equal exactly when their cardinals match.
		return super.equals(o);
	}

	/**
	 * Only the cardinality is stored.
	 */
	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(cardinal);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDPCData pcdata = new DTDPCData();
		pcdata.setCardinal(dis.readInt());
		return pcdata;
	}

}
