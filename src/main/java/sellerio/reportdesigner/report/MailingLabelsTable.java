/*
 * Builds a columnar table laid out as mailing labels, with the table header and footer hidden. In
 * label mode the report's column info is doubled: each original column gets a companion formula
 * column, placed to its left, whose value is the column's text followed by " : ". Visible pairs
 * are stacked vertically. Otherwise one column is added for each column info entry, with its
 * visibility copied. In label mode a chain of three column wraps is then attached to the header,
 * the table and the report.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;

import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.util.ColInfo;

/**
 * Creates a mailing labels table<br>
 * 
 */
public class MailingLabelsTable extends ColumnarTable {
    public MailingLabelsTable(Report report) {
        this(report, true);
    }

    MailingLabelsTable(Report report, boolean b) {
        super(report, false);

        getHeader().setVisible(false);
        getFooter().setVisible(false);
        formatColumn(b);
    }

    public void formatColumn() {
        formatColumn(true);
    }

    private void formatColumn(boolean b) {
        if (b == false) {
            // Plain layout: one column per column info entry, each keeping its entry's visibility.
            for (int i = 0; i < report.colInfo.length; i++) {
                ReportColumn col = report.createColumn(i);
                col.setVisible(report.colInfo[i].isVisible());
                addColumn(col);
            }

            return;
        }

        formatLabelColumn();
    }

    private void formatLabelColumn() {
        int size = report.colInfo.length;
        ColInfo[] colInfo = report.colInfo;

        //Create the new report column info
        report.colInfo = new ColInfo[size * 2];

        // Running vertical offset: each visible pair is placed at y, which then grows by the value
        // column's height.
        double y = 0;
        ReportColumn[] columns = new ReportColumn[size * 2];

        //Now add to it
        for (int i = 0; i < size; i++) {
            // The first half keeps the original entries at their old indices, so value columns
            // keep their indexes.
            report.colInfo[i] = colInfo[i];

            //Now add the labels and report col as we go
            ReportColumn col = report.createColumn(i);
            col.setVisible(report.colInfo[i].isVisible());

            // The label formula is a quoted string literal with embedded quotes escaped; for
            // column text Name it evaluates to Name : .
            String formulaStr = "\"" + col.getText().replace("\"", "\\\"") + " : \"";
            // Formula names are made unique by the column index.
            Formula f = new Formula("ML_Generated_Formula" + i, formulaStr);
            report.colInfo[i + size] = new ColInfo(f, formulaStr,
                    12);
            report.colInfo[i + size].setVisible(report.colInfo[i].isVisible());

            ByteArrayInputStream ba = new ByteArrayInputStream(formulaStr.getBytes());
            NewFormulaParser sc = new NewFormulaParser(ba);

            // A parse failure is only printed; the formula is still added to the report.
            try {
                f.setFormula(sc.parse(report.formulas, null, null,
                        "ML_Generated_Formula" + i));
            } catch (Exception e) {
                e.printStackTrace();
            }

            report.formulas.addElement(f);

            // The companion entry at i + size is filled in before this column is created for that
            // index.
            ReportColumn labelCol = report.createColumn(i + size);
            labelCol.setVisible(report.colInfo[i].isVisible());

            // Hidden columns are neither positioned nor counted in y, so visible pairs stack
            // without gaps: the label sits at x 0 with width 2, and the value at x 2.
            if (col.isVisible()) {
                labelCol.setX(0);
                labelCol.setY(y);
                labelCol.setWidth(2);

                col.setX(2);
                col.setY(y);
                y += col.getHeight();
            }

            columns[i] = col;
            columns[i + size] = labelCol;
        }

        // Value columns are added first, then all label columns.
        for (int i = 0; i < columns.length; i++) {
            addColumn(columns[i]);
        }

        // The table height is the sum of the visible value columns' heights.
        setHeight(y);

        // Add column wrap support
        ColumnWrap w1 = new ColumnWrap(3);
        ColumnWrap w2 = new ColumnWrap(3);
        ColumnWrap w3 = new ColumnWrap(3);
        // w1 leads to w2 and w2 to w3; w1 and w3 go into the header, w2 into the table, and the
        // report gets the head of the chain.
        w1.setNextLine(w2);
        w2.setNextLine(w3);
        w2.setWrapCount(-1);
        getHeader().addData(w1);
        addImage(w2);
        getHeader().addData(w3);
        report.setColumnWrap(w1);
    }
}
