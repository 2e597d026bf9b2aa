/*
 * Modal dialog that asks for a file name, either typed or picked with a browser, and holds the
 * result for the caller to read after it closes. init lays out the text field and buttons, and
 * actionPerformed handles every button as well as Enter in the text field. loadFile picks either a
 * local file chooser or a server browse dialog, depending on ServerMessage.useServer. After the
 * dialog closes, getSelectedFile gives the accepted name, or null when Cancel was pressed.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import sellerio.common.client.ServerMessage;

public class OpenSaveDialog  extends CDialog implements ActionListener {
    CTextField tf;
 
    CButton browseButton;
    CButton okButton;    
    CButton cancelButton;    
 
    CFileChooser fileChooser;
    CBrowseDialog browseDialog;
    /**
     * Taken from getFrame() rather than from the constructor argument; it is the parent of the
     * chooser and browse dialogs.
     */
    Object frame;
    
    /**
     * Starts as the constructor's suggestion; OK replaces it with the typed name and Cancel sets
     * it to null.
     */
    String               selectedFile="";
    
    public OpenSaveDialog(Object frame,String title,String selectedFile){
        super(frame,title,true);
        this.selectedFile=selectedFile;
        this.frame=getFrame();
        init();
        setPosition();	
    }
    
    void setPosition(){
        pack();
        Dimension screen = this.getToolkit().getScreenSize();
        Dimension size = this.getPreferredSize();
        this.setBounds((screen.width - size.width) / 2, (screen.height - size.height) / 2,
                       size.width,size.height);
        this.setSize(size);
    }

    void init(){
        setBackground(Color.lightGray);

        // A null suggestion leaves the field empty instead of showing text.
        if(selectedFile!=null)
            tf=new CTextField(selectedFile,25);
        else tf=new CTextField(25);
        // Registering the field here means that pressing Enter in it acts like OK.
        tf.addActionListener(this);
            
        CPanel upperpanel=new CPanel();
        upperpanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        upperpanel.add(new CLabel("Name "));
        upperpanel.add(tf);
        
        browseButton=new CButton("Browse...");        
        browseButton.addActionListener(this);
             
        okButton=new CButton("OK");
        okButton.addActionListener(this);
        cancelButton=new CButton("Cancel");
        cancelButton.addActionListener(this);

        CPanel bottompanel=new CPanel();
        bottompanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        bottompanel.add(browseButton);
        bottompanel.add(okButton);
        bottompanel.add(cancelButton);
        
        add("Center",upperpanel);
        add("South",bottompanel);
        
        pack();
        tf.requestFocus();
    }
        
    private String loadFile(){
        if(!ServerMessage.useServer) {
            // The chooser is built once and reused, so its starting directory is set to the
            // working directory only on first use.
            if(fileChooser==null){
                fileChooser=new CFileChooser(frame,"Select file");
                fileChooser.setDirectory(System.getProperty("user.dir"));
            }
            fileChooser.show();
            // Choosing no file counts as cancelling: null is returned and the text field is left
            // unchanged.
            if(fileChooser.getFile()==null) return null;
            // Directory and file name are joined by plain concatenation, with no separator added
            // here.
            return fileChooser.getDirectory()+fileChooser.getFile();
        }
        if(browseDialog==null)
            browseDialog=new CBrowseDialog(frame,null,null);
        browseDialog.show();
        return browseDialog.getSelectedFile();
    }

    public String getSelectedFile(){
        return selectedFile;
    }
    
    public void actionPerformed(ActionEvent e){
        String filename=tf.getText();
        
        if(e.getSource()==browseButton){    
            String file = loadFile(); 
            if (file != null) tf.setText(file);
            // Browsing only fills in the field; the dialog stays open until OK or Cancel.
            return;
        } else if(e.getSource()==okButton||e.getSource()==tf){
            // An empty name neither closes the dialog nor changes selectedFile.
            if(filename==null||filename.equals("")) return;
            selectedFile=filename;
        }
        else if(e.getSource()==cancelButton) {
            selectedFile=null;
        }
        
        this.setVisible(false);
        this.dispose();
    }
   
}
