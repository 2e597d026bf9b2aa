package sellerio.reportdesigner.util.rtf;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Reads rich text into an RTFStyledDocument. Swing's reader skips pictures, so each PNG or JPEG
 * \pict group is first taken out of the text and put back as a space with an icon attribute.
 */
public class RTFEditorKit extends javax.swing.text.rtf.RTFEditorKit {

	/** The first picture stands in the text as this private-use character, the next as the one after it. */
	private static final char MARK = '\uE000';

	public void read(InputStream in, Document doc, int pos) throws IOException, BadLocationException {
		String rtf = new String(in.readAllBytes(), "ISO-8859-1");
		Vector icons = new Vector();
		StringBuffer text = new StringBuffer();
		int done = 0;
		// The next search starts at done, the end of the last group scanned, so no group is
		// scanned twice.
		for (int at = rtf.indexOf("{\\pict"); at >= 0; at = rtf.indexOf("{\\pict", done)) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			boolean picture = false;
			int i = at, depth = 0, high = -1;
			do {
				char c = rtf.charAt(i++);
				if (c == '{' || c == '}')
					depth += c == '{' ? 1 : -1;
				else if (c == '\\') {
					int start = i;
					while (i < rtf.length() && Character.isLetter(rtf.charAt(i)))
						i++;
					String word = rtf.substring(start, i);
					start = i;
					while (i < rtf.length() && (Character.isDigit(rtf.charAt(i)) || i == start && rtf.charAt(i) == '-'))
						i++;
					String number = rtf.substring(start, i);
					if (word.length() == 0)
						i++; // a control symbol such as \*
					else if (i < rtf.length() && rtf.charAt(i) == ' ')
						i++;
					// Only a blip word at the group's own level marks a picture, and hex digits
					// are gathered only at that level, so nested groups such as {\*\blipuid ...}
					// add no bytes.
					picture |= depth == 1 && (word.equals("pngblip") || word.equals("jpegblip"));
					if (word.equals("bin")) {
						data.write(rtf.substring(i, i + Integer.parseInt(number)).getBytes("ISO-8859-1"));
						i += Integer.parseInt(number);
					}
				}
				else if (depth == 1 && Character.digit(c, 16) >= 0) {
					if (high < 0)
						high = Character.digit(c, 16);
					else {
						data.write(high * 16 + Character.digit(c, 16));
						high = -1;
					}
				}
			} while (depth > 0 && i < rtf.length());
			Image image = picture ? ImageIO.read(new ByteArrayInputStream(data.toByteArray())) : null;
			// A picture that decodes drops its whole group from the text; any other group,
			// including one whose data ImageIO cannot read, is copied through unchanged.
			text.append(rtf, done, image == null ? i : at);
			if (image != null) {
				text.append("{\\uc0\\u").append((short) (MARK + icons.size())).append(" }");
				icons.addElement(new ImageIcon(image));
			}
			done = i;
		}
		text.append(rtf.substring(done));
		int length = doc.getLength();
		super.read(new ByteArrayInputStream(text.toString().getBytes("ISO-8859-1")), doc, pos);
		StyledDocument styled = (StyledDocument) doc;
		// doc must be a StyledDocument. The inserted range is how much the length grew; swapping
		// one character for one space keeps the length, so the loop bounds stay valid.
		for (int i = pos; i < pos + doc.getLength() - length; i++) {
			int n = doc.getText(i, 1).charAt(0) - MARK;
			if (n >= 0 && n < icons.size()) {
				SimpleAttributeSet attributes = new SimpleAttributeSet(styled.getCharacterElement(i).getAttributes());
				StyleConstants.setIcon(attributes, (ImageIcon) icons.elementAt(n));
				doc.remove(i, 1);
				doc.insertString(i, " ", attributes);
			}
		}
	}
}
