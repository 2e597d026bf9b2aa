/*
 * Holds one report parameter: its name and prompt, whether it maps to a column, a default value, a
 * current value or a list of values, and the names of formulas that use it. As an Operand it
 * evaluates to the current value when one is set and to the default otherwise, whatever the table,
 * row or cell. The binary write/read pair and the writeXML/readXML pair persist the name, column
 * mapping, datatype, default and prompt, but not the current value, the values list or the formula
 * names. The default travels as text: formatDefaultValue renders it and makeDefaultValueFromText
 * parses it back, both keyed by the inherited datatype codes 0 to 5.
 */
package sellerio.reportdesigner.report;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.IQueryInParam;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.internal.FormatUtil;

public class Parameter extends Operand {
  public Parameter() {
    super();
  }

  /**
   * The prompt text starts out equal to the name.
   */
  public Parameter(String name) {
    super();
    this.name = name;
    this.promptText = name;
  }

  /**
   * Unlike the name-only constructor, this one leaves promptText null, so writeXML omits the
   * prompt element.
   */
  public Parameter(String name, Object defaultValue, int datatype) {
    super();
    this.name = name;
    this.defaultValue = defaultValue;
    this.datatype = datatype;
  }

  /**
   * Copies the name, mapping flag, prompt, default and current value from a query parameter and
   * converts its SQL type to an operand datatype; only a multi-value query parameter also fills
   * values and sets the multi-value flag.
   */
  public Parameter(IQueryInParam queryParam) {
    super();
    this.name = queryParam.getParamName();
    this.mapToColumn = queryParam.isMapToColumn();
    this.promptText = queryParam.getPromptName();
    this.datatype = mapToOperandType(queryParam.getSqlType());
    this.defaultValue = queryParam.getDefaultValue();
    this.value = queryParam.getValue();

    if (queryParam instanceof IQueryMultiValueInParam) {
      this.isMultiValueParam = true;
      values = ( (IQueryMultiValueInParam) queryParam).getValues();
    }
  }

  String name;
  boolean mapToColumn;
  /**
   * Persisted alongside mapToColumn in both formats, and stored even when mapToColumn is false.
   */
  int mapColIdx;
  Object defaultValue;
  /**
   * Current value; when it is null, getValue and both evaluation overloads fall back to
   * defaultValue.
   */
  Object value;
  /**
   * Filled only for multi-value parameters; the persistence methods neither write nor read it.
   */
  Vector values;
  String promptText;
  /**
   * Names of formulas that refer to this parameter; it stays null until addFormula is first called
   * or the list is set directly.
   */
  Vector formulaNames;
  boolean isMultiValueParam;

  public String getName() {
    return name;
  }

  public boolean isMapToColumn() {
    return mapToColumn;
  }

  public void setMapToColumn(boolean mapToColumn) {
    this.mapToColumn = mapToColumn;
  }

  public int getMapColIdx() {
    return mapColIdx;
  }

  public void setMapColIdx(int mapColIdx) {
    this.mapColIdx = mapColIdx;
  }

  public String getPromptText() {
    return promptText;
  }

  public void setPromptText(String promptText) {
    this.promptText = promptText;
  }

  public Object getDefaultValue() {
    return defaultValue;
  }

  public void setDefaultValue(Object defaultValue) {
    this.defaultValue = defaultValue;
  }

  public Vector getFormulaNames() {
    return formulaNames;
  }

  public void setFormulaNames(Vector formulaNames) {
    this.formulaNames = formulaNames;
  }

  //////////////////////////////////////////
  public void removeFormula(String formula) {
    // Does nothing when no formula has been registered or the name is null; matching uses equals.
    if (formulaNames == null || formula == null) {
      return;
    }

    for (int i = 0; i < formulaNames.size(); i++) {
      if ( ( (String) formulaNames.elementAt(i)).equals(formula)) {
        formulaNames.remove(formula); // remove the first match
      }
    }
  }

  //////////////////////////////////////////
  public void addFormula(String formula) {
    if (formula == null) {
      return;
    }

    // The list is created on first use, and duplicates are not checked, so adding the same name
    // twice stores it twice.
    if (formulaNames == null) {
      formulaNames = new Vector();
    }

    formulaNames.addElement(formula);
  }

  //////////////////////////////////////////
  public boolean isUsedBy(String formula) {
    if (formulaNames == null || formula == null) {
      return false;
    }

    // Linear scan using equals; it returns false for a null name or an empty list.
    for (int i = 0; i < formulaNames.size(); i++) {
      if (formula.equals( (String) formulaNames.elementAt(i))) {
        return true;
      }
    }

    return false;
  }

  //////////////////////////////////////////
  static public Parameter clone(Parameter param) {
    // The name-only constructor copies the name into the prompt, which the next lines overwrite.
    // The clone gets the same values and formulaNames Vector objects, so once the list exists,
    // addFormula on either parameter also shows on the other.
    Parameter clone = new Parameter(param.getName());
    clone.setMapToColumn(param.isMapToColumn());
    clone.setMapColIdx(param.getMapColIdx());
    clone.setDefaultValue(param.getDefaultValue());
    clone.setPromptText(param.getPromptText());
    clone.setDatatype(param.datatype);
    clone.setValue(param.value);
    clone.setValues(param.values);
    clone.setMultiValueParam(param.isMultiValueParam());
    clone.setFormulaNames(param.formulaNames);

    return clone;
  }

  //////////////////////////////////////////
  public void copy(Parameter param) {
    // Like clone, this takes the other parameter's Vector references rather than copies of them.
    this.name = param.getName();
    this.mapToColumn = param.isMapToColumn();
    this.mapColIdx = param.getMapColIdx();
    this.defaultValue = param.getDefaultValue();
    this.promptText = param.getPromptText();
    this.datatype = param.datatype;
    this.value = param.value;
    this.values = param.values;
    this.setMultiValueParam(param.isMultiValueParam());
    this.formulaNames = param.formulaNames;
  }

  /////////////////////////////////////
  public void setValue(Object value) {
    this.value = value;
  }

  ////////////////////
  public Object getValue() {
    // An explicitly set value always wins; setting it back to null brings the default back.
    if (value != null) {
      return value;
    }
    else {

      return defaultValue;
    }
  }

  /////////////////////////////////////
  public void setValues(Vector values) {
    this.values = values;
  }

  ////////////////////
  public Vector getValues() {
    return values;
  }

  ///////////////////////////////////////////////////
  public Object getValue(ReportTable table, int tabIdx,
                         int orient, int section, int row,
                         int col, Report rpt, ReportCell cell,
                         Object calcData) throws Exception {
    // The table, position and cell arguments are ignored: a parameter yields the same value
    // wherever it is evaluated.
    if (value != null) {
      return value;
    }
    else {
      return defaultValue;
    }
  }

  ///////////////////////////////////////////////////
  public Object getValue(ReportTable table, int tabIdx,
                         int orient, int section, int row,
                         int col, Report rpt, ReportCell cell,
                         Object calcData, boolean isData2) throws
      Exception {
    if (value != null) {
      return value;
    }
    else {
      return defaultValue;
    }
  }

  //////////////////////////
  public String toString() {
    return name;
  }

  //////////////////////////////////////////////////
  public void write(DataOutput dOut) throws IOException {
    // The field order here must match read exactly; the default value travels as text from
    // formatDefaultValue and may be null.
    IOUtil.writeStr(dOut, name);
    dOut.writeBoolean(mapToColumn);
    dOut.writeInt(mapColIdx);
    dOut.writeInt(datatype);
    String str = formatDefaultValue();
    IOUtil.writeStr(dOut, str);
    IOUtil.writeStr(dOut, promptText);
  }

  /////////////////////////////////////////////////////
  public void read(DataInput dIn, int version) throws Exception {
    // datatype is read before the default text because makeDefaultValueFromText picks its parser
    // from it; value, values and formula names keep whatever they held before.
    name = IOUtil.readStr(dIn);
    mapToColumn = dIn.readBoolean();
    mapColIdx = dIn.readInt();
    datatype = dIn.readInt();
    String str = IOUtil.readStr(dIn);
    defaultValue = makeDefaultValueFromText(str);
    promptText = IOUtil.readStr(dIn);
  }

  ///////////////////////////////////////////////////////
  public void writeXML(DataOutput dOut) throws Exception {
    dOut.writeBytes("<PARAMETER>\n");
    // The name, default and prompt elements are written only when non-null, so readXML leaves
    // those fields untouched when they are absent.
    if (getName() != null) {
      dOut.writeBytes("<PARAMETER_NAME>" + XMLUtil.encodeCDATA(getName()) +
                      "</PARAMETER_NAME>\n");
    }
    dOut.writeBytes("<PARAMETER_MAPTOCOLUMN>" + isMapToColumn() +
                    "</PARAMETER_MAPTOCOLUMN>\n");
    dOut.writeBytes("<PARAMETER_MAPCOLIDX>" + getMapColIdx() +
                    "</PARAMETER_MAPCOLIDX>\n");
    dOut.writeBytes("<PARAMETER_DATATYPE>" + datatype +
                    "</PARAMETER_DATATYPE>\n");

    if (getDefaultValue() != null) {
      dOut.writeBytes("<PARAMETER_DEFAULTVALUE>" +
                      XMLUtil.encodeCDATA(formatDefaultValue()) +
                      "</PARAMETER_DEFAULTVALUE>\n");
    }

    if (getPromptText() != null) {
      dOut.writeBytes("<PARAMETER_PROMPTTEXT>" +
                      XMLUtil.encodeCDATA(getPromptText()) +
                      "</PARAMETER_PROMPTTEXT>\n");
    }

    dOut.writeBytes("</PARAMETER>\n");
  }

  /* //////////////////////////////////////////////////////////////
   sample format
   <PARAMETER>
     <PARAMETER_NAME>P0</PARAMETER_NAME>
     <PARAMETER_MAPTOCOLUMN>false</PARAMETER_MAPTOCOLUMN>
     <PARAMETER_MAPCOLIDX>0</PARAMETER_MAPCOLIDX>
     <PARAMETER_DATATYPE>1</PARAMETER_DATATYPE>
     <PARAMETER_DEFAULTVALUE>test</PARAMETER_DEFAULTVALUE>
     <PARAMETER_PROMPTTEXT>P0</PARAMETER_PROMPTTEXT>
   </PARAMETER>
     */
  //////////////////////////////////////////////////////////////
  public void readXML(Node n, int version) throws Exception {
    NodeList nList = n.getChildNodes();
    String str;
    int num;
    // Element names match case-insensitively; unknown elements and whitespace text nodes are
    // skipped.
    for (int i = 0; i < nList.getLength(); i++) {
      Node node = nList.item(i);
      if (node.getNodeName().equalsIgnoreCase("PARAMETER_NAME")) {
        name = LoadXMLReportHelper.readCDATA(node);
      }
      else if (node.getNodeName().equalsIgnoreCase("PARAMETER_MAPTOCOLUMN")) {
        str = LoadXMLReportHelper.readText(node);
        mapToColumn = LoadXMLReportHelper.parseBoolean(str);
      }
      else if (node.getNodeName().equalsIgnoreCase("PARAMETER_MAPCOLIDX")) {
        str = LoadXMLReportHelper.readText(node);
        // A non-numeric index throws NumberFormatException out of readXML.
        num = Integer.parseInt(str);
        mapColIdx = num;
      }
      else if (node.getNodeName().equalsIgnoreCase("PARAMETER_DATATYPE")) {
        str = LoadXMLReportHelper.readText(node);
        num = Integer.parseInt(str);
        datatype = num;
      }
      else if (node.getNodeName().equalsIgnoreCase("PARAMETER_DEFAULTVALUE")) {
        // The default is parsed with the datatype read so far, so it relies on PARAMETER_DATATYPE
        // coming earlier, which is the order writeXML emits.
        str = LoadXMLReportHelper.readCDATA(node);
        defaultValue = makeDefaultValueFromText(str);
      }
      else if (node.getNodeName().equalsIgnoreCase("PARAMETER_PROMPTTEXT")) {
        promptText = LoadXMLReportHelper.readCDATA(node);
      }
    }

  }

  ///////////////////////////////////////////////////
  public Object makeDefaultValueFromText(String defVal) {
    // Null yields null, and an empty string also yields null unless the datatype is 1, in which
    // case the empty string itself is kept.
    if (defVal == null) {
      return null;
    }
    if (defVal.equals("") && datatype != 1) {
      return null;
    }
    try {
      // The datatype code picks the parser: 0 Double, 1 String, 2 Boolean, 3 date, 4 time, 5
      // timestamp. For example, type 0 with "3.5" gives 3.5, type 2 with "yes" gives false because
      // only "true" in any case is true, and an unknown code gives null.
      switch (datatype) {
        case 0:
          return new Double(defVal);
        case 1:
          return new String(defVal);
        case 2:
          return new Boolean(defVal);
        case 3:
          return FormatUtil.createDate(defVal);
        case 4:
          return FormatUtil.createTime(defVal);
        case 5:
          return FormatUtil.createTimestamp(defVal);
        default:
          return null;
      }
    }
    catch (Exception ex) {
      // Parse failures, such as type 0 with "abc", are printed and turned into null rather than
      // thrown.
      System.out.println(ex.toString());
      return null;
    }
  }

  ///////////////////////////////////////////////////
  public Object getValueFromText(String defVal) {
    if (defVal == null) {
      return null;
    }
    if (defVal.equals("") && datatype != 1) {
      return null;
    }
    try {
      switch (datatype) {
        case 0:
          return new Double(defVal);
        case 1:
          return new String(defVal);
        case 2:
          return new Boolean(defVal);
        case 3:
          return FormatUtil.createDate2(defVal);
        case 4:
          return FormatUtil.createTime(defVal);
        case 5:
          return FormatUtil.createTimestamp2(defVal);
        default:
          return null;
      }
    }
    catch (Exception ex) {
      System.out.println(ex.toString());
      return null;
    }
  }

  //////////////////////////////////////////
  public String formatDefaultValue() {
    // Produces the text that write and writeXML store; it returns null when there is no default or
    // the datatype code is unknown.
    if (getDefaultValue() == null) {
      return null;
    }

    switch (datatype) {
      case 0:
      case 1:
      case 2:
        return getDefaultValue().toString();
      // Types 3 to 5 require the default to be a java.util.Date, otherwise the cast throws
      // ClassCastException; a type 3 default is written as month/day/year.
      case 3:
        return FormatUtil.getDateTimeText(null, null,
            "MM'/'dd'/'yyyy", (Date) getDefaultValue());
      case 4:
        return FormatUtil.getDateTimeText(null, null,
            "HH:mm:ss", (Date) getDefaultValue());
      case 5:
        return FormatUtil.getDateTimeText(null, null,
            "MM'/'dd'/'yyyy HH:mm:ss", (Date) getDefaultValue());
      default:
        return null;
    }
  }

  //////////////////////////////////////////
  public boolean isInitialized() {
    // Only the default counts: a parameter with a current value but no default still reports
    // false.
    if (defaultValue == null) {
      return false;
    }
    else {
      return true;
    }
  }

  //////////////////////////////////////////
  public boolean isMultiValueParam() {
    return isMultiValueParam;
  }

  //////////////////////////////////////////////////
  public void setMultiValueParam(boolean isMultiValueParam) {
    this.isMultiValueParam = isMultiValueParam;
  }

}
