/*
 * Evaluates a binary operation over two Operand nodes and reports its result type, so expressions
 * form a tree through their Operand children. getValue evaluates the left side first,
 * short-circuits AND and OR, then evaluates the right side. It picks a branch by the two operands'
 * datatype codes and returns a Double, String or Boolean. Null operands become a typed default for
 * most operators. Both getValue and getDatatype write the inherited datatype field, which later
 * getDatatype calls reuse, and setDatatype passes a type down to children that are
 * ScriptReportElement.
 */
package sellerio.reportdesigner.report;

import java.util.Date;

import sellerio.common.util.internal.LanguageEncoder;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;

public class Expression extends Operand {
    /**
     * Matched exactly and case-sensitively, so "and" falls through to the unrecognised-operator
     * exception.
     */
    String operator;
    Operand left;
    Operand right;
    public Expression() {
    }

    public Expression(String s, Operand left, Operand right) {
        this.operator = s;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }
    public void setOperator(String operator) {
        this.operator = operator;
    }
    public Operand getLeftOperand() {
        return left;
    }
    public void setLeftOperand(Operand left) {
        this.left = left;
    }
    public Operand getRightOperand() {
        return right;
    }
    public void setRightOperand(Operand right) {
        this.right = right;
    }

    /**
     * Same evaluation with overwriteLabel set to false.
     */
    public Object getValue(ReportTable aTable, int rowIndex, 
        int pageIndex, int totalRowIndex, int totalPageIndex, 
        int tableSize, Report masterReport, ReportCell label, 
        Object lastResult) throws Exception {   
    	return getValue(aTable, rowIndex, 
        pageIndex, totalRowIndex, totalPageIndex, 
        tableSize, masterReport, label, lastResult, false);
    }

    // datatypes: 0 number, 1 string, 2 boolean, 3/4/5 date and time
    public Object getValue(ReportTable aTable, int rowIndex, 
        int pageIndex, int totalRowIndex, int totalPageIndex, 
        int tableSize, Report masterReport, ReportCell label, 
        Object lastResult, boolean overwriteLabel) throws Exception {
        // left and right must be set; the left value is always computed, the right one only when
        // no short-circuit applies.
        Object o1 = left.getValue(aTable, rowIndex, pageIndex,
            totalRowIndex, totalPageIndex, tableSize, masterReport, label,
            lastResult, overwriteLabel);
        int o1Type = left.getDatatype(masterReport);
        // A Boolean false on the left of AND returns false at once, and a Boolean true on the left
        // of OR returns true, so the right operand is never evaluated; a non-Boolean left value
        // falls through to the full checks below.
        if (operator.equals("AND")) {
            if (o1 instanceof Boolean && (! ((Boolean)o1).booleanValue()) ) {
                return new Boolean("false");
                   
            }
        } else if (operator.equals("OR")) {
            if (o1 instanceof Boolean && ((Boolean)o1).booleanValue() ) {
                return new Boolean("true");
            }
        }
        Object o2 = right.getValue(aTable, rowIndex, pageIndex,
            totalRowIndex, totalPageIndex, tableSize, masterReport, label,
            lastResult, overwriteLabel);
        int o2Type = right.getDatatype(masterReport);  
                
        // Apart from ==, <> and string concatenation, a null operand returns a default for this
        // node's type: 0.0 for numbers, "" for strings, false for booleans, else null. So 5 * null
        // gives 0.0 and null < 3 gives false without throwing.
        if ((o1 == null || o2 == null) && !operator.equals("==") && !operator.equals("<>") && !(operator.equals("+") && o1Type == 1 && o2Type == 1)) {
            if (getDatatype(masterReport) == 0)
                return new Double( 0);
            else if (getDatatype(masterReport) == 1)
                return new String("");
            else if (getDatatype(masterReport) == 2)
                return new Boolean("false");
            else return null;
        }
        
        Number nu1 = null; Number nu2 = null;
        String s1 = null; String s2 = null;
        Date d1 = null; Date d2 = null;
        Boolean b1 = null; Boolean b2 = null;
        
        // Values are cast by their datatype code, not their runtime class, so a value whose class
        // disagrees with its code throws ClassCastException; an ArraySet stays uncast and is used
        // only by the == and <> branches.
        if (!(o1 instanceof ArraySet))  {
	        if (o1Type == 0)      nu1 = (Number) o1;
	        else if (o1Type == 1)  s1 = (String) o1;
	        else if (o1Type == 3
	        			|| o1Type == 4
	        			|| o1Type == 5)  d1 = (Date) o1;
	        else if (o1Type == 2) 
	        							b1 = (Boolean) o1;
        }
        if (!(o2 instanceof ArraySet)) {
	        if (o2Type == 0)      nu2 = (Number) o2;
	        else if (o2Type == 1)  s2 = (String) o2;
	        else if (o2Type == 3
	        			|| o2Type == 4
	        			|| o2Type == 5)  d2 = (Date) o2;
	        else if (o2Type == 2)
	        							b2 = (Boolean) o2;
        }

        // Two numbers add as doubles; two strings concatenate, and if one is null the other is
        // returned, so "ab" plus null gives "ab" and two nulls give null. Any other pair throws.
        if (operator.equals("+")) {        	
            if (o1Type == 0
                    && o2Type == 0){
                // Assigning datatype records the result type on this node for later getDatatype
                // calls.
                datatype = 0;
                return new Double(nu1.doubleValue() + nu2.doubleValue());
            }else if (o1Type == 1 
                    && o2Type == 1){
                datatype = 1;
                if (s1 == null) return s2;
                else if (s2 == null) return s1;
                else return s1 + s2;
            }else
            	throw new Exception(LanguageEncoder.getText("Operands of \"+\" have to be two numbers or two strings"));
                          
                        
        } else if (operator.equals("-")) {
        	if (o1Type == 0
                    && o2Type == 0){
                datatype = 0;
                return new Double(nu1.doubleValue() - nu2.doubleValue());
            }else if ((o1Type == 3
        					|| o1Type == 4
        					|| o1Type == 5) 
        		&& (o2Type == 3
        					|| o2Type == 4
        					|| o2Type == 5))
        	{
        		datatype = 0;
                // The millisecond gap becomes whole days: its absolute value plus one hour is
                // divided by a day with long division, then the sign is restored. A 23 hour gap
                // gives 24/24 = 1 day, 22 hours gives 0, and minus 47 hours gives -2.
                long calDiff  = d1.getTime() - d2.getTime();
                //add one hour before rounding down to whole days
                long days = (long) Math.floor((Math.abs(calDiff) + 1000 * 60 * 60) / (1000 * 60 * 60 * 24));
                if (calDiff < 0) days *= -1;
                return new Double((int) days );
        	}
            else throw new Exception(LanguageEncoder.getText("Operands of \"-\" have to be two numbers or two dates"));
            
        } else if (operator.equals("*")) {
        	if (o1Type == 0
                    && o2Type == 0){
                datatype = 0;
                return new Double(nu1.doubleValue() * nu2.doubleValue());
            }else
            	throw new Exception(LanguageEncoder.getText("Operands of \"*\" have to be two numbers"));
        
        } else if (operator.equals("/")) {
        	if (o1Type == 0
        			&& o2Type == 0){
        		datatype = 0;
        		// Division follows double arithmetic, so dividing by zero yields Infinity or NaN
        		// rather than an exception.
        		return new Double(nu1.doubleValue() / nu2.doubleValue());
        	}else
            	throw new Exception(LanguageEncoder.getText("Operands of \"/\" have to be two numbers"));

        } else if (operator.equals("==")) {
        	// Two nulls count as equal and one null as unequal, whatever the types.
        	datatype = 2;
        	if (o1 == null && o2 == null) {
        		return new Boolean("true");
        	} else if (o1 == null || o2 == null) {
        		return new Boolean("false");
        	} else if (o1 instanceof ArraySet){
        		// With an ArraySet on the left, the outcome comes from ArraySet.equals given the
        		// right value in its typed form or the other ArraySet itself.
        		if (o2 instanceof ArraySet) {
        			return new Boolean(((ArraySet)o1).equals(o2));
        		} else if (o2Type == 0) {
        			return new Boolean(((ArraySet)o1).equals(nu2));
        		} else if (o2Type == 1) {
        			return new Boolean(((ArraySet)o1).equals(s2));
        		} else if (o2Type == 3
        				|| o2Type == 4
        				|| o2Type == 5) {
        			return new Boolean(((ArraySet)o1).equals(d2));
        		} else if (o2Type == 2) {
        			return new Boolean(((ArraySet)o1).equals(b2));
        		} 
        	} else if (!(o2 instanceof ArraySet)){
	        	if (o1Type == 0 
	                    && o2Type == 0){
	                // Numbers compare as doubles, so an Integer 2 equals a Double 2.0.
	                return new Boolean(nu1.doubleValue() == nu2.doubleValue());
	            } else if (o1Type == 1
	                    && o2Type == 1){
	                return new Boolean(s1.equals(s2));
	            }
	            
	            else if (o1Type == 2
	                    && o2Type == 2){
	                return new Boolean(b1.booleanValue() == b2.booleanValue());
	            } 
	            else if ((o1Type == 3
	                    || o1Type == 4
	                    || o1Type == 5)
	                        && (o2Type == 3
	                             || o2Type == 4
	                             || o2Type == 5)) {
	                // The three date codes may be mixed; equality comes from the values' own
	                // equals.
	                return new Boolean(d1.equals(d2));
	                 
	            } 
	            
	            else {
	                throw new Exception(LanguageEncoder.getText("Operands of \"==\" have to be of the same datatype"));
	            }
            } else {
            	if (o1 instanceof ArraySet){
	            	return new Boolean(((ArraySet)o1).equals(o1));
            	} else if (o1Type == 0) {
            		// Only the right operand is an ArraySet here, so its equals receives the left
            		// value in typed form.
            		return new Boolean(((ArraySet)o2).equals(nu1));
        		} else if (o1Type == 1) {
        			return new Boolean(((ArraySet)o2).equals(s1));
        		} else if (o1Type == 3
        				|| o1Type == 4
        				|| o1Type == 5) {
        			return new Boolean(((ArraySet)o2).equals(d1));
        		} else if (o1Type == 2) {
        			return new Boolean(((ArraySet)o2).equals(b1));
        		} 
            }
           

        }else if (operator.equals("<>")) {
            // The null rules are the reverse of ==: two nulls are not unequal, one null is.
            datatype = 2;
            if (o1 == null && o2 == null) {
                return new Boolean("false");
            }else if (o1== null || o2==null){
            	return new Boolean("true");
            }
            else {
            	// An ArraySet on either side decides through its equals, negated.
            	if (o1 instanceof ArraySet){
	            	return new Boolean(!((ArraySet)o1).equals(o2));
            	} else if (o2 instanceof ArraySet){
            		return new Boolean(!((ArraySet)o2).equals(o1));
            	}
            	else if (o1Type == 0 
                    && o2Type == 0){
                	return new Boolean(nu1.doubleValue() != nu2.doubleValue());
            	}
            	else if (o1Type == 1
                    && o2Type == 1){
                	return new Boolean(!s1.equals(s2));
            	}
            	else if (o1Type == 2
                    && o2Type == 2){
                	return new Boolean(b1.booleanValue() != b2.booleanValue());
            	} 
            	else if ((o1Type == 3
                    || o1Type == 4
                    || o1Type == 5)
                        && (o2Type == 3
                             || o2Type == 4
                             || o2Type == 5)) {
                	return new Boolean(!d1.equals(d2));
            	} else {
                	throw new Exception(LanguageEncoder.getText("Operands of \"<>\" have to be of the same datatype"));
            	}
            }

        } else if (operator.equals("<=")) {
            // Ordering needs matching types; null operands never reach here, having become
            // defaults above, so null <= x gives false.
            datatype = 2;
            if (o1Type == 0
                    && o2Type == 0) {
                return new Boolean(nu1.doubleValue()<=nu2.doubleValue());
            } else if (o1Type == 1
                    && o2Type == 1) {
                // String.compareTo is case-sensitive and orders by UTF-16 code units, so "Z" sorts
                // before "a".
                return new Boolean(s1.compareTo(s2)<=0);
                
            }
            else if ((o1Type == 3
                    || o1Type == 4
                    || o1Type == 5)
                        && (o2Type == 3
                             || o2Type == 4
                             || o2Type == 5)) {
                // Dates order through their compareTo, so codes 3, 4 and 5 may be mixed.
                return new Boolean(d1.compareTo(d2)<=0);
                 
            } else {
                throw new Exception(LanguageEncoder.getText("Operands of \"<=\" have to be of the same datatype"));
            }

        } else if (operator.equals("<")) {
            datatype = 2;
            if (o1Type == 0 
                    && o2Type == 0){
                return new Boolean(nu1.doubleValue()<nu2.doubleValue());
            }
            else if (o1Type == 1
                    && o2Type == 1){
                return new Boolean(s1.compareTo(s2)<0);
            }
            else if ((o1Type == 3
                    || o1Type == 4
                    || o1Type == 5)
                        && (o2Type == 3
                             || o2Type == 4
                             || o2Type == 5)) {
            	return new Boolean(d1.compareTo(d2)<0);
                 
           }
            else{
                throw new Exception(LanguageEncoder.getText("Operands of \"<\" have to be of the same datatype"));
            }
        } else if (operator.equals(">")) {
            datatype = 2;
            if (o1Type == 0
                    && o2Type == 0){
                return new Boolean(nu1.doubleValue()>nu2.doubleValue());
            }
            else if (o1Type == 1
                    && o2Type == 1){
                return new Boolean(s1.compareTo(s2)>0);
            }
            else if ((o1Type == 3
                    || o1Type == 4
                    || o1Type == 5)
                        && (o2Type == 3
                             || o2Type == 4
                             || o2Type == 5)) {
            	return new Boolean(d1.compareTo(d2)>0);
                 
           }
            else{
                throw new Exception(LanguageEncoder.getText("Operands of \">\" have to be of the same datatype"));
            }
        } else if (operator.equals(">=")) {
            datatype = 2;
            if (o1Type == 0
                    && o2Type == 0){
                return new Boolean(nu1.doubleValue()>=nu2.doubleValue());
            }else if (o1Type == 1
                    && o2Type == 1){
                return new Boolean(s1.compareTo(s2)>=0);
            } else if ((o1Type == 3
                    || o1Type == 4
                    || o1Type == 5)
                        && (o2Type == 3
                             || o2Type == 4
                             || o2Type == 5)) {
            	return new Boolean(d1.compareTo(d2)>=0);
                 
           }
            else{
                throw new Exception(LanguageEncoder.getText("Operands of \">=\" have to be of the same datatype"));
            }
        } else if (operator.equals("AND")) { //the second operand will not be evaluated if the first is false
            // Reached only when the left value was not a Boolean false; both codes must be
            // boolean, so a true left with a numeric right throws.
            datatype = 2;
            if (o1Type == 2 && o2Type == 2){
            	return new Boolean(b1.booleanValue()&&b2.booleanValue());
            } else{
            	throw new Exception(LanguageEncoder.getText("Boolean value is missing for \"AND\""));
            }
        } else if (operator.equals("OR")) { //the second operand will not be evaluated if the first is true
        	// Reached only when the left value was not a Boolean true; both sides must carry the
        	// boolean code.
        	datatype = 2;
            if (o1Type == 2 && o2Type == 2){
                return new Boolean(b1.booleanValue() || b2.booleanValue());
            } else{
            	throw new Exception(LanguageEncoder.getText("Boolean value is missing for \"OR\""));
            }
        }
        // Reached for any operator not matched above.
        throw new Exception(LanguageEncoder.getText("Operator not recognized"));
    }

    /**
     * Operands and operator are joined without spaces, so operands printing a and b give "a+b".
     */
    public String toString() {
        return left.toString() + operator + right.toString();
    }
    
    /**
     * A negative datatype means not yet computed. Once set it is returned as is; otherwise +
     * takes the left operand's type, -, * and / are numbers, and comparisons, AND and OR are boolean.
     * An unknown operator leaves datatype unchanged.
     */
    public int getDatatype(Report masterReport){
        // getValue also assigns this field and nothing here resets it, so once a non-negative
        // value is stored it is returned on every later call.
        if ( datatype>=0){ 
            return datatype;
        }
        
        else if (operator.equals("+")){
            datatype = left.getDatatype(masterReport);
        }else if(operator.equals("-")){
            datatype = 0;
        }else if(operator.equals("*")){
            datatype = 0;
        }else if(operator.equals("/")){
            datatype = 0;
        }else if(operator.equals("==")){
            datatype = 2;
        }else if(operator.equals("<>")){
            datatype = 2;
        }else if(operator.equals("<=")){
            datatype = 2;
        }else if(operator.equals("<")){
            datatype = 2;
        }else if(operator.equals(">=")){
            datatype = 2;
        }else if(operator.equals(">")){
            datatype = 2;
        }else if(operator.equals("AND")){
            datatype = 2;
        }else if(operator.equals("OR")){
            datatype = 2;
        }
        
        return datatype;
    }
    
	/**
	 * Leaves this node's own datatype unchanged; only operands that are ScriptReportElement
	 * receive the code, and other operand kinds are not touched.
	 */
	public void setDatatype(int datatype) {
		if (left instanceof ScriptReportElement) 
		    ((ScriptReportElement) left).setThisDataType(datatype);
		if (right instanceof ScriptReportElement) 
		    ((ScriptReportElement) right).setThisDataType(datatype);
	}
}
