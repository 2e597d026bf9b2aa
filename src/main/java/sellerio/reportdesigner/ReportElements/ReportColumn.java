/*
 * Holds one report column: its row values (data), an optional set of values before aggregation
 * (actualdata), alternate-row display settings, and per-row format overrides. The overrides are
 * kept two ways: a Vector of FormattedCell matched by each cell's row index, and a Hashtable keyed
 * by FormattedRowKey, which pairs a row with its row-break ids. getFormatCell turns one row into a
 * renderable element: an image, a document, an image or document built from a URL, or a ReportCell
 * that picks up any override and then passes through the cell script. write/read and
 * writeXML/readXML persist the settings in a fixed order that the readers must mirror, with the
 * superclass part handled last. The copy and template methods share vectors, tables and arrays
 * with the source; they rebuild only font2.
 */
package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.awt.Font;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.Aggregation;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.Script;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.ICellScript;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.ImageURLFormat;
import sellerio.reportdesigner.util.StringFormat;
import sellerio.reportdesigner.util.TextURLFormat;
import sellerio.reportdesigner.util.internal.BooleanCompare;
import sellerio.reportdesigner.util.internal.DateCompare;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ICompareObject;
import sellerio.reportdesigner.util.internal.NumberCompare;
import sellerio.reportdesigner.util.internal.SortObject;
import sellerio.reportdesigner.util.internal.StringCompare;

/**
 * This class is the database column.
 */
public class ReportColumn extends ReportElement implements Serializable {

  /**
   * Column-wide data format used by getFormatData(row) and handed to the cell script; readXML
   * fills it from the first unmatched child node while it is still null.
   */
  private IFormat format;
  /**
   * When set, it has the last word on every ReportCell or ReportDocument that getFormatCell
   * returns.
   */
  private ICellScript cellScript = null;
  /**
   * Values as drawn; setTopNData may shrink this to a single aggregated value.
   */
  private java.util.Vector data;
  /**
   * Values kept before aggregation; getActualData falls back to data when this is null or empty.
   */
  private java.util.Vector actualdata = null;
  /**
   * Alternate background that getFormatCell applies to image cells in odd row groups or odd row
   * breaks; defaults to light gray.
   */
  private Color bgColor2 = new Color(233, 233, 233);
  private Color fontColor2 = java.awt.Color.black;
  private Font font2 = FontTable.newFont("Dialog",
                                         java.awt.Font.PLAIN,
                                         QbUtil.getAdjustedFont(12, true));
  /**
   * Row-group size for alternating colors; 0 turns it off. With 2, data rows 0 and 1 keep the
   * normal background and rows 2 and 3 get bgColor2, because 2/2 = 1 is odd.
   */
  private int altRow = 0;
  private String dbTableName;
  private boolean dualColorOnRowBreak = false;
  /**
   * Stored exactly as passed in, with no copy; write and writeXML emit its length followed by each
   * entry.
   */
  private int[] dualColorColInfoIndex;
  private boolean[] isBGColor2; // Indicates whether each cell uses the alternate color.
  
  /**
   * When non-null, getDrillDownData returns this one object for every row.
   */
  private Object drillDownData = null;

  /**
   * Overrides looked up by FormattedCell row index; setFormattedCell keeps at most one entry per
   * row index.
   */
  private java.util.Vector formattedCells = null;
  /**
   * Overrides keyed by row plus row-break ids, so the same row can carry different overrides in
   * different break groups.
   */
  private Hashtable formattedCellsTable = null;

  /**
   * createColumn compares node names to this tag case-insensitively.
   */
  public static final String XMLTAG = "REPORTCOLUMN";

  /**
   * A new column starts with a white background; the copy constructor relies on this before copy()
   * overwrites it.
   */
  public ReportColumn() {
    super();
    setBgColor(Color.white);
  }

  public ReportColumn(ReportColumn column) {
    this();
    copy(column);
  }

  public ReportColumn(String text) {
    super(text);
    setBgColor(Color.white);
  }

  public ReportColumn(String text, IFormat dataformat) {
    this(text);
    this.format = dataformat;
  }

  public ReportColumn(String text,
                      String dbTableName,
                      IFormat dataformat) {
    this(text);
    this.dbTableName = dbTableName;
    this.format = dataformat;
  }

  /**
   * The given table is stored by reference, so later additions through this column also change the
   * caller's table.
   */
  public ReportColumn(String text,
                      String dbTableName,
                      IFormat dataformat,
                      Hashtable formattedCellsTable) {
    this(text);
    this.dbTableName = dbTableName;
    this.format = dataformat;
    this.formattedCellsTable = formattedCellsTable;
  }

  /**
   * A hidden column never reports a hit; every hit-test override below applies the same guard
   * before deferring to the superclass.
   */
  public boolean contains(double px, double py) {
    if (!isVisible()) {
      return false;
    }    
    return super.contains(px, py);
  }

  public boolean containsX(double px, double py) {
    if (!isVisible()) {
      return false;
    }
    return super.containsX(px, py);
  }

  public boolean containsY(double px, double py) {
    if (!isVisible()) {
      return false;
    }
    return super.containsY(px, py);
  }

  public boolean inTopHalf(double py) {
    if (!isVisible()) {
      return false;
    }
    return super.inTopHalf(py);
  }

  public boolean inBottomHalf(double py) {
    if (!isVisible()) {
      return false;
    }
    return super.inBottomHalf(py);
  }

  public boolean inLeftHalf(double px) {
    if (!isVisible()) {
      return false;
    }
    return super.inLeftHalf(px);
  }

  public boolean inRightHalf(double px) {
    if (!isVisible()) {
      return false;
    }
    return super.inRightHalf(px);
  }

  public boolean inLeftEnd(double px) {
    if (!isVisible()) {
      return false;
    }
    return super.inLeftEnd(px);
  }

  public boolean inRightEnd(double px, double py) {
    if (!isVisible()) {
      return false;
    }
    return super.inRightEnd(px, py);
  }

  /**
   * Copies the source column's settings into this one. Data goes into a new Vector through
   * getData/setData, and font2 is rebuilt from the source's name, style and size. The format, cell
   * script, formatted-cell vector and table, dual-color index array and isBGColor2 array are
   * shared with the source. A null table name in the source leaves this column's name unchanged.
   */
  public void copy(ReportColumn copyto) {      

    super.copy(copyto);

    this.setDataFormat(copyto.getDataFormat());
    this.setCellScript(copyto.getCellScript());
    setVisible(copyto.isVisible());
    setData(copyto.getData());

    setBgColor2(copyto.getBgColor2());
    setFontColor2(copyto.getFontColor2());
    setFont2(FontTable.newFont(copyto.getRefFont2().getName(),
                               copyto.getRefFont2().getStyle(),
                               copyto.getRefFont2().getSize()));
    setAlternateRow(copyto.getAlternateRow());
    
    
    setFormattedCells(copyto.getFormattedCells());
    setFormattedCellsTable(copyto.getFormattedCellsTable());
    if (copyto.getDBTableName() != null) {
      setDBTableName(copyto.getDBTableName());
    }
    
    setDualColorOnRowBreak(copyto.isDualColorOnRowBreak());
    setDualColorColInfoIndex(copyto.getDualColorColInfoIndex());

    this.isBGColor2 = copyto.isBGColor2;
  }

  public void copyTemplate(ReportColumn copyto) {
    copyTemplate(copyto, false);    
  }

  /**
   * Applies the source as a template, then copies the script settings only when bScript is true.
   * The formatted cells are shared as well, even though applyTemplate already shares them.
   */
  public void copyTemplate(ReportColumn copyto, boolean bScript) {

    applyTemplate(copyto);

    if (bScript) {
      setScriptName(copyto.getScriptName());
    }
    if (bScript) {
      setScriptObj(copyto.getScriptObj());
    }
    if (bScript) {
      setScript(copyto.getScript());
    }
    if (bScript) {
      setSecurityMap(copyto.getSecurityMap());
    }
    
    setFormattedCells(copyto.getFormattedCells());
    setFormattedCellsTable(copyto.getFormattedCellsTable());

    // When both formats exist, the source format is taken only if FormatUtil accepts it. When
    // either is null, the source format is taken unconditionally, so a null source format clears
    // this column's format.
    if (getDataFormat() != null &&
        copyto.getDataFormat() != null) {

      if (FormatUtil.isFormatAppliabled(getDataFormat(), copyto.getDataFormat())) {
        setDataFormat(copyto.getDataFormat());
      }
    }
    else {
      setDataFormat(copyto.getDataFormat());    
    }

    if (copyto.getDBTableName() != null) {
      setDBTableName(copyto.getDBTableName());
    }    
  }
  
  /**
   * applyTemplate can change the position through the superclass, so the old x and y are saved and
   * put back afterwards.
   */
  public void copyTemplateExceptOrigin(ReportColumn copyto) {
    double x = getX();
    double y = getY();

    applyTemplate(copyto);
    this.setCellScript(copyto.getCellScript());
    
    setX(x);
    setY(y);
  }
  
  /**
   * Works like copy() but through the superclass deepCopy, and it also copies the header text.
   */
  public void deepCopy(ReportColumn copyto) {

    super.deepCopy(copyto);

    this.setDataFormat(copyto.getDataFormat());
    this.setCellScript(copyto.getCellScript());
    setVisible(copyto.isVisible());
    setData(copyto.getData());

    setBgColor2(copyto.getBgColor2());
    setFontColor2(copyto.getFontColor2());
    setFont2(FontTable.newFont(copyto.getRefFont2().getName(),
                               copyto.getRefFont2().getStyle(),
                               copyto.getRefFont2().getSize()));
    setAlternateRow(copyto.getAlternateRow());

    setCellScript(copyto.getCellScript());
    setText(copyto.getText());
        
    setFormattedCells(copyto.getFormattedCells());
    setFormattedCellsTable(copyto.getFormattedCellsTable());
    if (copyto.getDBTableName() != null) {
      setDBTableName(copyto.getDBTableName());
    }    
    
        
    setDualColorOnRowBreak(copyto.isDualColorOnRowBreak());
    setDualColorColInfoIndex(copyto.getDualColorColInfoIndex());

    this.isBGColor2 = copyto.isBGColor2;
  }

  /**
   * Same as deepCopy except for one step: the source's data Vector itself is assigned to this
   * column instead of being copied.
   */
  public void positionCopy(ReportColumn copyto) {

    super.deepCopy(copyto);

    this.setDataFormat(copyto.getDataFormat());
    this.setCellScript(copyto.getCellScript());
    setVisible(copyto.isVisible());
    // After this, addData, setData(row, …) or replaceData on either column changes both columns.
    this.data = copyto.data;

    setBgColor2(copyto.getBgColor2());
    setFontColor2(copyto.getFontColor2());
    setFont2(FontTable.newFont(copyto.getRefFont2().getName(),
                               copyto.getRefFont2().getStyle(),
                               copyto.getRefFont2().getSize()));
    setAlternateRow(copyto.getAlternateRow());

    setCellScript(copyto.getCellScript());
    setText(copyto.getText());
    
    setFormattedCells(copyto.getFormattedCells());
    setFormattedCellsTable(copyto.getFormattedCellsTable());
    if (copyto.getDBTableName() != null) {
      setDBTableName(copyto.getDBTableName());
    }    
    
    setDualColorOnRowBreak(copyto.isDualColorOnRowBreak());
    setDualColorColInfoIndex(copyto.getDualColorColInfoIndex());

    this.isBGColor2 = copyto.isBGColor2;
  }

  /**
   * Takes the source's display settings but never its data or cell script. The data format changes
   * only when both formats exist and FormatUtil accepts the source's; a null on either side leaves
   * this column's format alone.
   */
  public void applyTemplate(ReportColumn copyto) {

    super.applyTemplate(copyto);

    if (getDataFormat() != null &&
        copyto.getDataFormat() != null) {

      if (FormatUtil.isFormatAppliabled(getDataFormat(), copyto.getDataFormat())) {
        setDataFormat(copyto.getDataFormat());
      }

    }

    setVisible(copyto.isVisible());

    setBgColor2(copyto.getBgColor2());
    setFontColor2(copyto.getFontColor2());
    setFont2(FontTable.newFont(copyto.getRefFont2().getName(),
                               copyto.getRefFont2().getStyle(),
                               copyto.getRefFont2().getSize()));
    setAlternateRow(copyto.getAlternateRow());

    setFormattedCells(copyto.getFormattedCells());
    setFormattedCellsTable(copyto.getFormattedCellsTable());
    
    if (copyto.getDBTableName() != null) {
      setDBTableName(copyto.getDBTableName());
    }    
    
    setDualColorOnRowBreak(copyto.isDualColorOnRowBreak());
    setDualColorColInfoIndex(copyto.getDualColorColInfoIndex());

    this.isBGColor2 = copyto.isBGColor2;
  }
  
  public void setDBTableName(String DBTableName) {
      this.dbTableName = DBTableName;
  }
  
  public String getDBTableName() {
      return dbTableName;
  }

  public void setAlternateRow(int altrow) {
    this.altRow = altrow;
  }

  public int getAlternateRow() {
    return altRow;
  }

  public void setDualColorOnRowBreak(boolean dualColorOnRowBreak) {
    this.dualColorOnRowBreak = dualColorOnRowBreak;
  }

  public boolean isDualColorOnRowBreak() {
    return dualColorOnRowBreak;
  }

  public void setDualColorColInfoIndex(int[] dualColorColInfoIndex) {
    this.dualColorColInfoIndex = dualColorColInfoIndex;
  }

  public int[] getDualColorColInfoIndex() {
    return dualColorColInfoIndex;
  }

  /**
   * Returns 0 when no indexes are set.
   */
  public int getDualColorColInfoCount() {
    if (dualColorColInfoIndex == null) {
      return 0;
    }
    return dualColorColInfoIndex.length;
  }

  /**
   * Records whether a row uses the alternate color. The array is created lazily with data.size()
   * slots, and it is regrown to data.size() when row passes its end. For example, a 3-slot array
   * with 5 data rows and row 4 becomes a 5-slot array with the first 3 flags kept. data must be
   * non-null, and row must be below data.size().
   */
  public void setIsBGColor2(int row, boolean value) {
    
    if (isBGColor2 == null) {
      isBGColor2 = new boolean[data.size()];
    }
    
    if (row >= isBGColor2.length) {
      boolean[] tmpArray = new boolean[data.size()];

      for (int i = 0; i < isBGColor2.length; i++) {
        tmpArray[i] = isBGColor2[i];
      }      

      isBGColor2 = tmpArray;
    }
    
    isBGColor2[row] = value;
  }

  /**
   * Returns false when no flag has ever been set; once the array exists, row must lie within it.
   */
  public boolean getIsBGColor2(int row) {
    if (isBGColor2 != null) {
      return isBGColor2[row];
    }

    return false;
  }

  public Color getBgColor2() {
    return bgColor2;
  }

  public void setBgColor2(Color bgcolor) {
    this.bgColor2 = bgcolor;
  }

  public Color getFontColor2() {
    return fontColor2;
  }

  public void setFontColor2(Color fontcolor) {
    this.fontColor2 = fontcolor;
  }

  /**
   * Returns a clone, so callers cannot change this column's font; getRefFont2 returns the live
   * object, which the copy methods read from.
   */
  public Font getFont2() {
    return FontTable.clone(font2);
  }

  public Font getRefFont2() {
    return font2;
  }

  public void setFont2(Font font) {
    font2 = font;
  }

  public IFormat getDataFormat() {
    return format;
  }

  public void setDataFormat(IFormat format) {
    this.format = format;
  }

  public ICellScript getCellScript() {
    return cellScript;
  }

  public void setCellScript(ICellScript cellScript) {
    this.cellScript = cellScript;
  }

  public Vector getFormattedCells() {
    return formattedCells;
  }

  public void setFormattedCells(Vector formattedCells) {
    this.formattedCells = formattedCells;
  }

  public int getFormattedCellsCount() {
    if (formattedCells == null) {
      return 0;
    }
    return formattedCells.size();
  }

  public Hashtable getFormattedCellsTable() {
    return formattedCellsTable;
  }

  public void setFormattedCellsTable(Hashtable formattedCells) {
    this.formattedCellsTable = formattedCells;
  }

  public int getFormattedCellsTableCount() {
    if (formattedCellsTable != null) {
      return formattedCellsTable.size();
    }
    return 0;
  }

  /**
   * Used by the readers to fill the keyed table, creating it on first use.
   */
  private void addFormattedCellToHashTable(FormattedRowKey fRowKey, FormattedCell fCell) {
    if (formattedCellsTable == null) {
      formattedCellsTable = new Hashtable();
    }

    formattedCellsTable.put(fRowKey, fCell);
  }

  /**
   * row here is a position in the override list, not a data row index; use getFormattedCellAtRow
   * to look up by row.
   */
  public Object getFormattedData(int row) {
    if (formattedCells == null) {
      return null;
    }

    return formattedCells.elementAt(row);
  }

  public FormattedCell getFormattedCell(int cnt) {
    if (formattedCells == null) {
      return null;
    }

    return (FormattedCell) formattedCells.elementAt(cnt);
  }

  /**
   * Linear search that returns the first override whose row index matches, or null.
   */
  public FormattedCell getFormattedCellAtRow(int rowIndex) {
	    if (formattedCells == null) {
	      return null;
	    }
	    for (int i = 0; i < formattedCells.size(); i++) {
	      if (rowIndex == getFormattedCell(i).getRowIndex()) {
	        return getFormattedCell(i);
	      }
	    }
	    return null;	  
  }
  
  public void addFormattedCell(FormattedCell fCell) {
    setFormattedCell(fCell);
  }

  /**
   * Replaces the first override with the same row index, or appends the new one when there is
   * none, so each row keeps only its latest override.
   */
  public void setFormattedCell(FormattedCell fCell) {
    int row = fCell.getRowIndex();
    boolean flag = false;

    if (formattedCells == null) {
      formattedCells = new java.util.Vector();
      formattedCells.addElement(fCell);
    }
    else {
      for (int i = 0; i < formattedCells.size() && !flag; i++) {
        if (row == getFormattedCell(i).getRowIndex()) {
          formattedCells.setElementAt(fCell, i);
          flag = true;
        }
      }

      if (flag == false) {
        formattedCells.addElement(fCell);
      }
    }
  }

  /**
   * The Vector of row-break ids is turned into an int array to build the key.
   */
  public void addFormattedCell(int row, Vector rowBreak, FormattedCell fCell) {
    int[] key = QbUtil.convertVectorToIntArray(rowBreak);
    FormattedRowKey fRowKey = new FormattedRowKey(row, key);

    addFormattedCell(fRowKey, fCell);
  }

  public void addFormattedCell(int row, int[] rowBreak, FormattedCell fCell) {
    FormattedRowKey fRowKey = new FormattedRowKey(row, rowBreak);

    addFormattedCell(fRowKey, fCell);
  }

  /**
   * Hashtable.put replaces any entry whose key is equal under FormattedRowKey's own equality.
   */
  public void addFormattedCell(FormattedRowKey fRowKey, FormattedCell fCell) {
    if (formattedCellsTable == null) {
      formattedCellsTable = new Hashtable();
    }

    formattedCellsTable.put(fRowKey, fCell);
  }

  /**
   * Removes the cell from the list by equality (first occurrence only) and removes the table entry
   * by the row and row-break key; either structure may be absent.
   */
  public void removeFormattedCell(int row, Vector rowBreak, FormattedCell fCell) {
    int[] key = QbUtil.convertVectorToIntArray(rowBreak);

    if (formattedCells != null) {
      formattedCells.removeElement(fCell);
    }
    if (formattedCellsTable != null) {
      formattedCellsTable.remove(new FormattedRowKey(row, key));
    }
  }

  public int getFormattedCellsTableSize() {
    if (formattedCellsTable == null) {
      return 0;
    }

    return formattedCellsTable.size();
  }

  public boolean hasFormattedCell(int row, Vector rowBreak) {
    if (formattedCellsTable == null) {
      return false;
    }

    int[] key = QbUtil.convertVectorToIntArray(rowBreak);
    FormattedRowKey fRowKey = new FormattedRowKey(row, key);

    return formattedCellsTable.containsKey(fRowKey);
  }

  /**
   * True only when the key is present and it maps to this exact cell instance.
   */
  public boolean hasFormattedCell(int row, Vector rowBreak, FormattedCell fCell) {
    if (formattedCellsTable == null) {
      return false;
    }

    int[] key = QbUtil.convertVectorToIntArray(rowBreak);
    FormattedRowKey fRowKey = new FormattedRowKey(row, key);

    return formattedCellsTable.containsKey(fRowKey) && fCell == (FormattedCell) formattedCellsTable.get(fRowKey);
  }

  public int getDataCount() {
    if (data == null) {
      return 0;
    }
    return data.size();
  }

  public Object[] getData() {
    return data == null ? null : QbUtil.toArray(data);
  }

  /**
   * Returns null when there is no data or row is past the end.
   */
  public Object getData(int row) {
    if ((data != null) && (data.size() > row)) {
      return data.elementAt(row);
    }

    return null;
  }

  public String getFormatData(int row) throws Exception {
    return FormatUtil.formatLabel(getData(row), format);
  }

  public String getFormatData(int row, IFormat tmpFormat) throws Exception {
    return FormatUtil.formatLabel(getData(row), tmpFormat);
  }
  
  public ReportElement getFormatCell(int row) throws Exception {
    return getFormatCell(row, row, 0, false);
  }

  /**
   * row selects the value; dataRowIdx is used both to match an override and to compute the
   * alternate color.
   */
  public ReportElement getFormatCell(int row, int dataRowIdx) throws Exception {
    return getFormatCell(row, dataRowIdx, 0, false);
  }

  public ReportElement getFormatCell(int row, int dataRowIdx, int rowBreakId)
      throws Exception {
    return getFormatCell(row, dataRowIdx, rowBreakId, false);
  }

  /**
   * The checks run in a fixed order, and the first match wins. A ReportImage value becomes a fresh
   * image with the column's settings. A ReportDocument value is the stored object itself, updated
   * in place. ImageURLFormat and TextURLFormat build an image or a document from the value's text;
   * if that throws, the code falls through to the next case. Otherwise the result is a ReportCell,
   * using an override unless notFormattedCell is true.
   */
  public ReportElement getFormatCell(int row, int dataRowIdx, int rowBreakId,
      boolean notFormattedCell) throws Exception {

    if (getData(row) instanceof ReportImage) {
      ReportImage image = new ReportImage();
      // The image first takes the stored image's content and then the column's own settings, so
      // column settings win where the two overlap.
      image.copy((ReportImage) getData(row));
      image.copy(this);

      int rowspan = getAlternateRow();

      // Example with altRow 3: dataRowIdx 4 gives 4/3 = 1, which is odd, so bgColor2 is used;
      // dataRowIdx 7 gives 2, which is even, so the normal color stays.
      if (rowspan > 0 && ((dataRowIdx / rowspan) % 2) != 0) {
        image.setBgColor(this.getBgColor2());
      }

      // Applied after the row-group check, so either condition alone switches to the alternate
      // background.
      if (dualColorOnRowBreak) {
        if (rowBreakId % 2 != 0) {
          image.setBgColor(this.getBgColor2());
        }
      }

      return image;
    }
    
    if (getData(row) instanceof ReportDocument) {

      // The cast returns the element held in data, so copy(this) and setText() change the stored
      // value itself.
      ReportCell cell = (ReportCell) getData(row);
      cell.copy(this);
      ((ReportDocument) cell).setText();
      
      if (cellScript != null) {
        cell = cellScript.formatCell(row, cell, cell.getText(), format);
      }

      return cell;
    }

    if (format instanceof ImageURLFormat) {
      ReportImage image = new ReportImage();
      
      image.copy(this);
      
      // A null value or a malformed URL throws here; the exception is swallowed and handling
      // continues with the next case.
      try {
        image.setDataFormat(format);
        image.setImageURL(new URL(getData(row).toString()));        
        return image;
      }
      catch (Exception e) {
      }
    }
    
    if (format instanceof TextURLFormat) {
      ReportDocument doc = new ReportDocument();
      
      doc.copy(this);
      
      try {
        doc.setDataFormat(format);
        
        doc.setRelativePath(getData(row).toString());        
        
        doc.setText();

        return doc;
      }
      catch (Exception e) {
      }
    }
    
      ReportCell cell = null;
      
      // Overrides are matched on dataRowIdx, not on row; the first override whose row index
      // matches is used.
      if (formattedCells != null && !notFormattedCell) {
        boolean flag = false;

        for (int i = 0; i < formattedCells.size() && !flag; i++) {
          if (dataRowIdx == getFormattedCell(i).getRowIndex()) {
            cell = (ReportCell) getFormattedCell(i);
            flag = true;
          }
        }
      }

      if (cell == null) {    
        cell = new ReportCell(this, row, dataRowIdx, rowBreakId);
      }
    
      // A hidden override shows empty text; a visible one formats the value with its own data
      // format instead of the column's.
      if (cell instanceof FormattedCell) {
        if (!((FormattedCell) cell).getVisible()) {
          cell.setText("");
        }
        else {
          cell.setText(getFormatData(row, cell.getDataFormat()));
        }
      }
      else {
        cell.setText(getFormatData(row));
      }

    // The script receives the raw value and the column format, and its return value replaces the
    // cell.
    if (cellScript != null) {
      cell = cellScript.formatCell(row, cell, getData(row), format);
    }

    return cell;
  }

  /**
   * Copies the elements into a new Vector; passing null clears the data.
   */
  public void setData(Object[] data) {
    if (data != null) {
      this.data = new java.util.Vector();
      for (int i = 0; i < data.length; i++) {
        this.data.addElement(data[i]);
      }
    }
    else {
      this.data = null;
    }
  }

  public void addData(Object rawData) {
    if (data == null) {
      data = new Vector();
    }
    
    data.add(rawData);
  }

  /**
   * Does nothing when there is no data; otherwise idx must be an existing index, and the value
   * there is swapped in place.
   */
  public void replaceData(Object rawData, int idx) {
    if (data == null)  return;
    
    data.remove(idx);
    data.add(idx, rawData);    
  }

  /**
   * data must already exist and row must be in range.
   */
  public void setData(int row, Object data) {
    this.data.setElementAt(data, row);
  }

  /**
   * actualdata must be non-null; its elements are copied into a new Vector.
   */
  public void setActualData(Object[] actualdata) {

    this.actualdata = new Vector();

    for (int i = 0; i < actualdata.length; i++) {
      this.actualdata.addElement(actualdata[i]);
    }
  }

  public Object[] getActualData() {
    return actualdata == null || actualdata.size() == 0 ? QbUtil.toArray(data) : QbUtil.toArray(actualdata);
  }

  /**
   * When a script object is set, the script runs once per actual value on a fresh ReportCell, and
   * the scripted value is collected. The data format comes from the SQL type of the report column
   * that colIndex maps to. A row whose script throws prints the trace and leaves null at that
   * index. Without a script object, the actual data is returned as is.
   */
  public Object[] getScriptedData(ReportTable dataTable, Report report,
                                     int colIndex) {
      
    if (getScriptObj() != null) {
      Object[] value = new Object[getActualData().length];
      for (int i = 0; i < getActualData().length; i++) {
        Object valueAtRow = getActualData()[i];
        try {
          IFormat cellScriptDataFormat = FormatUtil.createFormat(DataType.mapType(report.getSQLType(report.getColInfoIndex(colIndex))));
          ReportCell cell = new ReportCell();
          cell.setScriptedValue(valueAtRow);
          getScriptObj().applyScript(dataTable, i, 1, 1, 1, 1, report, cell, valueAtRow, cellScriptDataFormat);          
          value[i] = cell.getScriptedValue();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return value;
    }
    return getActualData();
  }

  public void setDrillDownData(Object data) {
    drillDownData = data;
  }

  public Object getDrillDownData(int row) {
    if (drillDownData != null) {
      return drillDownData;
    }

    return getData(row);
  }

  /**
   * Field order is format, bgColor2, fontColor2, font2, altRow, dual-color flag, index count and
   * indexes, override count and overrides, table count and key/cell pairs, then the superclass.
   * read() must consume the fields in this same order.
   */
  public void write(DataOutput output) throws IOException {
    FormatUtil.writeDataFormat(output, format);
    IOUtil.writeColor(output, bgColor2);
    IOUtil.writeColor(output, fontColor2);
    IOUtil.writeFont(output, font2);
    output.writeInt(altRow);
    
    output.writeBoolean(dualColorOnRowBreak);
    if (dualColorColInfoIndex != null) {
      output.writeInt(dualColorColInfoIndex.length);
      for (int i = 0; i < dualColorColInfoIndex.length; i++) {
        output.writeInt(dualColorColInfoIndex[i]); 
      }      
    } else {
      // A count of 0 stands for a missing index array, and read() leaves the array unset for it.
      output.writeInt(0);
    }

    int cnt = getFormattedCellsCount();
    output.writeInt(cnt);
    for (int i = 0; i < cnt; i++) {
      getFormattedCell(i).write(output);
    }
    
    // A Hashtable cannot hold null values, so the number of pairs written always matches this
    // count.
    output.writeInt(getFormattedCellsTableCount());
    if (formattedCellsTable != null) {
      Enumeration keys = formattedCellsTable.keys();
      while (keys.hasMoreElements()) {
        FormattedRowKey fRowKey = (FormattedRowKey) keys.nextElement();
        FormattedCell fCell = (FormattedCell) formattedCellsTable.get(fRowKey);
        if (fCell != null) {
          fRowKey.write(output);
          fCell.write(output);
        }
      }
    }
    
    super.write(output);
  }

  /**
   * tag controls only the enclosing element; the child elements are always written.
   */
  public void writeXML(DataOutput output, boolean tag) throws IOException {
    if (tag) {
      output.writeBytes("<REPORTCOLUMN>\n");
    }

    FormatUtil.writeXMLDataFormat(output, format);
    if (bgColor2 != null) {
      // Colors are written as the packed int from getRGB; readXML rebuilds them with new
      // Color(int), which makes them opaque.
      output.writeBytes("<REPORTCOLUMN_BGCOLOR2>" + bgColor2.getRGB() + "</REPORTCOLUMN_BGCOLOR2>\n");
    }
    if (fontColor2 != null) {
      output.writeBytes("<REPORTCOLUMN_FONTCOLOR2>" + fontColor2.getRGB() + "</REPORTCOLUMN_FONTCOLOR2>\n");
    }
    // font2 must be non-null here, unlike the two colors, which are skipped when null.
    output.writeBytes("<REPORTCOLUMN_FONTNAME2>" + XMLUtil.encodeCDATA(font2.getName()) + "</REPORTCOLUMN_FONTNAME2>\n");
    output.writeBytes("<REPORTCOLUMN_FONTSTYLE2>" + font2.getStyle() + "</REPORTCOLUMN_FONTSTYLE2>\n");
    output.writeBytes("<REPORTCOLUMN_FONTSIZE2>" + font2.getSize() + "</REPORTCOLUMN_FONTSIZE2>\n");

    output.writeBytes("<REPORTCOLUMN_ALTERNATEROW>" + altRow + "</REPORTCOLUMN_ALTERNATEROW>\n");
        
    output.writeBytes("<REPORTCOLUMN_DUALCOLORONROWBREAK>" + dualColorOnRowBreak + "</REPORTCOLUMN_DUALCOLORONROWBREAK>\n");
    // The count element comes before its index elements, because readXML allocates the array when
    // it reads the count.
    output.writeBytes("<REPORTCOLUMN_DUALCOLORCOLINFOCOUNT>" + getDualColorColInfoCount() + "</REPORTCOLUMN_DUALCOLORCOLINFOCOUNT>\n");
    if (dualColorColInfoIndex != null) {
      for (int i = 0; i < dualColorColInfoIndex.length; i++) {
        output.writeBytes("<REPORTCOLUMN_DUALCOLORCOLINFOINDEX>" + dualColorColInfoIndex[i] + "</REPORTCOLUMN_DUALCOLORCOLINFOINDEX>\n");
      }
    }    
        
    int cnt = getFormattedCellsCount();
    output.writeBytes("<REPORTCOLUMN_FORMATTEDCELLSCOUNT>" + cnt + "</REPORTCOLUMN_FORMATTEDCELLSCOUNT>\n");
    if (cnt > 0) {
      for (int i = 0; i < cnt; i++) {
        getFormattedCell(i).writeXML(output, true);
      }
    }
    
    int rowCnt = getFormattedCellsTableCount();
    output.writeBytes("<REPORTCOLUMN_FORMATTEDCELLSTABLECOUNT>" + rowCnt + "</REPORTCOLUMN_FORMATTEDCELLSTABLECOUNT>\n");
    if (rowCnt > 0) {
      Enumeration keys = formattedCellsTable.keys();
      while (keys.hasMoreElements()) {
        FormattedRowKey fRowKey = (FormattedRowKey) keys.nextElement();
        FormattedCell fCell = (FormattedCell) formattedCellsTable.get(fRowKey);
        if (fCell != null) {
          output.writeBytes("<REPORTCOLUMN_FORMATTEDCELLSTABLEENTRY>");
          fRowKey.writeXML(output, true);
          fCell.writeXML(output, true);
          output.writeBytes("</REPORTCOLUMN_FORMATTEDCELLSTABLEENTRY>\n");
        }
      }
    }
    
    // The superclass fields go inside this column's element, without a tag of their own.
    super.writeXML(output, false);

    if (tag) {
      output.writeBytes("</REPORTCOLUMN>\n");
    }
  }

  /**
   * Rejects any node whose name is not the column tag, then parses the node into a new column.
   */
  public static ReportColumn createColumn(Node node, int version) throws Exception {
    if (!node.getNodeName().equalsIgnoreCase(XMLTAG)) {
      throw new Exception("'" + XMLTAG + "' element expected, but found '" + node.getNodeName() + "' element.");
    }

    ReportColumn column = new ReportColumn();
    column.readXML(node, version);
    return column;
  }

  /**
   * The background is cleared first, so it stays null unless the superclass part sets it. Each
   * child element is matched by name, and any other child is offered to the data-format reader
   * while the format is still null. Unless the alternate-row, font name, font style and font size
   * elements were all present, the method throws and the superclass part is not read.
   */
  public void readXML(Node node, int version) throws Exception {
    boolean isAlternateRow = false;
    String fontName = null;
    // count serves two purposes: it is the next slot for dual-color indexes, and it is later
    // overwritten by the override and table counts.
    int fontStyle = -1, fontSize = -1, count = 0;
    setBgColor(null);

    NodeList nodeList = node.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node nodeItem = nodeList.item(i);
      if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_VISIBLE")) {
        // Only files older than version 138 store visibility here.
        if (version < 138) {
          setVisible(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(nodeItem)));
        }
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_BGCOLOR2")) {
        setBgColor2(new Color(Integer.parseInt(LoadXMLReportHelper.readText(nodeItem))));
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_FONTCOLOR2")) {
        setFontColor2(new Color(Integer.parseInt(LoadXMLReportHelper.readText(nodeItem))));
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_FONTNAME2")) {
        fontName = LoadXMLReportHelper.readCDATA(nodeItem);
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_FONTSTYLE2")) {
        fontStyle = Integer.parseInt(LoadXMLReportHelper.readText(nodeItem));
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_FONTSIZE2")) {
        fontSize = Integer.parseInt(LoadXMLReportHelper.readText(nodeItem));
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_ALTERNATEROW")) {
        setAlternateRow(Integer.parseInt(LoadXMLReportHelper.readText(nodeItem)));
        isAlternateRow = true;
      }      
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_DUALCOLORONROWBREAK")) {
        setDualColorOnRowBreak(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(nodeItem)));
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_DUALCOLORCOLINFOCOUNT")) {
        // Index elements that appear before this count element fail, because the array does not
        // exist yet.
        dualColorColInfoIndex = new int[Integer.parseInt(LoadXMLReportHelper.readText(nodeItem))];
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_DUALCOLORCOLINFOINDEX")) {
        dualColorColInfoIndex[count++] = Integer.parseInt(LoadXMLReportHelper.readText(nodeItem));
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_FORMATTEDCELLSCOUNT")) {
        count = Integer.parseInt(LoadXMLReportHelper.readText(nodeItem));
        // FORMATTEDCELL children need this element beforehand with a count above zero; otherwise
        // the list is still null when they arrive.
        if (count > 0 && formattedCells == null) {
          formattedCells = new java.util.Vector();
        }
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("FORMATTEDCELL")) {
        FormattedCell fCell = FormattedCell.createFormattedCell(nodeItem, version);
        
        formattedCells.addElement(fCell);
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase("REPORTCOLUMN_FORMATTEDCELLSTABLECOUNT")) {
        count = Integer.parseInt(LoadXMLReportHelper.readText(nodeItem));
        if (count > 0 && formattedCellsTable == null) {
          formattedCellsTable = new Hashtable();
        }
      }
      else if (nodeItem.getNodeName().equalsIgnoreCase(
          "REPORTCOLUMN_FORMATTEDCELLSTABLEENTRY")) {
        NodeList list2 = nodeItem.getChildNodes();
        FormattedRowKey fRowKey = null;
        FormattedCell fCell = null;
        for (int j = 0; j < list2.getLength(); j++) {
          Node nodeItem2 = list2.item(j);
          if (nodeItem2.getNodeName().equalsIgnoreCase("FORMATTEDROWKEY")) {
            fRowKey = FormattedRowKey.createFormattedRowKey(nodeItem2, version);
          }
          else if (nodeItem2.getNodeName().equalsIgnoreCase("FORMATTEDCELL")) {
            fCell = FormattedCell.createFormattedCell(nodeItem2, version);
          }
        }

        if (formattedCellsTable == null) {
          formattedCellsTable = new Hashtable();
        }

        if (fRowKey != null && fCell != null) {
          addFormattedCellToHashTable(fRowKey, fCell);
        }
      }
      else if (getDataFormat() == null) {
        setDataFormat(FormatUtil.readXMLDataFormat(nodeItem, version));
      }
    }

    // Font style and size start at -1, so a missing element leaves that sentinel in place and
    // triggers the exception.
    if (isAlternateRow && fontName != null && fontStyle != -1 && fontSize != -1) {
      setFont2(FontTable.newFont(fontName, fontStyle, fontSize));
      super.readXML(node, version);
    }
    else {
      throw new Exception("Missing '" + XMLTAG + "' attributes.");
    }
  }

  public static ReportColumn createColumn(DataInput input, int version) throws Exception {
    ReportColumn column = new ReportColumn();
    column.read(input, version);
    return column;
  }

  /**
   * Reads fields in the order write() emits them, gated by file version: visibility only before
   * 138, the dual-color flag from 73, the index list from 105, overrides from 36 and keyed
   * overrides from 38.
   */
  public void read(DataInput input, int version) throws Exception {
    setDataFormat(FormatUtil.readDataFormat(input, version));
    if (version < 138) {
      setVisible(input.readBoolean());
    }
    setBgColor2(IOUtil.readColor(input));
    setFontColor2(IOUtil.readColor(input));
    setFont2(IOUtil.readFont(input));
    setAlternateRow(input.readInt());    
    if (version >= 73) {
      setDualColorOnRowBreak(input.readBoolean());
    }
    if (version >= 105) {
      int count = input.readInt();
      // A count of 0 leaves the index array as it was.
      if (count > 0) {
        dualColorColInfoIndex = new int[count];
        for (int i = 0; i < count; i++) {
          dualColorColInfoIndex[i] =input.readInt();
        }
      }
    }
    
    if (version >= 36) {
      int cnt = input.readInt();
      // Existing overrides are kept, and the cells read here are appended after them.
      if (cnt > 0 && getFormattedCells() == null) {
        formattedCells = new Vector();
      }

      for (int i = 0; i < cnt; i++) {
        FormattedCell fCell = FormattedCell.createFormattedCell(input, version);
        
        formattedCells.addElement(fCell);
      }
      setFormattedCells(formattedCells);
    }
    
    if (version >= 38) {
      int cnt = input.readInt();
      if (cnt > 0 && getFormattedCellsTable() == null) {
        formattedCellsTable = new Hashtable();
      }

      for (int i = 0; i < cnt; i++) {
        FormattedRowKey fRowKey = FormattedRowKey.createFormattedRowKey(input, version);
        FormattedCell fCell = FormattedCell.createFormattedCell(input, version);
        addFormattedCellToHashTable(fRowKey, fCell);
      }
    }    
    
    super.read(input, version);

  }

  /**
   * Only acts when the current format is a StringFormat: 7 switches it to ImageURLFormat, 8 to
   * TextURLFormat, and any other value leaves it unchanged.
   */
  public void setStringFormat(int formatType) {
    if (format instanceof StringFormat) {
      if (formatType == 7) {
        setDataFormat(new ImageURLFormat());
      }      
      else if (formatType == 8) {
        setDataFormat(new TextURLFormat());
      }
    }
  }

  /**
   * Returns the row indexes in sorted order as computed by SortObject, or null when there is no
   * data. Each value gets its own comparator type.
   */
  public int[] sort(boolean isAsc) {
    int size = getDataCount();
    if (size == 0) {
      return null;
    }

    Object compare = null;

    ICompareObject[] sortArray = new ICompareObject[size];

      for (int i = 0; i < size; i++) {
        sortArray[i] = compareFor(getData(i), i);
      }

    return SortObject.sortIndex(sortArray, isAsc);
  }

  /**
   * Values that are not Boolean, Number, String or Date compare as a null string, keeping their
   * row index.
   */
  private ICompareObject compareFor(Object value, int i) {
    if (value instanceof Boolean) {
      return new BooleanCompare((Boolean) value, i);
    }
    else if (value instanceof Number) {
      return new NumberCompare((Number) value, i);
    }
    else if (value instanceof String) {
      return new StringCompare((String) value, i);
    }
    else if (value instanceof Date) {
      return new DateCompare((Date) value, i);
    }
    else {
      return new StringCompare(null, i);
    }
  }

  /**
   * Falls back to sorting data when there is no actual data.
   */
  public int[] sortActualdata(boolean isAsc) {
    if (actualdata == null) {
      return sort(isAsc);
    }

    int size = actualdata.size();
    ICompareObject[] sortArray = new ICompareObject[size];

    // The comparator type is chosen from the first element when it is a Boolean, Number, String or
    // Date, and every element is cast to that type; otherwise each element picks its own, as in
    // sort(). A column of mixed types throws ClassCastException, and an empty actualdata fails
    // on elementAt(0).
    if (actualdata.elementAt(0) instanceof Boolean) {
      for (int i = 0; i < size; i++) {
        sortArray[i] = new BooleanCompare((Boolean) actualdata.elementAt(i), i);
      }
    }
    else if (actualdata.elementAt(0) instanceof Number) {
      for (int i = 0; i < size; i++) {
        sortArray[i] = new NumberCompare( (Number) actualdata.elementAt(i), i);
      }
    }
    else if (actualdata.elementAt(0) instanceof String) {
      for (int i = 0; i < size; i++) {
        sortArray[i] = new StringCompare( (String) actualdata.elementAt(i), i);
      }
    }
    else if (actualdata.elementAt(0) instanceof Date) {
      for (int i = 0; i < size; i++) {
        sortArray[i] = new DateCompare( (Date) actualdata.elementAt(i), i);
      }
    }
    else {
      for (int i = 0; i < size; i++) {
        sortArray[i] = compareFor(actualdata.elementAt(i), i);
      }
    }
    return SortObject.sortIndex(sortArray, isAsc);
  }

  /**
   * A hidden column never counts as referencing a script; otherwise only the script name is
   * compared.
   */
  public boolean scriptReferenced(Script tmpScript) {
    if (!isVisible()) return false;

    if (tmpScript.getName().equals(getScriptName())) {
      return true;
    }

    return false;
  }

  /**
   * When isTopN is false, rows are gathered in the order given by index, from data when the
   * measure is NONE and from actualdata otherwise; for example, index {2, 0} gives [row 2, row 0].
   * When isTopN is true, the first index.length rows of data are kept in their current order, and
   * the index values are ignored.
   */
  public void setTopNData(int[] index, boolean isTopN, short statisticsMeasure) {
    Vector vector = new Vector();
    if (!isTopN){    	

      if (statisticsMeasure == IAggregateConstants.NONE) {
        for (int i = 0; i < index.length; i++) {
          vector.addElement(data.elementAt(index[i]));
        }
      }
      else {
    	  for (int i = 0; i < index.length; i++) {
              vector.addElement(actualdata.elementAt(index[i]));
          }
      }
    }
    else {      
      // Stops at the end of data, so an index array longer than the data keeps every row.
      for (int i = 0; i < index.length && i < data.size(); i++) {
        vector.addElement(data.elementAt(i));
      }
    }

    actualdata = vector;

    //draw data
    if (statisticsMeasure == IAggregateConstants.NONE) {
      // data and actualdata now share the same Vector, so changing one changes the other.
      data = vector;
    }
    else {
      data = new Vector();
      // With a measure set, only the single aggregate of the gathered values is drawn, while
      // actualdata keeps the rows.
      data.addElement(Aggregation.getComputedValue(statisticsMeasure, vector.toArray()));
    }
  }
  
  // Recomputes this formula column's values; the data is left unchanged if any value fails.
  public void recalculateFormulaColumnValue(Report report, int colIndex, ReportTable reportTable) {
    
    Vector tempDataVector = new Vector();
      
    try {
      // The row count comes from the current data, and each row's value comes from the formula
      // object of the report's column at colIndex.
      for (int i = 0; i < getDataCount(); i++) {
        tempDataVector.addElement(report.colInfo[colIndex].getFormulaObj().getValue(reportTable, i, 1, 1, 1, 1, report, null, null, true)); 
      }
      data = tempDataVector;
    }
    catch(Exception e) {
    }
  }
}
