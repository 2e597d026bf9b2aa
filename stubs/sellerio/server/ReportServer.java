// Stands in for the report server that sellerio.common.client.ServerMessage talks to, which is
// outside code. It listens on a loopback port for both transports of ServerMessage (TCP: a 4-byte
// length, then the body; HTTP: a POST) and answers each request the client classes send by
// running the project's own code on local files (ServerMessage.useServer is off here). Relative
// names in requests, and names inside reports, are taken against the root directory. The HTML pages
// that load a viewer applet (PAGEVIEWERHTMLSLAVE, and EXPORTSLAVE's page flag) are written here.
// Start: ReportServer <port> [rootDir]
package sellerio.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.util.internal.Coder;
import sellerio.common.util.internal.CopyFile;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.DeleteFile;
import sellerio.common.util.internal.EJBUtil;
import sellerio.common.util.internal.ExportBarcode;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.ReadDataFile;
import sellerio.common.util.internal.RenameFile;
import sellerio.common.util.internal.ReplaceFile;
import sellerio.common.util.internal.UserLanguage;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.ReportAPI.QbReport;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.ColMetaData;
import sellerio.reportdesigner.report.DBAccess;
import sellerio.reportdesigner.report.DataFileInput;
import sellerio.reportdesigner.report.EJBAccess;
import sellerio.reportdesigner.report.FilterInfo;
import sellerio.reportdesigner.report.LoadXMLReport;
import sellerio.reportdesigner.report.PageReport;
import sellerio.reportdesigner.report.Parameter;
import sellerio.reportdesigner.report.PreprocInfo;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.ReportUI;
import sellerio.reportdesigner.report.WriteDataFile;

public class ReportServer implements Runnable
{
	static final String PAGEVIEWER = "sellerio.reportdesigner.PageViewer.Viewer";
	/** The files opened by OUTPUTSTREAM_SLAVE_INITIALIZE, by their full names. */
	static Hashtable streams = new Hashtable();

	File root;
	Socket socket;

	ReportServer(File root, Socket socket) {
		this.root = root;
		this.socket = socket;
	}

	public static void main(String[] args) throws Exception {
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Report server on " + ss.getLocalSocketAddress());
		serve(ss, new File(args.length > 1 ? args[1] : ".").getAbsoluteFile());
	}

	/**
	 * Serves in a background thread on a loopback port (0 picks a free one); closing the returned
	 * socket stops it.
	 */
	public static ServerSocket start(int port, String rootDir) throws IOException {
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		File root = new File(rootDir).getAbsoluteFile();
		Thread t = new Thread(() -> serve(ss, root));
		t.setDaemon(true);
		t.start();
		return ss;
	}

	static void serve(ServerSocket ss, File root) {
		ServerMessage.useServer = false;
		IOUtil.workingDirectory = root.getPath();
		try {
			while (true) {
				Thread t = new Thread(new ReportServer(root, ss.accept()));
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {;}
	}

	/**
	 * One request: a body that starts with "POST" is an HTTP request, else its length comes first.
	 */
	public void run() {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			byte[] head = new byte[4];
			in.readFully(head);
			boolean http = new String(head, "ISO-8859-1").equals("POST");
			int len = 0;
			if (http) {
				for (String line = readLine(in); line.length() > 0; line = readLine(in))
					if (line.toLowerCase().startsWith("content-length:"))
						len = Integer.parseInt(line.substring(15).trim());
			} else
				len = new DataInputStream(new ByteArrayInputStream(head)).readInt();
			byte[] body = new byte[len];
			in.readFully(body);
			byte[] reply = answer(body);
			OutputStream out = s.getOutputStream();
			if (http)
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: "
					+ reply.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
			out.write(reply);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static String readLine(DataInputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	/**
	 * The reply to a request body; a failure becomes IOERROR and its message.
	 */
	byte[] answer(byte[] body) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		try {
			answer(in(body), out);
		} catch (Throwable e) {
			e.printStackTrace();
			bos.reset();
			out.writeInt(ServerMessage.IOERROR);
			IOUtil.writeString(out, e.toString());
		}
		return bos.toByteArray();
	}

	static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	/**
	 * A relative name taken against the root directory.
	 */
	String file(String name) {
		File f = new File(name);
		return (f.isAbsolute() ? f : new File(root, name)).getPath();
	}

	void answer(DataInputStream in, DataOutputStream out) throws Exception {
		int op = in.readShort() & 0xffff;
		switch (op) {
		case ServerMessage.STREAM_SLAVE:
			ReadDataFile rf = new ReadDataFile();
			byte[] b = rf.getInputStream(file(IOUtil.readString(in))).readAllBytes();
			rf.close();
			out.writeInt(0);
			writeBytes(out, b);
			break;
		case ServerMessage.RELEASEFILE_SLAVE:
			// files are not locked here
			out.writeInt(0);
			break;
		case ServerMessage.EXPORTSLAVE:
			b = new byte[in.readInt()];
			String path = IOUtil.readString(in);
			// the full-path flag (file() tells), then the flags for an HTML page beside the report:
			// the page, Swing (there is one viewer of each kind), the page viewer, XML (the name
			// says it), and its security level
			in.readBoolean();
			boolean html = in.readBoolean();
			in.readBoolean();
			boolean pageViewer = in.readBoolean();
			in.readBoolean();
			String level = IOUtil.readStr(in);
			in.readFully(b);
			new WriteDataFile().output(b, file(path));
			if (html)
				appletPage(file(path), path, pageViewer ? PAGEVIEWER : "sellerio.reportdesigner.ReportViewer.Viewer",
					new String[] {"FileName", path, "SecurityLevel", level});
			out.writeInt(0);
			IOUtil.writeString(out, "");
			break;
		case ServerMessage.OUTPUTSTREAM_SLAVE_INITIALIZE:
			path = file(IOUtil.readString(in));
			streams.put(path, new FileOutputStream(path));
			out.writeInt(0);
			break;
		case ServerMessage.OUTPUTSTREAM_SLAVE_WRITE:
			stream(in, false).write(in.readNBytes(in.readInt()));
			out.writeInt(0);
			break;
		case ServerMessage.OUTPUTSTREAM_SLAVE_CLOSE:
			stream(in, true).close();
			out.writeInt(0);
			break;
		case ServerMessage.PAGEVIEWERHTMLSLAVE:
			// a local path, or a path on the host, taken against the root directory; with the time
			// stamp flag the page's title tells when it was written
			String name = IOUtil.readString(in);
			if (!in.readBoolean())
				name = name.replaceFirst("^/+", "");
			String view = Report.getPrefixFileName(name) + ".view";
			appletPage(file(name), in.readBoolean() ? view + " " + new Date() : view, PAGEVIEWER, new String[] {"FileName", view});
			out.writeInt(0);
			IOUtil.writeString(out, "");
			break;
		case ServerMessage.DELETETEMPFILESLAVE:
			status(out, new DeleteFile(file(IOUtil.readString(in))).delete());
			break;
		case ServerMessage.RENAME_SLAVE:
			status(out, new RenameFile(file(IOUtil.readString(in)), file(IOUtil.readString(in))).rename());
			break;
		case ServerMessage.REPLACE_SLAVE:
			ReplaceFile rp = new ReplaceFile(file(IOUtil.readString(in)), file(IOUtil.readString(in)));
			status(out, rp.replace(IOUtil.readString(in), IOUtil.readString(in)));
			break;
		case ServerMessage.COPYFILE_SLAVE:
			status(out, CopyFile.copy(file(IOUtil.readString(in)), file(IOUtil.readString(in))));
			break;
		case ServerMessage.FILEINFO_SLAVE:
			FileInfo fi = new FileInfo(file(IOUtil.readString(in)));
			out.writeInt(0);
			out.writeBoolean(fi.exists());
			IOUtil.writeString(out, fi.getAbsolutePath());
			break;
		case ServerMessage.SERVERDIRECTORY_SLAVE:
			out.writeInt(0);
			IOUtil.writeString(out, root.getPath());
			break;
		case ServerMessage.URL_SLAVE:
			list(in, out);
			break;
		case ServerMessage.USERLANGUAGESLAVE:
			out.writeInt(0);
			IOUtil.writeString(out, new UserLanguage().getUserLanguage());
			break;
		case ServerMessage.GETOSNAMESLAVE:
			out.writeInt(0);
			IOUtil.writeString(out, new UserLanguage().getSystemProperty("os.name"));
			break;
		case ServerMessage.EXPORTBARCODE_SLAVE:
			status(out, new ExportBarcode(file(IOUtil.readString(in)), IOUtil.readString(in), in.readInt(),
				in.readInt(), in.readInt(), in.readInt()).export());
			break;
		case ServerMessage.DATAFILE_SLAVE:
		case ServerMessage.FILTER_DATAFILE_SLAVE:
		case ServerMessage.XMLDATAPARSER_SLAVE:
			dataFile(op, in, out);
			break;
		case ServerMessage.CLASSFILE_SLAVE:
			in.readInt();
			name = IOUtil.readString(in);
			in.readBoolean();
			boolean asc = in.readBoolean();
			boolean[] sorts = IOUtil.readBooleans(in);
			FilterInfo filter = in.readBoolean() ? FilterInfo.readAsStream(in, ServerMessage.REPORT_VERSION) : null;
			PreprocInfo pre = readPreproc(in);
			int start = in.readInt(), rows = in.readInt();
			QueryInParamSet set = in.readBoolean() ? QueryInParamSet.read(in, ServerMessage.REPORT_VERSION) : null;
			writeColData(out, new DataFileInput().readProcessedData(name, asc, sorts, filter, pre, start, rows, set));
			break;
		case ServerMessage.SQLSLAVE:
		case ServerMessage.FILTER_PPSQLSLAVE:
			sql(op, in, out);
			break;
		case ServerMessage.DATAFILEMETA_SLAVE:
			name = Coder.decode(IOUtil.readString(in));
			asc = in.readBoolean();
			sorts = IOUtil.readBooleans(in);
			int type = in.readInt();
			set = in.readBoolean() ? QueryInParamSet.read(in, ServerMessage.REPORT_VERSION) : null;
			// a class is named, not a file
			if (type != DataFileInput.CLASSFILE && set == null)
				name = file(name);
			writeMeta(out, ColMetaData.getVector(name, asc, sorts, type, set));
			break;
		case ServerMessage.DBQUERYMETA_SLAVE:
			DBInfoBasic db = DBInfoBasic.read(in, ServerMessage.REPORT_VERSION);
			Vector params = new Vector();
			if (in.readBoolean())
				params.addElement(QueryInParamSet.read(in, ServerMessage.REPORT_VERSION));
			in.readBoolean();
			asc = in.readBoolean();
			writeMeta(out, ColMetaData.makeFromLocalDB(params, db, asc, IOUtil.readBooleans(in)));
			break;
		case ServerMessage.DBDISTINCT_SLAVE:
			Vector v = QueryParser.getValuesFromLocal(DBInfoBasic.read(in, 0), IOUtil.readString(in), IOUtil.readString(in));
			if (v == null)
				throw new IOException("Cannot read the distinct values");
			out.writeInt(0);
			out.writeInt(v.size());
			for (int i = 0; i < v.size(); i++)
				IOUtil.writeString(out, DataType.write(v.elementAt(i)));
			break;
		case ServerMessage.DBFIRSTVALUE_SLAVE:
			Object o = QueryParser.getFirstValueFromLocal(DBInfoBasic.read(in, 0), IOUtil.readString(in), IOUtil.readString(in));
			out.writeInt(0);
			out.writeBoolean(o != null);
			IOUtil.writeString(out, DataType.write(o));
			break;
		case ServerMessage.DBPARAMTYPE_SLAVE:
			v = QueryParser.getTypesFromLocal(DBInfoBasic.read(in, 0));
			out.writeInt(0);
			out.writeInt(v.size());
			for (int i = 0; i < v.size(); i++)
				out.writeInt(((Integer) v.elementAt(i)).intValue());
			break;
		case ServerMessage.QBPRODUCTNAME_SLAVE:
			Connection con = DBInfoBasic.read(in, 0).openConnection();
			try {
				out.writeInt(0);
				IOUtil.writeString(out, con.getMetaData().getDatabaseProductName().toUpperCase());
			} finally {
				con.close();
			}
			break;
		case ServerMessage.EJBACCESS_SLAVE:
			ejb(in, out);
			break;
		case ServerMessage.EJBMETADATA_SLAVE:
			v = EJBAccess.getColMetaData(IOUtil.readString(in));
			if (v == null)
				throw new IOException("Cannot read the class");
			out.writeInt(0);
			out.writeInt(v.size());
			for (int i = 0; i < v.size(); i++) {
				IOUtil.writeString(out, ((ColMetaData) v.elementAt(i)).getColumnName());
				out.writeInt(((ColMetaData) v.elementAt(i)).getSqlType());
			}
			break;
		case ServerMessage.XMLREPORT_SLAVE:
			LoadXMLReport lx = new LoadXMLReport();
			Report r = lx.loadReportFromFile(file(IOUtil.readString(in)), null, null, false, false);
			writeReport(out, r, lx);
			break;
		case ServerMessage.XMLREPORTDATA_SLAVE:
			b = new byte[in.readInt()];
			in.readFully(b);
			lx = new LoadXMLReport();
			writeReport(out, lx.loadTemplateFromByteArray(b, null), lx);
			break;
		case ServerMessage.LOADVIEWPAGESLAVE:
			view(in, out);
			break;
		default:
			throw new IOException("Request " + op + " is not served");
		}
	}

	/**
	 * The stream that OUTPUTSTREAM_SLAVE_INITIALIZE opened for the name read, taken off the table
	 * when it is to be closed.
	 */
	OutputStream stream(DataInputStream in, boolean close) throws IOException {
		String path = file(IOUtil.readString(in));
		OutputStream os = (OutputStream) (close ? streams.remove(path) : streams.get(path));
		if (os == null)
			throw new IOException(path + " is not open");
		return os;
	}

	/**
	 * Writes the HTML page, the name less its extension and ".html", that loads the viewer applet
	 * with the parameters (name, value, ...; a null value is left out).
	 */
	static void appletPage(String name, String title, String viewer, String[] params) throws Exception {
		StringBuffer sb = new StringBuffer("<HTML><HEAD><TITLE>" + title + "</TITLE></HEAD><BODY>\n<APPLET CODE=\""
			+ viewer + "\" WIDTH=\"100%\" HEIGHT=\"100%\">\n");
		for (int i = 0; i < params.length; i += 2)
			if (params[i + 1] != null)
				sb.append("<PARAM NAME=\"" + params[i] + "\" VALUE=\"" + params[i + 1] + "\">\n");
		sb.append("</APPLET>\n</BODY></HTML>\n");
		new WriteDataFile().output(sb.toString().getBytes(), Report.getPrefixFileName(name) + ".html");
	}

	static void status(DataOutputStream out, boolean done) throws IOException {
		out.writeInt(done ? 0 : ServerMessage.FAILURE);
	}

	static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	static PreprocInfo readPreproc(DataInputStream in) throws IOException {
		if (!in.readBoolean())
			return null;
		PreprocInfo pre = new PreprocInfo(0);
		pre.readAsStream(in, ServerMessage.REPORT_VERSION);
		return pre;
	}

	/**
	 * The columns as DataFileInput.getColDataFromStream reads them; the last column, the row
	 * count, is left out.
	 */
	static void writeColData(DataOutputStream out, ColData[] cols) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		int n = cols.length - 1;
		d.writeInt(n < 1 ? 0 : cols[0].getSize());
		d.writeInt(n);
		for (int i = 0; i < n; i++) {
			IOUtil.writeString(d, cols[i].getName());
			IOUtil.writeString(d, cols[i].getTableName());
			d.writeInt(cols[i].getOriginalDataType());
		}
		for (int row = 0; n > 0 && row < cols[0].getSize(); row++)
			for (int i = 0; i < n; i++)
				DataType.write(d, cols[i].getOriginalDataType(), cols[i].getData(row));
		out.writeInt(0);
		writeBytes(out, bos.toByteArray());
	}

	static void writeMeta(DataOutputStream out, Vector meta) throws IOException {
		out.writeInt(0);
		out.writeInt(meta.size());
		for (int i = 0; i < meta.size(); i++)
			((ColMetaData) meta.elementAt(i)).write(out);
	}

	/**
	 * The names in a directory: "../" first, then the directories with a trailing "/" and the
	 * files that end with one of the extensions ("*" for all).
	 */
	void list(DataInputStream in, DataOutputStream out) throws IOException {
		File dir = new File(file(IOUtil.readString(in)));
		if (!in.readBoolean())
			IOUtil.readString(in);
		String[] ext = new String[in.readInt()];
		for (int i = 0; i < ext.length; i++)
			ext[i] = IOUtil.readString(in).toLowerCase();
		String[] names = dir.list();
		if (names == null)
			throw new IOException(dir + " is not a directory");
		Arrays.sort(names);
		Vector v = new Vector();
		v.addElement("../");
		for (int i = 0; i < names.length; i++) {
			if (new File(dir, names[i]).isDirectory())
				v.addElement(names[i] + "/");
			else
				for (int k = 0; k < ext.length; k++)
					if (ext[k].equals("*") || names[i].toLowerCase().endsWith(ext[k])) {
						v.addElement(names[i]);
						break;
					}
		}
		out.writeInt(0);
		out.writeInt(v.size());
		for (int i = 0; i < v.size(); i++)
			IOUtil.writeString(out, (String) v.elementAt(i));
	}

	/**
	 * DATAFILE_SLAVE, FILTER_DATAFILE_SLAVE and XMLDATAPARSER_SLAVE, as rd.report.ReadDataFile
	 * writes them.
	 */
	void dataFile(int op, DataInputStream in, DataOutputStream out) throws Exception {
		String name = IOUtil.readString(in);
		boolean asc = in.readBoolean();
		boolean[] sorts = IOUtil.readBooleans(in);
		FilterInfo filter = null;
		if (op == ServerMessage.FILTER_DATAFILE_SLAVE && in.readBoolean())
			filter = FilterInfo.readAsStream(in, ServerMessage.REPORT_VERSION);
		PreprocInfo pre = readPreproc(in);
		int type = in.readInt();
		XMLFileQueryInfo query = null;
		if (op == ServerMessage.XMLDATAPARSER_SLAVE) {
			query = XMLFileQueryInfo.read(in);
			query.setFileName(file(query.getFileName()));
		}
		if (type != DataFileInput.CLASSFILE)
			name = file(name);
		writeColData(out, new DataFileInput().readProcessedData(name, asc, sorts, filter, pre, 0, -1, query, type));
	}

	/**
	 * SQLSLAVE and FILTER_PPSQLSLAVE, as DBAccess writes them.
	 */
	void sql(int op, DataInputStream in, DataOutputStream out) throws Exception {
		DBInfoBasic db = DBInfoBasic.read(in, ServerMessage.REPORT_VERSION);
		Vector params = new Vector();
		if (in.readBoolean())
			params.addElement(QueryInParamSet.read(in, ServerMessage.REPORT_VERSION));
		boolean keepRows = in.readBoolean();
		boolean process = in.readBoolean();
		boolean[] cols = IOUtil.readBooleans(in);
		int start = in.readInt(), rows = in.readInt();
		FilterInfo filter = null;
		PreprocInfo pre = null;
		if (op == ServerMessage.FILTER_PPSQLSLAVE) {
			if (in.readBoolean())
				filter = FilterInfo.readAsStream(in, ServerMessage.REPORT_VERSION);
			pre = readPreproc(in);
		}
		writeColData(out, DBAccess.RetrieveResult(params, db, keepRows, process, cols, filter, pre, start, rows, false));
	}

	/**
	 * EJBACCESS_SLAVE: the arguments come as class name and text; each value goes back as text
	 * beside the type its getter returns.
	 */
	void ejb(DataInputStream in, DataOutputStream out) throws Exception {
		String jndi = IOUtil.readString(in), home = IOUtil.readString(in);
		String remote = IOUtil.readString(in), method = IOUtil.readString(in);
		Object[] args = new Object[in.readInt()];
		for (int i = 0; i < args.length; i++)
			args[i] = EJBUtil.getRuntimeInputValue(IOUtil.readString(in), IOUtil.readString(in));
		Hashtable env = new Hashtable();
		for (int i = in.readInt(); i > 0; i--)
			env.put(IOUtil.readString(in), IOUtil.readString(in));
		ColData[] cols = EJBAccess.RetrieveResult(jndi, home, remote, method, args, env);
		if (cols == null)
			throw new IOException("Cannot call " + method + " of " + jndi);
		Vector types = new Vector();
		Method[] m = Class.forName(remote).getDeclaredMethods();
		for (int i = 0; i < m.length; i++)
			if (m[i].getName().startsWith("get"))
				types.addElement(m[i].getReturnType().getName());
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(bos);
		int n = cols.length - 1;
		d.writeInt(cols[0].getSize());
		d.writeInt(n);
		for (int i = 0; i < n; i++) {
			IOUtil.writeString(d, (String) types.elementAt(i));
			IOUtil.writeString(d, cols[i].getName());
			d.writeInt(cols[i].getOriginalDataType());
		}
		for (int row = 0; row < cols[0].getSize(); row++)
			for (int i = 0; i < n; i++) {
				Object o = cols[i].getData(row);
				IOUtil.writeString(d, o == null ? null : o.toString());
			}
		out.writeInt(0);
		writeBytes(out, bos.toByteArray());
	}

	/**
	 * A report that LoadXMLReport read, in the binary form LoadReport reads.
	 */
	static void writeReport(DataOutputStream out, Report r, LoadXMLReport lx) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		r.export(1, bos, lx.getDrillDownNode());
		out.writeInt(0);
		writeBytes(out, bos.toByteArray());
	}

	/**
	 * LOADVIEWPAGESLAVE, as PageViewer.ReportInfo writes it: format 4 names the page files, 3
	 * writes them and answers the first page (or asks for the parameter values), 2 exports the
	 * report.
	 */
	void view(DataInputStream in, DataOutputStream out) throws Exception {
		String name = IOUtil.readString(in);
		Properties prop = new Properties();
		prop.put("prompt parameter", "false");
		if (in.readBoolean())
			prop.put("security level", IOUtil.readString(in));
		String base = file(IOUtil.readString(in));
		int format = in.readInt();
		if (format == 4) {
			out.writeInt(0);
			IOUtil.writeString(out, base);
			return;
		}
		Object[] sql = in.readBoolean() ? readValues(in, true) : null;
		Object[] fun = in.readBoolean() ? readValues(in, false) : null;
		QbReport qb = new QbReport(null, file(name), sql, fun, prop);
		// a report that could not get its data holds the rows kept in it
		if (qb.getErrorMessage() != null)
			throw new IOException(qb.getErrorMessage() + " " + name);
		Report report = qb.getReportObj();
		Vector tables = report.getReportTables();
		for (int i = in.readInt(); i > 0; i--) {
			String col = IOUtil.readString(in);
			boolean asc = in.readBoolean();
			ReportTable table = (ReportTable) tables.elementAt(0);
			for (int k = 0; k < table.getColumnCount(); k++)
				if (col.equals(table.getColumn(k).getText()))
					qb.sortByColumn(k, asc);
		}
		if (format == 2) {
			int type = in.readInt();
			String export = file(IOUtil.readString(in));
			// the multi-page flag and, for DHTML, one page with page breaks; then the buffer time
			// (pages are built afresh for each request here)
			qb.setMultiPageExp(in.readBoolean());
			qb.setExportToSingleWPagination(in.readBoolean());
			in.readLong();
			qb.export(type, export);
			out.writeInt(0);
			return;
		}
		Vector q = report.getQueryParameters(), f = report.getFormulaParameters();
		int nq = q == null ? 0 : q.size(), nf = f == null ? 0 : f.size();
		if (sql == null && fun == null && nq + nf > 0) {
			// the viewer asks for the values, then sends them with the next request
			out.writeInt(0);
			out.writeInt(1);
			out.writeInt(nq);
			out.writeInt(nf);
			out.writeInt(nq + nf);
			for (int i = 0; i < nq + nf; i++) {
				Parameter p = (Parameter) (i < nq ? q.elementAt(i) : f.elementAt(i - nq));
				IOUtil.writeString(out, p.getName());
				IOUtil.writeString(out, DataType.write(p.getDefaultValue()));
				// a list for several values, a text field, shown, no date format, no choices
				out.writeBoolean(p.isMultiValueParam());
				out.writeBoolean(false);
				out.writeBoolean(false);
				IOUtil.writeStr(out, null);
				out.writeInt(p.getSQLType());
				out.writeInt(0);
			}
			return;
		}
		ReportUI ui = new ReportUI(report, IOUtil.getOffScreenGraphics(), report.isPreCalculationRequired(), true);
		ui.preCalcTotalSections();
		byte[] page = new PageReport(report).exportPages(ui, base);
		if (page == null)
			throw new IOException("No page for " + name);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(report.getPWidth());
		out.writeInt(report.getPHeight());
		out.writeInt(ui.getTotalSections());
		Vector cols = new Vector();
		for (int i = 0; i < tables.size(); i++) {
			ReportTable table = (ReportTable) tables.elementAt(i);
			for (int k = 0; k < table.getColumnCount(); k++)
				if (table.getColumn(k).isVisible())
					cols.addElement(table.getColumn(k).getText());
		}
		out.writeInt(cols.size());
		for (int i = 0; i < cols.size(); i++)
			IOUtil.writeString(out, (String) cols.elementAt(i));
		// no choice of drill-down values; a columnar report sorts by one column
		out.writeBoolean(false);
		out.writeBoolean(report.getReportType() == 0);
		writeBytes(out, page);
	}

	/**
	 * Parameter values as ReportInfo writes them; a query parameter may hold a Vector of values.
	 */
	static Object[] readValues(DataInputStream in, boolean query) throws IOException {
		Object[] v = new Object[in.readInt()];
		for (int i = 0; i < v.length; i++) {
			if (query && !in.readBoolean())
				continue;
			if (query && in.readBoolean()) {
				Vector list = new Vector();
				for (int k = in.readInt(); k > 0; k--)
					list.addElement(DataType.read(IOUtil.readString(in)));
				v[i] = list;
			} else
				v[i] = DataType.read(IOUtil.readString(in));
		}
		return v;
	}
}
