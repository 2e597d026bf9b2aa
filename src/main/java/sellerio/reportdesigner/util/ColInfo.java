/*
 * Holds one report column's settings: its mapping index, row and column break flags, master and
 * visibility flags, aggregation, sort order, and a formula kept as text, as a name, or as a parsed
 * Formula object. Constructors build it from an IObject, from formula text parsed with
 * NewFormulaParser, or from an existing Formula. State is saved and restored in a binary form
 * (write/read) and as XML (writeXML/readXML), with the version number selecting which fields older
 * data holds. The formula getters and getDataType use formulaObj when it is set and fall back to
 * the string fields otherwise.
 */
package sellerio.reportdesigner.util;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.QbUtil;
import sellerio.common.util.internal.XMLUtil;
import sellerio.reportdesigner.lang.IObject;
import sellerio.reportdesigner.report.Formula;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.NewFormulaParser;

public class ColInfo implements IAggregateConstants
{
	/**
	 * Index of the column this info maps to; stays -1 unless a constructor or setMapping supplies
	 * one.
	 */
	private int			mapping = -1;
	private boolean		rowBreak = false;
	private boolean		colBreak = false;
	private boolean		colBreakValue = false;
	private boolean		isMaster = false;
	private boolean		topN = false;
	private short		aggregation = NONE;
	private boolean		aggregateColumn = false;
	/**
	 * Formula text and name as plain strings; getFormula and getFormulaName read these only when
	 * formulaObj is null.
	 */
	private String		formula = null;
	private String		formulaName = null;
	private Formula     formulaObj;
	private String		colName = null;
	private String		dbTableName = null;
	/**
	 * -1 means no SQL type; the Formula and String constructors keep -1 when they are given a
	 * negative type.
	 */
	private int			sqlType = -1;
	private boolean		visible = true;
	private boolean		repeatBreakField = false;
	private boolean		fitGroupOnPage = false;
	
	
	public static final String XMLTAG = "COLUMN_INFO";
	
	/**
	 * Sets only the mapping and leaves every other field at its default; clone, read and readXML
	 * start from this and fill in the rest.
	 */
	public ColInfo(int mapping)
	{
		this.mapping = mapping;
	}
	
	public ColInfo(IObject column, String colName)
	{
		this( column, colName, column.getSQLType() );
	}
	
	/**
	 * Copies the column's formula into this.formula, so later row and column break setters on this
	 * instance have no effect. The sqlType is stored even when negative, and a null colName
	 * becomes "FORMULA COLUMN".
	 */
	public ColInfo(IObject column, String colName, int sqlType)
	{
		formula = column.getFormula();
		formulaObj = new Formula(formula, formula );
		try{
			// Bytes come from the platform default charset; a null formula makes getBytes throw,
			// which the catch below reports and then ignores.
			ByteArrayInputStream bfp = new ByteArrayInputStream(this.formula.getBytes());
			NewFormulaParser fp = new NewFormulaParser(bfp);
			this.formulaObj.setFormula(fp.parse(null, null, null, null));
		}catch(Exception e)
		{
			System.out.println("invalid formula!");
		}
		
		this.sqlType = sqlType;
		if ( colName != null ) 
		{
			this.colName = colName;		
		}
		else 
			this.colName = "FORMULA COLUMN";
	}
	/**
	 * Unlike the IObject constructor, this one leaves this.formula null, so the break setters
	 * still take effect on the new column.
	 */
	public ColInfo(String columnFormula, String colName, int sqlType)
	{
		// strip skip characters from the formula text
		columnFormula = QbUtil.removeSkipChar(columnFormula);
		formulaObj = new Formula(columnFormula, columnFormula );
		try{
			ByteArrayInputStream bfp = new ByteArrayInputStream(columnFormula.getBytes());
			NewFormulaParser fp = new NewFormulaParser(bfp);
			this.formulaObj.setFormula(fp.parse(null, null, null, null));
		}catch(Exception e)
		{
			System.out.println("invalid formula!");
		}
		
		if ( sqlType >= 0 )
		{
			this.sqlType = sqlType;
		}
		if ( colName != null ) 
		{
			this.colName = colName;		
		}
		else 
			this.colName = "FORMULA COLUMN";
	}
	
	/**
	 * A null formula leaves formulaObj, formula and formulaName all null.
	 */
	public ColInfo(Formula formula, String colName, int sqlType)
	{
		formulaObj = formula;
		if ( formula != null )
		{
			this.formula = formula.getText();
			this.formulaName = formula.getName();			
		}
		if ( sqlType >= 0 )
		{
			this.sqlType = sqlType;
		}
		if ( colName != null ) 
		{
			this.colName = colName;		
		}
		else 
			this.colName = "FORMULA COLUMN";
	}
	
	public int getMapping()
	{
		return this.mapping;
	}
	
	public void setMapping( int mapping )
	{
		this.mapping = mapping;
	}
	
	public boolean isPrimaryKey()
	{
		return this.isRowBreak();
	}
	
	/**
	 * Marks a primary key as a row break that is also master, and setMaster hides the column. When
	 * a formula is set, the row break is refused but master is still applied.
	 */
	public void setPrimaryKey( boolean isPrimaryKey )
	{
		setRowBreak( isPrimaryKey );
		setMaster( isPrimaryKey );
	}
	public boolean isRowBreak() 
	{
		return rowBreak;
	}
	/**
	 * Any non-null formula string blocks the change, so break flags must be set before setFormula
	 * or setFormulaObj assigns one.
	 */
	public void setRowBreak(boolean rowBreak)
	{
		if ( this.formula != null )
		{
			// columns with formulas can't be row breaks
			return;
		}
		this.rowBreak = rowBreak;
	}
	public boolean isColumnBreak() 
	{
		return colBreak;
	}
	public void setColumnBreak( boolean colBreak )
	{
		if ( this.formula != null )
		{
			// columns with formulas can't be column breaks
			return;
		}
		this.colBreak = colBreak;
	}
	public boolean isColumnBreakValue()
	{
		return colBreakValue;
	}
	public void setColumnBreakValue( boolean value )
	{
		if ( this.formula != null )
		{
			// columns with formulas can't be column breaks
			return;
		}
		this.colBreakValue = value;
	}
	/**
	 * Passing true also hides the column; passing false leaves visibility unchanged.
	 */
	public void setMaster(boolean isMaster)
	{
		this.isMaster = isMaster;
		if ( isMaster == true )
		{
			setVisible( false );
		}
	}
	public boolean isMaster()
	{
		return this.isMaster;
	}
	public boolean isTopN()
	{
		return topN;
	}
	public void setTopN(boolean topN) 
	{
		this.topN = topN;
	}

	public short getAggregation() 
	{
		return aggregation;
	}
	public void setAggregation(short aggregation) 
	{
		setAggregation( ( aggregation != NONE ), aggregation );
	}
	/**
	 * NONE always clears aggregateColumn whatever flag is passed, e.g. setAggregation(true, NONE)
	 * gives false. Any other code keeps the caller's flag.
	 */
	public void setAggregation(boolean isAggregatedColumn, short aggregation) 
	{
		if ( aggregation == NONE )
		{
			this.aggregateColumn = false;
		}
		else
		{
			this.aggregateColumn = isAggregatedColumn;
		}
		this.aggregation = aggregation;
	}
	public boolean isAggregatedColumn() 
	{
		return aggregateColumn;
	}
	
	public boolean isRepeatBreakField() 
	{
		return repeatBreakField;
	}
	public void setRepeatBreakField(boolean repeatBreakField) 
	{
		this.repeatBreakField = repeatBreakField;
	}
	
	public boolean isFitGroupOnPage() 
	{
		return fitGroupOnPage;
	}
	public void setFitGroupOnPage(boolean fitGroupOnPage) 
	{
		this.fitGroupOnPage = fitGroupOnPage;
	}
	
	public String getName()
	{
		return this.colName;
	}
	
	public void setName( String columnName )
	{
		this.colName = columnName;
	}
	public String getDBTableName()
	{
		return this.dbTableName;
	}
	public void setDBTableName( String dbTableName )
	{
		this.dbTableName = dbTableName;
	}

	/**
	 * setFormula(String, int) changes only the string field, so its text is not returned while a
	 * formulaObj exists.
	 */
	public String getFormula()
	{
		if(formulaObj!= null)
			return this.formulaObj.getText();
		else
			return this.formula;
	}
	public void setFormula( String formula, int type )
	{
		this.formula = formula;
		this.sqlType = type;
	}
	
	public Formula getFormulaObj()
	{
		return this.formulaObj;
	}
	/**
	 * The argument is dereferenced, so it must not be null. The SQL type is copied only when the
	 * formula's type is 0 or more.
	 */
	public void setFormulaObj( Formula formula )
	{
		this.formulaObj = formula;
		this.formulaName = formula.getName();
		this.formula = formula.getText();
		if ( formula.getSQLType() >= 0 )
		{
			this.sqlType = formula.getSQLType();
		}
		
	}

	
	public String getFormulaName()
	{
		if(formulaObj!= null)
			return this.formulaObj.getName();
		else
			return this.formulaName;
	}
	public void setFormulaName( String formula )
	{
		this.formulaName = formula;
	}
	
	/**
	 * Each call overwrites sqlType from formulaObj, including a negative type.
	 */
	public int getDataType()
	{
		if(formulaObj!= null)
			this.sqlType = this.formulaObj.getSQLType();
		return this.sqlType;
	}
	
	public boolean isVisible()
	{
		return this.visible;
	}
	
	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}
	
	/**
	 * formulaObj is shared with the clone, not copied. skipFirstValueFitGroup is not copied
	 * either, so the clone starts with true.
	 */
	public Object clone()
	{
		ColInfo clonedCol = new ColInfo( mapping );
		clonedCol.rowBreak = rowBreak;
		clonedCol.colBreak = colBreak;
		clonedCol.colBreakValue = colBreakValue;
		clonedCol.isMaster = isMaster;
		clonedCol.topN = topN;
		clonedCol.aggregation = aggregation;
		clonedCol.aggregateColumn = aggregateColumn;
		clonedCol.formula = (formula==null) ? null : new String(formula);
		clonedCol.formulaName = formulaName;
		clonedCol.formulaObj = formulaObj;
		clonedCol.colName = (colName==null) ? null : new String(colName);
		clonedCol.sqlType = sqlType;
		clonedCol.visible = visible;
		clonedCol.repeatBreakField = repeatBreakField;
		clonedCol.fitGroupOnPage = fitGroupOnPage;
		clonedCol.orderInfo = orderInfo;
		return clonedCol;
	}
	
	/**
	 * Overloads equals for ColInfo arguments rather than overriding equals(Object). formulaObj is
	 * compared by reference. topN, the formula strings, dbTableName and the skip flag are not
	 * compared. A null argument throws.
	 */
	public boolean equals( ColInfo column )
	{
		if ( column.mapping != this.mapping ) return false;
		if ( column.rowBreak != this.rowBreak ) return false;
		if ( column.colBreak != this.colBreak ) return false;
		if ( column.colBreakValue != this.colBreakValue ) return false;
		if ( column.isMaster != this.isMaster ) return false;
		if ( column.aggregation != this.aggregation ) return false;
		if ( column.aggregateColumn != this.aggregateColumn ) return false;
		if ( column.formulaObj != this.formulaObj ) return false;
		if ( column.colName == null && this.colName != null ) return false;
		if ( column.colName != null && ( this.colName == null || ! this.colName.equals( column.colName ) ) ) return false;
		if ( column.sqlType != this.sqlType ) return false;
		if ( column.visible != this.visible ) return false;
		if ( column.repeatBreakField != this.repeatBreakField ) return false;
		if ( column.fitGroupOnPage != this.fitGroupOnPage ) return false;
		if ( column.orderInfo != this.orderInfo ) return false;
		return true;
	}
		
	/**
	 * Field order must match read. The formula name is written when present, otherwise the formula
	 * text. dbTableName and the fit-group skip flag are not written.
	 */
	public void write( DataOutput out ) throws IOException
	{
		out.writeInt( this.mapping );
		out.writeBoolean( this.topN );
		out.writeBoolean( this.rowBreak );
		out.writeBoolean( this.colBreak );
		out.writeBoolean( this.colBreakValue );
		out.writeBoolean( this.isMaster );
		out.writeBoolean( this.visible );
		out.writeBoolean( this.repeatBreakField );
		out.writeBoolean( this.fitGroupOnPage );
		out.writeBoolean( this.aggregateColumn );
		out.writeShort( this.aggregation );
		out.writeInt( this.orderInfo );		
		if(this.getFormulaName() != null)
			IOUtil.writeStr( out, this.getFormulaName() );
		else
			IOUtil.writeStr( out, this.getFormula() );
		IOUtil.writeStr( out, this.colName );
		out.writeInt( this.sqlType );
	}
	
	/**
	 * Each field is read only if the given version stores it; write emits every field, so its
	 * output must be read with a version of at least 142. The column starts with a null formula,
	 * so the break setters below take effect; the formula is assigned directly near the end for
	 * that reason.
	 */
	public static ColInfo read(DataInput in, int version ) throws Exception
	{
		ColInfo column = new ColInfo( in.readInt() );
		
		if ( version >= 100 ) column.setTopN( in.readBoolean() );
		column.setRowBreak( in.readBoolean() );
		column.setColumnBreak( in.readBoolean() );
		if ( version >= 3 ) column.setColumnBreakValue( in.readBoolean() );
		else in.readInt(); // older versions store an int here, which is skipped
		if ( version >= 4 )	
		{
			column.setMaster( in.readBoolean() );
			column.setVisible( in.readBoolean() );
		}
		if ( version >= 44 ) column.setRepeatBreakField( in.readBoolean() );
		if ( version >= 45 ) column.setFitGroupOnPage( in.readBoolean() );
		// From version 12 an explicit aggregated flag precedes the code. Older data holds only the
		// code, so the flag is derived as aggregation != NONE.
		if ( version >= 12 ) column.setAggregation( in.readBoolean(), in.readShort() );
		else column.setAggregation( in.readShort() );
		if ( version >= 142 ) column.setOrderInfo( in.readInt() );
		// From version 70 only the formula name is stored. formulaObj stays null after reading, so
		// the getters return these strings.
		if ( version >= 70 ) column.formulaName = IOUtil.readStr( in );
		else column.formula = IOUtil.readStr( in );
		column.colName = IOUtil.readStr( in );
		column.sqlType = in.readInt();
		
		return column;
	}
	
	/**
	 * writeBytes keeps only the low byte of each char. SqlType is written as a type name, and
	 * readXML turns it back into a code with DataType.findType.
	 */
	public void writeXML( DataOutput out ) throws IOException
	{
		out.writeBytes("<" + ColInfo.XMLTAG +
			" Mapping=\"" + this.mapping + "\"" +
			" TopN=\"" + this.topN + "\"" +
			" RowBreak=\"" + this.rowBreak + "\"" +
			" ColumnBreak=\"" + this.colBreak + "\"" +
			" ColumnBreakValue=\"" + this.colBreakValue + "\"" +
			" Master=\"" + this.isMaster + "\"" +
			" Visible=\"" + this.visible + "\"" +
			" RepeatBreakField=\"" + this.repeatBreakField + "\"" +
			" FitGroupOnPage=\"" + this.fitGroupOnPage + "\"" +
			" AggregatedColumn=\"" + this.aggregateColumn + "\"" +
			" Aggregation=\"" + this.aggregation +  "\"" +
			" OrderInfo=\"" + this.orderInfo +  "\"" +
			" SqlType=\"" + DataType.getTypeName(this.sqlType) + "\"" + ">\n"
		);
		
		if ( this.colName != null )
		{
			out.writeBytes("<NAME>" + XMLUtil.encodeCDATA(this.colName) + "</NAME>\n");
		}
		if ( this.formulaObj != null )
		{
			// The FORMULA element is written only when formulaObj is set. It prefers the name,
			// matching the binary form.
			if(this.getFormulaName() != null)
				out.writeBytes("<FORMULA>" + XMLUtil.encodeCDATA(this.getFormulaName()) + "</FORMULA>\n");
			else
				out.writeBytes("<FORMULA>" + XMLUtil.encodeCDATA(this.getFormula()) + "</FORMULA>\n");
		}
		out.writeBytes("</" + ColInfo.XMLTAG + ">\n" );
	}

	public static ColInfo readXML(Node node, int version ) throws Exception
	{
		// Returns null, without throwing, for an element with any other name; the name is matched
		// case-insensitively.
		if ( ! node.getNodeName().equalsIgnoreCase( ColInfo.XMLTAG ) ) return null;
		
		ColInfo column = null;
		NamedNodeMap attribs = node.getAttributes();
		
		// the column is created from the Mapping attribute before the other attributes are read
		for( int i = 0; i < attribs.getLength(); i++ )
		{
			if ( attribs.item( i ).getNodeName().equalsIgnoreCase( "Mapping" ) )
			{
				column = new ColInfo( Integer.parseInt( attribs.item( i ).getNodeValue() ) );
				break;
			}
		}
		if ( column == null ) throw new Exception( "Invalid 'COLUMN_INFO' element. Missing 'Mapping' attribute.");

		// The boolean flags record which attributes have been seen. For guarded attributes the
		// first occurrence wins, while TopN, RepeatBreakField, FitGroupOnPage and OrderInfo take
		// their last occurrence.
		boolean aggColumn = false;
		short aggregation = -1;
		boolean visible = false;
		boolean master = false;
		boolean colBreakValue = false;
		boolean colBreak = false;
		boolean rowBreak = false;
		boolean sqlType= false;
		boolean readAggregation = false;
		boolean readAggregatedColumn = false;
		
		for ( int i = 0; i < attribs.getLength(); i ++ )
		{
			Node aNode = attribs.item( i );
			if ( aNode.getNodeName().equalsIgnoreCase( "TopN" ) )
			{
				column.setTopN( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "RowBreak" ) && !rowBreak )
			{
				column.setRowBreak( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
				rowBreak = true;
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "ColumnBreak" ) && !colBreak )
			{
				column.setColumnBreak( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
				colBreak = true;
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "ColumnBreakValue" ) && !colBreakValue )
			{
				column.setColumnBreakValue( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
				colBreakValue = true;
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "Master" ) && !master)
			{
				column.setMaster( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
				master = true;
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "Visible" ) && !visible )
			{
				column.setVisible( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
				visible = true;
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "RepeatBreakField" ) )
			{
				column.setRepeatBreakField( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "FitGroupOnPage" ) )
			{
				column.setFitGroupOnPage( LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() ) );
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "AggregatedColumn" ) && !readAggregatedColumn )
			{
				aggColumn = LoadXMLReportHelper.parseBoolean( aNode.getNodeValue() );
				readAggregatedColumn = true;
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "Aggregation" ) && !readAggregation )
			{
				aggregation = Short.parseShort( aNode.getNodeValue() );
				readAggregation = true;
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "OrderInfo" ) )
			{
				column.setOrderInfo( Integer.parseInt( aNode.getNodeValue() ) );
			}
			else if ( aNode.getNodeName().equalsIgnoreCase( "SQLType" ) && !sqlType )
			{
				column.sqlType = DataType.findType( aNode.getNodeValue() );
				sqlType = true;
			}
		}
		// TopN, RepeatBreakField, FitGroupOnPage and OrderInfo are optional; every other listed
		// attribute must appear or parsing fails.
		if ( ! ( rowBreak && colBreak && colBreakValue && master && visible && readAggregatedColumn && readAggregation && sqlType ) )
			throw new Exception( "Invalid 'COLUMN_INFO' element. Missing one or more attributes.");
		// Applied after the loop so both values are known whatever the attribute order.
		// AggregatedColumn="true" with an Aggregation equal to NONE still yields false.
		column.setAggregation( aggColumn, aggregation );
		
		
		// Both are cleared before the children are read, so a missing NAME or FORMULA element
		// leaves that field null.
		column.formula = null;
		column.colName = null;
		NodeList list = node.getChildNodes();
		for ( int i =0; i < list.getLength(); i ++ )
		{
			if ( list.item( i ).getNodeName().equalsIgnoreCase( "FORMULA" ) )
			{
				// The version decides whether the FORMULA text is stored as a formula name (70 and
				// later) or as raw formula text.
				if ( version >= 70 )
					column.formulaName = LoadXMLReportHelper.readCDATA( list.item( i ) );
				else 
					column.formula = LoadXMLReportHelper.readCDATA( list.item( i ) );
			}
			else if ( list.item( i ).getNodeName().equalsIgnoreCase( "NAME" ) )
			{
				column.colName = LoadXMLReportHelper.readCDATA( list.item( i ) );
			}
		}

		return column;
	}
	
	/**
	 * Kept only in memory: neither write nor writeXML saves it, and clone does not copy it.
	 */
	private boolean skipFirstValueFitGroup = true;
	public boolean skipFirstValueForFitGroup()
	{
		return this.skipFirstValueFitGroup;
	}
	public void setSkipFirstValueForFitGroup( boolean skipFirstValueForFitGroup )
	{
		this.skipFirstValueFitGroup = skipFirstValueForFitGroup;
	}
	
	/**
	 * Sort code: 0 unsorted, 1 ascending, 2 descending, matching the instance constants below.
	 */
	private int orderInfo = 0;
	public final int NOT_SORTED = 0;
	public final int ASC = 1;
	public final int DESC = 2;
	
	public void setOrderInfo( int orderInfo )
	{
		this.orderInfo = orderInfo;
	}
	
	public int getOrderInfo()
	{
		return this.orderInfo;
	}
	
	/**
	 * Any positive code counts as sorted; e.g. 3 is sorted but neither ascending nor descending.
	 */
	public boolean isSorted()
	{
		return ( this.orderInfo > 0 );
	}
	
	public boolean isAsc()
	{
		return ( this.orderInfo == 1 );
	}
	
	public boolean isDsc()
	{
		return ( this.orderInfo == 2 );
	}
}
