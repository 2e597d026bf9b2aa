/*
 * Serializes an in-memory Report into the binary report-file layout, and can also splice a new
 * drill-down tree into a report file that already exists. saveToFile picks the format from flags
 * and the file extension. XML goes to SaveXMLReport. PAK output first re-saves each sub-report and
 * unpacked drill-down child so their bytes can be embedded. Plain RPT output is written directly.
 * saveData then writes one fixed sequence of fields through a DataOutput: version, ids, tree,
 * sub-reports, data-source header, formulas, layout sections and settings. Any reader has to
 * consume them in exactly that order. The createXML and createPAK flags, set before saving, change
 * how the tree, sub-reports and sections are written.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.paramquery.QueryClassFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryMultiValueInParam;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.Coder;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DeleteFile;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.ReportElements.GuideLine;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ReportUtil;

/**
 * One instance serializes one Report, whose fields it reads directly. The drill-down tree and
 * sub-report list are supplied separately through setters before saving.
 */
public class SaveReport {
    /**
     * Written as the first int of every binary file, and copied unchanged by the static saveTree
     * when it rewrites an existing file.
     */
    public static final int VERSION=148;
    public static final String VERSIONNAME="EspressReport 3.5";

    /**
     * Source-type codes written as the first int of the data-source header. SOURCEDB and
     * SOURCEFILE also double as per-source tags inside a SOURCEMULTI list. SOURCEXMLDBQUERY has no
     * branch of its own in saveDataHeader, so for it only the type and column sample are written.
     */
    public static final int SOURCENONE=0;
    public static final int SOURCEDB=1;
    public static final int SOURCEFILE=2;
    public static final int SOURCEMULTI=3;
    public static final int SOURCEXML=4;
    public static final int SOURCEXMLFILEQUERY=7;
    public static final int SOURCEXMLDBQUERY=8;
    public static final int SOURCEEJB=5;
    public static final int SOURCECLASS=6;
    final static int BACKUPROWCOUNT=2; // the number of rows should be backed up

    protected Report report;
    /**
     * Output-mode flags. createXML diverts saving to SaveXMLReport; createPAK makes the tree,
     * sub-reports and sections embed their referenced files as byte arrays. saveToFile can switch
     * createPAK on by itself when the name ends in .pak.
     */
    protected boolean createHtml=false, useSwing=false, usePageViewer=false,
        createXML=false, createPAK=false;
    /**
     * Root of the drill-down tree written near the start of saveData; null writes just a false
     * flag.
     */
    protected DrillDownNode drillDownNode=null;
    /**
     * When non-null, it also stops the current parameter values from being stored as defaults for
     * a DB query.
     */
    protected Vector subReports=null;
    /**
     * Set by saveToFile to the name after extension handling; once set, getFullFilename returns it
     * unchanged.
     */
    protected String fullFilename=null;

    public SaveReport(Report rpt) {
        report=rpt;
    }
    /**
     * Lets subclasses such as SaveXMLReport, which is assigned to a SaveReport variable in
     * saveTree, start without a report.
     */
    protected SaveReport() {
    }
    public void setDrillDownNode(DrillDownNode node) {
        drillDownNode=node;
    }
    public void setSubReports(Vector subRprts) {
        subReports=subRprts;
    }
    /**
     * Builds the whole file in memory first, then hands the bytes to WriteDataFile, which also
     * receives the HTML/XML options and the report's preview security level.
     */
    public void saveToFile(String filename) throws Exception {
        ByteArrayOutputStream bos=new ByteArrayOutputStream(2048);
        DataOutputStream outputStream=new DataOutputStream(bos);
        // The returned name may differ from the argument, because an extension can be appended.
        // That adjusted name is the one used for output.
        String actualFilename=saveToFile(filename, outputStream);
        outputStream.close();
        bos.close();
        WriteDataFile f=new WriteDataFile();
        String repPreviewSecurityLevel = null;
        if (report != null) {
            repPreviewSecurityLevel = report.getPreviewSecurityLevel();
        }
        f.generateHtmlFile(createHtml, useSwing, usePageViewer, createXML,
                           repPreviewSecurityLevel);
        f.output(bos.toByteArray(), actualFilename);
    }
    /**
     * Writes the report to the given stream and returns the file name the data belongs to. The
     * stream receives only this report; any sub-report and drill-down files it re-saves along the
     * way go through their own saveToFile(String) calls.
     */
    public String saveToFile(String filename, DataOutputStream outputStream)
            throws Exception {
        // Blank or whitespace-only names are rejected before any output is produced.
        if (filename==null || filename.trim().equals(""))
            throw new IOException("No file name selected !");
        // The XML check is case-insensitive, so "Report.XML" also goes this way; the XML saver
        // computes the final name.
        if (createXML || filename.toLowerCase().endsWith(".xml")) {
            SaveXMLReport reportToSave=new SaveXMLReport(this);
            reportToSave.saveToFile(filename, outputStream);
            fullFilename=reportToSave.getFullFilename(filename);
            return fullFilename;
        }
        createXML=false;

        // A PAK save is chosen either by the flag or by a .pak extension. Once chosen, createPAK
        // stays true for the saveData call below.
        if (createPAK || filename.toLowerCase().endsWith(".pak")) {
            // A name already ending in .pak or .rpt (any case) is kept. Anything else gets ".pak",
            // so "sales" becomes "sales.pak" while "sales.RPT" stays as is.
            if (!filename.toUpperCase().endsWith(".PAK")
                && !filename.toUpperCase().endsWith(".RPT"))
                filename=filename+".pak";
            createPAK=true;

            // save sub reports first
            if (subReports!=null) {
                // Each sub-report is reloaded from its own file, has the overriding chart and
                // image paths applied, and is saved back to that same name in PAK mode, so its
                // nested content is packed too.
                for (int i=0; i<subReports.size(); i++) {
                    SubReportObject subReport=(SubReportObject)(subReports.elementAt(i));
                    String filename2=subReport.getFileName();
                    LoadReport loadReport=new LoadReport();
                    Report rpt2=loadReport.loadReportFromFile(filename2);
                    if (subReport.getChartPath()!=null)
                        rpt2.setChartPath(subReport.getChartPath());
                    if (subReport.getImagePath()!=null)
                        rpt2.setImagePath(subReport.getImagePath());
                    SaveReport reportToSave=new SaveReport(rpt2);
                    reportToSave.createPAK=true;
                    reportToSave.saveToFile(filename2);
                }
            }
            // loop to all children
            if (report.currentNode!=null) {
                // Only the direct children of the report's current node are pre-saved here; their
                // own children are handled when each child saves itself.
                for (int i=0; i<report.currentNode.getChildCount(); i++) {
                    DrillDownNode node=report.currentNode.getChildAt(i);
                    String filename2=LoadReport.generateFullName(node.getFileName());
                    Report rpt2=null;
                    LoadReport loadReport=new LoadReport();
                    rpt2=loadReport.loadReportFromFile(filename2, null, null,
                                                       false, false);
                    if (node.getChartPath()!=null)
                        rpt2.setChartPath(node.getChartPath());
                    if (node.getImagePath()!=null)
                        rpt2.setImagePath(node.getImagePath());
                    if (node.getDrillDownPath()!=null)
                        rpt2.setDrillDownPath(node.getDrillDownPath());
                    if (node.getSubReportPath()!=null)
                        rpt2.setSubReportPath(node.getSubReportPath());
                    // Children already loaded from a packed file are skipped. The rest are written
                    // to a sibling .pak file, which saveDrillDownNodeByteArray later reads and
                    // deletes.
                    if (loadReport.isPacked==false) {
                        SaveReport reportToSave=new SaveReport(rpt2);
                        reportToSave.createPAK=true;
                        reportToSave.saveToFile(getPakFileName(filename2));
                    }
                }
            }
        }
        else if (!filename.toUpperCase().endsWith(".RPT"))
            filename=filename+".rpt";
        // The content is written the same way for .rpt and .pak names; only the createPAK flag set
        // above changes it.
        saveData(outputStream);
        fullFilename=filename;
        return fullFilename;
    }
    /**
     * Only records the options; saveToFile(String) passes them on to WriteDataFile.
     */
    public void generateHtmlFile(boolean html, boolean swing, boolean pageViewer) {
      createHtml=html;
      useSwing=swing;
      usePageViewer=pageViewer;
    }
    public void generateXMLFile(boolean xml) {
        createXML=xml;
    }
    public void generatePAKFile(boolean pak) {
        createPAK=pak;
    }
    /**
     * Writes the report to an arbitrary stream without filename handling or PAK pre-saving of
     * children. Closing the DataOutputStream also closes the stream passed in.
     */
    void exportReport(OutputStream outstrm) throws Exception {
        DataOutputStream outputStream=new DataOutputStream(outstrm);
        if (createXML)
            // export report as XML format
            new SaveXMLReport(this).saveData(outputStream);
        else
            saveData(outputStream);
        outputStream.close();
    }
    // save the beginning part (not including the formulas & columns,
    // and the whole report)
    void saveDataHeader(DataOutput outputStream) throws Exception {
        // A report whose live source type is SOURCENONE but which had a positive original type is
        // saved under the original type. For example, original 1 with current 0 writes 1, so the
        // DB header below is written.
        int sd= (report.getOriginalSourceData()>0 && report.sourceData==0) ? report.getOriginalSourceData() : report.sourceData;
        // write report source type to object input stream
        outputStream.writeInt(sd);

        // save col data (2-row)
        if (sd!=SOURCENONE)
            saveColData(outputStream, report.colData, BACKUPROWCOUNT);

        // At most BACKUPROWCOUNT rows of column data are stored ahead of this, as a sample; the DB
        // info bean is then written through a copy made with the DBInfoBasic copy constructor.
        if (sd==SOURCEDB) {
            // save the db info beans
            DBInfoBasic dbi=report.dbInfo;
            (new DBInfoBasic(dbi)).write(outputStream);
            // save query filename/query
            boolean saveFilename=(report.queryFilename!=null && !report.queryFilename.equals(""));
            // The flag tells a reader whether an encoded query file name follows or an inline
            // parameter block.
            outputStream.writeBoolean(saveFilename);
            if (saveFilename) {
                // save query file to load later
                IOUtil.writeString(outputStream,Coder.encode(report.queryFilename));
            }
            else {
                // Parameters are first built in a side buffer, so that a failure part way through
                // leaves the main stream untouched. In that case, or with no parameters, a single
                // 0 count is written instead.
                boolean isNullValue=true;
                ByteArrayOutputStream bos=new ByteArrayOutputStream();
                DataOutputStream dos=new DataOutputStream(bos);
                // Only a query-file-based DB info can carry input parameters; any other type
                // writes the 0 count.
                if (dbi instanceof IQueryFileInfo) {
                  try {
                    IQueryInParam[] inParam=ReportUtil.getInParam(dbi);
                    if (inParam!=null) {
                        dos.writeInt(inParam.length);
                        for (int i=0; i<inParam.length; i++) {
                            QueryInParam q;
                            boolean isMultiple=false;
                            if (inParam[i] instanceof IQueryMultiValueInParam) {
                                isMultiple=true;
                                q=new QueryMultiValueInParam( (IQueryMultiValueInParam)inParam[i],
                                                             dbi.getQuery());
                            }
                            else
                                q=new QueryInParam(inParam[i], dbi.getQuery());
                            // Current values are stored as defaults only for a plain save. When a
                            // drill-down node or sub-report list is attached, the parameters keep
                            // their own defaults.
                            if (this.drillDownNode==null && this.subReports==null) {
                                    // Don't pass the value for saving drilldown nodes.
                                    q.setDefaultValue(inParam[i].getValue());
                                    if (isMultiple) {
                                        ( (QueryMultiValueInParam)q).setValues( ( (IQueryMultiValueInParam)
                                                inParam[i]).getValues());
                                    }
                                    else {
                                        q.setValue(inParam[i].getValue());
                                    }
                            }
                            // Each parameter is appended to the buffer after its count. A
                            // multi-value parameter is written through the QueryMultiValueInParam
                            // subclass.
                            q.write(dos);
                        }
                        dos.flush();
                        isNullValue=false;
                    }
                  }catch (Exception handled) {
                  }
                }
                // The buffered bytes already start with the parameter count, so they are copied
                // without another length prefix.
                if (isNullValue)
                    outputStream.writeInt(0);
                else
                    outputStream.write(bos.toByteArray());
            }
        }
        else if (sd==SOURCEFILE || sd==SOURCEXML || sd==SOURCECLASS) {
            // The source file name is followed by a flag that is true only when the live source
            // type is SOURCECLASS and dbInfo is a QueryClassFileInfo.
            IOUtil.writeString(outputStream,Coder.encode(report.sourceFile));
            // next check if using class query
            boolean usingClassQuery= (report.sourceData==SOURCECLASS && report.dbInfo != null &&
                                      report.dbInfo instanceof QueryClassFileInfo);
            outputStream.writeBoolean(usingClassQuery);
            // no more data to write on top of filename if
            // query is generated from class
        }
        else if (sd==SOURCEXMLFILEQUERY)
            report.xmlFileQueryInfo.write(outputStream);
        else if (sd==SOURCEEJB) {
            // save the info of the EJB query
            outputStream.writeInt(2);
            // EJB lookup names are stored encoded, after the fixed int written above. All four
            // must be non-null Strings for Coder.encode to receive them.
            IOUtil.writeString(outputStream,Coder.encode(report.jndiName));
            IOUtil.writeString(outputStream,Coder.encode(report.homeName));
            IOUtil.writeString(outputStream,Coder.encode(report.remoteName));
            IOUtil.writeString(outputStream,Coder.encode(report.selectedMethodName));
            // Each method argument is stored as its class name plus its toString text, so a reader
            // has to rebuild it from text. Null entries cannot be written.
            Object[] methodParams=report.selectedMethodParamVal;
            outputStream.writeInt(methodParams.length);
            for (int i=0; i<methodParams.length; i++) {
                IOUtil.writeString(outputStream,Coder.encode(methodParams[i].getClass().getName()));
                IOUtil.writeString(outputStream,Coder.encode(methodParams[i].toString()));
            }
            // Environment entries are cast to String, so a non-String key or value ends the save
            // with a ClassCastException.
            java.util.Hashtable env=report.environment;
            outputStream.writeInt((env==null? 0 : env.size()));
            if (env!=null) {
                java.util.Enumeration e=env.keys();
                while (e.hasMoreElements()) {
                    Object key=e.nextElement();
                    IOUtil.writeString(outputStream,Coder.encode((String)key));
                    IOUtil.writeString(outputStream,Coder.encode((String)env.get(key)));
                }
            }
        }
        else if (sd==SOURCEMULTI) {
            // sourceList and sourceType run in parallel: the type at the same index chooses the
            // tag and payload for each source. A DBInfoBasic entry is tagged 1 whatever its
            // sourceType says.
            outputStream.writeInt(report.sourceList.length);
            for (int i=0; i<report.sourceList.length; i++) {
                Object data=report.sourceList[i];
                if (data instanceof DBInfoBasic) {
                    outputStream.writeInt(1);
                    ((DBInfoBasic)data).write(outputStream);
                }
                else if (report.sourceType[i]==SaveReport.SOURCEXML) {
                    outputStream.writeInt(SOURCEXML);
                    IOUtil.writeString(outputStream,Coder.encode((String)data));
                }
                else if (report.sourceType[i]==SaveReport.SOURCECLASS) {
                    outputStream.writeInt(SOURCECLASS);
                    IOUtil.writeString(outputStream,Coder.encode((String)data));
                }
                else if (report.sourceType[i]==SOURCEXMLFILEQUERY) {
                    outputStream.writeInt(SOURCEXMLFILEQUERY);
                    ((XMLFileQueryInfo)data).write(outputStream);
                }
                else if (report.sourceType[i]==SOURCEEJB) {
                    outputStream.writeInt(SOURCEEJB);
                    outputStream.writeInt(2);
                    EJBInfo ejb=(EJBInfo)(data);
                    IOUtil.writeString(outputStream,Coder.encode(ejb.getJNDIName()));
                    IOUtil.writeString(outputStream,Coder.encode(ejb.getHomeName()));
                    IOUtil.writeString(outputStream,Coder.encode(ejb.getRemoteName()));
                    IOUtil.writeString(outputStream,Coder.encode(ejb.getSelectedMethodName()));
                    Object[] methodParams=ejb.getSelectedMethodParamVal();
                    outputStream.writeInt(methodParams.length);
                    for (int j=0; j<methodParams.length; j++) {
                        IOUtil.writeString(outputStream,Coder.encode(methodParams[j].getClass().getName()));
                        IOUtil.writeString(outputStream,Coder.encode(methodParams[j].toString()));
                    }
                    java.util.Hashtable env=ejb.getEnvironment();
                    outputStream.writeInt((env==null? 0 : env.size()));
                    if (env!=null) {
                        java.util.Enumeration e=env.keys();
                        while (e.hasMoreElements()) {
                            Object key=e.nextElement();
                            IOUtil.writeString(outputStream,Coder.encode((String)key));
                            IOUtil.writeString(outputStream,Coder.encode((String)env.get(key)));
                        }
                    }
                }
                else {
                    // Any other type falls back to the file tag, and the entry is expected to be a
                    // String path.
                    outputStream.writeInt(SaveReport.SOURCEFILE);
                    IOUtil.writeString(outputStream,Coder.encode((String)data));
                }
            }
        }
        else if (sd == SOURCENONE) {
            // With no external source, the column data held from an in-memory source is stored
            // with all of its rows, not the BACKUPROWCOUNT sample.
            outputStream.writeBoolean(report.originalColDataFromMemSource != null);
            if (report.originalColDataFromMemSource != null) {
                saveColData(outputStream, report.originalColDataFromMemSource);
            }
        }
    }
    /**
     * Writes the complete report body. The field order here is the file format itself, so adding,
     * removing or moving a write breaks reading of every file saved afterwards.
     */
    void saveData(DataOutput outputStream) throws Exception {
        // The three id strings that follow are what the static saveTree copies for files of
        // version 135 and later.
        outputStream.writeInt(SaveReport.VERSION);
        IOUtil.writeString(outputStream, report.registryID);
        IOUtil.writeString(outputStream, report.dataSourceID);
        IOUtil.writeString(outputStream, report.dataSourceLoc);
        // The PAK flag is written before the tree and sub-reports because it decides whether they
        // are stored as references or with embedded file bytes.
        outputStream.writeBoolean(createPAK);
        if (!createPAK)
            saveTree(outputStream, drillDownNode);
        else
            saveDrillDownTreeByteArrays(outputStream, drillDownNode);
        // save the sub reports
        if (!createPAK)
            saveSubReports(outputStream, subReports);
        else
            saveSubReportsByteArrays(outputStream, subReports);
        // The data-source header comes after the tree and sub-reports, and the formula parameters
        // follow it.
        saveDataHeader(outputStream);
        // save formulas parameters
        outputStream.writeInt(report.getFormulaParameters().size());
        for (int i=0; i<report.getFormulaParameters().size(); i++) {
            Parameter par=(Parameter)report.getFormulaParameters().elementAt(i);
            par.write(outputStream);
        }
        // The security parameter map is written as a count, then per key the key text and its
        // parameter array, with 0 for a null array. A missing map writes a count of 0.
        Hashtable sqpmap = report.getSecurityQueryParameterMap();
        if (sqpmap != null) {
            Enumeration enu = sqpmap.keys();
            outputStream.writeInt(sqpmap.size());
            while (enu.hasMoreElements()) {
                String k = enu.nextElement().toString();
                IOUtil.writeStr(outputStream, k);
                // Values are copied into QueryInParam objects with no query text, and their
                // current values are kept as set values.
                sellerio.common.util.IQueryInParam [] values = (sellerio.common.util.IQueryInParam[]) sqpmap.get(k);
                if (values != null) {
                    outputStream.writeInt(values.length);
                    for (int i = 0; i < values.length; i++) {
                        QueryInParam q;
                        if (values[i] instanceof IQueryMultiValueInParam) {
                            q = new QueryMultiValueInParam(
                                    (IQueryMultiValueInParam)values[i],
                                    (String)null);
                            ((QueryMultiValueInParam) q).setValues(
                                        ((IQueryMultiValueInParam) values[i])
                                            .getValues());
                        }
                        else {
                            q = new QueryInParam(values[i], (String) null);
                            q.setValue(values[i].getValue());
                        }
                        q.write(outputStream);
                    }
                }
                else {
                    outputStream.writeInt(0);
                }
            }
        }
        else {
            outputStream.writeInt(0);
        }
        // Formulas, scripts and column attributes each use a count followed by the items' own
        // write methods.
        outputStream.writeInt( (report.formulas).size());
        for (int i=0; i<(report.formulas).size(); i++) {
            Formula f=(Formula)(report.formulas).elementAt(i);
            f.write(outputStream);
        }

        outputStream.writeInt( (report.scripts).size());
        for (int i=0; i<(report.scripts).size(); i++) {
            ((Script)report.scripts.elementAt(i)).write(outputStream);
        }

        // save column attributes
        outputStream.writeInt(report.colInfo.length);
        for (int i=0; i<report.colInfo.length; i++) {
            ColInfo col=report.colInfo[i];
            col.write(outputStream);
        }
        outputStream.writeInt(report.getReportType());

        // Font mapping pairs are stored encoded; a null map writes a count of 0 and nothing else.
        int count=( (report.fontMapping==null) ? 0 : report.fontMapping.size());
        outputStream.writeInt(count); // # of items in fontMapping
        if (report.fontMapping!=null) {
            java.util.Enumeration e=report.fontMapping.keys();
            while (e.hasMoreElements()) {
                Object key=e.nextElement();
                IOUtil.writeString(outputStream,Coder.encode((String)key));
                IOUtil.writeString(outputStream,Coder.encode((String)report.fontMapping.get(key)));
            }
        }

        // Top-N, sort direction and grid settings come next; both grid step sizes are stored as
        // doubles.
        outputStream.writeInt(report.getTopN());
        outputStream.writeBoolean(report.isAscending());
        outputStream.writeBoolean(report.snapToGrid);
        outputStream.writeDouble(report.gridStepSize);
        outputStream.writeDouble(report.cmGridStepSize);
        outputStream.writeBoolean(report.isAdjustFont);

        // original data types and data formats of the columns
        saveColDataAttr(outputStream, report.colData);

        // Page geometry follows: name, width, height, four margins, then orientation.
        IOUtil.writeString(outputStream,Coder.encode(report.getName()));
        outputStream.writeDouble(report.getPageWidth());
        outputStream.writeDouble(report.getPageHeight());
        outputStream.writeDouble(report.getLeftMargin());
        outputStream.writeDouble(report.getRightMargin());
        outputStream.writeDouble(report.getTopMargin());
        outputStream.writeDouble(report.getBottomMargin());
        outputStream.writeInt(report.getOrientation());

        // write page break info
        IOUtil.writeStr(outputStream, (report.getColumnWrap()!=null) ? report.getColumnWrap().getID() : null);
        // Only the ID of the column-wrap element is stored, or null when there is none.
        outputStream.writeBoolean(report.hasTitle);
        outputStream.writeBoolean(report.hasLogo);
        outputStream.writeBoolean(report.hasPageNumber);
        outputStream.writeBoolean(report.hasDate);
        IOUtil.writeStr(outputStream,report.reportTitle);
        IOUtil.writeStr(outputStream,report.logofile);
        outputStream.writeInt(report.logoPos);
        outputStream.writeInt(report.pageNumberFormat);
        outputStream.writeInt(report.pageNumberPos);
        outputStream.writeInt(report.dateFormat);
        outputStream.writeInt(report.datePos);

        outputStream.writeInt(report.reportStyle);
        // A presence flag precedes the optional HTML title.
        if (report.getHTMLTitle()!=null) {
            outputStream.writeBoolean(true);
            IOUtil.writeStr(outputStream, report.getHTMLTitle());
        }
        else
            outputStream.writeBoolean(false);

        // write margin comps
        report.getPageHeader().write(outputStream, createPAK);
        report.getReportHeader().write(outputStream, createPAK);

        // The report tables go between the report header and report footer, preceded by their
        // count. Each section and table is told whether to embed PAK data.
        Vector reportTables=report.getReportTables();
        outputStream.writeInt(reportTables.size());
        for (int i=0; i<reportTables.size(); i++) {
            ReportTable table=(ReportTable)reportTables.elementAt(i);
            table.write(outputStream, createPAK);
        }

        report.getReportFooter().write(outputStream, createPAK);
        report.getPageFooter().write(outputStream, createPAK);

        report.labelSetting.write(outputStream);
        report.chartSetting.write(outputStream);
        report.imageSetting.write(outputStream);
        report.stringFormulaSetting.write(outputStream);
        report.logicFormulaSetting.write(outputStream);
        report.numericFormulaSetting.write(outputStream);
        report.timeFormulaSetting.write(outputStream);
        report.stringColumnSetting.write(outputStream);
        report.logicColumnSetting.write(outputStream);
        report.numericColumnSetting.write(outputStream);
        report.timeColumnSetting.write(outputStream);
        report.barcodeColumnSetting.write(outputStream);
        report.lineSetting.write(outputStream);
        report.gridSetting.write(outputStream);
        report.columnHeaderSetting.write(outputStream);
        outputStream.writeBoolean(report.isApplyBoundSelected());
        // Only the direct children of the current node are written here, without their
        // descendants. In PAK mode each child gets its file bytes embedded.
        writeDrillDownNodes(outputStream, report.currentNode);
        outputStream.writeBoolean(report.isSideBySideLayout());
        outputStream.writeInt(report.getDBSourceType());

        // save query files
        byte bytes[][]=report.getQueryFileBytes();
        // Query files are stored as a presence flag and count, then for each slot a flag and, if
        // present, length-prefixed bytes. Null slots keep their positions.
        if (bytes!=null) {
            outputStream.writeBoolean(true);
            outputStream.writeInt(bytes.length);
            for (int i=0; i<bytes.length; i++) {
                if (bytes[i]==null)
                    outputStream.writeBoolean(false);
                else {
                    outputStream.writeBoolean(true);
                    outputStream.writeInt(bytes[i].length);
                    outputStream.write(bytes[i]);
                }
            }
        }
        else
            outputStream.writeBoolean(false);
        // The background color is always written; the background image is written only when set,
        // after a presence flag.
        IOUtil.writeColor(outputStream,report.getBackgroundColor());
        if (report.getBackgroundImage()==null)
            outputStream.writeBoolean(false);
        else {
            outputStream.writeBoolean(true);
            report.getBackgroundImage().write(outputStream, createPAK);
        }

        // save guidelines
        if (report.vGuideLines!=null) {
            // Guide lines are stored by ID only, vertical ones before horizontal ones, each list
            // preceded by its size.
            outputStream.writeInt(report.vGuideLines.size());
            for (int i=0; i<report.vGuideLines.size(); i++) {
                GuideLine g=(GuideLine)report.vGuideLines.elementAt(i);
                IOUtil.writeStr(outputStream, g.getID());
            }
        } else
            outputStream.writeInt(0);
        if (report.hGuideLines!=null) {
            outputStream.writeInt(report.hGuideLines.size());
            for (int i=0; i<report.hGuideLines.size(); i++) {
                GuideLine g=(GuideLine)report.hGuideLines.elementAt(i);
                IOUtil.writeStr(outputStream, g.getID());
            }
        } else
            outputStream.writeInt(0);

        // The null-data option is written last with writeBytes, which keeps only the low byte of
        // each char and writes no length. A reader has to take the rest of the stream as this
        // value, and a null option is stored as the text null.
        String nullValue = report.getNullDataOption();

        if(nullValue == null){
           outputStream.writeBytes("null");
        }else{
           outputStream.writeBytes(nullValue);
        }
    }
    /**
     * Saves every row of the column data. It takes the row count from the first column, so a
     * 5-element array whose first column holds 10 rows writes 4 columns × 10 rows.
     */
    private void saveColData(DataOutput out, ColData[] colData) throws IOException {
      if (colData != null && colData.length > 1) {
         saveColData(out, colData, colData.length - 1,
                            colData[0].getVec().size());
      }
      else {
         saveColData(out, colData, 0, 0);
      }
    }

    /**
     * Caps the row count at rows. With 5 columns holding 10 rows and rows=2, it writes 4 columns ×
     * 2 rows; with 1 row available, it writes 1. A null array or one with fewer than two elements
     * writes 0 × 0.
     */
    private void saveColData(DataOutput out, ColData[] colData, int rows) throws IOException {
      if (colData != null && colData.length > 1) {
         saveColData(out, colData, colData.length - 1,
                           colData[0].getVec().size() >= rows ? rows : colData[0].getVec().
                           size());
      }
      else {
         saveColData(out, colData, 0, 0);
      }
    }

    /**
     * Columns 0 to cols-1 are written into a side buffer after the two counts. The buffer is
     * passed through IOUtil.encode, and the result is stored length-prefixed so a reader knows how
     * many encoded bytes to take.
     */
    private void saveColData(DataOutput out, ColData[] colData, int cols, int rows) throws IOException {
        ByteArrayOutputStream bos=new ByteArrayOutputStream(2048);
        DataOutputStream dos=new DataOutputStream(bos);
        dos.writeInt(cols);
        dos.writeInt(rows);
        for (int i=0; i<cols; i++) {
            colData[i].save(dos,rows);
        }
        dos.flush();

        byte[] data=IOUtil.encode(bos.toByteArray());

        out.writeInt(data.length);
        out.write(data, 0, data.length);
    }
    /**
     * Writes each column's original data type and data format. colData must be non-null here,
     * unlike in saveColData.
     */
    private void saveColDataAttr(DataOutput out, ColData[] colData) throws IOException {
        out.writeInt(colData.length);
        for (int i=0; i<colData.length; i++) {
            ColData col=colData[i];
            out.writeInt(col.getOriginalDataType());
            FormatUtil.writeDataFormat(out, col.dataFormat);
        }
    }

    /**
     * Writes the tree in reference form: a presence flag, then node names, file names and column
     * mappings, with no embedded file contents.
     */
    private void saveTree(DataOutput out, DrillDownNode root) throws Exception {
        if (root==null)
            out.writeBoolean(false);
        else {
            out.writeBoolean(true);
            saveTreeNode(out, root, true);
        }
    }
    // save drill down
    private void saveTreeNode(DataOutput out, DrillDownNode node,
                              boolean writeChildren) throws
            Exception {
        // Nodes are written depth-first: name, file name, the column mapping as a length and its
        // ints, then the child count and each child in turn.
        IOUtil.writeString(out,node.getName());
        IOUtil.writeString(out,node.getFileName());

        int[] colmap=node.getColumnMapping();
        out.writeInt(colmap.length);
        for (int j=0; j<colmap.length; j++)
            out.writeInt(colmap[j]);
        // put the children
        if (writeChildren) {
            out.writeInt(node.getChildCount());
            for (int i=0; i<node.getChildCount(); i++)
                saveTreeNode(out, node.getChildAt(i), true);
        }
    }
    // write the drill-down tree into the saved report file
    public static void saveTree(String dest, DrillDownNode root) throws Exception {
        // Rewrites the file at dest in place. The new content is built entirely in memory from the
        // old file before WriteDataFile writes it back.
        ByteArrayOutputStream bos=new ByteArrayOutputStream(2048);
        DataOutputStream dos=new DataOutputStream(bos);
        dest=LoadReport.generateFullName(dest);
        saveTree(dest, root, dos);
        dos.close();
        bos.close();
        WriteDataFile f=new WriteDataFile();
        f.output(bos.toByteArray(), dest);
    }
    /**
     * Reads dest just far enough to get past its old drill-down tree, then writes the same header
     * fields and the new tree to dos. The rest of the old file is copied unchanged. XML files, and
     * binary files of version 20 or below without PAK, are reloaded and fully re-saved instead.
     */
    public static void saveTree(String dest, DrillDownNode root, DataOutputStream dos) throws Exception {
        // read the original saved file and insert drill-down tree into it
        ReadDataFile f=new ReadDataFile();
        int version=-1;
        String registryID = null, dataSourceID = null, dataSourceLoc = null;
        DataInput in=null;

        boolean using_pak=false;
        boolean old_rpt=false;

        dest=LoadReport.generateFullName(dest);
        try {
        // Header fields are read under the same version thresholds that control what gets written
        // back below.
        if (!IOUtil.isXMLFormat(dest)) {
            in=f.getInputStream(dest);
            version=in.readInt();
            if (version >= 135) {
                registryID = IOUtil.readString(in, true);
                dataSourceID = IOUtil.readString(in, true);
                dataSourceLoc = IOUtil.readString(in, true);
            }
            if (version>=132)
                using_pak=in.readBoolean();
            // Loading the old tree here only moves the input past it; the loaded tree is
            // discarded.
            if (!using_pak) {
                if (version>20)
                    (new LoadReport()).loadTree(in);
                else
                    old_rpt=true;
            }
            else
                (new LoadReport()).
                        loadDrillDownTreeByteArrays(in);
        }

        // if xml or old format, re-save the whole file
        if (IOUtil.isXMLFormat(dest) || old_rpt==true) {
            // The file is reloaded and saved with an empty sub-report list and the new root. For
            // XML the SaveXMLReport wrapper writes the XML form.
            LoadReport lr=new LoadReport();
            Report rpt=lr.loadReportFromFile(dest, true);
            SaveReport sr=new SaveReport(rpt);
            if (IOUtil.isXMLFormat(dest))
                sr = new SaveXMLReport(sr);
            sr.setSubReports(new Vector());
            sr.setDrillDownNode(root);
            sr.saveData(dos);
        }
        else {
            // keep the original version, the rest of the file is copied as is
            dos.writeInt(version);
            // The original version and ids are kept, so the copied remainder is still interpreted
            // under the version it was written with.
            if (version >= 135) {
                IOUtil.writeString(dos, registryID);
                IOUtil.writeString(dos, dataSourceID);
                IOUtil.writeString(dos, dataSourceLoc);
            }
            if (version>=132)
                dos.writeBoolean(using_pak);
            // SaveReport(null) is enough because the tree writers never touch report. The tree is
            // written in the same form, reference or PAK, that the file already used.
            if (!using_pak)
                (new SaveReport(null)).saveTree(dos, root);
            else
                (new SaveReport(null)).
                        saveDrillDownTreeByteArrays(dos, root);

            // Everything after the old tree is copied one byte at a time until the input ends with
            // EOFException. The stream is closed in the finally block.
            boolean eof=false;
            while (!eof) {
                try {
                    byte b=in.readByte();
                    dos.writeByte(b);
                }
                catch (EOFException e) {
                    eof=true;
                }
            }
        }
        } finally {
            f.close();
        }
    }
    // save drill down trees as byte array
    private void saveDrillDownTreeByteArrays(DataOutput out,
                                             DrillDownNode node) throws Exception {
        // A null node writes only a false flag; otherwise a true flag is followed by the recursive
        // node data.
        if (node==null) {
            out.writeBoolean(false);
            return;
        }
        // save the root info first
        out.writeBoolean(true);
        saveDrillDownNodeByteArray(out, node, true);
    }
    private void saveDrillDownNodeByteArray(DataOutput out, DrillDownNode node,
                                            boolean writeChildren) throws
        Exception {
        // A node's file bytes come from the .pak sibling when one exists, such as the one created
        // by saveToFile's pre-save. Otherwise they come from the node's own file. "dir/a.rpt"
        // looks for "dir/a.pak".
        IOUtil.writeString(out,node.getName());
        IOUtil.writeString(out,node.getFileName());

        // save byte array of drill down node (root doesn't have to be saved)
        ByteArrayOutputStream bos=new ByteArrayOutputStream(2048);
        ReadDataFile f=new ReadDataFile();
        String filename=LoadReport.generateFullName(node.getFileName());
        String pakfile=getPakFileName(filename);
        FileInfo info=new FileInfo(pakfile);
        boolean delpakfile=false;
        if (info.exists()) {
            filename=pakfile;
            delpakfile=true;
        }

        // The root node never embeds bytes. For other nodes a true flag is followed by the file's
        // length and bytes, which are also cached on the node. A read failure is answered with a
        // false flag.
        if (!node.isRoot()) {
            try {
                DataInputStream dis=f.getInputStream(filename);
                out.writeBoolean(true);
                int c=dis.read();
                while (c!=-1) {
                    bos.write(c);
                    c=dis.read();
                }
                dis.close();
                bos.close();
                byte[] b=bos.toByteArray();
                out.writeInt(b.length);
                out.write(b);
                node.setByteArray(b);
            }
            catch (Exception e) {
                out.writeBoolean(false);
            }
        }
        else
            out.writeBoolean(false);

        // delete the pak file
        if (delpakfile) {
            // The temporary .pak sibling is deleted once read, so the nested content now lives
            // only in this stream.
            DeleteFile deletefile=new DeleteFile(pakfile);
            deletefile.delete();
        }

        // Column mapping and children follow, in the same layout as saveTreeNode.
        int[] colmap=node.getColumnMapping();
        out.writeInt(colmap.length);
        for (int j=0; j<colmap.length; j++)
            out.writeInt(colmap[j]);
        if (writeChildren) {
            out.writeInt(node.getChildCount());
            for (int i=0; i<node.getChildCount(); i++)
                saveDrillDownNodeByteArray(out, node.getChildAt(i), true);
        }
    }
    private void saveSubReports(DataOutput out, Vector subReports) throws
            Exception {
        // A null list writes only a false flag; otherwise the count is followed by each sub-report
        // in reference or embedded form.
        if (subReports==null)
            out.writeBoolean(false);
        else {
            out.writeBoolean(true);
            out.writeInt(subReports.size());
            for (int i=0; i<subReports.size(); i++) {
                SubReportObject subReport=(SubReportObject)subReports.elementAt(i);
                subReport.write(out);
            }
        }
    }
    private void saveSubReportsByteArrays(DataOutput out, Vector subReports) throws
            Exception {
        if (subReports==null)
            out.writeBoolean(false);
        else {
            out.writeBoolean(true);
            out.writeInt(subReports.size());
            for (int i=0; i<subReports.size(); i++) {
                SubReportObject subReport=(SubReportObject)subReports.elementAt(i);
                subReport.writeByteArray(out);
            }
        }
    }
    private void writeDrillDownNodes(DataOutput out, DrillDownNode node) throws
            Exception {
        // A false flag for a null node; otherwise the child count and each child without
        // grandchildren.
        if (node==null)
            out.writeBoolean(false);
        else {
            out.writeBoolean(true);
            out.writeInt(node.getChildCount());
            for (int i=0; i<node.getChildCount(); i++) {
                if (!createPAK)
                    saveTreeNode(out, node.getChildAt(i), false);
                else
                    saveDrillDownNodeByteArray(out,
                                               node.getChildAt(i), false);
            }
        }
    }
    public String getFullFilename(String filename) {
        // After a save this returns the name that saveToFile used, whatever argument is passed in.
        if (fullFilename!=null)
            return fullFilename;
        // Mirrors the extension rules of saveToFile. "r" gives "r.xml" when createXML is set,
        // "r.pak" when createPAK is set, and "r.rpt" otherwise.
        if (createXML || filename.toLowerCase().endsWith(".xml")) {
            if (!filename.toUpperCase().endsWith(".XML"))
                return filename+".xml";
            else
                return filename;
        }
        if (createPAK || filename.toLowerCase().endsWith(".pak")) {
            if (!filename.toUpperCase().endsWith(".PAK"))
                return filename+".pak";
            else
                return filename;
        }
        if (!filename.toUpperCase().endsWith(".RPT"))
            filename=filename+".rpt";
        return filename;
    }
    public SubReportObject getSubReport (String fname) {
        // Returns the first sub-report whose file name matches exactly, including case, or null
        // when none matches or no list is set.
        if (subReports==null) return null;
        for (int i=0;i<subReports.size();i++) {
            SubReportObject sub2=(SubReportObject)(subReports.elementAt(i));
            if (sub2.getFileName().equals(fname)) return sub2;
        }
        return null;
    }
    private String getPakFileName(String filename) {
        // Swaps a trailing .rpt (any case) for .pak, otherwise appends it: "x.RPT" becomes "x.pak"
        // and "x" becomes "x.pak".
        if (filename.toUpperCase().endsWith(".RPT"))
            return filename.substring(0,filename.length()-4)+".pak";
        else
            return filename+".pak";
    }
}
