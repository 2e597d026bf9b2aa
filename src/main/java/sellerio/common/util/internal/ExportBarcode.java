/*
 * Produces a barcode image file in one of two ways. Locally, it configures a BarCode and hands it
 * to barCodeEncoder with the GIF format. When ServerMessage.useServer is set, it sends the same
 * parameters to the server instead and maps the int reply to a boolean.
 */
package sellerio.common.util.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import sellerio.common.client.ServerMessage;
import sellerio.common.network.IConnection;
import sellerio.common.util.barcode.BarCode;
import sellerio.common.util.barcode.encoder.barCodeEncoder;

 public class ExportBarcode {
    String filename=null;
    String codeText=null;
    int barType=0, width, height, leftMargin;
    ServerMessage sm;

    /**
     * The path is normalized to forward slashes; the other arguments are stored as given and read
     * only by export.
     */
    public ExportBarcode(String fname, String codeText_, int barType_, int width_, int height_, int leftMargin_) {
       filename=fname.replace('\\','/');
       codeText=codeText_;
       barType=barType_;
       width=width_;
       height=height_;
       leftMargin=leftMargin_;
    }

     public boolean export() {
      if(!ServerMessage.useServer) {
            BarCode bar=new BarCode();
            bar.code=codeText;
            bar.barType=barType;
            bar.setSize(width, height);
            bar.setLeftMarginPixels(leftMargin);
            // Bar type 4 gets N set to 3.0 before encoding; other types keep the BarCode default.
            if (barType==4)
               bar.N=3.0;
            // The encoder receives the configured bar, the format and the path. The local branch
            // returns true whenever this constructor returns without throwing.
            barCodeEncoder bce = new barCodeEncoder(bar, "GIF", filename);
        return true;
      } else {
          IConnection con=null;
          try {
               con = ServerMessage.createConnection();
               ByteArrayOutputStream bao=new ByteArrayOutputStream(1024);
               DataOutputStream output=new DataOutputStream(bao);
               // Field order is part of the request: code, path, text, then bar type, width,
               // height and left margin as ints. The server must read them in this order.
               output.writeShort(0x7101);
               IOUtil.writeString(output,filename);
               IOUtil.writeString(output,codeText);
               output.writeInt(barType);
               output.writeInt(width);
               output.writeInt(height);
               output.writeInt(leftMargin);
               byte[] content = bao.toByteArray();
               con.setContentLength(content.length);
               con.getOutputStream().write(content);
               con.getOutputStream().flush();
               DataInputStream input=new DataInputStream(con.getInputStream());
              int msg=input.readInt();
               con.close();
               // A reply of 0 gives true; 6 or any other value gives false, as does any exception.
               switch(msg) {
                        case 0: return true;
                        case 6: return false;
                }
             return false;
            } catch(Exception e) {
                try{
                   con.close();
               }catch(Exception e1){}
                
              return false;
            }
          
      }
    }
 }
