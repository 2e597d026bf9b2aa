/*
 * Builds a report from each kind of data source the report API accepts: JDBC on an in-memory H2
 * database, a saved query file, XML files with and without a field query, user classes with and
 * without parameters, in-memory data, a spreadsheet model and an EJB home found through JNDI. Each
 * report is checked by a TXT or CSV export against the exact expected text, tab-separated for TXT
 * with no newline at the end. Prompts are answered through QbReportParameterTest's helpers, armed
 * before the report that prompts is built.
 */
package sellerio.reportdesigner.ReportAPI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.paramquery.QueryInParam;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.XMLFieldInfo;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IAggregateConstants;
import sellerio.reportdesigner.util.IDataSource;
import sellerio.reportdesigner.util.IParameterizedDataSource;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.ISpreadSheetModel;
import sellerio.reportdesigner.util.ISpreadSheetModelListener;
import sellerio.reportdesigner.util.SpreadSheetModelEvent;
import sellerio.reportdesigner.util.internal.ReportUtil;

/** Reports from JDBC, query files, XML, user classes, memory and EJBs, each checked through an export. */
class QbReportSourcesTest implements IAggregateConstants {

	/**
	 * A path relative to the working directory, so the tests must run from the project root for
	 * the fixture files to be found.
	 */
	static final String DIR = "src/test/resources/sources/";

	@TempDir
	File dir;

	@BeforeAll
	static void local() {
		QbReport.setEspressManagerUsed(false);
	}

	@Test
	void jdbcAndQueryFile() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:h2:mem:sources;DB_CLOSE_DELAY=-1", "sa", "");
		c.createStatement().execute("create table sales(region varchar(9), product varchar(9), qty int);"
			+ "insert into sales values ('West', 'Apple', 7), ('East', 'Apple', 10), ('West', 'Plum', 3), ('East', 'Pear', 4)");
		// This DBInfo opens its own connection by URL; the rows inserted through c are visible
		// because c keeps the named in-memory database open.
		QbReport r = new QbReport(null, QbReport.COLUMNAR,
			new DBInfo("org.h2.Driver", "jdbc:h2:mem:sources", "sa", "", "select product, qty from sales where region = 'East'"), QbReportDataFileTest.columns(2), null);
		assertEquals("PRODUCT\tQTY\nApple\t10\nPear\t4", QbReportDataFileTest.export(r, QbReport.TXT));

		ColInfo[] ci = QbReportDataFileTest.columns(3);
		ci[0].setRowBreak(true);
		ci[1].setAggregation(true, COUNT);
		ci[2].setAggregation(true, SUM);
		r = new QbReport(null, QbReport.SUMMARY, new DBInfo(c, "select region, product, qty from sales"), ci, null);
		// Grouped by region: East counts 2 products with Qty 10 + 4 = 14, West 2 with 7 + 3 = 10;
		// the last line has no label and gives 4 and 24, and East comes first although West rows
		// were inserted first.
		assertEquals("\"REGION\",\"PRODUCT\",\"QTY\"\n\"East\",\"2\",\"14\"\n\"West\",\"2\",\"10\"\n\"4\",\"24\"", QbReportDataFileTest.export(r, QbReport.CSV));

		// the query file holds qty > :low with low = 3
		r = new QbReport(null, QbReport.COLUMNAR, QbReport.QUERYFILE, DIR + "sales.qry", QbReportDataFileTest.columns(3), null);
		// Qty above 3 keeps 10, 7 and 4; Plum at 3 drops out.
		assertEquals("REGION\tPRODUCT\tQTY\nEast\tApple\t10\nWest\tApple\t7\nEast\tPear\t4", QbReportDataFileTest.export(r, QbReport.TXT));
		String rpt = new File(dir, "q.rpt").getPath();
		r.export(QbReport.RPT, rpt);
		// Armed before the load that prompts: with low = 8 only Apple at 10 stays.
		QbReportParameterTest.answerDialog("8");
		assertEquals("REGION\tPRODUCT\tQTY\nEast\tApple\t10", QbReportDataFileTest.export(new QbReport(null, rpt, true), QbReport.TXT));
		// The cast picks the constructor overload taking an Object, here a form that sends low =
		// 5, leaving 10 and 7.
		assertEquals("REGION\tPRODUCT\tQTY\nEast\tApple\t10\nWest\tApple\t7", QbReportDataFileTest.export(new QbReport(null, rpt, (Object) new QbReportParameterTest.Form("5")), QbReport.TXT));
		c.close();
	}

	@Test
	void xmlDataAndQuery() throws Exception {
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.XMLFILE, DIR + "sales.xml", QbReportDataFileTest.columns(4), null);
		assertEquals("Region\tProduct\tQty\tPrice\nEast\tApple\t10\t1.5\nWest\tPlum\t3\t3", QbReportDataFileTest.export(r, QbReport.TXT));

		XMLFieldInfo region = new XMLFieldInfo(new String[] {"orders", "order"}, "region");
		region.setXMLType(2);
		region.setAttributeDataType("varchar");
		XMLFieldInfo qty = new XMLFieldInfo(new String[] {"orders", "order", "qty"});
		qty.setXMLType(1);
		qty.setElementDataType("integer");
		XMLFieldInfo[] fields = {region, qty};
		XMLFileQueryInfo q = new XMLFileQueryInfo(DIR + "orders.xml", fields, "qty > 3", null, DIR + "orders.dtd", true);
		// The headers show the field paths: region is the attribute of orders/order and qty its
		// child element; the filter qty > 3 leaves East's 10 and 4.
		r = new QbReport(null, QbReport.COLUMNAR, q, QbReportDataFileTest.columns(2), null, false);
		assertEquals("orders/order/@region\torders/order/qty\nEast\t10\nEast\t4", QbReportDataFileTest.export(r, QbReport.TXT));
		// an order without its required region breaks the DTD
		XMLFileQueryInfo bad = new XMLFileQueryInfo(DIR + "bad-orders.xml", fields, null, null, DIR + "orders.dtd", true);
		assertThrows(IllegalArgumentException.class, () -> new QbReport(null, QbReport.COLUMNAR, bad, QbReportDataFileTest.columns(2), null, false));
	}

	public static class Fruit implements IDataSource {
		public IResultSet getResultSet() {
			// Typed form of DbData: type names, then column names, then rows as strings.
			return new DbData(new String[] {"varchar", "integer"}, new String[] {"Product", "Qty"}, new String[][] {{"Apple", "10"}, {"Pear", "4"}});
		}
	}

	/** Fruit with more than the parameter "low" in stock. */
	public static class FruitAbove implements IParameterizedDataSource {
		public IQueryInParam[] getParameters() {
			// One INTEGER parameter named low, cast to the report's own IQueryInParam interface.
			return new IQueryInParam[] {ReportUtil.cast(new QueryInParam(new int[] {0}, "low", "Lowest qty", false, null, null, Types.INTEGER, 0, null))};
		}

		public IResultSet getResultSet(IQueryInParam[] params) {
			// The prompted value arrives as a Number; only rows strictly above it are kept, so low
			// = 3 drops Plum at 3.
			int low = ((Number) params[0].getValue()).intValue();
			List<Object[]> rows = new ArrayList<>();
			for (Object[] row : new Object[][] {{"Apple", 10}, {"Pear", 4}, {"Plum", 3}})
				if ((Integer) row[1] > low)
					rows.add(row);
			// Untyped form of DbData: column names and Object rows, with no type names.
			return new DbData(new String[] {"Product", "Qty"}, rows.toArray(new Object[0][]));
		}
	}

	@Test
	void userClass() throws Exception {
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.CLASSFILE, Fruit.class.getName(), QbReportDataFileTest.columns(2), null);
		assertEquals("Product\tQty\nApple\t10\nPear\t4", QbReportDataFileTest.export(r, QbReport.TXT));
		// Armed before the constructor that prompts; the answer 3 keeps Apple and Pear.
		QbReportParameterTest.answerDialog("3");
		r = new QbReport(null, QbReport.COLUMNAR, QbReport.CLASSFILE, FruitAbove.class.getName(), QbReportDataFileTest.columns(2), null);
		assertEquals("Product\tQty\nApple\t10\nPear\t4", QbReportDataFileTest.export(r, QbReport.TXT));
	}

	/** A 2 x 2 sheet that tells its listeners of each change. */
	static class Sheet implements ISpreadSheetModel {
		Object[][] values = {{1.0, 2.0}, {3.0, 4.0}};
		Vector<ISpreadSheetModelListener> listeners = new Vector<>();

		public int getColumnCount() {
			return 2;
		}

		public int getRowCount() {
			return 2;
		}

		public int getColumnLabelType() {
			return Types.VARCHAR;
		}

		public int getRowLabelType() {
			return Types.VARCHAR;
		}

		public int getValueType() {
			return Types.DOUBLE;
		}

		public Object getRowLabel(int row) {
			return "R" + row;
		}

		public Object getColumnLabel(int column) {
			return "C" + column;
		}

		public Object getValueAt(int row, int column) {
			// Rows and columns are counted from 1 here, so getValueAt(1, 1) reads values[0][0];
			// labels keep the index given, R1 and C1 for the first.
			return values[row - 1][column - 1];
		}

		public void addSpreadSheetModelListener(ISpreadSheetModelListener l) {
			listeners.add(l);
		}

		public void removeSpreadSheetModelListener(ISpreadSheetModelListener l) {
			listeners.remove(l);
		}

		/**
		 * Notifies each registered listener in turn on the calling thread with the changed row and
		 * column.
		 */
		void changed(int row, int column) {
			for (ISpreadSheetModelListener l : listeners)
				l.spreadSheetChanged(new SpreadSheetModelEvent(this, row, column));
		}
	}

	@Test
	void memory() throws Exception {
		DbData typed = new DbData(new String[] {"varchar", "integer"}, new String[] {"Product", "Qty"}, new String[][] {{"Apple", "10"}, {"Pear", "4"}});
		assertEquals("Product\tQty\nApple\t10\nPear\t4", QbReportDataFileTest.export(new QbReport(null, QbReport.COLUMNAR, typed, QbReportDataFileTest.columns(2), null), QbReport.TXT));
		DbData objects = new DbData(new String[] {"Product", "Qty"}, new Object[][] {{"Plum", 3}, {"Fig", 8}});
		DbDataCollection collection = new DbDataCollection(List.of("varchar", "double"), List.of("Product", "Price"),
			List.of(List.of("Apple", "1.5"), List.of("Pear", "2.25")));
		assertEquals("Product\tPrice\nApple\t1.5\nPear\t2.25", QbReportDataFileTest.export(new QbReport(null, QbReport.COLUMNAR, collection, QbReportDataFileTest.columns(2), null), QbReport.TXT));
		DataSheet[] sheets = {new DataSheet(null, (IResultSet) typed), new DataSheet(null, (IResultSet) objects)};
		// Two data sheets side by side: the second sheet's columns follow the first's, row by row.
		assertEquals("Product\tQty\tProduct\tQty\nApple\t10\tPlum\t3\nPear\t4\tFig\t8",
			QbReportDataFileTest.export(new QbReport(null, QbReport.COLUMNAR, sheets, QbReportDataFileTest.columns(4), null), QbReport.TXT));

		Sheet sheet = new Sheet();
		ColInfo[] ci = QbReportDataFileTest.columns(3);
		ci[0].setRowBreak(true);
		ci[1].setColumnBreak(true);
		ci[2].setColumnBreakValue(true);
		ci[2].setAggregation(true, SUM);
		QbReport r = new QbReport(null, QbReport.CROSSTAB, sheet, ci, null);
		// Row totals 1 + 2 = 3 and 3 + 4 = 7; the last line sums the columns, 4 and 6, and 10 in
		// all.
		assertEquals("RowLabel\tC1\tC2\tValue\nR1\t1\t2\t3\nR2\t3\t4\t7\n4\t6\t10", QbReportDataFileTest.export(r, QbReport.TXT));
		// a changed cell shows once the report is drawn again; a whole-sheet change rebuilds it
		sheet.values[1][0] = 30.0;
		sheet.changed(2, 1);
		r.draw(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).getGraphics(), 1, 1);
		// After values[1][0] becomes 30 and the redraw: R2 is 30 + 4 = 34, and the totals 1 + 30 =
		// 31 and 37.
		assertEquals("RowLabel\tC1\tC2\tValue\nR1\t1\t2\t3\nR2\t30\t4\t34\n31\t6\t37", QbReportDataFileTest.export(r, QbReport.TXT));
		sheet.values[0][0] = 100.0;
		sheet.changed(0, 0);
		// With row and column 0 and values[0][0] at 100, the export shows the new value with no
		// redraw between: R1 102, totals 130, 6 and 136.
		assertEquals("RowLabel\tC1\tC2\tValue\nR1\t100\t2\t102\nR2\t30\t4\t34\n130\t6\t136", QbReportDataFileTest.export(r, QbReport.TXT));
	}

	@Test
	void sideBySideSummaryFromDataSheets() throws Exception {
		DbData pay = new DbData(new String[] {"Name", "Pay"}, new Object[][] {{"Ann", 1}, {"Bob", 2}, {"Ann", 3}, {"Bob", 4}});
		DbData other = new DbData(new String[] {"Product"}, new Object[][] {{"Plum"}});
		ColInfo[] ci = QbReportDataFileTest.columns(2);
		ci[0].setRowBreak(true);
		ci[1].setAggregation(true, SUM);
		DataSheet[] sheets = {new DataSheet(null, (IResultSet) pay), new DataSheet(null, (IResultSet) other)};
		// Ann 1 + 3 = 4, Bob 2 + 4 = 6, total 10; the second sheet's Product column shows nowhere
		// in the output.
		assertEquals("Name\tPay\nAnn\t4\nBob\t6\n10", QbReportDataFileTest.export(new QbReport(null, QbReport.SUMMARY, sheets, ci, null, true), QbReport.TXT));
	}

	public interface SaleHome {
		Collection findByRegion(String region);
	}

	public interface Sale {
		String getProduct();

		int getQty();
	}

	@Test
	void ejb() throws Exception {
		Hashtable env = new Hashtable();
		// The same environment goes into EJBInfo, so the report's lookup uses the context factory
		// that holds the ejb/Sales binding.
		env.put(Context.INITIAL_CONTEXT_FACTORY, "sellerio.naming.MemoryContextFactory");
		// The finder keeps only sales whose region matches the argument, here East from EJBInfo.
		SaleHome home = region -> {
			List<Sale> sales = new ArrayList<>();
			for (String[] s : new String[][] {{"East", "Apple", "10"}, {"West", "Plum", "3"}, {"East", "Pear", "4"}})
				if (s[0].equals(region))
					sales.add(new Sale() {
						public String getProduct() {
							return s[1];
						}

						public int getQty() {
							return Integer.parseInt(s[2]);
						}
					});
			return sales;
		};
		new InitialContext(env).rebind("ejb/Sales", home);
		// the getters give the columns in the order the class declares them
		List<String> getters = new ArrayList<>();
		for (java.lang.reflect.Method m : Sale.class.getDeclaredMethods())
			getters.add(m.getName());
		// Each column index is the getter's position in the list reflection returned.
		ColInfo[] ci = {new ColInfo(getters.indexOf("getProduct")), new ColInfo(getters.indexOf("getQty"))};
		EJBInfo info = new EJBInfo("ejb/Sales", SaleHome.class.getName(), Sale.class.getName(), "findByRegion", new Object[] {"East"}, env);
		QbReport r = new QbReport(null, QbReport.COLUMNAR, info, ci, null);
		assertEquals("Product\tQty\nApple\t10\nPear\t4", QbReportDataFileTest.export(r, QbReport.TXT));
	}
}
