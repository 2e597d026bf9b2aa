/*
 * Supplies characters to a token scanner from a Reader, turning backslash-u Unicode escapes into
 * single characters while keeping backslash runs that do not start an escape. Raw characters are
 * read in 4096-char chunks into nextCharBuf, and each returned character is stored in a circular
 * buffer holding the current token. BeginToken marks a token start, readChar extends the token,
 * and GetImage and GetSuffix read it back. backup rewinds so that readChar replays stored
 * characters before reading new ones. When the write position reaches the available limit,
 * AdjustBuffSize either wraps to the front or grows the buffer so the current token's characters
 * are kept.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class JavaCharStream {
    public static final boolean staticFlag = false;
    /**
     * Maps one hex digit of either case to its value 0 to 15; any other character throws
     * IOException, which readChar turns into an Error for a bad escape.
     */
    static final int hexval(char c) throws IOException {
        switch(c)
            {
                case '0' :
                    return 0;
                case '1' :
                    return 1;
                case '2' :
                    return 2;
                case '3' :
                    return 3;
                case '4' :
                    return 4;
                case '5' :
                    return 5;
                case '6' :
                    return 6;
                case '7' :
                    return 7;
                case '8' :
                    return 8;
                case '9' :
                    return 9;

                case 'a' :
                case 'A' :
                    return 10;
                case 'b' :
                case 'B' :
                    return 11;
                case 'c' :
                case 'C' :
                    return 12;
                case 'd' :
                case 'D' :
                    return 13;
                case 'e' :
                case 'E' :
                    return 14;
                case 'f' :
                case 'F' :
                    return 15;
            }

        throw new IOException();
    }
    /**
     * Index of the character last returned; it is -1 before the first read and wraps to 0 after
     * bufsize - 1.
     */
    public int bufpos = -1;
    int bufsize;
    /**
     * Limit index: when bufpos is advanced onto it, AdjustBuffSize must make room before a new
     * character is stored there.
     */
    int available;
    int tokenBegin;

    /**
     * Number of valid characters read so far into nextCharBuf; nextCharInd is the index of the
     * last one consumed.
     */
    private int maxNextCharInd = 0;
    private int nextCharInd = -1;
    /**
     * Count of backed-up characters that readChar and BeginToken return from buffer before reading
     * from the reader again.
     */
    private int inBuf = 0;

    /**
     * Grows the buffer by 2048 and moves the current token to index 0. With wrapAround the token
     * runs from tokenBegin to the end and then from 0 up to bufpos; for example bufsize 4096,
     * tokenBegin 3000 and bufpos 100 copy 1096 then 100 chars, leaving bufpos at 1196 in a
     * 6144-char buffer.
     */
    private final void ExpandBuff(boolean wrapAround) {
        char[] newbuffer = new char[bufsize + 2048];

        try {
            if (wrapAround) {
                System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
                System.arraycopy(buffer, 0, newbuffer, bufsize - tokenBegin, bufpos);
                buffer = newbuffer;
                bufpos += (bufsize - tokenBegin);
            }
            else {
                System.arraycopy(buffer, tokenBegin, newbuffer, 0, bufsize - tokenBegin);
                buffer = newbuffer;
                bufpos -= tokenBegin;
            }
        }
        catch (Throwable t) {
            throw new Error(t.getMessage());
        }

        available = (bufsize += 2048);
        tokenBegin = 0;
    }

    private final void FillBuff() throws IOException {
        // A full chunk buffer is reused from the start, because every character in it has already
        // been consumed.
        if (maxNextCharInd == 4096) {
            maxNextCharInd = nextCharInd = 0;
        }

        try {
            int i;

            // End of input closes the reader and is reported as an IOException.
            if ((i = inputStream.read(nextCharBuf, maxNextCharInd, 4096 - maxNextCharInd)) == -1) {
                inputStream.close();
                throw new IOException();
            }
            else {
                maxNextCharInd += i;
            }

            return;
        }
        catch (IOException e) {
            // On failure the slot that readChar just advanced into is given back; backup(0) only
            // wraps a -1 position to bufsize - 1.
            if (bufpos != 0) {
                --bufpos;
                backup(0);
            }

            throw e;
        }
    }

    private final char ReadByte() throws IOException {
        if (++nextCharInd >= maxNextCharInd) {
            FillBuff();
        }

        return nextCharBuf[nextCharInd];
    }

    public final char BeginToken() throws IOException {
        if (inBuf > 0) {
            --inBuf;

            // Replays a backed-up character, wrapping around the circular buffer, and starts the
            // token there.
            if (++bufpos == bufsize) {
                bufpos = 0;
            }

            tokenBegin = bufpos;
            return buffer[bufpos];
        }

        // With nothing to replay, the buffer restarts at index 0, so each fresh token begins at
        // the front.
        tokenBegin = 0;
        bufpos = -1;

        return readChar();
    }

    /**
     * Called when bufpos reaches available. At the physical end, it wraps to 0 when more than 2048
     * slots lie before tokenBegin and otherwise grows; for example bufsize 4096 and tokenBegin
     * 3000 give bufpos 0 with available 3000, so writing stops short of the token start.
     */
    private final void AdjustBuffSize() {
        if (available == bufsize) {
            if (tokenBegin > 2048) {
                bufpos = 0;
                available = tokenBegin;
            }
            else {
                ExpandBuff(false);
            }
        }
        else if (available > tokenBegin) {
            available = bufsize;
        }
        else if ((tokenBegin - available) < 2048) {
            ExpandBuff(true);
        }
        else {
            available = tokenBegin;
        }
    }

    public final char readChar() throws IOException {
        if (inBuf > 0) {
            --inBuf;

            if (++bufpos == bufsize) {
                bufpos = 0;
            }

            return buffer[bufpos];
        }

        char c;

        if (++bufpos == available) {
            AdjustBuffSize();
        }

        // Each raw character is stored before it is checked, so backup can replay it.
        if ((buffer[bufpos] = c = ReadByte()) == '\\') {
            int backSlashCnt = 1;

            for (;; ) { // Read all the backslashes
                if (++bufpos == available) {
                    AdjustBuffSize();
                }

                try {
                    if ((buffer[bufpos] = c = ReadByte()) != '\\') {
                        // An odd run of backslashes followed by u starts an escape, while an even
                        // run is escaped backslashes. bufpos steps back so the decoded character
                        // overwrites the last backslash instead of the u.
                        if ((c == 'u') && ((backSlashCnt & 1) == 1)) {
                            if (--bufpos < 0) {
                                bufpos = bufsize - 1;
                            }

                            break;
                        }
                        else {
                            // Not an escape: rewind over the whole run and the following character
                            // so they come back literally, one at a time.
                            backup(backSlashCnt);

                            return '\\';
                        }
                    }
                }
                catch (IOException e) {
                    // Input ended inside the run; FillBuff has already dropped the failed slot, so
                    // only the remaining backslashes are replayed.
                    if (backSlashCnt > 1) {
                        backup(backSlashCnt - 1);
                    }

                    return '\\';
                }

                ++backSlashCnt;
            }

            // Read all the 'u's, then the four hex digits of the escape
            try {
                // Any number of extra u's is accepted before the four hex digits.
                while ((c = ReadByte()) == 'u') { }

                buffer[bufpos] = c = (char)(hexval(c) << 12 | hexval(ReadByte()) << 8 | hexval(ReadByte()) << 4 | hexval(ReadByte()));
            }
            catch (IOException e) {
                throw new Error("Invalid escape character in input");
            }

            if (backSlashCnt == 1) {
                return c;
            }

            // Backslashes before the escaping one come out first, then the decoded character; for
            // example three backslashes followed by u0041 yield backslash, backslash, A.
            backup(backSlashCnt - 1);

            return '\\';
        }
        else {
            return c;
        }
    }

    /**
     * Positions are not tracked: each of these getters returns -1, and the startline and
     * startcolumn arguments are never stored.
     */
    public final int getColumn() {
        return -1;
    }

    public final int getLine() {
        return -1;
    }

    public final int getEndColumn() {
        return -1;
    }

    public final int getEndLine() {
        return -1;
    }

    public final int getBeginColumn() {
        return -1;
    }

    public final int getBeginLine() {
        return -1;
    }

    /**
     * Rewinds amount characters, which stay in buffer and are returned again before any new input
     * is read.
     */
    public final void backup(int amount) {
        inBuf += amount;

        if ((bufpos -= amount) < 0) {
            bufpos += bufsize;
        }
    }

    public JavaCharStream(Reader dstream, int startline, int startcolumn, int buffersize) {
        inputStream = dstream;
        bufsize = buffersize;
        available = buffersize;
        buffer = new char[buffersize];
        nextCharBuf = new char[4096];
    }

    public JavaCharStream(Reader dstream, int startline, int startcolumn) {
        this(dstream, startline, startcolumn, 4096);
    }

    public JavaCharStream(Reader dstream) {
        this(dstream, 1, 1, 4096);
    }

    public void ReInit(Reader dstream, int startline, int startcolumn, int buffersize) {
        inputStream = dstream;

        // Buffers are reallocated only when missing (after Done) or when the size differs;
        // otherwise the arrays are reused and only the indices are reset.
        if ((buffer == null) || (buffersize != buffer.length)) {
            bufsize = buffersize;
            available = buffersize;
            buffer = new char[buffersize];
            nextCharBuf = new char[4096];
        }

        maxNextCharInd = 0;
        inBuf = 0;
        tokenBegin = 0;
        bufpos = nextCharInd = -1;
    }

    public void ReInit(Reader dstream, int startline, int startcolumn) {
        ReInit(dstream, startline, startcolumn, 4096);
    }

    public void ReInit(Reader dstream) {
        ReInit(dstream, 1, 1, 4096);
    }

    public JavaCharStream(InputStream dstream, int startline, int startcolumn, int buffersize) {
        // The buffersize argument is not passed on; the wrapped reader always gets a 4096-char
        // buffer.
        this(new InputStreamReader(dstream), startline, startcolumn, 4096);
    }

    public JavaCharStream(InputStream dstream, int startline, int startcolumn) {
        this(dstream, startline, startcolumn, 4096);
    }

    public JavaCharStream(InputStream dstream) {
        this(dstream, 1, 1, 4096);
    }

    public void ReInit(InputStream dstream, int startline, int startcolumn, int buffersize) {
        ReInit(new InputStreamReader(dstream), startline, startcolumn, 4096);
    }

    public void ReInit(InputStream dstream, int startline, int startcolumn) {
        ReInit(dstream, startline, startcolumn, 4096);
    }

    public void ReInit(InputStream dstream) {
        ReInit(dstream, 1, 1, 4096);
    }

    /**
     * Returns the token from tokenBegin through bufpos. When the token has wrapped, for example
     * tokenBegin 4090 and bufpos 3 in a 4096 buffer, it joins the last 6 characters and the first
     * 4.
     */
    public final String GetImage() {
        if (bufpos >= tokenBegin) {
            return new String(buffer, tokenBegin, bufpos - tokenBegin + 1);
        }
        else {
            return new StringBuffer().append(new String(buffer, tokenBegin, bufsize - tokenBegin)).append(new String(buffer, 0, bufpos + 1)).toString();
        }
    }

    /**
     * Returns the last len characters ending at bufpos; for len 5 and bufpos 2 it takes 2 from the
     * end of the buffer and 3 from the front.
     */
    public final char[] GetSuffix(int len) {
        char[] ret = new char[len];

        if ((bufpos + 1) >= len) {
            System.arraycopy(buffer, bufpos - len + 1, ret, 0, len);
        }
        else {
            System.arraycopy(buffer, bufsize - (len - bufpos - 1), ret, 0, len - bufpos - 1);
            System.arraycopy(buffer, 0, ret, len - bufpos - 1, bufpos + 1);
        }

        return ret;
    }

    /**
     * Drops both buffers; only ReInit makes the stream usable again, since it reallocates them
     * when buffer is null.
     */
    public void Done() {
        nextCharBuf = null;
        buffer = null;
    }
    private Reader inputStream;
    private char[] nextCharBuf;
    private char[] buffer;
}
