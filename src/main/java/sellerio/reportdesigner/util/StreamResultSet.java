package sellerio.reportdesigner.util;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

import sellerio.common.util.internal.DataType;
import sellerio.reportdesigner.report.ColData;
import sellerio.reportdesigner.report.ColDataResultSet;
import sellerio.reportdesigner.report.IOUtil2;

/**
 * Result set over a plain-text data file: a line of type names, a line of quoted column names,
 * then one line per record, values separated by commas, semicolons or spaces; text in double
 * quotes, "" for null. A file whose first line is not all type names is read as a spreadsheet
 * (see IOUtil2.readRecord). The whole file is read, and the stream closed, on construction.
 */
public class StreamResultSet extends ColDataResultSet {

	public StreamResultSet(DataInputStream in) throws Exception {
		super(read(in));
	}

	private static ColData[] read(DataInputStream in) throws Exception {
		try {
			return IOUtil2.readRecord(new StreamTokenizer(new BufferedReader(new InputStreamReader(in))));
		} finally {
			in.close();
		}
	}

	/**
	 * Clears out and fills it with the tokens of one line: numbers as Double (as text when isData
	 * is false), words and quoted strings as String. Separators are skipped. The tokenizer must
	 * report line ends. Returns 0 at the end of input when nothing was read, otherwise 1; a blank
	 * line leaves out empty.
	 */
	public static int readLine(StreamTokenizer st, Vector out, boolean isData) throws IOException {
		out.removeAllElements();
		int t = st.nextToken();
		if (t == StreamTokenizer.TT_EOF)
			return 0;
		for (; t != StreamTokenizer.TT_EOL && t != StreamTokenizer.TT_EOF; t = st.nextToken()) {
			if (t == StreamTokenizer.TT_NUMBER)
				out.addElement(isData ? (Object) new Double(st.nval) : numberText(st.nval));
			else if (t == StreamTokenizer.TT_WORD || t == '"' || t == '\'')
				out.addElement(st.sval);
		}
		return 1;
	}

	/**
	 * Converts a token from readLine to the column's internal data type. An empty string is null;
	 * a value that does not convert is an IOException naming the line.
	 */
	public static Object createObject(int dataType, Object token, StreamTokenizer st) throws IOException {
		String s = token instanceof Double ? numberText(((Double) token).doubleValue()) : (String) token;
		if (s.length() == 0)
			return null;
		try {
			return DataType.createObject(s, dataType);
		} catch (IllegalArgumentException e) {
			throw new IOException("Invalid value \"" + s + "\" for record on line " + (st.lineno() - (st.ttype == StreamTokenizer.TT_EOL ? 1 : 0)));
		}
	}

	private static String numberText(double d) {
		return d == (long) d ? Long.toString((long) d) : Double.toString(d);
	}
}
