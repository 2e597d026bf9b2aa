package sellerio.reportdesigner.util.rtf;

/**
 * Reads rich text into an RTFStyledDocument.
 */
public class RTFEditorKit extends javax.swing.text.rtf.RTFEditorKit {
}
