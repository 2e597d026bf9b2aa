/*
 * Represents a report cell that stands for a sub-report stored as a file, keeps that sub-report's
 * serialized bytes, and turns it into loaded Report objects for the parent report. The binary form
 * written by write and writeByteArray is the cell data, then the file name, then a flag with a
 * length and the sub-report bytes, then a flag with a count and the parameter-map formulas. read
 * and readByteArray consume that same order. loadReport and reloadReportWithParameters resolve the
 * sub-report's query parameters from parent prompts and parameterMap formulas, then reuse Report
 * objects from reportCache. copy and deepCopy share that cache by reference with the source
 * object.
 */
package sellerio.reportdesigner.ReportElements;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.report.FormulaParser;
import sellerio.reportdesigner.report.LoadReport;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.Parameter;
import sellerio.reportdesigner.report.ReadDataFile;
import sellerio.reportdesigner.report.ReloadReport;
import sellerio.reportdesigner.report.Report;
import sellerio.reportdesigner.report.WriteDataFile;
import sellerio.reportdesigner.util.IExportConstants;
import sellerio.reportdesigner.util.IReport;
import sellerio.reportdesigner.util.ISubReport;

public class SubReportObject extends ReportCell implements Serializable
{
	/**
	 * Prefix put in front of every file name generated by the String constructor.
	 */
	public static final String SUBREPORT_DIR = "SubReport/";

	private String filename = "";
	private ISubReport subReport = null;
	public static final String XMLTAG = "SUBREPORTOBJECT";
	private boolean useAbsolutePath = false;
	/**
	 * Raw bytes given to setBytes; getBytes returns them in preference to exporting the loaded
	 * sub-report.
	 */
	private byte[] subreportData = null;
	/**
	 * Position i holds the formula for the sub-report's i-th query parameter; a null entry or a
	 * missing position leaves that parameter unmapped.
	 */
	private String[] parameterMap = null;

	/**
	 * Keys are a Vector of resolved parameter values, the fixed no-parameter marker string, or the
	 * fixed "temporarySpecialParameterizedReport" key that holds the most recently loaded report.
	 */
	private Hashtable reportCache = new Hashtable();
	/**
	 * Upper bound for reportCache; the eviction loops run before an insert until the size is at
	 * most CACHE_SIZE - 1.
	 */
	private int CACHE_SIZE = 50;

	private String chartPath = null;
	private String imagePath = null;
	private String saveDir = null;
	private String saveURL = null;
	private String saveFileName = null;

	/**
	 * Builds a unique relative name from the given path. For example, "C:\\rpt\\My Sales.xml"
	 * becomes "My Sales", then "SubReport/My_Sales_sub"; if "SubReport/My_Sales_sub.rpt" already
	 * exists, the next candidates tried are "_sub_0", "_sub_1" and so on.
	 */
	public SubReportObject(String filename)
	{
		if(filename == null)
			filename = "";
		// Both separators are stripped so Windows and Unix paths give the same base name.
		String temp1 = filename.substring(filename.lastIndexOf("\\")+1);
		temp1 = temp1.substring(temp1.lastIndexOf("/")+1);

		if(temp1.toUpperCase().endsWith(".RPT"))
			temp1 = temp1.substring(0, temp1.length() - 4);
		if(temp1.toUpperCase().endsWith(".XML"))
			temp1 = temp1.substring(0, temp1.length() - 4);
		temp1 = temp1.replace(' ', '_');
		temp1 = SUBREPORT_DIR + temp1;

		Applet temp2 = ServerMessage.getApplet();
		if(useAbsolutePath == true) {
			if((ServerMessage.useServer == false) && (temp2 != null))
				temp1 = IOUtil.getCodeBase(temp2) + temp1 + "_sub";
			else
				temp1 = IOUtil.getWorkingDirectory() + File.separator + temp1 + "_sub";
		}
		else {
			temp1 = temp1 + "_sub";
		}

		// The base name is kept apart so the counter replaces the previous suffix instead of
		// piling up, giving "_sub_1" rather than "_sub_0_1".
		String temp3 = temp1;
		int temp4 = 0;
		try
		{
			// Any exception from the existence check ends the search and keeps the current
			// candidate.
			while(new FileInfo(temp1 + ".rpt").exists())
			{
				temp1 = temp3 + "_" + (temp4++);
			}
		}
		catch(Exception e)
		{}
		this.filename = temp1 + ".rpt";
		this.setText(this.filename);
	}


	/**
	 * Used by the static factories, which fill the fields from XML or a binary stream afterwards.
	 */
	public SubReportObject()
	{ 
	}


	/**
	 * Shares the source's reportCache Hashtable rather than cloning it, so both cells see and
	 * evict the same cached reports. saveDir, saveURL, saveFileName and subreportData are not
	 * copied.
	 */
	public void copy(SubReportObject obj)
	{
		super.copy(obj);

		filename = obj.getFileName();
		bytearray = obj.getByteArray();
		if(obj.subReport != null) {
			try {
				// Reflection wraps the source's Report in a new SubReport. Any failure is
				// swallowed and leaves this object's subReport as it was.
				Class reportClass = Class.forName("sellerio.reportdesigner.report.Report");
				Class subReportClass = Class.forName("sellerio.reportdesigner.ReportAPI.SubReport");
				Constructor subReportConstr = subReportClass.getConstructor(new Class[] {reportClass});
				subReport = (ISubReport) subReportConstr.newInstance(new Object[] {obj.subReport.getReportInfo()});
			} catch (Exception e) {}
		}
		setParameterMap(obj.getParameterMap());
		this.reportCache = obj.reportCache;
		this.chartPath = obj.chartPath;
		this.imagePath = obj.imagePath;
	}

	/**
	 * Same as copy apart from calling super.deepCopy; the report cache is still shared by
	 * reference.
	 */
	public void deepCopy(SubReportObject obj)
	{
		super.deepCopy(obj);

		filename = obj.getFileName();
		bytearray = obj.getByteArray();	
		if(obj.subReport != null) {
			try {
				Class reportClass = Class.forName("sellerio.reportdesigner.report.Report");
				Class subReportClass = Class.forName("sellerio.reportdesigner.ReportAPI.SubReport");
				Constructor subReportConstr = subReportClass.getConstructor(new Class[] {reportClass});
				subReport = (ISubReport) subReportConstr.newInstance(new Object[] {obj.subReport.getReportInfo()});
			} catch (Exception e) {}
		}
		setParameterMap(obj.getParameterMap());
		reportCache = obj.reportCache;
		chartPath = obj.chartPath;
		imagePath = obj.imagePath;
	}

	public void copyTemplate(SubReportObject obj)
	{
	}

	public void applyTemplate(SubReportObject obj)
	{
	}

	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only where the argument's
	 * static type is SubReportObject. It compares the file name, chart path and image path,
	 * counting two nulls as equal; parameterMap and the embedded bytes are not compared.
	 */
	public boolean equals(SubReportObject obj)
	{
		if(obj == null)
			return false;
		if(obj == this)
			return true;
		if(super.equals(obj) == false)
			return false;
		if((filename == null) || (obj.getFileName() == null))
		{
			if((filename != null) || (obj.getFileName() !=null))
				return false;
		}
		else
		{
			if(filename.equals(obj.getFileName()) == false)
				return false;
		}
		if(chartPath != null && obj.chartPath != null) {
			if(!chartPath.equals(obj.chartPath))
				return false;
		} else if(chartPath != null || obj.chartPath != null){
				return false;
		} 
		if(imagePath != null && obj.imagePath != null) {
			if(!imagePath.equals(obj.imagePath))
				return false;
		} else if(imagePath != null || obj.imagePath != null){
				return false;
		} 
		return true;
	}

	public String getFileName()
	{
		return filename;
	}

	public void setFileName(String name)
	{
		filename = name;
	}

	/**
	 * When no bytes are held in memory, the sub-report file is read in full and embedded in the
	 * output. Unlike writeByteArray, it does not keep the bytes it read.
	 */
	public void write(DataOutput output) throws IOException
	{
		super.write(output);
		IOUtil.writeStr(output, filename);
		if(bytearray == null) {
			ByteArrayOutputStream outbyte = new ByteArrayOutputStream(2048);
			ReadDataFile rdFile = new ReadDataFile();
			// The stored name is resolved to a full path before it is opened.
			String tempfileName = LoadReport.generateFullName(filename);
			DataInputStream input = null;
			try {
				input = rdFile.getInputStream(tempfileName);

				// Copies the file one byte at a time until read returns -1.
				int temp = input.read();
				while(temp!=-1) {
					outbyte.write(temp);
					temp = input.read();
				}
				outbyte.close();

				byte tmp[] = outbyte.toByteArray();
				output.writeBoolean(true);
				output.writeInt(tmp.length);
				output.write(tmp);
			}
			catch(Exception e){
				// A false flag tells read and readByteArray that no length or bytes follow.
				output.writeBoolean(false);
			}
			finally {
				if(input != null)
					try { input.close(); } catch(IOException e) {}
			}
		} else {
			output.writeBoolean(true);
			output.writeInt(getByteArray().length);
			output.write(getByteArray());
		}

		if(parameterMap != null)
		{
			output.writeBoolean(true);
			output.writeInt(parameterMap.length);
			for(int i = 0; i < parameterMap.length; i++)
				IOUtil.writeStr(output, parameterMap[i]);
		}
		else
			output.writeBoolean(false);
	}

	/**
	 * Writes the same layout as write, but stores the bytes it read from the file through
	 * setByteArray, so later writes and loadReport use memory instead of the file.
	 */
	public void writeByteArray(DataOutput output) throws IOException
	{
		super.write(output);
		IOUtil.writeStr(output, filename);

		if(bytearray == null) {
			ByteArrayOutputStream outbyte = new ByteArrayOutputStream(2048);
			ReadDataFile rdFile = new ReadDataFile();
			String tempfileName = LoadReport.generateFullName(filename);
			DataInputStream input = null;
			try {
				input = rdFile.getInputStream(tempfileName);

				int temp = input.read();
				while(temp!=-1) {
					outbyte.write(temp);
					temp = input.read();
				}
				outbyte.close();

				byte tmp[] = outbyte.toByteArray();
				output.writeBoolean(true);
				output.writeInt(tmp.length);
				output.write(tmp);
				setByteArray(tmp);
			}
			catch(Exception e){
				System.out.println("write bytearray = false");
				output.writeBoolean(false);
			}
			finally {
				if(input != null)
					try { input.close(); } catch(IOException e) {}
			}
		} else {
			output.writeBoolean(true);
			output.writeInt(getByteArray().length);
			output.write(getByteArray());
		}

		if(parameterMap != null)
		{
			output.writeBoolean(true);
			output.writeInt(parameterMap.length);
			for(int i = 0; i < parameterMap.length; i++)
				IOUtil.writeStr(output, parameterMap[i]);
		}
		else
			output.writeBoolean(false);
	}

	/**
	 * writeAll adds the enclosing SUBREPORTOBJECT tags; the call to super passes false so the
	 * cell's fields go inside this element instead of getting their own wrapper.
	 */
	public void writeXML(DataOutput d, boolean writeAll) throws IOException
	{
		if(writeAll == true)
			d.writeBytes("<" + XMLTAG + ">\n");
		super.writeXML(d, false);
		d.writeBytes("<SUBREPORT_FILENAME>" + XMLUtil.encodeCDATA(filename) + "</SUBREPORT_FILENAME>\n");
		if(parameterMap != null)
		{
			for(int i = 0; i < parameterMap.length; i++)
					d.writeBytes("<PARAMETERMAP>" + XMLUtil.encodeXML(String.valueOf(parameterMap[i])) + "</PARAMETERMAP>");
		}
		if(writeAll == true)
			d.writeBytes("</" + XMLTAG + ">\n");
	}


	/**
	 * Checks the element name without regard to case before reading.
	 */
	public static SubReportObject createSubReportObject(Node element, int version) throws Exception
	{
		if(element.getNodeName().equalsIgnoreCase(XMLTAG) == false)
			throw new Exception("'" + XMLTAG + "' element expected, but found '" + element.getNodeName() + "' element.");
		SubReportObject b = new SubReportObject();
		b.readXML(element,version);
		return b;
	}

	/**
	 * filename is set to null first so a missing SUBREPORT_FILENAME child can be detected; if
	 * several are present, the last one wins. PARAMETERMAP children are kept in document order,
	 * and parameterMap is replaced only when at least one is found.
	 */
	public void readXML(Node element, int version) throws Exception
	{
		super.readXML(element,version);
	
		filename = null;
		Vector vec = new Vector();
		NodeList childNodes = element.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++)
		{
			Node node = childNodes.item(i);
			if(node.getNodeName().equalsIgnoreCase("SUBREPORT_FILENAME"))
				filename = LoadXMLReportHelper.readCDATA(node);
			if(node.getNodeName().equalsIgnoreCase("PARAMETERMAP"))
				vec.addElement(LoadXMLReportHelper.readText(node));
		}
		if(filename == null)
			throw new Exception("Invalid '" + XMLTAG + "' element. Missing 'SUBREPORT_FILENAME' attribute.");
	
		if(vec.size() > 0)
		{
			parameterMap = new String[vec.size()];
			for(int i = 0; i < parameterMap.length; i++)
				parameterMap[i] = vec.elementAt(i).toString();
		}
	}

	/**
	 * Defaults to the plain read path, which skips over any embedded bytes.
	 */
	public static SubReportObject createSubReportObject(DataInput input, int version) throws Exception
	{
		return createSubReportObject(input,version,false,false);
	}

	public static SubReportObject createSubReportObject(DataInput input, int version, boolean bytearray, boolean runtime) throws Exception
	{
		return createSubReportObject(input,version,bytearray,runtime,false);
	}

	/**
	 * bytearray picks readByteArray, which keeps the embedded bytes; otherwise read only advances
	 * past them.
	 */
	public static SubReportObject createSubReportObject(DataInput input, int version, boolean bytearray, boolean runtime, boolean export) throws Exception
	{
		SubReportObject b = new SubReportObject();
		if(bytearray==false) 
			b.read(input,version);
		else {
			b.readByteArray(input, version, runtime, export);
		}
		return b;
	}

	/**
	 * Follows the layout of write. When both running and exportType are true, the embedded bytes
	 * are written out to the file name instead of being kept on this object.
	 */
	public void readByteArray(DataInput input, int version, boolean running, boolean exportType) throws Exception
	{
		
		super.read(input,version);

		filename = IOUtil.readStr(input);

				if(input.readBoolean()) {
					int iSize = input.readInt();
					byte[] bArray = new byte[iSize];
					input.readFully(bArray);
		
					if(running && exportType) {
						WriteDataFile writeData = new WriteDataFile();
						writeData.output(bArray, filename);
					} else {
						setByteArray(bArray);
					}
						setText(filename);
				}
		// Streams of version 34 or lower carry no parameter-map block.
		if(version > 34)
		{
			if(input.readBoolean())
			{
				int size = input.readInt();
				parameterMap = new String[size];
				for(int i = 0; i < size; i++)
					parameterMap[i] = IOUtil.readStr(input);
			}
		}
	}

	/**
	 * Embedded bytes exist only from version 141 on; here they are read into a local array and
	 * dropped, which keeps the stream aligned for the parameter-map fields that follow.
	 */
	public void read(DataInput input, int version) throws Exception
	{

		super.read(input,version);

		filename = IOUtil.readStr(input);
		if(version >= 141){
				if(input.readBoolean()) {
					int tempsize = input.readInt();
					byte tmp[] = new byte[tempsize];
					input.readFully(tmp);
					setText(filename);
				}
		}
		
		if(version > 34)
		{
			if(input.readBoolean())
			{
				int size = input.readInt();
				parameterMap = new String[size];
				for(int i = 0; i < size; i++)
					parameterMap[i] = IOUtil.readStr(input);
			}
		}
	}

	public String toString()
	{
		return getText();
	}

	public SubReportObject(ISubReport subReport) {
		this.subReport = subReport;
	}

	/**
	 * Same as passing no parent report, so the sub-report is not registered with any parent.
	 */
	public ISubReport getSubReport() throws Exception {
		return getSubReport(null);
	}

	static Class subReportInterfaceClass;


	/**
	 * Asks QbReport through reflection whether it is in export-only mode and uses the answer as
	 * isFileWithExtension. If that lookup fails, the value stays false; prompting and design
	 * preview are always off here.
	 */
	public ISubReport getSubReport(IReport report) throws Exception {
		boolean forDesignPrev = false;
		boolean promptUserInput = false;
		boolean isFileWithExtension = false;
		try {
			Class qbReportClass = Class.forName("sellerio.reportdesigner.ReportAPI.QbReport");
			Method isForExportOnlyMethod = qbReportClass.getMethod("isForExportOnly", new Class[] {});
			isFileWithExtension = ((Boolean) isForExportOnlyMethod.invoke(null, new Object[] {})).booleanValue();
		} catch (Exception e) {}
		return getSubReport(promptUserInput, isFileWithExtension, forDesignPrev, report);
	}

	public ISubReport getSubReport(boolean promptUserInput, boolean isFileWithExtension, boolean forDesignPrev) throws Exception {
		return getSubReport(promptUserInput, isFileWithExtension, forDesignPrev, null);
	}
		
	/**
	 * Returns the object built earlier if there is one. Otherwise it loads a QbReport from
	 * filename, takes its Report and wraps it in a SubReport. Any exception returns null;
	 * subReport is assigned before the parent registration step, so a failure there still leaves
	 * it set for the next call.
	 */
	public ISubReport getSubReport(boolean promptUserInput, boolean isFileWithExtension, boolean forDesignPrev, IReport report) throws Exception {
		if( subReport != null)
			return subReport;
		
		try {
			Class reportClass = Class.forName("sellerio.reportdesigner.ReportAPI.QbReport");
			Constructor reportConstr = reportClass.getConstructor(new Class[] {  Class.forName("java.lang.Object"),
																			Class.forName("java.lang.String"),
																			boolean.class, boolean.class,
																			boolean.class, boolean.class});
			Method getReportInfoMethod = reportClass.getMethod("getReportInfo", new Class[] {});
			Object tempReportClass =  reportConstr.newInstance(new Object[] {ServerMessage.getParent(),
																			filename,
																			new Boolean(promptUserInput),
																			new Boolean(isFileWithExtension),
																			new Boolean(false),
																			new Boolean(forDesignPrev)});
			Report reportInfo = (Report) getReportInfoMethod.invoke(tempReportClass, new Object[] {});
			Class subReportClass = Class.forName("sellerio.reportdesigner.ReportAPI.SubReport");
			Constructor subReportConstr = subReportClass.getConstructor(new Class[] {Class.forName("sellerio.reportdesigner.report.Report")});
			subReport = (ISubReport) subReportConstr.newInstance(new Object[] {reportInfo});
			// Registration happens only when the parent's runtime class is exactly QbReport,
			// matched by class name, so subclasses are skipped.
			if(report!=null && report.getClass().getName().equals("sellerio.reportdesigner.ReportAPI.QbReport")){
				Method setReportObjectForSubReportsMethod = reportClass.getMethod("setReportObjectForSubReports", new Class[] {Class.forName("java.lang.String"),
																										(subReportInterfaceClass == null ? (subReportInterfaceClass = classForName("sellerio.reportdesigner.util.ISubReport")) : subReportInterfaceClass)});
				setReportObjectForSubReportsMethod.invoke(report, new Object[] {filename, subReport});	
			}

		} catch (Exception e) {
			return null;
		}
		
		return subReport;
	}


	/**
	 * Reports only whether a sub-report object has already been set or built; it does not try to
	 * load one.
	 */
	public boolean hasUsableReport()
	{
		if(subReport != null)
			return true;
		return false;
	}

	public void setParameterMap(String[] map)
	{
		parameterMap = map;
	}

	public String[] getParameterMap()
	{
		return parameterMap;
	}

	public Report loadReport(Report rInfo, ReportTable table) throws Exception
	{
		return loadReport(rInfo, table, false);
	}

	/**
	 * After the first successful load, the special key is present, so every later call goes
	 * straight to reloadReportWithParameters with that same Report object.
	 */
	public Report loadReport(Report rInfo, ReportTable table, boolean useDefaultInFormula) throws Exception
	{
		if(reportCache.get("temporarySpecialParameterizedReport") != null)
		{
			Report temp = (Report) reportCache.get("temporarySpecialParameterizedReport");
			return reloadReportWithParameters(temp, rInfo, table);
		}
		Vector paramVector = null;
		Object uniqueKey = null;
		// Only the data header is loaded so the sub-report's query parameters can be read without
		// loading the whole report.
		if(parameterMap != null)
		{
			LoadReport tmpLoadRpt = new LoadReport();
			if(bytearray==null) {
				tmpLoadRpt.loadDataHeaderOnly(getFileName());
			} else {
				tmpLoadRpt.loadDataHeaderOnly(new DataInputStream(new ByteArrayInputStream(bytearray)));
			}
			if(tmpLoadRpt.getDBInfo() instanceof QueryFileInfo)
			{
				QueryInParam[] subParams = ((QueryFileInfo) tmpLoadRpt.getDBInfo()).getInSet().getParameter();
				Object[] tempKeyList = new Object[subParams.length];
				for(int i = 0; i < subParams.length; i++)
				{
					// Each mapped formula is evaluated against the parent table at row -1. A null
					// result or an exception falls back to the parameter's default; unmapped
					// positions stay null. For example, map {"[Region]", null} gives {Region
					// value, null}.
					if(i < parameterMap.length && parameterMap[i] != null)
					{
						Object obj = null;
						try {
							FormulaParser fp = new FormulaParser(table, rInfo);
							obj = fp.getValue(-1,parameterMap[i]);
						}catch (Exception e) {}
						if(obj != null)
							tempKeyList[i] = obj;
						else
							tempKeyList[i] = subParams[i].getDefaultValue();
					}
				}
				paramVector = new Vector();
				paramVector.addElement(tempKeyList);
				// A Vector compares and hashes by its elements, so equal parameter values give the
				// same cache key. If the data source is not a query file, uniqueKey stays null and
				// the cache is neither checked nor filled under a parameter key.
				uniqueKey = new Vector(); 
				for(int i = 0; i < tempKeyList.length; i++)
					((Vector)uniqueKey).addElement(tempKeyList[i]);
			}
		}	
		else
		{
			uniqueKey = "<QB>No Parameter<QB>";
		}
		if(uniqueKey != null)
		{
			Object obj = reportCache.get(uniqueKey);
			if(obj != null)
				return (Report) obj;
		}
		// Removes a randomly placed entry by skipping 0 to CACHE_SIZE-1 keys and deleting the next
		// one, repeating while the cache is full.
		while(reportCache.size() > CACHE_SIZE - 1)
		{
			Enumeration keys = reportCache.keys();
			int skip = (int) Math.floor(Math.random() * (double) CACHE_SIZE);
			for(int i = skip; i > 0 && keys.hasMoreElements(); i--)
				keys.nextElement(); 
			reportCache.remove(keys.nextElement());
		}
		LoadReport tmp = new LoadReport();
		tmp.useDefaults = useDefaultInFormula;
		Report temp;

		// Without embedded bytes the report is loaded from the file; otherwise it is loaded from
		// the in-memory copy.
		if(bytearray == null)
			temp = tmp.loadReportFromFile(getFileName(), paramVector);
		else
			temp = tmp.loadReport(new DataInputStream(new ByteArrayInputStream(bytearray)),paramVector);

		// The loaded report takes the parent's preview security level, and the chart and image
		// paths when they are set.
		temp.setPreviewSecurityLevel(rInfo.getPreviewSecurityLevel());
		if(chartPath != null)
			temp.setChartPath(chartPath);
		if(imagePath != null)
			temp.setImagePath(imagePath);
		if (uniqueKey != null)
			reportCache.put(uniqueKey, temp);
		// The newest report also goes under the special key, which the early return at the top
		// reuses.
		reportCache.put("temporarySpecialParameterizedReport", temp);
		Report rptInfo = (Report) reportCache.get("temporarySpecialParameterizedReport");
		return reloadReportWithParameters(rptInfo, rInfo, table);
	}

	/**
	 * Works in two passes over rInfo's query parameters, changing their values in place. First,
	 * parent prompts with the same name are copied in; multi-value lists are taken only when both
	 * sides are multi-value and the list is not empty, and they are flattened into paramVector.
	 * Second, if parameterMap exists, its formulas override the values and paramVector is rebuilt
	 * only from mapped positions. For example, with parent A=5 and map {null,"[X]"} where X is 7,
	 * the first pass gives [5, B] and the second gives [7].
	 */
	public Report reloadReportWithParameters(Report rInfo, Report parentReport, ReportTable table) throws Exception
	{
		Vector paramVector = null;
		if(rInfo.dbInfo instanceof QueryFileInfo)
		{
			QueryInParam[] subParams = ((QueryFileInfo) rInfo.dbInfo).getInSet().getParameter();
			paramVector = new Vector();
			Vector pVector = parentReport.getQueryParameters();
			for(int i = 0; i < subParams.length; i++)
			{
				for(int j = 0; j < pVector.size(); j++)
				{
					Parameter subReportPrompt = (Parameter)pVector.elementAt(j);
					String promptname = subParams[i].getParamName();
					if(promptname.equals(subReportPrompt.getName()))
					{
						if(subParams[i] instanceof IQueryMultiValueInParam && subReportPrompt.isMultiValueParam())
						{
							Vector vec = subReportPrompt.getValues();
							if(vec != null && vec.size() > 0)
								((IQueryMultiValueInParam)subParams[i]).setValues(subReportPrompt.getValues());
						}
						else
						{
							Object o = subReportPrompt.getValue();
							if(o != null)
								subParams[i].setValue(o);
						}
					}
				}
				if(subParams[i] instanceof IQueryMultiValueInParam)
				{
					Vector vec = ((IQueryMultiValueInParam)subParams[i]).getValues();
					for(int j = 0; vec != null && j < vec.size(); j++)
						paramVector.addElement(vec.elementAt(j));
				}
				else
					paramVector.addElement(subParams[i].getValue());
			}
		}

		if(parameterMap != null && rInfo.dbInfo instanceof QueryFileInfo)
		{
			QueryInParam[] subParams = ((QueryFileInfo) rInfo.dbInfo).getInSet().getParameter();
			paramVector = new Vector();
			for(int i = 0; i < subParams.length; i++)
			{
				if(i < parameterMap.length && parameterMap[i] != null)
				{
					Object obj = null;
					try {
						FormulaParser fp = new FormulaParser(table, parentReport);
						obj = fp.getValue(-1,parameterMap[i]);
					}catch (Exception e) {
					}
					if(obj != null)
						subParams[i].setValue(obj);
					paramVector.addElement(subParams[i].getValue());
				}
			}
		}
	
		// The resolved values act as the cache key. On a miss the data is reloaded and the result
		// is cached under those values.
		if(paramVector != null)
		{
			Object obj = reportCache.get(paramVector);
			if(obj != null)
				return (Report) obj;
			while(reportCache.size() > CACHE_SIZE - 1)
			{
				Enumeration keys = reportCache.keys();
				int skip = (int) Math.floor(Math.random() * (double) CACHE_SIZE);
				for(int i = skip; i > 0 && keys.hasMoreElements(); i--)
					keys.nextElement(); 
				reportCache.remove(keys.nextElement());
			}
			// The reloaded Report returned here, not the input, is what gets settings applied,
			// cached and returned.
			rInfo = ReloadReport.reloadData(rInfo, false);
			rInfo.setPreviewSecurityLevel(parentReport.getPreviewSecurityLevel());
			if(chartPath != null)
				rInfo.setChartPath(chartPath);
			if(imagePath != null)
				rInfo.setImagePath(imagePath);
			reportCache.put(paramVector, rInfo);

		}
		else
		{
			// Without query parameters the data is not reloaded; only the security level and paths
			// are applied.
			if(rInfo != null)
			{
				rInfo.setPreviewSecurityLevel(parentReport.getPreviewSecurityLevel());
				if(chartPath != null)
					rInfo.setChartPath(chartPath);
				if(imagePath != null)
					rInfo.setImagePath(imagePath);
			}
		}
		return rInfo;
	}

	/**
	 * subreportData is stored before the report is built, so getBytes returns these bytes even if
	 * building fails. Unlike getSubReport, reflection errors here reach the caller, and null bytes
	 * clear the sub-report.
	 */
	public void setBytes(byte[] bytes) throws Exception
	{
		subreportData = bytes;
		if(subreportData == null) {
			subReport = null;
		} else {
		
			Class reportClass = Class.forName("sellerio.reportdesigner.ReportAPI.QbReport");
			Constructor reportConstr = reportClass.getConstructor(new Class[] {  Class.forName("java.lang.Object"),
																			Array.newInstance(byte.class, 0).getClass()});
			Method getReportInfoMethod = reportClass.getMethod("getReportInfo", new Class[] {});
			Object tempReportClass =  reportConstr.newInstance(new Object[] {ServerMessage.getParent(),
																			subreportData});
			Report reportInfo = (Report) getReportInfoMethod.invoke(tempReportClass, new Object[] {});
			Class subReportClass = Class.forName("sellerio.reportdesigner.ReportAPI.SubReport");
			Constructor subReportConstr = subReportClass.getConstructor(new Class[] {Class.forName("sellerio.reportdesigner.report.Report")});
			subReport = (ISubReport) subReportConstr.newInstance(new Object[] {reportInfo});
		}
	}

	/**
	 * Falls back to exporting the loaded sub-report in RPT format, and returns null if none can be
	 * loaded.
	 */
	public byte[] getBytes() throws Exception
	{
		if(subreportData != null)
			return subreportData;

		ISubReport temp = getSubReport();
		if(temp != null)
		{
			Report r = temp.getReportInfo();
			ByteArrayOutputStream output = new ByteArrayOutputStream(2048);
			r.export(IExportConstants.RPT, output, null);
			output.close();
			return output.toByteArray();
		}
		return null;
	}

	public void clearReportCache()
	{
		clearReportCache(1.0);
	}

	/**
	 * Removes ceil(percent × size) entries taken from the start of the key enumeration; for
	 * example, 0.5 with 5 entries removes 3, and 1.0 removes all of them.
	 */
	public void clearReportCache(double percent)
	{
		Enumeration keys = reportCache.keys();
		int skip = (int) Math.ceil(percent * reportCache.size());
		for(int i = 0; i < skip && keys.hasMoreElements(); i++)
			reportCache.remove(keys.nextElement());
	}

	public int getCacheSize()
	{
		return CACHE_SIZE;
	}

	/**
	 * Sizes below 1 become 1. Shrinking removes up to (old − new) entries straight away, for
	 * example up to 20 when going from 50 to 30; growing removes none.
	 */
	public void setCacheSize(int size)
	{
		if(size < 1)
			size = 1;
		int tmp = CACHE_SIZE - size;
		CACHE_SIZE = size;
		Enumeration keys = reportCache.keys();
		while(tmp > 0 && keys.hasMoreElements())
		{
			reportCache.remove(keys.nextElement());
			tmp--;
		}
	}

	public void setHTMLParameters(String saveDir, String saveURL, String saveFileName)
	{
		this.saveDir = saveDir;
		this.saveURL = saveURL;
		this.saveFileName = saveFileName;
		// A trailing separator is added only when both the directory and the URL are given:
		// File.separator for the directory, "/" for the URL.
		if(this.saveURL != null && this.saveDir != null)
		{
			if(this.saveDir.endsWith("/") == false && this.saveDir.endsWith("\\") == false)
				this.saveDir = this.saveDir + File.separator;
			if(this.saveURL.endsWith("/") == false)
				this.saveURL = this.saveURL + "/"; 
		}
	}

	public void setChartPath(String imagepath) {
		chartPath = imagepath;
	}

	public void setImagePath(String imagepath) {		
		imagePath = imagepath;
	}

	public String getChartPath() {
		return chartPath;
	}

	public String getImagePath() {		
		return imagePath;
	}

	/**
	 * Serialized sub-report held in memory. When it is not null, write embeds it and loadReport
	 * reads from it instead of the file.
	 */
	private byte[] bytearray; 

	public void setByteArray(byte[] barray) {
		bytearray = barray;
	}
	
	public byte[] getByteArray() {
		return	bytearray;
	}


	public void setSubReport(ISubReport subReport) {
		this.subReport = subReport;
	}

	/**
	 * The file name takes the place of the cell's own text whenever it is not null.
	 */
	public String getText()
	{
		if(getFileName() != null)
			return getFileName();
		return super.getText();
	}

	/**
	 * Turns a checked ClassNotFoundException into a NoClassDefFoundError so the static field can
	 * be filled inline.
	 */
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException ex)
		{
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}






}
