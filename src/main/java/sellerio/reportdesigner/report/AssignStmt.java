/*
 * Carries out one script assignment. The target Variable is either given directly or looked up by
 * name in the script's variable list the first time the statement runs. It then takes the
 * right-hand operand as its expression and is recalculated with the script's current table, index,
 * page, section and report context.
 */
package sellerio.reportdesigner.report;

import sellerio.common.util.internal.LanguageEncoder;

/**
 * AssignStmt statement represent a variable assignment.
 * 
 * a := b * sin(10)
 * 
 *
 */
public class AssignStmt implements ERStatement {

	Variable var;
	String varname;
	Operand rightExp;

	public AssignStmt(String varname, Operand rightExp) {
		this.varname = varname;
		this.rightExp = rightExp;
	}

	public AssignStmt(Variable var, Operand rightExp) {
		this.var = var;
		this.rightExp = rightExp;
	}
	
	public Variable getVariable() {
	    return var;
	}
	
	public void setVariable(Variable var) {
	    this.var = var;
	}
	
	public Operand getRightExp() {
	    return rightExp;
	}
	
	public void setRightExp(Operand rightExp) {
	    this.rightExp = rightExp;
	}

	public void execute(Script script) throws Exception {

		if (var == null) {
			// The first variable whose name matches exactly, case included, is cached in var, so
			// later runs skip the search.
			for (int i = 0; i < script.getVariables().size(); i++) {

				Variable variable = (Variable) script.getVariables().elementAt(i);

				if (variable.getName().equals(varname)) {
					var = variable;
					break;
				}

			}
			
			
			if (var == null) {
				// If no variable has that name the statement cannot run, and the message text goes
				// through LanguageEncoder.
				throw new Exception(LanguageEncoder.getText("Variable ") + varname + LanguageEncoder.getText(" not found"));
			}
		}
		var.setExpression(rightExp);
		// The final true is passed to calculate as the cascade flag.
		var.calculate(script.table, script.index, script.page, script.section, script.totalPages, script.totalSections, script.report, script.cell, script.dataobj, true);

	}

	public void testExecute(Script script) throws Exception {

		execute(script);

	}
	
	 public void setThisDataType(int datatype) {
	        // Only an element reference on the right side takes the datatype; other operands
	        // ignore it.
	        if (rightExp instanceof ScriptReportElement) {
	            ((ScriptReportElement) rightExp).setThisDataType(datatype);
	        }
	    }

}
