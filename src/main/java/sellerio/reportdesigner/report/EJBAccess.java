/*
 * Turns the result of a named EJB method into report columns, either locally through JNDI and
 * reflection or, when ServerMessage.useServer is set, by sending the request to a server. Locally,
 * the looked-up object is narrowed to the interface class and the method is invoked. Each declared
 * "get" method of the result class is then called on every returned object, giving one ColData per
 * getter plus a trailing "Count" column of row indexes. The server path encodes the same inputs as
 * bytes and decodes the reply into that layout. Column metadata splits the same way, and caught
 * exceptions print a stack trace and yield null.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.util.internal.EJBUtil;
import sellerio.common.util.internal.IOUtil;

public class EJBAccess{

    /**
     * jndiname is looked up in an InitialContext built from table, and i_classname names the
     * interface the found object is narrowed to. r_classname is the class whose getters become
     * columns, and methodname is invoked with mas as its arguments.
     */
    public static ColData[] RetrieveResult(String jndiname, String i_classname, 
                                                 String r_classname, String methodname,
                                                 Object[] mas, Hashtable table) {
        if (!ServerMessage.useServer)  {
            try {
                Class i_class = Class.forName(i_classname);
                Class r_class = Class.forName(r_classname);
                InitialContext ctx = new InitialContext(table);
                Object server;
                // The context is closed in finally, so it is released whether or not the lookup
                // throws.
                try {
                    server = ctx.lookup(jndiname);
                } finally {
                    ctx.close();
                }
                // narrow casts the looked-up reference to the interface type so the Method taken
                // from i_class can be invoked on it.
                Object gets = PortableRemoteObject.narrow(server, i_class);
                Method method_get[] = retrieveGetters(r_class);  //methods retrieved
                // Matched by name alone, so with overloads the first declared match is used; a
                // missing name throws and ends in the null return below.
                Method method = getMethod(i_class, methodname);  //method retrieved
                return getColData(method_get, method, gets, mas);
            } catch (Exception e) {
                e.printStackTrace();
                return  null;
            }      
        } else
            return RetrieveResultFromServer(jndiname, i_classname, r_classname, methodname, mas, table);
    }
    
    /**
     * Request: a fixed short code, the four name strings, an int argument count with a class-name
     * and text pair per argument, then an int entry count with key and value strings. Reply: an
     * int status, 0 meaning success, then an int length and that many bytes for
     * getColDataFromStream.
     */
    public static ColData[] RetrieveResultFromServer(String jndiname, String i_classname, String r_classname, 
                String methodName, Object[] mas, Hashtable table) {
        DataInputStream din = null;
        IConnection con = null;
        byte[] result = null;
        ByteArrayOutputStream bsr = null;    
        try {
            new ServerMessage();
            con = ServerMessage.createConnection();
            bsr = new ByteArrayOutputStream(50);
            DataOutputStream ds = new DataOutputStream(bsr);
            
            ds.writeShort(32416);
            IOUtil.writeString(ds, jndiname);
            IOUtil.writeString(ds, i_classname);
            IOUtil.writeString(ds, r_classname);
            IOUtil.writeString(ds, methodName);
       
                
            // pass parameter objects
            ds.writeInt(mas.length);
            
            // mas must be non-null with no null elements, since its length and each element's
            // class are read; arguments travel only as class name plus toString text.
            for (int i = 0; i < mas.length; i++) {
                IOUtil.writeString(ds, mas[i].getClass().getName());
                IOUtil.writeString(ds,  mas[i].toString());
            }

            //pass environment Hashtable
            int newsize = 0;
            // A null table is sent as an empty environment with count 0.
            if (table != null)
               newsize = table.size();
            
            ds.writeInt(newsize);
           
            if (newsize > 0) {
               Enumeration keys = table.keys();
               while(keys.hasMoreElements()) {
               	  Object key = keys.nextElement();
               	  // Keys and values are cast to String, so any other type throws
               	  // ClassCastException and the call returns null.
               	  IOUtil.writeString(ds, (String)key);
               	  IOUtil.writeString(ds, (String)table.get(key));
               }
            }
                
            result = bsr.toByteArray();
            con.setContentLength(result.length);  
            con.getOutputStream().write(result);
            con.getOutputStream().flush();
            din = new DataInputStream(con.getInputStream());
            int tencode = din.readInt();
            // A nonzero status becomes an IOException holding the error string for that code
            // followed by the message the server appended; the catch below then returns null.
            if (tencode != 0) {
                throw new IOException(IOUtil2.getErrorString(tencode) + IOUtil.readString(din,true));
            } 
            
            // The whole payload is read into memory and the connection closed before decoding
            // starts.
            int isize = din.readInt();
            byte[] iresults = new byte[isize];
            din.readFully(iresults, 0,  isize);
            din.close();
            con.close();
            DataInputStream idin = new DataInputStream(new ByteArrayInputStream(iresults));
        
            return getColDataFromStream(idin);
        } catch (Exception ex) {
            ex.printStackTrace();
            
        try {
           con.close();
        } catch (Exception e1) {
        }
        return null;
       } catch (Error err) {
        try {
           con.close();
        } catch (Exception e) {
        }
        return null;
       }
    }
    
    /**
     * Payload: int row count, int column count, then per column its actual type name, column name
     * and int datatype, then the values row by row as strings. For 2 rows and 3 columns this reads
     * 3 headers and 6 value strings and returns 4 ColData, the last being Count holding 0 and 1.
     */
    private static ColData[] getColDataFromStream(DataInput din) throws Exception {
    	int ncol, parametersSize, tablesize;
        tablesize = din.readInt();
        parametersSize = din.readInt();

        ncol = parametersSize;
        ColData dt[] = new ColData[ncol + 1];
        String[] actualDatatypes = new String[ncol];
        for (int i = 0; i < ncol; i++)
            {
                actualDatatypes[i] = IOUtil.readString(din, true);
                dt[i] = new ColData(IOUtil.readString(din, true), din.readInt(), tablesize);
            }

        // The extra last column, type code 4, records each row's index, matching the local path's
        // Count column.
        dt[ncol] = new ColData("Count", 4, tablesize);
        
        for (int i = 0; i < tablesize; i++) {
        	for (int j = 0; j < ncol; j++)
        		dt[j].add(
        				EJBUtil.getInputValue(actualDatatypes[j], IOUtil.readString(din, true)));
        
            dt[ncol].add(new Integer(i));
        }
        
        return dt;
    }

    //column metadata from the getters of the class, locally or from the server
    public static Vector getColMetaData(String r_classname) {
        // Each getter yields a ColMetaData named by its method name minus "get", so getPrice gives
        // "Price", typed by EJBUtil.mapFieldType of the return type name; unlike the column data
        // there is no Count entry.
        if (!ServerMessage.useServer) {  
            try {                      
                Class r_class = Class.forName(r_classname);
                Method method_get[] = retrieveGetters(r_class);
                Vector metaData = new Vector();
                String colName;
                int colDatatype;                              
                for (int i = 0; i < method_get.length; i++) {
                    colName = method_get[i].getName().substring(3);
                    colDatatype = EJBUtil.mapFieldType(method_get[i].getReturnType().getName());
                    metaData.addElement(new ColMetaData(colName, colDatatype));
                }
                return metaData;
            } catch (Exception e) {
                e.printStackTrace();
                return  null;
            }
               
        } else
            return getColMetaDataFromServer(r_classname);
    }

    /**
     * Sends a fixed short code and the class name; the reply is an int status, then an int count
     * of column name and int type pairs.
     */
    public static Vector getColMetaDataFromServer(String r_classname) {
        DataInputStream din = null;
        IConnection con = null;
        byte[] result = null;
        ByteArrayOutputStream bsr = null;    
    
        try {
            new ServerMessage();
            con = ServerMessage.createConnection();    
            bsr = new ByteArrayOutputStream(50);
            DataOutputStream ds = new DataOutputStream(bsr);
       
            ds.writeShort(32417);
            IOUtil.writeString(ds, r_classname);
      
            result = bsr.toByteArray();
                                                                           
            con.setContentLength(result.length);  
            con.getOutputStream().write(result);
            con.getOutputStream().flush();
            din = new DataInputStream(con.getInputStream());
            int tencode = din.readInt();
            if (tencode != 0) {
                throw new IOException(IOUtil2.getErrorString(tencode) + IOUtil.readString(din,true));
            }   
                   
            int metaDataSize = din.readInt();
            String colName;
            int colDatatype;   
            Vector v = new Vector();
            
            for (int i = 0; i < metaDataSize; i++) {
                colName = IOUtil.readString(din, true);
                colDatatype = din.readInt();
                v.addElement(new ColMetaData(colName, colDatatype));  
            }
         
            din.close();
            con.close();
            return v;
        } catch (Exception ex) {
            ex.printStackTrace();
            
        try {
           con.close();
        } catch (Exception e1) {
        }
        return null;
       } catch (Error err) {
        try {
           con.close();
        } catch (Exception e) {
        }
        return null;
       }
    }

    /**
     * Keeps declared methods of any access level whose names start with "get"; inherited getters
     * are left out, and the order is that of getDeclaredMethods, which the platform leaves
     * unspecified.
     */
    private static Method [] retrieveGetters(Class i_class){
        Method method [] = i_class.getDeclaredMethods();
        //get methods which start with "get"
        Vector vectorMethod = new Vector();
        for(int i=0;i<method.length;i++){
            if(method[i].getName().startsWith("get")){
                vectorMethod.addElement(method[i]);
            }
        }

        Method method_get[] = new Method[vectorMethod.size()];
        for (int i = 0;i<vectorMethod.size();i++) {
            method_get[i] = (Method)vectorMethod.elementAt(i);
        }

        return method_get;
    }

    /**
     * Returns the first declared method whose name equals methodname exactly, or throws
     * RuntimeException when none does.
     */
    private static Method getMethod(Class i_class, String methodname){
        Method method [] = i_class.getDeclaredMethods();
        Method m = null;
        for (int i = 0;i<method.length;i++) {
            if (method[i].getName().equals(methodname)) {
                m = method[i];
                break;
            }
        }

        if(m==null){
            throw new RuntimeException("Method not found!");
        }
        return m;
    }

    /**
     * Builds empty columns, one per getter named as in getColMetaData, plus a final Count column
     * with type code 4, passing -1 as the size where the stream path passes the row count.
     */
    private static ColData[] initColData(Method[] method_get) {
        ColData[] retC = new ColData[method_get.length + 1];
        String cName = "";
        int datatype;
        for (int i = 0; i < method_get.length;i++) {
            cName = method_get[i].getName().substring(3);
            datatype = EJBUtil.mapFieldType(method_get[i].getReturnType().getName());
            retC[i] = new ColData(cName, datatype, -1);

        }
        retC[method_get.length] = new ColData("Count", 4, -1);

        return retC;
    }

    /**
     * Only a Collection result yields rows; an Enumeration or any other type prints a message and
     * the empty columns are still returned. For each row j every getter's value is appended to its
     * column, then j goes to Count; any exception returns null.
     */
    private static ColData[] getColData(Method [] method_get, Method method, Object gets, Object [] mas){
        ColData[] ret = initColData(method_get);

        try{
            Object returnedResultSet = method.invoke(gets,mas);
            Object[] resultSet = null;
            if (returnedResultSet instanceof Collection) {
                resultSet = ((Collection)returnedResultSet).toArray();
            } else if (returnedResultSet instanceof Enumeration) {
                System.out.println("EspressReport now only support EJB2.0");
            } else {
                System.out.println("WRONG RETURN TYPE AFTER INVOKING THE METHOD!!");
            }

            if (resultSet != null) {
                Object res;
                for (int j  = 0; j < resultSet.length; j++) {
                    for (int col = 0; col < method_get.length; col++) {                          
                        // A null argument array calls the getter with no arguments.
                        res  = method_get[col].invoke(resultSet[j],null);
                        ret[col].add(res);
                    }
                    ret[method_get.length].add(new Integer(j));
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
        return ret;
    }
}
