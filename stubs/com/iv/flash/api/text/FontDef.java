// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.text;

import com.iv.flash.api.FlashFile;

public class FontDef
{
	/** The font of the font file path; the stand-in writes no texts, so the file is not read. */
	public static Font load(String path, FlashFile file)
	{
		return new Font();
	}
}
