/*
 * Carries nothing beyond the cardinal inherited from DTDItem, which it writes as one int; read
 * returns a new DTDEmpty with that value instead of changing this one.
 */
package sellerio.common.util.dtd.elements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DTDEmpty extends DTDItem {

	public DTDEmpty() {
		
	}
	
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof DTDEmpty))
			return false;
		return super.equals(o);
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeInt(cardinal);
	}

	public DTDOutput read(DataInputStream dis, int version) throws IOException {
		DTDEmpty empty = new DTDEmpty();
		int c = dis.readInt();
		empty.setCardinal(c);
		return empty;
	}

}
