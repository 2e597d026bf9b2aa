/*
 * Modal dialog that lets the user move the report canvas to a typed page and section. The
 * constructor stores the canvas before init builds the fields from its current page and section,
 * and then it centres the dialog. When OK is pressed, actionPerformed parses the values, clamps
 * them to range and applies them. Both buttons close and dispose the dialog.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class GoToDialog extends CDialog implements ActionListener { 
    CTextField              pageField;
    CTextField              sectionField;
 
    CButton                  okButton;
    CButton                  cancelButton;
    
    /**
     * Read while the fields are built and written on OK, so it must be set before init runs, which
     * is why the constructor assigns it first.
     */
    ReportCanvas             canvas;
    
    public GoToDialog(Object frame,ReportCanvas canvas) {
        super(frame,"Go To ...",true);
        this.canvas=canvas;
        init(); 
        setPosition();
    }
    
    void setPosition(){
        pack();
        Dimension screen = this.getToolkit().getScreenSize();
        Dimension size = this.getPreferredSize();
        // Centres the dialog from its packed preferred size: a 1024-pixel-wide screen and a
        // 200-pixel-wide dialog give x = (1024-200)/2 = 412.
        this.setBounds((screen.width - size.width) / 2, (screen.height - size.height) / 2, 
                       size.width,size.height);
        this.setSize(size);
    }

    void init(){
        setBackground(Color.lightGray);
        
        //parameters panel
        CPanel paramPanel=new CPanel();
        paramPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        paramPanel.add(new CLabel(" Page "));
        paramPanel.add(pageField=new CTextField(canvas.getPage()+"",3));
        // Created even when there is only one section so that actionPerformed can always parse it;
        // when hidden, it keeps the current section number, which parses and is applied again
        // unchanged.
        sectionField=new CTextField(canvas.getSection()+"",3);
        if(canvas.getTotalSections()>1){
            paramPanel.add(new CLabel(" Section "));
            paramPanel.add(sectionField);
        }
        //ok&cancel button
        okButton=new CButton("OK");
        okButton.addActionListener(this);
        cancelButton=new CButton("Cancel");
        cancelButton.addActionListener(this);
        CPanel buttons=new CPanel();
        buttons.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        
        //put them together
        add("Center",paramPanel);
        add("South",buttons);
        
        pack();
    }


    public void actionPerformed(ActionEvent e){
        if(e.getSource()==okButton) {
            int pageno=canvas.getPage();
            int sectionno=canvas.getSection();
            String err=null;
            try{
                pageno=Integer.parseInt(pageField.getText());
                // Out-of-range pages are clamped instead of rejected: with 5 pages, 0 becomes 1
                // and 9 becomes 5.
                if(pageno<1) pageno=1;
                if(pageno>canvas.getTotalPages())
                    pageno=canvas.getTotalPages();
            }catch(Exception e1){
                err="Page Field : Invalid Input!";
            }
            try{
                sectionno=Integer.parseInt(sectionField.getText());
                if(sectionno<1) sectionno=1;
                if(sectionno>canvas.getTotalSections())
                    sectionno=canvas.getTotalSections();
            }catch(Exception e1){
                // If both fields fail to parse, this later message overwrites the page message, so
                // only the section error is shown.
                err="Section Field : Invalid Input!";
            }
            if(err!=null){
                CMessageDialog.showWarning(this,true,err);
                // Returning here keeps the dialog open so the user can correct the input, and the
                // canvas is left untouched.
                return;
            }
            canvas.setPage(pageno);
            canvas.setSection(sectionno);
            canvas.repaint();
        } else if(e.getSource()==cancelButton) {
        }
        // Reached both by OK after a successful update and by Cancel, which has no action of its
        // own.
        this.setVisible(false);
        this.dispose();
    }

}
