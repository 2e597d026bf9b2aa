package sellerio.reportdesigner.util;

import java.util.Vector;

/**
 * This interface must be implemented by the user for providing the selection choices
 * for the In Parameters.
 */
   

public interface IQueryParamValuesProvider extends sellerio.common.util.IQueryParamValuesProvider{
	/**
	 * This method must return a vector of values for dispay choices.
	 * @return List of values that needs to be used as choices. 
	 */
	public Vector getSelectionChoices();	
}
