// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.shape;

import com.iv.flash.api.AlphaColor;

/** A solid fill. */
public class FillStyle
{
	AlphaColor color;

	public static FillStyle newSolid(AlphaColor color)
	{
		FillStyle f = new FillStyle();
		f.color = color;
		return f;
	}
}
