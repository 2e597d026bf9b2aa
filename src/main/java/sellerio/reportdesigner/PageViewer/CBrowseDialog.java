package sellerio.reportdesigner.PageViewer;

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

/**
 * The client side dialog to choose a file name.
 * You have the option to specify the file extensions.
 * This client side dialog cooperates with ReadURL.
 * 
 */
public class CBrowseDialog extends CDialog implements ActionListener
{
    private               List    fileList; 
    private               String  currentDir;
    private               Button  goUp;
    private               Button  ok;
    private               Button  cancel;

    // the text field used to display the selected file name
    // you may edit this file to choose a new file name
    private               TextField dirField;
    private               String  selectedFile=null;
    private               String[] validExtension = null;
    /**
     * Both fields are static and setSeparator overwrites them, so all dialogs share the separator
     * found in the most recent listing.
     */
    private static        String  separator = System.getProperty("file.separator");
    public  static        String  GO_UP = ".." + System.getProperty("file.separator");

    /**
     * Build a browse dialog. There is no file
     * extension filtering.
     */
    public CBrowseDialog(Object f, String initialDir)
    {
        this(f, initialDir, null);
    }

    /**
     * Build a browse dialog. Only files with extension in the 
     * extension array will be displayed.
     *
     * @param f The parent <code>Frame</code>
     * @param initialDir The initial directory
     * @param extension The array of file extensions allowed to
     *                  be selected. <code>null</code> means that
     *                  all files will be displayed
     * 
     */
    public CBrowseDialog(Object f, String initialDir, String[] extension)
    {
        super(f, "Browse Dialog", true);

        if (extension == null)
        {
            // "*" stands for no filtering and is handed unchanged to ReadURL.getFilename.
            validExtension = new String[1];
            validExtension[0] = "*";
        }
        else
        {
            validExtension = extension;
        }

        if (initialDir == null)
        {
            // An empty path is treated as the top level by getParent and the path joins below.
            currentDir = "";
        }
        else
        {
            currentDir = initialDir;
        }

        fileList = new List();

        fileList.addMouseListener(new MouseAdapter()
                                  {
                                      public void mouseClicked(MouseEvent e)
                                      {
                                          // A double click first delivers a count-1 event, so
                                          // listClickedOnce fills dirField before listClickedTwice
                                          // runs.
                                          if (e.getClickCount() == 1)
                                          {
                                              listClickedOnce();
                                          }
                                          else
                                          {
                                              listClickedTwice();
                                          }
                                      }
                                  });

        // init must come first: setPosition packs and measures the components that init adds.
        init();
        setPosition();
    }

    void setPosition()
    {
        pack();

        Dimension screenSize = getToolkit().getScreenSize();

        Dimension d = getPreferredSize();
        // Enlarges the preferred size by half, e.g. 300x200 becomes 450x300, then centers that on
        // the screen.
        d.width = d.width * 3 / 2;
        d.height = d.height * 3 / 2;

        int h = d.height;
        int w = d.width;
        setBounds((screenSize.width - w) / 2, (screenSize.height - h) / 2, w, h);
        setSize(d);
    }

    void init()
    {
        setLayout(new BorderLayout());

        dirField = new TextField(currentDir);
        dirField.addActionListener(this);

        Panel p = new Panel();
        p.setBackground(Color.lightGray);
        
        p.setLayout(new BorderLayout());
        goUp = new Button("Go Up");
        p.add("Center", goUp);
        goUp.addActionListener(this);
        
        Panel q = new Panel();
        q.setLayout(new FlowLayout(FlowLayout.RIGHT));
        q.setBackground(Color.lightGray);

        ok = new Button("Ok");
        cancel = new Button("Cancel");

        q.add(ok);
        q.add(cancel);
        ok.addActionListener(this);
        cancel.addActionListener(this);

        p.add("South", q);

        // The list is filled before setSeparator, which learns the separator from its first entry.
        getFileList(currentDir, validExtension);

        setSeparator();

        add("North", dirField);
        add("Center", fileList);
        add("South", p);
    }

    /**
     * Directory entries end in "/" or "\"; the first entry's trailing character sets separator and
     * GO_UP. If the first entry is a file, nothing changes.
     */
    private void setSeparator()
    {
        if (fileList.getItemCount() > 0)
        {
            int first = fileList.getItem(0).length() - 1;

            // An empty first entry gives -1 here and carries no separator.
            if (first < 0)
            {
                return;
            }

            String s = fileList.getItem(0).substring(first);

            if (s.equals("/") || s.equals("\\"))
            {
                separator = s;
                GO_UP = ".." + separator;

                if (!fileList.getItem(0).equals(GO_UP))
                {
                    goUp.setEnabled(false);
                }
                else
                {
                    goUp.setEnabled(true);
                }
            }
        }
    }

    public void addNotify()
    {
        super.addNotify();
        fileList.validate();
    }

    /**
     * Directory paths are expected to end with the separator. An empty path or one ending in GO_UP
     * gets another GO_UP ("" -> "../", "../" -> "../../"). Otherwise the last segment is dropped
     * ("a/b/" -> "a/", "a/" -> "").
     */
    private String getParent(String s)
    {
        String dir = null;

        if (s.trim().equals("") || s.trim().endsWith(GO_UP))
        {
            dir = s + GO_UP;
        }
        else
        {
            int last = s.lastIndexOf(separator);
            int newLast = s.lastIndexOf(separator, last - 1);

            if (newLast == -1)
            {
                dir = "";
            }
            else
            {
                dir = s.substring(0, newLast + 1);
            }
        }

        return dir;
    }

    private void goUpOneLevel()
    {
        // If the parent cannot be listed, currentDir stays as it was.
        setNewList(getParent(currentDir), true);
    }

    /**
     * Returns the selected file name from this dialog
     * The method returns <code>null</code> if user click
     * <code>CANCEL</code> button.
     */

    public String getSelectedFile()
    {
        return selectedFile;
    }

    /**
     * Removes all files in the file name list. Called
     * before existing file names are replaced with
     * new file names, or when user selects a new directory.
     */
    public void removeAllFileList()
    {
        if (fileList == null)
        {
            return;
        }

        if (fileList.countItems() > 0)
        {
            fileList.select(0);
        }

        // Removes from the last index down, so each remaining index stays valid.
        for (int i = fileList.countItems() - 1; i >= 0; i--)
        {
            fileList.remove(i);
        }
    }

    /**
     * Called when user clicks once a file name.
     * The file name is displayed in the <code>dirField</code>.
     */

    public void listClickedOnce()
    {
        String item = fileList.getSelectedItem();

        if (item == null)
        {
            return;
        }

        String f = "";
        
        // The parent marker shows the parent path rather than currentDir plus "../".
        if (item.equals(GO_UP))
        {
            f = getParent(currentDir);
        }
        else if(currentDir.equals("") || currentDir.endsWith(separator))
        {
            // A separator is added only when the path is non-empty and lacks one: "a/" + "x" and
            // "a" + "x" both give "a/x".
            f = currentDir + item;
        }
        else
        {
            f = currentDir + separator + item;
        }
        dirField.setText(f);
    }

    /**
     * Called when use clicks twice a file name.
     * If it is directory, file names under that directory
     * will be displayed in the <code>fileList</code>.
     * Or the selected file name will be put into the
     * <code>dirField</code> box, and the dialog will be made
     * invisible and the file name can be retrieved using
     * <code>getSelectedFile</code> method.
     */
    public void listClickedTwice()
    {
        String item = fileList.getSelectedItem();
        String f = "";

        if (item == null)
        {
            return;
        }

        if (item.equals(GO_UP))
        {
            goUpOneLevel();
            return;
        }

        if (currentDir.equals("") || currentDir.endsWith(separator))
        {
            f = currentDir + item;
        }
        else 
        {
            f = currentDir + separator + item;
        }
        
        // Entries without a trailing separator are files and end the dialog. Entries with one are
        // opened as directories.
        if (!item.endsWith(separator))
        {
            dirField.setText(f);
            selectedFile = dirField.getText();
            setVisible(false);
            dispose();
        }
        else
        {
            setNewList(f, true);
        }
    }

    private void setNewList(String s, boolean isDir)
    {
        // A failed or empty listing leaves currentDir, the text field and the list unchanged.
        if (!getFileList(s, validExtension))
        {
            return;
        }

        currentDir = s;

        // A path typed in dirField arrives with isDir false, so the typed text is left as entered.
        if (isDir)
        {
            dirField.setText(s);
        }

        fileList.validate();
    }

    private boolean getFileList(String curDir, String[] validExt)
    {
        String s[] =null;
        try
        {
            s = ReadURL.getFilename(curDir, validExt);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        
        if ((s == null) || (s.length == 0))
        {
            return false;
        }

        removeAllFileList();

        for (int i = 0; i < s.length; i++)
        {
            fileList.add(s[i]);
        }

        // Go Up is enabled only when the listing begins with the parent marker.
        if ((fileList.getItemCount() > 0) && !fileList.getItem(0).equals(GO_UP))
        {
            goUp.setEnabled(false);
        }
        else
        {
            goUp.setEnabled(true);
        }

        return true;
    }

    public void actionPerformed(ActionEvent e)
    {
        Object obj = e.getSource();

        if (obj == cancel)
        {
            // A null selection marks cancel, as getSelectedFile documents.
            selectedFile = null;
            setVisible(false);
            dispose();
        }
        else if (obj == goUp)
        {
            goUpOneLevel();
        }
        else if (obj == ok)
        {
            // OK returns the field text as typed, even if it was never listed or names a
            // directory.
            selectedFile = dirField.getText();
            setVisible(false);
            dispose();
        }
        else if (obj == dirField)
        {
            setNewList(dirField.getText(), false);
        }
    }
}
