package sellerio.reportdesigner.util;

/**
 * Escaping & must come before escapes that emit &, otherwise "&lt;" becomes "&amp;lt;".
 */
public interface IStringCustomizer {
	/**
	 * Returns an encoded <code>String</code> containing
	 * the value of <code>origString</code> with illegal tokens replaced
	 * as indicated.
	 * Used to fix up html, xml strings.
	 * For e.g.
	 * <code>str.replaceAll("<", "&lt;")</code> 
     * @return the converted string.
	 */
    public String encodeString(String origString);
}
