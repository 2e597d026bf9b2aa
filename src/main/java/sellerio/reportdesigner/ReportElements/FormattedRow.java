package sellerio.reportdesigner.ReportElements;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;

/**
 * A FormattedRow is the representation of a single row on a report page.
 */
public class FormattedRow implements Serializable
{

	private double  rowHeight;
	private Vector  rowElements;

	public FormattedRow() {}

	/**
	 * Constructor of FormattedRow
	 *
	 * @param _rowHeight The height of the row
	 * @param _rowElements The list of report elements of the row
	 */
	public FormattedRow(double _rowHeight, Vector _rowElements)
	{
		rowHeight = _rowHeight;
		// The Vector is kept as passed, not copied, so later changes by the caller show up in this
		// row.
		rowElements = _rowElements;
	}


	/**
	 * Returns the RowHeight member variable
	 */
	public double getRowHeight()
	{
		return rowHeight;
	}


	/**
	 * Sets the RowHeight member variable
	 */
	public void setRowHeight(double _rowHeight)
	{
		rowHeight = _rowHeight;
	}


	/**
	 * Returns the RowElements member variable
	 */
	public Vector getRowElements()
	{
		// Returns the live Vector, which may be null when the row has no elements.
		return rowElements;
	}


	/**
	 * Sets the rowElements member variable.
	 */
	public void setRowElements(Vector _rowElements)
	{
		rowElements = _rowElements;
	}


	/**
	 * Adds the element to the Vector RowElements
	 *
	 * @param ele The ReportElement that is to be added to the Vector RowElements.
	 */
	public void addElement(ReportElement ele)
	{
		// The Vector is created on first use, so a row built with the no-arg constructor can still
		// take elements.
		if (rowElements == null)
		{
			rowElements = new Vector();
		}
		rowElements.addElement(ele);
	}


	/**
	 * Sets the ReportElement at the index indicated
	 * @param ele The ReportElement that is to be inserted into the Vector RowElements
	 * @param index The location that ele should be inserted
	 */
	public boolean setElementAt(ReportElement ele, int index)
	{
		// An index at or past the end leaves the row unchanged and returns false. A negative index
		// reaches Vector.setElementAt, which throws.
		if (rowElements == null || rowElements.size() <= index)
		{
			return false;
		}
		else
		{
			rowElements.setElementAt(ele, index);
			return true;
		}
	}


	/**
	 * Removes the ReportElement from the Vector rowElements
	 *
	 * @param ele The ReportElement that is to be removed.
	 */
	public boolean removeElement(ReportElement ele)
	{
		if (rowElements == null)
		{
			return false;
		}
		return rowElements.removeElement(ele);
	}


	/**
	 * Returns the number of elements that are in the Vector rowElements.
	 */
	public int getNumberOfElements()
	{
		if (rowElements == null)
		{
			return 0;
		}
		else
		{
			return rowElements.size();
		}
	}


	/**
	 * Returns the ReportElement at the index indicated.
	 * @param index The location of the ReportElement that is to be returned.
	 */
	public ReportElement getReportElement(int index)
	{
		// Null is returned only when no Vector exists. An out-of-range index on an existing Vector
		// throws.
		if (rowElements == null)
		{
			return null;
		}
		else
		{
			return (ReportElement)rowElements.elementAt(index);
		}
	}

	public final static String XMLTAG = "FORMATTEDROW";

	/**
	 * Write the XML data of FormattedRow
	 * @param out The output stream of the XML
	 * @param parent Whether to write the enclosing FORMATTEDROW tags
	 */
	public void writeXML(DataOutput out, boolean parent) throws IOException
	{
		double tmpDouble;
		int i, tmpInt;

		if (parent)
		{
			// Passing parent as false lets a caller write the fields inside a tag of its own.
			out.writeBytes("<" + XMLTAG + ">\n");
		}

		tmpDouble = rowHeight;
		// The height is written in Double's string form, for example 12.5 as "12.5", which
		// Double.parseDouble reads back in readXML.
		out.writeBytes("<" + XMLTAG + "_ROWHEIGHT>" + tmpDouble + "</" + XMLTAG + "_ROWHEIGHT>\n");

		tmpInt = getNumberOfElements();
		out.writeBytes("<" + XMLTAG + "_ROWELEMENTCOUNT>" + tmpInt + "</" + XMLTAG + "_ROWELEMENTCOUNT>\n");

		for (i = 0; i < tmpInt; i++)
		{
			ReportElement ele = getReportElement(i);
			// Each element is written inside its own enclosing tag, because readXML picks the
			// element type from that tag name.
			writeReportElementXML(ele, out, true);
		}

		if (parent)
		{
			out.writeBytes("</" + XMLTAG + ">\n");
		}
	}

	// Writes the element as XML, using the most specific ReportCell subtype
	private void writeReportElementXML(ReportElement ele, DataOutput out, boolean parent) throws IOException
	{
		if (ele instanceof ReportCell)
		{
			// Subtypes are checked ahead of the plain ReportCell fallback. Only ReportCell and
			// its subtypes produce any output here.
			if (ele instanceof ReportLine)
			{
				((ReportLine)ele).writeXML(out, parent);
			}
			else if (ele instanceof ReportGrid)
			{
				((ReportGrid)ele).writeXML(out, parent);
			}
			else if (ele instanceof ReportChartObject)
			{
				((ReportChartObject)ele).writeXML(out, parent);
			}
			else if (ele instanceof ReportImage)
			{
				((ReportImage)ele).writeXML(out, parent);
			}
			else if (ele instanceof ReportDocument)
			{
				((ReportDocument)ele).writeXML(out, parent);
			}
			else if (ele instanceof SubReportObject)
			{
				((SubReportObject)ele).writeXML(out, parent);
			}
			else
			{
				((ReportCell)ele).writeXML(out, parent);
			}
		}
		else
		{
			System.out.println("You cann't add this type of Report Element to formatted row");
		}
	}

	/**
	 * Creates a FormattedRow from its XML node.
	 * @param root The FORMATTEDROW node
	 * @param version The version of the report
	 */
	public static FormattedRow createFormattedRow(Node root, int version) throws Exception
	{
		FormattedRow ftr = null;

		// The tag name is compared case-insensitively.
		if (root.getNodeName().equalsIgnoreCase(XMLTAG) == true)
		{
			ftr = new FormattedRow();
			ftr.readXML(root, version);
		}
		else
		{
			throw new Exception("'" + XMLTAG + "' element expected, but found '" + root.getNodeName() + "' element.");
		}

		return ftr;
	}


	public void readXML(Node root, int version) throws Exception
	{
		NodeList nl;
		int i;

		boolean hasHeight = false;

		nl = root.getChildNodes();
		for (i = 0; i < nl.getLength(); i++)
		{
			Node aNode = nl.item(i);

			// Tag names are matched case-insensitively. Unrecognised children, including
			// whitespace text nodes, are ignored.
			if (aNode.getNodeName().equalsIgnoreCase(XMLTAG + "_ROWHEIGHT") == true)
			{
				String tmpStr = LoadXMLReportHelper.readText(aNode);

				rowHeight = Double.parseDouble(tmpStr);

				hasHeight = true;
			}
			else if (aNode.getNodeName().equalsIgnoreCase(XMLTAG + "_ROWELEMENTCOUNT") == true)
			{
				// The count only decides whether the Vector is created. The elements come from the
				// tags that follow, so this tag must appear before any element tag.
				int tmpInt = Integer.parseInt(LoadXMLReportHelper.readText(aNode));

				if (tmpInt > 0)
				{
					rowElements = new Vector();
				}
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTLINE") == true)
			{
				ReportElement ele = ReportLine.createLine(aNode, version);
				rowElements.addElement(ele);
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTGRID") == true)
			{
				ReportElement ele = ReportGrid.createGrid(aNode, version);
				rowElements.addElement(ele);
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTCHARTOBJECT") == true)
			{
				ReportElement ele = ReportChartObject.createChartObject(aNode, version);
				rowElements.addElement(ele);
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTIMAGE") == true)
			{
				ReportElement ele = ReportImage.createImage(aNode, version);
				rowElements.addElement(ele);
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTDOCUMENT") == true)
			{
				ReportElement ele = ReportDocument.createDocument(aNode, version);
				rowElements.addElement(ele);
			}
			else if (aNode.getNodeName().equalsIgnoreCase("SUBREPORTOBJECT") == true)
			{
				ReportElement ele = SubReportObject.createSubReportObject(aNode, version);
				rowElements.addElement(ele);
			}
			else if (aNode.getNodeName().equalsIgnoreCase("REPORTCELL") == true)
			{
				ReportElement ele = ReportCell.createCell(aNode, version);
				rowElements.addElement(ele);
			}
		}

		// Row height is required. The count and element tags are optional.
		if (!hasHeight)
			throw (new Exception("Missing 'FORMATTEDROW' attributes ROWHEIGHT."));
	}


	/**
	 * Read data stored in binary mode to create the FormattedRow object.
	 * @param input The input stream used to read data
	 * @param version The version of the binary report
	 */
	public static FormattedRow createFormattedRow(DataInput input, int version) throws Exception
	{
		FormattedRow ftr = new FormattedRow();
		ftr.read(input, version);

		return ftr;
	}

	/**
	 * Write the FormattedRow into binary mode in order to be persisted.
	 * @param output
	 */
	public void write(DataOutput output) throws IOException
	{
		// Binary layout is the height as a double, then the count of ReportCell elements as an int,
		// then for each of them a type string followed by that element's own data. read() consumes
		// the fields in exactly this order.
		output.writeDouble(rowHeight);

		int len = getNumberOfElements();
		int count = 0;
		for (int i = 0; i < len; i++)
		{
			if (getReportElement(i) instanceof ReportCell)
			{
				count++;
			}
		}
		output.writeInt(count);

		for (int i = 0; i < len; i++)
		{
			writeReportElement(getReportElement(i), output);
		}
	}


	private void writeReportElement(ReportElement ele, DataOutput out) throws IOException
	{
		if (ele instanceof ReportCell)
		{
			// The specific subtypes are tested before the final ReportCell case so that each
			// one gets its own tag instead of REPORTCELL.
			if (ele instanceof ReportLine)
			{
				// These type strings are the keys createElement matches on when reading. A
				// name added or changed here must be changed there too.
				IOUtil.writeString(out, "REPORTLINE");
				((ReportLine)ele).write(out);
			}
			else if (ele instanceof ReportGrid)
			{
				IOUtil.writeString(out, "REPORTGRID");
				((ReportGrid)ele).write(out);
			}
			else if (ele instanceof ReportChartObject)
			{
				IOUtil.writeString(out, "REPORTCHARTOBJECT");
				((ReportChartObject)ele).write(out);
			}
			else if (ele instanceof ReportImage)
			{
				IOUtil.writeString(out, "REPORTIMAGE");
				((ReportImage)ele).write(out);
			}
			else if (ele instanceof ReportDocument)
			{
				IOUtil.writeString(out, "REPORTDOCUMENT");
				((ReportDocument)ele).write(out);
			}
			else if (ele instanceof SubReportObject)
			{
				IOUtil.writeString(out, "SUBREPORTOBJECT");
				((SubReportObject)ele).write(out);
			}
			else
			{
				IOUtil.writeString(out, "REPORTCELL");
				((ReportCell)ele).write(out);
			}
		}
		else
		{
			System.out.println("You cann't add this type of Report Element to formatted row");
		}
	}

	/**
	 * Read data stored in the binary mode to construct the FormattedRow.
	 * @param input the input stream used to read data
	 * @param version the version of the binary report
	 */
	public void read(DataInput input, int version) throws Exception
	{
		// For versions below 37 nothing is read, and the row keeps its defaults: height 0 and no
		// element Vector.
		if (version >= 37)
		{
			rowHeight = input.readDouble();

			int len = input.readInt();
			// With a zero count the Vector stays null, and getNumberOfElements then reports 0.
			if (len > 0)
			{
				rowElements = new Vector();
			}
			ReportElement ele;
			for (int i = 0; i < len; i++)
			{
				String typeString = IOUtil.readString(input, true);
				ele = createElement(input, version, typeString);
				// createElement returns null for an unknown type string, and that null is stored
				// as the element.
				rowElements.addElement(ele);
			}
		}
	}

	/**
	 * Read failures are passed on to the caller.
	 */
	private ReportElement createElement(DataInput input, int version, String typeString) throws Exception
	{
		if (typeString.equals("REPORTLINE"))
		{
			return ReportLine.createLine(input, version);
		}
		else if (typeString.equals("REPORTGRID"))
		{
			return ReportGrid.createGrid(input, version);
		}
		else if (typeString.equals("REPORTCHARTOBJECT"))
		{
			return ReportChartObject.createChartObject(input, version);
		}
		else if (typeString.equals("REPORTIMAGE"))
		{
			return ReportImage.createImage(input, version);
		}
		else if (typeString.equals("REPORTDOCUMENT"))
		{
			return ReportDocument.createDocument(input, version);
		}
		else if (typeString.equals("SUBREPORTOBJECT"))
		{
			return SubReportObject.createSubReportObject(input, version);
		}
		else if (typeString.equals("REPORTCELL"))
		{
			return ReportCell.createCell(input, version);
		}
		else
		{
			System.out.println("This ReportElement type is not supported in formatted row!");
			return null;
		}
	}
}
