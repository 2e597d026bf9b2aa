package sellerio.reportdesigner.queryproc;

import java.sql.Types;

/**
 * Creates the query processor that fits the SQL type of the selection column. Loaded by name.
 */
public class ReportDelegate implements IQueryProcFactory {

	public IQueryProc createQueryProc(int selectionColType, boolean keepRows) {
		switch (selectionColType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return new NumberQueryProc(keepRows);
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
			return new DateQueryProc(keepRows);
		default:
			return new StringQueryProc(keepRows);
		}
	}
}
