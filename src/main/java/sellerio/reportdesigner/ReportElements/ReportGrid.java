/*
 * Represents a grid element that can be chained with other grids into a doubly linked list forming
 * a cross section. While chained, the setters for x, width, background, border colour, border and
 * grid style write the value to every grid from the head onward, so all parts share layout and
 * look. setNextGrid links two grids, gives the next one this grid's template while keeping its own
 * height, and repeats down the rest of the chain. Only the previous grid's ID is saved in binary
 * and XML form. After loading, previousID is set while prev and next stay null.
 */
package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;

public class ReportGrid extends ReportImage implements Serializable{
	
	private ReportGrid prev = null;
	private ReportGrid next = null;
	/**
	 * ID of the previous grid, set when read from a file or copied; setPrevious clears it because
	 * a live link replaces it.
	 */
	private String previousID = null;
	/**
	 * 1 = Solid
	 * 2 = Double Line
	 * 3 = Dash
	 */
	private int gridStyle;
	
	/**
	 * Codes for gridStyle, matching the list above.
	 */
	public static int SOLID = 1;
	public static int DOUBLE = 2;
	public static int DASH = 3;
		
	public final static String XMLTAG = "REPORTGRID";
	
	/**
	 * constructs the grid
	 */
	public ReportGrid() {
		// Field initializers have already left next and prev null, so these overridden setters
		// take the single-grid branch and go to the parent.
		setVAlign((short) 1);
		setWidth(2);
		setHeight(1);
		setBorder(1);
		setBorderColor(Color.darkGray);
		gridStyle = 1;
	}
	
	public ReportGrid next() {
		return next;
	}
	
	public ReportGrid previous() {
		return prev;
	}
	
	public void setNext(ReportGrid grid) {
		next = grid;
	}
	
	public void setPrevious(ReportGrid grid) {
		previousID = null;
		prev = grid;
	}
	
	/**
	 * Example: for A.setNextGrid(B) where B already links to C, B takes A's template, then
	 * B.setNextGrid(C) gives C the same template; B and C keep their own heights.
	 */
	public void setNextGrid(ReportGrid grid) {
		this.setNext(grid);
		grid.setPrevious(this);

		// Saved before applyTemplate, which would overwrite it, and restored afterwards.
		double height = grid.getHeight();

		grid.applyTemplate(this);
		this.setHeight(-1);
		grid.setHeight(height);
		grid.setY(0);

		// The head of the chain keeps its Y; every later grid is placed at Y 0.
		if (this.previous() != null) {
			this.setY(0);
		}

		if (grid.next() != null) {
			grid.setNextGrid(grid.next());
		}
	}
	
	public String getPreviousID() {
		return previousID;
	}
	
	public boolean isCrossSection() {
		return (next != null || prev != null);
	}
	
	/**
	 * A chained grid assigns the field directly on each node from the head, so this override is
	 * not re-entered for every node.
	 */
	public void setX(double xIn) {
		if (next == null && prev == null) {
			super.setX(xIn);
			return;
		}
		ReportGrid headNode = getHeadNode();
		while (headNode != null) {
			headNode.x = xIn;
			headNode = headNode.next;
		}
	}
	
	public void setWidth(double widthIn) {
		if (next == null && prev == null) {
			super.setWidth(widthIn);
			return;
		}
		ReportGrid headNode = getHeadNode();
		while (headNode != null) {
			headNode.width = widthIn;
			headNode = headNode.next;
		}
	}

	public void setBgColor(Color colorIn) {
		if (next == null && prev == null) {
			super.setBgColor(colorIn);
			return;
		}
		ReportGrid headNode = getHeadNode();
		while (headNode != null) {
			headNode.bgColor = colorIn;
			headNode = headNode.next;
		}
	}

	public void setBorderColor(Color colorIn) {
		if (next == null && prev == null) {
			super.setBorderColor(colorIn);
			return;
		}
		ReportGrid headNode = getHeadNode();
		while (headNode != null) {
			headNode.borderColor = colorIn;
			headNode = headNode.next;
		}
	}

	public void setBorder(int borderIn) {
		if (next == null && prev == null) {
			super.setBorder(borderIn);
			return;
		}
		ReportGrid headNode = getHeadNode();
		while (headNode != null) {
			headNode.border = borderIn;
			headNode = headNode.next;
		}
	}

	/**
	 * Follows prev links to the first grid; a lone grid returns itself.
	 */
	public ReportGrid getHeadNode() {
		ReportGrid headNode = this;
		while (headNode.prev != null) {
			headNode = headNode.prev;
		}
		return headNode;
	}

	public int getGridStyle() {
		return gridStyle;
	}
	
	public void setGridStyle(int colorIn) {
		if (next == null && prev == null) {
			gridStyle = colorIn;
			return;
		}
		ReportGrid headNode = getHeadNode();
		while (headNode != null) {
			headNode.gridStyle = colorIn;
			headNode = headNode.next;
		}
	}
	
	/**
	 * Shares the source's neighbours rather than copying them, and records the previous grid's ID.
	 */
	public void copy(ReportGrid grid) {
		super.copy(grid);
		setGridStyle(grid.getGridStyle());
		setNext(grid.next());
		setPrevious(grid.previous());
		if (previous() != null){
			previousID = previous().getID();
		}
	}

	public void deepCopy(ReportGrid grid) {
		super.deepCopy(grid);
		setGridStyle(grid.getGridStyle());
		setNext(grid.next());
		setPrevious(grid.previous());
		if (previous() != null){
			previousID = previous().getID();
		}
	}

	public void applyTemplate(ReportGrid grid) {
		super.applyTemplate(grid);
		setGridStyle(grid.getGridStyle());
	}

	public void copyTemplate(ReportGrid grid) {
		super.copyTemplate(grid);
		setGridStyle(grid.getGridStyle());
	}

/*--------------------------------------------SAVE TO XML----------------------------------*/
	public void writeXML(java.io.DataOutput out, boolean topLevel) throws java.io.IOException {
		if (topLevel) out.writeBytes("<" + XMLTAG + ">\n");
		super.writeXML(out, false);
		
		out.writeBytes("<" + XMLTAG + "_" + "GRIDSTYLE" + ">" + gridStyle + "</" + XMLTAG + "_" + "GRIDSTYLE" + ">\n");
		
		//previous
		if (previous() != null && previous().getID() != null){
			out.writeBytes("<" + XMLTAG + "_" + "PREVIOUS_ID" + ">" + previous().getID() + "</" + XMLTAG + "_" + "PREVIOUS_ID" + ">\n");
		}
		
		if (topLevel) out.writeBytes("</" + XMLTAG + ">\n");
	}
/*------------------------LOAD/SAVE REPORT BINARY----------------------------------------*/
	public static ReportGrid createGrid(DataInput in, int version) throws Exception {
		ReportGrid reportGrid = new ReportGrid();
		reportGrid.read(in,version);
		return reportGrid;
	}

	public void read(DataInput in, int version) throws Exception {
		super.read(in, version);
		// A freshly created grid has no links, so this sets only its own style.
		setGridStyle(in.readInt());
		// Files older than version 29 have no previous flag, so previousID stays null.
		if (version >= 29) {
			boolean hasPrevious = in.readBoolean();
			if (hasPrevious) {
				previousID = IOUtil.readStr(in);
			}
		}
	}

	public void write(DataOutput out) throws IOException {
		super.write(out);
		out.writeInt(gridStyle);
		// The flag is always written so readers of version 29 or later stay aligned.
		boolean hasPrevious = (previous() == null) ? false : true;
		out.writeBoolean(hasPrevious);
		if (hasPrevious) {
			IOUtil.writeStr(out, previous().getID());
		}
	}	/*----------------------------------LOAD FROM XML---------------------------------------*/
	public static ReportGrid createGrid(Node n, int version) throws Exception {
		if (n.getNodeName().equalsIgnoreCase(XMLTAG) == false) throw new Exception("'" + XMLTAG + "' element expected, but found '" + n.getNodeName() + "' element.");
		ReportGrid reportGrid = new ReportGrid();
		reportGrid.readXML(n,version);
		return reportGrid;
	}

	public void readXML(Node n, int version) throws Exception {
		super.readXML(n, version);
		//Mandatory elements
		boolean found_GRIDSTYLE = false;
		//Go through the child nodes
		NodeList nodelist = n.getChildNodes();
		for (int i = 0; i < nodelist.getLength(); i++) {
			Node child = nodelist.item(i);
			if (child.getNodeName().equalsIgnoreCase(XMLTAG + "_" + "GRIDSTYLE")) {
				// Non-numeric text raises NumberFormatException, which reaches the caller.
				setGridStyle(Integer.parseInt(LoadXMLReportHelper.readText(child)));
				found_GRIDSTYLE = true;
			}else if (child.getNodeName().equalsIgnoreCase(XMLTAG + "_" + "PREVIOUS_ID")) {
				// Optional; only GRIDSTYLE is required.
				previousID = LoadXMLReportHelper.readText(child);
			}
		}
		if (found_GRIDSTYLE) {
			//OK
		} else {
			throw new Exception("Missing 'REPORTGRID' attributes.");
		}
	}
}
