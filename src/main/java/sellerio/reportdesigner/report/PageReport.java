/*
 * Turns a report into a view header plus numbered page files that share one file-name prefix.
 * exportView writes the header on the calling thread, while a PagesThread draws the report through
 * a PageBufferGraphics to produce the pages in the background. The asynchronous export returns as
 * soon as that thread starts. exportPages(ReportUI, String) instead holds LOCK, starts the thread,
 * waits until the thread's finally block notifies, and then returns firstPage. The static delete
 * helpers clear earlier page files before a new run, and createAppletPage posts a separate request
 * to the server over an IConnection.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.util.internal.DeleteFile;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.ReportElements.ReportDocument;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.ReportTreeTable;
import sellerio.reportdesigner.util.IExportConstants;
import sellerio.reportdesigner.util.IReportTypeConstants;

public class PageReport {
  /**
   * Written first in every view header, so a reader can tell which layout follows.
   */
  static final int VIEW_VERSION = 4;
  static final int PAGE_VERSION = 0;

  Report report;
  ReportUI reportUI;
  /**
   * Prefix written into the view header and used to name the page files, such as <prefix>_1.page,
   * and the error log <prefix>_ERROR.log.
   */
  String baseFile;
  /**
   * Counted by ReportUI before the header is written, because the full header records it.
   */
  int totalSections;

  // stuff for running in thread
  Object LOCK = null;
  /**
   * Raised only by exportPages(ReportUI, String), together with creating LOCK; on the asynchronous
   * export path both keep their defaults.
   */
  boolean returnFirstPage = false;
  /**
   * Handed back to the waiting caller once the page thread has notified on LOCK.
   */
  byte[] firstPage;

  ////////////////////////////////
  public PageReport(Report report) {
    this.report = report;
  }

  ////////////////////////////////
  public boolean export(OutputStream outs, String fileName, String packName) throws Exception {
    // Passes null in the pack-name position, so the full page export runs, and this method's
    // packName argument is passed on as the password.
    return export(outs, fileName, null, packName);
  }

  /** Exports only the view, without generating the pages. */
  public static void exportViewOnly(OutputStream outs, String fileName, String packName, String pw) throws Exception {
    // No Report is attached, which works because the view-only branch of export touches only
    // baseFile and the stream, never report or reportUI.
    PageReport pageReport = new PageReport(null);
    pageReport.export(outs, fileName, packName, pw);
  }

  // packName is not null then it's viewOnly
  //////////////////////////////////////
  private boolean export(OutputStream outs, String fileName, String packName, String pw) throws Exception {
    // Page files are named from this name's prefix, so a null name cannot be exported.
    if (fileName == null) {
      throw new Exception("In order to export to multiple pages, you have to specify the file name");
    }

    String fullName = Report.getFullName(fileName, IExportConstants.VIEW);
    baseFile = Report.getPrefixFileName(fileName);

    // A view-only export writes just a header that points at the pack and generates no pages, so
    // no ReportUI is built.
    if (packName != null) { // viewOnly
      delete(fullName); // clean up first
      exportView(outs, packName, pw);
    }
    else {
      // Sections are counted before the header is written because exportView(outs, pw) records
      // totalSections; reversing these steps would write zero.
      reportUI = new ReportUI(report, IOUtil.getOffScreenGraphics(), report.isPreCalculationRequired());
      reportUI.preCalcTotalSections();
      totalSections = reportUI.getTotalSections();

      // Old pages under the same prefix are removed first, so higher-numbered pages from an
      // earlier, longer run cannot survive.
      delete(fullName); // clean up first
      exportView(outs, pw);

      // The thread runs unattended: export returns true right after starting it, and failures
      // inside it reach only the ERROR log file.
      PagesThread thr = new PagesThread(this, this);
      try {
        thr.start();
      }
      catch (Exception ex) {
        throw ex;
      }
    }
    return true;

  }

  // pages are generated in another thread
  //////////////////////////////////////////////
  public byte[] exportPages(ReportUI rUI, String pw) throws Exception {
    // Here the second argument serves as the page file prefix: its old pages are cleared, then it
    // is stored in baseFile for PageBufferGraphics and the error log.
    deleteAllPages(pw); // clean up first

    this.reportUI = rUI;
    this.baseFile = pw;
    returnFirstPage = true;

    // The lock is set and held before the thread starts, so the thread's notification can't come
    // before the wait.
    LOCK = new Object();
    synchronized (LOCK) {
      PagesThread thr = new PagesThread(this, this);
      try {
        thr.start();
      }
      catch (Exception ex) {
        throw ex;
      }

      // wait until the page thread sends notification
      try {
        // Waits once; the thread's finally block notifies whether page generation succeeded or
        // failed, so an exception in the thread still releases this caller.
        LOCK.wait();
      }
      catch (Exception ek) {
      }
    }

    // firstPage is returned as it stands after that notification; this method itself never assigns
    // it.
    return firstPage;
  }

  /*****************************************/
  /* write the view header to the stream   */
  /*****************************************/
  ///////////////////////////////////////////////////////
  void exportView(OutputStream outs, String packName, String pw) throws Exception {
    DataOutputStream dOut = new DataOutputStream(outs);

    // Same leading fields as the full header, then true marks a pack reference in place of page
    // dimensions and columns.
    dOut.writeInt(VIEW_VERSION);
    IOUtil.writeString(dOut, baseFile);
    if (pw != null) {
      dOut.writeBoolean(true);
      IOUtil.writeString(dOut, pw);
    }
    else {
      dOut.writeBoolean(false);
    }

    dOut.writeBoolean(true);
    IOUtil.writeString(dOut, packName);
    // Closing the DataOutputStream also closes the caller's stream, so nothing can be appended to
    // it afterwards.
    dOut.close();
  }

  /*
         VIEW_VERSION
         base pages' file name
         has password
         if has password, password
         if packName
         no
         pwidth
         pheight
         totalsections
         number of columns
         column names
         isPortrait

  */
  ///////////////////////////////////////////////
  void exportView(OutputStream outs, String pw) throws Exception {
    DataOutputStream dOut = new DataOutputStream(outs);

    dOut.writeInt(VIEW_VERSION);
    IOUtil.writeString(dOut, baseFile);
    if (pw != null) {
      dOut.writeBoolean(true);
      IOUtil.writeString(dOut, pw);
    }
    else {
      dOut.writeBoolean(false);
    }

    // false tells the reader that page width, height, section count and column names follow rather
    // than a pack name.
    dOut.writeBoolean(false);

    dOut.writeInt(report.getPWidth());
    dOut.writeInt(report.getPHeight());
    dOut.writeInt(totalSections);

    Vector tables = report.getReportTables();
    Vector columns = new Vector();
    for (int i = 0; i < tables.size(); i++) {
      ReportTable table = (ReportTable) tables.elementAt(i);
      for (int k = 0; k < table.getColumnCount(); k++) {
        if (table.getColumn(k).isVisible()) {
          ReportTable table1 = table;
          // Tree tables are followed down through their first subtable to a leaf table, whose
          // column k holds the cell data that gets inspected.
          while (table1 instanceof ReportTreeTable)
          {
            table1 = (ReportTable)((ReportTreeTable)table1).getSubTable().elementAt(0);
          }
          // A visible column is listed only if it has data and its first datum is neither a
          // ReportImage nor a ReportDocument, so an image column is left out; the header text
          // still comes from the outer table.
          if (table1.getColumn(k).getDataCount() > 0 && !(table1.getColumn(k).getData(0) instanceof ReportImage) && !(table1.getColumn(k).
              getData(0) instanceof ReportDocument)) {
            columns.addElement(table.getColumn(k).getText());
          }
        }
      }
    }

    dOut.writeInt(columns.size());
    for (int i = 0; i < columns.size(); i++) {
      IOUtil.writeString(dOut, (String) columns.elementAt(i));
    }
    // Only the columnar report type counts as portrait; every other type writes false.
    boolean isPortrait = report.getReportType() == IReportTypeConstants.COLUMNAR;
    dOut.writeBoolean(isPortrait);

    dOut.close();
  }

  //////////////////////////////////////////
  public static void delete(String fileName) {
    Report.getFullName(fileName, IExportConstants.VIEW);
    String prefixFileName = Report.getPrefixFileName(fileName);

    try {
      // Numbering starts at 1 and stops at the first missing number: with prefix rpt it deletes
      // rpt_1.page, rpt_2.page and so on up to a gap, then rpt_LAST.page.
      int i = 1;
      String file = getFileName(prefixFileName, i++, "page");
      while (new FileInfo(file).exists()) {
        new DeleteFile(file).delete();
        file = getFileName(prefixFileName, i++, "page");
      }

      file = getFileName(prefixFileName, "LAST", "page");
      if (new FileInfo(file).exists()) {
        new DeleteFile(file).delete();
      }
    }
    catch (Exception e) {
      // do nothing
    }
  }

  //////////////////////////////////////////
  public static void deleteAllPages(String fileName) {
    try {
      // Unlike delete, this takes the prefix itself, starts at 0 and also removes the FIRST page;
      // any exception while deleting ends the sweep silently.
      int i = 0;
      String file = getFileName(fileName, i++, "page");
      while (new FileInfo(file).exists()) {
        new DeleteFile(file).delete();
        file = getFileName(fileName, i++, "page");
      }

      file = getFileName(fileName, "FIRST", "page");
      if (new FileInfo(file).exists()) {
        new DeleteFile(file).delete();
      }

      file = getFileName(fileName, "LAST", "page");
      if (new FileInfo(file).exists()) {
        new DeleteFile(file).delete();
      }
    }
    catch (Exception e) {
      // do nothing
    }
  }

  //////////////////////////////////
  void exportPages() throws Exception {
    // closeFile runs only after drawReport returns; if drawing throws, closeFile is skipped and
    // the exception goes to PagesThread.run.
    PageBufferGraphics pageBufferGraphics = new PageBufferGraphics(reportUI, baseFile, this);
    reportUI.drawReport(pageBufferGraphics);
    pageBufferGraphics.closeFile();
  }

  ////////////////////////////////
  // removes the file extension
  protected static String getPrefixFileName(String fileName) {
    // Backslashes are normalised only to find the last separator, so a dot in a directory name is
    // not taken as an extension: a/b.c/report stays whole, a/report.view becomes a/report, and a
    // leading dot at index 0 is kept.
    int idxSep = fileName.replace('\\', '/').lastIndexOf('/');
    int idx = fileName.lastIndexOf(".");
    if (idx > 0 && idx > idxSep) {
      return fileName.substring(0, idx);
    }
    else {
      return fileName;
    }
  }

  //////////////////////////////////////////////////
  protected static String getFileName(String page, int i, int filetype) {
    // Builds <page>_<i> and lets Report.getFullName add the extension for the numeric file type.
    String file = page + "_" + i;
    return Report.getFullName(file, filetype);
  }

  //////////////////////////////////////////////////
  protected static String getFileName(String page, int i, String filetype) {
    // For example, getFileName("rpt", 3, "page") gives rpt_3.page.
    return page + "_" + i + "." + filetype;
  }

//////////////////////////////////////////////////
  protected static String getFileName(String page, String i, String filetype) {
    // String-index variant used for the FIRST, LAST and ERROR names, for example rpt_ERROR.log.
    return page + "_" + i + "." + filetype;
  }

  /**
   * This is to get the file name without the path ie:
   * C:\a\b\c\1.txt --> 1.txt
   * /aa/bb/1.txt --> 1.txt
   */
  //////////////////////////////////////////////////////
  protected String getRelativeFileName(String fileName) {
    // Only a separator after index 0 is stripped; a name with no separator, or with its only
    // separator at index 0, goes through QbUtil.convertToHTMLFileName instead.
    if (fileName == null) return fileName;

    // for unix use:
    fileName = fileName.replace('\\', '/');
    int idx = fileName.lastIndexOf("/");

    if (idx > 0) {
      return fileName.substring(idx + 1);
    }
    else {
      fileName = QbUtil.convertToHTMLFileName(fileName);
      return fileName;
    }
  }

  /////////////////////////
  static protected class PagesThread
      extends Thread {

    /**
     * Only the second constructor argument is kept; the thread works through its baseFile and LOCK
     * fields.
     */
    PageReport pageReport;

    /////////////////////////////////////////////////
    public PagesThread(PageReport master, PageReport pageReport) {
      this.pageReport = pageReport;
    }

    /////////////////////
    public void run() {
      try {
        pageReport.exportPages();
      }
      catch (Exception ex) {
        // Failures are not rethrown: the stack trace goes to <baseFile>_ERROR.log, and it is
        // printed to the console only if writing that file fails.
        String errFileName = getFileName(pageReport.baseFile, "ERROR", "log");
        String str = IOUtil.getStackTrace(ex);
        try { // output to file
          new WriteDataFile().output(str.getBytes(), errFileName);
        }
        catch (Exception ek) {
          System.out.println("PAGE EXPORT: CAN'T GENERATE ERROR LOG FILE.");
          ex.printStackTrace();
        }
      }
      finally {
        // send notification
        if (pageReport.LOCK == null) return;
        // LOCK is null on the asynchronous export path, where nobody waits, so the notification is
        // skipped there.
        synchronized (pageReport.LOCK) {
          try {
            pageReport.LOCK.notify();
          }
          catch (Exception ek) {
          }
        }
      }
    }
  }

  ////////////////////////////////////////////////////
  public static void createAppletPage(String appletLocation, boolean useTimeStamp)throws Exception {
    boolean isLocal = false;
    // http and https locations are remote; any other location counts as local if it starts with /
    // or contains :/, so C:/applets is local and applets/page is not.
    if(appletLocation.startsWith("http://") || appletLocation.startsWith("https://")){
      isLocal = false;
    }
    else{
      isLocal = appletLocation.startsWith("/") || appletLocation.indexOf(":/") >= 0;
    }

    ServerMessage msg = new ServerMessage();

    // extract from hostPath
    if (!isLocal) {
      // Remote and relative locations are reduced to a host path using the applet setting from
      // ServerMessage.
      appletLocation = IOUtil.extractHostPath(appletLocation, msg.getApplet());
    }
    ByteArrayOutputStream tmpStream = new ByteArrayOutputStream(50);
    DataOutputStream dOut = new DataOutputStream(tmpStream);
    // The request body is this short request code, the location string and the two flags, in that
    // order.
    dOut.writeShort(20088);
    IOUtil.writeString(dOut, appletLocation); // local/hostPath
    dOut.writeBoolean(isLocal);
    dOut.writeBoolean(useTimeStamp);

    IConnection conn = null;
    DataInputStream dIn = null;
    byte[] reply = null;

    try {
      try {
        // post the request to the server
        conn = ServerMessage.createConnection();

        // The whole body is buffered first so the content length can be set before any byte is
        // sent.
        reply = tmpStream.toByteArray();
        conn.setContentLength(reply.length);
        conn.getOutputStream().write(reply);
        conn.getOutputStream().flush();
      }
      catch (Exception ex) {
        // Any failure while connecting or sending closes the connection and surfaces as one
        // generic IOException.
        if (conn != null) {
          conn.close();
        }
        throw new IOException("Failed to connect to server !");
      }

      dIn = new DataInputStream(conn.getInputStream());
      // process error
      String errString = IOUtil2.getErrorString(dIn.readInt());
      String errmsg = IOUtil.readString(dIn, true);
      conn.close();

      if (errString != null) {
        throw new IOException(errString + "\n" + errmsg);
      }
    }
    catch (Exception ex) {
      // The connection is closed again on every failure path, ignoring errors from closing, and
      // the original exception is rethrown.
      try {
        conn.close();
      }
      catch (Exception eb) {
      }
      throw ex;
    }
  }

}
