/*
 * Writes a report as comma-separated text: page and report headers, then each table's header, rows
 * and footer, then report and page footers, with every value double-quoted. exportCSV drives the
 * pass. writeSection and writeSectionHelper print section cells, and writeCells prints table rows.
 * writeCells recurses through tree tables, with treeStructure holding the index path of the
 * current sub-table so getRowElements and getSectionCells can find data for that branch.
 * Sub-reports are exported by a nested CSVReport into memory, split into lines, grouped by line
 * count and printed with those lines joined by commas.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.reportdesigner.ReportElements.FormattedRow;
import sellerio.reportdesigner.ReportElements.FormattedRowKey;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;

/**
 * This class provides the functionality
 * to print the selected tables to a CSV
 * file or Stream.
 *
 */


public class CSVReport 
{
    /**
     * Report being exported; its tables and sections supply every value printed.
     */
    Report report;
    /**
     * Destination for direct output; exportCSV(OutputStream) sets it, so the no-argument exportCSV
     * must run only after it is assigned.
     */
    PrintWriter out;

    /**
     * Stack of sub-table positions, one entry per tree-table nesting level, pushed and popped by
     * writeTreeCells; e.g. [1, 0] while writing the first child of the second outer sub-table.
     */
    protected Vector treeStructure = null;
    /**
     * Extra formatted elements of the row being written, printed after the column cells and
     * cleared after each row.
     */
    protected Vector rowElements = null;
    /**
     * Formatted rows of the current table keyed by FormattedRowKey, read by getRowElements.
     */
    protected Hashtable rows = null;
    
    public CSVReport(Report report)
    {
        this.report = report;
    }

    /**
     * Wraps the stream in an auto-flushing PrintWriter and runs the full export; exceptions are
     * printed and rethrown so the caller still sees the failure.
     */
    public boolean exportCSV(OutputStream stream) throws Exception
    {
        try
        {
            out = new PrintWriter(stream, true);
            return exportCSV();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }    

    /**
     * The first table is the formatting context for page and report headers. After the loop
     * reportTable holds the last table, which is used for the footers. With no tables it stays
     * null and section cells are printed unformatted.
     */
    public boolean exportCSV() throws Exception
    {
        ReportTable reportTable = null;       
        formatTable();
        Vector reportTables = report.getReportTables();
        if (reportTables.size()>0)
       {
            reportTable = (ReportTable)reportTables.elementAt(0);
       }
        
        writeSection(report.getPageHeader(), reportTable );
        writeSection(report.getReportHeader(), reportTable );
        
        for (int i = 0; i < reportTables.size(); i++) 
       {
            reportTable = (ReportTable) reportTables.elementAt(i);
            writeTable(reportTable);
       }
        
        writeSection(report.getReportFooter(), reportTable );
        writeSection(report.getPageFooter(), reportTable );
        // An auto-flushing PrintWriter flushes only on println, so this final newline pushes
        // buffered text to the stream; it also leaves the trailing blank line that writeSubReport
        // strips.
        out.println();
        
        return true;
    }
    
    /**
     * Lets the report prepare its tables before anything is written; subclasses that format data
     * per block override it.
     */
    void formatTable() throws Exception
    {
        report.formatTable();
    }
    
    protected void writeTable(ReportTable reportTable) throws Exception
    {
        writeSection(reportTable.getHeader(), reportTable );
        // Resetting the flag before each table makes writeCells take its sub-report layout for
        // every table that has sub-reports.
        isFirstTable = true;
        writeCells(reportTable);
        writeSection(reportTable.getFooter(), reportTable);
    }

    /**
     * Applies the section's script, if any, then writes the section and its child sections. The
     * four properties a script can change are saved first and restored afterwards, so a later pass
     * over the same section starts from its own settings and not the scripted ones.
     */
    protected void writeSection(ReportSection reportSection, ReportTable reportTable) throws Exception
    {
        Color bgColor = null;
        boolean printOnNewPage = false;
        boolean visible = false;
        boolean resetPageNumber = false;
                
        if( reportSection.getScriptObj() != null )
        {
            bgColor = reportSection.getBgColor();
            printOnNewPage = reportSection.isPrintOnNewPage();
            visible = reportSection.isVisible();
            resetPageNumber = reportSection.isResetPageNumber();
            
            reportSection.getScriptObj().applyScript(reportTable, 1, 1, 1, 1, report, reportSection);
        }
                
        // The section itself is written before its children, which follow in index order.
        writeSectionHelper(reportSection, reportTable);
        for (int i = 0; i < reportSection.getSectionCount(); i++) 
        {
            writeSectionHelper(reportSection.getSection(i), reportTable);
        }
        
        // restore the section properties the script may have changed
        if( reportSection.getScriptObj() != null )
        {
            reportSection.setBgColor(bgColor);
            reportSection.setPrintOnNewPage(printOnNewPage);
            reportSection.setVisible(visible);
            reportSection.setResetPageNumber(resetPageNumber);            
        }

    }    

    /**
     * Prints the section's text cells row by row, then its sub-reports; a null section, one
     * without data or a hidden one prints nothing.
     */
    protected void writeSectionHelper(ReportSection reportSection, ReportTable reportTable) throws Exception
    {
        if (reportSection == null)
            return;
        if (reportSection.getData() == null)
            return;
        if(!reportSection.isVisible())
            return;
        Vector cellForHTML = reportSection.getTextCellForHTML();
        Vector subReportForHTML = reportSection.getSubReportForHTML();
        
        ReportCell[] row;
        for (int i = 0; i < cellForHTML.size(); i++) 
        {
            row = (ReportCell[]) cellForHTML.elementAt(i);
            // Inside a tree table, cells for the current branch are appended to the row, so the
            // separator count covers both parts: with 3 row cells and 2 section cells, count is 5
            // and only the fifth value ends with a newline.
            Vector sectionCells = getSectionCells(reportSection);
            int count = row.length;
            if (sectionCells != null)
                count += sectionCells.size();
            for (int j = 0; j < row.length; j++) 
            {
                // Cells pass through the table's formatting only when a table is available.
                ReportCell reportCell = reportTable != null ? reportTable.formatCell(row[j], report) : row[j];
                out.print(getText(reportCell, reportTable) + getSeparator(j, count));
            }
            if (sectionCells == null)
                continue;
            for (int j = 0; j < sectionCells.size(); j++) 
            {
                ReportCell reportCell = (ReportCell) sectionCells.elementAt(j);
                out.print(getText(reportCell, reportTable) + getSeparator(j + row.length, count));
            }
        }
        
        if (subReportForHTML.size() <= 0)
            return;
        
        for (int i = 0; i < subReportForHTML.size(); i++) 
        {
            row = (ReportCell[]) subReportForHTML.elementAt(i);
            // Holds one line list per sub-report in this row; later reused as scratch space for
            // the members of each size group.
            Vector allTables[] = new Vector[row.length];
            for (int j = 0; j < row.length; j++) 
            {
                allTables[j] = writeSubReport((SubReportObject) row[j], reportTable);
            }
            
            // Sub-reports with equal line counts are printed together; e.g. line counts 4, 2, 4
            // give two groups: the first and third side by side for 4 lines, then the second alone
            // for 2.
            Vector orderedVectors = sortVectorSize(allTables);
            
            for (int p = 0; p < orderedVectors.size(); p++) 
            {
                Vector vector = (Vector) orderedVectors.elementAt(p);
                // The first member's size is the size of the whole group, since sortVectorSize
                // only groups vectors of equal length.
                int totalRows = ((Vector)vector.elementAt(0)).size();
                for (int j = 0; j < vector.size(); j++) 
                {
                    allTables[j] = (Vector) vector.elementAt(j);
                }
                
                for (int r = 0; r < totalRows; r++) 
                {
                    for (int c = 0; c < vector.size(); c++) 
                    {
                        // Each element is a whole CSV line of a sub-report, so lines are joined
                        // with commas and the last one in the group gets a newline.
                        out.print(allTables[c].elementAt(r).toString() + getSeparator(c, vector.size()));
                    }
                }
            }
        }
    }
    
    // groups the vectors by their size so that equally long ones can be printed side by side
    private Vector sortVectorSize(Vector arrayVector[])
    {
        Vector orderedVectors = new Vector();
        
        // Groups keep the order in which their sizes first appear: each vector is compared with
        // the first member of each existing group and joins the first match, or else starts a new
        // group.
        for( int i=0; i<arrayVector.length; i++ )
       {
           boolean doesNotExist = true;
           for(int j=0; j<orderedVectors.size(); j++)
          {
                if( ((Vector)((Vector)orderedVectors.elementAt(j)).elementAt(0)).size() == arrayVector[i].size() )
               {
                    doesNotExist = false;   
                    ((Vector)orderedVectors.elementAt(j)).addElement(arrayVector[i]);
                    break;
               }
          }
            
            if(doesNotExist)
           {
                Vector vector = new Vector();
                vector.addElement(arrayVector[i]);
                orderedVectors.addElement(vector);
           }
       }
        return orderedVectors;
    }
    
    // exports the sub-report as CSV and returns its output line by line
    private Vector writeSubReport(SubReportObject subReportObj, ReportTable reportTable) throws Exception
    {
        Vector subReportVector = new Vector();
        try
        {
            new LoadReport();
            Report report = null;
            
            // A sub-report that already holds a usable report is reloaded with parameters from the
            // parent report and table; otherwise it is loaded fresh in the same parent context.
            if (subReportObj.hasUsableReport() )
            {
                report = subReportObj.reloadReportWithParameters(subReportObj.getSubReport().getReportInfo(),
                                        this.report, reportTable);
            }
            else
            {                   
                report = subReportObj.loadReport(this.report, reportTable);
            }
          
            // A separate exporter writes the sub-report into a memory buffer, whose text is then
            // read back line by line.
            CSVReport subReportCSV = new CSVReport(report);
            ByteArrayOutputStream outbuffer = new ByteArrayOutputStream(1024);
            
            subReportCSV.exportCSV(outbuffer);
            outbuffer.close();
            
            ByteArrayInputStream strbufferInput = new ByteArrayInputStream(outbuffer.toByteArray());
            InputStreamReader inputReader = new InputStreamReader(strbufferInput);
            BufferedReader br = new BufferedReader(inputReader);
            String str = null;
            while ((str = br.readLine()) != null )
            {
                subReportVector.addElement(str);
            }
            // Drops the empty last line left by the nested export's final println so it does not
            // print as an extra row.
            if(subReportVector.lastElement().toString().equals(""))
                subReportVector.removeElementAt(subReportVector.size()-1);
            
            br.close();
            inputReader.close();
            strbufferInput.close();
            
            return subReportVector;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    /**
     * Captures this table's rows as text lines through a private writer, so they can be printed
     * side by side with sub-report lines; each row ends with a newline separator, so each list
     * element is one table row.
     */
    private Vector writeCellsToBuffer(ReportTable reportTable) throws Exception
    {
        Vector currentCells = new Vector();
        try
        {
            ByteArrayOutputStream outbuffer = new ByteArrayOutputStream(1024);
            PrintWriter mout = new PrintWriter(outbuffer, true);
            
            writeCells(reportTable, mout);
            // Closing the writer flushes its text into the byte buffer before the bytes are read
            // back.
            mout.close();
            outbuffer.close();
            ByteArrayInputStream strbufferInput = new ByteArrayInputStream(outbuffer.toByteArray());
            InputStreamReader inputReader = new InputStreamReader(strbufferInput);
            BufferedReader br = new BufferedReader(inputReader);
            String str = null;
            while ((str = br.readLine()) != null )
            {
                currentCells.addElement(str);
            }
            
            br.close();
            inputReader.close();
            strbufferInput.close();
            
            return currentCells;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw ex;
        }
    }
    
    private boolean isFirstTable = true;
    /**
     * Tree tables are written through their sub-tables. A plain table with sub-reports is laid out
     * as columns of text: for the first sub-report row, the table's own lines form the first
     * column and each sub-report's lines follow, while later rows hold only sub-reports. Any other
     * table's rows go straight to out.
     */
    protected void writeCells(ReportTable reportTable) throws Exception
    {           
        if (reportTable instanceof ReportTreeTable) 
       {
            writeTreeCells((ReportTreeTable) reportTable);
       }
        else 
       {
            if(!reportTable.isVisible())
                return;
            reportTable.getRowCount();
            if (reportTable.getSubReportCount() > 0 && isFirstTable)
           {             
                Vector subReportForHTML = reportTable.getSubReportForHTML();
                Vector allVectors[] = null;
                for(int i=0; i<subReportForHTML.size(); i++)
               {
                    ReportCell[] row = (ReportCell[]) subReportForHTML.elementAt(i);
                    
                    if(i==0)
                   {
                        allVectors = new Vector[row.length+1];
                        allVectors[0] = writeCellsToBuffer(reportTable);
                        for (int j = 0; j < row.length; j++)
                       {
                            allVectors[j+1] = writeSubReport((SubReportObject) row[j], reportTable);
                       }
                   }
                    else
                   {
                        allVectors = new Vector[row.length];
                        for (int j = 0; j < row.length; j++) 
                       {
                            allVectors[j] = writeSubReport((SubReportObject) row[j], reportTable);
                       }
                   }
                    Vector orderedVectors = sortVectorSize(allVectors);
                    
                    for(int p=0; p<orderedVectors.size(); p++)
                   {
                        Vector vector = (Vector)orderedVectors.elementAt(p);
                        // As in writeSectionHelper, the group's first member sets the line count,
                        // and allVectors is reused to hold the group's members.
                        int totalRows = ((Vector)vector.elementAt(0)).size();
                        
                        for(int j=0; j<vector.size(); j++)
                       {
                            allVectors[j] = (Vector)vector.elementAt(j);
                       }
                        
                        for(int r=0; r<totalRows; r++)
                       {
                            for(int c=0; c<vector.size(); c++)
                           {
                                out.print(allVectors[c].elementAt(r).toString() + getSeparator(c, vector.size()));
                           }
                       }
                   }
               }
                
                isFirstTable = false;
                return;
           }
            writeCells(reportTable, out);
       }
    }
    
    /**
     * Writes every row of the table to the given writer: visible columns in sorted order, then any
     * extra row elements, all quoted and comma-separated, with a newline after the last value.
     */
    private void writeCells(ReportTable reportTable, PrintWriter mout) throws Exception
    {
        int rowCount = reportTable.getRowCount();
        this.rows = reportTable.getFormattedRows();
        ReportColumn[] columns = reportTable.getSortedVisibleColumns();   
        
        for (int i = 0; i < rowCount; i++) 
       {
            int row = i;
            // When indexArray is set, the i-th printed row is data row indexArray[i], so rows come
            // out in that order while formatting and the row-element lookup use the data index.
            if (reportTable.indexArray != null)
                row = reportTable.indexArray[i];            
            this.rowElements = getRowElements(row);
            int x = 0;
            if (this.rowElements != null)
                x = this.rowElements.size();

            int xx = 0;
            for (int j = 0; j < columns.length; j++) 
            {
                ReportCell rcell = reportTable.formatCell(columns[j],row, report);
                // The separator count includes the extra elements: with 3 columns and 2 row
                // elements, values 0 to 3 end with commas and value 4 ends with a newline.
                mout.print(getText(rcell, reportTable) + getSeparator(j, columns.length + x));
            }
            
            xx = columns.length;
            if (this.rowElements != null) 
            {
                for (int j = 0; j < this.rowElements.size(); j++) 
                {
                    ReportCell cc = (ReportCell) this.rowElements.elementAt(j);
                    if( cc instanceof ReportCell)
                    {
                        ReportCell rcell = reportTable.formatCell(cc, report);
                        mout.print(getText(rcell, reportTable) + getSeparator(j + xx, this.rowElements.size()+xx));
                    }
                    else
                    {
                        mout.print(getText(cc, reportTable) + getSeparator(j + xx, this.rowElements.size()+xx));
                    }
                }
            }
            // Cleared so the next row's lookup starts empty.
            this.rowElements = null;
            
       }
    }
    
    /**
     * Writes each sub-table with its header and footer, in indexArray order when that is set. A
     * slot is pushed onto treeStructure for this level and set before each sub-table, so nested
     * calls and row lookups see the full path; the slot is popped afterwards.
     */
    protected void writeTreeCells(ReportTreeTable reportTable) throws Exception
    {
        if (this.treeStructure == null) 
        {
            this.treeStructure = new Vector();
        }
        ReportTable subTable;
        this.treeStructure.addElement(new Integer(0));
        for (int i = 0; i < reportTable.countSubTable(); i++) 
        {
            // Stores the loop position i, not the mapped index k, as this level's path entry.
            this.treeStructure.setElementAt(new Integer(i), this.treeStructure.size() - 1);
            int k = i;
            if (reportTable.indexArray != null)
                k = reportTable.indexArray[i];
            subTable = reportTable.getSubTable(k);
            writeSection(subTable.getHeader(), subTable );
            writeCells(subTable);
            writeSection(subTable.getFooter(), subTable);
        }
        if (this.treeStructure.size() > 1) 
        {
            this.treeStructure.removeElementAt(this.treeStructure.size() - 1);
        } else 
        {
            this.treeStructure.removeAllElements();
        }
    }
    
    /**
     * Hidden elements give an empty string without quotes, so their column slot stays but is
     * blank. RTF objects use their full text evaluated against the report and table.
     */
    protected String getText(ReportElement reportEle, ReportTable reportTable)
    {
        if(!reportEle.isVisible())
            return "";
        
        if( reportEle instanceof ReportRTFObject)
            return quote(((ReportRTFObject)reportEle).getFullText(report, reportTable));
        else 
            return quote(reportEle.getText());
    }

    // wraps the text in double quotes, doubling any quote inside it
    private String quote(Object text)
    {
        // String.valueOf turns a null text into the word null; e.g. say "hi" becomes "say ""hi""".
        return "\"" + String.valueOf(text).replace("\"", "\"\"") + "\"";
    }
    
    /**
     * Returns a newline after the value at index size-1 and a comma otherwise; e.g. for size 3,
     * indexes 0 and 1 get commas and 2 gets a newline.
     */
    protected String getSeparator(int i, int size)
    {
        if( i == (size-1))
            return "\n";
        else
            return ",";
    }
    
    /**
     * Prints the section's cells row by row through the table's cell formatting, ending each row
     * with a newline. reportTable must be non-null. Unlike the two-argument form, it applies no
     * script and prints no child sections or sub-reports.
     */
    protected void writeSection(ReportSection reportSection, ReportTable reportTable, Vector aggColumns, Vector resultColumnVector) throws Exception  
    {
        if (reportSection == null)
            return;
        if (reportSection.getData() == null)
            return;
        if(!reportSection.isVisible())
            return;
        
        Vector cellForHTML = reportSection.getCellForHTML();
        for (int i = 0; i < cellForHTML.size(); i++)
        {
            ReportCell[] row = (ReportCell[]) cellForHTML.elementAt(i);
            for (int j = 0; j < row.length; j++) 
            {
                ReportCell reportCell = reportTable.formatCell(row[j], report);
                
                //Write To The Output Stream
                out.print(getText(reportCell, reportTable) + getSeparator(j,row.length));
            }
        }        
    }
    
    /**
     * Copies the tree path into an int array, outermost level first; returns null outside any tree
     * table.
     */
    protected int[] getTreeLevel() 
    {
        int treeIndex[] = null;

        if ((this.treeStructure != null) && (this.treeStructure.size() > 0))
        {
            treeIndex = new int[this.treeStructure.size()];
            for (int i = 0; i < treeIndex.length; i++)
                treeIndex[i] = ((Integer) this.treeStructure.elementAt(i)).intValue();
        }
        return treeIndex;
    }    

    /**
     * Returns the innermost sub-table position, or 0 when there is no tree path.
     */
    protected int getCurrentSectionID() 
    {
        if ((this.treeStructure != null) && (this.treeStructure.size() > 0)) 
        {
            int size = this.treeStructure.size();
            return ((Integer) this.treeStructure.elementAt(size - 1)).intValue();
        }
        return 0;
    }    
       
    /**
     * Looks up the row's extra elements by data index plus the current tree path, using a null
     * path outside trees, and also stores them in rowElements. Returns null when there are no
     * rows, no entry or a null entry.
     */
    protected Vector getRowElements(int index) 
    {
        if (this.rows != null) 
        {
            FormattedRowKey k;
            if( (this.treeStructure != null) && (this.treeStructure.size() != 0))
            {
                k = new FormattedRowKey(index, getTreeLevel());
            }
            else
            {
                k = new FormattedRowKey(index, null);
            }

            if (this.rows.containsKey(k))
            {
                FormattedRow row = (FormattedRow) this.rows.get(k);

                if (row != null) 
                {
                    this.rowElements = row.getRowElements();
                    return this.rowElements;
                }
            }
        }
        return null;
    }
    
    protected Vector getSectionCells(ReportSection reportSection) 
    {
        // Section cells are looked up only after a tree table has created treeStructure, keyed by
        // the current path.
        if ((this.treeStructure != null) && (reportSection.hasSectionCells(this.treeStructure)))
            return reportSection.getSectionCells(this.treeStructure);
        else
        return null;
    }
    
}
