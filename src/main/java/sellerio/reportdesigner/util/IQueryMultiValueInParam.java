/*
 * Extends a query input parameter with getting and setting a whole Vector of values, beside the
 * single value it inherits.
 */
package sellerio.reportdesigner.util;

import java.util.Vector;

/**
 * Returned within sellerio.reportdesigner.util.IQueryFileInfo
 * <br><br>
 * 1. sellerio.reportdesigner.util.IQueryFileInfo#getInParam()
 * @see sellerio.reportdesigner.util.IQueryInParam
 */
public interface IQueryMultiValueInParam extends IQueryInParam,sellerio.common.util.IQueryMultiValueInParam {
	public Vector getValues();
	public void setValues(Vector values);
}
