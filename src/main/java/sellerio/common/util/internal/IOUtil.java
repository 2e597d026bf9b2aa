package sellerio.common.util.internal;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Static helpers shared by report files, page files and server messages: binary read/write pairs,
 * path helpers and probes of the running environment.
 */
public final class IOUtil {

	private static Component offScreenComponent;

	/**
	 * An int byte count (-1 for null), then the UTF-8 bytes.
	 */
	public static void writeString(DataOutput out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
			return;
		}
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.writeInt(b.length);
		out.write(b);
	}

	/**
	 * Reads what writeString writes. Every caller passes true for the flag.
	 */
	public static String readString(DataInput in, boolean flag) throws IOException {
		int n = in.readInt();
		if (n < 0)
			return null;
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	public static String readString(DataInput in) throws IOException {
		return readString(in, true);
	}

	/**
	 * A boolean that is true for null, then the string as writeString writes it.
	 */
	public static void writeStr(DataOutput out, String s) throws IOException {
		out.writeBoolean(s == null);
		if (s != null)
			writeString(out, s);
	}

	public static String readStr(DataInput in) throws IOException {
		return in.readBoolean() ? null : readString(in, true);
	}

	/**
	 * A boolean that is true when a colour follows, then its ARGB int.
	 */
	public static void writeColor(DataOutput out, Color c) throws IOException {
		out.writeBoolean(c != null);
		if (c != null)
			out.writeInt(c.getRGB());
	}

	public static Color readColor(DataInput in) throws IOException {
		return in.readBoolean() ? new Color(in.readInt(), true) : null;
	}

	/**
	 * Name, style, size.
	 */
	public static void writeFont(DataOutput out, Font f) throws IOException {
		writeString(out, f.getName());
		out.writeInt(f.getStyle());
		out.writeInt(f.getSize());
	}

	public static Font readFont(DataInput in) throws IOException {
		String name = readString(in, true);
		int style = in.readInt();
		return FontTable.newFont(name, style, in.readInt());
	}

	/**
	 * The count (-1 for null), then the values.
	 */
	public static void writeBooleans(DataOutput out, boolean[] b) throws IOException {
		out.writeInt(b == null ? -1 : b.length);
		for (int i = 0; b != null && i < b.length; i++)
			out.writeBoolean(b[i]);
	}

	public static boolean[] readBooleans(DataInput in) throws IOException {
		int n = in.readInt();
		if (n < 0)
			return null;
		boolean[] b = new boolean[n];
		for (int i = 0; i < b.length; i++)
			b[i] = in.readBoolean();
		return b;
	}

	/**
	 * Writes the first n values and no count; the caller writes the count.
	 */
	public static void writeInts(DataOutput out, int[] a, int n) throws IOException {
		for (int i = 0; i < n; i++)
			out.writeInt(a[i]);
	}

	public static int[] readInts(DataInput in, int n) throws IOException {
		int[] a = new int[n];
		for (int i = 0; i < n; i++)
			a[i] = in.readInt();
		return a;
	}

	/**
	 * Compresses a data block (deflate).
	 */
	public static byte[] encode(byte[] data) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length / 2 + 16);
		try {
			DeflaterOutputStream out = new DeflaterOutputStream(bos);
			out.write(data);
			out.close();
		} catch (IOException e) {
			// a ByteArrayOutputStream does not fail
		}
		return bos.toByteArray();
	}

	public static byte[] decode(byte[] data) throws IOException {
		InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(data));
		byte[] b = in.readAllBytes();
		in.close();
		return b;
	}

	/**
	 * Base64, so the text is safe inside CDATA.
	 */
	public static String bytesToText(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] textToBytes(String text) {
		return Base64.getMimeDecoder().decode(text);
	}

	/**
	 * Text for a server status code: null for 0.
	 */
	public static String getErrorString(int err) {
		switch (err) {
			case 0: return null;
			case 1:
			case 3:
			case 5: return "";
			case 2: return "Server out of memory.\n Please try again later.";
			case 4: return "Too many users logged onto the server. \n Please try again later.";
			default: return "Uknown error code " + err + "!";
		}
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * A relative name is taken against the working directory.
	 */
	public static File createFile(String fileName) {
		File f = new File(fileName);
		return f.isAbsolute() ? f : new File(getWorkingDirectory(), fileName);
	}

	public static InputStream createFileInputStream(String fileName) throws IOException {
		return new FileInputStream(createFile(fileName));
	}

	public static boolean isURL(String s) {
		try {
			new URL(s);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A file name as a "file:/" URL string.
	 */
	public static String NameToURL2(String name) {
		name = name.replace('\\', '/');
		return "file:" + (name.startsWith("/") ? "" : "/") + name;
	}

	/**
	 * The path part of a URL, or of a relative name taken against the applet code base; any other
	 * name is returned as it is.
	 */
	public static String extractHostPath(String path, Applet applet) {
		try {
			if (isURL(path))
				return new URL(path).getPath();
			if (applet != null)
				return new URL(getCodeBase(applet), path).getPath();
		} catch (Exception e) {
		}
		return path;
	}

	/**
	 * Where relative names are taken; null for the process's working directory.
	 */
	public static String workingDirectory = null;

	public static String getWorkingDirectory() {
		return workingDirectory != null ? workingDirectory : System.getProperty("user.dir");
	}

	public static URL getCodeBase(Applet applet) {
		return applet.getCodeBase();
	}

	public static String getHostName(Applet applet) {
		return applet == null ? null : getCodeBase(applet).getHost();
	}

	public static boolean isXMLFormat(String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".xml");
	}

	/**
	 * A graphics context that needs no screen, for measuring text and drawing off-screen.
	 */
	public static Graphics getOffScreenGraphics() {
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
	}

	/**
	 * A component that is never shown, used as an image observer.
	 */
	public static Component getOffScreenComponent() {
		if (offScreenComponent == null)
			offScreenComponent = new Canvas();
		return offScreenComponent;
	}

	public static boolean isJava2D() {
		return hasClass("java.awt.Graphics2D");
	}

	public static boolean isJava14() {
		String v = System.getProperty("java.specification.version");
		return !v.startsWith("1.") || Integer.parseInt(v.substring(2)) >= 4;
	}

	public static boolean isMac() {
		return System.getProperty("os.name").startsWith("Mac");
	}

	public static boolean isXMLIncluded() {
		return hasClass("javax.xml.parsers.DocumentBuilderFactory");
	}

	public static boolean isJimiIncluded() {
		return hasClass("sellerio.util.internal.PNGJimiEncoder");
	}

	public static boolean isChartPackageExisted() {
		return hasClass("sellerio.chart.Chart");
	}

	private static boolean hasClass(String name) {
		try {
			Class.forName(name);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static int getRightMouseClickMask() {
		return InputEvent.BUTTON3_MASK;
	}

	public static Color getRandomColor() {
		return new Color((int) (Math.random() * 0x1000000));
	}

	/**
	 * True if a character lies outside Latin-1.
	 */
	public static boolean containsUnicode(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) > 0xFF)
				return true;
		return false;
	}
}
