/*
 * Repeatedly sleeps delaytime milliseconds, then calls do_Reload on the viewer's canvas unless it
 * is still loading. pleaseStop ends the loop after the current sleep, and finish is then set to
 * true.
 */
package sellerio.reportdesigner.ReportViewer;

public class ReloadThread extends Thread
{
	Viewer viewer;
	long delaytime = 0;
	public volatile boolean please_stop = false;
	boolean finish = false; 

	public ReloadThread( Viewer viewer )
	{

		this.viewer = viewer;

	}

	public void setTime( long time )
	{

		this.delaytime = time;

	}

	public void pleaseStop()
	{

		please_stop = true;

	}
  
	public void run()
	{
		while ( please_stop == false )
		{
			try
			{
			Thread.sleep( this.delaytime );
			}
			catch ( Exception ex )
			{
			continue;
			}

			if( please_stop )
			break;

			if( viewer.reportCanvas.loading == false )
				viewer.reportCanvas.do_Reload();

		}

		finish = true;

	}

}
