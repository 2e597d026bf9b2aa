package sellerio.reportdesigner.util;

public interface ICustomDefinedFunctions {
	/**
	 * Type codes used by getReturnType and getParamTypes, where getParamTypes gives one code per
	 * argument.
	 */
	public final static short NUMERIC = 0;
	public final static short STRING = 1;
	public final static short BOOLEAN = 2;
	public final static short DATE = 3;
	public final static short TIME = 4;
	public final static short TIMESTAMP = 5;
	// return all the function names
	public String[] getAllFunctionNames();
	// return return type
	public int getReturnType(String function);
	// return the argument types
	public int[] getParamTypes(String function);
	// return the value of function call
	public Object getValue(String function, Object[] params) throws Exception;
}
