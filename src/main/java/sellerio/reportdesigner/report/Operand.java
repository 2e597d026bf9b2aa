/*
 * Base type for formula operands. It holds a short type code, from NUMBER to NULL, in datatype,
 * which starts at -1 for unset. Each subclass implements the abstract getValue to evaluate itself
 * against the report context. getSQLType and mapToOperandType translate between these codes and
 * java.sql.Types, and setThisDataType passes a type on only to ScriptReportElement instances.
 */
package sellerio.reportdesigner.report;

import java.sql.Types;

import sellerio.reportdesigner.ReportElements.ReportCell;
import sellerio.reportdesigner.ReportElements.ReportTable;

/**
 *  This is the abstract base class for all operands.
 *
 */
public abstract  class Operand {

	public  static final short  NUMBER = 0 ;
	public  static final short  STRING = 1 ;
	public  static final short  BOOLEAN = 2;
	public  static final short  DATE = 3;
	public  static final short  TIME = 4;
	public  static final short  TIMESTAMP = 5;
	public  static final short  CALENDARFIELD = 6;  
	public static final short NULL = 7;
	int datatype= -1;
	/**
	 * Evaluates the Operand and returns the value
	 */
	public  abstract Object getValue(ReportTable parent, int table, int field, int row,
			int column, int group, Report rep , ReportCell rprtcell, Object values, boolean fromBottom)  throws Exception;
	
	public int getDatatype(Report rpt) {
		return datatype;
	}
	public void setDatatype(int type) {
		datatype = type;
	}
	/**
	 * NUMBER and CALENDARFIELD both map to DOUBLE; NULL, the unset -1 and any other code return
	 * -1.
	 */
	public int getSQLType() {
                switch(datatype){
		case Operand.NUMBER :
		case Operand.CALENDARFIELD : return Types.DOUBLE;
		case Operand.STRING :return Types.VARCHAR;
		case Operand.BOOLEAN :return Types.BIT;
		case Operand.DATE :return Types.DATE;
		case Operand.TIME :return Types.TIME;
		case Operand.TIMESTAMP :return Types.TIMESTAMP;
                }
                return -1;
	}
	/**
	 * Tests the argument passed in, not this operand's own datatype.
	 */
	public boolean isDate(int datatype) {
		if(datatype == Operand.DATE||
				datatype == Operand.TIME ||
				datatype == Operand.TIMESTAMP) 
			return true;
		return false;
	}
	/**
	 * Any SQL type not listed, such as BLOB, falls back to STRING. The mapping is not one-to-one
	 * with getSQLType: CALENDARFIELD becomes DOUBLE, which maps back to NUMBER.
	 */
	public static int mapToOperandType(int sqlType) {
		if(sqlType==Types.DOUBLE||sqlType==Types.DECIMAL||sqlType==Types.FLOAT||
				sqlType==Types.DECIMAL||sqlType==Types.BIGINT|| sqlType==Types.SMALLINT||
				sqlType==Types.TINYINT||sqlType==Types.NUMERIC||
				sqlType==Types.REAL||sqlType==Types.INTEGER)
			return Operand.NUMBER;
		if(sqlType==Types.VARCHAR||sqlType==Types.CHAR||
				sqlType==Types.LONGVARCHAR)
        return Operand.STRING;
		if(sqlType==Types.BIT)
			return Operand.BOOLEAN;
		if(sqlType==Types.DATE)
			return Operand.DATE;
		if(sqlType==Types.TIME)
			return Operand.TIME;
		if(sqlType==Types.TIMESTAMP)
			return Operand.TIMESTAMP;
		return Operand.STRING;
	}
	/**
	 * Does nothing for operands other than ScriptReportElement.
	 */
	public void setThisDataType(int datatype) {
		if(this instanceof ScriptReportElement) ((ScriptReportElement)this).setThisDataType( datatype);
	}
}// End Operand
