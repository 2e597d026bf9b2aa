/*
 * Loads the raw column data behind a Report and rebuilds the report from it, choosing the source
 * by the report's sourceData value. File-based sources go through DataFileInput, database queries
 * through DBAccess, EJB methods through EJBAccess, combined source lists through ColData, and any
 * other value uses column data already held in memory. getOriginalColData and reloadData share a
 * database path that first tries a query transformed for summary and crosstab reports and falls
 * back to the stored query. getMetaDataInfo follows the same dispatch but returns column
 * descriptions. On failure, getOriginalColData rethrows as IllegalArgumentException,
 * getMetaDataInfo returns null, and reloadData passes on only SQLException and otherwise returns
 * null.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;

import sellerio.reportdesigner.util.IReportTypeConstants;

public class ReloadReport
{
	/**
	 * Uses start 0 and limit -1 for the range.
	 */
	public static ColData[] getOriginalColData(Report rptObj, boolean restoreOriginal)
	{
	    return getOriginalColData(rptObj, restoreOriginal, 0, -1);
	}
	
	/**
	 * start and limit reach only the database branch and the sourceData 6 branch with
	 * QueryClassFileInfo; the other branches read their source without a range, and the sourceData
	 * 7 branch passes 0 and -1 itself.
	 */
	public static ColData[] getOriginalColData(Report rptObj, boolean restoreOriginal, int start, int limit)
	{
		ColData[] rawData = null;
		try {
		if( rptObj.sourceData == 2 ){
            rawData = new DataFileInput().readProcessedData (rptObj.sourceFile, false, null, null);
		}
        else if( rptObj.sourceData == 4 ) {
            rawData = new DataFileInput().readProcessedData (rptObj.sourceFile, false, null, null, 4);
        }
		else if ( rptObj.sourceData == 7 ){
			rawData = new DataFileInput().readProcessedData (rptObj.sourceFile, false, null, null, 
				null, 0, -1, rptObj.getXMLFileQueryInfo(), 7);
		}
		else if ( rptObj.sourceData == 6 ){
			if (rptObj.sourceData == 6 &&
				rptObj.dbInfo != null &&
				rptObj.dbInfo instanceof sellerio.common.paramquery.QueryClassFileInfo) {
		        // Crosstab reports get limit -1 here whatever limit was requested.
		        rawData = new DataFileInput().readProcessedData (rptObj.sourceFile, false, null, null,
				null, start
				, rptObj.reportType == IReportTypeConstants.CROSSTAB ? -1 : limit, 
				((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet());
			} else
				rawData = new DataFileInput().readProcessedData (rptObj.sourceFile, false, null, null, 
				6 );
		}
        else if( rptObj.sourceData == 5 ){
			rawData = EJBAccess.RetrieveResult (rptObj.jndiName,
				rptObj.homeName, rptObj.remoteName, rptObj.selectedMethodName,
				rptObj.selectedMethodParamVal, rptObj.environment);
		}
		else if( rptObj.sourceData == 1 )
		{
			// vParam stays null unless dbInfo is a QueryFileInfo, in which case it holds that
			// info's single parameter set.
			Vector vParam = null;
			if (rptObj.reportType == IReportTypeConstants.SUMMARY
				|| rptObj.reportType == IReportTypeConstants.CROSSTAB)
			{
				// The transformed query is tried first. If it throws, the error is swallowed, the
				// original query is restored and the fetch is repeated with it. colDataSorted
				// records which of the two produced the data. The retry fetches the same range as
				// the first attempt.
				String strReportQuery = rptObj.dbInfo.getQuery();
				rptObj.dbInfo.setQuery(TransformQuery.transform(
					strReportQuery, rptObj.colInfo));
				rptObj.colDataSorted = false;
				if (rptObj.dbInfo instanceof sellerio.common.paramquery.QueryFileInfo) {
					vParam = new Vector();
					sellerio.common.paramquery.QueryInParamSet inParam =
						((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet();
					vParam.addElement(inParam);
				}
				try
				{
					// Crosstab reports use the overload without start and limit, in this attempt
					// and in the fallback.
					if( rptObj.reportType == IReportTypeConstants.CROSSTAB)
						rawData = DBAccess.RetrieveResult (vParam, rptObj.dbInfo, restoreOriginal
						, false, null, null, null, rptObj.isForExportOnly());
					else
						rawData = DBAccess.RetrieveResult (vParam, rptObj.dbInfo, restoreOriginal
						, false, null, null, null, start, limit, rptObj.isForExportOnly());
					rptObj.colDataSorted = true;
				}
				catch (Exception e)
				{
				}
				rptObj.dbInfo.setQuery(strReportQuery);
				if (rptObj.colDataSorted == false)
				{
					if( rptObj.reportType == IReportTypeConstants.CROSSTAB)
						rawData = DBAccess.RetrieveResult (vParam, rptObj.dbInfo, restoreOriginal
						, false, null, null, null, rptObj.isForExportOnly());
					else
						rawData = DBAccess.RetrieveResult (vParam, rptObj.dbInfo, restoreOriginal
						, false, null, null, null, start, limit, rptObj.isForExportOnly());
				}
				
			}
			else
			{
				if (rptObj.dbInfo instanceof sellerio.common.paramquery.QueryFileInfo)
				{
					vParam = new Vector();
					sellerio.common.paramquery.QueryInParamSet inParam =
						((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet();
					vParam.addElement(inParam);
				}
				rawData =
					DBAccess.RetrieveResult (vParam, rptObj.dbInfo, restoreOriginal, false
					, null, null, null, start, limit, rptObj.isForExportOnly());
			}
		}
		else if( rptObj.sourceData == 3 )
		{
			rawData = ColData.getColData (rptObj.sourceList, rptObj.sourceType, null,
				null, false, null, restoreOriginal);
		}
		else {
			// No null check is made here, so null is returned if nothing was stored.
			rawData = rptObj.originalColDataFromMemSource;
		}
		
		} catch ( Exception err) {
			// Any failure, including one from the fallback query, is printed and rethrown
			// unchecked with the original message appended.
			err.printStackTrace();
			throw new IllegalArgumentException ("Failed to load data " + err.getMessage());
		}

		return rawData;
	}
	
	/**
	 * Any exception, including the IllegalArgumentException thrown in the last branch, is printed
	 * and turned into a null return.
	 */
	public static Vector getMetaDataInfo(Report rptObj)
	{
		Vector metaDataVector = null;

		try {
		if( rptObj.sourceData == 2 ){
			metaDataVector = ColMetaData.getVector (rptObj.sourceFile, false, null);
		}
		else if( rptObj.sourceData == 4 ){
			metaDataVector = ColMetaData.getVector (rptObj.sourceFile, false, null,
				4);
		}
		else if ( rptObj.sourceData == 7 ){
			metaDataVector = ColMetaData.getVector (
				rptObj.getXMLFileQueryInfo().getFieldInfo());
		}
		else if ( rptObj.sourceData == 6 ){
			if ( rptObj.dbInfo != null && rptObj.dbInfo instanceof sellerio.common.paramquery.QueryClassFileInfo )
				metaDataVector = ColMetaData.getVector (rptObj.sourceFile, false, null
					, 6, 
					((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet());
			else
				metaDataVector = ColMetaData.getVector (rptObj.sourceFile, false, null,
					6);
		}
        else if( rptObj.sourceData == 5 )
		{
			metaDataVector = ColMetaData.getVector ( rptObj.remoteName);
		}
		else if( rptObj.sourceData == 1 )
		{
			// The parameter vector comes from getQueryFileInfo when it exists; otherwise null is
			// passed.
			metaDataVector = ColMetaData.getVector (
				rptObj.getQueryFileInfo() == null ? null:rptObj.getQueryFileInfo().makeVector(),
				rptObj.dbInfo, false, null);
		}
		else if( rptObj.sourceData == 3 )
		{
			// Concatenates the descriptions of every listed source in list order; sourceType is
			// indexed in parallel with sourceList, so a three-entry list needs at least three
			// types when its last entry is a plain name.
			metaDataVector = new Vector();
			Vector vector = null;
			for (int i = 0; i < rptObj.sourceList.length; i++)
			{
				String nameString = null;
				if (rptObj.sourceList[i] instanceof sellerio.common.util.internal.DBInfoBasic)
				{
					vector = ColMetaData.getVector (null,
						(sellerio.common.util.internal.DBInfoBasic)(rptObj.sourceList[i]),
						false, null);
				} else if ( rptObj.sourceList[i] instanceof sellerio.common.util.internal.EJBInfo)
				{
					vector = ColMetaData.getVector (
						((sellerio.common.util.internal.EJBInfo)(rptObj.sourceList[i])).getRemoteName());
				} else {
					vector = ColMetaData.getVector ( (String)rptObj.sourceList[i],
						false, null, rptObj.sourceType[i]);
				}
				// A source that yields null adds nothing and the loop goes on.
				if (vector != null) {
					for (int j = 0; j < vector.size(); j++)
						metaDataVector.addElement(vector.elementAt(j));
				}
			}
		}
		else
		{
			if( rptObj.originalColDataFromMemSource == null)
				throw new IllegalArgumentException ("Internal Error: original coldata is null");
			else
				metaDataVector = ColMetaData.getVector( rptObj.originalColDataFromMemSource );

		}
		} catch ( Exception err) {
			err.printStackTrace();
			return null;
		}

		return metaDataVector;
	}

	/**
	 * Reloads with no parameter values, start 0 and limit -1.
	 */
	public static Report reloadData( Report rptObj, boolean restoreOriginal ) throws SQLException
	{
	    return reloadData(rptObj, restoreOriginal, null , 0, -1);
	}

	public static Report reloadData( Report rptObj, boolean restoreOriginal, Object[] param) throws SQLException
	{
	    return reloadData(rptObj, restoreOriginal, param , 0, -1);
	}

	/**
	 * param values overwrite the report's stored query parameters by position and stay set after
	 * the call; start and limit are ignored in the EJB and in-memory branches, and crosstab
	 * reports take limit -1 in the file and database branches.
	 */
	public static Report reloadData( Report rptObj, boolean copyOriginal, Object[] param, int start, int limit) throws SQLException
	{
		ColData [] rawData = null;
		Report newReportObject = null;

		try{
		// These sources share one readProcessedData call that receives sourceData as the type
		// along with the XML query info.
		if( rptObj.sourceData == 2 
			|| rptObj.sourceData == 4 
			|| rptObj.sourceData == 7
			|| (rptObj.sourceData == 6
				&& !(rptObj.dbInfo instanceof sellerio.common.paramquery.QueryClassFileInfo)) )
		{
			try {
				rawData = new DataFileInput().readProcessedData (rptObj.sourceFile,
				false, null, null, null, start
				, rptObj.reportType == IReportTypeConstants.CROSSTAB ? -1 : limit
				, rptObj.getXMLFileQueryInfo(), rptObj.sourceData);
			} catch ( Exception err) {
				throw new IOException ("Failed to load data " + err.getMessage());
			}	
		}
		else if ( (rptObj.sourceData == 6)
			&& (rptObj.dbInfo != null && rptObj.dbInfo instanceof sellerio.common.paramquery.QueryClassFileInfo)) {
			sellerio.common.paramquery.QueryInParamSet inParam = null;
			// Positional copy: with param {"A", null} and three parameters, only the first is set
			// and the other two keep their values; extra param entries are ignored.
			if ( param != null) {
				inParam =
				((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet();
				sellerio.common.paramquery.QueryInParam[] inSet = inParam.getParameter();
				for (int i = 0; i < inSet.length; i++) {
					if ( i < param.length && param[i] != null )
						inSet[i].setValue(param[i]);
				}
			}		
			rawData = new DataFileInput().readProcessedData (rptObj.sourceFile,
			false, null, null, null, start
			, rptObj.reportType == IReportTypeConstants.CROSSTAB ? -1 : limit
			, ((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet());
		} 
		else if( rptObj.sourceData == 5)
		{
			try {
			rawData = EJBAccess.RetrieveResult(rptObj.jndiName,
				rptObj.homeName, rptObj.remoteName, rptObj.selectedMethodName,
				rptObj.selectedMethodParamVal, rptObj.environment);
			} catch (Exception err) {
				throw new IOException ("Failed to load data from EJB component " + err.getMessage());
			}
		}
		else if( rptObj.sourceData == 1 )
		{
			Vector vParam = null;
			if (rptObj.reportType == IReportTypeConstants.SUMMARY
				|| rptObj.reportType == IReportTypeConstants.CROSSTAB)
			{
				String strReportQuery = rptObj.dbInfo.getQuery();
				rptObj.dbInfo.setQuery(TransformQuery.transform(
					strReportQuery, rptObj.colInfo));
				rptObj.colDataSorted = false;
				if (rptObj.dbInfo instanceof sellerio.common.paramquery.QueryFileInfo) {
					// Parameters are applied before the transformed query runs, so both attempts
					// use the same values.
					if (param != null) {
						sellerio.common.paramquery.QueryInParam[] inParam =
							((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet().getParameter();
						
						for (int i = 0; i < inParam.length; i++) {
							if (i < param.length && param[i] != null)
								inParam[i].setValue(param[i]);							
						}
					}
					vParam = new Vector();
					sellerio.common.paramquery.QueryInParamSet inParam =
						((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet();
					vParam.addElement(inParam);
				}
				try
				{
					// reportType 2 fetches from start with limit -1, and so does the retry
					// below.
					if (rptObj.reportType == IReportTypeConstants.CROSSTAB) {
						rawData = DBAccess.RetrieveResult (vParam,
						rptObj.dbInfo, copyOriginal,
						false, null, null, null, start, -1, rptObj.isForExportOnly());
					} else
						rawData = DBAccess.RetrieveResult (vParam,
						rptObj.dbInfo, copyOriginal,
						false, null, null, null, start, limit, rptObj.isForExportOnly());
					rptObj.colDataSorted = true;
				}
				catch (Exception e)
				{
				}
				rptObj.dbInfo.setQuery(strReportQuery);
				if (rptObj.colDataSorted == false)
				{
					rawData = DBAccess.RetrieveResult (vParam,
					rptObj.dbInfo, copyOriginal,
					false, null, null, null, start, rptObj.reportType == IReportTypeConstants.CROSSTAB ? -1 : limit, rptObj.isForExportOnly());
				}
			}
			else
			{
				if (rptObj.dbInfo instanceof sellerio.common.paramquery.QueryFileInfo) {
					if (param != null) {
						sellerio.common.paramquery.QueryInParam[] inParam =
							((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet().getParameter();
						
						for (int i = 0; i < inParam.length; i++) {
							if (i < param.length && param[i] != null)
								inParam[i].setValue(param[i]);							
						}
					}
					vParam = new Vector();
					sellerio.common.paramquery.QueryInParamSet inParam =
						((sellerio.common.paramquery.QueryFileInfo)(rptObj.dbInfo)).getInSet();
					vParam.addElement(inParam);
				}
				rawData = DBAccess.RetrieveResult (vParam,
					rptObj.dbInfo, copyOriginal,
					false, null, null, null, start, limit, rptObj.isForExportOnly());
			}			
		}
		else if( rptObj.sourceData == 3 )
		{
			// Combines the listed sources, runs them through processResultSet, and only then
			// applies start and limit to the processed columns.
			rawData = ColData.getColData(
				DBAccess.processResultSet(ColData.getResultSet(
				ColData.getColData (rptObj.sourceList, rptObj.sourceType, null, null
				, false, null, copyOriginal)), false, false, null, null, null), start, limit);
		}
		else
		{   
			// The first reload stores the current column data as the original, so later reloads
			// rebuild from that same data instead of from a previous reload's result.
			if ( rptObj.originalColDataFromMemSource == null )
				rptObj.originalColDataFromMemSource = rptObj.colData;
			
			rawData = ColData.getColData(
				DBAccess.processResultSet(ColData.getResultSet(
				rptObj.originalColDataFromMemSource), false, false, null, null, null));
		}
		// colDataSorted tells setNewData whether the transformed query produced the data; branches
		// other than the database one leave the flag as it was.
		newReportObject= doReload(rawData, rptObj);
		} catch (SQLException err) {
			// Only SQLException reaches the caller; the IOExceptions thrown above are caught
			// below, printed, and turned into a null return.
			throw err;
		} catch ( Exception err) {
			err.printStackTrace();
			return null;
		}
		return newReportObject;
	}

	/**
	 * Returns whatever setNewData builds; on failure the exception is printed and null is
	 * returned, because newReportObj is still null.
	 */
	private static Report doReload(ColData[] colData, Report oldReportObj)
	{
		Report newReportObj = null;
		try {
			newReportObj = oldReportObj.setNewData(colData, oldReportObj.colDataSorted);
		}
		catch (Exception err)
		{
			err.printStackTrace();
			return newReportObj;
		}
		return newReportObj;
	}	

}
