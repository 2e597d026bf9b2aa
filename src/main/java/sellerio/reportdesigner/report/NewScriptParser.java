package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Parses a script into its variables, declared arrays and statements.
 * <pre>
 * script     := statement* EOF
 * statement  := type ["[]"] IDENTIFIER ["=" expression] ";"      type: Number String Boolean DateVar Time DateTime
 *             | IDENTIFIER "=" expression ";"                     a declared variable
 *             | attribute "=" expression ";"                      e.g. bgcolor = [255, 0, 0];
 *             | "if" "(" expression ")" branch ["else" branch]
 * branch     := "{" statement* "}" | statement
 * expression := the formula grammar, where an operand may also be a variable, a[i], [e1, e2, ...],
 *               an attribute of the current element (bgcolor) or of another one ({Qty}.bgcolor),
 *               or a constant such as LEFT or BOLD
 * </pre>
 * Literals, column and element references, parameters and formulas are read by NewFormulaParser,
 * so they mean the same in both languages. A declaration with a value also assigns it, each run.
 */
public class NewScriptParser implements NewScriptParserConstants {
	NewScriptParserTokenManager token_source;
	/** The last token read; token.next is the one looked at. */
	Token token = new Token();
	Vector formulas, queryParams, formulaParams;
	String scriptName;
	Vector variables = new Vector();
	Vector arrays = new Vector();

	public NewScriptParser(InputStream stream) {
		token_source = new NewScriptParserTokenManager(new JavaCharStream(stream, 1, 1));
	}

	/**
	 * Returns {variables, arrays, statements}. The script is detached from every formula parameter
	 * first, and attached again to each one it names.
	 */
	public Vector[] parse(Vector formulas, Vector queryParams, Vector formulaParams, String scriptName) throws ParseException {
		this.formulas = formulas;
		this.queryParams = queryParams;
		this.formulaParams = formulaParams;
		this.scriptName = scriptName;
		for (int i = 0; formulaParams != null && i < formulaParams.size(); i++)
			((Parameter) formulaParams.elementAt(i)).removeFormula(scriptName);
		Vector statements = statements(0);
		return new Vector[] {variables, arrays, statements};
	}

	/**
	 * Statements up to a token of the given kind, which is left unread.
	 */
	Vector statements(int end) throws ParseException {
		Vector v = new Vector();
		while (kind() != end)
			statement(v);
		return v;
	}

	void statement(Vector v) throws ParseException {
		int k = kind();
		if (k >= 27 && k <= 32)
			declaration(v);
		else if (k == 33) {
			consume(33);
			consume(64);
			Operand condition = expression();
			consume(65);
			Vector then = branch();
			if (kind() == 34) {
				consume(34);
				v.addElement(new IfStatement(condition, then, branch()));
			} else
				v.addElement(new IfStatement(condition, then));
		} else if (k == 23 || k == 25) {
			String attribute = consume(k).image;
			consume(11);
			Operand value = expression();
			consume(71);
			// the bookmark statement evaluates its value itself, so the operand goes in an array
			if (attribute.equalsIgnoreCase("bookmark")) {
				Vector a = new Vector();
				a.addElement(value);
				value = new ArraySet(a);
			}
			v.addElement(new CellAttrAssignStmt(attribute, value));
		} else {
			String name = consume(58).image;
			consume(11);
			Operand value = expression();
			consume(71);
			if (!(lookup(name) instanceof Variable))
				throw new ParseException("Variable \"" + name + "\" is not declared");
			v.addElement(new AssignStmt((Variable) lookup(name), value));
		}
	}

	Vector branch() throws ParseException {
		if (kind() != 66) {
			Vector v = new Vector();
			statement(v);
			return v;
		}
		consume(66);
		Vector v = statements(67);
		consume(67);
		return v;
	}

	/**
	 * The type keywords Number to DateTime give the operand types 0 to 5.
	 */
	void declaration(Vector v) throws ParseException {
		int type = consume(kind()).kind - 27;
		boolean isArray = kind() == 72;
		if (isArray)
			consume(72);
		String name = consume(58).image;
		if (lookup(name) != null)
			throw new ParseException("\"" + name + "\" is already declared");
		if (isArray) {
			ArraySet array = new ArraySet(name, type);
			arrays.addElement(array);
			if (kind() == 11) {
				consume(11);
				consume(68);
				Vector values = list(69);
				try {
					for (int i = 0; i < values.size(); i++)
						values.setElementAt(((Operand) values.elementAt(i)).getValue(null, 0, 1, 1, 1, 1, null, null, null, false), i);
				} catch (Exception e) {
					throw new ParseException("The values of array \"" + name + "\" must be constants");
				}
				array.setInitValue(values);
			}
		} else {
			Variable var = new Variable(name, type);
			variables.addElement(var);
			if (kind() == 11) {
				consume(11);
				v.addElement(new AssignStmt(var, expression()));
			}
		}
		consume(71);
	}

	Operand expression() throws ParseException {
		Operand op = andExpression();
		while (kind() == 19) {
			consume(19);
			op = new Expression("OR", op, andExpression());
		}
		return op;
	}

	Operand andExpression() throws ParseException {
		Operand op = comparison();
		while (kind() == 18) {
			consume(18);
			op = new Expression("AND", op, comparison());
		}
		return op;
	}

	Operand comparison() throws ParseException {
		Operand op = sum();
		if (kind() >= 12 && kind() <= 17)
			op = new Expression(consume(kind()).image, op, sum());
		return op;
	}

	Operand sum() throws ParseException {
		Operand op = product();
		while (kind() == 7 || kind() == 8)
			op = new Expression(consume(kind()).image, op, product());
		return op;
	}

	Operand product() throws ParseException {
		Operand op = unary();
		while (kind() == 9 || kind() == 10)
			op = new Expression(consume(kind()).image, op, unary());
		return op;
	}

	Operand unary() throws ParseException {
		if (kind() != 8)
			return operand();
		consume(8);
		return new Expression("-", new Constant(0, "0", new Double(0)), operand());
	}

	Operand operand() throws ParseException {
		int k = kind();
		switch (k) {
		case 18: case 19: case 20: case 21: case 58:
			String name = consume(k).image;
			if (k != 58 || kind() == 64) {
				consume(64);
				return new Function(name, list(65));
			}
			Operand var = lookup(name);
			if (var == null)
				throw new ParseException("Variable \"" + name + "\" is not declared");
			if (var instanceof ArraySet && kind() == 68) {
				consume(68);
				Operand index = expression();
				consume(69);
				return new ArrayElement((ArraySet) var, index);
			}
			return var;
		case 64:
			consume(64);
			Operand op = expression();
			consume(65);
			return op;
		case 68:
			consume(68);
			return new ArraySet(list(69), true);
		case 23:
			return new ArraySet(consume(23).image, new ScriptReportElement(true));
		case 24:
			String image = consume(24).image;
			int dot = image.lastIndexOf('.');
			return new ArraySet(image.substring(dot + 1).trim(), (ScriptReportElement) formulaOperand(image.substring(0, dot)));
		case 26:
			String constant = consume(26).image;
			return new Constant(1, constant, constant);
		case 38: case 39: case 43: case 44: case 45: case 46: case 47: case 52: case 53:
		case 54: case 55: case 56: case 60: case 61: case 62: case 63:
			op = formulaOperand(consume(k).image);
			if (k == 62)
				((Parameter) op).addFormula(scriptName);
			if (op instanceof ScriptReportElement && kind() == 40) {
				consume(40);
				((ScriptReportElement) op).setRowIndex(expression());
				consume(65);
			}
			return op;
		default:
			throw new ParseException("Encountered \"" + token.next.image + "\" at line " + token.next.beginLine + ", column " + token.next.beginColumn + ".");
		}
	}

	/**
	 * Expressions separated by commas, up to a token of the closing kind; null when there are none.
	 */
	Vector list(int close) throws ParseException {
		Vector v = null;
		if (kind() != close) {
			v = new Vector();
			v.addElement(expression());
			while (kind() == 70) {
				consume(70);
				v.addElement(expression());
			}
		}
		consume(close);
		return v;
	}

	/**
	 * Reads one literal or reference with the formula parser.
	 */
	Operand formulaOperand(String image) throws ParseException {
		return new NewFormulaParser(new ByteArrayInputStream(image.getBytes())).parse(formulas, queryParams, formulaParams, null);
	}

	Operand lookup(String name) {
		for (int i = 0; i < variables.size(); i++)
			if (((Variable) variables.elementAt(i)).getName().equals(name))
				return (Variable) variables.elementAt(i);
		for (int i = 0; i < arrays.size(); i++)
			if (((ArraySet) arrays.elementAt(i)).getName().equals(name))
				return (ArraySet) arrays.elementAt(i);
		return null;
	}

	int kind() {
		if (token.next == null)
			token.next = token_source.getNextToken();
		return token.next.kind;
	}

	Token consume(int kind) throws ParseException {
		if (kind() != kind)
			throw new ParseException(token, new int[][] {{kind}}, tokenImage);
		return token = token.next;
	}
}
