package sellerio.reportdesigner.ReportViewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * On each mouse move, hides the data box at the pointer, then shows it again there after
 * delaytime.
 */
public class MouseThread extends Thread implements MouseMotionListener {

    long delaytime=300; // 300 milliseconds
    
    ReportCanvas reportCanvas=null;
    
    public MouseThread(ReportCanvas canvas){
        super(canvas);
        this.reportCanvas=canvas;
    }
    
    public void mouseMoved(MouseEvent e){
        int x=e.getX();
        int y=e.getY();
        try{
            reportCanvas.removeDataBox(x,y);
            sleep(delaytime);
            reportCanvas.showDataBox(x,y);
        }catch(Exception e1){
        }
    }	
	
    public void mouseDragged(MouseEvent e){
    }
    	
}
