/*
 * Runs as a background thread that pages a database query into two alternating buffers, so a
 * reader can consume one page of displayRow rows while the next is fetched. Pages are numbered
 * from startIndex: even pages live in cdata1 and odd ones in cdata2. The reader checks
 * isDataReady, reads with getData, then frees the slot with clearDataBuffer. The thread fills
 * cdata1, spins until cdata2 is free, then fills it. It stops after a second page shorter than
 * displayRow, or on an error, which sets breakNow so waiting readers stop.
 */
package sellerio.reportdesigner.report;

import sellerio.common.util.internal.DBInfoBasic;

public class ColDataBuffer extends Thread {

    /**
     * volatile so that writes to buffers and flags by the filling thread and by readers are
     * visible to each other.
     */
    volatile ColData[] cdata1 = null;

    volatile ColData[] cdata2 = null;

    DBInfoBasic dbInfo;

    int startIndex;

    int displayRow;

    int curRow;

    volatile boolean isData1Ready = false;

    volatile boolean isData2Ready = false;

    volatile boolean breakNow = false;

    public ColDataBuffer(DBInfoBasic dbInfo, int index, int dRow) {
        this.dbInfo = dbInfo;
        startIndex = index;
        curRow = startIndex;
        displayRow = dRow;
    }

    /**
     * The page number is (index - startIndex) / displayRow; with startIndex 0 and displayRow 50,
     * index 120 is page 2 and reads cdata1.
     */
    ColData[] getData(int index) {
        if ((index - startIndex) / displayRow % 2 == 0) {
            return cdata1;
        }
        return cdata2;
    }

    void clearDataBuffer(int index) {
        if ((index - startIndex) / displayRow % 2 == 0) {
            isData1Ready = false;
            cdata1 = null;
        } else {
            isData2Ready = false;
            cdata2 = null;
        }
    }

    /**
     * Here index names the slot directly, 0 or 1, not a row; once breakNow is set, both slots
     * report empty.
     */
    private boolean isBufferEmpty(int index) {
        if (breakNow)
            return true;
        if (index == 0) {
            return cdata1 == null;
        } else {
            return cdata2 == null;
        }
    }

    boolean isDataReady(int index) {
        if (breakNow)
            return true;

        if ((index - startIndex) / displayRow % 2 == 0) {
            return isData1Ready;
        } else {
            return isData2Ready;
        }
    }

    public void run() {
        int len = 0;
        DBAccess.cleanOneWayResultSet();
        while (true) {
            try {
                // While cdata1 still holds unread data, the outer loop spins until the reader
                // clears it.
                if (isBufferEmpty(0)) {

                    cdata1 = DBAccess.RetrieveResult(null,
                            dbInfo, false, false,
                            null,
                            null,
                            null, curRow, displayRow, true);
                    isData1Ready = true;

                    // curRow advances by the rows actually returned, so the next fetch starts
                    // where this one ended.
                    curRow += cdata1[0].getSize();

                    // wait until the second buffer has been consumed
                    while (!isBufferEmpty(1)) {
                    }

                    cdata2 = DBAccess.RetrieveResult(null,
                            dbInfo, false, false,
                            null,
                            null,
                            null, curRow, displayRow, true);

                    isData2Ready = true;
                    len = cdata2[0].getSize();

                    curRow += len;
                    // A second page shorter than displayRow ends the loop.
                    if (displayRow != len) {
                        break;
                    }
                }
            } catch (Exception e) {
                breakNow = true;
                e.printStackTrace();
                break;
            }
        }
        DBAccess.cleanOneWayResultSet();
    }
}
