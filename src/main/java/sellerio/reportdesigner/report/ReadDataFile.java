/*
 * Opens report data sources and turns them into byte streams or result sets. Each entry point
 * changes backslashes to slashes and routes the name the same way. A name with "://" after at
 * least two characters is opened as a URL. Otherwise, when ServerMessage.useServer is false, a
 * name starting with "/" or holding ":" is read from disk and any other name is resolved against
 * the applet code base or through IOUtil; when it is true the request goes to the server. The
 * getFromServer overloads fill in defaults and end in one method that writes a request, reads a
 * status code and a length-prefixed body, and returns the body as an in-memory stream. The
 * instance keeps the last locally opened stream so close() can release it.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.net.URL;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.util.internal.CastUtil;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.XMLQueryResultSet;

public class ReadDataFile
{
	/**
	 * Set only by the URL and local branches of getInputStream; the server branch returns a
	 * buffered stream and leaves this field untouched, so close() and the failure cleanup release
	 * whatever stream was last assigned here.
	 */
	java.io.InputStream inputStream;
	
	/**
	 * Same as the two-argument form with lock false, so a server read never sends the lock-release
	 * request.
	 */
	public java.io.DataInputStream getInputStream(String fileName) throws Exception
	{
		 return getInputStream(fileName,false);
    }
    
    /**
     * With lock true, a successful server read is followed by releaseFileLock for the same name;
     * in the URL and local branches lock has no effect.
     */
    public java.io.DataInputStream getInputStream(String fileName,boolean lock) throws Exception
	{
		java.applet.Applet applet = ServerMessage.getApplet();
		// Kept because the URL branch opens the name as given, with any backslashes intact, while
		// every other branch uses the slash form.
		String oldFileName = fileName;
		fileName = fileName.replace('\\', '/');
		
		try
		{
			if(fileName.indexOf("://") > 1)
			{
			   URL url = new URL(oldFileName);
			   java.net.URLConnection con = url.openConnection();
			   inputStream = con.getInputStream();

			   return new java.io.DataInputStream( inputStream );
			}
			else if( !ServerMessage.useServer )
			{
			   // Checked after the slash conversion, so "C:\data\r.txt" becomes "C:/data/r.txt",
			   // contains ":" and is read directly from disk.
			   if(fileName.startsWith("/") || fileName.indexOf(":") >= 0)
			   {
			      inputStream = new java.io.FileInputStream( fileName );
			      return new java.io.DataInputStream( inputStream );
			   }
			   else
			   {
			   	  if(applet != null)
			      {
			   	  	 // The code base string is joined straight to the name, so "sub/r.txt" is
			   	  	 // resolved under the applet's code base.
			   	  	 URL url = new URL(IOUtil.getCodeBase(applet) + fileName);
			   	  	 inputStream = url.openStream();
				   	 return new java.io.DataInputStream( inputStream );
			   	  }
			      else
     		      {
			   	  	 inputStream = IOUtil.createFileInputStream( fileName );
			   	  	 return new java.io.DataInputStream( inputStream );
     		      }
			   }
			}
			else
				return getFromServer(fileName, false, null, null, null, 20876, lock);
		}
		catch (Exception e)
		{
			// Closes what the field holds before rethrowing, so a stream opened before the failure
			// does not stay open.
			if(inputStream != null)
				try
				{
					inputStream.close();
				}
				catch (Exception e1){}
			// throw the exception out.
			throw e;
		}
	}
	
	/**
	 * Routes the name like getInputStream but builds an XMLResultSet through reflection, choosing
	 * the constructor by argument type: a String for URLs and code-base names, a File for local
	 * paths, and an InputStream read from the server otherwise.
	 */
	IResultSet createXMLResultSet(String fileName) throws Exception
	{
	    java.applet.Applet applet = ServerMessage.getApplet();
		String oldFileName = fileName;
		fileName = fileName.replace('\\', '/');
		
	    if(fileName.indexOf("://") > 1)
	    {
	        // Class objects are looked up once and kept in the static fields at the end of the
	        // class; classForName turns a missing class into an Error.
	        return createXMLResultSetInstance(
	            new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass },
	            new Object[] { oldFileName } );
	    }
	    else if( !ServerMessage.useServer )
	    {
	        if(fileName.startsWith("/") || fileName.indexOf(":") >= 0)
	            return createXMLResultSetInstance(
	                new Class[] { fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass },
	                new Object[] { new java.io.File(fileName) } );
	        else
	        {
	            if(applet != null)
	            	return createXMLResultSetInstance(
	                    new Class[] { stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass },
	                    new Object[] { IOUtil.getCodeBase(applet) + fileName } );
	            else
	                return createXMLResultSetInstance(
	                    new Class[] { fileClass == null ? (fileClass = classForName("java.io.File")) : fileClass },
	                    new Object[] { IOUtil.createFile(fileName) } );
	        }
	    }
	    else
	        return createXMLResultSetInstance(
	            new Class[] { inputStreamClass == null ? (inputStreamClass = classForName("java.io.InputStream")) : inputStreamClass },
	            new Object[] { getInputStream(fileName) } );
	}

	/**
	 * Looks up XMLResultSet by name at run time and calls the public constructor whose parameter
	 * types match cls exactly; a missing class or constructor raises the checked reflection
	 * exception, and an exception inside the constructor arrives wrapped in
	 * InvocationTargetException.
	 */
	IResultSet createXMLResultSetInstance(Class[] cls, Object[] param) throws Exception
	{
	    Class strClass = Class.forName("sellerio.reportdesigner.util.XMLResultSet");            
	    java.lang.reflect.Constructor constructor = strClass.getConstructor(cls);
	    
	    return (IResultSet)constructor.newInstance(param);
	}
	
	/**
	 * Routes the query's file name the same way; in the URL, disk-path and code-base cases it
	 * rewrites the name stored in queryInfo, so the caller's object keeps the resolved name
	 * afterwards.
	 */
	IResultSet createXMLQueryResultSet(XMLFileQueryInfo queryInfo) throws Exception
	{
	    java.applet.Applet applet = ServerMessage.getApplet();
		
		String fileName = queryInfo.getFileName();
		String oldFileName = new String(fileName);
		fileName = fileName.replace('\\', '/');
		
	    if(fileName.indexOf("://") > 1)
	    {
	    	queryInfo.setFileName(oldFileName);
	    	return new XMLQueryResultSet(queryInfo);
	    }
	    else if( !ServerMessage.useServer )
	    {
	        if(fileName.startsWith("/") || fileName.indexOf(":") >= 0)
	    	{
	    		queryInfo.setFileName(fileName);
	        	return new XMLQueryResultSet(queryInfo);
	    	}
	        else
	        {
	            if(applet != null)
		    	{
	            	queryInfo.setFileName(IOUtil.getCodeBase(applet) + fileName);
	                return new XMLQueryResultSet(queryInfo);
		    	}
	            else
			    {
	                // The other constructor is used here and in the server branch, taking the
	                // opened File or stream together with the field, condition, DTD and verify
	                // settings copied out of queryInfo.
	                return new XMLQueryResultSet ( IOUtil.createFile(fileName), queryInfo.getFieldInfo(),
		                         queryInfo.getCondition(), queryInfo.getConditionInfo(), 
		                         queryInfo.getDTDName(), queryInfo.isVerify() ); 
			    }
	        }
	    }
	    else
	        return new XMLQueryResultSet( getInputStream(fileName), queryInfo.getFieldInfo(),
	                         queryInfo.getCondition(), queryInfo.getConditionInfo(), 
	                         queryInfo.getDTDName(), queryInfo.isVerify() );
	}

	/**
	 * Locally the named class is instantiated with its public no-argument constructor and its
	 * getResultSet() is called; on the server path the name is sent with code 32415 and source
	 * type 6, and the reply is decoded into column data and then into a result set.
	 */
	IResultSet getClassResultSet(String className) throws Exception
	{
	    IResultSet resultSet;
	    
	    if ( !ServerMessage.useServer )
	    {
	        Class classObj = null;
	        Object objInstance = null;
	        
	        try
	        {
	        	classObj = Class.forName( className );
	        }
	        catch( Exception e )
	        {
	            // Each local step replaces the caught exception with a fixed message, so the
	            // underlying cause and stack trace do not reach the caller.
	            throw new Exception( className +" not found!");
	        }
	        
	        try
	        {
	        	objInstance = classObj.getConstructor().newInstance();
	        }
	        catch( Exception e1 )
	        {
	            throw new Exception( "Cannot create " +className +"!");
	        }
	        
	        java.lang.reflect.Method method;
	        Object result = null;
	        
	        try
	        {
	        	method = classObj.getMethod("getResultSet" );
	            result = method.invoke( objInstance );
	        
	            if( result instanceof IResultSet )
	            {
	            	resultSet = (IResultSet) result;
	            }
	            else
	            {
	               	// A result that is neither IResultSet nor sellerio.util.IResultSet makes this
	               	// cast throw, which the catch below reports as a getResultSet() failure; a
	               	// null result passes the cast and reaches CastUtil.cast as null.
	               	sellerio.util.IResultSet oldResultSet = (sellerio.util.IResultSet) result;
	          	   	resultSet = CastUtil.cast( oldResultSet );
	            }           
	        }
	        catch(Exception err)
	        {
	            throw new Exception( "Cannot execute getResultSet()!");
	        }
	   }
	   else
	   {
	   	   resultSet = ColData.getResultSet( DataFileInput.getColDataFromStream( getFromServer(
	   	   	className, false, null, null, null, 32415, false, 6 ) ) );
	   }
	   
	   return resultSet;
	}

	/**
	 * Closes only the stream kept in the field; server reads need no closing because their data is
	 * already in memory.
	 */
	public void close() throws Exception
	{
		if(inputStream != null)
			inputStream.close();
	}

	/**
	 * Defaults lock to false.
	 */
	static java.io.DataInputStream getFromServer(String fileName, boolean eliminateEmpty,
		boolean[] visibles, FilterInfo filterInfo, PreprocInfo preprocInfo, int funcCode ) throws Exception
	{
		return getFromServer(fileName, eliminateEmpty, visibles, filterInfo, preprocInfo, funcCode, false);
	}

	/**
	 * Defaults the source type to 2.
	 */
	static java.io.DataInputStream getFromServer(String fileName, boolean eliminateEmpty,
		boolean[] visibles, FilterInfo filterInfo, PreprocInfo preprocInfo, int funcCode,
		boolean lock ) throws Exception
	{
		return getFromServer(fileName, eliminateEmpty, visibles, filterInfo, preprocInfo, funcCode,
			lock, 2);
	}

	/**
	 * Passes no XML query info, so this overload cannot be used with code 24327.
	 */
	static java.io.DataInputStream getFromServer(String fileName, boolean eliminateEmpty,
		boolean[] visibles, FilterInfo filterInfo, PreprocInfo preprocInfo, int funcCode,
		boolean lock, int sourceType ) throws Exception
	{
		return getFromServer(fileName, eliminateEmpty, visibles, filterInfo, preprocInfo, funcCode,
			lock, null, sourceType);
	}

	/**
	 * The request is a short function code and the name; 28816 then adds the eliminateEmpty flag,
	 * the visibility array, the filter and preprocessing sections and the source type; 24327 and
	 * 32415 send the same without the filter section, and 24327 then appends queryInfo, which must
	 * be non-null for that code.
	 */
	static java.io.DataInputStream getFromServer(String fileName, boolean eliminateEmpty,
		boolean[] visibles, FilterInfo filterInfo, PreprocInfo preprocInfo, int funcCode,
		boolean lock, XMLFileQueryInfo queryInfo, int sourceType ) throws Exception
	{
		fileName = fileName.replace('\\', '/');

		ServerMessage msg = new ServerMessage();
		IConnection con = ServerMessage.createConnection();
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(50);
		java.io.DataOutputStream dos = new java.io.DataOutputStream( bos );
		dos.writeShort(funcCode);
		IOUtil.writeString( dos, fileName );
		
		// Request codes 20876 and 25578 send only the file name
		if(funcCode == 28816)
		{
		   dos.writeBoolean( eliminateEmpty );
	       IOUtil.writeBooleans( dos, visibles );
	       
	       // A null filter sends just false; a non-null one sends true followed by its own
	       // serialized form, and the preprocessing info below follows the same pattern.
	       if ( filterInfo != null )
	       	   dos.writeBoolean( true );
	       else
	       	   dos.writeBoolean( false );

	       if ( filterInfo != null )
	       		filterInfo.writeAsStream( dos );
	       	    
	       if ( preprocInfo != null )
	       	   dos.writeBoolean( true );
	       else
	       	   dos.writeBoolean( false );

	       if ( preprocInfo != null )
	       		preprocInfo.writeAsStream( dos );
				
		   dos.writeInt(sourceType);		
		   
		}
		else if(funcCode == 24327 || funcCode == 32415)
		{
		   dos.writeBoolean( eliminateEmpty );
	       IOUtil.writeBooleans( dos, visibles );
	       
	       if ( preprocInfo != null )
	       	   dos.writeBoolean( true );
	       else
	       	   dos.writeBoolean( false );

	       if ( preprocInfo != null )
	       		preprocInfo.writeAsStream( dos );
				
		   dos.writeInt(sourceType);		
		   
		   if(funcCode == 24327)
			queryInfo.write( dos );
		}

		byte data[];

		try
		{
			// The length is declared before any bytes are written, from the same buffer contents
			// that are sent next.
			con.setContentLength(bos.toByteArray().length);
			con.getOutputStream().write(bos.toByteArray());
			con.getOutputStream().flush();
		}
		catch(Exception writeEx)
		{
			// Closes the connection before rethrowing so a failed write does not leave it open.
			con.close();

			// throw the exception out
			throw writeEx;
		}
		
		try
		{
			java.io.DataInputStream dis = new java.io.DataInputStream(con.getInputStream());
			// The reply starts with an int status: zero means a body follows; any other value ends
			// the read with an IOException whose text is the mapped message followed by a string
			// read from the reply.
			int errorCode = dis.readInt();

			if(errorCode != 0)
			{
				
				throw new IOException( IOUtil2.getErrorString(errorCode) + IOUtil.readString(dis, true));
			}
			
			// The body is an int length and exactly that many bytes; readFully throws if the reply
			// ends early, and a negative length fails the allocation, both going through the
			// cleanup below.
			int dataLength = dis.readInt();			
			data = new byte[dataLength];
			dis.readFully( data, 0, dataLength );
			dis.close();
			// The connection is closed before the caller sees the data, which is why the whole
			// body is buffered instead of being returned as a live stream.
			con.close();

			try
			{
				// The lock is released only after a successful read, and a failure to release is
				// ignored so it cannot discard data already received.
				if ( lock  )
					releaseFileLock(fileName);
			}
			catch ( Exception err1 ){}
		}
		catch(Exception e)
		{
			try
			{
				con.close();
			}
			catch(Exception e1){}

			// throw the exception out
			throw e;
		}
		catch(Error e1)
		{
			// Errors such as running out of memory on a large length are turned into a plain
			// Exception carrying only the message, after the connection is closed.
			try
			{
				con.close();
			}
			catch(Exception e){}

			// Rethrow the error as an exception.
			throw new Exception(e1.getMessage());
		}

		return new java.io.DataInputStream(new java.io.ByteArrayInputStream( data ));
	}	
	

	/**
	 * This method will return the error based on the error code.
	 * @param errorCode	The error code.
	 */
	public static final String getErrorString(int errorCode)
	{
		String errorString;
		// Code 0 yields null; for example, code 7 reaches the default branch and produces a
		// message naming 7.
		switch(errorCode)
		{
		case 0 :
			errorString = null;
			break;

		case 3 :
			errorString = "Failed to write the file to disk !";
			break;

		case 1 :
			errorString = "Unable to read data from database !";
			break;

		case 2 :
			errorString = "Server out of memory.\nPlease try again later.";
			break;
			
		case 4 :
			errorString = "Too many users are currently logged onto the server.\n Please try again later.";
			break;

		default :
			errorString = "Uknown error code " + errorCode + "!";
			break;
		}

		return errorString;
	}

	
	private static void releaseFileLock(String fileName) throws Exception
	{
		// Sends code 26000 with the name and reads back a status; with ServerMessage.useServer
		// false nothing is sent.
		if ( !ServerMessage.useServer )
			return;

			java.io.ByteArrayOutputStream bos =
				new java.io.ByteArrayOutputStream(50);

			java.io.DataOutputStream dos = new java.io.DataOutputStream( bos );

			dos.writeShort(26000);

			IOUtil.writeString( dos, fileName );

			IConnection con = ServerMessage.createConnection();

			String errorMsg = null;

			try
			{
				con.setContentLength(bos.toByteArray().length);
				con.getOutputStream().write(bos.toByteArray());
				con.getOutputStream().flush();
			}
			catch(Exception writeEx)
			{
				con.close();
				// throw the exception out
				throw writeEx;
			}
			try
			{
				java.io.DataInputStream dis =
					new java.io.DataInputStream(con.getInputStream());
	
				int errorCode = dis.readInt();
	
				// The failure message is only recorded here and thrown at the end, so the stream
				// and connection are closed first.
				if(errorCode != 0)
					errorMsg = "Failed to release lock on file '" + fileName + "'.";

				dis.close();
				con.close();
			}
			catch(Exception e)
			{
				try
				{
					con.close();
				}
				catch(Exception e1){}
				throw e;
			}
			if ( errorMsg != null )
				throw new Exception( errorMsg );
	}

	/**
	 * Unlike the other overloads, this always sends code 25333, writes the given funcCode as an
	 * int after the source type, always includes the filter section and appends the optional
	 * parameter set; the reply has the same status, length and body layout.
	 */
	public static java.io.DataInput getFromServer(String fileName, boolean eliminateEmpty,
		boolean[] visibles, FilterInfo filterInfo, PreprocInfo preprocInfo,
		int sourceType, int funcCode, QueryInParamSet vParam ) throws Exception
	{
		java.io.DataInputStream dis = null;
		IConnection con = null;
		try {
		    con = ServerMessage.createConnection();
			java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(1024);
			java.io.DataOutputStream dos = new java.io.DataOutputStream( bos );
			dos.writeShort(25333);
			// The int 2 and the true written after the name are fixed fields of this request.
			dos.writeInt(2);
			IOUtil.writeString( dos, fileName );
			
			dos.writeBoolean(true);
			
			dos.writeBoolean( eliminateEmpty );
			IOUtil.writeBooleans( dos, visibles );
			if ( filterInfo != null )
				dos.writeBoolean( true );
			else
				dos.writeBoolean( false );
			if ( filterInfo != null )
				filterInfo.writeAsStream( dos );
			if ( preprocInfo != null )
				dos.writeBoolean( true );
			else
				dos.writeBoolean( false );
			if ( preprocInfo != null )
				preprocInfo.writeAsStream( dos );
			dos.writeInt(sourceType);
			
			dos.writeInt(funcCode);
			if (vParam != null)
				dos.writeBoolean(true);
			else
				dos.writeBoolean(false);

			if (vParam != null)
				vParam.write(dos);

			con.setContentLength(bos.toByteArray().length);
			con.getOutputStream().write(bos.toByteArray());
			con.getOutputStream().flush();
			dis = new java.io.DataInputStream(con.getInputStream());
			int errorCode = dis.readInt();
			if(errorCode != 0)
				throw new IOException( sellerio.reportdesigner.report.IOUtil2.getErrorString(errorCode)
					+ IOUtil.readString(dis, true));
			int dataLength = dis.readInt();
			byte[] data = new byte[dataLength];
			dis.readFully( data, 0, dataLength );
			dis.close();
			con.close();
	
			return new java.io.DataInputStream(new java.io.ByteArrayInputStream( data ));
		} catch(Exception e) {
			try
			{
				// If createConnection itself failed, con is still null; the exception from this
				// close is swallowed and the original one rethrown.
				con.close();
			}
			catch(Exception e1){}

			// throw the exception out
			throw e;
		} catch(Error e1)
		{
			try
			{
				con.close();
			}
			catch(Exception e){}

			// Rethrow the error as an exception.
			throw new Exception(e1.getMessage());
		}
	}	

	/**
	 * Wraps Class.forName so it can be used inside expressions without a checked exception; a
	 * missing class becomes NoClassDefFoundError.
	 */
	static Class classForName(String name)
	{
	    try { return Class.forName(name); }
	    catch( ClassNotFoundException e ) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	/**
	 * Filled lazily by createXMLResultSet on first need and reused afterwards.
	 */
	private static Class stringClass, fileClass, inputStreamClass;
}
