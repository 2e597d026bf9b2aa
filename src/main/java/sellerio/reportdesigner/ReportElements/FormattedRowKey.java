/*
 * Identifies a report row by its index plus an int path through grouped tree levels, and converts
 * that key to and from XML text and a binary stream. Both readers fill the path array level by
 * level through ensureCapacity, so a large declared level count does not allocate more than 16
 * slots until levels actually arrive. The count field holds the declared level count during reads,
 * while getTreeLevelCount reports the array length. equals and hashCode both depend on the index
 * and on every path entry, so two keys that are equal produce the same hash.
 */
package sellerio.reportdesigner.ReportElements;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.reportdesigner.report.LoadXMLReportHelper;

/**
 * Represents the key information of a FormattedRow: the index of the row
 * and the tree path describing its position in the grouped data.
 */
public class FormattedRowKey implements Serializable
{
	private int rowIndex;//the index of the row

	private int[] treeStructure;//a tree path to describe the current row

	//number of tree levels
	private int count;

	/**
	 * Leaves rowIndex at 0 and the path null; both factory methods start from this state before
	 * reading.
	 */
	public FormattedRowKey()
	{
	}

	/**
	 * Constructor
	 */
	public FormattedRowKey(int rowIndex)
	{
		this.rowIndex = rowIndex;
		this.treeStructure = null;

		this.count = 0;
	}

	/**
	 * Constructor
	 */
	public FormattedRowKey(int rowIndex, int[] treeStructure)
	{
		this.rowIndex = rowIndex;
		this.treeStructure = treeStructure;

		// count mirrors the path length, with a null path meaning zero levels.
		if (treeStructure == null)
			count = 0;
		else
			count = treeStructure.length;
	}

	/**
	 * Get row index
	 */
	public int getRowIndex()
	{
		return rowIndex;
	}

	/**
	 * Get tree structure
	 */
	public int[] getTreeStructure()
	{
		return treeStructure;
	}

	/**
	 * Set row index
	 */
	public void setRowIndex(int rowIndex)
	{
		this.rowIndex = rowIndex;
	}

	/**
	 * Set tree structure
	 */
	public void setTreeStructure(int[] treeStructure)
	{
		this.treeStructure = treeStructure;

		this.count = (treeStructure == null) ? 0 : treeStructure.length;
	}

	/**
	 * Get the number of levels in the tree structure
	 */
	public int getTreeLevelCount()
	{
		if (treeStructure != null)
			return treeStructure.length;
		else
			return 0;
	}

	public final static String XMLTAG = "FORMATTEDROWKEY";

	public void writeXML(DataOutput out, boolean parent) throws IOException
	{
		int i, tmpInt;

		if (parent)
		{
			out.writeBytes("<" + XMLTAG + ">\n");
		}

		tmpInt = rowIndex;
		out.writeBytes("<" + XMLTAG + "_ROWINDEX>" + tmpInt + "</" + XMLTAG + "_ROWINDEX>\n");

		tmpInt = getTreeLevelCount();
		out.writeBytes("<" + XMLTAG + "_TREELEVELCOUNT>" + tmpInt + "</" + XMLTAG + "_TREELEVELCOUNT>\n");

		// One TREELEVEL element is written per array entry, so the emitted count always matches
		// the number of level elements.
		for (i = 0; i < getTreeLevelCount(); i++)
		{
			tmpInt = treeStructure[i];
			out.writeBytes("<" + XMLTAG + "_TREELEVEL>" + tmpInt + "</" + XMLTAG + "_TREELEVEL>\n");
		}


		if (parent)
		{
			out.writeBytes("</" + XMLTAG + ">\n");
		}
	}


	public void readXML(Node root, int version) throws Exception
	{
		NodeList nl;
		int i, j;
		Node aNode;

		boolean hasRowIndex = false;

		nl = root.getChildNodes();
		// j is the next path slot to fill; count starts at 0 until a TREELEVELCOUNT element sets
		// it.
		j = 0;
		this.count = 0;
		for (i = 0; i < nl.getLength(); i++)
		{
			aNode = nl.item(i);

			if (aNode.getNodeName().equalsIgnoreCase(XMLTAG + "_ROWINDEX") == true)
			{
				String tmpStr = LoadXMLReportHelper.readText(aNode);

				rowIndex = Integer.parseInt(tmpStr);
				hasRowIndex = true;
			}
			else if (aNode.getNodeName().equalsIgnoreCase(XMLTAG + "_TREELEVELCOUNT") == true)
			{
				this.count = Integer.parseInt(LoadXMLReportHelper.readText(aNode));
				if (this.count > 0 && treeStructure == null)
				{
					// The first allocation is capped at 16 slots, so a declared count of 100
					// starts with 16 and grows only as levels are read.
					treeStructure = new int[Math.min(count, 16)];
				}
			}
			else if (aNode.getNodeName().equalsIgnoreCase(XMLTAG + "_TREELEVEL") == true)
			{
				// Levels beyond the declared count are dropped, and a TREELEVEL that appears
				// before TREELEVELCOUNT is skipped because count is still 0 at that point.
				if (j < this.count)
				{
					treeStructure = ensureCapacity(treeStructure, j, this.count);
					treeStructure[j++] = Integer.parseInt(LoadXMLReportHelper.readText(aNode));
				}
			}
		}

		if (!hasRowIndex)
		{
			throw (new Exception("Missing 'FORMATTEDROWKEY' attributes ROWINDEX."));
		}
	}

	/**
	 * Create the instance from its XML node
	 */
	public static FormattedRowKey createFormattedRowKey(Node root, int version) throws Exception
	{
		FormattedRowKey key = null;

		if (root.getNodeName().equalsIgnoreCase(XMLTAG) == true)
		{
			key = new FormattedRowKey();
			key.readXML(root, version);
		}
		else
		{
			throw new Exception("'" + XMLTAG + "' element expected, but found '" + root.getNodeName() + "' element.");
		}
		return key;
	}

	/**
	 * Store data in binary mode
	 */
	public void write(DataOutput output) throws IOException
	{
		output.writeInt(rowIndex);

		// count is refreshed from the array so the written count and the written levels agree.
		count = getTreeLevelCount();
		output.writeInt(count);

		for (int i = 0; i < count; i++)
		{
			output.writeInt(treeStructure[i]);
		}
	}

	/**
	 * Read data in binary mode
	 */
	public void read(DataInput input, int version) throws Exception
	{
		if (version >= 37)
		{
			rowIndex = input.readInt();

			count = input.readInt();
			if (count > 0 && treeStructure == null)
			{
				treeStructure = new int[Math.min(count, 16)];
			}
			for (int i = 0; i < count; i++)
			{
				treeStructure = ensureCapacity(treeStructure, i, count);
				treeStructure[i] = input.readInt();
			}
			// Trims an array from an earlier read to exactly count entries, or sets it to null
			// when count is 0.
			if (treeStructure != null && treeStructure.length != count)
			{
				treeStructure = (count > 0) ? Arrays.copyOf(treeStructure, count) : null;
			}
		}
	}

	// Grows the array as levels are read, never beyond the declared count
	private static int[] ensureCapacity(int[] array, int index, int total)
	{
		// Requires a non-null array; both readers allocate one before the first call whenever
		// count is positive.
		if (index < array.length)
		{
			return array;
		}
		// Growth doubles with a floor of 16 and is capped at total; with length 16 and total 40,
		// the array grows to 32 and then to 40. Long arithmetic keeps the doubling from
		// overflowing int.
		long grown = Math.max(16L, 2L * array.length);
		return Arrays.copyOf(array, (int)Math.min(grown, (long)total));
	}

	/**
	 * Create the instance using the information from binary format
	 */
	public static FormattedRowKey createFormattedRowKey(DataInput input, int version) throws Exception
	{
		FormattedRowKey key = new FormattedRowKey();
		key.read(input, version);

		return key;
	}

	/**
	 * Whether two keys are equal, use this function to compare
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof FormattedRowKey))
		{
			return false;
		}
		FormattedRowKey another = (FormattedRowKey)o;

		if (rowIndex != another.rowIndex)
		{
			return false;
		}
		else
		{
			// A null path equals only another null path; an empty array does not match null.
			if (treeStructure == null && another.treeStructure == null)
			{
				return true;
			}

			if (treeStructure == null || another.treeStructure == null)
			{
				return false;
			}

			if (treeStructure.length != another.treeStructure.length)
			{
				return false;
			}

			for (int i = 0; i < treeStructure.length; i++)
			{
				if (treeStructure[i] != another.treeStructure[i])
				{
					return false;
				}
			}

			return true;
		}
	}

	public int hashCode()//override the superclass hashCode function
	{
		if (treeStructure == null)
		{
			return rowIndex;
		}
		else
		{
			// Builds index, an underscore, then the levels run together, so index 5 with path
			// {1,23} and with path {12,3} both give "5_123" and share a hash, while equals still
			// tells them apart.
			String str = new String(rowIndex + "_");
			for (int i = 0; i < treeStructure.length; i++)
			{
				str += treeStructure[i];
			}

			return str.hashCode();
		}
	}
}
