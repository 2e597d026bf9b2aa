package sellerio.reportdesigner.report;

/**
 * Thrown by a token manager for text that no token matches.
 */
public class TokenMgrError extends Error {

	public TokenMgrError(String message) {
		super(message);
	}
}
