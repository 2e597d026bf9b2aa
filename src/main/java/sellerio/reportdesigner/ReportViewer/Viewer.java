/*
 * Embeds a report viewer as an applet or runs it from the command line, building a ReportCanvas
 * and placing its component in the center of the window. As an applet, init reads server settings
 * into the static ServerMessage state, builds the report from applet parameters through
 * createReport and its helpers, and applies options to the canvas. start then may open a socket to
 * a parameter server and start a ParamThread on it, and may start a ReloadThread. stop ends those
 * threads, closes the socket and clears the initialized flag, so a later start runs init again.
 * Embedding callers instead set listeners and colors first, then call getComponent.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.DBAccess;
import sellerio.reportdesigner.report.DataFileInput;
import sellerio.reportdesigner.report.IOUtil2;
import sellerio.reportdesigner.report.LoadReport;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.IReportMain;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.PageViewer.CApplet;

public class Viewer extends CApplet 
{

    /**
     * Created by init or getComponent; each setXxxVisible method below writes into it, so those
     * must only be called after one of them has run.
     */
    ReportCanvas reportCanvas;
    boolean initialized=false;
    /**
     * Refresh interval in seconds from RefreshInterval; 0 means no reload thread is started.
     */
    long reloadTime=0;
    Socket serverSocket=null;
    int serverportno; 
    InetAddress paramserver=null;
	ReloadThread rThread;
    ParamThread pThread;
    private IReportMain reportMain;
    private MouseListener  mouseListener = null;
    private MouseMotionListener mouseMotionListener = null;
    private Color canvasBackgroundColor = null;

    
    /**
     * Copies reportMain, the listeners and the background color into a new canvas, so the matching
     * setters must be called before this method to take effect. Each call replaces reportCanvas
     * with a new instance.
     */
    public Component getComponent(IReport report, int outputOption)
    {
    	reportCanvas=new ReportCanvas(report.getReportInfo(true), outputOption);
    	reportCanvas.setReportMain(reportMain);
    	reportCanvas.setMouseListener(mouseListener);
    	reportCanvas.setMouseMotionListener(mouseMotionListener);
    	if (canvasBackgroundColor != null) {
    		reportCanvas.setCanvasBackgroundColor(canvasBackgroundColor);
    	}
    	return reportCanvas.getReportComponent();
    }
    
    public Component getComponent(IReport report)
    {
    	return getComponent(report, 0);
    }
    public ReportCanvas getReportCanvas()
    {
    	return reportCanvas;
    }
    public void init()
    {
    	// The flag lets start call init every time; it is only cleared by stop.
    	if (initialized)
    		return;
    	initialized=true;
    	ServerMessage.useServer = getBoolean("EspressManagerUsed", true);
    	
        String protocol = getParameter("comm_protocol");
        // Only the value http, in any case, switches the protocol; any other value leaves
        // ServerMessage unchanged.
        if(protocol != null && protocol.equalsIgnoreCase("http"))
            ServerMessage.useHttp();
    	
        String url = getParameter("comm_url");
    	if (url != null)
    	    ServerMessage.setConnectURL(url);
        
        String address = getParameter("server_address");
        if(address != null) {
            // A bad address or port is printed and skipped, so the viewer still tries to build the
            // report.
            try {
                ServerMessage.setAddress(address);
            }
            catch(Exception ex) {
                System.out.println(ex.toString());
            }
        }
        String portnumber = getParameter("server_port_number");
        if(portnumber != null) {
            try {
                ServerMessage.setPortNumber(Integer.parseInt(portnumber));
            }
            catch(Exception ex) {
                System.out.println(ex.toString());
            }
        }
        String hosts = getParameter("server_hosts");
        if(hosts != null) {
            ServerMessage.setHosts(QbUtil.readMultiValues(hosts));
        }
        
        // All server settings above go into static ServerMessage state, which every viewer in the
        // same JVM shares.
        ServerMessage.setApplet(this);           
    	
    	setBorderLayout();
        // Any failure while reading parameters or building the report replaces the viewer with a
        // label showing the stack trace; reportCanvas may then be null, which start checks.
        try
        {
        	getParamServer();
        	getReloadInterval();
        	reportCanvas=new ReportCanvas(createReport(), 0);
        	setParameters(reportCanvas);
        	add("Center", reportCanvas.getReportComponent());
        	reportCanvas.setReportToolBarVisible(true);
        }
        catch(Exception ex)
        {
         	add("Center", new CLabel(IOUtil.getStackTrace(ex)));
         	ex.printStackTrace();
        }
    }
    
    void error(String msg)
    {
    	add("Center", new CLabel(msg));
         System.out.println(msg);
    }
    
    /** Initializes the viewer, opens the parameter server connection and starts the reload thread. */
    public void start()
    {
    	init();
        // A socket failure shows an error label and returns before the reload and parameter
        // threads are started.
        if (paramserver!=null)
        {
            try {

                serverSocket = new Socket(paramserver, serverportno);
            }
            catch (Exception ex)
            {
                error("Failed to open socket for parameter server ! \n" + IOUtil.getStackTrace(ex));
                return;
            }
        } 
        // reloadTime is in seconds, so 30 becomes 30000 milliseconds. Reports built from
        // SourceData get sourceData 0 and never reload; database and file sources (1 and 2) do.
        if (reloadTime>0 && reportCanvas!=null && reportCanvas.getReport().sourceData!=0)
        {
            rThread=new ReloadThread(this);
            rThread.setTime(reloadTime*1000);
            rThread.start();
        }
        if (serverSocket!=null)
        {
            // The parameter thread reads from the socket and works on the current canvas.
            pThread = new ParamThread(serverSocket, reportCanvas);
            pThread.start();
        }
    }

    public void destroy()
    {
        
        closeServerSocket();
    }

    private void closeServerSocket()
    {
        if (serverSocket!=null) { // need to close the connection
            try {
                serverSocket.close();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * 
     * After stop the viewer is just like a new viewer. User can either init
     * or start it again.     
     */

    public void stop()
    {
    	if (rThread!=null)
            rThread.pleaseStop();
    	if (pThread!=null)
        {
            // The flag is set before stop so the thread's own loop can also see it should end.
            pThread.pleasestop=true;
            pThread.stop(); 
            pThread=null;
        }
        closeServerSocket();
        // Cleared so the next start, through init and getParamServer, opens a new connection.
        serverSocket=null;
    	initialized=false;
    }
    
    /** Retrieve the parameter 'ParameterServer' in the form host:port.
     *   */
    void getParamServer() throws Exception
    {
    	String server=getParameter("ParameterServer");
    	if (server==null)
    		return;
    	// The last colon splits host and port: "myhost:9000" gives host myhost and port 9000,
    	// while ":9000" falls back to the host the applet's code base came from. A missing colon,
    	// a non-numeric port, or a port of 0 or less throws, and init then shows the error.
    	int pos=server.lastIndexOf(':');
    	if (pos<0)
    		throw new IllegalArgumentException("No port no specify for the server !");
    	
		serverportno=Integer.parseInt(server.substring(pos+1));
		if (serverportno<=0)
    		throw new IllegalArgumentException("Invalid value for ServerPortno. It must be an interger > 0.");

    	String serverName=server.substring(0,pos).trim();
    	if (serverName.equals(""))
    		paramserver=InetAddress.getByName(getCodeBase().getHost());
    	else
    		paramserver=InetAddress.getByName(serverName);
    }
	
    /** Retrieve the parameter 'RefreshInterval'.
     *  */
    
    void getReloadInterval() throws Exception
    {
        String strReloadTime=getParameter("RefreshInterval");
        if (strReloadTime==null)
            return;

        // Long.parseLong throws on non-numeric text, and values of 0 or less are rejected below;
        // both abort init.
        reloadTime=Long.parseLong(strReloadTime); // in second
        if (reloadTime<=0)
            throw new IllegalArgumentException("Invalid value for RefreshInterval. It must be an integer > 0.");
    }
    
    /** Is called from command line.
     *  An Error will be reported if parameters are not correct.
     *  */  
    public static void main(String args[])
    {
    	if (args.length<=0)
    	{
    		System.out.println("Please specify report file name!");
    		return;
    	}
        // args.length is at least 1 at this point, so the server is never used when running from
        // the command line.
        ServerMessage.useServer = args.length<1;
        ServerMessage.setApplet(null);
    	Component comp=null;
    	CFrame frame = new CFrame("Viewer : "+args[0]);
    	
        frame.addWindowListener ( new WindowAdapter() {
        public void windowClosing (WindowEvent e) {
            System.exit(0);
        }
        } ) ;
        ServerMessage.setFrame(frame);
    	frame.setBorderLayout();
        try
        {
            Viewer viewer=new Viewer();
        	// The report file named by the first argument is loaded directly; no applet parameters
        	// are read on this path.
        	frame.add("Center", viewer.getComponent(new LoadReport().loadReportFromFile(args[0])));
    		viewer.reportCanvas.setReportToolBarVisible(true);
        }
        catch(Exception ex)
        {
         	frame.add("Center", new CLabel(IOUtil.getStackTrace(ex)));
         	System.out.println("Cannot Open Report File!");
            ex.printStackTrace();
        }
    	setPosition(frame);
        frame.setVisible(true);
    }
    
    /**
     * Packs the frame, then centers a fixed 500 by 500 window: on a 1920 by 1080 screen the origin
     * is (710, 290).
     */
    static void setPosition(CFrame frame)
    {
        frame.pack();
        Dimension screenSize = frame.getToolkit().getScreenSize();
        frame.setBounds((screenSize.width - 500) / 2,
        (screenSize.height - 500) / 2,
        500,
        500);
    	frame.setSize(500, 500);
    }
    
    /** throws exceptions if parameters are not correct.
     *  */
    
    Report createReport() throws Exception
    {
        // Sources are checked in a fixed order: ReportData wins over everything, FileName alone
        // loads a saved report, and otherwise SourceDB, SourceFile and SourceData are tried in
        // turn. When a source is given, FileName is applied only as a template over the generated
        // table.
        String reportFileName=getParameter("FileName");
        String securityLevel=getParameter("SecurityLevel");
        String reportData=getParameter("ReportData");
        if (reportData!=null)
        {
        	LoadReport lr=new LoadReport();
        	lr.setSecurityLevel(securityLevel);        	
        	// ReportData holds the serialized report as whitespace-separated decimal byte values,
        	// decoded by convertStringToByteArray.
        	return lr.loadReport(new DataInputStream(new ByteArrayInputStream(convertStringToByteArray(reportData))), null);
        }
        String url=getParameter("SourceDB"); // <SourceDB url, driver, user, password, select * from table> 
        String sourceFile=getParameter("SourceFile");
        String sourceData = getParameter("SourceData");
        if (url==null && sourceFile==null && sourceData == null && reportFileName!=null)
        {
        	LoadReport lr=new LoadReport();
        	lr.setSecurityLevel(securityLevel);
        	return lr.loadReportFromFile(reportFileName);
        }
        else if (url!=null)
        {
            return getDataBaseInfo(url, reportFileName);
        }
        else if (sourceFile!=null)
        {
            return getDataFileInfo(sourceFile, reportFileName);
        }
        else if (sourceData!=null)
        {
            return getDataSourceInfo(sourceData, reportFileName);
        }
        else
        {
            throw new IllegalArgumentException("Not enough information to create report!");
        }
    }
 
    private Report getDataSourceInfo(String sourceData, String reportFileName) throws Exception
    {
        ColData[] data = IOUtil2.getColData(sourceData);
        Report report=createReport(data, reportFileName);
        // sourceData records where the rows came from (0 here, 1 for a database, 2 for a file);
        // start uses it to decide whether a reload thread is useful.
        report.sourceData = 0;
        return report;
    }

    private Report getDataFileInfo(String sourceFile, String reportFileName) throws Exception
    {
        DataFileInput ei=new DataFileInput();
        ColData[] data=ei.readProcessedData(sourceFile, false, null, null);
        Report report=createReport(data, reportFileName);
        report.sourceData = 2;
        report.sourceFile = sourceFile;
        return report;
    }

    private Report getDataBaseInfo(String url, String reportFileName) throws Exception
    {
        // Splits on the first four commas only, so the SQL part may itself contain commas:
        // "jdbc:x, drv, u, p, select a,b from t" gives SQL "select a,b from t". The URL, driver,
        // user and password can't contain a comma. Each part is trimmed.
        int pos=url.indexOf(',');
        if (pos<0)
            throw new Exception("url name not find");
        String urlname=url.substring(0,pos).trim();

        int pos2=url.indexOf(',',pos+1);
        if (pos2<0)
            throw new Exception("driver name not find");
        String driver=url.substring(pos+1, pos2).trim();
    
        int pos3;
        if ((pos3=url.indexOf(',',pos2+1))<0)
            throw new Exception("user name not find");
        String username=url.substring(pos2+1, pos3).trim();

        int pos4;
        if ((pos4=url.indexOf(',',pos3+1))<0)
            throw new Exception("password not find");
        String password=url.substring(pos3+1, pos4).trim();
        
        String sql=url.substring(pos4+1).trim();
    
        DBInfoBasic dbInfo=new DBInfoBasic(urlname, driver, username, password,sql);
        // The fetched rows are kept together with dbInfo on the report, so a later reload can
        // query the same source again.
        ColData[] data = DBAccess.RetrieveResult(null, dbInfo, true, false, null, null, null, false);
        
        Report report=createReport(data, reportFileName);
        report.sourceData = 1;
        report.dbInfo = dbInfo;
 
        return report;
    }

    private Report createReport(ColData[] data, String reportFileName) throws Exception
    {
        // The table layout comes from ReportType and the column mapping parameters. When
        // reportFileName is given, the loaded template replaces the generated layout and is
        // applied to this report.
        Report report = new Report(data);
        report.createTable(getReportType(), getMapping());
    	if (reportFileName!=null)
    		report = new LoadReport().loadTemplateFromFile(reportFileName, report);
        return report;
    }
    
    private int getReportType() throws Exception
    {
        String reportType=getParameter("ReportType");
        if (reportType==null)
            return IReportTypeConstants.COLUMNAR;
        // Matching is by name, ignoring case, and the position in REPORTTYPENAME becomes the type
        // code; an unknown name throws rather than falling back to columnar.
        for(int i=0; i<IReportTypeConstants.TOTALTYPE; i++)
            if (reportType.equalsIgnoreCase(IReportTypeConstants.REPORTTYPENAME[i]))
                return i;

        throw new IllegalArgumentException("No such type : "+reportType);
    }
    
    private short getAggregation() throws Exception
    {
        String aggregation=getParameter("Aggregation");
        if (aggregation==null)
            return IAggregateConstants.NONE;
        // The position in AGGR is returned as the aggregation code, and one value is applied to
        // every column in getMapping.
        for(int i=0; i<IAggregateConstants.AGGR.length; i++)
            if (aggregation.equalsIgnoreCase(IAggregateConstants.AGGR[i]))
                return (short)i;

        throw new IllegalArgumentException("No such aggregation : "+aggregation);
    }
    
    /** Creates mappings from parameter tags. <br>
     *  It throws an exception if the Input values are not correct.
     *  */
    private ColInfo[] getMapping() throws Exception
    {
        // ColInfo lists column indexes such as "0 1 2". Each one becomes a ColInfo, and its flags
        // are set when the same index also appears in RowBreak, Master, PrimaryKey, ColumnBreak or
        // ColumnBreakValue. For example, with RowBreak "1" and PrimaryKey "0", info[0] becomes the
        // primary key and info[1] a row break.
        int[] columns=getIntArray(getParameter("ColInfo"));
        short aggregation=getAggregation();
        int[] breaks=getIntArray(getParameter("RowBreak"));
        // An absent single-value parameter gives -1, which matches no column unless ColInfo itself
        // lists -1.
        int columnBreak=getInt(getParameter("ColumnBreak"));
        int columnBreakValue=getInt(getParameter("ColumnBreakValue"));
        int primaryKey=getInt(getParameter("PrimaryKey"));
        int[] masters=getIntArray(getParameter("Master"));
        ColInfo[] info=new ColInfo[columns.length];
        for(int i=0; i<columns.length; i++)
        {
            info[i]=new ColInfo(columns[i]);
            if (breaks!=null)
            {
                for(int j=0; j<breaks.length; j++)
                    if (columns[i]==breaks[j])
                        info[i].setRowBreak(true);
            }
            if (masters!=null)
            {
                for(int j=0; j<masters.length; j++)
                    if (columns[i]==masters[j])
                        info[i].setMaster(true);
            }
            if (columns[i]==primaryKey)
                info[i].setPrimaryKey(true);
            if (columns[i]==columnBreak)
                    info[i].setColumnBreak(true);
            if (columns[i]==columnBreakValue)
                    info[i].setColumnBreakValue(true);
            info[i].setAggregation(aggregation);
        }
        return info;
    }
    
    private void setParameters(ReportCanvas reportCanvas)
    {
    	// The canvas's current settings serve as defaults, so a missing parameter leaves each
    	// option unchanged.
    	reportCanvas.isRefreshEnabled=getBoolean("RefreshData", reportCanvas.isRefreshEnabled);
    	reportCanvas.setExportEnabled(getBoolean("ExportEnabled", reportCanvas.isExportEnabled()));
    }

    /** Parse Integer or return -1 if string is null.
     *  */
    
    private int getInt(String iStr) throws Exception
    {
    	if (iStr==null)
    		return -1;
    	return Integer.parseInt(iStr);
    }
    
    /**
     * 
     * Parse input string as integer array. Input string format shall be "x1 x2 x3 ...". 
     */

    private int[] getIntArray(String input) throws Exception
    {
        if (input==null)
            return null;
        Vector v=new Vector();
        int cnt=0;
        // StreamTokenizer reads numbers as doubles, so "2.9" is cast to 2. Line ends aren't
        // reported by default, so the loop normally ends on TT_EOF, and any word or symbol token
        // throws. For example, "3 5 7" gives {3, 5, 7}.
        StreamTokenizer tokens=new StreamTokenizer(new StringReader(input));
        while((cnt=tokens.nextToken())!=StreamTokenizer.TT_EOL) 
        {
            if (cnt==StreamTokenizer.TT_NUMBER)
                v.addElement(new Integer((int)tokens.nval));
            else if (cnt == StreamTokenizer.TT_EOF)
                break;
            else
                throw new IllegalArgumentException("Format shall be \"n1 n2 n3 n4 ...\" where n1, n2..  . are integers");
        }
        int[] out=new int[v.size()];
        for(int i=0; i<out.length; i++)
            out[i]=((Integer)v.elementAt(i)).intValue();
        return out;
    }
    
    /**
     * Only the text "true", in any case, yields true; any other present value, such as "yes",
     * yields false.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
    	String b=getParameter(key);
    	if (b==null)
    		return defaultValue;
    	else
    		return b.equalsIgnoreCase("true");
	}
    
    private byte[] convertStringToByteArray(String input) throws Exception
    {
    	// Each whitespace-separated token is parsed as an int and narrowed to a byte, so 200
    	// becomes -56. A non-numeric token throws.
    	StringTokenizer st=new StringTokenizer(input);
    	byte[] out=new byte[st.countTokens()];
        for(int cnt=0; st.hasMoreTokens(); cnt++)
            out[cnt]=(byte)Integer.parseInt(st.nextToken());
        return out;
    }
	
    public void setReportMain(IReportMain reportMain) {
		this.reportMain = reportMain;
	}

	public void setMouseListener(MouseListener mouseListener){
		this.mouseListener = mouseListener;
	}
	
	public void setMouseMotionListener(MouseMotionListener mouseMotionListener){
		this.mouseMotionListener = mouseMotionListener;
	}

	/**
	 * null is replaced by white, so after any call getComponent will always apply a color.
	 */
	public void setCanvasBackgroundColor(Color color) {
		if (color != null) {
			this.canvasBackgroundColor = color;
		}
		else {
			this.canvasBackgroundColor = Color.white;
		}
	}
	
	public void setMenuVisible(boolean visible){
		reportCanvas.menuVisible = visible;
	}

	public void setSectionMenuVisible(boolean visible){
		reportCanvas.sectionMenuVisible = visible;
	}
	
	/**
	 * Passes straight through to the canvas, as do the other item setters, and each needs
	 * reportCanvas to exist already.
	 */
	public void setSectionoMenuItemVisible(String[] itemsToBeSet, boolean visible){	
		reportCanvas.setSectionMenuItemVisible(itemsToBeSet, visible);
	}

	public void setPageMenuVisible(boolean visible){
		reportCanvas.pageMenuVisible = visible;
	}
	
	public void setPageMenuItemVisible(String[] itemsToBeSet, boolean visible){
		reportCanvas.setPageMenuItemVisible(itemsToBeSet, visible);
	}
	
	public void setOutputMenuVisible(boolean visible){
		reportCanvas.outputMenuVisible = visible;
	}

	public void setOutputMenuItemVisible(String[] itemsToBeSet, boolean visible){
		reportCanvas.setOutputMenuItemVisible(itemsToBeSet, visible);
	}

	public void setBackMenuItemVisible(boolean visible){
		reportCanvas.backMenuItemVisible = visible;
	}

	public void setRefreshMenuItemVisible(boolean visible){
		reportCanvas.refreshMenuItemVisible = visible;
	}

	public void setGoToMenuItemVisible(boolean visible){
		reportCanvas.goToMenuItemVisible = visible;
	}

	public void setSortMenuVisible(boolean visible){
		reportCanvas.sortMenuVisible = visible;
	}

	public void setMultiDrillDownVisible(boolean visible){
		reportCanvas.multiDrillDownVisible = visible;
	}

	public void setToolBarMenuVisible(boolean visible){
		reportCanvas.toolbarMenuVisible = visible;
	}

}
