/*
 * Reports the user's language or a system property, read from the local JVM or, when
 * ServerMessage.useServer is set, requested from the server over an IConnection. A failed or
 * unsuccessful server exchange returns a default value instead of throwing.
 */
package sellerio.common.util.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;

public class UserLanguage {
	String userLanguage = null;
	String prop = null;
 	ServerMessage sm;

	public UserLanguage() {

    	}

  	public String getUserLanguage() {
  		 // Starting at 6 means that an exception before the status is read gives the "en"
  		 // fallback. Any status other than 0 also gives "en".
  		 int error_code = 6;
  		 if(!ServerMessage.useServer)
  		 	return System.getProperty("user.language");
  		 IConnection connection = null;
	      try {
			 connection = ServerMessage.createConnection();
			 ByteArrayOutputStream b = new ByteArrayOutputStream(1024);
			 DataOutputStream out = new DataOutputStream(b);
           // The request carries only a fixed short value. The reply is an int status followed by
           // the language string.
           out.writeShort(25332);

           byte info[] = b.toByteArray();
			connection.setContentLength(info.length);
			connection.getOutputStream().write(info);
			connection.getOutputStream().flush();

			DataInputStream in = new DataInputStream(connection.getInputStream());
			error_code = in.readInt();
			userLanguage = IOUtil.readString(in,true);
			connection.close();
    }
         catch(Exception e){
				try {
         		connection.close();
         	 }
         	catch(Exception e1){

         	}
		}
			switch (error_code) {
			case 0:
				 return userLanguage;
			case 6:
				return "en";
			default:
				 return "en";
         }
 }

   public String getSystemProperty(String key) {
  		 int error_code = 6;
  		 if(!ServerMessage.useServer)
  		 	return System.getProperty(key);
  		 IConnection connection = null;
	      try {
			 connection = ServerMessage.createConnection();
			 ByteArrayOutputStream b = new ByteArrayOutputStream(1024);
			 DataOutputStream out = new DataOutputStream(b);
			 // Only os.name and user.language map to a request value; for user.language the same
			 // value as in getUserLanguage is sent.
			 if(key.equals("os.name")) {
				out.writeShort(25335);
			}
			else if(key.equals("user.language")){
				out.writeShort(25332);
			}

           byte info[] = b.toByteArray();
			connection.setContentLength(info.length);
			connection.getOutputStream().write(info);
			connection.getOutputStream().flush();

			DataInputStream in = new DataInputStream(connection.getInputStream());
			error_code = in.readInt();
			prop = IOUtil.readString(in,true);
			connection.close();
    }
         catch(Exception e){
				try {
         		connection.close();
         	 }
         	catch(Exception e1){

         	}
		}
  		 // Fallback for a nonzero status or a failed exchange: "Windows" for os.name and "en" for
  		 // every other key.
  		 String defaultValue = "en";
			 if(key.equals("os.name")){
				 defaultValue="Windows";
			}
			switch (error_code) {
			case 0:
				 return prop;
			case 6:
				return defaultValue;
			default:
				 return defaultValue;
         }
 }
}
