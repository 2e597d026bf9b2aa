/*
 * Builds reports over the shared data file whose formula columns, report formulas, a custom
 * function and scripts change what each export shows, and checks the CSV before and after a save
 * to .rpt and reload, then the script colours in HTML. The second test shows formula columns
 * reading data fields that are no report column, row by row, after a top N cut and within groups.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.Types;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.NewScriptParser;
import sellerio.reportdesigner.report.Script;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.ICustomDefinedFunctions;

/** Formula columns, formulas in sections, a custom function and cell, table and section scripts, through QbReport. */
class QbReportFormulaTest {

	/** A named script parsed the way the report parses its own, and listed in the report. */
	static Script script(QbReport r, String name, String text) throws Exception {
		// Parses against the report's own formula list, so references such as @total resolve, and
		// adds the script to the report's script list so it is saved with the report.
		Script s = new Script(name, text);
		s.setScript(new NewScriptParser(new ByteArrayInputStream(text.getBytes())).parse(r.getReportObj().formulas, null, null, name));
		r.getReportObj().scripts.addElement(s);
		return s;
	}

	@Test
	void formulasAndScriptsExportedSavedAndLoaded(@TempDir File dir) throws Exception {
		QbReport.setEspressManagerUsed(false);
		// Price is no column of the report: the formulas read it from the data.
		ColInfo[] ci = {new ColInfo(1), new ColInfo(2), new ColInfo("{Price} * {Qty}", "Total", Types.DOUBLE),
			new ColInfo("half({Price}) / sum({Qty})", "Share", Types.DOUBLE)};
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, QbReportDataFileTest.DATA, ci, null);
		r.setCustomDefinedFunctions(new ICustomDefinedFunctions() {
			public String[] getAllFunctionNames() {
				return new String[] {"half"};
			}
			public int getReturnType(String function) {
				return NUMERIC;
			}
			public int[] getParamTypes(String function) {
				return new int[] {NUMERIC};
			}
			public Object getValue(String function, Object[] params) {
				// half is declared with one NUMERIC parameter and receives it as a Double here, so
				// 1.5 gives 0.75.
				return new Double(((Double) params[0]).doubleValue() / 2);
			}
		});
		r.addFormula(new Formula("total", "sum({Total})"));
		Formula label = new Formula("label", "\"Total \" + toString(@total) + \", average price \" + toString(average({Price}))");
		r.addFormula(label);
		r.getReportFooter().addData(new ReportCell(label));
		r.getReportHeader().addData(new ReportCell("Draft"));
		r.getTable().getColumn(1).setScript("Number[] limits = [5]; if ({Qty} > limits[0]) { bgcolor = [255, 0, 0]; }");
		r.getReportObj().buildScriptList();
		r.getTable().setScriptObj(script(r, "table", "bgcolor = [0, 0, 255];"));
		// The header shows only while @total is under 40; the total here is 43.5, which is why the
		// Draft cell never appears in the exports.
		r.getReportHeader().setScriptObj(script(r, "header", "visible = @total < 40;"));

		// Total is Price times Qty, summing to 43.5; Share divides half the row's Price by the sum
		// of Qty, 24, so Apple 0.75 / 24 = 0.03125 shows as 0.031 and Plum 1.5 / 24 = 0.0625 as
		// 0.062; the average of the four prices, 8.25 / 4, is 2.0625.
		String csv = "\"Product\",\"Qty\",\"Total\",\"Share\"\n\"Apple\",\"10\",\"15\",\"0.031\"\n\"Pear\",\"4\",\"9\",\"0.047\"\n"
			+ "\"Apple\",\"7\",\"10.5\",\"0.031\"\n\"Plum\",\"3\",\"9\",\"0.062\"\n\"Total 43.5, average price 2.0625\"";
		assertEquals(csv, QbReportDataFileTest.export(r, QbReport.CSV));
		String rpt = new File(dir, "f.rpt").getPath();
		r.export(QbReport.RPT, rpt);
		QbReport back = new QbReport(null, rpt);
		assertEquals(csv, QbReportDataFileTest.export(back, QbReport.CSV));
		String html = QbReportDataFileTest.export(back, QbReport.HTML);
		assertTrue(html.contains("<TABLE BGCOLOR=\"#0000ff\""), html);
		// Only the Qty cells 10 and 7 pass the column script's test of more than 5, so split
		// yields three pieces for two red cells.
		assertEquals(3, html.split("BGCOLOR=\"#ff0000\" ><FONT[^>]*>(10|7)<").length, html);
	}

	/**
	 * Formulas on data fields: their types are known before their values, and a field that is no
	 * column of the report follows the rows of a top N or a group.
	 */
	@Test
	void formulasOnDataFields() throws Exception {
		QbReport.setEspressManagerUsed(false);
		ColInfo price = new ColInfo("{Price} * 2", "Double", Types.DOUBLE);
		ColInfo[] ci = {new ColInfo(0), new ColInfo(1), new ColInfo(2), new ColInfo("strcat({Region}, \":\", {Product})", "Key", Types.VARCHAR), price};
		QbReport top = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, QbReportDataFileTest.DATA, ci, null);
		top.createTopNReport(2, 2, false);
		top.refresh();
		// The kept rows are those with the two largest Qty values, 10 and 7, and each Double value
		// is twice its own row's Price, 1.5 * 2 = 3.
		assertEquals("\"Region\",\"Product\",\"Qty\",\"Key\",\"Double\"\n\"East\",\"Apple\",\"10\",\"East:Apple\",\"3\"\n"
			+ "\"West\",\"Apple\",\"7\",\"West:Apple\",\"3\"", QbReportDataFileTest.export(top, QbReport.CSV));
		ci = new ColInfo[] {new ColInfo(1), new ColInfo(2), price};
		ci[0].setRowBreak(true);
		QbReport groups = new QbReport(null, QbReport.SUMMARY, QbReport.DATAFILE, QbReportDataFileTest.DATA, ci, null);
		// Grouped on Product: the second Apple row leaves the label blank, and Double still takes
		// each row's own Price, 2.25 * 2 = 4.5 for Pear and 3 * 2 = 6 for Plum.
		assertEquals("\"Product\",\"Qty\",\"Double\"\n\"Apple\",\"10\",\"3\"\n\"\",\"7\",\"3\"\n\"Pear\",\"4\",\"4.5\"\n\"Plum\",\"3\",\"6\"",
			QbReportDataFileTest.export(groups, QbReport.CSV));
	}
}
