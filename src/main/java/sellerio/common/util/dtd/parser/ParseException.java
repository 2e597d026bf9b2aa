package sellerio.common.util.dtd.parser;

/**
 * The DTD text is not well formed.
 */
public class ParseException extends Exception {

	public ParseException(String message) {
		super(message);
	}

}
