// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.shape;

import java.util.Vector;

import com.iv.flash.api.FlashDef;
import com.iv.flash.api.Rect;
import com.iv.flash.util.FlashOutput;

/**
 * A path in movie units with at most one line style and one fill style.
 */
public class Shape extends FlashDef
{
	LineStyle line;
	FillStyle fill;
	/** Steps of the path: {0, x, y} move, {1, x, y} line, {2, cx, cy, ax, ay} curve. */
	Vector path = new Vector();

	public void setLineStyle(LineStyle line)
	{
		this.line = line;
	}

	public void setFillStyle0(FillStyle fill)
	{
		this.fill = fill;
	}

	public void moveTo(int x, int y)
	{
		path.addElement(new int[] {0, x, y});
	}

	public void lineTo(int x, int y)
	{
		path.addElement(new int[] {1, x, y});
	}

	public void curveTo(int cx, int cy, int ax, int ay)
	{
		path.addElement(new int[] {2, cx, cy, ax, ay});
	}

	public void line(int x1, int y1, int x2, int y2)
	{
		moveTo(x1, y1);
		lineTo(x2, y2);
	}

	public void rectangle(Rect r)
	{
		moveTo(r.xmin, r.ymin);
		lineTo(r.xmax, r.ymin);
		lineTo(r.xmax, r.ymax);
		lineTo(r.xmin, r.ymax);
		lineTo(r.xmin, r.ymin);
	}

	/** Writes a DefineShape tag. */
	public boolean write(FlashOutput out, int id)
	{
		FlashOutput t = new FlashOutput();
		t.writeWord(id);
		(bounds != null ? bounds : new Rect(0, 0, 0, 0)).write(t);
		int nf = fill == null ? 0 : 1, nl = line == null ? 0 : 1;
		t.write(nf);
		if (fill != null)
		{
			t.write(0);
			fill.color.write(t);
		}
		t.write(nl);
		if (line != null)
		{
			t.writeWord(line.width);
			line.color.write(t);
		}
		t.writeBits(nf, 4);
		t.writeBits(nl, 4);
		// styles and a move to the origin
		t.writeBits(0, 2);
		t.writeBits(nl, 1);
		t.writeBits(0, 1);
		t.writeBits(nf, 1);
		t.writeBits(1, 1);
		t.writeBits(1, 5);
		t.writeBits(0, 2);
		t.writeBits(1, nf);
		t.writeBits(1, nl);
		int px = 0, py = 0;
		for (int i = 0; i < path.size(); i++)
		{
			int[] s = (int[]) path.elementAt(i);
			if (s[0] == 0)
			{
				int n = Math.max(FlashOutput.signedBits(s[1]), FlashOutput.signedBits(s[2]));
				t.writeBits(1, 6);
				t.writeBits(n, 5);
				t.writeBits(s[1], n);
				t.writeBits(s[2], n);
			}
			else
			{
				// edge deltas: the line end, or the control point and then the anchor
				int[] d = s[0] == 1 ? new int[] {s[1] - px, s[2] - py}
					: new int[] {s[1] - px, s[2] - py, s[3] - s[1], s[4] - s[2]};
				int n = 2;
				for (int k = 0; k < d.length; k++)
					n = Math.max(n, FlashOutput.signedBits(d[k]));
				t.writeBits(1, 1);
				t.writeBits(s[0] == 1 ? 1 : 0, 1);
				t.writeBits(n - 2, 4);
				if (s[0] == 1)
					t.writeBits(1, 1);
				for (int k = 0; k < d.length; k++)
					t.writeBits(d[k], n);
			}
			px = s[s.length - 2];
			py = s[s.length - 1];
		}
		t.writeBits(0, 6);
		out.writeTag(2, t);
		return true;
	}
}
