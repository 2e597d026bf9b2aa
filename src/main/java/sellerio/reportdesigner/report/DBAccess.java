/*
 * Fetches query results as an array of ColData, either by sending a serialized request to a remote
 * server or by running the query locally over JDBC. The remote path writes the request fields into
 * a byte buffer, posts them through an IConnection, checks an error code and decodes the returned
 * bytes with DataFileInput. The local path executes the query, skips update counts until a result
 * set appears, wraps it in a QueryResultSet and passes it through processResultSet for
 * transposing, equality filtering and preprocessing. A one-way mode keeps a single open cursor in
 * a static field, guarded by synchronized methods, so that later calls for the same source read
 * onward from it.
 */
package sellerio.reportdesigner.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.paramquery.QueryFileInfo;
import sellerio.common.paramquery.QueryInParamSet;
import sellerio.common.paramquery.QueryParser;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.queryproc.IQueryProc;
import sellerio.reportdesigner.queryproc.IQueryProcFactory;
import sellerio.reportdesigner.queryproc.filter.EqFilter;
import sellerio.reportdesigner.queryproc.filter.FilterResultSet;
import sellerio.reportdesigner.queryproc.filter.RunSimpleFilter;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.QueryResultSet;
import sellerio.reportdesigner.util.internal.TransposeRS;

public class DBAccess{

	/**
	 * Holds at most one open cursor for the whole class; getOneWayResultSet replaces it when the
	 * source differs, and cleanOneWayResultSet closes and clears it.
	 */
	static OneWayResultSet onewayRS = null;

	/**
	 * Delegates with start 0 and rows -1; in local mode rows -1 always selects the plain path
	 * rather than the cached cursor.
	 */
	public static ColData[] RetrieveResult(Vector qParam,DBInfoBasic dbInfo,boolean keepRows,boolean process,boolean[] colList,
								 FilterInfo filterInfo,PreprocInfo preprocInfo,boolean oneWayResultSet) throws Exception{

			return RetrieveResult(qParam,dbInfo,keepRows,process,colList,filterInfo,preprocInfo,0,-1,oneWayResultSet);

	}

    public static ColData[] RetrieveResult(Vector qParam,DBInfoBasic dbInfo,boolean keepRows,boolean process,boolean[] colList,
							   FilterInfo filterInfo,PreprocInfo preprocInfo,int start,int rows,boolean oneWayResultSet) throws Exception{

		if(ServerMessage.useServer){
			ServerMessage connectionManager=new ServerMessage();
			ByteArrayOutputStream baos=new ByteArrayOutputStream(50);
			DataOutputStream ds=new DataOutputStream(baos);
			// The type code decides whether the filter and preprocessing section is appended after
			// the common fields.
			int type=-1;
			// request type depends on whether filtering or preprocessing is needed
			if(filterInfo==null && preprocInfo==null){
				type=24097;
				ds.writeShort(type);
			}else{
				type=27587;
				ds.writeShort(type);
			}
			// The order of these writes defines the request layout, so adding or reordering a
			// field changes what the receiving side must read.
			dbInfo.write(ds);
			boolean hasParam=QueryFileInfo.hasParameter(qParam);
			ds.writeBoolean(hasParam);
			if(hasParam)
				findInParam(qParam).write(ds);

			ds.writeBoolean(keepRows);
			ds.writeBoolean(process);
			IOUtil.writeBooleans(ds,colList);
			ds.writeInt(start);
			ds.writeInt(rows);
			if(type==27587){
				// Each optional block is preceded by a presence flag, so an absent filter or
				// preprocessing block costs one boolean.
				ds.writeBoolean(filterInfo!=null);
				if(filterInfo!=null)
					filterInfo.writeAsStream(ds);
				ds.writeBoolean(preprocInfo!=null);
				if(preprocInfo!=null)
					preprocInfo.writeAsStream(ds);

			}


			IConnection con=null;
			byte[] res=null;
			// Any failure while connecting or sending closes the connection and is rethrown as an
			// IOException naming the server.
			try{
				con=connectionManager.createConnection();
				byte[] data=baos.toByteArray();
				con.setContentLength(data.length);
				con.getOutputStream().write(data);
				con.getOutputStream().flush();
				data=null;
			}catch(Exception e){
				if(con!=null)
					con.close();
				throw new IOException("Failed to contact EspressReport server at "+connectionManager.getServerInfo()+" "+e.getMessage());
			}
			try{
				DataInputStream dis=new DataInputStream(con.getInputStream());
				// The response starts with an int error code, where 0 means success; otherwise the
				// code's text and a string from the stream become the SQLException message.
				int errorCode=dis.readInt();
				if(errorCode!=0){
					throw new SQLException(IOUtil2.getErrorString(errorCode)+"\n"+IOUtil.readString(dis,true));
				}
				// A length prefix is followed by exactly that many bytes, which readFully fills
				// completely or fails.
				res=new byte[dis.readInt()];
				dis.readFully(res,0,res.length);
				dis.close();
				con.close();
			}catch(Exception e){
				try{con.close();}catch(Exception ES){}
				throw e;
			}catch(Error e){
				try{con.close();}catch(Exception ES){}
				throw new SQLException(e.toString());
			}
			DataInputStream input=new DataInputStream(new ByteArrayInputStream(res));
			res=null;
			return DataFileInput.getColDataFromStream(input);
		}else{

			// The plain path runs when all rows are asked for, one-way mode is off, or the source
			// is a query file; for example rows 50 with one-way mode on and an ordinary source
			// goes to the cached cursor instead.
			if(rows==-1 || !oneWayResultSet || (dbInfo instanceof IQueryFileInfo)){
				Connection connection = dbInfo.openConnection();
				// A query-file source ignores paging in one-way mode and reads everything from row
				// 0.
				if(oneWayResultSet && dbInfo instanceof IQueryFileInfo){
					start=0;
					rows=-1;
				}
				IResultSet resultSet;
				ColData[] colData;
				try{
					resultSet = getResultSetFromLocal(qParam,dbInfo,connection,process,colList,filterInfo,preprocInfo,start,rows);
					colData = ColData.getColData(resultSet,start,rows);
				}catch(Exception e){
					// The connection is closed only when the source allows it; otherwise it is
					// left open for reuse by the source.
					if(dbInfo.isCloseConnectionEnabled())
						try{connection.close();}catch(Exception ce){}
					throw e;
				}
				if(dbInfo.isCloseConnectionEnabled())
					connection.close();
				return colData;
			}else{
				IResultSet resultSet =getOneWayResultSet(qParam,dbInfo,process,colList,filterInfo,preprocInfo,start,rows);
				return ColData.getColData(resultSet);
			}

		}
    }

	public static synchronized Connection openConnection(String dburl,String dbuser,
		String dbpasswd,String driver)  throws Exception{
		// Loading the driver class lets it register with DriverManager before getConnection looks
		// for a matching driver.
		Class.forName(driver);
        return DriverManager.getConnection(dburl,dbuser,dbpasswd);
	}


    /**
     * The caller's process flag arrives here as transpose, and processResultSet is always told to
     * keep rows.
     */
    static synchronized IResultSet getResultSetFromLocal(Vector qParam,DBInfoBasic dbInfo,Connection connection,
		boolean transpose,boolean[] colList,FilterInfo filterInfo,PreprocInfo preprocInfo,int start,int rows) throws Exception{
		String query = dbInfo.getQuery().trim();
		Statement stmt = null;
		boolean result=false;
		boolean hasParam=QueryFileInfo.hasParameter(qParam);
		// Callable and prepared queries have their parameter markers converted to JDBC form before
		// preparing, then the values are bound; plain queries run unchanged.
		if(QueryParser.isCallableStmt(query)){
			if(hasParam)
				query=findInParam(qParam).convertToJDBCquery(query);
			CallableStatement cstmt = connection.prepareCall(query);
			if(hasParam)
				findInParam(qParam).setStmtValue(cstmt);
			result = cstmt.execute();stmt=cstmt;
		}else if(QueryParser.isPreparedStmt(query)){
			if(hasParam)
				query=findInParam(qParam).convertToJDBCquery(query);
			PreparedStatement pstmt = connection.prepareStatement(query);
			if(hasParam)
				findInParam(qParam).setStmtValue(pstmt);
			result = pstmt.execute();stmt=pstmt;
		}else{
			stmt = connection.createStatement();
			result = stmt.execute(query);
		}
		// execute returns false for an update count, so results are stepped through until a result
		// set; an update count of -1 means no results remain, so the statement is closed and an
		// error raised. For example, an update followed by a select gives false, then true from
		// getMoreResults.
		while(!result){
			if(stmt.getUpdateCount()==-1){
				stmt.close();
				throw new SQLException("No result set return !");
			}
			result=stmt.getMoreResults();
		}
		// The product version is optional; any metadata failure leaves it empty.
		String dbVersion="";
		try{
			DatabaseMetaData meta=connection.getMetaData();
			dbVersion=meta.getDatabaseProductVersion();
		}catch(Exception ee){}
		IResultSet resultSet=null;
		resultSet = new QueryResultSet(stmt,dbVersion);
		resultSet=processResultSet(resultSet,true,transpose,colList,filterInfo,preprocInfo);
		return resultSet;
	}

	static synchronized void cleanOneWayResultSet(){
		try{
			// Close failures are ignored and the field is cleared regardless, so the next call
			// opens a fresh cursor.
			if(onewayRS!=null)
				onewayRS.close();
		}catch(Exception e){}
		onewayRS=null;
	}

	static synchronized IResultSet getOneWayResultSet(Vector qParam,DBInfoBasic dbInfo,
		boolean transpose,boolean[] colList,FilterInfo filterInfo,PreprocInfo preprocInfo,int start,int rows) throws Exception{
		Connection connection =null;
		IResultSet resultSet=null;
		// A new query is run only when no cursor is cached or the cached one does not equal this
		// source; otherwise reading continues where the last call stopped.
		if(onewayRS==null || !onewayRS.equals(dbInfo)){
			cleanOneWayResultSet();
			connection = dbInfo.openConnection();
			try{
			Statement stmt = null;
			boolean result=false;
			String query = dbInfo.getQuery().trim();
			boolean hasParam=QueryFileInfo.hasParameter(qParam);
			if(QueryParser.isCallableStmt(query)){
				if(hasParam)
					query=findInParam(qParam).convertToJDBCquery(query);
				CallableStatement cstmt = connection.prepareCall(query);
				if(hasParam)
					findInParam(qParam).setStmtValue(cstmt);
				result = cstmt.execute();stmt=cstmt;
			}else if(QueryParser.isPreparedStmt(query)){
				if(hasParam)
					query=findInParam(qParam).convertToJDBCquery(query);
				PreparedStatement pstmt = connection.prepareStatement(query);
				if(hasParam)
					findInParam(qParam).setStmtValue(pstmt);
				result = pstmt.execute();stmt=pstmt;
			}else{
				stmt = connection.createStatement();
				result = stmt.execute(query);
			}
			while(!result){
				if(stmt.getUpdateCount()==-1){
					stmt.close();
					throw new SQLException("No result set return !");
				}
				result=stmt.getMoreResults();
			}
			QueryResultSet queryResultSet = new QueryResultSet(stmt);
			// The connection and statement are stored in the cached object instead of being
			// closed, because later calls keep reading from them.
			onewayRS=new OneWayResultSet(connection,dbInfo,queryResultSet,stmt);
			}catch(Exception e){
				if(dbInfo.isCloseConnectionEnabled())
					try{connection.close();}catch(Exception ce){}
				throw e;
			}
		}
		// Takes up to rows rows from the shared cursor, then applies the same processing as the
		// plain path.
		resultSet=onewayRS.getResultSet(rows);
		resultSet=processResultSet(resultSet,true,transpose,colList,filterInfo,preprocInfo);
		return resultSet;
	}

    /**
     * Steps run in a fixed order: transpose, then filter, then preprocessing, each consuming the
     * previous step's output.
     */
    public static IResultSet processResultSet(IResultSet resultSet,
			boolean keepRows,boolean transpose,
                      boolean[] colList, FilterInfo filterInfo,
                      PreprocInfo preprocInfo) throws Exception{

        if(transpose){
            resultSet = TransposeRS.doTranspose(resultSet, colList);
        }

        if (filterInfo != null) {
            RunSimpleFilter simpleFilter = new RunSimpleFilter();
            int[] compareOp = filterInfo.getCompareOp();
            int[] colIndex = filterInfo.getColIndex();
            Object[] value = filterInfo.getValue();
            // Conditions are combined with AND; if no entry has operator 0 the filter runs with no
            // conditions.
            for (int i = 0; i < filterInfo.getSize(); i++) {
                // only equality conditions are applied
                if (compareOp[i] == 0) {
                    simpleFilter.andCondition(new EqFilter(colIndex[i],
                            value[i]));
                }
            }

            resultSet = simpleFilter.run(resultSet);
        }

        if (preprocInfo != null) {
            // The factory is found by class name and built with its no-argument constructor.
            Class reportQueryProcFactoryClass = Class.forName(
                    "sellerio.reportdesigner.queryproc.ReportDelegate");
            IQueryProcFactory reportQueryProcFactory = (IQueryProcFactory)
                    reportQueryProcFactoryClass.newInstance();
            IQueryProc queryProc =reportQueryProcFactory.createQueryProc(preprocInfo.
                    getSelectionColType(), keepRows);

            // With filtering on, the result set here is the filter's output, and it is linked to
            // the processor when rows are kept.
            if (keepRows && filterInfo != null)
                ( (FilterResultSet) resultSet).setIQueryProc(queryProc);
            queryProc.setInputResultSet(resultSet);
            queryProc.setInputInfo(preprocInfo);
            queryProc.run();
			resultSet = queryProc.getOutputRows();
        }

		return resultSet;
	}

	/**
	 * Returns the first QueryInParamSet in the vector, or null when there is none.
	 */
	private static QueryInParamSet findInParam(Vector qParam){
		for(int i=0;i<qParam.size();i++){
			Object obj=qParam.elementAt(i);
			if(obj instanceof QueryInParamSet)
				return (QueryInParamSet)obj;
		}
		return null;
	}
}
