// Stands in for the chart loader of the outside chart engine, which no registry serves.
// A chart file (.cht, or a .tpl template: both have the same form here) is UTF-8 text of
// comma-separated values: the first line holds the column names, each further line one row.
// A column whose values are all numbers (or empty) is DOUBLE, any other is VARCHAR; an empty
// value is null. Embedded chart bytes in a report are such a file copied whole.
package sellerio.chart;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Types;

public class LoadChart
{
	/**
	 * The chart of the file at path or URL file, with the file's own data. parent and ref are not
	 * needed by this stand-in.
	 */
	public Chart loadChartFromFile(Component parent, String file, Object ref, boolean b) throws Exception
	{
		InputStream in;
		try
		{
			in = new URL(file).openStream();
		}
		catch (MalformedURLException e)
		{
			in = new FileInputStream(file);
		}
		try
		{
			return loadChartFromReport(new DataInputStream(in), null);
		}
		finally
		{
			in.close();
		}
	}

	/** Reads a chart file to its end; the chart shows data, or the file's data when null. */
	public Chart loadChartFromReport(DataInput in, ColData[] data) throws Exception
	{
		return loadChartFromReport(in, data, false);
	}

	/** As above; a template has the same form as a chart file here. */
	public Chart loadChartFromReport(DataInput in, ColData[] data, boolean template) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			while (true)
				b.write(in.readByte());
		}
		catch (EOFException e)
		{
		}
		String[] lines = b.toString("UTF-8").split("\r?\n");
		String[][] rows = new String[lines.length][];
		for (int j = 0; j < lines.length; j++)
			rows[j] = lines[j].split(",", -1);
		ColData[] cols = new ColData[rows[0].length];
		for (int i = 0; i < cols.length; i++)
		{
			boolean numeric = true;
			for (int j = 1; j < rows.length && numeric; j++)
				numeric = cell(rows[j], i) == null || cell(rows[j], i).matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?");
			cols[i] = new ColData(rows[0][i].trim(), numeric ? Types.DOUBLE : Types.VARCHAR);
			for (int j = 1; j < rows.length; j++)
			{
				String s = cell(rows[j], i);
				cols[i].add(s == null || !numeric ? (Object) s : Double.valueOf(s));
			}
		}
		return new Chart(data != null ? data : cols);
	}

	/** The trimmed value i of row, null when empty or absent. */
	static String cell(String[] row, int i)
	{
		String s = i < row.length ? row[i].trim() : "";
		return s.length() == 0 ? null : s;
	}
}
