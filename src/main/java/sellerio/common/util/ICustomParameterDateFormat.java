package sellerio.common.util;

/**
 * Gives the date format in which a parameter's date values are shown and entered.
 */
public interface ICustomParameterDateFormat {
	public String getDateFormat();
}
