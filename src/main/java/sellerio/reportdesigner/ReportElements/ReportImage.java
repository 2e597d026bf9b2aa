/*
 * Represents a report cell that shows an image. The image source is kept as either a URL or a file
 * path, together with output-format settings, an optional in-memory copy of the image bytes and an
 * HTML save location. The state is persisted in two ways. write and read use a versioned binary
 * layout, where read must consume fields in exactly the order write emits them, optionally
 * followed by the raw image bytes. writeXML and readXML use one child tag per field. copy,
 * deepCopy, copyTemplate and applyTemplate each transfer a different subset of these fields from
 * another image.
 */
package sellerio.reportdesigner.ReportElements;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.client.FileInfo;
import sellerio.common.swing.OverWriteDialog;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.IReportImage;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.ReadDataFile;
import sellerio.reportdesigner.report.WriteDataFile;

public class ReportImage extends ReportCell implements IReportImage, Serializable {
	/**
	 * imageURL and imagePath are meant to be used one at a time: each setter clears the other when
	 * given a non-null value, and getImageURL prefers the path.
	 */
	URL imageURL = null;
	String imagePath = null;
	int imageType = 7;
	int pdfImageType = 10;
	boolean isGIFTransparent = false;
	int jpegQuality = 99;
	int pngCompression = 0;
	/**
	 * Set by setHTMLParameters; when both directory and URL are given they end in a separator.
	 */
	private String saveDir = null;
	private String saveURL = null;
	private String saveFileName = null;
	private boolean fromDatabase = false;
	private String relativePath = null;
	/**
	 * Raw image bytes, filled by setBytes, writeImageData or read; setBytes stores the array
	 * reference itself, so copies share it with their source.
	 */
	private byte[] imageData = null;

	public static final String DBImageDir = "DBImages";
	public static final String XMLTAG = "REPORTIMAGE";
	/**
	 * Values for imageOption; setImageOption maps anything outside CENTER to TILE back to CENTER.
	 */
	public static final int CENTER = 0;
	public static final int FIT = 1;
	public static final int TILE = 2;
	private int imageOption = CENTER;

	/**
	 * Starts as a 3 by 3 cell with vertical alignment 1; createReportImage repeats these same
	 * defaults.
	 */
	public ReportImage() {
		super();
		setVAlign((short) 1);
		setWidth(3);
		setHeight(3);
	}

	public ReportImage(String text) {
		super(text);
		setVAlign((short) 1);
		setWidth(3);
		setHeight(3);
	}

	/**
	 * Unlike deepCopy and copyTemplate, this also copies the HTML save location. The URL must be
	 * set before the path: getImageURL turns a source path into a URL, so setImageURL briefly
	 * clears the path, then setImagePath restores it and clears the URL. A source with only a URL
	 * keeps it, because setImagePath(null) clears nothing.
	 */
	public void copy(ReportImage img) {
		super.copy(img);
		setRelativePath(img.getRelativePath());
		setDBImage(img.isDBImage());
		setImageType(img.getImageType());
		setPdfImageType(img.getPdfImageType());
		setJPEGQuality(img.getJPEGQuality());
		setPNGCompression(img.getPNGCompression());
		setGIFTransparent(img.isGIFTransparent());
		setImageURL(img.getImageURL());
		setImagePath(img.getImagePath());
		setBytes(img.getBytes());
		setImageOption(img.getImageOption());
		saveDir = img.saveDir;
		saveURL = img.saveURL;
		saveFileName = img.saveFileName;
	}

	public void deepCopy(ReportImage img) {
		super.deepCopy(img);
		setRelativePath(img.getRelativePath());
		setDBImage(img.isDBImage());
		setImageType(img.getImageType());
		setPdfImageType(img.getPdfImageType());
		setJPEGQuality(img.getJPEGQuality());
		setPNGCompression(img.getPNGCompression());
		setGIFTransparent(img.isGIFTransparent());
		setImageURL(img.getImageURL());
		setImagePath(img.getImagePath());
		setBytes(img.getBytes());
		setImageOption(img.getImageOption());
	}

	public void copyTemplate(ReportImage img) {
		super.copyTemplate(img);
		setRelativePath(img.getRelativePath());
		setDBImage(img.isDBImage());
		setImageType(img.getImageType());
		setPdfImageType(img.getPdfImageType());
		setJPEGQuality(img.getJPEGQuality());
		setPNGCompression(img.getPNGCompression());
		setGIFTransparent(img.isGIFTransparent());
		setImageURL(img.getImageURL());
		setImagePath(img.getImagePath());
		setBytes(img.getBytes());
		setImageOption(img.getImageOption());
	}

	/**
	 * Leaves this image's source, relative path and database flag untouched while still taking the
	 * template's bytes.
	 */
	public void applyTemplate(ReportImage img) {
		super.applyTemplate(img);
		setImageType(img.getImageType());
		setPdfImageType(img.getPdfImageType());
		setJPEGQuality(img.getJPEGQuality());
		setPNGCompression(img.getPNGCompression());
		setGIFTransparent(img.isGIFTransparent());
		// does not set image URL
		setBytes(img.getBytes());
		setImageOption(img.getImageOption());
	}

	/**
	 * Compares the superclass state plus the format settings and imageOption; source, paths and
	 * bytes are not compared. Taking a ReportImage, this overloads rather than overrides
	 * Object.equals.
	 */
	public boolean equals(ReportImage tbl) {
		if (tbl == this)
			return true;
		if (!super.equals(tbl))
			return false;
		if (imageType != tbl.imageType)
			return false;
		if (pdfImageType != tbl.pdfImageType)
			return false;
		if (jpegQuality != tbl.jpegQuality)
			return false;
		if (pngCompression != tbl.pngCompression)
			return false;
		if (isGIFTransparent != tbl.isGIFTransparent)
			return false;
		if (imageOption != tbl.imageOption)
			return false;
		return true;
	}

	public int getImageType() {
		return imageType;
	}

	public void setImageType(int imageType) {
		this.imageType = imageType;
	}

	public int getPdfImageType() {
		return pdfImageType;
	}

	public void setPdfImageType(int pdfImageType) {
		this.pdfImageType = pdfImageType;
	}

	public int getJPEGQuality() {
		return jpegQuality;
	}

	public void setJPEGQuality(int quality) {
		this.jpegQuality = quality;
	}

	public int getPNGCompression() {
		return pngCompression;
	}

	public void setPNGCompression(int compLevel) {
		this.pngCompression = compLevel;
	}

	public boolean isGIFTransparent() {
		return isGIFTransparent;
	}

	public void setGIFTransparent(boolean trans) {
		this.isGIFTransparent = trans;
	}

	/**
	 * Example: setImageOption(5) stores CENTER, while FIT and TILE are kept as given.
	 */
	public void setImageOption(int imageOption) {
		if (imageOption >= ReportImage.CENTER
				&& imageOption <= ReportImage.TILE)
			this.imageOption = imageOption;
		else
			this.imageOption = ReportImage.CENTER;
	}

	public int getImageOption() {
		return imageOption;
	}

	/**
	 * A path wins over a stored URL: it is made absolute through FileInfo and converted by
	 * IOUtil.NameToURL2. If that throws, the error is printed and the stored URL is returned
	 * instead, which may be null.
	 */
	public URL getImageURL() {
		if (imagePath != null) {
			try {
				FileInfo info = new FileInfo(imagePath);
				String path = info.getAbsolutePath();
				String UrlStr = IOUtil.NameToURL2(path);
				return new URL(UrlStr);
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}
		}

		return imageURL;
	}

	public void setImageURL(URL imageURL) {
		this.imageURL = imageURL;
		if (imageURL != null)
			imagePath = null;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String path) {
		imagePath = path;
		if (path != null)
			imageURL = null;
	}

	/**
	 * When both directory and URL are non-null, a missing trailing separator is appended. For
	 * example, directory "out" becomes "out" plus File.separator and URL "images" becomes
	 * "images/", so the two getters below can append the file name directly.
	 */
	public void setHTMLParameters(String directory, String url, String fname) {
		saveDir = directory;
		saveURL = url;
		saveFileName = fname;
		if (saveURL == null || saveDir == null)
			return;
		if (!(saveDir.endsWith("/") || saveDir.endsWith("\\")))
			saveDir = saveDir + File.separator;
		if (!saveURL.endsWith("/"))
			saveURL = saveURL + "/";
	}

	// returns null if not set using setHTMLParameters
	public String getSavedFileLocation() {
		if (saveDir == null)
			return null;
		return saveDir + saveFileName;
	}

	// returns null if not set using setHTMLParameters
	public String getSavedFileURL() {
		if (saveURL == null)
			return null;
		return saveURL + saveFileName;
	}

	public void setDBImage(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}

	public boolean isDBImage() {
		return fromDatabase;
	}

	public void setRelativePath(String path) {
		relativePath = path;
	}

	public String getRelativePath() {
		return relativePath;
	}

	public void setBytes(byte[] array) {
		imageData = array;
	}

	public byte[] getBytes() {
		return imageData;
	}

	public void write(DataOutput out) throws IOException {
		write(out, false);
	}

	// optionally writes the image contents after the URL
	public void write(DataOutput out, boolean writeData) throws IOException {
		// Field order must match read(): superclass, image type, PDF image type, JPEG quality, PNG
		// compression, GIF transparency, image option, URL, path. A reader must pass
		// readSrcImageFile equal to writeData or the stream falls out of step.
		super.write(out);

		out.writeInt(imageType);
		out.writeInt(pdfImageType);
		out.writeInt(jpegQuality);
		out.writeInt(pngCompression);
		out.writeBoolean(isGIFTransparent);
		out.writeInt(imageOption);

		// A null URL or path is written as a null string, which read turns back into a null field.
		IOUtil.writeStr(out, imageURL == null ? null : imageURL.toString());
		IOUtil.writeStr(out, imagePath == null ? null : imagePath.toString());

		if (writeData)
			writeImageData(out);
	}

	/**
	 * Reads the whole image from getImageURL() and writes a block of a true flag, the byte count
	 * and the bytes, then caches them with setBytes. Any failure, including no URL at all, writes
	 * a lone false, which read takes as no data.
	 */
	protected void writeImageData(DataOutput out) throws IOException {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(2048);
			ReadDataFile reader = new ReadDataFile();
			String url = getImageURL().toString().replace('\\', '/');
			// Backslashes are normalized first so the prefix test works, e.g. "file:/C:/img/a.png"
			// is reduced to "C:/img/a.png" before being opened.
			if (url.startsWith("file:/"))
				url = url.substring(6);
			DataInputStream in = reader.getInputStream(url);

			// Copies one byte at a time until read returns -1 at end of stream.
			for (int c=in.read();c!=-1; c=in.read())
				byteOut.write(c);
			
			in.close();
			byteOut.close();
			
			byte[] buffer = byteOut.toByteArray();
			out.writeBoolean(true); // read from file ok
			out.writeInt(buffer.length);
			out.write(buffer);
			
			// update byte buffer
			this.setBytes(buffer);

		} catch (Exception e) {
			e.printStackTrace();
			out.writeBoolean(false); // read incomplete
		}
	}

	public void writeXML(DataOutput out, boolean needRootElement)
			throws IOException {
		// A false needRootElement lets a subclass such as ReportLine wrap these tags inside its
		// own root element.
		if (needRootElement)
			out.writeBytes("<" + XMLTAG + ">\n");
		super.writeXML(out, false);
		out.writeBytes("<REPORTIMAGE_IMAGETYPE>" + imageType
				+ "</REPORTIMAGE_IMAGETYPE>\n");
		out.writeBytes("<REPORTIMAGE_PDFIMAGETYPE>" + pdfImageType
				+ "</REPORTIMAGE_PDFIMAGETYPE>\n");
		out.writeBytes("<REPORTIMAGE_JPEGQUALITY>" + jpegQuality
				+ "</REPORTIMAGE_JPEGQUALITY>\n");
		out.writeBytes("<REPORTIMAGE_PNGCOMPRESSION>" + pngCompression
				+ "</REPORTIMAGE_PNGCOMPRESSION>\n");
		out.writeBytes("<REPORTIMAGE_TRANSPARENT_GIF>" + isGIFTransparent
				+ "</REPORTIMAGE_TRANSPARENT_GIF>\n");
		out.writeBytes("<REPORTIMAGE_IMAGEOPTION>" + imageOption
				+ "</REPORTIMAGE_IMAGEOPTION>\n");
		// URL and path tags appear only when set, and their text is CDATA-encoded.
		if (imageURL != null)
			out.writeBytes("<REPORTIMAGE_URL>"
					+ XMLUtil.encodeCDATA(imageURL.toString())
					+ "</REPORTIMAGE_URL>\n");
		if (imagePath != null)
			out.writeBytes("<REPORTIMAGE_PATH>"
					+ XMLUtil.encodeCDATA(imagePath.toString())
					+ "</REPORTIMAGE_PATH>\n");
		if (needRootElement)
			out.writeBytes("</" + XMLTAG + ">\n");
	}

	public static ReportImage createImage(Node node, int version)
			throws Exception {
		// Element names are matched case-insensitively here and in readXML.
		if (node.getNodeName().equalsIgnoreCase(XMLTAG) == false)
			throw new Exception("'" + XMLTAG
					+ "' element expected, but found '" + node.getNodeName()
					+ "' element.");
		ReportImage image = new ReportImage();
		image.readXML(node, version);
		return image;
	}

	/**
	 * Image type, JPEG quality, PNG compression and GIF transparency tags are required, but this
	 * is checked only after every child has been parsed. PDF type, option, URL and path keep their
	 * current values when absent. URL and path are assigned directly, so unlike with the setters
	 * both can end up set.
	 */
	public void readXML(Node node, int version) throws Exception {
		super.readXML(node, version);
		boolean foundType = false, foundQuality = false, foundCompression = false, foundTransparent = false;
		Node aNode;
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			aNode = list.item(i);
			if (aNode.getNodeName().equalsIgnoreCase("REPORTIMAGE_IMAGETYPE")) {
				imageType = Integer.parseInt(LoadXMLReportHelper
						.readText(aNode));
				foundType = true;
			} else if (aNode.getNodeName().equalsIgnoreCase(
					"REPORTIMAGE_PDFIMAGETYPE")) {
				pdfImageType = Integer.parseInt(LoadXMLReportHelper
						.readText(aNode));
			} else if (aNode.getNodeName().equalsIgnoreCase(
					"REPORTIMAGE_JPEGQUALITY")) {
				jpegQuality = Integer
						.parseInt(LoadXMLReportHelper.readText(aNode));
				foundQuality = true;
			} else if (aNode.getNodeName().equalsIgnoreCase(
					"REPORTIMAGE_PNGCOMPRESSION")) {
				pngCompression = Integer.parseInt(LoadXMLReportHelper
						.readText(aNode));
				foundCompression = true;
			} else if (aNode.getNodeName().equalsIgnoreCase(
					"REPORTIMAGE_TRANSPARENT_GIF")) {
				isGIFTransparent = LoadXMLReportHelper
						.parseBoolean(LoadXMLReportHelper.readText(aNode));
				foundTransparent = true;
			} else if (aNode.getNodeName().equalsIgnoreCase(
					"REPORTIMAGE_IMAGEOPTION")) {
				imageOption = Integer.parseInt(LoadXMLReportHelper
						.readText(aNode));
			} else if (aNode.getNodeName().equalsIgnoreCase("REPORTIMAGE_URL")) {
				imageURL = new URL(LoadXMLReportHelper.readCDATA(aNode));
			} else if (aNode.getNodeName()
					.equalsIgnoreCase("REPORTIMAGE_PATH")) {
				imagePath = LoadXMLReportHelper.readCDATA(aNode);
			}
		}
		if (foundType && foundQuality && foundCompression && foundTransparent)
			return; // ok
		throw new Exception("Missing '" + XMLTAG + "' attributes.");
	}

	public static ReportImage createImage(DataInput dis, int version)
			throws Exception {
		return createImage(dis, version, false, false);
	}

	public static ReportImage createImage(DataInput dis, int version,
			boolean readSrcImageFile, boolean createTempImageFiles)
			throws Exception {
		ReportImage image = new ReportImage();
		image.read(dis, version, readSrcImageFile, createTempImageFiles);
		return image;
	}

	public void read(DataInput in, int version) throws Exception {
		read(in, version, false, false);
	}

	/**
	 * Older streams lack later fields: PDF type needs version 140, the quality group version 8,
	 * option version 133 and URL version 11. Fields not read keep their constructor defaults.
	 */
	public void read(DataInput in, int version, boolean readSrcImageFile,
			boolean createTempImageFiles) throws Exception {
		super.read(in, version);
		imageType = in.readInt();
		if (version >= 140)
			pdfImageType = in.readInt();
		if (version >= 8) {
			jpegQuality = in.readInt();
			pngCompression = in.readInt();
			isGIFTransparent = in.readBoolean();
		}

		if (version >= 133)
			imageOption = in.readInt();

		// image URL
		if (version >= 11) {
			String str = IOUtil.readStr(in);
			imageURL = str == null ? null : new URL(str);
		}
		
		// image path
		if ((version >= 146 && version < 160) || version >= 164) {
			String str = IOUtil.readStr(in);
			imagePath = str == null ? null : str;
		}

		// image data
		if (readSrcImageFile) {
			// need the image data also
			if (in.readBoolean()) {
				// has tmp image data
				byte[] imgData = new byte[in.readInt()];
				in.readFully(imgData);
				// For a file URL, the bytes go to the name returned by
				// OverWriteDialog.getNextAvailableFileName for the original location, and imageURL
				// is repointed there. For other URLs, or when temp files are not wanted, the bytes
				// stay in memory.
				if (createTempImageFiles && imageURL != null) {
					// create temporary file
					WriteDataFile writer = new WriteDataFile();
					String url = imageURL.toString().replace('\\', '/');
					if (url.startsWith("file:/")) {
						String imageLoc = url.substring(6);
						// find a location to save
						imageLoc = OverWriteDialog
								.getNextAvailableFileName(imageLoc);
						imageURL = new URL(IOUtil.NameToURL2(imageLoc));
						writer.output(imgData, imageLoc);
					} else
						setBytes(imgData);
				} else
					setBytes(imgData);
			}
		}
	}

	/**
	 * Factory for callers that only hold the IReportImage interface; the result is independent of
	 * this instance.
	 */
	public IReportImage createReportImage(String name) {
	    ReportImage image = new ReportImage(name);
	    image.setVAlign((short) 1);
		image.setWidth(3);
		image.setHeight(3);
		return image;
	}

	public String toString() {
		return getText();
	}
}
