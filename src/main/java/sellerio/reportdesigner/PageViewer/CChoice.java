package sellerio.reportdesigner.PageViewer;

import java.awt.Choice;

/**
 * Replacement for <code>java.awt.Choice</code>. Implemented by extension of
 * original class.
 */
public class CChoice extends Choice 
{
}
