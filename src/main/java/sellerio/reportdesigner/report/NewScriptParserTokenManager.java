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
		AGGREGATION_FORM, null, words(ATTRIBUTE),
		// an attribute of another element, such as {Qty}.bgcolor
		"(" + THIS_FORM + "|" + ID_FORM + "|" + FIELD + "|" + COL + ")\\s*\\.\\s*" + words(ATTRIBUTE + "|" + TABLEATTRIBUTE),
		words(TABLEATTRIBUTE), "(LEFT|RIGHT|CENTER|TOP|BOTTOM|MIDDLE|PLAIN|BOLD|ITALIC|BOLDITALIC)(?![\\p{L}\\d_])",
		"Number", "String", "Boolean", "DateVar", "Time", "DateTime", "if", "else", "while", null, null,
		FIELD, COL, ROW_FORM, null, null, THIS_FORM, ID_FORM, CALENDARFIELD_FORM, "null", NUMBER_FORM, null, null, null, null,
		STRING_FORM, "(?i:true|false)", DATE_FORM, TIME_FORM, DATE_FORM + " " + TIME_FORM, null, NAME, null,
		":" + NAME, PARAM, "\\?" + NAME, "@" + NAME,
		"\\(", "\\)", "\\{", "\\}", "\\[", "\\]", ",", ";", "\\[\\]"});

	public NewScriptParserTokenManager(JavaCharStream stream) {
		super(stream, SCRIPT);
	}
}
