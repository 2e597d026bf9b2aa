// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.text;

import com.iv.flash.api.FlashDef;

/** A text block; placed in a frame but not written by the stand-in. */
public class Text extends FlashDef
{
	public static Text newText()
	{
		return new Text();
	}

	public void addTextItem(TextItem item)
	{
	}
}
