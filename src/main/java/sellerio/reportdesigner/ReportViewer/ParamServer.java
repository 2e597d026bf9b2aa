/*
 * Client side of a request-reply protocol for reading and changing a report's records over a pair
 * of data streams. The constructor at once asks the other end for the field types and caches them
 * in dtype. Every later call uses that array to check, convert or read records. Each request
 * writes a command code and its arguments and then reads one reply, so calls on the same streams
 * must not interleave. The command and status codes must match the cases handled by ParamThread.
 */
package sellerio.reportdesigner.ReportViewer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;

public class ParamServer {
    /**
     * Command codes, sent as the first int of each request; REPAINT and OK share the value 0 but
     * travel in opposite directions, so they do not clash.
     */
    public static final int  UPDATE_RECORD=1;
    public static final int  INSERT_RECORD=2;
    public static final int  DELETE_RECORD=3;
    public static final int  GET_RECORD=4;
    public static final int  GET_RECORDNO=5;
    public static final int  GET_RECORD_DATATYPE=6;
    public static final int  REPAINT=0;

    public static final int OK=0;
    public static final int ERROR=1;

    DataInputStream in;
    DataOutputStream out;
    /**
     * One field type per column, fetched once at construction; its length fixes the record size.
     */
    int[] dtype;
    
    public ParamServer(DataInputStream in,DataOutputStream out)
            throws IOException{
        this.in=in;
        this.out=out;
        // Must come after the stream assignments, because getDataType writes to one stream and
        // reads from the other.
        dtype=getDataType();
    }

    public int updateRecord(String[] record,int recordno)
            throws IOException{
        Object[] r=convertRecord(record);
        // A failed conversion returns ERROR without writing anything, so the streams stay in step
        // with the other end.
        if (r==null) return ERROR;
        out.writeInt(UPDATE_RECORD);
        out.writeInt(recordno);
        return writerecord(r);
    }

    public int updateRecord(Object[] r,int recordno)
            throws IOException{
        if(!checkRecord(r)){
            return ERROR;
        } else {
            out.writeInt(UPDATE_RECORD);
            out.writeInt(recordno);
            return writerecord(r);
        }
    }
    
    public int addRecord(String[] record)
            throws IOException{
        Object[] r=convertRecord(record);
        if (r==null) return ERROR;
        out.writeInt(INSERT_RECORD);
        return writerecord(r);
    }

    public int addRecord(Object[] r)
            throws IOException{
        if(!checkRecord(r)){
            return ERROR;
        } else {
            out.writeInt(INSERT_RECORD);
            return writerecord(r);
        }
    }

    public int deleteRecord(int no)
            throws IOException{
        out.writeInt(DELETE_RECORD);
        out.writeInt(no);
        return in.readInt();
    }

    public void repaint()
            throws IOException{
        out.writeInt(REPAINT);
        // The reply value is discarded, but it must still be read so that the next reply lines up
        // with its request.
        in.readInt();
    }

    /**
     * Rejects null, a wrong field count, or a value that DataType.match refuses for its column;
     * with three columns, a two-element array fails the size check before any type is tested.
     */
    public boolean checkRecord(Object[] r){
        if(r==null) return false;
        if(r.length!=dtype.length){
            System.out.println("Record size must equal to "+dtype.length);
            return false;
        }
        for(int i=0;i<r.length;i++){
            if (!DataType.match(dtype[i],r[i])){
                System.out.println("Record type of field "+i+
                                   " must equal to "+
                                   DataType.getTypeName(dtype[i]));
                return false;
            }
        }
        return true;
    }
    
    /**
     * Fields go out in column order, and then the OK or ERROR status from the other end is read
     * and returned.
     */
    int writerecord(Object[] record)
            throws IOException{
        for(int i=0;i<record.length;i++){
            DataType.write(out,record[i]);
        }
        return in.readInt();
    }

    public int getRecordNo()
            throws IOException{
        out.writeInt(GET_RECORDNO);
        return in.readInt();
    }

    public int[] getDataType()
            throws IOException{
        out.writeInt(GET_RECORD_DATATYPE);
        // The reply is a count followed by that many ints.
        return IOUtil.readInts(in,in.readInt());
    }

    public int getRecordSize(){
        return dtype.length;
    }

    // returns null if the record does not exist
    public Object[] getRecord(int no)
            throws IOException{
        out.writeInt(GET_RECORD);
        out.writeInt(no);
        // A leading boolean says whether the record exists; only when it is true do the fields
        // follow, read with the cached types.
        return in.readBoolean()?ViewerMessage.readRecord(in,dtype):null;
    }


    /**
     * Turns each text value into an object of its column's mapped type; a single failing field
     * makes the whole result null and discards the fields already converted.
     */
    public Object[] convertRecord(String[] r){
        if(r==null) return null;
        if(r.length!=dtype.length){
            System.out.println("Record size must equal to "+getRecordSize());
            return null;
        }
        Object[] ret=new Object[dtype.length];
        for(int i=0;i<r.length;i++){
            try{
                ret[i]=DataType.createObject(r[i],DataType.mapType(dtype[i]));
            }catch(Exception e){
                System.out.println("Can't convert "+r[i]+" to type "+
                                   DataType.getTypeName(dtype[i])+
                                   " in field "+i);
                return null;
            }
        }
        return ret;
    }
}
