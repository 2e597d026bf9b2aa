// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.shape;

import com.iv.flash.api.AlphaColor;

public class LineStyle
{
	int width;
	AlphaColor color;

	/** width in movie units */
	public LineStyle(int width, AlphaColor color)
	{
		this.width = width;
		this.color = color;
	}
}
