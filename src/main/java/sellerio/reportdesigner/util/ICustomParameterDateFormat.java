/*
 * Adds a date format string getter to the common parameter date format interface.
 */
package sellerio.reportdesigner.util;

public interface ICustomParameterDateFormat extends sellerio.common.util.ICustomParameterDateFormat {
	
	public String getDateFormat();

}
