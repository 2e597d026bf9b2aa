/*
 * Reads a database result set forward in batches for display, then releases the result set, its
 * statement and, when the connection info allows it, the connection. Each getResultSet call builds
 * fresh column holders from the metadata and reads up to the requested number of further rows into
 * them, advancing curRow. The first failed next() fixes totalRows, and no later call reads
 * anything.
 */
package sellerio.reportdesigner.report;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Vector;

import sellerio.common.util.internal.DBInfoBasic;
import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;

public class OneWayResultSet {



	Connection conn;
	Statement stat;
    IResultSet rs;
	Vector data;
	int curRow = 0;
	int totalRows = -1;   //-1 until the end of the result set is reached
	int totalCols = -1;
	int displayRow;
	DBInfoBasic dbInfo;
	public OneWayResultSet(Connection conn, DBInfoBasic dbInfo,IResultSet rs2,Statement stat) throws Exception{
		
		this.dbInfo=dbInfo;
		this.stat=stat;
		this.conn=conn;
		data = new Vector();
		this.rs = rs2;
		totalCols = rs2.getMetaData().getColumnCount();
	}

boolean equals(DBInfoBasic dbInfo) {
	return this.dbInfo.equals(dbInfo);
}
/**
 * Close errors are ignored and every reference is cleared either way; the connection itself is
 * closed only when dbInfo enables it.
 */
void close(){
	
	try{
	if(rs!=null)
		rs.close();
	}catch(Exception e){}
	rs=null;
	
	try{
		if(stat!=null)
			stat.close();
		}catch(Exception e){}
	stat=null;	
	try{
		if(conn!=null)
			if(dbInfo.isCloseConnectionEnabled())
				conn.close();
		}catch(Exception e){}
	conn=null;
	
}
	int getRowCount(){		
		return totalRows;
	}
	Object getData(int row,int col){
		return ((Vector)data.elementAt(row)).elementAt(col) ;
		
	}
	ColDataResultSet getResultSet(int displayRow) throws Exception{
    ColData datas[];
    String columnName;
        IRSMetaData metaData = rs.getMetaData();
        datas=new ColData[totalCols+1];
        for(int i=1;i<=totalCols;i++){
          columnName=metaData.getColumnName(i);
          int columnType=metaData.getColumnType(i);
          datas[i-1]=new ColData(columnName,columnType);
        }
		Vector row;
		this.displayRow = displayRow;
		if(totalCols <=  0)
			return null;
		int rowEnd = curRow+this.displayRow;
		// Example: curRow 0 and displayRow 50 give rowEnd 50. With 30 rows left, next() fails at
		// curRow 30, totalRows becomes 30, and later calls return columns with no rows.
		while (curRow < rowEnd) {
			if(totalRows != -1)
				break;
			if(!rs.next()){
				totalRows = curRow;
				break;
			}
			row = new Vector();

			for(int i=1;i<=totalCols;i++)
			  datas[i-1].add(rs.getObject(i));
			curRow++;

		}
		return (ColDataResultSet)ColData.getResultSet(datas);
	}



}
