package sellerio.common.client;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import sellerio.common.network.HttpConnection;
import sellerio.common.network.HttpConnectionFactory;
import sellerio.common.network.IConnection;
import sellerio.common.network.IConnectionFactory;
import sellerio.common.network.SocketConnectionFactory;
import sellerio.common.util.internal.IOUtil;

/**
  * Shared by Client and Server, define protocol here.
  */
public final class ServerMessage
{
	public static final int CHART_VERSION = 282;
	public static final int REPORT_VERSION = 148;
	public static final int COMMON_VERSION = 42;
	public static final int SCHEDULER_VERSION = 134;

	public static final String CHART_NAME = "EspressChart";
	public static final String REPORT_NAME = "EspressReport";

	/**
	  * Data source types
	  */
	public static final int SOURCENONE = 0;
	public static final int SOURCEDB = 1;
	public static final int SOURCEFILE = 2;
	public static final int SOURCEMULTI = 3;	/* multiple table */
	public static final int SOURCEXML = 4;
	public static final int SOURCEEJB = 5;
	public static final int SOURCECLASS = 6;
	public static final int SOURCEXMLFILEQUERY = 7;
	public static final int SOURCEXMLDBQUERY = 8;

	/**
	  * Types for exporting chart window
	  */
	public static final byte CHT = (byte)0;
	public static final byte BMP = (byte)1;
	public static final byte GIF = (byte)2;
	public static final byte VRML = (byte)3;
	public static final byte JPEG = (byte)4;
	public static final byte TPL = (byte)5;
	public static final byte GIF_C = (byte)6;

	/**
	  * Types for chart viewer
	  */
	public static final int CHARTVIEWER = 0;
	public static final int MINIVIEWER = 1;
	public static final int MICROVIEWER = 2;

	/**
	  * Public return values
	  */
	public static final int SUCCESS = 0;
	public static final int DBERROR = 1;
	public static final int OUTOFMEMORY = 2;
	public static final int IOERROR = 3;
	public static final int OUTOFUSER = 4;
	public static final int DENIED = 5;
	public static final int FAILURE = 6;
	public static final int EJBERROR = 7;

	/**
	  * ChartIME services
	  */
	public static final int EXPORTSLAVE = 1076;
	public static final int PAGEVIEWERHTMLSLAVE = 20088;
	public static final int LOADVIEWPAGESLAVE = 20880;
	public static final int CHARTEXPORTSLAVE = 22071;
	public static final int CREATE_CHART_SLAVE = 22111;

	/**
	  * Common Service used by Report Engine, Data Entry
	  */
	public static final int SQLSLAVE = 24097;
	public static final int FILTER_PPSQLSLAVE = 27587;
	public static final int STREAM_SLAVE = 20876;
	public static final int XMLCHART_SLAVE = 24578;
	public static final int XMLTEMPLATE_SLAVE = 27678;
	public static final int XMLREPORT_SLAVE = 25578;
	public static final int XMLREPORTDATA_SLAVE = 25993;
	public static final int XMLDATAPARSER_SLAVE = 24327;
	public static final int XMLGLOBALFORMAT_SLAVE = 25579;
	public static final int XMLFONTMAPPING_SLAVE = 25588;	
	public static final int DATAFILE_SLAVE = 32415;	
	public static final int EJBACCESS_SLAVE = 32416;
	public static final int EJBMETADATA_SLAVE = 32417;
	public static final int EJBHOMEMETHODACCESS_SLAVE = 32418;
	public static final int XMLVERIFY_SLAVE = 32419;
	public static final int XMLDATASHEET_SLAVE = 32420;
	public static final int FILTER_DATAFILE_SLAVE = 28816;

	/**
	  * For ReportIME
	  */
	public static final int IMGEXPORTSLAVE = 29203;
	public static final int CHTEXPORTSLAVE = 29302;
	public static final int DELETESLAVE = 25330;
	public static final int DELETETEMPFILESLAVE = 25331;
	public static final int USERLANGUAGESLAVE = 25332;
	public static final int GETOSNAMESLAVE = 25335;
	public static final int CLASSFILE_SLAVE	= 25333;

	public static final int RELEASEFILE_SLAVE = 26000;
	public static final int COPYFILE_SLAVE = 26001;
	public static final int WORKINGDIRECTORY_SLAVE = 26002;

	public static final int DESIGNERSLAVE = 30831;
	public static final int URL_SLAVE = 30158;
	public static final int FILEINFO_SLAVE = 29370;
	public static final int FILEINFO_ROOT_SLAVE = 29399;
	public static final int SERVERDIRECTORY_SLAVE = 30500;

	/**
	  * For Data Entry Authoring
	  */
	public static final int DBDISTINCT_SLAVE = 16789;
	public static final int DBFIRSTVALUE_SLAVE = 15765;
	public static final int DBPARAMMETA_SLAVE = 18657;	
	public static final int DATAFILEMETA_SLAVE = 25367;
	public static final int DBQUERYMETA_SLAVE = 23612;
	public static final int DBPARAMTYPE_SLAVE = 25679;	

	public static final int RENAME_SLAVE = 23868;
	public static final int REPLACE_SLAVE = 23866;
	public static final int DATAREGISTRY_SLAVE = 23801;

	/**
	  * EspressQueryBuilder
	  */
	public static final int QBPRODUCTNAME_SLAVE = 28321;
	public static final int QBTABLELIST_SLAVE = 28771;
	public static final int QBNUMERICFUNC_SLAVE = 28762;
	public static final int QBSTRINGFUNC_SLAVE = 28356;
	public static final int QBTIMEDATEFUNC_SLAVE = 28963;
	public static final int QBSYSTEMFUNC_SLAVE = 28648;
	public static final int QBTABLEINFO_SLAVE = 28232;
	public static final int QBSQL_SLAVE = 28928;

	/**
	  * For Scheduler and Espress Service Manager
	  */
	public static final int SCHSCHEDULELIST_SLAVE = 31001;	//list schedule in server
	public static final int SCHMODSCHEDULE_SLAVE = 31002;		//modify schedule in server
	public static final int SCHADDSCHEDULE_SLAVE = 31003;		//add schedule in server
	public static final int SCHDELSCHEDULE_SLAVE = 31004;		//delete schedule in server
	public static final int SCHSAVESCHEDULE_SLAVE = 31005;		//save schedule on disk

	public static final int EXPORTBARCODE_SLAVE = 28929;		
	public static final int SHUTDOWNSERVER_SLAVE = 28930;		

	/**
	  * SOCKET related
	  */
	public static final int OUTPUTSTREAM_SLAVE_INITIALIZE = 10001;
	public static final int OUTPUTSTREAM_SLAVE_WRITE = 10002;
	public static final int OUTPUTSTREAM_SLAVE_CLOSE = 10003;

	/*
	  * Constants used internally in Report Engine
	  */
	public static final int DEFAULTPORTNO = 22071;

	/**
	  * Extensions to each image type (Images, Charts Only)
	  */
	static public final String[] extension = {"cht", "bmp", "gif", "wrl", "jpg", "tpl" , "gif" };

	/**
	  * For the relative path of images in report
	  */
	static public String reportImagesPath = "reportimages/";

	/**
	  * For the relative path of chart images
	  */
	static public String imagesPath = "images/";
	
	/**
	  * For the relative path of background images
	  */
	static public String backgroundImagesPath = "backgroundImages/";

	public static Applet parentApplet = null;
	public static Frame parentFrame = null;
	public static Component parentComp = null;
	
	/**
	 * Compared against the hashCode of the key object in the static block below to pick the
	 * product and licence flags.
	 */
	public static final int DEMOCODE_RPT = 314354225;
	public static final int DOWNLOAD_RPT = 1;
	public static final int RELEASE_RPT = 234567731;
	public static final int DEMOCODE_CHT = 314159265;
	public static final int RELEASE_CHT = 271828182;
	public static final int DOWNLOAD_CHT = 0;

	public static final int ESPRESSCHART = 0;
	public static final int ESPRESSREPORT = 1;
	public static int PRODUCT = ESPRESSCHART;

	/**
	 * These defaults stand when the key class is absent or matches no case: chart product,
	 * download build, not demo.
	 */
	private static boolean demoCode_CHT = false;
	private static boolean demoCode_RPT = false;
	private static boolean download_CHT = true;
	private static boolean download_RPT = true;
	static {
		try {
			// Loaded by name, so any failure to find or instantiate it is swallowed and the
			// defaults above remain.
			Class chart = Class.forName("sellerio.common.key.EspressKey");
			Object key = chart.newInstance();
			switch (key.hashCode()) {
			// Both demo cases set the flags for both products; only PRODUCT differs between them.
			case DEMOCODE_RPT :
				demoCode_CHT = true;
				demoCode_RPT = true;
				download_CHT = false;
				download_RPT = false;
				PRODUCT = ESPRESSREPORT;
				break;
			case DEMOCODE_CHT :
				demoCode_CHT = true;
				demoCode_RPT = true;
				download_CHT = false;
				download_RPT = false;
				PRODUCT = ESPRESSCHART;
				break;
			// Only switches the product; both download flags stay true.
			case DOWNLOAD_RPT :
				PRODUCT = ESPRESSREPORT;
				break;
			// Clears only the chart download flag; the report flag keeps its default.
			case RELEASE_CHT :
				download_CHT = false;
				PRODUCT = ESPRESSCHART;
				break;
			case RELEASE_RPT :
				download_CHT = false;
				download_RPT = false;
				PRODUCT = ESPRESSREPORT;
				break;
			case DOWNLOAD_CHT :
			default :
				break;
			}
			// Reached only if the key loads. address is declared further down with no initializer;
			// adding one would run after this block and overwrite this value.
			address = InetAddress.getByName("127.0.0.1");
		} catch (Exception e) {;}
	}
	
	public static final boolean isDemoVersion(int type) {
		return (type==ESPRESSCHART) ? demoCode_CHT : demoCode_RPT;
	}
	public static final boolean isDownloadVersion(int type) {
		return (type==ESPRESSCHART) ? download_CHT : download_RPT;
	}
	/**
	 * Evaluation means demo or download; release means neither, so a given type is always exactly
	 * one of evaluation or release.
	 */
	public static final boolean isEvalVersion(int type) {
		return (type==ESPRESSCHART) ? demoCode_CHT|download_CHT : demoCode_RPT|download_RPT;
	}
	public static final boolean isReleaseVersion(int type) {
		return (type==ESPRESSCHART) ? !demoCode_CHT&&!download_CHT : !demoCode_RPT&&!download_RPT;
	}

	public static final int getVersion() {
		return (PRODUCT==ESPRESSREPORT) ? REPORT_VERSION : CHART_VERSION;
	}
	public static final int getProduct() {
		return PRODUCT;
	}
	public static final String getProductName() {
		return (PRODUCT == ESPRESSREPORT) ? REPORT_NAME : CHART_NAME;
	}

	/**
	 * Fallback chain: the applet's host, then the local host, then loopback. A customAddress is
	 * never overwritten. If every lookup fails, null is appended to hostName.
	 */
	static void getDefaultHost(Applet app) {
		String hInetName = null;
		try {
			hInetName = IOUtil.getHostName(app);
			if (customAddress == null)
				address = InetAddress.getByName(hInetName);
		} catch (Exception e) {
			try {
				if (customAddress == null)
					address = InetAddress.getLocalHost();
				if (hInetName == null)
					hInetName = InetAddress.getByName(address.getHostAddress()).getHostName();
			} catch (Exception ex) {
				try {
					if (customAddress == null)
						address = InetAddress.getByName("127.0.0.1");
					if (hInetName == null)
						hInetName = InetAddress.getByName(address.getHostAddress()).getHostName();
				} catch (Exception ey) {
					System.out.println(ey+"");
				}
			}
		}
		if (!hostName.contains(hInetName))
			hostName.addElement(hInetName);
	}
    
	/**
	 * All state is static, so every instance shares one configuration; construction only triggers
	 * the one-time init.
	 */
	public ServerMessage(Applet app) {
		init(app);
	}
    
	public ServerMessage() {
		init(null);
	}

	/**
	 * A port still equal to DEFAULTPORTNO lets init read the port from the config file; any other
	 * value set beforehand wins over the file.
	 */
	private static int portno = DEFAULTPORTNO;
	// set to the loopback address by the static initializer above
	private static InetAddress address;
	private static InetAddress customAddress = null;
	private static Vector hostName = new Vector();
	private static boolean isInitialized = false;
    /**
      * Simple test, trying using server always 
      */
	public static boolean useServer = true;
		

	private static SocketConnectionFactory mySockFact = new SocketConnectionFactory();
	private static HttpConnectionFactory myHttpFact = new HttpConnectionFactory();
	private static IConnectionFactory myFact = mySockFact;
    private static URL connectURL = null;
	public static String SERVER_CFG = "espressmanager.cfg";
    private static int recordLimit = -1;
    public static String xmlEncoding = "ISO-8859-1";

	/**
	 * Unsynchronized fast path; synchronizedInit checks the flag again under the class lock so
	 * only one thread reads the config.
	 */
	public static final void init(Applet app) {
		if (isInitialized)
			return;
		synchronizedInit(app);
	}

	public static final synchronized void synchronizedInit(Applet app) {
		if (isInitialized)
			return;

		// setHosts may have stored null.
		if (hostName == null)
			hostName = new Vector ();

		BufferedReader br = null;

		parentApplet = app;
		if (useServer) {
			// With a connect URL, or with useServer false, nothing is read, but the class is still
			// marked initialized.
			if (connectURL == null) {
				try {
					if (customAddress == null) {
						br = getInputReader(app);
						try {
							// Config file layout: line 1 server host, line 2 port, every later
							// non-blank line an extra host name. The reads below depend on that
							// order.
							address = InetAddress.getByName(br.readLine().trim());
						} catch (Exception e) {
							System.out.println(e+" - use default host.");
							// Without an applet, a bad host line leaves address at whatever it
							// held before.
							if (app != null)
								getDefaultHost(app);
						}
					} else
						address = customAddress;
					if (portno == DEFAULTPORTNO) {
						if (br == null) {
							// A custom address means the file has not been opened yet; skip the
							// host line to reach the port.
							br = getInputReader(app);
							br.readLine();		
						}
						try {
							portno = Integer.valueOf(br.readLine()).intValue();
						} catch (Exception e) {
							System.out.println("Failed to read port no. Using default value 22071\n");
						}
					}

					if (br == null) {
						br = getInputReader(app);
						// Both host and port were set in code, so skip both lines to reach the
						// host list.
						br.readLine();		
						br.readLine();		
					}

					String s = "temp";
					while (s != null) {
						try {
							s = br.readLine();
							if (s != null && !s.trim().equals("") && !hostName.contains(s)) {
								// hostName is never cleared, so a host already in the list
								// is not added again on re-init through setApplet.
								hostName.addElement(s);
							}
						} catch (Exception e) {
							s = null;
						}
					}				
					br.close();

					try {
						String tmp = IOUtil.getHostName(app);
						if (tmp != null && !tmp.trim().equals("") && !hostName.contains(tmp)) {
							hostName.addElement(tmp);
						}
					} catch (Exception ey) {;}

				} catch (Exception e) {
					if (customAddress == null)
						System.out.println("Failed to read "+SERVER_CFG+". Use default host " +
							" and port no. "+portno+".");
					if (app != null)
						getDefaultHost(app);
				}
			}
		}
		isInitialized = true;
	}

	/**
	 * With an applet the file is fetched from its code base; otherwise it is opened relative to
	 * the process working directory.
	 */
	private static BufferedReader getInputReader(Applet applet) throws IOException {
    	BufferedReader br = null;
    	if (applet != null) {
    		URL codebase = IOUtil.getCodeBase(applet);
		br = new BufferedReader(new InputStreamReader(new URL(codebase+SERVER_CFG).openStream()));
    	} else {
		br = new BufferedReader(new FileReader(SERVER_CFG));
    	}
		return br;
	}
	
	/**
	  * Set the parent of EspressChart.
	  * @param parent parent object
	  * 		<code>java.applet.Applet</code> or <code>java.awt.Frame</code>
	  */
	public static final void setParent(Object parent) {
		if (parent instanceof Applet)
			setApplet((Applet) parent);
		else if (parent instanceof Frame)
			setFrame((Frame) parent);
		else
			setApplet(parentApplet);
	}

	/**
	  * Set the parent which will be used for 
	  * <ul>
	  *	<li>resource bundle by setting locale
	  *	<li>images
	  * </ul>
	  * @param frame parent instance of <code>java.awt.Frame</code>
	  */
	public static final void setFrame(Frame frame) {
		parentFrame = frame;
		setApplet(parentApplet);
	}

	/**
	  * Set the parent which will be used for 
	  * <ul>
	  *	<li>resource bundle by setting locale
	  *	<li>images
	  * </ul>
	  * @param app parent instance of <code>java.applet.Applet</code>
	  */
	public static final void setApplet(Applet app) {
		// Clearing the flag makes init re-read the config file; this is the only way shown to
		// re-apply setAddress or a changed file.
		isInitialized = false;
		init(app);
	}
    	
	/**
	  * Set the parent which will be used for 
	  * <ul>
	  *	<li>resource bundle by setting locale
	  *	<li>images
	  * </ul>
	  * @param comp parent instance of <code>java.awt.Component</code>
	  */
	public static final void setComponent(Component comp) {
		parentComp = comp;
	}
	
	/**
	  * Get the parent of EspressChart
	  * @return parent instance of <code>java.applet.Applet</code>  or 
	  *		<code>java.awt.Frame</code>
	  */
	public static final Object getParent() {
		return parentApplet != null ? (Object)parentApplet : parentFrame;
	}

	/**
	  * Get the parent frame for chart on java.awt.Frame
	  * @return parent instance of <code>java.awt.Frame</code>
	  */
	public static final Frame getFrame() {
		return parentFrame;
	}

	/**
	  * Get the parent applet for chart on java.applet.Applet
	  * @return parent instance of <code>java.applet.Applet</code>
	  */
	public static final Applet getApplet() {
		return parentApplet;
	}

	/**
	  * Get the parent component for chart
	  * @return parent instance of <code>java.awt.Component</code>
	  */
	public static final Component getComponent() {
		// Precedence: frame, then applet, then the plain component.
		return parentFrame != null ? (Component)parentFrame :
			parentApplet != null ? (Component)parentApplet : parentComp;
	}

	/**
	  * Use http tunneling to avoid network complexity (such as firewall)
	  */
	public static void useHttp() {
		myFact = myHttpFact;
	}

	/**
	  * Use socket to connect to server
	  */
	public static void useSocket() {
		myFact = mySockFact;
	}

	/**
	  * User customized connection method.
	  */
	public static void setConnectionFactory(IConnectionFactory fact) {
		myFact = fact;
	}

	/**
	  * Connect the server using the url.
	  */
	public static void setConnectURL(String connectURL) {
		try {
			// A malformed URL is ignored and the previous value is kept.
			ServerMessage.connectURL = new URL(connectURL);
		} catch (Exception e) {;}
	}

	/**
	  * Connects to server
	  */
	public static IConnection createConnection() throws IOException {
		// A connect URL overrides both the chosen factory and the host and port settings.
		if (connectURL != null) {
			return new HttpConnection(connectURL);
		} else {
			IConnection conn;
			try {
				conn = myFact.createConnection(address, portno, hostName);
			} catch (Exception e) {
				if (myFact instanceof SocketConnectionFactory) {
					System.out.println("Fail to use SOCKET:  Try to use HTTP Connection!");
					// The switch is permanent: every later connection uses HTTP too. A failure of
					// the retry propagates unwrapped.
					myFact = myHttpFact;
					conn = myFact.createConnection(address, portno, hostName);
				} else
					throw new IOException(e.toString());
			}
			return conn;
		}
	}

	/**
	  * Get server information (for debug purpose)
	  */
	public static String getServerInfo() {
		if (connectURL != null)
			return connectURL.toString();
		else 
			return address+":"+portno;
	}

	/**
	  * Get server information (for debug purpose)
	  */
	public static String getAddress() {
		if (connectURL != null)
			return connectURL.toString();
		else 
			return address.toString();
	}

	/**
	  * Set maximum record limit
	  */
	public static void setRecordLimit(int count) {
		recordLimit = count;
	}

	public static boolean exceedLimit(int count) {
		// Negative means no limit. The limit itself counts as exceeded: with 100, a count of 99 is
		// false and 100 is true; a limit of 0 makes every count exceed.
		if (recordLimit < 0)
			return false;
		else
			return count >= recordLimit;
	}

	/**
	  * Set encoding for XML file in network, such as XML chart file.
	  * If you encounter problem in double-byte when using XML to request
	  * chart, set this parameter to solve the problem.
	  */
	public static void setXMLEncoding(String enc) {
		xmlEncoding = enc;
	}

	/**
	  * Set server address on the CHART/COMMON SERVER
	  * by host name or IP address.
	  */
	public static void setAddress(String inetAdd) throws UnknownHostException {
		// Resolved at once, but connections keep using the current address until init runs again
		// and copies this in.
		customAddress = InetAddress.getByName(inetAdd);
	}

	/**
	  * Set server port number on the CHART/COMMON SERVER
	  */
	public static void setPortNumber(int serverport) {
		// Used by the very next connection; a non-default value also stops init from reading the
		// port from the file.
		portno = serverport;
	}

	public static void setHosts(Vector hosts) {
		// A null list is replaced by an empty Vector on the next init.
		hostName = hosts;
	}
}
