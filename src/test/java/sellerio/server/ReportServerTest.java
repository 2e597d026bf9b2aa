/*
 * Runs the client request classes against a report server started in the same JVM under its own
 * class loader, first over the socket transport and then over HTTP. start() sets the client's
 * static ServerMessage settings and stop() clears them, so each test pairs them in try/finally.
 * File paths in the requests are relative to the temporary root given to the server, and the tests
 * cover file operations, data-file and database reads, and report export.
 */
package sellerio.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.TreeSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ReadDatabase;
import sellerio.common.client.ReadURL;
import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.util.internal.CopyFile;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DeleteFile;
import sellerio.common.util.internal.ReadDataFile;
import sellerio.common.util.internal.RenameFile;
import sellerio.common.util.internal.ReplaceFile;
import sellerio.reportdesigner.ReportAPI.QbReport;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.ColMetaData;
import sellerio.reportdesigner.report.DBAccess;
import sellerio.reportdesigner.report.DataFileInput;
import sellerio.reportdesigner.report.WriteDataFile;
import sellerio.reportdesigner.util.ColInfo;

/** The client request classes against the server stand-in, over both transports. */
public class ReportServerTest
{
	/**
	 * A type line, a name line and two rows.
	 */
	public static final String DATA = "varchar,integer\nName,Qty\n\"Apple\",10\n\"Pear\",4\n";

	/**
	 * Starts the server in a class loader of its own, so that its ServerMessage (useServer off)
	 * is not the one of the client in this JVM, and points the client at it.
	 */
	public static ServerSocket start(File root) throws Exception {
		// Every class-path entry is loaded again below the platform loader, so the server gets its
		// own copies of the static classes rather than the client's.
		Vector urls = new Vector();
		for (String p : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.addElement(new File(p).toURI().toURL());
		ClassLoader loader = new URLClassLoader((URL[]) urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		// Port 0 lets the system pick a free port, which the client then reads from the returned
		// socket.
		ServerSocket ss = (ServerSocket) loader.loadClass("sellerio.server.ReportServer")
			.getMethod("start", int.class, String.class).invoke(null, 0, root.getPath());
		// ServerMessage is static and shared by every test, which is why stop() has to reset it.
		ServerMessage.useServer = true;
		ServerMessage.setAddress("127.0.0.1");
		ServerMessage.setPortNumber(ss.getLocalPort());
		ServerMessage.setApplet(null);
		return ss;
	}

	public static void stop(ServerSocket ss) throws Exception {
		ServerMessage.useServer = false;
		ServerMessage.useSocket();
		ss.close();
		// the pages after the first may still be being drawn and written into the root directory
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().matches("PagesThread|ExportThread"))
				t.join();
	}

	@Test
	void clientRequests(@TempDir File root) throws Exception {
		ServerSocket ss = start(root);
		try {
			new WriteDataFile().output(DATA.getBytes(), "in.dat");
			assertTrue(new FileInfo("in.dat").exists());
			assertEquals(DATA, new String(new ReadDataFile().getInputStream("in.dat").readAllBytes()));
			assertTrue(CopyFile.copy("in.dat", "copy.dat"));
			assertTrue(new RenameFile("copy.dat", "moved.dat").rename());
			// The listing starts with "../" and then gives the matching names in order.
			assertArrayEquals(new String[] {"../", "in.dat", "moved.dat"}, ReadURL.getFilename("", new String[] {".dat"}));
			assertTrue(new DeleteFile("moved.dat").delete());
			// A second delete of the same file returns false.
			assertFalse(new DeleteFile("moved.dat").delete());
			assertTrue(new ReplaceFile("in.dat", "rep.dat").replace("integer", "varchar,double"));
			// The copy on the server has "integer" replaced by "double".
			assertEquals(DATA.replace("integer", "double"), new String(new ReadDataFile().getInputStream("rep.dat").readAllBytes()));
			Exception e = assertThrows(IOException.class, () -> new ReadDataFile().getInputStream("moved.dat"));
			assertTrue(e.getMessage().contains("moved.dat"));

			ServerMessage.useHttp();
			// The same operations now run over HTTP, where the file that was deleted is still
			// reported as absent.
			assertFalse(new FileInfo("moved.dat").exists());
			Vector meta = ColMetaData.getVector("in.dat", false, null);
			assertEquals("Qty", ((ColMetaData) meta.elementAt(1)).getColumnName());
			// the rows from start on, as without the server
			ColData[] rows = new DataFileInput().readProcessedData("in.dat", false, null, null, null, 1, -1, 0);
			// Reading from row 1 skips Apple, and only Pear with 4 is left.
			assertEquals("[Pear] [4] [1]", rows[0].getVec() + " " + rows[1].getVec() + " " + rows[2].getVec());

			// the report reads its data and writes its export through the server
			ColInfo[] ci = { new ColInfo(0), new ColInfo(1) };
			QbReport r = new QbReport(null, QbReport.COLUMNAR, QbReport.DATAFILE, "in.dat", ci, null);
			// Sorting on Qty ascending puts 4 before 10 in number order, where text order would
			// put "10" first.
			r.sortByColumn(1, true);
			r.export(QbReport.CSV, "out.csv");
			assertEquals("\"Name\",\"Qty\"\n\"Pear\",\"4\"\n\"Apple\",\"10\"",
				new String(Files.readAllBytes(new File(root, "out.csv").toPath())).replace("\r", "").trim());
			r.export(QbReport.PDF, "out.pdf");
			assertTrue(new String(Files.readAllBytes(new File(root, "out.pdf").toPath())).startsWith("%PDF"));
		} finally {
			stop(ss);
		}
	}

	@Test
	void databaseRequests(@TempDir File root) throws Exception {
		// An H2 file database in the temp root is filled before the server starts, and the server
		// reaches it through the URL carried in DBInfoBasic.
		String url = "jdbc:h2:" + new File(root, "db").getAbsolutePath();
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table T(NAME varchar(10), QTY int); insert into T values('Pear',4),('Apple',10)");
		}
		ServerSocket ss = start(root);
		try {
			DBInfoBasic db = new DBInfoBasic(url, "org.h2.Driver", "sa", "", "select NAME, QTY from T");
			assertEquals("H2", new ReadDatabase(db).getProductName());
			// A TreeSet sorts the distinct names, so the order the server returns them in does not
			// matter.
			assertEquals("[Apple, Pear]", new TreeSet(QueryParser.getDistinctValues(db, "T", "NAME")).toString());
			Vector meta = ColMetaData.getVector(new Vector(), db, false, null);
			assertEquals("QTY", ((ColMetaData) meta.elementAt(1)).getColumnName());
			ColData[] cols = DBAccess.RetrieveResult(null, db, false, false, null, null, null, false);
			// The rows come back in insertion order, Pear and then Apple.
			assertEquals("[Pear, Apple] [4, 10]", cols[0].getVec() + " " + cols[1].getVec());
		} finally {
			stop(ss);
		}
	}
}
