/*
 * Caches AWT fonts in one static table shared by all callers, keyed by style, size and family, so
 * a repeated request such as style 1, size 12, "Arial" (key "1_12_Arial") returns the same
 * instance.
 */
package sellerio.common.util.internal;

import java.awt.Font;
import java.util.Hashtable;

/**
 * FontTable re-uses fonts instead of creating a new one on each request.
 **/
public class FontTable {
  private static int FONT_TABLE_SIZE = 200;
  private static int fontCt = 0;
  private static Hashtable fontTbl = new Hashtable();

  public static Font newFont(String family, int style, int size) {
	StringBuffer sb = new StringBuffer();
        sb.append(style).append("_").append(size).append("_").append(family);
    String key = sb.toString();
	Font f = (Font)fontTbl.get(key);
    if (f != null) {
      return f;
    } else {
        // The check runs before each insert, so the table grows to 201 entries and the next miss
        // empties it.
        if (fontCt>FONT_TABLE_SIZE) {
          //empty if larger than size
          fontTbl.clear();
          fontCt = 0;
	    }
    	f = new Font(family, style, size);
    	fontTbl.put(key, f);
    	fontCt++;
	return f;
    }
  }

  /**
   * Builds a new font directly and neither reads nor fills the cache.
   */
  public static Font clone(Font f) {
	return new Font(f.getName(),f.getStyle(),f.getSize());
  }

}
