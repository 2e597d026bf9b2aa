package sellerio.reportdesigner.PageViewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * Each move removes the data box, waits delaytime milliseconds (300), then shows the box at the
 * new position.
 */
public class MouseThread extends Thread  implements MouseMotionListener
{
	long delaytime = 300;
	ReportCanvas reportCanvas = null;

	public MouseThread(ReportCanvas reportCanvas)
	{
		super(reportCanvas);
		this.reportCanvas = reportCanvas;
	}
	public void mouseDragged(MouseEvent e){}

	public void mouseMoved(MouseEvent e)
	{
		int x = e.getX();
		int y = e.getY();
		try
		{
			reportCanvas.removeDataBox(x,y);
			sleep(delaytime);
			reportCanvas.showDataBox(x,y);
		}
		catch(Exception exe)
		{}
	}
}
