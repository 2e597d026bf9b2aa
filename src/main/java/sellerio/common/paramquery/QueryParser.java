package sellerio.common.paramquery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import sellerio.common.client.ReadDBFirstValue;
import sellerio.common.client.ReadDBdistinct;
import sellerio.common.client.ReadDBparamType;
import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.parser.ConditionNode;
import sellerio.common.paramquery.parser.GenericParser;
import sellerio.common.util.IDatabaseInfo;
import sellerio.common.util.IQueryInParam;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;

public class QueryParser {
	private static String  SEPARATOR1 = " ,=()+-*/<>\t\n\r";
	private static String  SEPARATOR2 = " \t\n\r";
	private static String  SEPARATOR3 = " ()\t\n\r.";
	private static String  SEPARATOR4 = "[]'";

	public static boolean hasParameters(String query) {
		String[] names = getAllParameters(query);
		return (names != null);
	}

	/**
	 * Returns true if the statement is enclosed in braces or contains a "call" token, and returns false if not.
	 *
	 * @return boolean true if statement is callable statement, otherwise false if it is not a callable statement.
	 */
	public static boolean isCallableStmt(String query) {
		if (query == null) return false;
		String queryTemp = query.trim();
		if (queryTemp.startsWith("{") && queryTemp.endsWith("}")) return true;
		StringTokenizer st = new StringTokenizer(queryTemp, " ");
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.equalsIgnoreCase("call")) return true;
		}
		return false;
	}
/**
 * Checks if a query is not a callable statement and has at least one parameter,
 * returns true if yes, return false if no.
 * @return boolean indicate if the query is a prepared statement
 */
	public static boolean isPreparedStmt(String query) {
		return (!isCallableStmt(query) && (getAllParameters(query) != null));
	}

	/**
	 * Returns true if the statement is neither a callable nor a prepared statement, and returns false if not.
	 *
	 * @return boolean true if it is a plain statement, otherwise false
	 */
	public static boolean isStatement(String query) {
		return (!isCallableStmt(query) && !isPreparedStmt(query));
	}

/**
 * Returns a string array that contains names of all parameters
 * in the query in the order as they are encountered in the
 * input query.
 * The parameter name does not include ':'.
 * Returns null if the query is null or does not contain parameter tokens
 *
 * @param query a String
 *
 * @return a string array
 */
	protected static String[] getCompleteParam(String query) {
		return getNameHelper(false,query);
	}

/**
 * Returns a string array that contains names of all distinct parameters
 * in the query in the order as they are first encountered in the
 * input query.
 * The parameter name does not include ':'.
 * Returns null if the query is null or does not contain parameter tokens
 *
 * @param query a String
 *
 * @return a string array
 */
	public static String[] getAllParameters(String query) {
		return getNameHelper(true, query);
	}

	private static String removeQuote(String input, String quote) {
		String out = new String(input);
		int cur = out.indexOf(quote);
		while (cur >= 0) {
			int next = out.indexOf(quote, cur + 1);
			if (next >= 0) {
				StringBuffer newOut = new StringBuffer();
				newOut.append(out.substring(0, cur));
				newOut.append(out.substring(next + 1));
				out = newOut.toString();
				cur = out.indexOf(quote);
			}
			else cur = -1;
		}// remove quote
		return out;
	}

	private static String[] getNameHelper(boolean removeDup, String query) {
		if (query == null) return null;
		String tempQuery = removeQuote(removeQuote(removeQuote(new String(query), "\""), "'"), "#");
		Vector vResult = new Vector();
		StringTokenizer st = new StringTokenizer(tempQuery, ":");
		while (st.hasMoreTokens()) {
			StringTokenizer st1 = new StringTokenizer(st.nextToken().trim(), SEPARATOR1);
			if (st1.hasMoreTokens()) {
				String nextToken = st1.nextToken();
				if (nextToken.endsWith(";")) nextToken = nextToken.substring(0, nextToken.length() - 1);
				if (removeDup) {
					if (!vResult.contains(nextToken)) {
						vResult.addElement(nextToken);
					}
				} else {
					vResult.addElement(nextToken);
				}
			}
		}
		// the first entry is the text before the first ':' and is skipped
		int size = vResult.size() - 1;
		if (size <= 0) return null;
		String[] out = new String[size];
		for (int i = 0; i < out.length; i++)
			out[i] = (String) (vResult.elementAt(i + 1));
		return out;
	}

/**
 * Returns a string array that contains names of parameters used in multi-value IN lists of the query.
 * For example: for col in (:cate) it returns cate.
 * Only IN lists that are not subqueries and contain exactly one parameter are considered.
 * The parameter name does not include ':'.
 * Returns null if the query is null or does not contain parameter names in IN
 *
 * @param query a String
 *
 * @return a string array
 */
	public static String[] getMultiValueParameters(String query) {
		if(query==null) return null;
		boolean removeDup = true;
		Vector vResult = new Vector();
		String tempQuery = removeQuote(removeQuote(removeQuote(query, "\""), "'"), "#");
		int cur = tempQuery.toLowerCase().indexOf(" in");
		while (cur >= 0) {
			String curString = tempQuery.substring(cur + 3).trim();
			if (curString.startsWith("(")) {
				curString = curString.substring(1).trim();
				if (!curString.toLowerCase().startsWith("select") && curString.indexOf(")") > 0) {
					curString = curString.substring(0, curString.indexOf(")")).trim();
					if (curString.indexOf(":") >= 0 && curString.indexOf(":") == curString.lastIndexOf(":")) {
						StringTokenizer st = new StringTokenizer(curString.substring(curString.indexOf(":") + 1).trim(), SEPARATOR1);
						if (st.hasMoreTokens()) {
							String name = st.nextToken();
							if (name.endsWith(";")) name = name.substring(0, name.length() - 1);
							if (removeDup) {
								if (!vResult.contains(name)) {
									vResult.addElement(name);
								}
							} else {
								vResult.addElement(name);
							}
						}
					}//if
				}
			}
			cur = tempQuery.toLowerCase().indexOf(" in", cur + 3);
		}//while
		int size = vResult.size();
		if (size <= 0) return null;
		String[] out = new String[size];
		for (int i = 0; i < out.length; i++) {
			out[i] = (String) (vResult.elementAt(i));
		}
		return out;
	}

/**
 * Returns a string array that contains table names in the "FROM" clause
 * of a sql query. This method removes the aliases or descriptive names
 * of the tables. The sequence of the table names returned is not
 * fixed and should not rely upon.
 * Returns null if there is no "FROM" clause
 *
 * @param query a String
 *
 * @return a string array
 */
	public static String[] getAllTableNames(String query) {
		return getAllTableNames(query, true, true);
	}

/**
 * Returns a string array that contains table aliases[or descriptive names]
 * in the "FROM" clause of a sql query. This method returns the aliases or
 * descriptive names in the same sequence order as declared in the "FROM" clause.
 * Returns null if there is no "FROM" clause.
 * For example,
 * Given the following query:
 * select tab1.col1 , tab2.col2 from table1 tab1, table2 , table3 tab3 ...
 * This method returns an array that contains ["tab1", "table2", "tab3"].
 *
 * @param query a String
 *
 * @return a string array
 */
	public static String[] getAllTableAlias(String query) {
		return getAllTableNames(query, true, false);
	}

/**
 * Returns a string array that contains table names or formula in the "FROM"
 * clause of a sql query. If a table has a alias, the actual table name is returned.
 * The sequence of the table names returned is not fixed and should not rely upon.
 *
 * @param query a String
 * @param removeAlias if true, enclosing quotes or brackets are removed from names containing spaces; returns original entry if false
 *
 * @return a string array
 */
	public static String[] getAllTableNames(String query, boolean removeAlias) {
		return getAllTableNames(query, removeAlias, true);
	}

/**
 * Returns a string array that contains tablenames or table alias or formula in the "FROM"
 * clause of a sql query
 * @param query - sql query; can be a subquery
 * @param removeAlias - if true, enclosing quotes or brackets are removed from names containing spaces
 * @param includeFormula - if true, table names and subquery formulas are returned, if false table aliases are returned
 * @return a string array, or null if no tables are found
 */
	public static String[] getAllTableNames(String query, boolean removeAlias,
		boolean includeFormula) {
		return getAllTableNames(query, removeAlias, includeFormula, true);
	}
	
/**
 * 
 * @param query - A sql query, only its "FROM" part is examined
 * @param removeAlias - if true, enclosing quotes or brackets are removed from names containing spaces
 * @param includeFormula - if true, table names and subquery formulas are returned, if false table aliases are returned
 * @param removeDuplicate - if true,then duplicates are removed
 * @return a string array, or null if no tables are found
 */
	public static String[] getAllTableNames(String query, boolean removeAlias,
		boolean includeFormula, boolean removeDuplicate) {
		Vector v = new Vector();
		getAllTableNamesHelper(GenericParser.getQueryPart(query, 2), v, includeFormula, removeDuplicate);
		int size = v.size();
		if (size == 0) return null;
		String[] out = new String[size];
		for (int i = 0; i < out.length; i++) {
			if (removeAlias) out[i] = getFieldName((String) v.elementAt(i));
			else out[i] = (String) v.elementAt(i);
		}//for
		return out;
	}

	private static void getAllTableNamesHelper(String query, Vector v, boolean includeFormula,
		boolean removeDuplicate) {
		StringTokenizer st = new StringTokenizer(query, SEPARATOR2);
		String tableName = "";
		boolean inJoin = false;
		int numOfpar = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (token.startsWith("(") && inJoin) {
				//this is the case when there is parenthesis, we just
				//need to get all the tables within that parenthesis
				StringBuffer tab = new StringBuffer();
				while (st.hasMoreTokens()) {
					String tmp = st.nextToken();
					if (tmp.equals(")")) {
						break;
					}
					tab.append(tmp);
					tab.append(" ");
				}
				getAllTableNamesHelper(tab.toString(), v, includeFormula, removeDuplicate);
				token = "";
				tableName = "";
				inJoin = false;
				continue;
			} else if (token.startsWith("(")) {
				//This is the case when Formula involved as a table name, in this case
				//we need the alias
				StringBuffer tab = new StringBuffer();
				tab.append(token);
				String sqlSelect = st.nextToken();
				if (sqlSelect.toUpperCase().startsWith("SELECT")) {
					tab.append(sqlSelect);
					tab.append(" ");
					while (st.hasMoreTokens()) {
						String tmp = st.nextToken();
						if (tmp.equals(")")) {
							tab.append(tmp);
							sqlSelect = tmp;
							break;
						}
						tab.append(tmp);
						tab.append(" ");
					}//while (st.hasMoreTokens())
					String formula = tab.toString();
					String formulaName;
					if (includeFormula) {
						formulaName = formula;
					} else {
						formulaName = st.nextToken();//the table name should be here
					}

					if (removeDuplicate) {
						if (!v.contains(formulaName.trim()) && !formulaName.trim().equals("")) {
							v.addElement(formulaName.trim());
						}
					} else {
						if (!formulaName.trim().equals("")) {
							v.addElement(formulaName.trim());
						}
					}//if removeDuplicate
					tableName = "";
					//Pass through until there is End Of Parenthesis
					try {
						while (sqlSelect.endsWith(")") == false) {
							sqlSelect = st.nextToken();
						}
						//Now we are at , sign or JOIN
						token = st.nextToken();
						while (token.equals(",") == false &&
							token.equalsIgnoreCase("join") == false) {
							token = st.nextToken();
						}
						tableName = "";
						token = ""; //We are at "," or "JOIN" Sign
					}
					catch (NoSuchElementException ee) {
						break;
					}
				}//sqlSelect.toUpperCase().startsWith("SELECT") is true

			}//if (token.startsWith("("))
			if (token.equals(",") ||
				token.equalsIgnoreCase("LEFT") ||
				token.equalsIgnoreCase("RIGHT") ||
				token.equalsIgnoreCase("inner") ||
				token.equalsIgnoreCase("on")) {
				tableName = tableName.trim();
				if (includeFormula) {
					Vector vSt = new Vector();
					StringTokenizer tempST = new StringTokenizer(tableName, SEPARATOR4);
					while (tempST.hasMoreTokens()) {
						vSt.addElement(tempST.nextToken());
					}//while
					if (vSt.size() >= 2) {
						if (tableName.startsWith("[")) {
							tableName = "[" + ((String) vSt.elementAt(0)) + "]";
						} else if (tableName.startsWith("'")) {
							tableName = "'" + ((String) vSt.elementAt(0)) + "'";
						} else {
							tableName = (String) vSt.elementAt(0);
						}
					} else {
						//Here, we are removing all fields ending with some spacing then value(even if it is 
						//followed by carriage return
						if (tableName.lastIndexOf(" ") >= 0 &&
							Character.isLetterOrDigit( tableName.charAt(tableName.length() - 1))){
							tableName = tableName.substring(0, tableName.lastIndexOf(" "));
						}
					}//if vSt.size()
				} else {
					Vector vSt = new Vector();
					StringTokenizer tempST = new StringTokenizer(tableName, SEPARATOR4);
					while (tempST.hasMoreTokens()) {
						vSt.addElement(tempST.nextToken());
					}//while
					if (vSt.size() >= 2) {
						if (tableName.endsWith("]")) {
							tableName = "[" + ((String) vSt.lastElement()) + "]";
						} else if (tableName.endsWith("'")) {
							tableName = "'" + ((String) vSt.lastElement()) + "'";
						} else {
							tableName = (String) vSt.lastElement();
						}
					} else {
						if (tableName.lastIndexOf(" ") >= 0 &&
							Character.isLetterOrDigit(tableName.charAt(tableName.length() - 1))) {
							tableName = tableName.substring(tableName.lastIndexOf(" "));
						}
					}//if vSt.size()

				}//if includeFormula

				if (removeDuplicate) {
					if (!v.contains(tableName.trim()) && !tableName.trim().equals("")) {
						v.addElement(tableName.trim());
					}
				} else {
					if (!tableName.trim().equals("")) {
						v.addElement(tableName.trim());
					}
				}
				tableName = "";
				if (token.equalsIgnoreCase("on")) {
					try {
						String nextToken = st.nextToken();
						while ((nextToken.equalsIgnoreCase("join") ||
							nextToken.equalsIgnoreCase(",")) == false) {
							nextToken = st.nextToken();
						}
						//Now we are at , sign or JOIN
					} catch (NoSuchElementException ee) {
						break;
					}
					continue;
				}
				continue;
			} else if (token.equalsIgnoreCase("outer")) {
				continue;
			} else if (token.equalsIgnoreCase("join")) {
				//No op
				inJoin = true;
				continue;
			}

			token = token.trim();
			tableName = tableName + " " + token;
		}//while
		//Add the last field which was not added since there is no comma at the end
		if (tableName.trim().equals("") == false) {
			tableName = tableName.trim();

			if (includeFormula) {
				Vector vSt = new Vector();
				StringTokenizer tempST = new StringTokenizer(tableName, SEPARATOR4);
				while (tempST.hasMoreTokens()) {
					vSt.addElement(tempST.nextToken());
				}//while
				if (vSt.size() >= 2) {
					if (tableName.startsWith("[")) {
						tableName = "[" + ((String) vSt.elementAt(0)) + "]";
					} else if (tableName.startsWith("'")) {
						tableName = "'" + ((String) vSt.elementAt(0)) + "'";
					} else {
						tableName = (String) vSt.elementAt(0);
					}
				} else {
					if (tableName.lastIndexOf(" ") >= 0 &&
						Character.isLetterOrDigit(tableName.charAt(tableName.length() - 1))){
						tableName = tableName.substring(0, tableName.lastIndexOf(" "));
					}
				}//if vSt.size()
			} else {
				Vector vSt = new Vector();

				StringTokenizer tempST = new StringTokenizer(tableName, SEPARATOR4);
				while (tempST.hasMoreTokens()) {
					vSt.addElement(tempST.nextToken());
				}//while
				if (vSt.size() >= 2) {
					if (tableName.endsWith("]")) {
						tableName = "[" + ((String) vSt.lastElement()) + "]";
					} else if (tableName.endsWith("'")) {
						tableName = "'" + ((String) vSt.lastElement()) + "'";
					} else {
						tableName = (String) vSt.lastElement();
					}
				} else {
					if (tableName.lastIndexOf(" ") >= 0 &&
						Character.isLetterOrDigit(tableName.charAt(tableName.length() - 1))) {
						tableName = tableName.substring(tableName.lastIndexOf(" "));
					}
				}//if vSt.size()
			}//if includeFormula
			if (removeDuplicate) {
				if (!v.contains(tableName.trim()) && !tableName.trim().equals("")) {
					v.addElement(tableName.trim());
				}
			} else {
				if (!tableName.trim().equals("")) {
					v.addElement(tableName.trim());
				}
			}
		}//if tableName!=""

	}//getAllTableNamesHelper

	public static String getFieldName(String name) {
		if (name.indexOf(" ") <= 0) {
			return name;
		}
		if (name.startsWith("'") && name.endsWith("'") ||
			name.startsWith("[") && name.endsWith("]")) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

/**
 * Substitues all parameter tokens in the input query with the
 * the replacements and return the query in a string
 *
 * @param query a query with parameter tokens in the format of :parameter
 * @param replaces a two dim array that contains the name and replacement for each parameter
 *
 *
 * @return query with parameters replaced
 */
	public static String substituteParameters(String query, String[][] replaces) {
		if ((query == null) || (replaces == null)) return null;
		String out = query.toString();
		for (int i = 0; i < replaces.length; i++) {
			int cur = 0;
			int curID = out.indexOf(":" + replaces[i][0], cur);
			while (curID >= 0) {
				int end = curID + 1 + replaces[i][0].length();
				if (end < out.length() && (Character.isLetterOrDigit(out.charAt(end)) || out.charAt(end) == '_')) {
					curID = out.indexOf(":" + replaces[i][0], curID + 1);
					continue;
				}
				StringBuffer newOut = new StringBuffer();
				newOut.append(out.substring(0, curID));
				newOut.append(replaces[i][1]);
				newOut.append(out.substring(curID + 1 + replaces[i][0].length()));
				out = newOut.toString();
				cur = curID + replaces[i][1].length();
				curID = out.indexOf(":" + replaces[i][0], cur);
			}//while
		}//for
		return out;
	}

/**
 * For the input query, finds every comparison with the parameter var and
 * returns the operand that the parameter is compared with.
 *
 * For example,
 * Given the following query:
 * select col1 from table1 where col1 = :param1
 * This method returns a vector that contains ["col1"] for var "param1".
 *
 * @param input a String
 * @param var the parameter name that would be searched for (String)
 *
 * @return a Vector with all matches. The Vector is empty, if no matches found.
 */
	public static Vector getColumnName(String input, String var) {
		//we have to transform input first for separating the columnName
		String query = preProcess(input);
		Vector out = new Vector();
		Vector vTokenizer = new Vector();
		StringTokenizer st = new StringTokenizer(query, SEPARATOR3);
		String nextToken, columnName, varName;
		boolean tokenizeNext = false;
		while (st.hasMoreTokens()) {
			nextToken = st.nextToken();
			columnName = varName = null;
			vTokenizer.addElement(nextToken);
			int size = vTokenizer.size();
			if (nextToken.equals(":")) {
				//Real param is next, but need a space between : and param
				tokenizeNext = true;
			} else if (tokenizeNext) {
				tokenizeNext = false;
				//Since we arleay have 2 tk, and one more next hence 4 from here
				varName = nextToken;

				columnName = (String) (vTokenizer.elementAt(size - 4));
			} else if (nextToken.startsWith(":")) {
				varName = nextToken.substring(1, nextToken.length());
				columnName = (String) (vTokenizer.elementAt(size - 3));
			}
			if (varName != null && varName.equals(var)) {
				out.addElement(columnName);
			}//if nextToken

		}//while
		return out;
	}

/**
 * For the input query, check whether the query contains a "GROUP BY" clause.
 *
 * For example,
 * Given the following query:
 * select table1.col1, table1.col2 from table1 where table1.col1 = 123
 * The method returns false.
 * select sum(table1.col1), table1.col2 from table1 group by table1.col2
 * This method returns true
 *
 * @param query a group query
 * @return true if the query includes group by function, false otherwise
 */
	public static boolean isGroupByPresent(String input) {
		if (input.toUpperCase().indexOf("GROUP BY") >= 0)
			return true;
		else
			return false;
	}

/**
 * For the input query, check whether the query contains a specified table.column in the form as "tablename.columnname" in the select clause.
 *
 * For example,
 * Given the following query:
 * select table1.col1, table1.col2 from table1 where table1.col1 = 123
 * This method returns true
 *
 * @param tableName, the input table name
 * @param columnName, the input column name
 * @param query, a string of query
 * @return whether the query includes the specific table and column
 */
	public static boolean isColumnPresent(String tableName, String columnName, String query) {
		//to make sure all the names are uppercase
		String tempQuery = query.toUpperCase();
		Vector collumlist = new Vector();
		StringBuffer modifiedQuery = new StringBuffer();
		//tokenize with "," to process every select collum
		StringTokenizer st0 = new StringTokenizer(tempQuery, ",");
		if (st0.hasMoreTokens() != false) {
			modifiedQuery.append(st0.nextToken());
		}
		while (st0.hasMoreTokens()) {
			modifiedQuery.append(" , ");
			modifiedQuery.append(st0.nextToken());
		}
		tempQuery = modifiedQuery.toString();
		//get the select clause
		StringTokenizer st = new StringTokenizer(tempQuery, SEPARATOR2);
		String nextToken;
		while (st.hasMoreTokens()) {
			nextToken = st.nextToken().trim();
			if (nextToken.equals("SELECT")) {
				break;
			}
		}
		String selectColumn = "";
		//iterate to find the corresponding "table.column"
		while (st.hasMoreTokens()) {
			nextToken = st.nextToken().trim();
			if (nextToken.equals("FROM")) {
				if (isColumnMatched(tableName, columnName, selectColumn.trim())) {
					return true;
				} else {
					break;
				}
			} else if (nextToken.equals(",")) {
				if (isColumnMatched(tableName, columnName, selectColumn.trim())) {
					return true;
				}
				selectColumn = "";
				continue;
			}
			nextToken = nextToken.trim();
			selectColumn = selectColumn + " " + nextToken;
		}

		return false;
	}//isColumnPresent(String tableName,String columnName,String Query)

/**
 * For the input expression, check whether the table and column are matched.
 *
 * For example,
 * Given the following argument:
 * tableName="Table1", columnName="col1", name="Table1.col1"
 * This method returns true
 *
 * @param tableName, the input table name
 * @param columnName, the column name
 * @param name, a string of expression with the form"table.column"
 * @return whether table and column are matched in name
 */

	private static boolean isColumnMatched(String tableName, String columnName, String name) {
		String var = "";
		int location = -1;
		//makes sure it's the expression we want
		//be careful about the format, does not consider the funny format
		//such as [table1]."col1" or "[table2]".col1
		if ((location = name.indexOf(".")) > 0) {
			var = name.substring(0, location);
			var = getFieldName(var);
			String col = name.substring(location + 1);
			col = getFieldName(col);
			if (tableName.equalsIgnoreCase(var) && columnName.equalsIgnoreCase(col)) {
				return true;
			}
			return false;
		}
		name = getFieldName(name);
		if (columnName.equalsIgnoreCase(name)) {
			return true;
		}
		return false;
	}

	public static Vector getDistinctValues(DBInfoBasic m, String tabName, String colName) {
  	  return getDistinctValues((IDatabaseInfo) m, tabName, colName);
	}

    public static Vector getDistinctValues(IDatabaseInfo sources, String tabName, String colName) {
  	  if (ServerMessage.useServer) {
  	  	  try {
  	  	  	  return ReadDBdistinct.getDistinct(sources, tabName, colName);
  	  	  }
  	  	  catch (Exception ex) {
  	  	  	  throw new IllegalArgumentException(IOUtil.getStackTrace(ex));
  	  	  }
  	  }
  	  else {
  	  	  return getValuesFromLocal(sources, tabName, colName);
  	  }
    }

    public synchronized static Vector getValuesFromLocal(IDatabaseInfo m, String tabName, String colName) {
  	  String query = new StringBuffer().append("select distinct ").append(colName).append(" from ").append(tabName).toString();
  	  Vector v = new Vector();
  	  String completeQuery = null;
  	  String queryTemp = (m==null)? null : m.getQuery();
  	  try {
  	  	  if (queryTemp!=null) {
  	  		  String alias = null;
  	  		  String[] tables = getAllTableNames(queryTemp, false, true, false);
  	  		  String[] tableAlias = getAllTableNames(queryTemp, false, false, false);
  	  		  if (tables!=null && tableAlias!=null && tables.length==tableAlias.length) {
                  for (int i=0; i<tables.length; i++) {
                      if (tabName.equals(tables[i])) {
                      	  alias = tableAlias[i];
                      	  break;
                      }
                  }
  	  		  }
                ConditionNode cond = GenericParser.getConditionTree(queryTemp);
                if (cond!=null) {
                    cond = GenericParser.removeParameterConditions(cond);
                    if (cond!=null) {
                        completeQuery = new StringBuffer().append("Select Distinct ").append((alias==null)? colName : new StringBuffer().append(alias).append(".").append(colName).toString()).append(" From ").append(GenericParser.getQueryPart(queryTemp, 2)).append(" Where ").append(cond.toString()).toString();
                    }
                }
  	  	  }
  	  	  Class.forName (m.getDriverName());
  	  	  Connection conn = DriverManager.getConnection (m.getURLString(), m.getUserID(), m.getPassword ());
  	  	  try {
  	  	  try {
  	  	  	  if (conn.getMetaData().getDatabaseProductName().toLowerCase().indexOf("mysql")>=0) {
  	  	  	  	  query = new StringBuffer().append(query).append(" LIMIT 0, 1000").toString();
  	  	  	  	  if (completeQuery!=null) {
                      completeQuery = new StringBuffer().append(completeQuery).append(" LIMIT 0, 1000").toString();
  	  	  	  	  }
  	  	  	  }
  	  	  }
  	  	  catch (Exception e) {
  	  	  }

  	  	  Statement stmt = conn.createStatement();
  	  	  ResultSet rs = null;
  	  	  if (completeQuery!=null) {
  	  	  	  try {
  	  	  	  	  rs = stmt.executeQuery(completeQuery);
  	  	  	  }
  	  	  	  catch (Exception e) {
  	  	  	  }
  	  	  }
  	  	  if (rs==null) {
                rs = stmt.executeQuery(query);
  	  	  }
            int count = 0;
            while (rs.next() && count<1000) {
          	  Object o = rs.getObject(1);
          	  if (o != null) {
              	  v.addElement(o);
                  count++;
          	  }
  	  	  }
            rs.close ();
            stmt.close ();
  	  	  }
  	  	  finally {
  	  	  	  conn.close();
  	  	  }
  	  	  return v;
  	  }
  	  catch (Exception e) {
  	  	  return null;
  	  }
    }//getDistinctValues

	public static Object getFirstValue(DBInfoBasic sources, String tabName, String colName) {
  	  if (ServerMessage.useServer) {
  	  	  try {
  	  	  	  return ReadDBFirstValue.getFirstValue(sources, tabName, colName);
  	  	  }
  	  	  catch (Exception ex) {
  	  	  	  throw new IllegalArgumentException(IOUtil.getStackTrace(ex));
  	  	  }
  	  }
  	  else {
  	  	  return getFirstValueFromLocal(sources, tabName, colName);
  	  }
    }

    public synchronized static Object getFirstValueFromLocal(DBInfoBasic m, String tabName, String colName) {
  	  String query = new StringBuffer().append("select distinct ").append(colName).append(" from ").append(tabName).toString();
  	  Object ret = null;
  	  try {
  	  	  Class.forName (m.getDriverName());
  	  	  Connection conn = DriverManager.getConnection (m.getURLString(), m.getUserID(), m.getPassword ());
  	  	  try {
  	  	  Statement stmt = conn.createStatement();
            ResultSet rs = stmt.executeQuery(query);

            while (rs.next()) {
          	  ret = rs.getObject(1);
          	  if (ret != null) break;
  	  	  }
            rs.close ();
            stmt.close ();
  	  	  }
  	  	  finally {
  	  	  	  conn.close();
  	  	  }
  	  	  return ret;
  	  }
  	  catch (Exception e) {
  	  	  return null;
  	  }
    }//getFirstValue


/**
 * Returns a Vectore that contains all types of the parameters corresponding
 * to the result of getAllParameters of the query. If the parameter
 * type is not available for some parameters in the query, an empty
 * Vector is returned.
 */
    public static Vector getParamTypes(DBInfoBasic sources) {
  	  if (ServerMessage.useServer) {
  	  	  try {
  	  	  	  return ReadDBparamType.getType(sources);
  	  	  }
  	  	  catch (Exception ex) {
  	  	  	  throw new IllegalArgumentException(IOUtil.getStackTrace(ex));
  	  	  }
  	  }
  	  else {
  	  	  return getTypesFromLocal(sources);
  	  }
    }

	public synchronized static Vector getTypesFromLocal(DBInfoBasic m) {
		String query = m.getQuery();

		String[] paramList = QueryParser.getAllParameters(query);
		if (paramList == null) return new Vector();

		String procedure = QueryParser.getProcedureName(query);

		if (procedure == null) return new Vector();

		Vector params = null;
		try {
			params = getParamType( m, procedure);
		}
		catch (Exception e) {
			throw new IllegalArgumentException(IOUtil.getStackTrace(e));
		}

		return params;
	}
/**
 * Internal method to get procedure name from the query
 * @param String query
 * @return String procedure name
 */
  private static String getProcedureName(String query){
   boolean isCall=false;
   StringTokenizer st = new StringTokenizer(query," ({");
   while(st.hasMoreTokens()){
     String s = st.nextToken();
     if(s.equalsIgnoreCase("CALL")){
       isCall = true;
       break;
     }
   }//while
   if(!isCall || !st.hasMoreTokens()) return null;
   return st.nextToken();
  }
/**
 * Internal method to get a Vector of parameter types.
 * @param DBInfoBasic m
 * @param String procedureName
 * @return Vector - a vector contains the sqlType (Integer) of each unknown, in or in/out parameter
 */
private static Vector getParamType(DBInfoBasic m, String procedure) throws java.lang.Exception {
	Class.forName (m.getDriverName());
	Connection conn = DriverManager.getConnection (m.getURLString(), m.getUserID(), m.getPassword ());
	try {
	DatabaseMetaData dbInfo = conn.getMetaData();

	ResultSet paramInfo = dbInfo.getProcedureColumns(null, null, procedure, null);
	Vector res = new Vector();

	while(paramInfo.next()){
	  String paramName = paramInfo.getString(3);
	  int columnType = paramInfo.getInt(5);
	  if(columnType != DatabaseMetaData.procedureColumnUnknown &&
				  columnType != DatabaseMetaData.procedureColumnIn &&
				  columnType != DatabaseMetaData.procedureColumnInOut
		) continue;
	  int sqlType = paramInfo.getInt(6);
	  res.addElement(new Integer(sqlType));
	}
	paramInfo.close();
	return res;
	}
	finally {
		conn.close();
	}
}


 private static String preProcess(String query) {
		//Take out ; at the end
		String out = new String(query);
		if (out.endsWith(";")) {
			out = out.substring(0, out.length() - 1);
		}
		String[] virtualSP = {"<=", ">=", "=>", "=<", "!=", ":"};
		for (int j = 0; j < virtualSP.length; j++) {
			int cur = 0;
			int curID = out.indexOf(virtualSP[j], cur);
			while (curID > 0) {
				StringBuffer newOut = new StringBuffer();
				newOut.append(out.substring(0, curID));
				newOut.append(" ");
				newOut.append(out.substring(curID, out.length()));
				out = newOut.toString();
				cur = curID + virtualSP[j].length() + 1;
				curID = out.indexOf(virtualSP[j], cur);
			}//while
		}//for(int j=0; j<virtualSP.length; j++)
		//put space for single '='
		int cur = 0;

		int curID = out.indexOf('=', cur);
		while (curID > 0) {
			char pre = out.charAt(curID - 1);
			if (pre == '<' || pre == '>' || pre == '!') {
				cur++;
			} else {
				StringBuffer newOut = new StringBuffer();
				newOut.append(out.substring(0, curID));
				newOut.append(" ");
				newOut.append(out.substring(curID, out.length()));
				out = newOut.toString();
				cur = curID + 2;
			}//if (pre=='<' || pre=='>' || pre=='!')
			curID = out.indexOf('=', cur);
		}//while
		StringTokenizer st = new StringTokenizer(out, " ");
		StringBuffer newOut = new StringBuffer();
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			newOut.append(token);
			newOut.append(" ");
		}
		return newOut.toString();
	}

	public static void main(String[] argv) {
		String query = "select * from table1 where :param > 3";
		String processed = preProcess(query);
		System.out.println(processed);
		Vector v = getColumnName(query, "param1");
		for (int i = 0; i < v.size(); i++) {
			System.out.println( (String) (v.elementAt(i)));
		}
		v = getColumnName(query, "param2");
		for (int i = 0; i < v.size(); i++) {
			System.out.println( (String) (v.elementAt(i)));
		}
	}//main

	public static QueryInParamSet filterParameters(String key, QueryInParamSet pSet) {
		String[] names = getAllParameters(key);
		String[] tableName = getMultiValueParameters(key);

		if (names == null || pSet == null) return null;
		try {
			QueryInParam[] newP = new QueryInParam[names.length];
			for (int i = 0; i < names.length; i++) {
				boolean mar = false;
				if (tableName != null) {
					for (int j = 0; j < tableName.length; j++) {
						if (names[i].equals(tableName[j])) {
							mar = true;
							j = tableName.length;
						}
					}//for j
				}//if tableName!=null
				newP[i] = pSet.getParameter(names[i]);
				if (newP[i] != null) {
					if (mar) {
						//Param is a multi-value param but the input is not
						if (!(newP[i] instanceof QueryMultiValueInParam)) newP[i] = null;
					} else {
						//Param is a single-value param but the input is a multi-value param
						if (newP[i] instanceof QueryMultiValueInParam) newP[i] = null;
					}
				}
			}//for i
			return new QueryInParamSet(newP, key);
		}
		catch (Exception e) {
			return null;
		}
	}

	public static QueryInParam[] verifyAndCopyParameters(QueryInParam[] testParams,
		QueryInParam[] correctParams) {
		IQueryInParam[] queryParams = verifyAndCopyParameters(testParams, correctParams, true);
		if (queryParams == null) {
			return null;
		}
		QueryInParam[] result = new QueryInParam[queryParams.length];
		for (int i = 0; i < queryParams.length; i++) {
			result[i] = (QueryInParam) queryParams[i];
		}
		return result;
	}

	private static IQueryInParam[] verifyAndCopyParameters(QueryInParam[] testParams,
		IQueryInParam[] correctParams, boolean copyValues) {
		if (testParams == null || correctParams == null) return null;
		//first find out whether those two arrays are compatible
		Vector vParams = new Vector();
		for (int i = 0; i < testParams.length; i++) {
			QueryInParam param = testParams[i];
			int j = 0;
			for (j = 0; j < correctParams.length; j++) {
				if (param.getParamName().equals(correctParams[j].getParamName()) &&
					param.getSqlType() == correctParams[j].getSqlType()) {
					if ( (param instanceof QueryMultiValueInParam) ||
						(correctParams[j] instanceof IQueryMultiValueInParam)) {
						if ( (param instanceof QueryMultiValueInParam) &&
							(correctParams[j] instanceof IQueryMultiValueInParam)) {
							IQueryInParam p = correctParams[j];
							if (copyValues) {
								p = QueryInParam.create(correctParams[j]);
								if (p instanceof QueryMultiValueInParam) {
									( (QueryMultiValueInParam) p).setValues( ( (IQueryMultiValueInParam) correctParams[j]). getValues());
								} else {
									p.setValue(correctParams[j].getValue());
								}
							}
							vParams.addElement(p);
							j = correctParams.length + 1;
						}
					} else {
						IQueryInParam p = correctParams[j];
						if (copyValues) {
							p = QueryInParam.create(correctParams[j]);
							if (p instanceof QueryMultiValueInParam) {
								( (QueryMultiValueInParam) p).setValues( ( (IQueryMultiValueInParam) correctParams[j]).getValues());
							} else {
								p.setValue(correctParams[j].getValue());
							}
						}
						vParams.addElement(p);
						j = correctParams.length + 1;
					}
				}
			} //for j
			//Did not find a suitable parameter for param[i]
			if (j == correctParams.length) {
				return null;
			}
		} //for (int i=0;...)
		IQueryInParam[] result = new IQueryInParam[vParams.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (IQueryInParam) (vParams.elementAt(i));
		}
		return result;
	}

	public static IQueryInParam[] verifyParameters(QueryInParam[] testParams,
		IQueryInParam[] correctParams) {
		return verifyAndCopyParameters(testParams, correctParams, false);
	}

	public static IQueryInParam[] verifyParameters(IQueryInParam[] testParams,
		IQueryInParam[] correctParams) {
		QueryInParam[] queries = new QueryInParam[testParams.length];
		for (int i = 0; i < queries.length; i++) {
			queries[i] = QueryInParam.create(testParams[i]);
		}
		return verifyAndCopyParameters(queries, correctParams, false);
	}
}//QueryParser
