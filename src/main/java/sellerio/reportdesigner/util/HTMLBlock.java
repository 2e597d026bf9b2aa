package sellerio.reportdesigner.util;

/** 
  Holds a block of html text together with its height in pixels, and provides
  the file naming convention for paged html output.
  */
public class HTMLBlock {
	
	private String htmlText = null;
	private int heightInPixels = 0;
	
	public HTMLBlock(String htmlText, int heightInPixels){
		this.htmlText = htmlText;
		this.heightInPixels = heightInPixels;
	}
	
	public void setText(String htmlText){
		this.htmlText = htmlText;
	}
	
	public String getText(){
		return htmlText;
	}
	
	public void setHeight(int heightInPixels){
		this.heightInPixels = heightInPixels;
	}
	
	public int getHeight(){
		return heightInPixels;
	}
	
	//File naming convention
	public static final String getFirstFileName(String hname) {
		return hname + ".html";
	}
	/**
	 * Page 3 and later point to hname_(n-1).html; page 2 or below points to the first file.
	 */
	public static final String getPreviousFileName(int pageNumber, int maxHtmlPages, String hname){
		if(pageNumber > 2)
			return hname + "_" + (pageNumber - 1) + ".html";
		else
			return getFirstFileName(hname);
	}
	/**
	 * Page 1 is hname.html. When maxHtmlPages is 1 or more, every page from maxHtmlPages on shares
	 * the _LAST file; below 1 there is no cap.
	 */
	public static final String getCurrentFileName(int pageNumber, int maxHtmlPages, String hname){
		if(pageNumber < 2)
			return getFirstFileName(hname);
		if(maxHtmlPages >= 1 && pageNumber >= maxHtmlPages)
			return getLastFileName(hname);
		else
			return hname + "_" + pageNumber + ".html";
	}
	/**
	 * Switches to _LAST one page early, since the next page is pageNumber + 1.
	 */
	public static final String getNextFileName(int pageNumber, int maxHtmlPages, String hname){
		if(pageNumber >= (maxHtmlPages-1) && maxHtmlPages >= 1)
			return getLastFileName(hname);
		else
			return hname + "_" + (pageNumber + 1) + ".html";
	}
	public static final String getLastFileName(String hname) {
		return hname + "_LAST.html";
	}
}
