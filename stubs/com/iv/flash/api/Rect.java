// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

import com.iv.flash.util.FlashOutput;

/** A rectangle in movie units (twips). */
public class Rect
{
	public int xmin, ymin, xmax, ymax;

	public Rect(int xmin, int ymin, int xmax, int ymax)
	{
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}

	/** Writes an SWF RECT record. */
	public void write(FlashOutput out)
	{
		int n = Math.max(Math.max(FlashOutput.signedBits(xmin), FlashOutput.signedBits(xmax)),
			Math.max(FlashOutput.signedBits(ymin), FlashOutput.signedBits(ymax)));
		out.writeBits(n, 5);
		out.writeBits(xmin, n);
		out.writeBits(xmax, n);
		out.writeBits(ymin, n);
		out.writeBits(ymax, n);
		out.flushBits();
	}
}
