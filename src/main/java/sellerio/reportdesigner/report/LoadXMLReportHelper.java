/*
 * Reads an XML report definition into a Report object: it parses the document with a DOM parser,
 * locates the REPORT element, resolves the data sources it names, fetches the column data and then
 * rebuilds the sections, settings and tables. The file-loading methods open a stream with
 * ReadDataFile and pass it to loadData. loadData calls readReport, which calls parseReportNode,
 * and that method calls loadDataHeader, loadTree, loadSubReports, createColData and createTable
 * along the way. parseReportNode sets the inherited version field before any of these run, because
 * each of them reads it. The inherited data-source fields (sourceData, dbInfo, sourceList,
 * queryFileInfo and others) are written by loadDataHeader and read again during data retrieval and
 * when the report is built. In template mode (dropData true), an existing Report receives the
 * file's layout through copyTemplate instead of being replaced.
 */
package sellerio.reportdesigner.report;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.paramquery.EnterParamDialog;
import sellerio.common.paramquery.QueryClassFileInfo;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryMultiValueInParam;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.EJBUtil;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.ColumnHeader;
import sellerio.reportdesigner.ReportElements.ColumnWrap;
import sellerio.reportdesigner.ReportElements.GuideLine;
import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportChartObject;
import sellerio.reportdesigner.ReportElements.ReportColumn;
import sellerio.reportdesigner.ReportElements.ReportGrid;
import sellerio.reportdesigner.ReportElements.ReportImage;
import sellerio.reportdesigner.ReportElements.ReportLine;
import sellerio.reportdesigner.ReportElements.ReportSection;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.ColInfo;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ReportUtil;

public class LoadXMLReportHelper extends LoadXMLReport {
	/**
	 * When true, and formula parameters exist with no supplied values, parseReportNode opens an
	 * EnterParamDialog at the end of the load. It is also passed to QueryFileInfo.getParameter,
	 * and it is set to false whenever backup data replaces the live source.
	 */
	protected boolean promptParamValue = false;

    /**
     * Copies the whole load state of another loader so that this helper carries on with the same
     * data-source settings, version, drill-down tree, sub-reports and flags. The security level
     * and the copy-empty-section flag go through their setters rather than direct field access.
     */
    public LoadXMLReportHelper(LoadXMLReport loadFileObj) {
    	dbInfo = loadFileObj.dbInfo;
		filename = loadFileObj.filename;
    	version = loadFileObj.version;
    	parameters = loadFileObj.parameters;
    	sourceData = loadFileObj.sourceData;
    	originalSourceData = loadFileObj.originalSourceData;
    	sourceFile = loadFileObj.sourceFile;
    	xmlFileQueryInfo = loadFileObj.xmlFileQueryInfo;
    	jndiName = loadFileObj.jndiName;
    	homeName = loadFileObj.homeName;
    	remoteName = loadFileObj.remoteName;
    	selectedMethodName = loadFileObj.selectedMethodName;
    	selectedMethodParamVal = loadFileObj.selectedMethodParamVal;
    	environment =  loadFileObj.environment;
    	fontMapping = loadFileObj.fontMapping;
    	originalColDataFromMemSource = loadFileObj.originalColDataFromMemSource;
    	sourceList = loadFileObj.sourceList;
    	sourceType = loadFileObj.sourceType;
    	queryFilename = loadFileObj.queryFilename;
    	queryFileInfo = loadFileObj.queryFileInfo;
    	modDataSourceArr = loadFileObj.modDataSourceArr;
    	drillDownNode = loadFileObj.drillDownNode;
    	subReports = loadFileObj.subReports;
    	childDrillDownNodes = loadFileObj.childDrillDownNodes;
    	inServer = loadFileObj.inServer;
    	applyFormula = loadFileObj.applyFormula;
    	usingBackupData = loadFileObj.usingBackupData;
    	// A report loaded from backup data never asks for parameter values.
    	if (usingBackupData) promptParamValue = false;
    	retrieveColInfoOnly = loadFileObj.retrieveColInfoOnly;
    	setSecurityLevel(loadFileObj.securityLevel);
    	setCopyEmptySection(loadFileObj.copyEmptySection);
    }
    
	/**
	 * No parameter set is passed, so query values come from defaults, the query file or a prompt
	 * later in parseReportNode.
	 */
	public Report loadReportFromFile(String filename) throws Exception {
    	return loadReportFromFile(filename, (Vector)null);
    }

	public Report loadReportFromFile(String filename, Vector paramSet) throws Exception {
		// open the file
		InputStream in = null;
		// The extension test ignores case, so "sales" becomes "sales.xml" while "Sales.XML" is
		// kept unchanged; the adjusted name is also stored in the filename field.
		if (!filename.toUpperCase().endsWith(".XML"))
			filename = filename + ".xml";
		
		this.filename = filename;

		ReadDataFile di = new ReadDataFile();
		
		// load report
		Report rp = null;
		// The stream is closed in finally, so a parse or data-retrieval failure still releases the
		// file.
		try {
			rp = loadReport(di.getInputStream(filename), paramSet);
		} finally {
			// close the file
			di.close();
		}
		
		return rp;
	}
	
	public Report loadTemplateFromFile(String filename, Report templateObj) throws Exception {
		return loadTemplateFromFile(filename, false, templateObj);
	}
	
	/**
	 * Unlike loadReportFromFile, this method leaves the filename field unchanged and opens the
	 * stream with the extra true argument. It then merges the file into templateObj instead of
	 * building a new report.
	 */
	public Report loadTemplateFromFile(String filename, boolean applyFormula, Report templateObj) throws Exception {
		// open the file
		InputStream in = null;
		if (!filename.toUpperCase().endsWith(".XML"))
			filename = filename + ".xml";

		ReadDataFile di = new ReadDataFile();
		
		// load report
		Report rp = null;
		try {
			rp = loadTemplate(templateObj, di.getInputStream(filename, true), applyFormula);
		} finally {
			// close the file
			di.close();
		}
		
		return rp;
	}
	
	/**
	 * Template mode: dropData is true and the template's own colData is passed as in-memory data.
	 * Data is therefore fetched again only when the file names a separate query file.
	 */
	public Report loadTemplate(Report templateObj, DataInputStream in) throws Exception {
		return loadData(in, templateObj.colData, templateObj, true, null, null, false);
	}
	
	/**
	 * With applyFormula true, the template's formula columns are added to the report's columns,
	 * and formulas, scripts and parameters are merged through the update methods instead of
	 * replacing the report's lists.
	 */
	public Report loadTemplate(Report templateObj, DataInputStream in, boolean applyFormula) throws Exception {
		this.applyFormula = applyFormula;
		return loadData(in, templateObj.colData, templateObj, true, null, null, false);
	}
	
	public Report loadReport(DataInputStream in, Vector paramSet) throws Exception {
		return loadReport(in, paramSet, false);
	}

	public Report loadReport(DataInputStream in, Vector paramSet, boolean forcePrompt) throws Exception {
		return loadReport(in, paramSet, null, forcePrompt);
	}
	
	/**
	 * The first element of paramSet holds query parameter values, either as a QueryInParamSet or
	 * as an Object[] in parameter order. The first element of paramSets is an Object[] of formula
	 * parameter values.
	 */
	public Report loadReport(DataInputStream in, Vector paramSet, Vector paramSets, boolean forcePrompt) throws Exception {
		return loadData(in, null, null, false, paramSet, paramSets, forcePrompt);
	}
	
	public void modifyDataSource(Boolean preferDB, boolean[] noRetrieve, boolean[] colOnly, Object[] sourceObj, String[] modDataSourceArr) {
		// Only the replacement array is kept. loadDataHeader uses entry i in place of the stored
		// query or file name of the i-th DATASOURCE element, in document order.
		this.modDataSourceArr = modDataSourceArr;
	}
	
	/*
	 * Reads the DATASOURCE elements; entries of modDataSourceArr replace the stored query or file name.
	 */
    private void loadDataHeader(Vector dataSource) throws Exception {
    	DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[1]));
		// With several sources, sourceData becomes 3 and the parallel arrays sourceList and
		// sourceType are indexed by each DATASOURCE element's position. modDataSourceArr, when
		// set, needs at least one entry per element.
		if (dataSource.size() > 1) { // support for multiple data sources
			sourceData = 3;
			sourceList = new Object[dataSource.size()];
			sourceType = new int[dataSource.size()];
			for (int i = 0; i < dataSource.size(); i++) {
				Node dsNode = (Node)dataSource.elementAt(i);
				NamedNodeMap attrList = dsNode.getAttributes();
				// The loop runs one step past the last attribute, so reaching index == length
				// means no Type attribute was found. A Type value other than the six listed throws
				// instead; unlike the single-source path, "none" is not accepted here.
				for (int j = 0; j <= attrList.getLength(); j++) {
					if (j == attrList.getLength())
						throw new Exception("Missing 'Type' attribute.");
					Node att = attrList.item(j);
					if (att.getNodeName().equalsIgnoreCase("Type")) {
						if (att.getNodeValue().equalsIgnoreCase("database"))
							sourceType[i] = 1;
						else if (att.getNodeValue().equalsIgnoreCase("file"))
							sourceType[i] = 2;
						else if (att.getNodeValue().equalsIgnoreCase("xml"))
							sourceType[i] = 4;
						else if (att.getNodeValue().equalsIgnoreCase("class"))
							sourceType[i] = 6;
						else if (att.getNodeValue().equalsIgnoreCase("xmlfilequery"))
							sourceType[i] = 7;
						else if (att.getNodeValue().equalsIgnoreCase("ejb"))
							sourceType[i] = 5;
						else
							throw new Exception("Invalid datasource type: '" + att.getNodeValue() + "'.");
						break;
					}
				}
				if (sourceType[i] == 1) {
					NodeList list = dsNode.getChildNodes();
					DBInfoBasic dbi = null;
					for (int j = 0; j < list.getLength(); j++) {
						Node n = list.item(j);
						// The first readable DATABASE child is used. Without one, dbi stays null
						// and the load fails below.
						if (n.getNodeName().equalsIgnoreCase("DATABASE")) {
							dbi = DBInfoBasic.readXML(n, version);
							if (dbi != null) break;
						}
					}
					if (dbi == null)
						throw new Exception("Missing or invalid 'DATABASE' element.");
					// The replacement array replaces only the SQL query; the connection settings
					// from the DATABASE element are kept.
					if (modDataSourceArr != null)
						dbi.setQuery(modDataSourceArr[i]);
					sourceList[i] = dbi;
				} else if (sourceType[i] == 2
						|| sourceType[i] == 4
						|| sourceType[i] == 6) {
					// For file, xml and class sources, the CDATA content of the DATASOURCE element
					// is the file or class name.
					String fName = readCDATA(dsNode);
					if (modDataSourceArr != null)
						fName = modDataSourceArr[i];
					sourceList[i] = fName;
				} else if (sourceType[i] == 7) {
					NodeList list = dsNode.getChildNodes();
					XMLFileQueryInfo xfqi = null;
					for (int j = 0; j < list.getLength(); j++) {
						Node n = list.item(j);
						// The first XMLFILEQUERYINFO child that reads successfully is used; when
						// there is none, the sourceList entry stays null.
						if (xfqi == null && n.getNodeName().equalsIgnoreCase("XMLFILEQUERYINFO")) {
							xfqi = XMLFileQueryInfo.readXML(n, version);
							if (xfqi != null) break;
						}
					}
					sourceList[i] = xfqi;
				} else if (sourceType[i] == 5) {
					attrList = dsNode.getAttributes();
					// These locals shadow the inherited EJB fields, so in the multi-source case
					// the EJB settings go only into the EJBInfo in sourceList and never into this
					// loader's fields.
					String jndiName = null, homeName = null, remoteName = null, selectedMethodName = null;
					Object[] selectedMethodParamVal = null;
					String[] paramTypes = null;
					int sizeMP = 0;
					int sizeENV = 0;
					String[] environmentNames = null;
					String[] environmentValues = null;
					Hashtable environment = null;
					for(int j=0; j<attrList.getLength(); j++){
						Node att = attrList.item(j);
						if(att.getNodeName().equalsIgnoreCase("Type")){
							if(!att.getNodeValue().equalsIgnoreCase("ejb")) {
								System.out.println("WRONG DATA SOURCE");
							} 
						}
						else if(att.getNodeName().equalsIgnoreCase("jndiName")) {
							jndiName = att.getNodeValue();
						}
						else if(att.getNodeName().equalsIgnoreCase("homeName")) {
							homeName = att.getNodeValue();
						}
						else if(att.getNodeName().equalsIgnoreCase("remoteName")) {
							remoteName = att.getNodeValue();
						}
						else if(att.getNodeName().equalsIgnoreCase("selectedMethodName")) {
							selectedMethodName = att.getNodeValue();
						}
						else if(att.getNodeName().equalsIgnoreCase("paramSize")) {
							sizeMP = Integer.parseInt(att.getNodeValue());
							if(selectedMethodParamVal == null)
								selectedMethodParamVal = new Object[sizeMP];
							if(paramTypes == null)
								paramTypes = new String[sizeMP];
						}
						else if(att.getNodeName().equalsIgnoreCase("envsize")) {
							sizeENV = Integer.parseInt(att.getNodeValue());
							if(environmentNames == null)
								environmentNames = new String[sizeENV];
							if(environmentValues == null)
								environmentValues = new String[sizeENV];
						}
					}
					// Matches attributes named paramValType_k and paramValValue_k for k from 1 to
					// paramSize, storing them in slot k-1. For example, paramSize="2" with
					// paramValValue_2 fills slot 1. Each value is converted by
					// EJBUtil.getRuntimeInputValue using the type held for the same k.
					for(int j=0; j<attrList.getLength(); j++){
						for(int k=1; k<=sizeMP; k++){
							Node att = attrList.item(j);
							if(att.getNodeName().equalsIgnoreCase("paramValType_"+k)) 
								paramTypes[k-1] = att.getNodeValue();
							else if(att.getNodeName().equalsIgnoreCase("paramValValue_"+k)) 
								selectedMethodParamVal[k-1] = EJBUtil.getRuntimeInputValue(paramTypes[k-1], att.getNodeValue());	
						}
					}
					for(int j=0; j<attrList.getLength(); j++){
						for(int k=1; k<=sizeENV; k++){
							Node att = attrList.item(j);
							if(att.getNodeName().equalsIgnoreCase("envKey_"+k)) 
								environmentNames[k-1] = att.getNodeValue();
							else if(att.getNodeName().equalsIgnoreCase("envValue_"+k)) 
								environmentValues[k-1] = att.getNodeValue();
						}
					}
					// Builds the JNDI environment from the envKey_k/envValue_k pairs. It stays
					// null when envsize is 0. Every pair up to envsize must be present, because
					// Hashtable rejects null keys and values, and a duplicate key keeps the later
					// value.
					for(int j=0; j<sizeENV; j++){
						if(environment == null)
							environment = new Hashtable();
						environment.put(environmentNames[j], environmentValues[j]);
					}
					EJBInfo ejbInfo = new EJBInfo(jndiName, homeName, remoteName, selectedMethodName, selectedMethodParamVal, environment);
					sourceList[i] = ejbInfo;
		    	}
				
			}
		} else if (dataSource.size() == 1) {
			Node dsNode = (Node)dataSource.elementAt(0);
			NamedNodeMap attrList = dsNode.getAttributes();
			for (int i = 0; i <= attrList.getLength(); i++) {
				if (i == attrList.getLength()) 
					throw new Exception("Missing 'Type' attribute.");
				Node att = attrList.item(i);
				if (att.getNodeName().equalsIgnoreCase("Type")) {
					if (att.getNodeValue().equalsIgnoreCase("database")) {
						sourceData = 1;
						break;
					} else if (att.getNodeValue().equalsIgnoreCase("file")) {
						sourceData = 2;
						break;
					} else if (att.getNodeValue().equalsIgnoreCase("xml")) {
						sourceData = 4;
						break;
					} else if (att.getNodeValue().equalsIgnoreCase("xmlfilequery")) {
						sourceData = 7;
						break;
					} else if (att.getNodeValue().equalsIgnoreCase("class")) {
						sourceData = 6;
						break;
					} else if (att.getNodeValue().equalsIgnoreCase("ejb")) {
						sourceData = 5;
						break;
					} else if (att.getNodeValue().equalsIgnoreCase("none")) {
						sourceData = 0;
						break;
					}
				}
			}
			if (sourceData == 1) {
				NodeList list = dsNode.getChildNodes();
				// dbInfo is cleared first, so only a DATABASE child of this file can supply the
				// connection; without one the load fails below.
				dbInfo = null;
				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					if (dbInfo == null && n.getNodeName().equalsIgnoreCase("DATABASE")) {
						dbInfo = DBInfoBasic.readXML(n, version);
						if (dbInfo != null) break;
					}
				}
				if (dbInfo == null)
					throw new Exception("Missing or invalid 'DATABASE' element.");
				if (modDataSourceArr != null)
					dbInfo.setQuery(modDataSourceArr[0]);
				
				// The scan stops at the first QUERYFILE child, so PARAMETER elements that come
				// after it are not collected.
				Vector queryInParamList = new Vector();
				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					if (n.getNodeName().equalsIgnoreCase("QUERYFILE")) {
						queryFilename = readCDATA(n);
						break;
					} else if (n.getNodeName().equalsIgnoreCase("PARAMETER")) {
						QueryInParam qip = QueryInParam.readXML(n, 0);
						if (qip != null) queryInParamList.addElement(qip);
					}
				}
				
				// Inline parameters without a query file wrap dbInfo in a QueryFileInfo with an
				// empty product name and version 0, so later steps treat it as a parameterised
				// query. queryFileInfo is cleared so the separate-query-file path is not taken. A
				// non-empty file name instead loads that file and uses it as both queryFileInfo
				// and dbInfo; an empty name changes neither.
				if (queryFilename == null && queryInParamList.size() > 0) {
					queryFileInfo = null;
					QueryInParam[] qip = new QueryInParam[queryInParamList.size()];
					for (int i = 0; i < qip.length; i++)
						qip[i] = (QueryInParam)queryInParamList.elementAt(i);
					dbInfo = new QueryFileInfo("", 0, dbInfo, new QueryInParamSet(qip));
				} else if (queryFilename != null && !queryFilename.equals("")) {
					queryFileInfo = QueryFileInfo.readFile(queryFilename);
					dbInfo = queryFileInfo;
				}
			} else if (sourceData == 2
					|| sourceData == 4
					|| sourceData == 6) {
				sourceFile = readCDATA(dsNode);
				if (modDataSourceArr != null)
					sourceFile = modDataSourceArr[0];
				// The isParameterized attribute is parsed with the Boolean constructor, so only
				// "true" in any case counts. When it is true, sourceFile is wrapped in a
				// QueryClassFileInfo, whose parameter set is passed along when class data is read.
				boolean isParameterised = false;
				{
					Node n = attrList.getNamedItem("isParameterized");
					if (n != null)
						isParameterised = new Boolean(n.getNodeValue()).booleanValue();
				}
				if (isParameterised) {
					dbInfo = new QueryClassFileInfo(sourceFile);
				}
			} else if (sourceData == 7) {
				NodeList list = dsNode.getChildNodes();
				XMLFileQueryInfo xfqi = null;
				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					if (xfqi == null && n.getNodeName().equalsIgnoreCase("XMLFILEQUERYINFO")) {
						xfqi = XMLFileQueryInfo.readXML(n, version);
						if (xfqi != null) break;
					}
				}
				// The xmlfilequery source keeps both the info object and its file name; data
				// retrieval later uses both.
				sourceFile = xfqi.getFileName();
				xmlFileQueryInfo = xfqi;
			} else if (sourceData == 5) {
		    	// Unlike the multi-source branch, this one writes the inherited EJB fields
		    	// directly. parseReportNode passes them to EJBAccess and copies them onto the new
		    	// report.
		    	attrList = dsNode.getAttributes();
		    	
		      Object[] paramValues = null;
		      String[] paramTypes = null;
		      int sizeMP = 0;
		      // MP -> method parameter
		      int sizeENV = 0;
		      // ENV -> environment
		      String[] environmentNames = null;
		      String[] environmentValues = null;
		    	
		    	for(int i=0; i<attrList.getLength(); i++) {
		        Node att = attrList.item(i);
		        
		        if(att.getNodeName().equalsIgnoreCase("Type")) {
		        	if(!att.getNodeValue().equalsIgnoreCase("ejb")) {
		        		System.out.println("WRONG DATA SOURCE");
		        	} 
		        }
		        else if(att.getNodeName().equalsIgnoreCase("jndiName")) {
		        	jndiName = att.getNodeValue();
		        }
		        else if(att.getNodeName().equalsIgnoreCase("homeName")) {
		        	homeName = att.getNodeValue();
		        }
		        else if(att.getNodeName().equalsIgnoreCase("remoteName")) {
		        	remoteName = att.getNodeValue();
		        }
		        else if(att.getNodeName().equalsIgnoreCase("selectedMethodName")) {
		        	selectedMethodName = att.getNodeValue();
		        }
		        else if(att.getNodeName().equalsIgnoreCase("paramSize")) {
		        	sizeMP = Integer.parseInt(att.getNodeValue());
		        	if(paramValues == null)
		        		paramValues = new Object[sizeMP];
		        	if(paramTypes == null)
		        		paramTypes = new String[sizeMP];
		        }
		        else if(att.getNodeName().equalsIgnoreCase("envsize")) {
		        	sizeENV = Integer.parseInt(att.getNodeValue());
		        	if(environmentNames == null)
		        		environmentNames = new String[sizeENV];
		        	if(environmentValues == null)
		        		environmentValues = new String[sizeENV];
		        }
		      }
    	
		    for(int i = 0; i < attrList.getLength(); i++){
		    	for(int j=1; j<=sizeMP; j++){
		    		Node att = attrList.item(i);
	        	if(att.getNodeName().equalsIgnoreCase("paramValType_"+j)) 
	        		paramTypes[j-1] = att.getNodeValue();
	        	else if(att.getNodeName().equalsIgnoreCase("paramValValue_"+j)) 
	        		paramValues[j-1] = EJBUtil.getRuntimeInputValue(paramTypes[j-1], att.getNodeValue());	
		    	}
		    }
		    // The converted parameter values become the method arguments used for the EJB call.
		    selectedMethodParamVal = paramValues;
		    for(int i=0; i<attrList.getLength(); i++){
		    	for(int j=1; j<=sizeENV; j++){
		    		Node att = attrList.item(i);
		    		if(att.getNodeName().equalsIgnoreCase("envKey_"+j)) 
		    			environmentNames[j-1] = att.getNodeValue();
		    		else if(att.getNodeName().equalsIgnoreCase("envValue_"+j)) 
		    			environmentValues[j-1] = att.getNodeValue();
		    	}
		    }
		    for(int i=0; i<sizeENV; i++){
		    	// The environment is created only when it is still null, so entries copied from
		    	// another loader are kept and the file's entries are added to them or overwrite
		    	// them.
		    	if(environment == null)
		    		environment = new Hashtable();
		    	environment.put(environmentNames[i], environmentValues[i]);
		    }
			} else if (sourceData == 0) {
				// Inline column data becomes the in-memory data set, with the row-count column
				// that createColData appends.
				originalColDataFromMemSource = createColData(dsNode, version);
			}
		}
    }
    
    /**
     * Parses with a new DocumentBuilderFactory on each call. The DataInput must actually be an
     * InputStream, as DataInputStream is; anything else raises IllegalArgumentException before
     * parsing starts.
     */
    Report loadData(DataInput in, ColData[] originalColDataFromMemSource, Report rp, boolean dropData, Vector paramSet, Vector paramSets, boolean forcePrompt) throws Exception {
		int version = 0;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// report files need no external entities or external DTDs
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (Exception e) {
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = null;
		if (in instanceof InputStream)
			doc = db.parse((InputStream)in);
		else
			throw new IllegalArgumentException("DataInput must be a sub-class of java.io.InputStream.");
		
		return readReport(doc, originalColDataFromMemSource, rp, dropData, paramSet, paramSets, forcePrompt);
	}
    
	// descends through the first child of each node until the 'REPORT' element is reached
	private Report readReport(Node nd, ColData[] originalColDataFromMemSource, Report rp, boolean dropData, Vector paramSet, Vector paramSets, boolean forcePrompt) throws Exception {
		NodeList list = nd.getChildNodes();
		// Only item(0) is followed at each level, so REPORT must be the first child on the path
		// down. A document whose root element is REPORT needs a single step.
		if (list.getLength() == 0)
			throw new Exception("Document does not contain a 'REPORT' element.");
		Node n = list.item(0);
		if (n.getNodeName().equalsIgnoreCase("REPORT"))
			return parseReportNode(n, originalColDataFromMemSource, rp, dropData, paramSet, paramSets, forcePrompt);
		return readReport(n, originalColDataFromMemSource, rp, dropData, paramSet, paramSets, forcePrompt);
	}
	
	/**
	 * Works in stages: it reads the page attributes and VERSION, then the data sources, the
	 * formulas, the parameters and other report-wide elements, then resolves parameter values and
	 * fetches the data. After that it builds or updates the Report, applies column formats, loads
	 * sections, settings and tables, and finally links guide lines and formulas. Most later stages
	 * depend on values set by earlier ones.
	 */
	private Report parseReportNode(Node nd, ColData[] originalColDataFromMemSource, Report rp, boolean dropData, Vector paramSet, Vector paramSets, boolean forcePrompt) throws Exception {
		boolean origColDataSorted = false;
		NamedNodeMap attrList = nd.getAttributes();
		// report node attributes: Name, Type, PageWidth, PageHeight, LeftMargin, RightMargin, TopMargin, BottomMargin, SideBySideLayout, Orientation
		String reportName = null;
		int reportType = -1;
		double pageWidth = -1;
		double pageHeight = -1;
		double leftMargin = -1;
		double rightMargin = -1;
		double topMargin = -1;
		double bottomMargin = -1;
		boolean sideBySideLayout = false;
		int orientation = 0;
		ColData[] tempOriginalColDataFromMemSource = null;
		// The Type attribute is trimmed and matched without regard to case, so " Crosstab " is
		// accepted. Any unknown text throws at once.
		for (int i = 0; i < attrList.getLength(); i++) {
			if (attrList.item(i).getNodeName().equalsIgnoreCase("Name")) {
				reportName = attrList.item(i).getNodeValue();
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("Type")) {
				String tmpStr = attrList.item(i).getNodeValue().trim();
				if (tmpStr.equalsIgnoreCase("columnar")) {
					reportType = IReportTypeConstants.COLUMNAR;
				} else if (tmpStr.equalsIgnoreCase("summary break")) {
					reportType = IReportTypeConstants.SUMMARY;
				} else if (tmpStr.equalsIgnoreCase("crosstab")) {
					reportType = IReportTypeConstants.CROSSTAB;
				} else if (tmpStr.equalsIgnoreCase("master details")) {
					reportType = IReportTypeConstants.MASTERDETAILS;
				} else if (tmpStr.equalsIgnoreCase("mailing labels")) {
					reportType = IReportTypeConstants.MAILINGLABELS;
				} else {
					throw new Exception("Unrecognizable report type.");
				}
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("PageWidth")) {
				pageWidth = Double.parseDouble(attrList.item(i).getNodeValue());
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("PageHeight")) {
				pageHeight = Double.parseDouble(attrList.item(i).getNodeValue());
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("LeftMargin")) {
				leftMargin = Double.parseDouble(attrList.item(i).getNodeValue());
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("RightMargin")) {
				rightMargin = Double.parseDouble(attrList.item(i).getNodeValue());
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("TopMargin")) {
				topMargin = Double.parseDouble(attrList.item(i).getNodeValue());
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("BottomMargin")) {
				bottomMargin = Double.parseDouble(attrList.item(i).getNodeValue());
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("SideBySideLayout")) {
				sideBySideLayout = parseBoolean(attrList.item(i).getNodeValue());
			} else if(attrList.item(i).getNodeName().equalsIgnoreCase("Orientation")){
				// Only the exact, case-sensitive string "LANDSCAPE" gives orientation 1; any other
				// value, or no attribute, leaves 0.
				if(attrList.item(i).getNodeValue().equals("LANDSCAPE"))
					orientation = 1;
			} 
		}
		
		
		// -1 marks a missing attribute, so a margin written as -1 is also rejected as missing.
		if (reportName==null || reportType==-1 || pageWidth==-1 || pageHeight==-1 || leftMargin == -1 || rightMargin == -1 || topMargin == -1 || bottomMargin == -1) {
			throw new Exception("Invalid 'REPORT' element. Missing attributes.");
		}
		
		// following starts parsing child nodes of the report node
		version = -1;
		NodeList list = nd.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase("VERSION")) {
				version = Integer.parseInt(readText(n).trim());
				break;
			}
		}
		if (version == -1)
			throw new Exception("Invalid 'REPORT' element. 'REPORT' element must contain the 'VERSION' element.");
		// Files whose VERSION is above 148 are refused. The blocks below read some elements only
		// from given versions upward, such as registry data from 135 and backup data from 46.
		if(version > 148)
			throw new Exception("The template is created in a newer version than current Report Designer");
		if (version >= 135) { //read registry ID
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if (n.getNodeName().equalsIgnoreCase("REGISTRYID")) {
					registryID = readText(n);
				} else if (n.getNodeName().equalsIgnoreCase("DATASOURCEID")) {
					dataSourceID = readText(n);
				} else if (n.getNodeName().equalsIgnoreCase("DATASOURCELOC")) {
					dataSourceLoc = readText(n);
				}
			}
		}
		// A DATABACKUP element holds a snapshot of the column data. It is used instead of live
		// data when usingBackupData is set or when retrieval fails. If several are present, the
		// last one wins.
		if (version >= 46) {
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if (n.getNodeName().equalsIgnoreCase("DATABACKUP")) {
					try {
						tempOriginalColDataFromMemSource = createColData(n, version);
					} catch (Exception e) {
						throw new Exception("Invalid 'DATABACKUP' element. " + e.getMessage());
					}
				}
			}
		}
		// DATASOURCE elements are gathered in document order, and that order sets the indexes used
		// in sourceList, sourceType and modDataSourceArr.
		Vector dataSource = new Vector();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase("DATASOURCE")) {
				dataSource.addElement(n);
			}
		}
		if (dataSource.size() <= 0)
			throw new Exception("Invalid 'REPORT' element. 'REPORT' element must contain one or more 'DATASOURCE' elements.");
		try {
			loadDataHeader(dataSource);
		} catch (Exception e) {
			throw new Exception("Invalid 'DATASOURCE' element. " + e.getMessage());
		}
		// For old versions an empty ROOT node and an empty sub-report list are created here.
		// Because the drillDownNode and subReports fields are then non-null, DrillDownTree and
		// SubReportVector elements are not read below. The same happens when these fields were
		// copied from another loader.
		if (version <= 20) {
			drillDownNode = new DrillDownNode("ROOT");
		}
		if (version<=21) {
			subReports = new Vector();
		}
		// define variable for each element
        String columnWrapHandler = null;
		Vector COLINFOList = new Vector();
		Vector formulaList = new Vector();
		Vector scriptList = new Vector();
		Vector parameterList = new Vector();
        int topN = 0;
        boolean ascending = true;
        boolean snapToGrid = false;
        // These defaults, a 0.1 and a 0.25 grid step, apply when the file has no GRID_STEP_SIZE or
        // CM_GRID_STEP_SIZE element.
        double snapGridStep = 0.1, cmSnapGridStep = 0.25;
        boolean adjustFont = false;
        boolean hasTitle = false;
        boolean hasLogo = false;
        boolean hasPageNumber = false;
        boolean hasDate = false;
        String reportTitle = null;
        String logofile = null;
        String htmlTitle = null;
        int logoPos = 0;
        int pageNumberFormat = 0;
        int pageNumberPos = 0;
        int dateFormat = 0;
        int datePos = 0;
        int reportStyle = 0;
        Vector queryInParam = null;
        // When the source carries query parameters, each is wrapped in a Parameter whose value is
        // copied by position from the query's in set. This list is handed to every FORMULA and
        // SCRIPT so that they can refer to query parameters.
        if (dbInfo != null && dbInfo instanceof IQueryFileInfo) {
        	IQueryInParam[] qip = ReportUtil.getInParam(dbInfo);
        	queryInParam = new Vector();
        	for (int i = 0; i < qip.length; i++)
        		queryInParam.addElement(new Parameter(qip[i]));
        	
        	QueryInParam[] qip2 = ((QueryFileInfo)dbInfo).getInSet().getParameter();
        	if (qip2 != null)
        		for (int i = 0; i < qip2.length; i++)
        			((Parameter)queryInParam.elementAt(i)).setValue(qip2[i].getValue());
        }

        Hashtable securityQueryParameterMap = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase("DrillDownTree") && version > 20 && drillDownNode == null) {
				loadTree(n);
			}
			else if (n.getNodeName().equalsIgnoreCase("SubReportVector") && version >21 && subReports == null) {
				loadSubReports(n);
			} else if (n.getNodeName().equalsIgnoreCase("COLUMN_INFO")) {
				COLINFOList.addElement(ColInfo.readXML(n, version));
			} else if (n.getNodeName().equalsIgnoreCase("COLUMN_ATTRIBUTE")) {
				// read after the column data has been loaded
			} else if (n.getNodeName().equalsIgnoreCase("COLUMNWRAP_HANDLE") && version >= 31) {
				// The ID names a ColumnWrap that is looked up with rp.getData once the tables are
				// loaded, near the end of this method.
				NamedNodeMap attrList2 = n.getAttributes();
				for (int j = 0; j <= attrList2.getLength(); j++) {
					if (j == attrList2.getLength())
						throw new Exception("Invalid 'COLUMNWRAP_HANDLE' element. Missing 'ID' attribute.");
					if (attrList2.item(j).getNodeName().equalsIgnoreCase("ID")) {
					    columnWrapHandler = attrList2.item(j).getNodeValue();
					    break;
					}
				}
			} else if (n.getNodeName().equalsIgnoreCase("PDFFONTMAPPINGTABLE") && version >= 130) {
				// Each PDFFONTMAPPING needs both Key and Value; a repeated key keeps the later
				// value. fontMapping may already hold entries copied from another loader.
				NodeList childNodeList = n.getChildNodes();
				for (int j = 0; j < childNodeList.getLength(); j++) {
					Node n2 = childNodeList.item(j);
					if (n2.getNodeName().equalsIgnoreCase("PDFFONTMAPPING")) {
						if (fontMapping == null) fontMapping = new Hashtable();
						NamedNodeMap attrList2 = n2.getAttributes();
						String key = null;
						String value = null;
						for (int k = 0; k < attrList2.getLength(); k++) {
							if (attrList2.item(k).getNodeName().equalsIgnoreCase("Key")) {
								key = attrList2.item(k).getNodeValue();
							} else if (attrList2.item(k).getNodeName().equalsIgnoreCase("Value")) {
								value = attrList2.item(k).getNodeValue();
							}
						}
						if (key == null || value == null) {
							throw new Exception("Invalid 'PDFFONTMAPPING' element. Missing 'Key' or 'Value' attribute.");
						} else {
							fontMapping.put(key, value);
						}
					}
				}
			} else if(n.getNodeName().equalsIgnoreCase("TOP_N_REPORT")){
				// Numeric settings such as TOP_N_REPORT, logoPos or reportStyle are parsed with
				// Integer.parseInt, so non-numeric text aborts the whole load with
				// NumberFormatException.
				topN = Integer.parseInt(readText(n));	
			} else if(n.getNodeName().equalsIgnoreCase("TOP_N_ORDER")){
				ascending = parseBoolean(readText(n));	
			} else if(n.getNodeName().equalsIgnoreCase("SNAP_TO_GRID")){
				snapToGrid = parseBoolean(readText(n));	
			} else if(n.getNodeName().equalsIgnoreCase("ADJUST_VIEWER_FONT")){
				adjustFont = parseBoolean(readText(n));	
			} else if(n.getNodeName().equalsIgnoreCase("GRID_STEP_SIZE")){
				snapGridStep = Double.parseDouble(readText(n));	
			} else if(n.getNodeName().equalsIgnoreCase("CM_GRID_STEP_SIZE")){
				cmSnapGridStep = Double.parseDouble(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("hasTitle")) {
				hasTitle = parseBoolean(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("hasLogo")) {
                hasLogo = parseBoolean(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("hasPageNumber")) {
                hasPageNumber = parseBoolean(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("hasDate")) {
                hasDate = parseBoolean(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("reportTitle")) {
                reportTitle = readCDATA(n);	
			} else if (n.getNodeName().equalsIgnoreCase("logofile")) {
                logofile = readCDATA(n);	
			} else if (n.getNodeName().equalsIgnoreCase("logoPos")) {
                logoPos = Integer.parseInt(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("pageNumberFormat")) {
                pageNumberFormat = Integer.parseInt(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("pageNumberPos")) {
                pageNumberPos = Integer.parseInt(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("dateFormat")) {
                dateFormat = Integer.parseInt(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("datePos")) {
                datePos = Integer.parseInt(readText(n));	
			} else if (n.getNodeName().equalsIgnoreCase("reportStyle")) {
                reportStyle = Integer.parseInt(readText(n));	
			}	else if (n.getNodeName().equalsIgnoreCase("htmlTitle")) {
                htmlTitle = readCDATA(n);	
			} else if (n.getNodeName().equalsIgnoreCase("FORMULA") && version >= 70) {
				try {
					Formula frm = new Formula();
					frm.readXML(n, version, formulaList, queryInParam, parameterList);
					formulaList.addElement(frm);
				}
				catch (Exception ex) {
				}
			} else if (n.getNodeName().equalsIgnoreCase("SCRIPT") && version >= 70) {
				try {
					Script scr = new Script();
					scr.readXML(n, version, formulaList, queryInParam, parameterList);
					scriptList.addElement(scr);
				} catch (Exception ex) {
				}
			} else if (n.getNodeName().equalsIgnoreCase("PARAMETER") && version >= 75) {
				try {
					Parameter param = new Parameter();
					param.readXML(n, version);
					parameterList.addElement(param);
				}
				catch (Exception ex) {
					throw new Exception("Invalid 'PARAMETER' element. " + ex.getMessage());
				}
			} else if (n.getNodeName().equalsIgnoreCase("SECURITY_QUERY_PARAMETER_MAP")) {
				securityQueryParameterMap = new Hashtable();
				NodeList childNodeList = n.getChildNodes();
				for (int j = 0; j < childNodeList.getLength(); j++) {
					Node n2 = childNodeList.item(j);
					if (n2.getNodeName().equalsIgnoreCase("MAPPING")) {
						// Get level name
						String levelName = n2.getAttributes().getNamedItem("LevelName").getNodeValue();
						
						// Sort parameters by OrderIndex
						NodeList subMappingNodes = n2.getChildNodes();
						Vector subNodes = sort(subMappingNodes);
						
						// Read parameters in sorted order
						Vector mappingParams = new Vector();
						for (int k = 0; k < subNodes.size(); k++) {
							Node n3 = (Node)subNodes.elementAt(k);
							if (n3.getNodeName().equalsIgnoreCase("PARAMETER")) {
								mappingParams.add(QueryInParam.readXML(n3, version));
							}
						}
						QueryInParam[] p = new QueryInParam[mappingParams.size()];
						for (int k = 0; k < mappingParams.size(); k++)
							p[k] = (QueryInParam)mappingParams.elementAt(k);
						securityQueryParameterMap.put(levelName, p);
					}
				}
			}
		}
		// Only the first element of paramSets is used. Its values are applied by position to the
		// formula parameters, so it may not be longer than parameterList.
		if (paramSets != null) {
			Object[] paramValue = (Object[])paramSets.elementAt(0);
			if (paramValue != null)
				for (int i = 0; i < paramValue.length; i++)
					((Parameter)parameterList.elementAt(i)).setValue(paramValue[i]);
		}
		
		
		// The colInfo field keeps the COLUMN_INFO elements in document order; the report table is
		// built from it later.
		colInfo =  new ColInfo[COLINFOList.size()];
		
		for (int i = 0; i < colInfo.length; i++) {
			colInfo[i] = (ColInfo)COLINFOList.elementAt(i);
		}
		// For version 70 and later, a column's formula name is first matched against the named
		// FORMULA elements. If nothing matches, the name itself is parsed as a formula expression,
		// and a parse failure leaves the column without a formula object.
		for (int i = 0; i < colInfo.length; i++) {
			if (version >= 70) {
				for (int j = 0; j < formulaList.size(); j++) {
					Formula formula = (Formula)formulaList.elementAt(j);
					if (colInfo[i].getFormulaName() != null && colInfo[i].getFormulaName().equals(formula.getName())) {
						colInfo[i].setFormulaObj(formula);
						break;
					}
				}
				if (colInfo[i].getFormulaObj() == null && colInfo[i].getFormulaName() != null) {
					String formulaStr = colInfo[i].getFormulaName();
					Formula formula = new Formula(null, formulaStr);
					ByteArrayInputStream is = new ByteArrayInputStream(formulaStr.getBytes());
					NewFormulaParser parser = new NewFormulaParser(is);
					try {
						formula.setFormula(parser.parse(formulaList, null, null, null));
						colInfo[i].setFormulaObj(formula);
					} catch (Exception exp) {
					}
				}
			} else {
				// For older files, the formula string is turned into a named formula "formulaN"
				// with N = list size + 1 (the first one becomes "formula1"). It is appended to
				// formulaList so that later columns can refer to it. A token error prints a
				// warning and leaves the column without a formula object.
				if (colInfo[i].getFormula() != null) { // Convert formula string to formula object for old reports
					Formula formula = new Formula("formula" + (formulaList.size() + 1), colInfo[i].getFormula());
					ByteArrayInputStream is = new ByteArrayInputStream(colInfo[i].getFormula().getBytes());
					NewFormulaParser parser = new NewFormulaParser(is);
					try {
						formula.setFormula(parser.parse(formulaList, null, null, null));
						formulaList.addElement(formula);
						colInfo[i].setFormulaObj(formula);
					} catch (TokenMgrError tme) {
						System.out.println("Warning: syntax Error:");
						System.out.println(colInfo[i].getFormula());
					}
				}
			}
		}
		
		// Backup data replaces the live source. The real source kind is kept in
		// originalSourceData, sourceData becomes 0 (inline data) and no prompt is shown.
		if (usingBackupData && tempOriginalColDataFromMemSource != null) {
			originalColDataFromMemSource = tempOriginalColDataFromMemSource;
			this.originalColDataFromMemSource = originalColDataFromMemSource;
			originalSourceData = sourceData;
			sourceData = 0;
			promptParamValue = false;
		}
		// When only column information is wanted, loading stops here: the colInfo field holds the
		// result and null is returned.
		if (retrieveColInfoOnly) return null;
		Vector paramSetTemp = null;
		// Parameter values are resolved only when a new report is being loaded without in-memory
		// data. A separate query file resolves its own values, and prompting is allowed only when
		// the report has no formula parameters.
		if (!dropData && originalColDataFromMemSource == null) {
			try {
				if (queryFileInfo != null) {
					if (parameterList.size() == 0) {
						paramSetTemp = QueryFileInfo.getParameter(queryFileInfo, false, forcePrompt, promptParamValue);
					} else {
						paramSetTemp = QueryFileInfo.getParameter(queryFileInfo, false, forcePrompt);
					}
				} else if (dbInfo instanceof QueryFileInfo) {
					QueryFileInfo qfi = (QueryFileInfo)dbInfo;
					// With a security level that has a mapping, QueryParser.verifyParameters
					// supplies values by position. Parameters still null take their values from
					// the caller's paramSet when one is present, and otherwise are collected as
					// remaining. For example, three query parameters with two mapped and no
					// paramSet leave one remaining, and qfi is rebuilt with only that parameter,
					// so a later prompt asks for just it.
					if (securityLevel != null && securityQueryParameterMap != null) {
						QueryInParam[] qip = ((QueryFileInfo)dbInfo).getInSet().getParameter();
						sellerio.common.util.IQueryInParam[] securityQueryParam = (sellerio.common.util.IQueryInParam[])securityQueryParameterMap.get(securityLevel);
						sellerio.common.util.IQueryInParam[] qip2 = QueryParser.verifyParameters(qip, securityQueryParam);
						Vector remainingParameters = new Vector();
						if(qip2 != null) {
							for (int i = 0; i < qip.length; i++) {
								boolean isQueryMultiValueInParam = false;
								Object qip3 = null;
								if (qip[i] instanceof QueryMultiValueInParam) {
									isQueryMultiValueInParam = true;
									qip3 = ((QueryMultiValueInParam)qip2[i]).getValues();
									((QueryMultiValueInParam)qip[i]).setValues((Vector)qip3);
								} else {
									qip3 = qip2[i].getValue();
									qip[i].setValue(qip3);
								}
								if (qip3 == null) {
									if(paramSet != null && paramSet.size() >= 1) {
								    	if(paramSet.elementAt(0) instanceof QueryInParamSet){
								    		QueryInParam[] param = ((QueryInParamSet)paramSet.elementAt(0)).getParameter();
											if (isQueryMultiValueInParam) {
												((QueryMultiValueInParam)qip[i]).setValues(((QueryMultiValueInParam)param[i]).getValues());
											} else {
												qip[i].setValue(param[i].getValue());
											}
								    	}
								    	else{
								    		Object[] entry = (Object[]) paramSet.elementAt(0);
											if (isQueryMultiValueInParam) {
												((QueryMultiValueInParam)qip[i]).setValues((Vector)entry[i]);
											} else {
												qip[i].setValue(entry[i]);
											}
								    	}
									} else {
										remainingParameters.addElement(qip[i]);
									}
								}
							}
							// When nothing remains, the query's in set, now fully filled, is used
							// as the parameter set and the steps below leave it unchanged.
							if (remainingParameters.size() == 0) {
								paramSetTemp = new Vector();
								paramSetTemp.addElement(((QueryFileInfo)dbInfo).getInSet());
							} else {
								QueryInParam[] remainingQip = new QueryInParam[remainingParameters.size()];
								for (int i = 0; i < remainingQip.length; i++)
									remainingQip[i] = (QueryInParam)remainingParameters.elementAt(i);
								qfi = new QueryFileInfo(qfi.getProductName(), qfi.getVersion(), new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(), dbInfo.getUserID(), dbInfo.getPassword(), dbInfo.getQuery()), new QueryInParamSet(remainingQip));
							}
						}
					}
					// Values supplied by the caller are applied only if the security step produced
					// no set. An Object[] is applied by position, with a Vector setting the value
					// list of a multi-value parameter; a QueryInParamSet replaces the whole in set
					// and is used directly.
					if (paramSet != null && paramSet.size() >= 1) {
						if (paramSetTemp == null) {
					    	if(!(paramSet.elementAt(0) instanceof QueryInParamSet)){
						    	Object[] paramValue = (Object[])paramSet.elementAt(0);
								QueryInParam[] qip = ((QueryFileInfo)dbInfo).getInSet().getParameter();
								for (int i = 0; i < qip.length; i++) {
									if (paramValue[i] instanceof Vector && qip[i] instanceof QueryMultiValueInParam)
										((QueryMultiValueInParam)qip[i]).setValues((Vector)paramValue[i]);
									else
										qip[i].setValue(paramValue[i]);
								}
								paramSetTemp = new Vector();
								paramSetTemp.addElement(((QueryFileInfo)dbInfo).getInSet());
					    	}
					    	else {
				    			if (paramSet.size() > 0)
				    				((QueryFileInfo)dbInfo).setInSet((QueryInParamSet)paramSet.elementAt(0));
					    		paramSetTemp = paramSet;
					    	}
						}
					} else if (paramSetTemp == null && (drillDownNode == null || useDefaults)) {
						try {
							QueryInParam[] param = qfi.getInSet().getParameter();
							for (int i = 0; i < param.length; i++) {
								param[i].setValue(param[i].getDefaultValue());
							}
							paramSetTemp = new Vector();
							paramSetTemp.addElement(((QueryFileInfo)dbInfo).getInSet());
						} catch (Exception ex) {
						}
					}
					// If no set has been found yet, QueryFileInfo.getParameter is called with qfi,
					// which may be the reduced set from the security step. The vector passed on
					// afterwards holds dbInfo's own in set.
					if (paramSetTemp == null) {
						if (parameterList.size() == 0) {
							paramSetTemp = QueryFileInfo.getParameter(qfi, true, forcePrompt, promptParamValue, usingBackupData);
						} else {
							paramSetTemp = QueryFileInfo.getParameter(qfi, true, forcePrompt, false, usingBackupData);
						}
						paramSetTemp = new Vector();
						paramSetTemp.addElement(((QueryFileInfo)dbInfo).getInSet());
					}
				}
			} catch (Exception e) {
				if (tempOriginalColDataFromMemSource == null) {
					throw new IOException("Failed to get data from data source:\n" + e.getMessage());
				} else {
					originalColDataFromMemSource = tempOriginalColDataFromMemSource;
					this.originalColDataFromMemSource = originalColDataFromMemSource;
					originalSourceData = sourceData;
					sourceData = 0;
					promptParamValue = false;
				}
			}
		}
		// Data is fetched whenever a separate query file is set, even in template mode, and
		// otherwise only for a new report without in-memory data.
		if ((queryFileInfo != null) || (!dropData && originalColDataFromMemSource == null)) {
			try {
				if (sourceData == 1) { // database
					// For summary and crosstab reports the query is first rewritten by
					// TransformQuery using the column info. If that retrieval throws, the original
					// query is run instead, and origColDataSorted records which one succeeded for
					// rp.colDataSorted. The limit argument is -1 for crosstab reports or outside
					// the server, and 20 otherwise.
					if (reportType == IReportTypeConstants.SUMMARY || reportType == IReportTypeConstants.CROSSTAB) {
						//Sort database here
						String query = dbInfo.getQuery();
						query = TransformQuery.transform(query, colInfo);
						DBInfoBasic newDBInfo = new DBInfoBasic(dbInfo.getURLString(), dbInfo.getDriverName(), dbInfo.getUserID(), dbInfo.getPassword(), query);
						if (dbInfo instanceof QueryFileInfo)
							newDBInfo = new QueryFileInfo("", 0, newDBInfo, ((QueryFileInfo)dbInfo).getInSet());
						try {
							ColData[] cd = null;
							originalColDataFromMemSource = DBAccess.RetrieveResult(paramSetTemp, newDBInfo, true, false, null, null, null, 0, (reportType == IReportTypeConstants.CROSSTAB || !inServer) ? -1 : 20, rp != null ? rp.isForExportOnly() : false);
							origColDataSorted = true;
						} catch (Exception e) {
							System.out.println("LoadReport failed to retreive sorted data! Using original query to try again.");
						}
						if (!origColDataSorted) {
							originalColDataFromMemSource = DBAccess.RetrieveResult(paramSetTemp, dbInfo, true, false, null, null, null, 0, (reportType == IReportTypeConstants.CROSSTAB || !inServer) ? -1 : 20, rp != null ? rp.isForExportOnly() : false);
						}
					} else {
						originalColDataFromMemSource = DBAccess.RetrieveResult(paramSetTemp, dbInfo, true, false, null, null, null, 0, (reportType == IReportTypeConstants.CROSSTAB || !inServer) ? -1 : 20, rp != null ? rp.isForExportOnly() : false);
					}
				} else if (sourceData == 2) { // file
					originalColDataFromMemSource = new DataFileInput().readProcessedData(sourceFile, false, null, null);
				} else if (sourceData == 4) { // xml file
					originalColDataFromMemSource = new DataFileInput().readProcessedData(sourceFile, false, null, null, 4);
				} else if (sourceData == 6) { // class
					if (dbInfo != null && dbInfo instanceof QueryClassFileInfo) {
						originalColDataFromMemSource = new DataFileInput().readProcessedData(sourceFile, false, null, null, null, 0, (reportType == IReportTypeConstants.CROSSTAB || !inServer) ? -1 : 20, ((QueryClassFileInfo)dbInfo).getInSet());
					} else {
						originalColDataFromMemSource = new DataFileInput().readProcessedData(sourceFile, false, null, null, 6);
					}
				} else if (sourceData == 7) { // xml file query
					originalColDataFromMemSource = new DataFileInput().readProcessedData(sourceFile, false, null, null, null, 0, -1, xmlFileQueryInfo, 7);
				} else if (sourceData == 5) { // ejb
					originalColDataFromMemSource = EJBAccess.RetrieveResult(jndiName, homeName, remoteName, selectedMethodName, selectedMethodParamVal, environment);
				} else if (sourceData == 3) { // multiple data sources
					// Multiple sources are combined by ColData.getColData from the parallel
					// sourceList and sourceType arrays filled in loadDataHeader.
					originalColDataFromMemSource = ColData.getColData(sourceList, sourceType, null, null, false, null, false);
				} else if (sourceData == 0 && this.originalColDataFromMemSource != null) { // in-memory data
					originalColDataFromMemSource = ColData.getColData(DBAccess.processResultSet(ColData.getResultSet(this.originalColDataFromMemSource), false, false, null, null, null));
				} else {
					// This exception is caught just below, so a backup snapshot still takes over
					// when no source is usable.
					throw new IOException("No plotting data and no data source available !");
				}
			} catch (Exception e) {
				if (tempOriginalColDataFromMemSource == null) {
					throw new IOException("Failed to get data from data source:\n" + e.getMessage());
				} else {
					originalColDataFromMemSource = tempOriginalColDataFromMemSource;
					this.originalColDataFromMemSource = originalColDataFromMemSource;
					originalSourceData = sourceData;
					sourceData = 0;
					promptParamValue = false;
				}
			}
		}
		// A new report is built from the fetched data, its table is created for the report type
		// and the column info, and the loader's source settings are copied onto it.
		// rp.originalColDataFromMemSource takes the field, which holds only inline or backup data,
		// not the freshly fetched rows.
		if (rp == null) {
			rp = new Report(originalColDataFromMemSource);
			rp.colDataSorted = origColDataSorted;
			rp.createTable(reportType, colInfo, false);
			rp.sourceData = sourceData;
			rp.originalSourceData = originalSourceData;
			rp.dbInfo = dbInfo;
			rp.sourceFile = sourceFile;
			rp.registryID = registryID;
			rp.dataSourceID = dataSourceID;
			rp.dataSourceLoc = dataSourceLoc;
			rp.xmlFileQueryInfo = xmlFileQueryInfo;
			rp.jndiName = jndiName;
			rp.homeName = homeName;
			rp.remoteName = remoteName;
			rp.selectedMethodName = selectedMethodName;
			rp.selectedMethodParamVal = selectedMethodParamVal;
			rp.environment = environment;
			rp.fontMapping = fontMapping;
			rp.originalColDataFromMemSource = this.originalColDataFromMemSource;
			rp.sourceList = sourceList;
			rp.queryFilename = queryFilename;
			rp.parameters = parameters;
			rp.setTopN(topN);
			rp.setAscending(ascending);
			rp.snapToGrid = snapToGrid;
			rp.gridStepSize = snapGridStep;
			rp.cmGridStepSize = cmSnapGridStep;
			rp.isAdjustFont = adjustFont;
			rp.hasTitle = hasTitle;
			rp.hasLogo = hasLogo;
			rp.hasPageNumber = hasPageNumber;
			rp.hasDate = hasDate;
			rp.reportTitle = reportTitle;
			rp.logofile = logofile;
			rp.logoPos = logoPos;
			rp.pageNumberFormat = pageNumberFormat;
			rp.pageNumberPos = pageNumberPos;
			rp.dateFormat = dateFormat;
			rp.datePos = datePos;
			rp.reportStyle = reportStyle;
			rp.setHTMLTitle(htmlTitle);
			rp.setSecurityQueryParameterMap(securityQueryParameterMap);
			rp.setPreviewSecurityLevel(securityLevel);
		} else if (dropData && applyFormula) {
			rp = rp.updateColInfo(rp.addFormulaColumn(colInfo), true);
		}
		// Templates take only fit-group column settings. A new report also receives the
		// sub-reports, the drill-down node and the query file together with the resolved parameter
		// set.
		if (dropData) {
			rp.copyFitGroupColInfo(rp.colInfo, colInfo);
		} else {
			rp.subReports = subReports;
			rp.currentNode = drillDownNode;
			rp.setQueryFileInfo(queryFileInfo);
			if (queryFileInfo != null) {
				rp.getQueryFileInfo().setParameter(paramSetTemp);
			}
		}
		// index counts every COLUMN_ATTRIBUTE element, and a format is applied to colData[index]
		// only when that column's original data type equals the element's Type. For example,
		// attributes typed string and number against columns typed string and date format only the
		// first column. The format is the first child that FormatUtil reads into a non-null value;
		// if none does, the load throws.
		int index = 0;
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeName().equalsIgnoreCase("COLUMN_ATTRIBUTE")) {
				NamedNodeMap attrList2 = list.item(i).getAttributes();
				int type = -1;
				for (int j = 0; j <= attrList2.getLength(); j++) {
					if (j == attrList2.getLength())
						throw new Exception("Invalid 'COLUMN_ATTRIBUTE' element. Missing 'Type' attribute.");
					if (attrList2.item(j).getNodeName().equalsIgnoreCase("Type")) {
						type = DataType.findType(attrList2.item(j).getNodeValue());
						break;
					}
				}
				if (rp.colData == null || (index >= rp.colData.length) || (rp.colData[index].getOriginalDataType() != type)) {
					index++;
					continue;
				}
				NodeList list2 = list.item(i).getChildNodes();
				IFormat df = null;
				for (int j = 0; j <= list2.getLength(); j++) {
					if (j == list2.getLength())
						throw new Exception("Invalid 'COLUMN_ATTRIBUTE' element. Missing data format element.");
					df = FormatUtil.readXMLDataFormat(list2.item(j), version);
					if (df != null) {
						break;
					}
				}
				rp.colData[index].dataFormat = df;
				index++;
			}
		}

		rp.setName(reportName);
		rp.setPageWidth(pageWidth);
		rp.setPageHeight(pageHeight);
		rp.setLeftMargin(leftMargin);
		rp.setRightMargin(rightMargin);
		rp.setTopMargin(topMargin);
		rp.setBottomMargin(bottomMargin);
		rp.setOrientation(orientation);
		
		// Cleared so that only a CHILD_DRILLDOWNNODES element of this file can fill it during the
		// loop below.
		childDrillDownNodes = null;
		boolean hasPageHeader = false, hasPageFooter = false, hasReportHeader = false, hasReportFooter = false;
		boolean hasApplyBound = false, hasNullData = false;
		boolean hasLabel = false, hasChart = false, hasImage = false;
		boolean hasStringFormula = false, hasNumericFormula = false, hasLogicFormula = false, hasTimeFormula = false, hasBarcodeColumn = false;
		boolean hasStringColumn = false, hasNumericColumn = false, hasLogicColumn = false, hasTimeColumn = false;
		// Slots 0 to 11 must be filled from the file, as checked after the loop, while slots 12 to
		// 14 start with defaults that the LINE, GRID and COLUMNHEADER settings may replace.
		Object[] settingObject = new Object[15];
		// 0 - label
		// 1 - chart
		// 2 - image
		// 3 - formula
		// 4 - boolean
		// 5 - numeric
		// 6 - time
		// 7 - string column
		// 8 - boolean column
		// 9 - numeric column
		// 10 - time column
		// 11 - barcode column
		// 12 - line
		// 13 - grid
		// 14 - column header
	    settingObject[12] = new ReportLine(false);
	    settingObject[13] = new ReportGrid();
	    settingObject[14] = new ColumnHeader();
	    ((ColumnHeader)settingObject[14]).setDataFormat(FormatUtil.createFormat(7));
	    Vector tableVector = new Vector();
		Vector vGuideLineNameList = new Vector();
		Vector hGuideLineNameList = new Vector();
		// A new report takes each section as parsed. In template mode the parsed section is copied
		// into the report's existing section, so that section must already exist.
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase("PAGEHEADER") ) {
				if (!dropData) {
					rp.setPageHeader(ReportSection.createSection(getFirstElement(n), version));
				} else {
					rp.getPageHeader().copyTemplate(ReportSection.createSection(getFirstElement(n), version), copyEmptySection);
				}
				hasPageHeader = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("REPORTHEADER") ) {
				if (!dropData) {
					rp.setReportHeader(ReportSection.createSection(getFirstElement(n), version));
				} else {
					rp.getReportHeader().copyTemplate(ReportSection.createSection(getFirstElement(n), version), copyEmptySection);
				}
				hasReportHeader = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("DATATABLE")) {
				// Tables are only parsed at this point; they are matched to the report's own
				// tables by position after the loop.
				tableVector.addElement(createTable(reportType, getFirstElement(n), version));
			}
			else if (n.getNodeName().equalsIgnoreCase("PAGEFOOTER")) {
				if (!dropData) {
					rp.setPageFooter(ReportSection.createSection(getFirstElement(n), version));
				} else {
					rp.getPageFooter().copyTemplate(ReportSection.createSection(getFirstElement(n), version), copyEmptySection);
				}
				hasPageFooter = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("REPORTFOOTER")) {
				if (!dropData) {
					rp.setReportFooter(ReportSection.createSection(getFirstElement(n), version));
				} else {
					rp.getReportFooter().copyTemplate(ReportSection.createSection(getFirstElement(n), version), copyEmptySection);
				}
				hasReportFooter = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("LABEL_SETTING")) {
				settingObject[0] = ReportCell.createCell(getFirstElement(n), version);
				hasLabel = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("CHART_SETTING")) {
				settingObject[1] = ReportChartObject.createChartObject(getFirstElement(n), version);
				hasChart = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("IMAGE_SETTING")) {
                settingObject[2] = ReportImage.createImage(getFirstElement(n), version);
				hasImage = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("STRING_FORMULA_SETTING")) {
				settingObject[3] = ReportCell.createCell(getFirstElement(n), version);
				hasStringFormula = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("LOGIC_FORMULA_SETTING")) {
				settingObject[4] = ReportCell.createCell(getFirstElement(n), version);
				hasLogicFormula = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("NUMERIC_FORMULA_SETTING")) {
				settingObject[5] = ReportCell.createCell(getFirstElement(n), version);
				hasNumericFormula = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("TIME_FORMULA_SETTING")) {
				settingObject[6] = ReportCell.createCell(getFirstElement(n), version);
				hasTimeFormula = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("STRING_COLUMN_SETTING")) {
				settingObject[7] = ReportColumn.createColumn(getFirstElement(n), version);
				hasStringColumn = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("LOGIC_COLUMN_SETTING")) {
				settingObject[8] = ReportColumn.createColumn(getFirstElement(n), version);
				hasLogicColumn = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("NUMERIC_COLUMN_SETTING")) {
				settingObject[9] = ReportColumn.createColumn(getFirstElement(n), version);
				hasNumericColumn = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("TIME_COLUMN_SETTING")) {
				settingObject[10] = ReportColumn.createColumn(getFirstElement(n), version);
				hasTimeColumn = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("BARCODE_COLUMN_SETTING")) {
				settingObject[11] = ReportColumn.createColumn(getFirstElement(n), version);
				hasBarcodeColumn = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("LINE_SETTING")) {
				settingObject[12] = ReportLine.createLine(getFirstElement(n), version);
			}
			else if (n.getNodeName().equalsIgnoreCase("GRID_SETTING")) {
				settingObject[13] = ReportGrid.createGrid(getFirstElement(n), version);
			}
			else if (n.getNodeName().equalsIgnoreCase("COLUMNHEADER_SETTING")) {
				settingObject[14] = ColumnHeader.createColumnHeader(getFirstElement(n), version);
			}
			else if (n.getNodeName().equalsIgnoreCase("APPLY_BOUND")) {
                rp.setIsApplyBoundSelected(parseBoolean(readText(n)));
				hasApplyBound = true;
			}
			else if (n.getNodeName().equalsIgnoreCase("VGUIDELINE")) {
				vGuideLineNameList.addElement(readText(n));
			}
			else if (n.getNodeName().equalsIgnoreCase("HGUIDELINE")) {
				hGuideLineNameList.addElement(readText(n));
			}
			else if (n.getNodeName().equalsIgnoreCase("NULL_DATA_HANDLER")) {
				// The second argument tells setNullDataOption whether the report is being filled
				// from a template.
				if (dropData) {
					rp.setNullDataOption(readCDATA(n), true);
				} else {
					rp.setNullDataOption(readCDATA(n), false);
				}
				hasNullData = true;
			} else if (n.getNodeName().equalsIgnoreCase("CHILD_DRILLDOWNNODES") && rp.currentNode == null) {
				readDrillDownNodes(n);
				try {
					DrillDownNode tree = new DrillDownNode("ROOT");
					if (childDrillDownNodes != null) {
						for (int j = 0; j < childDrillDownNodes.size(); j++) {
							tree.add((DrillDownNode)childDrillDownNodes.elementAt(j));
						}
					}
					rp.currentNode = tree;
				} catch (Exception ex) {
				}
			} else if (n.getNodeName().equalsIgnoreCase("DATASOURCE_DETAIL")) {
				NamedNodeMap attrList2 = n.getAttributes();
				try {
					// A Type that is missing or not numeric is ignored. The FILE children are
					// taken in OrderIndex order and decoded into byte arrays.
					rp.setDBSourceType(Integer.parseInt(attrList2.getNamedItem("Type").getNodeValue()));					
				} catch (Exception ex) {
				}
				
				rp.setQueryFileBytes(getFileBytes(n));
			} else if (n.getNodeName().equalsIgnoreCase("BACKGROUNDCOLOR")) {
				// The text is an integer passed to Color(int), which reads it as packed RGB; for
				// example 16711680 (0xFF0000) gives red.
				rp.setBackgroundColor(new Color(Integer.parseInt(readText(n))));
			} else if (n.getNodeName().equalsIgnoreCase("BACKGROUNDIMAGE")) {
				NodeList backgroundImageList = n.getChildNodes();
				for (int j = 0; j < backgroundImageList.getLength(); j++) {
					Node n2 = backgroundImageList.item(j);
					// Each REPORTIMAGE child replaces the previous one, so the last one becomes
					// the background image.
					if (n2.getNodeName().equalsIgnoreCase("REPORTIMAGE")) {
		                rp.setBackgroundImage(ReportImage.createImage(n2, version));
					}
				}
			}
		}
		// All 18 flagged elements must appear at least once: the four header and footer sections,
		// label, chart and image settings, the four formula settings, the five column settings,
		// APPLY_BOUND and NULL_DATA_HANDLER. Tables, guide lines and the line, grid and
		// column-header settings are optional.
		if (!(hasPageHeader && hasReportHeader && hasPageFooter && hasReportFooter && hasLabel && hasChart && hasImage
				&& hasStringFormula && hasLogicFormula && hasNumericFormula && hasTimeFormula && 
				hasStringColumn && hasLogicColumn && hasNumericColumn && hasTimeColumn && hasBarcodeColumn 
				&& hasApplyBound && hasNullData))
			throw new Exception("Invalid XML format. Missing one or more elements.");
		
		ReportTable[] rtable = new ReportTable[tableVector.size()];
		for (int i = 0; i < tableVector.size(); i++) {
			rtable[i] = (ReportTable)tableVector.elementAt(i);
		}
		// Without applyFormula the report's formula, script and parameter lists are replaced; with
		// it they are merged into the existing lists.
		if (!applyFormula) {
			rp.formulas = formulaList;
			rp.scripts = scriptList;
			rp.queryParameters = queryInParam;
			rp.formulaParameters = parameterList;
		} else {
			rp.updateFormulas(formulaList);
			rp.updateScripts(scriptList);
			rp.updateQueryParameters(queryInParam);
			rp.updateFormulaParameters(parameterList);
		}
		Vector settingVec = new Vector();
		for (int i = 0; i < settingObject.length; i++)
			settingVec.addElement(settingObject[i]);
		rp.setSetting(settingVec);
		Vector rptTables = rp.getReportTables();
		// Parsed tables are paired by position with the report's tables, up to the shorter of the
		// two lists; extra tables on either side are left as they are.
		int length = (rtable.length<=rptTables.size())?rtable.length:rptTables.size();
		// The string-formula setting and the column-header setting are passed to every header and
		// footer copy below.
		ReportCell[] firstPageCell = new ReportCell[2];
		firstPageCell[0] = (ReportCell)settingObject[3];
		firstPageCell[1] = (ReportCell)settingObject[14];
		int translateColumnIndex = 0, startCopyColumnIndex = -1;
		Vector colNames = null;
		for (int i = 0; i < length; i++) {
			try {
				// Only the first table of a crosstab sets the offsets. translateColumnIndex is the
				// report table's column count minus the parsed table's. startCopyColumnIndex is
				// the column-break start plus the break count minus that offset. For example, 10
				// against 8 columns gives 2, and a break starting at 3 with 2 break columns gives
				// 3. A failure keeps 0 and -1, and the same values are used for every table.
				if (i == 0 && rp.reportType == IReportTypeConstants.CROSSTAB) { // crosstab
					ReportTable rpTableAdj = (ReportTable)rptTables.elementAt(i);
					int anchorColumnDifference = rpTableAdj.getColumnCount() - rtable[i].getColumnCount();
					translateColumnIndex = anchorColumnDifference;
					startCopyColumnIndex = rpTableAdj.getStartOfColumnBreakColumn() + rpTableAdj.getColumnBreakColumnCount() - translateColumnIndex;
					colNames = rtable[i].getColumns();
				}
			} catch (Exception e) {
			}
			if (rptTables.elementAt(i) instanceof ReportTable) {
				ReportTable rpTable = (ReportTable)rptTables.elementAt(i);
				rpTable.applyGlobalFormatToColumns(rp.column);
			}
			if (rptTables.elementAt(i) instanceof ReportMultiSectionTable) {
				ReportMultiSectionTable rpTable = (ReportMultiSectionTable)rptTables.elementAt(i);
				if (!dropData) {
					rpTable.loadTable(rtable[i], startCopyColumnIndex);
					rpTable.getHeader().copy(rtable[i].getHeader(), translateColumnIndex, startCopyColumnIndex, colNames, firstPageCell, false);
					rpTable.getFooter().copy(rtable[i].getFooter(), translateColumnIndex, startCopyColumnIndex, colNames, firstPageCell, false);
				} else {
					rpTable.copyTemplate(rtable[i], applyFormula, copyEmptySection);
					rpTable.getHeader().copyTemplate(rtable[i].getHeader(), copyEmptySection);
					rpTable.getFooter().copyTemplate(rtable[i].getFooter(), copyEmptySection);
				}
			}
			else {
				// A single-section table copies the header and footer only when the parsed table
				// is multi-section and has a first row-break header.
				if (!dropData) {
					((ReportTable)rptTables.elementAt(i)).loadTable(rtable[i]);
					if (rtable[i] instanceof ReportMultiSectionTable && ((ReportMultiSectionTable)rtable[i]).getRowBreakHeader(0) != null) {
						((ReportTable)rptTables.elementAt(i)).getHeader().copy(((ReportMultiSectionTable)rtable[i]).getHeader());
						((ReportTable)rptTables.elementAt(i)).getFooter().copy(((ReportMultiSectionTable)rtable[i]).getFooter());
					}
				} else {
					((ReportTable)rptTables.elementAt(i)).copyTemplate(rtable[i], applyFormula, copyEmptySection);
					if (rtable[i] instanceof ReportMultiSectionTable && ((ReportMultiSectionTable)rtable[i]).getRowBreakHeader(0) != null) {
						((ReportTable)rptTables.elementAt(i)).getHeader().copyTemplate(((ReportMultiSectionTable)rtable[i]).getHeader(), copyEmptySection);
						((ReportTable)rptTables.elementAt(i)).getFooter().copyTemplate(((ReportMultiSectionTable)rtable[i]).getFooter(), copyEmptySection);
					}
				}
			}
		}
		// Header and footer formulas are adjusted when the column count has changed or the
		// crosstab columns were shifted.
		if (rp.colInfo.length != colInfo.length || translateColumnIndex != 0) {
			rp.adjustHeaderFormulas();
			rp.adjustFooterFormulas();
		}
		// Each name must resolve to a GuideLine in the report. The guide-line vectors are created
		// on first use, and every guide line is linked to the elements snapped to it.
		for (int j = 0; j < vGuideLineNameList.size(); j++) {
			GuideLine guideLine = (GuideLine)rp.getData((String)vGuideLineNameList.elementAt(j));
			if (rp.vGuideLines == null) {
				rp.vGuideLines = new Vector();
			}
			rp.vGuideLines.addElement(guideLine);
			guideLine.linkSnappedElements(rp);
		}
		for (int j = 0; j < hGuideLineNameList.size(); j++) {
			GuideLine guideLine = (GuideLine)rp.getData((String)hGuideLineNameList.elementAt(j));
			if (rp.hGuideLines == null) {
				rp.hGuideLines = new Vector();
			}
			rp.hGuideLines.addElement(guideLine);
			guideLine.linkSnappedElements(rp);
		}
		rp.setSideBySideLayout(sideBySideLayout);
		rp.setGridLineLink();
		if (columnWrapHandler != null)
		    rp.setColumnWrap((ColumnWrap)rp.getData(columnWrapHandler));
		// Files below version 70 build the formula and script lists from the report content, while
		// newer files resolve the stored names into formula and script objects.
		if (version < 70) {
			rp.buildFormulaList();
		} else {
			rp.createFormulaObjectFromName();
		}
		if (version < 70) {
			rp.buildScriptList();
		} else {
			rp.createScriptObjectFromName();
		}

		// The dialog appears only when prompting is on, no values were supplied by either vector,
		// formula parameters exist and subReports is non-null. Cancelling returns the report as
		// loaded, and changed query values reload the data. Both early returns come before the
		// grid and font settings applied below.
		if (promptParamValue && paramSets == null && parameterList.size() > 0 && (paramSet == null || paramSet.size() == 0)) {
			if (subReports != null) {
				EnterParamDialog enterDialog;
				if (dbInfo != null && dbInfo instanceof QueryFileInfo) {
					QueryFileInfo qfi = (QueryFileInfo)dbInfo;
					enterDialog = new EnterParamDialog(QueryFileInfo.parentFrame, rp, qfi, parameterList, true);
				} else {
					QueryFileInfo qfi = queryFileInfo;
					enterDialog = new EnterParamDialog(QueryFileInfo.parentFrame, rp, null, parameterList, true);
				}
				enterDialog.setVisible(true);
				if (enterDialog.isCancelled()) return rp;
				if (enterDialog.queryParamHasChanged()) {
					return ReloadReport.reloadData(rp, true, null, 0, -1);
				}
			}
		}
		rp.setSnapToGrid(snapToGrid, snapGridStep, cmSnapGridStep);
		rp.setAdjustFont(adjustFont);
		return rp;
	}
	
	/**
	 * Summary, crosstab and master-details reports use multi-section tables; columnar and
	 * mailing-label reports use plain tables, and any other type gives null.
	 */
	private ReportTable createTable(int reportType, Node nd, int version) throws Exception {
		switch (reportType) {
		    case IReportTypeConstants.SUMMARY: // summary break
		        case IReportTypeConstants.CROSSTAB: // crosstab
		        case IReportTypeConstants.MASTERDETAILS: // master details
		        return ReportMultiSectionTable.createMultiSectionTable(nd, version);
		    case IReportTypeConstants.COLUMNAR: // columnar
		        case IReportTypeConstants.MAILINGLABELS: // mailing labels
		        return ReportTable.createTable(nd, version);
		    default:
		        return null;
		}
	}
	
	// Reads the COLUMN elements of a DATABACKUP or inline DATASOURCE element
	private ColData[] createColData(Node n, int version) throws Exception {
		NodeList list2 = n.getChildNodes();
		Vector colVec = new Vector();
		
		int size = -1;
		for (int i = 0; i < list2.getLength(); i++) {
			if (list2.item(i).getNodeName().equalsIgnoreCase("COLUMN")) {
				Node n2 = list2.item(i);
				NamedNodeMap attrList = n2.getAttributes();
				int type = -1;
				boolean foundAttr = false;
				String colName = null;
				// The attribute scan stops at Type, so a Name attribute reached after Type is not
				// read and that column is skipped.
				for (int j = 0; j < attrList.getLength(); j++) {
					Node n3 = attrList.item(j);
					if (n3.getNodeName().equalsIgnoreCase("Type")) {
						type = DataType.findType(n3.getNodeValue());
						foundAttr = true;
						break;
					} else if (n3.getNodeName().equalsIgnoreCase("Name")) {
						colName = n3.getNodeValue();
					}
				}
				if (foundAttr && colName != null) {
					Vector dataList = new Vector();
					NodeList list3 = n2.getChildNodes();
					for (int j = 0; j < list3.getLength(); j++) {
						if (list3.item(j).getNodeName().equalsIgnoreCase("DATA")) {
							// A DATA value comes from its CDATA and, when that is empty, from its
							// text; DataType.read converts the string.
							String dataStr = readCDATA(list3.item(j));
							if (dataStr.equals("")) {
								dataStr = readText(list3.item(j));
							}
							dataList.addElement(DataType.read(dataStr));
						}
					}
					// The first column fixes the row count, and any column with a different count
					// aborts.
					if (size == -1) {
						size = dataList.size();
					} else if (size != dataList.size()) {
						throw new Exception("The number of rows does not match for each column.");
					}
					
					ColData col = new ColData(colName, type, dataList.size());
					for (int j = 0; j < dataList.size(); j++)
						col.add(dataList.elementAt(j));
					colVec.addElement(col);
				}
			}
		}
		// Without any valid column there is no data set, and null is returned.
		if (size == -1) return null;
		ColData[] cd = new ColData[colVec.size() + 1];
		for (int i = 0; i < colVec.size(); i++) {
			cd[i] = (ColData)colVec.elementAt(i);
		}
		
		{ // Create a special column for iterating through rows of the report
			// The extra column holds the row numbers 0 to size-1; for example, three rows give 0,
			// 1 and 2.
			cd[colVec.size()] = new ColData("Count", 4);
			for (int i = 0; i < size; i++) {
				cd[colVec.size()].add(new Integer(i));
			}
		}
		return cd;
	}
	
	/**
	 * Only a DRILLDOWNTREE element is read; its first element child is the root node, loaded
	 * together with all its descendants.
	 */
	protected void loadTree(Node nd) throws Exception {
		if (!nd.getNodeName().equalsIgnoreCase("DRILLDOWNTREE")) return;
		drillDownNode = loadTreeNode(getFirstElement(nd), true);
	}
	
	/**
	 * Returns null for any other element. Name and Filename are both required. MAPPING children
	 * become the column mapping in document order, so MAPPING 2 followed by 0 gives {2, 0}; nested
	 * nodes are loaded only when loadChildren is true.
	 */
	private DrillDownNode loadTreeNode(Node nd, boolean loadChildren) throws Exception {
		if (!nd.getNodeName().equalsIgnoreCase("DRILLDOWNNODE")) return null;
		String nodeName = null;
		String fileName = null;
		NamedNodeMap attrList = nd.getAttributes();
		for (int i = 0; i < attrList.getLength(); i++) {
			if (attrList.item(i).getNodeName().equalsIgnoreCase("Name")) {
				nodeName = attrList.item(i).getNodeValue();
			} else if (attrList.item(i).getNodeName().equalsIgnoreCase("Filename")) {
				fileName = attrList.item(i).getNodeValue();
			}
		}
		if (nodeName == null || fileName == null) {
			throw new Exception("Invalid 'DRILLDOWNNODE' element. Missing 'Name' or 'Filename' attributes.");
		} else {
			DrillDownNode tree = new DrillDownNode(nodeName);
			tree.setFileName(fileName);
			
			Vector list2 = new Vector();
			NodeList list = nd.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				if (list.item(i).getNodeName().equalsIgnoreCase("MAPPING")) {
					list2.addElement(new Integer(readText(list.item(i))));
				} else if (list.item(i).getNodeName().equalsIgnoreCase("DRILLDOWNNODE") && loadChildren) {
					tree.add(loadTreeNode(list.item(i), true));
				}
			}
			
			int[] colMap = new int[list2.size()];
			for (int i = 0; i < list2.size(); i++) {
				colMap[i] = ((Integer)list2.elementAt(i)).intValue();
			}
			tree.setColumnMapping(colMap);
			return tree;
		}
	}
	
	/**
	 * Uses the version field, so it runs only after parseReportNode has read VERSION. Each
	 * SUBREPORTOBJECT child becomes one entry, in document order.
	 */
	private void loadSubReports(Node nd) throws Exception {
		if (!nd.getNodeName().equalsIgnoreCase("SUBREPORTVECTOR")) return;
		subReports = new Vector();
		NodeList list = nd.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			if (n.getNodeName().equalsIgnoreCase("SUBREPORTOBJECT")) {
				subReports.addElement(SubReportObject.createSubReportObject(n, version));
			}
		}
	}
	
	/**
	 * Keeps only the top-level DRILLDOWNNODE children, each loaded without its own child nodes.
	 */
	private void readDrillDownNodes(Node nd) throws Exception {
		if (!nd.getNodeName().equalsIgnoreCase("CHILD_DRILLDOWNNODES")) return;
		childDrillDownNodes = new Vector();
		NodeList list = nd.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeName().equalsIgnoreCase("DRILLDOWNNODE")) {
				childDrillDownNodes.addElement(loadTreeNode(list.item(i), false));
			}
		}
	}
	
	public static String readCDATA(Node nd) throws Exception {
		return XMLUtil.readCDATA(nd);
	}
	
	public static String readText(Node nd) throws Exception {
		return XMLUtil.readText(nd);
	}
	
	/**
	 * After trimming, "t", "true", "y" and "yes" in any case are true and everything else is
	 * false; a null value throws NullPointerException.
	 */
	public static boolean parseBoolean(String value) {
		value = value.trim();
		if (value.equalsIgnoreCase("t") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("y") || value.equalsIgnoreCase("yes"))
			return true;
		else return false;
	}
	
	/**
	 * Text and comment nodes are skipped, and null is returned when there is no element child.
	 */
	public static Node getFirstElement(Node n) {
		NodeList list = n.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE)
				return (Element)list.item(i);
		}
		return null;
	}
	
	/**
	 * Children are taken in OrderIndex order. FILE entries that cannot be decoded are dropped, and
	 * null is returned when there are no children or no decoded files.
	 */
	private byte[][] getFileBytes(Node n) {
		Vector nodeList = sort(n.getChildNodes());
		if (nodeList.size() < 1) return null;
		
		Vector fileBytesVec = new Vector();
    	for (int i = 0; i < nodeList.size(); i++) {
			Node n2 = (Node)nodeList.elementAt(i);
			if (n2.getNodeName().equalsIgnoreCase("FILE")) {
	    		try {
					fileBytesVec.addElement(IOUtil.textToBytes(readCDATA(n2)));
				} catch (Exception e) {
				}
			}
		}
    	
    	if (fileBytesVec.size() == 0) return null;
    	byte[][] fileBytes = new byte[fileBytesVec.size()][];
    	for (int i = 0; i < fileBytesVec.size(); i++) {
    		fileBytes[i] = (byte[])fileBytesVec.elementAt(i);
    	}
    	return fileBytes;
	}
	
	/**
	 * Orders nodes by their OrderIndex attribute. A node with an index is inserted after the last
	 * node whose weight is not greater, so equal weights keep document order: weights 2, 1, 2 end
	 * as 1, 2, 2. A node without the attribute, with an unparsable value or with no attributes at
	 * all, such as text, goes to the front with weight 0.
	 */
	private Vector sort(NodeList nodeList) {
		if(nodeList == null) return new Vector();
		
		Vector nodeVec = new Vector();
		int i = 0, j, m = 0;

		for (i = 0; i < nodeList.getLength(); i++) {
			Node tempNode = nodeList.item(i);
			
			int index = 0, weight = 0;
			NamedNodeMap attrList = tempNode.getAttributes();
			
			if (attrList != null) {
				for (j = 0; j < attrList.getLength(); j++) {
					Node att = attrList.item(j);
					if (att.getNodeName().equalsIgnoreCase("OrderIndex")) {
						String orderIndex = att.getNodeValue();
						try {
							weight = Integer.parseInt(orderIndex);
							for (m = nodeVec.size() - 1; m >= -1; m--) { // scan from the end for the insertion point
								if (m == -1) {
									index = 0;
								} else if (((IndexNode)nodeVec.elementAt(m)).getWeight() <= weight) {
									index = m + 1;
									break;
								}
							}
							// Ends the attribute loop after the first OrderIndex attribute.
							j = attrList.getLength();
						} catch (Exception e) {
						}
					}
				}
			}
			nodeVec.insertElementAt(new IndexNode(weight, tempNode), index);
		}
		
		// Replaces each wrapper with its node in place, so callers receive plain Node objects.
		for (i = 0; i < nodeVec.size(); i++) {
			nodeVec.setElementAt(((IndexNode)nodeVec.elementAt(i)).getNode(), i);
		}
		return nodeVec;
	}
	
	/**
	 * Pairs a node with the weight used to place it while sorting.
	 */
	private class IndexNode {
		private int weight = 0;
		private Node n = null;
		
		public IndexNode(int weight, Node n) {
			this.weight = weight;
			this.n = n;
		}
		
		public int getWeight() {
			return weight;
		}
		
		public Node getNode() {
			return n;
		}
	}
}
