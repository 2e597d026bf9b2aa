/*
 * Parses delimited text into an array of ColData columns and accepts two layouts, choosing between
 * them by inspecting the first non-empty line. getColData turns unquoted pipes into newlines and
 * hands a StreamTokenizer to readRecord. If every token on that first line names a data type,
 * readRecord uses readColumnFormat, which reads a types line, a names line and then rows.
 * Otherwise readSpreadSheetFormat treats the line as column headers over row-headed numeric rows.
 * Both paths rely on StreamResultSet.readLine with end-of-line tokens made significant, while
 * getErrorString and getValue are standalone helpers.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.internal.DataType;
import sellerio.reportdesigner.util.SimpleSpreadSheet;
import sellerio.reportdesigner.util.StreamResultSet;

public final class IOUtil2 {
        
    /**
     * Returns null for 0, an empty string for codes 1, 3 and 5, a retry message for 2 and 4, and
     * an unknown-code message naming any other value.
     */
    public static final String getErrorString(int err) {
       String errStr = null;
       if (err!=0) {
            switch(err) {
                case 1: errStr = ""; break;
                case 2:
                    errStr = "Server out of memory.\n Please try again later."; break;
                case 4: 
                    errStr = "Too many users logged onto the server. \n Please try again later."; 
                    break;
                case 3: errStr = ""; break;
                case 5: 
                    String acstr = "Access Denied."; errStr = ""; break;
                default: errStr = "Uknown error code " + err + "!";
            }
       }
       return errStr;
    }
    
    /**
     * Builds the cleaned string one character at a time, then tokenizes it and parses the result
     * with readRecord.
     */
    public static ColData[] getColData(String data) throws Exception {
        String str = "";
        char ch;
        int size = data.length();
        boolean canReplaceNL = true;  
        // The '|' pipe symbol replaces the newline symbol only if it's not inside single quote marks
                                      
        for (int i = 0; i < size; i++) {
            ch = data.charAt(i);
            // Each single quote flips the quoting state, so a pipe between a quote and the next
            // one is kept; for example a|'b|c' becomes a, a newline, then 'b|c'.
            if (ch == '\'') {
                canReplaceNL = !canReplaceNL;
            }   	 
            else if ((ch == '|')) {
                if (canReplaceNL) {
                    ch = '\n';
                }
            }  
            str += ch;
        }
    	 		    
    	StreamTokenizer st = new StreamTokenizer(new StringReader(str));
    	
    	return readRecord(st);
    }
    
    public static ColData[] readRecord(StreamTokenizer st) throws Exception{
    	
    	Vector v = new Vector();
    	
    	// End-of-line tokens must be significant so that readLine returns one line at a time,
    	// because the layout test below looks at exactly one line.
    	st.eolIsSignificant(true);
    	
    	// Blank lines are skipped; a 0 result from readLine before any non-empty line means the
    	// input ended, which is reported as an IOException.
    	do {
    		if (StreamResultSet.readLine(st, v, true)==0) {
    			throw new IOException("Premature EOF encountered when reading column types!");
    		}
    	} while (v.size()==0);
    	
    	if (isTypeHeader(v)) {
    		return readColumnFormat(st, v);
    	}
    	else {
    		return readSpreadSheetFormat(st, v);
    	}
    }
    
    /**
     * True only when no token is a Number and DataType.findType accepts each string without
     * throwing, so any numeric token on the line selects the spreadsheet layout.
     */
    private static boolean isTypeHeader(Vector v) {
    	for (int i = 0, size = v.size(); i < size; i++) {
    		Object o = v.elementAt(i);
    		if (o instanceof Number) {
    			return false;
    		}
    		else {
    			try {
    				DataType.findType((String)o);
    			}
    			catch (Exception e) {
    				return false;
    			} 
    		}
    	}
    	return true;
    }
    
    private static ColData[] readColumnFormat(StreamTokenizer st,
    		                             Vector v) throws Exception {
    	
    	// read the column names
    	Vector<String> cv = new Vector<String>();
    	
    	// The line after the type line holds the column names, read with readLine's flag set to
    	// false, and its count must equal the number of types.
    	do {
    		if (StreamResultSet.readLine(st, cv, false)==0) {
    			throw new IOException("Premature EOF encountered when reading column names!");
    		}
    	} while (cv.size()==0);
    	
    	int numCols = v.size();
    	
    	if (cv.size()!=numCols) {
    		throw new IOException("The number of column names must be = " + numCols);
    	}
    	
    	// One extra slot is kept for a generated Count column that is appended after the data has
    	// been read.
    	ColData[] cols = new ColData[numCols + 1];
    	for (int i = 0; i < numCols; i++) {
    		cols[i] = new ColData(cv.elementAt(i),
    			DataType.findType((String)v.elementAt(i)));
    	}
    	
    	int type = 1;
    	int lineno;
    	Object coldata = null;
    	// Reading stops when readLine returns anything but 1, or when ServerMessage.exceedLimit
    	// reports that the first column has grown too large, so long input may be cut short
    	// without an error.
    	while (!ServerMessage.exceedLimit(cols[0].getSize()) && (StreamResultSet.readLine(st, v, true)==type)) {
    		if (v.size()==0) {
    			// empty line, ignore
    			continue;
    		}
    		else if (v.size()!=numCols) {
    			// When the tokenizer stopped on an end-of-line token, lineno has already moved to
    			// the next line, so one is subtracted to report the line of the bad record.
    			lineno = st.lineno() - (st.ttype == StreamTokenizer.TT_EOL ? 1 : 0);
    			throw new IOException(
    				"Insufficient fields for record on line " + lineno);
    		}
    		for (int k = 0; k < numCols; k++) {
    			coldata = v.elementAt(k);
    			// Each field is converted by StreamResultSet.createObject to the data type
    			// declared for its column.
    			cols[k].add(StreamResultSet.createObject(cols[k].getDataType(), coldata, st));
    		}
    	}
        
        // The Count column, of data type 4, holds the row indexes; with three data rows it holds
        // 0, 1 and 2.
        cols[numCols] = new ColData("Count", 4);
    
        for (int i = 0; i < cols[0].getSize(); i++) {
            cols[numCols].add(new Integer(i));
        }
        
    	return cols;
    }
    
    private static ColData[] readSpreadSheetFormat(
           StreamTokenizer st, Vector firstLine) throws Exception {
        Object fobj;
        
        Vector objs = new Vector();
            
        // Every header cell goes through DataType.makeDefaultObject and must yield the same type
        // as the first cell, otherwise an IllegalArgumentException names the offending value.
        fobj = DataType.makeDefaultObject(firstLine.elementAt(0));
        int type = DataType.findType(fobj);
        objs.addElement(fobj);
        
        for (int i = 1, size = firstLine.size(); i < size; i++) {
            Object obj = DataType.makeDefaultObject(firstLine.elementAt(i));
            int datatype = DataType.findType(obj);
            if (datatype!=type) {
               StringBuffer eb = new StringBuffer();
               eb.append("All values on the column header must use the same data type.\nThe first column header type detected is ");
               eb.append(DataType.getTypeName(type));
               eb.append(", but the type of ");
               eb.append(obj);
               eb.append(" is ");
               eb.append(DataType.getTypeName(datatype));
               eb.append(".");
               
               throw new IllegalArgumentException(eb.toString());
            }
            objs.addElement(obj);
        }
        
        int numCols = objs.size();
        Vector[] cols = new Vector[numCols];
        for (int i = 0; i < numCols; i++) {
            cols[i] = new Vector();
        }
        
        // 14 marks that no row header type has been seen yet
        int type0 = 14;
        Vector objs0 = new Vector();
        // Read the first column to get the row names.
        Vector dline = new Vector();
        while (StreamResultSet.readLine(st, dline, true)==1) {
            if (dline.size()==0) {
               // (possibly) empty line. 
               continue;
            }
            else if (dline.size()!=(numCols + 1)) {
               throw new IOException(
                  "Insufficient fields for record on line " + (st.lineno() - (st.ttype == StreamTokenizer.TT_EOL ? 1 : 0)));
            }               
            
            Object obj0 = DataType.makeDefaultObject(dline.elementAt(0));          
            // The first data row fixes the row-header type, and every later row must match it.
            if (type0==14) {
               type0 = DataType.findType(obj0);
            }
            else {
               int t = DataType.findType(obj0);
               if (t!=type0) {
                  StringBuffer eb = new StringBuffer();
                  eb.append("All values on the row header must have the same data type.\nThe first row header type detected is ");
                  eb.append(DataType.getTypeName(type0));
                  eb.append(", but the type of ");
                  eb.append(obj0);
                  eb.append(" is ");
                  eb.append(DataType.getTypeName(t));
                  eb.append(".");
               
                  throw new IllegalArgumentException(eb.toString());
               }
            }
            
            objs0.addElement(obj0);
            
            for (int i = 1; i <= numCols; i++) {
                Object o = DataType.makeDefaultObject(dline.elementAt(i));  
                int tt = DataType.findType(o);
                // Values are type-mapped and must be numeric with a mapped type other than 0.
                tt = DataType.mapType(tt);
                
                if (!DataType.isNumeric(tt) || (tt==0)) {
                   throw new IllegalArgumentException(
                      "All values in the array must be numeric");
                }
                
                // Values are gathered per column here and are transposed into data[row][column]
                // below.
                cols[i - 1].addElement(o);
            }  
        }
        
        Object[] colnames = new Object[numCols];
        for (int i = 0; i < numCols; i++) {
            colnames[i] = objs.elementAt(i);
        }
        
        int numR = objs0.size();
        Object[] rownames = new Object[numR];
        for (int i = 0; i < numR; i++) {
           rownames[i] = objs0.elementAt(i);
        }
        
        // Construct the data. 
        Object[][] data = new Object[numR][numCols]; 
        for (int j = 0; j < numR; j++) { 
            for (int i = 0; i < numCols; i++) {
                Object o = cols[i].elementAt(j);
                // Every cell ends up as a Double; any other Number is converted through
                // doubleValue.
                if (o instanceof Double) {  
                    data[j][i] = o;
                }
                else {
                    data[j][i] = new Double(((Number)o).doubleValue());
                }
            }
        }
                
        // The column headers, row headers and numeric grid are wrapped in a SimpleSpreadSheet and
        // turned into columns by ColData.getColData.
        SimpleSpreadSheet ssp = new SimpleSpreadSheet(rownames, colnames, data);
        return ColData.getColData(ssp);
    }
           
    /**
     * Maps null and any value that is neither numeric nor boolean to 0, a Number to its double
     * value, Boolean true to 1 and Boolean false to 0.
     */
    public static final double getValue(Object value) {
        if (value==null) {
            return 0d;
        }
        else if (value instanceof Number) {
            return ((Number)value).doubleValue();
        }
        else if (value instanceof Boolean) {
            Boolean b = (Boolean)value;
            if (b.booleanValue()) { 
                return 1d;
            }
            else {
                return 0d;
           }
        }
        return 0d;
    }
    
}
