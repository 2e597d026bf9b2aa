// Stands in for the outside Flash (SWF) writer, which no registry serves: the com.iv.flash
// classes hold only what FlashGraphics calls. generate() writes an uncompressed SWF: a header
// sized to the union of the bounds given, then per frame each shape as a DefineShape placed by
// PlaceObject2 at its depth and translation, a ShowFrame, and the End tag. Texts and bitmaps
// take their depths but are not written.
package com.iv.flash.api;

import java.util.Vector;

import com.iv.flash.util.FlashOutput;
import com.iv.flash.util.IVException;

/** A movie with one main timeline. */
public class FlashFile
{
	Script main;

	public static FlashFile newFlashFile()
	{
		return new FlashFile();
	}

	public void setMainScript(Script main)
	{
		this.main = main;
	}

	/** The bytes of the movie. */
	public FlashOutput generate() throws IVException
	{
		FlashOutput tags = new FlashOutput();
		Rect size = new Rect(0, 0, 0, 0);
		int id = 0;
		for (int f = 0; f < main.frames.size(); f++)
		{
			Vector v = ((Frame) main.frames.elementAt(f)).instances;
			for (int i = 0; i < v.size(); i++)
			{
				Instance inst = (Instance) v.elementAt(i);
				Rect r = inst.def.bounds;
				if (r != null)
					size = new Rect(Math.min(size.xmin, r.xmin), Math.min(size.ymin, r.ymin), Math.max(size.xmax, r.xmax), Math.max(size.ymax, r.ymax));
				if (!inst.def.write(tags, id + 1))
					continue;
				FlashOutput p = new FlashOutput();
				// PlaceObject2 with a character and a matrix
				p.write(6);
				p.writeWord(inst.depth);
				p.writeWord(++id);
				inst.matrix.write(p);
				tags.writeTag(26, p);
			}
			tags.writeTag(1, new FlashOutput());
		}
		tags.writeTag(0, new FlashOutput());
		FlashOutput head = new FlashOutput();
		size.write(head);
		// 12 frames a second (8.8 fixed point) and the frame count
		head.writeWord(12 << 8);
		head.writeWord(main.frames.size());
		FlashOutput out = new FlashOutput();
		out.write('F');
		out.write('W');
		out.write('S');
		out.write(6);
		int length = 8 + head.getSize() + tags.getSize();
		out.writeWord(length);
		out.writeWord(length >> 16);
		out.write(head.getBuf(), 0, head.getSize());
		out.write(tags.getBuf(), 0, tags.getSize());
		return out;
	}
}
