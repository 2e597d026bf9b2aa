/*
 * A query input parameter that holds an ordered Vector of values instead of a single value, and
 * relies on the superclass for the shared fields. write emits a header and the shared details,
 * then a presence flag, a count and each value encoded for the parameter's SQL type; readHelper
 * reads that layout back after the superclass part. writeXML and readXMLHelper carry the same list
 * as a MULTIVALUE_LIST element. getValue and setValue map the single-value interface onto the
 * first element.
 */
package sellerio.common.paramquery;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.XMLUtil;

/**
 * IQueryMultiValueInParam implementation class.
 *
 */
public class QueryMultiValueInParam extends QueryInParam implements IQueryMultiValueInParam {

 /**
  * Null is kept distinct from an empty list: null writes a false flag in binary form and no list
  * element in XML.
  */
 Vector values;

 protected QueryMultiValueInParam() {
  values = null;
 }

 public QueryMultiValueInParam(int ids[], String p_name, String p_label, boolean p_optional, String dataType, String sqlType, int sqlLength, Object minValue, Object maxValue, Vector iniValue) {
  super(ids, p_name, p_label, p_optional, dataType, sqlType, sqlLength, minValue, maxValue);
  values = iniValue;
 }

 /**
  * Stores whatever the delegate's getValues returns; no copy is made here.
  */
 public QueryMultiValueInParam(IQueryMultiValueInParam delegate, String defaultLabel) {
  super(delegate, defaultLabel);
  this.values = delegate.getValues();
 }

 /**
  * Compares element by element, so order matters, and a null matches only a null; for example [a,
  * null] equals [a, null] but not [null, a].
  */
 boolean equals(QueryInParam dDelegate) {
  if (dDelegate == null) {
   return false;
  }
  if (!(dDelegate instanceof QueryMultiValueInParam)) {
   return false;
  }
  if (!super.equals(dDelegate)) {
   return false;
  }
  if (values == null && ((QueryMultiValueInParam) dDelegate).getValues() == null) {
   return true;
  }
  if (values == null || ((QueryMultiValueInParam) dDelegate).getValues() == null) {
   return false;
  }
  Vector cValues = ((QueryMultiValueInParam) dDelegate).getValues();
  if (values.size() != cValues.size()) {
   return false;
  }
  for (int i = 0; i < values.size(); i++) {
   if (values.elementAt(i) == null || cValues.elementAt(i) == null) {
    if (values.elementAt(i) == null && cValues.elementAt(i) == null) {
     continue;
    } else {
     return false;
    }
   }
   if (!values.elementAt(i).equals(cValues.elementAt(i))) {
    return false;
   }
  }
  return true;
 }

 /**
  * The stricter superclass check runs first, then the same list comparison as equals.
  */
 boolean exactEquals(QueryInParam dDelegate) {
  if (dDelegate == null) {
   return false;
  }
  if (!super.exactEquals(dDelegate)) {
   return false;
  }
  return equals(dDelegate);
 }

 // write

 public void write(DataOutput output) throws java.io.IOException {
  // identifier, multi-value type code and format version
  output.writeInt(-1);
  output.writeInt(42);
  output.writeInt(1);
  writeDetails(output);
  // The flag lets readHelper tell a null list from an empty one, which would otherwise both be
  // written with no values.
  if (values != null) {
   output.writeBoolean(true);
   output.writeInt(values.size());
   for (int i = 0; i < values.size(); i++) {
    try {
     // Any encoding failure becomes an IOException that carries the original message.
     DataType.write(output, getSqlType(), values.elementAt(i));
    } catch (Exception e) {
     throw new java.io.IOException("Value for parameter does not match the SQL type.\n" + e.toString());
    }
   }
  } else {
   output.writeBoolean(false);
  }
 }

 // read

 protected void readHelper(DataInput input, int version, int intType) throws java.io.IOException {
  super.readHelper(input, version, intType);
  // When the flag is false, values keeps whatever it already held rather than being set to null.
  if (input.readBoolean()) {
   values = new Vector();
   int i = input.readInt();
   for (int j = 0; j < i; j++) {
    values.addElement(DataType.read(input, getSqlType(), intType, true));
   }
  }
 }

 // writeXML

 public void writeXML(DataOutput output) throws java.io.IOException {
  writeXML(output, -1);
 }

 public void writeXML(DataOutput output, int iType) throws java.io.IOException {
  // The superclass writes the opening part, and the closing PARAMETER tag is written at the end of
  // this method, after the value list.
  super.writeXML(output, iType, false);
  if (values != null) {
   output.writeBytes("<MULTIVALUE_LIST>");
   for (int i = 0; i < values.size(); i++) {
    output.writeBytes("<MULTIVALUE_VALUE>" + XMLUtil.encodeXML(DataType.write(values.elementAt(i))) + "</MULTIVALUE_VALUE>");
   }
   output.writeBytes("</MULTIVALUE_LIST>");
  }
  output.writeBytes("</PARAMETER>\n");
 }

 // readXMLHelper

 protected void readXMLHelper(org.w3c.dom.Node docNode, int sType) throws Exception {
  super.readXMLHelper(docNode, sType);
  org.w3c.dom.NodeList tmpNodeList = docNode.getChildNodes();
  for (int i = 0; i < tmpNodeList.getLength(); i++) {
   org.w3c.dom.Node tmpNode = tmpNodeList.item(i);
   // Each matching child builds a fresh Vector, so if there are several lists, only the last one
   // is kept.
   if (tmpNode.getNodeName().equalsIgnoreCase("MULTIVALUE_LIST")) {
    values = new Vector();
    org.w3c.dom.NodeList valueList = tmpNode.getChildNodes();
    for (int j = 0; j < valueList.getLength(); j++) {
     org.w3c.dom.Node valueNode = valueList.item(j);
     if (valueNode.getNodeName().equalsIgnoreCase("MULTIVALUE_VALUE")) {
      values.addElement(DataType.read(XMLUtil.readText(valueNode)));
     }
    }
   }
  }
 }

 // IQueryMultiValueInParam interface
 /**
  * IQueryInParam mandatory method.
  */
 public Object getValue() {
  // Returns null both when the list is null and when it is empty.
  if (this.values != null) {
   if (values.size() > 0) {
    return values.elementAt(0);
   }
  }
  return null;
 }

 /**
  * IQueryInParam mandatory method.
  */
 public void setValue(Object newValue) {
  // Replaces any existing list, so a null argument yields a one-element list holding null.
  this.values = new Vector();
  values.addElement(newValue);
 }

 /**
  * Get multivalues of the parameters.
  */
 public Vector getValues() {
  return this.values;
 }

 /**
  * Set multiple values for the parameters.
  */
 public void setValues(Vector newValues) {
  this.values = newValues;
 }
}
