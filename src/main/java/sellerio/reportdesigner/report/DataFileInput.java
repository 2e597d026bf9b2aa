/*
 * Loads a report's column data from a data file and returns it as an array of ColData, one entry
 * per column. When ServerMessage.useServer is set, the file is read on the server and comes back
 * as a stream that getColDataFromStream decodes. Otherwise an IResultSet is built locally, chosen
 * by file type, and passed through DBAccess.processResultSet for sorting, filtering and
 * preprocessing. The shorter readProcessedData overloads fill in defaults (no filter, start 0,
 * numRows -1, fileType 0) and hand off to the longer forms.
 */
package sellerio.reportdesigner.report;

import java.io.DataInput;

import sellerio.common.client.ServerMessage;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.util.internal.ClassFileUtil;
import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.XMLFileQueryInfo;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.StreamResultSet;

public class DataFileInput
{
	/**
	 * These codes are compared against fileType. A fileType of 0, which the default overloads
	 * pass, matches none of them, so the local branch falls back to IOUtil.isXMLFormat and then to
	 * a plain stream.
	 */
	public static final int TEXTFILE = 2;
	public static final int XMLFILE = 4;
	public static final int CLASSFILE = 6;
	public static final int XMLFILEQUERY = 7;

	public ColData[] readProcessedData( String rqDataFile,
				   						boolean ascending,
					   					boolean allSort[],
					 		           PreprocInfo pre )
		throws Exception
	{
		return readProcessedData(rqDataFile, ascending, allSort, null, pre, 0, -1, 0);
	}

	public ColData[] readProcessedData( String rqDataFile,
										boolean ascending,
						   				boolean allSort[],
					 		            PreprocInfo pre, int fileType)
		throws Exception
	{
		return readProcessedData(rqDataFile, ascending, allSort, null, pre, 0, -1, fileType);
	}

	public synchronized ColData[] readProcessedData( String rqDataFile,
													 boolean ascending,
								 					 boolean allSort[],
	              									 FilterInfo filt,
					 		                           PreprocInfo pre )
		throws Exception
	{
		return readProcessedData(rqDataFile, ascending, allSort, filt,
					pre, 0, -1, 0);
	}

	public synchronized ColData[] readProcessedData( String filename,
													boolean ascending,
													boolean allSort[],
													FilterInfo filt,
													PreprocInfo pre,
													int start, int numRows )
		throws Exception
	{
		return readProcessedData(filename, ascending, allSort, filt, pre, start, numRows, 0);
	}

	public synchronized ColData[] readProcessedData( String filename,
													 boolean ascending,
													 boolean allSort[],
													 FilterInfo filt,
													 PreprocInfo pre,
													 int start, int numRows,
													 int fileType)
		throws Exception
	{
		return readProcessedData(filename, ascending, allSort,
			filt, pre, start, numRows, null, fileType);
	}

	public synchronized ColData[] readProcessedData( String filename,
													 boolean ascending,
													 boolean allSort[],
													 FilterInfo filt,
													 PreprocInfo pre,
													 int start, int numRows,
													 XMLFileQueryInfo xmlquery,
													 int fileType)
		throws Exception
	{
		IResultSet rs;
		if (ServerMessage.useServer == true)
		{
			java.io.DataInput input;
			// server request type codes
		    int commReqType = 32415;
			// xmlquery is checked before filt, so a request that has both uses the xmlquery code.
			if (xmlquery != null)
				commReqType = 24327;
			else if (filt != null)
				commReqType = 28816;

			input = ReadDataFile.getFromServer( filename,
						ascending, allSort, filt, pre, commReqType, false, xmlquery, fileType );
			// The decoded columns are wrapped back into a result set so that ColData.getColData
			// can apply the same start/numRows slicing as the local path.
			return ColData.getColData(ColData.getResultSet(getColDataFromStream(input)), start, numRows);
		}

		ReadDataFile rf = new ReadDataFile();
		
		// The branch order matters: XMLFILEQUERY is tested first and reads from xmlquery alone.
		// XML is detected by IOUtil.isXMLFormat or by XMLFILE, and any other type that is not
		// CLASSFILE is read as a raw stream.
		if(fileType == XMLFILEQUERY)
        {
			rs = rf.createXMLQueryResultSet(xmlquery);
        }
		else if (IOUtil.isXMLFormat(filename) || fileType == XMLFILE)
			rs = rf.createXMLResultSet( filename );
		else if (fileType == CLASSFILE)
			rs = rf.getClassResultSet(filename);
		else			
			rs = new StreamResultSet(rf.getInputStream( filename ));
		// Sorting, the filter and preprocessing are all applied by processResultSet before the
		// rows are sliced from start.
		return ColData.getColData( DBAccess.processResultSet(
			rs, false, ascending, allSort, filt, pre ), start, numRows );
	}

	/**
	 * Expects the stream to carry a row count, a column count, then name, label and type for each
	 * column, and then the values row by row. For example, count=3 and numCols=2 give an array of
	 * length 3, whose last entry is an added "Count" column holding 0, 1 and 2.
	 */
	public static ColData[] getColDataFromStream(java.io.DataInput input)throws Exception {
			int count = input.readInt();
			int numCols = input.readInt();
			ColData[] ret = new ColData[numCols+1];
			for (int i = 0; i < numCols; i++) {
				String colName = IOUtil.readString(input, true);
				String colLabel = IOUtil.readString(input, true);
				ret[i] = new ColData(colName, colLabel, input.readInt(), count);
			}
			// extra row-number column
			ret[numCols] = new ColData("Count", 4, count);
			for (int i = 0; i < count; i++) {
				for (int j=0; j<numCols;j++) {
					// Each value is read with the type taken from that column's header, so the
					// columns must be read in header order.
					Object o = DataType.read(input,ret[j].getOriginalDataType(),148,true);
					ret[j].add(o);
				}
				ret[numCols].add(new Integer(i));
			}
			return ret;
		}

	public synchronized ColData[] readProcessedData( String filename,
													 boolean ascending,
													 boolean allSort[],
													 FilterInfo filt,
													 PreprocInfo pre,
													 int start, int numRows, QueryInParamSet qp )
		throws Exception
	{
	
		// In server mode, start, numRows and qp go to the server, and the stream is decoded
		// without any local slicing.
		if (ServerMessage.useServer == true)
			return getColDataFromStream(ReadDataFile.getFromServer( filename, ascending, allSort, filt, pre, start, numRows, qp ));
		
		IResultSet rs = (IResultSet)ClassFileUtil.getResultSet(filename,qp);
		return ColData.getColData( DBAccess.processResultSet(
			rs, false, ascending, allSort, filt, pre ), start, numRows );
	}

	/**
	 * Returns an IResultSet for the file: in server mode by decoding the server's stream with
	 * default sort and no filter, otherwise through ClassFileUtil.
	 */
	public static IResultSet getClassResultSet(String filename,QueryInParamSet qp) throws Exception {
			if (ServerMessage.useServer == true) {
				return ColData.getResultSet( getColDataFromStream( ReadDataFile.getFromServer( filename, false, null, null, null, 0, -1, qp ) ) );
			}
			else {
				return (IResultSet)ClassFileUtil.getResultSet( filename, qp );
			}
	}
}
