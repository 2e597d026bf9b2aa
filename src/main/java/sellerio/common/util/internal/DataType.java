package sellerio.common.util.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;

/**
 * Type codes and value conversions. SQL codes are those of java.sql.Types. mapType turns them into
 * the internal codes the engine switches on: 0 boolean, 1 long, 2 int, 3 float, 4 double,
 * 5 decimal, 7 string, 8 date, 9 time, 10 timestamp, 11 byte, 12 short, 15 binary.
 */
public class DataType {
	private static final int[] SQL = { Types.BIT, Types.BOOLEAN, Types.TINYINT, Types.SMALLINT,
			Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT, Types.DOUBLE, Types.NUMERIC,
			Types.DECIMAL, Types.CHAR, Types.VARCHAR, Types.LONGVARCHAR, Types.CLOB, Types.DATE,
			Types.TIME, Types.TIMESTAMP, Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY,
			Types.BLOB };
	private static final String[] NAME = { "bit", "boolean", "tinyint", "smallint", "integer",
			"bigint", "real", "float", "double", "numeric", "decimal", "char", "varchar",
			"longvarchar", "clob", "date", "time", "timestamp", "binary", "varbinary",
			"longvarbinary", "blob" };
	private static final int[] INTERNAL = { 0, 0, 11, 12, 2, 1, 3, 4, 4, 5, 5, 7, 7, 7, 7, 8, 9,
			10, 15, 15, 15, 15 };
	/** Other names findType accepts, such as the XML field types of DTDDataType. */
	private static final String[] ALIAS = { "string", "int", "byte", "short", "long" };
	private static final int[] ALIAS_SQL = { Types.VARCHAR, Types.INTEGER, Types.TINYINT,
			Types.SMALLINT, Types.BIGINT };

	private static int indexOf(int sqlType) {
		for (int i = 0; i < SQL.length; i++)
			if (SQL[i] == sqlType)
				return i;
		return -1;
	}

	public static String getTypeName(int sqlType) {
		int i = indexOf(sqlType);
		return i < 0 ? "unsupport type" : NAME[i];
	}

	/**
	 * The SQL code of a type name, ignoring case. Throws IllegalArgumentException for unknown
	 * names.
	 */
	public static int findType(String name) {
		String s = name.trim();
		for (int i = 0; i < NAME.length; i++)
			if (NAME[i].equalsIgnoreCase(s))
				return SQL[i];
		for (int i = 0; i < ALIAS.length; i++)
			if (ALIAS[i].equalsIgnoreCase(s))
				return ALIAS_SQL[i];
		throw new IllegalArgumentException("Unknown data type: " + name);
	}

	/**
	 * The SQL code of a value. Other classes, and null, count as VARCHAR.
	 */
	public static int findType(Object o) {
		if (o instanceof Boolean)
			return Types.BIT;
		if (o instanceof Byte)
			return Types.TINYINT;
		if (o instanceof Short)
			return Types.SMALLINT;
		if (o instanceof Integer)
			return Types.INTEGER;
		if (o instanceof Long)
			return Types.BIGINT;
		if (o instanceof Float)
			return Types.REAL;
		if (o instanceof Double)
			return Types.DOUBLE;
		if (o instanceof Number)
			return Types.NUMERIC;
		if (o instanceof java.sql.Date)
			return Types.DATE;
		if (o instanceof Time)
			return Types.TIME;
		if (o instanceof java.util.Date)
			return Types.TIMESTAMP;
		if (o instanceof byte[])
			return Types.BINARY;
		return Types.VARCHAR;
	}

	/**
	 * The internal code of a SQL code; unsupported codes give 7 (string).
	 */
	public static int mapType(int sqlType) {
		int i = indexOf(sqlType);
		return i < 0 ? 7 : INTERNAL[i];
	}

	public static boolean isNumeric(int type) {
		return (type >= 1 && type <= 5) || (type >= 11 && type <= 13);
	}

	public static boolean isDateTime(int type) {
		return type >= 8 && type <= 10;
	}

	private static Class classOf(int type) {
		switch (type) {
		case 0:
			return Boolean.class;
		case 1:
			return Long.class;
		case 2:
			return Integer.class;
		case 3:
			return Float.class;
		case 4:
			return Double.class;
		case 5:
		case 13:
			return BigDecimal.class;
		case 8:
		case 9:
		case 10:
			return java.util.Date.class;
		case 11:
			return Byte.class;
		case 12:
			return Short.class;
		case 15:
			return byte[].class;
		default:
			return String.class;
		}
	}

	/**
	 * True if the value is null or of the class that values of this SQL type have.
	 */
	public static boolean match(int sqlType, Object o) {
		return o == null || classOf(mapType(sqlType)).isInstance(o);
	}

	public static Object createObject(String text, int type) {
		return createObject(text, type, null);
	}

	/**
	 * Parses text as a value of the internal type. Dates use dateFormat when it is given, otherwise
	 * the JDBC escape forms (yyyy-mm-dd, hh:mm:ss, yyyy-mm-dd hh:mm:ss[.f]). Whole numbers drop a
	 * fraction. Bad text throws IllegalArgumentException (NumberFormatException for numbers).
	 */
	public static Object createObject(String text, int type, String dateFormat) {
		if (text == null)
			return null;
		String s = text.trim();
		switch (type) {
		case 0:
			return Boolean.valueOf(s);
		case 1:
			return Long.valueOf(whole(s, Long.MIN_VALUE, Long.MAX_VALUE));
		case 2:
			return Integer.valueOf((int) whole(s, Integer.MIN_VALUE, Integer.MAX_VALUE));
		case 3:
			return Float.valueOf(s);
		case 4:
			return Double.valueOf(s);
		case 5:
		case 13:
			return new BigDecimal(s);
		case 8:
		case 9:
		case 10:
			if (dateFormat == null || dateFormat.length() == 0) {
				return type == 8 ? java.sql.Date.valueOf(s) : type == 9 ? (Object) Time.valueOf(s)
						: Timestamp.valueOf(s);
			}
			long t;
			try {
				t = new SimpleDateFormat(dateFormat).parse(s).getTime();
			} catch (ParseException e) {
				throw new IllegalArgumentException(e.getMessage());
			}
			return type == 8 ? new java.sql.Date(t) : type == 9 ? (Object) new Time(t)
					: new Timestamp(t);
		case 11:
			return Byte.valueOf((byte) whole(s, Byte.MIN_VALUE, Byte.MAX_VALUE));
		case 12:
			return Short.valueOf((short) whole(s, Short.MIN_VALUE, Short.MAX_VALUE));
		case 15:
			return Base64.getDecoder().decode(s);
		default:
			return text;
		}
	}

	private static long whole(String s, long min, long max) {
		BigDecimal d = new BigDecimal(s).setScale(0, RoundingMode.DOWN);
		if (d.compareTo(BigDecimal.valueOf(min)) < 0 || d.compareTo(BigDecimal.valueOf(max)) > 0)
			throw new NumberFormatException("Out of range: " + s);
		return d.longValue();
	}

	/**
	 * Text that createObject reads back: dates in dateFormat when it is given, else in the JDBC
	 * escape form; binary in Base64; null as "".
	 */
	public static String toString(Object o, String dateFormat) {
		if (o == null)
			return "";
		if (o instanceof java.util.Date) {
			if (dateFormat != null && dateFormat.length() > 0)
				return new SimpleDateFormat(dateFormat).format((java.util.Date) o);
			if (!(o instanceof java.sql.Date || o instanceof Time || o instanceof Timestamp))
				return new Timestamp(((java.util.Date) o).getTime()).toString();
		}
		if (o instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) o);
		return o.toString();
	}

	/**
	 * The value as text that carries its type, "typename:value"; null gives "".
	 */
	public static String write(Object o) {
		return o == null ? "" : getTypeName(findType(o)) + ":" + toString(o, null);
	}

	/**
	 * Reads what write(Object) gives.
	 */
	public static Object read(String s) {
		if (s == null || s.length() == 0)
			return null;
		int i = s.indexOf(':');
		return createObject(s.substring(i + 1), mapType(findType(s.substring(0, i))));
	}

	/**
	 * Writes a presence flag, then the value in the form of its own type.
	 */
	public static void write(DataOutput out, Object o) throws IOException {
		write(out, findType(o), o);
	}

	/**
	 * Writes a presence flag, then the value in the form of sqlType. A value of another class is
	 * first converted through its text, which may throw IllegalArgumentException.
	 */
	public static void write(DataOutput out, int sqlType, Object o) throws IOException {
		out.writeBoolean(o != null);
		if (o == null)
			return;
		int type = mapType(sqlType);
		if (!match(sqlType, o))
			o = createObject(toString(o, null), type);
		switch (type) {
		case 0:
			out.writeBoolean(((Boolean) o).booleanValue());
			break;
		case 1:
			out.writeLong(((Long) o).longValue());
			break;
		case 2:
			out.writeInt(((Integer) o).intValue());
			break;
		case 3:
			out.writeFloat(((Float) o).floatValue());
			break;
		case 4:
			out.writeDouble(((Double) o).doubleValue());
			break;
		case 8:
		case 9:
		case 10:
			out.writeLong(((java.util.Date) o).getTime());
			break;
		case 11:
			out.writeByte(((Byte) o).byteValue());
			break;
		case 12:
			out.writeShort(((Short) o).shortValue());
			break;
		case 15:
			writeBytes(out, (byte[]) o);
			break;
		default:
			writeBytes(out, o.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * Reads a value written by write in the form of sqlType. With nullable, the presence flag that
	 * write puts first is read, and an absent value gives null. One form serves every version.
	 */
	public static Object read(DataInput in, int sqlType, int version, boolean nullable)
			throws IOException {
		if (nullable && !in.readBoolean())
			return null;
		switch (mapType(sqlType)) {
		case 0:
			return Boolean.valueOf(in.readBoolean());
		case 1:
			return Long.valueOf(in.readLong());
		case 2:
			return Integer.valueOf(in.readInt());
		case 3:
			return Float.valueOf(in.readFloat());
		case 4:
			return Double.valueOf(in.readDouble());
		case 5:
		case 13:
			return new BigDecimal(new String(readBytes(in), StandardCharsets.UTF_8));
		case 8:
			return new java.sql.Date(in.readLong());
		case 9:
			return new Time(in.readLong());
		case 10:
			return new Timestamp(in.readLong());
		case 11:
			return Byte.valueOf(in.readByte());
		case 12:
			return Short.valueOf(in.readShort());
		case 15:
			return readBytes(in);
		default:
			return new String(readBytes(in), StandardCharsets.UTF_8);
		}
	}

	private static void writeBytes(DataOutput out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	private static byte[] readBytes(DataInput in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	/**
	 * The value a data file token stands for: a whole number as Integer, other numbers as they
	 * are, text in a JDBC date, time or timestamp form as that value, other text as a String.
	 */
	public static Object makeDefaultObject(Object token) {
		if (token instanceof Number) {
			double d = ((Number) token).doubleValue();
			return d == (int) d ? (Object) Integer.valueOf((int) d) : token;
		}
		String s = token.toString();
		for (int type = 10; type >= 8; type--) {
			try {
				return createObject(s, type);
			} catch (IllegalArgumentException e) {
			}
		}
		return s;
	}

	/**
	 * Reads column col of the current row as the class of sqlType; SQL NULL gives null. A
	 * NUMERIC or DECIMAL value is given the column's scale when that is positive.
	 */
	public static Object getDefaultObject(ResultSet rs, int col, int sqlType, int scale)
			throws SQLException {
		Object o;
		switch (mapType(sqlType)) {
		case 0:
			o = Boolean.valueOf(rs.getBoolean(col));
			break;
		case 1:
			o = Long.valueOf(rs.getLong(col));
			break;
		case 2:
			o = Integer.valueOf(rs.getInt(col));
			break;
		case 3:
			o = Float.valueOf(rs.getFloat(col));
			break;
		case 4:
			o = Double.valueOf(rs.getDouble(col));
			break;
		case 5:
			BigDecimal d = rs.getBigDecimal(col);
			o = d == null || scale <= 0 ? d : d.setScale(scale, RoundingMode.HALF_UP);
			break;
		case 8:
			o = rs.getDate(col);
			break;
		case 9:
			o = rs.getTime(col);
			break;
		case 10:
			o = rs.getTimestamp(col);
			break;
		case 11:
			o = Byte.valueOf(rs.getByte(col));
			break;
		case 12:
			o = Short.valueOf(rs.getShort(col));
			break;
		case 15:
			o = rs.getBytes(col);
			break;
		default:
			o = rs.getString(col);
		}
		return rs.wasNull() ? null : o;
	}
}
