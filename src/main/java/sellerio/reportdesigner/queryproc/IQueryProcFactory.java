/*
 * Declares a factory creating an IQueryProc from a buffer size and a flag.
 */
package sellerio.reportdesigner.queryproc;

public interface IQueryProcFactory {
	abstract IQueryProc createQueryProc(int bufferSize, boolean bSortInMemOnly);
}
