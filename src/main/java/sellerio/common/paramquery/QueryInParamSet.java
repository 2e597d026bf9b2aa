/*
 * Groups a query's parameters and prepares a JDBC statement from a query with ':name'
 * placeholders. makeParamMap records where each name occurs, the query constructor stores those
 * positions on each parameter, convertToJDBCquery rewrites placeholders to '?', and setStmtValue
 * binds values in occurrence order. Both the rewrite and the binding expand a multi-value
 * parameter to one slot per value, so the value lists must stay unchanged between the two calls.
 * The set is serialized to the binary and XML formats by delegating to each QueryInParam.
 */
package sellerio.common.paramquery;

public class QueryInParamSet implements Cloneable {

        QueryInParam[] parameter;
        
        public static final String XMLTAG = "QUERY_PARAMETER_SET";

        public QueryInParamSet(QueryInParam[] parameter) {
		this.parameter = parameter;
        }

       	// Assigns each parameter its positions in the query
        public QueryInParamSet(QueryInParam[] parameter, String query) {
		this.parameter = parameter;
		int[][] map = makeParamMap(query);
		String params[] = QueryParser.getAllParameters(query);
		// Rows of the map align with the getAllParameters order; names with no matching parameter
		// are skipped, and parameters not named in the query keep their old maps.
		for (int i = 0; i < params.length; i++) {
			QueryInParam p = getParameter(params[i]);
			if (p != null)
				p.setParamIndexMap(map[i]);
		}
        }

	/**
	 * Clones each parameter into a new array, so the arrays differ, but each parameter still
	 * shares its own index map and values with the original.
	 */
	public synchronized Object clone() {
		QueryInParam[] param = new QueryInParam[this.parameter.length];
		for (int i = 0; i < this.parameter.length; i++)
			param[i] = (QueryInParam) this.parameter[i].clone();
		return new QueryInParamSet(param);
	}	
		
	/**
	 * Compares position by position, so the same parameters in a different order are not equal.
	 */
	public boolean equals(QueryInParamSet p) {
		if (p == null || this.parameter.length != p.parameter.length) return false;
		for (int i = 0; i < this.parameter.length; i++)
			if (!this.parameter[i].equals(p.parameter[i]))
				return false;
		return true;
	}

	public boolean exactEquals(QueryInParamSet p) {
		if (p == null || this.parameter.length != p.parameter.length) return false;
		for (int i = 0; i < this.parameter.length; i++)
			if (!this.parameter[i].exactEquals(p.parameter[i]))
				return false;
		return true;
	}

	/**
	 * If getAllParameters gives [a, b] and getCompleteParam gives [a, b, a], the result is {{0,
	 * 2}, {1}}; each row lists the positions where that name occurs.
	 */
	public static int[][] makeParamMap(String query) {
		String[] t1 = QueryParser.getAllParameters(query);
		String[] t2 = QueryParser.getCompleteParam(query);

		int n1 = t1.length;
		java.util.Vector[] v = new java.util.Vector[n1];
		for (int i = 0; i < n1; i++)
			v[i] = new java.util.Vector();
		int n2 = t2.length;
		for (int i = 0; i < n2; i++)
			for (int j = 0; j < n1; j++)
				if (t2[i].equals(t1[j])) {
					v[j].addElement(new Integer(i));
					break;
				}
		int[][] result = new int[n1][];
		for (int i = 0; i < n1; i++) {
			int n3 = v[i].size();
			result[i] = new int[n3];
			for (int j = 0; j < n3; j++)
				result[i][j] = ((Integer) v[i].elementAt(j)).intValue();
		}
		return result;
	}

	public String convertToJDBCquery(String query) {

		String allParams[] = QueryParser.getAllParameters(query);
		if (allParams == null)
			return query;
		// Longer names go first, so a name that is a prefix of another never matches inside it.
		java.util.Arrays.sort(allParams, new java.util.Comparator() {
			public int compare(Object a, Object b) {
				return ((String) b).length() - ((String) a).length();
			}
		});
	
		String result = query.toString();

		for (int i = 0; i < allParams.length; i++) {
			int start = 0;
			int index;
			
			// Finds each ':name' at or after start, splitting the text around the placeholder and
			// its name.
			while ( (index = result.indexOf(":" + allParams[i], start)) > 0) {
				String complete = result.substring(index + 
									1 + allParams[i].length());
				String before = result.substring(0, index);
				
				QueryInParam param = getParameter(allParams[i]);
				if (param != null && param instanceof QueryMultiValueInParam) {
					QueryMultiValueInParam p = (QueryMultiValueInParam) param;
					if (p.getValues() != null)
					{
						// A parameter with three values gets two extra "?, " slots, so ':ids'
						// becomes "?, ?, ?".
						for (int j = 1; j < p.getValues().size(); j++)
							before += "?, ";
					}
				}
				
				result = before + "?" + complete;
				// Continues from the replaced '?', which is no longer a match.
				start = index;
			}
		}
		return result;
	}

	/**
	 * Binds the values in query-occurrence order. With maps a={0, 2} and b={1}, a goes to JDBC
	 * index 1, b to 2 and a to 3; if a has two values, they take 1–2 and 4–5.
	 */
	public void setStmtValue(java.sql.PreparedStatement stmt) throws java.sql.SQLException {
		int n = this.parameter.length;

		int num_of_values = 0;
		for (int i = 0; i < n; i++)
			num_of_values += this.parameter[i].getParamIndexMap().length;

		// Works on copies, so marking matched positions with -1 leaves the parameters' own maps
		// intact.
		int[][] tempArray = new int[n][];
		for (int i = 0; i < n; i++) {
			int[] m = this.parameter[i].getParamIndexMap();
			tempArray[i] = new int[m.length];
			for (int j = 0; j < m.length; j++)
				tempArray[i][j] = m[j];
		}

		// JDBC parameter indexes start at 1 and advance once per bound value.
		int p = 1;
		for (int i = 0; i < num_of_values; i++){
			for (int j = 0; j < n; j++) {

				// Look for the i-th parameter and set it.
				int m = tempArray[j].length;
				for (int k = 0; k < m; k++) {

					if (tempArray[j][k] == i) {

						// Set the value
						boolean done = false;
						if (this.parameter[j] instanceof QueryMultiValueInParam) {
							java.util.Vector values = ((QueryMultiValueInParam) this.parameter[j]).getValues(); 
							// An empty or null values list falls back to the single value.
							if (values != null && values.size() > 0) {
								for (int a=0; a<values.size(); a++) {
									stmt.setObject(p++, values.elementAt(a));
								}
								done = true;
							}
						}
						
						if (!done)
							stmt.setObject(p++, this.parameter[j].getValue());
						
						// Eliminate it from the map
						tempArray[j][k] = -1;
						
						// Each position belongs to at most one slot, so the scan of this parameter
						// stops there.
						break;
					}
				}
			}
		}
	}

	/**
	 * A count is written first; a null array is written as a count of 0.
	 */
	public void write(java.io.DataOutput dos) throws java.io.IOException {
		if (this.parameter != null) {
			int length = this.parameter.length;
			dos.writeInt(length);
			for (int i = 0; i < length; i++)
				this.parameter[i].write(dos);
		} else
			dos.writeInt(0);
	}

	/**
	 * A count of 0 yields null rather than an empty set.
	 */
	public static QueryInParamSet read(java.io.DataInput dis, int version) throws java.io.IOException {
		int length = dis.readInt();
		if (length > 0) {
			QueryInParam[] parameter = new QueryInParam[length];
			for (int i = 0; i < length; i++)
				parameter[i] = sellerio.common.paramquery.QueryInParam.read(dis, version);
			return new QueryInParamSet(parameter);
		}
		return null;
	}
	
	public void writeXML(java.io.DataOutput dos) throws java.io.IOException {
		dos.writeBytes("<" + XMLTAG + ">\n");
		if (this.parameter != null) {
			for (int i = 0; i < this.parameter.length; i++)
				this.parameter[i].writeXML(dos);
		}
		dos.writeBytes("</" + XMLTAG + ">\n");
	}
	
	/**
	 * Returns null when the element has no PARAMETER children.
	 */
	public static QueryInParamSet readXML(org.w3c.dom.Node event_node, int version) throws Exception {

		if (!event_node.getNodeName().equalsIgnoreCase(XMLTAG)) return null;

		java.util.Vector parameter = new java.util.Vector();

		org.w3c.dom.NodeList q_list = event_node.getChildNodes();
		for (int j=0;  j<q_list.getLength(); j++) {
			org.w3c.dom.Node node = q_list.item(j);
			if (node.getNodeName().equalsIgnoreCase(sellerio.common.paramquery.QueryInParam.XMLTAG)) {
				parameter.addElement(sellerio.common.paramquery.QueryInParam.readXML(node, version));
			}
		}

		if (parameter.size() > 0) {
			QueryInParam[] param = new QueryInParam[parameter.size()];
			for (int i=0; i<parameter.size(); i++)
				param[i] = (QueryInParam) parameter.elementAt(i);
			return new QueryInParamSet(param);
		}
		return null;
	}

	public QueryInParam[] getParameter() {
		return this.parameter;
	}

	/**
	 * Returns the first parameter with that name, or null if there is none.
	 */
	public QueryInParam getParameter(String paramName) {
		if (this.parameter != null && paramName != null)
			for (int i = 0; i < this.parameter.length; i++)
				if (this.parameter[i] != null && paramName.equals(this.parameter[i].getParamName()))
					return this.parameter[i];
		return null;
	}
	public void setParameter(QueryInParam[] p) {
		this.parameter = p;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<< QueryInParamSet >>\n");
		sb.append("size = " + this.parameter.length + "\n");
		for (int i = 0; i < this.parameter.length; i++)
			sb.append(this.parameter[i].toString());
		return sb.toString();
	}
}
