/*
 * Deletes the files behind database images on a separate thread, then asks the JVM to run
 * finalization and garbage collection. Entries may be ReportImage objects or Vectors of them, one
 * level deep; other entries are skipped. With no data, the thread only runs finalization and
 * collection.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

import sellerio.common.util.internal.DeleteFile;
import sellerio.reportdesigner.ReportElements.ReportImage;

public class CleanUpThread extends Thread
{
	Vector data = null;
	public CleanUpThread()
	{}
	
	public CleanUpThread(Vector data)
	{
		this.data = data;
	}
	
	public void run()
	{
		if (data == null)
		{
			System.runFinalization();
			System.gc();
			System.runFinalization();
			return;
		}
		//loop through data to get the database images and delete their files
		for (int i = 0; i < data.size();i++)
		{
			if (data.elementAt(i) instanceof Vector) 
			{
				Vector es = (Vector)data.elementAt(i);
				for (int k = 0; k < es.size(); k++){
					if(es.elementAt(k) instanceof ReportImage) {
						ReportImage img = (ReportImage)es.elementAt(k);
						if (img.isDBImage())
							new DeleteFile(img.getRelativePath()).delete();	
					}
				}
			}else if (data.elementAt(i) instanceof ReportImage)
			{
				ReportImage img = (ReportImage)data.elementAt(i);
				if (img.isDBImage())
					new DeleteFile(img.getRelativePath()).delete();	
			}
		}
		System.runFinalization();
		System.gc();
	}
}
