/*
 * Serves the requests that ParamServer sends over one socket and applies them to the report shown
 * on a canvas. run wraps the socket streams and then loops, reading one ViewerMessage at a time
 * and answering it according to its command. The loop ends when the stream fails or pleasestop is
 * set, and the finally block closes the socket on the way out. Each reply has the shape that the
 * matching ParamServer method reads, so a case here and its method there must change together.
 */
package sellerio.reportdesigner.ReportViewer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import sellerio.common.util.internal.DataType;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.report.Report;

public class ParamThread extends Thread {
    
    Socket socket;
    ReportCanvas canvas;
    /**
     * Checked only between messages, so a thread blocked in ReadMessage does not see it until the
     * next message arrives or the stream fails.
     */
    boolean pleasestop=false;
    
    public ParamThread(Socket socket,ReportCanvas canvas){
        this.socket=socket;
        this.canvas=canvas;
    }

    public void run(){
        Report report=canvas.getReport();
        DataInputStream in;
        DataOutputStream out;
        try{
            in=new DataInputStream(socket.getInputStream());
            out=new DataOutputStream(socket.getOutputStream());
        }catch(IOException e){
            System.out.println("Fail to get input stream : "+ e.toString());
            try{
                socket.close();
            }catch(IOException ioe){}
            return;
        }
        ViewerMessage me=new ViewerMessage();
        try{
            while(!pleasestop){
                // The record types are read from the report on each pass, so decoding follows the
                // report's current field types.
                me.ReadMessage(in,report.getRecordDataType());
                switch(me.command){
                case ParamServer.REPAINT:
                    canvas.setRepaint(report);
                    canvas.repaint();
                    // The client reads this value and discards it, but it waits for it before
                    // returning from repaint.
                    out.writeInt(ParamServer.OK);
                    break;
                case ParamServer.UPDATE_RECORD:
                    try{
                        report.setRecord(me.record,me.recordno);
                    }catch(IllegalArgumentException e1){
                        out.writeInt(ParamServer.ERROR);
                        break;
                    }
                    out.writeInt(ParamServer.OK);
                    break;
                case ParamServer.INSERT_RECORD:
                    // Insertion always answers OK; no failure is reported back.
                    report.addRecord(me.record);
                    out.writeInt(ParamServer.OK);
                    break;
                case ParamServer.DELETE_RECORD:
                    if(report.removeRecord(me.recordno)){
                        out.writeInt(ParamServer.OK);
                    } else {
                        out.writeInt(ParamServer.ERROR);
                    }
                    break;

                // An existing record is sent as true followed by each field; a missing record is a
                // single false.
                case ParamServer.GET_RECORD:
                    Object[] r=report.getRecord(me.recordno);
                    if(r!=null){
                        out.writeBoolean(true);
                        for(int i=0;i<r.length;i++){
                            DataType.write(out,r[i]);
                        }
                    } else {
                        out.writeBoolean(false);
                    }
                    break;
                // The reply is the report's data row count.
                case ParamServer.GET_RECORDNO:
                    out.writeInt(report.getDataRowSize());
                    break;
                case ParamServer.GET_RECORD_DATATYPE:
                    int[] dt=report.getRecordDataType();
                    out.writeInt(dt.length);
                    IOUtil.writeInts(out,dt,dt.length);
                    break;
                }
            }
        }catch(IOException ioe){
            // Any read or write failure, including the client closing its end, ends the loop.
            System.out.println(ioe.toString());
        }finally{
            try{
                socket.close();
            }catch(IOException ioe){}	    
        }
    }

}
