/*
 * Supplies a collator, a rounding function and bounded enumerations; the date, int and float
 * providers cap enumerations with MAX_ELEMENTS.
 */
package sellerio.reportdesigner.queryproc;

import java.util.Enumeration;

public interface IRECProvider {
	final static int MAX_ELEMENTS = 100;

	abstract ICollator getCollator();

	abstract IRoundingFunc getRoundingFunc();

	abstract Enumeration getEnumeration(Object l, Object u);

}
