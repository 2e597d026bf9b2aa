package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.util.ColInfo;

/**
 * Loads reports and templates either from the server or from a local file,
 * depending on ServerMessage.useServer.
 */
public class LoadXMLReport {
    /**
     * Name including the .xml extension, as set by loadReportFromFile.
     */
    protected String filename = null;
    protected int version;
    protected String registryID;
    protected String dataSourceID;
    protected String dataSourceLoc;
    protected Vector parameters;
    //support different source data type
    protected int sourceData;
    protected int originalSourceData = -1;
    //Source data type values
    String sourceFile;
    XMLFileQueryInfo xmlFileQueryInfo;
    String jndiName;
    String homeName;
    String remoteName;
    String selectedMethodName;
    Object[] selectedMethodParamVal;
    Hashtable environment;
    Hashtable fontMapping;
    ColData[] originalColDataFromMemSource;
    ColInfo[] colInfo;
    boolean retrieveColInfoOnly;
    Object[] sourceList;
    int[] sourceType;
    String queryFilename;
		// for ParameterQuery 
    QueryFileInfo queryFileInfo;
    String[] modDataSourceArr;
    protected DBInfoBasic dbInfo;
    protected DrillDownNode drillDownNode = null;
    protected Vector subReports = null;
    protected Vector childDrillDownNodes = null;
    protected boolean inServer = false;
    /**
     * Set only by local loads. When it is non-null, the getters read from it instead of the fields
     * on this object.
     */
    LoadXMLReportHelper helper = null;
    protected boolean useDefaults = false;
    protected boolean applyFormula = false;
    protected boolean usingBackupData = false;
    private boolean fromReportDesigner = false;
    protected String securityLevel = null;
    protected boolean copyEmptySection = true;  

    public LoadXMLReport() {
    }

    public LoadXMLReport(boolean b) {
        fromReportDesigner = b;
    }

    public void setSecurityLevel(String s) {
        securityLevel = s;
    }

    public void setCopyEmptySection(boolean bool) {
        copyEmptySection = bool;
    }

    /**
     * Shortcut for loadReportFromFile(filename, null).
     * The .xml extension of the filename is optional.
     */
    public Report loadReportFromFile(String filename) throws Exception {
        return loadReportFromFile(filename, null);
    }

    /**
     * Shortcut for loadReportFromFile(filename, parameters, false).
     * The .xml extension of the filename is optional.
     */
    public Report loadReportFromFile(String filename, Vector parameters) throws
            Exception {
        return loadReportFromFile(filename, parameters, false);
    }

    /**
     * Shortcut for loadReportFromFile(filename, parameters, colInfoOnly, promptParamValue),
     * where parameter values are prompted for unless this loader was created from the
     * report designer.
     *
     * @param filename the filename to be opened, the .xml extension is not required
     * @param parameters the initial parameter values
     * @param colInfoOnly signals if only the column information is to be retrieved
     */
    public Report loadReportFromFile(String filename, Vector parameters, boolean colInfoOnly)
            throws Exception {
        return loadReportFromFile(filename, parameters, colInfoOnly, !fromReportDesigner);
    }

    /**
     * Shortcut for loadReportFromFile(filename, parameters, null, colInfoOnly, promptParamValue).
     *
     * @param filename the filename to be opened, the .xml extension is not required
     * @param parameters the initial parameter values
     * @param colInfoOnly signals if only the column information is to be retrieved
     * @param promptParamValue controls whether parameter values are prompted for
     */
    public Report loadReportFromFile(String filename, Vector parameters, boolean colInfoOnly,
            boolean promptParamValue) throws Exception {
        return loadReportFromFile(filename, parameters, null, colInfoOnly,
                promptParamValue);
    }

    /**
     * Loads the report from the local file, or from the server when
     * ServerMessage.useServer is set.
     */
    public Report loadReportFromFile(String filename, Vector parameters, Vector extraParams,
            boolean colInfoOnly, boolean promptParamValue) throws Exception {
        // The check ignores case, so "a.XML" is kept as is and "a" becomes "a.xml".
        if (filename.toUpperCase().endsWith(".XML") == false) {
            filename = filename + ".xml";
        }

        this.filename = filename;

        if (ServerMessage.useServer == false) {
            ReadDataFile readFile = new ReadDataFile();
            IStoredDataLoader loader = null;

            // A new helper per local load; the getters then report this load's results.
            helper = new LoadXMLReportHelper(this);
            helper.promptParamValue = promptParamValue;

            // readFile is closed whether or not loadReport returns normally.
            try {
                return helper.loadReport(readFile.getInputStream(filename), parameters, extraParams, colInfoOnly);
            } finally {
                readFile.close();
            }
        } else {
            return loadReportFromServer(filename, parameters, extraParams, colInfoOnly, promptParamValue);
        }
    }
    
    /**
     * Requests the report from the server and loads it from the response.
     */
    private Report loadReportFromServer(String filename, Vector parameters, Vector extraParams,
          boolean colInfoOnly, boolean promptParamValue) throws Exception {
        DataInputStream dataStream = getInputStreamFromServer(filename);

        // Options are copied before loadReport runs, since they affect how the stream is read.
        LoadReport loadReport = new LoadReport(fromReportDesigner);
        loadReport.setSecurityLevel(securityLevel);        
        loadReport.setBackupDataUsed(usingBackupData);
        loadReport.setCopyEmptySection(copyEmptySection);
        loadReport.useDefaults = this.useDefaults;
        loadReport.retrieveColInfoOnly = retrieveColInfoOnly;
        loadReport.promptParamValue = promptParamValue;
        Report report = loadReport.loadReport(dataStream, parameters, extraParams, colInfoOnly);
        // The server path stores these results in fields, which the getters return while helper is
        // null.
        drillDownNode = loadReport.getDrillDownNode();
        subReports = loadReport.getSubReports();
        helper = null;
        return report;
    }

    /**
     * Shortcut for loadTemplateFromFile(filename, false, parent).
     *
     * @throws Exception
     */
    public Report loadTemplateFromFile(String filename, Report parent)
            throws Exception {
        return (loadTemplateFromFile(filename, false, parent));
    }

    /**
     * Loads the template, with or without the .xml extension in the filename,
     * from the local file or from the server depending on ServerMessage.useServer.
     * The "keepData" option only applies to loading from the local file.
     *
     *  @throws Exception
     */
    public Report loadTemplateFromFile(String filename, boolean keepData, Report parent)
            throws Exception {
        if (filename.toUpperCase().endsWith(".XML") == false) {
            filename = filename + ".xml";
        }

        // keepData reaches only the local helper; the server path does not pass it.
        if (ServerMessage.useServer == false) {
            ReadDataFile readFile = new ReadDataFile();
            IStoredDataLoader loader = null;

            helper = new LoadXMLReportHelper(this);

            try {
                return helper.loadTemplate(parent, readFile.getInputStream(filename, true), keepData);
            } finally {
                readFile.close();
            }
        } else {
            return loadTemplateFromServer(filename, parent);
        }
    }

    /**
     * Reads the template from a specified byte array.
     *
     * @param array the byte array contains the report information
     */
    public Report loadTemplateFromByteArray(byte[] array, Report parent)
            throws Exception {
        // the server is only used when the XML handling is not available locally
        if ((ServerMessage.useServer == true) && (IOUtil.isXMLIncluded() == false)) {
            // The server is used only when server mode is on and XML handling is not available
            // locally.
            return loadTemplateFromServer(array, parent);
        }

        helper = new LoadXMLReportHelper(this);

        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        DataInputStream is = new DataInputStream(bais);
        Report report = helper.loadTemplate(parent, is);

        is.close();
        bais.close();

        return report;
    }

    public void setBackupDataUsed(boolean b) {
        usingBackupData = b;
    }

    public boolean isBackupDataUsed() {
        return usingBackupData;
    }

    /**
     * Returns the root node of the sub-reports dependency tree.
     */
    public DrillDownNode getDrillDownNode() {
        // A helper from a local load takes precedence over the fields filled by a server load.
        if (helper == null) {
            return drillDownNode;
        } else {
            return helper.getDrillDownNode();
        }
    }

    /**
     * Returns the vector of the sub-reports in this report.
     */
    public Vector getSubReports() {
        if (helper == null) {
            return subReports;
        } else {
            return helper.getSubReports();
        }
    }

    /**
     * Returns the source data type value.
     *
     * @return the source data type value
     */
    public int getSourceDataType() {
        if (helper == null) {
            return sourceData;
        } else {
            return helper.getSourceDataType();
        }
    }

    /**
     * Returns the original source data type value.
     *
     * @return the original source data type value
     */
    public int getOriginalSourceDataType() {
        if (helper == null) {
            return originalSourceData;
        } else {
            return helper.getOriginalSourceDataType();
        }
    }

    public DBInfoBasic getDBInfo() {
        if (helper == null) {
            return dbInfo;
        } else {
            return helper.getDBInfo();
        }
    }

    /**
     * Returns the child nodes vector.
     *
     * @return a vector with all the drill down child nodes
     */
    public Vector getChildNodes() {
        if (helper == null) {
            return childDrillDownNodes;
        } else {
            return helper.getChildNodes();
        }
    }

    private Report loadReportFromServer(String filename, Vector parameters, boolean colInfoOnly)
            throws Exception {
        return loadReportFromServer(filename, parameters, null, colInfoOnly, !fromReportDesigner);
    }

    private Report loadTemplateFromServer(String filename, Report parent)
            throws Exception {
        DataInputStream dataStream = getInputStreamFromServer(filename);
        LoadReport loadReport = new LoadReport(fromReportDesigner);

        Report report = loadReport.loadTemplate(parent, dataStream);

        return report;
    }

    private Report loadTemplateFromServer(byte[] array, Report parent)
            throws Exception {
        DataInputStream dataStream = getInputStreamFromServer(array);
        LoadReport loadReport = new LoadReport(fromReportDesigner);

        Report report = loadReport.loadTemplate(parent, dataStream);

        return report;
    }

    /**
     * Request: a two-byte code, then the filename. Response: an int status (0 means success), an
     * int length, then that many bytes of report.
     */
    private DataInputStream getInputStreamFromServer(String filename)
            throws Exception {
        // Backslashes become forward slashes, for example a\b.xml becomes a/b.xml.
        filename = filename.replace('\\', '/');

        //open the connection for this session
        ServerMessage message = new ServerMessage();
        IConnection conn = message.createConnection();

        //construct the message
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(50);
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        outputStream.writeShort(25578);
        IOUtil.writeString(outputStream, filename);

        //send the message over
        try {
            byte[] msg = byteStream.toByteArray();
            // The content length must equal the number of bytes written next.
            conn.setContentLength(msg.length);
            conn.getOutputStream().write(msg);
            conn.getOutputStream().flush();
        } catch (Exception e) {
            conn.close();
            throw e;
        }

        //read the status and the report data from the response
        byte[] reportArray = null;

        try {
            DataInputStream inputStream = new DataInputStream(conn.getInputStream());
            int status = inputStream.readInt();
            // A non-zero status becomes an IOException whose text joins the status message with
            // the string the server sends.
            if (status != 0) {
                throw new IOException(IOUtil.getErrorString(status) + IOUtil.readString(inputStream, true));
            }

            //get the report now
            int len = inputStream.readInt();
            reportArray = new byte[len];
            // readFully blocks until len bytes arrive and throws EOFException if the stream ends
            // first.
            inputStream.readFully(reportArray, 0, len);
            inputStream.close();
            conn.close();
        } catch (Exception e) {
            // The connection is closed on any failure. A failing close is ignored so the original
            // exception propagates.
            try {
                conn.close();
            } catch (Exception ee) {
            }

            throw e;
        } catch (Error e) {
            // An Error is rethrown as an Exception carrying only its message, so callers need to
            // catch only Exception.
            try {
                conn.close();
            } catch (Exception ee) {
            }

            throw new Exception(e.getMessage());
        }

        //create and return the report stream now
        ByteArrayInputStream byteIn = new ByteArrayInputStream(reportArray);
        // The whole report is held in memory, and the connection is already closed.
        DataInputStream dataIn = new DataInputStream(byteIn);

        return dataIn;
    }

    /**
     * Same exchange, but the payload is the template bytes preceded by their length.
     */
    private DataInputStream getInputStreamFromServer(byte[] array)
            throws Exception {
        //open the connection for this session
        ServerMessage message = new ServerMessage();
        IConnection conn = message.createConnection();

        //construct the message
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(50);
        DataOutputStream outputStream = new DataOutputStream(byteStream);

        outputStream.writeShort(25993);
        outputStream.writeInt(array.length);

        //send the message over
        try {
            byte[] msg = byteStream.toByteArray();
            // The header is 2 + 4 = 6 bytes, so a 100-byte template gives a content length of 106.
            conn.setContentLength(msg.length + array.length);
            conn.getOutputStream().write(msg);
            conn.getOutputStream().write(array);
            conn.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
            conn.close();
            throw e;
        }

        //read the status and the report data from the response
        byte[] reportArray = null;

        try {
            DataInputStream inputStream = new DataInputStream(conn.getInputStream());
            int status = inputStream.readInt();
            if (status != 0) {
                throw new IOException(IOUtil.getErrorString(status) + IOUtil.readString(inputStream, true));
            }

            //get the report now
            int len = inputStream.readInt();
            reportArray = new byte[len];
            inputStream.readFully(reportArray, 0, len);
            inputStream.close();
            conn.close();
        } catch (Exception e) {
            try {
                e.printStackTrace();
                conn.close();
            } catch (Exception ee) {
            }

            throw e;
        } catch (Error e) {
            try {
                conn.close();
            } catch (Exception ee) {
            }

            throw new Exception(e.getMessage());
        }

        //create and return the report stream now
        ByteArrayInputStream byteIn = new ByteArrayInputStream(reportArray);
        DataInputStream dataIn = new DataInputStream(byteIn);

        return dataIn;
    }

 
    /**
     * Sets whether this class is used inside the server.
     */
    public void setInServer(boolean inServer) {
        this.inServer = inServer;
    }

    public String getFullFilename() {
        return filename;
    }
}
