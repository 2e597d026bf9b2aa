/*
 * Carries nothing beyond the cardinal inherited from DTDItem, which it writes as one int; read
 * returns a new instance holding that value.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTDAny extends DTDItem {

	public DTDAny() {

	}

	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDAny))
			return false;
		return super.equals(o);
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(cardinal);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDAny any = new DTDAny();
		int c = dis.readInt();
		any.setCardinal(c);
		return any;
	}

}
