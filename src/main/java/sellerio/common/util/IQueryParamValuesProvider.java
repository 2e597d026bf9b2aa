package sellerio.common.util;

import java.util.Vector;

/**
 * Gives the values a query parameter may be chosen from.
 */
public interface IQueryParamValuesProvider {
	public Vector getSelectionChoices();
}
