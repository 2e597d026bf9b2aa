// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

import java.util.Vector;

/** A timeline of frames. */
public class Script
{
	Vector frames = new Vector();

	public Script(int frameCount)
	{
	}

	/** Marks the main timeline; the stand-in writes only that one, set by FlashFile.setMainScript. */
	public void setMain()
	{
	}

	public Frame newFrame()
	{
		Frame f = new Frame();
		frames.addElement(f);
		return f;
	}
}
