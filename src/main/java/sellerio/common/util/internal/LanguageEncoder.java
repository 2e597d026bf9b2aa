package sellerio.common.util.internal;

/**
 * Message lookup. No translated message tables exist, so the given text is the message.
 */
public final class LanguageEncoder {

	public static String getText(String text) {
		return text;
	}
}
