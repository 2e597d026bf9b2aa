package sellerio.common.paramquery;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.util.IParameterizedDataSource;
import sellerio.reportdesigner.util.IQueryInParam;

/**
 * The parameters of a user class that implements IParameterizedDataSource, taken with their
 * values from its getParameters(). The class needs a public no-argument constructor.
 */
public class QueryClassFileInfo extends QueryFileInfo {

	public QueryClassFileInfo(String className) {
		super("", 0, new DBInfoBasic(null, null, null, null, null), copy(parameters(className), null));
	}

	private static IQueryInParam[] parameters(String className) {
		try {
			return ((IParameterizedDataSource) Class.forName(className).getDeclaredConstructor().newInstance()).getParameters();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot get the parameters of class " + className + ": " + e);
		}
	}
}
