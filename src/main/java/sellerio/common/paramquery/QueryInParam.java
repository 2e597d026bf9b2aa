/*
 * Holds one named query parameter: its positions in the query, prompt, optional table and column
 * mapping, SQL type, default and current value, selection choices and date format. It moves that
 * parameter to and from a binary stream and an XML element. The static read and readXML methods
 * inspect a header or attribute, create either this class or QueryMultiValueInParam, and let
 * readHelper or readXMLHelper fill the fields. writeXML with closing set to false leaves the
 * element open so that a subclass can append its own children. create and copyValue convert from
 * the interface types to this class.
 */
package sellerio.common.paramquery;

import sellerio.common.util.ICustomParameterDateFormat;
import sellerio.common.util.IQueryInParam;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.IQueryParamValuesProvider;

public class QueryInParam implements sellerio.common.util.IQueryInParam, sellerio.common.util.IQueryParamValuesProvider, sellerio.common.util.ICustomParameterDateFormat, Cloneable {

	/**
	 * For each occurrence of this parameter in the query, its zero-based position among all
	 * parameter occurrences; QueryInParamSet.setStmtValue binds values in the order of these
	 * positions.
	 */
	int[] paramIndexMap;
	String paramName, promptName, tableName, columnName;
	Object value;
	Object defaultValue;
	int sqlType;
	boolean mapToColumn;
	
	public static final String XMLTAG = "PARAMETER";
	/**
	 * Optional list of allowed values; null means none, and both formats write a presence flag or
	 * element for it only when it is set.
	 */
	private java.util.Vector selectionValues = null;
    private String dateFormat = null;

	/**
	 * Used by read and readXML, which then fill the fields through readHelper or readXMLHelper.
	 */
	protected QueryInParam() {}
	public QueryInParam(int[] paramIndexMap, String paramName, String promptName, boolean mapToColumn,
						String tableName, String columnName, int sqlType, Object defaultValue, Object value) {
		this.paramIndexMap = paramIndexMap;
		this.paramName = paramName;
		this.promptName = promptName;
		this.mapToColumn = mapToColumn;
		this.tableName = tableName;
		this.columnName = columnName;
		this.sqlType = sqlType;
		this.defaultValue = defaultValue;
		this.value = value;
	}
	
	/**
	 * Copies the metadata but not the current value, which stays null. The index map is shared
	 * when the source is a QueryInParam and is otherwise derived from the query.
	 */
	public QueryInParam(IQueryInParam param, String query)
	{
		this.paramName = param.getParamName();
		this.promptName = param.getPromptName();
		this.mapToColumn = param.isMapToColumn();
		this.tableName = param.getTableName();
		this.columnName = param.getColumnName();
		this.sqlType = param.getSqlType();
		this.defaultValue = param.getDefaultValue();
		
		if (param instanceof QueryInParam)
			this.paramIndexMap = ((QueryInParam) param).getParamIndexMap();
		else
		{
			String allParams[] = QueryParser.getAllParameters(query);
			paramIndexMap = null;
			if (allParams != null)
			{
				// Finds this name's slot in the query's parameter list and takes the matching row
				// of makeParamMap; if no name matches, paramIndexMap stays null.
				for (int i=0; i<allParams.length; i++)
					if (allParams[i].equals(paramName)) {
						paramIndexMap = QueryInParamSet.makeParamMap(query)[i];
					}
			}
			else
				paramIndexMap = new int[0];
		}
			
		if (param instanceof IQueryParamValuesProvider) {
			this.selectionValues = ((IQueryParamValuesProvider)param).getSelectionChoices();
		}

		if (param instanceof ICustomParameterDateFormat) {
			this.dateFormat = ((ICustomParameterDateFormat)param).getDateFormat();
		}
	}
	
	/**
	 * Shallow copy via Object.clone: the index array, the selection vector and the value objects
	 * are shared with the original.
	 */
	public synchronized Object clone() {
		try {
			return super.clone();
		}
		catch (Exception e) {
			System.out.println("QueryInParam: should not happen");
			return null;
		}
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections will not call it. Prompt,
	 * default value, choices and date format are ignored; table and column are compared only when
	 * mapped.
	 */
	boolean equals (QueryInParam p) {
		// True exactly when the two mapToColumn flags differ.
		if (this.mapToColumn == !p.mapToColumn) return false;
		if (this.mapToColumn) {
			if (!this.tableName.equals(p.tableName)) return false;
			if (!this.columnName.equals(p.columnName)) return false;
		}
		if (this.value == null && p.value != null) return false;
		if (this.value != null && !this.value.equals(p.value)) return false;
		return this.paramName.equals(p.paramName) && this.sqlType == p.sqlType;
	}

	/**
	 * Adds the prompt and a null-aware default-value comparison to the checks in equals.
	 */
	boolean exactEquals (QueryInParam p) {
		if (!equals(p)) return false;
		if (!this.promptName.equals(p.promptName)) return false;
		if (this.defaultValue == null && p.defaultValue != null) return false;
		if (this.defaultValue != null && !this.defaultValue.equals(p.defaultValue))
			return false;
		return true;
	}

	public void write(java.io.DataOutput dos) throws java.io.IOException {
		// A negative first int tells read that a header follows; older streams start directly with
		// the non-negative index count.
		dos.writeInt(-1);                // marker
		// Read back as the version that controls which optional fields readHelper reads.
		dos.writeInt(42);                 // version

		// A flag of 0 makes read build a plain QueryInParam; a flag of 1 builds a
		// QueryMultiValueInParam.
		dos.writeInt(0);                 // dummy for multi-value flag
		
		writeDetails(dos);
	}

	/**
	 * The field order here must match readHelper exactly, since the stream has no field tags.
	 */
	protected void writeDetails(java.io.DataOutput dos) throws java.io.IOException {
		// Number of index positions, then each position
		int len = this.paramIndexMap.length;
		dos.writeInt(len);
		for (int i = 0; i < len; i++)
			dos.writeInt(this.paramIndexMap[i]);
		
		sellerio.common.util.internal.IOUtil.writeString(dos, this.paramName);
		sellerio.common.util.internal.IOUtil.writeString(dos, this.promptName);
		dos.writeBoolean(this.mapToColumn);
		sellerio.common.util.internal.IOUtil.writeString(dos, this.tableName);
		sellerio.common.util.internal.IOUtil.writeString(dos, this.columnName);
		dos.writeInt(this.sqlType);
		
		// sqlType is written before the values so that the reader can decode them with it.
		sellerio.common.util.internal.DataType.write(dos, this.sqlType, this.defaultValue);
		sellerio.common.util.internal.DataType.write(dos, this.sqlType, this.value);
		
		// A boolean presence flag, followed by a count and the elements only when the flag is
		// true.
		if (this.selectionValues != null) { 
			//
			// Write any user-specified selection items
			//
			dos.writeBoolean(true);
			
			dos.writeInt(this.selectionValues.size());
			for (int i=0; i<this.selectionValues.size(); i++)
				sellerio.common.util.internal.DataType.write(dos, this.sqlType, this.selectionValues.elementAt(i));
		} else {
			dos.writeBoolean(false);
		}

		//
		// Read back only for common version 42 and later
		//
		sellerio.common.util.internal.IOUtil.writeStr(dos, this.dateFormat);
	}

	/**
	 * The version argument is not consulted; the version stored in the stream is passed on
	 * instead. A stream without a header reads as version -1.
	 */
	public static QueryInParam read(java.io.DataInput dis, int version) throws java.io.IOException {
		int overallVersion = -1;
		int n = dis.readInt();
		// Negative means a header is present; n is then re-read as the index count.
		if (n < 0) {
			overallVersion = dis.readInt();
			
			int multiValueFlag = dis.readInt();
			n = dis.readInt();
			if (multiValueFlag == 1) {
				QueryMultiValueInParam mvparam = new QueryMultiValueInParam();
				mvparam.readHelper(dis, n, overallVersion);
				return mvparam;
			}
		}
		QueryInParam param = new QueryInParam();
		param.readHelper(dis, n, overallVersion);
		return param;
	}

	/**
	 * With version -1, from a headerless stream, neither the selection list nor the date format is
	 * read.
	 */
	protected void readHelper(java.io.DataInput dis, int n, int version) throws java.io.IOException {
		this.paramIndexMap = new int[n];
		for (int i=0; i<n; i++)
			this.paramIndexMap[i] = dis.readInt();

		this.paramName = sellerio.common.util.internal.IOUtil.readString(dis, true);
		this.promptName = sellerio.common.util.internal.IOUtil.readString(dis, true);
		this.mapToColumn = dis.readBoolean();
		this.tableName = sellerio.common.util.internal.IOUtil.readString(dis, true);
		this.columnName = sellerio.common.util.internal.IOUtil.readString(dis, true);
		this.sqlType = dis.readInt();

		this.defaultValue = sellerio.common.util.internal.DataType.read(dis, this.sqlType, version, true);
		this.value = sellerio.common.util.internal.DataType.read(dis, this.sqlType, version, true);
		
		// The version check comes first, so streams older than version 1 never have a flag byte
		// consumed.
		if (version >= 1 && dis.readBoolean()) {
			this.selectionValues = new java.util.Vector();
			n = dis.readInt();
			for (int i=0; i<n; i++) {
				this.selectionValues.addElement(sellerio.common.util.internal.DataType.read(dis, this.sqlType, version, true));
			}
		}
		if (version >= 42) {
			this.dateFormat = sellerio.common.util.internal.IOUtil.readStr(dis);
		}
	}
	
	public void writeXML(java.io.DataOutput dos) throws java.io.IOException {
		writeXML(dos, -1);
	}
	public void writeXML(java.io.DataOutput dos, int orderIndex) throws java.io.IOException {
		writeXML(dos, orderIndex, true);
	}
	
	/**
	 * The MultiValue attribute is the inverse of closing, so an element left open for a subclass
	 * is marked as multi-value.
	 */
	protected void writeXML(java.io.DataOutput dos, int orderIndex, boolean closing) throws java.io.IOException {
		// Optional OrderIndex attribute
		String orderedInfo = "";
		// A negative orderIndex, as passed by the one-argument overload, omits the attribute.
		if (orderIndex >= 0) {
			orderedInfo = " OrderIndex=\"" + orderIndex + "\"";
		}
		dos.writeBytes("<" + XMLTAG + " " +
					"Name=\"" + sellerio.common.util.internal.XMLUtil.encodeXML(this.paramName) + "\" " +
					"Prompt=\"" + sellerio.common.util.internal.XMLUtil.encodeXML(this.promptName) + "\" " +
					"MapToColumn=\"" + this.mapToColumn + "\" " +
					"Table=\"" + sellerio.common.util.internal.XMLUtil.encodeXML(this.tableName) + "\" " +
					"Column=\"" + sellerio.common.util.internal.XMLUtil.encodeXML(this.columnName) + "\" " +
					"SQLType=\"" + sellerio.common.util.internal.DataType.getTypeName(this.sqlType) + "\" " + 
					"MultiValue=\"" + !closing + "\" " +
					"CommonVersion=\"" + 42 + "\"" +
					orderedInfo + ">\n");
		for (int i = 0; i < this.paramIndexMap.length; i++) {
			dos.writeBytes("<INDEXMAP>" + this.paramIndexMap[i] + "</INDEXMAP>\n");
		}
		// Each value is turned into a string with DataType.write and then XML-encoded;
		// readXMLHelper reverses this with DataType.read.
		dos.writeBytes("<DEFAULT_VALUE>" +
					sellerio.common.util.internal.XMLUtil.encodeXML(sellerio.common.util.internal.DataType.write(this.defaultValue)) + "</DEFAULT_VALUE>\n");
		dos.writeBytes("<ACTUAL_VALUE>" +
					sellerio.common.util.internal.XMLUtil.encodeXML(sellerio.common.util.internal.DataType.write(this.value)) + "</ACTUAL_VALUE>\n");
		if (this.selectionValues != null) {
			dos.writeBytes("<SELECTION_LIST>\n");
			for (int j=0; j<this.selectionValues.size(); j++)
				dos.writeBytes("<SELECTION_VALUE>" +
					sellerio.common.util.internal.XMLUtil.encodeXML(sellerio.common.util.internal.DataType.write(this.selectionValues.elementAt(j))) + "</SELECTION_VALUE>\n");
			dos.writeBytes("</SELECTION_LIST>\n");
		}
		if (this.dateFormat != null) {
			dos.writeBytes("<DATE_FORMAT>" + this.dateFormat + "</DATE_FORMAT>\n");
		}
		if (closing) {
			dos.writeBytes("</" + XMLTAG + ">\n");
		}
	}
	
	public static QueryInParam readXML(org.w3c.dom.Node event_node, int version) throws Exception {
		if (!event_node.getNodeName().equalsIgnoreCase(XMLTAG))
				return null;
			
		org.w3c.dom.NamedNodeMap attrs = event_node.getAttributes();
		
		// A CommonVersion attribute overrides the caller's version.
		org.w3c.dom.Node item = attrs.getNamedItem("CommonVersion");
		if (item != null) {
			version = Integer.parseInt(item.getNodeValue());
		}
		
		org.w3c.dom.Node item2 = attrs.getNamedItem("MultiValue");
		if (item2 != null) {
			boolean mv = false;
			// Boolean parsing gives true only for the text true, ignoring case, so any other value
			// produces a single-value parameter.
			try { mv = new Boolean(item2.getNodeValue()).booleanValue(); } catch (Exception ex2) {}
			if (mv) {
				QueryMultiValueInParam mvparam = new QueryMultiValueInParam();
				mvparam.readXMLHelper(event_node, version);
				return mvparam;
			}
		}
		
		QueryInParam param = new QueryInParam();
		param.readXMLHelper(event_node, version);
		return param;
		
	}

	/**
	 * Fields without a matching child or attribute keep their current values. A missing or
	 * non-numeric INDEXMAP causes an exception.
	 */
	protected void readXMLHelper(org.w3c.dom.Node event_node, int version) throws Exception {
		if (!event_node.getNodeName().equalsIgnoreCase(XMLTAG))
				return;
			
		java.util.Vector indexmap = new java.util.Vector();
		
		org.w3c.dom.NodeList q_list = event_node.getChildNodes();
		for (int j = 0; j < q_list.getLength(); j++) {
			org.w3c.dom.Node node2 = q_list.item(j);
			if (node2.getNodeName().equalsIgnoreCase("INDEXMAP")) {
				String s = sellerio.common.util.internal.XMLUtil.readText(node2);
				indexmap.addElement(s);
			} else if (node2.getNodeName().equalsIgnoreCase("DEFAULT_VALUE")) {
				// Prefers CDATA content and falls back to plain text when the CDATA is empty.
				String s = sellerio.common.util.internal.XMLUtil.readCDATA(node2);
				if (s.equals(""))
					s = sellerio.common.util.internal.XMLUtil.readText(node2);
				this.defaultValue = sellerio.common.util.internal.DataType.read(s);
			} else if (node2.getNodeName().equalsIgnoreCase("ACTUAL_VALUE")) {
				String s = sellerio.common.util.internal.XMLUtil.readCDATA(node2);
				if (s.equals(""))
					s = sellerio.common.util.internal.XMLUtil.readText(node2);
				this.value = sellerio.common.util.internal.DataType.read(s);
			} else if (node2.getNodeName().equalsIgnoreCase("DATE_FORMAT")) {
				this.dateFormat = sellerio.common.util.internal.XMLUtil.readText(node2);
			} else if (node2.getNodeName().equalsIgnoreCase("SELECTION_LIST")) {
				this.selectionValues = new java.util.Vector();
				
				org.w3c.dom.NodeList child_list = node2.getChildNodes();
				for (int k = 0; k < child_list.getLength(); k++) {
					org.w3c.dom.Node child_node = child_list.item(k);
					if (child_node.getNodeName().equalsIgnoreCase("SELECTION_VALUE")) {
						this.selectionValues.addElement(sellerio.common.util.internal.DataType.read(sellerio.common.util.internal.XMLUtil.readText(child_node)));
					}
				}
			}
		}
		// At least one INDEXMAP child is required, so an unused parameter cannot be read from XML.
		if (indexmap.size() <= 0)
			throw new Exception("Missing 'INDEXMAP' element.");
		this.paramIndexMap = new int[indexmap.size()];
		for (int i = 0; i < this.paramIndexMap.length; i++){
			String s = (String)indexmap.elementAt(i);
			// Entries keep their document order; for example, children 3 and 7 give {3, 7}.
			this.paramIndexMap[i] = Integer.parseInt(s);
		}
			
		org.w3c.dom.NamedNodeMap attrs = event_node.getAttributes();
		// Attribute names are matched case-insensitively; unknown attributes are ignored.
		for (int i = 0; i < attrs.getLength(); i++) {
			org.w3c.dom.Node item = attrs.item(i);
			if (item.getNodeName().equalsIgnoreCase("Name")){
				this.paramName = item.getNodeValue();
			} else if (item.getNodeName().equalsIgnoreCase("Prompt")) {
				this.promptName = item.getNodeValue();
			} else if (item.getNodeName().equalsIgnoreCase("MapToColumn")) {
				this.mapToColumn = Boolean.valueOf(item.getNodeValue()).booleanValue();
			} else if (item.getNodeName().equalsIgnoreCase("Table")) {
				this.tableName = item.getNodeValue();
			} else if (item.getNodeName().equalsIgnoreCase("Column")) {
				this.columnName = item.getNodeValue();
			} else if (item.getNodeName().equalsIgnoreCase("SQLType")) {
				// Converts the type name written by DataType.getTypeName back to its code.
				this.sqlType = sellerio.common.util.internal.DataType.findType(item.getNodeValue());
			}
		}
	}

	public int[] getParamIndexMap() {
		return this.paramIndexMap;
	}
	public void setParamIndexMap(int[] p) {
		this.paramIndexMap = p;
	}
	public String getParamName() {
		return this.paramName;
	}
	
	//
	// BEGIN -- implementation of sellerio.common.util.IQueryInParam
	//
	
	public String getPromptName() {
		return this.promptName;
	}
	public void setPromptName(String p) {
		this.promptName = p;
	}
	public boolean isMapToColumn() {
		return this.mapToColumn;
	}
	public void setMapToColumn(boolean m) {
		this.mapToColumn = m;
	}
	/**
	 * String concatenation turns a null table into "null", as in "null.COL".
	 */
	public String getCompleteName() {
		return this.tableName + "." + this.columnName;
	}
	public String getTableName() {
		return this.tableName;
	}
	public void setTableName(String t) {
		this.tableName = t;
	}
	public String getColumnName() {
		return this.columnName;
	}
	public void setColumnName(String c) {
		this.columnName = c;
	}
	public int getSqlType() {
		return this.sqlType;
	}
	public void setSqlType(int s) {
		this.sqlType = s;
	}
	public Object getDefaultValue() {
		return this.defaultValue;
	}
	public void setDefaultValue(Object o) {
		this.defaultValue = o;
	}
	public Object getValue() {
		return this.value;
	}
	public void setValue(Object o) {
		this.value = o;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<< QueryInParam >>\n");
		sb.append("paramIndexMap[] = ");
		for (int i = 0; i < this.paramIndexMap.length; i++)
			sb.append(this.paramIndexMap[i] + " ");
		sb.append("\n");
		sb.append("paramName\t = " + this.paramName + "\n");
		sb.append("promptName\t = " + this.promptName + "\n");
		sb.append("mapToColumn\t = " + this.mapToColumn + "\n");
		sb.append("tableName\t = " + this.tableName + "\n");
		sb.append("columnName\t = " + this.columnName + "\n");
		sb.append("sqlType\t = " + this.sqlType + "\n");
		sb.append("defaultValue\t = " + this.defaultValue + "\n");
		sb.append("value\t = " + this.value + "\n");
		return sb.toString();
	}

	//
	// END -- implementation of sellerio.common.util.IQueryInParam
	//

	//
	// BEGIN -- implementation of sellerio.common.util.IQueryParamValuesProvider
	//
	public java.util.Vector getSelectionChoices() {
		return this.selectionValues;
	}
	public void setSelectionChoices(java.util.Vector v) {
		this.selectionValues = v;
	}
	//
	// END -- implementation of sellerio.common.util.IQueryParamValuesProvider
	//

	public String getDateFormat() {
		return this.dateFormat;
	}
	public void setDateFormat(String format) {
		this.dateFormat = format;
	}

	//
	// BEGIN -- utility methods
	//
	public static QueryInParam create(sellerio.common.util.IQueryInParam p) {
		if (p == null) return null;
		if (p instanceof sellerio.common.util.IQueryMultiValueInParam)
			return new QueryMultiValueInParam((sellerio.common.util.IQueryMultiValueInParam) p, null);
		else
			return new QueryInParam(p, null);
	}

	/**
	 * Values lists are copied by reference only when both sides are multi-value; in any other
	 * pairing only the single value is copied.
	 */
	public static void copyValue(sellerio.common.util.IQueryInParam to, sellerio.common.util.IQueryInParam from) {
		if (to instanceof IQueryMultiValueInParam && from instanceof IQueryMultiValueInParam) {
			((IQueryMultiValueInParam)to).setValues( ((IQueryMultiValueInParam)from).getValues() );
		} else
			to.setValue(from.getValue());
	}
	//
	// END -- utility methods
	//
}
