/*
 * Builds one Object[] per report row added through add(int), taking each slot from report.colData
 * at the column that the matching report.valColInfo entry maps to, and keeps the row number in
 * rows. Lookups return null instead of failing when an index is out of range. getComputedValue
 * gathers one slot across all stored entries and hands that column to
 * Aggregation.getComputedValue.
 */
package sellerio.reportdesigner.report;

import java.util.Vector;

public class PlotData 
{
	Report report;
	Vector element = new Vector();	
	Vector rows = new Vector();
	
	public PlotData( Report report )
	{
		this.report = report;
	}
	
	boolean isEmpty() // 모두다 비었는지 검사 
	{
		return ( element.size() == 0 );
	}
	boolean isEmpty(int idx) 
	{
		return ( ( idx < 0 ) || ( idx >= element.size() ) ) || ( element.elementAt( idx ) == null );
	}
	boolean isEmpty(int idx, int subIdx) 
	{
		return ( getValue( idx, subIdx ) == null );
	}
	/**
	 * This does not append to rows, so rows and element stay index-aligned only when every entry
	 * comes from add(int).
	 */
	void add( Object[] item ) 
	{
		element.addElement( item );
	}

	void add( int row ) 
	{
		Object oo[] = null;
		// Slot i of the new entry holds the value for valColInfo[i], so slot indices follow
		// valColInfo order, not colData order.
		oo = new Object[ report.valColInfo.length  ];
		for( int i=0; i<oo.length; i++ )
			oo[i] = this.getObj( report.valColInfo[i].getMapping(), row );
		
		element.addElement( oo );
		rows.addElement( new Integer( row ) );
	}
	
	private Object getObj( int col, int row )
	{
		return report.colData[col].getData(row);
	}
	
	private Object[] getValue( int i ) 
	{
		if ( isEmpty( i ) ) 
			return null;
		return (Object[]) element.elementAt( i );
	}

	// 한 컬럼분에 대한 것 만 추출함
	Object[] getColumnValue ( int column )
	{
		// The result has one cell per stored entry, in insertion order.
		Object columnItem[] = new Object[ element.size() ];
		for ( int i = 0 ; i < element.size() ; i++ )
			columnItem[ i ] = getValue( i )[ column ];
		return columnItem;	
	}
	
	Object getValue(int i, int subIdx) 
	{
		Object[] item = getValue(i);
		if ( item == null ) 
			return null;
		if ( ( subIdx < 0 ) || ( subIdx >= item.length ) ) 
			return null;
		return item[ subIdx ];
	}

	int countElement() 
	{
		return element.size(); 
	}

	Object getComputedValue( int column )
	{
		return getComputedValue( report.valColInfo[ column ].getAggregation(), column );
	}
	
	Object getComputedValue(short aggregation, int column )
	{
		Object obj[] = this.getColumnValue( column );
		return Aggregation.getComputedValue( aggregation, obj );
	}
}
