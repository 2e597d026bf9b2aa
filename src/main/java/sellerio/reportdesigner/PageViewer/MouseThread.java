package sellerio.reportdesigner.PageViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import javax.swing.Timer;

/**
 * Each move removes the data box; delaytime milliseconds (300) after the last move, the box is
 * shown at that position.
 */
public class MouseThread extends Thread  implements MouseMotionListener
{
	long delaytime = 300;
	ReportCanvas reportCanvas = null;
	Timer timer = null;
	int lastX, lastY;

	public MouseThread(ReportCanvas reportCanvas)
	{
		super(reportCanvas);
		this.reportCanvas = reportCanvas;
	}
	public void mouseDragged(MouseEvent e){}

	public void mouseMoved(MouseEvent e)
	{
		lastX = e.getX();
		lastY = e.getY();
		try
		{
			reportCanvas.removeDataBox(lastX,lastY);
			// One timer, restarted on each move, shows the box only at the latest position.
			if(timer == null)
			{
				timer = new Timer((int)delaytime, new ActionListener()
				{
					public void actionPerformed(ActionEvent ev)
					{
						try
						{
							reportCanvas.showDataBox(lastX,lastY);
						}
						catch(Exception exe)
						{}
					}
				});
				timer.setRepeats(false);
			}
			timer.restart();
		}
		catch(Exception exe)
		{}
	}
}
