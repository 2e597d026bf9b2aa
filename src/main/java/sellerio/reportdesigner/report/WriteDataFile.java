package sellerio.reportdesigner.report;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.util.internal.IOUtil;

/**
 * This class is to write the generated file to local disk or to the server
 * according to the network/server status 
 */
public class WriteDataFile {
	
	//parameters related to HTML export
	boolean createHtml = false; 
	boolean useSwing = false;
	boolean usePageViewer = false;
	boolean useXML = false;
    private String securityLevelForHTML = null;


    /**
     * take the data and path as parameter and decide to output to server or to local disk;
     * an HTTP url can only be written through the server
     *
     * @param data a byte array which is the report data
     * @param fileName the file name to save for local disk and server
     * @throws Exception if any error occurs
     */
    public void output(byte[] data, String fileName) throws Exception {
		// Only the server branch below stores the result of replacing '\' with '/'. The client
		// branch opens the name as given.
		fileName.replace('\\', '/');
		//logic for server, if check UseServer				
		if(ServerMessage.useServer) {
			//if this is a HTTP URL
			if(fileName.startsWith("http://") || fileName.startsWith("https://")) {
				// HTTP URLs go with containFullPath false, so sendToServer first converts them
				// through IOUtil.extractHostPath.
				sendToServer(data, fileName, false);
			}
			//if not HTTP URL, send to servlet for processing
			else {
				//change '\' to '/'
                fileName = fileName.replace('\\', '/');
                // A name that starts with '/' or contains ":/" (e.g. "C:/out/a.png" once
                // backslashes are replaced) is sent unchanged. Any other name is converted to a
                // full path in sendToServer.
                boolean isAbsolute = fileName.startsWith("/") || fileName.indexOf(":/") >= 0;
				sendToServer(data, fileName, isAbsolute);
			}
		}
		//logic client side
		else {
			//if this is a HTTP URL
			if(fileName.startsWith("http://") || fileName.startsWith("https://")) {
				// Without the server an HTTP URL cannot be written, so this fails before any file
				// is created.
				throw new IOException("Cannot write to HTTP URL :" + fileName);
			}			
			//if this is a local directory, file name is not null, using file IO
			FileOutputStream f_out = new FileOutputStream(fileName);
			try {
				new DataOutputStream(f_out).write(data, 0, data.length);
				f_out.flush();
			} finally {
				f_out.close();
			}
		}		
	}//end of output
	
	
	/**
	 * HTML report related properties
	 */
	void generateHtmlFile(boolean createHtml, boolean useSwing, boolean usePageViewer, boolean useXML, String securityLevelForHTML){
		this.createHtml = createHtml;
		this.useSwing = useSwing;
		this.useXML = useXML;
		this.securityLevelForHTML = securityLevelForHTML;
		this.usePageViewer = usePageViewer;
    }//end of method
	
	
	/**
	 * The request is a header and then the raw data: short 1076, int data length, path, full-path
	 * flag, the four HTML flags, and the security level. The order written here is the request
	 * format.
	 */
	void sendToServer(byte[] data, String path, boolean containFullPath) throws Exception {
		new ServerMessage();	
		
		IConnection connection = null;
			
		//if not a full path, convert to a full path
		if(!containFullPath) {
			path = IOUtil.extractHostPath(path, ServerMessage.getApplet());		
		}
			
		//construct a request to server
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(50);
		DataOutputStream  data_cmd = new DataOutputStream(bytes);
		data_cmd.writeShort(1076);
		data_cmd.writeInt(data.length);
		IOUtil.writeString(data_cmd, path);
		data_cmd.writeBoolean(containFullPath);
		data_cmd.writeBoolean(createHtml); 
		data_cmd.writeBoolean(useSwing);
		data_cmd.writeBoolean(usePageViewer);
		data_cmd.writeBoolean(useXML);
	    IOUtil.writeStr(data_cmd, securityLevelForHTML);
	    
		//try to create a new http connection to the servlet
		try {
			//if the connection can not be successfully established, report UI
			connection = ServerMessage.createConnection();				
			byte[] requestBytes = bytes.toByteArray();				
			// The content length counts header and payload together, e.g. a 40-byte header and
			// 1000 data bytes give 1040.
			connection.setContentLength(requestBytes.length + data.length);
			connection.getOutputStream().write(requestBytes);
			connection.getOutputStream().write(data);
			connection.getOutputStream().flush();			
		}//end of try
		catch(Exception e) {
			//UI error message
			if(connection != null) {
				connection.close();
			}
			// Any failure while connecting or sending ends up as this one message, and the cause
			// is not kept.
			throw new IOException("Failed to connect to server !");				
		}
			
		//read the response of the server
		try {
			
			//declare data str
			DataInputStream str = new DataInputStream(connection.getInputStream());
					
			//read the error code and message
			String errorString = IOUtil2.getErrorString(str.readInt());
			String errorMessage = IOUtil.readString(str, true);
			connection.close();
			
			//return UI error message if the report is not written successfully
			if (errorString != null) {
				// The connection is already closed here. The catch below closes it again and
				// ignores any error from that second close.
				throw new IOException(errorString + "\n" + errorMessage );
			}
			
			return;
		}
		//exception handling
		catch(Exception e) {
			//close the connection
			try {connection.close();}
			catch(Exception ee) {}
			//throw the exception again
			throw e;
		}
	}//end of sendToServer


}//end of class
