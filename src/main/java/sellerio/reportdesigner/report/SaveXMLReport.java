/*
 * Serializes the report held in the inherited report field into one REPORT XML document written to
 * a DataOutput. saveToFile checks the name, calls saveData and then fixes the extension of the
 * name it returns. saveData writes the elements in a fixed order: page setup attributes,
 * drill-down tree, subreports, backed-up column data, the data-source description chosen by source
 * type, font mapping, security parameters, formulas, scripts, layout flags, sections, settings,
 * guide lines and query file bytes. Every tag is built by hand through openElementTag and
 * closeElementTag, and all text goes through DataOutput.writeBytes, which keeps only the low eight
 * bits of each char.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryClassFileInfo;
import sellerio.common.paramquery.QueryInParam;
import sellerio.common.paramquery.QueryMultiValueInParam;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.EJBInfo;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.ReportElements.GuideLine;
import sellerio.reportdesigner.ReportElements.ReportTable;
import sellerio.reportdesigner.ReportElements.SubReportObject;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IReportTypeConstants;
import sellerio.reportdesigner.util.internal.FormatUtil;
import sellerio.reportdesigner.util.internal.ReportUtil;

/**
* This class is used to save a report definition to a XML file
*/

public class SaveXMLReport extends SaveReport
{
	/**
	 * Takes over the report, the HTML and Swing flags, the drill-down root and the subreport list
	 * from an existing SaveReport, so the same state can be written as XML; createXML is set to
	 * true whatever the source object held.
	 */
	public SaveXMLReport(SaveReport sr)
    {
	    this.report = sr.report;
	    createHtml = sr.createHtml;
	    useSwing = sr.useSwing;
		drillDownNode = sr.drillDownNode;
		subReports = sr.subReports;
		createXML = true;
    }
	/**
	 * A null or blank name throws IOException before anything is written. The data goes to the
	 * caller's stream; the name only feeds the return value and the fullFilename field.
	 */
	public String saveToFile(String filename, DataOutputStream out) throws Exception
	{
		String fullFilename;
		if( filename == null || filename.trim().equals("")){
			throw new IOException("No file name selected !" );
		}

		saveData(out);
		// The check ignores case: "sales" becomes "sales.xml", "Sales.XML" stays as it is, and
		// "a.xml.bak" becomes "a.xml.bak.xml".
		if( !filename.toUpperCase().endsWith(".XML") )
			filename += ".xml";
		fullFilename = filename;
		this.fullFilename = fullFilename;
		return( filename );
	}

	/**
	 * Writes the whole document to out. The page sections, the setting objects, colInfo, colData,
	 * formulas, scripts and the formula parameter vector are dereferenced without null checks, so
	 * each must be set before this is called.
	 */
	void saveData( DataOutput out ) throws Exception
	{
	        // Write XML Header
			out.writeBytes("<?xml version=\"1.0\" encoding=\"" + ServerMessage.xmlEncoding + "\"?>\n");

			// attrNames and attrValues are parallel arrays. openElementTag writes attributes only
			// when both arrays have the same length, so both hold 10 entries.
			String[] attrNames = {"Name",
							 "Type",
							 "PageWidth",
							 "PageHeight",
							 "TopMargin",
							 "BottomMargin",
							 "LeftMargin",
							 "RightMargin",
							 "SideBySideLayout",
							 "Orientation"};

			String[] attrValues = new String[10];
			attrValues[0] = report.getName();
			// Sizes and margins go through Double.toString, so a width of 595 is written as
			// "595.0".
			attrValues[2] = (new Double( report.getPageWidth() )).toString();
			attrValues[3] = (new Double( report.getPageHeight() )).toString();
			attrValues[4] = (new Double( report.getTopMargin() )).toString();
			attrValues[5] = (new Double( report.getBottomMargin() )).toString();
			attrValues[6] = (new Double( report.getLeftMargin() )).toString();
			attrValues[7] = (new Double( report.getRightMargin() )).toString();
			attrValues[8] = report.isSideBySideLayout() + "";

			// Only the value 1 maps to LANDSCAPE; any other orientation value is written as
			// PORTRAIT.
			if( report.getOrientation() == 1 )
				attrValues[9] = "LANDSCAPE";
			else
				attrValues[9] = "PORTRAIT";

			// Maps the report type constant to its attribute text; a type that is not listed
			// leaves attrValues[1] null.
			switch( report.getReportType() ) {
				case IReportTypeConstants.COLUMNAR:
					attrValues[1] = "columnar";
					break;
				case IReportTypeConstants.SUMMARY:
					attrValues[1] = "summary break";
					break;
				case IReportTypeConstants.CROSSTAB:
					attrValues[1] = "crosstab";
					break;
				case IReportTypeConstants.MASTERDETAILS:
					attrValues[1] = "master details";
					break;
				case IReportTypeConstants.MAILINGLABELS:
					attrValues[1] = "mailing labels";
					break;
			}

			openElementTag( out, "REPORT", attrNames, attrValues );

			openElementTag( out, "VERSION", null, null );
			out.writeBytes("148");
			closeElementTag( out, "VERSION" );

			// Registry ID, data source ID and data source location each get their own element only
			// when the field is non-null.
			if(report.registryID != null)
			{
				openElementTag( out, "REGISTRYID", null, null );
				out.writeBytes( report.registryID );
				closeElementTag( out, "REGISTRYID" );
			}

			if(report.dataSourceID != null)
			{
				openElementTag( out, "DATASOURCEID", null, null );
				out.writeBytes( report.dataSourceID );
				closeElementTag( out, "DATASOURCEID" );
			}

			if(report.dataSourceLoc != null)
			{
				openElementTag( out, "DATASOURCELOC", null, null );
				out.writeBytes( report.dataSourceLoc );
				closeElementTag( out, "DATASOURCELOC" );
			}

			if(report.getBackgroundColor() != null)
				out.writeBytes( "<BACKGROUNDCOLOR>" + report.getBackgroundColor().getRGB() + "</BACKGROUNDCOLOR>\n" );

			if(report.getBackgroundImage() != null)
			{
				out.writeBytes( "<BACKGROUNDIMAGE>" );
				report.getBackgroundImage().writeXML( out, true );
				out.writeBytes( "</BACKGROUNDIMAGE>\n" );
			}

			// Each of these helpers returns without writing anything when its input is null.
			saveTree( out, drillDownNode );

			saveSubReports( out, subReports );
		    // The original source type wins when it is positive; for example, original 0 and
		    // sourceData 2 give 2, the file branch below.
		    int sourceType = ((report.getOriginalSourceData()>0)?report.getOriginalSourceData():report.sourceData);

			// 0 means no data source
			if(sourceType!= 0) {
				// The three-argument saveColData caps each backed-up column at two records.
				openElementTag( out, "DATABACKUP", null, null );
				saveColData( out, report.colData, 2);
				closeElementTag( out, "DATABACKUP" );
			}

			if( sourceType == 1 ) // database
			{
				openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"database"} );
				DBInfoBasic dbInfo = report.dbInfo;
				// The element is written from a copy made with the DBInfoBasic copy constructor,
				// not from report.dbInfo itself.
				DBInfoBasic copy = new DBInfoBasic( dbInfo );
				copy.writeXML(out);

				// A non-empty query file name is written as a reference, and in that case no
				// parameter list is written.
				if( report.queryFilename != null && !report.queryFilename.equals("") )
				{
					out.writeBytes("<QUERYFILE><![CDATA[" + report.queryFilename + "]]></QUERYFILE>\n");
				}
				else
				{
					boolean bWriteParams = false;
					// Parameters are first written into an in-memory buffer. bWriteParams becomes
					// true only after every parameter has been written and flushed, so an
					// exception along the way, a null parameter array or a dbInfo that is not an
					// IQueryFileInfo means none of the buffer reaches out.
					ByteArrayOutputStream boutp = new ByteArrayOutputStream();
					DataOutputStream bout = new DataOutputStream( boutp );

					if(dbInfo instanceof IQueryFileInfo)
					{
						try{
							IQueryInParam[] params = ReportUtil.getInParam(dbInfo);
							if(params != null)
							{
								for(int i=0; i<params.length; i++)
								{
									QueryInParam qp = null;
									boolean isMultiValueIn = false;
									// Multi-value parameters are wrapped as QueryMultiValueInParam
									// and the others as QueryInParam; both wrappers receive the
									// query text of dbInfo.
									if(params[i] instanceof IQueryMultiValueInParam)
									{
										isMultiValueIn = true;
										qp = new QueryMultiValueInParam((IQueryMultiValueInParam)params[i], dbInfo.getQuery());
									}
									else
									{
										qp = new QueryInParam(params[i], dbInfo.getQuery());
									}
									// The parameter's current value, or its value list for
									// multi-value parameters, is copied into the written default
									// and value only when there is neither a drill-down root nor a
									// subreport list.
									if(drillDownNode != null || subReports != null)
									{
									}
									else
									{
										qp.setDefaultValue( params[i].getValue() );
										if( isMultiValueIn )
											((QueryMultiValueInParam)qp).setValues( ((IQueryMultiValueInParam)params[i]).getValues() );
										else
											qp.setValue( params[i].getValue() );
									}
									qp.writeXML(bout);
								}
								bout.flush();
								bWriteParams = true;
							}
						}catch(Exception e){}
					}
					if(bWriteParams)
						out.write(boutp.toByteArray());

				}
				closeElementTag( out, "DATASOURCE" );
			}
			else if( sourceType == 2 ) // file
			{
				openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"file"} );
				writeCDATA( out, report.sourceFile );
				closeElementTag( out, "DATASOURCE" );
			}
			else if( sourceType == 4 ) // xml
			{
				openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"xml"} );
				writeCDATA( out, report.sourceFile );
				closeElementTag( out, "DATASOURCE" );
			}
			else if( sourceType == 6 ) // class
			{
				// With sourceType already 6 here, the flag depends only on dbInfo being a
				// QueryClassFileInfo; instanceof already gives false for null. It is written as
				// "true" or "false".
				boolean isParameterized = ( sourceType == 6 &&
												   report.dbInfo != null &&
												   report.dbInfo instanceof QueryClassFileInfo );

				openElementTag( out, "DATASOURCE", new String[]{"Type","isParameterized"}, new String[]{"class", isParameterized + ""} );
				writeCDATA( out, report.sourceFile );
				closeElementTag( out, "DATASOURCE" );
			}
			else if(sourceType == 7) // xml file query
			{
				openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"xmlfilequery"} );
				report.xmlFileQueryInfo.writeXML(out);
				closeElementTag( out, "DATASOURCE" );
			}
			else if( sourceType == 5 ) // ejb
			{

				// paramValue must be non-null; l is its length and sets how many type and value
				// attributes follow.
				Object[] paramValue = report.selectedMethodParamVal;
				int l = paramValue.length;

				//Save Environment
				Hashtable env=report.environment;
				int envsize=0;
				if(env!=null)
				envsize=env.size();
				// Keys are copied out of the enumeration first and values are then looked up by
				// the same keys, so keys[i] and values[i] always belong together; each value is
				// cast to String.
				Object[] keys=new Object[envsize];
				String[] values=new String[envsize];
				if(env!=null)
				{
					Enumeration enumKeys = env.keys();
					int i = 0;
					while(enumKeys.hasMoreElements())
						keys[i++]=enumKeys.nextElement();
				}
				for(int i=0;i<envsize;i++)
				{
					values[i]=(String)env.get(keys[i]);
				}

				// Layout: 0 to 4 are fixed, 5 is paramSize, then l types, l values, envsize keys,
				// envsize values, and envsize last. For example, l=2 and envsize=1 give 13 slots:
				// types at 6 and 7, values at 8 and 9, key at 10, value at 11, envsize at 12.
				attrNames = new String[5+(1+l+l+envsize+envsize)+1];
				attrValues = new String[5+(1+l+l+envsize+envsize)+1];
				attrNames[0] = "Type";
				attrNames[1] = "jndiName";
				attrNames[2] = "homeName";
				attrNames[3] = "remoteName";
				attrNames[4] = "selectedMethodName";
				attrNames[5] = "paramSize";
				// Suffixes count from 1: index 6 gives paramValType_1, and index 6+l gives
				// paramValValue_1.
				for(int i=(5+1);i<((5+1)+l);i++)
					attrNames[i] = "paramValType_"+(i-5);
				for(int i=((5+1)+l);i<((5+1)+l+l);i++)
					attrNames[i] = "paramValValue_"+(i-5-l);
				for(int i=((5+1)+l+l);i<((5+1)+l+l+envsize);i++)
					attrNames[i] = "envKey_"+(i-5-l-l);
				for(int i=((5+1)+l+l+envsize);i<((5+1)+l+l+envsize+envsize);i++)
					attrNames[i] = "envValue_"+(i-5-l-l-envsize);
				attrNames[(5+1)+l+l+envsize+envsize] = "envsize";


				attrValues[0] = "ejb";
				attrValues[1] = report.jndiName;
				attrValues[2] = report.homeName;
				attrValues[3] = report.remoteName;
				attrValues[4] = report.selectedMethodName;
				attrValues[5] = new Integer(l).toString();
				for(int i=(5+1);i<((5+1)+l);i++)
					attrValues[i] = paramValue[i-5-1].getClass().getName();
				for(int i=((5+1)+l);i<((5+1)+l+l);i++)
					attrValues[i] = paramValue[i-5-1-l].toString();
				for(int i=((5+1)+l+l);i<((5+1)+l+l+envsize);i++)
					attrValues[i] = (String)keys[i-5-1-l-l];
				for(int i=((5+1)+l+l+envsize);i<((5+1)+l+l+envsize+envsize);i++)
					attrValues[i] = values[i-5-1-l-l-envsize];
				attrValues[(5+1)+l+l+envsize+envsize] = new Integer(envsize).toString();

				// The EJB description lives entirely in attributes, so the element has no content.
				openElementTag( out, "DATASOURCE", attrNames, attrValues );
				closeElementTag( out, "DATASOURCE" );
			}
			else if( sourceType == 3 ) // memory
			{

				// A memory source writes one DATASOURCE per entry of sourceList; report.sourceType
				// is read at the same index. An entry that is a DBInfoBasic is written as a
				// database whatever its sourceType value says.
				for( int i = 0; i < report.sourceList.length; i++ )
				{

					Object source = report.sourceList[i];

					if( source instanceof DBInfoBasic )
					{

						openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"database"} );
						((DBInfoBasic)source).writeXML(out);
						closeElementTag( out, "DATASOURCE" );
					}
					else if( report.sourceType[i] == 4 )
					{

						openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"xml"} );
						writeCDATA( out, (String)source );
						closeElementTag( out, "DATASOURCE" );
					}
					else if( report.sourceType[i] == 6 )
					{

						openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"class"} );
						writeCDATA( out, (String)source );
						closeElementTag( out, "DATASOURCE" );
					}else if(report.sourceType[i] == 7){
						openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"xmlfilequery"} );
						((XMLFileQueryInfo)source).writeXML(out);
						closeElementTag( out, "DATASOURCE" );
					}
					else if( report.sourceType[i] == 5 )
					{
						// The same attribute layout as the EJB branch above, filled from the
						// EJBInfo getters instead of report fields.
						EJBInfo ej = (EJBInfo)source;
						Object[] paramValue = ej.getSelectedMethodParamVal();
						int l = paramValue.length;

						//Save Environment
						Hashtable env=ej.getEnvironment();
						int envsize=0;
						if(env!=null)
						envsize=env.size();
						Object[] keys=new Object[envsize];
						String[] values=new String[envsize];
						if(env!=null)
						{
							Enumeration enumKeys = env.keys();
							int i1 = 0;
							while(enumKeys.hasMoreElements())
								keys[i1++]=enumKeys.nextElement();
						}
						for(int i1=0;i1<envsize;i1++)
							values[i1]=(String)env.get(keys[i1]);

						attrNames = new String[5+(1+l+l+envsize+envsize)+1];
						attrValues = new String[5+(1+l+l+envsize+envsize)+1];
						attrNames[0] = "Type";
						attrNames[1] = "jndiName";
						attrNames[2] = "homeName";
						attrNames[3] = "remoteName";
						attrNames[4] = "selectedMethodName";
						attrNames[5] = "paramSize";
						for(int i1=(5+1);i1<((5+1)+l);i1++)
							attrNames[i1] = "paramValType_"+(i1-5);
						for(int i1=((5+1)+l);i1<((5+1)+l+l);i1++)
						attrNames[i1] = "paramValValue_"+(i1-5-l);
						for(int i1=((5+1)+l+l);i1<((5+1)+l+l+envsize);i1++)
							attrNames[i1] = "envKey_"+(i1-5-l-l);
						for(int i1=((5+1)+l+l+envsize);i1<((5+1)+l+l+envsize+envsize);i1++)
							attrNames[i1] = "envValue_"+(i1-5-l-l-envsize);
						attrNames[(5+1)+l+l+envsize+envsize] = "envsize";


						attrValues[0] = "ejb";
						attrValues[1] = ej.getJNDIName();
						attrValues[2] = ej.getHomeName();
						attrValues[3] = ej.getRemoteName();
						attrValues[4] = ej.getSelectedMethodName();
						attrValues[5] = new Integer(l).toString();
						for(int i1=(5+1);i1<((5+1)+l);i1++)
							attrValues[i1] = paramValue[i1-5-1].getClass().getName();
						for(int i1=((5+1)+l);i1<((5+1)+l+l);i1++)
							attrValues[i1] = paramValue[i1-5-1-l].toString();
						for(int i1=((5+1)+l+l);i1<((5+1)+l+l+envsize);i1++)
							attrValues[i1] = (String)keys[i1-5-1-l-l];
						for(int i1=((5+1)+l+l+envsize);i1<((5+1)+l+l+envsize+envsize);i1++)
							attrValues[i1] = values[i1-5-1-l-l-envsize];
						attrValues[(5+1)+l+l+envsize+envsize] = new Integer(envsize).toString();

						openElementTag( out, "DATASOURCE", attrNames, attrValues );
						closeElementTag( out, "DATASOURCE" );
					}
					else
					{
						// Any entry whose type is none of 4, 5, 6 or 7 is written as a file, with
						// the entry cast to its String path.
						openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"file"} );
						writeCDATA( out, (String)source );
						closeElementTag( out, "DATASOURCE" );
					}
				}
			}
			else if(sourceType == 0) // none
			{
				// With no source, the element holds the column data kept from a memory source,
				// when present, with all its records, because the two-argument saveColData does
				// not cap the record count.
				openElementTag( out, "DATASOURCE", new String[]{"Type"}, new String[]{"none"} );
				if(report.originalColDataFromMemSource!=null)
				{
					saveColData(out, report.originalColDataFromMemSource);
				}
				closeElementTag( out, "DATASOURCE" );
			}
			// PDFFONTMAPPINGTABLE is always written, and it is empty when the map is null or has
			// no entries. Keys are gathered first and values are looked up afterwards, the same
			// pairing as the EJB environment.
			java.util.Hashtable hashTable = report.getFontMapping();
			int hashTableSize = 0;
			if(hashTable!=null)
			hashTableSize = hashTable.size();
			Object[] keys = new Object[hashTableSize];
			String[] values = new String[hashTableSize];
			if(hashTable!=null)
			{
				Enumeration enumKeys = hashTable.keys();
				int i = 0;
				while(enumKeys.hasMoreElements())
					keys[i++]=enumKeys.nextElement();
			}
			for(int i=0;i<hashTableSize;i++)
				values[i]=(String)hashTable.get(keys[i]);
			out.writeBytes( "<PDFFONTMAPPINGTABLE>\n" );
			for(int i=0;i<hashTableSize;i++)
			{
				// Each mapping is an element with no content carrying Key and Value attributes;
				// keys are cast to String.
				openElementTag( out, "PDFFONTMAPPING", new String[]{"Key", "Value"},  new String[]{(String)keys[i],values[i]});
				closeElementTag( out,"PDFFONTMAPPING");
			}
			out.writeBytes( "</PDFFONTMAPPINGTABLE>\n" );

			// Secure Query Parameter List
			Hashtable sqpTable = report.getSecurityQueryParameterMap();
			// Written only when the map has entries. Levels come in Hashtable enumeration order,
			// and a level whose parameter array is null is left out.
			if( sqpTable != null && sqpTable.size() > 0 ){
			    out.writeBytes( "<SECURITY_QUERY_PARAMETER_MAP>\n" );
			    String levelName;
			    Enumeration sqpKeys = sqpTable.keys();
			    while(sqpKeys.hasMoreElements())
				{
					levelName=sqpKeys.nextElement().toString();
					sellerio.common.util.IQueryInParam[] qParams = (sellerio.common.util.IQueryInParam[])sqpTable.get(levelName);

					if( qParams != null ){
						out.writeBytes("<MAPPING LevelName=\""+ XMLReport.encodeXML(levelName)+"\">\n");
						for(int i=0;i<qParams.length;i++){
							QueryInParam p = null;
							if( qParams[i] instanceof IQueryMultiValueInParam ){
								// Copies are built with a null query. Multi-value parameters carry
								// their value list and single ones their value, and writeXML
								// receives the parameter's position within its level.
								p = new QueryMultiValueInParam((IQueryMultiValueInParam)qParams[i],null);
								((QueryMultiValueInParam)p).setValues( ((IQueryMultiValueInParam)qParams[i]).getValues() );
							}else{
								p = new QueryInParam(qParams[i],null);
								p.setValue( qParams[i].getValue() );
							}

							p.writeXML(out, i);

						}
						out.writeBytes("</MAPPING>\n");
					}
				}
				out.writeBytes( "</SECURITY_QUERY_PARAMETER_MAP>\n" );
			}

			// Formula parameters, formulas, scripts and column info are each written by their own
			// writeXML, in vector or array order.
			for( int i=0; i<report.getFormulaParameters().size(); i++ ){
				((Parameter)report.getFormulaParameters().elementAt(i)).writeXML(out);
			}
		    for( int i=0; i<report.formulas.size(); i++ ){
				((Formula)report.formulas.elementAt(i)).writeXML(out);
		    }

			for( int i=0; i<report.scripts.size(); i++ ){
				((Script)report.scripts.elementAt(i)).writeXML(out);
		    }
			for(int i=0; i<report.colInfo.length; i++){
				report.colInfo[i].writeXML( out );
			}
			out.writeBytes( "<TOP_N_REPORT>" + report.getTopN() + "</TOP_N_REPORT>\n" );
			out.writeBytes( "<TOP_N_ORDER>" + report.isAscending() + "</TOP_N_ORDER>\n" );

			out.writeBytes( "<SNAP_TO_GRID>" + report.snapToGrid + "</SNAP_TO_GRID>\n" );
			out.writeBytes( "<GRID_STEP_SIZE>" + report.gridStepSize + "</GRID_STEP_SIZE>\n" );
			out.writeBytes( "<CM_GRID_STEP_SIZE>" + report.cmGridStepSize + "</CM_GRID_STEP_SIZE>\n" );

			out.writeBytes( "<ADJUST_VIEWER_FONT>" + report.isAdjustFont + "</ADJUST_VIEWER_FONT>\n" );

			// Writes one COLUMN_ATTRIBUTE per colData entry, holding its original data type name
			// and its data format.
			saveColDataAttr( out, report.colData );
			if(report.getColumnWrap() != null){
				// The column wrap ID is escaped with encodeXML, and no newline follows this
				// element.
				out.writeBytes( "<COLUMNWRAP_HANDLE ID=\"" + XMLReport.encodeXML(report.getColumnWrap().getID()) + "\" />");
			}

			// Save title, logo, page number and date settings
			out.writeBytes( "<hasTitle>"+report.hasTitle+"</hasTitle>\n" );
			out.writeBytes( "<hasLogo>"+report.hasLogo+"</hasLogo>\n" );
			out.writeBytes( "<hasPageNumber>"+report.hasPageNumber+"</hasPageNumber>\n" );
			out.writeBytes( "<hasDate>"+report.hasDate+"</hasDate>\n" );
			// Title, logo file and HTML title pass through XMLUtil.encodeCDATA; the other flags
			// and formats are concatenated as they are.
			out.writeBytes(	"<reportTitle>"+ XMLUtil.encodeCDATA(report.reportTitle)+"</reportTitle>\n" );
			out.writeBytes(	"<logofile>"+ XMLUtil.encodeCDATA(report.logofile)+"</logofile>\n" );
			out.writeBytes( "<logoPos>"+report.logoPos+"</logoPos>\n" );
			out.writeBytes( "<pageNumberFormat>"+report.pageNumberFormat+"</pageNumberFormat>\n" );
			out.writeBytes( "<pageNumberPos>"+report.pageNumberPos+"</pageNumberPos>\n" );
			out.writeBytes( "<dateFormat>"+report.dateFormat+"</dateFormat>\n" );
			out.writeBytes( "<datePos>"+report.datePos+"</datePos>\n" );

			out.writeBytes( "<reportStyle>"+report.reportStyle+"</reportStyle>\n" );

			if(report.getHTMLTitle()!=null)
				out.writeBytes(	"<htmlTitle>"+ XMLUtil.encodeCDATA(report.getHTMLTitle())+"</htmlTitle>\n" );

	        // Save Report Header Footer Page Header Footer
			openElementTag( out, "PAGEHEADER", null, null );
			report.getPageHeader().writeXML( out, true );
			closeElementTag( out, "PAGEHEADER" );

			openElementTag( out, "REPORTHEADER", null, null );
			report.getReportHeader().writeXML( out, true );
			closeElementTag( out, "REPORTHEADER" );

			//save Data table
			Vector tables = report.getReportTables();
			for( int i = 0; i < tables.size(); i++ ){
				openElementTag( out, "DATATABLE", null, null );
				((ReportTable)tables.elementAt(i)).writeXML( out, true );
				closeElementTag( out, "DATATABLE" );
			}

			openElementTag( out, "REPORTFOOTER", null, null );
			report.getReportFooter().writeXML( out, true );
			closeElementTag( out, "REPORTFOOTER" );

			openElementTag( out, "PAGEFOOTER", null, null );
			report.getPageFooter().writeXML( out, true );
			closeElementTag( out, "PAGEFOOTER" );

			// Each setting object gets its own wrapper element, in this fixed order, and each must
			// be non-null.
			openElementTag( out, "LABEL_SETTING", null, null );
			report.labelSetting.writeXML( out, true );
			closeElementTag( out, "LABEL_SETTING" );

			openElementTag( out, "CHART_SETTING", null, null );
			report.chartSetting.writeXML( out, true );
			closeElementTag( out, "CHART_SETTING" );

			openElementTag( out, "IMAGE_SETTING", null, null );
			report.imageSetting.writeXML( out, true );
			closeElementTag( out, "IMAGE_SETTING" );

	    	openElementTag( out, "COLUMNHEADER_SETTING", null, null );
			report.columnHeaderSetting.writeXML( out, true );
			closeElementTag( out, "COLUMNHEADER_SETTING" );

	    	openElementTag( out, "STRING_FORMULA_SETTING", null, null );
			report.stringFormulaSetting.writeXML( out, true );
			closeElementTag( out, "STRING_FORMULA_SETTING" );

	    	openElementTag( out, "LOGIC_FORMULA_SETTING", null, null );
			report.logicFormulaSetting.writeXML( out, true );
			closeElementTag( out, "LOGIC_FORMULA_SETTING" );

	    	openElementTag( out, "NUMERIC_FORMULA_SETTING", null, null );
			report.numericFormulaSetting.writeXML( out, true );
			closeElementTag( out, "NUMERIC_FORMULA_SETTING" );

	    	openElementTag( out, "TIME_FORMULA_SETTING", null, null );
			report.timeFormulaSetting.writeXML( out, true );
			closeElementTag( out, "TIME_FORMULA_SETTING" );

	    	openElementTag( out, "STRING_COLUMN_SETTING", null, null );
			report.stringColumnSetting.writeXML( out, true );
			closeElementTag( out, "STRING_COLUMN_SETTING" );

	    	openElementTag( out, "LOGIC_COLUMN_SETTING", null, null );
			report.logicColumnSetting.writeXML( out, true );
			closeElementTag( out, "LOGIC_COLUMN_SETTING" );

	    	openElementTag( out, "NUMERIC_COLUMN_SETTING", null, null );
			report.numericColumnSetting.writeXML( out, true );
			closeElementTag( out, "NUMERIC_COLUMN_SETTING" );

	    	openElementTag( out, "TIME_COLUMN_SETTING", null, null );
			report.timeColumnSetting.writeXML( out, true );
			closeElementTag( out, "TIME_COLUMN_SETTING" );

	    	openElementTag( out, "BARCODE_COLUMN_SETTING", null, null );
			report.barcodeColumnSetting.writeXML( out, true );
			closeElementTag( out, "BARCODE_COLUMN_SETTING" );

	    	openElementTag( out, "LINE_SETTING", null, null );
			report.lineSetting.writeXML( out, true );
			closeElementTag( out, "LINE_SETTING" );

	    	openElementTag( out, "GRID_SETTING", null, null );
			report.gridSetting.writeXML( out, true );
			closeElementTag( out, "GRID_SETTING" );

			out.writeBytes( "<APPLY_BOUND>" + report.isApplyBoundSelected() +"</APPLY_BOUND>\n"  );


			// Writes only the direct children of the current node, without their subtrees; nothing
			// is written when currentNode is null.
			writeDrillDownNodes(out,report.currentNode);

			// Guide lines are written by ID only, and only when their vector exists.
			if( report.vGuideLines!=null ){
				for( int i=0; i<report.vGuideLines.size(); i++ ){
					out.writeBytes( "<VGUIDELINE>" + ((GuideLine)report.vGuideLines.elementAt(i)).getID() + "</VGUIDELINE>\n" );
			    }
			}

			if( report.hGuideLines!=null ){
				for( int i=0; i<report.hGuideLines.size(); i++ ){
					out.writeBytes( "<HGUIDELINE>" + ((GuideLine)report.hGuideLines.elementAt(i)).getID() + "</HGUIDELINE>\n" );
			    }
			}
			out.writeBytes("<NULL_DATA_HANDLER>"+ XMLUtil.encodeCDATA(report.getNullDataOption())+"</NULL_DATA_HANDLER>\n");
			openElementTag( out, "DATASOURCE_DETAIL", new String[]{"Type"}, new String[]{report.getDBSourceType()+""});
			// One FILE element is written per non-null entry, and OrderIndex keeps the array
			// position, so [a, null, b] gives indices 0 and 2. The bytes go through
			// IOUtil.bytesToText inside CDATA.
			byte[][] bQueryFiles = report.getQueryFileBytes();
			if(bQueryFiles!=null){
				for( int i=0; i<bQueryFiles.length;i++){
					if(bQueryFiles[i]!=null){
						openElementTag( out, "FILE", new String[]{"OrderIndex"}, new String[]{i+""} );
						out.writeBytes("<![CDATA["+ IOUtil.bytesToText(bQueryFiles[i])+"]]>");
						closeElementTag( out, "FILE" );
					}
				}
			}
			closeElementTag( out, "DATASOURCE_DETAIL" );

			closeElementTag( out, "REPORT" );
	}


	/**
	 * With more than one entry, writes the first length-1 columns, each with as many records as
	 * cData[0]'s vector holds. For example, 4 entries and 50 values give 3 columns of 50 records;
	 * null or a single entry writes nothing.
	 */
	private void saveColData( DataOutput out, ColData[] cData ) throws IOException {
		if( cData !=null && cData.length>1){
			saveColData(out, cData, cData.length-1, cData[0].getVec().size());
		}
		else{
			saveColData(out, cData, 0, 0);
		}
	}

	/**
	 * Like the two-argument form, but the record count is capped at the third argument: a vector
	 * of 50 with a cap of 2 gives 2 records, and a vector of 1 gives 1.
	 */
	private void saveColData( DataOutput out, ColData[] cData, int numOfColumn ) throws IOException {
		if( cData !=null && cData.length>1){
			saveColData(out, cData, cData.length-1,  (cData[0].getVec().size()>=numOfColumn)? numOfColumn:cData[0].getVec().size());
		}
		else{
			saveColData(out, cData, 0, 0);
		}
	}

	/**
	 * Each column writes itself with its index and the shared record count; numOfColumn must not
	 * exceed cData.length.
	 */
	private void saveColData( DataOutput out, ColData[] cData, int numOfColumn, int numOfRecord ) throws IOException {
		for( int i=0; i<numOfColumn; i++ ) {
			cData[i].saveXML( out, i, numOfRecord);
		}
	}

	/**
	 * cData must be non-null; an empty array writes nothing.
	 */
	private void saveColDataAttr( DataOutput out, ColData[] cData ) throws IOException {
		for( int i=0; i<cData.length; i++ ) {
			ColData col = cData[i];
			openElementTag( out, "COLUMN_ATTRIBUTE", new String[]{"Type"}, new String[]{DataType.getTypeName(col.getOriginalDataType())}  );
			FormatUtil.writeXMLDataFormat(out, col.dataFormat);
			closeElementTag( out, "COLUMN_ATTRIBUTE" );
		}
	}

	/**
	 * A null root writes nothing. Otherwise DRILLDOWNTREE wraps the whole subtree written
	 * recursively from the root.
	 */
	private void saveTree(DataOutput out, DrillDownNode root)
			throws Exception
	{

			if (root == null)
				return;

			// Save the total tree
			openElementTag(out, "DRILLDOWNTREE",
							null,
							null);

			DrillDownNode node = root;

			// Save each node of the tree
			saveTreeNode(out, node,true);
			closeElementTag(out, "DRILLDOWNTREE");

	}

	/**
	 * Writes a DRILLDOWNNODE with Name and Filename attributes, then one MAPPING per column
	 * mapping int, then, when isRecursive is true, each child nested inside it. getColumnMapping
	 * must be non-null.
	 */
	private void saveTreeNode(DataOutput out, DrillDownNode node, boolean isRecursive)
			throws Exception
	{
			openElementTag(out, "DRILLDOWNNODE",
							new String[]{"Name",
										 "Filename"},
							new String[]{node.getName(),
										 node.getFileName()});

			//put the column mappings
			int[] columnMapping=node.getColumnMapping();
			for(int i=0;i<columnMapping.length;i++){
				out.writeBytes("<MAPPING>"+columnMapping[i]+"</MAPPING>");
			}
			if(isRecursive){
				// write all the children
				for (int i = 0; i < node.getChildCount(); i++)
				{
					saveTreeNode(out, node.getChildAt(i),true);
				}
			}

			closeElementTag(out, "DRILLDOWNNODE");
	}

	/**
	 * A null list writes nothing, while an empty list writes an empty SUBREPORTVECTOR element.
	 * Every element must be a SubReportObject.
	 */
	private void saveSubReports( DataOutput out, Vector subReports )
			throws Exception
	{
		if( subReports==null )
			return;

		openElementTag( out, "SUBREPORTVECTOR", null, null );

		for( int i=0; i<subReports.size(); i++ ){
			SubReportObject srObj = (SubReportObject)subReports.elementAt(i);

			srObj.writeXML( out, true );
		}

		closeElementTag( out, "SUBREPORTVECTOR" );
	}


	/**
	 * Unlike saveTree, each child node is written with isRecursive false, so grandchildren are
	 * left out.
	 */
	private void writeDrillDownNodes(DataOutput out,DrillDownNode node)
			throws Exception
	{

		if(node == null)
			return;

		openElementTag(out,"CHILD_DRILLDOWNNODES",null,null);


		for(int i=0;i<node.getChildCount();i++){
			saveTreeNode(out,node.getChildAt(i),false);
		}

		closeElementTag(out,"CHILD_DRILLDOWNNODES");

	}

	/**
	 * A null tag name writes nothing. Attributes are added only when both arrays are non-null and
	 * equally long; otherwise a bare tag is written. Each value is escaped and followed by a
	 * space, as in <DATASOURCE Type="xml" >, and no newline follows the open tag.
	 */
	private void openElementTag(DataOutput out, String tagName, String[] attrName, String[] attrValue)
			throws IOException
	{
		if( tagName==null )
			return;

		String openTag = "<"+tagName.trim();

		if( attrName!=null && attrValue!=null && attrName.length==attrValue.length ){

			for( int i=0; i<attrName.length; i++ ){
				openTag += (" " + attrName[i] + "=\"" + XMLReport.encodeXML(attrValue[i]) + "\" ");
			}
		}

		openTag += ">";

		out.writeBytes(openTag);

	}

	/**
	 * A null tag name writes nothing. Unlike the open tag, the close tag ends with a newline.
	 */
	private void closeElementTag(DataOutput out, String tagName)
			throws IOException
	{
		if( tagName==null )
			return;

		String closeTag = "</"+tagName.trim()+">\n";

		out.writeBytes(closeTag);

	}

    /**
     * Public and static, so it can be used without an instance; the text passes through
     * XMLUtil.encodeCDATA before being written.
     */
    public static void writeCDATA( DataOutput out, String text ) throws IOException
    {
        out.writeBytes(XMLUtil.encodeCDATA(text));
    }

}
