/*
 * Resolves placeholders in report text at run time: a word after "#" that names a registered
 * variable is replaced by that variable's value, and then each stored unique-key token that stands
 * as a whole whitespace-delimited word is replaced by its mapped value. The variable list starts
 * with TOTALPAGES, whose value comes from the ReportInfo page count. The token-to-value map is
 * filled by addUniqueKeyValue or read, saved by write, and cloned by the copying constructor.
 * getRunTimeValue runs both passes in that order.
 */
package sellerio.reportdesigner.PageViewer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;

// Value table
public class ValueTable {
  static final String PREFIX = "#";
  ReportInfo reportInfo;
  Hashtable uniqueKey; // The token is the Unique Key, and the value is the Unique Key value.
  Vector key; // the variable names that can be referenced with the PREFIX in a value.

  public ValueTable(ReportInfo reportInfo) {
    this.reportInfo = reportInfo;
    uniqueKey = null;
    addBasicKeys();
  }

  /**
   * Copies the other table's lists instead of calling addBasicKeys, so a source with a null
   * variable list yields a copy with no TOTALPAGES either.
   */
  public ValueTable(ReportInfo reportInfo, ValueTable valueTable) {
    this.reportInfo = reportInfo;

    // copy the variable list.
    if (valueTable.key != null) {
      key = (Vector) valueTable.key.clone();
    } else {
      key = null;
    }

    // copy the unique key list.
    if (valueTable.uniqueKey != null) {
        uniqueKey = (Hashtable) valueTable.uniqueKey.clone();
    } else {
        uniqueKey = null;
    }
  }

  private void addBasicKeys() {
    // At run time, these keys are replaced with their current values.
    addKey("TOTALPAGES"); // the total pages of the report at run time
  }

  private void addKey(String keyStr) {
    if (key == null) {
      key = new Vector();
    }
    // Removing before adding keeps names unique and moves a re-added name to the end.
    key.removeElement(keyStr);
    key.addElement(keyStr);
  }
  private void removeKey(String keyStr) {
    if (key == null) return;
    key.removeElement(keyStr);
  }
  public String[] getAllVariables() {
    // Returns null, not an empty array, when no variables are registered.
    if (key == null) return null;
    int size = key.size();
    if (size == 0) return null;
    String[] keyArray = new String[size];
    for (int i = 0; i < size; i ++) {
      keyArray[i] = (String) key.elementAt(i);
    }
    return keyArray;
  }

  public String findValue(String keyStr) {
    if (keyStr == null) return null;
    if (key == null) return null;
    
    boolean found = false;
    int size = key.size();
    for (int i =0; i < size; i ++) {
      // Names match case-insensitively, so "#totalpages" resolves too; a registered name other
      // than TOTALPAGES still yields null.
      if (keyStr.equalsIgnoreCase((String) key.elementAt(i))) {
        found = true;
        break;
      }
    }
    if (!found) return null;
    
    if (keyStr.equalsIgnoreCase("TOTALPAGES")) {
      return getTotalPages();
    }
    return null;
  }
  String getTotalPages() {
    int t = reportInfo.getTotalPages();
    // A count of zero or less returns the bare name, so "Page #TOTALPAGES" becomes "Page
    // TOTALPAGES" rather than keeping the "#"; with 12 pages it becomes "Page 12".
    if (t>0) {
      return (t+"");
    } else {
      return "TOTALPAGES";
    }
  }
  
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //                  Unique Key related                                                                                   //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public String findUniqueKeyValue(String token) {
    if (uniqueKey == null) return token;
    Object o;
    // Returning the token itself when unmapped lets callers use the result directly.
    if ((o = uniqueKey.get(token)) == null) return token;
    return (String)o;
  }
  public void addUniqueKeyValue(String token, String key) {
      if (uniqueKey == null) {
        uniqueKey = new Hashtable();
      } else {
        uniqueKey.remove(token);
      }
      // Because any old entry was removed above, mapping a token to itself simply deletes that
      // token's mapping.
      if (!token.equals(key)) {
        uniqueKey.put(token, key);
      }
  }
  public int countUniqueKeys() {
    if (uniqueKey == null) return 0;
    return uniqueKey.size();
  }
  public Enumeration getUniqueKeyList() {
    if (uniqueKey == null) return null;
    return uniqueKey.keys();
  }
  public Enumeration getUniqueElementList() {
    if (uniqueKey == null) return null;
    return uniqueKey.elements();
  }
  void write(DataOutput dataOutput) throws IOException {
    if (uniqueKey != null) {
        // Writes the entry count, then each token followed by its value; read consumes the same
        // layout.
        dataOutput.writeInt(uniqueKey.size());
        Enumeration en = uniqueKey.keys();
        Enumeration em = uniqueKey.elements();
        while(en.hasMoreElements()) {
            IOUtil.writeString(dataOutput, (String)en.nextElement());
            IOUtil.writeString(dataOutput, (String)em.nextElement());
        }
    } else {
        dataOutput.writeInt(0);
    }
  }
  void read(DataInput dataInput, int version) throws IOException {
    // Streams older than version 106 carry no unique-key section, so nothing is consumed.
    if (version < 106) return;
    int num = dataInput.readInt();
    if (num == 0) return;
    String key;
    String token;
    for ( int i = 0 ; i <num ; i ++ ) {
      key = IOUtil.readString(dataInput, true);
      token = IOUtil.readString(dataInput, true);
      // The first string of each pair becomes the token and the second its value.
      addUniqueKeyValue(key, token);
    }
  }
  String getRunTimeUniqueKeyValue(String key) {
    if (uniqueKey == null) return key;
    Enumeration en = uniqueKey.keys();
    Enumeration em = uniqueKey.elements();
    while(en.hasMoreElements()) {
      key = replace(key, (String)en.nextElement(), (String)em.nextElement());
    }
    return key;
  }
  // Replaces each whitespace-delimited occurrence of key in original with token.
  public static String replace(String original, String key, String token){
    int i=original.indexOf(key);
    int len=key.length();
    
    while(i>=0){
      // A match is skipped when the character before or after it is not whitespace; string edges
      // count as boundaries, so replace("a bc abc", "bc", "X") gives "a X abc".
      if ((i> 0 && (original.charAt(i-1)!='\t') && (original.charAt(i-1)!='\n') &&
      (original.charAt(i-1) != '\r') && (original.charAt(i-1)!= '\f') && (original.charAt(i-1)!= ' '))
     || ((i+len < original.length()) &&
     (original.charAt(i+len) != '\t') && (original.charAt(i+len) != '\n') &&
     (original.charAt(i+len) != '\r') && (original.charAt(i+len)!= '\f') && (original.charAt(i+len)!= ' '))
     ){
        i=original.indexOf(key, i+len);
        continue;
       }
      String start="";
      String end="";
      if (i != 0) {
        start = original.substring(0,i);
      }

      if ((i+len) < original.length()) {
        end = original.substring(i+len);
      }
      start+=token+end;
      original=start;
      // Searching resumes after the inserted token so the replacement text is not rescanned from
      // its start; if the token reaches the end, nothing remains to search.
      if( (i + token.length()) < original.length()){
        i=original.indexOf(key,i + token.length());
      } else{
        break;
      }
    }
    return original;
  }  
  
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //                  Runtime value related                                                                                //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Returns the runtime value
   */
  String getRunTimeValue(String value) {
      // This fixed notice string is returned untouched, bypassing both substitution passes.
      if(value.equals("EspressChart evaluation copy by Acme Widgets Ltd. All Rights Reserved.")) return value;
    if (value.indexOf(PREFIX) < 0) {
        return getRunTimeUniqueKeyValue(value);
    }

    // A variable name ends at whitespace or at the next "#", so "#TOTALPAGES#" reads the name
    // TOTALPAGES.
    String delims = " \t\n\r" + PREFIX;
    String newValue = new String(value);

    int ptr = 0;
    while ((ptr = newValue.indexOf(PREFIX, ptr)) >= 0) {
      int size = newValue.length();
      // A "#" that is the last character has no name after it and is left as is.
      if (ptr < size-1) {
        // If the last character is # in the value, then do not check whether the characters after it are variables or not.
        String tmp = newValue.substring(ptr+1, size);
        StringTokenizer st = new StringTokenizer(tmp, delims);
        if (st.hasMoreTokens()) {
          String key = st.nextToken();
          String token = findValue(key);
          // The tokenizer skips leading delimiters, so for "# TOTALPAGES" it still returns
          // TOTALPAGES; the startsWith check rejects that case so only a name directly after "#"
          // is substituted.
          if (token != null && tmp.startsWith(key)) {
            newValue = newValue.substring(0, ptr) + token + newValue.substring(ptr+1+key.length(), size);
          }
        }
      }
      ptr ++;
    }
    // Unique-key replacement runs on the text after variable substitution.
    return getRunTimeUniqueKeyValue(newValue);
  }
}
