package sellerio.reportdesigner.ReportElements;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.rtf.RTFUtil;

/**
 * A report cell holding raw RTF bytes, a list of named formats (key, IFormat, Integer type), an
 * ordered list of format-map keys and multi-column layout settings. It is stored either as binary
 * or as XML.
 */
public class ReportRTFObject extends ReportCell{
	//Variables to store information for Report.
	private byte[] data=null;
	public static final String XMLTAG="RTFOBJECT";//XML Tag for RTFText.
	private Vector formats=new Vector();//Vector of format nodes. Each node represented as
					//an object array.
	private Vector formatMap=new Vector();//The vector is a vector of Strings
						//String[i]-The key in the format
	private boolean borderClosed=false;//Indicates the border of RTF was closed at the time
					   //selection happened.

	//The following determines the sub-settings of the cell.
	private double spacing=0.25;
	private int columnCount=1;


	/**
	* Creates an RTF object with the specified data.
	*/
	public ReportRTFObject(byte[] data){
		this.data=data;
	}

	/**
	* Sets data and format information for the internal RTF.
	*@param data The data to be stored in internal RTF.
	*@param formatMap The format map used to apply formats in case of a merge operation.
	*/
	public void setData(byte[] data,Object[] formatMap){
		this.data=data;
		this.formatMap = new Vector();
		if (formatMap!=null){
			// The elements are copied into a fresh vector, so later changes to the caller's array
			// do not reach this object. A null array leaves an empty map.
			for (int i=0;i<formatMap.length;i++) this.formatMap.addElement(formatMap[i]);
		}
	}

	/**
	*Returns the full text of this RTF
	*/
	public String getFullText(Report report,ReportTable table){
		// The format map is passed as the array copy from getFormatMap, never the live vector.
		return RTFUtil.getFullText(getData(),getFormatMap(),getFormats(),report,table);
	}

	/**
	* The default constructor.
	*/
	public ReportRTFObject(){
	}

	/**
	* Copies information of another object into this object.
	* Note: The data is copied into a new array, but the formats and the format map are shared
	* by reference with the original object.
	*@param object The object being copied in this object.
	*/
	public void copy(ReportRTFObject object){
		super.copy(object);
		this.data=null;
		if (object.data!=null){
			this.data=new byte[object.data.length];
			for (int i=0;i<this.data.length;i++) this.data[i]=object.data[i];
		}
		// The vectors are shared, so addFormat or removeFormat on either object changes both.
		this.formats=object.formats;
		this.formatMap=object.formatMap;
		this.columnCount=object.columnCount;
		this.spacing=object.spacing;
		// Only copy carries the HTML export locations; deepCopy leaves them as they were.
		this.saveDir=object.saveDir;
		this.saveURL=object.saveURL;
		this.saveFileName=object.saveFileName;
	}


	/**
	* Copies information of another object into this object.
	* Note: The data is deep copied.
	*@param object the object that will be copied in this object.
	*/
	public void deepCopy(ReportRTFObject object){
		super.deepCopy(object);
		this.data=null;
		if (object.data!=null){
			this.data=new byte[object.data.length];
			for (int i=0;i<this.data.length;i++) this.data[i]=object.data[i];
		}
		this.formats=(object.formats==null)?null:new Vector(object.formats);
		this.formatMap=(object.formatMap==null)?null:new Vector(object.formatMap);
		this.columnCount=object.columnCount;
		this.spacing=object.spacing;
	}

	/**
	*Copies the information of the specified item to this item.
	*@param object The object being copied.
	*/
	public void copyTemplate(ReportRTFObject object){this.copy(object);}

	/**
	*Applies the information of the specified item to this item.
	*@param object The object whose settings will be applied to this object.
	*/
	public void applyTemplate(ReportRTFObject object){this.copy(object);}


	/**
	* Writes this object to the DataOutput data stream.
	*@param output
	*@exception IOException
	*/
	public void write(DataOutput output)throws IOException{
		// The field order here must match read: the base cell, then column count, spacing, data
		// flag, data, formats and format map.
		super.write(output);
		//All the settings.
		output.writeInt(columnCount);
		output.writeDouble(spacing);

		//Writes the dataformat to the stream.
		if (this.data!=null){
			// The flag tells a null array apart from an empty one, so null data reads back as
			// null.
			output.writeBoolean(true);
			//The data.
			output.writeInt(this.data.length);
			for (int i=0;i<this.data.length;i++) output.writeByte(this.data[i]);
		}else{
			output.writeBoolean(false);
		}

		//Writes all the formats to the buffer.
		if (this.formats!=null){
			// Each entry must be an Object[] of String, IFormat and Integer, or the casts below
			// throw ClassCastException.
			output.writeInt(this.formats.size());
			for (int i=0;i<this.formats.size();i++){
				Object[] node=(Object[])this.formats.elementAt(i);
				//The key (String)
				IOUtil.writeStr(output,(String)node[0]);
				//The format
				FormatUtil.writeDataFormat(output,(IFormat)node[1]);
				//The type
				output.writeInt(((Integer)node[2]).intValue());
			}
		}else{
			// A null vector is written as a count of zero, so the layout stays fixed and reads
			// back as an empty vector.
			output.writeInt(0);//0 for the size of the formats.
		}

		//Writes all the formatKeys to map the formats.
		if (this.formatMap!=null){
			output.writeInt(this.formatMap.size());
			for (int i=0;i<this.formatMap.size();i++){
				IOUtil.writeStr(output,(String)this.formatMap.elementAt(i));
			}
		}else{
			output.writeInt(0);//0 for the size of the formatKeysMap
		}
	}

	/**
	* Saves this object to the "DataOutput" data stream, the XML way.
	*@param output
	*@param writeTag
	*@exception IOException
	*/
	public void writeXML(DataOutput output,boolean writeTag)throws IOException{
		// Passing false lets a caller wrap the fields in its own element. The base class is always
		// called with false so its fields land inside this element.
		if (writeTag) output.writeBytes("<" + XMLTAG + ">\n");
		//Write data that is common to all cells.
		super.writeXML(output,false);

		output.writeBytes("<" + XMLTAG + "_COLUMNCOUNT>" + columnCount + "</" + XMLTAG + "_COLUMNCOUNT>\n");
		output.writeBytes("<" + XMLTAG + "_COLUMNSPACING>" + spacing + "</" + XMLTAG + "_COLUMNSPACING>");

		//Writes the dataformat to the stream.
		if (this.data!=null){
			// readXML reverses this with IOUtil.textToBytes. Format nodes and map entries are
			// written only when data is present.
			output.writeBytes("<" + XMLTAG + "_DATA><![CDATA[" + IOUtil.bytesToText(this.data) + "]]></" + XMLTAG + "_DATA>");
			for (int i=0;i<this.formats.size();i++){
				Object[] node=(Object[])this.formats.elementAt(i);
				output.writeBytes("<" + XMLTAG + "_FORMATNODE>");
				//The key (String)
				output.writeBytes("<NAME>" + XMLUtil.encodeXML(String.valueOf((String)node[0])) + "</NAME>");
				//The format
				FormatUtil.writeXMLDataFormat(output,(IFormat)node[1]);
				//The type
				output.writeBytes("<TYPE>" + ((Integer)node[2]).toString() + "</TYPE>");
				output.writeBytes("</" + XMLTAG + "_FORMATNODE>\n");
			}
			for (int i=0;i<this.formatMap.size();i++){
				output.writeBytes("<" + XMLTAG + "_FORMATMAP>");
				output.writeBytes("<NAME>" +
						XMLUtil.encodeXML(String.valueOf((String)this.formatMap.elementAt(i))) + "</NAME>");
				output.writeBytes("</" + XMLTAG + "_FORMATMAP>\n");
			}
		}



		if (writeTag) output.writeBytes("</" + XMLTAG + ">\n");
	}

	/**
	* Creates and loads an RTF object from the XML data stream.
	*@param node The XML node that contains a cell representation.
	*@param version The version of the format used.
	*@exception Exception
	*/
	public static ReportRTFObject createReportRTFObject(Node node,int version)throws Exception{
		// The element name is matched without regard to case.
		if (!node.getNodeName().equalsIgnoreCase(XMLTAG)) throw new Exception("'" + XMLTAG + "' element expected, but found '" + node.getNodeName() + "' element.");
		ReportRTFObject cell = new ReportRTFObject(null);
		cell.readXML(node,version);
		return cell;
	}


	/**
	* Reads an XML node into this object.
	*@param node The XML node containing this object.
	*@param version The version of the report file.
	*/
	public void readXML(Node node,int version)throws Exception{
		super.readXML(node,version);

		NodeList nodes=node.getChildNodes();//All child nodes.
		int i;
		Node node1;
		// Fields are reset first, so missing child elements leave null data and empty vectors
		// rather than earlier values.
		this.data=null;

		//The attributes apart from the common attributes to all the cells.
		this.formats=new Vector();
		this.formatMap = new Vector();

		for (i=0;i<nodes.getLength();i++){
			node1=nodes.item(i);
			if (node1.getNodeName().equalsIgnoreCase(XMLTAG+"_DATA")){
				this.data = IOUtil.textToBytes(LoadXMLReportHelper.readCDATA(node1));
			}else if (node1.getNodeName().equalsIgnoreCase(XMLTAG+"_FORMATNODE")){
				NodeList nodes1=node1.getChildNodes();
				Object[] formatNode=new Object[3];
				for (int j=0;j<nodes1.getLength();j++){
					node=nodes1.item(j);
					if (node.getNodeName().equalsIgnoreCase("NAME")){
						formatNode[0]=LoadXMLReportHelper.readText(node);
					}else if (node.getNodeName().equalsIgnoreCase("TYPE")){
						formatNode[2]=new Integer(LoadXMLReportHelper.readText(node));
					}else if (formatNode[1]==null){
						formatNode[1]=FormatUtil.readXMLDataFormat(node,version);
					}
				}
				// A format node missing its name, format or type is dropped without error.
				if (formatNode[0]!=null && formatNode[1]!=null && formatNode[2]!=null) this.formats.addElement(formatNode);
			}else if (node1.getNodeName().equalsIgnoreCase(XMLTAG+"_FORMATMAP")){
				NodeList nodes1=node1.getChildNodes();
				for (int j=0;j<nodes1.getLength();j++){
					node=nodes1.item(j);
					if (node.getNodeName().equalsIgnoreCase("NAME")){
						this.formatMap.addElement(LoadXMLReportHelper.readText(node));//The key in the format
					}
				}

			}else if (node1.getNodeName().equalsIgnoreCase(XMLTAG+"_COLUMNCOUNT")){
				// A non-numeric value throws NumberFormatException.
				columnCount=Integer.parseInt(LoadXMLReportHelper.readText(node1));
			}else if (node1.getNodeName().equalsIgnoreCase(XMLTAG+"_COLUMNSPACING")){
				spacing=Double.parseDouble(LoadXMLReportHelper.readText(node1));
			}
		}
	}

	/**
	* Creates an RTF object and reads it from the specified data stream.
	*@param input The data stream.
	*@param version The version used to define the read format.
	*@exception Exception.
	*/
	public static ReportRTFObject createReportRTFObject(DataInput input,int version)throws Exception{
		ReportRTFObject cell=new ReportRTFObject(null);
		cell.read(input,version);
		return cell;
	}

	/**
	* Read an object from the specified data stream to this object.
	*@param input The data stream from which the object is read from.
	*@param version The version used to define the read format.
	*@exception Exception.
	*/
	public void read(DataInput input,int version)throws Exception{
		super.read(input,version);
		//All the settings.
		if (version>=76 || (version>=52 && version<70)){
			//All the settings are present.
			columnCount=input.readInt();
			spacing=input.readDouble();
		}
		//Reads the dataformat from the stream.
		if (input.readBoolean()){
			//The data.
			int length=input.readInt();
			// A negative length would otherwise reach the ByteArrayOutputStream constructor, which
			// throws IllegalArgumentException. This check reports the bad length instead.
			if (length<0) throw new IOException("Invalid RTF data length: " + length);
			// The buffer grows as bytes arrive, so a large declared length on a short stream fails
			// at end of input instead of allocating the whole array up front.
			this.data=readBytes(input,length);
		}

		// Fresh vectors mean versions below 50, which carry no formats, end with empty vectors.
		this.formats=new Vector();
		this.formatMap = new Vector();
		//Reads the format keys, formats to a vector.
		if (version>=50){
			// The formats count comes first, then each entry as key, format and type, then the map
			// count and keys. This is the same order that write uses.
			int temp=input.readInt();
			for (int i=0;i<temp;i++){
				Object[] format=new Object[3];
				format[0]=IOUtil.readStr(input);//The format key.
				//The format.
				format[1]=FormatUtil.readDataFormat(input,version);
				//The format type
				format[2]=new Integer(input.readInt());

				this.formats.addElement(format);
			}
			//Reads the formatMap
			temp=input.readInt();
			for (int i=0;i<temp;i++){
				this.formatMap.addElement(IOUtil.readStr(input));
			}
		}
	}

	/**
	* Reads the given number of bytes, growing the buffer as the data arrives.
	*/
	private static byte[] readBytes(DataInput input,int length)throws IOException{
		// The initial capacity is capped at one chunk. A length of 20000 is read as 8192, 8192 and
		// 3616 bytes. A length of 0 returns an empty array.
		ByteArrayOutputStream buffer=new ByteArrayOutputStream(Math.min(length,8192));
		byte[] chunk=new byte[8192];
		int remaining=length;
		while (remaining>0){
			int n=Math.min(remaining,chunk.length);
			// readFully throws EOFException if the stream ends before n bytes arrive.
			input.readFully(chunk,0,n);
			buffer.write(chunk,0,n);
			remaining-=n;
		}
		return buffer.toByteArray();
	}

	/**
	*Returns a vector that contains all of the formats for this internal RTF.
	*Each format is an array of <code>Objects</code> in which:
	*1- The first object is a <code>String</code> specifying the name of
	*the format;2-The second object is an <code>IFormat</code> that represents
	*the data format;3-The third object is an <code>Integer</code> that specifies
	*the type of the format.
	*@return the collection of formats in this internal RTF.
	*/
	public Vector getFormats(){
		return this.formats;
	}

	/**
	*Sets the format vector that contains all of the formats for this internal RTF.
	*<code>formats</code> should be a <code>Vector</code> of <code>Object</code> arrays
	*in which the first element
	*is a <code>String</code> specifying the key of the format;the second element
	*is an <code>IFormat</code> specifying the format and the third element
	*is an <code>Integer</code> specifying the type of the format.
	*@param formats The format vector that contains all the formats for this internal RTF.
	*/
	public void setFormats(Vector formats){
		// A null argument becomes an empty vector. Otherwise the caller's vector is kept by
		// reference.
		if (formats!=null) this.formats=formats;
		else this.formats=new Vector();
	}

	/**
	*Returns One of the formats with the given key name (<code>name</code>).
	*This is designed to simplify the lookup for a format from the format
	*collection of this RTF cell.
	*@param name The key name of the format.
	*@return The format with the given key name (<code>name</code>).
	*/
	private IFormat getFormat(String name){
		// Returns the first match; addFormat keeps at most one entry per key.
		if (formats==null) return null;
		for (int i=0;i<formats.size();i++){
			Object[] format=(Object[])formats.elementAt(i);
			if (format[0].equals(name)){
				return (IFormat)format[1];
			}
		}
		return null;
	}

	/**
	*Sets the data for the internal RTF.
	*@param data The data for the internal RTF.
	*/
	public void setData(byte[] data){
		// The cast selects the Vector overload.
		setData(data,(Vector)null);
	}

	/**
	*Sets the data and the format map for the internal RTF.
	*@param data The data for the internal RTF.
	*@param formatMap The format map for the internal RTF used to
	*group formats from the format vector together.
	*/
	public void setData(byte[] data,Vector formatMap){
		// Unlike the Object[] overload, the vector is stored by reference, not copied.
		this.data=data;
		if (formatMap==null) this.formatMap=new Vector();
		else this.formatMap=formatMap;
	}

	/**
	*Adds the specific format (<code>format</code>) to the vector of formats for this RTF.
	*<code>formatName</code> is the name of the format,<code>format</code> is the format being added.
	*<code>type</code> is the type of the format.
	*@param formatName The name of the format.
	*@param format The format being added to the collection.
	*@param type The type of the format.
	*/
	public void addFormat(String formatName,IFormat format,int type){
		if (formats==null) formats=new Vector();

		//Removes the elements if they already exist.
		for (int i=formats.size()-1;i>=0;i--){
			// Scanning runs from the end, so removing an entry does not shift entries not yet
			// visited.
			Object[] format1=(Object[])formats.elementAt(i);
			if (format1[0].equals(formatName)){
				formats.removeElementAt(i);
			}
		}

		//Adds the element to the vector.
		Object[] newFormat=new Object[3];
		newFormat[0]=formatName;
		newFormat[1]=format;
		newFormat[2]=new Integer(type);
		formats.addElement(newFormat);
	}

	/**
	*Removes the specific format (<code>formatName</code>) from the vector of formats for
	*this RTF (<code>formatName</code> is the key name of the format being removed).
	*@param formatName The name of the format being removed.
	*/
	public void removeFormat(String formatName){
		for (int i=formats.size()-1;i>=0;i--){
			Object[] format1=(Object[])formats.elementAt(i);
			if (format1[0].equals(formatName)){
				formats.removeElementAt(i);
			}
		}
	}

	/**
	*Returns the internal RTF data as a byte array.
	*@return The data of the internal RTF.
	*/
	public byte[] getData(){
		return this.data;
	}

	/**
	*Returns "true" if the RTF border was closed at the time
	*the selection happened; "false" otherwise.
	*@return "true" if the RTF border was closed; "false" otherwise.
	*/
	public boolean isBorderClosed(){
		return borderClosed;
	}

	/**
	*Sets whether the RTF border was closed at the time
	*the selection happened.
	*@param closed "True" if the RTF border was closed; "false" otherwise.
	*/
	public void setBorderClosed(boolean closed){
		this.borderClosed=closed;
	}

	/**
	*Sets the spacing between each column in the RTF cell.
	*The spacing is specified in inches. The spacing
	*should be non-negative; otherwise "IllegalArgumentException"
	*is thrown.
	*@param spacing The spacing between each column in the RTF
	*cell. It should be a non-negative value expressed in inches.
	*@throws IllegalArgumentException if <code>spacing</code>
	*is a negative value.
	*/
	public void setColumnSpacing(double spacing)throws IllegalArgumentException{
		if (spacing<0) throw new IllegalArgumentException("Column spacing must be non-negative.");
		this.spacing=spacing;
	}

	/**
	*Returns the spacing between each column in the RTF cell expressed in inches.
	*@return The spacing between each column in the RTF cell (in inches).
	*/
	public double getColumnSpacing(){
		return spacing;
	}

	/**
	*Sets the number of columns displayed for the RTF cell.
	*<code>count</code> should be a number between 1 and 4 inclusive;
	*otherwise "IllegalArgumentException" is thrown.
	*@param count The number of columns displayed for the RTF cell.
	*It should be between 1 and 4 inclusive.
	*@throws IllegalArgumentException if <code>count</code> is not
	*between 1 and 4 inclusive.
	*/
	public void setColumnCount(int count)throws IllegalArgumentException{
		if (count<1 || count>4) throw new IllegalArgumentException("Column count must be between 1 and 4 inclusive.");
		this.columnCount=count;
	}

	/**
	*Returns the desired (not exact) number of columns set for the RTF cell.
	*The actual number of columns is computed by <code>getActualColumnCount</code>.
	*@return The desired (not exact) number of columns set for the RTF cell.
	*/
	public int getColumnCount(){
		return columnCount;
	}

	/**
	*Returns the actual number of columns being used
	*by the RTF cell. This number is calculated based
	*on the desired number of columns, the size of the cell
	*as well as the spacing needed between each column.
	*/
	public int getActualColumnCount(){
		// Each column needs at least one unit of width plus spacing between columns. With spacing
		// 0.25 and 4 columns, width 5 fits all 4 (4 + 3 × 0.25 = 4.75). Width 4 does not, so the
		// count drops to 3 (3.5).
		int newCount=this.columnCount;

		while (newCount+(newCount-1)*this.spacing>this.getWidth()) newCount--;

		// With a width under 1 the loop can fall to 0 or below; at least one column is always
		// returned.
		if (newCount<1) newCount=1;
		return newCount;
	}

	/**
	*Returns the actual column width being used
	*by the RTF cell based on the calculated <code>actual
	*colum count</code> (see <code>ReportRTFObject#getActualColumnCount</code>).
	*Again, the number of column being used varies based on the
	*desired number of columns as well as the size of the cell and
	*the spacing needed between each column.
	*@see ReportRTFObject#getActualColumnCount
	*@return The column width.
	*/
	public double getColumnWidth(){
		double width=0;
		if (this.getActualColumnCount()>1){
			// One spacing is added to the width so each column owns one gap. For width 4, spacing
			// 0.25 and 3 columns: 4.25 / 3 − 0.25 ≈ 1.1667, and 3 × 1.1667 + 2 × 0.25 = 4.
			width=((this.getWidth()+this.getColumnSpacing())/(double)this.getActualColumnCount())-this.getColumnSpacing();

			// A negative result is clamped to 0.
			if (width>0) return width;
			else return 0;
		}else{
			// A single column uses the full width, and spacing is ignored.
			return this.getWidth();
		}
	}

	/**
	*Returns the format map for the formats in the internal RTF.
	*The format map should be provided in case the internal RTF is
	*to be merged with another one.
	*@return The format map for the formats in the internal RTF.
	*/
	public Object[] getFormatMap(){
		// A new array is returned each time, so changing it does not alter the stored map. A null
		// map gives an empty array.
		if (this.formatMap==null) return new Object[0];

		//Return as an array.
		Object[] formatMap=new Object[this.formatMap.size()];
		for (int i=0;i<formatMap.length;i++) formatMap[i]=this.formatMap.elementAt(i);
		return formatMap;
	}

	private String saveDir=null;
	private String saveURL=null;
	private String saveFileName=null;

	/**
	*Sets the HTML parameters used to export the internal RTF cell to HTML.
	*/
	public void setHTMLParameters(String saveDir,String saveURL,String fileName){
		this.saveDir=saveDir;
		this.saveURL=saveURL;
		this.saveFileName=fileName;
		// If either the directory or the URL is missing, all three values are cleared, so both
		// getters return null together.
		if (this.saveURL==null || this.saveDir==null){
			this.saveDir=null;
			this.saveURL=null;
			this.saveFileName=null;
		}else{
			//Take care of the "\"
			this.saveDir=this.saveDir.replace('\\','/');

			//Make sure that they end with '/'.
			if (!this.saveDir.endsWith("/")) this.saveDir+='/';
			// The directory has its backslashes turned into '/', and both the directory and the
			// URL end with '/', so the file name can be appended directly; "C:\out" becomes
			// "C:/out/".
			if (!this.saveURL.endsWith("/")) this.saveURL+='/';
		}
	}

	/**
	*Returns the location in the file system
	*where the RTF cell exists in HTML format.
	*@return The location in the file system
	*where the RTF cell exists in HTML format.
	*/
	public String getSavedFileLocation(){
		if (saveDir==null) return null;
		else return saveDir+saveFileName;
	}

	/**
	*Returns the location as a URL where the RTF cell (in HTML format)
	*is stored.
	*@return The location as a URL where the RTF cell (in HTML format)
	*is stored.
	*/
	public String getSavedFileURL(){
		if (saveURL==null) return null;
		else return saveURL+saveFileName;
	}


}
