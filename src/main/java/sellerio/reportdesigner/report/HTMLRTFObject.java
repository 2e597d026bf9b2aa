package sellerio.reportdesigner.report;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ReportRTFObject;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.util.internal.PNGJimiEncoder;

/**
 * Writes the broken lines of a rich text object into the table cell the parent opened for it.
 * The columns are the cells of a one row table; a page break closes the table and the next page
 * opens a new one.
 */
public class HTMLRTFObject extends HTMLSubReport
{
	ReportRTFObject rtfObject = null;
	private Vector lines = null;
	private int column = 0;
	private int pageTopY = 0;
	private int bottomY = 0;
	private boolean tableOpen = false;

	/**
	 * Each line is a Vector of Object[] cells: text {String, FontMetrics, Color, Boolean underline}
	 * or image {Image, Integer width, Integer height, null}. A negative sectionHeight lets the text
	 * run over pages.
	 */
	public HTMLRTFObject(ReportRTFObject rtfObject, Vector lines, int startYPos, int maxWidth, int sectionHeight, HTMLReport parent)
	{
		super(parent.report, startYPos, maxWidth, sectionHeight, parent);
		this.rtfObject = rtfObject;
		this.lines = lines;
		this.pageTopY = startYPos;
	}

	public void run()
	{
		try
		{
			// A line is as high as its largest ascent plus the descent of the tallest text cell.
			int[] heights = new int[lines.size()];
			int total = 0;
			for (int i = 0; i < lines.size(); i++)
			{
				Vector line = (Vector) lines.elementAt(i);
				int ascent = 0;
				int descent = 0;
				int fontAscent = 0;
				for (int j = 0; j < line.size(); j++)
				{
					Object[] cell = (Object[]) line.elementAt(j);
					if (cell[0] instanceof Image)
						ascent = Math.max(ascent, ((Integer) cell[2]).intValue());
					else
						if (((FontMetrics) cell[1]).getMaxAscent() > fontAscent)
						{
							fontAscent = ((FontMetrics) cell[1]).getMaxAscent();
							descent = ((FontMetrics) cell[1]).getMaxDescent();
						}
				}
				heights[i] = Math.max(ascent, fontAscent) + descent;
				total += heights[i];
			}

			// On one long page the text is shared evenly among the columns.
			boolean paged = report.isExportToMultiPages() || checkVisibility;
			float columnHeight = (float) total / rtfObject.getActualColumnCount();
			int height = 0;
			for (int i = 0; i < lines.size(); i++)
			{
				if (paged ? pageHeight - elementYPos < heights[i] + height : height > 0 && height >= columnHeight)
				{
					elementYPos += height;
					height = 0;
					pageBreak(null);
				}

				if (!checkTotalPageNumber)
				{
					openTable();
					Vector line = (Vector) lines.elementAt(i);
					StringBuffer b = new StringBuffer(height > 0 ? "<BR>" : "");
					for (int j = 0; j < line.size(); j++)
					{
						Object[] cell = (Object[]) line.elementAt(j);
						if (cell[0] instanceof Image)
							b.append(writeImage(cell));
						else
							b.append(writeText(cell));
					}
					out.write(b.toString());
				}
				height += heights[i];
			}

			elementYPos += height;
			if (bottomY > elementYPos)
				elementYPos = bottomY;
		}
		catch (Exception e)
		{
			if (!(new String("Subreport page break.")).equals(e.getMessage()))
				e.printStackTrace();
		}
		finally
		{
			try
			{
				closeTable(false);
			}
			catch (Exception e)
			{
			}
			finish = true;
			synchronized (LOCK)
			{
				try
				{
					LOCK.notify();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	private String writeText(Object[] cell)
	{
		Font f = ((FontMetrics) cell[1]).getFont();
		String text = QbUtil.replace(XMLUtil.encodeXML((String) cell[0]), "\n", "<BR>");
		text = QbUtil.replace(text, "  ", " &nbsp;");
		boolean underline = ((Boolean) cell[3]).booleanValue();
		String open = (f.isBold() ? "<B>" : "") + (f.isItalic() ? "<I>" : "") + (underline ? "<U>" : "");
		String close = (underline ? "</U>" : "") + (f.isItalic() ? "</I>" : "") + (f.isBold() ? "</B>" : "");
		return "<FONT " + qt("COLOR", DHTMLReport.colorToHTML((Color) cell[2])) + " " + qt("FACE", f.getName()) + " " + qt("SIZE", getFontSize(f)) + ">" + open + text + close + "</FONT>";
	}

	private String writeImage(Object[] cell) throws Exception
	{
		if (!IOUtil.isJimiIncluded())
			return "";

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PNGJimiEncoder.createPNGImage((Image) cell[0], bytes, 0);
		String src;
		if (report.isDynamicExport)
			src = doDynamicImageExport(bytes.toByteArray());
		else
		{
			String name = imageName + imageCount;
			src = ChartObject.getChartName(name, 10);
			if (rtfObject.getSavedFileLocation() != null && rtfObject.getSavedFileURL() != null)
			{
				name = rtfObject.getSavedFileLocation() + imageCount;
				src = ChartObject.addExtension(rtfObject.getSavedFileURL() + imageCount, 10);
			}
			imageCount++;
			new WriteDataFile().output(bytes.toByteArray(), name + ".png");
		}
		return "<IMG " + qt("SRC", src) + " BORDER=\"0\" " + qt("WIDTH", ((Integer) cell[1]).intValue()) + " " + qt("HEIGHT", ((Integer) cell[2]).intValue()) + ">";
	}

	private void openTable() throws Exception
	{
		if (tableOpen)
			return;
		tableOpen = true;
		out.write("\n<TABLE CELLPADDING=\"0\" CELLSPACING=\"0\">\n<TR>");
		closeTable(true);
	}

	/**
	 * Ends the current column and opens the next one, or ends the table.
	 */
	private void closeTable(boolean nextColumn) throws Exception
	{
		if (!tableOpen)
			return;
		if (nextColumn)
			out.write((column > 0 ? "</TD><TD " + qt("WIDTH", QbUtil.toPixel(rtfObject.getColumnSpacing())) + "></TD>" : "")
				+ "<TD VALIGN=\"TOP\" NOWRAP " + qt("WIDTH", QbUtil.toPixel(rtfObject.getColumnWidth())) + ">");
		else
			out.write("</TD></TR></TABLE>\n");
		tableOpen = nextColumn;
	}

	/**
	 * Moves to the next column at the top of the block; after the last column the table is closed
	 * and, when exporting to multiple pages, the parent is handed the page.
	 */
	protected void pageBreak(ReportSection section) throws Exception
	{
		if (elementYPos <= pageHeaderHeight)
			return;

		if (elementYPos > bottomY)
			bottomY = elementYPos;

		if (column < rtfObject.getActualColumnCount() - 1)
		{
			// An empty column is still written, so the next one lands in its place.
			if (!checkTotalPageNumber)
				openTable();
			column++;
			closeTable(true);
			elementYPos = pageTopY;
			return;
		}

		elementYPos = bottomY;
		column = 0;
		closeTable(false);
		if (checkVisibility)
			throw new Exception("Subreport page break.");

		if (report.isExportToMultiPages())
		{
			currentPageNumber++;
			synchronized (LOCK)
			{
				try
				{
					LOCK.notify();
				}
				catch (Exception e)
				{
				}
				try
				{
					LOCK.wait();
				}
				catch (Exception e)
				{
				}
			}
		}
		pageTopY = elementYPos;
		bottomY = 0;
	}
}
