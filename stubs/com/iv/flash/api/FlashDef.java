// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

import com.iv.flash.util.FlashOutput;

/** Something that can be placed in a frame. */
public class FlashDef
{
	protected Rect bounds;

	public void setBounds(Rect bounds)
	{
		this.bounds = bounds;
	}

	/** Writes the definition tag with character id id; false when the stand-in writes none. */
	public boolean write(FlashOutput out, int id)
	{
		return false;
	}
}
