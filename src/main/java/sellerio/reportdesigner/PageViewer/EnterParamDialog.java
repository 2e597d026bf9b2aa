/*
 * Builds a modal dialog that asks for one value per report parameter and converts the entries into
 * typed objects. The constructor stores parallel arrays indexed by parameter, and init lays out
 * one labelled row per parameter holding a text field, a single-selection Choice or a multi-select
 * List. OK runs areAllValid, which fills ret and keeps the dialog open on any failure, while Reset
 * restores the defaults through resetPanel. Callers read the converted values with getValues after
 * the modal dialog closes.
 */
package sellerio.reportdesigner.PageViewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Vector;

import sellerio.common.util.internal.DataType;

public class EnterParamDialog extends CDialog implements ActionListener
{
    /**
     * The per-parameter arrays below are parallel and indexed like columnName, whose length sets
     * the number of rows; each must be at least that long.
     */
    String[] columnName;
    /**
     * Candidate values for combo-box parameters; null entries are left out of the widgets, and a
     * selection is mapped back to the original objects.
     */
    Object[][] choice;
    boolean[] bMultiValue;
    boolean[] bUsedComboBox;
    int[] iDataType;
    CButton ok, reset;
    /**
     * For each parameter only the slot matching its widget type is filled; the other two arrays
     * keep null there.
     */
    CChoice[] chooser;
    CTextField[] tf;
    List[] list;
    /**
     * Converted values, rebuilt by each areAllValid call; null until OK is first pressed.
     */
    Object[] ret;
    Object[] defaultValue;
    boolean[] bSecurityMapped;
    String[] cDateFormat;

    public EnterParamDialog(Frame parent, String[] name, 
        Object[][] object, boolean[] bUseList, 
        boolean[] bUseChoice,
        int[] iType, Object[] defaultValue,
        boolean[] bSecMapped, String[] cDateFormat)
    {
        super(parent, "Enter Dialog", true);
        this.columnName = name;
        this.choice = object;
        this.bMultiValue = bUseList;
        this.bUsedComboBox = bUseChoice;
        this.iDataType = iType;
        this.defaultValue = defaultValue;
        this.bSecurityMapped = bSecMapped;
        this.cDateFormat = cDateFormat;
        
        // init reads every field assigned above, so it must run after them.
        init();
    }

    private void init()
    {
        this.setBackground(Color.lightGray);

        if (columnName.length > 1)
        {
            setBorder("Please enter values");
        }
        else
        {
            setBorder("Please enter value");
        }

        // Because setBorder ran first, this add goes through CDialog.add into the BorderPanel
        // rather than into the dialog itself.
        add("Center", getPanel());

        Dimension screenSize = getToolkit().getScreenSize();

        // pack runs first so getSize gives the laid-out size used to centre the dialog on screen.
        pack();

        int w = getSize().width;
        int h = getSize().height;
        setBounds((screenSize.width - w) / 2, (screenSize.height - h) / 2, w, h);
    }

    CPanel getPanel()
    {
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        // GridBagLayout copies constraints in setConstraints, so one gbc object is reused and
        // changed between components.
        CPanel main = new CPanel(gb);

        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(5, 5, 5, 5);

        chooser = new CChoice[columnName.length];

        tf = new CTextField[columnName.length];
        list = new List[columnName.length];

        // Each parameter gets its label in column 0 and its input in column 1; security-mapped
        // parameters still have both built but neither is added, so they stay hidden.
        for (int i = 0; i < columnName.length; i++)
        {
            gbc.gridx = 0;
            gbc.fill = GridBagConstraints.NONE;

            CLabel temp = new CLabel(columnName[i]);
            gb.setConstraints(temp, gbc);

            if (!bSecurityMapped[i])
            {
                main.add(temp);
            }

            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            Component comp;

            // Combo-box parameters get a multi-select List when multi-valued, else a Choice;
            // createComponent stores the widget into the array passed as c at index i.
            if (bUsedComboBox[i])
            {
                Component[] c = chooser;

                if (bMultiValue[i])
                {
                    c = list;
                }

                comp = createComponent(bMultiValue[i], choice[i], c, i);
            }
            else
            {
                // resetPanel puts the same placeholder back when a parameter has no default.
                tf[i] = new CTextField("To be filled in", 20);
                comp = tf[i];
            }

            gb.setConstraints(comp, gbc);

            if (!bSecurityMapped[i])
            {
                main.add(comp);
            }
        }

        // Wrapper panel with a minimum preferred size: a 150x40 layout becomes 200x90, and a
        // 300x100 one becomes 300x130.
        CPanel q = new CPanel()
            {
                public Dimension getPreferredSize()
                {
                    Dimension d = super.getPreferredSize();

                    return new Dimension(Math.max(200, d.width), Math.max(90, d.height + 30));
                }
            };

        // Runs after the loop because it reads every tf, chooser and list entry the loop just
        // created.
        resetPanel();
        q.add("North", main);

        CPanel buttonPanel = new CPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(reset = new CButton("Reset"));
        buttonPanel.add(ok = new CButton("OK"));

        ok.addActionListener(this);
        reset.addActionListener(this);

        q.add("South", buttonPanel);

        return q;
    }

    /**
     * Null until OK has been pressed; after a failed OK it holds the partly filled array.
     */
    Object[] getValues()
    {
        return ret;
    }

    private void resetPanel()
    {
        for (int i = 0; i < columnName.length; i++)
        {
            if (bUsedComboBox[i])
            {
                if (bMultiValue[i])
                {
                    // The default is formatted with the parameter's date format; each List item
                    // with matching text is selected and scrolled into view, and all others are
                    // deselected.
                    String strValue = DataType.toString(defaultValue[i], cDateFormat[i]);

                    for (int j = 0; j < list[i].getItemCount(); j++)
                    {
                        if (strValue.equals(list[i].getItem(j)))
                        {
                            list[i].select(j);
                            list[i].makeVisible(j);
                        }
                        else
                        {
                            list[i].deselect(j);
                        }
                    }
                }
                else
                {
                    String strValue = DataType.toString(defaultValue[i], cDateFormat[i]);

                    // When no item matches, the Choice keeps whatever selection it already had.
                    for (int j = 0; j < chooser[i].getItemCount(); j++)
                    {
                        if (strValue.equals(chooser[i].getItem(j)))
                        {
                            chooser[i].select(j);
                        }
                    }
                }
            }
            else
            {
                if (defaultValue[i] == null)
                {
                    tf[i].setText("To be filled in");
                }
                else
                {
                    // Convert into user-defined format
                    String strValue = DataType.toString(defaultValue[i], cDateFormat[i]);

                    tf[i].setText(strValue);
                }
            }
        }
    }

    public void actionPerformed(ActionEvent ae)
    {
        Object obj = ae.getSource();

        if (obj == ok)
        {
            // On failure the dialog stays open, and showError reports the first parameter whose
            // ret entry is still null.
            if (!areAllValid())
            {
                showError();
            }
            else
            {
                setVisible(false);
                dispose();
            }
        }
        else if (obj == reset)
        {
            resetPanel();
        }
    }

    boolean areAllValid()
    {
        // A fresh array on each call, so entries after the first failing parameter stay null,
        // which showError depends on.
        ret = new Object[columnName.length];

        try
        {
            for (int i = 0; i < columnName.length; i++)
            {
                if (bSecurityMapped[i])
                {
                    // Security-mapped parameters skip their hidden widgets and always get this
                    // marker string.
                    ret[i] = "USE_SECURITY_OPTION";
                }
                else
                {
                    if (bUsedComboBox[i])
                    {
                        if (bMultiValue[i])
                        {
                            int[] indices = list[i].getSelectedIndexes();

                            // A multi-valued list with nothing selected is invalid.
                            if ((indices == null) || (indices.length == 0))
                            {
                                return false;
                            }

                            Vector v = new Vector();

                            for (int j = 0; j < indices.length; j++)
                            {
                                // createComponent skips nulls, so list positions are mapped
                                // back to positions in choice[i].
                                v.addElement(choice[i][toChoiceIndex(choice[i], indices[j])]);
                            }

                            ret[i] = (v.size() == 0) ? null : v;
                        }
                        else
                        {
                            // An empty Choice reports -1, toChoiceIndex then returns -1 and the
                            // array access throws, which the catch below turns into false.
                            ret[i] = choice[i][toChoiceIndex(choice[i], chooser[i].getSelectedIndex())];
                        }
                    }
                    else
                    {
                        if (bMultiValue[i])
                        {
                            // Blank input makes readMultiValues return null, so values.length
                            // throws and the field counts as invalid.
                            String[] values = readMultiValues(tf[i].getText());
                            Vector v = new Vector();

                            for (int j = 0; j < values.length; j++)
                            {
                                // Each token is converted with the mapped type and the date
                                // format; any exception thrown here ends the check through the
                                // catch.
                                v.addElement(DataType.createObject(values[j],
                                                    DataType.mapType(iDataType[i]), cDateFormat[i]));
                            }

                            ret[i] = (v.size() == 0) ? null : v;
                        }
                        else
                        {
                            // The placeholder text is converted like any other entry if the user
                            // left it in place.
                            ret[i] = DataType.createObject(tf[i].getText(),
                                                    DataType.mapType(iDataType[i]), cDateFormat[i]);
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Any exception during conversion or indexing makes the whole check fail and leaves
            // the dialog open.
            return false;
        }
        return true;
    }

    /**
     * Maps a position among the non-null entries back to an index in the full array. With {null,
     * "a", null, "b"} and pos 1, index 1 lowers pos to 0 and index 3 matches, so 3 is returned.
     * Returns -1 when pos is negative or beyond the last non-null entry.
     */
    private int toChoiceIndex(Object[] choice, int pos)
    {
        for (int j = 0; j < choice.length; j++)
        {
            if (choice[j] != null && pos-- == 0)
            {
                return j;
            }
        }

        return -1;
    }

    private Component createComponent(boolean bMulti, Object[] choice, Object[] c, int index)
    {
        Component comp;

        if (bMulti)
        {
            // Five visible rows with multiple selection enabled.
            List tempList = new List(5, true);

            if (choice != null)
            {
                for (int j = 0; j < choice.length; j++)
                {
                    if (choice[j] != null)
                    {
                        tempList.add(choice[j].toString());
                    }
                }
            }

            // The caller's list or chooser array receives the widget, so later code can find it by
            // parameter index.
            c[index] = tempList;
            comp = tempList;
        }
        else
        {
            CChoice tempChoice = new CChoice();

            if (choice != null)
            {
                for (int j = 0; j < choice.length; j++)
                {
                    if (choice[j] != null)
                    {
                        tempChoice.add(choice[j].toString());
                    }
                }
            }

            c[index] = tempChoice;
            comp = tempChoice;
        }

        return comp;
    }

    /**
     * Splits text on whitespace and commas. Quoted text stays one value. For example, "1, 2 abc"
     * gives {"1", "2", "abc"}. Returns null when nothing is found.
     */
    private String[] readMultiValues(String input)
    {
        if (input == null)
        {
            return null;
        }

        int token;

        try
        {
            Vector vec = new Vector();
            StreamTokenizer st = new StreamTokenizer(new StringReader(input));
            // resetSyntax clears the default table, so no number parsing or comment characters
            // apply; the calls below make printable characters word characters, and control
            // characters, space and comma separators.
            st.resetSyntax();
            st.wordChars(0x21, 0xFF);
            st.whitespaceChars(0, ' ');
            st.whitespaceChars(',', ',');
            st.quoteChar('"');
            st.quoteChar('\'');
            token = st.nextToken();

            while (token != st.TT_EOF)
            {
                if (st.sval != null)
                {
                    vec.addElement(st.sval);
                }

                token = st.nextToken();
            }

            if (vec.size() == 0)
            {
                return null;
            }

            String[] str = new String[vec.size()];

            for (int i = 0; i < str.length; i++)
            {
                str[i] = (String)vec.elementAt(i);
            }

            return str;
        }
        catch (Exception ex)
        {
            // A tokenizer exception also yields null, which the caller treats as invalid input.
            return null;
        }
    }

    private void showError()
    {
        String errorMsg = "";

        for (int i = 0; i < columnName.length; i++)
        {
            // Only the first entry left null by the last areAllValid call is listed, since later
            // entries were not checked.
            if (ret[i] == null)
            {
                errorMsg = errorMsg +
                    "Type of " + columnName[i] + " should be " +
                    DataType.getTypeName(iDataType[i]) + " \n" +
                    "   ";
                break;
            }
        }

        // this is passed as a Component, so the Component overload searches its parents for a
        // Frame to own the message.
        CMessageDialog.showError(this, true, "Parameter value doesn't match its data type: \n" +
                                " \n" + "   " + errorMsg);
    }    
}
