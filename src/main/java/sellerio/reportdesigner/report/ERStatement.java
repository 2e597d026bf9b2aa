/*
 * Contract for statements run or test-run against a Script, with a settable data type.
 */
package sellerio.reportdesigner.report;

public interface ERStatement {
    public void execute(Script aScript) throws Exception;
    public void testExecute(Script aScript) throws Exception;
    public void setThisDataType(int datatype);
}
