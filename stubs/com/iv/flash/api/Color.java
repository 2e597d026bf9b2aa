// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

import com.iv.flash.util.FlashOutput;

public class Color
{
	int r, g, b;

	public Color(int r, int g, int b)
	{
		this.r = r;
		this.g = g;
		this.b = b;
	}

	/** Writes an SWF RGB record. */
	public void write(FlashOutput out)
	{
		out.write(r);
		out.write(g);
		out.write(b);
	}
}
