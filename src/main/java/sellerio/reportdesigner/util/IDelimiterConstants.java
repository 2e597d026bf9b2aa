package sellerio.reportdesigner.util;

/** The delimitor constants interface. Implements this interface will directly
 * got all the delimitor constants.
 */
public interface IDelimiterConstants {
	int TAB = 0;
	int SPACE = 1;
	int DOUBLESPACE = 2;
	int COMMA = 3;
	int SEMICOLON = 4;
	
	/**
	 * Indexed by the constants above, so the order must match.
	 */
	String[] DELIMLIST = {"Tab", "Space", "Double Space", "Comma", "Semi-Colon"};
}
