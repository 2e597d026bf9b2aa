/*
 * Asks the server for the column metadata a database query would produce. getMeta opens a
 * connection, sendMessage builds the whole request in memory and writes it with its length, and
 * receiveReply reads a status code and then a count-prefixed list of ColMetaData. Both steps use
 * the same connection, and sending must come before reading. The connection is closed if sending
 * fails, if reading fails, and after a successful read.
 */
package sellerio.reportdesigner.report.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.report.ColMetaData;
import sellerio.reportdesigner.report.IOUtil2;

public class ReadDBqueryMeta {

    /**
     * Returns a Vector of ColMetaData in the order the server sent them, and passes bInpara
     * through to the request unchanged.
     */
    public static Vector getMeta(
        Vector commands,
        DBInfoBasic dbInfo,
        boolean needbookmark,
        boolean[] bInpara)
        throws Exception {
        IConnection con = ServerMessage.createConnection();
        sendMessage(con, commands, dbInfo, needbookmark, bInpara);
        return receiveReply(con);
    }

    private static void sendMessage(
        IConnection con,
        Vector commands,
        DBInfoBasic dbInfo,
        boolean needbookmark,
        boolean[] bInpara)
        throws Exception {
        // Buffering the whole request first lets its exact length be set on the connection before
        // any byte is sent; 50 is only the starting capacity and the buffer grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(50);
        DataOutputStream writer = new DataOutputStream(bytes);

        writer.writeShort(23612);
        dbInfo.write(writer);
        // This flag tells the reader of the request whether a parameter set follows, so the flag
        // and the optional block must stay in this order.
        boolean hasinpara = QueryFileInfo.hasParameter(commands);
        writer.writeBoolean(hasinpara);
        if (hasinpara) {
            findInParam(commands).write(writer);	
        }
        // A constant false flag is always written in this slot, between the parameter block and
        // the bookmark flag.
        writer.writeBoolean(false);
        writer.writeBoolean(needbookmark);
        IOUtil.writeBooleans(writer, bInpara);
        byte[] msg;

        try {
            msg = bytes.toByteArray();
            con.setContentLength(msg.length);
            con.getOutputStream().write(msg);
            con.getOutputStream().flush();
        } catch (Exception e) {
            con.close();
            throw e;
        }
    }

    private static Vector receiveReply(IConnection con) throws Exception {
        try {
            DataInputStream reader = new DataInputStream(con.getInputStream());
            int state = reader.readInt();
            // Any status other than 0 ends the read: the message joins IOUtil2's text for the code
            // with a string the server sends next.
            if (state != 0) {
                throw new IOException(
                    IOUtil2.getErrorString(state) + IOUtil.readString(reader, true));
            }

            int count = reader.readInt();
            Vector cols = new Vector();
            for (int i = 0; i < count; i++) {
                // Each column is read with the same fixed second argument, 148.
                ColMetaData col = ColMetaData.read(reader, 148);
                cols.addElement(col);
            }
            reader.close();
            con.close();
            return cols;
        } catch (Exception e) {
            try {
                con.close();
            } catch (Exception e1) {
                //this error does not matter
            }
            throw e;
        } catch (Error e) {
            try {
                con.close();
            } catch (Exception e1) {
                //this error does not matter
            }
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Returns the first QueryInParamSet found in commands, or null if commands is empty or holds
     * none.
     */
    private static QueryInParamSet findInParam(Vector commands) {
        QueryInParamSet param;
        Object commandsI;
        for (int i = 0; i < commands.size(); i++) {
            commandsI = commands.elementAt(i);
            if (commandsI instanceof QueryInParamSet) {
                param = (QueryInParamSet) commandsI;
                return param;
            }
        }
        return null;
    }

}
