/*
 * Opens a data file as a DataInputStream, choosing the source from the name and from
 * ServerMessage.useServer. http, https and file URLs are opened through URLConnection, and local
 * names through a FileInputStream, the applet code base or IOUtil. In server mode the whole file
 * is fetched over an IConnection into memory. The inputstream field holds the stream opened by the
 * last non-server call so that close can release it; a server fetch leaves the field untouched
 * because its result is an in-memory stream.
 */
package sellerio.common.util.internal;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;

public class ReadDataFile {
  /**
   * Stream opened by the most recent getInputStream call outside server mode; close releases it.
   */
  InputStream inputstream;

  public DataInputStream getInputStream(String fileName) throws Exception {
    Applet applet = ServerMessage.getApplet();
    String originalfileName = fileName;
    // Backslashes become slashes for the prefix and path checks, but the URL branches still build
    // the URL from the untouched name.
    fileName = fileName.replace('\\', '/');
    URL url = null;
    try {
      //URL open_directly
      if (fileName.startsWith("http://") || fileName.startsWith("https://")) {
        url = new URL(originalfileName);
        URLConnection uc = url.openConnection();
        inputstream = uc.getInputStream();
        return new DataInputStream(inputstream);
      }
      else if (fileName.startsWith("file://")) {
        url = new URL(originalfileName);
        URLConnection uc = url.openConnection();
        inputstream = uc.getInputStream();
        return new DataInputStream(inputstream);
      }
      else if (!ServerMessage.useServer) {
        // A leading '/' or any ':' (as in C:/data/x.dat) counts as an absolute path. Otherwise the
        // name is resolved against the applet's code base when an applet is present, or else
        // handed to IOUtil.createFileInputStream.
        if (fileName.startsWith("/") || fileName.indexOf(":") >= 0) {
          inputstream = new FileInputStream(fileName);
          return new DataInputStream(inputstream);
        }
        else if (applet != null) {
          URL codebase = IOUtil.getCodeBase(applet);
          URL absoluteurl = new URL(codebase + fileName);
          inputstream = absoluteurl.openStream();
          return new DataInputStream(inputstream);
        }
        else {
          inputstream = IOUtil.createFileInputStream(fileName);
          return new DataInputStream(inputstream);
        }
      }
      else {
        return getFromServer(fileName);
      }

    }
    catch (Exception e) {
      // Closes any stream opened before the failure, then rethrows the original exception.
      if (inputstream != null) try {
        inputstream.close();
      }
      catch (Exception ee) {}
      throw e;
    }
  }

  public void close() throws Exception {
    if (inputstream != null) inputstream.close();
  }

  static DataInputStream getFromServer(String fileName) throws Exception {
    fileName = fileName.replace('\\', '/');
    new ServerMessage();
    IConnection connection = ServerMessage.createConnection();
    ByteArrayOutputStream baos = new ByteArrayOutputStream(50);
    DataOutputStream out = new DataOutputStream(baos);
    // The request is a fixed short value followed by the file name written by IOUtil.writeString.
    out.writeShort(20876);

    IOUtil.writeString(out, fileName);
    byte info[] = baos.toByteArray();
    try {
      connection.setContentLength(info.length);
      connection.getOutputStream().write(info);
      connection.getOutputStream().flush();
    }
    catch (Exception e) {
      connection.close();
      throw e;
    }
    DataInputStream in = null;
    byte[] buffer = null;
    try {
      in = new DataInputStream(connection.getInputStream());
      // The reply is an int status, where any nonzero value is followed by an error string, then
      // an int byte count and exactly that many bytes.
      int error_code = in.readInt();
      if (error_code != 0) {
        throw (new IOException(IOUtil.getErrorString(error_code) +
            IOUtil.readString(in, true)));
      }
      int fileSize = in.readInt();
      if (fileSize < 0) {
        throw new IOException("Invalid file size: " + fileSize);
      }
      ByteArrayOutputStream content =
          new ByteArrayOutputStream(Math.min(fileSize, 8192));
      byte[] chunk = new byte[8192];
      int remaining = fileSize;
      // Reads in chunks of at most 8192 bytes until the announced size is used up; a short read
      // just loops, and a premature end throws EOFException. For example, 20000 bytes may arrive
      // as 8192, 8192 and 3616. The initial capacity is capped at 8192, so a large announced size
      // is not allocated up front.
      while (remaining > 0) {
        int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
        if (n < 0) {
          throw new EOFException();
        }
        content.write(chunk, 0, n);
        remaining -= n;
      }
      buffer = content.toByteArray();
      in.close();
      connection.close();
    }
    catch (Exception e) {
      try {
        connection.close();
      }
      catch (Exception e1) {

      }
      throw e;
    }
    catch (java.lang.Error e) {
      try {
        connection.close();
      }
      catch (Exception e1) {

      }
      throw (new Exception(e.getMessage()));
    }
    return new DataInputStream(new ByteArrayInputStream(buffer));
  }
}
