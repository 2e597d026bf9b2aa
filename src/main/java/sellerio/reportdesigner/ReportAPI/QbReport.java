package sellerio.reportdesigner.ReportAPI;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.EnterParamDialog;
import sellerio.common.paramquery.QueryClassFileInfo;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryMultiValueInParam;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.util.ICustomParameterDateFormat;
import sellerio.common.util.internal.ClassFileUtil;
import sellerio.common.util.internal.CopyFile;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.DBAccess;
import sellerio.reportdesigner.report.DHTMLReport;
import sellerio.reportdesigner.report.DataFileInput;
import sellerio.reportdesigner.report.DrillDownNode;
import sellerio.reportdesigner.report.EJBAccess;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.LoadReport;
import sellerio.reportdesigner.report.LoadXMLReport;
import sellerio.reportdesigner.report.NewFormulaParser;
import sellerio.reportdesigner.report.PageReport;
import sellerio.reportdesigner.report.Parameter;
import sellerio.reportdesigner.report.PrintReport;
import sellerio.reportdesigner.report.PrintUtil;
import sellerio.reportdesigner.report.ReloadReport;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.ReportUI;
import sellerio.reportdesigner.report.SaveReport;
import sellerio.reportdesigner.report.TransformQuery;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.ICustomDefinedFunctions;
import sellerio.reportdesigner.util.IDatabaseInfo;
import sellerio.reportdesigner.util.IDynamicImageURLGenerator;
import sellerio.reportdesigner.util.IExportConstants;
import sellerio.reportdesigner.util.IHTMLLinksProvider;
import sellerio.reportdesigner.util.IInputData;
import sellerio.reportdesigner.util.IQueryFileInfo;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IQueryMultiValueInParam;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.IRow;
import sellerio.reportdesigner.util.ISpreadSheetModel;
import sellerio.reportdesigner.util.ISpreadSheetModelListener;
import sellerio.reportdesigner.util.IStringCustomizer;
import sellerio.reportdesigner.util.ISubReport;
import sellerio.reportdesigner.util.SpreadSheetModelEvent;
import sellerio.reportdesigner.util.internal.ReportUtil;

public class QbReport implements IReportTypeConstants, IExportConstants, IReport {
  public Report report;
  private String errorMessage;
  private ISpreadSheetModel spreadSheet;
  private ISpreadSheetModelListener spreadSheetListener;
  private DrillDownNode root = null;
  protected Vector subReports = null;
  private Object[] colValue = null;
  public static final int DATAFILE = 0, QUERYFILE = 1, XMLFILE = 2, CLASSFILE = 3;
  private static boolean oneShotExport = false;
  private static boolean exportToMultiPages = false;

  public static final int PORTRAIT = 0, LANDSCAPE = 1;
  public static final int PLAIN = 0, BOLD = 1, ITALIC = 2, BOLDITALIC = 3;

  // HTML parameter page definitions
  private boolean promptForParamValue = true;
  private String paramPageHeader = "";
  private String paramPageFooter = "";
  private String paramPageTitle = "";
  private String paramPageTitleFontName = "Dialog";
  private int paramPageTitleFontSize = 5;
  private int paramPageTitleFontStyle = Font.BOLD;
  private String paramPageTitleFontColor = "#000000";
  private String paramPageTextFontName = "Dialog";
  private int paramPageTextFontSize = 3;
  private int paramPageTextFontStyle = Font.PLAIN;
  private String paramPageTextFontColor = "#000000";
  private String paramPageBorderColor = "#CCCCCC";
  private int paramPageBorderThickness = 1;
  private int paramPageAlignment = 0;
  private int paramPageLayout = 1;
  private boolean paramPageResetEnabled = true;
  private boolean paramPageOuterBorder = true;

  /**
   * default constructor
   */
  public QbReport() {
    report = new Report();

    // setup drill down report tree
    initDrillDownTree(report, null);

    // setup sub-report vector
    setSubReports(report, new Vector());
  }

  /**
   * load report from a byte array,
   * @param parent The parent GUI container (Frame, Applet, etc.)
   * @param source byte array loaded from the contents of a Report file
   */
  public QbReport(Object parent, byte[] source) {
    this(parent, source, isForExportOnly());
  }

  /**
   * load report from a byte array,
   * @param parent The parent GUI container (Frame, Applet, etc.)
   * @param source byte array loaded from the contents of a Report file
   * @param optimizeMemory no memory reserved for creating edit views, save some memory
   */
  public QbReport(Object parent, byte[] source, boolean optimizeMemory) {
    this(parent, source, optimizeMemory, isExportToMultiPages());
  }

  /**
   * load report from a byte array,
   * @param parent The parent GUI container (Frame, Applet, etc.)
   * @param source byte array loaded from the contents of a Report file
   * @param optimizeMemory no memory reserved for creating edit views, save some memory
   * @param multiPage export to multiple pages
   */
  public QbReport(Object parent, byte[] source, boolean optimizeMemory, boolean multiPage) {
    Properties prop = new Properties();
    if (optimizeMemory)
      prop.put("optimize memory", "true");
    if (multiPage)
      prop.put("multi-page export", "true");
    QbReportHelper(parent, source, null, prop);
  }

  /**
   * load report from a byte array,
   * @param parent The parent GUI container (Frame, Applet, etc.)
   * @param source byte array loaded from the contents of a Report file
   * @param properties additional properties for controlling the report creation.
   *<p>
   * The properties parameter can have the following properties
   * <li> "optimize memory" -- true for only create StaticReportPanel for the report
   *                          to save server memory.
   * <li> "multi-page export" -- true for export each page into a seperate HTML file.
   */
  public QbReport(Object parent, byte[] source, Properties properties) {
    QbReportHelper(parent, source, null, properties);
  }

  public QbReport(Object parent, byte[] source, Object[] paramValues, Properties properties) {
    QbReportHelper(parent, source, paramValues, properties);
  }

  private void QbReportHelper(Object parent, byte[] source, Object[] paramValues, Properties properties) {
    ServerMessage.setParent(parent);
    try {
      Object[] props = parseProperties(properties);
      boolean optimizeMemory = ((Boolean) props[1]).booleanValue();
      boolean multiPage = ((Boolean) props[2]).booleanValue();
      String securityLevel = (String) props[4];
      boolean useBackupData = ((Boolean) props[6]).booleanValue();

      LoadReport loader = new LoadReport(false, optimizeMemory);
      loader.setSecurityLevel(securityLevel);
      loader.setBackupDataUsed(useBackupData);

      Vector paramValueVector = null;
      if (paramValues != null) {
        paramValueVector = new Vector();
        paramValueVector.addElement(paramValues);
      }

      report = loader.loadReport(new DataInputStream(new ByteArrayInputStream(source)), paramValueVector);
      report.setNullDataOption(report.getNullDataOption(), true);
      report.setExportToMultiPages(multiPage);

      // setup drill down report tree
      Vector childNodes = loader.getChildNodes();
      initDrillDownTree(report, loader.getDrillDownNode(), childNodes);

      // setup sub-reports
      setSubReports(report, loader.getSubReports());

      if (report.getOriginalSourceData() > 0)
        errorMessage = "Failed to get data from data source!";
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IllegalArgumentException(errorMessage);
    }
    if (report == null) {
      throw new IllegalArgumentException("Cannot Create Report");
    }

  }

  /**
   * create report from a XML data file,
   * @param parent The parent GUI container (Frame, Applet, etc.)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param xmlFileQueryInfo XMLFileQueryInfo object
   * @param templateFile Template file name with its absolute path or relative to the report directory
   * @param landscape True for side by side layout
   */
  public QbReport(Object parent, int reportType, XMLFileQueryInfo xmlFileQueryInfo, ColInfo[] colInfo, String templateFile, boolean landscape) {
    Properties prop = new Properties();
    if (landscape)
      prop.put("side by side layout", "true");
    QbReportHelper(parent, reportType, xmlFileQueryInfo, colInfo, templateFile, prop);
  }

  public QbReport(Object parent, int reportType, XMLFileQueryInfo xmlFileQueryInfo, ColInfo[] colInfo, String templateFile, Properties properties) {
    QbReportHelper(parent, reportType, xmlFileQueryInfo, colInfo, templateFile, properties);
  }

  private void QbReportHelper(Object parent, int reportType, XMLFileQueryInfo xmlFileQueryInfo, ColInfo[] colInfo, String templateFile, Properties properties) {
    Object[] props = parseProperties(properties);
    boolean sideBySide = ((Boolean) props[0]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    boolean dataSorted = ((Boolean) props[3]).booleanValue();

    try {
      // create report,
      createFromDataFile(parent, reportType, xmlFileQueryInfo.getFileName(), xmlFileQueryInfo, colInfo, templateFile, sideBySide, 7, dataSorted);
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IllegalArgumentException(errorMessage);
    }
    if (report != null)
      report.setExportToMultiPages(multiPage);
    else
      throw new IllegalArgumentException("Cannot Create Report");
  }

  /**
   * create report from a EJB,
   * 	@param parent The parent GUI container (Frame, Applet, etc.)
   * 	@param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * 	@param EJBInfo the EJB information
   * 	@param colInfo array of ColInfo object describes columns in the report
   * 	@param templateFile Template file name with its absolute path (or relative to the report directory)
   *  
   */
  public QbReport(Object parent, int reportType, EJBInfo EJBInfo, ColInfo[] colInfo, String templateFile) {
    this(
      parent,
      reportType,
      EJBInfo.getJNDIName(),
      EJBInfo.getHomeName(),
      EJBInfo.getRemoteName(),
      EJBInfo.getSelectedMethodName(),
      EJBInfo.getSelectedMethodParamVal(),
      EJBInfo.getEnvironment(),
      colInfo,
      templateFile);
  }

  /**
   * create report from a EJB,
   * 	@param parent The parent GUI container (Frame, Applet, etc.)
   * 	@param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * 	@param jndiName	JNDI name
   * 	@param homeName the class name of the home interface of the bean
   *  @param remoteName the class name of the remote interface of the bean
   *  @param methodName the method called to retrieve the data
   *  @param inputParam parameter object used in the EJB method
   * 	@param colInfo array of ColInfo object describes columns in the report
   * 	@param templateFile Template file name with its absolute path (or relative to the report directory)
   *  
   */
  public QbReport(
    Object parent,
    int reportType,
    String jndiName,
    String homeName,
    String remoteName,
    String methodName,
    Object[] inputParam,
    ColInfo[] colInfo,
    String templateFile) {
    this(parent, reportType, jndiName, homeName, remoteName, methodName, inputParam, null, colInfo, templateFile);
  }

  /**
   * create report from a EJB,
   * @param parent The parent GUI container (Frame, Applet, etc.)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param jndiName  JNDI name
   * @param homeName the class name of the home interface of the bean
   * @param remoteName the class name of the remote interface of the bean
   * @param methodName the method called to retrieve the data
   * @param env table used to get an initial JNDI context 
   * @param inputParam parameter object used in the EJB method 
   * @param colInfo array of ColInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * 
   */
  public QbReport(
    Object parent,
    int reportType,
    String jndiName,
    String homeName,
    String remoteName,
    String methodName,
    Object[] inputParam,
    Hashtable env,
    ColInfo[] colInfo,
    String templateFile) {
    this(parent, reportType, jndiName, homeName, remoteName, methodName, inputParam, env, colInfo, templateFile, null);
  }            

  /**
   * create report from a EJB,
   * @param parent The parent GUI container (Frame, Applet, etc.)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param jndiName  JNDI name
   * @param homeName the class name of the home interface of the bean
   * @param remoteName the class name of the remote interface of the bean
   * @param methodName the method called to retrieve the data
   * @param env table used to get an initial JNDI context 
   * @param inputParam parameter object used in the EJB method 
   * @param colInfo array of ColInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param properties additional properties for controlling the report creation.
   *<p>
   * The properties parameter can have the following properties
   * <li> "side by side layout" -- true for side by side layout or false for vertical blocks.  The default
   *                              is false
   * <li> "multi-page export" -- true for export each page into a seperate HTML file.
   * <li> "data sorted" -- true if the data source is sorted on group columns.
   */
  public QbReport(
    Object parent,
    int reportType,
    String jndiName,
    String homeName,
    String remoteName,
    String methodName,                                                     
    Object[] inputParam,
    Hashtable env,
    ColInfo[] colInfo,
    String templateFile,
    Properties properties) {
    Object[] props = parseProperties(properties);
    boolean sideBySide = ((Boolean) props[0]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    boolean dataSorted = ((Boolean) props[3]).booleanValue();
    ServerMessage.setParent(parent);

    ColData[] retArray = null;
    try {
      if (colInfo == null) {
        colInfo = LoadReport.getColInfo(templateFile);
      }
      // get data by invoking the bean
      retArray = EJBAccess.RetrieveResult(jndiName, homeName, remoteName, methodName, inputParam, env);
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IllegalArgumentException(errorMessage);
    }

    if (retArray != null)
      createReport(reportType, retArray, colInfo, templateFile, dataSorted, sideBySide);
    else {
      throw new IllegalArgumentException("Cannot Create Report");
    }
    if (report != null)
      report.setExportToMultiPages(multiPage);
    else
      throw new IllegalArgumentException("Cannot Create Report");
    report.sourceData = 5;
    report.jndiName = jndiName;
    report.homeName = homeName;
    report.remoteName = remoteName;
    report.selectedMethodName = methodName;
    report.selectedMethodParamVal = inputParam;
    report.environment = env;
  }

  /** load report from a rpt file
	@param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
  	@param fileName Report summary file name with its absolute path (or relative to the report directory)
* 
  */
  public QbReport(Object parent, String fileName) {
    this(parent, fileName, false);
  }

  /**
   * load report from a rpt file
   * 
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param fileName Report summary file name with its absolute path (or relative to the report directory)
   * @param promptParamValue passed on as the enterprise server flag
   * 
   */
  public QbReport(Object parent, String fileName, boolean promptParamValue) {
    this(parent, fileName, promptParamValue, isForExportOnly());
  }

  /**
   * load report from a rpt file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param fileName Report summary file name with its absolute path (or relative to the report directory)
   * @param promptParamValue passed on as the enterprise server flag
   * @param optimizeMemory no memory reserved for creating edit views, save some memory
   */
  public QbReport(Object parent, String fileName, boolean promptParamValue, boolean optimizeMemory) {
    this(parent, fileName, promptParamValue, optimizeMemory, isExportToMultiPages());
  }

  /**
   * load report from a rpt file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param fileName Report summary file name with its absolute path (or relative to the report directory)
   * @param promptParamValue passed on as the enterprise server flag
   * @param optimizeMemory no memory reserved for creating edit views, save some memory
   * @param multiPage not used; the static multi-page setting is applied
   */
  public QbReport(Object parent, String fileName, boolean promptParamValue, boolean optimizeMemory, boolean multiPage) {
    this(parent, fileName, promptParamValue, optimizeMemory, isExportToMultiPages(), false);
  }

  /**
   * Load report from a rpt file.
   *
   * @param parent The GUI parent container (<code>Frame</code> or <code>Applet</code>).
   * @param fileName Report summary file name with its absolute path (or relative to the report directory).
   * @param promptParamValue passed on as the enterprise server flag.
   * @param optimizeMemory No memory reserved for creating edit views, save some memory.
   * @param multiPage not used; the static multi-page setting is applied.
   * @param useBackupData When true, the report tries to access the database,
   * but if it cannot, the report fails over to the backup data.
   */
  public QbReport(Object parent, String fileName, boolean promptParamValue, boolean optimizeMemory, boolean multiPage, boolean useBackupData) {
    this(parent, fileName, promptParamValue, optimizeMemory, isExportToMultiPages(), useBackupData, true);
  }

  /**
   * Load report from a rpt file.
   *
   * @param parent The GUI parent container (<code>Frame</code> or <code>Applet</code>).
   * @param fileName Report summary file name with its absolute path (or relative to the report directory).
   * @param enterpriseServer report uses Enterprise Server.
   * @param optimizeMemory No memory reserved for creating edit views, save some memory.
   * @param multiPage Export to multiple pages.
   * @param useBackupData When true, the report tries to access the database,
   * but if it cannot, the report fails over to the backup data.
   * @param promptParamValue Prompt the user to enter parameter values if promptParamValue==true.
   */
  public QbReport(
    Object parent,
    String fileName,
    boolean enterpriseServer,
    boolean optimizeMemory,
    boolean multiPage,
    boolean useBackupData,
    boolean promptParamValue) {
    Properties prop = new Properties();
    if (enterpriseServer)
      prop.put("enterprise server", "true");
    if (optimizeMemory)
      prop.put("optimize memory", "true");
    if (multiPage)
      prop.put("multi-page export", "true");
    if (useBackupData)
      prop.put("use backup data", "true");
    if (promptParamValue)
      prop.put("prompt parameter", "true");
    else
      prop.put("prompt parameter", "false");
    QbReportHelper(parent, fileName, null, null, prop);
  }

  /**
   * load report from a rpt file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param fileName Report summary file name with its absolute path (or relative to the report directory)
   * @param paramValues parameter values as a two dimensional array
   */
  public QbReport(Object parent, String fileName, Object[] paramValues) {
    this(parent, fileName, paramValues, null);
  }

  /**
   * load report from a rpt file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param fileName Report summary file name with its absolute path (or relative to the report directory)
   * @param paramValues parameter values as a two dimensional array
   * @param formulaParamValues formula parameter values
   */
  public QbReport(Object parent, String fileName, Object[] paramValues, Object[] formulaParamValues) {
    this(parent, fileName, paramValues, formulaParamValues, null);
  }

  /**
   * load report from a rpt file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param fileName Report summary file name with its absolute path (or relative to the report directory)
   * @param paramValues parameter values as a two dimensional array
   * @param formulaParamValues formula parameter values
   * @param properties a collection of key-value pair properties
   */
  public QbReport(Object parent, String fileName, Object[] paramValues, Object[] formulaParamValues, Properties properties) {
    QbReportHelper(parent, fileName, paramValues, formulaParamValues, properties);
  }

  private void QbReportHelper(Object parent, String fileName, Object[] paramValues, Object[] formulaParamValues, Properties properties) {
    Object[] props = parseProperties(properties);
    boolean optimizeMemory = ((Boolean) props[1]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    String securityLevel = (String) props[4];
    boolean enterpriseServer = ((Boolean) props[5]).booleanValue();
    boolean useBackupData = ((Boolean) props[6]).booleanValue();
    boolean promptParamValue = ((Boolean) props[7]).booleanValue();

    ServerMessage.setParent(parent);
    try {
      this.promptForParamValue = promptParamValue;
      Vector paramValueVector = null;
      if (paramValues != null) {
        paramValueVector = new Vector();
        new Vector();
        paramValueVector.addElement(paramValues);
      }

      Vector formulaParamValueVector = null;
      if (formulaParamValues != null) {
        formulaParamValueVector = new Vector();
        formulaParamValueVector.addElement(formulaParamValues);
      }

      report =
        loadReportFromFile(fileName, paramValueVector, formulaParamValueVector, useBackupData ? true : enterpriseServer, optimizeMemory, useBackupData, securityLevel);
      report.setExportToMultiPages(multiPage);

      if (!useBackupData && report.getOriginalSourceData() > 0)
        errorMessage = "Failed to get data from data source!";
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IllegalArgumentException(errorMessage);
    }
    if (report == null) {
      throw new IllegalArgumentException("Cannot Create Report");
    }
  }

  /**
   * load report from a rpt file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param fileName Report summary file name with its absolute path (or relative to the report directory)
   * @param paramInput parameter values, String[paramsize][values] field values
   */
  public QbReport(Object parent, String fileName, Object paramInput) {
    this(parent, fileName, null, paramInput);
  }

  public QbReport(Object parent, String fileName, byte[] source, Object paramInput) {
    Object[] paramValNames = getParamInput(paramInput);
    ServerMessage.setParent(parent);
    try {
      promptForParamValue = false;
      String securityLevel = getSecurityLevel(paramInput);
      if (fileName != null) {
        report = loadReportFromFile(fileName, null, null, true, false, true, securityLevel);
      } else {
        report = loadReportFromByteArray(source, null, null, true, false, true, securityLevel);
      }

      IQueryInParam[] inParams;
      sellerio.common.util.IQueryInParam[] parmSet = null;
      int paramSize = 0;
      int i = 0;

      IInputData idb = getInputData();
      if (idb.getDatabaseInfo() != null && idb.getDatabaseInfo() instanceof IQueryFileInfo ||
        (report.getFormulaParameters() != null && report.getFormulaParameters().size() > 0)) {
        inParams = ReportUtil.getInParam(idb.getDatabaseInfo());
        if (securityLevel != null && inParams != null && report.getSecurityQueryParameterMap() != null) {
          parmSet = QueryParser.verifyParameters(inParams, (sellerio.common.util.IQueryInParam[]) report
            .getSecurityQueryParameterMap()
            .get(securityLevel));
        }
        sellerio.common.util.IQueryInParam[] unselectedParams = ReportUtil.getUnSelectedParams(inParams, parmSet, true);

        int strParamSize = 0;
        if (inParams != null) {
          paramSize = inParams.length;
        }
        if (report.getFormulaParameters() != null) {
          strParamSize = report.getFormulaParameters().size();
        }
        String[] sjVals;
        for (i = 0; i < paramSize; i++) {
          if (ReportUtil.queryParamIsNotSelected(inParams[i], unselectedParams)) {
            try {
              String dateFormat = null;

              if (inParams[i] instanceof ICustomParameterDateFormat) {
                dateFormat = ((ICustomParameterDateFormat) inParams[i]).getDateFormat();
              }
              if (inParams[i] instanceof IQueryMultiValueInParam) {
                sjVals = (String[]) paramValNames[i];

                Vector mvals = ReportUtil.getMultiValueObject(inParams[i].getSqlType(), sjVals, dateFormat);

                ((IQueryMultiValueInParam) inParams[i]).setValues(mvals);
              } else {
                String[] val = (String[]) paramValNames[i];
                Object iparam_val_ = ReportUtil.getValueObject(inParams[i].getSqlType(), val[0], dateFormat);
                inParams[i].setValue(iparam_val_);

              }
            } catch (Exception e) {
              throw new Exception("Invalid input in " + paramValNames[i]);
            }
          }
        }

        // formula parameter values follow the query parameter values
        for (i = 0; i < strParamSize; i++) {
          String[] val = (String[]) paramValNames[paramSize + i];
          Parameter param = (Parameter) report.getFormulaParameters().elementAt(i);
          param.setValue(param.getValueFromText(val[0]));
        }

        refreshWithOriginalData();
      }
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IllegalArgumentException(errorMessage);
    }
    if (report == null) {
      throw new IllegalArgumentException("Cannot Create Report");
    }
  }

  private String getSecurityLevel(Object paramInput) {
    String levVal[];
    String securityLevel = null;
    String levStr = "SecurityLevel";
    try {
      Class cKlass = paramInput.getClass();

      Method m1 = cKlass.getMethod("getParameterValues", String.class);
      levVal = (String[]) m1.invoke(paramInput, levStr);

      if (levVal != null) {
        securityLevel = levVal[0];
      }
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return securityLevel;
  }

  /**
   * Get the parameter input from the paramInput object. The values are read through its
   * <code>getParameterValues(String paramName)</code> method.
   *
   * @param paramInput <code>Object</code> parameter input.
   * @return <code>Object[]</code> an array of parameter values.
   */
  private Object[] getParamInput(Object paramInput) {
    int paramValSize = 0; // how many values entered
    String pSize = "paramSetSize";
    String paramId = "paramValue_";

    Object[] paramValNames = null;
    try {
      Class cKlass = paramInput.getClass();
      Method m1 = cKlass.getMethod("getParameterValues", String.class);
      String res[] = (String[]) m1.invoke(paramInput, pSize);
      if (res != null) {

        paramValSize = new Integer(res[0]).intValue();
      }

      paramValNames = new Object[paramValSize];
      for (int i = 0; i < paramValSize; i++) {
        paramValNames[i] = (String[]) m1.invoke(paramInput, paramId + i);
      }
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    return paramValNames;
  }

  /**
   * load report from a queryFile or dataFile
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param databaseInfo IQueryFileInfo object or IDatabaseInfo object,
   * @param colInfo array of ColInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   */
  public QbReport(Object parent, int reportType, IDatabaseInfo databaseInfo, ColInfo[] colInfo, String templateFile) {
    this(parent, reportType, databaseInfo, colInfo, templateFile, false);
  }

  /**
   * load report from a databaseInfo
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param databaseInfo IQueryFileInfo object or IDatabaseInfo object,
   * @param colInfo array of colInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param landscape not used
   */
  public QbReport(Object parent, int reportType, IDatabaseInfo databaseInfo, ColInfo[] colInfo, String templateFile, boolean landscape) {
    this(parent, reportType, databaseInfo, colInfo, templateFile, false, isForExportOnly());
  }

  /**
   * load report from a databaseInfo
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param databaseInfo IQueryFileInfo object or IDatabaseInfo object,
   * @param colInfo array of colInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param landscape not used
   * @param optimizeMemory no StaticReportPanel, create ReportPanel only (side-by-side or vertical_blocks). Save memory
   */
  public QbReport(
    Object parent,
    int reportType,
    IDatabaseInfo databaseInfo,
    ColInfo[] colInfo,
    String templateFile,
    boolean landscape,
    boolean optimizeMemory) {
    this(parent, reportType, databaseInfo, colInfo, templateFile, false, optimizeMemory, isExportToMultiPages());
  }

  /**
   * load report from a databaseInfo
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param databaseInfo IQueryFileInfo object or IDatabaseInfo object,
   * @param colInfo array of colInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param landscape True for side by side layout
   * @param optimizeMemory no StaticReportPanel, create ReportPanel only (side-by-side or vertical_blocks). Save memory
   * @param multiPage export to multiple pages
   */
  public QbReport(
    Object parent,
    int reportType,
    IDatabaseInfo databaseInfo,
    ColInfo[] colInfo,
    String templateFile,
    boolean landscape,
    boolean optimizeMemory,
    boolean multiPage) {
    Properties prop = new Properties();
    if (landscape)
      prop.put("side by side layout", "true");
    if (optimizeMemory)
      prop.put("optimize memory", "true");
    if (multiPage)
      prop.put("multi-page export", "true");
    QbReportHelper(parent, reportType, databaseInfo, colInfo, templateFile, prop);
  }

  /**
   * load report from a databaseInfo
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param databaseInfo IQueryFileInfo object or IDatabaseInfo object,
   * @param colInfo array of colInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param properties additional properties for controlling the report creation.
   *<p>
   * The properties parameter can have the following properties
   * <li> "side by side layout" -- true for side by side layout or false for vertical blocks.  The default
   *                              is false
   * <li> "optimize memory" -- true for only create StaticReportPanel for the report
   *                          to save server memory.
   * <li> "multi-page export" -- true for export each page into a seperate HTML file.
   * <li> "data sorted" -- true if the data source is sorted on group columns.
   */
  public QbReport(Object parent, int reportType, IDatabaseInfo databaseInfo, ColInfo[] colInfo, String templateFile, Properties properties) {
    QbReportHelper(parent, reportType, databaseInfo, colInfo, templateFile, properties);
  }

  private void QbReportHelper(Object parent, int reportType, IDatabaseInfo databaseInfo, ColInfo[] colInfo, String templateFile, Properties properties) {
    Object[] props = parseProperties(properties);
    boolean sideBySide = ((Boolean) props[0]).booleanValue();
    boolean optimizeMemory = ((Boolean) props[1]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    boolean dataSorted = ((Boolean) props[3]).booleanValue();
    try {
      if (colInfo == null)
        colInfo = LoadReport.getColInfo(templateFile);
      createFromIDatabaseInfo(parent, reportType, databaseInfo, colInfo, templateFile, false, sideBySide, optimizeMemory, multiPage, dataSorted);
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IllegalArgumentException(errorMessage);
    }
    if (report == null) {
      throw new IllegalArgumentException("Cannot Create Report");
    }
  }
  /**
   * load report from a data file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param queryFilename the name of the data file
   * @param colInfo array of colInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   */
  public QbReport(Object parent, int reportType, String queryFilename, ColInfo[] colInfo, String templateFile) {
    this(parent, reportType, queryFilename, colInfo, templateFile, false);
  }

  /**
   * load report from a data file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param queryFilename the name of the data file
   * @param colInfo array of colInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param landscape True for side by side layout
   */
  public QbReport(Object parent, int reportType, String queryFilename, ColInfo[] colInfo, String templateFile, boolean landscape) {
    this(parent, reportType, DATAFILE, queryFilename, colInfo, templateFile, landscape);
  }
  /**
   * load report from a data or query file
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param fileType the file type
   * @param queryFilename the name of the query file
   * @param colInfo array of colInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   */
  public QbReport(Object parent, int reportType, int fileType, String queryFilename, ColInfo[] colInfo, String templateFile) {
    this(parent, reportType, fileType, queryFilename, colInfo, templateFile, false);
  }

  /**
   * load report from a query file or data file
   * @param fileType one of QUERYFILE, DATAFILE, XMLFILE or CLASSFILE
   */
  public QbReport(Object parent, int reportType, int fileType, String queryFilename, ColInfo[] colInfo, String templateFile, boolean landscape) {
    Properties prop = new Properties();
    if (landscape)
      prop.put("side by side layout", "true");
    QbReportHelper(parent, reportType, fileType, queryFilename, colInfo, templateFile, prop);
  }

  public QbReport(Object parent, int reportType, int fileType, String queryFilename, ColInfo[] colInfo, String templateFile, Properties properties) {
    QbReportHelper(parent, reportType, fileType, queryFilename, colInfo, templateFile, properties);
  }

  private void QbReportHelper(Object parent, int reportType, int fileType, String queryFilename, ColInfo[] colInfo, String templateFile, Properties properties) {
    Object[] props = parseProperties(properties);
    boolean sideBySide = ((Boolean) props[0]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    boolean dataSorted = ((Boolean) props[3]).booleanValue();

    try {
      if (colInfo == null)
        colInfo = LoadReport.getColInfo(templateFile);
      // get query file
      if (fileType == QUERYFILE) {
        // create report,
        createFromIDatabaseInfo(parent, reportType, ReportUtil.cast(QueryFileInfo.readFile(queryFilename)), colInfo, templateFile, false, sideBySide, false, multiPage, dataSorted);
        report.queryFilename = queryFilename;
      } else if (fileType == DATAFILE || fileType == XMLFILE || fileType == CLASSFILE) {
        int sourceFileType = 2;
        if (fileType == CLASSFILE)
          sourceFileType = 6;
        else if (fileType == XMLFILE)
          sourceFileType = 4;
        createFromDataFile(parent, reportType, queryFilename, null, colInfo, templateFile, sideBySide, sourceFileType, dataSorted);
        if (report != null)
          report.setExportToMultiPages(multiPage);
      } else {
        throw new IllegalArgumentException("Illegal fileType");
      }
      if (report == null)
        throw new IllegalArgumentException("Cannot Create Report");
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  private void createFromIDatabaseInfo(Object parent, int reportType, sellerio.common.util.IDatabaseInfo databaseInfo, ColInfo[] colInfo, String templateFile, boolean prompt, boolean landscape, boolean optimizeMemory) throws Exception {
    createFromIDatabaseInfo(
      parent,
      reportType,
      databaseInfo,
      colInfo,
      templateFile,
      prompt,
      landscape,
      optimizeMemory,
      isExportToMultiPages(),
      false);
  }

  private void createFromIDatabaseInfo(
    Object parent,
    int reportType,
    sellerio.common.util.IDatabaseInfo databaseInfo,
    ColInfo[] colInfo,
    String templateFile,
    boolean prompt,
    boolean landscape,
    boolean optimizeMemory,
    boolean multiPage,
    boolean dataSorted)
    throws Exception {
    ServerMessage.setParent(parent);
    ColData[] retArray = null;
    QueryFileInfo queryInfo = null;
    boolean b = false;
    // get query file
    if (databaseInfo instanceof IQueryFileInfo) {
      optimizeMemory = false;
      if (!dataSorted && (reportType == SUMMARY || reportType == CROSSTAB)) {
        try {
          String query = databaseInfo.getQuery();
          query = TransformQuery.transform(query, colInfo);

          // get query info from query file
          IQueryInParam[] params1 = ReportUtil.getInParam(databaseInfo);
          QueryInParamSet parmSet = null;
          if (params1 != null) {
            int columnCount = params1.length;
            QueryInParam[] inParams = new QueryInParam[columnCount];
            int[][] map = QueryInParamSet.makeParamMap(query);
            for (int i = 0; i < columnCount; i++) {
              if (params1[i] instanceof sellerio.common.util.IQueryMultiValueInParam) {
                inParams[i] =
                  new QueryMultiValueInParam(
                    map[i],
                    params1[i].getParamName(),
                    params1[i].getPromptName(),
                    params1[i].isMapToColumn(),
                    params1[i].getTableName(),
                    params1[i].getColumnName(),
                    params1[i].getSqlType(),
                    params1[i].getDefaultValue(),
                    params1[i].getValue(),
                    (((sellerio.common.util.IQueryMultiValueInParam) params1[i]).getValues()));
              } else {
                inParams[i] =
                  new QueryInParam(
                    map[i],
                    params1[i].getParamName(),
                    params1[i].getPromptName(),
                    params1[i].isMapToColumn(),
                    params1[i].getTableName(),
                    params1[i].getColumnName(),
                    params1[i].getSqlType(),
                    params1[i].getDefaultValue(),
                    params1[i].getValue());
              }
              if (prompt)
                inParams[i].setValue(params1[i].getDefaultValue());
            }
            parmSet = new QueryInParamSet(inParams);
          }
          DBInfoBasic dbInfo1 = new DBInfoBasic(databaseInfo);
          dbInfo1.setQuery(query);
          queryInfo = new QueryFileInfo("EspressReport", 148, dbInfo1, parmSet);
          retArray = DBAccess.RetrieveResult(QueryFileInfo.getDBAccessParameter(queryInfo), queryInfo, true, false, null, null, null, optimizeMemory);

          b = true;
        } catch (Exception e) {}
      }
      if (!b) {
        queryInfo = new QueryFileInfo("EspressReport", 148, (IQueryFileInfo) databaseInfo);
        // if prompt use the Default Value
        if (prompt) {
          sellerio.common.util.IQueryInParam[] inparams = queryInfo.getInParam();
          for (int i = 0; i < inparams.length; i++) {
            inparams[i].setValue(inparams[i].getDefaultValue());
          }
        }
        retArray = DBAccess.RetrieveResult(QueryFileInfo.getDBAccessParameter(queryInfo), queryInfo, true, false, null, null, null, optimizeMemory);

      }
    } else {
      if (!dataSorted && (reportType == SUMMARY || reportType == CROSSTAB)) {
        try {
          String sql = databaseInfo.getQuery();
          if (reportType == CROSSTAB && optimizeMemory && TransformQuery.isValidQuery(sql, colInfo)) {
            // transform query to get the distinct column values
            String queryDistCol = TransformQuery.transformDistCol(sql, colInfo);

            // retrieve query output
            sql = TransformQuery.transformCrossTab(sql, colInfo);
            DBInfoBasic databaseInfoDistCol = new DBInfoBasic(databaseInfo);
            databaseInfoDistCol.setQuery(queryDistCol);
            colValue = DBInfo.getColData(databaseInfoDistCol, false, null, 0, -1, optimizeMemory)[0].getData();
            if (colValue == null) {
              throw new Exception("No valid column value is found for one shot crosstab.");
            }
          } else
            sql = TransformQuery.transform(sql, colInfo);

          DBInfoBasic databaseInfo1 = new DBInfoBasic(databaseInfo);
          databaseInfo1.setQuery(sql);

          if (optimizeMemory && reportType != CROSSTAB || reportType == CROSSTAB && optimizeMemory && TransformQuery.isValidQuery(sql, colInfo))
            retArray = DBInfo.getColData(databaseInfo1, false, null, 0, 0, optimizeMemory);
          else
            retArray = DBInfo.getColData(databaseInfo1, false, null, 0, -1, optimizeMemory);
          b = true;

          // check if the array comes in the right order
          if (optimizeMemory && reportType == CROSSTAB && !TransformQuery.isValidQuery(sql, colInfo)) {
            b = false;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } else if (reportType == COLUMNAR || reportType == MAILINGLABELS || (reportType == MASTERDETAILS && optimizeMemory)) {
        if (optimizeMemory)
          retArray = DBInfo.getColData(databaseInfo, false, null, 0, 0, optimizeMemory);
        else
          retArray = DBInfo.getColData(databaseInfo, false, null, 0, -1, optimizeMemory);
        b = true;
      }
      if (!b)
        retArray = DBInfo.getColData(databaseInfo, false, null, 0, -1, optimizeMemory);

    }

    // create Java report object
    createReport(reportType, retArray, colInfo, templateFile, b || dataSorted, landscape, optimizeMemory);

    if (report == null)
      throw new IllegalArgumentException("Cannot create the report");
    report.sourceData = 1;
    report.dbInfo = new DBInfo(databaseInfo);
    report.setExportToMultiPages(multiPage);
    if (databaseInfo instanceof IQueryFileInfo) {
      report.queryFilename = null;
      report.setQueryFileInfo(queryInfo);
      report.dbInfo = queryInfo;
    } else {
      report.queryFilename = null;
      report.setQueryFileInfo(null);
    }
  }

  private void createFromDataFile(Object parent, int reportType, String dataFile, ColInfo[] colInfo, String templateFile, boolean landscape, int sourceData)
    throws Exception {
    createFromDataFile(parent, reportType, dataFile, null, colInfo, templateFile, landscape, sourceData, false);
  }

  private void createFromDataFile(
    Object parent,
    int reportType,
    String dataFile,
    XMLFileQueryInfo xmlFileQueryInfo,
    ColInfo[] colInfo,
    String templateFile,
    boolean landscape,
    int sourceData,
    boolean dataSorted)
    throws Exception {

    ServerMessage.setParent(parent);
    // get data file array

    ColData[] retArray = null;
    QueryClassFileInfo queryInfo = null;
    if (sourceData == 6 && ClassFileUtil.isParameterized(dataFile)) {
      queryInfo = new QueryClassFileInfo(dataFile);
      Vector queryInfos = QueryFileInfo.getParameter(queryInfo, false, false, true);
      retArray = (new DataFileInput()).readProcessedData(dataFile, false, null, null, null, 0, -1, (QueryInParamSet) queryInfos.elementAt(0));

    } else {
      retArray = (new DataFileInput()).readProcessedData(dataFile, false, null, null, null, 0, -1, xmlFileQueryInfo, sourceData);
    }

    // create Java report object
    createReport(reportType, retArray, colInfo, templateFile, dataSorted, landscape, false);

    if (report == null)
      throw new IllegalArgumentException("Invalid argument(s).  Cannot create the report");
    report.sourceData = sourceData;
    report.sourceFile = dataFile;
    report.xmlFileQueryInfo = xmlFileQueryInfo;
    report.dbInfo = queryInfo;
  }

  /** load report from a Java ResultSet object,
  @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
  @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
  @param resultSet Java ResultSet object
  @param colInfo array of ColInfo object describes columns in the report
  @param templateFile Template file name with its absolute path (or relative to the report directory)
  */
  public QbReport(Object parent, int reportType, IResultSet resultSet, ColInfo[] colInfo, String templateFile) {
    this(parent, reportType, resultSet, colInfo, templateFile, false);
  }

  /** 
  load report from a Java ResultSet object,
   @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
  @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
  @param resultSet Java ResultSet object
  @param colInfo array of ColInfo object describes columns in the report
  @param templateFile Template file name with its absolute path (or relative to the report directory)
  @param landscape True for side by side layout
  */
  public QbReport(Object parent, int reportType, IResultSet resultSet, ColInfo[] colInfo, String templateFile, boolean landscape) {
    this(parent, reportType, resultSet, colInfo, templateFile, landscape, false);
  }

  /** load report from a Java ResultSet object,
   @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
  @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
  @param resultSet Java ResultSet object
  @param colInfo array of ColInfo object describes columns in the report
  @param templateFile Template file name with its absolute path (or relative to the report directory)
  @param landscape True for side by side layout
  @param dataSorted the data is sorted or not
  */
  public QbReport(Object parent, int reportType, IResultSet resultSet, ColInfo[] colInfo, String templateFile, boolean landscape, boolean dataSorted) {
    Properties prop = new Properties();
    if (landscape)
      prop.put("side by side layout", "true");
    if (dataSorted)
      prop.put("data sorted", "true");
    QbReportHelper(parent, reportType, resultSet, colInfo, templateFile, prop);
  }

  /**
   * load report from a Java ResultSet object,
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param resultSet Java ResultSet object
   * @param colInfo array of ColInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param properties additional properties for controlling the report creation.
   *<p>
   * The properties parameter can have the following properties
   * <li> "side by side layout" -- true for side by side layout or false for vertical blocks.  The default
   *                              is false
   * <li> "multi-page export" -- true for export each page into a seperate HTML file.
   * <li> "data sorted" -- true if the data source is sorted on group columns.
   */
  public QbReport(Object parent, int reportType, IResultSet resultSet, ColInfo[] colInfo, String templateFile, Properties properties) {
    QbReportHelper(parent, reportType, resultSet, colInfo, templateFile, properties);
  }

  private void QbReportHelper(Object parent, int reportType, IResultSet resultSet, ColInfo[] colInfo, String templateFile, Properties properties) {
    Object[] props = parseProperties(properties);
    boolean sideBySide = ((Boolean) props[0]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    boolean dataSorted = ((Boolean) props[3]).booleanValue();
    ServerMessage.setParent(parent);
    ColData[] retArray = null;
    try {
      if (colInfo == null)
        colInfo = LoadReport.getColInfo(templateFile);

      // convert Java ResultSet to array of ColData[] object
      if (resultSet instanceof DbData)
        retArray = ((DbData) resultSet).getColData();
      else
        retArray = ColData.getColData(resultSet);
    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }

    // create Java report object
    createReport(reportType, retArray, colInfo, templateFile, dataSorted, sideBySide);
    if (report != null) {
      report.setExportToMultiPages(multiPage);
      report.sourceData = 0;
      report.originalColDataFromMemSource = report.getColData();
    } else
      throw new IllegalArgumentException("Cannot Create Report");
  }

  /**
   * load report from a SpreadSheet object
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * 	@param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * 	@param spreadSheet	Object reference to a object implementing ISpreadSheetModel interface
   * 	@param colInfo array of ColInfo object describes columns in the report
   * 	@param templateFile Template file name with its absolute path (or relative to the report directory)
   */
  public QbReport(Object parent, int reportType, ISpreadSheetModel spreadSheet, ColInfo[] colInfo, String templateFile) {
    this(parent, reportType, spreadSheet, colInfo, templateFile, false);
  }
  /**
   * load report from a SpreadSheet object
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * 	@param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * 	@param spreadSheet	Object reference to a object implementing ISpreadSheetModel interface
   * 	@param colInfo array of ColInfo object describes columns in the report
   * 	@param templateFile Template file name with its absolute path (or relative to the report directory)
   * 	@param landscape True for side by side layout
   *  
   */
  public QbReport(Object parent, int reportType, ISpreadSheetModel spreadSheet, ColInfo[] colInfo, String templateFile, boolean landscape) {
    Properties prop = new Properties();
    if (landscape)
      prop.put("side by side layout", "true");
    QbReportHelper(parent, reportType, spreadSheet, colInfo, templateFile, prop);
  }

  /**
   * load report from a SpreadSheet object,
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART 
   * @param spreadSheet Object reference to a object implementing ISpreadSheetModel interface 
   * @param colInfo array of ColInfo object describes columns in the report 
   * @param templateFile Template file name with its absolute path (or relative to the report directory) 
   * @param properties additional properties for controlling the report creation. 
   * 
   * <p> 
   * The properties parameter can have the following properties 
   * <li> "side by side layout" -- true for side by side layout or false for vertical blocks. The default 
   *                              is false 
   * <li> "multi-page export" -- true for export each page into a seperate HTML file. 
   * <li> "data sorted" -- true if the data source is sorted on group columns. 
   */
  public QbReport(Object parent, int reportType, ISpreadSheetModel spreadSheet, ColInfo[] colInfo, String templateFile, Properties properties) {
    QbReportHelper(parent, reportType, spreadSheet, colInfo, templateFile, properties);
  }

  private void QbReportHelper(Object parent, int reportType, ISpreadSheetModel spreadSheet, ColInfo[] colInfo, String templateFile, Properties properties) {
    Object[] props = parseProperties(properties);
    boolean sideBySide = ((Boolean) props[0]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    boolean dataSorted = ((Boolean) props[3]).booleanValue();
    ServerMessage.setParent(parent);
    try {
      if (colInfo == null)
        colInfo = LoadReport.getColInfo(templateFile);

    } catch (Exception e) {
      throw new IllegalArgumentException(e.getMessage());
    }

    this.spreadSheet = spreadSheet;

    // create Java report object
    createReport(reportType, ColData.getColData(spreadSheet), colInfo, templateFile, dataSorted, sideBySide, false);
    if (report != null) {
      report.setExportToMultiPages(multiPage);
      report.sourceData = 0;
      report.originalColDataFromMemSource = report.getColData();
      spreadSheetListener = new CSpreadSheetListener();
      spreadSheet.addSpreadSheetModelListener(spreadSheetListener);

    } else
      throw new IllegalArgumentException("Cannot Create Report");
  }

  /**
   * load report from an array of DataSheet objects,
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param sheets array of DataSheet objects
   * @param colInfo array of ColInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   */
  public QbReport(Object parent, int reportType, DataSheet[] sheets, ColInfo[] colInfo, String templateFile) {
    this(parent, reportType, sheets, colInfo, templateFile, false);
  }

  /**
   * load report from an array of DataSheet objects,
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param sheets array of DataSheet objects
   * @param colInfo array of ColInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param landscape True for side by side layout
   */
  public QbReport(Object parent, int reportType, DataSheet[] sheets, ColInfo[] colInfo, String templateFile, boolean landscape) {
    Properties prop = new Properties();
    if (landscape)
      prop.put("side by side layout", "true");
    QbReportHelper(parent, reportType, sheets, colInfo, templateFile, prop);
  }

  /**
   * load report from an array of DataSheet objects,
   * @param parent The <code>Frame</code> (or <code>Applet</code>) as the parent of the generated dialogs (<code>null</code> means no parent)
   * @param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * @param sheets array of DataSheet objects
   * @param colInfo array of ColInfo object describes columns in the report
   * @param templateFile Template file name with its absolute path (or relative to the report directory)
   * @param properties additional properties for controlling the report creation.
   *<p>
   * The properties parameter can have the following properties
   * <li> "side by side layout" -- true for side by side layout or false for vertical blocks.  The default
   *                              is false
   * <li> "multi-page export" -- true for export each page into a seperate HTML file.
   * <li> "data sorted" -- true if the data source is sorted on group columns.
   */
  public QbReport(Object parent, int reportType, DataSheet[] sheets, ColInfo[] colInfo, String templateFile, Properties properties) {
    QbReportHelper(parent, reportType, sheets, colInfo, templateFile, properties);
  }

  private void QbReportHelper(Object parent, int reportType, DataSheet[] sheets, ColInfo[] colInfo, String templateFile, Properties properties) {
    Object[] props = parseProperties(properties);
    boolean sideBySide = ((Boolean) props[0]).booleanValue();
    boolean multiPage = ((Boolean) props[2]).booleanValue();
    boolean dataSorted = ((Boolean) props[3]).booleanValue();
    try {
      ServerMessage.setParent(parent);
      if (colInfo == null)
        colInfo = LoadReport.getColInfo(templateFile);
      if (sheets != null && sheets.length > 0) {
        Vector colDataReferenceVector = new Vector();
        Object[] source = new Object[sheets.length];
        int[] sourceType = new int[sheets.length];
        for (int i = 0; i < sheets.length; i++) {
          // get colData[] object of the sheet
          colDataReferenceVector.addElement(sheets[i].getColData());
          // keep the sources only if every sheet has one
          if (source != null) {
            if (sheets[i].getSource() == null) {
              source = null;
              sourceType = null;
            } else {
              source[i] = sheets[i].getSource();
              sourceType[i] = sheets[i].getSourceType();
            }
          }
        }
        // create Java report object
        createReport(reportType, ColData.merge(colDataReferenceVector, true), colInfo, templateFile, dataSorted, sideBySide);

        if (report != null) {
          report.setExportToMultiPages(multiPage);
          if (source != null) {
            report.sourceData = 3;
            report.sourceList = source;
            report.sourceType = sourceType;
          } else {
            report.sourceData = 0;
          }
        } else
          throw new IllegalArgumentException("Cannot Create Report");
      } else throw new IllegalArgumentException("DataSheet is null");
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  protected QbReport(Report report) {
    this.report = report;
    subReports = report.subReports;
  }

  /**
   * This method is used to create and load a IReport with Template instead of loading one from file
   * 	@param reportType Report type: QbReport.STANDARD / QbReport.CROSSTAB / QbReport.CHART / QbReport.CROSSTAB_CHART
   * 	@param retArray DbColData[] object
   * 	@param colInfo array of colInfo object describes columns in the report
   * 	@param templateFileName String
   * 	@param landscape True for side by side layout
   */
  public void createReport(int reportType, ColData[] retArray, ColInfo[] colInfo, String templateFileName, boolean landscape) {
    createReport(reportType, retArray, colInfo, templateFileName, false, landscape);
  }

  public void createReport(int reportType, ColData[] retArray, ColInfo[] colInfo, String templateFileName, boolean dataSorted, boolean landscape) {
    createReport(reportType, retArray, colInfo, templateFileName, dataSorted, landscape, false);
  }

  public void createReport(int reportType, ColData[] retArray, ColInfo[] colInfo, String templateFileName, boolean dataSorted, boolean landscape, boolean optimizeMemory) {
    if (errorMessage == null) {
      try {
        // create report object
        if (retArray != null) {
          report = new Report(retArray, optimizeMemory);
          report.colDataSorted = dataSorted;
          if (colValue != null)
            report.distColValue = colValue;
        } else if (report != null) {
          report = new Report(report);
          if (colValue != null)
            report.distColValue = colValue;
        } else
          throw new IllegalArgumentException("Null data argument");

        if (reportType == MASTERDETAILS)
          report.setSideBySideLayout(landscape);

        report.createTable(reportType, colInfo);
      } catch (Exception e) {
        errorMessage = IOUtil.getStackTrace(e);
      }
      if (templateFileName != null) {
        try {
          report = loadTemplate(templateFileName);
        } catch (Exception e) {
          errorMessage = "Failed to load template " + e.toString();
        }
      }
      // setup drill down report tree
      initDrillDownTree(report, null);

      // setup sub-reports
      setSubReports(report, new Vector());
    }
  }

  public QbReport(QbReport qbReport) {
    // create report object

    if (qbReport == null)
      throw new IllegalArgumentException("Null report object");

    try {
      report = new Report(qbReport.report);
      root = qbReport.root;
      subReports = qbReport.subReports;
      report.subReports = subReports;
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IllegalArgumentException(errorMessage);
    }
    if (report == null) {
      throw new IllegalArgumentException("Cannot Create Report");
    }
  }

  public boolean isForDeploy() {
    return report.isForDeploy();
  }

  public void setForDeploy(boolean forDeploy) {
    report.setForDeploy(forDeploy);
  }

  public static boolean isForExportOnly() {
    return oneShotExport;
  }

  /**
   * one shot export only.
   */
  public static void setForExportOnly(boolean oneShotExport) {
    QbReport.oneShotExport = oneShotExport;
  }

  /**
   * set the number of records for export table.
   */
  public static void setInputDataBlockSize(int size) {
    Report.setInputDataBlockSize(size);
  }

  public static int getInputDataBlockSize() {
    return Report.getInputDataBlockSize();
  }

  public static boolean isExportToMultiPages() {
    return exportToMultiPages;
  }

  /**
   * default is false, export to one single page.
   */
  public static void setExportToMultiPages(boolean multiPages) {
    QbReport.exportToMultiPages = multiPages;
    Report.setStaticExport(new Boolean(multiPages));
  }

  public boolean isMultiPageExp() {
    return report.isExportToMultiPages();
  }

  public void setMultiPageExp(boolean multiPage) {
    report.setExportToMultiPages(multiPage);
  }

  /**
   * Get the report HTML Title from report option
   *
   */
  public String getHTMLTitle() {
    return report.getHTMLTitle();
  }

  /**
   * Set the report HTML Title to report option
   *
   */
  public void setHTMLTitle(String title) {
    report.setHTMLTitle(title);
  }

  //set the delimiter use in export text
  public void setExportDelimiter(int delimiter) {
    report.setExportDelimiter(delimiter);
  }

  public static void deleteViewFile(String str) {
    PageReport.delete(str);
  }

  public void setApplyExcelFormat(boolean flag) {
    report.setApplyExcelFormat(flag);
  }

  /**
   * Change the report layout with the input template file for client side report
   * @param templateFile applied template file
   * @exception Exception
   */
  public void applyTemplate(String templateFile) throws Exception {
    applyTemplate(templateFile, false);
  }

  public void applyTemplate(String templateFile, boolean dataSorted) throws Exception {
    report = loadTemplate(templateFile, dataSorted, true);
  }

  public void applyTemplate(String templateFile, boolean dataSorted, boolean copyEmptySection) throws Exception {
    report = loadTemplate(templateFile, dataSorted, copyEmptySection);
  }

  public void applyTemplate(byte[] b, boolean isDps) throws Exception {
    report = loadTemplate(b, isDps);
  }

  /**
   * Load report layout from a template file
   * @param templateFile applied template file
   * @exception Exception
   */
  Report loadTemplate(String templateFile) throws Exception {
    return loadTemplate(templateFile, false, true);
  }

  Report loadTemplate(String templateFile, boolean dataSorted, boolean copyEmptySection) throws Exception {
    LoadReport loader = null;
    try {
      loader = new LoadReport();
      loader.setCopyEmptySection(copyEmptySection);
      return loader.loadTemplateFromFile(templateFile, dataSorted, report);
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IOException(e.toString());
    }
  }

  /**
   * Load report layout from a byte array
   * @param isBinary true for binary (.dps), false for text (.xml)
   * @exception Exception
   */
  Report loadTemplate(byte[] b, boolean isBinary) throws Exception {
    Report report = null;
    try {
      if (isBinary) {
        ByteArrayInputStream is = new ByteArrayInputStream(b);
        DataInputStream in = new DataInputStream(is);
        report = (new LoadReport()).loadTemplate(this.report, in);
        in.close();
        is.close();
      } else {
        report = (new LoadXMLReport()).loadTemplateFromByteArray(b, this.report);
      }

      return report;
    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IOException(e.toString());
    }
  }

  /**
   * Load report rpt file
   */
  private Report loadReportFromFile(
    String fName,
    Vector paramValueVector,
    Vector formulaParamValueVector,
    boolean dataSorted,
    boolean optimizeMemory,
    boolean useBackupData,
    String securityLevel)
    throws IOException {
    LoadReport loader = null;
    Report report = null;
    try {
      loader = new LoadReport(false, optimizeMemory);
      loader.setSecurityLevel(securityLevel);
      loader.setBackupDataUsed(useBackupData);
      report = loader.loadReportFromFile(fName, paramValueVector, formulaParamValueVector, dataSorted, promptForParamValue);
      report.setNullDataOption(report.getNullDataOption(), true);

      // setup drill down report tree
      Vector childNodes = loader.getChildNodes();
      initDrillDownTree(report, loader.getDrillDownNode(), childNodes);

      // setup sub-reports
      setSubReports(report, loader.getSubReports());

    } catch (Exception e) {
      e.printStackTrace();
      errorMessage = IOUtil.getStackTrace(e);
      throw new IOException(e.toString());
    }
    return report;
  }

  private Report loadReportFromByteArray(
    byte[] source,
    Vector paramValueVector,
    Vector formulaParamValueVector,
    boolean dataSorted,
    boolean optimizeMemory,
    boolean useBackupData,
    String securityLevel)
    throws IOException {
    LoadReport loader = null;
    Report report = null;
    try {
      loader = new LoadReport(false, optimizeMemory);
      loader.setSecurityLevel(securityLevel);
      loader.setBackupDataUsed(useBackupData);

      ByteArrayInputStream is = new ByteArrayInputStream(source);
      report = loader.loadReport(new DataInputStream(is), paramValueVector, formulaParamValueVector, dataSorted);
      report.setNullDataOption(report.getNullDataOption(), true);

      // setup drill down report tree
      Vector childNodes = loader.getChildNodes();
      initDrillDownTree(report, loader.getDrillDownNode(), childNodes);

      // setup sub-reports
      setSubReports(report, loader.getSubReports());

    } catch (Exception e) {
      errorMessage = IOUtil.getStackTrace(e);
      throw new IOException(e.toString());
    }
    return report;
  }

  public final void setParent(Object parent) {
    ServerMessage.setParent(parent);
  }

  public final Object getParent() {
    return ServerMessage.getParent();
  }

  public final void setFrame(Frame frame) {
    ServerMessage.setFrame(frame);
  }

  public final Frame getFrame() {
    return ServerMessage.getFrame();
  }

  public final void setApplet(Applet applet) {
    ServerMessage.setApplet(applet);
  }

  public final Applet getApplet() {
    return ServerMessage.getApplet();
  }

  /**
	Get error message
	@return Error message
	*/
  public final String getErrorMessage() {
    return errorMessage;
  }
  /**
	@return version of EspressReport Kernel
	*/
  public static String getVersion() {
    return ("EspressReport 3.5 (VERSION 148)");
  }

  public static boolean isEspressManagerUsed() {
    return ServerMessage.useServer;
  }

  public static void setEspressManagerUsed(boolean isUsed) {
    ServerMessage.useServer = isUsed;
  }

  /**
   * set custom defined functions to QbReport
   *
   */
  public void setCustomDefinedFunctions(ICustomDefinedFunctions functions) {
    Report.setCustomDefinedFunctions(functions);
  }

  /**
   * get the custom defined functions for QbReport
   */
  public ICustomDefinedFunctions getCustomDefinedFunctions() {
    return Report.getCustomDefinedFunctions();
  }

  /**
	@param URL URL String
	*/
  public static void setConnectURLForServer(String URL) {
    ServerMessage.setConnectURL(URL);
  }

  public static void useHttp(boolean b) {
    if (b)
      ServerMessage.useHttp();
    else
      ServerMessage.useSocket();
  }

  /**
	Does nothing.
	*/
  public final void loadFile(String fileName) throws IOException {
  }

  /**
   * Get the Report object if user want to access any Report object. Use this method with caution.
   *
   * @return Report
   */
  public Report getReportObj() {
    return report;
  }

  /** 
     Sets an object to customize the content of the string somehow 
	@param customizer string customizer
	*/
  public final void setStringCustomizer(IStringCustomizer customizer) {
    report.setStringCustomizer(customizer);
  }

   /**
     Get the PageHeader Object
*/
  public ReportSection getPageHeader() {
    return report.getPageHeader();
  }
  /**
     Get the ReportHeader Object
*/
  public ReportSection getReportHeader() {
    return report.getReportHeader();
  }
  /**
     Get the ReportFooter Object
*/
  public ReportSection getReportFooter() {
    return report.getReportFooter();
  }
  /**
     Get the PageFooter Object
*/
  public ReportSection getPageFooter() {
    return report.getPageFooter();
  }
  /**
     set the PageHeader Object
*/
  public void setPageHeader(ReportSection pageHeader) {
    report.setPageHeader(pageHeader);
  }
  /**
     set the ReportHeader Object
*/
  public void setReportHeader(ReportSection reportHeader) {
    report.setReportHeader(reportHeader);
  }
  /**
     set the ReportFooter Object
*/
  public void setReportFooter(ReportSection reportFooter) {
    report.setReportFooter(reportFooter);
  }
  /**
     set the PageFooter Object
*/
  public void setPageFooter(ReportSection pageFooter) {
    report.setPageFooter(pageFooter);
  }

  /**
     Return width of page
	@return width
	*/
  public double getPageWidth() {
    return report.getPageWidth();
  }
  /**
     Return height of page
	@return height
	*/
  public double getPageHeight() {
    return report.getPageHeight();
  }
  /**
     Return page orientation
	@return page orientation: QbReport.PORTRAIT or QbReport.LANDSCAPE
	*/
  public int getOrientation() {
    return report.getOrientation();
  }
  /**
     Set page orientation
	@param orientation: QbReport.PORTRAIT or QbReport.LANDSCAPE
	*/
  public void setOrientation(int orientation) {
    report.setOrientation(orientation, true);
  }
  /**
     @return top margin of page
*/
  public double getTopMargin() {
    return report.getTopMargin();
  }
  /**
     @return bottom margin of page
*/
  public double getBottomMargin() {
    return report.getBottomMargin();
  }
  /**
     @return left margin of page
*/
  public double getLeftMargin() {
    return report.getLeftMargin();
  }
  /**
     @return right margin of page
*/
  public double getRightMargin() {
    return report.getRightMargin();
  }
  /**
     Get top margin of HTML page
     @return Top margin of HTML page
*/
  public double getDHTMLTopMargin() {
    return report.getDHTMLTopMargin();
  }
  /**
     If repeat top margin of HTML page on every page
*/
  public boolean isDHTMLTopMarginRepeatOnEveryPage() {
    return report.isDHTMLTopMarginRepeatOnEveryPage();
  }
  /**
     @param width width of page
	*/
  public void setPageWidth(double width) {
    report.setPageWidth(width);
  }
  /**
     @param height height of page
	*/
  public void setPageHeight(double height) {
    report.setPageHeight(height);
  }
  /**
     @param margin Top margin of page
*/
  public void setTopMargin(double margin) {
    report.setTopMargin(margin);
  }
  /**
     @param margin bottom margin of page
*/
  public void setBottomMargin(double margin) {
    report.setBottomMargin(margin);
  }
  /**
     @param margin left margin of page
*/
  public void setLeftMargin(double margin) {
    report.setLeftMargin(margin);
  }
  /**
     @param margin  right margin of page
*/
  public void setRightMargin(double margin) {
    report.setRightMargin(margin);
  }
  /**
    set top margin of HTML page
     @param margin Top margin of HTML page
*/
  public void setDHTMLTopMargin(double margin) {
    report.setDHTMLTopMargin(margin);
  }
  /**
     If repeat top margin of HTML page on every page
     @param repeat If repeat top margin of HTML page on every page
*/
  public void setDHTMLTopMarginRepeatOnEveryPage(boolean repeat) {
    report.setDHTMLTopMarginRepeatOnEveryPage(repeat);
  }
  /**
     Set is Adjust font or not
	@param isAdjust true if adjust font
	*/
  public void setAdjustFont(boolean isAdjust) {
    report.setAdjustFont(isAdjust);
  }
  /**
     @return true if adjust font
*/
  public boolean isAdjustFont() {
    return report.isAdjustFont();
  }

  /** 
	 load font mapping
	 */
  public void setFontMapping(String fontName, int fontStyle, String mappedFontName) {

    Hashtable fontMap = report.getFontMapping();

    if (fontMap == null) {
      fontMap = new Hashtable();
    }

    String fontString = fontName;

    if (fontStyle == Font.BOLD) {
      fontString += " BOLD";
    } else if (fontStyle == Font.ITALIC) {
      fontString += " ITALIC";
    } else if (fontStyle == Font.BOLD + Font.ITALIC) {
      fontString += " BOLDITALIC";
    } else {
      fontString += " PLAIN";
    }
    fontMap.put(fontString, mappedFontName);
    report.setFontMapping(fontMap);
  }
  /**
	Get all font mapping information for a report
	*/
  public Hashtable getFontMapping() {
    return report.getFontMapping();
  }

  /**
	Set all font mapping information for a report
  	*/
  public void setFontMapping(Hashtable fontMap) {
    report.setFontMapping(fontMap);
  }
  /**
     Return the first ReportTable object
	@return the first ReportTable object
*/
  public ReportTable getTable() {
    if (report.getReportTables().size() == 0)
      return null;
    return (ReportTable) report.getReportTables().elementAt(0);
  }

  /**
	@param exportType QbReport.HTML / QbReport.TEXT / QbReport.JDBC / QbReport.REPORT
	@param fileName Local file name with its absolute path (or relative to report directory)
	@exception     Exception
	*/
  public void export(int exportType, String fileName) throws Exception {
    export(exportType, fileName, null, null, 3900);
  }

  /**
   * @param exportType
   * @param fileName
   * @param drillDownImagePath
   *
   * @exception Exception
   */
  public void export(int exportType, String fileName, String drillDownImagePath, String servletURL, int drillDownVersion) throws Exception {
    boolean nameChanged = !fileName.equals(report.currentNode.getFileName());

    if (exportType != RPT && exportType != XML_TEMPLATE || !nameChanged) {
      report.currentNode.setFileName(fileName);
      saveDrillDownReports(report.currentNode, false);
    } else {
      report.currentNode.setFileName(fileName);
      saveDrillDownReports(report.currentNode, true);
    }

    if (exportType == RPT || exportType == XML_TEMPLATE)
      saveSubReports(fileName, nameChanged);

    if (root != null && report.currentNode.equals(root)) {
      report.export(exportType, fileName, report.currentNode, drillDownImagePath, servletURL, drillDownVersion);
    } else {
      report.export(exportType, fileName, null, drillDownImagePath, servletURL, drillDownVersion);
    }
  }

  /**
	@param exportType QbReport.HTML / QbReport.TEXT / QbReport.JDBC / QbReport.REPORT / QbReport.RTF / QbReport.CSV /SQL / PDF
	@param outputStream Stream to hold output (view) of report
	@exception     Exception
	*/
  public void export(int exportType, OutputStream outputStream) throws Exception {
    export(exportType, outputStream, null, null, 3900);
  }

  /**
   * @param exportType
   * @param outputStream
   * @param drillDownImagePath
   *
   * @exception Exception
   */
  public void export(int exportType, OutputStream outputStream, String drillDownImagePath, String servletURL, int drillDownVersion) throws Exception {
    if (exportType == RPT) {
      saveDrillDownReports(report.currentNode, true);
      saveSubReports("TEMP", true);
    } else
      saveDrillDownReports(report.currentNode, false);

    if (root != null && report.currentNode.equals(root)) {
      report.export(exportType, outputStream, null, report.currentNode, false, -1, drillDownImagePath, servletURL, drillDownVersion);
    } else {
      report.export(exportType, outputStream, null, null, false, -1, drillDownImagePath, servletURL, drillDownVersion);
    }
  }

  /**
	@param exportType QbReport.HTML / QbReport.TEXT / QbReport.JDBC / QbReport.REPORT / QbReport.RTF / QbReport.CSV /SQL / PDF
	@param outputStream Stream to hold output (view) of report
	@param pageNo Page to be printed
	@exception     Exception
	*/
  public void export(int exportType, OutputStream outputStream, int pageNo) throws Exception {
    export(exportType, outputStream, pageNo, null, null, 3900);
  }

  /**
   * @param exportType
   * @param outputStream
   * @param pageNo
   * @param drillDownImagePath
   *
   * @exception Exception
   */
  public void export(int exportType, OutputStream outputStream, int pageNo, String drillDownImagePath, String servletURL, int drillDownVersion) throws Exception {
    if (root != null && report.currentNode.equals(root)) {
      report.export(exportType, outputStream, null, report.currentNode, true, pageNo, drillDownImagePath, servletURL, drillDownVersion);
    } else {
      report.export(exportType, outputStream, null, null, true, pageNo, drillDownImagePath, servletURL, drillDownVersion);
    }
  }

  /** Return header for Dynamic HTML*/
  public String getDHTMLHeader() {
    return "<meta http-equiv=\"Content-Style-Type\" content=\"text/css\" charset=\"Cp1252\">";        
  }

  public void setHeadTagIncluded(boolean isIncluded) {
    report.setHeadTagIncluded(isIncluded);
  }
  public boolean isHeadTagIncluded() {
    return report.isHeadTagIncluded();
  }

  /**
   * convert color to saved HTML string format
   * @param color
   * @return String with its value after convert
   */
  private String colorToHTML(Color color) {
    String reStr = "";

    String numstr = Integer.toHexString(color.getRed());
    if (numstr.length() < 2)
      numstr = "0" + numstr;
    reStr += numstr;

    numstr = Integer.toHexString(color.getGreen());
    if (numstr.length() < 2)
      numstr = "0" + numstr;
    reStr += numstr;

    numstr = Integer.toHexString(color.getBlue());
    if (numstr.length() < 2)
      numstr = "0" + numstr;
    reStr += numstr;

    return reStr;
  }

  /**
	Set parameter page header
	*/
  public void setParamPageHeader(String header) {
    this.paramPageHeader = header;
  }

  /**
	Set parameter page footer
	*/
  public void setParamPageFooter(String footer) {
    this.paramPageFooter = footer;
  }

  /**
	Set parameter page title
	*/
  public void setParamPageTitle(String title) {
    this.paramPageTitle = title;
  }

  /**
	Set parameter page title font name
	*/
  public void setParamPageTitleFontName(String name) {
    this.paramPageTitleFontName = name;
  }

  /**
	Set parameter page title font size
	*/
  public void setParamPageTitleFontSize(int size) {
    this.paramPageTitleFontSize = size;
  }

  /**
	Set parameter page title font style
	*/
  public void setParamPageTitleFontStyle(int style) {
    this.paramPageTitleFontStyle = style;
  }

  /**
	Set parameter page title font color
	*/
  public void setParamPageTitleFontColor(String color) {
    this.paramPageTitleFontColor = color;
  }
  /**
	Set parameter page title font color
	*/
  public void setParamPageTitleFontColor(Color color) {
    this.paramPageTitleFontColor = colorToHTML(color);
  }

  /**
	Set parameter page text font name
	*/
  public void setParamPageTextFontName(String name) {
    this.paramPageTextFontName = name;
  }

  /**
	Set parameter page text font size
	*/
  public void setParamPageTextFontSize(int size) {
    this.paramPageTextFontSize = size;
  }

  /**
	Set parameter page text font style
	*/
  public void setParamPageTextFontStyle(int style) {
    this.paramPageTextFontStyle = style;
  }

  /**
	Set parameter page text font color
	*/
  public void setParamPageTextFontColor(String color) {
    this.paramPageTextFontColor = color;
  }

  /**
	Set parameter page text font color
	*/
  public void setParamPageTextFontColor(Color color) {
    this.paramPageTextFontColor = colorToHTML(color);
  }

  /**
	Set parameter page border color
	*/
  public void setParamPageBorderColor(String color) {
    this.paramPageBorderColor = color;
  }
  /**
	Set parameter page border color
	*/
  public void setParamPageBorderColor(Color color) {
    this.paramPageBorderColor = colorToHTML(color);
  }

  /**
	Set parameter page border thickness
	*/
  public void setParamPageBorderThickness(int thickness) {
    this.paramPageBorderThickness = thickness;
  }

  /**
	Set parameter page alignment:
	QbReport.LEFT_ALIGN/ QbReport.CENTER_ALIGN/ QbReport.RIGHT_ALIGN
	*/
  public void setParamPageAlignment(int alignment) {
    this.paramPageAlignment = alignment;
  }

  /**
	Set parameter page layout:
	QbReport.STACKED OR QbReport.TABULAR 
	*/
  public void setParamPageLayout(int layout) {
    this.paramPageLayout = layout;
  }

  /**
	Set parameter page resetEnabled
	*/
  public void setParamPageResetEnabled(boolean resetEnabled) {
    this.paramPageResetEnabled = resetEnabled;
  }

  /**
	Set parameter page outerBorder
	*/
  public void setParamPageOuterBorder(boolean outerBorder) {
    this.paramPageOuterBorder = outerBorder;
  }

  /**
   * Returns the HTML parameter page, or null if the report has no parameters.
   */
  public String getHTMLParamPage(String rptFilename, int isNewWindow) {
    return getHTMLParamPage(rptFilename, getSecurityLevel(), isNewWindow, null);
  }

  public String getHTMLParamPage(String rptFilename, String securityLevel, int isNewWindow) {
    return getHTMLParamPage(rptFilename, securityLevel, isNewWindow, null);
  }

  public String getHTMLParamPage(String rptFilename, int isNewWindow, String servletName) {
    return getHTMLParamPage(rptFilename, getSecurityLevel(), isNewWindow, servletName);
  }

  /**
   * Returns the HTML parameter page.
   *
   * return null if there is no query or formula parameter
   * return String for the HTML param page
   */
  public String getHTMLParamPage(String rptFilename, String securityLevel, int isNewWindow, String servletName) {
    boolean paramReport = getParamReport(rptFilename);

    if (servletName == null)
      servletName = getParamReportServletName();

    if (paramReport) {
      return report.getHTMLParamPage(rptFilename, securityLevel, isNewWindow, servletName);
    } else
      return null;
  }

  public String getHTMLParamPageBody(String rptFilename, int isNewWindow) {
    return getHTMLParamPageBody(rptFilename, getSecurityLevel(), isNewWindow, null);
  }

  public String getHTMLParamPageBody(String rptFilename, String securityLevel, int isNewWindow) {
    return getHTMLParamPageBody(rptFilename, securityLevel, isNewWindow, null);
  }

  public String getHTMLParamPageBody(String rptFilename, int isNewWindow, String servletName) {
    return getHTMLParamPageBody(rptFilename, getSecurityLevel(), isNewWindow, servletName);
  }

  public String getHTMLParamPageBody(String rptFilename, String securityLevel, int isNewWindow, String servletName) {
    boolean paramReport = getParamReport(rptFilename);

    if (servletName == null)
      servletName = getParamReportServletName();

    if (paramReport) {
      return report.getHTMLParamPageBody(rptFilename, securityLevel, isNewWindow, servletName);
    } else
      return null;
  }

  /**
   * get parameter report
   *
   * @return true if the report has query or formula parameters
   */
  private boolean getParamReport(String rptFilename) {
    try {
      promptForParamValue = false;
      if (report == null) {
        report = loadReportFromFile(rptFilename, null, null, false, false, false, null);
      }

      report.setParamPageHeader(paramPageHeader);
      report.setParamPageFooter(paramPageFooter);
      report.setParamPageTitle(paramPageTitle);
      report.setParamPageTitleFontName(paramPageTitleFontName);
      report.setParamPageTitleFontSize(paramPageTitleFontSize);
      report.setParamPageTitleFontStyle(paramPageTitleFontStyle);
      report.setParamPageTitleFontColor(paramPageTitleFontColor);
      report.setParamPageTextFontName(paramPageTextFontName);
      report.setParamPageTextFontSize(paramPageTextFontSize);
      report.setParamPageTextFontStyle(paramPageTextFontStyle);
      report.setParamPageTextFontColor(paramPageTextFontColor);
      report.setParamPageBorderColor(paramPageBorderColor);
      report.setParamPageBorderThickness(paramPageBorderThickness);
      report.setParamPageAlignment(paramPageAlignment);
      report.setParamPageLayout(paramPageLayout);
      report.setParamPageResetEnabled(paramPageResetEnabled);
      report.setParamPageOuterBorder(paramPageOuterBorder);

    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    boolean isPrompt = false;

    if (report != null) {
      IInputData idb = getInputData();
      if (idb.getDatabaseInfo() != null && idb.getDatabaseInfo() instanceof IQueryFileInfo ||
        (report.getFormulaParameters() != null && report.getFormulaParameters().size() > 0)) {
        isPrompt = true;
      }
    }
    return isPrompt;
  }

  private String getParamReportServletName() {
    String host = null;
    String servlet_directory = report.getServletDirectory();

    if (servlet_directory != null) {
      host = servlet_directory.replace('\\', '/');

      if (!host.startsWith("/"))
        host = "/" + host;

      if (!host.endsWith("/"))
        host += "/";
    } else
      host = "/servlet/";

    return "http://"
      + report.serverName
      + ":"
      + report.servletRunnerPort
      + host
      + "ParamReportGeneratorServlet";
  }

  /**
     Exports report to a Byte array
     @exception Exception
     */
  public byte[] exportReportToByteArray() throws Exception {
    ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
    export(RPT, os);
    os.close();
    return os.toByteArray();
  }

  /**
   * setDynamicExport(true) if DHTML is used for export
   *
   */
  public void setDynamicExport(boolean isDynamic, String interval, int height) {
    report.setDynamicExport(isDynamic, interval, height);
  }
  /**
   * return true for generating DHTML, or false for generating HTML
   *
   */
  public boolean isDynamicExport() {
    return report.isDynamicExport();
  }

  /**
     Exports report to a string
     @exception Exception
     */
  public String exportReportToString() throws Exception {
    byte[] aByte = exportReportToByteArray();

    StringBuffer buf = new StringBuffer(aByte.length);
    for (int i = 0; i < aByte.length; i++) {
      buf = buf.append(aByte[i] + " ");
    }

    return buf.toString();
  }

  /**
     Draw report to given Graphics object.
	@param g Graphics object
	@exception     Exception
	*/
  public void draw(Graphics g, int pageNo, int sectionNo) throws Exception {
    (new ReportUI(report, g)).draw(g, pageNo, sectionNo);
  }

  /**
     Return total pages for printing
     @return total pages
     @exception Exception
     */
  public int getTotalPages(Graphics g) throws Exception {
    return (new ReportUI(report, g)).getTotalPages();
  }

  /**
	Return total sections
	@return total sections
	@exception 	Exception
	*/
  public int getTotalSections(Graphics g) throws Exception {
    return (new ReportUI(report, g)).getTotalSections();
  }

  /**
	Auto fit column width
	*/
  public void autoFitColumns() {
    report.autoFitColumns();
  }

  /**
     Show Print dialog to print the report using default printer, which is defined by OS
     @param g Graphics object
     @exception     Exception
     */
  public void print(Graphics g) throws Exception {
    if (IOUtil.isJava2D())
      PrintReport.printUsingSwing(new ReportUI(report, g));
    else
      print();
  }

  /**
     Show Print dialog to print the report using default printer, which is defined by OS
     @exception     Exception
     */
  public void print() throws Exception {
    if (IOUtil.isJava2D())
      PrintReport.printUsingSwing(new ReportUI(report, IOUtil.getOffScreenGraphics()));
    else if (ServerMessage.getFrame() != null)
      print(ServerMessage.getFrame());
    else
      print(new Frame());
  }

  /**
     Show Print dialog to print the report using default printer, which is defined by OS
     @param frame Frame to be used as parent of PrintDialog
     @exception     Exception
     */
  public void print(Frame frame) throws Exception {
    if (IOUtil.isJava2D())
      PrintReport.printUsingSwing(new ReportUI(report, IOUtil.getOffScreenGraphics()));
    else
      (new PrintReport(report, frame)).print();
  }

  /**
     Print the report using default printer, which is defined by OS, without show the print dialog
     @param numberOfCopy Number of Copies
     @param percentage   100 means 100%, 200 means 2 times
     @exception     Exception
     */
  public void print(int numberOfCopy, int percentage) throws Exception {
    if (IOUtil.isJava2D())
      PrintReport.printUsingSwing(new ReportUI(report, IOUtil.getOffScreenGraphics()), numberOfCopy, percentage);
    else if (ServerMessage.getFrame() == null)
      print(new Frame());
    else
      print(ServerMessage.getFrame());
  }
  /**
    Print the report using the printer called printerName, without show the print dialog
     @param numberOfCopy Number of Copies
    @param percentage   100 means 100%, 200 means 2 times*
    @param printerName  Printer use for printing
     @exception     Exception
     */
  public void print(int numberOfCopy, int percentage, String printerName) throws Exception {
    if (IOUtil.isJava2D())
      PrintReport.printUsingSwing(new ReportUI(report, IOUtil.getOffScreenGraphics()), numberOfCopy, percentage, printerName);
    else if (ServerMessage.getFrame() == null)
      print(new Frame());
    else
      print(ServerMessage.getFrame());
  }

  /**
   *  Get all available printers
   */
  public String[] getAllAvailPrinters() {
    if (IOUtil.isJava14())
      return PrintUtil.getAvailPrinters();
    else
      return null;
  }

  /**
	rerun query and refresh report
	*/
  public synchronized void refresh() throws Exception {
    if (report.sourceData == 0 && spreadSheet != null) {
      report.setNewData(ColData.getColData(spreadSheet));
    } else {
      report = ReloadReport.reloadData(report, false);
      report.getQueryParameters();
    }
  }
  /**
	rerun query with the original data source and refresh report
	*/
  public synchronized void refreshWithOriginalData() throws Exception {
    if (report.getOriginalSourceData() > 0)
      report.sourceData = report.getOriginalSourceData();

    if (report.sourceData == 0 && spreadSheet != null) {
      report.setNewData(ColData.getColData(spreadSheet));
    } else {
      report = ReloadReport.reloadData(report, false);
      report.getQueryParameters();
    }
  }

  /**
     Resets the original data source of the report
     */
  public void updateDataSource() {
    report.setOriginalSourceData(0);
  }

  /**
     For Export, set html, image  path for chart  
	@param chartHtmlPath Chart HTML Path
	@param chartHtmlName Chart HTML Name
	@param chartImagePath Chart Image Path
	*/
  public void setChartExportHTMLParameters(String chartHtmlPath, String chartHtmlName, String chartImagePath) {
    report.setChartExportHTMLParameters(chartHtmlPath, chartHtmlName, chartImagePath);
  }
  /**
     For Export, set the path of chart directory 
	@param chartPath  Chart directory
	*/
  public void setChartPath(String chartPath) {
    report.setChartPath(chartPath);

  }
  /**
     For Export, set the path of image directory 
	@param imagePath   Image directory
	*/
  public void setImagePath(String imagePath) {
    report.setImagePath(imagePath);

  }
  /**
     For Export, set the path of sub report directory 
	@param subReportPath Sub report directory
	*/
  public void setSubReportPath(String subReportPath) {
    report.setSubReportPath(subReportPath);
  }
  /**
     For Export, set the path of drill down report directory 
	@param drillDownPath Drill Down report directory
	*/
  public void setDrillDownPath(String drillDownPath) {
    report.setDrillDownPath(drillDownPath);
  }
  /**
	For Export, set the path of servlet directory
	*/
  public void setServletDirectory(String servlet_directory) {
    report.setServletDirectory(servlet_directory);
  }
  /**
	Get the Report object if user want to access any Report object. Use this method with caution.
   	return Report
  */
  public Report getReportInfo() {
    return getReportInfo(false);
  }

  public Report getReportInfo(boolean isEnterprise) {
    if (isEnterprise) {
      try {
        saveDrillDownReports(report.currentNode, false);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return report;
  }

  /**
     Get data from report
	@param  query Query string such as Expression, Summary Formula,... 
	@return ReportElement object
	*/
  public ReportElement getData(String query) {
    return report.getData(query);
  }

  public void setLocale(Locale locale) {
    report.setLocale(locale);
  }
  public Locale getLocale() throws IllegalComponentStateException {
    if (report.getLocale() != null)
      return report.getLocale();
    else
      return Locale.getDefault();
  }
  public TimeZone getTimeZone() {
    if (report.getTimeZone() != null)
      return report.getTimeZone();
    else
      return TimeZone.getDefault();
  }
  public void setTimeZone(TimeZone timeZone) {
    report.setTimeZone(timeZone);
  }

  /**
	For Apply all NULL data option for getting NULL value back
	@ return getting NULL value back
	*/
  public Object getNULLDataValue() {
    return report.getNullDataOption();
  }

  /**
	For Apply all NULL data option for String data type
	*/
  public void setNULLDataValue(String value) {
    if (value != null)
      report.setNullDataOption(value, true);
  }

  /**
	For Apply the NULL data option for Numeric type
	*/
  public Object getNumericNULLDataValue() {
    return report.getNullDataOption();
  }

  /**
	For Apply the NULL data option for Numeric type
	*/
  public void setNumericNULLDataValue(Object value) {
    if (value != null)
      report.setNullDataOption(value.toString(), true);
  }

  /**
	For Apply the NULL data option for DateTime type
	*/
  public Object getDateTimeNULLDataValue() {
    return report.getNullDataOption();
  }

  /**
	For Apply the NULL data option for DateTime type
	*/
  public void setDateTimeNULLDataValue(Object value) {
    if (value != null)
      report.setNullDataOption(value.toString(), true);
  }

  /**
	For Apply the NULL data option for Boolean type
	*/
  public Object getBooleanNULLDataValue() {
    return report.getNullDataOption();
  }

  /**
	For Apply the NULL data option for Boolean type
	*/
  public void setBooleanNULLDataValue(Object value) {
    if (value != null)
      report.setNullDataOption(value.toString(), true);
  }

  /**
	For Apply the NULL data option for String type
	*/
  public String getStringNULLDataValue() {
    return report.getNullDataOption();
  }

  /**
	For Apply the NULL data option for String type
	*/
  public void setStringNULLDataValue(String value) {
    if (value != null)
      report.setNullDataOption(value, true);
  }
  /**
	 For Edit Data
	 @return IInputData object for easy accessing data 
	 */
  public final IInputData getInputData() {
    return new CInputData();
  }
  /**
	 Read the values of an IRow object and validate them as a record
	 */
  Object[] getValidRow(IRow row) {
    try {
      ColData[] colData = report.getColData();
      int colCount = colData.length - 1;
      Object[] o = new Object[colCount];
      for (int i = 1; i <= colCount; i++)
        o[i - 1] = row.getObject(i);
      return getValidRecord(o);
    } catch (Exception e) {
      throw new IllegalArgumentException("Failed to read row : " + e);
    }
  }
  /**
    Check if the input record is valid
    If the record is valid, then return Object[], otherwise throw an Exception
  */
  Object[] getValidRecord(Object record) {
    if (record == null || !(record instanceof Object[])) {
      throw new IllegalArgumentException("Record must be instance of String array or Object array");
    }
    ColData[] colData = report.getColData();
    int colCount = colData.length - 1;
    if (record instanceof String[]) {
      String[] t = (String[]) record;
      if (t.length != colCount) {
        throw new IllegalArgumentException("Record size must be equal to " + colCount);
      }
      Object[] o = new Object[colCount];
      for (int i = 0; i < colCount; i++) {
        o[i] = DataType.createObject(t[i], colData[i].getDataType());
      }
      return o;
    } else {
      Object[] o = (Object[]) record;
      for (int i = 0; i < colCount; i++) {
        if (!DataType.match(colData[i].getOriginalDataType(), o[i])) {
          throw new IllegalArgumentException(
            "Record type mismatch in field "
              + i
              + ". Data Type must be "
              + DataType.getTypeName(colData[i].getOriginalDataType()));
        }
      }
      return o;
    }
  }
  /**
    Get the rowID for a record
    If failed, return -1 
  */
  int searchRecord(ColData[] colData, String[] t) throws IllegalArgumentException {
    Object[] o = getValidRecord(t);
    for (int i = colData[0].getSize() - 1; i >= 0; i--) {
      boolean match = true;
      for (int j = 0; j < colData.length - 1; j++) {
        if (!colData[j].getData(i).toString().equals(o[j].toString())) {
          match = false;
          break;
        }
      }
      if (match)
        return i;
    }
    return -1;
  }
  /**
  Convert a String/Object array to String array
  The Object's toString() method is called
 */
  String[] checkStrArr(Object r) throws IllegalArgumentException {
    if (r instanceof String[])
      return (String[]) r;
    else if (r instanceof Object[]) {
      Object[] r0 = (Object[]) r;
      String[] t = new String[r0.length];
      for (int i = 0; i < t.length; i++)
        t[i] = r0[i].toString();
      return t;
    } else {
      throw new IllegalArgumentException("Value must be instance of String array or Object array");
    }
  }

  protected void finalize() throws Throwable {
    ServerMessage.setComponent(null);
  }

  public int getDrillDownReportCount() {
    if (report == null)
      return 0;

    DrillDownNode node = report.currentNode;

    if (node != null)
      return node.getChildCount();
    else
      return 0;
  }

  public DrillDownReport getDrillDownReportAt(int index) throws Exception {
    DrillDownReport newReport = null;

    if (report == null || report.currentNode == null)
      return null;

    DrillDownNode node = report.currentNode;
    node = node.getChildAt(index);

    // check if report is in memory
    if (node.getDrillDownReport() != null) {
      return node.getDrillDownReport();
    }

    // load drill-down report
    Report loadedReport = (new LoadReport()).loadReportFromFile(node.getFileName(), null);
    loadedReport.currentNode = node;

    newReport = new DrillDownReport(loadedReport);
    node.setDrillDownReport(newReport);

    return newReport;
  }

  public DrillDownReport getDrillDownReport(String reportName) throws Exception {
    DrillDownNode node = null;
    DrillDownReport newReport = null;

    if (report == null || report.currentNode == null)
      return null;

    for (int i = 0; i < report.currentNode.getChildCount(); i++) {
      node = report.currentNode.getChildAt(i);
      if (node.getName().equals(reportName)) {
        // check if report is in memory
        if (node.getDrillDownReport() != null) {
          return node.getDrillDownReport();
        }

        // load drill-down report
        Report loadedReport = (new LoadReport()).loadReportFromFile(node.getFileName(), null);
        loadedReport.currentNode = node;

        newReport = new DrillDownReport(loadedReport);
        node.setDrillDownReport(newReport);

        return newReport;
      }
    }
    return null;
  }

  public DrillDownReport createDrillDownReport(String name, int reportType, IDatabaseInfo databaseInfo, ColInfo[] colInfo, String templateFile, int[] columnMapping)
    throws Exception {
    return createDrillDownReport(name, reportType, databaseInfo, colInfo, templateFile, columnMapping, true, false);
  }

  public DrillDownReport createDrillDownReport(String name,
                                               int reportType,
                                               IDatabaseInfo databaseInfo,
                                               ColInfo[] colInfo,
                                               String templateFile,
                                               int[] columnMapping,
                                               boolean drillDownName) throws Exception
  {
    return createDrillDownReport(name, reportType, databaseInfo, colInfo, templateFile, columnMapping, drillDownName, false);
  }

  public DrillDownReport createDrillDownReport(String name,
                                               int reportType,
                                               IDatabaseInfo databaseInfo,
                                               ColInfo[] colInfo,
                                               String templateFile,
                                               int[] columnMapping,
                                               boolean drillDownName,
                                               boolean dataSorted) throws Exception {
    // check the parameter values
    if (!(databaseInfo instanceof IQueryFileInfo)) {
      throw new IllegalArgumentException("Drill-down reports must use a parameterized query.");
    }
    if (columnMapping.length != ((IQueryFileInfo) databaseInfo).getInParam().length) {
      throw new IllegalArgumentException(
        "The number of column mapping indices does not match the number of parameters in the query.");
    }

    // check if report is already in memory
    for (int i = 0; i < report.currentNode.getChildCount(); i++) {
      if (report.currentNode.getChildAt(i).getName().equals(name)) {
        throw new IllegalArgumentException("A drill-down report already exists with the given name.");
      }
    }

    // create new drilldown node
    DrillDownNode newNode = report.currentNode.createNewChild(name);
    newNode.setColumnMapping(columnMapping);
    newNode.setSaved(false);

    // load drill-down report
    boolean remove = false;
    Exception ex = null;
    DrillDownReport newReport = null;
    try {
      newReport = new DrillDownReport();
      ((QbReport) newReport).createFromIDatabaseInfo(ServerMessage.getParent(), reportType, databaseInfo, colInfo, templateFile, true, false, false, isExportToMultiPages(), dataSorted);
      if (drillDownName) {
        for (int i = 0; i < columnMapping.length; i++) {
          ((ReportTable) report.getReportTables().elementAt(0)).getColumn(columnMapping[i]).setDrillDownName(name);
        }
      }
      newReport.report.currentNode = newNode;
      newNode.setDrillDownReport(newReport);
      return newReport;
    } catch (Exception ex0) {
      ex = ex0;
      remove = true;
    }
    if (remove) {
      report.currentNode.remove(newNode);
      throw ex;
    }
    return null;
  }

  /**
     * Called by constructors.
     */
  protected void initDrillDownTree(Report report, DrillDownNode node) {
    initDrillDownTree(report, node, null);
  }

  protected void initDrillDownTree(Report report, DrillDownNode node, Vector childNodes) {
    if (node != null) {
      root = node;
    } else {
      root = new DrillDownNode("ROOT");
      if (childNodes != null)
        for (int i = 0; i < childNodes.size(); i++)
          root.add((DrillDownNode) childNodes.elementAt(i));
    }
    if (report != null) {
      report.currentNode = root;
    }
  }

  private void saveDrillDownReports(DrillDownNode node, boolean copyAll) throws Exception {
    DrillDownNode node0 = null;

    if (node == null)
      return;

    Vector origNodes = new Vector();

    // get original child nodes
    for (int i = 0; i < node.getChildCount(); i++) {
      origNodes.addElement(node.getChildAt(i));
    }
    node.removeAllChildren();

    for (int i = 0; i < origNodes.size(); i++) {
      node0 = null;
      DrillDownNode node1 = (DrillDownNode) origNodes.elementAt(i);

      if (copyAll || (!node1.isSaved())) {
        // add node to new tree
        node0 = node.createNewChild(node1.getName());
        node0.setColumnMapping(node1.getColumnMapping());
        node0.setDrillDownReport(node1.getDrillDownReport());
        node0.setSaved(node1.isSaved());
        //  transfer child nodes
        for (int j = 0; j < node1.getChildCount(); j++) {
          node0.add(node1.getChildAt(j));
        }
      } else {
        node0 = node1;
        node.add(node0);
      }

      if (node0.getDrillDownReport() != null) {
        // export drill-down report
        ((QbReport) node0.getDrillDownReport()).saveSubReports(node0.getFileName(), false);
        node0.getDrillDownReport().report.export(RPT, node0.getFileName(), null);
        node0.setSaved(true);
      } else if (copyAll) {
        // copy existing file
        CopyFile copy = new CopyFile();
        copy.copy(node1.getFileName(), node0.getFileName());
      }
    }
  }

  protected void setSubReports(Report report, Vector subReports) {
    if (report != null) {
      report.subReports = subReports;
    }
    this.subReports = subReports;
  }

  public boolean isSubReport() {
    return false;
  }

  public int getSubReportCount() {
    return subReports.size();
  }

  public SubReportObject getSubReportAt(int index) {
    return (SubReportObject) subReports.elementAt(index);
  }

  public void removeSubReportAt(int index) {
    try {
      SubReportObject sro = (SubReportObject) subReports.elementAt(index);
    } catch (Exception e) {
    }
    subReports.removeElementAt(index);
    return;
  }

  private void saveSubReports(String fileName, boolean copyAll) throws Exception {
    for (int i = 0; i < subReports.size(); i++) {
      SubReportObject sro = (SubReportObject) subReports.elementAt(i);
      String subReportFileName = sro.getFileName();

      if (sro.getFileName() == null || sro.getFileName().equals("") || copyAll) {
        subReportFileName = new SubReportObject(fileName).getFileName();
      }

      sro.getSubReport().getReportInfo().export(RPT, subReportFileName, null);

      // update sub-report file name
      if (report != null) {
        String origFileName = sro.getFileName();
        if (origFileName == null || origFileName.equals("")) {
          sro.setFileName(subReportFileName);
        } else {
          report.updateSubReportFileName(sro.getFileName(), subReportFileName);
        }
      }
    }
  }

  /**
   * Sets the <code>ISubReport</code> object for the sub-report with the given file name.
   */
  public void setReportObjectForSubReports(String fileName, ISubReport subReport) {
    if (report != null) {
      report.setReportObjectForSubReports(fileName, subReport);
    }
  }

  public void setColumnWrap(int columnId, int wrapCount) {
    ColumnWrap cw = report.getColumnWrap();
    if (cw == null) {
      report.addColumnWrap(columnId, wrapCount);
    } else {
      cw.setX(columnId);
      cw.setWrapCount(wrapCount);
    }
  }
  public void resetColumnWrap() {
    report.resetColumnWrap();
  }

  /**
   * Sets the HTML links provider used in export.
   */
  public void setHTMLLinksProvider(IHTMLLinksProvider iHTMLLinksProvider) {
    report.setHTMLLinksProvider(iHTMLLinksProvider);
  }

  /** 
	 Sort by column; errors are ignored
	 */
  public void sortByColumn(int index, boolean isAscending) {
    try {
      getTable().formatTable();
      getTable().createIndexArray(index, isAscending, report, 0);
    } catch (Exception ex) {}
  }
  /**
   * set the column group on the x axis can fit on one page In charts
   *
   */
  public void setFitGroupOnPage(final boolean isFitGroupOnPage) {
    report.colInfo[report.breakColIndex[0]].setFitGroupOnPage(isFitGroupOnPage);
  }
  public int getReportType() {
    if (report == null)
      return -1;
    return report.getReportType();
  }

  /**
     Add a formula to report
	@param formula formula object to be added to report
	*/
  public void addFormula(Formula formula) {

    try {
      ByteArrayInputStream in = new ByteArrayInputStream(formula.getText().getBytes());
      NewFormulaParser parser = new NewFormulaParser(in);
      formula.setFormula(parser.parse(report.formulas, report.getQueryParameters(), report.getFormulaParameters(), formula.getName()));
      report.formulas.addElement(formula);
    } catch (Exception e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public void setFormulaScriptParamValue(String paramName, Object paramValue) {

    for (int i = 0; i < report.getFormulaParameters().size(); i++) {
      Parameter param = (Parameter) report.getFormulaParameters().elementAt(i);
      if (param.getName().equals(paramName)) {
        param.setValue(paramValue);
        break;

      }
    }

  }
  public void setBackgroundColor(Color backgrndClr) {
    report.setBackgroundColor(backgrndClr);
  }
  public Color getBackgroundColor() {
    return report.getBackgroundColor();
  }

  /**
	create chart for top n report
  @param colId the group column that produces the chart
  @param topN  number of chart bars
  */
  public void createTopNReport(int colId, int topN, boolean ascending) {
    ColInfo colInfo;

    report.setTopN(topN);
    report.setAscending(ascending);
    colInfo = report.colInfo[colId];
    colInfo.setTopN(true);
  }

  public Vector getQueryParameters() {
    return report.getQueryParameters();
  }

  public Vector getFormulaParameters() {
    return report.getFormulaParameters();
  }

  public void promptFormulaParameters(Object parent) {
    if (parent instanceof Frame) {
      new EnterParamDialog((Frame) parent, getReportObj(), null, getFormulaParameters(), true).setVisible(true);
    } else if (parent instanceof Dialog) {
      new EnterParamDialog((Dialog) parent, getReportObj(), null, getFormulaParameters(), true).setVisible(true);
    } else {
      //No parent, use a frame
      Frame frame = new Frame();
      new EnterParamDialog(frame, getReportObj(), null, getFormulaParameters(), true).setVisible(true);
    }

  }

  public Object[] parseProperties(Properties properties) {
    boolean sideBySide = false;
    boolean optimizeMemory = false;
    boolean multiPage = isExportToMultiPages();
    boolean dataSorted = false;
    String securityLevel = null;
    boolean enterpriseServer = false;
    boolean useBackupData = false;
    boolean promptParamValue = true;

    if (properties != null) {
      securityLevel = properties.getProperty("security level");
      Enumeration props = properties.propertyNames();
      while (props.hasMoreElements()) {
        Object obj = props.nextElement();
        if (obj != null && obj instanceof String) {
          String key = (String) obj;
          if (key.equalsIgnoreCase("side by side layout") || key.equalsIgnoreCase("sidebysidelayout")) {
            String val = properties.getProperty(key);
            if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("t"))) {
              sideBySide = true;
            }
          } else if (key.equalsIgnoreCase("optimize memory") || key.equalsIgnoreCase("optimizememory")) {
            String val = properties.getProperty(key);
            if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("t"))) {
              optimizeMemory = true;
            }
          } else if (key.equalsIgnoreCase("multi-page export")
            || key.equalsIgnoreCase("multi-pageexport")
            || key.equalsIgnoreCase("multipage export")
            || key.equalsIgnoreCase("multipageexport")) {
            String val = properties.getProperty(key);
            if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("t"))) {
              multiPage = true;
            }
          } else if (key.equalsIgnoreCase("data sorted") || key.equalsIgnoreCase("datasorted")) {
            String val = properties.getProperty(key);
            if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("t"))) {
              dataSorted = true;
            }
          } else if (key.equalsIgnoreCase("enterprise server") || key.equalsIgnoreCase("isEnterpriseServer")) {
            String val = properties.getProperty(key);
            if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("t"))) {
              enterpriseServer = true;
            }
          } else if (key.equalsIgnoreCase("use backup data") || key.equalsIgnoreCase("useBackupData")) {
            String val = properties.getProperty(key);
            if (val != null && (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("t"))) {
              useBackupData = true;
            }
          } else if (key.equalsIgnoreCase("prompt parameter") || key.equalsIgnoreCase("promptParamValue")) {
            String val = properties.getProperty(key);
            if (val != null && (val.equalsIgnoreCase("false") || val.equalsIgnoreCase("f"))) {
              promptParamValue = false;
            }
          }
        }
      }
    }
    Object[] returnVals =
      { new Boolean(sideBySide), new Boolean(optimizeMemory), new Boolean(multiPage), new Boolean(dataSorted), securityLevel, new Boolean(
        enterpriseServer), new Boolean(
        useBackupData), new Boolean(
        promptParamValue)};
    return returnVals;
  }

  public static String pack(String fileName) throws Exception {
    return pack(fileName, null, null, null);
  }

  public static String pack(String fileName, String subReportDirectory, String drillDownDirectory, String chartDirectory) throws Exception {
    Report report = (new LoadReport()).loadReportFromFile(fileName, null, null, false, false);

    if (subReportDirectory != null)
      report.setSubReportPath(subReportDirectory);

    if (drillDownDirectory != null)
      report.setDrillDownPath(drillDownDirectory);

    if (chartDirectory != null)
      report.setChartPath(chartDirectory);

    SaveReport saveReport = new SaveReport(report);
    saveReport.setSubReports(report.subReports);
    saveReport.setDrillDownNode(report.currentNode);
    saveReport.generatePAKFile(true);

    String packName = fileName.substring(0, fileName.length() - 3) + "pak";
    saveReport.saveToFile(packName);

    return packName;
  }
  public void setSecurityLevel(String level) throws Exception {
    setSecurityLevel(level, true, true);
  }

  public void setSecurityLevel(String level, boolean verifyParams, boolean verifyInOut) throws Exception {
    report.setPreviewSecurityLevel(level);

    if (verifyParams && report.getPreviewSecurityLevel() != null && report.getSecurityQueryParameterMap() != null &&
      report.dbInfo != null && report.dbInfo instanceof QueryFileInfo) {
      QueryFileInfo dbO = (QueryFileInfo) report.dbInfo;
      QueryInParam[] actualParms = dbO.getInSet().getParameter();

      //check if we have all the params needed
      sellerio.common.util.IQueryInParam[] securityParams =
        QueryParser.verifyParameters(
          actualParms,
          (sellerio.common.util.IQueryInParam[]) report.getSecurityQueryParameterMap().get(report.getPreviewSecurityLevel()));

      Vector v = new Vector();
      if (securityParams != null) {
        for (int i = 0; i < actualParms.length; i++) {
          Object secValue;
          if (actualParms[i] instanceof QueryMultiValueInParam) {
            secValue = ((QueryMultiValueInParam) securityParams[i]).getValues();
            if (secValue != null) {
              ((QueryMultiValueInParam) actualParms[i]).setValues((Vector) secValue);
            } else {
              if (verifyInOut) {
                v.addElement(actualParms[i]);
                ((QueryMultiValueInParam) actualParms[i]).setValues(null);
              }
            }
          } else {
            secValue = securityParams[i].getValue();
            if (secValue != null) {
              actualParms[i].setValue(secValue);
            } else {
              if (verifyInOut) {
                v.addElement(actualParms[i]);
                actualParms[i].setValue(null);
              }
            }
          }
        }
        if (v.size() > 0) {
          QueryInParam[] qInparams = new QueryInParam[v.size()];

          for (int i = 0; i < qInparams.length; i++) {
            qInparams[i] = (QueryInParam) v.elementAt(i);
          }

          DBInfoBasic basicInfo =
            new DBInfoBasic(
              dbO.getURLString(),
              dbO.getDriverName(),
              dbO.getUserID(),
              dbO.getPassword(),
              dbO.getQuery());
          QueryFileInfo fileInfo = new QueryFileInfo(dbO.getProductName(), dbO.getVersion(), basicInfo, new QueryInParamSet(qInparams));
          QueryFileInfo.getParameter(fileInfo, false, false, true, false);
        }

        //reload data
        refreshWithOriginalData();

      } else {
        throw new Exception("Warning: The security query parameters for security level '" + level + "' do not match the actual query parameters.");
      }
    }
  }

  public String getSecurityLevel() {
    return report.getPreviewSecurityLevel();
  }

  public void setSecurityQueryParameterMap(Hashtable securityParams) {
    report.setSecurityQueryParameterMap(securityParams);
  }

  public Hashtable getSecurityQueryParameterMap() {
    return report.getSecurityQueryParameterMap();
  }

  
  /**
   * Allows Custom designed application to set host
   */
    public static void setServerAddress(String host) throws UnknownHostException
    {
        ServerMessage.setAddress(host);
    }
    
    public static void setServerPortNumber(int portNumber)
    {
        ServerMessage.setPortNumber(portNumber);
    }
    
    public static void setServerHosts(Vector h)
    {
        ServerMessage.setHosts(h);
    }
    
  
  public void setExportToSingleWPagination(boolean wPagination) {
    report.setExportToSingleWPagination(wPagination);
  }

  public void setDHTMLBrowserMargin(double m) {
    DHTMLReport.setBrowserMargin(m);
  }

  public void setDynamicImageURLGenerator(IDynamicImageURLGenerator dynamicImageURLGenerator) {
    report.setDynamicImageURLGenerator(dynamicImageURLGenerator);
  }

  public IDynamicImageURLGenerator getDynamicImageURLGenerator() {
    return report.getDynamicImageURLGenerator();
  }
  
  public void setXMLEncoding(String charSet) {
        ServerMessage.setXMLEncoding(charSet);
  }

  public void setSnapToGrid(boolean snapToGrid) {
    report.setSnapToGrid(snapToGrid, 0.1, 0.1);
  }


  class CSpreadSheetListener implements ISpreadSheetModelListener {
    /**
	Called when a cell in ISpreadSheetModel changes 
	*/
    public void spreadSheetChanged(SpreadSheetModelEvent e) {
      if (e.getSource() != spreadSheet)
        return;

      final int row = e.getRow();
      final int col = e.getColumn();

      ColData[] colData = null;

      // if update a cell of ISpreadSheetModel, then update report
      if (row > 0 && col > 0) {
        int id = (row - 1) * spreadSheet.getColumnCount() + col - 1;
        Object[] r1 = report.getRecord(id);
        r1[2] = spreadSheet.getValueAt(row, col);
        report.setRecord(r1, id);
      } else {
        colData = ColData.getColData(spreadSheet);
        Report r = null;
        try {
          r = report.setNewData(colData);
        } catch (Exception e2) {
          e2.printStackTrace();
        }
        if (r != null)
          report = r;
      }
    }
  }
  class CInputData implements IInputData {

    public final ColInfo[] getMapping() {
      return report.colInfo;
    }

    public final void setMapping(ColInfo[] colInfo) {
      report.reCreateTable(report.getReportType(), colInfo);
    }

    /** get Database Information, return null if data source is not from a query or class file
	*/
    public final IDatabaseInfo getDatabaseInfo() {
      if ((report.sourceData != 1 && report.getOriginalSourceData() != 1
        && report.sourceData != 6 && report.getOriginalSourceData() != 6)
        || report.dbInfo == null)
        return null;

      if (report.dbInfo instanceof sellerio.common.util.IQueryFileInfo) {
        return ReportUtil.cast((sellerio.common.util.IQueryFileInfo) report.dbInfo);
      }
      return ReportUtil.cast(report.dbInfo);
    }

    /** set Database Information, 
	@param databaseInfo IDatabaseInfo / IQueryFileInfo object  
        @exception Exception 
	*/
    public final void setDatabaseInfo(sellerio.common.util.IDatabaseInfo databaseInfo) throws Exception {
      ColData[] colData = null;
      if (databaseInfo instanceof IQueryFileInfo) {
        // get query info from query file
        QueryFileInfo queryInfo =
          new QueryFileInfo("EspressReport", 148, (IQueryFileInfo) databaseInfo);
        colData = DBAccess.RetrieveResult(QueryFileInfo.getDBAccessParameter(queryInfo), queryInfo, true, false, null, null, null, false);
        report.queryFilename = null;
        report.dbInfo = queryInfo;
      } else {
        colData = DBInfo.getColData(databaseInfo, false, null, 0, -1, false);
        report.queryFilename = null;
        report.setQueryFileInfo(null);
        report.dbInfo = new DBInfo(databaseInfo);
      }
      report = report.setNewData(colData);
      report.sourceData = 1;
    }

    /** get Query file name
	@return Query file name
	*/
    public final String getQueryFilename() {
      if (report.sourceData == 1)
        return report.queryFilename;
      return null;
    }

    /** set Query file name
	@param queryFilename Local query file name with its absolute path (or relative to the report directory)
        @exception Exception 
	*/
    public final void setQueryFilename(String queryFilename) throws Exception {
      setDatabaseInfo(ReportUtil.cast(QueryFileInfo.readFile(queryFilename)));
      report.queryFilename = queryFilename;
    }

    /** Read a Query file
	@return IQueryFileInfo object
*/

    public IQueryFileInfo readQueryFile(String queryFilename) throws Exception {
      return ReportUtil.cast(QueryFileInfo.readFile(queryFilename));
    }

    /** Get Data file name
	@return Data file name
	*/
    public final String getDataFile() {
      if (report.sourceData == 2 || report.getOriginalSourceData() == 2)
        return report.sourceFile;
      return null;
    }

    /** Set Data file name
	@param dataFile  Local data file name with its absolute path (or relative to the report directory)
        @exception IOException
	*/
    public final void setDataFile(String dataFile) throws IOException {
      try {
        report = report.setNewData((new DataFileInput()).readProcessedData(dataFile, false, null, null));
      } catch (Exception e) {
        throw new IOException(e.toString());
      }
      report.sourceData = 2;
      report.sourceFile = dataFile;
    }

    /** Get Class file name
	@return Class file name
	*/
    public final String getClassFile() {
      if (report.sourceData == 6 || report.getOriginalSourceData() == 6)
        return report.sourceFile;
      return null;
    }

    /** Set Class file name
	@param classFile  Local class file name with its absolute path (or relative to the report directory)
        @exception IOException
	*/
    public final void setClassFile(String classFile) throws IOException {
      try {
        report =
          report.setNewData(
            (new DataFileInput()).readProcessedData(classFile, false, null, null, 6));
      } catch (Exception e) {
        throw new IOException(e.toString());
      }
      report.sourceData = 6;
      report.sourceFile = classFile;
    }

    /** Get XMLQueryFileInfo 
	@return XMLFileQueryInfo object
	*/
    public final XMLFileQueryInfo getXMLFileQueryInfo() {
      return report.getXMLFileQueryInfo();
    }

    /** Set XMLQueryFileInfo 
	@param f XMLFileQueryInfo object
	*/
    public final void setXMLFileQueryInfo(final XMLFileQueryInfo f) {
      try {
        ColData[] colData = (new DataFileInput()).readProcessedData(f.getFileName(), false, null, null, null, 0, -1, f, 7);
        report = report.setNewData(colData);
        report.sourceData = 7;
        report.xmlFileQueryInfo = f;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /** Get XML data file name from XMLQueryFileInfo
	@return XML data file name
	*/
    public final String getXMLFile() {
      if (getXMLFileQueryInfo() != null)
        return getXMLFileQueryInfo().getFileName();
      return null;
    }

    /** Set XML data file name in XMLQueryFileInfo
	@param xmlFileName Local XML data file name with its absolute path (or relative to the report directory)
        @exception IOException
	*/
    public final void setXMLFile(String xmlFileName) throws IOException {
      if (report.sourceData != 7 && report.getOriginalSourceData() != 7)
        throw new IOException("Failed to set the xml data file!");
      XMLFileQueryInfo x = getXMLFileQueryInfo();
      if (x != null)
        setXMLFileQueryInfo(
          new XMLFileQueryInfo(xmlFileName, x.getFieldInfo(), x.getCondition(), x.getConditionInfo()));
      else
        throw new IOException("Failed to set the xml data file!");
    }

    /** Get DTD data file name from XMLQueryFileInfo
	@return DTD data file name
	*/
    public final String getDTDFile() {
      if (getXMLFileQueryInfo() != null)
        return getXMLFileQueryInfo().getDTDName();
      return null;
    }

    /** Add a row to data source 
	@param row
*/
    public final void addRow(IRow row) {
      Object[] t = getValidRow(row);
      report.addRecord(t);
    }

    /** Delete a row from data source 
	@param rowID	Row ID
*/
    public final void deleteRow(int rowID) {
      if (rowID >= report.getDataRowSize())
        throw new IllegalArgumentException("Row ID must be less than " + report.getDataRowSize());
      report.removeRecord(rowID);
    }

    /** Update a row from data source 
	@param rowID	Row ID
	@param row  	New Row Object
*/
    public final void updateRow(int rowID, IRow row) {
      Object[] t = getValidRow(row);
      report.setRecord(t, rowID);
    }

    /** Get a row from data source 
	@param rowID	Row ID
	@return IRow object
*/
    public final IRow getRow(int rowID) {
      return new IRow() {
        Object[] row = report.getRecord(rowID);
        public Object getObject(int column) {
          if (column <= 0 || column > row.length)
            throw new IllegalArgumentException("Invalid index :" + column);
          return row[column - 1];
        }
      };
    }

    /** Get total number of row from data source 
	@return Row count
*/
    public final int getRowCount() {
      return report.getDataRowSize();
    }

    /** Search a row's ID according to the data of the input row
	@param row	Searched Row
	@return Row ID
*/
    public final int matchRecord(IRow row) {
      Object[] r = getValidRow(row);
      return searchRecord(report.getColData(), checkStrArr(r));
    }

    /** 
	get IResultSet object 
	@return IResultSet object
*/

    public final IResultSet getData() {
      return ColData.getResultSet(report.getColData());
    }

    /** 
	set IResultSet object as new data!
	@exception Exception
*/

    public final void setData(IResultSet rs) throws Exception {
      if (rs instanceof DbData) {
        report = report.setNewData(((DbData) rs).getColData());
      } else {
        report = report.setNewData(ColData.getColData(rs));
      }
      report.originalColDataFromMemSource = report.getColData();
      report.sourceData = 0;
    }

    /** 
	set IResultSet object as new data
  @param rs result set
  @param optimizeMemory passed on when the data is not a DbData
@exception Exception
*/

    public final void setData(IResultSet rs, boolean optimizeMemory) throws Exception {
      if (rs instanceof DbData) {
        report = report.setNewData(((DbData) rs).getColData());
      } else {
        report = report.setNewData(ColData.getColData(rs), optimizeMemory);
      }
      report.originalColDataFromMemSource = report.getColData();
      report.sourceData = 0;
    }

    /** Get ISpreadSheetModel Interface
	@return ISpreadSheetModel object
*/
    public final ISpreadSheetModel getSpreadSheetModel() {
      return spreadSheet;
    }

    /** Set ISpreadSheetModel interface for mapping with report
	@param spreadSheetModel ISpreadSheetModel object
*/

    public final void setSpreadSheetModel(ISpreadSheetModel spreadSheetModel) {
      spreadSheet = spreadSheetModel;
      if (spreadSheet == null) {
        return;
      }
      if (spreadSheetListener == null) {
        spreadSheetListener = new CSpreadSheetListener();
      }
      spreadSheet.addSpreadSheetModelListener(spreadSheetListener);

      // get report data from the ISpreadSheetModel object
      ColData[] colData = ColData.getColData(spreadSheetModel);
      
      if (colData == null)
      {
         System.out.println("Error converting spreadsheet model");
         return;
      }
      
      Report r = null;
      try {
        r = report.setNewData(colData);
      } catch (Exception e) {
        e.printStackTrace();
      }
      if (r != null) {
        report = r;
        report.originalColDataFromMemSource = null;
        report.sourceData = 0;
      }
      
    }
  }

}
