package sellerio.common.paramquery.parser;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The GenericParser provides functions to parse a generic SQL query.
 * 
 */
public class GenericParser {
 /** Separators used to tokenize the queries. */
 private static String SEPARATOR2 = " \t\n\r";
 /**
  * getConditionTreeHelper returns these as tokens so it can track quotes and parentheses.
  */
 private static String SEPARATOR3 = "'()";

 /** The different parts of a query. */
 public final static int SELECT = 1;
 public final static int FROM = 2;
 public final static int WHERE = 3;

 /**
  * Get the select, from or where clause of the query.
  */
 public static String getQueryPart(String sqlQuery, int part) {
  return getQueryPart(sqlQuery, part, true);
 }

 /**
  * This only works for very general queries of the form SELECT [DISTINCT] s1...,sm FROM t1,...,tn WHERE w1 AND w2. The various parts can be substituted by OSPs as long as OSPs do not have ",", "(", ")" characters.
  * It does not understand sub-queries, in particular has problem with queries with subselect phrase matching select, from or where in the query.
  * For example SELECT * from v_employee WHERE employee_id IN (SELECT employee_id FROM v_manager).
  */
 public static String getQueryPart(String sqlQuery, int part, boolean normalize) {
  if (sqlQuery == null) {
   return null;
  }
  if (part != SELECT && part != FROM && part != WHERE) {
   return null;
  }
  String query = sqlQuery;
  //
  // normalize the query. This can be expensive!!!
  //
  if (normalize) {
   // Padding commas and parentheses with spaces lets them split into separate tokens, e.g. "a,b"
   // becomes "a , b".
   StringBuffer buf = new StringBuffer();
   StringTokenizer st = new StringTokenizer(query, ",");
   if (st.hasMoreTokens()) {
    buf.append(st.nextToken());
    while (st.hasMoreTokens()) {
     buf.append(" , ");
     buf.append(st.nextToken());
    }
   }
   String s1 = buf.toString();
   buf = new StringBuffer();
   st = new StringTokenizer(s1, "()", true);
   while (st.hasMoreTokens()) {
    String t = st.nextToken();
    if (t.equals("(")) {
     buf.append(" ( ");
    } else if (t.equals(")")) {
     buf.append(" ) ");
    } else {
     buf.append(t);
    }
   }
   query = buf.toString();
  }
  // Keywords match only as whole whitespace-separated tokens, ignoring case. Kept tokens are
  // rejoined with single spaces, each followed by a trailing space.
  StringTokenizer st = new StringTokenizer(query, SEPARATOR2);
  boolean whereReached = false;
  StringBuffer select = new StringBuffer();
  StringBuffer from = new StringBuffer();
  StringBuffer where = new StringBuffer();
  // do select
  while (st.hasMoreTokens() == true) {
   String t = st.nextToken();
   if (t.equalsIgnoreCase("select")) {
    break;
   }
  }
  // get SELECT string
  while (st.hasMoreTokens() == true) {
   String t = st.nextToken();
   if (t.equalsIgnoreCase("from")) {
    break;
   }
   select.append(t).append(" ");
  }
  if (part == SELECT) {
   // An empty part gives null, never "".
   if (select.length() > 0) {
    return select.toString();
   } else {
    return null;
   }
  }
  // do from
  // get FROM string
  while (st.hasMoreTokens() == true) {
   String t = st.nextToken();
   // FROM ends at WHERE, GROUP, ORDER or UNION.
   if (t.equalsIgnoreCase("where") || t.equalsIgnoreCase("group") || t.equalsIgnoreCase("order") || t.equalsIgnoreCase("union")) {
    if (t.equalsIgnoreCase("where")) {
     whereReached = true;
    }
    break;
   }
   from.append(t).append(" ");
  }
  if (part == FROM) {
   if (from.length() > 0) {
    return from.toString();
   } else {
    return null;
   }
  }
  // do where
  // in theory the where clause is now the first token
  while (st.hasMoreTokens() == true) {
   String t = st.nextToken();
   if (t.equalsIgnoreCase("group") || t.equalsIgnoreCase("order") || t.equalsIgnoreCase("union")) {
    break;
   }
   where.append(t).append(" ");
  }
  if (part == WHERE) {
   if (where.length() > 0) {
    return where.toString();
   } else {
    return null;
   }
  }
  return null;
 }

 /**
  * Get the condition tree from the query.
  */
 public static ConditionNode getConditionTree(String sqlQuery) {
  // Parentheses are left unpadded here because getConditionTreeHelper splits on them itself.
  // Returns null when there is no WHERE text or the tree is invalid.
  String clause = getQueryPart(sqlQuery, WHERE, false);
  if (clause != null) {
   ConditionNode tree = getConditionTreeHelper(clause);
   if (tree.isValid()) {
    return tree;
   }
  }
  return null;
 }

 /**
  * Helper method to get the condition tree from the where clause.
  */
 private static ConditionNode getConditionTreeHelper(String clause) {
  StringTokenizer st = new StringTokenizer(clause, SEPARATOR3, true);
  ConditionNode root = new ConditionNode();
  ConditionNode current = new ConditionNode();
  while (st.hasMoreTokens()) {
   String t = st.nextToken();
   // A quoted literal is copied verbatim, so AND/OR inside quotes never splits. An unclosed quote
   // takes the rest of the clause.
   if (t.equals("'")) {
    current.setCondition(current.getCondition() + "'");
    boolean inNest = true;
    while (inNest && st.hasMoreTokens()) {
     t = st.nextToken();
     if (t.equals("'")) {
      inNest = false;
     }
     current.setCondition(current.getCondition() + t);
    }
   } else if (t.equals("(") && current.getCondition().trim().equals("")) {
    //
    //  nested AND / OR clause must begin '('.
    //
    String slice = "";
    boolean inNest = true;
    // nest counts inner parentheses. The matching ")" ends the slice and is dropped, and an
    // unbalanced group consumes the rest.
    int nest = 0;
    while (inNest && st.hasMoreTokens()) {
     t = st.nextToken();
     if (t.equals(")")) {
      if (nest == 0) {
       inNest = false;
      } else {
       nest--;
      }
     } else if (t.equals("(")) {
      nest++;
     }
     if (inNest) {
      slice = slice + t;
     }
    }
    ConditionNode child = getConditionTreeHelper(slice);
    if (child != null) {
     child.setOperator(current.getOperator());
     root.addElement(child);
    }
    current.setCondition("");
   } else {
    //
    // get next token as an AND / OR delimited part.
    //
    int operator = -1;
    int tagPos = -1;
    //
    // find next AND.
    //
    if (t.toLowerCase().indexOf(" and ") >= 0) {
     operator = ConditionNode.AND;
     tagPos = t.toLowerCase().indexOf(" and ");
    }
    //
    // find next OR.
    //
    if (t.toLowerCase().indexOf(" or ") >= 0) {
     if (tagPos == -1 || t.toLowerCase().indexOf(" or ") < tagPos) {
      operator = ConditionNode.OR;
      tagPos = t.toLowerCase().indexOf(" or ");
     }
    }
    //
    // there will always be an OR or AND clause unless this is the last part.
    //
    int start = 0;
    while (tagPos != -1) {
     current.setCondition(current.getCondition() + t.substring(start, tagPos));
     // Blank segments, such as text before a leading operator, are not added as nodes.
     if (current.getCondition().trim().length() > 0) {
      root.addElement(current);
     }
     current = new ConditionNode();
     current.setOperator(operator);
     // Skip the operator text: 5 characters for " and ", 4 for " or ". In "a and b" the tag is at
     // 1, so the next segment starts at 6.
     start = tagPos + 5;
     if (operator == ConditionNode.OR) {
      start = tagPos + 4;
     }
     //
     // find next AND.
     //
     tagPos = -1;
     if (t.toLowerCase().indexOf(" and ", start) >= 0) {
      operator = ConditionNode.AND;
      tagPos = t.toLowerCase().indexOf(" and ", start);
     }
     //
     // find next OR.
     //
     if (t.toLowerCase().indexOf(" or ", start) >= 0) {
      if (tagPos == -1 || t.toLowerCase().indexOf(" or ", start) < tagPos) {
       operator = ConditionNode.OR;
       tagPos = t.toLowerCase().indexOf(" or ", start);
      }
     }
    }
    // The tail stays in current because a following quoted token may extend it.
    current.setCondition(current.getCondition() + t.substring(start));
   }
  }
  if (current.getCondition().trim().length() > 0) {
   root.addElement(current);
  }
  return root;
 }

 /**
  * Removes the sections enclosed by pairs of the given quote.
  */
 private static String removeQuote(String query, String quote) {
  // Each matching pair is removed along with its quote characters, e.g. "a'x'b" becomes "ab". An
  // unpaired quote is left in place.
  String returnString = new String(query);
  int i = returnString.indexOf(quote);
  while (i >= 0) {
   int j = returnString.indexOf(quote, i + 1);
   if (j >= 0) {
    returnString = returnString.substring(0, i) + returnString.substring(j + 1);
    i = returnString.indexOf(quote);
   } else {
    i = -1;
   }
  }
  return returnString;
 }

 /**
  * Removes the parameter conditions from the condition tree.
  * Returns
  *      null = the tree was entirely parameter conditions.
  *      newTree = the initial tree stripped of any parameter conditions.
  */
 public static ConditionNode removeParameterConditions(ConditionNode root) {
  if (root == null) {
   return null;
  } else if (root.isValid() == false) {
   return null;
  } else if (root.isLeaf()) {
   // Quoted text is stripped first so that a colon inside a literal or quoted name does not mark
   // the condition as a parameter.
   String condition = removeQuote(root.getCondition(), "\"");
   condition = removeQuote(condition, "'");
   condition = removeQuote(condition, "#");
   if (condition.indexOf(":") >= 0) {
    return null;
   } else {
    return root;
   }
  } else {
   Vector v = new Vector();
   for (int i = 0; i < root.size(); i++) {
    ConditionNode newRoot = removeParameterConditions((ConditionNode) root.elementAt(i));
    if (newRoot != null) {
     v.addElement(newRoot);
    }
   }
   // The tree is changed in place. If every child is dropped, the node becomes a leaf with its
   // normally blank condition and fails isValid, so null is returned.
   root.removeAllElements();
   for (int i = 0; i < v.size(); i++) {
    root.addElement(v.elementAt(i));
   }
   if (root.isValid()) {
    return root;
   } else {
    return null;
   }
  }
 }
}
