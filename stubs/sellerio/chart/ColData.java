// Stands in for the column of the outside chart engine, which no registry serves: a named,
// typed column of values that the stand-in Chart draws.
package sellerio.chart;

import java.sql.Types;
import java.util.Vector;

import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

/**
 * A named column of values of one SQL type (java.sql.Types).
 */
public class ColData
{
	String name;
	int type;
	Vector vec = new Vector();

	public ColData(String name, int type)
	{
		this.name = name;
		this.type = type;
	}

	public void add(Object value)
	{
		vec.addElement(value);
	}

	public String getName()
	{
		return name;
	}

	public int getDataType()
	{
		return type;
	}

	public Vector getVec()
	{
		return vec;
	}

	boolean isNumeric()
	{
		switch (type)
		{
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
			case Types.FLOAT: case Types.REAL: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
				return true;
		}
		return false;
	}

	/**
	 * One column per result set column, holding all its rows; the result set is closed.
	 */
	public static ColData[] getColData(IResultSet rs) throws Exception
	{
		IRSMetaData md = rs.getMetaData();
		ColData[] cols = new ColData[md.getColumnCount()];
		for (int i = 0; i < cols.length; i++)
			cols[i] = new ColData(md.getColumnName(i + 1), md.getColumnType(i + 1));
		while (rs.next())
			for (int i = 0; i < cols.length; i++)
				cols[i].add(rs.getObject(i + 1));
		rs.close();
		return cols;
	}
}
