/*
 * AWT label with its own LEFT, CENTER and RIGHT constants, whose values 0, 1 and 2 match Label's
 * and go straight to Label's alignment constructor.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Label;

public class CLabel extends Label {
	
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;

    public CLabel() {
        super();
    }
    
    public CLabel(String s) {
        super(s);
    }

    public CLabel(String s, int i) {
        super(s, i);
    }
}
