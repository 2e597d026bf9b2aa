/*
 * Models a whole report design: the page and report headers and footers, a vector of report
 * tables, page geometry, the data columns in colData with their layout descriptors in colInfo,
 * plus formulas, scripts, parameters and export options. createTable runs formatColInfo to sort
 * and validate the descriptors for the report type, then builds the matching table and adds
 * aggregate footers for summary and cross tab reports. Editing calls such as addColInfo,
 * updateColInfo and setNewData build a new Report that way and copy this one's settings into it.
 * Most tree-wide operations visit the fixed sections and every table in a set order, and the path
 * setters also walk the drill-down tree below currentNode. getHTMLParamPage renders a GET form for
 * query and formula parameters, and export picks a writer class by output format. Static fields
 * such as the custom functions, the input block size and the export override are shared by all
 * reports.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.util.ICustomParameterDateFormat;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.IQueryParamValuesProvider;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.DeleteFile;
import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.QbFileOutputStream;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.RenameFile;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.ReportElements.ColumnHeader;
import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.GuideLine;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportElement;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.ICustomDefinedFunctions;
import sellerio.reportdesigner.util.IDynamicImageURLGenerator;
import sellerio.reportdesigner.util.IExportConstants;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.IHTMLLinksProvider;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.IStringCustomizer;
import sellerio.reportdesigner.util.ISubReport;
import sellerio.reportdesigner.util.LocaleNumericFormat;
import sellerio.reportdesigner.util.NumericFormat;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ReportUtil;

/**
 * Report type constants such as COLUMNAR, SUMMARY, CROSSTAB, MASTERDETAILS and MAILINGLABELS are
 * used unqualified throughout and come from the implemented interfaces. The reportType field
 * compared against them decides which table class createTable builds, which rules formatColInfo
 * enforces and which writer export picks.
 */
public class Report implements IReportTypeConstants, IReport {
    /**
     * Values for the orientation field. setOrientation stores whatever int it is given and only
     * swaps page width and height when asked, so these constants are not checked anywhere in this
     * class.
     */
    public final static int PORTRAIT = 0;
    public final static int LANDSCAPE = 1;

    /**
     * Used as the report header text by the named constructor and carried over by copy,
     * applyReport and deepCopy.
     */
    private String name = "";

    /**
     * Public, and also overwritten by createTable. Assigning it directly does not rebuild the
     * tables; reCreateTable is the call that keeps the field and the table in step.
     */
    public int reportType = COLUMNAR;

    /**
     * A topN greater than zero makes isTopNReport true. ascending travels with it through every
     * copy method.
     */
    public int topN;
    public boolean ascending = true;

    /**
     * Static, so one set of custom functions is shared by every Report in the JVM; the copy
     * methods leave it as it is.
     */
    private static ICustomDefinedFunctions customFunctions = null;

    /**
     * The four fixed sections start with the IDs PG_HDR, RPT_HDR, RPT_FTR and PG_FTR, and setID
     * restores those IDs whenever a section's ID has become empty.
     */
    private ReportSection pageHeader = new ReportSection("PG_HDR");
    private ReportSection reportHeader = new ReportSection("RPT_HDR");
    /**
     * Holds ReportTable objects. createTable appends one table per call and reCreateTable empties
     * the vector first. Methods such as getParentTable, getColInfoIndex and copyGuideLines read
     * element 0 without checking, so a table must exist before they run.
     */
    private Vector reportTables = new Vector();
    private ReportSection reportFooter = new ReportSection("RPT_FTR");
    private ReportSection pageFooter = new ReportSection("PG_FTR");

    private boolean sideBySideLayout = false;
    private int orientation = PORTRAIT;
    /**
     * With these defaults the printable width is 8.5 - 0.5 - 0.5 = 7.5 and the printable height is
     * 11 - 0.5 - 0.5 = 10. Both are in the unit that QbUtil.toPixel and QbUtil.toPoints convert
     * from.
     */
    private double pageWidth = 8.5;
    private double pageHeight = 11.0;
    private double leftMargin = .5;
    private double rightMargin = .5;
    private double topMargin = .5;
    private double bottomMargin = .5;

    /**
     * Extra top margin, read only through its getters and the pixel conversion getDHTMLTMargin.
     * The flag records whether it repeats on each page.
     */
    private double dhtmlTopMargin = 0;
    private boolean dhtmlTopMarginRepeatOnEveryPage = false;

    /**
     * After formatColInfo this holds only usable columns. Null entries are dropped, and entries
     * whose mapping lies outside colData are kept only when they carry a formula.
     */
    public ColInfo[] colInfo;
    /**
     * Row break columns in input order. For a cross tab the column break columns are appended
     * after them, so breakColIndex ends with the column break positions, which getTableColumn and
     * getColInfoIndex read from the end of the array.
     */
    public ColInfo[] breakColInfo;
    ColInfo[] valColInfo;
    /**
     * Positions are taken from the ColInfo array passed to formatColInfo, before null entries and
     * unmapped non-formula entries are filtered out.
     */
    public int[] breakColIndex;
    /**
     * Input positions of the master columns; filled only for MASTERDETAILS reports.
     */
    int[] masterIndex;
    /**
     * Input positions of the cross tab column break value columns, in input order.
     */
    int[] breakColValueIndex;
    /**
     * True only when the report type aggregates and every value column has an aggregation.
     * formatColInfo computes it, and isAggregationOn exposes it to getSQLType and getDataFormat.
     */
    private boolean doAggregation = false;
    /**
     * Set by formatColInfo for cross tab reports only. insertFormula steps through the column
     * break area in groups of columnBreakValueCount columns.
     */
    private int columnBreakCount = 0;
    private int columnBreakValueCount = 0;
    /**
     * One ColData per data column plus a final column holding record ids. This is why
     * getRecordDataType, getRecord and getDataColumnNo use length - 1, and why addRecord writes
     * the id into the last entry.
     */
    public ColData[] colData;
    /**
     * Compared with 1 by isValidForExportOnly and export to choose the streaming writers. It is
     * copied between reports like the other data source fields.
     */
    public int sourceData;
    int originalSourceData;
    public DBInfoBasic dbInfo;
    public Vector parameters;

    public String queryFilename;

    protected QueryFileInfo queryFileInfo;
    public String sourceFile;
    public String jndiName, homeName, remoteName, selectedMethodName;
    public Object[] selectedMethodParamVal;
    public Hashtable environment;
    public XMLFileQueryInfo xmlFileQueryInfo;
    public String xmlCondition;

    public Object[] sourceList;
    public int[] sourceType;

    public ColData[] originalColDataFromMemSource = null;
    /**
     * Distinct column break values supplied from outside. formatColInfo uses them instead of
     * reading the field when an export-only cross tab is set up.
     */
    public Object[] distColValue = null;

    /**
     * Carried into reports derived through the copy constructors, updateColInfo and setNewData;
     * isColDataSorted returns it.
     */
    public boolean colDataSorted;
    private TimeZone timeZone;
    private Locale locale;

    /**
     * Default elements for newly designed items. initializeSettingElements creates them and
     * setSetting replaces them as a group.
     */
    public ReportCell labelSetting;
    public ReportChartObject chartSetting;
    public ReportImage imageSetting;
    public ReportLine lineSetting;
    public ReportGrid gridSetting;
    public ColumnHeader columnHeaderSetting;

    public ReportCell stringFormulaSetting, logicFormulaSetting, numericFormulaSetting, timeFormulaSetting;
    public ReportColumn stringColumnSetting, logicColumnSetting, numericColumnSetting, timeColumnSetting, barcodeColumnSetting;

    /**
     * initializeSettingElements and setSetting fill these arrays in a fixed order. formula holds
     * the string, logic, numeric and time settings; column holds the same four plus barcode. copy
     * and applyReport share the arrays with the source report instead of copying them.
     */
    public ReportCell[] formula = new ReportCell[4];
    public ReportColumn[] column = new ReportColumn[5];

    /**
     * Text used for null data. setNullDataOption can also push it into FormatUtil's null value
     * setters.
     */
    private String nullDataOption = "Null";
    private boolean isApplyBoundSelected = false;

    /**
     * Set by addRecord, removeRecord and setRecord. reBuildTable rebuilds only while it is set,
     * then clears it.
     */
    private boolean remakeTable = false;
    /**
     * Raised by reCreateTable, setNewData and setReformatTable, and cleared by formatTable once
     * every table has been formatted.
     */
    private boolean reformatTable = false;

    private boolean isHeadTagIncluded = true;

    boolean isDynamicExport = false;
    /**
     * Written into the parameter page as the hidden ServerName and ServletRunnerPort fields, and
     * replaced by setDynamicExport.
     */
    public String serverName = "127.0.0.1";
    public int servletRunnerPort = 8080;

    /**
     * When set, together with sourceData 1, isValidForExportOnly can allow the per-type streaming
     * writers during export.
     */
    private boolean forExportOnly = false;
    /**
     * Static, so setInputDataBlockSize changes the block size for every report at once.
     */
    private static int inputDataBlockSize = 10000;
    /**
     * export saves this flag on entry and restores it at the end, so an exportDeli request only
     * forces multi-page output for that one call.
     */
    private boolean exportToMultiPages = false;
    private boolean exportToSingleWPagination = false;
    private String htmlTitle = null;
    /**
     * Null means no override. Otherwise the file-based export copies its value into
     * exportToMultiPages before each export, for every report, since the field is static.
     */
    private static Boolean staticExport=null;
    /**
     * Only read and written through getExportDelimiter and setExportDelimiter in this class.
     */
    private int exportDelim = 0;
    private boolean isApplyExcelFormat = true;

    private IStringCustomizer stringCustomizer = null;

    /**
     * Root of the drill-down tree. The chart, image, sub-report and drill-down path setters walk
     * it recursively, and isPreviewEditable refuses editing when it has children.
     */
    public DrillDownNode currentNode = null;

    /**
     * SubReportObject entries. setReportObjectForSubReports and updateSubReportFileName match them
     * by file name, and setSubReportPath rewrites their names.
     */
    public Vector subReports = null;

    /**
     * Points at the header element of the three created by addColumnWrap. resetColumnWrap reaches
     * the image and footer elements through its links.
     */
    public ColumnWrap columnWrap = null;

    private IHTMLLinksProvider htmlLinksProvider = null;

    private IDynamicImageURLGenerator dynamicImageURLGenerator = null;

    /**
     * servletDirectory goes into the ServletDirectory hidden field of the parameter page. Both
     * directories default to a relative directory.
     */
    private String drillDownServletDirectory = "servlet/";
    private String servletDirectory = "servlet/";

    /**
     * Shared list. createReportCell appends a Formula for every generated footer cell, and copy,
     * applyReport and deepCopy hand the same vector to the new report.
     */
    public Vector formulas = new Vector(); //List of formulas.
    public Vector scripts = new Vector();
    public boolean showFormulaNameSelected = false;

    /**
     * formulaParameters lists Parameter objects that are prompted after the query parameters on
     * the parameter page. queryParameters is rebuilt lazily by getQueryParameters.
     */
    public Vector formulaParameters = new Vector();
    public Vector queryParameters = new Vector();

    /**
     * Stays -1 until setDBSourceType is called.
     */
    private int dbSourceType = -1;
    private byte[][] queryFileBytes = null;

    private Color backgroundColor = null;
    private ReportImage backgroundImage = null;

	public boolean hasTitle, hasLogo, hasPageNumber, hasDate;
	public String reportTitle, logofile;
	public int logoPos, pageNumberFormat, pageNumberPos, dateFormat, datePos;

    public int reportStyle = -1;

    /**
     * Created lazily by addGuideLine. replaceGuideLine and the index getters expect the vectors to
     * exist.
     */
    public Vector vGuideLines = null;
    public Vector hGuideLines = null;

    public boolean allowPreviewEdit = false;
    public boolean snapToGrid = true;
    /**
     * setSnapToGrid writes one of these two step sizes, chosen by its flag, and passes it on to
     * every section and table.
     */
    public double gridStepSize = 0.1;
    public double cmGridStepSize = 0.25;
    /**
     * fontMapping is handed over as a reference by every copy method, so changes to it show in
     * derived reports too.
     */
    boolean isAdjustFont = true;
    Hashtable fontMapping = new Hashtable();

    /**
     * Raw HTML that getHTMLParamPage inserts before and after the body; it is not escaped.
     */
    private String paramPageHeader = "";
    private String paramPageFooter = "";

    /**
     * Title text and its font settings for the parameter page. A title that is blank after
     * trimming is left out.
     */
    private String paramPageTitle = "";
    private String paramPageTitleFontName = "Dialog";
    /**
     * Font sizes go straight into the FONT SIZE attribute. Styles are bit sets tested against
     * Font.BOLD and Font.ITALIC, so the title default 1 gives bold and the text default 0 gives
     * plain text.
     */
    private int paramPageTitleFontSize = 5;
    private int paramPageTitleFontStyle = 1;
    private String paramPageTitleFontColor = "#000000";

    private String paramPageTextFontName = "Dialog";
    private int paramPageTextFontSize = 3;
    private int paramPageTextFontStyle = 0;
    private String paramPageTextFontColor = "#000000";
    /**
     * Border color and thickness become the bordercolor and border attributes of the parameter
     * table.
     */
    private String paramPageBorderColor = "#CCCCCC";
    private int paramPageBorderThickness = 1;

    //Alignment of the <P> tag: 1 left, 0 center, otherwise right
    private int paramPageAlignment = 0;
    //Layout of the inputs: 0 all prompts in one row, 1 one row per parameter
    private int paramPageLayout = 1;
	/**
	 * When false, no reset button is emitted in either layout.
	 */
	private boolean paramPageResetEnabled = true;
	/**
	 * When true, each parameter table cell gets BORDERCOLOR=#ffffff.
	 */
	private boolean paramPageOuterBorder = true;
	/**
	 * Null or a single entry: that format goes into a hidden ExportFormat field. More than one
	 * entry: a select list with the first format preselected.
	 */
	private String[] paramPageExportFormats = null;
	/**
	 * Inserted unescaped just before the closing table tag of the parameter form.
	 */
	private String extraFormContent = "";
	private boolean forDeploy = false;
	/**
	 * Security level handed to PageReport for the VIEW export.
	 */
	private String previewSecurityLevel = null;
	/**
	 * Keys are security levels and values are arrays of query parameters. getParamInput uses the
	 * entry for the requested level to hide parameters, and getSecurityLevels adds the keys to its
	 * list.
	 */
	private Hashtable securityQueryParameterMap = null;

    public String registryID;
    public String dataSourceID;
    public String dataSourceLoc;

   /**
    * HTML content placed before the parameter page body.
    */
   public void setParamPageHeader(String newParamPageHeader){
	   paramPageHeader = newParamPageHeader;
   }
   public String getParamPageHeader(){
	   return paramPageHeader;
   }

   /**
    * HTML content placed after the parameter page body.
    */
   public void setParamPageFooter(String newParamPageFooter){
	   paramPageFooter = newParamPageFooter;
   }
   public String getParamPageFooter(){
	   return paramPageFooter;
   }

   public void setParamPageTitle(String newParamPageTitle){
	   paramPageTitle = newParamPageTitle;
   }
   public String getParamPageTitle(){
	   return paramPageTitle;
   }

   public void setParamPageTitleFontName(String newParamPageTitleFontName){
	   paramPageTitleFontName = newParamPageTitleFontName;
   }
   public String getParamPageTitleFontName(){
	   return paramPageTitleFontName;
   }

   public void setParamPageTitleFontSize(int newParamPageTitleFontSize){
	   paramPageTitleFontSize = newParamPageTitleFontSize;
   }
   public int getParamPageTitleFontSize(){
	   return paramPageTitleFontSize;
   }

   public void setParamPageTitleFontStyle(int newParamPageTitleFontStyle){
	   paramPageTitleFontStyle = newParamPageTitleFontStyle;
   }
   public int getParamPageTitleFontStyle(){
	   return paramPageTitleFontStyle;
   }

   public void setParamPageTitleFontColor(String newParamPageTitleFontColor){
	   paramPageTitleFontColor = newParamPageTitleFontColor;
   }
   public String getParamPageTitleFontColor(){
	   return paramPageTitleFontColor;
   }

   public void setParamPageTextFontName(String newParamPageTextFontName){
	   paramPageTextFontName = newParamPageTextFontName;
   }
   public String getParamPageTextFontName(){
	   return paramPageTextFontName;
   }

   public void setParamPageTextFontSize(int newParamPageTextFontSize){
	   paramPageTextFontSize = newParamPageTextFontSize;
   }
   public int getParamPageTextFontSize(){
		  return paramPageTextFontSize;
   }

   public void setParamPageTextFontStyle(int newParamPageTextFontStyle){
	   paramPageTextFontStyle = newParamPageTextFontStyle;
   }
   public int getParamPageTextFontStyle(){
		  return paramPageTextFontStyle;
   }

   public void setParamPageTextFontColor(String newParamPageTextFontColor){
	   paramPageTextFontColor = newParamPageTextFontColor;
   }
   public String getParamPageTextFontColor(){
		  return paramPageTextFontColor;
   }

   public void setParamPageBorderColor(String newParamPageBorderColor){
	   paramPageBorderColor = newParamPageBorderColor;
   }
   public String getParamPageBorderColor(){
		  return paramPageBorderColor;
   }

   public void setParamPageBorderThickness(int newParamPageBorderThickness){
	   paramPageBorderThickness = newParamPageBorderThickness;
   }
   public int getParamPageBorderThickness(){
		  return paramPageBorderThickness;
   }

   public void setParamPageAlignment(int newParamPageAlignment){
	   paramPageAlignment = newParamPageAlignment;
   }
   public int getParamPageAlignment(){
		  return paramPageAlignment;
   }

   public void setParamPageLayout(int newParamPageLayout){
	   paramPageLayout = newParamPageLayout;
   }
   public int getParamPageLayout(){
		  return paramPageLayout;
   }

   public void setParamPageResetEnabled(boolean newParamPageResetEnabled){
	   paramPageResetEnabled = newParamPageResetEnabled;
   }
   public boolean getParamPageResetEnabled(){
		  return paramPageResetEnabled;
   }

   public void setParamPageOuterBorder(boolean newParamPageOuterBorder){
	   paramPageOuterBorder = newParamPageOuterBorder;
   }
   public boolean getParamPageOuterBorder(){
	   return paramPageOuterBorder;
   }

   /**
    * The array reference is stored as given, so later changes to the caller's array show on the
    * page.
    */
   public void setParamPageExportFormats(String[] newparamPageExportFormats){
	   paramPageExportFormats = newparamPageExportFormats;
   }
   public String[] getParamPageExportFormats(){
	   return paramPageExportFormats;
   }

   /**
    * Extra content appended inside the parameter page form.
    */
   public void setExtraFormContent(String newExtraFormContent){
	   extraFormContent  = newExtraFormContent;
   }
   public String getExtraFormContent(){
		  return extraFormContent;
   }

   public boolean isForDeploy() {
	   return forDeploy;
   }
   public void setForDeploy(boolean forDeploy) {
	   this.forDeploy = forDeploy;
   }


    /**
     * Leaves colData null. Data must be assigned before createTable, whose formatColInfo reads
     * colData.length, and before any record method is used.
     */
    public Report() {
        initializeSettingElements();
    }

    /**
     * Field initializers have already run, so the header cell gets the default printable width of
     * 7.5. Its font is a bold Dialog at the size QbUtil.getAdjustedFont derives from 24.
     */
    public Report(String name) {
        this.name = name;
        ReportCell cell = new ReportCell(name);
        cell.setWidth(getActualPageWidth());
        cell.setFont(FontTable.newFont("Dialog", Font.BOLD, QbUtil.getAdjustedFont(24, true)));
        reportHeader.addData(cell);
        initializeSettingElements();
    }

    /**
     * Shares the source's data and builds a table of the same type without loading the header. It
     * then creates the default settings before deepCopy, because deepCopy copies into the existing
     * setting objects rather than replacing them.
     */
    public Report(Report source) {
        colData = source.colData;
        colDataSorted = source.colDataSorted;

        createTable(source.reportType, source.colInfo, false);

        initializeSettingElements();

        deepCopy(source);
    }

    /**
     * Same as the single-argument copy constructor, with the option passed on to deepCopy.
     */
    public Report(Report source, boolean option) {
        colData = source.colData;
        colDataSorted = source.colDataSorted;

        createTable(source.reportType, source.colInfo, false);

        initializeSettingElements();

        deepCopy(source, option);
    }

    /**
     * Plain data constructor: not export-only and single page.
     */
    public Report(ColData[] colData) {
        this(colData, false, false);
    }

    public Report(ColData[] colData, boolean forExportOnly) {
        this(colData, forExportOnly, false);
    }

    /**
     * No table is created here; createTable has to follow before the table-based methods work.
     */
    public Report(ColData[] colData, boolean forExportOnly, boolean exportToMultiPages) {
        this.exportToMultiPages = exportToMultiPages;
        this.forExportOnly = forExportOnly;
        this.colData = colData;

        initializeSettingElements();
    }

    public boolean isForExportOnly() {
        return forExportOnly;
    }

    public void setForExportOnly(boolean forExportOnly) {
        this.forExportOnly = forExportOnly;
    }

    public static int getInputDataBlockSize() {
        return inputDataBlockSize;
    }

    public static void setInputDataBlockSize(int inputDataBlockSize) {
        Report.inputDataBlockSize = inputDataBlockSize;
    }

    /**
     * Export-only mode needs the flag and sourceData 1. A cross tab also needs a query that
     * TransformQuery accepts for the current colInfo; every other report type passes once the
     * first two conditions hold.
     */
    public boolean isValidForExportOnly() {
        if (!isForExportOnly()) {
            return false;
        }
        if (sourceData != 1) {
            return false;
        }
        if (getReportType() != CROSSTAB) {
            return true;
        }
        String query = null;
        // Without dbInfo the query stays null, and TransformQuery.isValidQuery decides what a null
        // query means.
        if (dbInfo != null) {
            query = dbInfo.getQuery();
        }
        if ((getReportType() == CROSSTAB) && (!TransformQuery.isValidQuery(query, colInfo))) {
            return false;
        }
        return true;
    }

    public boolean isExportToMultiPages() {
        return exportToMultiPages;
    }

    public void setExportToMultiPages(boolean exportToMultiPages) {
        this.exportToMultiPages = exportToMultiPages;
    }

    public boolean isExportToSingleWPagination() {
        return exportToSingleWPagination;
    }

    public void setExportToSingleWPagination(boolean exportToSingleWPagination) {
        this.exportToSingleWPagination = exportToSingleWPagination;
    }

    public String getHTMLTitle() {
        return htmlTitle;
    }

    public void setHTMLTitle(String htmlTitle) {
        this.htmlTitle = htmlTitle;
    }

    /**
     * Static, so this affects the file-based export of every report.
     */
    public static void setStaticExport(Boolean staticExport) {
        Report.staticExport=staticExport;
    }

    public int getExportDelimiter () {
        return exportDelim;
    }

    public void setExportDelimiter (int exportDelim) {
        this.exportDelim = exportDelim;
    }


    public boolean isApplyExcelFormat() {
        return isApplyExcelFormat;
    }

    public void setApplyExcelFormat(boolean isApplyExcelFormat) {
        this.isApplyExcelFormat = isApplyExcelFormat;
    }

	public Hashtable getFontMapping(){
		return fontMapping;
	}

	public void setFontMapping(Hashtable newFontMapping){
		fontMapping = newFontMapping;
	}

	/**
	 * Builds a complete HTML parameter page for the report parameters.
	 */
	public String getHTMLParamPage(String formAction) {
		// Given only formAction there is no report path, no security level and export format -1,
		// so those hidden fields are omitted.
		return getHTMLParamPage( null, null, -1, formAction);
	}
	public String getHTMLParamPage(String reportFilePath, String securityLevel, int exportformat) {
		return getHTMLParamPage( reportFilePath, securityLevel, exportformat, null);
	}
	public String getHTMLParamPage(String reportFilePath, int exportformat, String formAction) {
		return getHTMLParamPage( reportFilePath, null, exportformat, formAction);
	}
	/**
	 * Wraps the body in a minimal HTML page with fixed colors. paramPageHeader and paramPageFooter
	 * are inserted around it as given.
	 */
	public String getHTMLParamPage(String reportFilePath, String securityLevel, int exportformat, String formAction) {
		String returnString = "";
		returnString += "<HTML><HEAD></HEAD>\n";
		returnString += "<BODY BGCOLOR=\"#ffffff\" TEXT=\"#000000\" LINK=\"#0000ff\" VLINK=\"#0000ff\" ALINK=\"#ff0000\">\n";
		returnString += paramPageHeader;
		returnString += getHTMLParamPageBody(reportFilePath,  securityLevel, exportformat,formAction);
		returnString += paramPageFooter;
		returnString += "</BODY></HTML>\n";
		return returnString;
	}
	/**
	 * Builds only the body (title and form) of the HTML parameter page.
	 */
	public String getHTMLParamPageBody(String formAction) {
		return getHTMLParamPageBody(null, null, -1, formAction);
	}
	public String getHTMLParamPageBody(String reportFilePath, String securityLevel, int exportformat) {
		return getHTMLParamPageBody(reportFilePath, securityLevel, exportformat, null);
	}
	public String getHTMLParamPageBody(String reportFilePath, int exportformat, String formAction) {
		return getHTMLParamPageBody(reportFilePath, null, exportformat, formAction );
	}
	/**
	 * Builds the title, the alignment paragraph and a GET form. Hidden fields follow the inputs:
	 * ExportFormat when exactly one format is set, then ReportFilePath, ReportExportFormat
	 * (omitted for -1), SecurityLevel, ServerName, ServletRunnerPort and ServletDirectory when
	 * present. A null formAction leaves the action attribute empty, so the form submits to the
	 * address of the page itself.
	 */
	public String getHTMLParamPageBody(String reportFilePath, String securityLevel, int exportformat, String formAction) {
		/*
		 * Title of the page wrapped in <FONT> tags, if any
		 */
		String returnString = "";
		// Blank titles, including whitespace-only ones, produce no title block.
		if (!paramPageTitle.trim().equals("")) {
			returnString +=
				"<BR><CENTER>"
					+ openFont(
						paramPageTitleFontName,
						paramPageTitleFontStyle,
						paramPageTitleFontSize,
						paramPageTitleFontColor)
					+ paramPageTitle
					+ closeFont(paramPageTitleFontStyle)
					+ "</CENTER><BR>\n"
					;
		}
		// Any alignment value other than 1 or 0 falls through to right alignment.
		if (paramPageAlignment == 1) {
			returnString +=
				"<P ALIGN=\"LEFT\">\n";
		} else if (paramPageAlignment == 0) {
			returnString +=
				"<P ALIGN=\"CENTER\">\n";
		} else {
			returnString +=
				"<P ALIGN=\"RIGHT\">\n";
		}

		returnString += 
				"<FORM action = \"" + escapeHTML(formAction == null ? "" : formAction) + "\" method = GET>" +
				"<BR><BR>\n";


		/* Parameter inputs followed by the hidden variables
		 * reportFilePath, exportformat, securityLevel, serverName, port, servletDirectory
		 */
		returnString += getParamInput(securityLevel);
		if (paramPageExportFormats != null
			&& paramPageExportFormats.length == 1) {
			returnString += "\n<INPUT TYPE=\"hidden\" NAME=\"ExportFormat\" VALUE=\"" + paramPageExportFormats[0] +  "\">";
		}
		if (reportFilePath != null) {
			returnString += "\n<INPUT TYPE=\"hidden\" NAME=\"ReportFilePath\" VALUE=\"" + escapeHTML(reportFilePath) +  "\">";
		}
		if (exportformat != -1) {
			returnString += "\n<INPUT TYPE=\"hidden\" NAME=\"ReportExportFormat\" VALUE=\"" + exportformat +  "\">";
		}

		if (securityLevel != null) {
			returnString += "\n<INPUT TYPE=\"hidden\" NAME=\"SecurityLevel\" VALUE=\"" + escapeHTML(securityLevel) +  "\">";
		}

		if (serverName != null) {
			returnString += "\n<INPUT TYPE=\"hidden\" NAME=\"ServerName\" VALUE=\"" + escapeHTML(serverName) +  "\">";
		}
		// The port is written every time, since an int cannot be null.
		returnString += "\n<INPUT TYPE=\"hidden\" NAME=\"ServletRunnerPort\" VALUE=\"" + servletRunnerPort +  "\">";
		if (servletDirectory != null) {
			returnString += "\n<INPUT TYPE=\"hidden\" NAME=\"ServletDirectory\" VALUE=\"" + escapeHTML(servletDirectory) +  "\">";
		}


		// In layout 1 the submit and reset buttons come after the table and the hidden fields.
		// Layout 0 places them inside the input row in getParamInput.
		if (paramPageLayout == 1) {
			returnString += "<BR>\n<INPUT TYPE=\"submit\" VALUE=\"Submit\">";
			if (paramPageResetEnabled) {
				returnString += "\n<INPUT TYPE=\"reset\"><BR><BR>\n";
			}
		}
		returnString += "</FORM>";

		returnString += "</P>";
		return returnString;
	}
	/**
	 * Builds the parameter table. Index i runs over the query parameters first and then the
	 * formula parameters, and every input is named paramValue_i. A parameter's position in this
	 * combined order is therefore the contract with whatever reads the submitted form.
	 */
	private String getParamInput(String secLevel) {
		String realReturnString = "";
		String openFont =
			openFont(
				paramPageTextFontName,
				paramPageTextFontStyle,
				paramPageTextFontSize,
				paramPageTextFontColor);
		String closeFont =
			closeFont(paramPageTextFontStyle);
		int qbParamCount = 0;
		int formulaParamCount = 0;
		IQueryInParam[] params = null;
		// Query parameters come only from a dbInfo that is an IQueryFileInfo; otherwise only
		// formula parameters are listed.
		if (dbInfo != null && dbInfo instanceof IQueryFileInfo)
			params = ReportUtil.getInParam((IQueryFileInfo) dbInfo);

		sellerio.common.util.IQueryInParam[] verifiedParams = null;
		// Security filtering applies only when a level, query parameters and the security map are
		// all present. The map entry for the level is cast to an array of query parameters.
		if(secLevel != null && params !=null && getSecurityQueryParameterMap()!= null)
			verifiedParams = QueryParser.verifyParameters(params,(sellerio.common.util.IQueryInParam[]) getSecurityQueryParameterMap().get(secLevel));
		sellerio.common.util.IQueryInParam[] unSelectedParams = ReportUtil.getUnSelectedParams(params, verifiedParams, false);
		if(params != null)
			qbParamCount= params.length;

		if (formulaParameters != null){
		   formulaParamCount = formulaParameters.size();
		}
		// Example: 2 query parameters and 1 formula parameter give 3 entries, with indexes 0 and 1
		// for the query parameters and 2 for the formula parameter.
		int allParamCount = qbParamCount + formulaParamCount;
		// A query parameter's visibility is whatever ReportUtil.queryParamIsNotSelected returns
		// for it against the unselected list. Formula parameters are always visible.
		boolean[] isVisible = new boolean[allParamCount];
		for(int i =0; i< allParamCount; i++){
			if(i < qbParamCount)
				isVisible[i] = ReportUtil.queryParamIsNotSelected(params[i], unSelectedParams);
			else
				isVisible[i] = true; // formula parameters are always shown
		}
		String[] promptName = new String[allParamCount];
		String[] paramValue = new String[allParamCount];
		// A null current value is shown as a single space. Otherwise the default value is
		// formatted, using the parameter's own date format when it supplies one.
		for (int i = 0; i < qbParamCount; i++) {
			String tempDataFormat = null;
			if(params[i] instanceof ICustomParameterDateFormat){
				tempDataFormat = ((ICustomParameterDateFormat) params[i]).getDateFormat();
			}
			promptName[i] = params[i].getPromptName();
			if (params[i].getValue() == null)
				paramValue[i] = " ";
			else
				paramValue[i] = DataType.toString(params[i].getDefaultValue(), tempDataFormat);
		}

		// Formula parameters take their prompt text and the toString of their default value, so
		// each one needs a non-null default.
		Parameter[] qParams = new Parameter[formulaParamCount];
		for(int i = qbParamCount; i< allParamCount; i++){
			qParams[i-qbParamCount] = (Parameter) formulaParameters.elementAt(i-qbParamCount);
			promptName[i] = qParams[i-qbParamCount].getPromptText();
			paramValue[i] = qParams[i-qbParamCount].getDefaultValue().toString();
		}

		// Table begins
		realReturnString +=
			"<TABLE  valign=\"MIDDLE\" "+
			" bgcolor=#ffffff" +
			" border=\"" + paramPageBorderThickness + "\" " +
			" bordercolor=\"" + paramPageBorderColor + "\"" +
			" cellpadding=\"0\">\n";
		String borderColorTag = "";
		if(paramPageOuterBorder)
			borderColorTag = " BORDERCOLOR=#ffffff";
		// Layout 0 puts all prompts in one header row, then opens a second row that the loop below
		// fills with inputs.
		if (paramPageLayout == 0) {
			realReturnString += "<TR>";
			for (int i = 0; i < promptName.length; i++) {
				if(isVisible[i])
					realReturnString += 
						"\n\t<TD align=\"CENTER\""+borderColorTag+">" + 
							openFont + 
							promptName[i] + 
							closeFont +
							"</TD>";
			}
			// The Export Format heading appears only when there is a choice, matching the select
			// list added at the end of the row.
			if (paramPageExportFormats != null
				&& paramPageExportFormats.length > 1) {
				realReturnString +=
				"\n\t<TD align=\"CENTER\""+borderColorTag+">"+
					openFont
					+ "Export Format"
					+ closeFont
					+"</TD>";
			}
			realReturnString += "</TR>";
			realReturnString += "<TR>";
		}
		for (int i = 0; i < promptName.length; i++) {
			if (isVisible[i]) {
				if (paramPageLayout == 1)
					realReturnString += 
						"<TR>\n\t<TD align=\"RIGHT\""+borderColorTag+">" +
							openFont + 
							promptName[i] + 
							closeFont +
							"</TD>";
				Vector labels = null;
				boolean multiple = false;
				// Only indexes below the query parameter count reach this branch. Formula
				// parameters keep labels null and so always get a text box.
				if(params != null && params.length > i){
					multiple =
						(params[i] instanceof IQueryMultiValueInParam);
					// Choices come from the distinct values of the mapped column, or else from a
					// parameter that provides its own selection list. Multi-value parameters get a
					// MULTIPLE list.
					if(params[i].isMapToColumn())
						labels =
							QueryParser.getDistinctValues(
								(IQueryFileInfo) dbInfo,
								params[i].getTableName(),
								params[i].getColumnName());
					else if(params[i] instanceof IQueryParamValuesProvider){
						labels = ((IQueryParamValuesProvider)params[i]).getSelectionChoices();
					}
				}else{
					Parameter tmpParam= qParams[i-qbParamCount];
					if(tmpParam.isMapToColumn()){
						tmpParam.getMapColIdx();
					}
				}
				// An option is preselected when its string equals the parameter's formatted value.
				// For example, value East with labels West and East marks only East.
				if (labels != null) {
					String multipleTag = "";
					if(multiple)
						multipleTag = " MULTIPLE";
					realReturnString +=
						"\n\t<TD "+borderColorTag+"><SELECT NAME = "
							+ "\"paramValue_"
							+ i
							+ "\""
							+ multipleTag
							+ ">\n";
					for (int j = 0; j < labels.size(); j++) {
						String labelAsString = labels.elementAt(j).toString();
						String content =
							openFont
								+ escapeHTML(labelAsString)
								+ closeFont;
						if (paramValue[i].equals(labelAsString)) {
							realReturnString +=
								"\t\t<OPTION SELECTED>"
									+ content
									+ "\n";
						} else {
							realReturnString +=
								"\t\t<OPTION>" + content + "\n";
						}
					}
					realReturnString += "\t</SELECT></TD>\n";
				} else {
					// A text input 20 characters wide, prefilled with the escaped value. A null
					// value shows as the single space set above.
					realReturnString +=
						"\n\t<TD "+borderColorTag+">"
							+ openFont
							+ "<INPUT TYPE=\"text\""
							+ " NAME=\""
							+ "paramValue_"
							+ i
							+ "\" VALUE=\""
								+ escapeHTML(paramValue[i])
							+ "\" SIZE=20>"
							+ closeFont
							+ "</TD>\n";
				}
				if (paramPageLayout == 1) {
					realReturnString += "</TR>";
				}
			}
		}
		// Layout 1 adds its own row for the export format choice, with the first format
		// preselected.
		if (paramPageLayout == 1
			&& paramPageExportFormats != null
			&& (paramPageExportFormats.length > 1)) {
			realReturnString += "<TR>";
			realReturnString +=
				"\n\t<TD align=\"RIGHT\""+borderColorTag+">"+
					openFont
					+ "Export Format"
					+ closeFont
					+"</TD>";
			realReturnString +=
				"\n\t<TD "+borderColorTag+"><SELECT NAME=\"ExportFormat\">";
			realReturnString +=
				"\n\t<OPTION SELECTED>"
					+ openFont
					+ paramPageExportFormats[0]
					+ closeFont;
			for (int j = 1; j < paramPageExportFormats.length; j++) {
				realReturnString += "\n\t<OPTION>";
				realReturnString +=
					openFont + paramPageExportFormats[j] + closeFont;
			}
			realReturnString += "\n\t</SELECT>";
			realReturnString += "</TD>";
			realReturnString += "</TR>";
		}
		// Layout 0 finishes the input row with the export format list, then the submit button and,
		// if enabled, the reset button, and then closes the row.
		if (paramPageLayout == 0) {
			if (paramPageExportFormats != null
				&& (paramPageExportFormats.length > 1)) {
				realReturnString +=
					"\n\t<TD "+borderColorTag+"><SELECT NAME=\"ExportFormat\">";
				realReturnString +=
					"\n\t<OPTION SELECTED>"
						+ openFont
						+ paramPageExportFormats[0]
						+ closeFont;
				for (int j = 1; j < paramPageExportFormats.length; j++) {
					realReturnString += "\n\t<OPTION>";
					realReturnString += openFont + paramPageExportFormats[j] + closeFont;
				}
				realReturnString += "\n\t</SELECT>";
				realReturnString += "</TD>";
			}
			realReturnString += "\n\t<TD "+borderColorTag+"><INPUT TYPE=\"submit\" VALUE=\"Submit\"></TD>\n";
			if (paramPageResetEnabled) {
				realReturnString +=
					"\n\t<TD "+borderColorTag+"><INPUT TYPE=\"reset\"></TD>\n";
			}
			realReturnString += "</TR>";
		}
		// paramSetSize counts hidden parameters too. Example: with 3 parameters the form carries
		// paramSetSize 3 and paramValue_0 to paramValue_2, whether or not each is shown.
		realReturnString +=
				"<INPUT TYPE=\"hidden\" NAME=\"paramSetSize\" VALUE=\""
					+ promptName.length
					+ "\">";
		// Hidden parameters are still submitted with their current value, so the receiving side
		// gets a value for every index below paramSetSize.
		for (int i = 0; i < promptName.length; i++) {
			if (!isVisible[i])
				realReturnString +=
					"\n<INPUT TYPE=\"hidden\" NAME=\"paramValue_"+i+"\" VALUE=\""+escapeHTML(paramValue[i])+"\">";
		}
		realReturnString += extraFormContent;
		realReturnString += "\n</TABLE>";
		realReturnString += closeFont(paramPageTextFontStyle);
		return realReturnString;
	}
	private String openFont(String paramPageFontName, int paramPageFontStyle, int paramPageFontSize, String paramPageFontColor){
		String hyperlinkFormat =
			"<FONT COLOR=\""
				+ paramPageFontColor
				+ "\" FACE=\""
				+ paramPageFontName
				+ "\" "
				+ "SIZE = \""
				+ paramPageFontSize
				+ "\">";
		if ((paramPageFontStyle & Font.BOLD) != 0) {
			hyperlinkFormat += "<B>";
		}
		if ((paramPageFontStyle & Font.ITALIC) != 0) {
			hyperlinkFormat += "<I>";
		}
		return hyperlinkFormat;
	}
	/**
	 * Example: style Font.BOLD | Font.ITALIC starts from </FONT>; bold prepends </B> and italic
	 * prepends </I>, giving </I></B></FONT>, the mirror of the <B><I> that openFont emits.
	 */
	private String closeFont(int paramPageFontStyle){
		String hyperlinkFormat = "</FONT>";
		if ((paramPageFontStyle & Font.BOLD) != 0) {
			hyperlinkFormat = "</B>" + hyperlinkFormat;
		}
		if ((paramPageFontStyle & Font.ITALIC) != 0) {
			hyperlinkFormat = "</I>" + hyperlinkFormat;
		}

		return hyperlinkFormat;
	}
	/**
	 * Replaces &, <, >, the double quote and the single quote with entities, one character at a
	 * time, so no replacement is escaped twice. Null returns null. Example: a<b & "c" becomes
	 * a&lt;b &amp; &quot;c&quot;.
	 */
	private static String escapeHTML(String text) {
		if (text == null)
			return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}



    /**
     * Rebuilds header-side formulas after the column layout changes. The column count is the
     * colInfo length, except in a cross tab, where the first table's own column count is used. A
     * failure reading the first table is ignored, leaving the colInfo length and a null column
     * set.
     */
    void adjustHeaderFormulas() {
        int colCount = colInfo.length;
        Vector colSet = null;

        try {
            if (reportType == CROSSTAB)
                colCount = ((ReportTable) getReportTables().elementAt(0)).getColumnCount();
            colSet = ((ReportTable) getReportTables().elementAt(0)).getColumns();
        } catch (Exception e) {
        }
        reportHeader.adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
        pageHeader.adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
        // Multi-section tables are tested first so that their master section and row break headers
        // and footers are adjusted too. A plain table gets only its header, footer and master
        // section. Only table headers receive true as the last argument.
        for (int i = 0; i < this.reportTables.size(); i++) {
            if (this.reportTables.elementAt(i) instanceof ReportMultiSectionTable) {
                ReportMultiSectionTable tb = (ReportMultiSectionTable) reportTables.elementAt(i);
                tb.getHeader().adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, true);
                tb.getFooter().adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
                if (tb.getMasterSection() != null) {
                    tb.getMasterSection().adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
                }
                for (int j = 0; j < tb.countRowBreakHeader(); j++) {
                    tb.getRowBreakHeader(j).adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
                }
                for (int j = 0; j < tb.countRowBreakFooter(); j++) {
                    tb.getRowBreakFooter(j).adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
                }
            }
            else if (this.reportTables.elementAt(i) instanceof ReportTable) {
                ReportTable tb = (ReportTable) reportTables.elementAt(i);
                tb.getHeader().adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, true);
                tb.getFooter().adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
                if (tb.getMasterSection() != null) {
                    tb.getMasterSection().adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
                }
            }
        }
        // The footers are visited last, after all tables.
        pageFooter.adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
        reportFooter.adjustHeaderFormulas(colCount, colSet, this, columnHeaderSetting, false);
    }

    /**
     * Uses the same column count and column set rules as adjustHeaderFormulas, but passes the
     * formula default settings and skips headers and row break headers. Only a multi-section table
     * footer receives true as the last argument.
     */
    void adjustFooterFormulas() {
        int colCount = colInfo.length;
        Vector colSet = null;

        try {
            if (reportType == CROSSTAB)
                colCount = ((ReportTable) getReportTables().elementAt(0)).getColumnCount();
            colSet = ((ReportTable) getReportTables().elementAt(0)).getColumns();

        } catch (Exception e) {
        }
        for (int i = 0; i < this.reportTables.size(); i++) {
            if (this.reportTables.elementAt(i) instanceof ReportMultiSectionTable) {
                ReportMultiSectionTable tb = (ReportMultiSectionTable) reportTables.elementAt(i);
                tb.getFooter().adjustFooterFormulas(colCount, colSet, this, formula, true);
                if (tb.getMasterSection() != null) {
                    tb.getMasterSection().adjustFooterFormulas(colCount, colSet, this, formula, false);
                }
                for (int j = 0; j < tb.countRowBreakFooter(); j++) {
                    tb.getRowBreakFooter(j).adjustFooterFormulas(colCount, colSet, this, formula, false);
                }
            }
            else if (this.reportTables.elementAt(i) instanceof ReportTable) {
                ReportTable tb = (ReportTable) reportTables.elementAt(i);
                tb.getFooter().adjustFooterFormulas(colCount, colSet, this, formula, false);
                if (tb.getMasterSection() != null) {
                    tb.getMasterSection().adjustFooterFormulas(colCount, colSet, this, formula, false);
                }
            }
        }
        pageFooter.adjustFooterFormulas(colCount, colSet, this, formula, false);
        reportFooter.adjustFooterFormulas(colCount, colSet, this, formula, false);
    }

    /**
     * Case-insensitive substring search in formulas and attached scripts. The order is page
     * header, report header, tables, report footer, page footer, and the search stops at the first
     * hit. Example: exp sum matches a cell formula SUM({Sales}).
     */
    public boolean hasFormulaExp(String exp) {
        if (checkSectionFormulaExp(pageHeader, exp))
            return true;
        if (checkSectionFormulaExp(reportHeader, exp))
            return true;

        for (int i = 0; i < this.reportTables.size(); i++) {
            // Every element of reportTables is cast to ReportTable here.
            if (checkTableFormulaExp((ReportTable) reportTables.elementAt(i), exp))
                return true;
        }

        if (checkSectionFormulaExp(reportFooter, exp))
            return true;
        if (checkSectionFormulaExp(pageFooter, exp))
            return true;
        return false;
    }

    /**
     * Checks the section's own cells, then recurses into its nested sections. An exception from a
     * nested section is ignored and the search goes on.
     */
    private boolean checkSectionFormulaExp(ReportSection section, String exp) {
        int count = section.getCellCount();
        ReportCell[] cells = section.getData();
        for (int i = 0; i < count; i++) {
            if (checkReportCellFormulaExp(cells[i], exp))
                return true;
        }
        for (int i = 0; i < section.getSectionCount(); i++) {
            try {
                if (checkSectionFormulaExp(section.getSection(i), exp))
                    return true;
            } catch (Exception ex) {
            }
        }
        return false;
    }

    private boolean checkTableFormulaExp(ReportTable table, String exp) {
        if (checkSectionFormulaExp(table.getHeader(), exp))
            return true;
        if (checkCellsFormulaExp(table, exp))
            return true;
        if (checkSectionFormulaExp(table.getFooter(), exp))
            return true;
        return false;
    }

    /**
     * Only tree tables contribute more than header and footer: their sub-tables are searched
     * recursively.
     */
    private boolean checkCellsFormulaExp(ReportTable table, String exp) {
        if (table instanceof ReportTreeTable)
            if (checkTreeTableFormulaExp((ReportTreeTable) table, exp))
                return true;
        return false;
    }

    private boolean checkTreeTableFormulaExp(ReportTreeTable table, String exp) {
        for (int i = 0; i < table.countSubTable(); i++) {
            ReportTable subTable = table.getSubTable(i);
            if (checkSectionFormulaExp(subTable.getHeader(), exp))
                return true;
            if (checkCellsFormulaExp(subTable, exp))
                return true;
            if (checkSectionFormulaExp(subTable.getFooter(), exp))
                return true;
        }
        return false;
    }

    /**
     * Besides searching, this binds a cell's script by name. When the cell has only a script name,
     * the first report script with that name is stored on the cell through setScriptObj.
     */
    private boolean checkReportCellFormulaExp(ReportCell cell, String exp) {
        String value = cell.getFormula();

        if (cell.getScriptObj() == null && cell.getScriptName() != null) {
            //find in report scripts.
            for (int i = 0; i < scripts.size(); i++) {
                Script script = (Script) scripts.elementAt(i);
                if (cell.getScriptName().equals(script.getName())) {
                    cell.setScriptObj(script);
                    break;
                }
            }
        }
        Script scriptObj = cell.getScriptObj();
        if (scriptObj != null) {
            String script = scriptObj.getText();
            boolean val = false;
            // Empty or null script text never matches. The formula text is checked after the
            // script.
            if (script != null && !script.equals(""))
                val = script.toUpperCase().indexOf(exp.toUpperCase()) == -1 ? false : true;
            if (val)
                return true;
        }

        if (value != null)
            return value.toUpperCase().indexOf(exp.toUpperCase()) == -1 ? false : true;
        else
            return false;
    }


    public ColData[] getColData(){
        return colData;
    }

    //Default formats of the newly designed report elements
    void initializeSettingElements() {
        // Each setting gets the FormatUtil format code used for its kind; the column header and
        // the string settings share one code, and the barcode column gets a barcode format.
        labelSetting = new ReportCell("NEW LABEL");

        chartSetting = new ReportChartObject();
        imageSetting = new ReportImage();
		gridSetting = new ReportGrid();
		lineSetting = new ReportLine(false);

        columnHeaderSetting = new ColumnHeader();
        columnHeaderSetting.setDataFormat(FormatUtil.createFormat(7));

		stringFormulaSetting = new ReportCell("NEW LABEL");
    stringFormulaSetting.setDataFormat(FormatUtil.createFormat(7));
		logicFormulaSetting = new ReportCell("NEW LABEL");
    logicFormulaSetting.setDataFormat(FormatUtil.createFormat(0));
		numericFormulaSetting = new ReportCell("NEW LABEL");
    numericFormulaSetting.setDataFormat(FormatUtil.createFormat(5));
		timeFormulaSetting = new ReportCell("NEW LABEL");
    timeFormulaSetting.setDataFormat(FormatUtil.createFormat(10));
		stringColumnSetting = new ReportColumn();
    stringColumnSetting.setDataFormat(FormatUtil.createFormat(7));
		logicColumnSetting = new ReportColumn();
    logicColumnSetting.setDataFormat(FormatUtil.createFormat(0));
		numericColumnSetting = new ReportColumn();
    numericColumnSetting.setDataFormat(FormatUtil.createFormat(5));
		timeColumnSetting = new ReportColumn();
    timeColumnSetting.setDataFormat(FormatUtil.createFormat(10));
		barcodeColumnSetting = new ReportColumn();
		barcodeColumnSetting.setDataFormat(FormatUtil.createBarcodeFormat(5));


		// The arrays must keep this order, string, logic, numeric, time and then barcode, because
		// setSetting writes the same positions and the copy methods share the arrays.
		this.formula[0] = stringFormulaSetting;
		this.formula[1] = logicFormulaSetting;
		this.formula[2] = numericFormulaSetting;
		this.formula[3] = timeFormulaSetting;

		this.column[0] = stringColumnSetting;
		this.column[1] = logicColumnSetting;
		this.column[2] = numericColumnSetting;
		this.column[3] = timeColumnSetting;
		this.column[4] = barcodeColumnSetting;
    }

    /**
     * Expects exactly 15 settings in a fixed order: label, chart, image, the four formula
     * settings, the five column settings, line, grid and column header. A shorter vector, or a
     * wrong type at any position, throws. The arrays are then repointed to the new objects.
     */
    void setSetting(Vector setting) {

    	this.labelSetting = (ReportCell) setting.elementAt(0);
        this.chartSetting = (ReportChartObject) setting.elementAt(1);
        this.imageSetting = (ReportImage) setting.elementAt(2);
		this.stringFormulaSetting = (ReportCell) setting.elementAt(3);
		this.logicFormulaSetting = (ReportCell) setting.elementAt(4);
		this.numericFormulaSetting = (ReportCell) setting.elementAt(5);
		this.timeFormulaSetting = (ReportCell) setting.elementAt(6);
		this.stringColumnSetting = (ReportColumn) setting.elementAt(7);
		this.logicColumnSetting = (ReportColumn) setting.elementAt(8);
		this.numericColumnSetting = (ReportColumn) setting.elementAt(9);
		this.timeColumnSetting = (ReportColumn) setting.elementAt(10);
		this.barcodeColumnSetting= (ReportColumn) setting.elementAt(11);
		this.lineSetting = (ReportLine) setting.elementAt(12);
		this.gridSetting = (ReportGrid) setting.elementAt(13);
		this.columnHeaderSetting = (ColumnHeader) setting.elementAt(14);

		this.formula[0]=stringFormulaSetting;
		this.formula[1]=logicFormulaSetting;
		this.formula[2]=numericFormulaSetting;
		this.formula[3]=timeFormulaSetting;
		this.column[0]=stringColumnSetting;
		this.column[1]=logicColumnSetting;
		this.column[2]=numericColumnSetting;
		this.column[3]=timeColumnSetting;
		this.column[4]=barcodeColumnSetting;

	}

    public void setReformatTable() {
        reformatTable = true;
    }

    public boolean isReformatTable() {
        return reformatTable;
    }

    /**
     * Returns false and does nothing unless a record edit set remakeTable. Otherwise it rebuilds
     * the table from the current type and colInfo, which also marks the table for reformatting.
     */
    public boolean reBuildTable() throws IllegalArgumentException {
        if (!remakeTable)
            return false;
        reCreateTable(reportType, colInfo);
        remakeTable = false;
        return true;
    }

    /**
     * formatTable and recalculateFormulaColumnValue run per table, in order. If any of them
     * throws, reformatTable stays true.
     */
    public void formatTable() throws Exception {
        Vector reportTables = getReportTables();
        for (int i = 0; i < reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.formatTable();
            table.recalculateFormulaColumnValue(this);
        }
        reformatTable = false;
    }

    /**
     * Clearing first keeps exactly one table, since createTable appends.
     */
    public void reCreateTable(int reportType, ColInfo[] colInfo) throws IllegalArgumentException {
        if (reportTables.size() > 0)
            reportTables.removeAllElements();
        createTable(reportType, colInfo);
        setReformatTable();
    }

    public void createTable(int reportType, ColInfo[] colInfo) throws IllegalArgumentException {
        createTable(reportType, colInfo, true);
    }

    /**
     * formatColInfo runs first and throws when the column layout does not suit the report type.
     * Any exception here is printed and rethrown as an IllegalArgumentException with the same
     * message. Summary and cross tab tables also get aggregate footer cells from insertFormula.
     */
    public void createTable(int reportType, ColInfo[] colInfo, boolean loadHeader) throws IllegalArgumentException {
        try {
            // Assigned before formatColInfo, which reads the field to decide which checks apply.
            this.reportType = reportType;
            formatColInfo(colInfo);
            ReportTable table = null;
            if (reportType == COLUMNAR)
                reportTables.addElement(table = new ColumnarTable(this));
			else if( reportType == MAILINGLABELS )
				reportTables.addElement(table = new MailingLabelsTable(this, loadHeader));
            else if (reportType == SUMMARY) {
                reportTables.addElement(table = new SummaryTable(this));
                insertFormula(table);
            } else if (reportType == CROSSTAB) {
                reportTables.addElement(table = new CrossTabTable(this));
                insertFormula(table);
            } else if (reportType == MASTERDETAILS)
                reportTables.addElement(table = new MasterDetailsTable(this));
            table.setID("", QbUtil.toArray(reportTables));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex.getMessage());
        }
    }



    /**
     * Same as the three-argument form, except that a summary table is built with the old report as
     * an extra argument.
     */
    public void createTable(int reportType, ColInfo[] colInfo, boolean loadHeader, Report oldRpt) throws IllegalArgumentException {
        try {
            this.reportType = reportType;
            formatColInfo(colInfo);
            ReportTable table = null;
            if (reportType == COLUMNAR)
                reportTables.addElement(table = new ColumnarTable(this));
			else if (reportType == MAILINGLABELS)
				reportTables.addElement(table = new MailingLabelsTable(this, loadHeader));
            else if (reportType == SUMMARY) {
                reportTables.addElement(table = new SummaryTable(this, oldRpt));
                insertFormula(table);
            } else if (reportType == CROSSTAB) {
                reportTables.addElement(table = new CrossTabTable(this));
                insertFormula(table);
            } else if (reportType == MASTERDETAILS)
                reportTables.addElement(table = new MasterDetailsTable(this));
            table.setID("", QbUtil.toArray(reportTables));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * Only IDs that have become empty are reset. Tables get their ID from setID with the full
     * table list, as in createTable.
     */
    void setID() {
        if (pageHeader.getID().equals(""))
            pageHeader.setID("PG_HDR");
        if (reportHeader.getID().equals(""))
            reportHeader.setID("RPT_HDR");
        if (reportFooter.getID().equals(""))
            reportFooter.setID("RPT_FTR");
        if (pageFooter.getID().equals(""))
            pageFooter.setID("PG_FTR");
        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable tb = (ReportTable) reportTables.elementAt(i);
            if (tb.getID().equals(""))
                tb.setID("", QbUtil.toArray(reportTables));
        }
    }
        /**
         * Checks whether the formula is used in any section, visible column or other formula.
         */
    public boolean formulaReferenced(Formula formula){
        if(pageHeader.formulaReferenced(formula)) return true;
        if(reportHeader.formulaReferenced(formula)) return true;
        if(reportFooter.formulaReferenced(formula)) return true;
        if(pageFooter.formulaReferenced(formula)) return true;

        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            if(table.formulaReferenced(formula)) return true;
            // Table column j is mapped to its colInfo entry through getColInfoIndex, which matters
            // for cross tabs. Only visible columns count, and the formula is compared by identity.
            for(int j=0;j<table.getColumns().size();j++){
                int k = getColInfoIndex(j);
                if(table.getColumn(j).isVisible()){
                    if(colInfo[k].getFormulaObj() == formula ) return true;
                }
            }
        }
        Formula f;
        // Finally, any formula in the shared list that refers to it counts as a reference.
        for(int j=0;j<formulas.size();j++){
            f = (Formula) formulas.elementAt(j);
            if(f.formulaReferenced(formula)) return true;
        }
        return false;
    }

    /**
     * Searches only the fixed sections and the tables, unlike formulaReferenced, which also checks
     * columns and other formulas.
     */
    public boolean scriptReferenced(Script script){
        if(pageHeader.scriptReferenced(script)) return true;
        if(reportHeader.scriptReferenced(script)) return true;
        if(reportFooter.scriptReferenced(script)) return true;
        if(pageFooter.scriptReferenced(script)) return true;

        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            if(table.scriptReferenced(script)) return true;
        }
        return false;
    }
        /**
         * Builds the formula objects of all sections of this report.
         */
    public void buildFormulaList(){
        pageHeader.createFormulaObject(this);
        reportHeader.createFormulaObject(this);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.createFormulaObject(this);
        }
        reportFooter.createFormulaObject(this);
        pageFooter.createFormulaObject(this);
    }

    /**
     * Counterpart of buildFormulaList, called on every section and table in the same order.
     */
    public void createFormulaObjectFromName(){
        pageHeader.createFormulaObjectFromName(this);
        reportHeader.createFormulaObjectFromName(this);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.createFormulaObjectFromName(this);
        }
        reportFooter.createFormulaObjectFromName(this);
        pageFooter.createFormulaObjectFromName(this);
    }

    /**
     * Binds script objects from the report's scripts list into each section and table, in the same
     * order as buildFormulaList.
     */
    public void buildScriptList(){
        pageHeader.createScriptObject(scripts);
        reportHeader.createScriptObject(scripts);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.createScriptObject(scripts);
        }
        reportFooter.createScriptObject(scripts);
        pageFooter.createScriptObject(scripts);
    }

    /**
     * Counterpart of buildScriptList, using the same visiting order and the same scripts list.
     */
    public void createScriptObjectFromName(){
        pageHeader.createScriptObjectFromName(scripts);
        reportHeader.createScriptObjectFromName(scripts);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.createScriptObjectFromName(scripts);
        }
        reportFooter.createScriptObjectFromName(scripts);
        pageFooter.createScriptObjectFromName(scripts);
    }

    public void setSecurityLevelProperties(String securityLevel, ReportElement elt){
        pageHeader.setSecurityLevelProperties(securityLevel, elt);
        reportHeader.setSecurityLevelProperties(securityLevel, elt);
        reportFooter.setSecurityLevelProperties(securityLevel, elt);
        pageFooter.setSecurityLevelProperties(securityLevel, elt);

        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.setSecurityLevelProperties(securityLevel, elt);
        }
    }

    /**
     * Builds the union of the levels in first-seen order: page header, report header, report
     * footer, page footer, each table, then the keys of the security parameter map. Example: page
     * header A, B, a table B, C and a map key D give A, B, C, D. Duplicates inside the page
     * header's own list are not filtered.
     */
    public String[] getSecurityLevels(){
        String[] secureLevelsStrings = pageHeader.getSecurityLevels();
        Vector secureLevelsVector= new Vector();
        for(int i=0;i<secureLevelsStrings.length;i++){
            secureLevelsVector.addElement(secureLevelsStrings[i]);
        }

        secureLevelsStrings = reportHeader.getSecurityLevels();
        for(int i=0;i<secureLevelsStrings.length;i++){
            if(secureLevelsVector.contains(secureLevelsStrings[i])) continue;
            secureLevelsVector.addElement(secureLevelsStrings[i]);
        }

        secureLevelsStrings = reportFooter.getSecurityLevels();
        for(int i=0;i<secureLevelsStrings.length;i++){
            if(secureLevelsVector.contains(secureLevelsStrings[i])) continue;
            secureLevelsVector.addElement(secureLevelsStrings[i]);
        }

        secureLevelsStrings = pageFooter.getSecurityLevels();
        for(int i=0;i<secureLevelsStrings.length;i++){
            if(secureLevelsVector.contains(secureLevelsStrings[i])) continue;
            secureLevelsVector.addElement(secureLevelsStrings[i]);
        }

        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            secureLevelsStrings = table.getSecurityLevels();
            for(int j=0;j<secureLevelsStrings.length;j++){
                if(secureLevelsVector.contains(secureLevelsStrings[j])) continue;
                secureLevelsVector.addElement(secureLevelsStrings[j]);
            }
        }

	  	// Add parameter security levels.
		if(securityQueryParameterMap != null) {
			Enumeration e = securityQueryParameterMap.keys();
			while(e.hasMoreElements()){
				Object key = e.nextElement();
				// Map keys are stored through toString, while the duplicate check compares the key
				// object.
				if(key != null && !secureLevelsVector.contains(key))
					secureLevelsVector.addElement(key.toString());
			}
		}

        String[] result = new String[secureLevelsVector.size()];
        for(int i=0;i<result.length;i++){
            result[i] = (String)secureLevelsVector.elementAt(i);
        }
        return result;
    }

    /**
     * Same first-seen union as getSecurityLevels, without the parameter map.
     */
    public String[] getSecuredScripts(){
        String[] secureScriptsStrings = pageHeader.getSecuredScripts();
        Vector secureScriptsVector= new Vector();
        for(int i=0;i<secureScriptsStrings.length;i++){
            secureScriptsVector.addElement(secureScriptsStrings[i]);
        }

        secureScriptsStrings = reportHeader.getSecuredScripts();
        for(int i=0;i<secureScriptsStrings.length;i++){
            if(secureScriptsVector.contains(secureScriptsStrings[i])) continue;
            secureScriptsVector.addElement(secureScriptsStrings[i]);
        }

        secureScriptsStrings = reportFooter.getSecuredScripts();
        for(int i=0;i<secureScriptsStrings.length;i++){
            if(secureScriptsVector.contains(secureScriptsStrings[i])) continue;
            secureScriptsVector.addElement(secureScriptsStrings[i]);
        }

        secureScriptsStrings = pageFooter.getSecuredScripts();
        for(int i=0;i<secureScriptsStrings.length;i++){
            if(secureScriptsVector.contains(secureScriptsStrings[i])) continue;
            secureScriptsVector.addElement(secureScriptsStrings[i]);
        }

        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            secureScriptsStrings = table.getSecuredScripts();
            for(int j=0;j<secureScriptsStrings.length;j++){
                if(secureScriptsVector.contains(secureScriptsStrings[j])) continue;
                secureScriptsVector.addElement(secureScriptsStrings[j]);
            }
        }

        String[] result = new String[secureScriptsVector.size()];
        for(int i=0;i<result.length;i++){
            result[i] = (String)secureScriptsVector.elementAt(i);
        }
        return result;
    }

    //Associates the sub-report object with all sub-report elements of the given file
    public void setReportObjectForSubReports(String fileName, ISubReport subReport){
        pageHeader.setReportObjectForSubReports(fileName, subReport);
        reportHeader.setReportObjectForSubReports(fileName, subReport);
        reportFooter.setReportObjectForSubReports(fileName, subReport);
        pageFooter.setReportObjectForSubReports(fileName, subReport);

        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.setReportObjectForSubReports(fileName, subReport);
        }
        // Sub-report entries are matched by exact file name; entries without a file name are
        // skipped.
        if(subReports != null){
            for(int i=0;i<subReports.size();i++){
                SubReportObject sro = (SubReportObject)subReports.elementAt(i);
                if(sro.getFileName() != null && sro.getFileName().equals(fileName))
                    sro.setSubReport(subReport);
            }
        }
    }

    /**
     * Renames in every section and table, then in the sub-report list, where only exact matches of
     * the old name change.
     */
    public void updateSubReportFileName(String oldFileName, String newFileName){
        pageHeader.updateSubReportFileName(oldFileName, newFileName);
        reportHeader.updateSubReportFileName(oldFileName, newFileName);
        reportFooter.updateSubReportFileName(oldFileName, newFileName);
        pageFooter.updateSubReportFileName(oldFileName, newFileName);

        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.updateSubReportFileName(oldFileName, newFileName);
        }
        if(subReports != null){
            for(int i=0;i<subReports.size();i++){
                SubReportObject sro = (SubReportObject)subReports.elementAt(i);
                if(sro.getFileName() != null && sro.getFileName().equals(oldFileName))
                    sro.setFileName(newFileName);
            }
        }
    }

    /**
     * Sets the chart export parameters for the HTML report.
     */
    public void setChartExportHTMLParameters(String tempChartPath, String scriptToInvoke, String imagePath) {
        pageHeader.setHTMLParameters(tempChartPath, scriptToInvoke, imagePath);
        reportHeader.setHTMLParameters(tempChartPath, scriptToInvoke, imagePath);
        reportFooter.setHTMLParameters(tempChartPath, scriptToInvoke, imagePath);
        pageFooter.setHTMLParameters(tempChartPath, scriptToInvoke, imagePath);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setHTMLParameters
                (tempChartPath, scriptToInvoke, imagePath);
        }
        if(subReports != null){
            for(int i=0;i<subReports.size();i++){
                SubReportObject sro = (SubReportObject)subReports.elementAt(i);
                sro.setHTMLParameters(tempChartPath, scriptToInvoke, imagePath);
            }
        }
        // The drill-down tree is walked from currentNode, including the root itself.
        if(currentNode != null)
            setDrillDownHTMLParametersHelper(currentNode, tempChartPath, scriptToInvoke, imagePath);
    }

    /**
     * Depth-first: each node is set before its children.
     */
    private void setDrillDownHTMLParametersHelper(DrillDownNode node, String tempChartPath, String scriptToInvoke, String imagePath){
        node.setHTMLParameters(tempChartPath, scriptToInvoke, imagePath);
        for(int i=0;i<node.getChildCount();i++){
            setDrillDownHTMLParametersHelper(node.getChildAt(i), tempChartPath, scriptToInvoke, imagePath);
        }
    }

    /**
     * Sets the relative chart path
     */
    public void setChartPath(String tempChartPath) {
        pageHeader.setChartPath(tempChartPath);
        reportHeader.setChartPath(tempChartPath);
        reportFooter.setChartPath(tempChartPath);
        pageFooter.setChartPath(tempChartPath);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setChartPath
                (tempChartPath);
        }
        if(subReports != null){
            for(int i=0;i<subReports.size();i++){
                SubReportObject sro = (SubReportObject)subReports.elementAt(i);
                sro.setChartPath(tempChartPath);
            }
        }
        if(currentNode != null)
            setDrillDownChartPathHelper(currentNode, tempChartPath);
    }

    private void setDrillDownChartPathHelper(DrillDownNode node, String tempChartPath){
        node.setChartPath(tempChartPath);
        for(int i=0;i<node.getChildCount();i++){
            setDrillDownChartPathHelper(node.getChildAt(i), tempChartPath);
        }
    }

    /**
     * Sets the image path
     */
    public void setImagePath(String imagePath) {
        pageHeader.setImagePath(imagePath);
        reportHeader.setImagePath(imagePath);
        reportFooter.setImagePath(imagePath);
        pageFooter.setImagePath(imagePath);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setImagePath
                (imagePath);
        }
        if(subReports != null){
            for(int i=0;i<subReports.size();i++){
                SubReportObject sro = (SubReportObject)subReports.elementAt(i);
                sro.setImagePath(imagePath);
            }
        }
        if(currentNode != null)
            setDrillDownImagePathHelper(currentNode, imagePath);
    }

    private void setDrillDownImagePathHelper(DrillDownNode node, String imagePath){
        node.setImagePath(imagePath);
        for(int i=0;i<node.getChildCount();i++){
            setDrillDownImagePathHelper(node.getChildAt(i), imagePath);
        }
    }

    /**
     * Sets the sub report path
     */
    public void setSubReportPath(String subReportPath) {
        pageHeader.setSubReportPath(subReportPath);
        reportHeader.setSubReportPath(subReportPath);
        reportFooter.setSubReportPath(subReportPath);
        pageFooter.setSubReportPath(subReportPath);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setSubReportPath
                (subReportPath);
        }
        // Each sub-report file name is rebased onto the path. Backslashes become slashes, a
        // trailing slash is added, and only the part returned by QbUtil.getFileName is kept.
        // Example: path C:\rpts and file old\a.rpt become C:/rpts/a.rpt if getFileName yields
        // a.rpt. Blank file names are left alone.
        if(subReports != null){
            for(int i=0;i<subReports.size();i++){
                SubReportObject sro = (SubReportObject)subReports.elementAt(i);
                String fileName = sro.getFileName();
                if (fileName == null || fileName.trim().equals("")) continue;
                fileName = fileName.replace('\\','/');
                // subReportPath is normalized in place. The drill-down nodes below therefore
                // receive the normalized form only when at least one file name was rebased;
                // otherwise they get the path as passed.
                subReportPath = subReportPath.replace('\\','/');
                if(!subReportPath.endsWith("/")) subReportPath += "/";
                String fName = QbUtil.getFileName(fileName);
                fileName = subReportPath + fName;
                sro.setFileName(fileName);
            }
        }
        if(currentNode != null)
            setDrillDownSubReportPathHelper(currentNode, subReportPath);
    }

    private void setDrillDownSubReportPathHelper(DrillDownNode node, String subReportPath){
        node.setSubReportPath(subReportPath);
        for(int i=0;i<node.getChildCount();i++){
            setDrillDownSubReportPathHelper(node.getChildAt(i), subReportPath);
        }
    }

    /**
     * Sets the drill down path.
     * File names of the child nodes are moved into this path.
     */
    public void setDrillDownPath(String drillDownPath) {
        // The root node only gets the path; file names are rebased for its descendants, not for
        // the root.
        if(currentNode != null) {
            currentNode.setDrillDownPath(drillDownPath);
            for(int i=0;i<currentNode.getChildCount();i++){
                setDrillDownPathHelper(currentNode.getChildAt
                    (i), drillDownPath);
            }
        }
    }

    private void setDrillDownPathHelper(DrillDownNode node, String drillDownPath){
        // A null node or path ends the walk for that branch. The normalized path is what the
        // children receive.
        if(node == null || drillDownPath == null) return;
        node.setDrillDownPath(drillDownPath);
        String fileName = node.getFileName();
        if (fileName != null && !fileName.trim().equals("")) {
            fileName = fileName.replace('\\','/');
            drillDownPath = drillDownPath.replace('\\','/');
            if(!drillDownPath.endsWith("/")) drillDownPath += "/";
            String fName = QbUtil.getFileName(fileName);
            fileName = drillDownPath + fName;
            node.setFileName(fileName);
        }
        for(int i=0;i<node.getChildCount();i++){
            setDrillDownPathHelper(node.getChildAt(i), drillDownPath);
        }
    }

    public void setServletDirectory(String servletDirectory) {
        this.servletDirectory = servletDirectory;
    }

    /**
     * Returns the servletDirectory associated with this report
     */

    public String getServletDirectory() {
        return servletDirectory;
    }

    /**
     * The search order is report header, page header, tables, page footer, report footer. The
     * first element with the ID wins, and null means none has it.
     */
    public ReportElement getData(String id) {
        ReportElement obj;
        obj = (ReportElement) reportHeader.getData(id);
        if (obj != null)
            return obj;
        obj = (ReportElement) pageHeader.getData(id);
        if (obj != null)
            return obj;
        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            obj = table.getData(id);

            if (obj != null)
                return obj;
        }
        if (obj != null)
            return obj;
        obj = (ReportElement) pageFooter.getData(id);
        if (obj != null)
            return obj;
        return (ReportElement) reportFooter.getData(id);
    }

    /**
     * Every hit in a fixed section, and the fallback when nothing matches, returns the first
     * table. Only the first table's tree is searched for a closer parent, so at least one table
     * must exist.
     */
    public ReportTable getParentTableWithCell(String id, ReportTable childTable) {
        ReportTable parent;
        if (reportHeader.getData(id) != null)
            return (ReportTable) reportTables.elementAt(0);
        if (pageHeader.getData(id) != null)
            return (ReportTable) reportTables.elementAt(0);
        ReportTable tb = (ReportTable) reportTables.elementAt(0);
        parent = tb.getParentTableWithCell(id, childTable);
        if (parent != null)
            return parent;
        if (pageFooter.getData(id) != null)
            return (ReportTable) reportTables.elementAt(0);
        if (reportFooter.getData(id) != null)
            return (ReportTable) reportTables.elementAt(0);
        return (ReportTable) reportTables.elementAt(0);
    }

    /**
     * Delegates to the first table, which must exist.
     */
    public ReportTable getParentTable(ReportTable childTable) {
        ReportTable tb = (ReportTable) reportTables.elementAt(0);
        return tb.getParentTable(childTable);
    }

    /**
     * Returns the widest minimum width over all sections and tables.
     */
    public double getMinWidth() {
        double minWidth = reportHeader.getMinWidth();
        double secondTestWidth = pageHeader.getMinWidth();
        if (secondTestWidth > minWidth)
            minWidth = secondTestWidth;
        for (int i = 0; i < this.reportTables.size(); i++) {
            secondTestWidth = ((ReportTable) reportTables.elementAt(i)).getMinWidth();
            if (secondTestWidth > minWidth)
                minWidth = secondTestWidth;
        }

        secondTestWidth = pageFooter.getMinWidth();
        if (secondTestWidth > minWidth)
            minWidth = secondTestWidth;
        secondTestWidth = reportFooter.getMinWidth();
        if (secondTestWidth > minWidth)
            minWidth = secondTestWidth;
        return minWidth;
    }

    public void resize(double wfactor, double hfactor) {
        reportHeader.resize(wfactor, hfactor);
        pageHeader.resize(wfactor, hfactor);

        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).resize(wfactor, hfactor);
        }
        pageFooter.resize(wfactor, hfactor);
        reportFooter.resize(wfactor, hfactor);
    }

    /**
     * Only shrinks. Example: a minimum width of 9 and a printable width of 7.5 give a width factor
     * of 7.5 / 9 = 0.833, with heights unchanged. A report that already fits is not touched.
     */
    public void autoFitColumns() {
        double reqWidth = getMinWidth();
        double availWidth = getActualPageWidth();
        if (reqWidth <= availWidth)
            return;
        resize(availWidth / reqWidth, 1);
    }

    /**
     * Reconnects grid line links to this report; copy and deepCopy call it after the sections have
     * been copied.
     */
    void setGridLineLink() {
        reportHeader.setGridLineLink(this);
        pageHeader.setGridLineLink(this);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setGridLineLink(this);
        }
        pageFooter.setGridLineLink(this);
        reportFooter.setGridLineLink(this);
    }

    /**
     * Sorts the column descriptors into row breaks, column breaks, values and masters, loads break
     * fields for lookup, and validates the mix for the report type. The results replace colInfo,
     * breakColInfo, breakColIndex, breakColValueIndex, valColInfo and masterIndex. When it throws,
     * those six fields are unchanged, though doAggregation and the break fields' lookups may
     * already have been updated.
     */
    void formatColInfo(ColInfo[] colInfo) throws Exception {
        Vector breakColInfo = new Vector();
        Vector brIndex = new Vector();
        Vector mstIndex = new Vector();
        Vector columnBrIndex = new Vector();
        Vector brValIndex = new Vector();
        Vector valColInfo = new Vector();
        Vector tempValColInfo = new Vector();
        boolean hasAggregatedColumn = false;
        // Aggregation starts on only for summary and cross tab reports. Any value column without
        // aggregation switches it off below.
        doAggregation = reportType != COLUMNAR && reportType != MASTERDETAILS && reportType != MAILINGLABELS;
        for (int i = 0; i < colInfo.length; i++) {
            if (colInfo[i] == null)
                continue;
            int mapping = colInfo[i].getMapping();
            // A mapping outside colData marks a column with no data behind it. Such a column
            // survives only as a formula column and takes no part in the break classification.
            if (mapping < 0 || mapping >= colData.length) {
                // formula columns have no data mapping
                if (colInfo[i].getFormulaObj() != null || colInfo[i].getFormula() != null)
                    tempValColInfo.addElement(colInfo[i]);

            } else {
                tempValColInfo.addElement(colInfo[i]);
                if (reportType == MASTERDETAILS && colInfo[i].isMaster())
                    mstIndex.addElement(new Integer(i));
                // Columnar and mailing label reports keep all mapped columns as plain columns,
                // without classification.
                if (reportType != COLUMNAR && reportType != MAILINGLABELS) {
                    // A column break loads its field values and builds the lookup table. An
                    // export-only cross tab with supplied distColValue uses those values instead
                    // of reading them.
                    if (colInfo[i].isColumnBreak()) {
                        columnBrIndex.addElement(new Integer(i));
                        if (isForExportOnly() && reportType == CROSSTAB && distColValue != null) {
                            colData[colInfo[i].getMapping()].setFieldForExportOnly(distColValue);
                            colData[colInfo[i].getMapping()].createHashTable();
                        } else {
                            colData[colInfo[i].getMapping()].retrieveField();
                            colData[colInfo[i].getMapping()].createHashTable();
                        }
                    } else if (colInfo[i].isColumnBreakValue()) {
                        brValIndex.addElement(new Integer(i));
                        valColInfo.addElement(colInfo[i]);
                        if (colInfo[i].getAggregation() == IAggregateConstants.NONE)
                            doAggregation = false;
                    } else if (colInfo[i].isRowBreak()) {
                        if ((reportType == MASTERDETAILS) && (breakColInfo.size() > 0)) {
                            valColInfo.addElement(colInfo[i]);
                        } else {
                            breakColInfo.addElement(colInfo[i]);
                            brIndex.addElement(new Integer(i));
                            colData[colInfo[i].getMapping()].retrieveField();
                            colData[colInfo[i].getMapping()].createHashTable();
                        }
                    } else {
                        valColInfo.addElement(colInfo[i]);
                        if (colInfo[i].isAggregatedColumn())
                            hasAggregatedColumn = true;
                        // A single value column with no aggregation, or not marked as aggregated,
                        // turns aggregation off for the whole report.
                        if (colInfo[i].getAggregation() == IAggregateConstants.NONE || !colInfo[i].isAggregatedColumn())
                            doAggregation = false;
                    }
                }
            }
        }
        // Summary, cross tab and master-details reports need at least one row break.
        if (reportType != COLUMNAR && reportType != MAILINGLABELS && breakColInfo.size() == 0)
            throw new Exception("Row break is required for summary break, cross tab and master detail report!");
        if (reportType == MASTERDETAILS)
            doAggregation = false;
        // A summary report with some aggregated columns must aggregate all of them. Example: Sales
        // as SUM plus Name with no aggregation fails. With no aggregated column at all, the report
        // passes and is not aggregated.
        if ((reportType == SUMMARY) && hasAggregatedColumn && (!doAggregation))
            throw new Exception("Summary Break : Aggregation is required for all the NON ROW BREAK columns!");
        // A cross tab needs aggregation on every value column, plus at least one column break and
        // one column break value.
        if (reportType == CROSSTAB) {
            if (!doAggregation)
                throw new Exception("CrossTab : Aggregation is required for all the NON COLUMN BREAK columns!");
            if (columnBrIndex.size() == 0 || brValIndex.size() == 0)
                throw new Exception("Column break and column value are required for cross tab report!");
            columnBreakCount = columnBrIndex.size();
            int firstIndex = ((Integer) brValIndex.elementAt(0)).intValue();

            // Column breaks are appended after the row breaks in both break lists, and take the
            // aggregation of the first column break value column.
            for (int i = 0; i < columnBreakCount; i++) {
                breakColInfo.addElement(colInfo[((Integer) columnBrIndex.elementAt(i)).intValue()]);
                brIndex.addElement(columnBrIndex.elementAt(i));
                colInfo[((Integer) columnBrIndex.elementAt(i)).intValue()].setAggregation(colInfo[firstIndex].getAggregation());
            }
            columnBreakValueCount = brValIndex.size();
            // Each column break value gets a fresh ColInfo with only its mapping and aggregation,
            // inserted at the front of valColInfo in input order. Positions 0 to
            // columnBreakValueCount - 1 are therefore exactly these copies, and insertFormula
            // relies on that.
            for (int j = 0; j < columnBreakValueCount; j++) {
                int elemIndex = ((Integer) brValIndex.elementAt(j)).intValue();
                ColInfo temp = new ColInfo(colInfo[elemIndex].getMapping());
                temp.setAggregation(colInfo[elemIndex].getAggregation());
                valColInfo.insertElementAt(temp, j);
            }

        }
        // colInfo now holds the filtered list, which can be shorter than the input whose positions
        // the index arrays hold.
        this.colInfo = convertVectorToColInfo(tempValColInfo);
        this.breakColInfo = convertVectorToColInfo(breakColInfo);
        this.breakColIndex = convertVectorToInt(brIndex);
        this.breakColValueIndex = convertVectorToInt(brValIndex);
        this.valColInfo = convertVectorToColInfo(valColInfo);
        this.masterIndex = convertVectorToInt(mstIndex);
    }

    /**
     * Returns the mapping of the first value column flagged as a column break value, or -1 when
     * there is none. getSQLType and getDataFormat use it to type column break columns.
     */
    int getColumnBreakValueMapping() {
        for (int i = 0; i < valColInfo.length; i++) {
            if (valColInfo[i].isColumnBreakValue())
                return valColInfo[i].getMapping();
        }
        return -1;
    }

    /**
     * Adds aggregate cells to the table footer and to each row break footer, one per visible
     * aggregated column, each positioned at its column's X.
     */
    void insertFormula(ReportTable tb) throws Exception {
        int rowBreakFooterCount = tb.countRowBreakFooter();

        if (reportType == CROSSTAB) {
            // The column break area runs from firstIndex for getColumnBreakColumnCount columns, in
            // groups of columnBreakValueCount. Example: start 2, 6 columns and 2 values per group
            // give groups at 2, 4 and 6, covering columns 2 to 7. valColInfo[0] and valColInfo[1]
            // describe the two value columns of each group.
            int firstIndex = tb.getStartOfColumnBreakColumn();
            int lastIndex = firstIndex + tb.getColumnBreakColumnCount();

            for (int j = firstIndex; j < lastIndex; j += getColumnBreakValueCount()) {
                for (int i = 0; i < getColumnBreakValueCount(); i++) {
                    ColInfo col = valColInfo[i];
                    int type = getSQLType(col);
                    short aggr = col.getAggregation();
                    if (tb.getColumn(j + i).isVisible()) {				//the column is visible
                        ReportCell cell = createReportCell(tb.getColumn(j + i), j + i, aggr, type);
                        cell.setX(tb.getColumn(j + i).getX());
                        tb.getFooter().addData(cell);
                        for (int ids = 0; ids < rowBreakFooterCount; ids++) {
                            ReportCell cell1 = createReportCell(tb.getColumn(j + i), j + i, aggr, type);
                            cell1.setX(tb.getColumn(j + i).getX());
                            tb.getRowBreakFooter(ids).addData(cell1);
                        }
                    }
                }
            }
        }

        // Columnar, master-details and mailing label tables get no footer totals.
        if (reportType == COLUMNAR || reportType == MASTERDETAILS || reportType == MAILINGLABELS)
            return;
        // For summary and cross tab reports, each non-break column with an aggregation gets a
        // total. In a cross tab, getTableColumn turns the colInfo position into the table column
        // position.
        for (int i = 0; i < colInfo.length; i++) {
            if ((colInfo[i].isColumnBreak()) ||
                (colInfo[i].isRowBreak()))
                continue;
            int index = getTableColumn(i, tb);
            if (!tb.getColumn(index).isVisible()) {				//the column is invisible
                continue;
            }
            short aggr = colInfo[i].getAggregation();
            if (aggr == IAggregateConstants.NONE)
                continue;
            // Formula columns take their declared type; data columns take the original type of
            // their field.
            int type = 0;
            if (colInfo[i].getFormulaObj() != null) {
                type = colInfo[i].getDataType();

            } else
                type = colData[colInfo[i].getMapping()].getOriginalDataType();
            ReportCell cell = createReportCell(tb.getColumn(index), index, aggr, type);
            cell.setX(tb.getColumn(index).getX());
            tb.getFooter().addData(cell);
            for (int ids = 0; ids < rowBreakFooterCount; ids++) {
                ReportCell cell1 = createReportCell(tb.getColumn(index), index, aggr, type);
                cell1.setX(tb.getColumn(index).getX());
                tb.getRowBreakFooter(ids).addData(cell1);
            }
        }
    }

    /**
     * Builds a footer cell holding a new aggregate formula and registers that formula in the
     * report's shared list, so every call adds an entry to formulas.
     */
    private ReportCell createReportCell(ReportColumn column, int index, short aggr, int type) {
        // numeric types default to the first aggregation
        switch (DataType.mapType(type)) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 11:
            case 12:
            case 13:
                if (aggr <= 0)
                    aggr = IAggregateConstants.SUM;
                break;
            default:
                break;
        }

        String newCell;
        ReportCell cell = new ReportCell();
        // Cross tabs refer to the column by table index, other reports by the column's text.
        // Example: if AGGR[aggr] is SUM, a column with text Sales gives SUM({Sales}), and cross
        // tab column 5 gives SUM(COL(5)).
        if (reportType == CROSSTAB)
            newCell = IAggregateConstants.AGGR[aggr] + "(" + "COL(" + index + "))";
        else
            newCell = IAggregateConstants.AGGR[aggr] + "(" + "{" + column.getText() + "})";
        Formula tempFormula = new Formula(newCell, newCell);

        NewFormulaParser parser = new NewFormulaParser(new ByteArrayInputStream(newCell.getBytes()));
        // A parse failure is ignored; the Formula is still added with its text but without a
        // parsed result.
        try {
            tempFormula.setFormula(parser.parse(formulas, getQueryParameters(), getFormulaParameters(), newCell));
        } catch (Exception ex) {
        }

        formulas.addElement(tempFormula);
        tempFormula.getDatatype(this);
        cell.setFormulaObj(tempFormula);

        return cell;
    }

    /**
     * Maps a colInfo position to a table column position. Outside cross tabs they are equal. In a
     * cross tab, columns after a column break shift by the width of the column break area.
     * Example: one column break at position 2 and an area of 6 columns: position 1 stays 1,
     * position 2 stays 2 as the area's start, and position 3 becomes 3 + 6 - 1 = 8.
     */
    public int getTableColumn(int index, ReportTable tb) {
        if (reportType != CROSSTAB)
            return index;
        for (int i = 0; i < getColumnBreakCount(); i++) {
            int breakIndex = breakColIndex[breakColIndex.length - getColumnBreakCount() + i];
            if (i == 0 && index <= breakIndex)
                return index;

            if (index <= breakIndex)
                return index + tb.getColumnBreakColumnCount() - i;
        }
        return index + tb.getColumnBreakColumnCount() - getColumnBreakCount();
    }

    private ColInfo[] convertVectorToColInfo(Vector vect) {
        ColInfo[] result = new ColInfo[vect.size()];
        for (int i = 0; i < vect.size(); i++) {
            result[i] = (ColInfo) (vect.elementAt(i));
        }
        return result;
    }

    private int[] convertVectorToInt(Vector vect) throws Exception {
        int[] result = new int[vect.size()];
        for (int i = 0; i < vect.size(); i++) {
            result[i] = ((Integer) (vect.elementAt(i))).intValue();

        }
        return result;
    }

    /**
     * Inserts col at the end of the current colInfo, or replaces a formula column of the same
     * name.
     */
    public ColInfo[] getNewColInfoSet(ColInfo col) {
        return getNewColInfoSet(col, colInfo.length);
    }

    public ColInfo[] getNewColInfoSet(ColInfo col, int index) {
        return getNewColInfoSet(colInfo, col, index);
    }

    /**
     * Replaces or inserts. If col's formula name matches an existing formula column, that entry is
     * swapped for col and the length stays the same. Otherwise col is inserted at index, where an
     * index past the end means append. Example: inserting at 1 into a, b, c gives a, col, b, c.
     * Columns without a formula never match, since their name is null.
     */
    public static ColInfo[] getNewColInfoSet(ColInfo[] colInfo, ColInfo col, int index) {
        int check = 0;
        int formCheckIndex = 0;
        String name = null;
        if (col.getFormulaObj() != null) {
            name = col.getFormulaObj().getName();
        }

        for (int i = 0; i < colInfo.length; i++) {
            if (colInfo[i].getFormulaObj() != null &&
                colInfo[i].getFormulaObj().getName() != null &&
                colInfo[i].getFormulaObj().getName().equals(name)) {
                check = 1;
                formCheckIndex = i;
                break;
            }
        }
        ColInfo[] newColInfo = null;
        if (check != 0) { // if we are updating the formula ColInfo
            newColInfo = new ColInfo[colInfo.length];
            if (index < 0)
                index = 0;
            if (index > newColInfo.length - 1)
                index = newColInfo.length - 1;
            for (int i = 0; i < newColInfo.length; i++) {
                if (i != formCheckIndex) {
                    newColInfo[i] = colInfo[i];
                }
                else newColInfo[i] = col;
            }

        }
        else {
            if (index > colInfo.length)
                index = colInfo.length;
            newColInfo = new ColInfo[colInfo.length + 1];
            int j = 0;
            for (int i = 0; i < newColInfo.length; i++) {
                if (index != i) newColInfo[i] = colInfo[j++];
                else newColInfo[i] = col;
            }

        }
        return newColInfo;
    }

    /**
     * Appends every column of colInfo2 whose mapping is negative, replacing same-named formula
     * columns. The result starts from this report's colInfo, and that array itself is not
     * modified.
     */
    public ColInfo[] addFormulaColumn(ColInfo[] colInfo2) {
        ColInfo[] newColInfo = colInfo;
        for (int i = 0; i < colInfo2.length; i++) {
            if (colInfo2[i].getMapping() < 0)
                newColInfo = getNewColInfoSet(newColInfo, colInfo2[i], newColInfo.length);
        }
        return newColInfo;
    }


    /**
     * Reorders the columns of colInfo1 after colInfo2 and appends the formula
     * columns of colInfo2. Unmatched columns of colInfo1 are appended at the end.
     */
    public static ColInfo[] addFormulaColumn(ColInfo[] colInfo1, ColInfo[] colInfo2) {
        Vector colInfoVect = new Vector();
        Vector colInfoVect2 = new Vector();
        Vector newFomulas = new Vector();
        for (int i = 0; i < colInfo1.length; i++) {
            colInfoVect.addElement(colInfo1[i]);
        }
        for (int i = 0; i < colInfo2.length; i++) {
            if (colInfo2[i].getMapping() < 0) /* if it is a formula */
                newFomulas.addElement(colInfo2[i]);
            else if (colInfoVect.size() > 0) {
                // A column without a name takes the next unused column of colInfo1, in order. A
                // named column takes the first unused column with the same name, or the next
                // unused one when none matches. Example: colInfo1 A, B, C and colInfo2 C, unnamed,
                // formula F give C, A, F, then the leftover B.
                if (colInfo2[i].getName() == null) {
                    colInfoVect2.addElement(colInfoVect.elementAt(0));
                    colInfoVect.removeElementAt(0);
                }
                else {
                    boolean contains = false;
                    for (int j = 0; j < colInfoVect.size() && !contains; j++) {
                        ColInfo c = (ColInfo) colInfoVect.elementAt(j);
                        if (colInfo2[i].getName().equals(c.getName())) {
                            colInfoVect2.addElement(colInfoVect.elementAt(j));
                            colInfoVect.removeElementAt(j);
                            contains = true;
                        }
                    }
                    if (!contains) {
                        colInfoVect2.addElement(colInfoVect.elementAt(0));
                        colInfoVect.removeElementAt(0);
                    }
                }
            }
        }
        ColInfo[] newColInfo = new ColInfo[colInfoVect2.size()];
        for (int i = 0; i < newColInfo.length; i++)
            newColInfo[i] = (ColInfo) colInfoVect2.elementAt(i);
        for (int i = 0; i < newFomulas.size(); i++)
            newColInfo = getNewColInfoSet(newColInfo, (ColInfo) newFomulas.elementAt(i), newColInfo.length);
        if(colInfoVect.size() > 0){
            ColInfo[] newColInfo2 = new ColInfo[newColInfo.length + colInfoVect.size()];
            for(int i=0;i<newColInfo.length;i++)
                newColInfo2[i] = newColInfo[i];
            for (int i=0;i<colInfoVect.size();i++)
                newColInfo2[i+newColInfo.length] = (ColInfo) colInfoVect.elementAt(i);
            return newColInfo2;
        }
        return newColInfo;
    }

    /**
     * Every addColInfo and updateColInfo call returns a new Report built on the same colData;
     * callers continue with the returned report.
     */
    public Report addColInfo(ColInfo col) {
        return addColInfo(col, colInfo.length);
    }

    public Report addColInfo(ColInfo col, boolean resetFormat) {
        return updateColInfo(getNewColInfoSet(col, colInfo.length), false, resetFormat);
    }

    public Report addColInfo(ColInfo col, int index) {
        return updateColInfo(getNewColInfoSet(col, index), false);
    }

    public Report updateColInfo(ColInfo[] colInfo, boolean setHistory) {
        return updateColInfo(colInfo, setHistory, true);
    }

    /**
     * Builds a fresh report on the same colData, with a table for the current type and the given
     * columns, then copies everything else from this one. setHistory decides whether header and
     * footer formulas are adjusted, and resetFormat decides whether cross tab column formats are
     * remapped.
     */
    public Report updateColInfo(ColInfo[] colInfo, boolean setHistory, boolean resetFormat) {
        // The new report shares colData and takes over the sortedness flag.
        Report rpt = new Report(colData);
        rpt.colDataSorted = colDataSorted;
        rpt.createTable(getReportType(), colInfo, false);
        rpt.copy(this, setHistory, resetFormat);
        return rpt;
    }

    private void copy(Report sourceReport) {
        copy(sourceReport, true);
    }

    private void copy(Report sourceReport, boolean applyHistory) {
        copy(sourceReport, applyHistory, true);
    }

    /**
     * Copies design and settings from sourceReport into this freshly built report. The fixed
     * sections and the tables are copied through their own copy methods. Most other fields,
     * including formulas, scripts, parameters, the settings arrays and the guide line vectors, end
     * up shared by reference with the source.
     */
    private void copy(Report sourceReport, boolean applyHistory, boolean resetFormat) {
        copyFitGroupColInfo(colInfo, sourceReport.colInfo);
        name = sourceReport.name;
        pageHeader.copy(sourceReport.getPageHeader());
        reportHeader.copy(sourceReport.getReportHeader());
        reportFooter.copy(sourceReport.getReportFooter());
        pageFooter.copy(sourceReport.getPageFooter());
        setGridLineLink();
        pageWidth = sourceReport.pageWidth;
        pageHeight = sourceReport.pageHeight;
        leftMargin = sourceReport.leftMargin;
        rightMargin = sourceReport.rightMargin;
        topMargin = sourceReport.topMargin;
        bottomMargin = sourceReport.bottomMargin;
        orientation = sourceReport.orientation;
        sourceData = sourceReport.sourceData;
        originalSourceData = sourceReport.originalSourceData;
        dbInfo = sourceReport.dbInfo;
        parameters = sourceReport.parameters;
        queryParameters = sourceReport.getQueryParameters();
        formulaParameters = sourceReport.formulaParameters;
        queryFilename = sourceReport.queryFilename;
        queryFileInfo = sourceReport.queryFileInfo;
        sourceFile = sourceReport.sourceFile;
        xmlFileQueryInfo = sourceReport.xmlFileQueryInfo;
        jndiName = sourceReport.jndiName;
        homeName = sourceReport.homeName;
        remoteName = sourceReport.remoteName;
        selectedMethodName = sourceReport.selectedMethodName;
        selectedMethodParamVal = sourceReport.selectedMethodParamVal;
        environment = sourceReport.environment;
        sourceList = sourceReport.sourceList;
        sourceType = sourceReport.sourceType;
        originalColDataFromMemSource = sourceReport.originalColDataFromMemSource;
        timeZone = sourceReport.timeZone;
        locale = sourceReport.locale;
        formula = sourceReport.formula;
        column = sourceReport.column;
        labelSetting = sourceReport.labelSetting;
        imageSetting = sourceReport.imageSetting;
        chartSetting = sourceReport.chartSetting;
        columnHeaderSetting = sourceReport.columnHeaderSetting;

        stringFormulaSetting = sourceReport.stringFormulaSetting;
        logicFormulaSetting = sourceReport.logicFormulaSetting;
        numericFormulaSetting = sourceReport.numericFormulaSetting;
        timeFormulaSetting = sourceReport.timeFormulaSetting;
        stringColumnSetting = sourceReport.stringColumnSetting;
        logicColumnSetting = sourceReport.logicColumnSetting;
        numericColumnSetting = sourceReport.numericColumnSetting;
        timeColumnSetting = sourceReport.timeColumnSetting;
        barcodeColumnSetting = sourceReport.barcodeColumnSetting;

        // nm carries the string formula setting and the column header setting into the section
        // copies below.
        fontMapping = sourceReport.fontMapping;
        ReportCell[] nm = new ReportCell[2];
        nm[0] = stringFormulaSetting;
        nm[1] = columnHeaderSetting;
        int columnCountDiff = 0;
        int replaceColWrtIndex = -1;
        Vector sourceColumns = null;
        try {
            // For a cross tab with resetFormat, the difference in column counts tells the table
            // copies where old columns map. Example: 10 columns now, 8 before, and a column break
            // area starting at 2 with 6 columns give a difference of 2 and a replace index of 2 +
            // 6 - 2 = 6. A failure falls back to 0 and -1.
            if (reportType == CROSSTAB && resetFormat) {
                ReportTable table = (ReportTable) getReportTables().elementAt(0);
                columnCountDiff = table.getColumnCount() -
                    ((ReportTable) sourceReport.getReportTables().elementAt(0)).getColumnCount();

                int firstIndex = table.getStartOfColumnBreakColumn();
                int lastIndex = firstIndex + table.getColumnBreakColumnCount();
                replaceColWrtIndex = lastIndex - columnCountDiff;
                sourceColumns = ((ReportTable) sourceReport.getReportTables().elementAt(0)).getColumns();
            }
        } catch (Exception ex) {
            columnCountDiff = 0;
            replaceColWrtIndex = -1;
            sourceColumns = null;
        }
        // Only as many tables as both reports have are copied, pairwise by position.
        int count = (getReportTables().size() <= sourceReport.getReportTables().size()) ? getReportTables().size() : sourceReport.getReportTables().size();
        for (int i = 0; i < count; i++) {
            ReportTable table = (ReportTable) getReportTables().elementAt(i);
            // Global column formats are applied first; the source table's content and its header
            // and footer are then loaded over the table.
            table.applyGlobalFormatToColumns(column);
            ReportTable sourceTable = (ReportTable) sourceReport.getReportTables().elementAt(i);
            table.loadTable(sourceTable, replaceColWrtIndex);
            table.getHeader().copy
                (sourceTable.getHeader(), columnCountDiff, replaceColWrtIndex, sourceColumns, nm, false);
            table.getFooter().copy
                (sourceTable.getFooter(), columnCountDiff, replaceColWrtIndex, sourceColumns, nm, false);
            table.copyGuideLineElts(sourceReport);
        }
        nullDataOption = sourceReport.nullDataOption;
        isApplyBoundSelected = sourceReport.isApplyBoundSelected();
        isHeadTagIncluded = sourceReport.isHeadTagIncluded();
        stringCustomizer = sourceReport.getStringCustomizer();
        currentNode = sourceReport.currentNode;
        subReports = sourceReport.subReports;
        sideBySideLayout = sourceReport.sideBySideLayout;
        setColumnWrap(sourceReport.getColumnWrap());
        forExportOnly = sourceReport.forExportOnly;
        exportToMultiPages = sourceReport.exportToMultiPages;
        exportToSingleWPagination = sourceReport.exportToSingleWPagination;
        htmlTitle = sourceReport.htmlTitle;
        formulas = sourceReport.formulas; //List of formulas.
        scripts = sourceReport.scripts;
        dbSourceType = sourceReport.dbSourceType;
        queryFileBytes = sourceReport.queryFileBytes;
        backgroundColor = sourceReport.backgroundColor;
        backgroundImage = sourceReport.backgroundImage;
        // Header and footer formulas are re-adjusted only when the column count changed and
        // history is applied.
        if ((colInfo.length != sourceReport.colInfo.length || columnCountDiff != 0) && applyHistory) {
            adjustHeaderFormulas();
            adjustFooterFormulas();
        }
        customFunctions = customFunctions;
        topN = sourceReport.topN;
        ascending = sourceReport.ascending;
		hasTitle = sourceReport.hasTitle;
		hasLogo = sourceReport.hasLogo;
		hasPageNumber = sourceReport.hasPageNumber;
		hasDate = sourceReport.hasDate;
		reportTitle = sourceReport.reportTitle;
		logofile = sourceReport.logofile;
		logoPos = sourceReport.logoPos;
		pageNumberFormat = sourceReport.pageNumberFormat;
		pageNumberPos = sourceReport.pageNumberPos;
		dateFormat = sourceReport.dateFormat;
		datePos = sourceReport.datePos;
        reportStyle = sourceReport.reportStyle;
        vGuideLines = sourceReport.vGuideLines;
        hGuideLines = sourceReport.hGuideLines;
        showFormulaNameSelected = sourceReport.showFormulaNameSelected;
        allowPreviewEdit = sourceReport.allowPreviewEdit;
        previewSecurityLevel = sourceReport.previewSecurityLevel;
        securityQueryParameterMap = sourceReport.securityQueryParameterMap;
        snapToGrid = sourceReport.snapToGrid;
        gridStepSize = sourceReport.gridStepSize;
        cmGridStepSize = sourceReport.cmGridStepSize;
        isAdjustFont = sourceReport.isAdjustFont;
        registryID = sourceReport.registryID;
        dataSourceID = sourceReport.dataSourceID;
        dataSourceLoc = sourceReport.dataSourceLoc;
    }

    public void copyReport(Report newReport) {
        copyReport(newReport, true);
    }

    /**
     * Copies with format copying on; reloadData goes to each table's loadTable.
     */
    public void copyReport(Report newReport, boolean reloadData) {
        applyReport(newReport, true, reloadData);
    }

    /**
     * The second argument reaches applyReport as reloadData, with format copying off.
     */
    public void applyReport(Report newReport, boolean setHistory) {
        applyReport(newReport, false, setHistory);
    }

    /**
     * Unlike copy, this copies the fixed sections with the flag !toCopyFormat. Each table keeps
     * its own master section, which is saved before loadTable and put back afterwards. reloadData
     * is passed to loadTable.
     */
    private void applyReport(Report newReport, boolean toCopyFormat, boolean reloadData) {
        copyFitGroupColInfo(colInfo, newReport.colInfo);
        name = newReport.name;
        pageHeader.copy(newReport.getPageHeader(), 0, -1, null, null, !toCopyFormat);
        reportHeader.copy(newReport.getReportHeader(), 0, -1, null, null, !toCopyFormat);
        reportFooter.copy(newReport.getReportFooter(), 0, -1, null, null, !toCopyFormat);
        pageFooter.copy(newReport.getPageFooter(), 0, -1, null, null, !toCopyFormat);
        pageWidth = newReport.pageWidth;
        pageHeight = newReport.pageHeight;
        leftMargin = newReport.leftMargin;
        rightMargin = newReport.rightMargin;
        topMargin = newReport.topMargin;
        bottomMargin = newReport.bottomMargin;
        orientation = newReport.orientation;
        sourceData = newReport.sourceData;
        originalSourceData = newReport.originalSourceData;
        dbInfo = newReport.dbInfo;
        parameters = newReport.parameters;
        queryParameters = newReport.getQueryParameters();
        formulaParameters = newReport.formulaParameters;
        queryFilename = newReport.queryFilename;
        queryFileInfo = newReport.queryFileInfo;
        sourceFile = newReport.sourceFile;
        xmlFileQueryInfo = newReport.xmlFileQueryInfo;
        jndiName = newReport.jndiName;
        homeName = newReport.homeName;
        remoteName = newReport.remoteName;
        selectedMethodName = newReport.selectedMethodName;
        selectedMethodParamVal = newReport.selectedMethodParamVal;
        environment = newReport.environment;
        sourceList = newReport.sourceList;
        sourceType = newReport.sourceType;
        originalColDataFromMemSource = newReport.originalColDataFromMemSource;
        timeZone = newReport.timeZone;
        locale = newReport.locale;
        formula = newReport.formula;
        column = newReport.column;
        labelSetting = newReport.labelSetting;
        imageSetting = newReport.imageSetting;
        chartSetting = newReport.chartSetting;
        columnHeaderSetting = newReport.columnHeaderSetting;
        stringFormulaSetting = newReport.stringFormulaSetting;
        logicFormulaSetting = newReport.logicFormulaSetting;
        numericFormulaSetting = newReport.numericFormulaSetting;
        timeFormulaSetting = newReport.timeFormulaSetting;
        stringColumnSetting = newReport.stringColumnSetting;
        logicColumnSetting = newReport.logicColumnSetting;
        numericColumnSetting = newReport.numericColumnSetting;
        timeColumnSetting = newReport.timeColumnSetting;
        barcodeColumnSetting = newReport.barcodeColumnSetting;
		fontMapping = newReport.fontMapping;
        Vector reportTables = getReportTables();
        Vector sourceTables = newReport.getReportTables();
        // Only the tables both reports have are applied, pairwise by position.
        int count = (reportTables.size() <= sourceTables.size()) ? reportTables.size() : sourceTables.size();
        for (int i = 0; i < count; i++) {
            if (reportTables.elementAt(i) instanceof ReportTable) {
                ReportTable tempTable = (ReportTable) reportTables.elementAt(i);
                tempTable.applyGlobalFormatToColumns(column);
            }
            if (reportTables.elementAt(i) instanceof ReportMultiSectionTable) {
                ReportMultiSectionTable multiSectionTable =
                    (ReportMultiSectionTable) reportTables.elementAt(i);
                ReportSection section = multiSectionTable.getMasterSection();
                ReportTable sourceTable =
                    (ReportTable) sourceTables.elementAt(i);
                multiSectionTable.loadTable(sourceTable, reloadData, toCopyFormat);
                multiSectionTable.getHeader().copy(sourceTable.getHeader(), 0, -1, null, null, !toCopyFormat);
                multiSectionTable.getFooter().copy(sourceTable.getFooter(), 0, -1, null, null, !toCopyFormat);
                multiSectionTable.setMasterSection(section);
            }
            else {
                ReportTable tempTable = (ReportTable) reportTables.elementAt(i);
                ReportSection section = tempTable.getMasterSection();
                tempTable.loadTable((ReportTable) sourceTables.elementAt(i), reloadData);
                tempTable.setMasterSection(section);
            }
        }
        nullDataOption = newReport.nullDataOption;
        isApplyBoundSelected = newReport.isApplyBoundSelected();
        isHeadTagIncluded = newReport.isHeadTagIncluded();
        stringCustomizer = newReport.getStringCustomizer();
        currentNode = newReport.currentNode;
        subReports = newReport.subReports;
        setColumnWrap(newReport.getColumnWrap());
        forExportOnly = newReport.forExportOnly;
        exportToMultiPages = newReport.exportToMultiPages;
        exportToSingleWPagination = newReport.exportToSingleWPagination;
        htmlTitle = newReport.htmlTitle;

        formulas = newReport.formulas;
        scripts = newReport.scripts;
        dbSourceType = newReport.dbSourceType;
        queryFileBytes = newReport.queryFileBytes;
        backgroundColor = newReport.backgroundColor;
        backgroundImage = newReport.backgroundImage;
        int columnCountDiff = 0;
        // In a cross tab, columnCountDiff is only a 0 or 1 flag recording whether the column
        // counts differ.
        try {
            if (reportType == CROSSTAB) {
                columnCountDiff = ((ReportTable) getReportTables().elementAt(0)).getColumnCount() !=
                    ((ReportTable) newReport.getReportTables().elementAt(0)).getColumnCount() ? 1 : 0;
            }
        } catch (Exception ex) {
            columnCountDiff = 0;
        }
        if (colInfo.length != newReport.colInfo.length || columnCountDiff != 0) {
            adjustHeaderFormulas();
            adjustFooterFormulas();
        }
        customFunctions = customFunctions;
        topN = newReport.topN;
        ascending = newReport.ascending;
        hasTitle = newReport.hasTitle;
		hasLogo = newReport.hasLogo;
		hasPageNumber = newReport.hasPageNumber;
		hasDate = newReport.hasDate;
		reportTitle = newReport.reportTitle;
		logofile = newReport.logofile;
		logoPos = newReport.logoPos;
		pageNumberFormat = newReport.pageNumberFormat;
		pageNumberPos = newReport.pageNumberPos;
		dateFormat = newReport.dateFormat;
		datePos = newReport.datePos;
        reportStyle = newReport.reportStyle;
        vGuideLines = newReport.vGuideLines;
        hGuideLines = newReport.hGuideLines;
        showFormulaNameSelected = newReport.showFormulaNameSelected;
        allowPreviewEdit = newReport.allowPreviewEdit;
        previewSecurityLevel = newReport.previewSecurityLevel;
        securityQueryParameterMap = newReport.securityQueryParameterMap;
        snapToGrid = newReport.snapToGrid;
        gridStepSize = newReport.gridStepSize;
        cmGridStepSize = newReport.cmGridStepSize;
        isAdjustFont = newReport.isAdjustFont;
        registryID = newReport.registryID;
        dataSourceID = newReport.dataSourceID;
        dataSourceLoc = newReport.dataSourceLoc;
    }

    public void deepCopy(Report sourceReport) {
        deepCopy(sourceReport, false);
    }

    /**
     * Copies the design into this report's existing objects instead of sharing them. Sections,
     * tables and the default settings are deep-copied, and guide lines are rebuilt by
     * copyGuideLines. Data source fields, formulas, scripts, sub-reports and the drill-down node
     * are still shared.
     */
    public void deepCopy(Report sourceReport, boolean option) {
        copyFitGroupColInfo(colInfo, sourceReport.colInfo);
        name = sourceReport.name;
        pageHeader.deepCopy(sourceReport.getPageHeader());
        reportHeader.deepCopy(sourceReport.getReportHeader());
        int count = (getReportTables().size() <= sourceReport.getReportTables().size()) ? getReportTables().size() : sourceReport.getReportTables().size();
        for (int i = 0; i < count; i++) {
            if (getReportTables().elementAt(i) instanceof ReportMultiSectionTable) {
                ReportMultiSectionTable table1 =
                    (ReportMultiSectionTable) getReportTables().elementAt(i);
                ReportMultiSectionTable table2 =
                    (ReportMultiSectionTable) sourceReport.getReportTables().elementAt(i);
                table1.deepCopy(table2);
            }
            else {
                ReportTable table1 = (ReportTable) getReportTables().elementAt(i);
                ReportTable table2 = (ReportTable) sourceReport.getReportTables().elementAt(i);
                table1.deepCopy(table2);
            }
            ((ReportTable) getReportTables().elementAt(i)).getHeader()
                .deepCopy(((ReportTable) sourceReport.getReportTables().elementAt(i)).getHeader());
            ((ReportTable) getReportTables().elementAt(i)).getFooter()
                .deepCopy(((ReportTable) sourceReport.getReportTables().elementAt(i)).getFooter());
        }
        reportFooter.deepCopy(sourceReport.getReportFooter());
        pageFooter.deepCopy(sourceReport.getPageFooter());
        // setGridLineLink runs after all sections and tables are copied, so the links point at
        // this report's elements.
        setGridLineLink();
        pageWidth = sourceReport.pageWidth;
        pageHeight = sourceReport.pageHeight;
        leftMargin = sourceReport.leftMargin;
        rightMargin = sourceReport.rightMargin;
        topMargin = sourceReport.topMargin;
        bottomMargin = sourceReport.bottomMargin;
        orientation = sourceReport.orientation;
        sourceData = sourceReport.sourceData;
        originalSourceData = sourceReport.originalSourceData;
        dbInfo = sourceReport.dbInfo;
        parameters = sourceReport.parameters;
        queryParameters = sourceReport.getQueryParameters();
        formulaParameters = sourceReport.formulaParameters;
        queryFilename = sourceReport.queryFilename;
        queryFileInfo = sourceReport.queryFileInfo;
        sourceFile = sourceReport.sourceFile;
        xmlFileQueryInfo = sourceReport.xmlFileQueryInfo;
        jndiName = sourceReport.jndiName;
        homeName = sourceReport.homeName;
        remoteName = sourceReport.remoteName;
        selectedMethodName = sourceReport.selectedMethodName;
        selectedMethodParamVal = sourceReport.selectedMethodParamVal;
        environment = sourceReport.environment;
        sourceList = sourceReport.sourceList;
        sourceType = sourceReport.sourceType;
        originalColDataFromMemSource = sourceReport.originalColDataFromMemSource;
        timeZone = sourceReport.timeZone;
        locale = sourceReport.locale;
        // These deepCopy calls need the setting objects to exist, which the constructors ensure
        // through initializeSettingElements.
        labelSetting.deepCopy(sourceReport.labelSetting);
        chartSetting.deepCopy(sourceReport.chartSetting);
        imageSetting.deepCopy(sourceReport.imageSetting);
        columnHeaderSetting.deepCopy(sourceReport.columnHeaderSetting);
        stringFormulaSetting.deepCopy(sourceReport.stringFormulaSetting);
        logicFormulaSetting.deepCopy(sourceReport.logicFormulaSetting);
        numericFormulaSetting.deepCopy(sourceReport.numericFormulaSetting);
        timeFormulaSetting.deepCopy(sourceReport.timeFormulaSetting);
        stringColumnSetting.deepCopy(sourceReport.stringColumnSetting);
        logicColumnSetting.deepCopy(sourceReport.logicColumnSetting);
        numericColumnSetting.deepCopy(sourceReport.numericColumnSetting);
        timeColumnSetting.deepCopy(sourceReport.timeColumnSetting);
        barcodeColumnSetting.deepCopy(sourceReport.barcodeColumnSetting);
        fontMapping = sourceReport.fontMapping;
        nullDataOption = sourceReport.nullDataOption;
        isApplyBoundSelected = sourceReport.isApplyBoundSelected();
        isHeadTagIncluded = sourceReport.isHeadTagIncluded();
        stringCustomizer = sourceReport.getStringCustomizer();
        currentNode = sourceReport.currentNode;
        subReports = sourceReport.subReports;
        sideBySideLayout = sourceReport.sideBySideLayout;
        // The column wrap is looked up by ID in this report's copied sections, so it points at
        // this report's own element rather than at the source's.
        if (sourceReport.getColumnWrap() != null)
            setColumnWrap((ColumnWrap) (getData(sourceReport.getColumnWrap().getID())));
        else
            setColumnWrap(sourceReport.getColumnWrap());
        forExportOnly = sourceReport.forExportOnly;
        exportToMultiPages = sourceReport.exportToMultiPages;
        exportToSingleWPagination = sourceReport.exportToSingleWPagination;
        htmlTitle = sourceReport.htmlTitle;
        formulas = sourceReport.formulas;
        scripts = sourceReport.scripts;
        dbSourceType = sourceReport.dbSourceType;
        queryFileBytes = sourceReport.queryFileBytes;
        backgroundColor = sourceReport.backgroundColor;
        backgroundImage = sourceReport.backgroundImage;
        customFunctions = customFunctions;
        topN = sourceReport.topN;
        ascending = sourceReport.ascending;
        hasTitle = sourceReport.hasTitle;
		hasLogo = sourceReport.hasLogo;
		hasPageNumber = sourceReport.hasPageNumber;
		hasDate = sourceReport.hasDate;
		reportTitle = sourceReport.reportTitle;
		logofile = sourceReport.logofile;
		logoPos = sourceReport.logoPos;
		pageNumberFormat = sourceReport.pageNumberFormat;
		pageNumberPos = sourceReport.pageNumberPos;
		dateFormat = sourceReport.dateFormat;
		datePos = sourceReport.datePos;
        reportStyle = sourceReport.reportStyle;
        showFormulaNameSelected = sourceReport.showFormulaNameSelected;
        allowPreviewEdit = sourceReport.allowPreviewEdit;
        // copyGuideLines reads the copied sections and the first table, so it comes after them.
        copyGuideLines(sourceReport);
        previewSecurityLevel = sourceReport.previewSecurityLevel;
        securityQueryParameterMap = sourceReport.securityQueryParameterMap;
        snapToGrid = sourceReport.snapToGrid;
        gridStepSize = sourceReport.gridStepSize;
        cmGridStepSize = sourceReport.cmGridStepSize;
        isAdjustFont = sourceReport.isAdjustFont;
        registryID = sourceReport.registryID;
        dataSourceID = sourceReport.dataSourceID;
        dataSourceLoc = sourceReport.dataSourceLoc;
    }

    public int getOriginalSourceData() {
        return originalSourceData;
    }

    public void setOriginalSourceData(int originalSourceData) {
        this.originalSourceData = originalSourceData;
    }

    /**
     * Rebuilds with new data but the current columns and type. Every setNewData form returns a new
     * report marked for reformatting, and the caller must use it.
     */
    public Report setNewData(ColData[] colData) throws Exception {
        return setNewData(colData, colInfo, reportType);
    }

    public Report setNewData(ColData[] colData, ColInfo[] colInfo, int reportType) throws Exception {
        return setNewData(colData, colInfo, true, reportType, true);
    }

    /**
     * setHistory and resetFormat are passed on to copy.
     */
    public Report setNewData(ColData[] colData, ColInfo[] colInfo, boolean setHistory, int reportType, boolean resetFormat) throws Exception {
        Report rpt = new Report(colData);
        rpt.createTable(reportType, colInfo, false);
        rpt.copy(this, setHistory, resetFormat);
        rpt.setReformatTable();
        return rpt;
    }

    public Report setNewData(ColData[] colData, boolean colDataSorted) throws Exception {
        return setNewData(colData, colInfo, reportType, colDataSorted);
    }

    /**
     * This form also carries the sortedness flag and always copies with history and format reset
     * turned on.
     */
    public Report setNewData(ColData[] colData, ColInfo[] colInfo, int reportType, boolean colDataSorted) throws Exception {
        Report rpt = new Report(colData);
        rpt.colDataSorted = colDataSorted;
        rpt.createTable(reportType, colInfo, false);
        rpt.copy(this);
        rpt.setReformatTable();
        return rpt;
    }

    /**
     * Types of the data columns only, leaving out the final record id column.
     */
    public final int[] getRecordDataType() {
        int[] type = new int[colData.length - 1];
        for (int i = 0; i < type.length; i++) {
            type[i] = colData[i].getOriginalDataType();
        }
        return type;
    }

    /**
     * Returns null past the end, judged by the size of column 0. The id column is not included.
     */
    public Object[] getRecord(int recNum) {
        if (recNum >= colData[0].getSize())
            return null;
        Object rowValue[] = new Object[colData.length - 1];
        for (int i = 0; i < rowValue.length; i++) {
            rowValue[i] = colData[i].getVec().elementAt(recNum);
        }
        return rowValue;
    }

    /**
     * objRec holds one value per data column. The record id is the last id plus one, or 0 for an
     * empty report; for example, a last id of 7 gives id 8. Unlike removeRecord and setRecord,
     * which only flag the table, this rebuilds the table at once.
     */
    public void addRecord(Object[] objRec) {
        int currentRecNo = colData[0].getSize();
        int colCount = colData.length - 1;
        for (int i = 0; i < objRec.length; i++) {
            colData[i].add(objRec[i]);
            colData[i].bGenUniqueName = false;
            colData[i].clearHashTable();
        }
        int oldID = -1;
        if (currentRecNo != 0)
            oldID = ((Integer) colData[colCount].getVec().lastElement()).intValue();
        currentRecNo++;
        // the last column holds the record ids
        colData[colCount].add(new Integer(oldID + 1));
        remakeTable = true;
        reBuildTable();
    }

    //the recNum is zero based
    public boolean removeRecord(int recNum) {
        // Removes the row from every column, including the id column. Remaining ids are not
        // renumbered, so ids can have gaps. Returns false when recNum is not below the row count.
        int currentRecNo = colData[0].getSize();
        int colCount = colData.length - 1;
        if ((recNum >= currentRecNo) || (currentRecNo == 0))
            return false;

        for (int i = 0; i <= colCount; i++) {
            colData[i].getVec().removeElementAt(recNum);
            colData[i].bGenUniqueName = false;
            colData[i].clearHashTable();
        }
        currentRecNo--;
        remakeTable = true;
        return true;
    }

    /**
     * Replaces values column by column. An exception part way through is swallowed, leaving the
     * earlier columns updated, and remakeTable is set in any case. The id column is not touched.
     */
    public void setRecord(Object[] objRecord, int recNum) throws IllegalArgumentException {
        if (recNum >= colData[0].getSize()) {
            throw new IllegalArgumentException("Record no must be less than " + colData[0].getSize());
        }
        try {
            for (int i = 0; i < objRecord.length; i++) {
                colData[i].getVec().setElementAt(objRecord[i], recNum);
                colData[i].bGenUniqueName = false;
                colData[i].clearHashTable();
            }
        } catch (Exception ex) {
        }
        remakeTable = true;
    }

    public int getDataColumnNo() {
        return colData.length - 1;
    }

    /**
     * The row count is taken from column 0, so colData must not be empty.
     */
    public int getDataRowSize() {
        return colData[0].getSize();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getReportType() {
        return reportType;
    }

    public ReportSection getPageHeader() {
        return pageHeader;
    }

    public void setPageHeader(ReportSection pageHeader) {
        this.pageHeader = pageHeader;
    }

    public ReportSection getReportHeader() {
        return reportHeader;
    }

    public void setReportHeader(ReportSection reportHeader) {
        this.reportHeader = reportHeader;
    }

    public Vector getReportTables() {
        return reportTables;
    }

    public ReportSection getReportFooter() {
        return reportFooter;
    }

    public void setReportFooter(ReportSection reportFooter) {
        this.reportFooter = reportFooter;
    }

    public ReportSection getPageFooter() {
        return pageFooter;
    }

    public void setPageFooter(ReportSection pageFooter) {
        this.pageFooter = pageFooter;
    }

    /**
     * Printable width is the page width minus both side margins, which is 7.5 with the defaults.
     */
    public double getActualPageWidth() {
        return pageWidth - leftMargin - rightMargin;
    }

    public double getActualPageHeight() {
        return pageHeight - topMargin - bottomMargin;
    }

    public double getPageWidth() {
        return pageWidth;
    }

    public double getPageHeight() {
        return pageHeight;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public double getLeftMargin() {
        return leftMargin;
    }

    public double getRightMargin() {
        return rightMargin;
    }

    public double getDHTMLTopMargin() {
        return dhtmlTopMargin;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        setOrientation(orientation, false);
    }

    /**
     * With changePageSize, each call swaps width and height whatever the previous orientation was;
     * without it, only the field changes.
     */
    public void setOrientation(int orientation, boolean changePageSize) {
        this.orientation = orientation;
        if (changePageSize) { //swap page width and height
            double widthValue = pageWidth;
            pageWidth = pageHeight;
            pageHeight = widthValue;
        }
    }

    /**
     * Static, so this affects all reports.
     */
    public static void setCustomDefinedFunctions(ICustomDefinedFunctions customFunc) {
        customFunctions = customFunc;
    }

    public static ICustomDefinedFunctions getCustomDefinedFunctions() {
        return customFunctions;
    }

    public ColumnWrap getColumnWrap() {
        return columnWrap;
    }

    //Column wrap is only kept for columnar and mailing label reports
    public void setColumnWrap(ColumnWrap newColumnWrap) {
        if (getReportType() == COLUMNAR || getReportType() == MAILINGLABELS) {
            if (newColumnWrap == null) {
                resetColumnWrap();
            }
            else {
                columnWrap = newColumnWrap;
            }
        }
        else {
            if (columnWrap != null)
                resetColumnWrap();
            else {
                columnWrap = newColumnWrap;
                resetColumnWrap();
            }
        }
    }

    //Removes the column wrap from the report sections
    public void resetColumnWrap() {
        if (columnWrap == null)
            return;
        // Each table loses the header node, the image reached from the head node's head node, and
        // the node two links after the header node; all three are reached through the wrap's links
        // rather than stored separately.
        for (int i = 0; i < reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.getHeader().removeData(columnWrap.getHeadNode());
            table.removeImage(columnWrap.getHeadNode().getHeadNode().next());
            table.getFooter().removeData(columnWrap.getHeadNode().next().next());
        }
        columnWrap = null;
    }

    /**
     * The same three wrap objects go into every table's header, image list and footer; only the
     * header object is kept in columnWrap.
     */
    public void addColumnWrap(double colWidth, int wrapCount) {
        ColumnWrap wrapHeader = new ColumnWrap(colWidth);
        ColumnWrap image = new ColumnWrap(colWidth);
        ColumnWrap wrapFooter = new ColumnWrap(colWidth);
        wrapHeader.setWrapCount(wrapCount);
        image.setWrapCount(wrapCount);
        wrapFooter.setWrapCount(wrapCount);
        for (int i = 0; i < reportTables.size(); i++) {
            ReportTable table = (ReportTable) reportTables.elementAt(i);
            table.getHeader().addData(wrapHeader);
            table.addImage(image);
            table.getFooter().addData(wrapFooter);
        }
        columnWrap = wrapHeader;
    }

    public void setHeadTagIncluded(boolean isTagNeeded) {
        isHeadTagIncluded = isTagNeeded;
    }

    public boolean isHeadTagIncluded() {
        return isHeadTagIncluded;
    }

    public int getTMargin(){
        return QbUtil.toPixel(getTopMargin());
    }

    public int getBMargin(){
        return QbUtil.toPixel(getBottomMargin());
    }

    public int getLMargin(){
        return QbUtil.toPixel(getLeftMargin());
    }

    public int getRMargin(){
        return QbUtil.toPixel(getRightMargin());
    }

    public int getPWidth(){
        return QbUtil.toPixel(getPageWidth());
    }

    public int getPHeight(){
        return QbUtil.toPixel(getPageHeight());
    }

    public int getDHTMLTMargin(){
        return QbUtil.toPixel(getDHTMLTopMargin());
    }

    public boolean isDHTMLTopMarginRepeatOnEveryPage(){
        return dhtmlTopMarginRepeatOnEveryPage;
    }

    public float getTopMarginToPoints() {
        return QbUtil.toPoints(topMargin);
    }

    public float getBottomMarginToPoints() {
        return QbUtil.toPoints(bottomMargin);
    }

    public float getLeftMarginToPoints() {
        return QbUtil.toPoints(leftMargin);
    }

    public float getRightMarginToPoints() {
        return QbUtil.toPoints(rightMargin);
    }

    public float getActualPageWidthToPoints() {
        return QbUtil.toPoints(pageWidth - leftMargin - rightMargin);
    }

    public float getActualPageHeightToPoints() {
        return QbUtil.toPoints(pageHeight - topMargin - bottomMargin);
    }

    public float getPageWidthToPoints() {
        return QbUtil.toPoints(pageWidth);
    }

    public float getPageHeightToPoints() {
        return QbUtil.toPoints(pageHeight);
    }

    /**
     * Returns the widest section or table in points, capped at the printable width in points. At
     * least one table is needed.
     */
    protected float getMaxWidthOfSectionsToPoints() {
        Vector tables = getReportTables();
        ReportTable tb = null;
        if (tables.size() > 0)
            tb = (ReportTable) tables.elementAt(0);
        float maxWidth = 0.0f;

        maxWidth = getPageHeader().getWidthToPoints();
        float width = 0.0f;
        width = getReportHeader().getWidthToPoints();
        if (width > maxWidth)
            maxWidth = width;

        for (int i = 0; i < this.reportTables.size(); i++) {
            width = ((ReportTable) reportTables.elementAt(i)).getWidthToPoints();
            if (width > maxWidth)
                maxWidth = width;
        }

        tb = (ReportTable) tables.elementAt(tables.size() - 1);
        width = getReportFooter().getWidthToPoints();
        if (width > maxWidth)
            maxWidth = width;

        width = getPageFooter().getWidthToPoints();
        if (width > maxWidth)
            maxWidth = width;

        if (maxWidth > getPageWidthToPoints() - getLeftMarginToPoints() - getRightMarginToPoints()) {
            maxWidth = getPageWidthToPoints() - getLeftMarginToPoints() - getRightMarginToPoints();
        }
        return maxWidth;

    }

    /**
     * Same maximum in element width units, without the cap; it also needs at least one table.
     */
    protected int getMaxWidthOfSections() {
        Vector tables = getReportTables();
        ReportTable tb = null;
        if (tables.size() > 0)
            tb = (ReportTable) tables.elementAt(0);
        int maxWidth = 0;

        maxWidth = getPageHeader().getWidthOfElement();
        int width = 0;

        width = getReportHeader().getWidthOfElement();
        if (width > maxWidth)
            maxWidth = width;

        for (int i = 0; i < this.reportTables.size(); i++) {
            width = ((ReportTable) reportTables.elementAt(i)).getWidthOfElement();
            if (width > maxWidth)
                maxWidth = width;
        }

        tb = (ReportTable) tables.elementAt(tables.size() - 1);
        width = getReportFooter().getWidthOfElement();
        if (width > maxWidth)
            maxWidth = width;

        width = getPageFooter().getWidthOfElement();
        if (width > maxWidth)
            maxWidth = width;

        return maxWidth;
    }

    public void setPageWidth(double width) {
        pageWidth = width;
    }

    public void setPageHeight(double height) {
        pageHeight = height;
    }

    public void setTopMargin(double top) {
        topMargin = top;
    }

    public void setBottomMargin(double bottom) {
        bottomMargin = bottom;
    }

    public void setLeftMargin(double left) {
        leftMargin = left;
    }

    public void setRightMargin(double right) {
        rightMargin = right;
    }

    public void setDHTMLTopMargin(double dhtmlTopMargin) {
        this.dhtmlTopMargin = dhtmlTopMargin;
    }

    public void setDHTMLTopMarginRepeatOnEveryPage(boolean dhtmlTopMarginRepeatOnEveryPage) {
        this.dhtmlTopMarginRepeatOnEveryPage = dhtmlTopMarginRepeatOnEveryPage;
    }

    /**
     * Returns this report itself.
     */
    public Report getReportInfo() {
        return this;
    }

    public Report getReportInfo(boolean needDefaultReport) {
        // Ignores the flag and returns this report.
        return this;
    }

    /**
     * True when a tree table has a sub-table header that resets page numbers, when a table has
     * dual color columns, or when the formatting needed to find the first sub-table fails. For a
     * tree table without a first table, the report is formatted here as a side effect.
     */
    public boolean isPreCalculationRequired() {
        for (int i = 0; i < this.reportTables.size(); i++) {
            ReportTable tb = (ReportTable) reportTables.elementAt(i);
            if (tb instanceof ReportTreeTable) {
                ReportTable firstTable = ((ReportTreeTable) tb).getFirstTable();
                if (firstTable == null) {
                    try {
                        formatTable();
                    } catch (Exception ex) {
						System.out.println("REPORT: PRE-CALCULATION REQUIRED");
                        return true;
                    }
					tb = ((ReportTreeTable) tb).getFirstTable();
                }
				else
					tb = firstTable;

                if (checkResetPageNumber((ReportTreeTable) reportTables.elementAt(i)))
                    return true;
            }

            // For tree tables the check runs on the first sub-table. A column with a non-empty
            // dual color index array needs pre-calculation.
            for (int j = 0; tb != null && j < tb.getColumnCount(); j++) {
                if (tb.getColumn(j).getDualColorColInfoIndex() != null && tb.getColumn(j).getDualColorColInfoIndex().length > 0)
                	return true;
            }
        }
        return false;
    }

    /**
     * Depth-first over sub-tables; the first reset found ends the search.
     */
    private boolean checkResetPageNumber(ReportTreeTable parent) {
        int subTableCount = parent.countSubTable();
        ReportTable child = null;
        for (int j = 0; j < subTableCount; j++) {
            child = parent.getSubTable(j);
            if (child.getHeader().isResetPageNumber())
                return true;
            if (checkResetPageNumber(child))
                return true;
        }
        return false;
    }

    private boolean checkResetPageNumber(ReportTable tb) {
        if (tb instanceof ReportTreeTable)
            return checkResetPageNumber((ReportTreeTable) tb);
        else if (tb.getHeader().isResetPageNumber())
            return true;
        return false;

    }

    public Locale getLocale() {
        return this.locale;
    }

    /**
     * Applies the locale to the format of every data column and of every column of each top-level
     * table; colData must be set.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        for (int i = 0; i < colData.length; i++) {
            FormatUtil.setLocale(colData[i].dataFormat, this.locale);
        }
        for (int i = 0; i < reportTables.size(); i++) {
            ReportTable tb = (ReportTable) reportTables.elementAt(i);
            for (int j = 0; j < tb.getColumnCount(); j++) {
                FormatUtil.setLocale(tb.getColumn(j).getDataFormat(), this.locale);
            }
        }
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    /**
     * Same propagation as setLocale, for the time zone.
     */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
        for (int i = 0; i < colData.length; i++) {
            FormatUtil.setTimeZone(colData[i].dataFormat, timeZone);
        }
        for (int i = 0; i < reportTables.size(); i++) {
            ReportTable tb = (ReportTable) reportTables.elementAt(i);
            for (int j = 0; j < tb.getColumnCount(); j++) {
                FormatUtil.setTimeZone(tb.getColumn(j).getDataFormat(), timeZone);
            }
        }
    }

    /**
     * Unknown types give the single wildcard entry, which getFullName treats as no extension.
     */
    public static String[] getExtension(int type) {
        String[] exts = { "*" };
        switch (type) {
            case IExportConstants.HTML:
                String[] exts0 = { "HTML", "HTM" };
                return exts0;
            case IExportConstants.RPT:
                String[] exts1 = { "RPT" };
                return exts1;
            case IExportConstants.PDF:
                String[] exts2 = { "PDF" };
                return exts2;
            case IExportConstants.CSV:
                String[] exts3 = { "CSV" };
                return exts3;
            case IExportConstants.DHTML:
                String[] exts4 = { "HTML", "HTM" };
                return exts4;
            case IExportConstants.TXT:
                String[] exts5 = { "TXT" };
                return exts5;
            case IExportConstants.XML_DATA_AND_FORMAT:
            case IExportConstants.XML_PURE_DATA:
            case IExportConstants.XML_TEMPLATE:
                String[] exts6 = { "XML" };
                return exts6;
            case IExportConstants.EXCEL:
                String[] exts9 = { "XLS" };
                return exts9;
            case IExportConstants.BARCODE:
                String[] exts12 = { "GIF" };
                return exts12;
            case IExportConstants.RTF:
                String[] exts13 = { "RTF" };
                return exts13;
            case IExportConstants.VIEW:
                String[] exts14 = { "VIEW" };
                return exts14;
        }
        return exts;
    }

    /**
     * Adds the first extension in lower case unless the name already ends with one of the type's
     * extensions, compared case-insensitively. Example: report with HTML gives report.html, while
     * REPORT.HTM stays as it is. A negative or unknown type leaves the name unchanged.
     */
    public static String getFullName(String fileName, int type) {
        String[] exts = getExtension(type);
        if ((type >= 0) && (!exts[0].equals("*"))) {
            for (int i = 0; i < exts.length; i++) {
                if (fileName.toUpperCase().endsWith("." + exts[i]))
                    return fileName;
            }
            return fileName + "." + exts[0].toLowerCase();
        }
        return fileName;
    }

    /**
     * Strips the last extension only when its dot comes after the last slash or backslash and is
     * not the first character. Example: a/b.html gives a/b, while v1.0/report stays unchanged.
     */
    public static String getPrefixFileName(String fileName) {
        int slashIndex = fileName.replace('\\', '/').lastIndexOf('/');
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex > 0 && dotIndex > slashIndex) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }

    /**
     * Exports with no user or password and a page delimit of 3900.
     */
    public void export(int type, String exportFileName, DrillDownNode node) throws Exception {
        export(type, exportFileName, node, null, null, 3900);
    }

	/**
	 * Writes the export to a file. Export-only reports stream straight into the file. Other
	 * reports buffer non-PDF output in memory before WriteDataFile writes it, while PDF streams
	 * through a QbFileOutputStream whose buffer is a tenth of free memory. Streams are closed on
	 * failure before rethrowing.
	 */
	public void export(int type, String exportFileName, DrillDownNode node,
		String user, String password, int pageDelimit) throws Exception {
        if (ServerMessage.isDemoVersion(1))
			throw new Exception("Demo version can't export!");
		if(staticExport!=null){
            setExportToMultiPages(staticExport.booleanValue());
		}
        if (isValidForExportOnly()) {
            FileOutputStream fout = new FileOutputStream(getFullName(exportFileName, type));
            try {
				export(type, fout, exportFileName, node, false, -1, user, password, pageDelimit);
            } catch (Exception ex) {
                fout.close();
                throw ex;
            }
            fout.close();
            // Multi-page export leaves the first page in a file named with _FIRST, which then
            // replaces the main file. Example: out.html is deleted and out_FIRST.html is renamed
            // to out.html.
            if (isExportToMultiPages() &&
                (type == IExportConstants.HTML || type == IExportConstants.DHTML)) {
                DeleteFile deleteFile = new DeleteFile(getFullName(exportFileName, type));
                deleteFile.delete();
                RenameFile renameFile = new RenameFile(
                    getFullName(getPrefixFileName(exportFileName) + "_FIRST", type),
                    getFullName(exportFileName, type));
                renameFile.rename();
            }
        }
        else {
            if (type != IExportConstants.PDF) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
                try {
					export(type, bout, exportFileName, node, false, -1,user,password,pageDelimit);
                    WriteDataFile win = new WriteDataFile();
                    win.output(bout.toByteArray(), getFullName(exportFileName, type));
                } catch (Exception ex) {
                    bout.close();
                    throw ex;
                }
                bout.close();
            } else {
                QbFileOutputStream fout = new QbFileOutputStream(getFullName(exportFileName, type));
                try {
                    fout.setBufferSize((int) (Runtime.getRuntime().freeMemory() * 0.1));
					export(type, fout, exportFileName, node, false, -1,user,password,pageDelimit);
                } catch (Exception ex) {
                    fout.close();
                    throw ex;
                }
                fout.close();
            }
            // On this path, XML with data and format is renamed the same way.
            if (isExportToMultiPages() && (
                type == IExportConstants.HTML ||
                type == IExportConstants.DHTML ||
                type == IExportConstants.XML_DATA_AND_FORMAT)) {
                DeleteFile deleteFile = new DeleteFile(getFullName(exportFileName, type));
                deleteFile.delete();
                RenameFile renameFile = new RenameFile(
                    getFullName(getPrefixFileName(exportFileName) + "_FIRST", type),
                    getFullName(exportFileName, type));
                renameFile.rename();
            }
        }
    }

    /**
     * Streams cannot take multi-page output, which needs a file name for the extra pages.
     */
    public void export(int reportType, OutputStream out, DrillDownNode node) throws Exception {
        if (isExportToMultiPages())
            throw new Exception("Please specify the file name for exporting to multi-pages.");
        export(reportType, out, null, node);
    }

	/**
	 * Turns multi-page on and leaves it on afterwards, because the inner export restores the value
	 * it found on entry, which is now true.
	 */
	public void export(int reportType, OutputStream out, DrillDownNode node, int exportDelimiter) throws Exception {
		setExportToMultiPages(true);
		export(reportType, out, null, node, true, exportDelimiter);
	}

	public void export(int reportType, OutputStream out, String exportFileName, DrillDownNode drilldownNode) throws Exception {
		export(reportType, out, exportFileName, drilldownNode, false, -1);
	}

	public void export(int reportType, OutputStream out, String exportFileName, DrillDownNode drilldownNode, boolean exportDeli, int incrementDelimiter) throws Exception{
		export(reportType, out, exportFileName, drilldownNode, exportDeli, incrementDelimiter,null,null,3900);
	}

	/**
	 * The parameter named reportType is the export format and shadows the field; the report's own
	 * type is read through getReportType. Multi-page mode is forced for this call when exportDeli
	 * is set, and restored at the end.
	 */
	public void export(int reportType, OutputStream out, String exportFileName, DrillDownNode drilldownNode, boolean exportDeli, int incrementDelimiter, String user, String password,int pageDelimit) throws Exception {
        if (ServerMessage.isDemoVersion(1)) {
			throw new Exception("Demo version cannot export!");
        }
        boolean multiPages = exportToMultiPages;
        if(exportDeli==true){
			exportToMultiPages = true;
        }
        /*
         * Paths of the drill down node are applied to this report.
         */
        if (drilldownNode != null) {
            if (drilldownNode.getChartPath() != null)
                this.setChartPath(drilldownNode.getChartPath());
            if (drilldownNode.getImagePath() != null)
                this.setImagePath(drilldownNode.getImagePath());
            if (drilldownNode.getSubReportPath() != null)
                this.setSubReportPath(drilldownNode.getSubReportPath());
            if (drilldownNode.getDrillDownPath() != null)
                this.setDrillDownPath(drilldownNode.getDrillDownPath());
        }

        switch (reportType) {
            case IExportConstants.HTML:
                // Export-only reports use the writer for their report type. Other reports use the
                // general writer, which takes the delimiter increment when exportDeli is set.
                if (isValidForExportOnly() && sourceData == 1) {
                    if (getReportType() == COLUMNAR || getReportType() == MAILINGLABELS) {
                        HTMLReportColumnar htmlReport = new HTMLReportColumnar(this);
                        htmlReport.exportHTML(out, exportFileName);
                    } else if (this.getReportType() == SUMMARY) {
                        HTMLReportSummary htmlReport = new HTMLReportSummary(this);
                        htmlReport.exportHTML(out, exportFileName);
                    }else if(getReportType() == MASTERDETAILS) {
                        HTMLReportMasterDetails htmlReport = new HTMLReportMasterDetails(this);
                        htmlReport.exportHTML(out, exportFileName);
                    } else if(getReportType() == CROSSTAB) {
                        HTMLReportCrossTab htmlReport = new HTMLReportCrossTab(this);
                        htmlReport.exportHTML(out, exportFileName);
                    }
                }
                else {
                    if (exportDeli == true) {
                        HTMLReport htmlReport = new HTMLReport(this);
						htmlReport.exportHTML(out, exportFileName, incrementDelimiter);
					} else {
                        HTMLReport htmlReport=new HTMLReport(this);
                        htmlReport.exportHTML(out, exportFileName);
                    }
                }
                break;
            // The report file format also writes the drill-down node and the sub-reports.
            case IExportConstants.RPT:
                SaveReport sReport = new SaveReport(this);
                sReport.setDrillDownNode(drilldownNode);
                sReport.setSubReports(subReports);
				sReport.exportReport(out);
                break;
            case IExportConstants.PDF:
                if (isValidForExportOnly() && sourceData == 1) {
                    if (getReportType() == COLUMNAR || getReportType() == MAILINGLABELS) {
						PDFReportColumnar pdfReport = new PDFReportColumnar(this);
		                pdfReport.exportPDF(out, exportFileName, user, password, pageDelimit);
					} else if (this.getReportType() == SUMMARY) {
						PDFReportSummary pdfReport = new PDFReportSummary(this);
		                pdfReport.exportPDF(out, exportFileName, user, password, pageDelimit);
					} else if (this.getReportType() == MASTERDETAILS) {
						PDFReportMasterDetails pdfReport = new PDFReportMasterDetails(this);
		                pdfReport.exportPDF(out, exportFileName, user, password, pageDelimit);
					} else if (this.getReportType() == CROSSTAB) {
						PDFReportCrossTab pdfReport = new PDFReportCrossTab(this);
		                pdfReport.exportPDF(out, exportFileName, user, password, pageDelimit);
					}
                }
                else {
					PDFReport pdfReport=new PDFReport(this);
                    pdfReport.exportPDF(out, exportFileName,user,password,pageDelimit);
				}
                break;
            case IExportConstants.CSV:
                if (isValidForExportOnly() && sourceData == 1) {
                    if (getReportType() == COLUMNAR || getReportType() == MAILINGLABELS) {
                        CSVReportColumnar csvReport = new CSVReportColumnar(this);
                        csvReport.exportCSV(out);
                    } else if (getReportType() == SUMMARY) {
                        CSVReportSummary csvReport = new CSVReportSummary(this);
                        csvReport.exportCSV(out);
                    } else if (getReportType() == MASTERDETAILS) {
                        CSVReportMasterDetails csvReport = new CSVReportMasterDetails(this);
                        csvReport.exportCSV(out);
                    } else if (getReportType() == CROSSTAB) {
                        CSVReportCrossTab csvReport = new CSVReportCrossTab(this);
                        csvReport.exportCSV(out);
                    }
                }
                else {
                    CSVReport csvReport = new CSVReport(this);
                    csvReport.exportCSV(out);
                }
                break;
            case IExportConstants.DHTML:
                if (isValidForExportOnly() && sourceData == 1) {
                    if (getReportType() == COLUMNAR || getReportType() == MAILINGLABELS) {
                        DHTMLReportColumnar dhtmlReport = new DHTMLReportColumnar(this);
                        dhtmlReport.exportDHTML(out, exportFileName);
                    } else if (getReportType() == SUMMARY) {
                        DHTMLReportSummary dhtmlReport = new DHTMLReportSummary(this);
                        dhtmlReport.exportDHTML(out, exportFileName);
                    } else if (getReportType() == MASTERDETAILS) {
                        DHTMLReportMasterDetails dhtmlReport = new DHTMLReportMasterDetails(this);
                        dhtmlReport.exportDHTML(out, exportFileName);
                    } else if (getReportType() == CROSSTAB) {
                        DHTMLReportCrossTab dhtmlReport = new DHTMLReportCrossTab(this);
                        dhtmlReport.exportDHTML(out, exportFileName);
                    }
                }
                else if (exportDeli == true) {
                    DHTMLReport dhtmlReport = new DHTMLReport(this);
                    dhtmlReport.exportDHTML(out, exportFileName, incrementDelimiter);
                } else {
                    DHTMLReport dhtmlReport = new DHTMLReport(this);
                    dhtmlReport.exportDHTML(out, exportFileName);
                }
                break;
            case IExportConstants.TXT:					                      //delimited text file
                if (isValidForExportOnly() && sourceData == 1) {
                    if (getReportType() == COLUMNAR || getReportType() == MAILINGLABELS) {
                        TXTReportColumnar txtReport = new TXTReportColumnar(this);
                        txtReport.exportTXT(out);
                    } else if (getReportType() == SUMMARY) {
                        TXTReportSummary txtReport = new TXTReportSummary(this);
                        txtReport.exportTXT(out);
                    } else if (getReportType() == MASTERDETAILS) {
                        TXTReportMasterDetails txtReport = new TXTReportMasterDetails(this);
                        txtReport.exportTXT(out);
                    } else if (getReportType() == CROSSTAB) {
                        TXTReportCrossTab txtReport = new TXTReportCrossTab(this);
                        txtReport.exportTXT(out);
                    }
                }
                else {
                    TXTReport txtReport = new TXTReport(this);
                    txtReport.exportTXT(out);
                }
                break;
            case IExportConstants.XML_DATA_AND_FORMAT:
                XMLReport xmlReport=new XMLReport(this);
				xmlReport.exportXML(out, exportFileName);
                break;
            case IExportConstants.XML_PURE_DATA:
				XMLReportPureData xmlPureReport=new XMLReportPureData(this);
				xmlPureReport.exportXML(out, exportFileName);
				break;
            case IExportConstants.XML_TEMPLATE:
                // The XML template goes through the report saver with XML generation turned on.
                SaveReport sReport2 = new SaveReport(this);
                sReport2.generateXMLFile(true);
				sReport2.setDrillDownNode(drilldownNode);
                sReport2.setSubReports(subReports);
                sReport2.exportReport(out);
                break;
            case IExportConstants.EXCEL:
                ExcelReport excelReport=new ExcelReport(this);
                excelReport.exportExcel(out);
                break;
            case IExportConstants.RTF:
                RTFReport rtfReport = new RTFReport(this);
                rtfReport.exportRTF(out);
               break;
            // The VIEW export applies the preview security level.
            case IExportConstants.VIEW:
                PageReport pageReport=new PageReport(this);
                pageReport.export(out, exportFileName, previewSecurityLevel);
                break;
            default:
                break;
        }
        exportToMultiPages = multiPages;
    }

    /**
     * Sets the server values written into the parameter page.
     */
    public void setDynamicExport(boolean checkDynamicExport, String server, int port) {
        isDynamicExport = checkDynamicExport;
        serverName = server;
        servletRunnerPort = port;
    }

    public boolean isAggregationOn() {
        return doAggregation;
    }

    /**
     * Builds a table column from the colInfo name, the table name and the data format for that
     * position.
     */
    ReportColumn createColumn(int index) {
        ReportColumn col =
            new ReportColumn(getColumnName(index), getDBTableName(index), getDataFormat(index));
        return col;
    }

    ReportColumn createColumn(int index, Hashtable langTable) {
        ReportColumn col =
            new ReportColumn(getColumnName(index), getDBTableName(index), getDataFormat(index), langTable);
        return col;
    }

    public int getSQLType(int index) {
        return getSQLType(colInfo[index]);
    }

    /**
     * Formula columns report their own type, and column breaks report the type of the column break
     * value field. With aggregation on, row breaks keep the field's type, while AVG, COUNT and
     * COUNTDISTINCT return fixed type codes. Everything else keeps the field's original type.
     */
    int getSQLType(ColInfo col) {
        int index = col.getMapping();
        if (index < 0)
            return col.getDataType();
        if (col.isColumnBreak())
            index = getColumnBreakValueMapping();

        ColData field = colData[index];
        if (isAggregationOn() == false)
            return field.getOriginalDataType();
        else if (col.isRowBreak())
            return field.getOriginalDataType();
        else if (col.getAggregation() == IAggregateConstants.AVG)
            return 8;
        else if (col.getAggregation() == IAggregateConstants.COUNT)
            return 4;
        else if (col.getAggregation() == IAggregateConstants.COUNTDISTINCT)
            return 4;
        return field.getOriginalDataType();
    }

    public int getDataType(int index) {
        return DataType.mapType(getSQLType(index));
    }

    /**
     * Follows getSQLType. Formula columns get a new format for their type after getDatatype is
     * called on the formula. Column breaks use the value field's format, and aggregated columns go
     * through getAggregationDataFormat.
     */
    IFormat getDataFormat(int index) {
        ColInfo col = colInfo[index];
        int colIndex = col.getMapping();
        if (colIndex < 0) {
            if (col.getFormulaObj() != null)
                col.getFormulaObj().getDatatype(this);
            return FormatUtil.createFormat(DataType.mapType(col.getDataType()));
        }
        if (col.isColumnBreak())
            colIndex = getColumnBreakValueMapping();

        ColData field = colData[colIndex];
        if (isAggregationOn() == false)
            return field.dataFormat;
        else if (col.isRowBreak())
            return field.dataFormat;
        else
            return getAggregationDataFormat(col.getAggregation(), field.dataFormat);
    }

	/**
		Describes the role of the column depending on the report type.
	*/

	public String getColumnType(int index){
		ColInfo cl = colInfo[index];
		if(cl.getFormula()!=null){
			return "FORMULA";
		}
		else if(getReportType()==MASTERDETAILS && cl.isPrimaryKey()){
			return "PRIMARY KEY";
		}
        else if(getReportType()==MASTERDETAILS && cl.isMaster()){
            return "MASTER";
        }
        else if(getReportType()==MASTERDETAILS) return "DETAILS";
		else if(getReportType()==CROSSTAB && cl.isColumnBreakValue()){
			return "COLUMN BREAK VALUE (AGGR : "+IAggregateConstants.AGGR[cl.getAggregation()]+")";
		}
		else if(getReportType()==CROSSTAB && cl.isColumnBreak()){
			return "COLUMN BREAK";
		}else if(cl.isRowBreak()){
			return "ROW BREAK";
		}
		else if(getReportType()==COLUMNAR || getReportType()==MAILINGLABELS){
			return "DATA";
		}
		else{
			return "DATA (AGGR : "+IAggregateConstants.AGGR[cl.getAggregation()]+")";
		}
	}

    /**
     * SUM keeps an existing numeric format and otherwise gets a new format with code 4. COUNT and
     * AVG always get new formats built with this report's locale and time zone. Other aggregations
     * keep the field's format.
     */
    private IFormat getAggregationDataFormat(short aggregation, IFormat format) {
        switch (aggregation) {
			case IAggregateConstants.SUM:
				if (format == null || !(format instanceof NumericFormat || format instanceof LocaleNumericFormat))
					return FormatUtil.createFormat(4, locale, timeZone);
				return format;
			case IAggregateConstants.COUNT:
				return FormatUtil.createFormat(2, locale, timeZone);
			case IAggregateConstants.AVG:
				return FormatUtil.createFormat(4, locale, timeZone);
            default : return format;
        }
    }

    /**
     * A name set on the colInfo wins over the data column's name.
     */
    private String getColumnName(int index) {
        if (colInfo == null)
            System.out.println("COLINFO is null");
        if (colInfo[index] == null)
            System.out.println("COLINFO[" + index + "] is null");
        colInfo[index].getMapping();
        String colName = colInfo[index].getName();
        if (colName == null)
            return colData[colInfo[index].getMapping()].getName();
        else
            return colName;
    }

    /**
     * Falls back to the data column's table name only when the mapping points inside colData;
     * formula columns can return null.
     */
    private String getDBTableName(int index) {
        if (colInfo == null)
            System.out.println("COLINFO is null");
        if (colInfo[index] == null)
            System.out.println("COLINFO[" + index + "] is null");
        int mapping = colInfo[index].getMapping();
        String tableName = colInfo[index].getDBTableName();
        if (tableName == null && (mapping >= 0) && (colData.length > colInfo[index].getMapping()))
            tableName = colData[colInfo[index].getMapping()].getTableName();
        return tableName;
    }

    /**
     * Searches the first table only, and returns -1 when there is no table.
     */
    public int getColumnIndex(ReportColumn column) {
        if (reportTables == null || reportTables.size() == 0)
            return -1;
        ReportTable table = (ReportTable) reportTables.elementAt(0);
        return table.getColumnIndex(column);
    }

    /**
     * Descends one tree level per path entry while the table is a tree table, then matches the
     * column by identity. Returns -1 when it is not found.
     */
    public int getColumnIndex(ReportColumn column, Vector treePath) {
        if (reportTables == null || reportTables.size() == 0)
            return -1;
        ReportTable table = (ReportTable) reportTables.elementAt(0);
        if (treePath != null) {
            for (int i = 0; i < treePath.size(); i++) {
                if (table instanceof ReportTreeTable) {
                    table = ((ReportTreeTable) table).getSubTable(((Integer) (treePath.elementAt(i))).intValue());
                }
            }
        }
        for (int i = 0; i < table.getColumnCount(); i++) {
            if (table.getColumn(i) == column)
                return i;
        }
        return -1;
    }

    public int getColInfoIndex(ReportColumn column) {
        return getColInfoIndex(getColumnIndex(column));
    }

    public int getColInfoIndex(ReportColumn column, Vector treePath) {
        return getColInfoIndex(getColumnIndex(column, treePath));
    }

    //Maps a cross tab table column index to its colInfo index
    public int getColInfoIndex(int index) {
        // Inverse of getTableColumn. Example: a column break area starting at 2 with 6 columns and
        // one column break: index 1 gives 1, any index from 2 to 7 gives 2, and index 8 gives 8 -
        // 6 + 1 = 3.
        if (index >= 0 && getReportType() == CROSSTAB) {
            ReportTable table = (ReportTable) getReportTables().elementAt(0);
            int startIndex = table.getStartOfColumnBreakColumn();
            if (index <= startIndex){
				return index;
            }
            int columnBreak = table.getColumnBreakColumnCount();
            if (index < startIndex + columnBreak)
                return startIndex;
            int infoIndex = index - columnBreak + 1;

            // With several column breaks, each later break position that the running index reaches
            // adds one to it.
            for (int i = breakColIndex.length - getColumnBreakCount() + 1; i < breakColIndex.length; i++) {
                if (infoIndex < breakColIndex[i])
                    return infoIndex;
                infoIndex++;
            }
            return infoIndex;
        }
        return index;
    }

    /**
     * Tree tables count the rows of all their sub-tables recursively.
     */
    public int getRowCount(ReportTable table) {
        if (table instanceof ReportTreeTable) {
            int count = 0;
            ReportTreeTable treeTable = (ReportTreeTable) table;
            for (int i = 0; i < treeTable.countSubTable(); i++)
                count += getRowCount(treeTable.getSubTable(i));
            return count;
        }
        return table.getRowCount();
    }

    /**
     * Returns a copy of the column's values. For a row break column, empty strings are replaced by
     * the last non-empty value; for example, A, empty, empty, B, empty becomes A, A, A, B, B.
     * Entries must be non-null, since each is compared with equals.
     */
    public Object[] getColumnData(int index, ReportTable table) {
        if (table instanceof ReportTreeTable) {
            Vector temp = new Vector();
            ReportTreeTable treeTable = (ReportTreeTable) table;
            // Sub-table results are joined in order and then filled again across the joined array.
            for (int i = 0; i < treeTable.countSubTable(); i++) {
                temp.addElement(getColumnData(index, treeTable.getSubTable(i)));
            }
            return convertToObjectArray(temp, index);
        }

        ReportColumn column = table.getColumn(index);
        int infoIndex = getColInfoIndex(index);
        Object[] src = column.getData();
        Object[] result = new Object[src.length];
        System.arraycopy(src, 0, result, 0, result.length);
        Object last = new String("");
        if (colInfo[infoIndex].isRowBreak() == false)
            return result;
        // empty row break values repeat the previous value
        for (int i = 0; i < result.length; i++) {
            if (result[i].equals("")) {
                result[i] = last;
            }
            else
                last = result[i];
        }
        return result;
    }

    /**
     * Concatenates the arrays in order, then applies the same row break fill as getColumnData.
     */
    private Object[] convertToObjectArray(Vector src, int index) {
        int count = 0;
        for (int i = 0; i < src.size(); i++)
            count += ((Object[]) src.elementAt(i)).length;

        Object[] result = new Object[count];
        int start = 0;
        for (int i = 0; i < src.size(); i++) {
            Object[] temp = (Object[]) src.elementAt(i);
            System.arraycopy(temp, 0, result, start, temp.length);
            start += temp.length;
        }

        int infoIndex = getColInfoIndex(index);
        Object last = new String("");
        if (colInfo[infoIndex].isRowBreak() == false)
            return result;
        for (int i = 0; i < result.length; i++) {
            if (result[i].equals("")) {
                result[i] = last;
            }
            else
                last = result[i];
        }
        return result;
    }

    public void setStringCustomizer(IStringCustomizer sc) {
        stringCustomizer = sc;
    }

    public IStringCustomizer getStringCustomizer() {
        return stringCustomizer;
    }

    /**
     * Reads dbInfo, not the queryFileInfo field that setQueryFileInfo writes, and returns null
     * when dbInfo is of some other kind.
     */
    public QueryFileInfo getQueryFileInfo() {
        if (dbInfo instanceof QueryFileInfo) {
            return (QueryFileInfo) dbInfo;
        }
        return null;
    }

    public void setQueryFileInfo(QueryFileInfo qfi) {
        queryFileInfo = qfi;
    }

    /**
     * With apply, the option is also pushed into the four FormatUtil null value setters. Failures
     * there are ignored, and the option is kept in any case.
     */
    public void setNullDataOption(String option, boolean apply) {
        nullDataOption = option;
        if (apply) {
            try {
                FormatUtil.setNumericNULLDataValue(option);
                FormatUtil.setDateTimeNULLDataValue(option);
                FormatUtil.setBooleanNULLDataValue(option);
                FormatUtil.setStringNULLDataValue(option);
            } catch (Exception ex) {
            }
        }
    }

    public String getNullDataOption() {
        return nullDataOption;
    }

    public void setIsApplyBoundSelected(boolean check) {
        isApplyBoundSelected = check;
    }

    public boolean isApplyBoundSelected() {
        return this.isApplyBoundSelected;
    }

    public boolean isColDataSorted() {
        return colDataSorted;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    public boolean isDynamicExport() {
        return isDynamicExport;
    }

    public void setSideBySideLayout(boolean sideBySideLayout) {
        this.sideBySideLayout = sideBySideLayout;
    }

    /**
     * The side-by-side layout only takes effect for master-details reports.
     */
    public boolean isSideBySideLayout() {
        return getReportType() == MASTERDETAILS && sideBySideLayout;
    }

    public int getColumnBreakCount() {
        return columnBreakCount;
    }

    public int getColumnBreakValueCount() {
        return columnBreakValueCount;
    }

    public void setHTMLLinksProvider(IHTMLLinksProvider provider) {
        this.htmlLinksProvider = provider;
    }

    public IHTMLLinksProvider getHTMLLinksProvider() {
        return htmlLinksProvider;
    }

    /**
     * Editing in preview needs the flag. It is refused for master-details and mailing label
     * reports, for a drill-down root with children, and when sub-reports exist.
     */
    public boolean isPreviewEditable() {
        if (!allowPreviewEdit) {
            return false;
        }
        else if (getReportType() == MASTERDETAILS) {
            return false;
        }
        else if (getReportType() == MAILINGLABELS) {
            return false;
        }
        else if (currentNode != null && currentNode.getChildCount() > 0) {
            return false;
        }
        else if (subReports != null && subReports.size() > 0) {
            return false;
        }
        return true;
    }


    public void setSubReportParameterMap(String fileName, String[] paramMap){
        pageHeader.setSubReportParameterMap(fileName, paramMap);
        reportHeader.setSubReportParameterMap(fileName, paramMap);
        reportFooter.setSubReportParameterMap(fileName, paramMap);
        pageFooter.setSubReportParameterMap(fileName, paramMap);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setSubReportParameterMap(fileName, paramMap);
        }
    }


    /**
     * Exact name match against the shared formulas; unnamed formulas are skipped.
     */
    public boolean formulaExists(String s) {
        for (int i = 0; i < formulas.size(); i++) {
            Formula f = (Formula) formulas.elementAt(i);
            if ( f.getName() != null && f.getName().equals(s) )
                return true;
        }
        return false;
    }

    /**
     * Every script in the list must have a non-null name, since each name is compared with equals.
     */
    public boolean scriptExists(String s) {
        Enumeration script = scripts.elements();
        while ( script.hasMoreElements() )
            if ( ((Script)script.nextElement()).getName().equals(s) )
                return true;
        return false;
    }

    public XMLFileQueryInfo getXMLFileQueryInfo() {
        return xmlFileQueryInfo;
    }

    public void setXMLFileQueryInfo( XMLFileQueryInfo xmlFileQueryInfo) {
        this.xmlFileQueryInfo = xmlFileQueryInfo;
    }

    public void setDBSourceType(int dbSourceType) {
        this.dbSourceType = dbSourceType;
    }

    public void setQueryFileBytes(byte[][] queryFileBytes) {
        this.queryFileBytes = queryFileBytes;
    }

    public int getDBSourceType() {
        return dbSourceType;
    }

    public byte[][] getQueryFileBytes() {
        return queryFileBytes;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundImage(ReportImage backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public ReportImage getBackgroundImage() {
        return backgroundImage;
    }

    //Refreshes the query parameter values from the data source, or builds them if none exist
    public Vector getQueryParameters() {
        // An existing list is refreshed by position. A value is copied when the names at the same
        // index match, and multi-value values are copied whenever the source parameter is
        // multi-valued; the list is then returned. If the data source yields no parameters, null
        // is returned.
        if (queryParameters != null && queryParameters.size() > 0) {
            IQueryInParam[] inParam = ReportUtil.getInParam(dbInfo);
            if (inParam != null && inParam.length != 0) {
                for (int i = 0; i < queryParameters.size() && i < inParam.length; i++) {
                    Parameter param = (Parameter) queryParameters.elementAt(i);
                    if (param.getName().equals(inParam[i].getParamName()))
                        param.setValue(inParam[i].getValue());
                    if (inParam[i] instanceof IQueryMultiValueInParam)
                        param.setValues(((IQueryMultiValueInParam) inParam[i]).getValues());
                }
                return queryParameters;
            }
            return null;
        }
        // An empty or null list is replaced by a new one built from the data source's parameters,
        // or left empty when dbInfo is not an IQueryFileInfo.
        queryParameters = new Vector();
        if (dbInfo != null && dbInfo instanceof IQueryFileInfo) {
            IQueryInParam[] inParam = ReportUtil.getInParam(dbInfo);
            for (int i = 0; i < inParam.length; i++) {
                queryParameters.addElement(new Parameter(inParam[i]));
            }
        }
        return queryParameters;
    }

    public void setQueryParameters(Vector queryParameters) {
        this.queryParameters = queryParameters;
    }

    public Vector getFormulaParameters() {
        return formulaParameters;
    }

    /**
     * Returns the parameters whose usage includes the formula name, in list order.
     */
    public Vector getFormulaParameters(String formulaName) {
        Vector result = new Vector();
        for (int i = 0; i < formulaParameters.size(); i++) {
            Parameter param = (Parameter) formulaParameters.elementAt(i);
            if (param.isUsedBy(formulaName))
                result.addElement(param);
        }
        return result;
    }

    /**
     * True for an empty list.
     */
    public boolean paramsInitialized() {
        for (int i = 0; i < formulaParameters.size(); i++) {
            if (!((Parameter) formulaParameters.elementAt(i)).isInitialized())
                return false;
        }
        return true;
    }

    /**
     * The index advances only when an entry is kept, so consecutive uninitialized entries are all
     * removed.
     */
    public void deleteUnInitializedParam() {
        int i = 0;
        while (i < formulaParameters.size()) {
            if (!((Parameter) formulaParameters.elementAt(i)).isInitialized())
                formulaParameters.remove(i);
            else
                i++;
        }
    }

    /**
     * A parameter survives only if at least one formula name is recorded for it.
     */
    public void deleteUnUsedParam() {
        int i = 0;
        while (i < formulaParameters.size()) {
            Parameter param = (Parameter) formulaParameters.elementAt(i);
            if (param.formulaNames != null && param.formulaNames.size() != 0)
                i++;
            else
                formulaParameters.remove(i);
        }
    }

    /**
     * Appends clones to target without clearing it first.
     */
    public void cloneFormulaParams(Vector target) {
        for (int i = 0; i < formulaParameters.size(); i++) {
            target.addElement(Parameter.clone((Parameter) formulaParameters.elementAt(i)));
        }
    }

    /**
     * Vertical lines go to vGuideLines and the others to hGuideLines; each vector is created on
     * first use.
     */
    public void addGuideLine(GuideLine guideLine) {
        if (guideLine.isVertical()) {
            if (vGuideLines == null)
                vGuideLines = new Vector();
            vGuideLines.addElement(guideLine);
        }
        else {
            if (hGuideLines == null)
                hGuideLines = new Vector();
            hGuideLines.addElement(guideLine);
        }
    }

    /**
     * Every occurrence of oldLine, matched by identity, is replaced at the same position. The
     * vector for oldLine's orientation must exist.
     */
    public void replaceGuideLine(GuideLine oldLine, GuideLine newLine) {
        if (oldLine.isVertical()) {
            for (int i = 0; i < vGuideLines.size(); i++) {
                if ((GuideLine) vGuideLines.elementAt(i) == oldLine) {
                    vGuideLines.remove(i);
                    vGuideLines.insertElementAt(newLine, i);
                }
            }
            return;
        }
        for (int i = 0; i < hGuideLines.size(); i++) {
            if ((GuideLine) hGuideLines.elementAt(i) == oldLine) {
                hGuideLines.remove(i);
                hGuideLines.insertElementAt(newLine, i);
            }
        }
    }

    /**
     * A positive horizontal snap removes the element from all horizontal lines, and a positive
     * vertical snap removes it from all vertical lines.
     */
    public void removeEltFromGuideLine(ReportElement elt) {
        short snap = elt.getSnap();
        short vSnap = elt.getVSnap();
        if (snap > 0 && hGuideLines != null) {
            for (int i = 0; i < hGuideLines.size(); i++)
                ((GuideLine) hGuideLines.elementAt(i)).removeElt(elt);
        }
        if (vSnap > 0 && vGuideLines != null) {
            for (int i = 0; i < vGuideLines.size(); i++)
                ((GuideLine) vGuideLines.elementAt(i)).removeElt(elt);
        }
    }

    /**
     * Clears the lines that are the head node of the given line, in both orientations.
     */
    public void removeAllFromGuideLine(GuideLine guideLine) {
        GuideLine headNode = (GuideLine) guideLine.getHeadNode();
        if (hGuideLines != null) {
            for (int i = 0; i < hGuideLines.size(); i++) {
                GuideLine g = (GuideLine) hGuideLines.elementAt(i);
                if (headNode == g)
                    g.removeAll();
            }
        }
        if (vGuideLines != null) {
            for (int i = 0; i < vGuideLines.size(); i++) {
                GuideLine g = (GuideLine) vGuideLines.elementAt(i);
                if (headNode == g)
                    g.removeAll();
            }
        }
    }

    public Vector getVGuideLines() {
        return vGuideLines;
    }

    public Vector getHGuideLines() {
        return hGuideLines;
    }

    public GuideLine getVGuideLine(int index) {
        return (GuideLine) vGuideLines.elementAt(index);
    }

    public GuideLine getHGuideLine(int index) {
        return (GuideLine) hGuideLines.elementAt(index);
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }

    public void setTopN(int topN) {
        this.topN = topN;
    }

    public int getTopN() {
        return topN;
    }

    /**
     * A topN of 0 or less means no top-N limit.
     */
    public boolean isTopNReport() {
        return topN > 0;
    }

    /**
     * Walks both arrays together, carrying fit-group settings from each row break to the row break
     * in the same order on the other side. Non-break columns are skipped on each side
     * independently. Example: this side RB a, value, RB b and that side value, RB x, RB y pair a
     * with x and b with y.
     */
    void copyFitGroupColInfo(ColInfo[] thisCols, ColInfo[] thatCols) {
        if (thisCols == null || thatCols == null) return;
        for (int i = 0, j = 0; i < thisCols.length && j < thatCols.length; ) {
            ColInfo thisCurrCol = thisCols[i];
            ColInfo thatCurrCol = thatCols[j];

            if (thisCurrCol == null) {
                i++;
                continue;
            }
            if (thatCurrCol == null) {
                j++;
                continue;
            }

            if (!(thisCurrCol.isRowBreak() || thatCurrCol.isRowBreak())) {
                i++;
                j++;
                continue;
            }

            if (thisCurrCol.isRowBreak () && thatCurrCol.isRowBreak()) {
                thisCurrCol.setFitGroupOnPage(thatCurrCol.isFitGroupOnPage());
                thisCurrCol.setSkipFirstValueForFitGroup(thatCurrCol.skipFirstValueForFitGroup());
                i++;
                j++;
                continue;
            }
            // only one side is a row break: advance the other side
            if(!thisCurrCol.isRowBreak ()){
                i++;
                continue;
            }
            if(!thatCurrCol.isRowBreak ()){
                j++;
                continue;
            }
        }
    }


    /**
     * Always installs new vectors, empty when the source has none, filled with deep copies of the
     * source lines. Each fixed section and the first table then copy their guide line elements
     * from the matching source part.
     */
    private void copyGuideLines(Report newReport) {
        vGuideLines = new Vector();
        if (newReport.vGuideLines != null) {
            for (int i = 0; i < newReport.vGuideLines.size(); i++) {
                GuideLine g = new GuideLine();
                g.deepCopy((GuideLine) newReport.vGuideLines.elementAt(i));
                vGuideLines.addElement(g);
            }
        }
        hGuideLines = new Vector();
        if (newReport.hGuideLines != null) {
            for (int i = 0; i < newReport.hGuideLines.size(); i++) {
                GuideLine g = new GuideLine();
                g.deepCopy((GuideLine) newReport.hGuideLines.elementAt(i));
                hGuideLines.addElement(g);
            }
        }
        reportHeader.copyAllGuideLineElts(this, newReport, newReport.getReportHeader());
        pageHeader.copyAllGuideLineElts(this, newReport, newReport.getPageHeader());
        ((ReportTable) getReportTables().elementAt(0)).copyAllGuideLineElts(this, newReport, (ReportTable) newReport.getReportTables().elementAt(0));
        pageFooter.copyAllGuideLineElts(this, newReport, newReport.getPageFooter());
        reportFooter.copyAllGuideLineElts(this, newReport, newReport.getReportFooter());
    }


    /**
     * Merges by name: a named formula is added only when no formula with that name exists. Unnamed
     * formulas are ignored and existing ones are kept. Example: existing A, B and incoming B, C
     * leave A, B, C with the original B.
     */
    public void updateFormulas( Vector vFormulas ) {
        Formula f, f1;
        if (vFormulas == null) {
            return;
        }
        for ( int i = 0 ; i < vFormulas.size() ; i++ ) {
            f = (Formula)vFormulas.elementAt( i );
            if ( f.getName() != null ) {
                boolean formNameFound = false;
                for ( int j = 0 ; j < formulas.size() ; j++ ) {
                    f1 = (Formula)formulas.elementAt( j );
                    if ( f.getName().equals( f1.getName() ) ) {
                        formNameFound = true;
                        break;
                    }
                }
                if ( !formNameFound ) {
                    formulas.addElement( f );
                }
            }
        }
    }

    /**
     * Same name-based merge, for scripts.
     */
    public void updateScripts( Vector vScripts ) {
        Script s, s1;
        if (vScripts == null) {
            return;
        }
        for ( int i = 0 ; i < vScripts.size() ; i++ ) {
            s = (Script)vScripts.elementAt( i );
            if ( s.getName() != null ) {
                boolean scripFound = false;
                for ( int j = 0 ; j < scripts.size() ; j++ ) {
                    s1 = (Script)scripts.elementAt( j );
                    if ( s.getName().equals( s1.getName() ) ) {
                        scripFound = true;
                        break;
                    }
                }
                if ( !scripFound ) {
                    scripts.addElement( s );
                }
            }
        }
    }

    /**
     * Same merge into queryParameters, which must not be null here; the refresh done by
     * getQueryParameters is not applied.
     */
    public void updateQueryParameters( Vector adHocQueryParams ) {
        Parameter param, param1;
        if (adHocQueryParams == null) return;
        for ( int i = 0 ; i < adHocQueryParams.size() ; i++ ) {
            param = (Parameter)adHocQueryParams.elementAt( i );
            if ( param.getName() != null ) {
                boolean paramFound = false;
                for ( int j = 0 ; j < queryParameters.size() ; j++ ) {
                    param1 = (Parameter)queryParameters.elementAt( j );
                    if ( param.getName().equals( param1.getName() ) ) {
                        paramFound = true;
                        break;
                    }
                }
                if ( !paramFound ) {
                    queryParameters.addElement( param );
                }
            }
        }
    }

    /**
     * Same merge, into formulaParameters.
     */
    public void updateFormulaParameters( Vector vFormulaParams ) {
        Parameter param, param1;
        if (vFormulaParams == null) return;
        for ( int i = 0 ; i < vFormulaParams.size() ; i++ ) {
            param = (Parameter)vFormulaParams.elementAt( i );
            if ( param.getName() != null ) {
                boolean formParamFound = false;
                for ( int j = 0 ; j < formulaParameters.size() ; j++ ) {
                    param1 = (Parameter)formulaParameters.elementAt( j );
                    if ( param.getName().equals( param1.getName() ) ) {
                        formParamFound = true;
                        break;
                    }
                }
                if ( !formParamFound ) {
                    formulaParameters.addElement( param );
                }
            }
        }
    }

    /**
     * The flag picks which step size is stored: cmGridStepSize when true, gridStepSize otherwise.
     * The same three values go to every section and table.
     */
    public void setSnapToGrid(boolean isSelected,boolean isCMOrInch, double stepSize) {
        this.snapToGrid = isSelected;
        if (isCMOrInch)
            this.cmGridStepSize = stepSize;
        else
            this.gridStepSize = stepSize;
        pageHeader.setSnapToGrid(isSelected, isCMOrInch, stepSize);
        reportHeader.setSnapToGrid(isSelected, isCMOrInch, stepSize);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setSnapToGrid(isSelected, isCMOrInch, stepSize);
        }
        reportFooter.setSnapToGrid(isSelected, isCMOrInch, stepSize);
        pageFooter.setSnapToGrid(isSelected, isCMOrInch, stepSize);
    }
    /**
     * Stores both step sizes and passes both on to every section and table.
     */
    public void setSnapToGrid(boolean isSelected,double stepSize,double cmGridStepSize) {
        this.snapToGrid = isSelected;
        this.gridStepSize = stepSize;
        this.cmGridStepSize = cmGridStepSize;
        pageHeader.setSnapToGrid(isSelected, stepSize,cmGridStepSize);
        reportHeader.setSnapToGrid(isSelected, stepSize,cmGridStepSize);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).setSnapToGrid(isSelected, stepSize,cmGridStepSize);
        }
        reportFooter.setSnapToGrid(isSelected, stepSize,cmGridStepSize);
        pageFooter.setSnapToGrid(isSelected, stepSize,cmGridStepSize);
    }

    public void setAdjustFont(boolean isAdjust){
        this.isAdjustFont = isAdjust;
    }

    public boolean isAdjustFont(){
        return this.isAdjustFont;
    }

	public void setPreviewSecurityLevel(String securityLevel){
		this.previewSecurityLevel = securityLevel;
	}

	public String getPreviewSecurityLevel(){
		return this.previewSecurityLevel;
	}

	public void setSecurityQueryParameterMap(Hashtable parameterMap) {
		securityQueryParameterMap = parameterMap;
	}

	public Hashtable getSecurityQueryParameterMap() {
		return securityQueryParameterMap;
	}

    public void setDynamicImageURLGenerator(IDynamicImageURLGenerator dynamicImageURLGenerator) {
        this.dynamicImageURLGenerator = dynamicImageURLGenerator;
    }

    public IDynamicImageURLGenerator getDynamicImageURLGenerator() {
        return dynamicImageURLGenerator;
    }

	/**
	 * Renames the level in the sections and tables only; renameQueryParameterSecurityLevel renames
	 * it in the parameter map separately.
	 */
	public void renameSecurityLevel(String oldSecurityLevel, String newSecurityLevel){
        pageHeader.renameSecurityLevel(oldSecurityLevel, newSecurityLevel);
        reportHeader.renameSecurityLevel(oldSecurityLevel, newSecurityLevel);
        reportFooter.renameSecurityLevel(oldSecurityLevel, newSecurityLevel);
        pageFooter.renameSecurityLevel(oldSecurityLevel, newSecurityLevel);
        for (int i = 0; i < this.reportTables.size(); i++) {
            ((ReportTable) reportTables.elementAt(i)).renameSecurityLevel(oldSecurityLevel, newSecurityLevel);
        }
	}

	/**
	 * Moves the parameter array from the old key to the new one. An existing entry for the new
	 * level is replaced, and keys are compared as strings.
	 */
	public void renameQueryParameterSecurityLevel(String oldSecurityLevel, String newSecurityLevel){
		if(securityQueryParameterMap != null) {
			Enumeration securityLevels = securityQueryParameterMap.keys();
			while(securityLevels.hasMoreElements()){
				if(((String)securityLevels.nextElement()).equals(oldSecurityLevel)) {
					Object securityLevelQueryParams = securityQueryParameterMap.get(oldSecurityLevel);
					securityQueryParameterMap.remove(oldSecurityLevel);
					securityQueryParameterMap.put(newSecurityLevel, securityLevelQueryParams);
				}
			}
		}
	}
}
