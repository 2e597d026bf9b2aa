/*
 * Holds a table that adds any number of paired header and footer sections, one pair per group, to
 * the tree table it extends. Almost every method first delegates to the superclass and then
 * repeats the same call on each group's header and footer section; some lookup, propagation and
 * width methods instead visit the group headers, then the inherited parts, then the group footers.
 * The two arrays are parallel: index g of dataHeader and dataFooter always belong to the same
 * group. Binary and XML reading are the only code shown that allocates them, and both give the two
 * arrays equal lengths, so callers that touch groups need read or readXML to have run first.
 */
package sellerio.reportdesigner.report;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.ISubReport;

public class ReportMultiSectionTable extends ReportTreeTable {
    /**
     * Per-group header sections, same length as dataFooter; null until read or readXML allocates
     * it.
     */
    ReportSection[] dataHeader;
    ReportSection[] dataFooter;
    public static final String XMLTAG = "REPORTMULTISECIONTABLE";

    /**
     * Builds an empty table for the given locale and time zone; the group arrays stay null until a
     * read fills them.
     */
    public ReportMultiSectionTable(Locale l, TimeZone tz) {
        super(l,tz);
    }

    /**
     * Used only by the factory methods below, which call read or readXML at once to fill every
     * field.
     */
    private ReportMultiSectionTable() {
    }

    /**
     * Dereferences dataHeader directly, so it throws if no groups have been read yet; the footer
     * count is the same by construction.
     */
    public int countRowBreakHeader() {
        return dataHeader.length;
    }

    /**
     * Returns null instead of throwing for an out-of-range group, e.g. group 3 when three groups
     * exist (valid indices 0 to 2).
     */
    public ReportSection getRowBreakHeader(int group) {
        if(group<0||group>=countRowBreakHeader())
            return null;
        return dataHeader[group];
    }

    public int countRowBreakFooter() {
        return dataFooter.length;
    }

    /**
     * Same bounds rule as the header getter, checked against the footer array.
     */
    public ReportSection getRowBreakFooter(int group) {
        if(group<0||group>=countRowBreakFooter())
            return null;
        return dataFooter[group];
    }

    /**
     * After the inherited copy, copies group sections pairwise only when the source has the same
     * class.
     */
    public void copy(ReportTable source) {
        super.copy(source);
        if (source instanceof ReportMultiSectionTable) {
            ReportMultiSectionTable mst = (ReportMultiSectionTable) source;
            // Uses the smaller of the two group counts, so extra groups on either side are left
            // untouched. Example: this table has 3 groups and the source 2, giving l=2; groups 0
            // and 1 are copied and group 2 keeps its content. The footer array is indexed by the
            // header count, which holds because both arrays share a length.
            int l=((countRowBreakHeader() <= mst.countRowBreakHeader()) ? countRowBreakHeader() : mst.countRowBreakHeader());
            for (int group = 0; group < l; group++) {
                dataHeader[group].copy(mst.dataHeader[group]);
                dataFooter[group].copy(mst.dataFooter[group]);
            }
        }
    }

    /**
     * This overload and the next two always pass keepLayout as true to the helper, so group
     * sections are copied with the layout flag off.
     */
    public void loadTable(ReportTable source) {
        super.loadTable(source);
        loadTableHelper(source, true);
    }

    public void loadTable(ReportTable source, int repeat) {
        super.loadTable(source,repeat);
        loadTableHelper(source, true);
    }

    public void loadTable(ReportTable source, boolean repeat) {
        super.loadTable(source,repeat);
        loadTableHelper(source, true);
    }

    /**
     * The repeat flag goes to the two-argument superclass overload; keepLayout only affects how
     * group sections are copied.
     */
    public void loadTable(ReportTable source, boolean repeat, boolean keepLayout) {
        super.loadTable(source,repeat);
        loadTableHelper(source, keepLayout);
    }

    /**
     * Copies group sections in the same min-count pairwise way as copy, passing the negated
     * keepLayout as the last argument of the section copy.
     */
    private void loadTableHelper(ReportTable source, boolean keepLayout) {
        if (source instanceof ReportMultiSectionTable) {
            ReportMultiSectionTable mst = (ReportMultiSectionTable) source;
            int l=((countRowBreakHeader() <= mst.countRowBreakHeader()) ? countRowBreakHeader() : mst.countRowBreakHeader());
            for (int group = 0; group < l; group++) {
                dataHeader[group].copy(mst.dataHeader[group],0,-1,null,null,!keepLayout);
                dataFooter[group].copy(mst.dataFooter[group],0,-1,null,null,!keepLayout);
            }
        }
    }

    /**
     * Unlike the other copy methods it does not call the superclass, so only the group sections'
     * images are copied here.
     */
    public void copyImage(ReportTable source) {
        if (source instanceof ReportMultiSectionTable) {
            ReportMultiSectionTable mst = (ReportMultiSectionTable) source;
            int l=((countRowBreakHeader() <= mst.countRowBreakHeader()) ? countRowBreakHeader() : mst.countRowBreakHeader());
            for (int group = 0; group < l; group++) {
                dataHeader[group].copyImage(mst.dataHeader[group]);
                dataFooter[group].copyImage(mst.dataFooter[group]);
            }
        }
    }

    /**
     * Deep copy of inherited parts first, then of each shared group pair, bounded by the smaller
     * group count.
     */
    public void deepCopy(ReportTable source) {
        super.deepCopy(source);
        if (source instanceof ReportMultiSectionTable) {
            ReportMultiSectionTable mst = (ReportMultiSectionTable) source;
            int l=((countRowBreakHeader() <= mst.countRowBreakHeader()) ? countRowBreakHeader() : mst.countRowBreakHeader());
            for (int group = 0; group < l; group++) {
                dataHeader[group].deepCopy(mst.dataHeader[group]);
                dataFooter[group].deepCopy(mst.dataFooter[group]);
            }
        }
    }

    /**
     * Applies the same smaller-count pairing as copy to template copying.
     */
    public void copyTemplate(ReportTable source) {
        super.copyTemplate(source);
        if (source instanceof ReportMultiSectionTable) {
            ReportMultiSectionTable mst = (ReportMultiSectionTable) source;
            int l=((countRowBreakHeader() <= mst.countRowBreakHeader()) ? countRowBreakHeader() : mst.countRowBreakHeader());
            for (int group = 0; group < l; group++) {
                dataHeader[group].copyTemplate(mst.dataHeader[group]);
                dataFooter[group].copyTemplate(mst.dataFooter[group]);
            }
        }
    }

    /**
     * Delegates with selectedOnly set to false.
     */
    public void copyTemplate(ReportTable source, boolean keepLayout) {
        copyTemplate(source,keepLayout,false);
    }

    /**
     * keepLayout only reaches the superclass; group sections receive just selectedOnly.
     */
    public void copyTemplate(ReportTable source, boolean keepLayout, boolean selectedOnly) {
        super.copyTemplate(source,keepLayout,selectedOnly);
        if (source instanceof ReportMultiSectionTable) {
            ReportMultiSectionTable mst = (ReportMultiSectionTable) source;
            int l=((countRowBreakHeader() <= mst.countRowBreakHeader()) ? countRowBreakHeader() : mst.countRowBreakHeader());
            for (int group = 0; group < l; group++) {
                dataHeader[group].copyTemplate(mst.dataHeader[group],selectedOnly);
                dataFooter[group].copyTemplate(mst.dataFooter[group],selectedOnly);
            }
        }
    }

    /**
     * Applies the source's template to inherited parts, then to each shared group pair.
     */
    public void applyTemplate(ReportTable source) {
        super.applyTemplate(source);
        if (source instanceof ReportMultiSectionTable) {
            ReportMultiSectionTable mst = (ReportMultiSectionTable) source;
            int l=((countRowBreakHeader() <= mst.countRowBreakHeader()) ? countRowBreakHeader() : mst.countRowBreakHeader());
            for (int group = 0; group < l; group++) {
                dataHeader[group].applyTemplate(mst.dataHeader[group]);
                dataFooter[group].applyTemplate(mst.dataFooter[group]);
            }
        }
    }

    /**
     * Binary layout: superclass data, one int group count, then header and footer interleaved per
     * group. read consumes exactly this order, so any change here must be mirrored there.
     */
    public void write(DataOutput out, boolean forOptionsDialog) throws IOException {
        super.write(out, forOptionsDialog);
        out.writeInt(dataHeader.length);
        for (int group = 0; group < dataHeader.length; group++) {
            dataHeader[group].write(out, forOptionsDialog);
            dataFooter[group].write(out, forOptionsDialog);
        }
    }

    /**
     * The outer tag is written only when forOptionsDialog is true, while the superclass part is
     * always written without its own wrapper. Each group emits a header block followed by a footer
     * block, so readXML can pair them by order of appearance.
     */
    public void writeXML(DataOutput out, boolean forOptionsDialog) throws IOException {
        if(forOptionsDialog)
            out.writeBytes("<"+XMLTAG+">\n");
        super.writeXML(out,false);
        for (int group = 0; group < dataHeader.length; group++) {
            out.writeBytes("<REPORTMULTISECTIONTABLE_TABLEHEADER>\n");
            dataHeader[group].writeXML(out, true);
            out.writeBytes("</REPORTMULTISECTIONTABLE_TABLEHEADER>\n");
            out.writeBytes("<REPORTMULTISECTIONTABLE_TABLEFOOTER>\n");
            dataFooter[group].writeXML(out, true);
            out.writeBytes("</REPORTMULTISECTIONTABLE_TABLEFOOTER>\n");
        }
        if(forOptionsDialog)
            out.writeBytes("</"+XMLTAG+">\n");
    }

    /**
     * Assigns derived IDs only to group sections whose ID is still empty, so IDs that were already
     * set or read are kept. Example: id "T1" gives "T1_H" for empty headers and "T1_F" for empty
     * footers.
     */
    public void setID(String id)
    {
        super.setID(id);
        // Returns early when the groups have not been allocated yet; the superclass ID is still
        // set.
        if(dataHeader==null) return;

        // The full list of group sections is passed along so each section's setID can check the
        // IDs of its siblings.
        Object[] oids=getAllSections();
        for(int group=0; group<dataHeader.length; group++)
        {
            if(dataHeader[group].getID().equals(""))
                dataHeader[group].setID(id+"_H",oids);           //all sections are allocated
            if(dataFooter[group].getID().equals(""))
                dataFooter[group].setID(id+"_F",oids);           //all sections are allocated
        }
    }

    /**
     * Short-circuits on the first match: table header, table footer, then each group's header and
     * footer.
     */
    public boolean formulaReferenced(Formula formula)
    {
        if(header.formulaReferenced(formula)) return true;
        if(footer.formulaReferenced(formula)) return true;
        if(dataHeader==null) return false;
        for (int group = 0; group < dataHeader.length; group++) {
            if(dataHeader[group].formulaReferenced(formula)) return true;
            if(dataFooter[group].formulaReferenced(formula)) return true;
        }
        return false;
    }

    /**
     * Checks the header and footer, every group section and then every subtable, returning true on
     * the first hit.
     */
    public boolean scriptReferenced(Script script)
    {
        if(header.scriptReferenced(script)) return true;
        if(footer.scriptReferenced(script)) return true;

        if(dataHeader!=null)
            for (int group = 0; group < dataHeader.length; group++)
                if(dataHeader[group].scriptReferenced(script)) return true;
        if(dataFooter!=null)
            for (int group = 0; group < dataFooter.length; group++)
                if(dataFooter[group].scriptReferenced(script)) return true;

        for(int i=0; i<getSubTable().size(); i++)
            if(getSubTable(i).scriptReferenced(script))
                return true;

        return false;
    }

    /**
     * Search order fixes which element wins when an ID occurs more than once: group headers first,
     * then the inherited parts, then group footers. Returns null when nothing matches.
     */
    public ReportElement getData(String ID) {
        ReportElement re = null;

        if (dataHeader != null) {
            for (int group = 0; group < dataHeader.length; group++) {
                re = dataHeader[group].getData(ID);
                if (re != null) return re;
            }
        }

        re=super.getData(ID);
        if(re!=null)
            return re;

        if (dataFooter != null) {
            for (int group = 0; group < dataFooter.length; group++) {
                re = dataFooter[group].getData(ID);
                if (re != null) return re;
            }
        }
        return re;
    }

    /**
     * Collects levels in the order group headers, inherited parts, group footers. Values from
     * group sections are added only if not already present, while the superclass values are
     * appended as they come.
     */
    public String[] getSecurityLevels()
    {
        Vector levels=new Vector();
        String[] s=null;

        if(dataHeader!=null)
            for(int group=0; group<dataHeader.length; group++)
            {
                s=dataHeader[group].getSecurityLevels();
                for(int i=0; i<s.length; i++)
                    if(!levels.contains(s[i]))
                        levels.addElement(s[i]);
            }

        s=super.getSecurityLevels();
        for(int i=0; i<s.length; i++)
            levels.addElement(s[i]);

        if(dataFooter!=null)
            for(int group=0; group<dataFooter.length; group++)
            {
                s=dataFooter[group].getSecurityLevels();
                for(int i=0; i<s.length; i++)
                    if(!levels.contains(s[i]))
                        levels.addElement(s[i]);
            }

        // Copies the Vector into a String array, keeping insertion order.
        String[] ret=new String[levels.size()];
        for(int i=0; i<ret.length; i++)
            ret[i]=(String)levels.elementAt(i);
        return ret;
    }

    /**
     * Same collection order and duplicate handling as getSecurityLevels, applied to secured script
     * names.
     */
    public String[] getSecuredScripts()
    {
        Vector scripts=new Vector();
        String[] s;

        if(dataHeader!=null)
            for(int group=0; group<dataHeader.length; group++)
            {
                s=dataHeader[group].getSecuredScripts();
                for(int i=0; i<s.length; i++)
                    if(!scripts.contains(s[i]))
                        scripts.addElement(s[i]);
            }

        s=super.getSecuredScripts();
        for(int i=0; i<s.length; i++)
            scripts.addElement(s[i]);

        if(dataFooter!=null)
            for(int group=0; group<dataFooter.length; group++)
            {
                s=dataFooter[group].getSecuredScripts();
                for(int i=0; i<s.length; i++)
                    if(!scripts.contains(s[i]))
                        scripts.addElement(s[i]);
            }

        String[] ret=new String[scripts.size()];
        for(int i=0; i<ret.length; i++)
            ret[i]=(String)scripts.elementAt(i);
        return ret;
    }

    /**
     * Pushes the level's properties to group headers, then the inherited parts, then group
     * footers; a null array simply skips that stage.
     */
    public void setSecurityLevelProperties(String level, ReportElement data)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].setSecurityLevelProperties(level,data);            

        super.setSecurityLevelProperties(level,data);            

        if (dataFooter != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].setSecurityLevelProperties(level,data);            
    }

    /**
     * Hands the subreport object to every section in the same header, inherited, footer order.
     */
    public void setReportObjectForSubReports(String subReportFileName, ISubReport sub)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].setReportObjectForSubReports(subReportFileName,sub);            

        super.setReportObjectForSubReports(subReportFileName,sub);            

        if (dataFooter != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].setReportObjectForSubReports(subReportFileName,sub);            
    }

    /**
     * Renames subreport references in every section so that none keeps the old file name.
     */
    public void updateSubReportFileName(String oldFileName, String newFileName)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].updateSubReportFileName(oldFileName,newFileName);            

        super.updateSubReportFileName(oldFileName,newFileName);            

        if (dataFooter != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].updateSubReportFileName(oldFileName,newFileName);            
    }

    /**
     * Propagates the chart path to every section, using the same order as the other setters.
     */
    public void setChartPath(String path)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].setChartPath(path);            

        super.setChartPath(path);            

        if (dataFooter != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].setChartPath(path);            
    }

    /**
     * Propagates the subreport path to every section.
     */
    public void setSubReportPath(String path)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].setSubReportPath(path);            

        super.setSubReportPath(path);            

        if (dataFooter != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].setSubReportPath(path);            
    }

    /**
     * Propagates the image path to every section.
     */
    public void setImagePath(String path)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].setImagePath(path);            

        super.setImagePath(path);            

        if (dataFooter != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].setImagePath(path);            
    }

    /**
     * Propagates the named subreport parameter map to every section.
     */
    public void setSubReportParameterMap(String name, String[] paraMap)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].setSubReportParameterMap(name,paraMap);            

        super.setSubReportParameterMap(name,paraMap);            

        if (dataFooter != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].setSubReportParameterMap(name,paraMap);            
    }

    /**
     * Returns the largest minimum width among group sections and inherited parts, starting from 0,
     * so the result is never negative. Example: header widths 120 and 80, inherited 150, footer 90
     * gives 150.
     */
    public double getMinWidth()
    {
        double w=0;
        double _w;

        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                if((_w=dataHeader[group].getMinWidth())>w) w=_w;

        if((_w=super.getMinWidth())>w) w=_w;            

        // The footer loop is guarded by the header null check, relying on both arrays being
        // allocated together.
        if (dataHeader != null) 
            for (int group = 0; group < dataFooter.length; group++)
                if((_w=dataFooter[group].getMinWidth())>w) w=_w;

        return w;
    }

    /**
     * Resizes group headers, then the inherited parts, then group footers with the same width and
     * total width.
     */
    public void resize(double width, double totalWidth)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].resize(width, totalWidth);            

        super.resize(width, totalWidth);            

        if (dataHeader != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].resize(width, totalWidth);
        
    }

    /**
     * Links grid lines of every section to the report, in the same order as resize.
     */
    public void setGridLineLink(IReport report)
    {
        if (dataHeader != null) 
            for (int group = 0; group < dataHeader.length; group++)
                dataHeader[group].setGridLineLink(report);            

        super.setGridLineLink(report);            

        if (dataHeader != null) 
            for (int group = 0; group < dataFooter.length; group++)
                dataFooter[group].setGridLineLink(report);
    }

    /**
     * Interleaves sections as H0, F0, H1, F1, …; with 2 groups the result has 4 entries. It needs
     * dataHeader to be non-null, which setID checks before calling it.
     */
    private Object[] getAllSections()
    {
        Object[] result=new Object[dataHeader.length*2];
        int k=0;
        for(int i=0; i<dataHeader.length; i++)
        {
            result[k++]=dataHeader[i];
            result[k++]=dataFooter[i];
        }

        return result;
    }

    /**
     * The parameter named out is the input stream; the private constructor leaves fields empty and
     * read fills them.
     */
    static ReportMultiSectionTable createMultiSectionTable(DataInput out, int version, boolean keepId, boolean updateFormulaExpression) throws Exception {
        ReportMultiSectionTable t = new ReportMultiSectionTable();
        t.read(out, version, keepId, updateFormulaExpression);
        return t;
    }

    /**
     * Reads the superclass data, then the group count, then header/footer pairs in the order write
     * emits them. A count of 0 yields empty arrays rather than null.
     */
    public void read(DataInput out, int version, boolean keepId, boolean updateFormulaExpression) throws Exception {
        super.read(out, version, keepId, updateFormulaExpression);
        int group = out.readInt();
        dataHeader = new ReportSection[group];
        dataFooter = new ReportSection[group];
        for (int g = 0; g < dataHeader.length; g++) {
            dataHeader[g] = ReportSection.createSection(out, version, keepId, updateFormulaExpression);
            dataFooter[g] = ReportSection.createSection(out, version, keepId, updateFormulaExpression);
        }
    }

    /**
     * Rejects any node whose name differs from XMLTAG, ignoring case, before building the table.
     */
    static ReportMultiSectionTable createMultiSectionTable(Node row, int version) throws Exception {
        if (!row.getNodeName().equalsIgnoreCase(XMLTAG))
            throw new Exception("'"+XMLTAG+"' element expected, but found '" + row.getNodeName() + "' element.");

        ReportMultiSectionTable t = new ReportMultiSectionTable();
        t.readXML(row, version);
        return t;
    }

    /**
     * Scans direct children by tag name, ignoring case, and skips children with other names.
     * Headers and footers are gathered separately and then paired by position, so the k-th header
     * block belongs to the k-th footer block whatever order they are interleaved in.
     */
    public void readXML(Node row, int version) throws Exception {
        super.readXML(row, version);
        Vector setHeader = new Vector();
        Vector setFooter = new Vector();

        NodeList nl = row.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeName().equalsIgnoreCase("REPORTMULTISECTIONTABLE_TABLEHEADER"))
                setHeader.addElement(ReportSection.createSection(LoadXMLReportHelper.getFirstElement(nl.item(i)), version));
            else if (nl.item(i).getNodeName().equalsIgnoreCase("REPORTMULTISECTIONTABLE_TABLEFOOTER"))
                setFooter.addElement(ReportSection.createSection(LoadXMLReportHelper.getFirstElement(nl.item(i)), version));
        }
        // Unequal counts would break the parallel-array rule, so parsing fails here instead of
        // leaving a header without its footer.
        if (setHeader.size() != setFooter.size()) throw new Exception("There must be the same number of 'TABLEHEADER' and 'TABLEFOOTER' elements in 'REPORTMULTISECTIONTABLE' element.");

        dataHeader = new ReportSection[setHeader.size()];
        dataFooter = new ReportSection[setFooter.size()];
        for (int group = 0; group < setHeader.size(); group++) {
            dataHeader[group] = (ReportSection) setHeader.elementAt(group);
            dataFooter[group] = (ReportSection) setFooter.elementAt(group);
        }
    }

    /**
     * Builds formula objects for the inherited parts first, then for each group header and footer;
     * the loop condition skips null arrays.
     */
    public void createFormulaObject(Report report)
    {
        super.createFormulaObject(report);

        for(int i=0; dataHeader!=null&& i<dataHeader.length; i++)
            dataHeader[i].createFormulaObject(report);

        for(int i=0; dataFooter!=null&& i<dataFooter.length; i++)
            dataFooter[i].createFormulaObject(report);
    }

    /**
     * Resolves formula objects by name with the same order and null handling.
     */
    public void createFormulaObjectFromName(Report report)
    {
        super.createFormulaObjectFromName(report);

        for(int i=0; dataHeader!=null&& i<dataHeader.length; i++)
            dataHeader[i].createFormulaObjectFromName(report);

        for(int i=0; dataFooter!=null&& i<dataFooter.length; i++)
            dataFooter[i].createFormulaObjectFromName(report);
    }

    /**
     * Creates script objects from the given list for the inherited parts, then for all group
     * sections.
     */
    public void createScriptObject(Vector scripts)
    {
        super.createScriptObject(scripts);

        for(int i=0; dataHeader!=null&& i<dataHeader.length; i++)
            dataHeader[i].createScriptObject(scripts);

        for(int i=0; dataFooter!=null&& i<dataFooter.length; i++)
            dataFooter[i].createScriptObject(scripts);
    }

    /**
     * Resolves script objects by name for the inherited parts, then for all group sections.
     */
    public void createScriptObjectFromName(Vector scripts)
    {
        super.createScriptObjectFromName(scripts);

        for(int i=0; dataHeader!=null&& i<dataHeader.length; i++)
            dataHeader[i].createScriptObjectFromName(scripts);

        for(int i=0; dataFooter!=null&& i<dataFooter.length; i++)
            dataFooter[i].createScriptObjectFromName(scripts);
    }

    /**
     * newTable is cast to this class, and its group arrays must be at least as long as this
     * table's; unlike most methods here there is no null check, so the groups must already exist.
     */
    public void copyAllGuideLineElts(Report oldReport, Report newReport, ReportTable newTable)
    {
        super.copyAllGuideLineElts(oldReport, newReport, newTable);
        for (int group = 0; group < dataHeader.length; group++)
            dataHeader[group].copyAllGuideLineElts(oldReport, newReport, ((ReportMultiSectionTable)newTable).dataHeader[group]);
        for (int group = 0; group < dataFooter.length; group++)
            dataFooter[group].copyAllGuideLineElts(oldReport, newReport, ((ReportMultiSectionTable)newTable).dataFooter[group]);
    }

    /**
     * Applies snap settings to the inherited parts, then to every group header and footer.
     */
    public void setSnapToGrid(boolean snapToGrid, boolean isX, double snapValue)
    {
        super.setSnapToGrid(snapToGrid,isX,snapValue);

        for(int i=0;dataHeader!=null&&i<dataHeader.length;i++)
            dataHeader[i].setSnapToGrid(snapToGrid,isX,snapValue);

        for(int i=0;dataFooter!=null&&i<dataFooter.length;i++)
            dataFooter[i].setSnapToGrid(snapToGrid,isX,snapValue);
    }

    /**
     * Same propagation for the overload taking a remove flag and x/y values.
     */
    public void setSnapToGrid(boolean remove, double x, double y)
    {
        super.setSnapToGrid(remove,x,y);

        for(int i=0;dataHeader!=null&&i<dataHeader.length;i++)
            dataHeader[i].setSnapToGrid(remove,x,y);

        for(int i=0;dataFooter!=null&&i<dataFooter.length;i++)
            dataFooter[i].setSnapToGrid(remove,x,y);
    }

}
