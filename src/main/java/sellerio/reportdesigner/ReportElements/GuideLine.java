/*
 * Holds a guide line that report elements snap to, keeping each snapped element in one of three
 * vectors: left/top, midline or right/bottom. alignElts and alignEltsWithShift move or resize the
 * listed elements to match the line's X when the line is vertical, or its Y when it is horizontal.
 * alignEltsWithShift also tells the sections and tables that contain an element to shift by the
 * move distance. Snapped elements are saved by ID only. read and readXML fill the ID vectors, and
 * linkSnappedElements must run afterwards against the loaded Report to turn those IDs back into
 * element references. removeElt and removeAll detach elements and reset their snap codes.
 */
package sellerio.reportdesigner.ReportElements;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.Report;

public class GuideLine extends ReportLine
{
	/**
	 * Live element references for each side. Each stays null until its first add or link, and
	 * every loop below checks for null before using it.
	 */
	Vector leftTopElts;
	Vector midlineElts;
	Vector rightBottomElts;
	/**
	 * IDs read from a binary or XML stream, held until linkSnappedElements resolves them. write
	 * and writeXML never use these; they save IDs taken from the live vectors.
	 */
	Vector leftTopEltIDs;
	Vector midlineEltIDs;
	Vector rightBottomEltIDs;
	public static final String XMLTAG = "GUIDELINE";

	/**
	 * Leaves every vector null; the stream factories call this before read or readXML fills in the
	 * fields.
	 */
	public GuideLine()
	{
	}


	/**
	 * Builds a dashed grey line whose thickness is QbUtil.toInch(1.0). A vertical line sits at X =
	 * pos starting from Y 0 with height -1; a horizontal line sits at Y = pos starting from X 0.
	 */
	public GuideLine(double pos, boolean isV, boolean snapToGridX, boolean snapToGridY, double gridSpacing)
	{
		super(isV);
		this.setSnapToGrid(snapToGridX, snapToGridY, gridSpacing);
		this.setBgColor(new Color(92,92,92));
		this.setLineStyle(ReportLine.DASH);
		if(isV)
		{
			this.setXX(pos);
			this.setYY(0.0);
			this.setHeight(-1.0);
			this.setWidth(QbUtil.toInch(1.0));
		}
		else
		{
			this.setXX(0.0);
			this.setYY(pos);
			this.setHeight(QbUtil.toInch(1.0));
			this.setWidth(12.0);	//dummy large value
		}
	}

	/**
	 * The three element vectors are shared with the source, not copied, so a later add on either
	 * guide line shows up on both. The ID vectors are not carried over.
	 */
	public void deepCopy(GuideLine oldGuideLine)
	{
		super.deepCopy(oldGuideLine);
		this.leftTopElts = oldGuideLine.getLeftTopElts();
		this.midlineElts = oldGuideLine.getMidlineElts();
		this.rightBottomElts = oldGuideLine.getRightBottomElts();
	}


	public Vector getLeftTopElts()
	{
		return leftTopElts;
	}


	public Vector getMidlineElts()
	{
		return midlineElts;
	}


	public Vector getRightBottomElts()
	{
		return rightBottomElts;
	}

	/**
	 * Creates the vector on first use and skips an element already present (Vector.contains uses
	 * equals), so snapping the same element twice adds it once.
	 */
	public void addLeftTopElt(ReportElement re)
	{
		if(leftTopElts==null)
		{
			leftTopElts = new Vector();
		}
		if(!leftTopElts.contains(re))
			leftTopElts.addElement(re);
	}


	public void addMidlineElt(ReportElement re)
	{
		if(midlineElts==null)
		{
			midlineElts = new Vector();
		}
		if(!midlineElts.contains(re))
			midlineElts.addElement(re);
	}


	public void addRightBottomElt(ReportElement re)
	{
		if(rightBottomElts==null)
		{
			rightBottomElts = new Vector();
		}
		if(!rightBottomElts.contains(re))
			rightBottomElts.addElement(re);
	}

	// Copy the snapped elements
	public void copyElts(GuideLine gl)
	{
		// Assigns the other line's vectors by reference, so both lines then hold the same lists; a
		// null list on gl clears the matching list here.
		this.leftTopElts = gl.getLeftTopElts();
		this.midlineElts = gl.getMidlineElts();
		this.rightBottomElts = gl.getRightBottomElts();
	}

	/**
	 * Align the SnappedElts with the guideline
	 */
	public void alignElts() 
	{
		int i;

		// lefttopElts
		for(i=0;leftTopElts!=null && i<leftTopElts.size();i++)
		{
			ReportElement lreportElement = (ReportElement)leftTopElts.elementAt(i);
			if(isVertical) 
			{
				// With vertical snap code 4 the right edge stays fixed and the left edge moves to
				// the line. For example, X 2, width 3 and a line at 1.5 give width 3.5, and the
				// right edge stays at 5. The width must be set before setXX because it reads the
				// old X.
				if (lreportElement.getVSnap() == 4)
				{
					lreportElement.setWidth(lreportElement.getX() + lreportElement.getWidth() - this.getX());
				}
				
				lreportElement.setXX(this.getX());
			}
			else 
			{
				if (lreportElement.getSnap() == 4)
				{
					// Same as the vertical case, on Y and height: the bottom edge stays where it
					// was and the top edge moves to the line.
					lreportElement.setHeight(lreportElement.getY() + lreportElement.getHeight() - this.getY());					
				}
				
				lreportElement.setYY(this.getY());
			}
		}

		// midlineElts
		for(i=0;midlineElts!=null && i<midlineElts.size();i++)
		{
			ReportElement mreportElement = (ReportElement)midlineElts.elementAt(i);
			if(isVertical) 
			{
				// Centres the element on the line: width 2 with the line at 5 gives X 4.
				mreportElement.setXX(this.getX()-mreportElement.getWidth()/2);
			}
			else 
			{
				mreportElement.setYY(this.getY()-mreportElement.getHeight()/2);
			}
		}

		// rightBottomElts
		for(i=0;rightBottomElts!=null && i<rightBottomElts.size();i++)
		{
			ReportElement rreportElement = (ReportElement)rightBottomElts.elementAt(i);
			if(isVertical) 
			{
				// Code 4 keeps the left edge and sets the width so the right edge lands on the
				// line (X 1, line at 4 gives width 3). Any other code moves the element, keeping
				// its width, so that its right edge meets the line.
				if (rreportElement.getVSnap() == 4)
				{
					rreportElement.setWidth(this.getX() - rreportElement.getX());
				}
				else
				{
					rreportElement.setXX(this.getX()-rreportElement.getWidth());
				}
				
			}
			else 
			{
				if (rreportElement.getSnap() == 4)
				{
					rreportElement.setHeight(this.getY() - rreportElement.getY());					
				}
				else
				{
					rreportElement.setYY(this.getY()-rreportElement.getHeight());
				}				
			}
		}

	}

	/**
	 * For each container in v, asks a ReportSection that holds re (only when re is a ReportCell),
	 * or a ReportTable that has re as a column, to shiftOnMove by distance. Null entries and other
	 * types are skipped. The isVertical parameter hides the field of the same name in this method.
	 */
	public void shiftOnMove(ReportElement re, Vector v, boolean isVertical, double distance)
	{
		ReportElement tmpReportElement;
		for(int i=0;i<v.size();i++)
		{
			tmpReportElement = (ReportElement)v.elementAt(i);
			if(tmpReportElement!=null && tmpReportElement instanceof ReportSection)
			{
				if(re instanceof ReportCell)
				{
					if(((ReportSection)tmpReportElement).hasCell((ReportCell)re))
						((ReportSection)tmpReportElement).shiftOnMove(re, isVertical, distance);
				}
			}
			else if(tmpReportElement!=null && tmpReportElement instanceof ReportTable)
			{
				if(((ReportTable)tmpReportElement).hasColumn(re))
					((ReportTable)tmpReportElement).shiftOnMove(re, isVertical, distance);
			}
		}
	}

	//used by alignEltsWithShift
	public void shift(ReportElement re, Vector v, boolean isVertical, double distance)
	{
		// Same search as shiftOnMove but calls the containers' shift. alignEltsWithShift uses it
		// for right/bottom elements with snap code 4, and for those elements only shift is called.
		ReportElement tmpReportElement;
		for(int i=0;i<v.size();i++)
		{
			tmpReportElement = (ReportElement)v.elementAt(i);
			if(tmpReportElement!=null && tmpReportElement instanceof ReportSection)
			{
				// Sections are only asked to shift for cells; other element types are skipped.
				if(re instanceof ReportCell && ((ReportSection)tmpReportElement).hasCell((ReportCell)re))
					((ReportSection)tmpReportElement).shift(re, isVertical, distance);
			}
			else if(tmpReportElement!=null && tmpReportElement instanceof ReportTable)
			{
				if(((ReportTable)tmpReportElement).hasColumn(re))
					((ReportTable)tmpReportElement).shift(re, isVertical, distance);
			}
		}
	}

	/*	distance:	the distance to shift
					this distance must be snap-relevant, i.e.
						if snap up or left then positive
						if snap down or right then negative
	*/
	public void alignEltsWithShift(Vector v, double x_distance, double y_distance) 
	{
		// Places elements as alignElts does, but first notifies the containers in v through
		// shiftOnMove before most elements are moved. Left/top elements with code 4 are resized
		// without notifying any container.
		int i;

		// lefttopElts
		for(i=0;leftTopElts!=null && i<leftTopElts.size();i++)
		{
			ReportElement lreportElement = (ReportElement)leftTopElts.elementAt(i);
			if(isVertical) 
			{
				// Support snapping to width changes
				if (lreportElement.getVSnap() == 4)
				{
					lreportElement.setWidth(lreportElement.getX() + lreportElement.getWidth() - this.getX());
				}
				else
				{
					shiftOnMove(lreportElement, v, true, x_distance);
				}				
				
				// Set after the width is computed, since that computation reads the old X.
				lreportElement.setXX(this.getX());
			}
			else
			{
				// Support snapping to height changes
				if (lreportElement.getSnap() == 4)
				{
					lreportElement.setHeight(lreportElement.getY() + lreportElement.getHeight() - this.getY());					
				}
				else
				{				
					shiftOnMove(lreportElement, v, false, y_distance);
				}
				
				lreportElement.setYY(this.getY());
			}
		}

		// midlineElts
		for(i=0;midlineElts!=null && i<midlineElts.size();i++)
		{
			ReportElement mreportElement = (ReportElement)midlineElts.elementAt(i);
			if(isVertical) 
			{
				shiftOnMove(mreportElement, v, true, x_distance);
				// Containers are notified before the element's position changes.
				mreportElement.setXX(this.getX()-mreportElement.getWidth()/2);
			}
			else 
			{
				shiftOnMove(mreportElement, v, false, y_distance);
				mreportElement.setYY(this.getY()-mreportElement.getHeight()/2);
			}
		}

		// rightBottomElts
		for(i=0;rightBottomElts!=null && i<rightBottomElts.size();i++)
		{
			ReportElement rreportElement = (ReportElement)rightBottomElts.elementAt(i);
			if(isVertical) 
			{
				// Support snapping to width changes
				if (rreportElement.getVSnap() == 4)
				{
					shift(rreportElement, v, true, x_distance);
				}
				else
				{
					shiftOnMove(rreportElement, v, true, x_distance);
					rreportElement.setXX(this.getX()-rreportElement.getWidth());
				}
			}
			else 
			{
				// Support snapping to height changes
				if (rreportElement.getSnap() == 4)
				{
					shift(rreportElement, v, false, y_distance);
				}
				else
				{
					shiftOnMove(rreportElement, v, false, y_distance);
					rreportElement.setYY(this.getY()-rreportElement.getHeight());
				}
			}
		}

	}


	/**
	 * Clears both snap codes on the element, then drops it from every list that holds it.
	 * Vector.remove(Object) removes only the first equal entry in each list.
	 */
	public void removeElt(ReportElement re)
	{
		re.setSnap((short)0);
		re.setVSnap((short)0);

		if(leftTopElts!=null)
			leftTopElts.remove(re);
		if(midlineElts!=null)
			midlineElts.remove(re);
		if(rightBottomElts!=null)
			rightBottomElts.remove(re);
	}

	/**
	 * Detaches every element, then sets each list to null. Only the code for this line's axis
	 * changes: snap for a horizontal line, vSnap for a vertical one. A code below 4 becomes 0.
	 * Otherwise left/top elements get 3, right/bottom elements get 1, and midline elements always
	 * get 0.
	 */
	public void removeAll()
	{
		ReportElement re;
		if(leftTopElts!=null)
		{
			for(int i=0;i<leftTopElts.size();i++)
			{
				re = (ReportElement)leftTopElts.elementAt(i);
				if(!isVertical())
				{
					if(re.getSnap() < 4)
						re.setSnap((short)0);
					else
						re.setSnap((short)3);
				}
				else
				{
					if(re.getVSnap() < 4)
						re.setVSnap((short)0);
					else
						re.setVSnap((short)3);
				}
			}
			leftTopElts = null;
		}
		if(midlineElts!=null)
		{
			for(int i=0;i<midlineElts.size();i++)
			{
				re = (ReportElement)midlineElts.elementAt(i);
				if(!isVertical())
					re.setSnap((short)0);
				else
					re.setVSnap((short)0);
			}
			midlineElts = null;
		}
		if(rightBottomElts!=null)
		{
			for(int i=0;i<rightBottomElts.size();i++)
			{
				re = (ReportElement)rightBottomElts.elementAt(i);
				if(!isVertical())
				{
					if(re.getSnap() < 4)
						re.setSnap((short)0);
					else
						re.setSnap((short)1);
				}
				else
				{
					if(re.getVSnap() < 4)
						re.setVSnap((short)0);
					else
						re.setVSnap((short)1);
				}
			}
			rightBottomElts = null;
		}
	}

	/**
	 * Builds a new vector with reOld swapped for reNew by identity, keeping order, and assigns it.
	 * A guide line that shared the old vector through deepCopy or copyElts therefore does not see
	 * the swap.
	 */
	public void replace(ReportElement reNew,ReportElement reOld)
	{
		Vector v;
		if(leftTopElts!=null)
		{
			if(leftTopElts.contains(reOld))
			{
				v = new Vector();
				for(int i=0;i<leftTopElts.size();i++)
					if(leftTopElts.elementAt(i)==reOld)
						v.addElement(reNew);
					else
						v.addElement(leftTopElts.elementAt(i));
				leftTopElts = v;
			}
		}
		if(midlineElts!=null)
		{
			if(midlineElts.contains(reOld))
			{
				v = new Vector();
				for(int i=0;i<midlineElts.size();i++)
					if(midlineElts.elementAt(i)==reOld)
						v.addElement(reNew);
					else
						v.addElement(midlineElts.elementAt(i));
				midlineElts = v;
			}
		}
		if(rightBottomElts!=null)
		{
			if(rightBottomElts.contains(reOld))
			{
				v = new Vector();
				for(int i=0;i<rightBottomElts.size();i++)
					if(rightBottomElts.elementAt(i)==reOld)
						v.addElement(reNew);
					else
						v.addElement(rightBottomElts.elementAt(i));
				rightBottomElts = v;
			}
		}
	}

	/**
	 * After the parent's data, writes a flag. It is false when getHeadNode() is not this object,
	 * and then no lists follow. When it is true, each list follows as a count and then that many
	 * IDs.
	 */
	public void write(DataOutput out) throws IOException 
	{

		super.write(out);
		if(this.getHeadNode()!=this)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			int leftTopEltsSize=0, midlineEltsSize=0, rightBottomEltsSize=0;

// Remove holes in the snapped elements vector
			if(leftTopElts!=null)
			{
				// Null entries are removed in place, walking backwards so that a removal does not
				// shift indices still to be visited. This changes the live vectors, and it keeps
				// each written count equal to the number of IDs written after it.
				for(int i=leftTopElts.size()-1;i>=0;i--)
					if(leftTopElts.elementAt(i) == null)
						leftTopElts.remove(i);
			}
			if(midlineElts!=null)
			{
				for(int i=midlineElts.size()-1;i>=0;i--)
					if(midlineElts.elementAt(i) == null)
						midlineElts.remove(i);
			}
			if(rightBottomElts!=null)
			{
				for(int i=rightBottomElts.size()-1;i>=0;i--)
					if(rightBottomElts.elementAt(i) == null)
						rightBottomElts.remove(i);
			}

			// leftTopElts
			if(leftTopElts!=null)
			{
				leftTopEltsSize = leftTopElts.size();
				out.writeInt(leftTopEltsSize);
				

				for(int i=0;i<leftTopElts.size();i++)
				{
					IOUtil.writeStr(out, ((ReportElement)leftTopElts.elementAt(i)).getID());
				}
			}
			else
			{
				// An absent list is written as count 0, which read turns into an empty ID vector
				// rather than null.
				out.writeInt(0);
			}

			// midlineElts
			if(midlineElts!=null)
			{
				midlineEltsSize = midlineElts.size();
				out.writeInt(midlineEltsSize);
			
				for(int i=0;i<midlineElts.size();i++)
				{
					IOUtil.writeStr(out, ((ReportElement)midlineElts.elementAt(i)).getID());
				}
			}
			else
			{
				out.writeInt(0);
			}

			// rightBottomElts
			if(rightBottomElts!=null)
			{
				rightBottomEltsSize = rightBottomElts.size();
				out.writeInt(rightBottomEltsSize);
				

				for(int i=0;i<rightBottomElts.size();i++)
				{
					IOUtil.writeStr(out, ((ReportElement)rightBottomElts.elementAt(i)).getID());
				}
			}
			else
			{
				out.writeInt(0);
			}



		}
	}


	/**
	 * After the parent's fields, writes one tag per non-null element ID in each list. Null entries
	 * are skipped, not removed, and no head-node check is made here. With writeTag false the
	 * caller supplies the enclosing tag.
	 */
	public void writeXML(DataOutput out, boolean writeTag) throws IOException
	{
		if(writeTag)
			out.writeBytes("<"+XMLTAG+">\n");
		super.writeXML(out, false);

		if(leftTopElts!=null)
		{
			for(int i=0;i<leftTopElts.size();i++)
			{
				if(leftTopElts.elementAt(i)!=null)
					out.writeBytes("<GUIDELINE_LEFTTOPELT>"+((ReportElement)leftTopElts.elementAt(i)).getID()+"</GUIDELINE_LEFTTOPELT>\n");
			}
		}
		if(midlineElts!=null)
		{
			for(int i=0;i<midlineElts.size();i++)
			{
				if(midlineElts.elementAt(i)!=null)
					out.writeBytes("<GUIDELINE_MIDLINEELT>"+((ReportElement)midlineElts.elementAt(i)).getID()+"</GUIDELINE_MIDLINEELT>\n");
			}
		}
		if(rightBottomElts!=null)
		{
			for(int i=0;i<rightBottomElts.size();i++)
			{
				if(rightBottomElts.elementAt(i)!=null)
					out.writeBytes("<GUIDELINE_RIGHTBOTTOMELT>"+((ReportElement)rightBottomElts.elementAt(i)).getID()+"</GUIDELINE_RIGHTBOTTOMELT>\n");
			}
		}
			
		if(writeTag)
			out.writeBytes("</"+XMLTAG+">\n");
	}


	public static GuideLine createGuideLine(DataInput in, int version) throws Exception 
	{
		GuideLine newGuideLine = new GuideLine();
		newGuideLine.read(in, version);
		return newGuideLine;
	}

	/**
	 * Reads what write produced: the flag, then three count-prefixed ID lists into the ID vectors.
	 * The live element vectors stay unchanged until linkSnappedElements runs. If the flag is
	 * false, the ID vectors keep their previous values, which are null on a new instance.
	 */
	public void read(DataInput in, int version) throws Exception 
	{
		super.read(in, version);

		if(in.readBoolean())
		{
			int leftTopEltsSize=0, midlineEltsSize=0, rightBottomEltsSize=0;
			// leftTopElts
			leftTopEltsSize = in.readInt();
			leftTopEltIDs = new Vector();
			for(int i=0;i<leftTopEltsSize;i++)
			{
				leftTopEltIDs.addElement(IOUtil.readStr(in));
			}
			// midlineElts
			midlineEltsSize = in.readInt();
			midlineEltIDs = new Vector();
			for(int i=0;i<midlineEltsSize;i++)
			{
				midlineEltIDs.addElement(IOUtil.readStr(in));
			}
			// rightBottomElts
			rightBottomEltsSize = in.readInt();
			rightBottomEltIDs = new Vector();
			for(int i=0;i<rightBottomEltsSize;i++)
			{
				rightBottomEltIDs.addElement(IOUtil.readStr(in));
			}


		}
	}


	public static GuideLine createGuideLine(Node xmlNode, int vers)throws Exception
	{
		// The tag name check ignores case, and the exception names the element that was found.
		if(xmlNode.getNodeName().equalsIgnoreCase(XMLTAG) == false)
			throw new Exception( "'" + XMLTAG + "' element expected, but found '" +
			                     xmlNode.getNodeName() + "' element.");

		GuideLine t = new GuideLine();
		t.readXML(xmlNode, vers);
		return t;
	}

	/**
	 * Collects IDs from direct child nodes only, in document order. A list with no matching child
	 * stays null, whereas read always creates all three.
	 */
	public void readXML(Node xmlNode, int vers)throws Exception
	{
		super.readXML(xmlNode, vers);

		Node cur;
		NodeList nodeList = xmlNode.getChildNodes();
		for(int i=0; i< nodeList.getLength(); i++)
		{
			cur = nodeList.item(i);
			if(cur.getNodeName().equalsIgnoreCase("GUIDELINE_LEFTTOPELT"))
			{	
				if(leftTopEltIDs==null)
					leftTopEltIDs = new Vector();
				leftTopEltIDs.addElement(LoadXMLReportHelper.readText(cur));
			}
			if(cur.getNodeName().equalsIgnoreCase("GUIDELINE_MIDLINEELT"))
			{
				if(midlineEltIDs==null)
					midlineEltIDs = new Vector();
				midlineEltIDs.addElement(LoadXMLReportHelper.readText(cur));
			}
			if(cur.getNodeName().equalsIgnoreCase("GUIDELINE_RIGHTBOTTOMELT"))
			{
				if(rightBottomEltIDs==null)
					rightBottomEltIDs = new Vector();
				rightBottomEltIDs.addElement(LoadXMLReportHelper.readText(cur));
			}
		}

		return;
	}

	/**
	 * Replaces each live vector with a new one holding report.getData for each stored ID, in
	 * stored order. A list whose ID vector is null is left unchanged. Results are added without a
	 * null check: write later drops null entries and writeXML skips them.
	 */
	public void linkSnappedElements(Report report)
	{
		int i;
		if(leftTopEltIDs!=null)
		{
			leftTopElts = new Vector();
			for(i=0;i<leftTopEltIDs.size();i++)
				leftTopElts.addElement(report.getData((String)leftTopEltIDs.elementAt(i)));
		}
		if(midlineEltIDs!=null)
		{
			midlineElts = new Vector();
			for(i=0;i<midlineEltIDs.size();i++)
				midlineElts.addElement(report.getData((String)midlineEltIDs.elementAt(i)));
		}
		if(rightBottomEltIDs!=null)
		{
			rightBottomElts = new Vector();
			for(i=0;i<rightBottomEltIDs.size();i++)
				rightBottomElts.addElement(report.getData((String)rightBottomEltIDs.elementAt(i)));
		}
	}

}
