// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.util;

public class Util
{
	/** The stand-in needs no set-up. */
	public static void init()
	{
	}
}
