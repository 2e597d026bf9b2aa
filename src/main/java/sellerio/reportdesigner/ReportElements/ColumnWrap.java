package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;

/**
 * <B>ColumnWrap</B> represents a vertical band on the report.
 * 
 *
 */
public class ColumnWrap extends ReportLine {
	/**
	 * Defaults to 1. setWrapCount keeps the same value on every node of the chain.
	 */
	int wrapCount = 1;

	public static final String XMLTAG = "COLUMNWRAP";

	/**
	 * Used only when loading; position and size come from the data that is read.
	 */
	private ColumnWrap() {
		super(true);
	}

	/**
	 * Creates a ColumnWrap object and initializes it to the specified
	 * X-coordinate.
	 */
	public ColumnWrap(double x) {
		super(true);
		setBgColor(Color.lightGray);
		setX(x);
		this.setHeight(-1);
		this.setWidth(QbUtil.toInch(5));
		setY(0);
	}

	/**
	 * Sets the number of time ColumnWrap will be repeated on report.
	 * 
	 * @param wrapCount
	 *            The number of time ColumnWrap will be repeated on report.
	 */
	public void setWrapCount(int wrapCount) {
		// Every node from the head of the chain is updated, not just this one, so all linked wraps
		// share one count. The cast assumes each node in the chain is a ColumnWrap.
		ColumnWrap cell = (ColumnWrap) getHeadNode();
		while (cell != null) {
			cell.wrapCount = wrapCount;
			cell = (ColumnWrap) cell.next();
		}
	}

	/**
	 * Returns the number of time ColumnWrap will be repeated on report.
	 * 
	 * @return The number of time ColumnWrap will be repeated on report.
	 */
	public int getWrapCount() {
		return wrapCount;
	}

	/**
	 * Keeps the Y-coordinate at 0; the passed-in value is ignored.
	 */
	public void setY(double y) {
		// Any value passed in is replaced by 0, so this wrap always starts at the top.
		super.setY(0);
	}

	/**
	 * Copy the setting of the passed in ColumnWrap to this ColumnWrap
	 * 
	 * @param line
	 *            <B>ColumnWrap</B> to copy
	 */
	public void copy(ColumnWrap line) {
		super.copy(line);
		setWrapCount(line.getWrapCount());
	}

	/**
	 * Copy all the settings including Cell Format elements of the passed in
	 * ColumnWrap to this ColumnWrap
	 * 
	 * @param line
	 *            <B>ColumnWrap</B> to copy
	 */
	public void deepCopy(ColumnWrap line) {
		super.deepCopy(line);
		setWrapCount(line.getWrapCount());
	}

	/**
	 * Applies the passed in ColumnWrap template to this cell
	 * 
	 * @param line
	 *            <B>ColumnWrap</B> template
	 */
	public void applyTemplate(ColumnWrap line) {
		super.applyTemplate(line);
		setWrapCount(line.getWrapCount());

	}

	/**
	 * Copies the passed in ColumnWrap template to this ColumnWrap.
	 * 
	 * @param line
	 *            The template to copy
	 */
	public void copyTemplate(ColumnWrap line) {
		super.copyTemplate(line);
		setWrapCount(line.getWrapCount());
	}

	/**
	 * Writes this ColumnWrap followed by its wrap count.
	 * 
	 * @param out
	 *            DataOutputStream
	 * @exception java.io.IOException
	 *                If error occurs when part is written.
	 */
	public void write(DataOutput out) throws IOException {
		super.write(out);
		// The count follows the base fields, and read takes it in the same order.
		out.writeInt(getWrapCount());
		return;
	}

	public void writeXML(DataOutput out, boolean hasTag) throws IOException {
		if (hasTag) {
			out.writeBytes("<COLUMNWRAP>\n");
		}
		super.writeXML(out, false);
		out.writeBytes("<COLUMNWRAP_WRAPCOUNT>" + getWrapCount()
				+ "</COLUMNWRAP_WRAPCOUNT>\n");
		if (hasTag) {
			out.writeBytes("</COLUMNWRAP>\n");
		}
		return;
	}

	public static ColumnWrap createColumnWrap(Node data, int version)
			throws Exception {
		if (!data.getNodeName().equalsIgnoreCase(XMLTAG)) {
			throw new Exception("'" + XMLTAG + "' element expected, but found '"
					+ data.getNodeName() + "' element.");
		}
		ColumnWrap wrap = new ColumnWrap();
		wrap.readXML(data, version);
		return wrap;

	}

	public void readXML(Node data, int version) throws Exception {
		super.readXML(data, version);
		NodeList childNodes = data.getChildNodes();
		boolean hasWrapCount = false;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node col = childNodes.item(i);

			if (col.getNodeName().equalsIgnoreCase("COLUMNWRAP_WRAPCOUNT")) {
				// This is applied after the base readXML, so it reaches the chain as loaded.
				// Non-numeric text throws NumberFormatException, and a missing element leaves the
				// count at 1.
				setWrapCount(Integer.parseInt(LoadXMLReportHelper
						.readText(col)));
			}
		}
	}

	public static ColumnWrap createColumnWrap(DataInput in, int version) throws Exception {
		ColumnWrap wrap = new ColumnWrap();
		wrap.read(in, version);
		return wrap;

	}

	public void read(DataInput in, int version) throws Exception {
		super.read(in, version);
		// The count is read after the base fields, matching write.
		setWrapCount(in.readInt());
	}

}
