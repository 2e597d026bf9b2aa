package sellerio.reportdesigner.util;

/** This interface defines all the format used in the reportdesingner bean. To
 * implements a new format, the user only need to implement getFormatType, 
 * format, getTextFormat methods.
 */
public interface IFormat {
	/**
	 * Codes returned by getFormatType. A text format starts with this code, as DateTimeFormat
	 * writes 3 (DATETIME) as its first field.
	 */
	int LOGICAL = 0;
	int NUMERIC = 1;
   int LOCALENUMERIC = 2;
	int DATETIME = 3;
	 int LOCALEDATETIME = 4;
	int STRING = 5;
	int BARCODE = 6;
	int IMAGEURL = 7;
	int TEXTURL = 8;

	/** Get the format type of the IFormat object
	 * @return The format type
	 */
	public int getFormatType();
	
	/** Format the given object according the IFormat object.
	 * @param o The object that to be formatted according the IFormat object. 
	 * It may numeric, date/time, string.
	 * @return A formated string represents the object.
	 */
	public String format(Object o);
	
	/** Get the str format of the IFormat object.
	 * @return the string format of the IFormat object.
	 */
	public String getTextFormat();
}
