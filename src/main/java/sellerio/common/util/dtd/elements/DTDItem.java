package sellerio.common.util.dtd.elements;

/**
 * An item of an element's content model. The cardinal is 0 for one, 1 for optional (?), 2 for
 * zero or more (*) and 3 for one or more (+).
 */
public abstract class DTDItem implements DTDOutput {
	protected int cardinal;

	public DTDItem() {

	}

	public boolean equals(Object o) {
		if (!(o instanceof DTDItem))
			return false;
		return cardinal == ((DTDItem) o).cardinal;
	}

	public void setCardinal(int cardinal) {
		this.cardinal = cardinal;
	}

	public int getCardinal() {
		return cardinal;
	}

}
