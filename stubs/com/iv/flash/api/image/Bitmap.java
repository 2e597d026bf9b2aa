// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api.image;

import com.iv.flash.api.FlashDef;
import com.iv.flash.api.Instance;
import com.iv.flash.api.Matrix;
import com.iv.flash.util.FlashBuffer;

/** An image; placed in a frame but not written by the stand-in. */
public class Bitmap extends FlashDef
{
	public static Bitmap newBitmap(FlashBuffer buffer)
	{
		return new Bitmap();
	}

	public Instance newInstance()
	{
		return new Instance(this, new Matrix());
	}
}
