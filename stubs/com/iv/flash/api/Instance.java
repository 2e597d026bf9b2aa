// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

/** A definition placed at a depth with a matrix. */
public class Instance
{
	public Matrix matrix;
	FlashDef def;
	int depth;

	public Instance(FlashDef def, Matrix matrix)
	{
		this.def = def;
		this.matrix = matrix;
	}
}
