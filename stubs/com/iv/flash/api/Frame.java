// Part of the stand-in for the outside Flash (SWF) writer, which no registry serves; see
// com.iv.flash.api.FlashFile.
package com.iv.flash.api;

import java.util.Vector;

/** The instances of one frame, in the order they were added. */
public class Frame
{
	Vector instances = new Vector();

	/** cxform (a colour transform) is not applied by the stand-in. */
	public void addInstance(FlashDef def, int depth, Matrix matrix, Object cxform)
	{
		addInstance(new Instance(def, matrix), depth);
	}

	public void addInstance(Instance inst, int depth)
	{
		inst.depth = depth;
		instances.addElement(inst);
	}
}
