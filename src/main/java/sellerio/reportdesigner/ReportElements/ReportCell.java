package sellerio.reportdesigner.ReportElements;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.lang.IObject;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.NewFormulaParser;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * Database cell report object.
 */
public class ReportCell extends ReportElement implements Serializable {

    private IFormat format = null;
    private String formula = null;
    private int sqlType = -1;
    private Formula formulaObj = null;
    private String formulaName = null;

    private Object scriptedValue = null;
    /**
     * XML tag for this document object
     */
    public static final String XMLTAG =
    "REPORTCELL";

    /**
     * Construct the cell with default values.
     */
    public ReportCell() {
        setFont(FontTable.newFont("Dialog", Font.BOLD, QbUtil.getAdjustedFont(12, true)));
    }

    /**
     * Construct the cell with default values.
     * 
     * @param text The default text string.
     */
    public ReportCell(String text) {
        super(text);
        setFont(FontTable.newFont("Dialog", Font.BOLD, QbUtil.getAdjustedFont(12, true)));
    }

    /**
     * Construct the cell based on the Formula Object.
     * 
     * @param currentItem The Formula Object.
     */
    public ReportCell(IObject currentItem) {
        this();
        formula = currentItem.getFormula();
        sqlType = currentItem.getSQLType();
    }

    /**
     * Construct the cell based on the Formula Object.
     * 
     * @param report The Formula Object.
     */
    public ReportCell(Formula report) {
        this();

        formulaObj = report;
        formulaName = report.getName();
        formula = report.getText();

        if (report.getSQLType() >= 0)
            sqlType = report.getSQLType();

        if (format == null) {
            setDataFormat(
                FormatUtil.createFormat(DataType.mapType(sqlType)));
        }
    }

    /**
     * Construct the cell with database column object.
     * 
     * @param col The database column object.
     * @param row The row number.
     */
    public ReportCell(ReportColumn col, int row) {
        super.copy(col);
        setDataFormat(col.getDataFormat());
        int alternateRow = col.getAlternateRow();
        boolean dualcolorOnRowBreak = col.isDualColorOnRowBreak();

        if ((alternateRow > 0) && (row / alternateRow) % 2 != 0) {
            setBgColor(col.getBgColor2());
            setFontColor(col.getFontColor2());
            setFont(col.getRefFont2());
        }
    }

    /**
     * Construct database cell.
     * 
     * @param col The database column object.
     * @param row The row data index.
     * @param colNumber This cell's column number.
     */
    ReportCell(ReportColumn col, int row, int colNumber) {
        this(col, row, row, colNumber);
    }

    /**
     * Construct database cell.
     * 
     * @param col The database column object.
     * @param fRow The first row index.
     * @param currRow The current row index.
     * @param colNumber This cell's column number.
     */
    ReportCell(ReportColumn col, int fRow, int currRow, int colNumber) {
        super.copy(col);
        setDataFormat(col.getDataFormat());

        int alternateRow = col.getAlternateRow();
        boolean dualcolorOnRowBreak = col.isDualColorOnRowBreak();

        if (((alternateRow > 0) && (currRow / alternateRow) % 2 != 0) ||
            (dualcolorOnRowBreak && colNumber % 2 != 0) ||
            (col.getDualColorColInfoIndex() != null &&
            col.getIsBGColor2(fRow))) {
            setBgColor(col.getBgColor2());
            setFontColor(col.getFontColor2());
            setFont(col.getRefFont2());
        }
    }

    /**
     * Return format object this cell used.
     * 
     * @return DataFormat
     */
    public IFormat getDataFormat() {
        return format;
    }

    /**
     * Set format object to this cell.
     * 
     * @param fmt This cell data format.
     */
    public void setDataFormat(IFormat fmt) {
        format = fmt;
    }

    /**
     * Copy another cell object properties to this cell.
     * 
     * @param cell Another cell object.
     */
    public void copy(ReportCell cell) {
        super.copy(cell);
        setDataFormat(cell.getDataFormat());
        formulaName = cell.getFormulaName();
        this.formulaObj = cell.getFormulaObj();
        this.formula = cell.getFormula();
        this.sqlType = cell.getSQLType();
    }

    /**
     * Copy another cell object's properties in deeper way to this cell.
     * 
     * @param cell Another cell object.
     */
    public void deepCopy(ReportCell cell) {
        super.deepCopy(cell);
        setDataFormat(cell.getDataFormat());
        formulaName = cell.getFormulaName();
        this.formulaObj = cell.getFormulaObj();
        this.formula = cell.getFormula();
        this.sqlType = cell.getSQLType();
    }

    /**
     * Copy properties from source cell to this cell, except cell text value.
     * 
     * @param cell Source cell.
     */
    public void copyTemplate(ReportCell cell) {
        super.copyTemplate(cell);

        // Check to see if we can apply the data format
        if (FormatUtil.isFormatAppliabled(getDataFormat(),
                cell.getDataFormat())) {
            setDataFormat(cell.getDataFormat());
        }

        formulaName = cell.getFormulaName();
        this.formulaObj = cell.getFormulaObj();
        this.formula = cell.getFormula();
        this.sqlType = cell.getSQLType();
    }

    /**
     * Applies template cell properties to this cell, except cell text value.
     * 
     * @param cell Template cell.
     */
    public void applyTemplate(ReportCell cell) {
        super.applyTemplate(cell);

        // Check to see if we can apply the data format
        // Keep the current format when both formats are of format type 4
        if (FormatUtil.isFormatAppliabled(getDataFormat(),
                cell.getDataFormat())) {
            boolean skip = false;
            if (format != null && cell.getDataFormat() != null) {
                if ((format.getFormatType() == 4) &&
                    (cell.getDataFormat().getFormatType() == 4)) {
                    skip = true;
                }
            }

            if (!skip) {
                setDataFormat(cell.getDataFormat());
            }
        }
    }

    /**
     * Test if another reference object is deep identical with this cell.
     * 
     * @param cell Another cell object.
     * 
     * @return boolean <b>true</b> if deep identical, otherwise <b>false</b>.
     */
    public boolean equals(ReportCell cell) {
        if (cell == this) {
            return true;
        }

        if (!super.equals(cell)) {
            return false;
        }

        if ((this.format == null) && (cell.format != null)) {
            return false;
        }

        if (this.format == null) {
            // do nothing
        } else if ((cell.format == null) ||
                (this.format.getTextFormat().equals(cell.format.getTextFormat()) ==
                false)) {
            return false;
        }

        if ((this.formulaName == null) && (cell.getFormulaName() != null)) {
            return false;
        }

        if ((this.formulaName != null) &&
                (this.formulaName.equals(cell.getFormulaName()) == false)) {
            return false;
        }

        if (this.formulaObj != cell.getFormulaObj()) {
            return false;
        }

        if ((this.formula == null) && (cell.getFormula() != null)) {
            return false;
        }

        if ((this.formula != null) &&
                (this.formula.equals(cell.getFormula()) == false)) {
            return false;
        }

        if (this.sqlType != cell.getSQLType()) {
            return false;
        }

        return true;
    }

    /**
     * Set the formula object.
     * 
     * @param reportFormula The formula object.
     */
    public void setFormulaObj(Formula reportFormula) {
        formulaObj = reportFormula;
        formulaName = formulaObj.getName();
        formula = formulaObj.getText();

        if (reportFormula.getSQLType() >= 0)
            sqlType = formulaObj.getSQLType();

        IFormat fmt = FormatUtil.createFormat(DataType.mapType(sqlType));

        if (format == null ||
                FormatUtil.isFormatAppliabled(format, fmt) == false) {
            setDataFormat(fmt);
        }
    }

    /**
     * Get the formula object.
     * 
     * @return Formula.
     */
    public Formula getFormulaObj() {
        return formulaObj;
    }

    /**
     * Get the formula name.
     * 
     * @return String The formula name.
     */
    public String getFormulaName() {
        if (formulaObj != null)
            return formulaObj.getName();

        return formulaName;
    }

    public String getFormula() {
        if (formulaObj != null)
            return formulaObj.getText();

        if (formula != null)
            return formula;

        return formulaName;
    }

    /**
     * Get the sql data type.
     * 
     * @return Int The sql data type.
     */
    public int getSQLType() {
        if (formulaObj != null)
            sqlType = formulaObj.getSQLType();

        return sqlType;
    }

    public void setSQLType(int t) {
        sqlType = t;
    }

    /**
     * (Optional) Writes the fields of this object to out.
     * 
     * @param out DataOutput
     * @exception IOException
     */
    public void write(DataOutput out)
    throws IOException {
        FormatUtil.writeDataFormat(out, format);
        if (getFormulaName() != null)
            IOUtil.writeStr(out, getFormulaName());
        else
            IOUtil.writeStr(out, getFormula());
        out.writeInt(getSQLType());

        if (getFormulaObj() != null && !(this instanceof ColumnHeader))
            setText("");

        super.write(out);
    }

    /**
     * (Required) Writes the fields of this object to out in XML format.
     * 
     * @param out DataOutput
     * @param rootElement boolean
     * @exception IOException
     */
    public void writeXML(DataOutput out, boolean rootElement)
    throws IOException {
        if (rootElement)
            out.writeBytes("<" + XMLTAG + ">\n");

        FormatUtil.writeXMLDataFormat(out, format);
        if (getFormulaName() != null)
            out.writeBytes("<REPORTCELL_FORMULA>" +
                XMLUtil.encodeCDATA(getFormulaName()) +
                "</REPORTCELL_FORMULA>\n");
        else if (getFormula() != null)
            out.writeBytes("<REPORTCELL_FORMULA>" +
                XMLUtil.encodeCDATA(getFormula()) + "</REPORTCELL_FORMULA>\n");
        out.writeBytes("<REPORTCELL_SQLTYPE>" +
            DataType.getTypeName(getSQLType()) + "</REPORTCELL_SQLTYPE>\n");

        if (getFormulaObj() != null && !(this instanceof ColumnHeader))
            setText("");

        super.writeXML(out, false);

        if (rootElement)
            out.writeBytes("</" + XMLTAG + ">\n");
    }

    /**
     * Create database cell from XML DOM node.
     * 
     * @param elem XML DOM node.
     * @param version Version number of the node.
     * 
     * @return ReportCell Database cell.
     * @exception Exception
     */
    public static ReportCell createCell(Node elem, int version)
    throws Exception {
        if (!elem.getNodeName().equalsIgnoreCase(XMLTAG)) {
            throw (new Exception("'" + XMLTAG + "' element expected, but found '" +
                    elem.getNodeName() + "' element."));
        }

        ReportCell reportCell = new ReportCell();
        reportCell.readXML(elem, version);

        return reportCell;
    }

    /**
     * Read the object in XML form from the Document node.
     * 
     * @param elem Document node
     * @param version Document version
     * @exception Exception
     */
    public void readXML(Node elem, int version)
    throws Exception {
        formulaName = null;

        boolean hasREPORTCELL = false;
        NodeList list = elem.getChildNodes();

        for (int i = 0; i < list.getLength(); i++) {
            Node c = list.item(i);

            if (getDataFormat() == null)
                setDataFormat(FormatUtil.readXMLDataFormat(c, version));

            if (c.getNodeName().equalsIgnoreCase("REPORTCELL_FORMULA")) {
                if (version >= 70)
                    formulaName = LoadXMLReportHelper.readCDATA(c);
                else
                    formula = LoadXMLReportHelper.readCDATA(c);
            } else if (c.getNodeName().equalsIgnoreCase("REPORTCELL_SQLTYPE")) {
                sqlType = DataType.findType(LoadXMLReportHelper.readText(c));
                hasREPORTCELL = true;
            }
        }

        if (hasREPORTCELL == false)
            throw (new Exception("Missing '" + XMLTAG + "' attribute."));

        super.readXML(elem, version);
    }

    /**
     * Creates a database cell from a DataInput stream. Return the
     * database cell object. The application must call readXMLReference to resolve
     * this cell object. (i.e. cross referencing)
     * 
     * @param in DataInput
     * @param version File Version
     * 
     * @return ReportCell
     * @exception Exception
     */
    public static ReportCell createCell(DataInput in, int version)
    throws Exception {
        ReportCell reportCell = new ReportCell();
        reportCell.read(in, version);

        return reportCell;
    }

    /**
     * Reads the fields for this object from in.
     * 
     * @param in DataInput
     * @param version The report version no.
     * @exception Exception
     */
    public void read(DataInput in, int version)
    throws Exception {
        if (version >= 2)
            setDataFormat(FormatUtil.readDataFormat(in, version));

        if (version >= 70)
            formulaName = IOUtil.readStr(in);
        else
            formula = IOUtil.readStr(in);

        sqlType = in.readInt();

        super.read(in, version);
    }

    /**
     * Return a new document object which has exactly same properties
     * and values with the cloned object.
     * 
     * @param obj Reference object to be copied.
     * 
     * @return A new document reference object.
     */
    public static ReportCell clone(ReportCell obj) {
        if (obj instanceof ReportLine) {
            ReportLine ret = new ReportLine();
            ret.copy((ReportLine) obj);

            return ret;
        } else if (obj instanceof ReportGrid) {
            ReportGrid ret = new ReportGrid();
            ret.copy((ReportGrid) obj);

            return ret;
        } else if (obj instanceof ReportChartObject) {
            ReportChartObject ret = new ReportChartObject();
            ret.copy((ReportChartObject) obj);

            return ret;
        } else if (obj instanceof ReportImage) {
            ReportImage ret = new ReportImage();
            ret.copy((ReportImage) obj);

            return ret;
        } else if (obj instanceof SubReportObject) {
            SubReportObject ret = new SubReportObject();
            ret.copy((SubReportObject) obj);

            return ret;
        } else if (obj instanceof FormattedCell) {
            FormattedCell ret = new FormattedCell();
            ret.copy((FormattedCell) obj);

            return ret;
        } else if (obj instanceof ReportRTFObject) {
            ReportRTFObject ret = new ReportRTFObject(null);
            ret.copy((ReportRTFObject) obj);

            return ret;
        }

        ReportCell ret = new ReportCell();
        ret.copy(obj);

        return ret;
    }

    public boolean formulaReferenced(Formula formula) {
        if (formula == this.formulaObj)
            return true;

        return false;
    }

    /**
     * Creates the formula object from formula text.
     * @param report The report object.
     */
    public void createFormulaObject(Report report) {
        if ((formulaObj == null) && (formula != null)) {
            try {
                formulaObj = new Formula("formula" +
                        (report.formulas.size() + 1), formula);

                ByteArrayInputStream bs = new ByteArrayInputStream(formula.getBytes());
                NewFormulaParser p = new NewFormulaParser(bs);
                formulaObj.setFormula(p.parse(report.formulas,
                        report.getQueryParameters(),
                        report.getFormulaParameters(), null));
                formulaObj.getDatatype(report);
                report.formulas.addElement(formulaObj);
            } catch (Throwable t) {
                // malformed formulas are ignored
                formulaObj = null;
            }
        }
    }

    /**
     * Creates the formula object from formula text.
     * @param report The report object.
     */
    public void createFormulaObjectFromText(Report report) {
        if (formula != null) {
            try {
                formulaObj = new Formula(formula, formula);

                ByteArrayInputStream bs = new ByteArrayInputStream(formula.getBytes());
                NewFormulaParser p = new NewFormulaParser(bs);
                formulaObj.setFormula(p.parse(report.formulas,
                        report.getQueryParameters(),
                        report.getFormulaParameters(), null));
                formulaObj.getDatatype(report);
            } catch (Throwable t) {
                // malformed formulas are ignored
            }
        }
    }

    /**
     * Creates the formula object based on formula name from formula text.
     * @param report The report object.
     */
    public void createFormulaObjectFromName(Report report) {
        if (formulaName != null) {
            for (int i = 0; i < report.formulas.size(); i++) {
                Formula formula = (Formula) report.formulas.elementAt(i);

                if (formulaName.equals(formula.getName())) {
                    formula.getDatatype(report);
                    setFormulaObj(formula);

                    return;
                }
            }
        }

        if (formulaObj == null) {
            formula = formulaName;
            createFormulaObjectFromText(report);
        }
    }

    /*
     * Returns -1 if this is not a col-based formula.
     * @return int Database column number referenced in this cell.
     */
    public int getColIndex(ReportTable table) {
        if (formulaObj == null)
            return -1;

        String formulaText = formulaObj.getText();

        if (formulaText.startsWith("{") && formulaText.endsWith("}")) {
            String colname = formulaText.substring(formulaText.indexOf("{") +
                    1, formulaText.length() - 1);

            for (int i = 0; i < table.getColumnCount(); i++)
                if (table.getColumn(i).getText().equals(colname))
                    return i;

            return -1;
        } else if (formulaText.indexOf("COL(") >= 0) {
            int pos = formulaText.indexOf("COL(");

            String colnum = formulaText.substring(pos + 4,
                formulaText.indexOf(")", pos));

            return Integer.parseInt(colnum.trim());
        } else
            return -1;
    }

    public void setScriptedValue(Object value) {
        this.scriptedValue = value;
    }

    public Object getScriptedValue() {
        return this.scriptedValue;
    }
}
