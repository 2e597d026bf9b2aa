/*
 * Represents a horizontal or vertical line element, built on the image cell so it reuses that
 * class's persistence and copying. Vertical lines can be joined into a doubly linked chain through
 * prev and next. While a line is chained, setting x, width, colors or line style on any member
 * walks from the head and writes the value into every member. Links are persisted as the previous
 * line's ID, which read and readXML keep in previousID until setPrevious supplies an object link.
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
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;

public class ReportLine extends ReportImage implements Serializable {
	protected boolean isVertical=false;
	/**
	 * Meant to hold SOLID, DOUBLE or DASH; the no-arg constructor leaves it at 0 until read or
	 * readXML sets it.
	 */
	private int lineStyle;
	public static int SOLID=1;
	public static int DOUBLE=2;
	public static int DASH=3;
	private ReportLine prev=null;
	private ReportLine next=null;
	private String previousID=null;//ID of the previous line in the chain
	public static final String XMLTAG="REPORTLINE";
	/**
	 * A horizontal line starts 1.0 wide and 0.03 high, a vertical one the reverse; both are dark
	 * gray.
	 */
	public ReportLine(boolean isVertical) {
		super();
		setVAlign((short) 1);
		lineStyle=SOLID;
		this.isVertical=isVertical;
		if (!isVertical) {
			setWidth(1.0);
			setHeight(0.03);
			setBgColor(Color.darkGray);
		} else {
			setWidth(0.03);
			setHeight(1.0);
			setBgColor(Color.darkGray);
		}
	}
	/**
	 * Leaves size, color and style at their defaults; createLine uses it before read or readXML
	 * fill the state.
	 */
	public ReportLine () {
	}

	public ReportLine next(){return next;}
	public ReportLine previous(){return prev;}
	public void setNext(ReportLine next){this.next=next;}
	/**
	 * An object link replaces any ID loaded from a stream.
	 */
	public void setPrevious(ReportLine prev){this.previousID=null;this.prev=prev;}
	/**
	 * Links next after this line, gives it this line's template while keeping its own height, and
	 * recurses down the chain. Example for A, B, C: A.setNextLine(B) sets A's height to -1.0 and
	 * B's y to 0, A keeps its y as head, then B.setNextLine(C) sets B's height to -1.0 and the y
	 * of both B and C to 0. Only the last line keeps its height.
	 */
	public void setNextLine(ReportLine next) {
		if (!isVertical()) return;//only vertical lines are chained
		setNext(next);
		next.setPrevious(this);
		double height=next.getHeight();
		next.applyTemplate(this);
		setHeight (-1.0);
		next.setHeight(height);//restore height
		next.setY(0.0);
		if (previous()!=null)
			setY(0.0);
		//continue down the chain
		if (next.next()!=null)
			next.setNextLine(next.next());
	}
	public String getPreviousID()  {return previousID;}
	public void setPreviousID(String prevID) {this.previousID=prevID;}
	public boolean isCrossSection(){return (next!=null ||prev!=null);}
	/**
	 * Sets thickness from the value plus 2 converted to inches, e.g. 1 becomes QbUtil.toInch(3).
	 * Width is set for vertical lines, height for horizontal ones.
	 */
	public void setBorder(int text) {
		if (isVertical)
			setWidth(QbUtil.toInch(text+2));
		else
			setHeight(QbUtil.toInch(text+2));
	}
	/**
	 * Chain members' fields are written directly because calling setX on each would restart the
	 * walk from the head without end. The other propagating setters below follow the same pattern.
	 */
	public void setX(double x) {
		if (!isVertical || (next==null&&prev==null)) {
            super.setX(x);
			return;
		}
		ReportLine h=getHeadNode();
		while (h!=null) {
            h.x=x;
			h=h.next;
		}
	}
	public void setWidth(double width) {
		if (!isVertical || (next==null&&prev==null)) {
            super.setWidth(width);
			return;
		}
		ReportLine h=getHeadNode();
		while (h!=null) {
            h.width=width;
			h=h.next;
		}
	}	
	public void setBgColor(Color color){
		if (!isVertical || (next==null&&prev==null)) {
            super.setBgColor(color);
			return;
		}
		ReportLine h=getHeadNode();
		while (h!=null) {
            h.bgColor=color;
			h=h.next;
		}
	}
	public void setBorderColor(Color col){
		if (!isVertical || (next==null&&prev==null)){
            super.setBorderColor(col);
			return;
		}
		ReportLine h=getHeadNode();
		while (h!=null) {
            h.borderColor=col;
			h=h.next;
		}
	}
	/**
	 * Follows prev links to the first line; a line that is not chained is its own head.
	 */
	public ReportLine getHeadNode(){
		ReportLine h=this;
		while (h.prev!=null) h=h.prev;
		return h;
	}
	public boolean isVertical() {return isVertical;}
	public void setVertical(boolean isVertical) {this.isVertical=isVertical;}
	public int getLineStyle(){return lineStyle;}
	public void setLineStyle(int lineStyle){
		if (!isVertical || (next==null&&prev==null)) {
			this.lineStyle=lineStyle;
			return;
		}
		ReportLine h=getHeadNode();
		while (h!=null) {
            h.lineStyle=lineStyle;
			h=h.next;
		}
	}	
	/**
	 * Written after the image fields with writeData false, so no image bytes are stored. A flag
	 * tells read whether a previous-line ID follows.
	 */
	public void write(DataOutput out) throws IOException{
		super.write(out);
		out.writeBoolean(isVertical);
		out.writeInt(lineStyle);
		boolean f=(previous()!=null);
		out.writeBoolean(f);
		if (f)
			IOUtil.writeStr(out,previous().getID());
	}
	public void writeXML(DataOutput out,boolean needRootElement) throws IOException{
		if (needRootElement) out.writeBytes("<"+XMLTAG+">\n");
		super.writeXML(out,false);
		out.writeBytes("<REPORTLINE_VERTICAL>"+isVertical+"</REPORTLINE_VERTICAL>\n");
		out.writeBytes("<REPORTLINE_LINESTYLE>"+lineStyle+"</REPORTLINE_LINESTYLE>\n");
		// The tag is left out when there is no predecessor or it has no ID, so readXML then leaves
		// previousID null.
		if (previous()!=null && previous().getID()!=null)
			out.writeBytes("<REPORTLINE_PREVIOUS_ID>"+previous().getID()+"</REPORTLINE_PREVIOUS_ID>\n");
		if (needRootElement) out.writeBytes("</"+XMLTAG+">\n");
	}
	public static ReportLine createLine(Node node,int version) throws Exception{
		if (node.getNodeName().equalsIgnoreCase(XMLTAG)==false)
			throw new Exception("'"+XMLTAG+"' element expected, but found '"+node.getNodeName()+"' element.");
		ReportLine line=new ReportLine();
		line.readXML(node,version);
		return line;
	}
	public void readXML(Node node,int version) throws Exception{		
		super.readXML(node,version);
		// Both the orientation tag and the style tag are required; the previous ID is optional.
		boolean f1=false,f2=false;
		Node aNode;
		NodeList list=node.getChildNodes();
		for (int i=0;i<list.getLength();i++) {
			aNode=list.item(i);
			if (aNode.getNodeName().equalsIgnoreCase("REPORTLINE_VERTICAL")) {
				isVertical=LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(aNode));
				f1=true;
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTLINE_LINESTYLE")) {
				lineStyle=Integer.parseInt(LoadXMLReportHelper.readText(aNode));
				f2=true;
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTLINE_PREVIOUS_ID")) {
				previousID=LoadXMLReportHelper.readText(aNode);
			}
		}
		if (f1&&f2) return; // ok
		throw new Exception("Missing '"+XMLTAG+"' attributes.");
	}
	/**
	 * Shares neighbours with the source. previousID is refilled from the predecessor's ID because
	 * setPrevious has just cleared it.
	 */
	public void copy(ReportLine line){
		super.copy(line);
		setLineStyle(line.getLineStyle());
		setVertical(line.isVertical());
		setNext(line.next());
		setPrevious(line.previous());
		if (previous()!=null)
			this.previousID=previous().getID();
	}
	public void deepCopy(ReportLine line) {
		super.deepCopy(line);
		setLineStyle(line.getLineStyle());
		setVertical(line.isVertical());
		setNext(line.next());
		setPrevious(line.previous());
		if (previous()!=null)
			this.previousID=previous().getID();
	}
	/**
	 * Applies only style and orientation on top of the image template, leaving chain links alone.
	 */
	public void applyTemplate(ReportLine line){
		super.applyTemplate(line);
		setLineStyle(line.getLineStyle());
		setVertical(line.isVertical());
	}
	
	public void copyTemplate(ReportLine line) {
		super.copyTemplate(line);
		setLineStyle(line.getLineStyle());
		setVertical(line.isVertical());
	}
	
	public static ReportLine createLine(DataInput dis,int version) throws Exception {
	    ReportLine line=new ReportLine();
		line.read (dis,version);
		return line;
	}
	/**
	 * Streams before version 29 carry no previous-line flag, so reading stops after the style.
	 */
	public void read(DataInput in,int version) throws Exception{		
		super.read(in,version);
		isVertical=in.readBoolean();
		lineStyle=in.readInt();
		if (version<29) return;
		if (in.readBoolean())
			this.previousID=IOUtil.readStr(in);
	}
}
