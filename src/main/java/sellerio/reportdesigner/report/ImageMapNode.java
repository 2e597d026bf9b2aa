/*
 * Holds one entry of an image map: a shape object, a link with its target and hint, and, for
 * drill-down entries, a byte array, parameter values and a node index. write and read serialize a
 * node to a data stream and back. Fields must be read in exactly the order they were written:
 * version, shape, three strings, parameters, drill-down flag and node index.
 */
package sellerio.reportdesigner.report;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import sellerio.common.util.internal.DataType;

public class ImageMapNode { 

    private Object obj;
    private String link;
    private String target;
    private String hint = null;
    private byte[] bytearray;
    private Object[] parameters = null;
    private boolean drillDownLink = false;
    private int drillDownNodeIndex = 0;
    
    private static int VERSION = 0;
    
    public ImageMapNode(Object obj, String link, String target) {
        this.obj = obj;
        this.link = link;
        this.target = target;    	
    }    
    
    /**
     * A null or empty hint falls back to the link, so the hint is null only when the link is also
     * null.
     */
    public ImageMapNode(Object obj, String link, String target, String hint) {
    	this(obj, link, target);
    	if (hint!=null && !hint.equals("")) {
    		this.hint = hint;
    	}
    	else {
    		this.hint = link;
    	}
    }    
    
    /**
     * Drill-down constructor: the procedure parameter string is stored as the link, the target is
     * set to empty and the drill-down flag is set.
     */
    public ImageMapNode(Object obj, byte[] bytearray,  
    	   String procParamString, String hint, Object[] parameters, int nodeIndex) {
        this.obj = obj;
        this.bytearray = bytearray;
        this.link = procParamString;
        this.parameters = parameters;
        this.target = "";
        this.drillDownNodeIndex = nodeIndex;
        this.drillDownLink = true;
    	if (hint!=null && !hint.equals("")) {
    		this.hint = hint;
    	}
    	else {
    		this.hint = link;
    	}        
    }
    
    public Object getObject() {
        return obj;
    }
    
    public String getLink() {
        return link;
    }
    
    public String getTarget() {
        return target;
    }
    
    public String getHint() {
        return hint;
    }
    
    public byte[] getByteArray() {
        return bytearray;
    }
    
    public boolean isDrillDownLink() {
        return drillDownLink;
    }
    
    public Object[] getParameters() {
        return parameters;
    }
    
    public int getDrillDownNodeIndex() {
        return drillDownNodeIndex;
    }
    
    public void write(DataOutput dout) throws IOException {
        dout.writeInt(VERSION);
        // Only a Rectangle is written, as flag 1 followed by x, y, width and height; any other
        // shape is written as flag 0 and comes back from read as null.
        if (obj instanceof Rectangle) {
            dout.writeInt(1);
            Rectangle r = (Rectangle)obj;
            dout.writeInt((int)r.getX());
            dout.writeInt((int)r.getY());
            dout.writeInt((int)r.getWidth());
            dout.writeInt((int)r.getHeight());
        }
        else {
            dout.writeInt(0);
        }
         
        writeStr(dout, link);
        writeStr(dout, target);
        writeStr(dout, hint);
        
        String s;
        // Parameters are written as a presence flag, a count and one DataType.write string each; a
        // null array writes only false, so read restores null rather than an empty array.
        if (parameters!=null) {
            dout.writeBoolean(true);
            dout.writeInt(parameters.length);
            for (int i = 0; i < parameters.length; i++) {
                 s = DataType.write(parameters[i]);
                 writeStr(dout, s);
            }
        }
        else {
            dout.writeBoolean(false);
        }
        
        dout.writeBoolean(drillDownLink);
        dout.writeInt(drillDownNodeIndex);
    }
    
    public static ImageMapNode read(DataInput din) throws IOException {
    	int version = din.readInt(); // This variable is not used.
        int r = din.readInt();
        Rectangle rec = null;
        if (r==1) {
            rec = new Rectangle(din.readInt(), din.readInt(),
                    din.readInt(), din.readInt());
        }
        
        String link = readStr(din);
        String target = readStr(din);
        String hint = readStr(din);        
        
        // The node is built through the hint constructor, so a hint stored as null or empty is
        // read back as the link.
        ImageMapNode p = new ImageMapNode(rec, link, target, hint);
        String s;
        if (din.readBoolean()) {
            p.parameters = new Object[din.readInt()];
            for (int i = 0; i < p.parameters.length; i++) {
                s = readStr(din);
                p.parameters[i] = DataType.read(s);
            }
        }
        else {
            p.parameters = null;
        }
        
        p.drillDownLink = din.readBoolean();
        p.drillDownNodeIndex = din.readInt();
        
        return p;
    }
    
    /**
     * Each string is written as a null flag, where true means null, followed by writeUTF data when
     * it is not null; writeUTF rejects strings whose encoding exceeds 65535 bytes.
     */
    static void writeStr(DataOutput out, String s) throws IOException {
        if (s==null) {
           out.writeBoolean(true);
        }
        else {
           out.writeBoolean(false);
           out.writeUTF(s);
        }
    }
    
    static String readStr(DataInput in) throws IOException {
       return (in.readBoolean()) ? null : in.readUTF();
    }
}
