/*
 * Asks the server for the column metadata of a named data file. The shorter getMeta overloads
 * default the version to 2 and the parameter set to null, then the full form opens a connection.
 * sendMessage builds the whole request in memory and writes it with its length, and receiveReply
 * reads a status code and a count-prefixed list of ColMetaData from the same connection. The
 * connection is closed on a failed send, on a failed read, and after a successful read.
 */
package sellerio.reportdesigner.report.message;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.util.internal.Coder;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.report.ColMetaData;
import sellerio.reportdesigner.report.IOUtil2;

public class ReadDataFileMeta
{

  /**
   * Uses version 2 and no parameter set.
   */
  public static Vector getMeta(String fileName, boolean needbookmark,
                               boolean[] bInpara) throws Exception
  {
    return getMeta(fileName, needbookmark, bInpara, 2);
  }

  public static Vector getMeta(String fileName, boolean needbookmark,
                               boolean[] bInpara, int version) throws
      Exception
  {
    // With a null parameter set the request carries a false presence flag and no parameter block.
    return getMeta(fileName, needbookmark, bInpara, version, null);
  }

  public static Vector getMeta(String fileName, boolean needbookmark,
                               boolean[] bInpara, int version,
                               QueryInParamSet inParamSet) throws Exception
  {
    // The same connection is used for the send and then the reply, so the two calls must stay in
    // this order.
    IConnection con = ServerMessage.createConnection();
    sendMessage(con, fileName, needbookmark, bInpara, version, inParamSet);
    return receiveReply(con);
  }

  private static void sendMessage(IConnection con, String fileName,
                                  boolean needbookmark, boolean[] bInpara,
                                  int version, QueryInParamSet inParamSet) throws
      Exception
  {
    // Buffering the whole request first lets its exact length be set on the connection before
    // anything is sent; 50 is only the starting capacity.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(50);
    DataOutputStream writer = new DataOutputStream(bytes);

    writer.writeShort(25367);
    // The file name goes through Coder.encode before it is written as a string.
    IOUtil.writeString(writer, Coder.encode(fileName));
    writer.writeBoolean(needbookmark);
    IOUtil.writeBooleans(writer, bInpara);
    // Fields are written in a fixed order (name, bookmark flag, booleans, version, presence flag,
    // parameters), which the reader of the request must follow.
    writer.writeInt(version);
    // The presence flag tells the reader whether a parameter block follows it.
    writer.writeBoolean(inParamSet != null);
    if (inParamSet != null)
    {
      inParamSet.write(writer);
    }
    byte[] msg;

    try
    {
      msg = bytes.toByteArray();
      con.setContentLength(msg.length);
      con.getOutputStream().write(msg);
      con.getOutputStream().flush();
    }
    catch (Exception e)
    {
      con.close();
      throw e;
    }
  }

  private static Vector receiveReply(IConnection con) throws Exception
  {
    try
    {
      DataInputStream reader = new DataInputStream(con.getInputStream());
      int state = reader.readInt();
      // Any status other than 0 ends the read: the message joins IOUtil2's text for the code with
      // a string the server sends next.
      if (state != 0)
      {
        throw new IOException(IOUtil2.getErrorString(state) +
                              IOUtil.readString(reader, true));
      }

      int count = reader.readInt();
      Vector cols = new Vector();
      for (int i = 0; i < count; i++)
      {
        // Each column is read with the same fixed second argument, 148.
        ColMetaData col = ColMetaData.read(reader, 148);
        cols.addElement(col);
      }
      reader.close();
      con.close();
      return cols;
    }
    catch (Exception e)
    {
      try
      {
        con.close();
      }
      catch (Exception e1)
      {
        //this error does not matter
      }
      throw e;
    }
    catch (Error e)
    {
      try
      {
        con.close();
      }
      catch (Exception e1)
      {
        //this error does not matter
      }
      throw new Exception(e.getMessage());
    }
  }

  private static QueryInParamSet findInParam(Vector commands)
  {
    QueryInParamSet param;
    Object commandsI;
    for (int i = 0; i < commands.size(); i++)
    {
      commandsI = commands.elementAt(i);
      if (commandsI instanceof QueryInParamSet)
      {
        param = (QueryInParamSet) commandsI;
        return param;
      }
    }
    return null;
  }
}
