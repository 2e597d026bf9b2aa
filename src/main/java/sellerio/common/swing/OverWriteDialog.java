package sellerio.common.swing;

import sellerio.common.client.FileInfo;

/**
 * Finds a file name that is not taken yet.
 */
public class OverWriteDialog
{
	/**
	 * Returns the name itself when no such file exists, else the first free name of the form
	 * base_0.ext, base_1.ext, ...
	 */
	public static String getNextAvailableFileName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')))
			dot = -1;
		String base = dot < 0 ? fileName : fileName.substring(0, dot);
		String ext = dot < 0 ? "" : fileName.substring(dot);
		String name = fileName;
		for (int i = 0; new FileInfo(name).exists(); i++)
			name = base + "_" + i + ext;
		return name;
	}
}
