/*
 * Checks the formula and script engine of a report. Each test builds a report over a few data
 * columns, parses formula or script texts against the report's formula and parameter lists,
 * formats the table and compares computed cells with hand-worked values. Formula, Script and
 * Parameter are also written out and read back in binary and XML form. The helpers report(),
 * formula() and stream() set up the shared three-row data and parse the texts.
 */
package sellerio.reportdesigner.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.util.ColInfo;

class FormulaTest {

	/** Needs the engine: Report, ColumnarTable, Function and the IOUtil and XMLUtil helpers. */
	@Test
	void evaluatesFormulaColumnsOverReportTable() throws Exception {
		Report report = report();
		// The parameter is added to the report's parameter list, which formula() passes to the
		// parser, so "?rate" in f12 resolves to 10.
		Parameter rate = new Parameter("rate", new Double(10), 0);
		report.getFormulaParameters().addElement(rate);
		Formula total = new Formula("total", "{Price} * {Qty}");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The formula is written to bytes and read into a fresh Formula with version 148, so the
		// binary form is exercised before it is used.
		total.write(new DataOutputStream(bytes));
		total = new Formula();
		total.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 148, report.formulas, null, report.getFormulaParameters());
		// total joins report.formulas before the texts below are parsed; formula() passes that
		// list to the parser, which lets "@total" in f11 refer to it.
		report.formulas.addElement(total);
		String[] texts = {"(2 + 3) * {Qty} - 4 / 2", "{Qty} > 3 and {Price} < 1", "{Product} + \"!\"", "COL(0) + getHeader(COL(1))",
			"{Qty} / sum({Qty})", "{Sold} > 1/2/2003", "ifElse({Qty} > 3, \"big\", \"small\")", "@total * 2", "{Qty} * ?rate", "-{Qty}.ROW(2)"};
		// Columns 0 to 3 are the data columns, and column 4 + i holds texts[i] as a formula named
		// "f" + (4 + i).
		ColInfo[] colInfo = new ColInfo[4 + texts.length];
		for (int i = 0; i < colInfo.length; i++)
			colInfo[i] = i < 4 ? new ColInfo(i) : new ColInfo(formula(report, "f" + i, texts[i - 4]), "f" + i, -1);
		report.createTable(0, colInfo);
		report.formatTable();
		ReportTable table = (ReportTable) report.getReportTables().elementAt(0);
		// Expected values for row 1 (Pear: Qty 5, Price 0.8, sold 2003-01-03): (2 + 3) * 5 - 4 / 2
		// = 23, 5 / (3 + 5 + 2) = 0.5, @total * 2 = 5 * 0.8 * 2 = 8, 5 * 10 = 50, and
		// -{Qty}.ROW(2) takes Plum's Qty 2 to give -2.
		Object[] pear = {new Double(23), Boolean.TRUE, "Pear!", "PearQty", new Double(0.5), Boolean.TRUE, "big", new Double(8), new Double(50), new Double(-2)};
		for (int i = 0; i < pear.length; i++)
			assertEquals(pear[i], table.getColumn(4 + i).getData(1), texts[i]);
		// Row 0 (Apple) was sold on 2003-01-02, which is not after 1/2/2003, and its Qty of 3 is
		// not above 3, so it gets "small".
		assertEquals(Boolean.FALSE, table.getColumn(9).getData(0));
		assertEquals("small", table.getColumn(10).getData(0));
		// f12 is "{Qty} * ?rate" and f11 is "@total * 2", which refers to total.
		assertTrue(rate.isUsedBy("f12"));
		assertTrue(report.colInfo[11].getFormulaObj().formulaReferenced(total));

		bytes.reset();
		// f11 is written as XML and parsed back against the same lists, so its "@total" reference
		// resolves again and row 1 still gives 8.
		report.colInfo[11].getFormulaObj().writeXML(new DataOutputStream(bytes));
		Formula back = new Formula();
		back.readXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray())).getDocumentElement(),
			148, report.formulas, null, report.getFormulaParameters());
		assertEquals("f11", back.getName());
		assertEquals(new Double(8), back.getValue(table, 1, 1, 1, 1, 1, report, null, null));
	}

	/** Needs the engine, as above. */
	@Test
	void scriptDeclaresBranchesAndSetsCellAttributes() throws Exception {
		Report report = report();
		report.createTable(0, new ColInfo[] {new ColInfo(0), new ColInfo(1)});
		report.formatTable();
		ReportTable table = (ReportTable) report.getReportTables().elementAt(0);
		// THIS is the value handed to applyScript; limit is a declared script variable, and
		// bgcolor and value are cell attributes set by the script.
		Script script = new Script("s", "Number limit = 4; String label;\n"
			+ "if (THIS > limit) { label = \"high\"; bgcolor = [255, 0, 0]; } else label = \"low\";\n"
			+ "value = label + \" \" + {Product};");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		script.write(new DataOutputStream(bytes));
		script = new Script();
		// Script.read is given no parameter list, because the script uses none.
		script.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 148, report.formulas, null, null);
		// Row 1 with THIS = 5 takes the "high" branch and sets a red background; row 0 with THIS =
		// 3 below takes the else branch.
		ReportCell cell = script.applyScript(table, 1, 1, 1, 1, 1, report, new ReportCell(), new Integer(5), null);
		assertEquals("high Pear", cell.getScriptedValue());
		assertEquals(Color.red, cell.getBgColor());
		cell = script.applyScript(table, 0, 1, 1, 1, 1, report, new ReportCell(), new Integer(3), null);
		assertEquals("low Apple", cell.getScriptedValue());
	}

	/** An attribute taken from another element is read again for every row. */
	@Test
	void scriptCopiesAnAttributeOfEachRow() throws Exception {
		Report report = report();
		report.createTable(0, new ColInfo[] {new ColInfo(0), new ColInfo(1)});
		report.formatTable();
		ReportTable table = (ReportTable) report.getReportTables().elementAt(0);
		String text = "value = {Product}.value;";
		Script script = new Script("s", text);
		// This script is parsed straight from its text, without a serialization round trip.
		script.setScript(new NewScriptParser(stream(text)).parse(report.formulas, null, null, "s"));
		assertEquals("Apple", script.applyScript(table, 0, 1, 1, 1, 1, report, new ReportCell(), new Integer(3), null).getScriptedValue());
		assertEquals("Pear", script.applyScript(table, 1, 1, 1, 1, 1, report, new ReportCell(), new Integer(5), null).getScriptedValue());
	}

	/** A null value is no sample: over 2, null, 4 and 6 the variance is 4 and the standard deviation 2. */
	@Test
	void varianceAndStddevSkipNulls() throws Exception {
		ColData[] data = {new ColData("Qty", Types.INTEGER)};
		Integer[] qty = {new Integer(2), null, new Integer(4), new Integer(6)};
		for (int i = 0; i < qty.length; i++)
			data[0].add(qty[i]);
		// Non-null Qty values are 2, 4 and 6, with mean 4; the squared deviations 4, 0 and 4 sum
		// to 8, and 8 divided by (3 - 1) gives 4, so the square root is 2.
		Report report = new Report(data);
		report.createTable(0, new ColInfo[] {new ColInfo(0), new ColInfo(formula(report, "v", "variance({Qty})"), "v", -1),
			new ColInfo(formula(report, "s", "stddev({Qty})"), "s", -1)});
		report.formatTable();
		ReportTable table = (ReportTable) report.getReportTables().elementAt(0);
		assertEquals(new Double(4), table.getColumn(1).getData(0));
		assertEquals(new Double(2), table.getColumn(2).getData(0));
	}

	/** Needs the engine, as above. */
	@Test
	void syntaxErrorsGiveParseException() {
		// The cases are an unclosed parenthesis and a chained comparison, both rejected by the
		// parser, and "#", which the lexer rejects with TokenMgrError instead.
		assertThrows(ParseException.class, () -> formula(report(), "f", "({Qty} + 1"));
		assertThrows(ParseException.class, () -> formula(report(), "f", "1 < 2 < 3"));
		assertThrows(TokenMgrError.class, () -> formula(report(), "f", "1 # 2"));
		// The script fails on a block with no closing brace and on an assignment to y, which the
		// script never declares.
		assertThrows(ParseException.class, () -> new NewScriptParser(stream("Number x; if (x > 1) { x = 2; ")).parse(null, null, null, "s"));
		assertThrows(ParseException.class, () -> new NewScriptParser(stream("y = 2;")).parse(null, null, null, "s"));
	}

	/**
	 * Three rows: Apple, Pear and Plum, with Qty 3, 5 and 2, Price 1.5, 0.8 and 2, and sold on
	 * 2003-01-02, 01-03 and 01-04.
	 */
	private static Report report() {
		ColData[] data = {new ColData("Product", Types.VARCHAR), new ColData("Qty", Types.INTEGER),
			new ColData("Price", Types.DOUBLE), new ColData("Sold", Types.DATE)};
		String[] products = {"Apple", "Pear", "Plum"};
		int[] qty = {3, 5, 2};
		double[] price = {1.5, 0.8, 2};
		for (int i = 0; i < 3; i++) {
			data[0].add(products[i]);
			data[1].add(new Integer(qty[i]));
			data[2].add(new Double(price[i]));
			// The single digit after "0" holds because i stays below 8.
			data[3].add(java.sql.Date.valueOf("2003-01-0" + (i + 2)));
		}
		return new Report(data);
	}

	private static Formula formula(Report report, String name, String text) throws ParseException {
		Formula f = new Formula(name, text);
		// Parses against the report's formulas and parameters under the given name; a syntax error
		// surfaces as ParseException from parse().
		f.setFormula(new NewFormulaParser(stream(text)).parse(report.formulas, null, report.getFormulaParameters(), name));
		return f;
	}

	private static ByteArrayInputStream stream(String text) {
		// getBytes uses the platform charset; the texts here are plain ASCII.
		return new ByteArrayInputStream(text.getBytes());
	}

	/** An afternoon default of a time and a timestamp parameter is saved and read back at the same hour, binary and XML. */
	@Test
	void timeParameterDefaultsKeepTheirHour() throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		Date at = f.parse("03/04/2024 15:30:20");
		// Types 4 and 5 are the report's codes for a time and a timestamp parameter; the time is
		// compared only as HH:mm:ss, so its date part does not matter.
		Parameter[] params = {new Parameter("time", at, 4), new Parameter("stamp", new java.sql.Timestamp(at.getTime()), 5)};
		String[] expected = {"15:30:20", "03/04/2024 15:30:20"};
		for (int i = 0; i < params.length; i++) {
			SimpleDateFormat shown = i == 0 ? new SimpleDateFormat("HH:mm:ss") : f;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			params[i].write(new DataOutputStream(bytes));
			Parameter back = new Parameter();
			back.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 148);
			assertEquals(expected[i], shown.format((Date) back.getDefaultValue()));
			bytes.reset();
			params[i].writeXML(new DataOutputStream(bytes));
			back = new Parameter();
			back.readXML(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes.toByteArray())).getDocumentElement(), 148);
			assertEquals(expected[i], shown.format((Date) back.getDefaultValue()));
		}
	}
}
