/*
 * Renames a file, either locally with File.renameTo or, when ServerMessage.useServer is set, by
 * sending both names to the server over an IConnection and reading back an int status. The
 * constructor normalises both names to forward slashes.
 */
package sellerio.common.util.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;

public class RenameFile {

	String filename = null;
	String newfilename = null;
 	ServerMessage sm;

	public RenameFile(String fname,String nname) {
		filename = fname.replace('\\','/');
	 	newfilename = nname.replace('\\','/');
    }

     public boolean rename() {
        // Identical names count as success without any file or server access. The comparison runs
        // on the slash-normalised names.
        if(filename.equals(newfilename)) return true;
     	 if(!ServerMessage.useServer){
			File file = new File(filename);
		   if(file.exists())
			return file.renameTo(new File(newfilename));
		   else
		    return false;
      }
      else {
       IConnection connection = null;
       int error_code;
	      try {
		   connection = ServerMessage.createConnection();
			ByteArrayOutputStream b = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(b);
           // The request is a fixed short value, then the old and new names. A reply status of 0
           // means success; every other status, like any exception, yields false.
           out.writeShort(23868);
           
           IOUtil.writeString(out,filename);
      	IOUtil.writeString(out,newfilename);

			byte info[] = b.toByteArray();
			connection.setContentLength(info.length);
			connection.getOutputStream().write(info);
			connection.getOutputStream().flush();

			DataInputStream in = new DataInputStream(connection.getInputStream());
			error_code = in.readInt();
			connection.close();
    }
         catch(Exception e){
				try {
         		connection.close();
         	 }
         	catch(Exception e1){

         	}
         	return false;
		}
			switch (error_code) {
			case 0:
				 return true;
			case 6:
				return false;
			default:
				 return false;
         }
	 }
 }

}
