package sellerio.reportdesigner.report;

/**
 * One token read by a parser's token manager. Both the formula and the script parser use it.
 */
public class Token {
	/** The token kind, one of the values in the parser's constants interface; 0 is the end of input. */
	public int kind;
	/** Line and column (both from 1) of the first character. */
	public int beginLine, beginColumn;
	/** The text of the token. */
	public String image;
	/** The next token, once the parser has read ahead. */
	public Token next;

	/**
	 * Returns the text, so that an operator token gives its operator.
	 */
	public String toString() {
		return image;
	}
}
