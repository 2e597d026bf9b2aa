package sellerio.common.paramquery;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import sellerio.common.paramquery.parser.GenericParser;

class QueryParserTest {

	/** The program prints its sample query with the parameter marker set apart, one space between tokens. */
	@Test
	void mainPrintsTheSampleQueryPreprocessed() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			QueryParser.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertEquals("select * from table1 where :param > 3 " + System.lineSeparator(), out.toString());
	}

	/** Each parameter becomes one placeholder, also where one name starts another. */
	@Test
	void parametersBecomePlaceholders() {
		String query = "select * from t where a = :id and b = :id2";
		int[][] map = QueryInParamSet.makeParamMap(query);
		QueryInParamSet set = new QueryInParamSet(new QueryInParam[] {
			new QueryInParam(map[0], "id", "Id", false, null, null, Types.INTEGER, Integer.valueOf(1), null),
			new QueryInParam(map[1], "id2", "Id2", false, null, null, Types.INTEGER, Integer.valueOf(2), null)});
		assertEquals("select * from t where a = ? and b = ?", set.convertToJDBCquery(query));
	}

	/** Tables after a subquery are found, and OR before a bracketed condition stays OR. */
	@Test
	void subqueryTablesAndBracketedConditions() {
		assertArrayEquals(new String[] {"x", "t2"},
			QueryParser.getAllTableNames("select * from (select a from t1) x, t2", false, false));
		assertEquals("a = 1 OR (b = 2 AND c = 3)",
			GenericParser.getConditionTree("select * from t where a = 1 or (b = 2 and c = 3)").toString());
	}
}
