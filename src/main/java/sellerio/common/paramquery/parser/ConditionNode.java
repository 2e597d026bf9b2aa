package sellerio.common.paramquery.parser;

import java.util.Vector;

/**
 * A condition in a query is represented by a ConditionNode tree.
 * 
 */
public class ConditionNode extends Vector {
 /**
  * Children are ConditionNodes. A child's operator joins it to the previous sibling, so the first
  * child's operator is never printed.
  */
 static public int AND = 1;
 static public int OR = 2;
 private int operator = AND;
 private String condition = "";

 /**
  * Returns true if empty (leaf).
  */
 public boolean isLeaf() {
  return (size() == 0);
 }

 /**
  * Set operator.
  */
 public void setOperator(int op) {
  // Values other than AND or OR are ignored and the previous operator stays.
  if (op == AND || op == OR) {
   this.operator = op;
  }
 }

 /**
  * Get operator.
  */
 public int getOperator() {
  return operator;
 }

 /**
  * Set condition (leaf).
  */
 public void setCondition(String cond) {
  if (cond == null) {
   this.condition = "";
  } else {
   this.condition = cond;
  }
 }

 /**
  * Get condition.
  */
 public String getCondition() {
  return condition;
 }

 /**
  * Test for validity.
  */
 public boolean isValid() {
  // A leaf is valid only with non-blank text. An inner node is valid when every child is, and its
  // own condition text is not checked.
  if (size() == 0) {
   if (condition.trim().equals("")) {
    return false;
   } else {
    return true;
   }
  } else {
   for (int i = 0; i < size(); i++) {
    if (!((ConditionNode) elementAt(i)).isValid()) {
     return false;
    }
   }
   return true;
  }
 }

 /**
  * Converts the tree to a string.
  */
 public String toString() {
  if (isLeaf()) {
   return condition;
  }
  String str = "";
  for (int i = 0; i < size(); i++) {
   ConditionNode cChild = (ConditionNode) elementAt(i);
   if (i != 0) {
    if (cChild.getOperator() == AND) {
     str += " AND ";
    } else {
     str += " OR ";
    }
   }
   if (cChild.isLeaf()) {
    str += cChild;
   } else {
    // Non-leaf children are wrapped in parentheses so grouping survives the round trip to text.
    str = str + "(" + cChild + ")";
   }
  }
  return str;
 }

}
