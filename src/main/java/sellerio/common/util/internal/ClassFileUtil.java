package sellerio.common.util.internal;

import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryMultiValueInParam;
import sellerio.reportdesigner.util.IParameterizedDataSource;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IQueryMultiValueInParam;

/**
 * User data source classes, loaded by name.
 */
public class ClassFileUtil {
	/**
	 * True if the named class can be loaded and implements IParameterizedDataSource.
	 */
	public static boolean isParameterized(String className) {
		try {
			return IParameterizedDataSource.class.isAssignableFrom(Class.forName(className));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Creates the named IParameterizedDataSource, gives each of its parameters the value (and the
	 * value list) of the parameter of the same name in params, and returns its result set.
	 */
	public static Object getResultSet(String className, QueryInParamSet params) throws Exception {
		IParameterizedDataSource ds = (IParameterizedDataSource) Class.forName(className)
				.getConstructor().newInstance();
		IQueryInParam[] in = ds.getParameters();
		for (int i = 0; in != null && i < in.length; i++) {
			QueryInParam p = params.getParameter(in[i].getParamName());
			if (p == null)
				continue;
			in[i].setValue(p.getValue());
			if (in[i] instanceof IQueryMultiValueInParam && p instanceof QueryMultiValueInParam)
				((IQueryMultiValueInParam) in[i]).setValues(((QueryMultiValueInParam) p).getValues());
		}
		return ds.getResultSet(in);
	}
}
