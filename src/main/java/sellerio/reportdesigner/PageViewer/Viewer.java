package sellerio.reportdesigner.PageViewer;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.StringTokenizer;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.FontTable;
import sellerio.common.util.internal.QbUtil;

/**
 * Entry point for the report viewer, both as an applet and from the command line, plus static
 * factories that return the report component for embedding.
 */
public class Viewer extends CApplet {
  boolean initialized = false;

  public void init() {
    // Guard so a second init call does not add another canvas or reset the server settings.
    if( initialized )return;
    initialized = true;
    ServerMessage.useServer = getBoolean("EspressManagerUsed", true);

    String cp = getParameter("comm_protocol"); 
    // Only "http" changes the protocol. Any other value is ignored.
    if(cp!=null && cp.equalsIgnoreCase("http"))ServerMessage.useHttp();
        
    String espressMacroURL = getParameter("comm_url");
    if(espressMacroURL!=null)ServerMessage.setConnectURL(espressMacroURL);
                
    String addr = getParameter("server_address");
    // A bad address or port is printed and skipped, and init carries on.
    if(addr!=null)try{ServerMessage.setAddress(addr);}catch( Exception ex ){System.out.println(ex.toString());}
            
    String pn = getParameter("server_port_number");
    if(pn!=null)try{ServerMessage.setPortNumber(Integer.parseInt(pn));}catch( Exception ex ){System.out.println(ex.toString());}
        
    String serverHosts = getParameter("server_hosts");
    if( serverHosts!=null )ServerMessage.setHosts(QbUtil.readMultiValues(serverHosts));
    ServerMessage.setApplet(this);

    ReportCanvas reportCanvas = new ReportCanvas(createReportInfo());
    // Parameters are applied after the canvas is built, so the canvas's own values act as the
    // defaults.
    setParameters(reportCanvas);
    
    setBorderLayout();
    add("Center", reportCanvas.getReportComponent());
  }
  
  public static void main(String argv[]) {
    // Arguments are the file name, an optional buffer time in getTime format, and an optional
    // path.
    if (argv.length <= 0) {
      System.out.println("Please specify file name!");
      return;
    }

    // Use the frame instead of an applet
    ServerMessage.setApplet( null ); //disable
    CFrame f = new CFrame("Viewer");
    f.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(1);
      }
    });
    ServerMessage.setFrame(f);
   
    // set up parameters
    ServerMessage.useServer=argv.length>1;
    // The default is one day, 86,400,000 ms.
    long buffertime = 24 * 60 * 60 * 1000;
    if (argv.length > 1) {
      buffertime = getTime(argv[1]);
    }
    String path = null;
    if (argv.length > 2) {
        path = argv[2];
    }
    f.setBorderLayout();
    ReportInfo reportInfo = new ReportInfo(argv[0], buffertime, path);
    f.add("Center", (new ReportCanvas(reportInfo)).getReportComponent());
    f.pack();
    // setSize after pack overrides the packed size with a fixed 500x500 window.
    f.setSize(500, 500);
    f.setVisible(true);
  }
  // this method should be called from an applet
  /**
   * Returns java.awt.Component to display the report.
   * This method does the following:
   * <OL>
   * <LI>stores the parent Applet in "ServerMessage.applet"</LI>
   * <LI>creates a new ReportInfo using the filename and time-interval</LI>
   * <LI>creates a new ReportCanvas using the ReportInfo in (2)</LI>
   * <LI>returns ReportComponent from (3)</LI>
   */
  public static Component getComponent(Applet applet, String filename, long tInterval){
    if(applet!=null)ServerMessage.setApplet(applet);
    return getComponent(filename, tInterval, null);
  }
  // this method should be called from an application
  /**
   * Returns java.awt.Component to display the report.
   * This method does the following:
   * <OL>
   * <LI>stores the parent Frame in "ServerMessage.frame"</LI>
   * <LI>creates a new ReportInfo using the filename and time-interval</LI>
   * <LI>creates a new ReportCanvas using the ReportInfo in (2)</LI>
   * <LI>returns ReportComponent from (3)</LI>
   */
  public static Component getComponent(Frame frame, String filename, long tInterval){
    if(frame!=null)ServerMessage.setFrame(frame);
    return getComponent(filename, tInterval, null);
  }
  /**
   * Returns java.awt.Component to display the report.
   * This method does the following:
   * <OL>
   * <LI>stores the parent Applet in "ServerMessage.applet"</LI>
   * <LI>creates a new ReportInfo using the filename and time-interval and path</LI>
   * <LI>creates a new ReportCanvas using the ReportInfo in (2)</LI>
   * <LI>returns ReportComponent from (3)</LI>
   */
  public static Component getComponent(Applet applet, String filename, long tInterval,String path){
    if(applet!=null)ServerMessage.setApplet(applet);
    return getComponent(filename, tInterval, path);
  }
  // this method should be called from an application
  /**
   * Returns java.awt.Component to display the report.
   * This method does the following:
   * <OL>
   * <LI>stores the parent Frame in "ServerMessage.frame"</LI>
   * <LI>creates a new ReportInfo using the filename and time-interval and path</LI>
   * <LI>creates a new ReportCanvas using the ReportInfo in (2)</LI>
   * <LI>returns ReportComponent from (3)</LI>
   */
  public static Component getComponent(Frame frame, String filename, long tInterval,String path){
    if(frame!=null)ServerMessage.setFrame(frame);
    return getComponent(filename, tInterval, path);
  }
  private static Component getComponent(String filename, long tInterval,String path){
    // Here tInterval is in seconds, not in getTime format. A negative value becomes 0, and 300
    // becomes 300,000 ms.
    if(tInterval<0)tInterval=0;
    ReportInfo reportInfo = new ReportInfo(filename, tInterval*1000L, path);
    return (new ReportCanvas(reportInfo)).getReportComponent();
  }
  public static ReportCanvas getReportCanvas(Applet applet, String filename, long tInterval,String path){
      if(applet!=null)ServerMessage.setApplet(applet);
      return getReportCanvas(filename, tInterval, path);
  }
  public static ReportCanvas getReportCanvas(Frame frame, String filename, long tInterval, String path){
      if(frame!=null)ServerMessage.setFrame(frame);
      return getReportCanvas(filename, tInterval, path);
  }
  private static ReportCanvas getReportCanvas(String filename, long tInterval, String path){
    if(tInterval<0)tInterval=0;
    ReportInfo reportInfo = new ReportInfo(filename, tInterval*1000L, path);
    return new ReportCanvas(reportInfo);
  }
  private ReportInfo createReportInfo() {
    try {
      String filename = getParameter("FileName");
      long bufferTime = getTime(getParameter("BufferTime"));
      // getTime catches its own errors, so a missing FileName is the usual reason for returning
      // null.
      if (filename == null) return null;
      return new ReportInfo(filename, bufferTime, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  private void setParameters(ReportCanvas reportCanvas) {
    // DataHintOffset places the data hint at an offset from the mouse cursor.
    String offsetX = getParameter("DataHintOffsetX");
    String offsetY = getParameter("DataHintOffsetY");
    // Both offsets must be given. A non-integer value throws NumberFormatException out of init.
    if (offsetX != null && offsetY != null) {
      reportCanvas.setDataHintOffset(new Dimension(Integer.parseInt(offsetX), Integer.parseInt(offsetY)));
    }
    reportCanvas.dataBgColor = getColor("DataHintBgColor", reportCanvas.dataBgColor);
    reportCanvas.dataFontColor = getColor("DataHintFontColor", reportCanvas.dataFontColor);
    reportCanvas.dataFont = getFont("DataHintFont", reportCanvas.dataFont);
    reportCanvas.printing = getBoolean("Printing", reportCanvas.printing);
    reportCanvas.refreshEnabled = getBoolean("RefreshData", reportCanvas.refreshEnabled);
    reportCanvas.isPopupMenuEnabled = getBoolean("PopupMenu", reportCanvas.isPopupMenuEnabled);
    reportCanvas.isExportEnabled = getBoolean("EnableExport", reportCanvas.isExportEnabled);
    reportCanvas.showDataHint = getBoolean("ShowDataHint", reportCanvas.showDataHint);
    reportCanvas.showLinkHint = getBoolean("ShowLinkHint", reportCanvas.showLinkHint);
  }
  private Font getFont(String name, Font def) {
    try {
      String font = getParameter(name);
      if (font == null) return def;
      // Format is "name,style,size", e.g. "Dialog,1,12" (style 1 is Font.BOLD). Any malformed
      // value returns the default.
      int ind1 = font.indexOf(',');
      int ind2 = font.lastIndexOf(',');
      String name1 = font.substring(0, ind1).trim();
      int style = Integer.parseInt(font.substring(ind1 + 1, ind2).trim());
      int size = Integer.parseInt(font.substring(ind2 + 1).trim());
      return FontTable.newFont(name1, style, size);
    } catch (Exception e) {
      return def;
    }
  }
  private boolean getBoolean(String name, boolean def) {
      String str = getParameter(name);
      if (str == null) return def;
      // Any value other than "true" (in any case) gives false, not the default.
      return (str.equalsIgnoreCase("true"));
  }
  private Color getColor(String name, Color def) {
    try {
      String str = getParameter(name);
      if (str == null) return def;
      // Hex RGB without a prefix, e.g. "FF0000" is red. A value that does not parse returns the
      // default.
      return new Color(Integer.parseInt(str, 16));
    } catch (Exception e) {
      return def;
    }
  }
  private byte[] convertStringToByteArray(String data) throws Exception {
    StringTokenizer st = new StringTokenizer(data);
    byte[] array = new byte[st.countTokens()];
    int i = 0;
    while (st.hasMoreTokens()) {
      array[i++] = (byte) (Integer.parseInt(st.nextToken()));
    }
    return array;
  }
  /**
   * Converts the digits to minutes, then to milliseconds. "90" is 90 min, "130" is 1 h 30 = 90
   * min, and "10230" is 1 day 2 h 30 = 1590 min. Other lengths or non-digit text fall back to one
   * day. Hour and minute fields are not range-checked, so "199" is 1 h 99 min.
   */
  private static long getTime(String timeStr) {
    int time;
    if (timeStr == null) {
      return (24 * 60 * 60 * 1000);
    }
    int len = timeStr.length();
    try {
      switch(len) {
      // M or MM
      case 1:
      case 2:
        time = new Integer(timeStr).intValue();
        break;
      // HMM or HHMM
      case 3:
        time = 60 * (new Integer(timeStr.substring(0, 1)).intValue()) + new Integer(timeStr.substring(1, 3)).intValue();
        break;
      case 4:
        time = 60 * (new Integer(timeStr.substring(0, 2)).intValue()) + new Integer(timeStr.substring(2, 4)).intValue();
        break;
      // DHHMM or DDHHMM
      case 5:
        time = 24 * 60 * (new Integer(timeStr.substring(0, 1)).intValue()) + 60 * (new Integer(timeStr.substring(1, 3)).intValue()) + new Integer(timeStr.substring(3, 5)).intValue();
        break;
      case 6:
        time = 24 * 60 * (new Integer(timeStr.substring(0, 2)).intValue()) + 60 * (new Integer(timeStr.substring(2, 4)).intValue()) + new Integer(timeStr.substring(4, 6)).intValue();
        break;
      default:
        time = 24 * 60;
      } // end of switch
    } catch (Exception e) {
      time = 24 * 60;
    }
    // The cast to long comes before the multiply: "999999" is 148,599 min, which is 8,915,940,000
    // ms and would overflow an int.
    return 60 * 1000 * (long)time;
  }
}
