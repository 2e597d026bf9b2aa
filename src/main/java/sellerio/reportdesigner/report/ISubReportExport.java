/*
 * Describes a runnable sub-report export that takes a Writer, exposes a lock object and a finished
 * flag, and carries a y position plus div-name, image and barcode counters.
 */
package sellerio.reportdesigner.report;

import java.io.Writer;

public interface ISubReportExport extends Runnable {
    public Object getLOCK();
    public boolean isFinished();
    public int getY();
    public void setY(int y);
    public void setOut(Writer out);
    public void setDivnameCount(int divnames);
    public int getDivnameCount();
    public void setImageCount(int imgcount);
    public int getImageCount();
    public void setBarcodeCount(int barcodecount);
    public int getBarcodeCount();
}
