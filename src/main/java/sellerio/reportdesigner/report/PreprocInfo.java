/*
 * Holds query preprocessing settings: a selection column with lower and upper bounds, up to two
 * grouping columns, up to five aggregation column and operator pairs, and an optional rounding
 * interval. Unused array slots hold -1, and the array getters strip them out through cutToSize.
 * writeAsStream and readAsStream use one fixed field order, so a record must be read with the
 * overload that matches the one used to write it. The boolean-taking overloads append four extra
 * ints after the basic record.
 */
package sellerio.reportdesigner.report;

import java.io.IOException;

import sellerio.common.util.internal.DataType;
import sellerio.reportdesigner.util.internal.IQueryProcInfo;

public class PreprocInfo implements IQueryProcInfo {

    public int[]    groupColIndex;
    public int[]    aggrColIndex;
    public int[]    aggrOp;
    public int  selectColType;
    public int  selectColIndex;
    public boolean	isLinear;
    public boolean  bRounded;     // Rounded 된 값이면 이 값이 true 로 셋팅됨
    public Object   lBound;
    public Object   uBound;
    public int		unit;	// Rounded 시의 기준 interval 단위 
    public Number 		intervalNum;	// Rounded 시의 기준 interval 값 
	public int lUnit; // 사용자가 사용한 lower bound 의 unit  
	public int lInterval; // 사용자가 사용한 lower bound 의 interval ( 3,1, etc ) 
	public int uUnit; // 사용자가 사용한 upper bound 의 unit
	public int uInterval; // 사용자가 사용한 upper bound 의 interval
 
    public PreprocInfo(int selectColType) {
        this.selectColType = selectColType;
        selectColIndex = -1;
        // These lengths are fixed at 2 and 5 and define the record layout; readAsStream and
        // writeAsStream loop over the current lengths.
        groupColIndex = new int[] {-1, -1};
        aggrColIndex  = new int[] {-1, -1, -1, -1, -1};
        aggrOp        = new int[] {-1, -1, -1, -1, -1};
        isLinear = false;
        bRounded = false;
        intervalNum = new Double(0);
        
        // Use 정보 
        uUnit = lUnit = unit  = -1;
    }

    public PreprocInfo(PreprocInfo current)
    {
        selectColType = current.selectColType;
        selectColIndex = current.selectColIndex;

        // Fresh arrays are copied element by element, so later edits to either object's arrays do
        // not affect the other. The source must have at least 2 and 5 entries.
        groupColIndex = new int[2];
        for (int i=0;i<groupColIndex.length;i++) groupColIndex[i] = current.groupColIndex[i];
        aggrColIndex  = new int[5];
        for (int i=0;i<aggrColIndex.length;i++) aggrColIndex[i] = current.aggrColIndex[i];
        aggrOp        = new int[aggrColIndex.length];
        for (int i=0;i<aggrOp.length;i++) aggrOp[i] = current.aggrOp[i];

        isLinear = current.isLinear;
        bRounded = current.bRounded;
        // The bound objects and intervalNum are shared with the source, not duplicated.
        lBound = current.lBound;
        uBound = current.uBound;
        unit = current.unit;
        intervalNum = current.intervalNum;

        lUnit = current.lUnit;
    	lInterval = current.lInterval;
    	uUnit = current.uUnit;
    	uInterval = current.uInterval;
    }

    /**
     * Writes the selection type and index, 2 group indices, 5 aggregation indices, 5 operators,
     * isLinear, one type code, both bounds, and bRounded, then unit, a type code and intervalNum
     * only when rounded.
     */
    public void writeAsStream(java.io.DataOutput dos) throws java.io.IOException {
        dos.writeInt(selectColType);
        dos.writeInt(selectColIndex);

        for (int i=0;i<groupColIndex.length;i++) dos.writeInt(groupColIndex[i]);
        for (int i=0;i<aggrColIndex.length;i++) dos.writeInt(aggrColIndex[i]);
        for (int i=0;i<aggrOp.length;i++) dos.writeInt(aggrOp[i]);

        dos.writeBoolean(isLinear);
        // Both bounds share one type code. It is taken from lBound, or from uBound if lBound is
        // null, or stays 4 if both are null. For example, lBound null with uBound set uses
        // uBound's type.
        int objType = 4;
        if (lBound!=null) objType = DataType.findType(lBound);
        else if (uBound!=null) objType = DataType.findType(uBound);
        dos.writeInt(objType);
        DataType.write(dos,lBound);
        DataType.write(dos,uBound);

        dos.writeBoolean(bRounded);
        // When bRounded is false nothing follows the flag, so a reader must test the flag before
        // reading further.
        if (bRounded) {
            dos.writeInt(unit);
            dos.writeInt(DataType.findType(intervalNum));
            DataType.write(dos,intervalNum);
        }
    }

    /**
     * The boolean argument is not read. It only selects this overload, which appends lUnit,
     * lInterval, uUnit and uInterval after the basic record.
     */
    public void writeAsStream(java.io.DataOutput dos, boolean isUseInfoMapVec) throws java.io.IOException {
    	writeAsStream(dos);
    	dos.writeInt(this.lUnit);
    	dos.writeInt(this.lInterval);
    	dos.writeInt(this.uUnit);
    	dos.writeInt(this.uInterval);
    }
    
    /**
     * Reads fields in the same order writeAsStream writes them, filling the existing arrays in
     * place, so their lengths must match the writer's. An IOException is rethrown. Any other
     * exception is printed and the method returns, so fields read before the failure keep their
     * new values and the rest keep their old ones.
     */
    public void readAsStream( java.io.DataInput dos, int iOption ) throws java.io.IOException
    {
        try {
            selectColType = dos.readInt();
            selectColIndex = dos.readInt();

            for (int i=0;i<groupColIndex.length;i++) groupColIndex[i] = dos.readInt();
            for (int i=0;i<aggrColIndex.length;i++) aggrColIndex[i] = dos.readInt();
            for (int i=0;i<aggrOp.length;i++) aggrOp[i] = dos.readInt();
    
            isLinear = dos.readBoolean();
            int objType = dos.readInt();
            // Both bounds are decoded with the single type code read just before them, mirroring
            // the writer.
            lBound = DataType.read(dos,objType,iOption,true);
            uBound = DataType.read(dos,objType,iOption,true);
    
            bRounded = dos.readBoolean();
            // When the stream says unrounded, unit and intervalNum keep whatever values they
            // already had.
            if (bRounded) {
                unit = dos.readInt();
                intervalNum = (Number) DataType.read(dos,dos.readInt(),iOption,true);
            }
        }
        catch ( IOException ioe ) 
        {
            throw ioe;
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the four extra ints that only writeAsStream(dos, boolean) emits. Using it on a basic
     * record reads past that record.
     */
    public void readAsStream( java.io.DataInput dos, int iOption, boolean isUseInfoMapVec ) throws java.io.IOException {
    	readAsStream(dos, iOption);
    	lUnit = dos.readInt();
    	lInterval = dos.readInt();
    	uUnit = dos.readInt();
    	uInterval = dos.readInt();
    }
    
    /**
     * Makes two passes: it counts the non-negative entries, then copies them in order. For
     * example, {3,-1,7,-1,-1} gives {3,7}, and an all -1 array gives an empty array.
     */
    int[] cutToSize(int[] array) {
        int len = 0;
        for (int i=0;i<array.length;i++) {
            if (array[i]>=0) len++;
        }
        int[] rslt = new int[len];
        int j=0;
        for (int i=0;i<array.length;i++) {
            if (array[i]>=0) rslt[j++] = array[i];
        }
        return rslt;
    }

    public int getSelectionColType() { return selectColType; }
    public int getSelectionCol() { return selectColIndex; }
    public Object getSelectionLBound() { return lBound; }
    public Object getSelectionUBound() { return uBound; }
    public boolean isRounded() { return bRounded; }
    public boolean isLinearOutput()  { return isLinear;}
    public Number getRoundingIntervalSize() { return intervalNum; }
    public int getRoundingIntervalUnit()    { return unit; }
    /**
     * Each call returns a newly built array, so callers cannot change the stored slots through it.
     */
    public int[] getGroupCols() { return cutToSize( groupColIndex ); }
    public int[] getAggrCols()  { return cutToSize( aggrColIndex ); }
    public int[] getAggrOps()   { return cutToSize( aggrOp ); }
    public void print()
    {
        System.out.println("ColType:"+selectColType);
        System.out.println("ColIndex :"+selectColIndex);
        System.out.print("groupColIndex :");
        for(int i=0;i<groupColIndex.length;i++)
            System.out.print(groupColIndex[i]+"\t");
        System.out.println("");
        System.out.print("aggrColIndex :");
        for(int i=0;i<aggrColIndex.length;i++)
            System.out.print(aggrColIndex[i]+"\t");
        System.out.println("");
        System.out.print("aggrOp :");
        for(int i=0;i<aggrOp.length;i++)
            System.out.print(aggrOp[i]+"\t");
        System.out.println("");
        System.out.println("IsLinear :"+isLinear);
        System.out.println("IsRounded :"+bRounded);
        System.out.println("Bounds :"+lBound+","+uBound);
        if(bRounded)
            System.out.println("Interval :"+intervalNum+" "+unit);
    }

	/**
	 * Unlike the stream form, this text omits lUnit, lInterval, uUnit and uInterval.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "<< PreprocInfo >>\n" );
		sb.append( "selectColType\t= " + selectColType + "\n" );
		sb.append( "selectColIndex\t= " + selectColIndex + "\n" );
		sb.append( "groupColIndex\t= " );
		for (int i=0;i<groupColIndex.length;i++) sb.append( groupColIndex[i] + " " );
		sb.append( "\n" );
		sb.append( "aggrColIndex\t= " );
		for (int i=0;i<aggrColIndex.length;i++) sb.append( aggrColIndex[i] + " " );
		sb.append( "\n" );
		sb.append( "aggrOp\t\t= " );
		for (int i=0;i<aggrOp.length;i++) sb.append( aggrOp[i] + " " );
		sb.append( "\n" );
		sb.append( "isLinear\t= " + isLinear + "\n" );
		sb.append( "bRounded\t= " + bRounded + "\n" );
		sb.append( "lBound\t\t= " + lBound + "\n" );
		sb.append( "uBound\t\t= " + uBound + "\n" );
		sb.append( "intervalNum\t= " + intervalNum + "\n" );
		sb.append( "unit\t\t= " + unit + "\n" );
		
		return sb.toString();
	}
}
