/*
 * Decodes one message of a binary protocol: an int command code, then, depending on the code, a
 * record number and a record of typed values. Fields are overwritten only when read, so values
 * from an earlier message stay in place.
 */
package sellerio.reportdesigner.ReportViewer;

import java.io.DataInputStream;
import java.io.IOException;

import sellerio.common.util.internal.DataType;

public class ViewerMessage
{
    public int command;
	public int recordno;
	public Object[] record;
	
	// reads a command code and, depending on it, a record number and/or a record
 	public void ReadMessage(DataInputStream in, int[] types) throws IOException
	{
		command=in.readInt();
		switch(command)
		{
			// Codes 1 read both number and record, 2 only a record, 3 and 4 only a number, and 0,
			// 5 and 6 nothing; unknown codes are printed.
			case 0 :
				break;
			case 1:
				recordno=in.readInt();
				record=readRecord(in,types);
				break;
			case 2 :
				record=readRecord(in,types);
				break;
			case 3 :
				recordno=in.readInt();
                break;
			case 4 :
				recordno=in.readInt();
				break;
			case 5:
				break ;
			case 6:
				break;
			default :
				System.out.println("Unknown command "+command);
		}
	}
		
	public static Object[] readRecord(DataInputStream in, int types[]) throws IOException
	{
		// One value is read per entry in types, in order, so types must match the sender's column
		// layout.
		Object[] out=new Object[types.length];
		for(int cnt=0; cnt<types.length; cnt++)
			out[cnt]=DataType.read(in, types[cnt], 148, true);
		return out;
	}
}
