/*
 * Modal dialog that lets the user walk a directory listing returned by ReadURL.getFilename and
 * pick a path. The constructor sets up the list, then init builds the layout and loads the
 * starting directory, and setSeparator adopts whichever of / or \ ends the first entry. A single
 * click copies an entry's full path into the text field. A double click either opens an entry
 * ending in the separator or accepts a file and closes the dialog. Go Up, Enter in the field, Ok
 * and Cancel all arrive through actionPerformed, and getSelectedFile returns the chosen path, or
 * null after Cancel.
 */
package sellerio.reportdesigner.ReportViewer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import sellerio.common.client.ReadURL;

public class CBrowseDialog extends CDialog implements ActionListener {
    private List fileList;
    private String currentDir;
    private Button goUp, ok, cancel;
    private TextField dirField;
    private String selectedFile = null;
    /**
     * Filter patterns passed to ReadURL.getFilename on every listing; a null constructor argument
     * becomes the single pattern "*".
     */
    private String[] validExtension;
    /**
     * Static, so shared by every dialog: setSeparator may replace it and GO_UP with the separator
     * seen in a listing, and later dialogs see that value.
     */
    private static String separator = System.getProperty("file.separator");
    public static String GO_UP="..";

    static{
    	// GO_UP starts as ".." plus the local separator, for example "../" where the separator is
    	// "/"; a list entry equal to it is treated as the parent-directory entry.
    	GO_UP += System.getProperty("file.separator");
    }

    public CBrowseDialog(Object parent, String dir) {
        this(parent, dir, null);
    }

    public CBrowseDialog(Object parent, String dir, String [] extension ) {
        super( parent, "Browse Dialog", true);
        if ( extension == null ) {
            this.validExtension = new String[1];
            this.validExtension[0] = "*";
        }
        else {
            this.validExtension = extension;
        }

        // A null directory becomes the empty path, from which getParent climbs by appending GO_UP.
        if(dir == null)
            this.currentDir = "";
        else
            this.currentDir = dir;

        fileList = new List();
        // A click count of 1 only previews the path; any higher count opens a directory or accepts
        // a file.
        fileList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if ( e.getClickCount() == 1 )
                    listClickedOnce();
                else
                    listClickedTwice();
            }
        } );

        // init must run after fileList exists, because it loads the first listing into it.
        init();
        setPosition();
    }

    /**
     * Packs the dialog, enlarges the preferred size by half and centres it; for example, a 400x300
     * preference on a 1920x1080 screen becomes 600x450 at (660, 315).
     */
    void setPosition() {
        pack();
        Dimension dim  = getToolkit().getScreenSize();
        Dimension size = getPreferredSize();
        size.width = size.width * 3/2;
        size.height = size.height * 3/2;
        setBounds((dim.width - size.width)/2, (dim.height - size.height)/2,
                size.width, size.height);
        setSize(size);
    }

    void init() {
        setLayout(new BorderLayout());
        dirField = new TextField(currentDir);
        dirField.addActionListener(this);

        Panel buttons2 = new Panel();
        buttons2.setBackground(Color.lightGray);
        buttons2.setLayout(new BorderLayout());

        goUp = new Button("Go Up");
        buttons2.add("Center", goUp);
        goUp.addActionListener(this);

        Panel subBtn = new Panel();
        subBtn.setLayout(new FlowLayout(FlowLayout.RIGHT));
        subBtn.setBackground(Color.lightGray);

        ok = new Button("Ok");
        cancel = new Button("Cancel");
        subBtn.add(ok);
        subBtn.add(cancel);
        ok.addActionListener(this);
        cancel.addActionListener(this);

        buttons2.add("South", subBtn);

        // setSeparator reads item 0, so it must run after the listing; if the listing fails, the
        // list stays empty and setSeparator does nothing.
        getFileList(currentDir, validExtension);
        setSeparator();

        add("North", dirField);
        add("Center", fileList);
        add("South", buttons2);
    }

    /**
     * Takes the last character of the first entry; only when that character is / or \ does it
     * switch the separator and enable Go Up, and it enables Go Up only if that entry equals the
     * new GO_UP.
     */
    private void setSeparator() {
        if ( fileList.getItemCount() > 0 ) {
                int i;
                String s;

                String val = fileList.getItem(0);
                i = val.length() - 1;
                if ( i < 0 )
                    return;

                s = fileList.getItem(0).substring(i);

                if ( s.equals("/") || s.equals("\\") ) {
                    separator = s;
                    GO_UP = ".."+separator;
                    if ( fileList.getItem(0).equals(GO_UP) )
                        goUp.setEnabled( true);
                    else
                        goUp.setEnabled( false);
                }
        }
    }

    public void addNotify() {
        super.addNotify();
        fileList.validate();
    }

    /**
     * Paths that are empty or already end in "..sep" get another GO_UP appended; any other path is
     * cut back to just after its second-last separator. For example, "a/b/c/" gives "a/b/",
     * "a/b/file" gives "a/", and "c/" gives "".
     */
    private String getParent( String cd ) {

        String GO_UP = ".."+separator;
        String s = null;
        if (cd.trim().equals("") || cd.trim().endsWith(GO_UP) ) {
            s = cd + GO_UP;
        }
        else {
            int last = cd.lastIndexOf(separator);
            last = cd.lastIndexOf(separator, last-1 );

            if (last == -1)
                s = "";
            else
                s = cd.substring( 0, last+1 );
        }


        return s;
    }

    private void goUpOneLevel( ) {
        setNewList( getParent(currentDir), true );
    }

    public String getSelectedFile() {
        return selectedFile;
    }

    /**
     * Selects item 0 before removing entries from the end down to index 0; a null list makes this
     * a no-op.
     */
    public void removeAllFileList() {
        int i;
        if(fileList == null)
            return;
        if( fileList.countItems() > 0 )
            fileList.select(0);

        for(i = fileList.countItems() - 1; i >= 0 ; i--)
        {
            fileList.remove(i);
        }
    }

    /**
     * Previews the path without changing directory. The name is joined to currentDir with a
     * separator only when currentDir is non-empty and lacks a trailing one; for example, "reports"
     * and "a.rpt" give "reports/a.rpt".
     */
    public void listClickedOnce(){
        String sName = fileList.getSelectedItem();
        if ( sName == null )
            return;

        if ( sName.equals(GO_UP) ) {
            dirField.setText( getParent(currentDir) );
        }
        else {
            String s;
            if( (currentDir.equals("")) || (currentDir.endsWith(""+separator)) )
                s =  currentDir + sName;
            else
                s = currentDir+separator+sName;
            dirField.setText( s );
        }
    }

    public void listClickedTwice() {
        String sName = fileList.getSelectedItem();
        if ( sName == null )
            return;

        // go up
        if ( sName.equals(GO_UP) ) {
            goUpOneLevel();
        }
        else {
            String s;
            if( (currentDir.equals("")) || (currentDir.endsWith(""+separator)))
                    s =  currentDir + sName;
            else
                s = currentDir+separator+sName;

            // An entry without a trailing separator is taken as a file and closes the dialog; one
            // with a trailing separator is opened as a directory.
            if( !sName.endsWith(""+separator) ) {
                dirField.setText( s );
                selectedFile = dirField.getText();
                setVisible(false);
                dispose();
            }
            else {
                setNewList( s, true );
            }
        }
    }

    /**
     * currentDir changes only when the new listing succeeds, so on failure the old directory and
     * list stay. setField is false for typed input, so the typed text is left as it is.
     */
    private void setNewList( String newDir, boolean setField) {
        if ( !getFileList( newDir, validExtension ) )
            return;

        currentDir = newDir;
        if ( setField )
            dirField.setText( currentDir );

        fileList.validate();
    }

    /**
     * Returns false on an exception or on a null or empty result, leaving the shown list
     * untouched. Otherwise it replaces the list and enables Go Up only when the first entry is
     * GO_UP.
     */
    private boolean getFileList(String sDir, String[] files) {
        String val[] = null;
        try {
            val = ReadURL.getFilename(sDir,files);
        }
        catch ( Exception e) {
            e.printStackTrace();
            return false;
        }

        if ( val != null && val.length != 0 ) {
            removeAllFileList();
            for (int i=0; i < val.length  ; i ++) {
                fileList.add(val[i]);
            }
            if ( fileList.getItemCount() > 0 && !fileList.getItem(0).equals(GO_UP))
                goUp.setEnabled(false);
            else
                goUp.setEnabled(true);
        }
        else {
            return false;
        }

        return true;
    }

    /**
     * Ok takes the field text as typed, whether or not it matches a listed entry. Cancel clears
     * the selection first, so getSelectedFile then returns null.
     */
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        if (source == cancel) {
            selectedFile = null;
            setVisible(false);
            dispose();
        }
        else if ( source == goUp ) {
            goUpOneLevel();
        }
        else if ( source == ok ) {
            selectedFile = dirField.getText();
            setVisible(false);
            dispose();
        }
        else if ( source == dirField ) {
            setNewList( dirField.getText(), false);
        }
    }
}
