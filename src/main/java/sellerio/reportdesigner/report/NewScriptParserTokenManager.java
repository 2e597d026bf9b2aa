package sellerio.reportdesigner.report;

import java.util.regex.Pattern;

/**
 * The token manager of NewScriptParser: the formula tokens renumbered as in
 * NewScriptParserConstants, plus attribute names, type names, if, else, while, ";" and "[]".
 */
public class NewScriptParserTokenManager extends NewFormulaParserTokenManager {

	static final String ATTRIBUTE = "value|bgcolor|fontcolor|font|align|valign|bordercolor|borderthickness|hyperlink|bookmark|xposition|yposition|width|height|visible";
	static final String TABLEATTRIBUTE = "print_on_new_page|reset_page_number";

	static final Pattern[] SCRIPT = compile(new String[] {
		null, "[ \\t\\n\\r\\f]+", null, null, null, null, "//[^\\n\\r]*",
		"\\+", "-", "\\*", "/", "=", ">", "<", "==", "<>", "<=", ">=", "and", "or", "not",
		AGGREGATION, null, words(ATTRIBUTE),
		// an attribute of another element, such as {Qty}.bgcolor
		"(" + THIS + "|" + ID + "|" + FIELD + "|" + COL + ")\\s*\\.\\s*" + words(ATTRIBUTE + "|" + TABLEATTRIBUTE),
		words(TABLEATTRIBUTE), "(LEFT|RIGHT|CENTER|TOP|BOTTOM|MIDDLE|PLAIN|BOLD|ITALIC|BOLDITALIC)(?![\\p{L}\\d_])",
		"Number", "String", "Boolean", "DateVar", "Time", "DateTime", "if", "else", "while", null, null,
		FIELD, COL, ROW, null, null, THIS, ID, CALENDARFIELD, "null", NUMBER, null, null, null, null,
		STRING, "(?i:true|false)", DATE, TIME, DATE + " " + TIME, null, NAME, null,
		":" + NAME, PARAM, "\\?" + NAME, "@" + NAME,
		"\\(", "\\)", "\\{", "\\}", "\\[", "\\]", ",", ";", "\\[\\]"});

	public NewScriptParserTokenManager(JavaCharStream stream) {
		super(stream, SCRIPT);
	}
}
