// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

import com.iv.flash.util.FlashOutput;

/** A translation in movie units. */
public class Matrix
{
	int x, y;

	public void translateX(int x)
	{
		this.x += x;
	}

	public void translateY(int y)
	{
		this.y += y;
	}

	public void translate(int x, int y)
	{
		translateX(x);
		translateY(y);
	}

	/** Writes an SWF MATRIX record. */
	public void write(FlashOutput out)
	{
		int n = Math.max(FlashOutput.signedBits(x), FlashOutput.signedBits(y));
		out.writeBits(0, 2);
		out.writeBits(n, 5);
		out.writeBits(x, n);
		out.writeBits(y, n);
		out.flushBits();
	}
}
