/*
 * Checks how DataType maps between JDBC type codes, type names and the codes that mapType gives,
 * and how it parses and formats values. It also checks ClassFileUtil's loading of a data source
 * class by name. The nested classes form a small parameterized data source whose one row returns
 * the value of its one parameter.
 */
package sellerio.common.util.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.reportdesigner.util.IParameterizedDataSource;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

class DataTypeTest {

	@Test
	void typesAndParsing() {
		int[] codes = { Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT, Types.INTEGER,
				Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC, Types.DECIMAL,
				Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.DATE, Types.TIME,
				Types.TIMESTAMP, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB };
		// Each code turned into its name and back must give the same code.
		for (int code : codes)
			assertEquals(code, DataType.findType(DataType.getTypeName(code)));
		// Surrounding spaces, the short name INT and the word string are accepted too.
		assertEquals(Types.INTEGER, DataType.findType(" INT "));
		assertEquals(Types.VARCHAR, DataType.findType("string"));
		assertThrows(IllegalArgumentException.class, () -> DataType.findType("unsupport type"));
		// A code with no name gives the same text that findType rejects, so such a code does not
		// round-trip.
		assertEquals("unsupport type", DataType.getTypeName(Types.ARRAY));

		assertEquals(2, DataType.mapType(Types.INTEGER));
		assertEquals(5, DataType.mapType(Types.DECIMAL));
		assertEquals(7, DataType.mapType(Types.CHAR));
		assertEquals(10, DataType.mapType(Types.TIMESTAMP));
		assertEquals(15, DataType.mapType(Types.BLOB));
		// A code that mapType does not handle gets the same result as CHAR.
		assertEquals(7, DataType.mapType(Types.ARRAY));

		assertTrue(DataType.match(Types.DATE, new Timestamp(0)));
		assertFalse(DataType.match(Types.INTEGER, Long.valueOf(1)));
		// With the code 2, which INTEGER maps to, the text 3.0 becomes Integer 3.
		assertEquals(Integer.valueOf(3), DataType.createObject("3.0", 2));
		assertThrows(NumberFormatException.class, () -> DataType.createObject("300", 11));
		// The pattern puts the day first; toString with the same pattern gives the original text
		// back.
		Object d = DataType.createObject("02/01/2003", 8, "dd/MM/yyyy");
		assertEquals(java.sql.Date.valueOf("2003-01-02"), d);
		assertEquals("02/01/2003", DataType.toString(d, "dd/MM/yyyy"));
		// makeDefaultObject turns a whole Double into an Integer and time text into a Time, and
		// leaves other text as it is.
		assertEquals(Integer.valueOf(4), DataType.makeDefaultObject(Double.valueOf(4)));
		assertEquals(Time.valueOf("10:00:00"), DataType.makeDefaultObject("10:00:00"));
		assertEquals("Q1", DataType.makeDefaultObject("Q1"));
	}

	/** The class loaded by name gets the value of the parameter with its name. */
	@Test
	void classFileResultSet() throws Exception {
		String name = Source.class.getName();
		assertTrue(ClassFileUtil.isParameterized(name));
		assertFalse(ClassFileUtil.isParameterized(String.class.getName()));
		QueryInParam p = new Param();
		p.setValue("north");
		// getResultSet loads Source by name and hands it the set; Rows returns the parameter value
		// for any column index.
		Rows rows = (Rows) ClassFileUtil.getResultSet(name, new QueryInParamSet(new QueryInParam[] { p }));
		assertEquals("north", rows.getObject(1));
	}

	/**
	 * Param serves both as the set's QueryInParam and as the IQueryInParam that Source reads.
	 */
	static class Param extends QueryInParam implements IQueryInParam {
		Param() {
			super(new int[] { 0 }, "region", "Region", false, "", "", Types.VARCHAR, null, null);
		}
	}

	public static class Source implements IParameterizedDataSource {
		public IQueryInParam[] getParameters() {
			return new IQueryInParam[] { new Param() };
		}

		public IResultSet getResultSet(IQueryInParam[] in) {
			return new Rows(in[0].getValue());
		}
	}

	static class Rows implements IResultSet {
		Object value;

		Rows(Object value) {
			this.value = value;
		}

		public boolean next() {
			return false;
		}

		public void close() {
		}

		public IRSMetaData getMetaData() {
			return null;
		}

		public Object getObject(int index) {
			return value;
		}
	}
}
