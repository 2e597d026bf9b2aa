/*
 * Writes a copy of a text file to a temporary file with one line swapped. Locally this uses
 * readers and writers; in server mode the file names and strings are sent to the server and an int
 * status is read back. In the local branch the original file is only read, and the result is
 * written to tempfilename.
 */
package sellerio.common.util.internal;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.FileWriter;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;

public class ReplaceFile {

	String filename = null;
	String tempfilename = null;
 	ServerMessage sm;

	public ReplaceFile(String fname,String tfname) {
		filename = fname;
		tempfilename = tfname;
    }
   /**
    * Derives the temp name from the existing file, so "page.html" gives "page_tmp.html".
    */
   public ReplaceFile(String fileExists) {
	 //temp file generated 
	  filename = fileExists;
    tempfilename = QbUtil.getDHTMLTempFileName(fileExists);
  }

  	public boolean replace(String oldstr,String newstr) {
	 // copy the file to the temp file, replacing the first line that ends with oldstr
  	if(!ServerMessage.useServer){
  	FileReader fr = null;
  	FileWriter fw = null;
  	try {
        		fr = new FileReader(filename);
        		BufferedReader br = new BufferedReader(fr);
        		fw = new FileWriter(tempfilename);
       		 String line ;
       		 boolean replaced = false;
       		 // Only the first line ending with oldstr is replaced, as a whole line, by newstr.
       		 // Every line is written with "\n".
       		 while ((line = br.readLine()) != null) {
            		// endsWith is a suffix match, so an empty oldstr matches the very first line.
            		// The method returns true whether or not any line matched.
            		if (line.endsWith(oldstr) && replaced == false) {
                			fw.write( newstr+"\n" );
                			replaced = true;
                       }
            		else fw.write(line+"\n");
      	 	}
      		fr.close();
      		fw.flush();
      		fw.close();
      		return true;
       }
   	catch (Exception e) {
     		// Any failure lands here, not only a missing file. The reader and writer are closed
     		// before false is returned.
     		System.out.println("No file found");
     		try { if (fr != null) fr.close(); } catch (Exception e1) { }
     		try { if (fw != null) fw.close(); } catch (Exception e1) { }
      		return false;
     	}
     }
      else {
       IConnection connection = null;
       int error_code;
	      try {
		 	connection = ServerMessage.createConnection();
			ByteArrayOutputStream b = new ByteArrayOutputStream(1024);
			DataOutputStream out = new DataOutputStream(b);
           // The request is a fixed short value, then the file, the temp file, oldstr and newstr
           // in that order. A reply status of 0 gives true and any other status gives false.
           out.writeShort(23866);
           
           IOUtil.writeString(out,filename);
      	IOUtil.writeString(out,tempfilename);
      	IOUtil.writeString(out,oldstr);
      	IOUtil.writeString(out,newstr);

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
