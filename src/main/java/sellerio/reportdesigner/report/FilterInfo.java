package sellerio.reportdesigner.report;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import sellerio.common.util.internal.DataType;

/**
 * Row filter conditions as parallel arrays: condition i compares column colIndex[i] with value[i]
 * by compareOp[i] (0 means equal).
 */
public class FilterInfo {
	int[] compareOp;
	int[] colIndex;
	Object[] value;

	public FilterInfo(int[] compareOp, int[] colIndex, Object[] value) {
		this.compareOp = compareOp;
		this.colIndex = colIndex;
		this.value = value;
	}

	public int[] getCompareOp() {
		return compareOp;
	}

	public int[] getColIndex() {
		return colIndex;
	}

	public Object[] getValue() {
		return value;
	}

	public int getSize() {
		return compareOp.length;
	}

	/**
	 * The count, then per condition the operator, the column, the value's SQL type and the value.
	 * readAsStream reads the same order.
	 */
	public void writeAsStream(DataOutput dos) throws IOException {
		dos.writeInt(getSize());
		for (int i = 0; i < getSize(); i++) {
			dos.writeInt(compareOp[i]);
			dos.writeInt(colIndex[i]);
			dos.writeInt(DataType.findType(value[i]));
			DataType.write(dos, value[i]);
		}
	}

	public static FilterInfo readAsStream(DataInput dis, int iOption) throws IOException {
		int n = dis.readInt();
		FilterInfo info = new FilterInfo(new int[n], new int[n], new Object[n]);
		for (int i = 0; i < n; i++) {
			info.compareOp[i] = dis.readInt();
			info.colIndex[i] = dis.readInt();
			info.value[i] = DataType.read(dis, dis.readInt(), iOption, true);
		}
		return info;
	}
}
