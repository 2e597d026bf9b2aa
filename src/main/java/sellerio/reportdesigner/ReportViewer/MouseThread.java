package sellerio.reportdesigner.ReportViewer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import javax.swing.Timer;

/**
 * On each mouse move, hides the data box at the pointer; delaytime after the last move, shows it
 * at that position.
 */
public class MouseThread extends Thread implements MouseMotionListener {

    long delaytime=300; // 300 milliseconds
    
    ReportCanvas reportCanvas=null;
    Timer timer=null;
    int lastX, lastY;
    
    public MouseThread(ReportCanvas canvas){
        super(canvas);
        this.reportCanvas=canvas;
    }
    
    public void mouseMoved(MouseEvent e){
        lastX=e.getX();
        lastY=e.getY();
        try{
            reportCanvas.removeDataBox(lastX,lastY);
            // One timer, restarted on each move, shows the box only at the latest position.
            if(timer==null){
                timer=new Timer((int)delaytime, new ActionListener(){
                    public void actionPerformed(ActionEvent ev){
                        try{
                            reportCanvas.showDataBox(lastX,lastY);
                        }catch(Exception e2){
                        }
                    }
                });
                timer.setRepeats(false);
            }
            timer.restart();
        }catch(Exception e1){
        }
    }	
	
    public void mouseDragged(MouseEvent e){
    }
    	
}
