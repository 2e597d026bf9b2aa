/*
 * Reads a saved report and builds a Report object from it. XML files are handed to LoadXMLReport
 * and its results copied back; binary .rpt and .pak streams are parsed here by loadData. loadData
 * reads, in a fixed order, a versioned header, the drill-down tree, the subreports, the
 * data-source descriptor (loadDataHeader), formula parameters and the security map. It then
 * resolves query parameter values and fetches column data from the described source, falling back
 * to column data stored in the file when fetching fails. Finally it reads layout sections, tables
 * and report settings. Decoded source settings are kept in instance fields that later steps read,
 * and every read must follow the writer's field order exactly, since the input is sequential.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.paramquery.EnterParamDialog;
import sellerio.common.paramquery.QueryClassFileInfo;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryMultiValueInParam;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.swing.OverWriteDialog;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.IQueryInParam;
import sellerio.common.util.internal.Coder;
import sellerio.common.util.internal.CopyFile;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.EJBUtil;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.ReportElements.ColumnHeader;
import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.GuideLine;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ReportUtil;

public class LoadReport {

  /**
   * Connection and query description from the data header. It can be replaced by a QueryFileInfo,
   * when inline parameters or an external query file are present, or by a QueryClassFileInfo for
   * class sources.
   */
  DBInfoBasic dbInfo;
  protected String filename = null;
  /**
   * Format version, read as the first int of the stream. Almost every later read is gated on it,
   * so a wrong value shifts every field after it.
   */
  int version;
  Vector parameters;
  /**
   * Besides the codes listed beside this field, 0 means the column data is embedded in the file.
   * loadData also switches this field to 0 when it falls back to the stored backup data.
   */
  int sourceData;// 1 : DBQuery, 2 : File, 3 : source list, 4 : Text File, 5 : EJB, 6 : Class, 7 : XMLFile
  /**
   * Holds the source code that was in force before a fallback to backup data; it stays -1 when no
   * fallback happened.
   */
  int originalSourceData = -1;
  /**
   * Also set for codes 4 and 7; for 7 it takes the file name from the XML query info.
   */
  String sourceFile;// 2 : File or Text, 6 : Class
  XMLFileQueryInfo xmlFileQueryInfo;
  String jndiName;
  String homeName;
  String remoteName;
  String selectedMethodName;
  Object[] selectedMethodParamVal;
  Hashtable environment;
  
  /**
   * Map of key to level strings, read for version 130 and later. It is created only when at least
   * one entry is present.
   */
  Hashtable fontMapping = null;
  /**
   * Embedded column data for source code 0. After a fallback it also holds the backup data.
   */
  ColData[] originalColDataFromMemSource;
  /**
   * Column data stored next to an external source (version 43 and later, any source code except
   * 0). It is used when fetching from the source fails or when setBackupDataUsed(true) was called.
   */
  ColData[] backupColData;
  /**
   * Parallel to sourceType: element i is a DBInfoBasic, a file name string, an XMLFileQueryInfo or
   * an EJBInfo, depending on the code in sourceType[i].
   */
  Object[] sourceList;
  /**
   * Column definitions read by loadData. They are also returned by getColInfo when only column
   * info is wanted.
   */
  ColInfo[] colInfo;
  int[] sourceType;
  String queryFilename;
  QueryFileInfo queryFileInfo;
  /**
   * Index 0 replaces the query or file name of a single source; index i replaces the i-th entry of
   * a source list. loadDataHeader applies it while reading, so it must be set before the load
   * starts.
   */
  String [] modDataSourceArr; // not null, if modifyDataSource() has been called
  /**
   * When true, .pak files are unpacked to .rpt files on disk, and database fetches pass a 20-row
   * argument. The default prompt flag is the negation of this value.
   */
  boolean fromReportDesigner = false;
  /**
   * When true and no values were supplied, query parameter lookup may prompt, and the parameter
   * dialog at the end of loadData may open. Any fallback to backup data clears it.
   */
  boolean promptParamValue = false;
  /**
   * When true and no parameter sets are given, query parameters take their default values even
   * though a drill-down tree is present.
   */
  public boolean useDefaults = false;
  /**
   * Read for version 132 and later. When true, drill-down targets and subreports are stored as
   * embedded byte arrays instead of plain file references.
   */
  boolean isPacked = false;

  protected DrillDownNode drillDownNode = null;
  protected Vector subReports = null;
  protected Vector childDrillDownNodes = null;

  /**
   * Passed to the new Report and used to choose streaming retrieval. It is forced to false
   * whenever query parameters come from a QueryFileInfo.
   */
  private boolean optimizeMemory = false;
  /**
   * Set by the three-argument loadTemplate. When true, a template's formula columns and formula
   * lists are merged into the existing report instead of replacing them.
   */
  private boolean applyFormula = false;
  private boolean usingBackupData = false;
  /**
   * When true, loadData returns null right after the column info is read, and an XML load copies
   * the column info from its helper.
   */
  boolean retrieveColInfoOnly = false;
  /**
   * Name looked up in the security map read from the file. Its entry supplies query parameter
   * values for that level.
   */
  private String securityLevel = null;
  /**
   * Set when at least one query parameter got no value from the security map or from the caller's
   * parameter sets.
   */
  private boolean containUnmappedSecQryParam = false;
  /**
   * Query info used for default filling and prompting. When security mapping leaves parameters
   * open, it is rebuilt to hold only those parameters.
   */
  private QueryFileInfo tempDbInfo = null;
  private IQueryInParam [] securityParams = null;
  /**
   * Index-aligned with the query parameters. An entry stays true unless neither the security map
   * nor the caller supplied a value for that parameter.
   */
  private boolean [] isParamMapped = null;
  private boolean copyEmptySection = true;
  /**
   * Set during a designer load of a .pak file when the .rpt name is already taken. It makes
   * drill-down targets be renamed and subreport files be copied.
   */
  private boolean fileNameChanged = false;

  /**
   * The shorter constructors pass false for any flag they omit, so optimizeMemory is off unless it
   * is requested here.
   */
  public LoadReport(boolean fromReportDesigner, boolean optimizeMemory) {
    this.fromReportDesigner = fromReportDesigner;
    this.optimizeMemory = optimizeMemory;
  }

  public LoadReport() {}

  /**
   * Same as the two-argument form with optimizeMemory off.
   */
  public LoadReport(boolean fromReportDesigner) {
    this(fromReportDesigner, false);
  }


  /**
   * Enabling backup data also switches off the parameter prompt. Disabling it leaves the prompt
   * flag unchanged.
   */
  public void setBackupDataUsed(boolean usingBackupData) {
    this.usingBackupData = usingBackupData;
    if (usingBackupData) {
      promptParamValue = false;
    }
  }

  public void setSecurityLevel(String level) {
    securityLevel = level;
  }

  public void setCopyEmptySection(boolean flag) {
    this.copyEmptySection = flag;
  }

  public boolean isBackupDataUsed() {
    return usingBackupData;
  }

  /**
   * True only after a load matched securityLevel against a security map in the file and the
   * parameter check returned a result.
   */
  public boolean isSecurityQueryReport() {
    return securityLevel != null && securityParams != null;
  }

  public boolean containUnmappedSecQryParam() {
    return (securityLevel != null && securityParams != null && containUnmappedSecQryParam);
  }

  /**
   * Null until a load with a matching security level has run. A false entry marks a parameter that
   * is still without a value.
   */
  public boolean [] getSecurityQueryParamMap() {
    return isParamMapped;
  }

  /**
   * Passing null parameter sets means no values are supplied, so the default or prompting paths in
   * loadData decide the parameter values.
   */
  public Report loadReportFromFile(String filename) throws Exception {
    return loadReportFromFile(filename, null);
  }

  /** returns the ColInfo objects of a report */
  public static ColInfo[] getColInfo(String fileIn) throws Exception {
    // with retrieveColInfoOnly set, loading stops once the column info has been read
    
    LoadReport toLoad = null;
    // A null name gives null without loading anything. Otherwise a fresh loader reads the file and
    // its colInfo field is returned.
    if (fileIn == null) {
      return null;
    } else {
      toLoad = new LoadReport();
    }
    toLoad.retrieveColInfoOnly = true;
    toLoad.loadReportFromFile(fileIn);
    return toLoad.colInfo;
  }

  /**
   * The useDefaults flag set here stays on this instance and affects later loads as well.
   */
  public Report loadReportFromFile(String filename, boolean useDefaults) throws Exception {
    this.useDefaults = useDefaults;
    return loadReportFromFile(filename, null);
  }

  public Report loadReportFromFile(String filename, Vector inParamSets) throws Exception{
    return loadReportFromFile(filename, inParamSets, false);
  }

  /**
   * Outside the designer, missing parameter values are prompted for by default; inside the
   * designer they are not.
   */
  public Report loadReportFromFile(String filename, Vector inParamSets, boolean verifyParams) throws Exception{
    return loadReportFromFile(filename, inParamSets, verifyParams, !fromReportDesigner);
  }

  public Report loadReportFromFile(String fileIn, Vector inParamSets, boolean verifyParams, boolean promptIfParamValsNotProvided) throws Exception{
    return loadReportFromFile(fileIn, inParamSets, null, verifyParams, promptIfParamValsNotProvided);
  }

  /**
   * Main file entry point. It resolves the name, picks the XML or binary path, and always closes
   * the reader in the finally block, even when loading throws.
   */
  public Report loadReportFromFile(String fileIn, Vector inParamSets, Vector paramValueSets, boolean verifyParams, boolean promptIfParamValsNotProvided) throws Exception{
    ReadDataFile readFile = new ReadDataFile();
    Report report = null;
    promptParamValue = promptIfParamValsNotProvided;
    // A name without a known extension is resolved to an existing .xml, .pak or .rpt file, .rpt
    // being the default.
    filename = generateFullName(fileIn);
    try {

      // The XML loader gets this loader's settings and hands back its drill-down state, subreports
      // and resolved file name, so the getters here work after either format.
      if (IOUtil.isXMLFormat(filename)) {
        LoadXMLReport xmlToLoad = new LoadXMLReport(fromReportDesigner);
        xmlToLoad.setCopyEmptySection(copyEmptySection);
        xmlToLoad.setBackupDataUsed(usingBackupData);
        xmlToLoad.useDefaults = useDefaults;
        xmlToLoad.retrieveColInfoOnly = retrieveColInfoOnly;
        xmlToLoad.setSecurityLevel(securityLevel);
        report = xmlToLoad.loadReportFromFile(filename, inParamSets, paramValueSets, verifyParams, promptParamValue);
          // only the column info is wanted
          if (retrieveColInfoOnly) {
            colInfo = xmlToLoad.helper.colInfo;
            return null;
          }        
        subReports = xmlToLoad.getSubReports();
        drillDownNode = xmlToLoad.getDrillDownNode();
        childDrillDownNodes = xmlToLoad.getChildNodes();
        filename = xmlToLoad.getFullFilename();
        return report;

      } else {
         // A .pak file holds the report together with its drill-down and subreport reports as
         // embedded byte arrays.
         if (filename.endsWith(".pak")) {
           DataInputStream input = null;
           String pakFileNewName = null;
           String newRptName = null;
           // the report is first read from the original pak file
           String oldFileName = new String(filename);
           // In the designer the report is moved to a .rpt name; for example "sales.pak" becomes
           // "sales.rpt". If that name is taken, the next available name is used and
           // fileNameChanged is set, which later also renames drill-down files written from the
           // pack.
           if (fromReportDesigner) {
             newRptName = new StringBuffer().append(filename.substring(0, filename.length()-4)).append(".rpt").toString();
             pakFileNewName = OverWriteDialog.getNextAvailableFileName(newRptName);
             if (!pakFileNewName.equals(newRptName)) {
               fileNameChanged = true;
               filename = pakFileNewName;
             } else {
               filename = newRptName;
             }
           }
           // The original .pak path is read, because filename may already point at a .rpt file
           // that does not exist yet.
           input = readFile.getInputStream(oldFileName);
           report = loadReport(input, inParamSets, paramValueSets, verifyParams);
           
           if (fromReportDesigner) {
             // the designer saves the unpacked report under the .rpt name and reloads it
             if (fileNameChanged) {
               // subreports are copied to files named after the new report name
               copySubReports_Helper(pakFileNewName.substring(0, pakFileNewName.length()-4), report, subReports);
             }
             // The loaded report, with its drill-down tree and subreports, is written unpacked
             // under the .rpt name.
             SaveReport saver = new SaveReport(report);
             saver.setDrillDownNode(drillDownNode);
             saver.setSubReports(subReports);
             saver.generatePAKFile(false);
             saver.saveToFile(filename);

             // next, reload everything.
             input = readFile.getInputStream(filename);
             report = loadReport(input, inParamSets, paramValueSets, verifyParams);
           }
         } else {
           DataInputStream input = readFile.getInputStream(filename);
           report = loadReport(input, inParamSets, paramValueSets, verifyParams);
           
           // isPacked was set by loadData while reading this file. A packed .rpt opened in the
           // designer is rewritten unpacked in place.
           if (isPacked && fromReportDesigner) {
             // a packed report opened in the designer is saved again
             SaveReport saver = new SaveReport(report);
             saver.setDrillDownNode(drillDownNode);
             saver.setSubReports(subReports);
             saver.generatePAKFile(false);
             saver.saveToFile(filename);
           }
         }
      }
      
      return report;
    } finally {
      // The ReadDataFile is closed on every path, including the XML path where it never opened a
      // stream.
      readFile.close();
    }

  }

  /** loads a report from byte array. */
  public Report loadReportFromByteArray(byte[] byteArray) throws Exception {
    // No parameter sets or values are passed and verification is off. Prompting depends on
    // promptParamValue, which is false on a fresh loader.
    ByteArrayInputStream byteIn = new ByteArrayInputStream(byteArray);
    return loadReport(new DataInputStream(byteIn), null, null, false);
  }

  public Report loadTemplateFromFile(String prefix, Report report) throws Exception {
    return loadTemplateFromFile(prefix, false, report);
  }

  /**
   * Merges a template file into an existing report instead of building a new one. For XML files
   * the flag goes to the XML loader; for binary files it sets applyFormula through loadTemplate.
   */
  public Report loadTemplateFromFile(String fileIn, boolean flag, Report report) throws Exception{
    ReadDataFile readFile = new ReadDataFile();
    Report rpt = null;
    String fullName = generateFullName(fileIn);

      if (IOUtil.isXMLFormat(fullName)) {
        LoadXMLReport xmlToLoad = new LoadXMLReport();
        xmlToLoad.setCopyEmptySection(copyEmptySection);
        rpt = xmlToLoad.loadTemplateFromFile(fullName, flag, report);
      } else {
        rpt = loadTemplate(report, readFile.getInputStream(fullName, true), flag);
        readFile.close();
      }
      readFile.close();
      return rpt;
  }

  /**
   * Reads only the header and data-source description, with no column data and no layout. For XML
   * the whole report is loaded in server mode and its source fields are copied into this loader.
   */
  public void loadDataHeaderOnly(String filename) throws Exception {
    ReadDataFile readFile = new ReadDataFile();
    DataInput input = null;

    filename = generateFullName(filename);
    
    if (IOUtil.isXMLFormat(filename)) {
      LoadXMLReport xmlToLoad = new LoadXMLReport(fromReportDesigner);
      xmlToLoad.setCopyEmptySection(copyEmptySection);
      xmlToLoad.setInServer(true);
      xmlToLoad.loadReportFromFile(filename);
      subReports = xmlToLoad.getSubReports();
      drillDownNode = xmlToLoad.getDrillDownNode();
      dbInfo = xmlToLoad.getDBInfo();
      version = xmlToLoad.version; 
      parameters = xmlToLoad.parameters;
      sourceData = xmlToLoad.getSourceDataType();
      sourceFile = xmlToLoad.sourceFile;
      xmlFileQueryInfo = xmlToLoad.xmlFileQueryInfo;
      jndiName = xmlToLoad.jndiName;
      homeName = xmlToLoad.homeName; 
      remoteName = xmlToLoad.remoteName; 
      selectedMethodName = xmlToLoad.selectedMethodName; 
      selectedMethodParamVal = xmlToLoad.selectedMethodParamVal; 
      environment = xmlToLoad.environment;
      
      fontMapping = xmlToLoad.fontMapping;
      originalColDataFromMemSource = xmlToLoad.originalColDataFromMemSource; 
      sourceList = xmlToLoad.sourceList; 
      sourceType = xmlToLoad.sourceType;
      queryFilename = xmlToLoad.queryFilename;
      queryFileInfo = xmlToLoad.queryFileInfo;
      modDataSourceArr = xmlToLoad.modDataSourceArr;
      readFile.close();
      return;
    }


    input = readFile.getInputStream(filename);
    // The reads below follow the same order as the start of loadData, so the stream lines up with
    // loadDataHeader afterwards.
    version = input.readInt();

    // registry ID, data source ID and data source location are skipped
    if (version >= 135) {
      // The three identifier strings are read only to move past them.
      IOUtil.readString(input, true);
      IOUtil.readString(input, true);
      IOUtil.readString(input, true);
    }

    // Files before version 132 are never packed, so isPacked keeps its current value.
    if (version >= 132)
      isPacked = input.readBoolean();

    if (!isPacked) {
      // Versions 20 and below have no drill-down section, so a bare ROOT node stands in for it.
      if (version > 20)
        loadTree(input);
      else
        drillDownNode = new DrillDownNode("ROOT");
    } else {
      loadDrillDownTreeByteArrays(input);
    }

    if (!isPacked) {
      // Versions 21 and below have no subreport section and get an empty list.
      if (version > 21)
        loadSubReports(input);
      else
        subReports = new Vector();
    } else {
      loadSubReportsByteArrays(input);
    }

    loadDataHeader(input);
    readFile.close();
  }

  /**
   * Stream form of loadDataHeaderOnly. The caller owns the input and must close it.
   */
  public void loadDataHeaderOnly(DataInput input) throws Exception {
    version = input.readInt();

    // registry ID, data source ID and data source location are skipped
    if (version >= 135) {
      IOUtil.readString(input, true);
      IOUtil.readString(input, true);
      IOUtil.readString(input, true);
    }

    if (version >= 132)
      isPacked = input.readBoolean();

    if (!isPacked) {
      if (version > 20)
        loadTree(input);
      else
        drillDownNode = new DrillDownNode("ROOT");
    } else {
      loadDrillDownTreeByteArrays(input);
    }

    if (!isPacked) {
      if (version > 21)
        loadSubReports(input);
      else
        subReports = new Vector();
    } else {
      loadSubReportsByteArrays(input);
    }

    loadDataHeader(input);
  }

  /**
   * Passing the report's own column data and setting isTemplate skips every data-source fetch, and
   * the sections read are copied into the existing report.
   */
  public Report loadTemplate(Report report, DataInputStream input) throws Exception {
    return loadData(input, report.colData, report, true, null, null, false);
  }

  /**
   * The flag is stored in applyFormula and stays set on this loader for later calls.
   */
  public Report loadTemplate(Report report, DataInputStream input, boolean flag) throws Exception {
    applyFormula = flag;
    return loadData(input, report.colData, report, true, null, null, false);
  }

  public Report loadReport(DataInputStream input, Vector inParamSets) throws Exception {
    return loadReport(input, inParamSets, false);
  }

  public Report loadReport(DataInputStream input, Vector inParamSets, boolean verifyParams) throws Exception {
    return loadReport(input, inParamSets, null, verifyParams);
  }

  /**
   * A null origColData and report make loadData fetch data and build a new Report.
   */
  public Report loadReport(DataInputStream input, Vector inParamSets, Vector paramValueSets, boolean verifyParams) throws Exception {
    return loadData(input, null, null, false, inParamSets, paramValueSets, verifyParams);
  }

  /**
   * The array is kept as given and is applied only by a later loadDataHeader.
   */
  public void modifyDataSource(Boolean modify, boolean [] isTableUsed, boolean [] isMultiLine, Object [] query, String [] modQuery) {
    modDataSourceArr = modQuery;
  }

  /**
   * Reads the source code and the source descriptor that follows it. It also clears and may refill
   * backupColData, so each load starts without stale backup data.
   */
  void loadDataHeader(DataInput input) throws IOException {
    sourceData = input.readInt();
    backupColData = null;
    // Backup data is stored only when the source is external, because code 0 already carries its
    // data inline.
    if (version >= 43 && sourceData != 0){
      backupColData = createColData(input, version);
    }
    // Database source: a DBInfoBasic, then a flag. When the flag is true, an external query file
    // name follows; otherwise, from version 20 on, a count of inline in-parameters follows.
    if (sourceData == 1) {
      dbInfo = DBInfoBasic.read(input, version);
      if (modDataSourceArr != null) {
        dbInfo.setQuery(modDataSourceArr[0]);
      }
      if (input.readBoolean()) {
        queryFilename = Coder.decode(IOUtil.readString(input, true));
      } else if (version > 19){
        int numInParams = input.readInt();
        QueryInParam [] inParams = new QueryInParam[numInParams];
        if (numInParams > 0) {
          for (int i=0; i<numInParams; i++)
            inParams[i] = QueryInParam.read(input, 0);

          // Inline parameters wrap the plain info in a QueryFileInfo with an empty product name
          // and version 0. With a count of 0, dbInfo stays a plain DBInfoBasic.
          dbInfo = new QueryFileInfo("", 0, dbInfo, new QueryInParamSet(inParams));
        }
        queryFileInfo = null;
        queryFilename = null;
      }

      // The external query file replaces dbInfo. A non-null queryFileInfo later makes loadData
      // take the query-file parameter path and fetch data even for templates.
      if(queryFilename!=null && !queryFilename.equals("")) {
        queryFileInfo = QueryFileInfo.readFile(queryFilename);
        dbInfo = queryFileInfo;
      }
      
    } else if (sourceData == 2 || sourceData == 6 || sourceData == 4) {
      // File, text and class sources store one encoded name. From version 106 a trailing flag
      // marks a class source with query parameters, wrapped as QueryClassFileInfo.
      sourceFile = Coder.decode(IOUtil.readString(input, true));
      if (modDataSourceArr != null) {
        sourceFile = modDataSourceArr[0];
      }
      
      dbInfo = null;
      if ((version >= 106) && input.readBoolean()) {
        dbInfo = new QueryClassFileInfo(sourceFile);
      }
      
    } else if (sourceData == 7) {
      // XML file source: the query info is read whole, and its file name is mirrored into
      // sourceFile.
      xmlFileQueryInfo = XMLFileQueryInfo.read(input);
      sourceFile = xmlFileQueryInfo.getFileName();
    } else if (sourceData == 5){
      int bakVer = input.readInt();
      jndiName = Coder.decode(IOUtil.readString(input, true));
      homeName = Coder.decode(IOUtil.readString(input, true));
      remoteName = Coder.decode(IOUtil.readString(input, true));
      selectedMethodName = Coder.decode(IOUtil.readString(input, true));
      int numberOfParams = input.readInt();
      String valueStr = "";
      selectedMethodParamVal = new Object[numberOfParams];
      String className = "";

      for (int i=0; i<numberOfParams; i++) {
        className = Coder.decode(IOUtil.readString(input, true));
        valueStr = Coder.decode(IOUtil.readString(input, true));
        selectedMethodParamVal[i] = EJBUtil.getRuntimeInputValue(className, valueStr);
      }
      
      if (bakVer >= 2) {
        int numOfEnv = 0;
        numOfEnv = input.readInt();
        if(numOfEnv>0) {
          // An existing environment table is reused, so entries from an earlier load on the same
          // instance stay in it.
          if (environment == null) {
            environment = new Hashtable();
          }
          for (int i = 0; i < numOfEnv; i++) {
            String aKey = Coder.decode(IOUtil.readString(input, true));
            String aValue = Coder.decode(IOUtil.readString(input, true));
            environment.put(aKey, aValue);
          }     
        }
     }
    }else if (sourceData == 3) {
      // Source list: each item is a type code followed by the same descriptor layout as a single
      // source. EJB items are collected into an EJBInfo instead of being set on the fields.
      int numberOfItems = input.readInt();
      sourceList = new Object[numberOfItems];
      sourceType = new int[numberOfItems];
      int tempVal = -1;
      for (int i=0;i<numberOfItems;i++) {
        tempVal = input.readInt();
        sourceType[i]=tempVal;

        if (tempVal == 1) {
          sourceList[i] = DBInfoBasic.read(input, version);
          // The cast assumes modDataSourceArr has at least as many entries as there are list
          // items.
          if (modDataSourceArr != null) {
            ((DBInfoBasic)sourceList[i]).setQuery(modDataSourceArr[i]);
          }
        } else if (tempVal == 2 || tempVal == 6 || tempVal == 4) {
          sourceList[i] = Coder.decode(IOUtil.readString(input, true));
          if (modDataSourceArr != null) {
            sourceList[i] = modDataSourceArr[i];
          }
        } else if (tempVal == 7) {
          XMLFileQueryInfo xmlInfo = XMLFileQueryInfo.read(input);
          sourceList[i] = xmlInfo;
        } else if (tempVal == 5){
          int bakVer = input.readInt();
          String jndiName = Coder.decode(IOUtil.readString(input, true));
          String homeName = Coder.decode(IOUtil.readString(input, true));
          String remoteName = Coder.decode(IOUtil.readString(input, true));
          String selectedMethodName = Coder.decode(IOUtil.readString(input, true));
          int numberOfParams = input.readInt();
          String valueStr = "";
          Object[] selectedMethodParamVal = new Object[numberOfParams];
          String className = "";

          for (int j=0; j<numberOfParams; j++) {
            className = Coder.decode(IOUtil.readString(input, true));
            valueStr = Coder.decode(IOUtil.readString(input, true));
            selectedMethodParamVal[j] = EJBUtil.getRuntimeInputValue(className, valueStr);
          }

           Hashtable environment = null;
          if (bakVer >= 2) {
            int numOfEnv = 0;
            numOfEnv = input.readInt();
            if(numOfEnv>0) {
              environment = new Hashtable();
              for (int k = 0; k < numOfEnv; k++) {
                String aKey = Coder.decode(IOUtil.readString(input, true));
                String aValue = Coder.decode(IOUtil.readString(input, true));
                environment.put(aKey, aValue);
              }     
            }
          }

          EJBInfo ejbInfo = new EJBInfo(jndiName, homeName, remoteName, selectedMethodName, selectedMethodParamVal, environment);
          sourceList[i] = ejbInfo;
        }
        // Files of version 18 and below carry a boolean and a boolean array per item, read only to
        // move past them.
        if (version <= 18) {
          input.readBoolean();
          if (version >= 9)
            IOUtil.readBooleans(input);
        }
      }
    } else if (sourceData == 0) { // data kept in the report itself
      // A false flag means no embedded data, which makes loadData raise the no-data error unless
      // backup data exists.
      boolean hasData = input.readBoolean();
      if (hasData)
        originalColDataFromMemSource = createColData(input, version);
    }

    // The same trailing fields for old versions, read once after any source type.
    if (version <= 18){
      input.readBoolean();
      if (version >= 9){
        IOUtil.readBooleans(input);
      }
    }
  }

  /**
   * Returns the registry ID, data source ID and data source location. For XML the whole report is
   * loaded to get them.
   */
  public static String [] loadDataSourceID(String file) throws Exception {
    DataInput input = null;
    String [] id = null;

    if (IOUtil.isXMLFormat(file)) {
      LoadXMLReport xmlReader = new LoadXMLReport();
      Report rpt = xmlReader.loadReportFromFile(file);
      id = new String[3];
      id[0] = rpt.registryID;
      id[1] = rpt.dataSourceID;
      id[2] = rpt.dataSourceLoc;
    } else {
      ReadDataFile readFile = new ReadDataFile();
      input = readFile.getInputStream(file);
      id = loadDataSourceID(input);
      readFile.close();
    }

    return id;
  }

  /**
   * Returns null for files older than version 135, which do not store these identifiers.
   */
  public static String [] loadDataSourceID(DataInput input) throws Exception {
    String [] id = null;

    int version = input.readInt();
    if (version >= 135) {
      id = new String[3];
      id[0] = IOUtil.readString(input, true); // registry ID
      id[1] = IOUtil.readString(input, true); // data source ID
      id[2] = IOUtil.readString(input, true); // data source location
    }

    return id;
  }

  /**
   * Core reader for reports and templates. With report null it fetches data and builds a new
   * Report; with isTemplate and an existing report it copies the template's sections, tables and
   * formulas into that report. The reads follow the writer's order exactly.
   */
  Report loadData(DataInput input, ColData[] origColData, Report report, boolean isTemplate, Vector inParamSets, Vector paramValueSets, boolean verifyParams) throws Exception {
    boolean dataSorted = false;
    Object [] colValue = null;
    
    String registryID = null;
    String dataSourceID = null;
    String dataSourceLocationID = null;
    
    version = input.readInt();
    // Files newer than version 148 are rejected before anything else is read.
    if (version > 148)
      throw new Exception("The template is created in a newer version than current Report Designer");

    // The identifiers are kept in locals and are copied only onto a newly built report.
    if (version >= 135) {
      registryID = IOUtil.readString(input, true);
      dataSourceID = IOUtil.readString(input, true);
      dataSourceLocationID = IOUtil.readString(input, true);
    }
    
    // Pre-132 files leave isPacked as it was, which is false for a new loader.
    if (version >= 132)
      isPacked = input.readBoolean();
      
    if (!isPacked) {
      // The tree, the subreports and the data header are read in the same order as in
      // loadDataHeaderOnly.
      if (version > 20) {
        loadTree(input);
      } else
        drillDownNode = new DrillDownNode("ROOT");
    } else {
      loadDrillDownTreeByteArrays(input);
    }
    
    if (!isPacked) {
      if (version > 21)
        loadSubReports(input);
      else
        subReports = new Vector();
    } else {
      loadSubReportsByteArrays(input);
    }
    
    loadDataHeader(input);

    Vector tempParameters = new Vector();
    Vector formulaList = new Vector();
    Vector scriptList = new Vector();
    
    // Formula parameters exist from version 75 on. They must be read before the formulas, which
    // refer to them.
    if (version >= 75) {
      int numFormulaParams = input.readInt();
      Parameter para = null;
      for (int i=0;i<numFormulaParams;i++) {
        para = new Parameter();
        para.read(input, version);
        tempParameters.addElement(para);
      }
    }
    // Only the first element of paramValueSets is used: an Object array applied by index to the
    // formula parameters. It must not have more entries than there are formula parameters.
    if(paramValueSets != null){
      Object[] vals = (Object[])paramValueSets.elementAt(0);
      for(int i = 0; vals!=null && i < vals.length; i++){
        Parameter para = (Parameter)tempParameters.elementAt(i);
        para.setValue(vals[i]);
      }
    }
    
    // From version 136 the file maps each security level name to an array of query parameters.
    // Levels whose array is empty are not stored, so looking them up gives null.
    Hashtable secMap = null;
    if (version >= 136) {
      int numOfMap = input.readInt();
      if (numOfMap > 0) {
        secMap = new Hashtable();
        for (int i=0; i<numOfMap; i++) {
          String key = IOUtil.readStr(input);
          int mapSize = input.readInt();
          if (mapSize > 0) {
            QueryInParam [] values = new QueryInParam[mapSize];
            for (int j=0; j<values.length; j++)
              values[j] = QueryInParam.read(input, 0);
            secMap.put(key, values);
          }
        }
      }
    }

    // tmpVec becomes the parameter-set vector passed to the data retrieval calls. It is worked out
    // only for a full report load with no column data supplied.
    Vector tmpVec = null;
    if (!isTemplate && origColData == null){
      try{
        // External query file path. Any multi-value parameter makes containMultiQuery true. When
        // formula parameters exist, the prompt flag passed on is false, so prompting is left to
        // the dialog at the end of this method, which runs only in that case.
        if (queryFileInfo != null) {
          optimizeMemory = false;
          boolean containMultiQuery = false;
          QueryInParam [] params = queryFileInfo.getInSet().getParameter();
          for (int i=0; i<params.length; i++) {
            if (params[i] instanceof QueryMultiValueInParam)
              containMultiQuery = true;
          }
          
          if (tempParameters.size() == 0){
            tmpVec = QueryFileInfo.getParameter(queryFileInfo, true, verifyParams, promptParamValue, usingBackupData, containMultiQuery);
          }else{
            tmpVec = QueryFileInfo.getParameter(queryFileInfo, true, verifyParams, false, usingBackupData, containMultiQuery);
          }
        } else if (dbInfo instanceof QueryFileInfo) {
          optimizeMemory = false;
          tempDbInfo = (QueryFileInfo)dbInfo;

          // isParamMapped starts all true. Entries are set false only for parameters that neither
          // the security map nor the caller fills.
          if (securityLevel != null && secMap != null) {
            QueryInParam [] params = ((QueryFileInfo)dbInfo).getInSet().getParameter();
            isParamMapped = new boolean[params.length];
            for (int i=0; i<isParamMapped.length; i++)
              isParamMapped[i] = true;

            securityParams = QueryParser.verifyParameters(params, (IQueryInParam [])secMap.get(securityLevel));
            Vector vec = new Vector();
            if (securityParams != null) {
              for (int i=0; i<params.length; i++) {
                boolean containMultiQuery = false;
                Object obj = null;
                // Security values are taken by index, which assumes verifyParameters returns an
                // array aligned with params and of the same kinds.
                if (params[i] instanceof QueryMultiValueInParam) {
                  containMultiQuery = true;
                  QueryMultiValueInParam mparam = (QueryMultiValueInParam)securityParams[i];
                  obj = mparam.getValues();
                  ((QueryMultiValueInParam)params[i]).setValues((Vector)obj);
                } else {
                  obj = securityParams[i].getValue();
                  params[i].setValue(obj);
                }

                // A parameter with no security value takes the caller's value at the same index,
                // from either a QueryInParamSet or a plain Object array. Without caller values it
                // is recorded as unmapped.
                if (obj == null) {
                  if (inParamSets != null && inParamSets.size() >= 1) {
                    if (inParamSets.elementAt(0) instanceof QueryInParamSet) {
                      QueryInParam [] params1 = ((QueryInParamSet)inParamSets.elementAt(0)).getParameter();
                      if (containMultiQuery) {
                        QueryMultiValueInParam mparam = (QueryMultiValueInParam)params[i];
                        QueryMultiValueInParam mparam1 = (QueryMultiValueInParam)params1[i];
                        mparam.setValues(mparam1.getValues());
                      } else {
                        params[i].setValue(params1[i].getValue());
                      }
                    } else {
                      Object [] objs = (Object[])inParamSets.elementAt(0); 
                      if (containMultiQuery){
                        ((QueryMultiValueInParam)params[i]).setValues((Vector)objs[i]);
                      } else {
                        params[i].setValue(objs[i]);
                      }
                    }
                  } else {
                    vec.addElement(params[i]);
                    isParamMapped[i] = false;
                  }
                }
              }

              // With every parameter filled, the query's own in-set is used. Otherwise tempDbInfo
              // is rebuilt with only the unmapped ones; for example, 3 parameters with 1 unmapped
              // give a QueryFileInfo holding 1 parameter, so later filling touches only that one.
              if (vec.size() == 0) {
                tmpVec = new Vector();
                tmpVec.addElement(((QueryFileInfo)dbInfo).getInSet());
              } else {
                containUnmappedSecQryParam = true;
                params = new QueryInParam[vec.size()];
                for (int i=0; i<params.length; i++)
                  params[i] = (QueryInParam)vec.elementAt(i);

                tempDbInfo = new QueryFileInfo(tempDbInfo.getProductName(), tempDbInfo.getVersion(),
                             new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(),
                             dbInfo.getUserID(), dbInfo.getPassword(), dbInfo.getQuery()),
                             new QueryInParamSet(params));
              }
            }
          }
          
          //the inParamSet is provided
          if (inParamSets != null && inParamSets.size() >= 1) {
            //only when tmpVec is not set yet
            if (tmpVec == null) {
              //the inParamSet is not a QueryInParamSet
              if (!(inParamSets.elementAt(0) instanceof QueryInParamSet)) {
                //get the object array from inParamSet
                Object [] objs = (Object[])inParamSets.elementAt(0);
                //get the query parameter from the queryfileinfo
                QueryInParam [] params = ((QueryFileInfo)dbInfo).getInSet().getParameter();
                // Object-array values are matched by index; a Vector value goes to a multi-value
                // parameter, anything else goes through setValue. objs needs at least as many
                // entries as there are parameters.
                for (int i=0; i<params.length; i++) {
                  if (objs[i] instanceof Vector && params[i] instanceof QueryMultiValueInParam)
                    ((QueryMultiValueInParam)params[i]).setValues((Vector)objs[i]);
                  else
                    params[i].setValue(objs[i]);
                }
                tmpVec = new Vector();
                tmpVec.addElement(((QueryFileInfo)dbInfo).getInSet());
              } else { //the inParamSet is a QueryInParamSet, so we set queryfileinfo's queryInParamSet with it
                if (inParamSets.size() > 0) {
                  ((QueryFileInfo)dbInfo).setInSet((QueryInParamSet)inParamSets.elementAt(0));
                }
                tmpVec = inParamSets;
              }
            }
          } else {  //if the inParamSet is not provided
            //without a drill-down tree, or with useDefaults set,
            //the default values of the query parameters are used
            if (tmpVec == null && (drillDownNode == null || useDefaults)) {
              // Default filling runs when no drill-down tree exists or useDefaults is set. Any
              // exception here is ignored, which leaves tmpVec null so that the block below fills
              // the values instead.
              try {
                QueryInParam [] params = tempDbInfo.getInSet().getParameter();
                for (int i=0; i<params.length; i++) {
                  params[i].setValue(params[i].getDefaultValue());
                }
                tmpVec = new Vector();
                tmpVec.addElement(((QueryFileInfo)dbInfo).getInSet());
              } catch (Exception e) {
              }
            }
            // Reached when default filling was skipped or failed. getParameter works on
            // tempDbInfo, which may hold only the parameters left open by the security step.
            if (tmpVec == null) {
              boolean containMultiQuery = false;
              QueryInParam [] params = tempDbInfo.getInSet().getParameter();
              for (int i=0; i<params.length; i++) {
                if (params[i] instanceof QueryMultiValueInParam)
                  containMultiQuery = true;
              }
              if (tempParameters.size() == 0){
                tmpVec = QueryFileInfo.getParameter(tempDbInfo, true, verifyParams, promptParamValue, usingBackupData, containMultiQuery);
              }else{
                tmpVec = QueryFileInfo.getParameter(tempDbInfo, true, verifyParams, false, usingBackupData, containMultiQuery);
              }

              tmpVec = new Vector();
              tmpVec.addElement(((QueryFileInfo)dbInfo).getInSet());
            }
          }
        }
      }catch(Exception e){
        // fall back to the backup data, if there is any
        if (backupColData == null) {
          // With no backup data, any failure while resolving parameters ends the load with an
          // IOException that carries the cause's message.
          String msg = "Failed to get data from data source:\n" + e.getMessage();
          throw new IOException(msg);
        }

        // Fallback: the backup data becomes embedded data with source code 0, the old code is kept
        // in originalSourceData, and prompting is turned off.
        origColData = backupColData;
        originalColDataFromMemSource = origColData;
        originalSourceData = sourceData;
        sourceData = 0;
        promptParamValue = false;
      }
    }
    
    
    // Wraps each query parameter as a Parameter and copies the current values by index. Formulas
    // and scripts read below resolve query-parameter references against this list.
    Vector tmpVec1 = null;
    if (dbInfo != null && dbInfo instanceof IQueryFileInfo) {
        sellerio.reportdesigner.util.IQueryInParam[] originalParams = ReportUtil.getInParam(dbInfo);
        tmpVec1 = new Vector();
        for (int i=0; i<originalParams.length; i++) {
            tmpVec1.addElement(new Parameter(originalParams[i]));
        }
        QueryInParam[] values = ((QueryFileInfo)dbInfo).getInSet().getParameter();
        if (values != null) {
            for (int i=0; i<values.length; i++) {
                Parameter inValue = ((Parameter)tmpVec1.elementAt(i));
                inValue.setValue(values[i].getValue());
            }
        }
    }

    // Formulas exist from version 70 on. Each one is read with the formulas already loaded, the
    // query parameters and the formula parameters, so a formula can refer only to earlier ones.
    if (version >= 70) {
      int numFormulaParams = input.readInt();
      Formula para = null;
      for (int i=0;i<numFormulaParams;i++) {
        para = new Formula();
        
        para.read(input, version, formulaList, tmpVec1, tempParameters);
        formulaList.addElement(para);
      }
    }

    // Scripts are read after all formulas, so they may refer to any formula.
    if (version >= 70) {
      int numScriptParams = input.readInt();
      Script para = null;
      for (int i=0;i<numScriptParams;i++) {
        para = new Script();
        para.read(input, version, formulaList, tmpVec1, tempParameters);
        scriptList.addElement(para);
      }
    }

    // load column info
    int tempInt = input.readInt();
    // Each column is linked to the first formula whose name equals the column's formula name.
    colInfo = new ColInfo[tempInt];
    for (int i = 0; i < colInfo.length; i++) {
      colInfo[i] = ColInfo.read(input, version);

      if (version >= 70) {
        
        for (int j=0; j<formulaList.size(); j++) {
          Formula aFormula = (Formula)formulaList.elementAt(j);
          if (colInfo[i].getFormulaName()!=null && colInfo[i].getFormulaName().equals(aFormula.getName())) {
            colInfo[i].setFormulaObj(aFormula);
            break;
          }
        }

        // A formula name with no matching formula is parsed as formula text into a new formula
        // named after the list size; with 2 formulas loaded it becomes "formula3". A lexer error
        // prints a warning, other parse errors are ignored, and the column is then left without a
        // formula object.
        if (colInfo[i].getFormulaObj() == null && colInfo[i].getFormulaName() != null) {
          String formString = colInfo[i].getFormulaName();
          Formula form = new Formula("formula" + (formulaList.size()+1), formString);
          ByteArrayInputStream stream = new ByteArrayInputStream(formString.getBytes());
          NewFormulaParser parser = new NewFormulaParser(stream);
          try {
              form.setFormula(parser.parse(formulaList, null, null, null));
              colInfo[i].setFormulaObj(form);
              formulaList.addElement(form);
          } catch (TokenMgrError e1) {
              System.out.println("Warning: syntax Error:");
              System.out.println(formString);
          } catch (Exception e){
          }
        }
      } else {
        // older files keep the formula text in the column info; a formula object is created for it
        if (colInfo[i].getFormula() != null) {
          // Before version 70 the formula text lives in the column info and is parsed in the same
          // way, with the same naming and error handling.
          Formula form = new Formula("formula" + (formulaList.size()+1), colInfo[i].getFormula());

          ByteArrayInputStream stream = new ByteArrayInputStream(colInfo[i].getFormula().getBytes());
          NewFormulaParser parser = new NewFormulaParser(stream);
          try {
              form.setFormula(parser.parse(formulaList, null, null, null));
              colInfo[i].setFormulaObj(form);
              formulaList.addElement(form);
          } catch (TokenMgrError e1) {
              System.out.println("Warning: syntax Error:");
              System.out.println(colInfo[i].getFormula());
          } catch (Exception e){
          }
        }
      }
    }
    
    // only the column info is wanted
    if (retrieveColInfoOnly) {
      return null;
    }    

    // Report type code; it decides which table kind createTable builds and which fetch path is
    // used below.
    int tableType = input.readInt();

    // Font mapping entries are added to any existing map instead of replacing it.
    if (version >= 130) {
      int numOfMap = input.readInt();
      if (numOfMap > 0) {
        if (fontMapping == null) {
          fontMapping = new Hashtable();
        }
        for (int i=0; i<numOfMap; i++) {
          String key = Coder.decode(IOUtil.readString(input, true));
          String levelVal = Coder.decode(IOUtil.readString(input, true));
          fontMapping.put(key, levelVal);
        }
      }
    }
    
    // Defaults for older files: topN 0 and ascending order.
    int topN = 0;
    boolean ascending = true;
    if (version >= 100)
      topN = input.readInt();
    if (version >= 102)
      ascending = input.readBoolean();

    // Older files get grid steps of 0.1 and 0.25. snapToGrid and the step sizes are applied to the
    // report only at the very end.
    boolean snapToGrid = false;
    double gridStepSize = .1;
    double cmGridStepSize = .25;
    if (version >= 137) {
      snapToGrid = input.readBoolean();
      gridStepSize = input.readDouble();
      cmGridStepSize = input.readDouble();
    }
  
    boolean isAdjustFont = false;
    if (version >= 145)
      isAdjustFont = input.readBoolean();

    // Backup data chosen ahead of time skips the source fetch, because origColData is now set.
    // Only a query file can still force the fetch below.
    if (usingBackupData && backupColData != null) {
      origColData = backupColData;
      originalColDataFromMemSource = origColData;
      originalSourceData = sourceData;
      sourceData = 0;
      promptParamValue = false;
    }

    // table types: 0 simple, 1 multi-section, 2 crosstab
    if (queryFileInfo != null || (!isTemplate && (origColData == null))) {
      // Fetches when a query file is present, even for a template, or when a full report load has
      // no column data.
      try {
        // Summary and crosstab reports first try a query rewritten by TransformQuery.transform for
        // the column info, keeping any query-file parameters on the rewritten info.
        if (sourceData == 1) {
          if (tableType == IReportTypeConstants.SUMMARY 
              || tableType == IReportTypeConstants.CROSSTAB) {
            String str = TransformQuery.transform(dbInfo.getQuery(), colInfo);
            DBInfoBasic dbInfoSorted = new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(),
                                                       dbInfo.getUserID(), dbInfo.getPassword(), str);
                                                       
            if (dbInfo instanceof QueryFileInfo)
              dbInfoSorted = new QueryFileInfo("", 0, dbInfoSorted, ((QueryFileInfo)dbInfo).getInSet());

            ColData[] colDatas = null;
            try {
              // The designer's summary case and the export-only optimized case each pass their own
              // range arguments to RetrieveResult; every other case uses the plain overload.
              if (fromReportDesigner && tableType == IReportTypeConstants.SUMMARY) {
                 colDatas = DBAccess.RetrieveResult(tmpVec, dbInfoSorted, true, false, null, null, null, 0, 20, false);
              } else if (optimizeMemory && report != null && report.isValidForExportOnly()) {
                colDatas = DBAccess.RetrieveResult(tmpVec, dbInfoSorted, true, false, null, null, null, 0, 0, true);
              } else {
                colDatas = DBAccess.RetrieveResult(tmpVec, dbInfoSorted, true, false, null, null, null, false);
              }
              origColData = colDatas;
              dataSorted = true;

              // With optimizeMemory on and a report that is not export-only, dataSorted is reset,
              // so the unsorted query below runs as well.
              if (optimizeMemory && report != null && !report.isValidForExportOnly())
                dataSorted = false;
            } catch (Exception e) {
              // A failed sorted fetch is only logged; dataSorted stays false and the original
              // query is tried next.
              System.out.println("LoadReport failed to retreive sorted data! Using original query to try again.");
            }
          }

          // fall back to the original query when the sorted data could not be used
          if (!dataSorted) {
            // The unsorted fetch uses the designer's 20-row argument, the optimized columnar
            // range, or the plain call.
            if (fromReportDesigner)
              origColData = DBAccess.RetrieveResult(tmpVec, dbInfo, true, false, null, null, null, 0, 20, false);
            else if (optimizeMemory && tableType == IReportTypeConstants.COLUMNAR)
              origColData = DBAccess.RetrieveResult(tmpVec, dbInfo, true, false, null, null, null, 0, 0, true);
            else
              origColData = DBAccess.RetrieveResult(tmpVec, dbInfo, true, false, null, null, null, false);
          } else {
            // After a sorted fetch succeeded, summary and crosstab reports are fetched once more.
            // For an optimized crosstab whose query TransformQuery accepts, the distinct column
            // values are read first and kept for report.distColValue.
            if (tableType == IReportTypeConstants.SUMMARY 
                || tableType == IReportTypeConstants.CROSSTAB) {
              try {
                String query = dbInfo.getQuery();
                String str = query;
                String distColStr = null;

                // one shot crosstab: the distinct column values are read first
                if (tableType == IReportTypeConstants.CROSSTAB && optimizeMemory
                    && TransformQuery.isValidQuery(query, colInfo)) {
                  // The distinct-value query runs without parameters. Its result set is cleared
                  // before the main query runs, and its first column supplies the values.
                  distColStr = TransformQuery.transformDistCol(query, colInfo);
                  str = TransformQuery.transformCrossTab(query, colInfo);

                  DBInfoBasic distQueryInfo = new DBInfoBasic(dbInfo.getURLString(),
                         dbInfo.getDriverName(), dbInfo.getUserID(), dbInfo.getPassword(), distColStr);

                  ColData[] dataArr = DBAccess.RetrieveResult(null, distQueryInfo, true, false, null, null, null, 0, -1, optimizeMemory);
                  DBAccess.cleanOneWayResultSet();
                  colValue = dataArr[0].getData();

                  if (colValue == null)
                    throw new Exception("No valid column value is found for one shot crosstab.");
                } else {
                  // plain sorted query
                  str = TransformQuery.transform(query, colInfo);
                }
             
                // The sorted or crosstab query keeps the query-file in-set, the same way as the
                // first sorted attempt.
                DBInfoBasic dbInfoSorted = new DBInfoBasic(dbInfo.getURLString(),
                                                  dbInfo.getDriverName(), dbInfo.getUserID(),
                                                  dbInfo.getPassword(), str);
                
                if (dbInfo instanceof QueryFileInfo)
                  dbInfoSorted = new QueryFileInfo("", 0, dbInfoSorted, ((QueryFileInfo)dbInfo).getInSet());
               
                ColData[] dataArr = null;
                if (optimizeMemory && report != null && report.isValidForExportOnly()) {
                  dataArr = DBAccess.RetrieveResult(tmpVec, dbInfoSorted, true, false, null, null, null, 0, 0, optimizeMemory);
                } else {
                  dataArr = DBAccess.RetrieveResult(tmpVec, dbInfoSorted, true, false, null, null, null, 0, -1, optimizeMemory);
                }
                origColData = dataArr;
                dataSorted = true;

                if (optimizeMemory && report != null && !report.isValidForExportOnly())
                  dataSorted = false;
              } catch (Exception e) {
                // A failure here is printed. origColData keeps the result of the first sorted
                // fetch and dataSorted stays true.
                e.printStackTrace();
              }
            }
          }
        } else if (sourceData == 2) {
          DataFileInput input1 = new DataFileInput();
          origColData = input1.readProcessedData(sourceFile, false, null, null);
        } else  if (sourceData == 4) {
          // Text file source; code 4 is passed to the reader.
          DataFileInput input1 = new DataFileInput();
          origColData = input1.readProcessedData(sourceFile, false, null, null, 4);
        } else if (sourceData == 6) {
          
          // A class source without query parameters is read with code 6. With parameters, the
          // in-set is passed, with a row argument of -1 for crosstab or outside the designer and
          // 20 otherwise.
          if (dbInfo == null || !(dbInfo instanceof QueryClassFileInfo)) {
            DataFileInput input1 = new DataFileInput();
            origColData = input1.readProcessedData(sourceFile, false, null, null, 6);
          } else {
            DataFileInput input1 = new DataFileInput();
            origColData = input1.readProcessedData(sourceFile, false, null, null, null, 0, (tableType==IReportTypeConstants.CROSSTAB || !fromReportDesigner)?-1:20, ((QueryClassFileInfo)dbInfo).getInSet() );
          }

        } else if (sourceData == 3) {
          // Builds column data from every source in the list through ColData.getColData.
          origColData = ColData.getColData(sourceList, sourceType, null, null, false, null, false);
        } else if (sourceData == 7) {
          // XML file source; the query info and the source code are passed to the reader.
          DataFileInput input1 = new DataFileInput();
          origColData = input1.readProcessedData(sourceFile, false, null, null, null, 0, -1, xmlFileQueryInfo, sourceData);
        } else if (sourceData == 5){
          origColData = EJBAccess.RetrieveResult(jndiName, homeName, remoteName, selectedMethodName, selectedMethodParamVal, environment);
        }else if (sourceData == 0 && originalColDataFromMemSource != null) {
          ColData[] cols =ColData.getColData(DBAccess.processResultSet(ColData.getResultSet(originalColDataFromMemSource), false, false, null, null, null));
          origColData = cols;
        } else {
          // This error is turned into the same backup fallback or IOException as any other failure
          // in this block.
          throw new IOException("No plotting data and no data source available !");
        }
      } catch (Exception e) {
        // Same fallback as during parameter resolution: use the backup data, or fail with the
        // cause's message.
        if (backupColData == null) {
          String msg = "Failed to get data from data source:\n" + e.getMessage();
          throw new IOException(msg);
        }

        origColData = backupColData;
        originalColDataFromMemSource = origColData;
        originalSourceData = sourceData;
        sourceData = 0;
        promptParamValue = false;
      }
    }

    // For a new report the table is built from the type code and column info, and all source
    // settings collected by this loader are copied onto it.
    if (report == null) {
      report = new Report(origColData, optimizeMemory);
      report.colDataSorted = dataSorted;
      if (colValue != null)
        report.distColValue = colValue;
      report.createTable(tableType, colInfo, false);
      report.sourceData = this.sourceData;
      report.originalSourceData = this.originalSourceData;
      report.dbInfo = this.dbInfo;
      report.sourceFile = this.sourceFile;
      report.xmlFileQueryInfo = this.xmlFileQueryInfo;
      report.jndiName = this.jndiName;
      report.homeName = this.homeName;
      report.remoteName = this.remoteName;
      report.selectedMethodName = this.selectedMethodName;
      report.selectedMethodParamVal = this.selectedMethodParamVal;
      report.environment = this.environment;
      report.fontMapping = this.fontMapping;

      report.originalColDataFromMemSource = this.originalColDataFromMemSource;
      report.sourceList = this.sourceList;
      report.sourceType = this.sourceType;
      report.queryFilename = this.queryFilename;
      report.setFontMapping(fontMapping);
      report.setTopN(topN);
      report.setAscending(ascending);
      report.registryID = registryID;
      report.dataSourceID = dataSourceID;
      report.dataSourceLoc = dataSourceLocationID;
      report.setSecurityQueryParameterMap(secMap);
      report.setPreviewSecurityLevel(securityLevel);
      report.snapToGrid = snapToGrid;
      report.gridStepSize = gridStepSize;
      report.cmGridStepSize = cmGridStepSize;
      report.isAdjustFont = isAdjustFont;
    } else if (isTemplate && applyFormula) {
        // A template with applyFormula adds its formula columns to the existing report, which may
        // return a different Report object.
        ColInfo[] colGrpVec = report.addFormulaColumn(colInfo);
        report = report.updateColInfo(colGrpVec, true);
    }
    
    // A full load attaches subreports, the drill-down tree and the query file. A template instead
    // copies its group column settings into the existing column info.
    if (!isTemplate) {
      report.subReports = subReports;
      report.currentNode = drillDownNode;
      report.setQueryFileInfo(queryFileInfo);

      if (queryFileInfo != null)
        report.getQueryFileInfo().setParameter(tmpVec);
    } else {
      report.copyFitGroupColInfo(report.colInfo, colInfo);
    }
    // Column formats are read here, after the report and its column data exist.
    loadColDataAttr(input, report);

    // The name is followed by six page measures in a fixed order: width, height, then the left,
    // right, top and bottom margins.
    report.setName(Coder.decode(IOUtil.readString(input, true)));
    report.setPageWidth(input.readDouble());
    report.setPageHeight(input.readDouble());
    report.setLeftMargin(input.readDouble());
    report.setRightMargin(input.readDouble());
    report.setTopMargin(input.readDouble());
    report.setBottomMargin(input.readDouble());
    if (version >= 103)
      report.setOrientation(input.readInt());

    // The column-wrap element is stored by name and resolved only near the end, once all elements
    // have been loaded and can be found with getData.
    String oldCW = null;
    if (version >= 31) {
      oldCW = IOUtil.readStr(input);
    }
    if (version >= 96) {
      report.hasTitle = input.readBoolean();
      report.hasLogo = input.readBoolean();
      report.hasPageNumber = input.readBoolean();
      report.hasDate = input.readBoolean();
      report.reportTitle = IOUtil.readStr(input);
      report.logofile = IOUtil.readStr(input);
      report.logoPos = input.readInt();
      report.pageNumberFormat = input.readInt();
      report.pageNumberPos = input.readInt();
      report.dateFormat = input.readInt();
      report.datePos = input.readInt();
      report.reportStyle = input.readInt();
    }

    // An HTML title flag is present for versions 110 to 127 and from 143 on.
    if ((version >= 110 && version <= 127) || version >= 143) {
      boolean hasHTMLTitle = input.readBoolean();
      if (hasHTMLTitle)
        report.setHTMLTitle(IOUtil.readStr(input));
    }

    // A full load sets the page and report headers. A template copies them into the existing
    // sections, which also honours copyEmptySection.
    if (!isTemplate) {
      report.setPageHeader(ReportSection.createSection(input, version, isPacked, fromReportDesigner));
      report.setReportHeader(ReportSection.createSection(input, version, isPacked, fromReportDesigner));
    } else {
      ReportSection section = null;
      section = ReportSection.createSection(input, version, isPacked, fromReportDesigner);
      report.getPageHeader().copyTemplate(section, copyEmptySection);

      section = ReportSection.createSection(input, version, isPacked, fromReportDesigner);
      report.getReportHeader().copyTemplate(section, copyEmptySection);
    }

    // One stored table per count entry. createTable gives null for a type code it does not handle.
    int numberOfTables = input.readInt();
    ReportTable [] rt = new ReportTable[numberOfTables];
    for (int i=0;i<numberOfTables;i++) {
      rt[i] = createTable(tableType, input, version, isPacked);
    }

    if (!isTemplate) {
      report.setReportFooter(ReportSection.createSection(input, version, isPacked, fromReportDesigner));
      report.setPageFooter(ReportSection.createSection(input, version, isPacked, fromReportDesigner));
    } else {
      ReportSection section = null;
      section = ReportSection.createSection(input, version, isPacked, fromReportDesigner);
      report.getReportFooter().copyTemplate(section, copyEmptySection);

      section = ReportSection.createSection(input, version, isPacked, fromReportDesigner);
      report.getPageFooter().copyTemplate(section, copyEmptySection);
    }
    // A plain load replaces the formula, script and parameter lists; applyFormula merges them into
    // the existing report instead.
    if(!applyFormula) {
      report.formulas = formulaList;
      report.scripts = scriptList;
      report.setQueryParameters(tmpVec1);
      report.formulaParameters = tempParameters;
    } else {
      report.updateFormulas(formulaList);
      report.updateScripts(scriptList);
      report.updateQueryParameters(tmpVec1);
      report.updateFormulaParameters(tempParameters);
    }
    // From version 15 the global settings follow in a fixed order of 15 entries: a cell, a chart,
    // an image, four cells, five columns, a line, a grid and a column header. setSetting reads
    // them by position.
    if (version >= 15) {
      Vector v = new Vector();
      ReportCell cell = ReportCell.createCell(input, version); // header and footer for simple table
      ReportChartObject rco = ReportChartObject.createChartObject(input, version);
      ReportImage image = ReportImage.createImage(input, version); // image
      v.addElement(cell);
      v.addElement(rco);
      v.addElement(image);
      cell = ReportCell.createCell(input, version);
      ReportCell headerFirstColumn = cell;
      v.addElement(cell);
      cell = ReportCell.createCell(input, version);
      v.addElement(cell);
      cell = ReportCell.createCell(input, version);
      v.addElement(cell);
      cell = ReportCell.createCell(input, version);
      v.addElement(cell);
      
      // The fifth column exists only from version 30 on; older files get a default column in its
      // place so the positions stay the same.
      ReportColumn column = ReportColumn.createColumn(input, version);
      v.addElement(column);
      column = ReportColumn.createColumn(input, version);
      v.addElement(column);
      column = ReportColumn.createColumn(input, version);
      v.addElement(column);
      column = ReportColumn.createColumn(input, version);
      v.addElement(column);
      if (version >= 30)      
        column = ReportColumn.createColumn(input, version);
      else
        column = new ReportColumn(); // default column
      v.addElement(column);

      if (version >= 33) {
        ReportLine line = ReportLine.createLine(input, version);
        v.addElement(line);
        ReportGrid grid = ReportGrid.createGrid(input, version);
        v.addElement(grid);
      } else {
        ReportLine line = new ReportLine(false);
        v.addElement(line);
        ReportGrid grid = new ReportGrid();
        v.addElement(grid);
      }
    
      // Before version 95 a column header is made with a fixed default data format.
      ColumnHeader columnHeader = null;
      if (version >= 95){
        columnHeader = ColumnHeader.createColumnHeader(input, version);
        v.addElement(columnHeader);
      } else {
        columnHeader = new ColumnHeader();
        columnHeader.setDataFormat(FormatUtil.createFormat(7));
        v.addElement(columnHeader);
      }
    
      report.setSetting(v);
      Vector rTables = report.getReportTables();
    
    
      // Stored tables are paired with the report's tables by index, and any extra tables on either
      // side are ignored; 2 stored and 1 report table give 1 pair.
      int min2 = rt.length <= rTables.size() ? rt.length : rTables.size();
    
      
      // Passed to the multi-section header and footer copies: the first header cell and the column
      // header.
      ReportCell temp[] = new ReportCell[2];
      temp[0] = headerFirstColumn;
      temp[1] = columnHeader;
      
      // Defaults for anything other than a crosstab: no column shift and -1 for the column-break
      // bound.
      int offset = 0;
      int cbc = -1;
      Vector columns = null;
      for (int i=0;i<min2;i++) {
        try {
          // report type 2: multi-section report
          if (i == 0 && report.reportType == IReportTypeConstants.CROSSTAB)  {
            // For a crosstab's first table, offset is how many more columns the built table has
            // than the stored one, and cbc is the end of the column-break range moved back by
            // offset. For example, 8 against 6 columns with a break starting at 3 for 2 columns
            // gives offset 2 and cbc 3. Any exception leaves the defaults.
            ReportTable reportTab = ((ReportTable)rTables.elementAt(i));
            offset = reportTab.getColumnCount() - rt[i].getColumnCount();
            cbc = reportTab.getStartOfColumnBreakColumn() + reportTab.getColumnBreakColumnCount() - offset;
            columns = rt[i].getColumns();
          }
        } catch (Exception e) {}

        // A multi-section target gets the global column format before loading, then copies the
        // stored header and footer, adjusted by offset and cbc.
        if (rTables.elementAt(i) instanceof ReportMultiSectionTable) {
          ReportMultiSectionTable rmst = (ReportMultiSectionTable)rTables.elementAt(i);
          if (!isTemplate) {
            rmst.applyGlobalFormatToColumns(report.column);
            rmst.loadTable(rt[i], cbc);
            rmst.getHeader().copy(rt[i].getHeader(), offset, cbc, columns, temp, false);
            rmst.getFooter().copy(rt[i].getFooter(), offset, cbc, columns, temp, false);
          } else {
            rmst.copyTemplate(rt[i], applyFormula, copyEmptySection);

            rmst.getHeader().copyTemplate(rt[i].getHeader(), copyEmptySection);
            rmst.getFooter().copyTemplate(rt[i].getFooter(), copyEmptySection);
          }

        } else {
          // A plain target filled from a stored multi-section table that has a first row-break
          // header also takes its outer header and footer.
          if (!isTemplate) {
            ((ReportTable)rTables.elementAt(i)).loadTable(rt[i]);
            if (rt[i] instanceof ReportMultiSectionTable && ((ReportMultiSectionTable)rt[i]).getRowBreakHeader(0) != null) {
              ((ReportTable)rTables.elementAt(i)).getHeader().copy(((ReportMultiSectionTable)rt[i]).getHeader());
              ((ReportTable)rTables.elementAt(i)).getFooter().copy(((ReportMultiSectionTable)rt[i]).getFooter());
            }
          } else {
            ((ReportTable)rTables.elementAt(i)).applyGlobalFormatToColumns(report.column);
            ((ReportTable)rTables.elementAt(i)).copyTemplate(rt[i], applyFormula, copyEmptySection);

            // The template form of the same header and footer copy.
            if (rt[i] instanceof ReportMultiSectionTable && ((ReportMultiSectionTable)rt[i]).getRowBreakHeader(0) != null) {
              ((ReportTable)rTables.elementAt(i)).getHeader().copyTemplate(((ReportMultiSectionTable)rt[i]).getHeader(), copyEmptySection);
              ((ReportTable)rTables.elementAt(i)).getFooter().copyTemplate(((ReportMultiSectionTable)rt[i]).getFooter(), copyEmptySection);
            }
          }
        }
      }

      // Header and footer formulas are adjusted when the column count changed or the crosstab
      // columns were shifted.
      if (report.colInfo.length != colInfo.length || offset != 0) {
        report.adjustHeaderFormulas();
        report.adjustFooterFormulas();
      }
      
      if (version >= 18)
        report.setIsApplyBoundSelected(input.readBoolean());
      // Child drill-down nodes exist from version 25 on. Without a tree, a ROOT node is created
      // that holds them.
      if(version >= 25){
        readDrillDownNodes(input, version, isPacked);
        if(report.currentNode==null){
          try{
            DrillDownNode root = new DrillDownNode("ROOT");
            if (childDrillDownNodes != null) {
              for (int i=0; i<childDrillDownNodes.size(); i++) {
                root.add((DrillDownNode)childDrillDownNodes.elementAt(i));
              }
            }

            report.currentNode = root;
          }catch(Exception e){
          }
        }
      }
      
      if (version >= 28)
        report.setSideBySideLayout(input.readBoolean());

      // The query file bytes are stored as a count followed by, for each slot, a presence flag and
      // then a length and the bytes; absent slots stay null.
      if (version >= 72) {
        int dbSourceType = input.readInt();
        report.setDBSourceType(dbSourceType);

        boolean hasQueryClassFileInfo = input.readBoolean();
        if(hasQueryClassFileInfo){
          int bufLen = input.readInt();
          byte[][] buf = new byte[bufLen][];
          boolean hasBytes = false;
          for(int i = 0; i < buf.length; i++){
            hasBytes = input.readBoolean();
            if(!hasBytes){
              buf[i] = null;
            }else{
              buf[i] = new byte[input.readInt()];
              input.readFully(buf[i]);
            }
          }
          report.setQueryFileBytes(buf);
        }else{
          report.setQueryFileBytes(null);
        }
      }

      if (version >= 74) {
        report.setBackgroundColor(IOUtil.readColor(input));
      }
      // A background image from version 133 on, read with the packed and designer flags like other
      // images.
      if (version >= 133) {
        boolean hasBackgroundImage = input.readBoolean();
        if(hasBackgroundImage){
          ReportImage bkgndImage = ReportImage.createImage(input, version, isPacked, fromReportDesigner);
          report.setBackgroundImage(bkgndImage);
        }
      }
      // Guide lines exist for versions 144 to 159 and from 162 on: vertical, then horizontal. Each
      // is looked up by name among the loaded elements and linked to the elements snapped to it.
      if ((version >= 144 && version < 160) || version >= 162) {
        GuideLine guide = null;
        int numGuides = 0;
        numGuides = input.readInt();
        if (numGuides > 0)
          report.vGuideLines = new Vector();
        for (int i=0; i<numGuides; i++) {
          String name = IOUtil.readStr(input);
          guide = (GuideLine)report.getData(name);
          report.vGuideLines.addElement(guide);
          guide.linkSnappedElements(report);
        }

        numGuides = 0;
        numGuides = input.readInt();
        if (numGuides > 0)
          report.hGuideLines = new Vector();
        for (int i=0; i<numGuides; i++) {
          String name = IOUtil.readStr(input);
          guide = (GuideLine)report.getData(name);
          report.hGuideLines.addElement(guide);
          guide.linkSnappedElements(report);
        }
      }

      // The null-data option is one text line; end of stream gives an empty string. The second
      // argument tells whether a template is being applied.
      if (version >= 17) {
        String nullString=null;
        nullString = input.readLine();
        // Null is mapped to an empty string before the option is set.
        if (nullString == null)
          nullString="";
        if (isTemplate)
          report.setNullDataOption(nullString, true);
        else
          report.setNullDataOption(nullString, false);
      }

    }

    // Files of version 25 and below get element IDs assigned after loading.
    if (version <= 25) {
      report.setID();
    }
    
    if (version >= 29) {
      report.setGridLineLink();
    }
    
    if (version >= 31 && oldCW!=null) {
      report.setColumnWrap((ColumnWrap)report.getData(oldCW));
    }
    
    // Before version 70 the formula and script lists are built from the report; later versions
    // link the loaded objects by name.
    if (version < 70) {
      report.buildFormulaList();
    } else {
      report.createFormulaObjectFromName();
    }
            
    if (version < 70) {
      report.buildScriptList();
    } else {
      
      report.createScriptObjectFromName();
    }
      
    // The dialog opens only when prompting is on, no values or parameter sets were given, formula
    // parameters exist and subReports is not null. A query file, when present, is passed so its
    // parameters can be edited too.
    if (promptParamValue && paramValueSets == null && tempParameters.size() > 0 && (inParamSets == null || inParamSets.size()==0) && subReports != null) {
      EnterParamDialog epDialog = null;
      if (dbInfo != null && dbInfo instanceof QueryFileInfo) {
        QueryFileInfo drillDownQueryFileInfo = (QueryFileInfo)dbInfo;
        epDialog = new EnterParamDialog(QueryFileInfo.parentFrame, report, drillDownQueryFileInfo, tempParameters, true);
        epDialog.setVisible(true);
      } else {
        epDialog = new EnterParamDialog(QueryFileInfo.parentFrame, report, null, tempParameters, true);
        epDialog.setVisible(true);
      }
      // Cancelling returns the report as loaded, and the snap and font settings below are then not
      // applied.
      if (epDialog.isCancelled())
        return report;

      // Changed query parameters reload the data through ReloadReport and return its report, which
      // also skips the settings below.
      if (epDialog.queryParamHasChanged()) {
        return ReloadReport.reloadData(report, true, null, 0, -1);
      }
    }

    // Applied only when the dialog path did not return early.
    report.setSnapToGrid(snapToGrid, gridStepSize, cmGridStepSize);
    report.setAdjustFont(isAdjustFont);

    return report;
  }
  
  /**
   * Columnar and mailing-label types read a plain table; summary, crosstab and master-detail types
   * read a multi-section table; any other code gives null.
   */
  private ReportTable createTable(int tableType, DataInput input, int version, boolean isPacked) throws Exception {
    switch (tableType) {
      case IReportTypeConstants.COLUMNAR:
      case IReportTypeConstants.MAILINGLABELS:
        return ReportTable.createTable(input, version, isPacked, fromReportDesigner);
      case IReportTypeConstants.SUMMARY:
      case IReportTypeConstants.CROSSTAB:
      case IReportTypeConstants.MASTERDETAILS:
        return ReportMultiSectionTable.createMultiSectionTable(input, version, isPacked, fromReportDesigner);
      default:
        return null;
    }
  }
  
  /**
   * Reads a length-prefixed block, decodes it, then reads a column count, a row count and, for
   * each column, its name, its type and all of its row values. An extra "Count" column holding the
   * row indexes is appended; 2 columns with 3 rows give 3 ColData, the last holding 0, 1 and 2.
   */
  private ColData[] createColData(DataInput input, int version) throws IOException {
    byte[] data = new byte[input.readInt()];
    input.readFully(data, 0, data.length);
        
    DataInput tempInput = new DataInputStream(new ByteArrayInputStream(IOUtil.decode(data)));
    int numberOfColumns = tempInput.readInt();
    int numberOfRows = tempInput.readInt();
    ColData[] origColData2 = new ColData[numberOfColumns + 1];
    String nameTemp = "";
    int typeTemp = 0;
    for (int j=0;j<numberOfColumns;j++) {
      nameTemp = IOUtil.readString(tempInput, true);
      typeTemp = tempInput.readInt();
      origColData2[j] = new ColData(nameTemp, typeTemp, numberOfRows);
      for (int k=0;k<numberOfRows;k++) {
        origColData2[j].add(DataType.read(tempInput, typeTemp, version, true));
      }
    }
    // extra column holding the row numbers
    origColData2[origColData2.length-1] = new ColData("Count", 4);
    for (int i = 0; i < numberOfRows; i++) {
      origColData2[origColData2.length-1].add(new Integer(i));
    }
    
    return origColData2;
  }
  
  /**
   * Every stored format is read so the stream stays aligned. A format is applied only when the
   * column index exists and its original data type equals the stored type.
   */
  private void loadColDataAttr(DataInput input, Report report) throws IOException {
    int tempInt = 0;
    int iType = -1;
    IFormat format = null;

    tempInt = input.readInt();
    for (int i=0;i<tempInt;i++) {
      iType = input.readInt();
      format = FormatUtil.readDataFormat(input, version);
      if (report.colData == null || i >= report.colData.length) continue;
      if (report.colData[i].getOriginalDataType() == iType) {
        report.colData[i].dataFormat = format;
      }
    }
  }

  /**
   * A false flag means no drill-down tree and sets the node to null instead of an empty root.
   */
  protected void loadTree(DataInput input) throws IOException {
    boolean hasMoreLevel = false;
    hasMoreLevel = input.readBoolean();
    if(!hasMoreLevel){
      drillDownNode = null;
      return;
    }

    drillDownNode = loadTreeNode(input, true);
  }
  
  /**
   * Reads a node depth-first: name, file name and column mapping, then, when hasChild is set, a
   * child count and each child in turn.
   */
  private DrillDownNode loadTreeNode(DataInput input, boolean hasChild) throws IOException {

    int tempInt = 0;
    DrillDownNode dNode = new DrillDownNode(IOUtil.readString(input, true));
    dNode.setFileName(IOUtil.readString(input, true));

    tempInt = input.readInt();
    int [] cm = new int[tempInt];
    for (int i=0;i<cm.length;i++) {
      cm[i] = input.readInt();
    }
    dNode.setColumnMapping(cm);

    if(hasChild){
      tempInt = input.readInt();
      for(int i = 0; i < tempInt; i++)
        dNode.add(loadTreeNode(input, true));
    }
    
    return dNode;
  }

  /**
   * Packed form of the drill-down tree; a false flag leaves the node null.
   */
  protected void loadDrillDownTreeByteArrays(DataInput input) throws Exception {
    boolean hasDrillDown = false;
    hasDrillDown = input.readBoolean();
    if(!hasDrillDown){
      drillDownNode = null;
      return;
    }

    drillDownNode = loadDrillDownNodeByteArray(input, true);
  }

  /**
   * Same layout as loadTreeNode, plus an optional embedded report after the file name.
   */
  private DrillDownNode loadDrillDownNodeByteArray(DataInput input, boolean hasChild) throws Exception {
    int tempInt = 0;
    DrillDownNode dNode = new DrillDownNode(IOUtil.readString(input, true));
    dNode.setFileName(IOUtil.readString(input, true));

    LoadReport childLoadReport = null;
    boolean hasByteArray = input.readBoolean();
    byte[] buf = null;
    if(hasByteArray){
      buf = new byte[input.readInt()];
      input.readFully(buf);
      
      // The embedded report is loaded by its own LoadReport. In the designer the bytes are first
      // written to the node's file, renamed when fileNameChanged is set; otherwise they stay on
      // the node and are loaded from memory.
      childLoadReport = new LoadReport(fromReportDesigner);
      if(fromReportDesigner){
        WriteDataFile wf = new WriteDataFile();
        if (fileNameChanged) {
          dNode.changeFileName(filename);
        }
        wf.output(buf, dNode.getFileName());
        childLoadReport.loadReportFromFile(dNode.getFileName());
      }else{
        dNode.setByteArray(buf);
        childLoadReport.loadReportFromByteArray(dNode.getByteArray());
      }
    }
    
    tempInt = input.readInt();
    int [] cm = new int[tempInt];
    for (int i=0;i<cm.length;i++) {
      cm[i] = input.readInt();
    }
    dNode.setColumnMapping(cm);

    if(hasChild){
      tempInt = input.readInt();
      for(int i = 0; i < tempInt; i++)
        dNode.add(loadDrillDownNodeByteArray(input, true));
    }

    return dNode;
  }

  /**
   * A false flag leaves subReports unchanged rather than emptying it. Each failure is rethrown as
   * an IOException with only the message.
   */
  protected void loadSubReports(DataInput input) throws IOException {
    boolean hasSubReport = false;
    hasSubReport = input.readBoolean();
    if(!hasSubReport)
      return;

    subReports = new Vector();
    int numOfSubReports = input.readInt();
    for (int i=0; i<numOfSubReports; i++) {
      try {
        subReports.addElement(SubReportObject.createSubReportObject(input, version));
      } catch (Exception e) { throw new IOException(e.getMessage()); }
    }
  }

  /**
   * Packed subreports are read in full and each one is loaded by its own LoadReport: from its file
   * in the designer, or from its bytes otherwise.
   */
  protected void loadSubReportsByteArrays(DataInput input) throws IOException {
    boolean hasSubReport = false;
    hasSubReport = input.readBoolean();
    if(!hasSubReport)
      return;

    subReports = new Vector();
    int numOfSubReports = input.readInt();
    for (int i=0; i<numOfSubReports; i++) {
      try {
        SubReportObject srpt = SubReportObject.createSubReportObject(input, version, true, fromReportDesigner, true);
        subReports.addElement(srpt);
        
        LoadReport childLoadReport = new LoadReport(fromReportDesigner);
        if(fromReportDesigner){
          childLoadReport.loadReportFromFile(srpt.getFileName());
        }else{
          childLoadReport.loadReportFromByteArray(srpt.getByteArray());
        }
      } catch (Exception e) {
        e.printStackTrace();
        throw new IOException(e.getMessage()); 
      }
    }
  }

  public DrillDownNode getDrillDownNode() {
      return drillDownNode;
  }

  public Vector getSubReports() {
    return subReports;
  }

  public int getSourceDataType(){
    return sourceData;
  }

  public DBInfoBasic getDBInfo(){
    return dbInfo;
  }

  // drill down node read
  private void readDrillDownNodes(DataInput input, int version, boolean isPacked) throws Exception {
    // Child nodes are read without their own children. The packed format is used for packed files
    // of versions 148 to 159 or 167 and later.
    boolean hasMoreDrill = input.readBoolean();
    if(hasMoreDrill){
      childDrillDownNodes = new Vector();
      
      int tempInt = input.readInt();
      for (int i=0; i<tempInt; i++){
        if ((version >= 148 && version < 160 || version >= 167) && isPacked)
          childDrillDownNodes.addElement(loadDrillDownNodeByteArray(input, false));
        else
          childDrillDownNodes.addElement(loadTreeNode(input, false));
      }
    }else{
      childDrillDownNodes = null;
    }
  }

  public Vector getChildNodes(){
    return childDrillDownNodes;
  }
  
  /**
   * Names ending in .rpt, .xml or .pak, in any letter case, are returned unchanged. Otherwise .rpt
   * wins over .pak and .pak over .xml among existing files, and .rpt is used when none exists or
   * its check throws; with only "sales.xml" present, "sales" gives "sales.xml".
   */
  public static String generateFullName(String name) {

    String tempName = null;

    // names that already have a report extension are kept
    if (name == null) return null;

    if (  name.toLowerCase().endsWith(".rpt") ||
          name.toLowerCase().endsWith(".xml") ||
          name.toLowerCase().endsWith(".pak")) {
      return name;
    }

    if (name!= null){
      FileInfo tempFile = null;
      tempFile = new FileInfo(name + ".xml");
      try {
        if (tempFile.exists())
          tempName = name + ".xml";
      } catch (Exception e){}
      FileInfo tempFilePak = new FileInfo(name + ".pak");
      try {
        if (tempFilePak.exists())
          tempName = name + ".pak";
      } catch (Exception e){}
      FileInfo tempFile2 = new FileInfo(name + ".rpt");
      try {
        if ((tempFile2.exists()) || (tempName == null))
          tempName = name + ".rpt";
      } catch (Exception e){
        tempName = name + ".rpt";
      }
    }
    return tempName;
  }

  public String getFullFilename() {
    return filename;
  }
  
  /**
   * Each subreport gets a new SubReportObject built from the new report's base name, and its file
   * is copied to that object's file name. The caller's vector is refilled in place, so the list
   * seen by the caller changes.
   */
  private void copySubReports_Helper(String pakFileNewName, Report report, Vector vec) {
    if (vec == null || vec.size() <= 0) return;
    String [] oldSrpt = new String[vec.size()];
    String [] newSrpt = new String[vec.size()];
    Vector subreports = new Vector();
    for (int i=0; i<vec.size(); i++) {
      SubReportObject srpt = new SubReportObject(pakFileNewName);
      subreports.addElement(srpt);

      oldSrpt[i] = ((SubReportObject)vec.elementAt(i)).getFileName();
      newSrpt[i] = srpt.getFileName();
      // now copy
      CopyFile.copy(oldSrpt[i], newSrpt[i]);
    }
    // Clearing and refilling the same vector keeps every holder of this list in step with the new
    // names.
    vec.removeAllElements();
    for (int i=0; i<subreports.size(); i++)
      vec.addElement(subreports.elementAt(i));

    // References to the old file names are renamed in all four report sections, then in the first
    // table's header, footer, row-break sections and body. Other tables are not visited.
    report.getReportHeader().renameSubReportFileNames(oldSrpt, newSrpt);
    report.getPageHeader().renameSubReportFileNames(oldSrpt, newSrpt);
    report.getPageFooter().renameSubReportFileNames(oldSrpt, newSrpt);
    report.getReportFooter().renameSubReportFileNames(oldSrpt, newSrpt);

    ReportTable rtable = (ReportTable)(report.getReportTables()).elementAt(0);
    rtable.getHeader().renameSubReportFileNames(oldSrpt, newSrpt);
    rtable.getFooter().renameSubReportFileNames(oldSrpt, newSrpt);

    // multi
    if (rtable instanceof ReportMultiSectionTable) {
      ReportMultiSectionTable t = (ReportMultiSectionTable)rtable;
      for (int i=0; i<t.countRowBreakHeader(); i++) {
        t.getRowBreakHeader(i).renameSubReportFileNames(oldSrpt, newSrpt);
        t.getRowBreakFooter(i).renameSubReportFileNames(oldSrpt, newSrpt);
      }
    }
    rtable.renameSubReportFileNames(oldSrpt, newSrpt);
  }
  
  
}
