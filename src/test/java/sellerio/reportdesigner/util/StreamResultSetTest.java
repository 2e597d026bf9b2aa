/*
 * Checks the text data-file reader: it parses a type line, a name line and rows separated by
 * commas or semicolons. What the text and XML writers print reads back to the same columns. Bad
 * lines raise IOException naming the line, and transposing turns value columns into rows.
 */
package sellerio.reportdesigner.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.util.internal.TransposeRS;

class StreamResultSetTest {

	static IResultSet read(String text) throws Exception {
		// Bytes use the platform charset; the fixtures are ASCII.
		return new StreamResultSet(new DataInputStream(new ByteArrayInputStream(text.getBytes())));
	}

	@Test
	void readsTheDataFileAndWhatTheWritersMakeOfIt() throws Exception {
		ColData[] cols = ColData.getColData(read("varchar, integer, double, date\n"
				+ "\"Product\", \"Qty\", \"Price\", \"Sold\"\n\n"
				+ "\"Apple\", 3, 1.25, \"2003-01-02\"\n"
				+ "\"Pear\"; 5; 0.8; \"\"\n"));
		check(cols);
		ByteArrayOutputStream txt = new ByteArrayOutputStream(), xml = new ByteArrayOutputStream();
		ColData.print(new PrintStream(txt), cols, ColData.SEMICOLON, ColData.TXTFORMAT);
		ColData.print(new PrintStream(xml), cols, ColData.COMMA, ColData.XMLFORMAT);
		// Both the semicolon text output and the comma XML output must give back the same values
		// that check() expects.
		check(ColData.getColData(read(txt.toString())));
		check(ColData.getColData(new XMLResultSet(new ByteArrayInputStream(xml.toByteArray()))));
	}

	static void check(ColData[] c) {
		assertEquals(5, c.length);
		assertEquals("Price", c[2].getName());
		assertEquals(Types.DATE, c[3].getOriginalDataType());
		assertEquals(Arrays.asList("Apple", "Pear"), c[0].getVec());
		assertEquals(Arrays.asList(Integer.valueOf(3), Integer.valueOf(5)), c[1].getVec());
		assertEquals(Arrays.asList(Double.valueOf(1.25), Double.valueOf(0.8)), c[2].getVec());
		assertEquals(java.sql.Date.valueOf("2003-01-02"), c[3].getData(0));
		assertNull(c[3].getData(1));
	}

	@Test
	void badLinesGiveTheirLine() {
		IOException e = assertThrows(IOException.class, () -> read("varchar, integer\n\"A\", \"B\"\n\"x\", 1\n\"y\"\n"));
		assertEquals("Insufficient fields for record on line 4", e.getMessage());
		e = assertThrows(IOException.class, () -> read("varchar, integer\n\"A\", \"B\"\n\"x\", \"one\"\n"));
		assertTrue(e.getMessage().startsWith("Invalid value \"one\""), e.getMessage());
	}

	@Test
	void transposeTurnsColumnsIntoRows() throws Exception {
		String data = "varchar, integer, integer\n\"Name\", \"Q1\", \"Q2\"\n\"A\", 1, 2\n\"B\", 3, 4\n";
		// Each of the 2 rows with Q1 and Q2 becomes 2 rows of name, column label and value, giving
		// 4 rows: A/Q1/1, A/Q2/2, B/Q1/3 and B/Q2/4.
		ColData[] c = ColData.getColData(TransposeRS.doTranspose(read(data), null));
		assertEquals(4, c.length);
		assertEquals("ColumnLabel", c[1].getName());
		assertEquals(Types.INTEGER, c[2].getOriginalDataType());
		assertEquals(Arrays.asList("A", "A", "B", "B"), c[0].getVec());
		assertEquals(Arrays.asList("Q1", "Q2", "Q1", "Q2"), c[1].getVec());
		assertEquals(Arrays.asList(1, 2, 3, 4), c[2].getVec());
		// Choosing columns 0 and 1 as transpose columns is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class,
				() -> TransposeRS.doTranspose(read(data), TransposeRS.getTransposeColumn(new int[] { 0, 1 })));
	}
}
