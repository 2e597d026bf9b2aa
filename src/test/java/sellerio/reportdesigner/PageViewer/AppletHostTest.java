/*
 * Compiles the AppletHost example once into a temporary directory, then calls its main through
 * reflection. Each call passes a viewer class name followed by name=value parameters, and the test
 * takes the applet out of the frame that main opens. The report viewer's contents are checked as
 * CSV read on the event thread; the page viewer's canvas and page data are read directly. The
 * temporary directory holds the compiled classes and a copy of the sales data, which one test
 * rewrites. After each test, every applet at the top of an open frame is stopped, the frames are
 * closed and the applet held by ServerMessage is cleared.
 */
package sellerio.reportdesigner.PageViewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.ServerMessage;
import sellerio.reportdesigner.GuiDriver;
import sellerio.reportdesigner.ReportAPI.QbReport;
import sellerio.reportdesigner.ReportViewer.ParamServer;
import sellerio.reportdesigner.util.ColInfo;

/** Both viewers as applets, started by the host example examples/AppletHost.java with their parameters. */
class AppletHostTest {

	/**
	 * Passed as the first host argument; start also uses it to look up the frame the host opened.
	 */
	static final String REPORT_VIEWER = "sellerio.reportdesigner.ReportViewer.Viewer";
	static final String PAGE_VIEWER = "sellerio.reportdesigner.PageViewer.Viewer";

	@TempDir
	static File dir;
	static Method host;
	static File data;

	/** Compiles the host example as the java launcher would run it. */
	@BeforeAll
	static void compileHost() throws Exception {
		QbReport.setEspressManagerUsed(false);
		File classes = new File(dir, "classes");
		classes.mkdir();
		// The system compiler returns 0 on success; the null arguments make it use the standard
		// streams, and -d puts AppletHost.class under the classes directory.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", classes.getPath(), "examples/AppletHost.java"));
		// The test's own class loader is the parent, so the compiled host resolves the viewer
		// classes from the test classpath.
		host = new URLClassLoader(new URL[] { classes.toURI().toURL() }, AppletHostTest.class.getClassLoader())
				.loadClass("AppletHost").getMethod("main", String[].class);
		data = new File(dir, "sales.dat");
		// A copy, so the data can be rewritten without touching the example file.
		Files.copy(new File("examples/sales.dat").toPath(), data.toPath());
	}

	@AfterEach
	void close() {
		// Only direct children of each frame are checked, which is where start finds the applet.
		for (Frame f : Frame.getFrames())
			for (Component c : f.getComponents())
				if (c instanceof Applet)
					((Applet) c).stop();
		GuiDriver.closeFrames();
		// Clears the applet left registered by the last viewer, so the next test starts without
		// it.
		ServerMessage.setApplet(null);
	}

	static Applet start(String... args) throws Exception {
		// The cast to Object passes the array as main's single String[] argument instead of
		// spreading it as varargs.
		host.invoke(null, (Object) args);
		return (Applet) GuiDriver.frame(args[0]).getComponent(0);
	}

	/** The report shown, as CSV; read on the event thread, which paints it. */
	static String csv(Applet viewer) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Casts to the report viewer class, so csv works only on applets started with
		// REPORT_VIEWER.
		GuiDriver.onEdt(() -> ((sellerio.reportdesigner.ReportViewer.Viewer) viewer).getReportCanvas().getReport().export(QbReport.CSV, out, null));
		// Dropping carriage returns lets the expected strings use \n alone.
		return out.toString().replace("\r", "").trim();
	}

	@Test
	void hostStartsBothViewersWithTheirParameters() throws Exception {
		// A summary of columns 0 and 2 (Region, Qty), breaking on Region and summing Qty, re-read
		// every RefreshInterval.
		Applet a = start(REPORT_VIEWER, "EspressManagerUsed=false", "SourceFile=" + data, "ReportType=SummaryBreak",
				"ColInfo=0 2", "RowBreak=0", "Aggregation=SUM", "RefreshInterval=1");
		// East 10+4=14, West 7+3=10, and the total row 24.
		assertEquals("\"Region\",\"Qty\"\n\"East\",\"14\"\n\"West\",\"10\"\n\"24\"", csv(a));
		// Pear goes from 4 to 40, so East becomes 10+40=50 and the total 60 once the viewer
		// re-reads the file.
		Files.writeString(data.toPath(), Files.readString(data.toPath()).replace("\"Pear\",4", "\"Pear\",40"));
		String reloaded = "\"Region\",\"Qty\"\n\"East\",\"50\"\n\"West\",\"10\"\n\"60\"";
		// Polls for up to 60 tries of 50 ms, about 3 seconds, for the refresh to show.
		for (int i = 0; i < 60 && !csv(a).equals(reloaded); i++)
			Thread.sleep(50);
		assertEquals(reloaded, csv(a));
		a.stop();

		// A columnar report of Region and Qty from the edited file, so its pages hold the 40.
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, data.getPath(), new ColInfo[] { new ColInfo(0), new ColInfo(2) }, null);
		String view = new File(dir, "sales.view").getPath();
		r.export(QbReport.VIEW, view);
		// The VIEW export writes its page files in the background; the last one marks the end.
		GuiDriver.await(new File(dir, "sales_LAST.page"));
		Applet p = start(PAGE_VIEWER, "EspressManagerUsed=false", "FileName=" + view, "BufferTime=130");
		ReportCanvas c = GuiDriver.find(p, ReportCanvas.class);
		assertEquals(1, c.getTotalPages());
		// The test expects BufferTime=130 to be held as 90 minutes, 5,400,000 ms.
		assertEquals(90 * 60 * 1000L, c.reportInfo.bufferTime);
		GuiDriver.onEdt(() -> assertTrue(c.reportInfo.getSelectedPage(1, 1).contains("40")));
	}

	/** A report file, the bytes of one, or data given inline or by a query, with a column mapping. */
	@Test
	void reportFromEachSourceParameter() throws Exception {
		// Columns 1 and 2 of the example data, Product and Qty, in file order.
		QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, new File("examples/sales.dat").getAbsolutePath(),
				new ColInfo[] { new ColInfo(1), new ColInfo(2) }, null);
		String rpt = new File(dir, "products.rpt").getPath();
		r.export(QbReport.RPT, rpt);
		String expected = "\"Product\",\"Qty\"\n\"Apple\",\"10\"\n\"Pear\",\"4\"\n\"Apple\",\"7\"\n\"Plum\",\"3\"";
		assertEquals(expected, csv(start(REPORT_VIEWER, "EspressManagerUsed=false", "FileName=" + rpt)));
		// ReportData carries the whole report as a string, not as a file name.
		assertEquals(expected, csv(start(REPORT_VIEWER, "EspressManagerUsed=false", "ReportData=" + r.exportReportToString())));
		// SourceData lists the types, then the names, then one row per |-separated part; ColInfo=1
		// 0 puts Product before Qty.
		assertEquals(expected, csv(start(REPORT_VIEWER, "EspressManagerUsed=false", "ReportType=SimpleColumnar", "ColInfo=1 0",
				"SourceData=integer,varchar|Qty,Product|10,'Apple'|4,'Pear'|7,'Apple'|3,'Plum'")));
		// DB_CLOSE_DELAY=-1 keeps the in-memory database after this connection closes, so the
		// viewer can still query it.
		String url = "jdbc:h2:mem:appletdb;DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("create table t(product varchar(9), qty int, n int);"
					+ "insert into t values ('Apple',10,1),('Pear',4,2),('Apple',7,3),('Plum',3,4)");
		}
		// H2 upper-cases unquoted names, hence PRODUCT and QTY; ordering by n keeps the rows in
		// file order.
		assertEquals(expected.replace("Product", "PRODUCT").replace("Qty", "QTY"), csv(start(REPORT_VIEWER, "EspressManagerUsed=false", "ColInfo=0 1",
				"SourceDB=" + url + ", org.h2.Driver, sa, , select product, qty from t order by n")));
	}

	/** A program behind ParameterServer edits the viewer's records through ParamServer. */
	@Test
	void parameterServerEditsTheRecords() throws Exception {
		// Port 0 takes any free port, with a backlog of one on the loopback address.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// The viewer connects to this server socket, and the test plays the program on the
			// other end.
			Applet a = start(REPORT_VIEWER, "EspressManagerUsed=false", "ColInfo=0 1",
					"SourceData=varchar,integer|Name,Num|'a',1|'b',2", "ParameterServer=127.0.0.1:" + server.getLocalPort());
			try (Socket s = server.accept()) {
				ParamServer ps = new ParamServer(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
				// The two inline records 'a' and 'b'.
				assertEquals(2, ps.getRecordNo());
				assertEquals(ParamServer.OK, ps.addRecord(new String[] { "c", "3" }));
				assertEquals(ParamServer.OK, ps.updateRecord(new String[] { "A", "10" }, 0));
				assertEquals(ParamServer.OK, ps.deleteRecord(1));
				// "x" is no integer for the Num column, so the viewer answers ERROR.
				assertEquals(ParamServer.ERROR, ps.addRecord(new String[] { "d", "x" }));
				// After the update and the deletion of 'b', the records are A,10 and c,3.
				assertArrayEquals(new Object[] { "A", 10 }, ps.getRecord(0));
				// Asks the viewer to repaint so the edited records appear in its report.
				ps.repaint();
				assertEquals("\"Name\",\"Num\"\n\"A\",\"10\"\n\"c\",\"3\"", csv(a));
				a.stop();
			}
		}
	}
}
