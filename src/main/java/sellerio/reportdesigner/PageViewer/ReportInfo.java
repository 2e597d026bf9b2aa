/*
 * Loads a paginated report for a viewer and serves its pages, one section at a time, as lists of
 * drawing operations plus clickable image-map nodes. A report comes either from a saved view file,
 * which may point at a report file, or from the server. For the server, the report name and
 * parameters are sent over an IConnection; the server may ask for parameter values through a
 * dialog, and then returns the first page's bytes. Later pages are read from numbered page files
 * holding ten pages each, so report and dataMap cache one such block at a time and curFile records
 * which one. Page counts are learned lazily from page-file markers and a LAST.page file.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.ReadDataFile;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.report.ImageMapNode;

/**
 * Positions read through readX and readY are divided by width and height, so they are stored as
 * fractions of the page size; width and height must therefore be set before any page is parsed.
 */
public class ReportInfo
{
	  public static final int REPORTFILE = 1;
	  public static final int DATAFILE = 2;
	  public static final int RECEIVEDATA = 0;
	  public static final int SHOWPARAMDIALOG = 1;
	  public static final int EXPORTFILE = 2;
	  public static final int GETFIRSTPAGE = 3;
	  public static final int GETFILENAME = 4;
	  private int format;
	  String fileName;
	  private byte[] reportData;
	  /**
	   * Current block of pages indexed [slot within block][section - 1]; a slot holds the flat
	   * opcode-and-operand list built by getDrawingMethod.
	   */
	  Vector[][] report;
	  /**
	   * Image-map nodes per slot and section, parallel to report.
	   */
	  Vector[][] dataMap;
	  int width;
	  int height;
	  int reportType;
	  String fieldDrillDownLink = "";
	  private final int REL_TO_X = 1;
	  private final int REL_TO_Y = 2;
	  boolean refreshData = true;
	  /**
	   * Prefix for generated page files; once a report is loaded it ends with "_", so block files
	   * are named like baseFile + "0.page".
	   */
	  String baseFile;
	  /**
	   * Number of the ten-page block now held in report and dataMap; -1 means none, which forces
	   * the next page lookup to read a file.
	   */
	  int curFile = -1;
	  /**
	   * -1 while the last page is unknown; set from a page's last-page flag, from LAST.page or
	   * from an old view file.
	   */
	  private int totalPages = -1;
	  /**
	   * Highest page number read so far, used as the available count until totalPages is known.
	   */
	  private int curMaxPage = 0;
	  int totalSections = 1;
	  public static final int PORTRAIT = 0;
	  public static final int LANDSCAPE = 1;
	  int orientation = 0;
	  Object[] sqlparams;
	  Object[] funparams;
	  int lastPage = 1;
	  int lastSection = 1;
	  String[] columnList;
	  SortKeys sortKeys;
	  private boolean sortingEnabled = true;
	  String[] paramName;
	  Object[][] paramChoice;
	  boolean isFirstFileAvail = false;
	  boolean debug = false;
	  ValueTable valueTable;
	  /**
	   * Sent to the server as the last field of every report request; a negative constructor
	   * argument keeps this default.
	   */
	  long bufferTime = 3600000L;
	  boolean showMultiDrillDownSelectionOption = false;
	  String nextLevelReport = null;
	  Frame parent = null;
	  String securityLevel = null;

	  /**
	   * Opens a report by name only, with no parameters and no parent frame.
	   */
	  ReportInfo(String fileName, long bufferTime, String securityLevel) {
	    this(fileName, null, -1, bufferTime, null, securityLevel);
	  }

	  /**
	   * Picks the loader from the name's extension, compared case-insensitively: ".view" reads a
	   * saved view, ".rpt" and ".xml" request the report from the server, and any other name loads
	   * nothing. Every checked exception, such as a failed server request, is rethrown wrapped in
	   * a RuntimeException.
	   */
	  ReportInfo(String fileName, Object[] sqlparams, int mode, long bufferTime, Frame parent, String securityLevel) {
	    try {
	      this.parent = parent;
	      this.fileName = fileName;
	      this.sqlparams = sqlparams;
	      // valueTable is created before loading, since it receives this instance.
	      this.valueTable = new ValueTable(this);
	      this.securityLevel = securityLevel;

	      if (bufferTime >= 0L) {
	        this.bufferTime = bufferTime;
	      }
	      if (fileName.toUpperCase().endsWith(".VIEW"))
	        loadViewFile(fileName);
	      else if ((fileName.toUpperCase().endsWith(".RPT")) || (fileName.toUpperCase().endsWith(".XML")))
	      {
	        loadRPTFile(fileName, securityLevel);
	      }
	    }
	    catch (Exception e){
	    	throw new RuntimeException(e); } 
	  }

	  /**
	   * Builds an instance over page files that already exist under baseName + "_"; a width and
	   * height of 1 leave raw coordinates unscaled. curFile stays -1, so the first page request
	   * reads a block file.
	   */
	  public ReportInfo(String baseName, int totalPages, int totalSections) {
	    this.valueTable = new ValueTable(this);
	    this.isFirstFileAvail = true;
	    this.totalPages = totalPages;
	    this.curMaxPage = totalPages;
	    this.totalSections = totalSections;
	    this.baseFile = (baseName + "_");

	    this.width = 1; this.height = 1;
	    this.report = new Vector[10][totalSections];
	    this.dataMap = new Vector[10][totalSections];
	  }

	  /**
	   * Resets page counts, derives the server-side base file name from the report name and
	   * current parameters, then fetches and parses the first page.
	   */
	  void loadRPTFile(String fileName, String securityLevel) throws Exception {
	    ServerMessage.useServer = true;

	    this.isFirstFileAvail = false;
	    this.totalPages = -1;
	    this.curMaxPage = 0;

	    this.baseFile = getPrefixFileName(fileName);
	    int param = 0;
	    if (this.sqlparams != null) {
	      for (param = 0; param < this.sqlparams.length; param++) {
	        // Each parameter value is stripped of file-name characters and appended, so
	        // "sales.rpt" with parameters 10 and "a b" gives "sales_10_ab" before the server maps
	        // it to a file name.
	        this.baseFile = (this.baseFile + "_" + formatName(String.valueOf(this.sqlparams[param])));
	      }
	    }

	    if (this.funparams != null) {
	      for (param = 0; param < this.funparams.length; param++) {
	        this.baseFile = (this.baseFile + "_" + formatName(String.valueOf(this.funparams[param])));
	      }
	    }

	    this.baseFile = getFileName(this.baseFile);
	    if (this.debug) System.out.println("BASE FILE = " + this.baseFile);

	    // May show a parameter dialog and repeat the request, updating sqlparams, funparams and
	    // baseFile along the way.
	    DataInputStream pageFile = getFirstPage(fileName, this.sqlparams, this.funparams, securityLevel);

	    this.curFile = 0;
	    // The trailing underscore lets block numbers be appended directly, as in baseFile +
	    // "3.page".
	    this.baseFile += "_";
	    // Allocated only after getFirstPage, because that call sets totalSections from the server
	    // reply.
	    this.report = new Vector[10][this.totalSections];
	    this.dataMap = new Vector[10][this.totalSections];
	    // Only the first page is parsed here; the rest of block 0 is read later from its page
	    // file.
	    loadFirstPageFile(pageFile);
	    try {
	      pageFile.close();
	    } catch (Exception ignored) {
	    }
	  }

	  /**
	   * Rebuilds baseFile from the current parameters in the same way as loadRPTFile, then asks
	   * the server to export; nothing is read back except an error code.
	   */
	  void export(int exportOption, String exportName, boolean isBreakAllowed, boolean isNewPage)
	    throws Exception
	  {
	    ServerMessage.useServer = true;

	    this.baseFile = getPrefixFileName(this.fileName);
	    int param = 0;
	    if (this.sqlparams != null) {
	      for (param = 0; param < this.sqlparams.length; param++) {
	        this.baseFile = (this.baseFile + "_" + formatName(String.valueOf(this.sqlparams[param])));
	      }
	    }

	    if (this.funparams != null) {
	      for (param = 0; param < this.funparams.length; param++) {
	        this.baseFile = (this.baseFile + "_" + formatName(String.valueOf(this.funparams[param])));
	      }
	    }

	    this.baseFile = getFileName(this.baseFile);
	    if (this.debug) System.out.println("BASE FILE = " + this.baseFile);

	    export(this.fileName, this.sqlparams, this.funparams, exportOption, exportName, isBreakAllowed, isNewPage);
	  }

	  void refresh()
	    throws Exception
	  {
	    // Refetches with the parameters and sort keys currently held, so after resetParameters the
	    // request carries no parameter values.
	    loadRPTFile(this.fileName, this.securityLevel);
	  }

	  void resetParameters() throws Exception {
	    this.sqlparams = null;
	    this.funparams = null;
	  }

	  void resetSortKeys() throws Exception {
	    this.sortKeys.reset();
	  }

	  /**
	   * Drops every character isInvalid rejects and keeps the rest in order; "q:1 / 2" becomes
	   * "q12".
	   */
	  private String formatName(String fileName)
	  {
	    String newName = "";
	    for (int i = 0; i < fileName.length(); i++) {
	      char c = fileName.charAt(i);
	      if (!isInvalid(c))
	        newName = newName + c;
	    }
	    return newName;
	  }

	  private boolean isInvalid(char c) {
	    char[] invalidChars = { ' ', '\\', '/', ':', '*', '?', '"', '<', '>', '|', '\'' };

	    for (int i = 0; i < invalidChars.length; i++) {
	      if (c == invalidChars[i])
	        return true;
	    }
	    return false;
	  }

	  boolean sortingEnabled() {
	    return this.sortingEnabled; }

	  boolean showMultiDrillDownSelectionOption() {
	    return this.showMultiDrillDownSelectionOption; }

	  String getNextLevelReport() {
	    return this.nextLevelReport; }

	  void setParent(Frame parent)
	  {
	    this.parent = parent;
	  }

	  /**
	   * Owner for dialogs: the frame set here, or ServerMessage's frame when none is set.
	   */
	  Frame getParent()
	  {
	    return this.parent != null ? this.parent : ServerMessage.getFrame();
	  }
	  /**
	   * Opens the view file by name and closes the reader even when parsing fails.
	   */
	  void loadViewFile(String fileName) throws Exception {
		    ReadDataFile df = new ReadDataFile();
		    try {
		      DataInputStream viewFile = df.getInputStream(fileName);
		      loadViewFile(fileName, viewFile);
		    } finally {
		      df.close();
		    }
		  }

	  /**
	   * The leading version number decides which fields follow: a stored base name, a security
	   * level from version 4, a report-file flag from version 1, total pages only before version
	   * 3, and a column list with sort flag from version 2.
	   */
	  void loadViewFile(String fileName, DataInputStream viewFile) throws Exception
	  {
	    this.refreshData = false;
	    int version = viewFile.readInt();
	    // Read to advance the stream, though baseFile is then recomputed from the view file's own
	    // name.
	    this.baseFile = IOUtil.readString(viewFile);

	    if ((version >= 4) && (viewFile.readBoolean())) {
	      this.securityLevel = IOUtil.readString(viewFile);
	    }
	    this.baseFile = getPrefixFileName(fileName);


	    boolean rpt = false;
	    if (version >= 1) {
	      rpt = viewFile.readBoolean();
	    }
	    // A view that names a report file reloads it from the server; otherwise the page layout
	    // and page files are read locally and sorting is turned off.
	    if (rpt) {
	      String rptName = IOUtil.readString(viewFile);
	      loadRPTFile(rptName, this.securityLevel);
	      this.fileName = rptName;
	    } else {
	      this.fileName = (this.baseFile + ".rpt");
	      this.sortingEnabled = false;
	      this.fileName = null;

	      this.width = viewFile.readInt();
	      this.height = viewFile.readInt();
	      if (version < 3)
	        this.totalPages = viewFile.readInt();
	      if (this.debug) System.out.println("ReportInfo CP 1 : " + this.totalPages);
	      this.totalSections = viewFile.readInt();
	      if (version >= 2) {
	        this.columnList = readStrings(viewFile, viewFile.readInt());
	        this.sortKeys = new SortKeys(viewFile.readBoolean());
	      } else {
	        this.sortKeys = new SortKeys(false);
	      }

	      // totalSections was just read, so the page arrays can be sized now.
	      this.report = new Vector[10][this.totalSections];
	      this.dataMap = new Vector[10][this.totalSections];
	      this.baseFile += "_";
	      // Loads FIRST.page if present, else block file 0.
	      loadFirstSinglePage();
	    }
	  }

	  /**
	   * Maps a 1-based page to its ten-page block and loads that block; page 23 gives (23 - 1) /
	   * 10 = block 2. The page number is returned unchanged in every case.
	   */
	  int loadPageFile(int pageNumber)
	    throws Exception
	  {
	    if (this.debug) System.out.println("LOAD PAGE FILE - " + pageNumber);
	    int fileNo = (pageNumber - 1) / 10;
	    // When the total is known, blocks past the last are skipped: 25 pages means ceil(2.5) = 3
	    // blocks, so page 31, in block 3, loads nothing.
	    if ((getTotalPages() > 0) && (fileNo >= (int)Math.ceil(this.totalPages / 10.0))) {
	      return pageNumber;
	    }
	    ReadDataFile df = new ReadDataFile();
	    try {
	      loadPageFile(df.getInputStream(this.baseFile + fileNo + ".page"));
	      this.curFile = fileNo;
	    } catch (Exception ex) {
	      // A missing or unreadable block fills all slots with an error message; curFile is not
	      // updated, so the next request for that block tries the file again.
	      ex.printStackTrace();
	      loadErrorPages("This page is currently unavailable yet!");
	    }
	    try {
	      df.close();
	    } catch (Exception ignored) {
	    }
	    return pageNumber;
	  }

	  /**
	   * Reads a full ten-page block and marks the first file as available.
	   */
	  void loadPageFile(DataInputStream pageFile) throws Exception {
	    loadPageFile(pageFile, 10);
	    if (this.debug) System.out.println("FIRST PAGE IS AVAIL!");
	    this.isFirstFileAvail = true;
	  }

	  /**
	   * Reads a single page into slot 0 and records block 0 as current.
	   */
	  void loadFirstPageFile(DataInputStream pageFile) throws Exception
	  {
	    loadPageFile(pageFile, 1);
	    this.curFile = 0;
	  }

	  /**
	   * Each page holds one record per section: page number, an int that is skipped, the drawing
	   * list, then an image-map list from version 1 and a last-page flag from version 2. Parsing
	   * stops early after the final section of the page flagged last; slots after it keep whatever
	   * they held before.
	   */
	  private void loadPageFile(DataInputStream pageFile, int numPages) throws Exception {
	    int version = pageFile.readInt();
	    for (int page = 0; page < numPages; page++) {
	      for (int section = 0; 
	    		  section < this.totalSections; section++) {
	        int pageNo = pageFile.readInt();
	        pageFile.readInt();
	        if (pageNo > this.curMaxPage) {
	          this.curMaxPage = pageNo;
	        }

	        this.report[page][section] = getDrawingMethod(pageFile);
	        if (version >= 1) {
	          this.dataMap[page][section] = getDataMap(pageFile);
	        }
	        if (version < 2)
	          continue;
	        boolean isLast = pageFile.readBoolean();
	        // Only the last section's flag ends the report, so every section of the final page is
	        // still read.
	        if ((!isLast) || (section != this.totalSections - 1))
	          continue;
	        this.totalPages = pageNo;
	        if (this.debug) System.out.println("ReportInfo CP 2 : " + this.totalPages);

	        return;
	      }
	    }
	  }

	  /**
	   * Reads the total page count from LAST.page, skipping its leading version int; returns false
	   * when that file does not exist yet.
	   */
	  boolean loadLastPage()
	    throws Exception
	  {
	    FileInfo f = new FileInfo(this.baseFile + "LAST.page");
	    if (!f.exists()) {
	      return false;
	    }
	    ReadDataFile df = new ReadDataFile();
	    try {
	      DataInputStream pageFile = df.getInputStream(this.baseFile + "LAST.page");

	      pageFile.readInt();

	      this.totalPages = pageFile.readInt();
	      if (this.debug) System.out.println("ReportInfo CP 3 : " + this.totalPages);
	    } finally {
	      df.close();
	    }
	    return true;
	  }

	  /**
	   * Once true, the flag is kept; until then block file 0 is loaded if it exists, which sets
	   * the flag. Any failure is ignored and leaves the answer false.
	   */
	  boolean isFirstFileAvail() {
	    if (this.isFirstFileAvail) {
	      return true;
	    }
	    try {
	      FileInfo f = new FileInfo(this.baseFile + "0.page");
	      if (!f.exists()) {
	        return false;
	      }

	      ReadDataFile df = new ReadDataFile();
	      try {
	        loadPageFile(df.getInputStream(this.baseFile + "0.page"));
	      } finally {
	        df.close();
	      }
	    } catch (Exception ignored) {
	    }
	    return this.isFirstFileAvail;
	  }

	  /**
	   * Prefers a one-page FIRST.page; on any failure it falls back to loadPageFile(0), where
	   * Java's truncating division makes (0 - 1) / 10 equal 0, so block 0 is read.
	   */
	  void loadFirstSinglePage()
	    throws Exception
	  {
	    ReadDataFile df = null;
	    try
	    {
	      df = new ReadDataFile();
	      loadFirstPageFile(df.getInputStream(this.baseFile + "FIRST.page"));
	      if (this.debug) System.out.println("USE FIRST PAGE");
	    } catch (Exception e) {
	      loadPageFile(0);
	    } finally {
	      if (df != null) {
	        try {
	          df.close();
	        } catch (Exception ignored) {
	        }
	      }
	    }
	  }

	  /**
	   * Total page count when known, otherwise the highest page seen so far.
	   */
	  int getAllAvailPages() {
	    int p = getTotalPages();
	    if (p > 0) {
	      return p;
	    }
	    return this.curMaxPage;
	  }

	  /**
	   * A positive cached total is returned at once; otherwise LAST.page is consulted with
	   * failures ignored, so -1 can come back while no total is known.
	   */
	  int getTotalPages()
	  {
	    if (this.totalPages > 0) {
	      return this.totalPages;
	    }
	    try {
	      loadLastPage();
	    } catch (Exception ignored) {
	    }
	    return this.totalPages;
	  }

	  boolean isTotalPagesReady() {
	    return getTotalPages() > 0;
	  }

	  /**
	   * Page and section are 1-based: page 23, section 1 loads block 2 if needed and returns
	   * report[2][0]. If that block failed to load, the slot holds the error drawing.
	   */
	  public Vector getSelectedPage(int selectedPage, int selectedSection)
	    throws Exception
	  {
	    if ((selectedPage - 1) / 10 != this.curFile) {
	      selectedPage = loadPageFile(selectedPage);
	    }
	    return this.report[((selectedPage - 1) % 10)][(selectedSection - 1)];
	  }

	  /**
	   * True for any page in the cached block, or when that page's block file exists.
	   */
	  public boolean isPageAvailable(int selectedPage, int selectedSection)
	  {
	    try
	    {
	      if ((selectedPage - 1) / 10 == this.curFile) {
	        return true;
	      }
	      int fileNo = (selectedPage - 1) / 10;
	      FileInfo f = new FileInfo(this.baseFile + fileNo + ".page");
	      return f.exists();
	    } catch (Exception ignored) {
	    }
	    return false;
	  }

	  /**
	   * Same block lookup as getSelectedPage, returning the image-map nodes for the page and
	   * section.
	   */
	  Vector getSelectedDataMap(int selectedPage, int selectedSection) throws Exception
	  {
	    if ((selectedPage - 1) / 10 != this.curFile) {
	      selectedPage = loadPageFile(selectedPage);
	    }
	    return this.dataMap[((selectedPage - 1) % 10)][(selectedSection - 1)];
	  }

	  /**
	   * Sort keys are sent with the next server request, so the new order applies once the report
	   * is refetched.
	   */
	  void setOrder(String orderby, boolean isDescending) {
	    this.sortKeys.addKey(orderby, isDescending);
	  }

	  /**
	   * Fills all ten slots of every section with the message and empty image maps, so lookups in
	   * the current block still return something drawable.
	   */
	  void loadErrorPages(String errMsg)
	    throws Exception
	  {
	    for (int page = 0; page < 10; page++)
	      for (int section = 0; section < this.totalSections; section++) {
	        this.report[page][section] = reportError(errMsg);
	        this.dataMap[page][section] = new Vector();
	      }
	  }

	  /**
	   * Builds a two-operation list in the layout getDrawingMethod produces: opcode 16 with the
	   * name TimesRoman and two ints, then opcode 9 with the text and a position of 50 units
	   * scaled by width and height like readX and readY.
	   */
	  Vector reportError(String errMsg)
	  {
	    Vector error = new Vector();
	    error.addElement(new Integer(16));
	    error.addElement("TimesRoman");
	    error.addElement(new Integer(1));
	    error.addElement(new Integer(18));
	    error.addElement(new Integer(9));
	    error.addElement(errMsg);
	    error.addElement(new Float(50.0 / this.width));
	    error.addElement(new Float(50.0 / this.height));
	    return error;
	  }

	  /**
	   * Reads opcodes as shorts until a 0 terminator, appending each opcode and then its operands
	   * to one flat list. Positions go through readX and readY, so with width 600 a stored 300
	   * becomes 0.5. The terminator is appended like any opcode and removed before returning, so a
	   * stream starting with 0 yields an empty list.
	   */
	  Vector getDrawingMethod(DataInputStream pageFile)
	    throws Exception
	  {
	    short method = pageFile.readShort();
	    Vector drawingMethod = new Vector();
	    drawingMethod.addElement(new Integer(method));
	    while (method != 0) {
	      switch (method) {
	      // Two points, as four coordinates.
	      case 1:
	      case 3:
	      case 4:
	      case 7:
	      case 11:
	      case 13:
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        break;
	      // Two points followed by two shorts.
	      case 2:
	      case 10:
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readShort(pageFile));
	        drawingMethod.addElement(readShort(pageFile));
	        break;
	      // A counted list of x values, a counted list of y values, then one short; each count is
	      // stored just before its values.
	      case 5:
	      case 6:
	      case 12:
	        readArray(drawingMethod, pageFile, 1);
	        readArray(drawingMethod, pageFile, 2);
	        drawingMethod.addElement(readShort(pageFile));
	        break;
	      // Three points.
	      case 8:
	      case 14:
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        break;
	      // A string and one point.
	      case 9:
	        drawingMethod.addElement(IOUtil.readString(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        break;
	      // A single int operand.
	      case 15:
	        drawingMethod.addElement(readInt(pageFile));
	        break;
	      // A string and two shorts; reportError builds this shape.
	      case 16:
	        drawingMethod.addElement(IOUtil.readString(pageFile));
	        drawingMethod.addElement(readShort(pageFile));
	        drawingMethod.addElement(readShort(pageFile));
	        break;
	      case 17:
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        break;
	      // Two points and a boolean.
	      case 18:
	      case 19:
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readBoolean(pageFile));
	        break;
	      // Two strings, two shorts, an int, a float and one point.
	      case 20:
	        drawingMethod.addElement(IOUtil.readString(pageFile));
	        drawingMethod.addElement(IOUtil.readString(pageFile));
	        drawingMethod.addElement(readShort(pageFile));
	        drawingMethod.addElement(readShort(pageFile));
	        drawingMethod.addElement(readInt(pageFile));
	        drawingMethod.addElement(readFloat(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        break;
	      // A string, a short and two points.
	      case 21:
	        drawingMethod.addElement(IOUtil.readString(pageFile));
	        drawingMethod.addElement(readShort(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        break;
	      case 22:
	        drawingMethod.addElement(readFloat(pageFile));
	        break;
	      // No operands.
	      case 23:
	        break;
	      // Image bytes prefixed by their length, then a short and two points.
	      case 24:
	        byte[] image = readBytes(pageFile, pageFile.readInt());
	        drawingMethod.addElement(image);
	        drawingMethod.addElement(readShort(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        drawingMethod.addElement(readX(pageFile));
	        drawingMethod.addElement(readY(pageFile));
	        break;
	      // An unknown opcode is logged and read with no operands, so the next short is taken as
	      // the following opcode.
	      default:
	        System.out.println("ReportInfo:  unknown drawing method: " + method);
	      }

	      method = pageFile.readShort();
	      drawingMethod.addElement(new Integer(method));
	    }
	    drawingMethod.removeElementAt(drawingMethod.size() - 1);
	    return drawingMethod;
	  }

	  /**
	   * An int count followed by that many image-map nodes.
	   */
	  Vector getDataMap(DataInputStream pageFile) throws Exception {
	    Vector dataMap = new Vector(10);
	    int holder = pageFile.readInt();
	    for (int j = 0; j < holder; j++) {
	      dataMap.addElement(ImageMapNode.read(pageFile));
	    }
	    return dataMap;
	  }

	  private void readArray(Vector drawingMethod, DataInputStream pageFile, int type) throws Exception
	  {
	    // The count is stored before the values so readers of the list know how many coordinates
	    // follow.
	    short num = pageFile.readShort();
	    drawingMethod.addElement(new Integer(num));

	    if (type == 1) {
	      for (int i = 0; i < num; i++)
	        drawingMethod.addElement(readX(pageFile));
	    }
	    else
	      for (int i = 0; i < num; i++)
	        drawingMethod.addElement(readY(pageFile));
	  }

	  private Integer readShort(DataInputStream pageFile)
	    throws Exception
	  {
	    return new Integer(pageFile.readShort());
	  }

	  private Float readX(DataInputStream pageFile)
	    throws Exception
	  {
	    // Divides the raw short by width, giving a fraction of the page width; readY does the same
	    // with height.
	    return new Float((float) pageFile.readShort() / this.width);
	  }

	  private Float readY(DataInputStream pageFile) throws Exception {
	    return new Float((float) pageFile.readShort() / this.height);
	  }

	  private Integer readInt(DataInputStream pageFile)
	    throws Exception
	  {
	    return new Integer(pageFile.readInt());
	  }

	  private Float readFloat(DataInputStream pageFile)
	    throws Exception
	  {
	    return new Float(pageFile.readFloat());
	  }

	  private Boolean readBoolean(DataInputStream pageFile) throws Exception {
	    return new Boolean(pageFile.readBoolean());
	  }

	  /**
	   * Rejects negative counts before any allocation.
	   */
	  private static void checkLength(int count) throws IOException {
	    if (count < 0) {
	      throw new IOException("Invalid length: " + count);
	    }
	  }

	  /**
	   * Reads in chunks of at most 8192 bytes, so a large declared count does not allocate its
	   * full size up front; 20000 bytes take at least three reads (8192, 8192, 3616). Throws
	   * EOFException if the stream ends first.
	   */
	  private static byte[] readBytes(DataInputStream in, int count) throws IOException {
	    checkLength(count);
	    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(count, 8192));
	    byte[] chunk = new byte[8192];
	    int remaining = count;
	    while (remaining > 0) {
	      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
	      if (n < 0) {
	        throw new EOFException();
	      }
	      out.write(chunk, 0, n);
	      remaining -= n;
	    }
	    return out.toByteArray();
	  }

	  private static String[] readStrings(DataInputStream in, int count) throws Exception {
	    checkLength(count);
	    // Initial capacity is capped at 64, so a large count grows the list only as strings
	    // actually arrive.
	    Vector values = new Vector(Math.min(count, 64));
	    for (int i = 0; i < count; i++) {
	      values.addElement(IOUtil.readString(in));
	    }
	    String[] result = new String[values.size()];
	    values.copyInto(result);
	    return result;
	  }

	  private static Object[] readValues(DataInputStream in, int count) throws Exception {
	    checkLength(count);
	    Vector values = new Vector(Math.min(count, 64));
	    for (int i = 0; i < count; i++) {
	      // Each value arrives as a string and is decoded by DataType.read.
	      values.addElement(DataType.read(IOUtil.readString(in)));
	    }
	    Object[] result = new Object[values.size()];
	    values.copyInto(result);
	    return result;
	  }

	  /**
	   * Asks the server, with format GETFILENAME (4), which file name to use for the current
	   * baseFile; the reply is an error code, then the name. A flag tells the server whether sort
	   * keys are set. A non-zero code becomes an IOException holding the server's message, any
	   * Error is converted to an Exception, and the connection is closed on every failure path.
	   */
	  private String getFileName(String reportName) throws Exception
	  {
	    String newFileName = null;
	    new ServerMessage();

	    IConnection conn = ServerMessage.createConnection();
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream(50);
	    DataOutputStream dataToServer = new DataOutputStream(buffer);
	    dataToServer.writeShort(20880);
	    // Sent in the report-name position, followed by a false flag meaning no security level.
	    IOUtil.writeString(dataToServer, "REPORTFILE");
	    dataToServer.writeBoolean(false);

	    IOUtil.writeString(dataToServer, this.baseFile);
	    dataToServer.writeInt(4);

	    dataToServer.writeBoolean((this.sortKeys != null) && (!this.sortKeys.isEmpty()));
	    try {
	      byte[] tmp2 = buffer.toByteArray();
	      conn.setContentLength(tmp2.length);
	      conn.getOutputStream().write(tmp2);
	      conn.getOutputStream().flush();
	    } catch (Exception e) {
	      if (conn != null) {
	        conn.close();
	      }
	      throw e;
	    }
	    try
	    {
	      DataInputStream dataFromServer = new DataInputStream(conn.getInputStream());
	      int errorcode = dataFromServer.readInt();

	      if (errorcode != 0) {
	        throw new IOException(IOUtil.getErrorString(errorcode) + 
	          IOUtil.readString(dataFromServer));
	      }
	      newFileName = IOUtil.readString(dataFromServer);
	      dataFromServer.close();
	      conn.close();
	    } catch (Exception e) {
	      try {
	        conn.close();
	      }
	      catch (Exception ignored)
	      {
	      }
	      throw e;
	    } catch (Error ex) {
	      try {
	        conn.close();
	      } catch (Exception ignored) {
	      }
	      throw new Exception(ex.getMessage());
	    }
	    return newFileName;
	  }

	  /**
	   * Plain request without export options.
	   */
	  private void writeToServer(IConnection conn, String fileName, Object[] sqlparams, Object[] funparams, int format, String securityLevel)
	    throws Exception
	  {
	    writeToServer(conn, fileName, sqlparams, funparams, format, -1, null, false, false, securityLevel);
	  }

	  /**
	   * Serialises a report request into a buffer and sends it with its exact content length.
	   * Field order: the same leading short as other requests, report name, optional security
	   * level, baseFile, format, SQL parameters, function parameters, sort keys, export fields
	   * only for EXPORTFILE, then bufferTime.
	   */
	  private void writeToServer(IConnection conn, String fileName, Object[] sqlparams, Object[] funparams, int format, int exportOption, String exportName, boolean isBreakAllowed, boolean isNewPage, String securityLevel)
	    throws Exception
	  {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream(50);
	    DataOutputStream dataToServer = new DataOutputStream(buffer);
	    dataToServer.writeShort(20880);
	    IOUtil.writeString(dataToServer, fileName);

	    if (securityLevel != null) {
	      dataToServer.writeBoolean(true);
	      IOUtil.writeString(dataToServer, securityLevel);
	    } else {
	      dataToServer.writeBoolean(false);
	    }
	    IOUtil.writeString(dataToServer, this.baseFile);
	    dataToServer.writeInt(format);

	    if (sqlparams != null) {
	      dataToServer.writeBoolean(true);
	      dataToServer.writeInt(sqlparams.length);
	      for (int i = 0; i < sqlparams.length; i++) {
	        // Each SQL parameter has a presence flag, then a flag for a Vector, which is sent as a
	        // count plus each element encoded by DataType.write.
	        dataToServer.writeBoolean(sqlparams[i] != null);
	        if (sqlparams[i] != null) {
	          dataToServer.writeBoolean(sqlparams[i] instanceof Vector);
	          if ((sqlparams[i] instanceof Vector)) {
	            Vector v = (Vector)sqlparams[i];
	            dataToServer.writeInt(v.size());
	            for (int j = 0; j < v.size(); j++)
	              IOUtil.writeString(dataToServer, DataType.write(v.elementAt(j)));
	          }
	          else
	          {
	            IOUtil.writeString(dataToServer, DataType.write(sqlparams[i]));
	          }
	        }
	      }
	    }
	    else
	    {
	      dataToServer.writeBoolean(false);
	    }
	    if (funparams != null) {
	      dataToServer.writeBoolean(true);
	      dataToServer.writeInt(funparams.length);
	      for (int i = 0; i < funparams.length; i++)
	        IOUtil.writeString(dataToServer, DataType.write(funparams[i]));
	    }
	    else
	    {
	      dataToServer.writeBoolean(false);
	    }
	    // Without sort keys a 0 int is written in their place.
	    if (this.sortKeys != null)
	      this.sortKeys.write(dataToServer);
	    else {
	      dataToServer.writeInt(0);
	    }

	    // 2 is EXPORTFILE.
	    if (format == 2) {
	      dataToServer.writeInt(exportOption);
	      IOUtil.writeString(dataToServer, exportName);
	      dataToServer.writeBoolean(isBreakAllowed);
	      dataToServer.writeBoolean(isNewPage);
	    }

	    dataToServer.writeLong(this.bufferTime);
	    try
	    {
	      byte[] tmp2 = buffer.toByteArray();
	      conn.setContentLength(tmp2.length);
	      conn.getOutputStream().write(tmp2);
	      conn.getOutputStream().flush();
	    } catch (Exception e) {
	      // On a send failure the connection is closed and the error rethrown; on success it stays
	      // open for the caller to read the reply.
	      if (conn != null)
	        conn.close();
	      throw e;
	    }
	  }

	  /**
	   * Sends an EXPORTFILE request and reads only the error code; a non-zero code throws an
	   * IOException with the server's message.
	   */
	  private void export(String fileName, Object[] sqlparams, Object[] funparams, int exportOption, String exportName, boolean isBreakAllowed, boolean isNewPage)
	    throws Exception
	  {
	    new ServerMessage();

	    IConnection conn = ServerMessage.createConnection();
	    writeToServer(conn, fileName, sqlparams, funparams, 2, exportOption, exportName, isBreakAllowed, isNewPage, this.securityLevel);
	    try
	    {
	      DataInputStream dataFromServer = new DataInputStream(conn.getInputStream());
	      int errorcode = dataFromServer.readInt();
	      if (errorcode != 0)
	        throw new IOException(IOUtil.getErrorString(errorcode) + 
	          IOUtil.readString(dataFromServer));
	      dataFromServer.close();
	      conn.close();
	    } catch (Exception e) {
	      try {
	        conn.close();
	      }
	      catch (Exception ignored)
	      {
	      }
	      throw e;
	    } catch (Error ex) {
	      try {
	        conn.close();
	      } catch (Exception ignored) {
	      }
	      throw new Exception(ex.getMessage());
	    }
	  }

	  /**
	   * Sends a GETFIRSTPAGE (3) request and returns the first page's bytes as a stream. If the
	   * server instead asks for parameters, the user is prompted, the answers are folded into
	   * baseFile, and the request is repeated with them until page bytes arrive.
	   */
	  private DataInputStream getFirstPage(String fileName, Object[] sqlparams, Object[] funparams, String securityLevel)
	    throws Exception
	  {
	    new ServerMessage();

	    IConnection conn = ServerMessage.createConnection();
	    writeToServer(conn, fileName, sqlparams, funparams, 3, securityLevel);
	    byte[] image = null;
	    Object[] param = null;
	    Object[] funparam = null;
	    int j;
	    try
	    {
	      DataInputStream dataFromServer = new DataInputStream(conn.getInputStream());
	      int errorcode = dataFromServer.readInt();

	      if (errorcode != 0) {
	        throw new IOException(IOUtil.getErrorString(errorcode) + 
	          IOUtil.readString(dataFromServer));
	      }
	      // 1 means the server needs parameter values before it can build the report
	      if (dataFromServer.readInt() == 1) {
	        int sqlcount = dataFromServer.readInt();
	        int funcount = dataFromServer.readInt();
	        // Descriptions of the parameters to prompt for; sqlcount and funcount say how the
	        // answers split.
	        int paraCount = dataFromServer.readInt();
	        String[] parmName = new String[paraCount];
	        Object[] defaultValue = new Object[paraCount];
	        boolean[] isUnlimitedChoice = new boolean[paraCount];
	        boolean[] isUpdateable = new boolean[paraCount];
	        String[] description = new String[paraCount];
	        boolean[] acceptNull = new boolean[paraCount];
	        int[] parmType = new int[paraCount];
	        Object[][] promptList = new Object[paraCount][];
	        for (int i = 0; i < paraCount; i++) {
	          parmName[i] = IOUtil.readString(dataFromServer);
	          defaultValue[i] = DataType.read(IOUtil.readString(dataFromServer));
	          isUnlimitedChoice[i] = dataFromServer.readBoolean();
	          isUpdateable[i] = dataFromServer.readBoolean();
	          acceptNull[i] = dataFromServer.readBoolean();
	          description[i] = IOUtil.readStr(dataFromServer);
	          parmType[i] = dataFromServer.readInt();
	          // Each parameter's choice list is a count followed by encoded values.
	          promptList[i] = readValues(dataFromServer, dataFromServer.readInt());
	        }

	        Object[] input = promptParamDialog(parmName, promptList, isUnlimitedChoice, isUpdateable, parmType, defaultValue, acceptNull, description);

	        // The first sqlcount answers become SQL parameters and the rest function parameters:
	        // with sqlcount 2 and funcount 1, answers a, b, c give param [a, b] and funparam [c].
	        param = new Object[sqlcount];
	        funparam = new Object[funcount];
	        int index = 0;
	        for (j = 0; j < input.length; j++)
	        {
	          if (j < sqlcount)
	            param[j] = input[j];
	          else {
	            funparam[(index++)] = input[j];
	          }
	        }
	      }
	      else {
	        // Page layout: the size used to scale coordinates, the section count, columns and
	        // drill-down settings.
	        this.width = dataFromServer.readInt();
	        this.height = dataFromServer.readInt();
	        this.totalSections = dataFromServer.readInt();
	        this.columnList = readStrings(dataFromServer, dataFromServer.readInt());

	        this.showMultiDrillDownSelectionOption = dataFromServer.readBoolean();
	        if (this.showMultiDrillDownSelectionOption) {
	          this.nextLevelReport = IOUtil.readString(dataFromServer);
	        }
	        // The server's sorting flag is used only when no sort keys exist yet, so keys chosen
	        // earlier survive a refresh.
	        boolean flag = dataFromServer.readBoolean();
	        if (this.sortKeys == null) {
	          this.sortKeys = new SortKeys(flag);
	        }
	        int count = dataFromServer.readInt();
	        // The first page's bytes, later parsed by loadFirstPageFile.
	        image = readBytes(dataFromServer, count);
	      }
	      dataFromServer.close();
	      conn.close();
	    } catch (Exception e) {
	      try {
	        conn.close();
	      }
	      catch (Exception ignored)
	      {
	      }
	      throw e;
	    } catch (Error ex) {
	      try {
	        conn.close();
	      } catch (Exception ignored) {
	      }
	      throw new Exception(ex.getMessage());
	    }
	    // Reached only when parameters were collected; the connection is already closed, so the
	    // repeated request opens a new one.
	    if ((image == null) && ((param != null) || (funparam != null))) {
	      for (j = 0; j < param.length; j++) {
	        this.baseFile = (this.baseFile + "_" + formatName(String.valueOf(param[j])));
	      }
	      for (j = 0; j < funparam.length; j++) {
	        this.baseFile = (this.baseFile + "_" + formatName(String.valueOf(funparam[j])));
	      }

	      this.baseFile = getFileName(this.baseFile);
	      // Empty arrays become null, so the repeated request sends absent-parameter flags rather
	      // than zero-length lists.
	      if (param.length == 0) param = null;
	      if (funparam.length == 0) funparam = null;

	      this.sqlparams = param;
	      this.funparams = funparam;

	      if (this.debug) System.out.println("BASEFILE = " + this.baseFile);

	      return getFirstPage(fileName, param, funparam, securityLevel);
	    }
	    return new DataInputStream(new ByteArrayInputStream(image));
	  }

	  /**
	   * Strips the extension only when the last dot comes after the last slash or backslash and is
	   * not the first character: "reports/sales.rpt" gives "reports/sales", while "dir.old/report"
	   * and ".rpt" come back unchanged.
	   */
	  protected static String getPrefixFileName(String fileName) {
	    // Backslashes count as separators; replacing them keeps the string's length, so index i is
	    // valid in the original name.
	    int i = fileName.replace('\\', '/').lastIndexOf('/');
	    int k = 0;

	    k = fileName.lastIndexOf(".");
	    if ((k > 0) && (k > i)) {
	      return fileName.substring(0, k);
	    }
	    return fileName;
	  }

	  String getRunTimeValue(String key) {
	    return this.valueTable.getRunTimeValue(key);
	  }

	  Object[] promptParamDialog(String[] parmName, Object[][] promptList, boolean[] isUnlimitedChoice, boolean[] isUpdateable, int[] dataType, Object[] defaultValue, boolean[] acceptNull, String[] description)
	  {
	    // The dialog's owner comes from getParent, falling back to ServerMessage's frame.
	    EnterParamDialog epmD = new EnterParamDialog(getParent(), parmName, promptList, isUnlimitedChoice, isUpdateable, dataType, defaultValue, acceptNull, description);

	    epmD.setVisible(true);
	    return epmD.getValues();
	  }

	  /**
	   * Drops the cached block and sets curFile to -1 so the next lookup rereads from page files,
	   * and remembers the page and section being viewed.
	   */
	  void backupInfo(int page, int section) {
	    this.report = new Vector[10][this.totalSections];
	    this.dataMap = new Vector[10][this.totalSections];
	    this.curFile = -1;
	    this.lastPage = page;
	    this.lastSection = section;
	  }

	  /**
	   * Page passed to the latest backupInfo call, or 1 if none.
	   */
	  int getLastBrowsePage()
	  {
	    return this.lastPage;
	  }

	  int getLastBrowseSection()
	  {
	    return this.lastSection;
	  }
}
