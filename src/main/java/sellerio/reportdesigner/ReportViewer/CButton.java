/*
 * Plain AWT button showing the given label, adding nothing to Button.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Button;

public class CButton extends Button {

    public CButton(String s) {
        super(s);
    }
}
