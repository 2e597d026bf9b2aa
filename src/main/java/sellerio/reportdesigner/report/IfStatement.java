/*
 * Represents a conditional script statement made of a condition Operand, a list of statements for
 * the true branch and an optional list for the false branch. execute evaluates the condition
 * against the Script's current context. testExecute runs both branches regardless of the outcome.
 * setThisDataType pushes a data type down to the condition and to every nested statement.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.LanguageEncoder;

public class IfStatement implements ERStatement {
	Operand condition;
	Vector thenStmts;
	Vector elseStmts;
	
	public IfStatement(Operand condition, Vector thenStatements, Vector elseStatements) {
		this.condition = condition; 
		this.thenStmts = thenStatements;
		this.elseStmts = elseStatements;
	}
	
	/**
	 * Leaves the else list null, which execute and the other methods treat as having no else
	 * branch.
	 */
	public IfStatement(Operand condition, Vector thenStatements) {
		this.condition = condition; 
		this.thenStmts = thenStatements; 
	}

	public Operand getCondition() {
		return condition;
	}

	public void setCondition(Operand condition) {
		this.condition = condition;
	}

	public Vector getThenStmts() {
		return thenStmts;
 	}

	public void setThenStmts(Vector thenStmts) {
		this.thenStmts = thenStmts;
	}

	public Vector getElseStmts() {
		return elseStmts;
	}

	public void setElseStmts(Vector elseStmts) {
		this.elseStmts = elseStmts;
	}
	
	public void execute(Script s) throws Exception {
		// The condition is evaluated before its type is checked, so an error raised during
		// evaluation surfaces first; a non-boolean type then fails with a translated message.
		Object result = condition.getValue(s.table, s.index, s.page, s.section, s.totalPages, s.totalSections, s.report, s.cell, s.dataobj,true);
		// data type 2 is boolean
		if (condition.getDatatype(s.report)!= 2)	throw new Exception(LanguageEncoder.getText("if condition has to have a boolean value"));
		
		// Nested statements run in list order and all share the same Script.
		if (((Boolean)result).booleanValue()==true) {
			for (int i =0; i< this.thenStmts.size(); i++) {
				((ERStatement)thenStmts.elementAt(i)).execute(s);
			}
		}
		else {
			if (elseStmts != null) {
				for (int i =0; i< this.elseStmts.size(); i++) {
					((ERStatement)elseStmts.elementAt(i)).execute(s);
				}
			}
		}
	}
	
	public void testExecute(Script s) throws Exception {
		Object result = condition.getValue(s.table, s.index, s.page, s.section, s.totalPages, s.totalSections, s.report, s.cell, s.dataobj,true);
		if (condition.getDatatype(s.report)!= 2)	throw new Exception(LanguageEncoder.getText("if condition has to have a boolean value"));
		
				// Both branches run whatever the condition evaluated to, and each nested statement
				// is run through execute.
				if (thenStmts != null) {
					for (int i =0; i< this.thenStmts.size(); i++) {
						((ERStatement)thenStmts.elementAt(i)).execute(s);
					}	
			}
			
				if (elseStmts != null) {
					for (int i =0; i< this.elseStmts.size(); i++) {
						((ERStatement)elseStmts.elementAt(i)).execute(s);
					}
				}
				
	}

	public void setThisDataType(int dataType) {
		condition.setThisDataType(dataType);
		ERStatement stmt;
		for (int i =0; thenStmts != null && i< this.thenStmts.size(); i++) {
			stmt = (ERStatement)thenStmts.elementAt(i);
			stmt.setThisDataType(dataType);
		}
		for (int i =0; elseStmts != null && i< this.elseStmts.size(); i++) {
			stmt = (ERStatement)elseStmts.elementAt(i);
			stmt.setThisDataType(dataType);
		}	
	}
}
