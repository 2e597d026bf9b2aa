/*
 * Holds one column of report data as a Vector of values together with its name, table, original
 * and mapped type, format and axis category, and builds column arrays from result sets,
 * spreadsheet models, files, EJB calls or several sources merged. The result-set, spreadsheet and
 * merge builders append a trailing "Count" column of row indices, and the print and merge helpers
 * skip each array's last column. For grouping, retrieveField collects the distinct values into
 * fieldName; sorting then reorders fieldName and records each value's new position in the
 * hashtable that mapHashTable uses to turn a row index into a position in fieldName. Because of
 * this, retrieveField must run before sorting or mapping.
 */
package sellerio.reportdesigner.report;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.DeleteFile;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.ISpreadSheetModel;
import sellerio.reportdesigner.util.internal.BooleanCompare;
import sellerio.reportdesigner.util.internal.DateCompare;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ICompareObject;
import sellerio.reportdesigner.util.internal.NumberCompare;
import sellerio.reportdesigner.util.internal.SortObject;
import sellerio.reportdesigner.util.internal.StringCompare;

public class ColData {
    /**
     * Type produced by DataType.mapType from originalType; it drives the numeric flag, the format,
     * axisType and the comparator chosen in getSortOrder.
     */
    int dataType;
    /**
     * Type passed to the constructor; add checks incoming values against it, and save, saveXML and
     * print write it out.
     */
    int originalType;
    /**
     * Column values in row order; index i here lines up with index i in the other columns of the
     * same array.
     */
    Vector vec;
    String colName, tableName;
    boolean bNumeric;
    
    /**
     * Set once fieldName has been filled; retrieveField and setFieldForExportOnly do nothing while
     * it is true.
     */
    public boolean bGenUniqueName;
    int noUniqueField;
    /**
     * Distinct values of the column, kept in first-seen order until a sort reorders them.
     */
    Object[] fieldName;
    /**
     * Set by retrieveField when any row is null and never cleared afterwards; mapHashTable relies
     * on it.
     */
    private boolean hasNulls = false;
    /**
     * Maps each entry of fieldName to its current position; it is built lazily by createHashTable.
     */
    private Hashtable hashtbl;
    
    IFormat dataFormat;
    /**
     * Set once in the constructor from dataType; see the switch there.
     */
    int axisType;
    /**
     * isCompleteSet and dbInfo are changed only by customizeColData.
     */
    boolean isCompleteSet = false;
    DBInfoBasic dbInfo;

    /**
     * Delimiter codes accepted by print.
     */
    public static int SPACE = 0, COMMA = 1, SEMICOLON = 2;
    /**
     * Output format codes accepted by print.
     */
    public static int TXTFORMAT = 0, XMLFORMAT = 1;

    public ColData(String name, int type) {
        this(name, "", type, -1);
    }

    public ColData(String name, String tableName, int type) {
        this(name, tableName, type, -1);
    }

    public ColData(String name, int type, int size) {
        this(name, "", type, size);
    }

    /**
     * A positive size only presizes the Vector's capacity; the column still starts with no rows.
     */
    public ColData(String name, String tableName, int type, int size) {
        this.colName = name;
        this.tableName = tableName;
        this.originalType = type;
        dataType = DataType.mapType(type);
        bNumeric = DataType.isNumeric(dataType);
        if (size > 0) {
            vec = new Vector(size);
        } else {
            vec = new Vector();
        }
        bGenUniqueName = false;
        dataFormat = FormatUtil.createFormat(dataType);

        // Mapped types 0, 8, 9 and 10 keep their own value as axisType, the eight other listed
        // types share 99, and every other type gets 7.
        switch (dataType) {
        case 0:
        case 8:
        case 9:
        case 10:
            axisType = dataType;
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 11:
        case 12:
        case 13:
            axisType = 99;
            break;
        default:
            axisType = 7;
            break;
        }
    }

    /**
     * Only columns not yet marked complete are touched. A rowLimit of -1 or below marks them
     * complete and drops any DBInfoBasic, while a limit of 0 or more attaches the given dbInfo.
     * The same array is returned.
     */
    static ColData[] customizeColData(ColData[] cArr, int rowLimit,
            DBInfoBasic dbInfo) {
        for (int i = 0; i < cArr.length; i++) {
            if (cArr[i].isCompleteSet == false) {
                if (rowLimit <= -1) {
                    cArr[i].isCompleteSet = true;
                    cArr[i].dbInfo = null;
                } else {
                    cArr[i].dbInfo = dbInfo;
                }
            }
        }
        return cArr;
    }

    /** Field Accessors **/

    public final int getDataType() {
        return dataType;
    }

    public final int getOriginalDataType() {
        return originalType;
    }

    public final boolean isNumeric() {
        return bNumeric;
    }

    public final String getName() {
        return colName;
    }

    public final String getTableName() {
        return tableName;
    }

    public final int getSize() {
        return vec.size();
    }

    public final Vector getVec() {
        return vec;
    }

    public final Object[] getData() {
        return QbUtil.toArray(vec);
    }

    public final int getNumField() {
        return noUniqueField;
    }

    /** Data Accessors **/

    public final void add(Object la) {

        // A value whose class does not match originalType is converted through its string form
        // into dataType. If that fails, a warning with the 1-based record number is printed and
        // null is stored instead. Either way exactly one element is appended, so rows stay aligned
        // across columns.
        if (DataType.match(originalType, la) == false) {
            try {
                la = DataType.createObject(la.toString(), dataType);
            } catch (Exception e) {
                System.out
                        .println("Warning: NumberFormatException: Record="
                                + (vec.size() + 1) + ", Type=" + originalType
                                + ", Value=" + la.toString());

                la = null;

            }
        }
        vec.addElement(la);
    }

    /**
     * An out-of-range index gives null instead of throwing, and mapHashTable treats that null like
     * a null row.
     */
    public final Object getData(int index) {
        if (index < 0 || index >= vec.size())
            return null;
        return vec.elementAt(index);
    }

    /**
     * There is no bounds check here: Vector.setElementAt throws for an index outside 0..size-1,
     * and the value is stored without the type conversion that add applies.
     */
    public final void setData(int index, Object value) {
        vec.setElementAt(value, index);
    }

    /**
     * The index is not range-checked; the number comes from IOUtil2.getValue applied to the stored
     * object.
     */
    public final double getValue(int index) {
        return IOUtil2.getValue(vec.elementAt(index));
    }

    /** Data I/O **/

    void save(DataOutputStream dos) throws IOException {
        save(dos, vec.size());
    }

    /**
     * Writes the name, then the original type as an int, then the first size values through
     * DataType.write. size must not exceed the row count, because elementAt throws past the end.
     */
    void save(DataOutputStream dos, int size) throws IOException {
        IOUtil.writeString(dos, colName);
        dos.writeInt(originalType);

        Object obj;
        for (int i = 0; i < size; i++) {
            obj = vec.elementAt(i);
            DataType.write(dos, obj);
        }
    }

    void saveXML(DataOutput dos, int tabSize) throws IOException {
        saveXML(dos, tabSize, vec.size());
    }

    /**
     * Writes one COLUMN element whose Name attribute and each DATA body pass through
     * XMLReport.encodeXML; as in save, only the first size rows are written.
     */
    void saveXML(DataOutput dos, int tabSize, int size) throws IOException {
        dos.writeBytes("<COLUMN Name=\"" + XMLReport.encodeXML(colName)
                + "\" Type=\"" + DataType.getTypeName(originalType) + "\">\n");
        Object obj;
        for (int i = 0; i < size; i++) {
            obj = vec.elementAt(i);
            dos.writeBytes("<DATA>"
                    + XMLReport
                            .encodeXML(sellerio.common.util.internal.DataType
                                    .write(obj)) + "</DATA>\n");
        }
        dos.writeBytes("</COLUMN>\n");
    }

    /*
     * collects the distinct values of the column into fieldName
     */
    public final void retrieveField() {

        // Runs at most once per column until bGenUniqueName is cleared, so rows added later are
        // not reflected in fieldName.
        if (bGenUniqueName == true)
            return;

        // determine fields from data
        Vector xv = new Vector();

        // Vector.contains compares with equals and keeps first-seen order; for example, rows x,
        // null, y, x give fieldName x, y, "  Null  " with noUniqueField 3.
        for (int i = 0; i < getSize(); i++) {
            if (getData(i) == null) {
                hasNulls = true;
            } else {
                if (xv.contains(getData(i)) == false) {
                    xv.addElement(getData(i));
                }
            }
        }

        // All nulls share one placeholder string placed after every non-null value; mapHashTable
        // looks up the same string.
        if (hasNulls == true) {
            xv.addElement("  Null  ");
        }

        // A column with no rows still gets one empty-string field, so fieldName is never empty
        // after this call.
        if (xv.size() == 0) {
            xv.addElement("");
        }

        noUniqueField = xv.size();

        fieldName = new Object[noUniqueField];

        for (int i = 0; i < noUniqueField; i++) {
            fieldName[i] = xv.elementAt(i);
        }

        // Only the temporary Vector is emptied; fieldName holds its own references.
        xv.removeAllElements();
        xv.trimToSize();
        bGenUniqueName = true;
    }

    /**
     * Takes the caller's field list instead of scanning the data, and is ignored if fields were
     * already generated. Elements are copied into a new array, so later writes to the caller's
     * array do not reach fieldName.
     */
    public final void setFieldForExportOnly(Object[] fields) {
        if (bGenUniqueName == true)
            return;

        noUniqueField = fields.length;
        fieldName = new Object[noUniqueField];

        for (int i = 0; i < noUniqueField; i++) {
            fieldName[i] = fields[i];
        }
        bGenUniqueName = true;
    }

    /**
     * Wraps each distinct value in a comparator chosen by dataType and returns SortObject's
     * ordering; fieldName itself is left unchanged. The casts assume every entry has the column's
     * class, so a "  Null  " or "" placeholder string in a Boolean, numeric or date-time column
     * raises ClassCastException, which setSortOrder catches.
     */
    public Object[] getSortOrder(boolean asc) {
        int n = fieldName.length;
        int ix[] = new int[fieldName.length];
        Object sortedValues[] = new Object[fieldName.length];
        ICompareObject cmps[] = new ICompareObject[n];

        if (dataType == 0) {
            for (int i = 0; i < n; i++)
                cmps[i] = new BooleanCompare(((Boolean) fieldName[i]));
            sortedValues = SortObject.sort(cmps, asc);
        } else if (DataType.isNumeric(dataType)) {
            for (int i = 0; i < n; i++)
                cmps[i] = new NumberCompare(((Number) fieldName[i]));
            sortedValues = SortObject.sort(cmps, asc);
        } else if (DataType.isDateTime(dataType)) {
            for (int i = 0; i < n; i++)
                cmps[i] = new DateCompare(((Date) fieldName[i]));
            sortedValues = SortObject.sort(cmps, asc);
        } else if (dataType == 7) {
            for (int i = 0; i < n; i++)
                cmps[i] = new StringCompare(((String) fieldName[i]));
            sortedValues = SortObject.sort(cmps, asc);
        }
        return sortedValues;
    }

    /**
     * Sorts fieldName in place and records the new positions in the hashtable. It returns the
     * permutation in which entry i is the old position of the value now at i. It returns null when
     * sorting throws or a sorted value cannot be matched back, and in that case fieldName is left
     * as it was.
     */
    public int[] setSortOrder(boolean asc) {
        int[] ret = null;
        Object sortedValues[] = null;

        try {
            sortedValues = getSortOrder(asc);
        } catch (Exception e) {
            // do nothing.
        }

        if (sortedValues != null) {
            ret = getNewOrder(sortedValues);
            if (ret == null)
                return null;
            replaceOrder(ret, true);
        }
        return ret;
    }

    /**
     * Matches values by their toString forms. Whether to cast or call toString is decided from
     * element 0 of each array only. Entry i of the result is the index in fieldName of
     * sortedValues[i]; null is returned on a length mismatch or an unmatched string.
     */
    public int[] getNewStrOrder(Object sortedValues[]) {
        int[] ret = null;

        if (fieldName.length != sortedValues.length)
            return null;
        int len = fieldName.length;

        // convert all values to strings
        String sortedStr[] = new String[len];
        String fieldStr[] = new String[len];
        if (sortedValues[0] instanceof String)
            for (int i = 0; i < len; i++)
                sortedStr[i] = (String) sortedValues[i];
        else
            for (int i = 0; i < len; i++)
                sortedStr[i] = sortedValues[i].toString();

        if (fieldName[0] instanceof String)
            for (int i = 0; i < len; i++)
                fieldStr[i] = (String) fieldName[i];
        else
            for (int i = 0; i < len; i++)
                fieldStr[i] = fieldName[i].toString();

        ret = new int[len];

        // When two fields share a string form, every sorted entry with that form maps to the first
        // matching index.
        for (int i = 0; i < len; i++) {
            boolean flag = false;

            for (int j = 0; j < len; j++) {
                if (sortedStr[i].equals(fieldStr[j])) {
                    ret[i] = j;
                    flag = true;
                    break;
                }
            }

            if (flag == false)
                return null;
        }

        return ret;
    }

    /**
     * Entry i of the result is the position in fieldName of sortedValues[i]; for example,
     * fieldName b, a, c sorted ascending to a, b, c gives 1, 0, 2. String arrays and columns whose
     * dataType is 7 go through getNewStrOrder instead.
     */
    public int[] getNewOrder(Object sortedValues[]) {
        int[] ret = null;

        if (sortedValues instanceof String[] || dataType == 7)
            return getNewStrOrder(sortedValues);

        Object org[] = fieldName;
        if (org.length != sortedValues.length)
            return null;

        ret = new int[sortedValues.length];

        for (int i = 0; i < sortedValues.length; i++) {
            boolean flag = false;
            for (int j = 0; j < org.length; j++) {
                if (sortedValues[i].equals(org[j])) {
                    ret[i] = j;
                    flag = true;
                    break;
                }
            }
            if (flag == false)
                return null;
        }

        return ret;
    }

    /**
     * cs needs one entry per field and follows getNewOrder's convention: cs[i] is the old position
     * of the value to place at i.
     */
    public void setFieldOrder(int[] cs) {
        replaceOrder(cs, true);
    }

    /**
     * Copies fieldName, then sets fieldName[i] to old entry cs[i] and records i as that value's
     * position. With fieldName b, a, c and cs 1, 0, 2, the result is a, b, c with a→0, b→1, c→2.
     * When issort is false nothing changes.
     */
    private void replaceOrder(int[] cs, boolean issort) {
        Object[] newFieldName;
        Object fobj = null;
        // The hashtable must exist before the puts below; if it already exists, its entries are
        // overwritten with the new positions rather than rebuilt.
        if (issort)
            createHashTable(); // creating hashtable to track objects
        newFieldName = new Object[fieldName.length]; // creating new array for
        // reordered fields
        for (int i = 0; i < fieldName.length; i++) { // transferring contents
            // from original field
            // array to new one
            if (issort)
                newFieldName[i] = fieldName[i];
        }
        for (int i = 0; i < fieldName.length; i++) {
            int k = cs[i];
            if (issort)
                fieldName[i] = newFieldName[k]; // getting new fieldname in
            // array from corresponding
            // field name in map "cs"
            if (issort)
                hashtbl.put(fieldName[i], new Integer(i)); // updating
            // hashtable
        }
        fobj = null;
    }

    /**
     * Builds the value-to-position map once from the current fieldName order, keying a null field
     * as "Null". After changing fieldName other than through replaceOrder, clearHashTable must run
     * first for a rebuild to happen.
     */
    final void createHashTable() {
        if (hashtbl != null) {
            return;
        }
        // A capacity of four times the field count keeps the table below Hashtable's default load
        // factor without rehashing.
        hashtbl = new Hashtable(4 * noUniqueField);
        for (int i = 0; i < noUniqueField; i++) {
            if (fieldName[i] == null)
                hashtbl.put("Null", new Integer(i));
            else
                hashtbl.put(fieldName[i], new Integer(i));
        }
    }

    /** maps id data to item in fieldName[] **/
    final int mapHashTable(int id) {
        // An out-of-range id also reads as null, so it yields -999 when the column has no nulls,
        // or the null position when it does. A non-null value must be a key in the hashtable.
        Object obj = getData(id);
        // nulls map to the "  Null  " field, wherever sorting put it; if no data then return -999

        if (obj == null && hasNulls) {
            Object nullIdx = hashtbl.get("  Null  ");
            return nullIdx != null ? ((Integer) nullIdx).intValue() : fieldName.length - 1;
        }

        return (obj != null ? ((Integer) hashtbl.get(obj)).intValue() : -999);
    }

    /**
     * After clearing, the next createHashTable rebuilds from whatever order fieldName has at that
     * time.
     */
    final void clearHashTable() {
        if (hashtbl != null) {
            hashtbl.clear();
            hashtbl = null;
        }
    }

    /**
     * Returns the internal array, not a copy; writing to it changes this column's fields without
     * updating the hashtable.
     */
    public Object[] getFieldName() {
        return fieldName;
    }

    /**
     * Shares the other column's IFormat instance by reference; a null argument leaves the format
     * unchanged.
     */
    void copyDataFormat(ColData cdata) {
        if (cdata == null) {
            return;
        }
        dataFormat = cdata.dataFormat;
    }

    public void copyAttributes(ColData cdata) {
        if (cdata == null) {
            return;
        }
        copyDataFormat(cdata);
    }

    /*****************************************************
     * generates a ColData array with one entry per result set column plus a
     * trailing "Count" column
     * 
     * @param rs
     *            ResultSet instance
     **/

    public static final ColData[] getColData(IResultSet rs) throws Exception {
        // Reads every row: start index 0 and a negative row limit.
        return getColData(rs, 0, -1);
    }

    /**
     * Builds one column per result-set column, named and typed from the metadata, plus the
     * trailing Count column.
     */
    public static final ColData[] getColData(IResultSet rs, int index,
            int displayRow) throws Exception {
        IRSMetaData meta = rs.getMetaData();
        int colNumber = meta.getColumnCount();
        ColData[] cdata = new ColData[colNumber + 1];

        for (int j = 0; j < colNumber; j++) {
            cdata[j] = new ColData(meta.getColumnName(j + 1), meta
                    .getTableName(j + 1), meta.getColumnType(j + 1));
        }

        cdata[colNumber] = new ColData("Count", 4);
        // i counts every row passed, skipped or kept, so displayRow is an absolute bound. For
        // example, index 2 with displayRow 5 skips rows 0 and 1 and keeps rows 2, 3 and 4, whose
        // Count values are 2, 3 and 4. A negative displayRow reads to the end.
        int i = 0;
        try {
        // rs.next() runs before the limit test, so the cursor moves one row past the limit before
        // the loop stops.
        while (rs.next() && (displayRow < 0 || i < displayRow)) {
            if (i >= index) {
                for (int j = 0; j < colNumber; j++) {
                    cdata[j].add(rs.getObject(j + 1));
                }
                cdata[colNumber].add(new Integer(i++));
            } else {
                i++;
            }
        }

        } finally {
            // The result set is closed whether reading succeeds or throws; an exception from close
            // is ignored, while one from reading still propagates.
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
        return cdata;
    }

    public static IResultSet getResultSet(ColData[] colData) {
        return new ColDataResultSet(colData);
    }

    /** spreadsheet methods *****************/

    public static final ColData[] getColData(ISpreadSheetModel obj) {
        // Flattens the model's grid into four columns with one row per cell, row by row: a 2-by-3
        // model gives 6 rows, each row label repeated 3 times, and Count values 0 to 5.
        ColData[] cdata = new ColData[4];

        int rl = obj.getRowCount();
        int cl = obj.getColumnCount();
        int nelement = rl * cl;
        cdata[0] = new ColData("RowLabel", obj.getRowLabelType(), nelement);
        cdata[1] = new ColData("ColumnLabel", obj.getColumnLabelType(),
                nelement);
        cdata[2] = new ColData("Value", obj.getValueType(), nelement);
        cdata[3] = new ColData("Count", 4, nelement);

        Object la, lac, v;
        // Model indexes are 1-based, while k keeps a 0-based running cell number for Count.
        for (int i = 1, k = 0; i <= rl; i++) {
            la = obj.getRowLabel(i);
            for (int j = 1; j <= cl; j++) {
                cdata[0].add(la);
                lac = obj.getColumnLabel(j);
                cdata[1].add(lac);
                v = obj.getValueAt(i, j);
                cdata[2].add(v);
                cdata[3].add(new Integer(k++));
            }
        }
        return cdata;
    }

    /**
     * Reads each source (database, data file, XML, EJB) and merges the
     * results into one ColData array.
     * 
     * @return merged columns with a trailing 'Count' column; shorter sources
     *         are padded with nulls
     */
    public static ColData[] getColData(Object[] sources, int[] dbHint,
            boolean[] ucHint, Object[] probInfo, boolean reverseMode,
            boolean[] replaceHint, boolean useScrollableResultSet)
            throws Exception {
        // Each source becomes one ColData array in vec. dbHint[k] chooses the reader for
        // non-database sources, so dbHint must be at least as long as sources. A DBInfoBasic
        // source is read from the database whatever its hint.
        Vector vec = new Vector();
        for (int k = 0; k < sources.length; k++) {
            Object obj = sources[k];
            if (obj instanceof DBInfoBasic) {
                vec
                        .addElement(DBAccess.RetrieveResult(null,
                                (DBInfoBasic) obj, useScrollableResultSet,
                                false, null, null, null, false));
            } else if (dbHint[k] == 4) {
                ColData[] coldata = (new DataFileInput()).readProcessedData(
                        (String) obj, false, null, null,
                        4);
                vec.addElement(coldata);
            } else if (dbHint[k] == 7) {
                XMLFileQueryInfo info = (XMLFileQueryInfo) obj;

                ColData[] coldata = (new DataFileInput()).readProcessedData(
                        info.getFileName(), false, null, null, null, 0, -1,
                        info, 7);

                vec.addElement(coldata);
            } else if (dbHint[k] == 6) {
                ColData[] coldata = (new DataFileInput()).readProcessedData(
                        (String) obj, false, null, null,
                        6);
                vec.addElement(coldata);
            } else if (dbHint[k] == 5) {
                EJBInfo info = (EJBInfo) obj;
                vec.addElement(EJBAccess.RetrieveResult(info.getJNDIName(),
                        info.getHomeName(), info.getRemoteName(), info
                                .getSelectedMethodName(), info
                                .getSelectedMethodParamVal(), info
                                .getEnvironment()));
            } else {
                // Any other hint reads the source as a file name with the reader's default form.
                vec.addElement((new DataFileInput()).readProcessedData(
                        (String) obj, false, null, null));
            }
        }
        // catState true means sources with different row counts are padded with nulls rather than
        // rejected.
        return ColData.merge(vec, true);
    }

    public static void print(PrintStream ps, ColData[] cdata, int delimiter,
            int FORMAT) {

        // A null or empty array prints nothing; any FORMAT other than XMLFORMAT prints text.
        if (cdata == null || cdata.length <= 0) {
            return;
        }

        if (FORMAT == XMLFORMAT) {
            printToXML(ps, cdata);
        } else {
            printToTXT(ps, cdata, delimiter);
        }
    }

    private static void printToTXT(PrintStream ps, ColData[] cdata, int delimiter) {
        // The last column is skipped as the Count column, and the row count comes from the first
        // column, so every printed column must hold at least that many rows.
        int ncol = cdata.length - 1;
        String str1 = "", str2 = "";
        String deli = " ";
        // Any delimiter code other than COMMA or SEMICOLON falls back to a single space.
        if (delimiter == COMMA) {
            deli = ", ";
        } else if (delimiter == SEMICOLON) {
            deli = "; ";
        }

        for (int i = 0; i < ncol; i++) {
            if (i == 0) {
                str1 = DataType.getTypeName(cdata[i].getOriginalDataType());
                str2 = "\"" + cdata[i].getName() + "\"";
            } else {
                str1 += deli
                        + DataType.getTypeName(cdata[i].getOriginalDataType());
                str2 += deli + "\"" + cdata[i].getName() + "\"";
            }
        }
        // Text output is a line of type names, a line of quoted column names, then one line per
        // row.
        ps.println(str1);
        ps.println(str2);

        int nrow = cdata[0].getVec().size();
        for (int j = 0; j < nrow; j++) {
            str1 = "";
            for (int i = 0; i < ncol; i++) {
                Object data = cdata[i].getVec().elementAt(j);
                if (i == 0) {
                    str1 = toString(data, true);
                } else {
                    str1 += deli + toString(data, true);
                }
            }
            ps.println(str1);
        }
    }

    private static void printToXML(PrintStream ps, ColData[] cdata) {
        // The encoding named in the declaration comes from ServerMessage.xmlEncoding; the
        // PrintStream's own encoding is not set here.
        ps
                .println("<?xml version=\"1.0\" encoding=\""
                        + ServerMessage.xmlEncoding + "\"?>\n");
        ps.println("<EspressData>");
        int ncol = cdata.length - 1;
        for (int i = 0; i < ncol; i++) {
            ps.println("  <DataType>"
                    + DataType.getTypeName(cdata[i].getOriginalDataType())
                    + "</DataType>");
        }
        ps.println();
        for (int i = 0; i < ncol; i++) {
            // Names and values are wrapped in CDATA sections rather than escaped.
            ps.println("  <FieldName><![CDATA[" + cdata[i].getName()
                    + "]]></FieldName>");
        }
        ps.println();

        int nrow = cdata[0].getVec().size();
        Object data;
        for (int j = 0; j < nrow; j++) {
            ps.println("  <Row>");
            for (int i = 0; i < ncol; i++) {
                data = cdata[i].getVec().elementAt(j);
                ps.println("    <Data><![CDATA[" + toString(data, false)
                        + "]]></Data>");
            }
            ps.println("  </Row>");
        }
        ps.println("</EspressData>");
    }

    /**
     * With qOn, numbers are written bare and other values in double quotes; without it, values are
     * written as their toString. A null prints as two double-quote characters in both modes.
     */
    private static String toString(Object obj, boolean qOn) {
        if (obj == null) {
            return "\"\"";
        } else if (!qOn) {
            return obj.toString();
        } else if (obj instanceof Number) {
            return obj.toString();
        } else {
            return "\"" + obj.toString() + "\"";
        }
    }

    /**
     * Places the columns of several ColData arrays side by side, dropping each array's last column
     * and adding one new Count column. A single array is returned as is, without copying.
     */
    public static ColData[] merge(Vector vec, boolean catState)
            throws Exception {
        if (vec.size() == 1) {
            return (ColData[]) vec.elementAt(0);
        }
        // Each array's row count is read from its first column.
        int rl = getRowCount(vec, 0);
        int cl = getColumnCount(vec, 0);

        for (int k = 1; k < vec.size(); k++) {
            // With catState false, all arrays must have the same row count; otherwise the longest
            // wins. For example, 2 columns with 5 rows and 3 columns with 3 rows give 5 data
            // columns plus Count: the last 3 columns are padded with 2 nulls each, and Count runs
            // 0 to 4.
            if (!catState && rl != getRowCount(vec, k)) {
                throw new Exception(
                        "Cannot merge: All data must have same number of rows!");
            } else {
                rl = (rl > getRowCount(vec, k)) ? rl : getRowCount(vec, k);
            }
            cl += getColumnCount(vec, k);
        }
        ColData[] obj = new ColData[cl + 1];
        int nt = 0;
        for (int k = 0; k < vec.size(); k++) {
            int tmp_cl = getColumnCount(vec, k);
            int tmp_rl = getRowCount(vec, k);
            for (int j = 0; j < tmp_cl; j++) {
                ColData cdata = ((ColData[]) vec.elementAt(k))[j];
                // New columns keep only the name and original type; table name, format and field
                // lists are not carried over.
                obj[nt] = new ColData(cdata.getName(), cdata
                        .getOriginalDataType());
                // Vector.clone is a shallow copy: the merged column has its own list but shares
                // the value objects.
                obj[nt].vec = (Vector) cdata.getVec().clone();
                for (int i = tmp_rl; i < rl; i++) {
                    obj[nt].add(null);
                    obj[nt].bGenUniqueName = false;
                }
                nt++;
            }
        }
        obj[nt] = new ColData("Count", 4);
        for (int i = 0; i < rl; i++) {
            obj[nt].add(new Integer(i));
        }
        return obj;
    }

    private static int getRowCount(Vector vec, int index) {
        return ((ColData[]) vec.elementAt(index))[0].getVec().size();
    }

    private static int getColumnCount(Vector vec, int index) {
        return ((ColData[]) vec.elementAt(index)).length - 1;
    }

    public void finalize() {
        // Deletes the files behind images stored from the database. The scan stops at the first
        // element that is not a ReportImage by pushing i to the end, so only a leading run of
        // images is checked.
        for (int i = 0; i < vec.size(); i++) {
            Object obj = vec.elementAt(i);
            if (obj instanceof ReportImage) {
                ReportImage img = (ReportImage) obj;
                if (img.isDBImage()) {
                    (new DeleteFile(img.getRelativePath())).delete();
                }
            } else {
                i = vec.size();
            }
        }
    }

    /**
     * Returns distinct values in first-seen order, compared with equals. Once the result holds any
     * value, a null row counts as already present, so null appears only when it is the first row.
     */
    public Vector getDistinctValue() {
        Vector vec = new Vector();

        for (int i = 0; i < getSize(); i++) {

            boolean flag = false;
            for (int j = 0; j < vec.size(); j++) {

                if (getData(i) != null) {
                    if (getData(i).equals(vec.elementAt(j))) {
                        flag = true;
                        break;
                    }
                } else {
                    flag = true;
                    break;
                }
            }
            if (flag == false) {
                vec.addElement(getData(i));
            }
        }
        return vec;
    }
}
