/*
 * Builds an in-memory H2 table, writes a query file holding connection details and an SQL query
 * with a single-value and a multi-value parameter, and reads it back with QueryFileInfo. It checks
 * the version, query and parameter types read back. It then runs the query twice through run,
 * which turns the named parameters into JDBC placeholders and binds their values: once with the
 * defaults, and once after the multi-value parameter is given a list.
 */
package sellerio.common.paramquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;
import sellerio.common.util.IQueryInParam;
import sellerio.common.util.internal.DBInfoBasic;

class QueryFileInfoTest {

	/** A query file written with the project's XML writers, read back and run against H2. */
	@Test
	void queryFileWithParameters(@TempDir File dir) throws Exception {
		ServerMessage.useServer = false;
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the connection opened from the query file still sees the table.
		String url = "jdbc:h2:mem:queryfile;DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table t(id int, name varchar(9));"
					+ "insert into t values (1, 'a'), (2, 'b'), (3, 'c')");
		}
		String query = "select name from t where id > :low and name in (:names) order by name";
		// The test takes map[0] for :low and map[1] for :names, the order in which they appear in
		// the query.
		int[][] map = QueryInParamSet.makeParamMap(query);
		QueryInParam low = new QueryInParam(map[0], "low", "Lowest id", false, null, null, Types.INTEGER, Integer.valueOf(1), null);
		QueryInParam names = new QueryMultiValueInParam(map[1], "names", "Names", false, null, null, Types.VARCHAR, "b", null, null);
		File file = new File(dir, "names.qry");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeBytes("<QUERYFILEINFO Product=\"test\" Version=\"148\">\n");
			new DBInfoBasic(url, "org.h2.Driver", "sa", "", query).writeXML(out);
			new QueryInParamSet(new QueryInParam[] {low, names}).writeXML(out);
			out.writeBytes("</QUERYFILEINFO>\n");
		}

		QueryFileInfo q = QueryFileInfo.readFile(file.getPath());
		assertEquals(148, q.getVersion());
		assertEquals(query, q.getQuery());
		IQueryInParam[] p = q.getInParam();
		assertEquals("low", p[0].getParamName());
		assertTrue(p[1] instanceof QueryMultiValueInParam);

		// Values not kept: each parameter takes its default.
		Vector v = QueryFileInfo.getParameter(q, false, false);
		assertTrue(QueryFileInfo.hasParameter(v));
		// The defaults give id > 1 and name in ('b'), which leaves only b.
		assertEquals(List.of("b"), run(q, (QueryInParamSet) v.elementAt(0)));

		((QueryMultiValueInParam) p[1]).setValues(new Vector(List.of("a", "b", "c")));
		v = QueryFileInfo.getParameter(q, true, false, false, false, true);
		// With a, b and c as values, id > 1 drops a, which leaves b and c in name order.
		assertEquals(List.of("b", "c"), run(q, (QueryInParamSet) v.elementAt(0)));
	}

	private static List run(QueryFileInfo q, QueryInParamSet set) throws Exception {
		Connection c = q.openConnection();
		PreparedStatement ps = c.prepareStatement(set.convertToJDBCquery(q.getQuery()));
		set.setStmtValue(ps);
		List result = new ArrayList();
		for (ResultSet rs = ps.executeQuery(); rs.next();)
			result.add(rs.getString(1));
		// The connection is closed only when the query file allows it.
		if (q.isCloseConnectionEnabled())
			c.close();
		return result;
	}
}
