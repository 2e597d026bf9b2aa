/*
 * Deletes a file on the local disk or, when ServerMessage.useServer is set, sends a delete request
 * for it to the server and maps the int reply to a boolean.
 */
package sellerio.common.util.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;

public class DeleteFile {
    String filename=null;
    ServerMessage sm;
    /**
     * Backslashes become forward slashes, so both the local and the server branch see the path in
     * one form.
     */
    public DeleteFile(String file) {
       filename=file;
       filename=filename.replace('\\','/');
    }
    public boolean delete() {
      if(!ServerMessage.useServer) {
         File f=new File(filename);
         if(f.exists()) {
            // Local mode returns false for a missing file as well as for a failed delete.
            return f.delete();
         } else {
            return false;
         }
      } else {
          IConnection con=null;
          try {
               con = ServerMessage.createConnection();
               ByteArrayOutputStream bao=new ByteArrayOutputStream(1024);
               DataOutputStream output=new DataOutputStream(bao);
               // The request is a short request code followed by the path in IOUtil's string form;
               // the content length is set before the body is written.
               output.writeShort(25331);
               IOUtil.writeString(output,filename);
               byte[] content = bao.toByteArray();
               con.setContentLength(content.length);
               con.getOutputStream().write(content);
               con.getOutputStream().flush();
               DataInputStream input=new DataInputStream(con.getInputStream());
              int msg=input.readInt();
               con.close();
               // A reply of 0 means success; 6 and any other value give false.
               switch(msg) {
                        case 0: return true;
                        case 6: return false;
                }
            } catch(Exception e) {
                // On any failure the connection is closed if one exists, and the call reports
                // false.
                try{
                    con.close();
                }catch(Exception e1){
                    
                }
                return false;
            }
          return false;
      }
    }

}
