/*
 * Runs one H2-backed report whose query takes a region parameter, kept in a query file, plus a
 * formula parameter rate that scales the footer total. After a save to .rpt, values are supplied
 * three ways: through the HTML parameter page's form, through the prompt dialog on loading, and
 * through a security level that fixes the region. Each CSV checks both parameters at once: the
 * rows show the region and the footer shows QTY summed times rate.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.paramquery.EnterParamDialog;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.util.IQueryInParam;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.GuiDriver;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.Parameter;

/** A query parameter and a formula parameter: the parameter page, the prompt dialog and security levels. */
class QbReportParameterTest {

	static final String QUERY = "select product, qty from sales where region = :region order by product";
	/**
	 * Rows only, each ending in a newline, so the footer total can be appended as the last line.
	 */
	static final String EAST = "\"PRODUCT\",\"QTY\"\n\"Apple\",\"10\"\n\"Pear\",\"4\"\n", WEST = "\"PRODUCT\",\"QTY\"\n\"Apple\",\"7\"\n\"Plum\",\"3\"\n";

	static QueryInParam region(String value) {
		// makeParamMap(QUERY)[0] is the entry for :region, the one named parameter in QUERY.
		return new QueryInParam(QueryInParamSet.makeParamMap(QUERY)[0], "region", "Region", false, null, null, Types.VARCHAR, "East", value);
	}

	/** What a servlet request gives the report: the values the parameter page's form sent. */
	public static class Form {
		String[] values;

		Form(String... values) {
			this.values = values;
		}

		public String[] getParameterValues(String name) {
			if (name.equals("paramSetSize"))
				return new String[] {"" + values.length};
			// paramValue_ is 11 characters long, so paramValue_1 gives index 1 and the second form
			// value; any other name yields null.
			return name.startsWith("paramValue_") ? new String[] {values[Integer.parseInt(name.substring(11))]} : null;
		}
	}

	/** Types the values into the dialog's fields and presses OK once the dialog shows. */
	static void answerDialog(String... values) {
		// Registers the answer ahead of time, so the code that opens the dialog must run after
		// this call; the k-th value goes into the k-th field collect finds, and the first OK
		// button is pressed.
		GuiDriver.answer(EnterParamDialog.class, w -> {
			Vector fields = new Vector(), buttons = new Vector();
			collect(w, fields, buttons);
			for (int k = 0; k < values.length; k++)
				((TextField) fields.elementAt(k)).setText(values[k]);
			Button ok = (Button) buttons.elementAt(0);
			ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
		});
	}

	/**
	 * Depth-first over the component tree, so fields come out in container order; only buttons
	 * labelled OK are kept.
	 */
	static void collect(Container c, Vector fields, Vector buttons) {
		for (Component k : c.getComponents())
			if (k instanceof TextField)
				fields.addElement(k);
			else if (k instanceof Button && ((Button) k).getLabel().equals("OK"))
				buttons.addElement(k);
			else if (k instanceof Container)
				collect((Container) k, fields, buttons);
	}

	@Test
	void queryAndFormulaParameters(@TempDir File dir) throws Exception {
		QbReport.setEspressManagerUsed(false);
		String url = "jdbc:h2:mem:parameters;DB_CLOSE_DELAY=-1";
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so the
		// report's own connection from the query file still finds the table.
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table sales(region varchar(9), product varchar(9), qty int);"
				+ "insert into sales values ('East','Apple',10), ('East','Pear',4), ('West','Apple',7), ('West','Plum',3)");
		}
		File query = new File(dir, "sales.qry");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(query))) {
			out.writeBytes("<QUERYFILEINFO Product=\"test\" Version=\"148\">\n");
			new DBInfoBasic(url, "org.h2.Driver", "sa", "", QUERY).writeXML(out);
			new QueryInParamSet(new QueryInParam[] {region("East")}).writeXML(out);
			out.writeBytes("</QUERYFILEINFO>\n");
		}
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.QUERYFILE, query.getPath(), QbReportDataFileTest.columns(2), null);
		Parameter rate = new Parameter("rate", new Double(1), 0);
		rate.setPromptText("Rate");
		r.getFormulaParameters().addElement(rate);
		Formula total = new Formula("total", "sum({QTY}) * ?rate");
		r.addFormula(total);
		r.getReportFooter().addData(new ReportCell(total));
		// Default East and rate 1: 10 + 4 = 14.
		assertEquals(EAST + "\"14\"", QbReportDataFileTest.export(r, QbReport.CSV));
		String rpt = new File(dir, "sales.rpt").getPath();
		r.export(QbReport.RPT, rpt);

		// The parameter page, and the values its form sends back.
		String page = r.getHTMLParamPage(rpt, 0);
		assertTrue(page.contains(">Region<") && page.contains("NAME=\"paramValue_0\" VALUE=\"East\""), page);
		assertTrue(page.contains(">Rate<") && page.contains("NAME=\"paramValue_1\" VALUE=\"1.0\""), page);
		// The form sends West and 3: (7 + 3) * 3 = 30.
		assertEquals(WEST + "\"30\"", QbReportDataFileTest.export(new QbReport(null, rpt, null, new Form("West", "3")), QbReport.CSV));

		// The prompt dialog on loading.
		answerDialog("West", "5");
		QbReport prompted = new QbReport(null, rpt, false, false, false, false, true);
		// The dialog answers West and 5: 10 * 5 = 50.
		assertEquals(WEST + "\"50\"", QbReportDataFileTest.export(prompted, QbReport.CSV));

		// A security level sets the region and takes it off the page.
		Hashtable levels = new Hashtable();
		levels.put("east", new IQueryInParam[] {region("East")});
		prompted.setSecurityQueryParameterMap(levels);
		prompted.setSecurityLevel("east");
		// The level forces East while rate keeps the 5 from the dialog: 14 * 5 = 70.
		assertEquals(EAST + "\"70\"", QbReportDataFileTest.export(prompted, QbReport.CSV));
		page = prompted.getHTMLParamPage(rpt, "east", 0);
		// Under the level the region goes into a hidden field and its label leaves the page.
		assertTrue(page.contains("<INPUT TYPE=\"hidden\" NAME=\"paramValue_0\" VALUE=\"East\">") && !page.contains(">Region<"), page);
	}
}
