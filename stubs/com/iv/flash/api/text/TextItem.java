// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.text;

import com.iv.flash.api.AlphaColor;

/** A run of text; the stand-in writes no texts, so it keeps nothing. */
public class TextItem
{
	public TextItem(String text, Font font, int height, AlphaColor color)
	{
	}
}
