// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

/** An opaque colour; the callers give no alpha. */
public class AlphaColor extends Color
{
	public AlphaColor(int r, int g, int b)
	{
		super(r, g, b);
	}
}
