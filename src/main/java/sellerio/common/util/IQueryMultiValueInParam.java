package sellerio.common.util;

import java.util.Vector;

/**
 * A query parameter that takes several values, as in "col in (:name)".
 */
public interface IQueryMultiValueInParam extends IQueryInParam {
	public Vector getValues();
	public void setValues(Vector values);
}
