/*
 * Holds the table-level settings that report table elements share on top of ReportElement: a
 * background string, cell padding and spacing, new-page and skip-first-value flags, and an
 * optional HTML table border. Every copy, template and persistence method calls the superclass
 * first and then handles these fields, so an override must keep that order. There are two stored
 * forms. The binary form (write/read) has a layout that depends on the version number passed to
 * read. The XML form (writeXML/readXML) matches child elements by name in any order.
 * getHTMLTableBorderObject turns the border settings into a ReportCell that carries only a color
 * and a width.
 */
package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.Script;

public abstract class ReportTableElement extends ReportElement implements Serializable {

	/**
	 * Never null once set through setBackground, so write and writeXML always have a string to
	 * emit.
	 */
	private String background="";
	private int cellPadding=0;
	private int cellSpacing=0;
	private boolean printOnNewPage;
	private boolean skipFirstValue=false;
	private boolean hasHTMLTableBorder=false;
	private int htmlTableBorderThickness=0;
	/**
	 * setHTMLTableBorderColor accepts null, so readers go through getHTMLTableBorderColor, which
	 * gives black instead.
	 */
	private Color htmlTableBorderColor=Color.black;
	

	public ReportTableElement(){
	}

	public ReportTableElement(String name) {
		super(name);
	}
	
	/**
	 * Copies this class's fields after the superclass copy; visibility is set explicitly here as
	 * well.
	 */
	public void copy(ReportTableElement table){
		super.copy(table);
		this.setBackground(table.getBackground());
		this.setCellPadding(table.getCellPadding());
		this.setCellSpacing(table.getCellSpacing());
		this.setPrintOnNewPage(table.isPrintOnNewPage());
		this.setSkipFirstValue(table.isSkipFirstValue());
		this.setVisible(table.isVisible());
		this.setHTMLTableBorder(table.hasHTMLTableBorder());
		this.setHTMLTableBorderThickness(table.getHTMLTableBorderThickness());
		this.setHTMLTableBorderColor(table.getHTMLTableBorderColor());
	}
	/**
	 * Copies the same table fields as copy; any difference between the two methods lies only in
	 * the superclass call.
	 */
	public void deepCopy(ReportTableElement table){
		super.deepCopy(table);
		this.setBackground(table.getBackground());
		this.setCellPadding(table.getCellPadding());
		this.setCellSpacing(table.getCellSpacing());
		this.setPrintOnNewPage(table.isPrintOnNewPage());
		this.setSkipFirstValue(table.isSkipFirstValue());
		this.setVisible(table.isVisible());
		this.setHTMLTableBorder(table.hasHTMLTableBorder());
		this.setHTMLTableBorderThickness(table.getHTMLTableBorderThickness());
		this.setHTMLTableBorderColor(table.getHTMLTableBorderColor());
	}

	/**
	 * Template copying is the same as a plain copy, so it takes every field, including visibility
	 * and border.
	 */
	public void copyTemplate(ReportTableElement table){
		copy(table);
	}

	/**
	 * Runs the superclass template step first, then overwrites every table field with the
	 * template's values.
	 */
	public void applyTemplate(ReportTableElement table){
		super.applyTemplate(table);
		this.setBackground(table.getBackground());
		this.setCellPadding(table.getCellPadding());
		this.setCellSpacing(table.getCellSpacing());
		this.setPrintOnNewPage(table.isPrintOnNewPage());
		this.setSkipFirstValue(table.isSkipFirstValue());
		this.setVisible(table.isVisible());
		this.setHTMLTableBorder(table.hasHTMLTableBorder());
		this.setHTMLTableBorderThickness(table.getHTMLTableBorderThickness());
		this.setHTMLTableBorderColor(table.getHTMLTableBorderColor());
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String background) {
		// A null background becomes an empty string.
		if (background==null) background="";
		this.background = background;
	}




	public int getCellPadding() {
		return cellPadding;
	}

	public void setCellPadding(int cellPadding) {
		this.cellPadding = cellPadding;
	}


	public int getCellSpacing() {
		return cellSpacing;
	}

	public void setCellSpacing(int cellSpacing) {
		this.cellSpacing = cellSpacing;
	}

	public boolean isPrintOnNewPage() {
		return printOnNewPage;
	}

	public void setPrintOnNewPage(boolean printOnNewPage) {
		this.printOnNewPage = printOnNewPage;
	}

	public boolean isSkipFirstValue() {
		return skipFirstValue;
	}

	public void setSkipFirstValue(boolean skipFirstValue) {
		this.skipFirstValue = skipFirstValue;
	}

	public boolean hasHTMLTableBorder(){
		return hasHTMLTableBorder;
	}
	
	public void setHTMLTableBorder(boolean bln){
		hasHTMLTableBorder=bln;
	}
	
	public int getHTMLTableBorderThickness(){
		return this.htmlTableBorderThickness;
	}
	
	public void setHTMLTableBorderThickness(int thick){
		this.htmlTableBorderThickness=thick;
	}
	
	public Color getHTMLTableBorderColor(){
		// The value returned here is never null, even after setHTMLTableBorderColor(null).
		return this.htmlTableBorderColor==null?Color.black:this.htmlTableBorderColor;
	}
	
	public void setHTMLTableBorderColor(Color col){
		this.htmlTableBorderColor=col;
	}
	
	/**
	 * Turns the border on only when both inputs are usable, otherwise resets it to off, 0 and
	 * black. For example, (2, red) gives on, 2, red; (0, red) or (3, null) gives off, 0, black.
	 */
	public void setHTMLTableBorder(int thickness, Color col){
		if (thickness>0&&col!=null){
			this.setHTMLTableBorder(true);
			this.setHTMLTableBorderThickness(thickness);
			this.setHTMLTableBorderColor(col);
		}else{
			this.setHTMLTableBorder(false);
			this.setHTMLTableBorderThickness(0);
			this.setHTMLTableBorderColor(Color.black);
		}
	}
	
	/**
	 * Builds a new ReportCell on each call, or returns null. The flag can be on while the
	 * thickness is 0, because setHTMLTableBorder(true) alone sets no thickness; this case also
	 * returns null.
	 */
	public ReportCell getHTMLTableBorderObject(){
		if (hasHTMLTableBorder()){
			ReportCell rcBorder=new ReportCell();
			int bdr=this.getHTMLTableBorderThickness();
			Color col=this.getHTMLTableBorderColor();
			rcBorder.setBorderColor(col);
			rcBorder.setBorder(bdr);
			if (col==null||bdr<=0)
				return null;
			else
				return rcBorder;
		}else{
			return null;
		}
	}

	/**
	 * The binary order is: superclass data, background, padding, spacing, new-page flag, skip
	 * flag, border flag, then thickness and color. read consumes the fields in this same order.
	 */
	public void write(DataOutput d) throws IOException{
		super.write(d);
		IOUtil.writeStr(d,background);
		d.writeInt(cellPadding);
		d.writeInt(cellSpacing);
		d.writeBoolean(isPrintOnNewPage());
		d.writeBoolean(isSkipFirstValue());
		d.writeBoolean(hasHTMLTableBorder);
		// Thickness and color follow only when the flag is true, because read reads them only
		// after it has read a true flag.
		if (hasHTMLTableBorder()){
			d.writeInt(htmlTableBorderThickness);
			IOUtil.writeColor(d,this.getHTMLTableBorderColor());
		}
	}

	/**
	 * When isWriteHeader is true, the fields are wrapped in a REPORTTABLEELEMENT element; the
	 * superclass is always called with false, so its entries sit inside the same element. The
	 * color is written as the packed integer from getRGB: black is written as -16777216, and
	 * readXML rebuilds it with new Color(int), which ignores alpha.
	 */
	public void writeXML(DataOutput d,boolean isWriteHeader) throws IOException{
		if(isWriteHeader) d.writeBytes("<REPORTTABLEELEMENT>\n");
		super.writeXML(d,false);
		// No visible entry is written here; readXML only uses REPORTTABLEELEMENT_VISIBLE from
		// files older than version 138.
		if (background!=null) d.writeBytes("<REPORTTABLEELEMENT_BACKGROUND>"+ XMLUtil.encodeCDATA(background) +"</REPORTTABLEELEMENT_BACKGROUND>\n");
		d.writeBytes("<REPORTTABLEELEMENT_CELLPADDING>"+cellPadding+"</REPORTTABLEELEMENT_CELLPADDING>\n");
		d.writeBytes("<REPORTTABLEELEMENT_CELLSPACING>"+cellSpacing+"</REPORTTABLEELEMENT_CELLSPACING>\n");
		d.writeBytes("<REPORTTABLEELEMENT_PRINT_ON_NEW_PAGE>"+isPrintOnNewPage()+"</REPORTTABLEELEMENT_PRINT_ON_NEW_PAGE>\n");
		d.writeBytes("<REPORTTABLEELEMENT_SKIPFIRSTVALUE>"+isSkipFirstValue()+"</REPORTTABLEELEMENT_SKIPFIRSTVALUE>\n");
		d.writeBytes("<REPORTTABLEELEMENT_HASHTMLTABLEBORDER>"+hasHTMLTableBorder()+"</REPORTTABLEELEMENT_HASHTMLTABLEBORDER>\n");
		d.writeBytes("<REPORTTABLEELEMENT_HTMLTABLEBORDERTHICKNESS>"+htmlTableBorderThickness+"</REPORTTABLEELEMENT_HTMLTABLEBORDERTHICKNESS>\n");
		d.writeBytes("<REPORTTABLEELEMENT_HTMLTABLEBORDERCOLOR>"+this.getHTMLTableBorderColor().getRGB()+"</REPORTTABLEELEMENT_HTMLTABLEBORDERCOLOR>\n");
		if(isWriteHeader) d.writeBytes("</REPORTTABLEELEMENT>\n");
	}

	/**
	 * Scans the direct children, matching names case-insensitively. Unknown names are ignored, and
	 * a later duplicate overwrites an earlier one. Background and border entries are optional and
	 * keep the current values when absent. A non-numeric integer entry throws
	 * NumberFormatException.
	 */
	public void readXML(Node n, int version) throws Exception {
		super.readXML(n,version);
		boolean bC=false,bS=false,bCP=false,bP=false;
		// older versions have no skip-first-value entry
		if(version<51){
			bS=true;
		}
		NodeList nl = n.getChildNodes();
		Node tn=null;
		for(int i=0 ; i < nl.getLength(); i++){
			tn=nl.item(i);
			if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_BACKGROUND") ){
				setBackground(LoadXMLReportHelper.readCDATA(tn));
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_CELLPADDING") ){
				setCellPadding(Integer.parseInt(LoadXMLReportHelper.readText(tn)));
				bCP=true;
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_CELLSPACING") ){
				setCellSpacing(Integer.parseInt(LoadXMLReportHelper.readText(tn)));
				bC=true;
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_PRINT_ON_NEW_PAGE") ){
				setPrintOnNewPage(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(tn)));
				bP=true;
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_SKIPFIRSTVALUE") ){
				setSkipFirstValue(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(tn)));
				bS=true;
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_VISIBLE") ){
				// From version 138 on, this entry is skipped.
				if (version<138){
					setVisible(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(tn))); 
				}
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_HASHTMLTABLEBORDER") ){
				setHTMLTableBorder(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(tn))); 
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_HTMLTABLEBORDERTHICKNESS") ){
				setHTMLTableBorderThickness(Integer.parseInt(LoadXMLReportHelper.readText(tn))); 
			}else if ( tn.getNodeName().equalsIgnoreCase("REPORTTABLEELEMENT_HTMLTABLEBORDERCOLOR") ){
				setHTMLTableBorderColor(new Color(Integer.parseInt(LoadXMLReportHelper.readText(tn))));
			}
		}
		// Padding, spacing, new-page and skip entries are required. For example, a version-50 file
		// without a skip entry loads, while a version-51 file without one throws.
		if(!bCP || !bC || !bP || !bS) {
			throw new Exception("Missing 'REPORTTABLEELEMENT' attributes.");
		}
	}

	/**
	 * x is the stored format version. Each field added later is read only when x reaches the
	 * version that introduced it; otherwise it keeps its current value. For example, x=4 reads
	 * only background, padding and spacing.
	 */
	public void read(DataInput d, int x) throws Exception{
		super.read(d,x);
		
		setBackground(IOUtil.readStr(d));
		setCellPadding(d.readInt());
		setCellSpacing(d.readInt());
		if(x>=5) {
			setPrintOnNewPage(d.readBoolean());
		}
		if(x>=51) {
			setSkipFirstValue(d.readBoolean());
		}
		// The visible flag exists only in versions 101 to 137.
		if ( x >=101 && x<138){ //has visible property
				setVisible(d.readBoolean());
		} 
		// && binds tighter than ||, so this means x>=139 or 109<=x<=127. For example, x=120 and
		// x=140 read the border, while x=130 and x=138 do not.
		if ( x >=139 || x >= 109 && x<=127){//has HTML table border property
			boolean hasHTMLTableBorder=d.readBoolean();
			setHTMLTableBorder(hasHTMLTableBorder);
			if (hasHTMLTableBorder){
				setHTMLTableBorderThickness(d.readInt());
				setHTMLTableBorderColor(IOUtil.readColor(d));
			}
		}
	}
	
	/**
	 * Links the script whose name equals this element's script name; the first match wins. A null
	 * name or no match leaves the script object unchanged. Every element of v is cast to Script.
	 */
	public void createScriptObjectFromName(Vector v){
		if(getScriptName() != null)  {
			for ( int i= 0; i < v.size() ; i++){
				Script script = (Script)v.elementAt(i);
				if( getScriptName().equals(script.getName())){
					setScriptObj(script);
					return;
				}
			}
		}
	}
}
