/*
 * Keeps one section of a report table: an ordered array of cells, three lookup tables keyed by
 * Vectors of Integer indices (extra section cells, formatted replacement cells by column position,
 * and heights), and a list of nested sub sections. Most whole-section operations, such as security
 * levels, paths, sub report updates, formula and script resolution and grid-line linking, act on
 * this section's cells and then recurse into every sub section. Binary write/read and
 * writeXML/readXML emit and consume fields in one fixed order, with read gating fields on the
 * stream version. Methods that change cells set isModified, and getWidth, write and writeXML run
 * formatSection first so the stored width covers every cell. When cross-tab columns change, copy,
 * adjustColumnIndex and findExtraCrossTabCells rewrite COL(n) references in formulas and shift
 * cell positions.
 */
package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.NewFormulaParser;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.Script;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.ISubReport;
import sellerio.reportdesigner.util.internal.FormatUtil;

/**
 * The <code>ReportSection</code> class represents a section of a report table.
 * <p/>
 * A ReportSection extends ReportTableElement. It holds the cells of the section,
 * section cells and formatted cells stored per key, section heights per key,
 * and a list of nested sub sections.
 *
 * @see ReportElement
 * @see ReportTableElement
 * @see ReportTable
 */
public class ReportSection extends ReportTableElement implements Serializable {
    /**
     * Main cells of the section in drawing order; index positions matter, because
     * formattedCellsTable refers to cells by their index in this array.
     */
    private sellerio.reportdesigner.ReportElements.ReportCell cells[];

    /**
     * Set by cell-changing methods and cleared by formatSection; getWidth, write and writeXML
     * check it so the section width is recomputed lazily, only when cells have changed.
     */
    private boolean isModified = false;

    /**
     * Maps a Vector of Integer key values to a Vector of extra cells for that key; created on
     * first use, so it stays null while no section cell has been added or read.
     */
    private Hashtable sectionCellsTable = null;
    /**
     * Maps a Vector key to a Hashtable from an Integer index in cells to the cell that replaces
     * the cell at that index for that key.
     */
    private Hashtable formattedCellsTable = null;
    /**
     * Maps a Vector key to a Double height; getHeight answers -1 for keys that are missing.
     */
    private Hashtable heightTable = null;
    private boolean repeatOnEveryPage;
    private boolean isResetPageNumber = false;
    /**
     * Set by addSection, insertSection, read and readXML on the sections they create; the copy
     * methods leave it unchanged.
     */
    private ReportSection parentSection = null;
    /**
     * Nested sub sections in order; most recursive walks below check it for null, because copy
     * methods can assign another section's list to it.
     */
    private Vector sectionList = new Vector();
    public static final String XMLTAG = "REPORTSECTION";

    /**
     * Section class initial constructor
     */
    public ReportSection() {
        // setBorder runs while cells is still null; getCellCount then answers 0, so no cell is
        // touched, and the empty array assigned next lets later loops run without null checks.
        super();
        setBorder(0);
        setBgColor(null);
        cells = new ReportCell[0];
    }

    /**
     * ReportSection constructor
     * <p/>
     *
     * @param id
     */
    public ReportSection(String id) {
        super(id);
        setBorder(0);
        setBgColor(null);
        cells = new ReportCell[0];
        // Runs setID again now that cells exists; with an empty array only the section's own ID
        // changes.
        setID(id);
    }

    public ReportSection(String id, String text) {
        // The text argument goes to the one-argument constructor as its ID, and setID then
        // replaces that ID with id.
        this(text);
        setID(id);
    }

    public ReportSection(ReportTableElement elem) {
        this();
        // No ReportSection copy overload accepts a ReportTableElement, so this call goes to an
        // inherited copy method.
        copy(elem);
    }

    public ReportSection(ReportCell cells[]) {
        this();
        // Keeps the given array itself as the cell array, not a copy, and marks the section
        // modified.
        setData(cells);
    }

    /**
     * Answers the array of cells in the section
     *
     * @return
     */
    public ReportCell[] getCells() {
        // Returns the live array; storing into it changes the section without setting isModified.
        return cells;
    }

    /**
     * method description
     *
     * @param cell
     * @return
     */
    public boolean hasCell(ReportCell cell) {
        // Compares by identity, so an equal but distinct cell is not found.
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] == cell) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Answers the array of cells that are ReportImage objects on the section
     *
     * @return
     */
    public ReportImage[] getReportImages() {
        Vector v1 = new Vector();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof ReportImage) {
                v1.addElement(cells[i]);
            }
        }
        // Answers null rather than an empty array when no cell is a ReportImage, so callers must
        // check for null.
        if (v1 == null || v1.size() == 0) {
            return null;
        } else {
            ReportImage arrImg[] = new ReportImage[v1.size()];
            for (int i = 0; i < v1.size(); i++) {
                arrImg[i] = (ReportImage) v1.elementAt(i);
            }
            return arrImg;
        }
    }

    /**
     * Answers the array of cells that are not ReportImage objects on the section
     *
     * @return
     */
    public sellerio.reportdesigner.ReportElements.ReportCell[] getTextCells() {
        Vector v1 = new Vector();
        for (int i = 0; i < cells.length; i++) {
            if (!(cells[i] instanceof ReportImage)) {
                v1.addElement(cells[i]);
            }
        }
        // Answers null when every cell is a ReportImage or the section has no cells.
        if (v1 == null || v1.size() == 0) {
            return null;
        } else {
            ReportCell arrCell[] = new ReportCell[v1.size()];
            for (int i = 0; i < v1.size(); i++) {
                arrCell[i] = (ReportCell) v1.elementAt(i);
            }
            return arrCell;
        }
    }

    /**
     * Adds a cell to the array of cells of the section
     *
     * @param cell reportcell to be added
     */
    public void addData(ReportCell cell) {
        // A cell with an empty ID takes an ID derived from the section's ID; the current cell
        // array goes with it to setID.
        if (!getID().equals("") && cell.getID().equals("")) {
            cell.setID(getID(), cells);
        }
        // Builds an array one longer and copies the old cells in; a null cells field is treated as
        // empty, giving a one-element array.
        ReportCell newCells[] = new ReportCell[(cells != null) ? cells.length + 1 : 1];
        for (int i = 0; i < newCells.length - 1; i++) {
            newCells[i] = cells[i];
        }
        newCells[newCells.length - 1] = cell;
        // setData marks the section modified, so the next getWidth widens the section if the new
        // cell reaches past it.
        setData(newCells);
    }

    /**
     * Adds a section cell
     *
     * @param cell section cell to be added
     * @param key  array of index values signifying keys of the currently signified section (usually row and column )
     */
    public void addSectionCell(ReportCell cell, int key[]) {
        // Vector keys compare element by element, so int arrays with the same values in the same
        // order reach the same table entry.
        addSectionCell(cell, convertToVector(key));
    }

    /**
     * Adds a section cell
     *
     * @param cell section cell to be added
     * @param key  vector of index values signifying keys of the currently signified section (usually row and column )
     */
    public void addSectionCell(ReportCell cell, Vector key) {
        // The table is created on first use; until then the lookups below answer false or null.
        if (sectionCellsTable == null) {
            sectionCellsTable = new Hashtable();
        }

        Vector cellVector;
        // Appends to the existing vector for the key; a key mapped to null gets a fresh vector
        // here, which the put below stores.
        if (sectionCellsTable.containsKey(key)) {
            cellVector = (Vector) sectionCellsTable.get(key);
            if (cellVector == null) {
                cellVector = new Vector();
            }
            cellVector.addElement(cell);
        } else {
            cellVector = new Vector();
            cellVector.addElement(cell);
        }

        // The ID is assigned against the other cells under this key, not against the main cell
        // array.
        if (!getID().equals("") && cell.getID().equals("")) {
            cell.setID(getID(), QbUtil.toArray(cellVector));
        }

        // Stores the vector again even when it is already present; this is what stores a new
        // vector created for a missing or null entry.
        sectionCellsTable.put(key, cellVector);

        isModified = true;
    }

    /**
     * Deletes a section cell
     *
     * @param cell given section cell to be deleted
     * @param key  array of index values signifying keys of the currently signified section (usually row and column )
     */
    public void deleteSectionCell(ReportCell cell, int key[]) {
        deleteSectionCell(cell, convertToVector(key));
    }

    /**
     * Deletes a section cell
     *
     * @param cell given section cell to be deleted
     * @param key  vector of index values signifying keys of the currently signified section (usually row and column )
     */
    public void deleteSectionCell(ReportCell cell, Vector key) {
        // A missing table, null key or unknown key makes this a no-op.
        if (sectionCellsTable == null || key == null) {
            return;
        }

        if (!sectionCellsTable.containsKey(key)) {
            return;
        }

        Vector cellVector = (Vector) sectionCellsTable.get(key);
        if (cellVector == null) {
            return;
        }

        // Removes only the first element equal to cell and keeps the key, even when its vector
        // becomes empty, so hasSectionCells still answers true.
        cellVector.removeElement(cell);
    }

    /**
     * Checks to see if there are section cell of the given key
     *
     * @param key array of index values signifying keys of the currently signified section (usually row and column )
     * @return boolean indicating if there are cells of the given key
     */
    public boolean hasSectionCells(int key[]) {
        return hasSectionCells(convertToVector(key));
    }

    /**
     * Checks to see if there are section cell of the given key
     *
     * @param key vector of index values signifying keys of the currently signified section (usually row and column )
     * @return boolean indicating if there are cells of the given key
     */
    public boolean hasSectionCells(Vector key) {
        if (sectionCellsTable == null || key == null) {
            return false;
        }
        // Checks only that the key is present; a key holding an empty vector still counts.
        return sectionCellsTable.containsKey(key);
    }

    /**
     * Checks to see if the section cell given exists in the indicated key
     *
     * @param cell given section cell to be checked for
     * @param key  array of index values signifying keys of the currently signified section (usually row and column )
     * @return boolean indicating if the section cell given exists in the indicated key
     */
    public boolean hasSectionCell(ReportCell cell, int key[]) {
        return hasSectionCell(cell, convertToVector(key));
    }

    /**
     * Checks to see if the section cell given exists in the indicated key
     *
     * @param cell given section cell to be checked for
     * @param key  vector of index values signifying keys of the currently signified section (usually row and column )
     * @return boolean indicating if the section cell given exists in the indicated key
     */
    public boolean hasSectionCell(ReportCell cell, Vector key) {
        if (hasSectionCells(key)) {
            // hasSectionCells has already confirmed that the table exists and holds the key; the
            // loop matches by identity.
            Vector cellVector = (Vector) sectionCellsTable.get(key);
            for (int i = 0; i < cellVector.size(); i++) {
                if (((ReportCell) cellVector.elementAt(i)) == cell) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns a vector containing a set of section cells of a particular key
     *
     * @param key array of index values signifying keys of the currently signified section
     *            (usually row and column).
     * @return Vector containing a set of section cells of a particular key or null if no cells exist
     */
    public Vector getSectionCells(int key[]) {
        return getSectionCells(convertToVector(key));
    }

    /**
     * Returns a vector containing a set of section cells of a particular key
     *
     * @param key vector of index values signifying keys of the currently signified section
     *            (usually row and column).
     * @return Vector containing a set of section cells of a particular key or null if no cells exist
     */
    public Vector getSectionCells(Vector key) {
        // Answers the stored vector itself, so changes to it affect the section.
        if (hasSectionCells(key)) {
            return (Vector) sectionCellsTable.get(key);
        } else {
            return null;
        }
    }

    /**
     * Answers the Hashtable object containing section cells
     *
     * @return java.util.Hashtable
     */
    public Hashtable getSectionCellsTable() {
        // The table is shared, not copied; the copy methods pass it between sections by reference.
        return sectionCellsTable;
    }

    /**
     * Sets the Hashtable object containing section cells
     * <p/>
     * divided into vector keys
     *
     * @param htable Table containing the section cells
     */
    public void setSectionCellsTable(Hashtable htable) {
        sectionCellsTable = htable;
    }

    /**
     * Answers the number of section cells
     *
     * @return
     */
    public int getSectionCellsCount() {
        // Counts keys, not cells: two keys holding five cells in total give 2, and write stores
        // this as the number of entries.
        if (sectionCellsTable == null) {
            return 0;
        } else {
            return sectionCellsTable.size();
        }
    }

    /**
     * Stores the section of a given key and height
     *
     * @param height double value
     * @param key    array of index values of the current section
     */
    public void setHeightOfSection(double height, int key[]) {
        // Stores the height under the Vector form of the key, the same form getHeight uses for
        // lookups.
        addToHeightTable(height, convertToVector(key));
    }

    /**
     * Stores the section of a given key and height
     *
     * @param height double value
     * @param key    the vector having the array of index values of the current section
     */
    public void addToHeightTable(double height, Vector key) {
        // Created lazily; a later put for an equal key replaces the old height.
        if (heightTable == null) {
            heightTable = new Hashtable();
        }
        Double dblHeight = new Double(height);
        heightTable.put(key, dblHeight);
    }

    /**
     * Answers the corresponding height of a given key
     *
     * @param key integer array of index values which is to be checked for height
     * @return value of height or -1 if not found
     */
    public double getHeightOfSection(int key[]) {
        return getHeight(convertToVector(key));
    }

    /**
     * Answers the corresponding height of a given key
     *
     * @param key Vector containing the integer array of index values which is to be checked for height
     * @return value of height or -1 if not found
     */
    public double getHeight(Vector key) {
        // -1 marks a missing table, null key or unknown key, so a stored height of -1 cannot be
        // told apart from a missing one.
        if (heightTable == null || key == null) {
            return -1;
        }
        Double height = (Double) heightTable.get(key);
        if (height != null) {
            return height.doubleValue();
        } else {
            return -1;
        }
    }

    /**
     * Answers the heighttable
     *
     * @return Hashtable object
     */
    public Hashtable getHeightTable() {
        return heightTable;
    }

    /**
     * Sets the heighttable
     *
     * @param heightTable Hashtable object holding the heights of the current section
     */
    public void setHeightTable(Hashtable heightTable) {
        this.heightTable = heightTable;
    }

    /**
     * Answers the number of entries in the height table
     *
     * @return number of entries in the heightable or 0 if the heightable does not exist
     */
    public int getHeightTableCount() {
        // Counts keys, which is the number of height entries.
        if (heightTable == null) {
            return 0;
        } else {
            return heightTable.size();
        }
    }

    /**
     * Add a formatted cell
     *
     * @param cell       the active/formatted cell
     * @param clickedpre the cell whose position in the section gives the index of the formatted cell
     * @param key        the key of the active cell
     */
    public void addFormattedCell(ReportCell cell, ReportCell clickedpre, Vector key) {
        // Created lazily on the first formatted cell.
        if (formattedCellsTable == null) {
            formattedCellsTable = new Hashtable();
        }
        // Obtain the corresponding index of clickedCell
        int col = 0;
        // Finds clickedpre by identity; if it is not in cells, col ends at cells.length and the
        // entry is stored under that index.
        for (; col < cells.length; col++) {
            if (cells[col] == clickedpre) {
                break;
            }
        }

        // An existing entry for the same key and column index is overwritten, so each index holds
        // at most one formatted cell per key.
        if (formattedCellsTable.containsKey(key)) {
            Hashtable ht = (Hashtable) formattedCellsTable.get(key);
            ht.put(new Integer(col), cell);
        } else {
            Hashtable ht = new Hashtable();
            ht.put(new Integer(col), cell);
            formattedCellsTable.put(key, ht);
        }
        // Marking modified makes the next width query or write reformat the section.
        isModified = true;
    }

    /**
     * Checks for the existence of formatted section cell of a given key
     *
     * @param key integer array of index values which is to be checked for existence of a formatted section cell
     * @return true formatted section cell exists else false
     */
    public boolean hasFormattedCell(Vector key) {
        if (formattedCellsTable == null || key == null) {
            return false;
        }
        // True as soon as the key has any formatted cells, whatever their column indexes.
        return formattedCellsTable.containsKey(key);
    }

    /**
     * Checks for the existence of formatted section cell in a given key
     *
     * @param clicked active/formatted cell
     * @param key     Vector containing the integer array of index values which is to be checked for existence of a formatted section cell
     * @return true formatted section cell exists else false
     */
    public boolean hasFormattedCell(ReportCell clicked, Vector key) {
        if (hasFormattedCell(key)) {
            Hashtable ht = (Hashtable) formattedCellsTable.get(key);
            int col = 0;
            // The same identity search as addFormattedCell, so a cell that is not in cells is
            // looked up under index cells.length.
            for (; col < cells.length; col++) {
                if (cells[col] == clicked) {
                    break;
                }
            }
            return ht.containsKey(new Integer(col));
        } else {
            return false;
        }
    }

    /**
     * Checks for the existence of clicked cell in a given formatted section cell
     *
     * @param clicked
     * @param key
     * @return boolean
     */
    public boolean hasThisFormattedCell(ReportCell clicked, Vector key) {
        if (hasFormattedCell(key)) {
            Hashtable htable = (Hashtable) formattedCellsTable.get(key);
            // Hashtable.contains tests the values, so this asks whether clicked is itself one of
            // the formatted cells stored for key.
            return htable.contains(clicked);
        } else {
            return false;
        }
    }

    /**
     * Checks for the existence of formatted section cell in a given key and returns the same of a given key
     *
     * @param clicked
     * @param key
     * @return ReportCell, the formatted section cell of a given key
     */
    public sellerio.reportdesigner.ReportElements.ReportCell getFormattedCell(ReportCell clicked, Vector key) {
        if (hasFormattedCell(key)) {
            Hashtable ht = (Hashtable) formattedCellsTable.get(key);
            // Maps clicked to its position in cells and answers the formatted cell stored at that
            // index, or null when the index has none.
            int col = 0;
            for (; col < cells.length; col++) {
                if (cells[col] == clicked) {
                    break;
                }
            }
            return (sellerio.reportdesigner.ReportElements.ReportCell) (ht.get(new Integer(col)));
        } else {
            return null;
        }
    }

    /**
     * Checks for the existence of formatted section cell in a given key and returns the same of a given key
     *
     * @param key
     * @return formatted section cell of a given key
     */
    public Hashtable getFormattedCells(Vector key) {
        // Answers the stored inner table itself, keyed by Integer index, or null when the key is
        // absent.
        if (!hasFormattedCell(key)) {
            return null;
        }
        return (Hashtable) formattedCellsTable.get(key);
    }

    /**
     * Replace a cell with a formatted cell
     *
     * @param cell
     * @param clicked
     * @param key
     */
    public void replaceCell(ReportCell cell, ReportCell clicked, int key[]) {
        // Records the formatted cell for the key only; the cell array itself is unchanged.
        addFormattedCell(cell, clicked, convertToVector(key));
    }

    /**
     * Checks for the existence of formatted section cell in a given key
     *
     * @param key array of index values which is to be checked for existence of a formatted section cell
     */
    public boolean hasFormattedCell(int key[]) {
        return hasFormattedCell(convertToVector(key));
    }

    /**
     * Checks for the existence of clicked cell in a given formatted section cell
     *
     * @param clicked active/formatted cell
     * @param key     array of index values which is to be checked for existence of a formatted section cell
     * @return boolean
     */
    public boolean hasFormattedCell(ReportCell clicked, int key[]) {
        return hasFormattedCell(clicked, convertToVector(key));
    }

    /**
     * Checks for the existence of formatted section cell in a given key and returns the same of a given key
     *
     * @param clicked active/formatted cell
     * @param key     array of index values which is to be checked for existence of a formatted section cell
     * @return formatted section cell of a given key
     */
    public sellerio.reportdesigner.ReportElements.ReportCell getFormattedCell(ReportCell clicked, int key[]) {
        return getFormattedCell(clicked, convertToVector(key));
    }

    /**
     * Returns formatted cells of a given key
     *
     * @param key array of index values which is to be checked for existence of a formatted section cell
     * @return formatted section cells of a given key
     */
    public Hashtable getFormattedCells(int key[]) {
        return getFormattedCells(convertToVector(key));
    }

    /**
     * Converts to vector
     *
     * @param arr
     * @return
     */
    private Vector convertToVector(int arr[]) {
        // Boxes each int as an Integer, in order, so key {2, 5} becomes a Vector of 2 and 5, equal
        // to any other Vector built from those same values.
        Vector v = new Vector();
        for (int i = 0; i < arr.length; i++) {
            v.addElement(new Integer(arr[i]));
        }
        return v;
    }

    /**
     * Answers the Hashtable listing all the formatted cells
     *
     * @return
     */
    public Hashtable getFormattedCellsTable() {
        return formattedCellsTable;
    }

    /**
     * Sets the Hashtable listing all the formatted cells
     *
     * @param hTable
     */
    public void setFormattedCellsTable(Hashtable hTable) {
        formattedCellsTable = hTable;
    }

    /**
     * Answers the number of formatted cells
     *
     * @return number of formatted cells or 0 if there are none
     */
    public int getFormattedCellsCount() {
        // Counts keys, each of which may hold several formatted cells.
        if (formattedCellsTable == null) {
            return 0;
        } else {
            return formattedCellsTable.size();
        }
    }

    public void copy(ReportSection rs) {
        // Passing -1 as the column and null lists skips every column adjustment, which makes this
        // a plain copy of properties, cells and tables.
        copy(rs, 0, -1, null, null, false);
    }

    public void copy(ReportSection rs, int difference, int col, Vector collist, ReportCell[] cellList, boolean override) {
        // forceFormatClicked defaults to false, so with override true the cells are copied only
        // when rs has some.
        copy(rs, difference, col, collist, cellList, override, false);
    }

    /**
     * copy from another section, shifting column references by difference when it is nonzero
     *
     * @param rs
     */
    public void copy(ReportSection rs, int difference, int col, Vector collist, ReportCell[] cellList, boolean override, boolean forceFormatClicked) {
        // Superclass properties are copied first; the section-level flags and the modified state
        // follow from rs.
        super.copy(rs);
        setRepeatOnEveryPage(rs.isRepeatOnEveryPage());
        setResetPageNumber(rs.isResetPageNumber());
        isModified = rs.isModified;
        // The cross-tab branch runs only for a nonzero shift, a valid column and a column list,
        // and it changes rs itself: its COL references are rewritten and extra cells are appended
        // to it.
        if (difference != 0 && col >= 0 && collist != null) {
            rs.adjustColumnIndex(difference, col, collist, cellList);

            // Takes the cells of this section whose first COL index lies in the newly opened
            // range; their x now holds the offset from col in columns.
            ReportCell[] extraCells = findExtraCrossTabCells(difference, col);

            if (extraCells != null) {
                ReportCell tempCell1 = null;   //row header
                ReportCell tempCell2 = null;   //column header
                // cellList holds the template cells: index 0 for row-level cells and index 1, when
                // present, for column headers.
                if (cellList != null && cellList.length > 0) {
                    tempCell1 = cellList[0];
                }
                if (cellList != null && cellList.length > 1) {
                    tempCell2 = cellList[1];
                }
                double xShift = 0;
                // xShift is the right edge of the column before col; at col 0, or with col past
                // the list, no shift applies.
                if (col - 1 >= 0 && col - 1 < collist.size()) {
                    xShift = ((ReportColumn) collist.elementAt(col - 1)).getX() +
                        ((ReportColumn) collist.elementAt(col - 1)).getWidth();
                }
                for (int i = 0; i < extraCells.length; i++) {
                    if (extraCells[i] != null) {
                        // val holds a column offset here; multiplying by the template width turns
                        // it into a position. With offset 1, width 1.5 and xShift 3, x becomes
                        // 4.5.
                        double val = extraCells[i].getX();
                        double valY = extraCells[i].getY();
                        // Column headers use the column-header template when one is given and
                        // otherwise fall back to the row template, as other cells do.
                        if (extraCells[i] instanceof ColumnHeader) {
                            if (tempCell2 != null) {
                                extraCells[i].applyTemplate(tempCell2);
                                val = val * tempCell2.getWidth() + xShift;
                            } else {
                                extraCells[i].applyTemplate(tempCell1);
                                val = val * tempCell1.getWidth() + xShift;
                            }
                        } else {
                            extraCells[i].applyTemplate(tempCell1);
                            val = val * tempCell1.getWidth() + xShift;
                        }
                        extraCells[i].setX(val);
                        // y is restored because applyTemplate may have changed it.
                        extraCells[i].setY(valY);
                        // Extra cells are appended to rs, so the setData below brings them into
                        // this section along with the rest of rs's cells.
                        rs.addData(extraCells[i]);
                    }
                }
            }
        }
        //forces copying of data
        if (!override || forceFormatClicked || (rs.getData() != null && rs.getData().length > 0)) {
            // The cell array is shared with rs, not copied.
            setData(rs.getData());
        }
        // The three tables and the sub-section list are assigned by reference, so this section and
        // rs share them afterwards.
        setSectionCellsTable(rs.getSectionCellsTable());
        setFormattedCellsTable(rs.getFormattedCellsTable());
        setHeightTable(rs.getHeightTable());
        this.sectionList = rs.sectionList;
    }

    public void deepCopy(ReportSection rs) {
        // The cells are rebuilt as new objects, but the three tables are assigned by reference and
        // remain shared with rs.
        super.deepCopy(rs);
        setRepeatOnEveryPage(rs.isRepeatOnEveryPage());
        setResetPageNumber(rs.isResetPageNumber());
        isModified = rs.isModified;
        setDataForDeepCopy(rs.getData());
        setSectionCellsTable(rs.getSectionCellsTable());
        setFormattedCellsTable(rs.getFormattedCellsTable());
        setHeightTable(rs.getHeightTable());
        // Sub sections are rebuilt one by one through addSection, so each copy gets an ID derived
        // from this section's ID and this section as its parent.
        sectionList = new Vector();
        if (rs.sectionList != null) {
            for (int i = 0; i < rs.sectionList.size(); i++) {
                ReportSection sect = this.addSection();
                try {
                    // A sub section that fails to copy stays in the list as the new, empty section
                    // addSection made.
                    sect.deepCopy(rs.getSection(i));
                } catch (Exception ex) {
                }
            }
        }
    }

    public void copyTemplate(ReportSection rs) {
        copyTemplate(rs, true);
    }

    public void copyTemplate(ReportSection rs, boolean forceClicked) {
        // Sub reports are kept aside first, because the template copy below replaces the cells and
        // they must survive it.
        ReportCell cells[] = this.getData();
        Vector subReports = new Vector();
        try {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] instanceof SubReportObject) {
                    subReports.addElement(cells[i]);
                }
            }
        } catch (Exception e) {
        }
        // The current sub sections are saved because the copy below replaces sectionList with the
        // list of rs.
        Vector oldSectionList = sectionList;
        // override is true, so an rs without cells leaves the current cells; forceClicked makes
        // the copy take rs's cells even then.
        this.copy(rs, 0, -1, null, null, true, forceClicked);
        cells = this.getData();
        try {
            // Clears every sub report, including those that came from rs and those in sub
            // sections, and then puts back only this section's own sub reports.
            removeAllSubReports();
            for (int i = 0; i < subReports.size(); i++) {
                this.addData((ReportCell) subReports.elementAt(i));
            }
        } catch (Exception e) {
        }

        int k = 0;

        // sectionList is at this point the same Vector object as rs's list, so these removals also
        // affect the sub sections of rs.
        if (sectionList != null) {
            for (k = 0; k < sectionList.size(); k++) {
                (((ReportSection) sectionList.elementAt(k))).removeAllSubReports();
            }
        }

        if (oldSectionList != null) {
            if (sectionList != null) {
                k = 0;
                // Each old sub section takes the template of the sub section at the same position
                // and then replaces it; old sections past the end of the new list are appended.
                for (; k < oldSectionList.size(); k++) {
                    if (k < sectionList.size()) {
                        try {
                            ((ReportSection) oldSectionList.elementAt(k)).copyTemplate(
                                (ReportSection) sectionList.elementAt(k));
                            // Inserting at k and removing at k+1 replaces the element at k without
                            // changing the size.
                            sectionList.insertElementAt(oldSectionList.elementAt(k),
                                k);
                            sectionList.removeElementAt(k + 1);
                        } catch (Exception e) {
                        }
                    } else {
                        sectionList.addElement(oldSectionList.elementAt(k));
                    }
                }
            } else {
                // When the template has no list, the old sub sections are kept as they were.
                sectionList = oldSectionList;
            }
        }
    }

    private void removeAllSubReports() {
        ReportCell cells[] = this.getData();
        // Walks backwards because removeData shifts later cells down, and a forward index would
        // skip the cell after each removal.
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i] instanceof SubReportObject) {
                this.removeData(i);
            }
        }
        if (sectionList != null) {
            // Recurses so that sub reports are removed at every depth.
            for (int i = 0; i < sectionList.size(); i++) {
                (((ReportSection) sectionList.elementAt(i))).removeAllSubReports();
            }
        }
    }

    public void applyTemplate(ReportSection rs) {
        // Takes rs's formatting, not its cell array: cells are paired by index, and removing the
        // guard below would break for a section with no cells.
        super.applyTemplate(rs);

        setRepeatOnEveryPage(rs.isRepeatOnEveryPage());
        setResetPageNumber(rs.isResetPageNumber());
        isModified = rs.isModified;
        if (cells != null && rs.cells != null) {
            // Only as many cells as the shorter array holds are paired; with 4 cells here and 2 in
            // rs, cells 2 and 3 keep their look.
            int len = cells.length < rs.cells.length ? cells.length : rs.cells.length;
            for (int i = 0; i < len; i++) {
                cells[i].applyTemplate(rs.cells[i]);
            }
        }
        // The tables and the sub-section list are taken over by reference, as copy does.
        setSectionCellsTable(rs.getSectionCellsTable());
        setFormattedCellsTable(rs.getFormattedCellsTable());
        setHeightTable(rs.getHeightTable());
        this.sectionList = rs.sectionList;
    }

    /**
     * Prepares the structure for HTML display
     *
     * @return
     */
    public Vector getCellForHTML() {
        // Rows of overlapping cells, each row an array ordered by getReportCellForHTML.
        return getReportCellForHTML(cells);
    }

    /**
     * return the text cell in vector type to be used in HTML output
     *
     * @return
     */
    public Vector getTextCellForHTML() {
        // Leaves out images and sub reports, so only text-like cells reach the HTML grouping.
        Vector temp = new Vector();
        for (int i = 0; i < cells.length; i++) {
            if (!(cells[i] instanceof ReportImage) && !(cells[i] instanceof SubReportObject)) {
                temp.addElement(cells[i]);
            }
        }
        ReportCell txtCells[] = new ReportCell[temp.size()];
        for (int i = 0; i < txtCells.length; i++) {
            txtCells[i] = (ReportCell) temp.elementAt(i);
        }
        return getReportCellForHTML(txtCells);
    }

    /**
     * @return
     */
    public Vector getSubReportForHTML() {
        // Groups only the sub report cells, with the same row rules as the text cells.
        Vector temp = new Vector();
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof SubReportObject) {
                temp.addElement(cells[i]);
            }
        }
        ReportCell txtCells[] = new ReportCell[temp.size()];
        for (int i = 0; i < txtCells.length; i++) {
            txtCells[i] = (ReportCell) temp.elementAt(i);
        }
        return getReportCellForHTML(txtCells);
    }

    /**
     * Answers the number of cells on the section
     *
     * @return
     */
    public int getCellCount() {
        // Null-safe, which matters during construction when cells is not yet set.
        return (cells == null) ? 0 : cells.length;
    }

    /**
     * method description
     *
     * @return
     */
    public boolean hasNoDrawableData() {
        // A section is empty for drawing when it is hidden, has no cells, or holds a single
        // ColumnWrap and nothing else.
        if (!isVisible() || getData() == null || getCellCount() == 0) {
            return true;
        }
        if (getCellCount() == 1 && (cells[0] instanceof ColumnWrap)) {
            return true;
        }
        return false;
    }

    /**
     * method description
     *
     * @param key
     * @return
     */
    public boolean hasNoDrawableData(Vector key) {
        // Any entry under the key, even an empty vector, counts as drawable content and wins over
        // the other checks.
        if (hasSectionCells(key)) {
            return false;
        }
        if (!isVisible() || getData() == null || getCellCount() == 0) {
            return true;
        }
        if (getCellCount() == 1 && (cells[0] instanceof ColumnWrap)) {
            return true;
        }
        return false;
    }

    /**
     * Answers the array of cells in the section
     *
     * @return
     */
    public sellerio.reportdesigner.ReportElements.ReportCell[] getData() {
        // Same live array as getCells.
        return cells;
    }

    /**
     * Answers the cell of the given index from the list of cells
     *
     * @param idx index of the cell to be retrieved
     * @return
     */
    public sellerio.reportdesigner.ReportElements.ReportCell getData(int idx) {
        // No bounds check; an index outside the array throws ArrayIndexOutOfBoundsException.
        return cells[idx];
    }

    /**
     * Answers the cell with an id equal to id
     *
     * @param id
     * @return
     */
    public sellerio.reportdesigner.ReportElements.ReportCell getData(String id) {
        // Looks for the ID among this section's cells first, then depth-first through the sub
        // sections, and answers the first match or null.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].getID().equals(id)) {
                return cells[i];
            }
        }

        int i;
        if (sectionList != null) {
            for (i = 0; i < sectionList.size(); i++) {
                ReportCell p3 = ((ReportSection) sectionList.elementAt(i)).getData(id);
                if (p3 != null) {
                    return p3;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Answers the cell at a specific index from a selection list of cells
     *
     * @param idx
     * @param key
     * @return
     */
    public sellerio.reportdesigner.ReportElements.ReportCell getSectionCell(int idx, Vector key) {
        // Null for a missing key; an idx outside the key's vector throws from elementAt.
        if (key == null || !hasSectionCells(key)) {
            return null;
        }

        return (ReportCell) getSectionCells(key).elementAt(idx);
    }

    /**
     * method description
     *
     * @return
     */
    public String[] getSecurityLevels() {
        // The superclass levels go in unfiltered, then levels from cells and sub sections are
        // added only when not already present, keeping first-seen order.
        Vector v1 = new Vector();
        String a1[] = super.getSecurityLevels();
        for (int i = 0; i < a1.length; i++) {
            v1.addElement(a1[i]);
        }
        int i;
        for (i = 0; i < cells.length; i++) {
            a1 = cells[i].getSecurityLevels();
            for (int j = 0; j < a1.length; j++) {
                if (!v1.contains(a1[j])) {
                    v1.addElement(a1[j]);
                }
            }
        }

        if (sectionList != null) {
            for (i = 0; i < sectionList.size(); i++) {
                a1 = ((ReportSection) sectionList.elementAt(i)).getSecurityLevels();
                for (int j = 0; j < a1.length; j++) {
                    if (!v1.contains(a1[j])) {
                        v1.addElement(a1[j]);
                    }
                }
            }
        }

        // The Vector is turned back into a String array of the same order.
        a1 = new String[v1.size()];
        for (i = 0; i < a1.length; i++) {
            a1[i] = (String) v1.elementAt(i);
        }
        return a1;
    }

    /**
     * method description
     *
     * @return
     */
    public String[] getSecuredScripts() {
        // The same merge as getSecurityLevels, applied to script names.
        Vector v3 = new Vector();
        String a3[] = super.getSecuredScripts();
        for (int i = 0; i < a3.length; i++) {
            v3.addElement(a3[i]);
        }
        int i;
        for (i = 0; i < cells.length; i++) {
            a3 = cells[i].getSecuredScripts();
            for (int j = 0; j < a3.length; j++) {
                if (!v3.contains(a3[j])) {
                    v3.addElement(a3[j]);
                }
            }
        }

        if (sectionList != null) {
            for (i = 0; i < sectionList.size(); i++) {
                a3 = ((ReportSection) sectionList.elementAt(i)).getSecuredScripts();
                for (int j = 0; j < a3.length; j++) {
                    if (!v3.contains(a3[j])) {
                        v3.addElement(a3[j]);
                    }
                }
            }
        }

        a3 = new String[v3.size()];
        for (i = 0; i < a3.length; i++) {
            a3[i] = (String) v3.elementAt(i);
        }
        return a3;
    }

    /**
     * method description
     *
     * @param clr
     * @param cr
     */
    public void setSecurityLevelProperties(String clr, ReportElement cr) {
        // The section, each cell and each sub section receive the same level and source element.
        super.setSecurityLevelProperties(clr, cr);
        for (int i = 0; i < cells.length; i++) {
            cells[i].setSecurityLevelProperties(clr, cr);
        }

        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).setSecurityLevelProperties(clr, cr);
            }
        }
    }

    /**
     * method description
     *
     * @param fname
     * @param subReport
     */
    public void setReportObjectForSubReports(String fname, ISubReport subReport) {
        // Only sub reports whose file name equals fname receive the report object; sub reports
        // with a null file name are skipped.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof SubReportObject) {
                SubReportObject p4 = (SubReportObject) cells[i];
                if (p4.getFileName() != null && p4.getFileName().equals(fname)) {
                    p4.setSubReport(subReport);
                }
            }
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).setReportObjectForSubReports(fname, subReport);
            }
        }
    }

    /**
     * Replaces the file name of the sub reports that have the given old file name
     *
     * @param oldName
     * @param newName
     */
    public void updateSubReportFileName(String oldName, String newName) {
        // Matches exact file names only; the new name is not normalised.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof SubReportObject) {
                SubReportObject p4 = (SubReportObject) cells[i];
                if (p4.getFileName() != null && p4.getFileName().equals(oldName)) {
                    p4.setFileName(newName);
                }
            }
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).updateSubReportFileName(oldName, newName);
            }
        }
    }

    /**
     * method description
     *
     * @param param
     * @param value
     * @param mode
     */
    public void setHTMLParameters(String param, String value, String mode) {
        // Only chart and sub report cells carry HTML parameters; other cells are ignored.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof ReportChartObject) {
                ((ReportChartObject) cells[i]).setHTMLParameters(param, value, mode);
            } else if (cells[i] instanceof SubReportObject) {
                ((SubReportObject) cells[i]).setHTMLParameters(param, value, mode);
            }
        }

        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).setHTMLParameters(param, value, mode);
            }
        }
    }

    /**
     * Sets the chart to the given path
     *
     * @param path
     */
    public void setChartPath(String path) {
        // Chart cells keep only the file name of their current text and take the new directory;
        // blank text is left alone.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof ReportChartObject) {
                String val = cells[i].getText();
                if (val == null || val.trim().equals("")) {
                    continue;
                }
                // Backslashes become forward slashes, and one slash is added when missing, so
                // "C:\out" becomes "C:/out/". The normalised path is then reused for later cells
                // and sub sections.
                val = val.replace('\\', '/');
                path = path.replace('\\', '/');
                if (!path.endsWith("/")) {
                    path += "/";
                }
                String fname = QbUtil.getFileName(val);
                // The text becomes the directory plus the file name QbUtil takes from the old
                // value.
                cells[i].setText(path + fname);
            } else if (cells[i] instanceof SubReportObject) {
                ((SubReportObject) cells[i]).setChartPath(path);
            }
        }

        if (sectionList != null) {
            for (int k = 0; k < sectionList.size(); k++) {
                ((ReportSection) sectionList.elementAt(k)).setChartPath(path);
            }
        }
    }

    /**
     * Sets the image to the given path
     *
     * @param path of the image
     */
    public void setImagePath(String path) {
        for (int i = 0; i < cells.length; i++) {
            // Plain images only: charts, lines, grids and images without a URL are skipped here.
            if (cells[i] instanceof ReportImage && !(cells[i] instanceof ReportChartObject)
                    && !(cells[i] instanceof ReportLine) && !(cells[i] instanceof ReportGrid)
                    && ((ReportImage) cells[i]).getImageURL() != null) {
                String val = ((ReportImage) cells[i]).getImageURL().toString();
                if (val == null || val.trim().equals("")) {
                    continue;
                }
                val = val.replace('\\', '/');
                path = path.replace('\\', '/');

                if (!path.endsWith("/")) {
                    path += "/";
                }
                String fname = QbUtil.getFileName(val);
                try {
                    // A path that IOUtil reads as a URL sets an image URL; any other path sets a
                    // file path.
                    if (IOUtil.isURL(path)) {
                        ((ReportImage) cells[i]).setImageURL(new URL(path + fname));
                    } else {
                        ((ReportImage) cells[i]).setImagePath(path + fname);
                    }
                } catch (Exception ex) {
                    // A failure is printed and the loop carries on with the next cell, so one bad
                    // image does not stop the others.
                    ex.printStackTrace();
                }
            } else if (cells[i] instanceof SubReportObject) {
                ((SubReportObject) cells[i]).setImagePath(path);
            }
        }

        if (sectionList != null) {
            for (int k = 0; k < sectionList.size(); k++) {
                ((ReportSection) sectionList.elementAt(k)).setImagePath(path);
            }
        }
    }

    /**
     * method description
     *
     * @param path
     */
    public void setSubReportPath(String path) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof SubReportObject) {
                // Sub reports get the new directory plus their current file name; those with a
                // blank name are left alone.
                String val = ((SubReportObject) cells[i]).getFileName();
                if (val == null || val.trim().equals("")) {
                    continue;
                }
                val = val.replace('\\', '/');
                path = path.replace('\\', '/');
                if (!path.endsWith("/")) {
                    path += "/";
                }
                String fname = QbUtil.getFileName(val);
                ((SubReportObject) cells[i]).setFileName(path + fname);
            }
        }

        if (sectionList != null) {
            for (int k = 0; k < sectionList.size(); k++) {
                ((ReportSection) sectionList.elementAt(k)).setSubReportPath(path);
            }
        }
    }

    /**
     * method description
     *
     * @param x
     * @param y
     * @param key
     * @return
     */
    public int[] findSectionCellIndex(double x, double y, Vector key) {
        Vector allIdx = new Vector();
        // Indices refer to positions in the key's section-cell vector, not in cells; with no key
        // or no entry the answer is null.
        if (key != null && hasSectionCells(key)) {
            Vector cellVector = getSectionCells(key);
            for (int i = 0; i < cellVector.size(); i++) {
                if (((ReportCell) cellVector.elementAt(i)).contains(x, y)) {
                    allIdx.addElement(new Integer(i));
                }
            }
        }
        if (allIdx.size() == 0) {
            return null;
        }

        // Boxed indexes are turned back into ints in the order they were found.
        int result[] = new int[allIdx.size()];
        for (int i = 0; i < allIdx.size(); i++) {
            result[i] = Integer.parseInt(allIdx.elementAt(i).toString());
        }
        return result;
    }

    /**
     * method description
     *
     * @param x
     * @param y
     * @param key
     * @return
     */
    public int[] findImageIndex(double x, double y, Vector key) {
        Vector allIdx = new Vector();
        // The key is not used; every image cell in cells that contains the point is reported.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].contains(x, y) && (cells[i] instanceof ReportImage)) {
                allIdx.addElement(new Integer(i));
            }
        }
        if (allIdx.size() == 0) {
            return null;
        }

        int result[] = new int[allIdx.size()];
        for (int i = 0; i < allIdx.size(); i++) {
            result[i] = Integer.parseInt(allIdx.elementAt(i).toString());
        }
        return result;
    }

    /**
     * method description
     *
     * @param x
     * @param y
     * @param key
     * @return
     */
    public int[] findReportCellIndex(double x, double y, Vector key) {
        Vector allIdx = new Vector();
        // Walks from the last cell down, so the returned indices run from highest to lowest.
        for (int i = cells.length - 1; i >= 0; i--) {
            // When the key has a formatted replacement for this index, the replacement's bounds
            // are tested instead of the cell's own.
            if (hasFormattedCell(cells[i], key)) {
                Hashtable htable = (Hashtable) formattedCellsTable.get(key);
                if (((ReportCell) htable.get(new Integer(i))).contains(x, y)) {
                    allIdx.addElement(new Integer(i));
                }
            } else if (cells[i].contains(x, y) && !(cells[i] instanceof ReportImage)) {
                allIdx.addElement(new Integer(i));
            }
        }
        if (allIdx.size() == 0) {
            return null;
        }

        int result[] = new int[allIdx.size()];
        for (int i = 0; i < allIdx.size(); i++) {
            result[i] = Integer.parseInt(allIdx.elementAt(i).toString());
        }
        return result;
    }

    /**
     * Groups the given cells into rows of overlapping cells, each row sorted, for HTML output
     *
     * @param cds collection of ReportCell objects to be converted to html
     * @return
     */
    private Vector getReportCellForHTML(ReportCell cds[]) {
        Vector cell = new Vector();
        double y = 0, y2, left;
        int start = 0, end = 0;
        int i;
        // Sorted with key 0 first; each pass then gathers a run of cells that start above the
        // bottom of the run's first cell.
        ReportCell tmp[] = (ReportCell[]) ReportElement.sortElement(cds, 0, true);
        while (end < tmp.length) {
            // The run's bottom is the first cell's y plus its height, or the section height when
            // the cell height is negative.
            left = getHeight(tmp[start]);
            y = tmp[start].getY() + left;
            start = end;
            for (i = start; i < tmp.length; i++) {
                y2 = tmp[i].getY();
                // The first cell of a run is always taken; a later cell joins while its y is below
                // the bottom. With cells at y 0 (height 0.2), 0.1 and 0.3, the rows are [0, 0.1]
                // and [0.3].
                if (i > start && y2 >= y) {
                    break;
                }
                end++;
            } // end for
            if (end > start) {
                ReportCell tmp2[] = new ReportCell[end - start];
                for (i = 0; i < tmp2.length; i++) {
                    tmp2[i] = tmp[start + i];
                }
                // Each row is re-sorted with key 1 before it is stored.
                tmp2 = (ReportCell[]) ReportElement.sortElement(tmp2, 1, true);
                cell.addElement(tmp2);
                // start catches up with end, so the next pass begins at the first cell not yet
                // grouped; every pass takes at least one cell, so the loop ends.
                start = end;
            }
        }
        return cell;
    }

    private double getHeight(ReportCell cell) {
        // A negative cell height falls back to the section height.
        if (cell.getHeight() >= 0) {
            return cell.getHeight();
        } else {
            return getHeight();
        }
    }

    /**
     * Answers the index of the the cell from the collection of cell objects on the section
     *
     * @param cell
     * @return
     */
    public int indexOf(ReportCell cell) {
        for (int i = 0; i < cells.length; i++) {
            // Uses equals, unlike hasCell, which compares by identity.
            if (cells[i].equals(cell)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * method description
     *
     * @param cell
     * @return
     */
    public int update(ReportCell cell) {
        // Replaces the first cell whose ID matches, writing into the array directly, so isModified
        // is not set.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].getID().equals(cell.getID())) {
                cells[i] = cell;
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the data object at the indicated index
     *
     * @param idx index of the data object to be removed
     */
    public void removeData(int idx) {
        // idx must lie within the array; a value outside it leaves every cell to be copied into
        // the shorter array, which then throws.
        if (cells == null || cells.length == 0) {
            return;
        }
        ReportCell newCells[] = new ReportCell[cells.length - 1];
        int i, k = 0;
        for (i = 0; i < cells.length; i++) {
            if (i != idx) {
                newCells[k++] = cells[i];
            }
        }
        // A new array is stored, so arrays obtained earlier from getData keep the old contents.
        setData(newCells);
    }

    /**
     * Removes the cell given from the collection of cells on the section
     *
     * @param cell ReportCell to be removed
     */
    public void removeData(ReportCell cell) {
        int idx = indexOf(cell);
        // An unknown cell leaves the section unchanged.
        if (idx < 0) // must be in the list.
        {
            return;
        } else {
            removeData(idx);
        }
    }

    /**
     * Sets the ReportCell at an indicated index
     *
     * @param cell
     * @param index
     */
    public void setData(ReportCell cell, int index) {
        // Writes in place; the index must already exist.
        this.cells[index] = cell;
        isModified = true;
    }

    /**
     * Sets the array of cells of the section
     *
     * @param cells
     */
    public void setData(ReportCell[] cells) {
        this.cells = cells;
        isModified = true;
    }

    public void setDataForDeepCopy(ReportCell[] cells) {
        // Each cell is copied into a new object of its own type; the branches are tested in order,
        // so the first type a cell matches decides its copy.
        int size = Array.getLength(cells);
        this.cells = new ReportCell[size];
        ReportCell aCell;
        for (int i = 0; i < size; i++) {
            aCell = cells[i];
            if (aCell instanceof ReportChartObject) {
                this.cells[i] = new ReportChartObject();
                ((ReportChartObject) this.cells[i]).deepCopy((ReportChartObject) aCell);
            } else if (aCell instanceof sellerio.reportdesigner.ReportElements.ColumnWrap) {
                this.cells[i] = new sellerio.reportdesigner.ReportElements.ColumnWrap(aCell.getX());
                ((sellerio.reportdesigner.ReportElements.ColumnWrap) this.cells[i]).deepCopy((sellerio.reportdesigner.ReportElements.ColumnWrap) aCell);
            } else if (aCell instanceof sellerio.reportdesigner.ReportElements.GuideLine) {
                // Guide lines are shared, not copied, so both sections refer to the same
                // guide-line objects.
                this.cells[i] = aCell;
            } else if (aCell instanceof sellerio.reportdesigner.ReportElements.ReportLine) {
                this.cells[i] = new sellerio.reportdesigner.ReportElements.ReportLine();
                ((sellerio.reportdesigner.ReportElements.ReportLine) this.cells[i]).deepCopy((sellerio.reportdesigner.ReportElements.ReportLine) aCell);
            } else if (aCell instanceof sellerio.reportdesigner.ReportElements.ReportGrid) {
                this.cells[i] = new sellerio.reportdesigner.ReportElements.ReportGrid();
                ((sellerio.reportdesigner.ReportElements.ReportGrid) this.cells[i]).deepCopy((sellerio.reportdesigner.ReportElements.ReportGrid) aCell);
            } else if (aCell instanceof sellerio.reportdesigner.ReportElements.ReportImage) {
                this.cells[i] = new sellerio.reportdesigner.ReportElements.ReportImage();
                ((sellerio.reportdesigner.ReportElements.ReportImage) this.cells[i]).deepCopy((sellerio.reportdesigner.ReportElements.ReportImage) aCell);
            } else if (aCell instanceof sellerio.reportdesigner.ReportElements.SubReportObject) {
                this.cells[i] = new sellerio.reportdesigner.ReportElements.SubReportObject();
                ((sellerio.reportdesigner.ReportElements.SubReportObject) this.cells[i]).deepCopy((sellerio.reportdesigner.ReportElements.SubReportObject) aCell);
            } else if (aCell instanceof sellerio.reportdesigner.ReportElements.ReportRTFObject) {
                // An RTF object is first built with a null argument, and deepCopy then fills it
                // from the source.
                this.cells[i] = new sellerio.reportdesigner.ReportElements.ReportRTFObject(null);
                ((sellerio.reportdesigner.ReportElements.ReportRTFObject) this.cells[i]).deepCopy((sellerio.reportdesigner.ReportElements.ReportRTFObject) aCell);
            } else if (aCell instanceof ColumnHeader) {
                this.cells[i] = new ColumnHeader();
                ((ColumnHeader) this.cells[i]).deepCopy((ColumnHeader) aCell);
            } else {
                // Cells of no listed type are copied as plain ReportCell objects.
                this.cells[i] = new sellerio.reportdesigner.ReportElements.ReportCell();
                this.cells[i].deepCopy(aCell);
            }
        }
        isModified = true;
    }

    /**
     * method description
     *
     * @param id
     */
    public void setID(String id) {
        // Only cells whose ID is empty take an ID from the section; cells that already have one
        // keep it.
        super.setID(id);
        if (cells == null) {
            return;
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i].getID().equals("")) {
                cells[i].setID(id, cells);
            }
        }

        // Hashtable sectionCells
        if (sectionCellsTable == null) {
            // Without section cells there is nothing more to name.
            return;
        }
        Enumeration allKeys = sectionCellsTable.keys();
        while (allKeys.hasMoreElements()) {
            Vector key = (Vector) allKeys.nextElement();
            if (hasSectionCells(key)) {
                Vector cellsVector = getSectionCells(key);
                if (cellsVector != null) {
                    for (int i = 0; i < cellsVector.size(); i++) {
                        ReportCell cell = (ReportCell) cellsVector.elementAt(i);
                        if (cell.getID().equals("")) {
                            // Each section cell is named against the other cells under its own
                            // key.
                            cell.setID(id, QbUtil.toArray(cellsVector));
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks if a formula is referenced anywhere in the section
     *
     * @param f formula to be searched for
     * @return true if the given formula is referenced on the section
     */
    public boolean formulaReferenced(Formula f) {
        // Stops at the first cell or sub section that refers to the formula.
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].formulaReferenced(f)) {
                    return true;
                }
            }
        }

        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                if (((ReportSection) sectionList.elementAt(i)).formulaReferenced(f)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks if a script is referenced anywhere in the section
     *
     * @param s script to be searched for
     * @return true if the given script is referenced on the section
     */
    public boolean scriptReferenced(Script s) {
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i].scriptReferenced(s)) {
                    return true;
                }
            }
        }

        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                if (((ReportSection) sectionList.elementAt(i)).scriptReferenced(s)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * method description
     *
     * @param newR
     */
    public void createFormulaObject(Report newR) {
        // Each cell and each sub section builds its formula object against newR.
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                cells[i].createFormulaObject(newR);
            }
        }

        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).createFormulaObject(newR);
            }
        }
    }

    public void createFormulaObjectFromName(Report newR) {
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                cells[i].createFormulaObjectFromName(newR);
            }
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).createFormulaObjectFromName(newR);
            }
        }
    }

    public void createScriptObject(Vector v) {
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                cells[i].createScriptObject(v);
            }
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).createScriptObject(v);
            }
        }
    }

    public void createScriptObjectFromName(Vector v) {
        // Unlike the other create* walks, this one also resolves the section's own scripts through
        // the superclass.
        super.createScriptObjectFromName(v);
        for (int i = 0; i < cells.length; i++) {
            cells[i].createScriptObjectFromName(v);
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).createScriptObjectFromName(v);
            }
        }
    }

    /**
     * setGridLineLink
     *
     * @param t
     */
    public void setGridLineLink(IReport t) {
        // For each line or grid with a previous ID, the previous element is looked up in the
        // report t and both links are set, so the chain can be walked either way.
        if (cells != null) {
            ReportLine tempLine;
            ReportGrid tempGrid;
            // link the previous linked gridlines
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] instanceof ReportLine) {
                    tempLine = (ReportLine) cells[i];
                    if (tempLine.getPreviousID() != null) {
                        // The result of t.getData is cast to ReportLine, so the previous ID must
                        // name a line; a grid's previous ID must name a grid.
                        ReportLine prev = (ReportLine) t.getData(tempLine.getPreviousID());
                        tempLine.setPrevious(prev);
                        // A previous ID that t cannot resolve leaves the previous link null and
                        // sets no next link.
                        if (prev != null) {
                            prev.setNext(tempLine);
                        }
                    }
                } else if (cells[i] instanceof ReportGrid) {
                    tempGrid = (ReportGrid) cells[i];
                    if (tempGrid.getPreviousID() != null) {
                        ReportGrid prev = (ReportGrid) t.getData(tempGrid.getPreviousID());
                        tempGrid.setPrevious(prev);
                        if (prev != null) {
                            prev.setNext(tempGrid);
                        }
                    }

                }
            }
        }

        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).setGridLineLink(t);
            }
        }
    }

    /**
     * Sorts the collection of cell objects in the current section
     *
     * @param sortby  type of sorting pairs or x or y coord
     * @param gtOrlet sort order flag
     * @return
     */
    public sellerio.reportdesigner.ReportElements.ReportCell[] sortCell(int sortby, boolean gtOrlet) {
        // Sorts through ReportElement.sortElement; sortby and gtOrlet pass straight through.
        return (ReportCell[]) ReportElement.sortElement((ReportElement[]) cells, sortby, gtOrlet);
    }

    /**
     * method description
     *
     * @param sortby
     * @param gtOrlet
     * @param k
     * @return
     */
    public sellerio.reportdesigner.ReportElements.ReportCell[] sortCell(int sortby, boolean gtOrlet, Vector k) {
        // Without section cells under k this matches the one-argument sort; otherwise the main
        // cells and k's section cells are sorted together.
        if (k == null || !hasSectionCells(k)) {
            return (ReportCell[]) ReportElement.sortElement((ReportElement[]) cells, sortby, gtOrlet);
        }

        Vector v = getSectionCells(k);
        ReportCell tmp[] = new ReportCell[v.size()];
        for (int i = 0; i < v.size(); i++) {
            tmp[i] = (ReportCell) v.elementAt(i);
        }
        if (cells == null) {
            return (ReportCell[]) ReportElement.sortElement((ReportElement[]) tmp, sortby, gtOrlet);
        } else {
            // Main cells come first and the key's cells follow before sorting.
            ReportCell tmp2[] = new ReportCell[cells.length + tmp.length];
            int i;
            for (i = 0; i < cells.length; i++) {
                tmp2[i] = cells[i];
            }
            for (i = 0; i < tmp.length; i++) {
                tmp2[cells.length + i] = tmp[i];
            }
            return (ReportCell[]) ReportElement.sortElement((ReportElement[]) tmp2, sortby, gtOrlet);
        }
    }

    /**
     * method description
     *
     * @return
     */
    public double getMinHeight() {
        // The greatest bottom edge over all cells, or 0 when there are none.
        double maxY = 0, b, val;
        for (int i = 0; i < cells.length; i++) {
            b = cells[i].getHeight() + cells[i].getY();
            // Horizontal lines count 0.02 less, and double lines add twice their height minus
            // 0.02: y 1, height 0.05, double gives 1.05 - 0.02 + 0.06 = 1.09.
            if ((cells[i] instanceof ReportLine) && !((ReportLine) cells[i]).isVertical()) {
                b -= 0.02;
                if (((ReportLine) cells[i]).getLineStyle() == ReportLine.DOUBLE) {
                    b += (cells[i].getHeight() - 0.02) * 2;
                }
            }
            if (b > maxY) {
                maxY = b;
            }
        }
        return maxY;
    }

    /**
     * method description
     *
     * @return
     */
    public double getMinWidth() {
        // The greatest right edge over all cells, or 0 when cells is null or empty.
        double maxX = 0, b, val;
        if (cells == null) {
            return maxX;
        }
        for (int i = 0; i < cells.length; i++) {
            b = cells[i].getWidth() + cells[i].getX();
            if (b > maxX) {
                maxX = b;
            }
        }
        return maxX;
    }

    /**
     * Resizes the length and breadth of a given section by the
     * <p/>
     * specified incremental height and width
     *
     * @param width  delta increment to the width
     * @param height delta increment to the height
     */
    public void resize(double width, double height) {
        // The deltas go to each cell; the section's own size is not changed here.
        for (int i = 0; i < cells.length; i++) {
            cells[i].resize(width, height);
        }
    }

    /**
     * Widens the section to its minimum width if needed
     */
    public void formatSection() {
        // Only widens the section, never narrows it: cells reaching x 5.5 in a section 4 wide make
        // it 5.5 wide, while a 6-wide section stays 6.
        double wd = getMinWidth();
        if (wd > super.getWidth()) {
            super.setWidth(wd);
        }
        // Clears the flag that getWidth, write and writeXML check before reformatting.
        isModified = false;
    }

    public boolean isRepeatOnEveryPage() {
        return this.repeatOnEveryPage;
    }

    public void setRepeatOnEveryPage(boolean newValue) {
        this.repeatOnEveryPage = newValue;
    }

    public boolean isResetPageNumber() {
        return isResetPageNumber;
    }

    public void setResetPageNumber(boolean aValue) {
        // Resetting the page number also turns on printing on a new page; clearing it leaves that
        // setting as it is.
        isResetPageNumber = aValue;
        if (isResetPageNumber) {
            setPrintOnNewPage(true);
        }


    }

    /**
     * Sets the border of the section and of all the cells on the section
     *
     * @param b border style
     */
    public void setBorder(int b) {
        super.setBorder(b);
        // A section whose text is "Master Section" takes the border itself but does not pass it to
        // its cells.
        if (new String("Master Section").equals(getText())) {
            return;
        }

        // getCellCount answers 0 while cells is null, so the call from the constructors touches no
        // cells.
        for (int i = 0; i < getCellCount(); i++) {
            getData(i).setBorder(b);
        }
    }

    /**
     * method description
     *
     * @param clr
     */
    public void setBorderColor(Color clr) {
        super.setBorderColor(clr);
        // The same "Master Section" exception as setBorder applies to the border colour.
        if (new String("Master Section").equals(getText())) {
            return;
        }
        for (int i = 0; i < getCellCount(); i++) {
            getData(i).setBorderColor(clr);
        }
    }

    public double getHeight() {
        return super.getHeight();
    }

    /**
     * Answers the width of the given section
     *
     * @return
     */

    public double getWidth() {
        // The width is recomputed only when cells changed since the last formatSection.
        if (isModified) {
            formatSection();
        }
        return super.getWidth();
    }

    /**
     * Sets the height of given section
     *
     * @param height
     */
    public void setHeight(double height) {
        super.setHeight(height);
    }

    /**
     * method description
     *
     * @param width
     */
    public void setWidth(double width) {
        // formatSection runs right after, so a width smaller than the cells need is raised back to
        // getMinWidth.
        super.setWidth(width);
        formatSection();
    }

    public void write(DataOutput out) throws IOException {
        // Non-extended form; cell writers that take the flag receive false.
        write(out, false);
    }

    public void write(DataOutput out, boolean extended) throws IOException {
        // The width is brought up to date first, so the superclass fields written last carry it.
        if (isModified) {
            formatSection();
        }
        // Data
        out.writeInt(getCellCount());
        for (int i = 0; i < getCellCount(); i++) {
            // writeCell puts a type code before each cell, so createCell can rebuild the right
            // class.
            writeCell(out, getData(i), extended);
        }
        out.writeBoolean(isRepeatOnEveryPage());
        out.writeBoolean(isResetPageNumber());

        // Writing sectionCellsTable
        out.writeInt(getSectionCellsCount());
        if (sectionCellsTable != null) {
            Enumeration allKeys = sectionCellsTable.keys();
            while (allKeys.hasMoreElements()) {
                Vector key = (Vector) allKeys.nextElement();
                out.writeInt(key.size());
                for (int i = 0; i < key.size(); i++) {
                    out.writeInt(((Integer) key.elementAt(i)).intValue());
                }
                Vector cellsVector = getSectionCells(key);
                if (cellsVector != null && cellsVector.size() > 0) {
                    out.writeInt(cellsVector.size());
                    for (int i = 0; i < cellsVector.size(); i++) {
                        ReportCell cell = (ReportCell) cellsVector.elementAt(i);
                        writeCell(out, cell, extended);
                    }
                } else {
                    // A key with a null or empty vector is written with zero cells, which read
                    // turns back into an empty vector.
                    out.writeInt(0);
                }
            }
        }

        // Hashtable formattedCells;
        out.writeInt(getFormattedCellsCount());
        if (formattedCellsTable != null && formattedCellsTable.size() > 0) {
            Enumeration allElems = formattedCellsTable.keys();
            while (allElems.hasMoreElements()) {
                Vector key = (Vector) allElems.nextElement();
                out.writeInt(key.size());
                for (int i = 0; i < key.size(); i++) {
                    out.writeInt(((Integer) key.elementAt(i)).intValue());
                }
                Hashtable htable = (Hashtable) formattedCellsTable.get(key);
                // Each entry is written as its index followed by the cell; Hashtable enumeration
                // order decides the order in the stream.
                out.writeInt(htable.size());
                Enumeration colEnm = htable.keys();
                while (colEnm.hasMoreElements()) {
                    Integer colIdx = (Integer) colEnm.nextElement();
                    out.writeInt(colIdx.intValue());
                    ReportCell cell = (ReportCell) htable.get(colIdx);
                    writeCell(out, cell, extended);
                }
            }
        }

        // writing the Hashtable heightTable;
        out.writeInt(getHeightTableCount());
        if (heightTable != null && heightTable.size() > 0) {
            Enumeration allKeys = heightTable.keys();
            while (allKeys.hasMoreElements()) {
                Vector key = (Vector) allKeys.nextElement();
                out.writeInt(key.size());
                for (int i = 0; i < key.size(); i++) {
                    out.writeInt(((Integer) key.elementAt(i)).intValue());
                }
                // Heights go out as raw doubles after their key.
                double height = ((Double) heightTable.get(key)).doubleValue();
                out.writeDouble(height);
            }
        }

        if (sectionList != null) {
            // A null list is written as a count of zero, which read turns into an empty list.
            out.writeInt(sectionList.size());
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).write(out, extended);
            }
        } else {
            out.writeInt(0);
        }
        // The superclass fields come after all section data, matching super.read at the end of
        // read.
        super.write(out);
    }

    public void read(DataInput in, int version) throws Exception {
        // Non-extended, non-code-generation reading.
        read(in, version, false, false);
    }

    /**
     * method description
     *
     * @param in
     * @param version
     * @param extended
     * @throws Exception
     */
    public void read(DataInput in, int version, boolean extended, boolean codeGen)
        throws Exception {
        // Cells are added through addData, so cells with empty IDs are named and the section is
        // marked modified.
        int x = in.readInt();
        ReportCell cell;
        for (int i = 0; i < x; i++) {
            cell = createCell(in, version, extended, codeGen);
            // A null from createCell, such as a guide line in a stream version that does not allow
            // them, adds no cell.
            if (cell != null) {
                addData(cell);
            }
        }

        setRepeatOnEveryPage(in.readBoolean());

        // Streams of version 48 and later carry the reset-page-number flag; older ones leave it
        // false.
        if (version >= 48) {
            setResetPageNumber(in.readBoolean());
        }

        // Versions below 5 carry a print-on-new-page flag here, and versions 16 to 100 a
        // visibility flag; other versions have neither.
        if (version < 5) {
            setPrintOnNewPage(in.readBoolean());
        }
        if (version < 101 && version > 15) {

            setVisible(in.readBoolean());
        }

        Vector v2;
        int j, idx;
        // The three keyed tables are present from version 40; each is created only when it has at
        // least one entry.
        if (version >= 40) {
            int recCount = in.readInt();
            if (recCount > 0 && sectionCellsTable == null) {
                sectionCellsTable = new Hashtable();
            }
            for (int i = 0; i < recCount; i++) {
                int size = in.readInt();
                v2 = new Vector();
                for (j = 0; j < size; j++) {
                    idx = in.readInt();
                    v2.addElement(new Integer(idx));
                }
                size = in.readInt();
                Vector cellsVector = new Vector();
                for (j = 0; j < size; j++) {
                    cell = createCell(in, version, extended, codeGen);
                    cellsVector.addElement(cell);
                }
                // Cells under a key are stored as read, without going through addSectionCell, so
                // they are not renamed.
                sectionCellsTable.put(v2, cellsVector);
            }

            // Reading formattedCellsTable

            recCount = in.readInt();
            if (recCount > 0 && formattedCellsTable == null) {
                formattedCellsTable = new Hashtable();
            }
            for (int i = 0; i < recCount; i++) {
                int size = in.readInt();
                v2 = new Vector();
                for (j = 0; j < size; j++) {
                    idx = in.readInt();
                    v2.addElement(new Integer(idx));
                }
                size = in.readInt();
                Hashtable htable = new Hashtable();
                for (j = 0; j < size; j++) {
                    idx = in.readInt();

                    cell = createCell(in, version, extended, codeGen);
                    // Each formatted cell is keyed by the index read just before it.
                    htable.put(new Integer(idx), cell);
                }
                formattedCellsTable.put(v2, htable);
            }

            // reading heightTable

            recCount = in.readInt();
            if (recCount > 0 && heightTable == null) {
                heightTable = new Hashtable();
            }
            Double dblSize;
            for (int i = 0; i < recCount; i++) {
                int size = in.readInt();
                v2 = new Vector();
                for (j = 0; j < size; j++) {
                    idx = in.readInt();
                    v2.addElement(new Integer(idx));
                }
                double dHeight = in.readDouble();
                dblSize = new Double(dHeight);
                heightTable.put(v2, dblSize);
            }
        }

        // Sub sections appear from version 47; the list is replaced, not appended to, and each
        // child records this section as its parent.
        if (version >= 47) {
            int n = in.readInt();
            sectionList = new Vector();
            for (int i = 0; i < n; i++) {
                ReportSection subSect = createSection(in, version, extended, codeGen);
                subSect.parentSection = this;
                sectionList.addElement(subSect);
            }
        }
        // The superclass fields are read last, mirroring write.
        super.read(in, version);
    }

    /**
     * method description
     *
     * @param out
     * @param header
     * @throws IOException
     */
    public void writeXML(DataOutput out, boolean header)
        throws IOException {
        // The width is brought up to date before it is written.
        if (isModified) {
            formatSection();
        }
        // header wraps the output in REPORTSECTION tags; a caller writing the tag itself passes
        // false.
        if (header) {
            out.writeBytes("<REPORTSECTION>\n");
        }
        out.writeBytes("<REPORTSECTION_REPEAT_ON_EVERY_PAGE>");
        out.writeBytes(String.valueOf(isRepeatOnEveryPage()));
        out.writeBytes("</REPORTSECTION_REPEAT_ON_EVERY_PAGE>\n");

        out.writeBytes("<REPORTSECTION_RESETPAGENUMBER>");
        out.writeBytes(String.valueOf(isResetPageNumber()));
        out.writeBytes("</REPORTSECTION_RESETPAGENUMBER>\n");

        // write the reportTableElement props in the same section itself.
        super.writeXML(out, false);
        // Data
        for (int i = 0; i < getCellCount(); i++) {
            writeXMLCell(out, getData(i));
        }
        // writing writeXML cell for Hashtable sectionCells

        if (sectionCellsTable != null && sectionCellsTable.size() > 0) {
            // Key elements and entries are written without whitespace between tags, which readXML
            // relies on when it takes child nodes by position.
            out.writeBytes("<REPORTSECTION_SECTIONCELLS>");
            Enumeration allKeys = sectionCellsTable.keys();
            while (allKeys.hasMoreElements()) {
                Vector key = (Vector) allKeys.nextElement();
                out.writeBytes("<REPORTSECTION_SECTIONCELLKEY>");
                for (int i = 0; i < key.size(); i++) {
                    out.writeBytes("<KEYELEMENT>" +
                            ((Integer) key.elementAt(i)).intValue() +
                            "</KEYELEMENT>");
                }
                out.writeBytes("</REPORTSECTION_SECTIONCELLKEY>");
                Vector cellsVector = getSectionCells(key);
                out.writeBytes("<REPORTSECTION_SECTIONCELLARRAY>");
                for (int i = 0; i < cellsVector.size(); i++) {
                    ReportCell cell = (ReportCell) cellsVector.elementAt(i);
                    out.writeBytes("<REPORTSECTION_SECTIONCELLENTRY>");
                    writeXMLCell(out, cell);
                    out.writeBytes("</REPORTSECTION_SECTIONCELLENTRY>");
                }
                out.writeBytes("</REPORTSECTION_SECTIONCELLARRAY>");
            }
            out.writeBytes("</REPORTSECTION_SECTIONCELLS>");
        }

        // printing for Hashtable formattedCellsTable

        if (formattedCellsTable != null && formattedCellsTable.size() > 0) {
            out.writeBytes("<REPORTSECTION_FORMATTEDCELLS>");

            Enumeration allElems = formattedCellsTable.keys();
            while (allElems.hasMoreElements()) {
                Vector key = (Vector) allElems.nextElement();

                out.writeBytes("<REPORTSECTION_FORMATTEDCELLKEY>");
                for (int i = 0; i < key.size(); i++) {
                    out.writeBytes("<KEYELEMENT>" +
                            ((Integer) key.elementAt(i)).intValue() +
                            "</KEYELEMENT>");
                }
                out.writeBytes("</REPORTSECTION_FORMATTEDCELLKEY>");

                out.writeBytes("<REPORTSECTION_FORMATTEDCELLARRAY>");
                Hashtable htable = getFormattedCells(key);
                Enumeration colEnm = htable.keys();
                while (colEnm.hasMoreElements()) {
                    out.writeBytes("<REPORTSECTION_FORMATTEDCELLENTRY>");
                    Integer colIdx = (Integer) colEnm.nextElement();
                    int col = colIdx.intValue();
                    // INDEX is written as the entry's first child and FORMATTEDCELL as its second;
                    // readXML reads them by those positions.
                    out.writeBytes("<INDEX>" +
                            col + "</INDEX>");
                    out.writeBytes("<FORMATTEDCELL>");
                    ReportCell cell = (ReportCell) htable.get(new Integer(col));
                    writeXMLCell(out, cell);
                    out.writeBytes("</FORMATTEDCELL>");
                    out.writeBytes("</REPORTSECTION_FORMATTEDCELLENTRY>");
                }
                out.writeBytes("</REPORTSECTION_FORMATTEDCELLARRAY>");
            }
            out.writeBytes("</REPORTSECTION_FORMATTEDCELLS>");
        }

        if (heightTable != null && heightTable.size() > 0) {
            out.writeBytes("<REPORTSECTION_HEIGHTTABLE>");
            Enumeration allKeys = heightTable.keys();
            while (allKeys.hasMoreElements()) {
                Vector key = (Vector) allKeys.nextElement();
                out.writeBytes("<REPORTSECTION_HEIGHTTABLEKEY>");
                for (int i = 0; i < key.size(); i++) {
                    out.writeBytes("<KEYELEMENT>" +
                            ((Integer) key.elementAt(i)).intValue() +
                            "</KEYELEMENT>");
                }
                out.writeBytes("</REPORTSECTION_HEIGHTTABLEKEY>");
                double value = ((Double) heightTable.get(key)).doubleValue();
                // Heights are written with String concatenation of the double.
                out.writeBytes("<REPORTSECTION_SECTIONHEIGHT>" + value +
                        "</REPORTSECTION_SECTIONHEIGHT>");
            }
            out.writeBytes("</REPORTSECTION_HEIGHTTABLE>");
        }
        //sublist insertion of repeatable nodes
        out.writeBytes("<SECTION_LIST>\n");
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).writeXML(out, true);
            }
        }

        out.writeBytes("</SECTION_LIST>\n");
        if (header) {
            out.writeBytes("</REPORTSECTION>\n");
        }
    }

    static public ReportSection createSection(org.w3c.dom.Node nd,
                                              int version)
        throws Exception {
        // Only a REPORTSECTION element, in any letter case, is accepted; anything else throws with
        // both names in the message.
        if (!nd.getNodeName().equalsIgnoreCase("REPORTSECTION")) {
            throw new Exception(
                    "'REPORTSECTION' element expected, but found '" +
                            nd.getNodeName() + "' element.");
        }
        ReportSection section = new ReportSection();
        section.readXML(nd, version);
        return section;
    }

    /**
     * method description
     *
     * @param nd
     * @param version
     * @throws Exception
     */
    public void readXML(org.w3c.dom.Node nd, int version)
        throws Exception {
        // Each child element is matched by name; any element that matches no section tag is handed
        // to createXMLCell as a cell.
        org.w3c.dom.NodeList nl = nd.getChildNodes();
        ReportCell cell;
        org.w3c.dom.Node nl_temp, temp_nd;
        org.w3c.dom.NodeList nl_temp1;
        Vector temp1;
        Hashtable temp2;
        int i, k, l, idx;
        for (i = 0; i < nl.getLength(); i++) {

            nl_temp = nl.item(i);

            if (nl_temp.getNodeName().equalsIgnoreCase(
                    "REPORTSECTION_REPEAT_ON_EVERY_PAGE")) {
                setRepeatOnEveryPage(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(
                        nl_temp)));

            } else if (nl_temp.getNodeName().equalsIgnoreCase(
                    "REPORTSECTION_RESETPAGENUMBER")) {
                setResetPageNumber(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(
                        nl_temp)));

            } else if (nl_temp.getNodeName().equalsIgnoreCase("REPORTSECTION_VISIBLE")) {
                // Visibility is read here only for files below version 138; later files leave it
                // to the superclass properties.
                if (version < 138) {
                    setVisible(LoadXMLReportHelper.parseBoolean(LoadXMLReportHelper.readText(
                            nl_temp)));
                }
            } else {
                if (nl_temp.getNodeName().equalsIgnoreCase("REPORTSECTION_SECTIONCELLS")) {
                    if (sectionCellsTable == null) {
                        sectionCellsTable = new Hashtable();
                    }
                    nl_temp1 = nl_temp.getChildNodes();
                    // cycle to get the keys and array of cells
                    temp1 = null;
                    Vector cellsVector = null;
                    for (k = 0; k < nl_temp1.getLength(); k++) {
                        temp_nd = nl_temp1.item(k);
                        if (temp_nd.getNodeName().equalsIgnoreCase(
                                "REPORTSECTION_SECTIONCELLKEY")) {
                            temp1 = new Vector();
                            org.w3c.dom.NodeList nKEY = temp_nd.getChildNodes();
                            for (l = 0; l < nKEY.getLength(); l++) {
                                if (nKEY.item(l).getNodeName().equalsIgnoreCase(
                                        "KEYELEMENT")) {
                                    int xtemp = Integer.parseInt(LoadXMLReportHelper.readText(
                                            nKEY.item(l)));
                                    temp1.addElement(new Integer(xtemp));
                                }
                            }
                        } else if (temp_nd.getNodeName().equalsIgnoreCase(
                                "REPORTSECTION_SECTIONCELLARRAY")) {
                            cellsVector = new Vector();
                            org.w3c.dom.NodeList nCELL = temp_nd.getChildNodes();
                            for (l = 0; l < nCELL.getLength(); l++) {
                                if (nCELL.item(l).getNodeName().equalsIgnoreCase(
                                        "REPORTSECTION_SECTIONCELLENTRY")) {
                                    // The entry's first child node is taken as the cell element; a
                                    // null result from createXMLCell is skipped.
                                    cell = createXMLCell(nCELL.item(l).getChildNodes().item(
                                            0), version);
                                    if (cell != null) {
                                        cellsVector.addElement(cell);
                                    }
                                }
                            }

                        }
                        if (temp1 != null && cellsVector != null) {
                            sectionCellsTable.put(temp1, cellsVector);
                        }
                    }

                } else if (nl_temp.getNodeName().equalsIgnoreCase(
                        "REPORTSECTION_FORMATTEDCELLS")) {
                    if (formattedCellsTable == null) {
                        formattedCellsTable = new Hashtable();
                    }

                    nl_temp1 = nl_temp.getChildNodes();
                    // cycle to get the keys and array of cells
                    temp1 = null;
                    temp2 = null;
                    for (k = 0; k < nl_temp1.getLength(); k++) {
                        temp_nd = nl_temp1.item(k);
                        if (temp_nd.getNodeName().equalsIgnoreCase(
                                "REPORTSECTION_FORMATTEDCELLKEY")) {
                            temp1 = new Vector();
                            org.w3c.dom.NodeList nKEY = temp_nd.getChildNodes();
                            for (l = 0; l < nKEY.getLength(); l++) {
                                if (nKEY.item(l).getNodeName().equalsIgnoreCase(
                                        "KEYELEMENT")) {
                                    int xtemp = Integer.parseInt(LoadXMLReportHelper.readText(
                                            nKEY.item(l)));
                                    temp1.addElement(new Integer(xtemp));
                                }
                            }
                        } else if (temp_nd.getNodeName().equalsIgnoreCase(
                                "REPORTSECTION_FORMATTEDCELLARRAY")) {
                            temp2 = new Hashtable();
                            org.w3c.dom.NodeList nCELL = temp_nd.getChildNodes();
                            for (l = 0; l < nCELL.getLength(); l++) {
                                org.w3c.dom.Node nd1 = nCELL.item(l);
                                if (nd1.getNodeName().equals("REPORTSECTION_FORMATTEDCELLENTRY")) {
                                    org.w3c.dom.NodeList nINDEX = nd1.getChildNodes();
                                    // Reads the index from the entry's first child and the cell
                                    // from the first child of the second, matching the positions
                                    // writeXML uses.
                                    idx = Integer.parseInt(LoadXMLReportHelper.readText(
                                            nINDEX.item(0)));
                                    cell = createXMLCell(nINDEX.item(1).getChildNodes().item(
                                            0), version);
                                    if (cell != null) {
                                        temp2.put(new Integer(idx), cell);
                                    }
                                }
                            }
                        }
                        // As with section cells, the key and its table are stored once both have
                        // been read.
                        if (temp1 != null && temp2 != null) {
                            formattedCellsTable.put(temp1, temp2);
                        }
                    }

                } else if (nl_temp.getNodeName().equalsIgnoreCase(
                        "REPORTSECTION_HEIGHTTABLE")) {
                    if (heightTable == null) {
                        heightTable = new Hashtable();
                    }

                    nl_temp1 = nl_temp.getChildNodes();
                    // cycle to get the keys and heights
                    temp1 = new Vector();
                    double height = 0;
                    for (k = 0; k < nl_temp1.getLength(); k++) {
                        temp_nd = nl_temp1.item(k);
                        if (temp_nd.getNodeName().equalsIgnoreCase(
                                "REPORTSECTION_HEIGHTTABLEKEY")) {
                            temp1 = new Vector();
                            height = 0;
                            org.w3c.dom.NodeList nKEY = temp_nd.getChildNodes();
                            for (l = 0; l < nKEY.getLength(); l++) {
                                // Every child of the key element is parsed as an integer, with no
                                // name check.
                                int xtemp = Integer.parseInt(LoadXMLReportHelper.readText(
                                        nKEY.item(l)));
                                temp1.addElement(new Integer(xtemp));
                            }
                        } else if (temp_nd.getNodeName().equalsIgnoreCase(
                                "REPORTSECTION_SECTIONHEIGHT")) {
                            height = Double.parseDouble(LoadXMLReportHelper.readText(temp_nd));
                        }

                        // A zero height is never stored, so a key with height 0 is dropped on
                        // reading.
                        if (temp1 != null && height != 0) {
                            heightTable.put(temp1, new Double(height));
                        }
                    }
                } else if (nl_temp.getNodeName().equalsIgnoreCase(
                        "SECTION_LIST")) {
                    nl_temp1 = nl_temp.getChildNodes();
                    for (l = 0; l < nl_temp1.getLength(); l++) {
                        // Sub sections are appended to the existing list, not to a fresh one, and
                        // each records this section as its parent.
                        if (nl_temp1.item(l).getNodeName().equalsIgnoreCase("REPORTSECTION")) {
                            ReportSection subSection = ReportSection.createSection(nl_temp1.item(
                                    l), version);
                            subSection.parentSection = this;
                            sectionList.addElement(subSection);
                        }
                    }
                } else {
                    cell = createXMLCell(nl_temp, version);

                    if (cell != null) {
                        addData(cell);
                    }
                }
            }
        }
        // The superclass properties are read last from the same node.
        super.readXML(nd, version);
    }

    static public ReportSection createSection(DataInput in, int version, boolean extended, boolean codeGen) throws Exception {
        // Builds an empty section and fills it from the stream.
        ReportSection result = new ReportSection();
        result.read(in, version, extended, codeGen);
        return result;
    }

    // private DataOuput methods
    private void writeCell(DataOutput out, ReportCell cell, boolean extended) throws IOException {
        // Each cell is written as an int type code followed by its own data; GuideLine is written
        // as 9, the code createCell reads back, and the first matching type wins.
        if (cell instanceof GuideLine) {
            out.writeInt(5 + 4);
            ((GuideLine) cell).write(out);
        } else if (cell instanceof ReportChartObject) {
            out.writeInt(1);
            ((ReportChartObject) cell).write(out, extended);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ColumnWrap) {
            out.writeInt(6);
            ((sellerio.reportdesigner.ReportElements.ColumnWrap) cell).write(out);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportLine) {
            out.writeInt(3);
            ((sellerio.reportdesigner.ReportElements.ReportLine) cell).write(out);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportGrid) {
            out.writeInt(4);
            ((sellerio.reportdesigner.ReportElements.ReportGrid) cell).write(out);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportImage) {
            out.writeInt(2);
            ((sellerio.reportdesigner.ReportElements.ReportImage) cell).write(out, extended);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.SubReportObject) {
            out.writeInt(5);
            ((sellerio.reportdesigner.ReportElements.SubReportObject) cell).write(out);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportRTFObject) {
            out.writeInt(7);
            ((sellerio.reportdesigner.ReportElements.ReportRTFObject) cell).write(out);
        } else if (cell instanceof ColumnHeader) {
            out.writeInt(8);
            ((ColumnHeader) cell).write(out);
        } else {
            // Any cell of no listed type is written as code 0, which createCell reads as a plain
            // ReportCell.
            out.writeInt(0);
            cell.write(out);
        }
    }

    private void writeXMLCell(DataOutput out, ReportCell cell) throws IOException {

        // Each cell type writes its own element with header true; createXMLCell maps the element
        // names back to classes.
        if (cell instanceof GuideLine) {
            ((GuideLine) cell).writeXML(out, true);
        } else if (cell instanceof ReportChartObject) {
            ((ReportChartObject) cell).writeXML(out, true);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ColumnWrap) {
            ((sellerio.reportdesigner.ReportElements.ColumnWrap) cell).writeXML(out, true);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportLine) {
            ((sellerio.reportdesigner.ReportElements.ReportLine) cell).writeXML(out, true);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportGrid) {
            ((sellerio.reportdesigner.ReportElements.ReportGrid) cell).writeXML(out, true);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportImage) {
            ((sellerio.reportdesigner.ReportElements.ReportImage) cell).writeXML(out, true);
        } else if (cell instanceof sellerio.reportdesigner.ReportElements.ReportRTFObject) {
            ((ReportRTFObject) cell).writeXML(out, true);
        } else if (cell instanceof ColumnHeader) {
            ((ColumnHeader) cell).writeXML(out, true);
        } else {
            cell.writeXML(out, true);
        }

    }

    private sellerio.reportdesigner.ReportElements.ReportCell createCell(DataInput in, int version, boolean extended, boolean codeGen)
        throws Exception {
        // Streams older than version 6 have no type code, so every cell is read as a plain
        // ReportCell.
        if (version < 6) {
            return ReportCell.createCell(in, version);
        }
        int type = in.readInt();
        if (type == 1) {
            return ReportChartObject.createChartObject(in, version, extended, codeGen);
        } else if (type == 2) {
            return sellerio.reportdesigner.ReportElements.ReportImage.createImage(in, version, extended, codeGen);
        } else if (type == 3) {
            return sellerio.reportdesigner.ReportElements.ReportLine.createLine(in, version);
        } else if (type == 4) {
            return sellerio.reportdesigner.ReportElements.ReportGrid.createGrid(in, version);
        } else if (type == 5) {
            return sellerio.reportdesigner.ReportElements.SubReportObject.createSubReportObject(
                    in, version, extended, codeGen);
        } else if (type == 6) {
            return ColumnWrap.createColumnWrap(in, version);
        } else if (type == 7) {
            return ReportRTFObject.createReportRTFObject(in, version);

        } else if (type == 8) {
            return ColumnHeader.createColumnHeader(in, version);

        } else if (type == 9) {
            // Guide lines are read only for versions 144 to 159 and from 162 on; for other
            // versions the answer is null.
            if (version >= 144 && version < 160 || version >= 162) {
                return sellerio.reportdesigner.ReportElements.GuideLine.createGuideLine(in, version);
            } else {
                return null;
            }

        } else {
            // Code 0 and any unknown code are read as a plain ReportCell.
            return ReportCell.createCell(in, version);
        }
    }

    private ReportCell createXMLCell(org.w3c.dom.Node nd, int version) throws Exception {
        // Element names are compared without regard to case; an unknown name answers null, which
        // callers skip.
        String type = nd.getNodeName();
        if (type.equalsIgnoreCase("GUIDELINE")) {
            return GuideLine.createGuideLine(nd, version);
        } else if (type.equalsIgnoreCase("REPORTCHARTOBJECT")) {
            return ReportChartObject.createChartObject(nd, version);
        } else if (type.equalsIgnoreCase("REPORTIMAGE")) {
            return sellerio.reportdesigner.ReportElements.ReportImage.createImage(nd, version);
        } else if (type.equalsIgnoreCase("REPORTLINE")) {
            return sellerio.reportdesigner.ReportElements.ReportLine.createLine(nd, version);
        } else if (type.equalsIgnoreCase("REPORTGRID")) {
            return sellerio.reportdesigner.ReportElements.ReportGrid.createGrid(nd, version);
        } else if (type.equalsIgnoreCase(ColumnHeader.XMLTAG)) {
            return ColumnHeader.createColumnHeader(nd, version);
        } else if (type.equalsIgnoreCase("SUBREPORTOBJECT")) {
            return sellerio.reportdesigner.ReportElements.SubReportObject.createSubReportObject(
                    nd, version);
        } else if (type.equalsIgnoreCase("RTFOBJECT")) {
            return sellerio.reportdesigner.ReportElements.ReportRTFObject.createReportRTFObject(
                    nd, version);
        } else if (type.equalsIgnoreCase("COLUMNWRAP")) {
            return ColumnWrap.createColumnWrap(nd, version);
        } else if (type.equalsIgnoreCase("REPORTCELL")) {
            return ReportCell.createCell(nd, version);
        } else {
            return null;
        }
    }

    // answers the cells of the section that are not guide lines
    public sellerio.reportdesigner.ReportElements.ReportCell[] cellsNoGL() {
        // Leaves guide lines out so the shift methods below move only real cells.
        Vector v = new Vector();
        for (int i = 0; i < cells.length; i++) {
            if (!(cells[i] instanceof GuideLine)) {
                v.addElement(cells[i]);
            }
        }
        ReportCell cls[] = new ReportCell[v.size()];
        for (int i = 0; i < v.size(); i++) {
            cls[i] = (ReportCell) v.elementAt(i);
        }
        return cls;
    }

    public void shift(ReportElement cell, boolean right, double val) {
            // The shift is done by ReportElement over the cells without guide lines.
            ReportElement.shift(cell, cellsNoGL(), right, val);
    }

    public void shiftOnMove(ReportElement cell, boolean down, double val) {
		ReportElement.shiftOnMove(cell, cellsNoGL(), down, val);
    }

    public void shiftObjectsOnMove(ReportElement cell, boolean down, double val) {
		ReportElement.shiftObjectsOnMove(cell, cellsNoGL(), down, val);
    }

    public static sellerio.reportdesigner.ReportElements.ReportElement[] findElementstoRight(sellerio.reportdesigner.ReportElements.ReportElement cell, sellerio.reportdesigner.ReportElements.ReportSection section) {
        // These helpers pass the section's full cell array, guide lines included, to the
        // ReportElement searches.
        return ReportElement.findElementsToRight(cell, (sellerio.reportdesigner.ReportElements.ReportElement[])section.getData());
    }

    public static sellerio.reportdesigner.ReportElements.ReportElement[] findElementstoLeft(sellerio.reportdesigner.ReportElements.ReportElement cell, sellerio.reportdesigner.ReportElements.ReportSection section) {
        return ReportElement.findElementsToLeft(cell, (sellerio.reportdesigner.ReportElements.ReportElement[])section.getData());
    }

    public static sellerio.reportdesigner.ReportElements.ReportElement[] findElementsAbove(sellerio.reportdesigner.ReportElements.ReportElement cell, sellerio.reportdesigner.ReportElements.ReportSection section) {
        return ReportElement.findElementsAbove(cell, (sellerio.reportdesigner.ReportElements.ReportElement[])section.getData());
    }

    public static void resizeVerticallyAndShift(sellerio.reportdesigner.ReportElements.ReportElement cell, sellerio.reportdesigner.ReportElements.ReportSection section, double amt) {
        ReportElement.resizeVerticallyAndShift(cell, (sellerio.reportdesigner.ReportElements.ReportElement[])section.getData(), amt);

    }

    // copies the section properties and only the image cells
    public void copyImage(ReportSection rs) {
        // Copies the section properties and visibility, then appends only the image cells of rs,
        // which are shared with rs rather than copied.
        super.copy(rs);
        setRepeatOnEveryPage(rs.isRepeatOnEveryPage());
        setResetPageNumber(rs.isResetPageNumber());
        setVisible(rs.isVisible());
        isModified = rs.isModified;
        for (int i = 0; i < rs.getCellCount(); i++) {
            if (rs.cells[i] instanceof ReportImage) {
                addData(rs.cells[i]);
            }
        }
    }

    // removes the sub reports with the given file name from this section and its sub sections
    public void removeSubReportWithFileName(String fname) {
        if (cells != null && cells.length > 0) {
            Vector v = new Vector();
            for (int i = 0; i < cells.length; i++) {
                // Keeps every cell that is not a sub report, plus sub reports with a null or
                // different file name.
                if ((!(cells[i] instanceof SubReportObject)) || ((SubReportObject) cells[i]).getFileName() == null || !(((SubReportObject) cells[i]).getFileName()).equals(fname)) {
                    v.addElement(cells[i]);
                }
            }
            // build the new cell array from the kept cells
            ReportCell newCells[] = new ReportCell[v.size()];
            for (int i = 0; i < newCells.length; i++) {
                newCells[i] = (ReportCell) v.elementAt(i);
            }
            // A new array is stored even when nothing was removed, which marks the section
            // modified.
            setData(newCells);
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).removeSubReportWithFileName(fname);
            }
        }
    }

    // renames sub report file names found in oldNames to the matching entry of newNames
    public void renameSubReportFileNames(String[] oldNames, String[] newNames) {
        // Renames at this level only when both arrays are given and have equal length; the sub
        // sections are visited in either case.
        if (cells != null && cells.length > 0 && oldNames != null && newNames != null && oldNames.length == newNames.length) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] instanceof SubReportObject) {
                    for (int j = 0; j < oldNames.length; j++) {
                        // A match sets both the file name and the displayed text to the new name.
                        if ((oldNames[j]).equals(((SubReportObject) cells[i]).getFileName())) {
                            ((SubReportObject) cells[i]).setFileName(newNames[j]);
                            ((SubReportObject) cells[i]).setText(newNames[j]);
                            // Setting j to the length ends the search after the first match, so
                            // one sub report is renamed at most once.
                            j = oldNames.length;
                        }
                    }
                }
            }
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).renameSubReportFileNames(oldNames, newNames);
            }
        }
    }

    // sets the parameter mapping of the sub reports with the given file name
    public void setSubReportParameterMap(String aFileName, String[] subParamMap) {
        if (cells != null && cells.length > 0) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] instanceof SubReportObject) {

                    // Expects each sub report here to have a non-null file name, since the
                    // comparison starts from it.
                    if ((((SubReportObject) cells[i]).getFileName()).equals(aFileName)) {
                        ((SubReportObject) cells[i]).setParameterMap(subParamMap);
                    }
                }
            }
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).setSubReportParameterMap(aFileName, subParamMap);
            }
        }
    }

    /*
     **********Section Stacking methods.**********
     */
    public int getSectionCount() {
        // Direct children only; nested sub sections are not counted.
        return sectionList.size();
    }

    public ReportSection addSection() {
        String baseID = getID();
        String sectID;

        // New IDs are this section's ID plus a number: children "S0" and "S1" give count 2,
        // neither suffix exceeds 2, so the new ID is "S3"; with no children it is "S0".
        if (sectionList.size() > 0) {
            int sectionCount = sectionList.size();
            // getting the biggest token possible for baseID + sectionCount
            for (int i = 0; i < sectionList.size(); i++) {
                try {
                    // A child whose ID suffix is not a number is ignored when looking for the
                    // largest one.
                    int lTmp = Integer.parseInt(
                            (((ReportSection) sectionList.elementAt(i)).getID()).substring(baseID.length()));
                    if (lTmp > sectionCount) {
                        sectionCount = lTmp;
                    }
                } catch (Exception ex) {
                }
            }
            sectionCount++; //this section is not yet added. So, increment

            sectID = baseID + sectionCount;
        } else {
            sectID = baseID + 0;
        }
        ReportSection newSection = new ReportSection(sectID);
        // The new section is appended and takes this section as its parent.
        sectionList.addElement(newSection);
        newSection.parentSection = this;
        return newSection;
    }

    public ReportSection insertSection(int row) throws Exception {
        String baseID = getID();
        String sectID;

        // IDs are chosen as in addSection; only the position differs.
        if (sectionList.size() > 0) {
            int sectionCount = sectionList.size();
            // getting the biggest token possible for baseID + sectionCount
            for (int i = 0; i < sectionList.size(); i++) {
                try {
                    int lTmp = Integer.parseInt(
                            (((ReportSection) sectionList.elementAt(i)).getID()).substring(baseID.length()));
                    if (lTmp > sectionCount) {
                        sectionCount = lTmp;
                    }
                } catch (Exception ex) {
                }
            }
            sectionCount++; //this section is not yet added. So, increment

            sectID = baseID + sectionCount;
        } else {
            sectID = baseID + 0;
        }
        ReportSection newSection = new ReportSection(sectID);
        // row must lie between 0 and the list size, or insertElementAt throws.
        sectionList.insertElementAt(newSection, row);
        newSection.parentSection = this;
        return newSection;
    }

    public int getSectionIndex(ReportSection aSection) {
        // Matches by equals among direct children; -1 when absent.
        return sectionList.indexOf(aSection);
    }

    public ReportSection getSection(int index) throws Exception {
        ReportSection sect = null;
        Vector vec = sectionList;
        // An index outside the list throws from elementAt.
        sect = (ReportSection) vec.elementAt(index);
        return sect;
    }

    public void removeSection(int index) throws Exception {
        // Throws for an index outside the list.
        sectionList.removeElementAt(index);
    }

    public void removeSection(ReportSection aSection) {
        sectionList.removeElement(aSection);
    }

    public ReportSection getParentSection() {
        return parentSection;
    }

    /**
     * this method will adjust header cell formulas on a section and its sub sections
     */
    public void adjustHeaderFormulas(int maxColNum, Vector relevantColumns, Report currReport, ReportCell origColHeader, boolean isRelevant) {
        // get the header cells for this particular section
        sellerio.reportdesigner.ReportElements.ReportCell[] cells = this.getData();

        // Nothing to adjust in a section without cells, and then its sub sections are not visited
        // either.
        if (cells == null) {
            return;
        }

        int maxColNoInSection = -1;
        boolean hasHeaderFormula = false;

        // a loop that will go through each cell in this section and if it is a getHeader
        // formula, it will get the col index and if that col index is bigger than the maxnum
        // it will then remove it from this section
        int col;
        // Walks backwards so removing a cell leaves the indices of the cells still to be visited
        // unchanged.
        for (int i = cells.length - 1; i >= 0; i--) {
            String formulaStr = cells[i].getFormula();
            if (formulaStr == null) {
                formulaStr = cells[i].getFormulaName();
            }

            //null chk for formula
            if (formulaStr != null) {
                String input = formulaStr.trim();
                // Only formulas of the form getHeader(...) count, in any letter case; the inner
                // text must start with col( to yield a column number.
                if (input.toLowerCase().startsWith("getheader(") &&
                        input.endsWith(")")) {

                    hasHeaderFormula = true;
                    input = input.substring("getheader(".length());
                    input = input.substring(0, input.length() - 1);

                    if (input.trim().toLowerCase().startsWith("col(")) {
                        input = input.trim().substring("col(".length());

                        int firstParan = input.indexOf(")");

                        input = input.substring(0, firstParan);
                        // A column number that does not parse is reported and skipped; that cell
                        // is neither counted nor removed.
                        try {
                            col = Integer.parseInt(input);
                            if (col > maxColNoInSection) {
                                maxColNoInSection = col;
                            }

                        } catch (Exception e) {
                            col = 0;
                            e.printStackTrace();
                            continue;
                        }

                        // Headers for columns at or beyond the new count are removed.
                        if (col >= maxColNum) {
                            this.removeData(i);
                        }
                    }
                }
            }
        }

        //add new column header
        if (maxColNoInSection < (maxColNum - 1) && hasHeaderFormula && isRelevant) {

            int startIdx = maxColNoInSection + 1;
            for (int i = startIdx; i < maxColNum; i++) {

                ReportCell newColumnHeader = new ColumnHeader();
                if (origColHeader != null) {
                    newColumnHeader.applyTemplate(origColHeader);
                }
                // The formula is named and written as getHeader(COL(i)) and is also parsed so it
                // can be evaluated; a parse failure leaves the parsed part unset.
                Formula newFormula = new Formula("getHeader(COL(" + i + "))", "getHeader(COL(" + i + "))");
                String head = "getHeader(COL(" + i + "))";
                ByteArrayInputStream bytestream = new ByteArrayInputStream(new String(head).getBytes());

                NewFormulaParser parser1 = new NewFormulaParser(bytestream);
                try {
                    newFormula.setFormula(parser1.parse(new Vector(), null, null, null));
                } catch (Exception ex) {
                }
                newColumnHeader.setFormulaObj(newFormula);

                double x = -1;
                boolean isVisible = true;
                // The x comes from relevantColumns and visibility from the report's column info;
                // if either lookup fails, x falls back to the column number and the header counts
                // as visible.
                try {
                    x = ((ReportColumn) relevantColumns.elementAt(i)).getX();
                    isVisible = currReport.colInfo[currReport.getColInfoIndex(i)].isVisible();
                } catch (Exception e) {
                }

                if (x == -1) {
                    x = i;
                }

                newColumnHeader.setX(x);

                //set height properly
                newColumnHeader.setY(this.getHeight() - 0.3);

                // Hidden columns get no new header.
                if (isVisible) {
                    this.addData(newColumnHeader);
                }
            }
        }

        //call sub sections also
        if (sectionList != null && sectionList.size() > 0) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).adjustHeaderFormulas(maxColNum, relevantColumns, currReport, origColHeader, isRelevant);
            }
        }
    }

    /**
     * this method will adjust footer cell formulas on a section
     */
    public void adjustFooterFormulas(int maxColNum, Vector relevantColumns, Report currReport, sellerio.reportdesigner.ReportElements.ReportCell[] cells, boolean isRelevant) {
        // get the footer cells for this particular section
        sellerio.reportdesigner.ReportElements.ReportCell[] cells1 = this.getData();

        // The same cleanup and fill as the header pass, but for any formula that contains col(;
        // unlike the header pass, sub sections are not visited.
        if (cells1 == null) {
            return;
        }

        int maxColNoInSection = -1;
        boolean hasFooterFormula = false;

        // a loop that will go through each cell in this section and if it has a col(x) in it
        // it will then remove it from this section if x is bigger or equal to the maxnum
        int col;
        for (int i = cells1.length - 1; i >= 0; i--) {
            String formulaStr = cells1[i].getFormula();
            if (formulaStr == null) {
                formulaStr = cells1[i].getFormulaName();
            }

            int tmpInd = -1;
            if (formulaStr != null) {
                String input = formulaStr.trim();

                // Only the first col( in the formula is examined.
                tmpInd = input.toLowerCase().indexOf("col(");

                if (tmpInd >= 0) {
                    hasFooterFormula = true;
                    input = input.trim().substring(tmpInd + "col(".length());
                    int firstParan = input.indexOf(")");
                    input = input.substring(0, firstParan);
                    try {
                        col = Integer.parseInt(input);
                        if (col > maxColNoInSection) {
                            maxColNoInSection = col;
                        }
                    } catch (Exception e) {
                        col = 0;
                        e.printStackTrace();
                        continue;
                    }
                    if (col >= maxColNum) {
                        this.removeData(i);
                    }
                }
            }
        }

        //add new column footer
        if (maxColNoInSection < (maxColNum - 1) && hasFooterFormula && isRelevant) {
            int startIdx = maxColNoInSection + 1;
            for (int i = startIdx; i < maxColNum; i++) {
                ReportCell newColumnCell = new sellerio.reportdesigner.ReportElements.ReportCell();
                // The aggregate function name comes from IAggregateConstants.AGGR at the
                // aggregation index of the column's info.
                int aggr = currReport.colInfo[currReport.getColInfoIndex(i)].getAggregation();
                String aggregate = IAggregateConstants.AGGR[aggr];
                Formula newFormula = new Formula(aggregate + "(COL(" + i + "))", aggregate + "(COL(" + i + "))");
                String head = aggregate + "(COL(" + i + "))";
                ByteArrayInputStream bytestream = new ByteArrayInputStream(new String(head).getBytes());
                NewFormulaParser parser1 = new NewFormulaParser(bytestream);
                try {
                    newFormula.setFormula(parser1.parse(new Vector(), null, null, null));
                } catch (Exception ex) {
                }
                newColumnCell.setFormulaObj(newFormula);

                // The new cell takes its look from the first given cell whose data format
                // FormatUtil accepts for it.
                if (cells != null) {
                    boolean flag = false;
                    for (int j = 0; j < cells.length && !flag; j++) {
                        if (FormatUtil.isFormatAppliabled(newColumnCell.getDataFormat(), cells[j].getDataFormat())) {
                            newColumnCell.applyTemplate(cells[j]);
                            flag = true;
                        }
                    }
                }
                double x = -1;
                boolean isVisible = true;
                try {
                    x = ((ReportColumn) relevantColumns.elementAt(i)).getX();
                    isVisible = currReport.colInfo[currReport.getColInfoIndex(i)].isVisible();
                } catch (Exception e) {
                }

                if (x == -1) {
                    x = i;
                }
                newColumnCell.setX(x);
                // Footer cells, like headers, are placed 0.3 above the bottom of the section.
                newColumnCell.setY(this.getHeight() - 0.3);

                if (isVisible) {
                    this.addData(newColumnCell);
                }
            }
        }
    }

    /**
     * method adjusts formulas of all reportcells in this section
     */
    private void adjustColumnIndex(int difference, int col, Vector colList, ReportCell[] cellList) {
        // Rewrites each COL(n) with n at or beyond col to n plus difference, and moves the cell by
        // the matching distance.
        ReportCell[] cells = this.getData();

        if (cells == null) {
            return;
        }
        if (difference == 0) { //will not alter. Goes out of this method
            return;
        }
        if (col < 0) {
            return;
        }
        if (colList == null) {
            return;
        }

        // cellList index 0 gives the width per column for ordinary cells, index 1 the width for
        // column headers.
        ReportCell origRowRep = null;
        ReportCell origColRep = null;
        if (cellList != null && cellList.length > 0) {
            origRowRep = cellList[0];
        }
        if (cellList != null && cellList.length > 1) {
            origColRep = cellList[1];
        }

        // Cells are collected from last to first; the rebuilt array restores the kept cells to
        // their earlier order.
        Vector origVec = new Vector();
        //run through all formula-reportcells
        for (int i = cells.length - 1; i >= 0; i--) {
            String formulaStr = cells[i].getFormula();
            // A cell whose formula is null or equal to its formula name is treated as a header or
            // footer; its new formula then uses the rewritten text as its name too.
            boolean isHeaderFooter = false;
            if (formulaStr == null) {
                formulaStr = cells[i].getFormulaName();
                isHeaderFooter = true;
            } else if (formulaStr.equalsIgnoreCase(cells[i].getFormulaName())) {
                isHeaderFooter = true;
            }

            if (formulaStr != null) {
                try {
                    double percentageDiff = 0;
                    boolean isFirstTime = true;
                    String replaced = "";
                    String initial = formulaStr;
                    boolean deleteCell = false;
                    int tmpInd = initial.toLowerCase().indexOf("col(");
                    String subStr = "";
                    int prevInd = 0;
                    while (tmpInd > -1) {
                        if (!isFirstTime) {
                            deleteCell = false;
                        }
                        // Copies the text up to and including col(, then finds the closing
                        // parenthesis that ends the column number.
                        subStr = initial.substring(prevInd, tmpInd + "col(".length());
                        replaced += subStr;
                        prevInd = initial.indexOf(")", tmpInd);
                        subStr = initial.substring(tmpInd + "col(".length(), prevInd);
                        int colIndex = Integer.parseInt(subStr.trim());
                        // col 2, difference 1: COL(3) becomes COL(4) and the cell moves right by
                        // one template width; indexes below col, or ones that would fall below 0,
                        // are kept.
                        if (colIndex >= col && (colIndex + difference >= 0)) {
                            replaced += colIndex + difference;
                            //when isfirst, diff is only one time possible
                            if (isFirstTime) {
                                // Only the first reference moves the cell; a widening shifts it by
                                // template width times difference.
                                if (difference > 0) {
                                    if (cells[i] instanceof ColumnHeader && origColRep != null) {
                                        percentageDiff = origColRep.getWidth() * difference;
                                    } else {
                                        percentageDiff = origRowRep.getWidth() * difference;
                                    }

                                } else { //modify x in relation to next column in complete list

                                    // A narrowing moves x by the distance between the target and
                                    // source columns, which is negative for a leftward move.
                                    percentageDiff = ((ReportColumn) colList.elementAt(colIndex + difference)).getX() -
                                            ((ReportColumn) colList.elementAt(colIndex)).getX();
                                }
                            } else {
                                percentageDiff = 0;
                            }
                        } else {
                            if (isFirstTime) {
                                // could have caused reduction in header index
                                if ((colIndex < col) && (colIndex >= col + difference)) {
                                    // these cells will get never visible, so need to delete
                                    deleteCell = true;
                                }
                            }
                            replaced += initial.substring(tmpInd + "col(".length(), prevInd);
                        }
                        // The search restarts after the closing parenthesis, so each COL in the
                        // formula is handled in turn.
                        tmpInd = initial.toLowerCase().indexOf("col(", prevInd);
                        isFirstTime = false;
                    }
                    //append the rest
                    replaced += initial.substring(prevInd);
                    if (!deleteCell) { // no need to parse a non-used formula
                        String finalStr = replaced;
                        Formula newFormula2 = new Formula((isHeaderFooter) ? finalStr : cells[i].getFormulaName(), finalStr);
                        ByteArrayInputStream bytestream = new ByteArrayInputStream(finalStr.getBytes());
                        NewFormulaParser parser1 = new NewFormulaParser(bytestream);
                        try {
                            newFormula2.setFormula(parser1.parse(new Vector(), null, null, null));
                        } catch (Exception ex) {
                        }
                        // The shift is cancelled when it would move the cell to a negative x.
                        if (cells[i].getX() + percentageDiff < 0) {
                            percentageDiff = 0;
                        }
                        cells[i].setX(cells[i].getX() + percentageDiff);
                        cells[i].setFormulaObj(newFormula2);
                        origVec.addElement(cells[i]);
                    }
                } catch (Exception e) {
                    // keep the cell unchanged
                    origVec.addElement(cells[i]);
                }
            } else {
                // Cells without any formula are kept unchanged.
                origVec.addElement(cells[i]);
            }
        }

        //preserve && set
        cells = new ReportCell[origVec.size()];
        for (int i = 0; i < cells.length; i++) {
            // origVec was filled from the last cell to the first; reading it backwards restores
            // the original order minus the dropped cells.
            cells[i] = (ReportCell) origVec.elementAt(cells.length - 1 - i);
        }
        this.setData(cells);

        //call for sub sections also
        if (sectionList != null && sectionList.size() > 0) {
            // Sub sections are adjusted with the same arguments.
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).adjustColumnIndex(difference, col, colList, cellList);
            }
        }
    }

    /**
     * returns the cells whose first column reference lies in [col, col + difference),
     * setting their x to the offset of that column from col
     */
    private ReportCell[] findExtraCrossTabCells(int difference, int col) {
        // Reports cells whose first COL index falls in [col, col + difference); a shift of zero or
        // less reports none.
        ReportCell[] cells = this.getData();
        if (cells == null) {
            return new ReportCell[0];
        }
        if (difference <= 0) { //will not alter. Goes out of this method
            return new ReportCell[0];
        }
        Vector origVec = new Vector();
        //run through all formula-reportcells
        for (int i = cells.length - 1; i >= 0; i--) {
            String formulaStr = cells[i].getFormula();
            if (formulaStr == null) {
                formulaStr = cells[i].getFormulaName();
            }

            if (formulaStr != null) {
                try {
                    int colIndex = 0;
                    String initial = formulaStr;
                    int tmpInd = initial.toLowerCase().indexOf("col(");
                    int prevInd = 0;
                    if (tmpInd > -1) {
                        prevInd = initial.indexOf(")", tmpInd);
                        // Only the first col( reference is read; formulas whose column number does
                        // not parse are skipped.
                        String subStr = initial.substring(tmpInd + "col(".length(), prevInd);
                        colIndex = Integer.parseInt(subStr.trim());
                        if (colIndex >= col && colIndex < col + difference) {
                            origVec.addElement(cells[i]);
                            // x is overwritten with the offset in columns: col 2, difference 2 and
                            // COL(3) give x 1, which copy later scales by the template width.
                            cells[i].setX(colIndex - col);
                        }
                    }
                } catch (Exception e) {
                    // Do nothing.
                }
            }
        }
        // The result lists matches from the last cell to the first.
        ReportCell[] retCells = new ReportCell[origVec.size()];
        for (int i = 0; i < retCells.length; i++) {
            retCells[i] = (ReportCell) origVec.elementAt(i);
        }
        return retCells;
    }

    public void setSnapToGrid(boolean aSnapToGrid, boolean aShowGrid, double theGridSize) {
        // A section without cells returns before reaching its sub sections.
        super.setSnapToGrid(aSnapToGrid, aShowGrid, theGridSize);
        if (cells == null) {
            return;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i].setSnapToGrid(aSnapToGrid, aShowGrid, theGridSize);
        }
        for (int i = 0; i < sectionList.size(); i++) {
            ((ReportSection) sectionList.elementAt(i)).setSnapToGrid(aSnapToGrid, aShowGrid, theGridSize);
        }
    }

    public void setSnapToGrid(boolean aSnapToGrid, double theGridSizeX, double theGridSizeY) {
        // The same walk with separate grid sizes for x and y.
        super.setSnapToGrid(aSnapToGrid, theGridSizeX, theGridSizeY);
        if (cells == null) {
            return;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i].setSnapToGrid(aSnapToGrid, theGridSizeX, theGridSizeY);
        }
        for (int i = 0; i < sectionList.size(); i++) {
            ((ReportSection) sectionList.elementAt(i)).setSnapToGrid(aSnapToGrid, theGridSizeX, theGridSizeY);
        }
    }

    public void copyAllGuideLineElts(Report srcRep, Report dstRep, ReportSection origSection) {
        // For each guide line of srcRep, a cell that is dstRep's guide line at the same position
        // is replaced by srcRep's; any other cell is passed with the cell at the same index in
        // origSection to that guide line's replace.
        if (srcRep.getHGuideLines() != null) {
            for (int i = 0; i < srcRep.getHGuideLines().size(); i++) {
                // Expects origSection to hold at least as many cells as this section and dstRep to
                // list at least as many guide lines as srcRep.
                for (int j = 0; j < this.getCells().length; j++) {
                    if (this.cells[j] == dstRep.getHGuideLines().elementAt(i)) {
                        this.setData((GuideLine) srcRep.getHGuideLines().elementAt(i), j);
                    } else {
                        ((GuideLine) srcRep.getHGuideLines().elementAt(i)).replace(this.cells[j], origSection.getCells()[j]);
                    }
                }
            }
        }
        if (srcRep.getVGuideLines() != null) {
            for (int i = 0; i < srcRep.getVGuideLines().size(); i++) {
                for (int j = 0; j < this.getCells().length; j++) {
                    if (this.cells[j] == dstRep.getVGuideLines().elementAt(i)) {
                        this.setData((GuideLine) srcRep.getVGuideLines().elementAt(i), j);
                    } else {
                        ((GuideLine) srcRep.getVGuideLines().elementAt(i)).replace(this.cells[j], origSection.getCells()[j]);
                    }
                }
            }
        }
    }

    /**
     * sorts all cells but the first one and places the first cell last
     */
    public void sortCells() {
        // The first cell, the row header, is moved to the end and the rest are sorted with key 1
        // into the front positions.
        if (cells == null || cells.length == 0) {
            return;
        }
        ReportCell rowHeaderCell = cells[0];
        ReportCell[] tmpCells = new ReportCell[cells.length - 1];
        for (int i = 0; i < cells.length - 1; i++) {
            tmpCells[i] = cells[i + 1];
        }
        ReportCell[] sortedCells = (ReportCell[]) ReportElement.sortElement((ReportElement[]) tmpCells, 1, true);
        for (int i = 0; i < sortedCells.length; i++) {
            cells[i] = sortedCells[i];
        }
        cells[cells.length - 1] = rowHeaderCell;
    }

    /**
     * method applies the global reportcell format to all columnheader formulas
     */
    public void applyGlobalFormatToNewCells(ReportCell globalRep) {
        if (globalRep == null) {
            return;
        }

        // Each column header takes the global format and keeps its y; x becomes its index times
        // its width, so index 3 with width 1.2 gives 3.6.
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] instanceof ColumnHeader) {
                double x = cells[i].getY();
                cells[i].applyTemplate(globalRep);
                cells[i].setY(x);
                cells[i].setX(i * cells[i].getWidth());
            }
        }
    }

    public void applyGlobalFormatToNewCells(sellerio.reportdesigner.ReportElements.ReportCell[] extraNewCells) {
        if (extraNewCells == null || cells == null) {
            return;
        }

        if (cells.length == 0 || extraNewCells.length == 0) { //nothing to apply
            return;
        }
        // Each cell takes the first extra cell whose data format matches; x becomes the first
        // extra cell's width plus index times the cell's width, and y is kept.
        int i = 0;
        double xloc = extraNewCells[0].getWidth();
        for (i = 0; i < cells.length; i++) {
            boolean flag = false;
            for (int j = 0; j < extraNewCells.length && !flag; j++) {
                if (FormatUtil.isFormatAppliabled(cells[i].getDataFormat(), extraNewCells[j].getDataFormat())) {
                    double x = cells[i].getY();
                    cells[i].applyTemplate(extraNewCells[j]);
                    cells[i].setY(x);
                    cells[i].setX(xloc + i * cells[i].getWidth());
                    flag = true;
                }
            }
        }
    }

    public boolean containsSection(ReportSection aSection) {
        // Checks this section and its direct children only; deeper sub sections are not searched.
        if (aSection == this) {
            return true;
        }
        for (int i = 0; i < sectionList.size(); i++) {
            if (aSection == (ReportSection) sectionList.elementAt(i)) {
                return true;
            }
        }
        return false;
    }

    public void setFitGroupOnPage(Report rep, boolean flag) {
        // Looks only at the first report table; when this section is a row-break header there, the
        // fit-group flag goes to the column that break uses.
        Vector detailElements = rep.getReportTables();
        if (detailElements != null && detailElements.size() > 0) {
            if (detailElements.elementAt(0) != null) {
                ReportTable detailTable = (ReportTable) detailElements.elementAt(0);
                for (int i = 0; i < detailTable.countRowBreakHeader(); i++) {
                    if (detailTable.getRowBreakHeader(i) == this) {
                        rep.colInfo[rep.breakColIndex[i]].setFitGroupOnPage(flag);
                    }
                }
            }
        }
    }

    /**
     *
     * @param oldLevel the old security level string value
     * @param newLevel the new security level string value
     */
    public void renameSecurityLevel(String oldLevel, String newLevel) {
        // The rename runs on the section, each cell and each sub section.
        super.renameSecurityLevel(oldLevel, newLevel);
        for (int i = 0; i < cells.length; i++) {
            cells[i].renameSecurityLevel(oldLevel, newLevel);
        }
        if (sectionList != null) {
            for (int i = 0; i < sectionList.size(); i++) {
                ((ReportSection) sectionList.elementAt(i)).renameSecurityLevel(oldLevel, newLevel);
            }
        }
    }
}
