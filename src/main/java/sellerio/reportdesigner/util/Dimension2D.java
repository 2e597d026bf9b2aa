package sellerio.reportdesigner.util;

/**
 * A width and height in double precision. The report layout also uses it as an (x, y) point.
 */
public class Dimension2D implements Cloneable {

	double width;
	double height;

	public Dimension2D(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public Object clone() {
		return new Dimension2D(width, height);
	}
}
