package sellerio.reportdesigner.report;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sellerio.reportdesigner.util.IFunctionConstants;

/**
 * Splits formula text into tokens whose kinds are the values in NewFormulaParserConstants. At each
 * point the longest match wins, and on equal length the lower kind. White space and comments
 * (kinds 1 to 6) are skipped. The end of input gives kind 0 with an empty image, again on every
 * later call.
 */
public class NewFormulaParserTokenManager implements NewFormulaParserConstants {

	// Token forms shared with the script token manager
	static final String NAME = "[\\p{L}_][\\p{L}\\d_]*";
	static final String NUMBER_FORM = "(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?";
	static final String STRING_FORM = "\"[^\"\\\\]*(\\\\.[^\"\\\\]*)*\"";
	static final String DATE_FORM = "\\d{1,2}/\\d{1,2}/\\d{4}";
	static final String TIME_FORM = "\\d{1,2}:\\d{1,2}:\\d{1,2}(:\\d+)?";
	static final String THIS_FORM = "(?i:THIS)(\\s*\\(\\s*\\))?";
	static final String ID_FORM = "(?i:ID)\\s*\\(\\s*" + NAME + "\\s*\\)";
	static final String FIELD = "\\{\\s*[^{};\\s][^{};\\r\\n]*\\}";
	static final String COL = "(?i:([NSDB]_)?COL\\s*\\(\\s*(\\d+|NUM\\s*\\(\\s*\\d+\\s*\\))\\s*(,\\s*" + NAME + "\\s*)?\\))";
	static final String ROW_FORM = "\\.\\s*ROW\\s*\\(";
	static final String PARAM = "(?i:PARAM)\\s*\\(\\d+\\)";
	static final String AGGREGATION_FORM = words("countdistinct|count|sumsquare|sum|average|avg|max|min|stddev|variance|first|last|none");
	static final String CALENDARFIELD_FORM = words(String.join("|", IFunctionConstants.CALENDAR_CONST));

	static final Pattern[] FORMULA_PATTERNS = compile(new String[] {
		null, "[ \\t\\n\\r\\f]+", null, null, null, null, "//[^\\n\\r]*",
		AGGREGATION_FORM, null, "and", "or", "not", null, null, THIS_FORM, ID_FORM, CALENDARFIELD_FORM, "null", NUMBER_FORM,
		null, null, null, null, STRING_FORM, "(?i:true|false)", DATE_FORM, TIME_FORM, DATE_FORM + " " + TIME_FORM, null,
		"\\+", "-", "\\*", "/", "=", ">", "<", "==", "<>", "<=", ">=", null, null,
		FIELD, COL, ROW_FORM, NAME, null, ":" + NAME, PARAM, "\\?" + NAME, "@" + NAME,
		"\\(", "\\)", "\\{", "\\}", "\\[", "\\]", ","});

	JavaCharStream input_stream;
	Pattern[] patterns;
	String text;
	int pos, line, column;

	public NewFormulaParserTokenManager(JavaCharStream stream) {
		this(stream, FORMULA_PATTERNS);
	}

	NewFormulaParserTokenManager(JavaCharStream stream, Pattern[] patterns) {
		this.patterns = patterns;
		ReInit(stream);
	}

	public void ReInit(JavaCharStream stream) {
		input_stream = stream;
		text = null;
		pos = 0;
		line = column = 1;
	}

	/**
	 * Reads the whole input on the first call, then returns the next token that is not skipped.
	 */
	public Token getNextToken() {
		if (text == null) {
			StringBuffer buf = new StringBuffer();
			try {
				while (true)
					buf.append(input_stream.readChar());
			} catch (IOException e) {
				// end of input
			}
			text = buf.toString();
		}
		Token t = new Token();
		do {
			t.kind = 0;
			t.beginLine = line;
			t.beginColumn = column;
			int end = pos;
			for (int k = 0; k < patterns.length; k++) {
				if (patterns[k] == null)
					continue;
				Matcher m = patterns[k].matcher(text).region(pos, text.length());
				if (m.lookingAt() && m.end() > end) {
					end = m.end();
					t.kind = k;
				}
			}
			if (end == pos && pos < text.length())
				throw new TokenMgrError("Lexical error at line " + line + ", column " + column + ". Encountered: \"" + text.charAt(pos) + "\"");
			t.image = text.substring(pos, end);
			for (; pos < end; pos++) {
				if (text.charAt(pos) == '\n') {
					line++;
					column = 1;
				} else
					column++;
			}
		} while (t.kind > 0 && t.kind < 7);
		return t;
	}

	/**
	 * A keyword list matched ignoring case, which must not run on into a longer name.
	 */
	static String words(String alternatives) {
		return "(?i:" + alternatives + ")(?![\\p{L}\\d_])";
	}

	static Pattern[] compile(String[] regex) {
		Pattern[] p = new Pattern[regex.length];
		for (int i = 0; i < regex.length; i++)
			if (regex[i] != null)
				p[i] = Pattern.compile(regex[i]);
		return p;
	}
}
