package sellerio.reportdesigner.util.rtf;

import javax.swing.text.DefaultStyledDocument;

/**
 * The styled document that RTFUtil reads rich text into.
 */
public class RTFStyledDocument extends DefaultStyledDocument {
}
