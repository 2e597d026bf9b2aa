// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.util;

/** Encoded image bytes; the stand-in writes no bitmaps, so they are not kept. */
public class FlashBuffer
{
	public FlashBuffer(byte[] b)
	{
	}
}
