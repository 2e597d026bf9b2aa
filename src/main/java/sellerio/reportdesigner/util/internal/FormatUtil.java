/*
 * Converts report data formats to and from two stored forms: a packed binary stream through
 * DataOutput and DataInput, and XML elements written as text and read back from DOM nodes. Each
 * write method and its matching read method must handle the same fields in the same order.
 * writeDataFormat and readDataFormat put an int type code ahead of the payload, while
 * readXMLDataFormat picks its reader from the element name. createFormat and getDefaultFormat map
 * a value type code to a format, and the latter hands out shared static instances that setLocale
 * and setTimeZone change in place. Static, replaceable placeholders stand in for null values of
 * each kind, and the create* and formatValue helpers parse and print dates, times and timestamps
 * in fixed text layouts.
 */
package sellerio.reportdesigner.util.internal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import sellerio.common.util.internal.IOUtil;
import sellerio.common.util.internal.LanguageEncoder;
import sellerio.reportdesigner.report.LoadXMLReportHelper;
import sellerio.reportdesigner.report.XMLReport;
import sellerio.reportdesigner.util.BarcodeFormat;
import sellerio.reportdesigner.util.DateTimeFormat;
import sellerio.reportdesigner.util.IFormat;
import sellerio.reportdesigner.util.ImageURLFormat;
import sellerio.reportdesigner.util.LocaleDateTimeFormat;
import sellerio.reportdesigner.util.LocaleNumericFormat;
import sellerio.reportdesigner.util.LogicalFormat;
import sellerio.reportdesigner.util.NumericFormat;
import sellerio.reportdesigner.util.StringFormat;
import sellerio.reportdesigner.util.TextURLFormat;

/**
 * Holds only static members and static state, so every setting changed here is seen by all callers
 * in the process.
 */
public final class FormatUtil
{
	/**
	 * Text that formatLabel returns for a null value when no format is given;
	 * setStringNULLDataValue can replace it but never with null.
	 */
	public static String NULL_STRING = "NULL";
	/**
	 * Each placeholder is made with new String, so it is a separate object from the literal "NULL"
	 * and from the other placeholders, and an identity check can tell them apart.
	 */
	public static Object NULL_NUMERIC = new String("NULL");
	public static Object NULL_DATETIME = new String("NULL");
	public static Object NULL_BOOLEAN = new String("NULL");
	public static Object NULL_BARCODE = new String("NULL");

	/**
	 * Shared default formats that getDefaultFormat returns by value type; a locale or time zone
	 * applied through that method stays on the instance for every later caller until another call
	 * replaces it.
	 */
	private static LocaleDateTimeFormat defaultDateFormat = LocaleDateTimeFormat.getDateInstance();
	private static LocaleDateTimeFormat defaultTimeFormat = LocaleDateTimeFormat.getTimeInstance();
	private static LocaleDateTimeFormat defaultDateTimeFormat = LocaleDateTimeFormat.getDateTimeInstance();
	private static LogicalFormat defaultLogicalFormat = new LogicalFormat(1);
	private static LocaleNumericFormat defaultWholeNumberFormat = LocaleNumericFormat.getNumberInstance();
	private static LocaleNumericFormat defaultDecimalNumberFormat = LocaleNumericFormat.getNumberInstance();
	private static StringFormat defaultStringFormat = new StringFormat();
	static
	{
		// Caps the whole-number default at zero fraction digits, so 12.7 prints with no decimals
		// and is rounded by NumberFormat's rounding mode (half-even by default, giving 13). The
		// decimal default keeps its factory settings.
		defaultWholeNumberFormat.getNumberFormat().setMaximumFractionDigits(0);
	}

	/**
	 * Binary layout read back by readLocaleNumericFormat: the instance type, then four ints (max
	 * fraction, max integer, min fraction, min integer), then two booleans (grouping,
	 * parse-integer-only).
	 */
	public static final void writeLocaleNumericFormat(DataOutput out, LocaleNumericFormat lnf) throws IOException
	{
		out.writeInt(lnf.getInstanceType());
		NumberFormat nf = lnf.getNumberFormat();
		out.writeInt(nf.getMaximumFractionDigits());
		out.writeInt(nf.getMaximumIntegerDigits());
		out.writeInt(nf.getMinimumFractionDigits());
		out.writeInt(nf.getMinimumIntegerDigits());
		out.writeBoolean(nf.isGroupingUsed());
		out.writeBoolean(nf.isParseIntegerOnly());
	}

	public static final void writeXMLLocaleNumericFormat(DataOutput out, LocaleNumericFormat lnf) throws IOException
	{
		NumberFormat nf = lnf.getNumberFormat();
		// writeBytes sends only the low eight bits of each char, so every attribute value here is
		// written as one byte per character.
		out.writeBytes("<LOCALE_NUMERIC_FORMAT Type=\"" + lnf.getInstanceType() +
					   "\" MaximumFractionDigits=\"" + nf.getMaximumFractionDigits() +
					   "\" MaximumIntegerDigits=\"" + nf.getMaximumIntegerDigits() +
					   "\" MinimumFractionDigits=\"" + nf.getMinimumFractionDigits() +
					   "\" MinimumIntegerDigits=\"" + nf.getMinimumIntegerDigits() +
					   "\" GroupingUsed=\"" + nf.isGroupingUsed() +
					   "\" ParseIntegerOnly=\"" + nf.isParseIntegerOnly() +
					   "\" />\n");
	}

	/**
	 * Attribute names match case-insensitively and unknown attributes are skipped. If any of the
	 * seven attributes is missing, the result is null; a non-integer value throws
	 * NumberFormatException.
	 */
	public static final LocaleNumericFormat readXMLLocaleNumericFormat(Node n) throws IOException
	{
		int type = -1;
		int maximumFractionDigits = -1;
		int maximumIntegerDigits = -1;
		int minimumFractionDigits = -1;
		int minimumIntegerDigits = -1;
		boolean groupingUsed = false;
		boolean parseIntegerOnly = false;
		boolean groupingUsedSet, parseIntegerOnlySet, typeSet, maximumFractionDigitsSet, minimumFractionDigitsSet, minimumIntegerDigitsSet,maximumIntegerDigitsSet;

		groupingUsedSet = parseIntegerOnlySet = typeSet = maximumFractionDigitsSet = minimumFractionDigitsSet = minimumIntegerDigitsSet = maximumIntegerDigitsSet = false;

		NamedNodeMap nnm = n.getAttributes();
		for (int i=0;i<nnm.getLength();i++)
		{
			Node node = nnm.item(i);
			if(node.getNodeName().equalsIgnoreCase("Type")) {
				type = Integer.parseInt(node.getNodeValue());
				typeSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("MaximumFractionDigits")){
				maximumFractionDigits = Integer.parseInt(node.getNodeValue());
				maximumFractionDigitsSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("MaximumIntegerDigits")){
				maximumIntegerDigits = Integer.parseInt(node.getNodeValue());
				maximumIntegerDigitsSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("MinimumFractionDigits")){
				minimumFractionDigits = Integer.parseInt(node.getNodeValue());
				minimumFractionDigitsSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("MinimumIntegerDigits")){
				minimumIntegerDigits = Integer.parseInt(node.getNodeValue());
				minimumIntegerDigitsSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("GroupingUsed")){
				groupingUsed = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				groupingUsedSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("ParseIntegerOnly")) {
				parseIntegerOnly = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				parseIntegerOnlySet = true;
			}
		}

		// The type is checked only after all attributes are present, so a bad Type with a missing
		// attribute returns null instead of throwing.
		if (typeSet && maximumFractionDigitsSet && maximumIntegerDigitsSet && minimumFractionDigitsSet &&
			minimumIntegerDigitsSet &&	groupingUsedSet && parseIntegerOnlySet)
		{
			LocaleNumericFormat lnf;
			if (type == LocaleNumericFormat.CURRENCY)
			{
				lnf = LocaleNumericFormat.getCurrencyInstance();
			}
			else if (type == LocaleNumericFormat.NUMBER)
			{
				lnf = LocaleNumericFormat.getNumberInstance();
			}
			else if (type == LocaleNumericFormat.PERCENT)
			{
				lnf = LocaleNumericFormat.getPercentInstance();
			}
			else
			{
				throw new IOException("Illegal LocaleNumericFormat: " + type);
			}
			NumberFormat nf = lnf.getNumberFormat();
			// NumberFormat raises the maximum when a larger minimum is set after it. For example,
			// MaximumFractionDigits 2 with MinimumFractionDigits 3 leaves both at 3, and setting
			// the minimums last lets them win.
			nf.setMaximumFractionDigits(maximumFractionDigits);
			nf.setMaximumIntegerDigits(maximumIntegerDigits);
			nf.setMinimumFractionDigits(minimumFractionDigits);
			nf.setMinimumIntegerDigits(minimumIntegerDigits);
			nf.setGroupingUsed(groupingUsed);
			nf.setParseIntegerOnly(parseIntegerOnly);
			return lnf;
		}
		return null;
	}

	/**
	 * Reads the layout writeLocaleNumericFormat writes. The type must be CURRENCY, NUMBER or
	 * PERCENT; otherwise an IOException is thrown before any of the remaining fields are read.
	 */
	public static final LocaleNumericFormat readLocaleNumericFormat(DataInput in, int dataVersion) throws IOException
	{
		LocaleNumericFormat lnf;
		int type = in.readInt();
		if (type == LocaleNumericFormat.CURRENCY)
		{
			lnf = LocaleNumericFormat.getCurrencyInstance();
		}
		else if (type == LocaleNumericFormat.NUMBER)
		{
			lnf = LocaleNumericFormat.getNumberInstance();
		}
		else if (type == LocaleNumericFormat.PERCENT)
		{
			lnf = LocaleNumericFormat.getPercentInstance();
		}
		else
		{
			throw new IOException("Illegal LocaleNumericFormat: " + type);
		}
		// The setters run in stream order, so as in the XML reader a stored minimum larger than
		// its maximum raises the maximum to match.
		NumberFormat nf = lnf.getNumberFormat();
		nf.setMaximumFractionDigits(in.readInt());
		nf.setMaximumIntegerDigits(in.readInt());
		nf.setMinimumFractionDigits(in.readInt());
		nf.setMinimumIntegerDigits(in.readInt());
		nf.setGroupingUsed(in.readBoolean());
		nf.setParseIntegerOnly(in.readBoolean());
		return lnf;
	}

	/**
	 * Binary layout read back by readNumericFormat: currency symbol char, one-symbol-per-page
	 * flag, four ints (currency position, decimal, rounding, negative), the two separator chars,
	 * the leading-zero flag and finally the scientific flag.
	 */
	public static final void writeNumericFormat(DataOutput out, NumericFormat nf) throws IOException
	{
		out.writeChar(nf.currencySymbol);
		out.writeBoolean(nf.oneSymPerPage);
		out.writeInt(nf.currencyPos);
		out.writeInt(nf.decimal);
		out.writeInt(nf.rounding);
		out.writeInt(nf.negative);
		out.writeChar(nf.decimalSep);
		out.writeChar(nf.thousandSep);
		out.writeBoolean(nf.leadingZero);
		out.writeBoolean(nf.sciExp);
	}

	public static final void writeXMLNumericFormat(DataOutput out, NumericFormat nf) throws IOException
	{
		// The three char fields are turned into one-character strings so encodeXML can escape them
		// before they are placed inside the attribute quotes.
		out.writeBytes("<NUMERIC_FORMAT CurrencySymbol=\"" + XMLReport.encodeXML(nf.currencySymbol + "") +
					   "\" OneSymbolPerPage=\"" + nf.oneSymPerPage +
					   "\" CurrencyPosition=\"" + nf.currencyPos +
					   "\" Decimal=\"" + nf.decimal +
					   "\" Rounding=\"" + nf.rounding +
					   "\" NegativePosition=\"" + nf.negative +
					   "\" DecimalSeparator=\"" + XMLReport.encodeXML(nf.decimalSep + "") +
					   "\" ThousandSeparator=\"" + XMLReport.encodeXML(nf.thousandSep + "") +
					   "\" LeadingZero=\"" + nf.leadingZero +
					   "\" ScientificExpression=\"" + nf.sciExp + "\" />\n");

	}

	/**
	 * Seven attributes tracked by flags are required, or the result is null. The currency symbol
	 * and the two separators are not flagged; only their first char is used, so a missing one
	 * throws NullPointerException and an empty one throws StringIndexOutOfBoundsException instead
	 * of returning null.
	 */
	public static final NumericFormat readXMLNumericFormat(Node n) throws IOException
	{
		String currencySymbol = null;
		boolean oneSymbolPerPage = false;
		int currencyPosition = -1;
		int decimal = -1;
		int rounding = -1;
		int negativePosition = -1;
		String decimalSeparator = null;
		String thousandSeparator = null;
		boolean leadingZero = false;
		boolean scientificExpression = false;

		boolean oneSymbolSet = false;
		boolean currencyPositionSet = false;
		boolean decimalSet = false;
		boolean roundingSet = false;
		boolean negativeSet = false;
		boolean leadingZeroSet = false;
		boolean scientificSet = false;

		NamedNodeMap nnm = n.getAttributes();
		for (int i=0;i<nnm.getLength();i++)
		{
			Node node = nnm.item(i);
			if( node.getNodeName().equalsIgnoreCase("CurrencySymbol")){
				currencySymbol = node.getNodeValue();
			}
			else if( node.getNodeName().equalsIgnoreCase("OneSymbolPerPage")){
				oneSymbolPerPage = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				oneSymbolSet = true;
			}
			else if( node.getNodeName().equalsIgnoreCase("CurrencyPosition") ){
				currencyPosition = Integer.parseInt(node.getNodeValue());
				currencyPositionSet = true;
			}
			else if( node.getNodeName().equalsIgnoreCase("Decimal") ){
				decimal = Integer.parseInt(node.getNodeValue());
				decimalSet = true;
			}
			else if( node.getNodeName().equalsIgnoreCase("Rounding")){
				rounding = Integer.parseInt(node.getNodeValue());
				roundingSet = true;
			}
			else if( node.getNodeName().equalsIgnoreCase("NegativePosition")){
				negativePosition = Integer.parseInt(node.getNodeValue());
				negativeSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("DecimalSeparator")){
				decimalSeparator = node.getNodeValue();
			}
			else if(node.getNodeName().equalsIgnoreCase("ThousandSeparator")){
				thousandSeparator = node.getNodeValue();
			}
			else if(node.getNodeName().equalsIgnoreCase("LeadingZero")){
				leadingZero = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				leadingZeroSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("ScientificExpression")){
				scientificExpression = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				scientificSet = true;
			}
		}

		if (oneSymbolSet && currencyPositionSet && decimalSet && roundingSet && negativeSet && leadingZeroSet && scientificSet)
		{
			NumericFormat nf = new NumericFormat();
			nf.setFormat(currencySymbol.charAt(0), oneSymbolPerPage, currencyPosition, decimal, rounding, negativePosition, decimalSeparator.charAt(0), thousandSeparator.charAt(0), leadingZero);
			// The scientific flag is not passed to setFormat; it is applied afterwards through
			// setScientifExp, using the decimal count as its argument.
			if (scientificExpression)
			{
				nf.setScientifExp(decimal);
			}
			return nf;
		}
		return null;
	}

	/**
	 * Java evaluates arguments left to right, so the reads inside the setFormat call consume the
	 * stream in exactly the order writeNumericFormat wrote it. The decimal value is captured
	 * mid-call because the trailing scientific flag needs it.
	 */
	public static final NumericFormat readNumericFormat(DataInput in) throws IOException
	{
		NumericFormat nf = new NumericFormat();
		int decimal;
		nf.setFormat(in.readChar(),
					 in.readBoolean(),
					 in.readInt(),
					 decimal = in.readInt(),
					 in.readInt(),
					 in.readInt(),
					 in.readChar(),
					 in.readChar(),
					 in.readBoolean()
			);
		// The scientific flag is the last field written, so it must be read only after all nine
		// setFormat arguments have been consumed.
		if (in.readBoolean())
		{
			nf.setScientifExp(decimal);
		}
		return nf;
	}

	/**
	 * All three ints are always written, even though a DATE or TIME instance uses only one of the
	 * two styles, so the reader can take a fixed-size record.
	 */
	public static final void writeLocaleDateTimeFormat(DataOutput out, LocaleDateTimeFormat ldtf) throws IOException
	{
		out.writeInt(ldtf.getInstanceType());
		out.writeInt(ldtf.getDateStyle());
		out.writeInt(ldtf.getTimeStyle());
	}

	public static final void writeXMLLocaleDateTimeFormat(DataOutput out, LocaleDateTimeFormat ldtf) throws IOException
	{
		out.writeBytes("<LOCALE_DATETIME_FORMAT Type=\"" + ldtf.getInstanceType() +
					   "\" DateStyle=\"" + ldtf.getDateStyle() +
					   "\" TimeStyle=\"" + ldtf.getTimeStyle() + "\" />\n");
	}

	/**
	 * All three attributes are required, or the result is null. After that, DATE uses only
	 * DateStyle, TIME uses only TimeStyle and DATETIME uses both; any other Type throws
	 * IOException.
	 */
	public static final LocaleDateTimeFormat readXMLLocaleDateTimeFormat(Node n) throws IOException
	{
		int type = -1;
		int dateStyle = -1;
		int timeStyle = -1;
		boolean typeSet, dateStyleSet, timeStyleSet;

		typeSet = dateStyleSet = timeStyleSet = false;
		NamedNodeMap nnm = n.getAttributes();
		for (int i=0;i<nnm.getLength();i++)
		{
			Node node = nnm.item(i);
			if(node.getNodeName().equalsIgnoreCase("Type")) {
				type = Integer.parseInt(node.getNodeValue());
				typeSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("DateStyle")) {
				dateStyle = Integer.parseInt(node.getNodeValue());
				dateStyleSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("TimeStyle")) {
				timeStyle = Integer.parseInt(node.getNodeValue());
				timeStyleSet = true;
			}
		}

		if (typeSet && dateStyleSet && timeStyleSet)
		{
			if (type == LocaleDateTimeFormat.DATE)
			{
				return LocaleDateTimeFormat.getDateInstance(dateStyle);
			}
			else if (type == LocaleDateTimeFormat.TIME)
			{
				return LocaleDateTimeFormat.getTimeInstance(timeStyle);
			}
			else if (type == LocaleDateTimeFormat.DATETIME)
			{
				return LocaleDateTimeFormat.getDateTimeInstance(dateStyle, timeStyle);
			}
			else
			{
				throw new IOException("Illegal LocaleDateTimeFormat: " + type);
			}
		}
		return null;
	}

	/**
	 * Always consumes three ints before checking the type, so the stream stays aligned with
	 * writeLocaleDateTimeFormat's fixed layout, even when the record is then rejected with an
	 * IOException.
	 */
	public static final LocaleDateTimeFormat readLocaleDateTimeFormat(DataInput in, int dataVersion) throws IOException
	{
		int type = in.readInt();
		int dateStyle = in.readInt();
		int timeStyle = in.readInt();

		if (type == LocaleDateTimeFormat.DATE)
		{
			return LocaleDateTimeFormat.getDateInstance(dateStyle);
		}
		else if (type == LocaleDateTimeFormat.TIME)
		{
			return LocaleDateTimeFormat.getTimeInstance(timeStyle);
		}
		else if (type == LocaleDateTimeFormat.DATETIME)
		{
			return LocaleDateTimeFormat.getDateTimeInstance(dateStyle, timeStyle);
		}
		else
		{
			throw new IOException("Illegal LocaleDateTimeFormat: " + type);
		}
	}

	/**
	 * Binary layout read back field for field by readDateTimeFormat: shorts for the year, month
	 * and order symbols, strings through IOUtil for the separators, and booleans for the display
	 * flags. The nanosecond digit count is a short placed between the time separators and the
	 * time-before-date flag.
	 */
	public static final void writeDateTimeFormat(DataOutput out, DateTimeFormat dtf) throws IOException
	{
		out.writeShort(dtf.yearSymbol);
		out.writeShort(dtf.monthSymbol);
		out.writeShort(dtf.orderSymbol);
		IOUtil.writeString(out, dtf.separator1);
		IOUtil.writeString(out, dtf.separator2);
		out.writeBoolean(dtf.hour24);
		out.writeBoolean(dtf.showMinute);
		out.writeBoolean(dtf.showSecond);
		IOUtil.writeString(out, dtf.hourMinuteSep);
		IOUtil.writeString(out, dtf.minuteSecondSep);
		out.writeShort(dtf.nanoDecimal);
		out.writeBoolean(dtf.timeBeforeDate);
		IOUtil.writeString(out, dtf.timeDateSep);
		out.writeBoolean(dtf.hidedate);
		out.writeBoolean(dtf.hidemonth);
		out.writeBoolean(dtf.hideyear);
		out.writeBoolean(dtf.fixDigitLen);
		out.writeBoolean(dtf.hideTimestampTime);
	}

	public static final void writeXMLDateTimeFormat(DataOutput out, DateTimeFormat dtf) throws IOException
	{
		out.writeBytes(
			"<DATETIME_FORMAT YearFormat=\"" + dtf.yearSymbol +
			"\" MonthFormat=\"" + dtf.monthSymbol +
			"\" DisplayOrder=\"" + dtf.orderSymbol +
			"\" Separator1=\"" + XMLReport.encodeXML(dtf.separator1) +
			"\" Separator2=\"" + XMLReport.encodeXML(dtf.separator2) +
			"\" Use24Hours=\"" + dtf.hour24 +
			"\" ShowMinute=\"" + dtf.showMinute +
			"\" ShowSecond=\"" + dtf.showSecond +
			"\" HourMinuteSeparator=\"" + XMLReport.encodeXML(dtf.hourMinuteSep) +
			"\" MinuteSecondSeparator=\"" + XMLReport.encodeXML(dtf.minuteSecondSep) +
			"\" NanoSecondDisplay=\"" + dtf.nanoDecimal +
			"\" TimeBeforeDate=\"" + dtf.timeBeforeDate +
			"\" TimeDateSeparator=\"" + XMLReport.encodeXML(dtf.timeDateSep) +
			"\" HideDate=\"" + dtf.hidedate +
			"\" HideMonth=\"" + dtf.hidemonth +
			"\" HideYear=\"" + dtf.hideyear +
			"\" FixDigitLength=\"" + dtf.fixDigitLen +
			"\" HideTimestampTime=\"" + dtf.hideTimestampTime +
			"\" />\n");
	}

	/**
	 * The thirteen non-string attributes are required, or the result is null. The five separator
	 * strings are optional and stay null when absent, and NumberFormatException is thrown when a
	 * short attribute is not a number.
	 */
	public static final DateTimeFormat readXMLDateTimeFormat(Node n) throws IOException
	{
		short yearSymbol = -1;
		short monthSymbol = -1;
		short orderSymbol = -1;
		String separator1 = null;
		String separator2 = null;
		boolean hour24 = false;
		boolean showMinute = false;
		boolean showSecond = false;
		String hourMinuteSep = null;
		String minuteSecondSep = null;
		short nanoDecimal = -1;
		boolean timeBeforeDate = false;
		String timeDateSep = null;
		boolean hidedate = false;
		boolean hidemonth = false;
		boolean hideyear = false;
		boolean fixDigitLen = false;
		// whether the time part of a Timestamp value is hidden
		boolean hideTimestampTime = false;
		boolean yearSymbolSet, monthSymbolSet, orderSymbolSet, showMinuteSet, showSecondSet, hour24Set, nanoDecimalSet, timeBeforeDateSet, hidedateSet, hidemonthSet, hideyearSet, fixDigitLenSet,hideTimestampTimeSet;

		yearSymbolSet = monthSymbolSet = orderSymbolSet = showMinuteSet = showSecondSet = hour24Set = nanoDecimalSet = timeBeforeDateSet = hidedateSet = hidemonthSet = hideyearSet = fixDigitLenSet = hideTimestampTimeSet = false;

		NamedNodeMap nnm = n.getAttributes();
		for (int i=0;i<nnm.getLength();i++)
		{
			Node node = nnm.item(i);
			if( node.getNodeName().equalsIgnoreCase("YearFormat") ){
				yearSymbol = Short.parseShort(node.getNodeValue());
				yearSymbolSet = true;
			}
			else if( node.getNodeName().equalsIgnoreCase("MonthFormat")){
				monthSymbol = Short.parseShort(node.getNodeValue());
				monthSymbolSet = true;
			}
			else if( node.getNodeName().equalsIgnoreCase("DisplayOrder")){
				orderSymbol = Short.parseShort(node.getNodeValue());
				orderSymbolSet = true;
			}
			else if( node.getNodeName().equalsIgnoreCase("Separator1")){
				separator1 = node.getNodeValue();
			}
			else if(node.getNodeName().equalsIgnoreCase("Separator2")){
				separator2 = node.getNodeValue();
			}
			else if(node.getNodeName().equalsIgnoreCase("ShowMinute")){
				showMinute = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				showMinuteSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("ShowSecond")){
				showSecond = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				showSecondSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("Use24Hours")){
				hour24 = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				hour24Set = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("HourMinuteSeparator")){
				hourMinuteSep = node.getNodeValue();
			}
			else if(node.getNodeName().equalsIgnoreCase("MinuteSecondSeparator")){
				minuteSecondSep = node.getNodeValue();
			}
			else if(node.getNodeName().equalsIgnoreCase("NanoSecondDisplay")){
				nanoDecimal = Short.parseShort(node.getNodeValue());
				nanoDecimalSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("TimeBeforeDate")){
				timeBeforeDate = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				timeBeforeDateSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("TimeDateSeparator")){
				timeDateSep = node.getNodeValue();
			}
			else if(node.getNodeName().equalsIgnoreCase("HideDate")){
				hidedate = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				hidedateSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("HideMonth")){
				hidemonth = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				hidemonthSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("HideYear")){
				hideyear = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				hideyearSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("FixDigitLength")){
				fixDigitLen = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				fixDigitLenSet = true;
			}
			else if(node.getNodeName().equalsIgnoreCase("HideTimestampTime")){
				hideTimestampTime = LoadXMLReportHelper.parseBoolean(node.getNodeValue());
				hideTimestampTimeSet = true;
			}
		}

		// Fields are copied only once every required attribute has been seen, so a partial element
		// never yields a half-filled DateTimeFormat.
		if (yearSymbolSet && monthSymbolSet && orderSymbolSet && showMinuteSet && showSecondSet && hour24Set &&
			nanoDecimalSet && timeBeforeDateSet && hidedateSet && hidemonthSet && hideyearSet && fixDigitLenSet && hideTimestampTimeSet)
		{
			DateTimeFormat dtf = new DateTimeFormat();
			dtf.yearSymbol = yearSymbol;
			dtf.monthSymbol = monthSymbol;
			dtf.orderSymbol = orderSymbol;
			dtf.separator1 = separator1;
			dtf.separator2 = separator2;
			dtf.hour24 = hour24;
			dtf.showMinute = showMinute;
			dtf.showSecond = showSecond;
			dtf.hourMinuteSep = hourMinuteSep;
			dtf.minuteSecondSep = minuteSecondSep;
			dtf.nanoDecimal = nanoDecimal;
			dtf.timeBeforeDate = timeBeforeDate;
			dtf.timeDateSep = timeDateSep;
			dtf.hidedate = hidedate;
			dtf.hidemonth = hidemonth;
			dtf.hideyear = hideyear;
			dtf.fixDigitLen = fixDigitLen;
			dtf.hideTimestampTime = hideTimestampTime;
			return dtf;
		}
		return null;
	}

	/**
	 * Must read in exactly the order writeDateTimeFormat writes, because the stream carries no
	 * field names; any reordering shifts every later field.
	 */
	public static final  DateTimeFormat readDateTimeFormat(DataInput in, int dataVersion) throws IOException
	{
		DateTimeFormat dtf = new DateTimeFormat();
		dtf.yearSymbol = in.readShort();
		dtf.monthSymbol = in.readShort();
		dtf.orderSymbol = in.readShort();
		dtf.separator1 = IOUtil.readString(in, true);
		dtf.separator2 = IOUtil.readString(in, true);
		dtf.hour24 = in.readBoolean();
		dtf.showMinute = in.readBoolean();
		dtf.showSecond = in.readBoolean();
		dtf.hourMinuteSep = IOUtil.readString(in, true);
		dtf.minuteSecondSep = IOUtil.readString(in, true);
		dtf.nanoDecimal = in.readShort();
		dtf.timeBeforeDate = in.readBoolean();
		dtf.timeDateSep = IOUtil.readString(in, true);
		dtf.hidedate = in.readBoolean();
		dtf.hidemonth = in.readBoolean();
		dtf.hideyear = in.readBoolean();
		dtf.fixDigitLen = in.readBoolean();
		dtf.hideTimestampTime = in.readBoolean();

		return dtf;
	}

	/**
	 * Writes the type code from getFormatType and then the payload of the matching kind. A null
	 * format writes -1, which readDataFormat matches with no case and turns back into null. A
	 * format matched by none of the branches gets only its type code, which is all readDataFormat
	 * reads back for codes 7 and 8.
	 */
	public static void writeDataFormat(DataOutput out,
									   IFormat format) throws IOException
	{
		if (format == null)
		{
			out.writeInt( -1);
			return;
		}
		out.writeInt(format.getFormatType());
		if (format instanceof NumericFormat)
		{
			writeNumericFormat(out, (NumericFormat) format);
		}
		else if (format instanceof DateTimeFormat)
		{
			writeDateTimeFormat(out, (DateTimeFormat) format);
		}
		else if (format instanceof LogicalFormat)
		{
			// Logical, string and barcode formats need only a single int, which readDataFormat
			// passes straight to the matching constructor.
			out.writeInt( ( (LogicalFormat) format).getformat());
		}
		else if (format instanceof LocaleNumericFormat)
		{
			writeLocaleNumericFormat(out, (LocaleNumericFormat) format);
		}
		else if (format instanceof LocaleDateTimeFormat)
		{
			writeLocaleDateTimeFormat(out, (LocaleDateTimeFormat) format);
		}
		else if (format instanceof StringFormat)
		{
			out.writeInt(((StringFormat)format).getMaxCharacter( ));
		}
		else if (format instanceof BarcodeFormat)
		{
			out.writeInt( ( (BarcodeFormat) format).getformat());
		}
	}

	/**
	 * A null format writes nothing at all, so the XML side has no null marker; a reader that finds
	 * no format element gets nothing to decode.
	 */
	public static void writeXMLDataFormat(DataOutput out,
										  IFormat format) throws IOException
	{
		if (format == null)
		{
			return;
		}

		if (format instanceof NumericFormat)
		{
			writeXMLNumericFormat(out, (NumericFormat)format);
		}
		else if (format instanceof DateTimeFormat)
		{
			writeXMLDateTimeFormat(out, (DateTimeFormat) format);
		}
		else if (format instanceof LogicalFormat)
		{
			// The element names written here are the ones readXMLDataFormat dispatches on, and the
			// attribute names match the ones its readers look for.
			out.writeBytes("<LOGICAL_FORMAT Format=\"" + ((LogicalFormat)format).getformat() + "\" />\n");
		}
		else if (format instanceof LocaleNumericFormat)
		{
			writeXMLLocaleNumericFormat(out, (LocaleNumericFormat)format);
		}
		else if (format instanceof LocaleDateTimeFormat)
		{
			writeXMLLocaleDateTimeFormat(out, (LocaleDateTimeFormat)format);
		}
		else if (format instanceof StringFormat)
		{
			out.writeBytes("<STRING_FORMAT MaximumCharacters=\"" + ((StringFormat)format).getMaxCharacter() + "\" />\n");
		}
		else if (format instanceof BarcodeFormat)
		{
			out.writeBytes("<BARCODE_FORMAT Format=\"" + ((BarcodeFormat)format).getformat() + "\" />\n");
		}
		else if (format instanceof ImageURLFormat)
		{
			out.writeBytes("<IMAGEURL_FORMAT/>\n");
		}
		else if (format instanceof TextURLFormat)
		{
			out.writeBytes("<TEXTURL_FORMAT/>\n");
		}
	}

	/**
	 * An unknown code, including -1 from a null format, matches no case and returns null. For
	 * example, code 5 followed by the int 40 yields new StringFormat(40).
	 */
	public static IFormat readDataFormat(DataInput in, int dataVersion) throws
		IOException
	{
		IFormat format = null;
		int type = in.readInt();
		// type codes as written by writeDataFormat via getFormatType()
		switch (type)
		{
			case 0: // logical
				format = new LogicalFormat(in.readInt());
				break;
			case 1: // numeric
				format = readNumericFormat(in);
				break;
			case 2: // locale numeric
				format = readLocaleNumericFormat(in, dataVersion);
				break;
			case 3: // date/time
				format = readDateTimeFormat(in, dataVersion);
				break;
			case 4: // locale date/time
				format = readLocaleDateTimeFormat(in, dataVersion);
				break;
			case 5: // string
				format = new StringFormat(in.readInt());
				break;
			case 6: // barcode
				format = new BarcodeFormat(in.readInt());
				break;
			case 7: // image URL
				format = new ImageURLFormat();
				break;
			case 8: // text URL
				format = new TextURLFormat();
				break;
		}
		return format;
	}

	/**
	 * Element names match case-insensitively. For LOGICAL_FORMAT, STRING_FORMAT and BARCODE_FORMAT
	 * the first attribute named as expected is parsed as an int; without it the branch falls
	 * through to return null, and so does any unknown element.
	 */
	public static IFormat readXMLDataFormat(Node node, int dataVersion) throws IOException
	{
		String nodeName = node.getNodeName();
		if( nodeName.equalsIgnoreCase("LOGICAL_FORMAT")){
			NamedNodeMap nnm = node.getAttributes();
			for( int i=0; i< nnm.getLength(); i++ ){
				Node temp = nnm.item(i);
				if( temp.getNodeName().equalsIgnoreCase("Format")){
					return new LogicalFormat(Integer.parseInt(nnm.item(i).getNodeValue()));
				}
			}
		}
		else if( nodeName.equalsIgnoreCase("STRING_FORMAT")){
			NamedNodeMap nnm = node.getAttributes();
			for( int i=0; i< nnm.getLength(); i++ ){
				Node temp = nnm.item(i);
				if( temp.getNodeName().equalsIgnoreCase("MaximumCharacters")){
					return new StringFormat(Integer.parseInt(nnm.item(i).getNodeValue()));
				}
			}
		}
		else if( nodeName.equalsIgnoreCase("BARCODE_FORMAT")){
			NamedNodeMap nnm = node.getAttributes();
			for( int i=0; i< nnm.getLength(); i++ ){
				Node temp = nnm.item(i);
				if( temp.getNodeName().equalsIgnoreCase("Format")){
					return new BarcodeFormat(Integer.parseInt(nnm.item(i).getNodeValue()));
				}
			}
		}
		else if( nodeName.equalsIgnoreCase("NUMERIC_FORMAT")){
			return readXMLNumericFormat(node);
		}
		else if( nodeName.equalsIgnoreCase("DATETIME_FORMAT")){
			return readXMLDateTimeFormat(node);
		}
		else if( nodeName.equalsIgnoreCase("LOCALE_NUMERIC_FORMAT")){
			return readXMLLocaleNumericFormat(node);
		}
		else if( nodeName.equalsIgnoreCase("LOCALE_DATETIME_FORMAT")){
			return readXMLLocaleDateTimeFormat(node);
		}
		else if( nodeName.equalsIgnoreCase("IMAGEURL_FORMAT")){
			return new ImageURLFormat();
		}
		else if( nodeName.equalsIgnoreCase("TEXTURL_FORMAT")){
			return new TextURLFormat();
		}
		return null;
	}

	/**
	 * A given format takes precedence and handles null itself. Without one, null becomes the
	 * current NULL_STRING and anything else its toString.
	 */
	public static String formatLabel(Object obj, IFormat format)
	{
		if (format != null)
		{
			return format.format(obj);
		}

		if (obj == null)
		{
			return NULL_STRING;
		}

		return obj.toString();
	}

	/**
	 * The switch has only a default branch, so every type yields BarcodeFormat(0).
	 */
	public static IFormat createBarcodeFormat(int type)
	{
		IFormat format = null;
		switch (type)
		{
			default:
				format = new BarcodeFormat(0);
				break;
		}

		return format;
	}

	/**
	 * Passing null for both locale and time zone makes setLocale and setTimeZone return early, so
	 * the new format keeps its factory settings.
	 */
	public static IFormat createFormat(int type)
	{
		return createFormat(type, null, null);
	}

	/**
	 * Maps value type codes as getDefaultFormat does, but asks the factories each call instead of
	 * returning the static defaults. Codes 1, 2, 11 and 12 get a number format with zero fraction
	 * digits; 3, 4, 5 and 13 a plain number format; 8, 9 and 10 date, time and date-time formats;
	 * 0 a LogicalFormat(1); and anything else, such as 6 or 7, a StringFormat.
	 */
	public static IFormat createFormat(int type, Locale locale, TimeZone timezone)
	{
		IFormat format = null;
		switch (type)
		{
			case 0:
				format = new LogicalFormat(1);
				break;
			case 1:
			case 2:
			case 11:
			case 12:
				// whole number types
				format = LocaleNumericFormat.getNumberInstance();
				( (LocaleNumericFormat) format).getNumberFormat().
					setMaximumFractionDigits(0);
				break;
			case 3:
			case 4:
			case 5:
			case 13:
				format = LocaleNumericFormat.getNumberInstance();
				break;
			case 8:
				format = LocaleDateTimeFormat.getDateInstance();
				break;
			case 9:
				format = LocaleDateTimeFormat.getTimeInstance();
				break;
			case 10:
				format = LocaleDateTimeFormat.getDateTimeInstance();
				break;
			default:
				format = new StringFormat();
		}

		setLocale(format, locale);
		setTimeZone(format, timezone);

		return format;
	}

	/**
	 * Returns one of the shared static instances and applies the locale and time zone to that
	 * instance itself. A later call with a different locale therefore changes the format an
	 * earlier caller still holds, while null arguments leave whatever was set before.
	 */
	public static IFormat getDefaultFormat(int type, Locale locale, TimeZone timezone)
	{
		IFormat format = null;
		switch (type)
		{
			case 0:
				format = defaultLogicalFormat;
				break;
			case 1:
			case 2:
			case 11:
			case 12:
				format = defaultWholeNumberFormat;
				break;
			case 3:
			case 4:
			case 5:
			case 13:
				format = defaultDecimalNumberFormat;
				break;
			case 8:
				format = defaultDateFormat;
				break;
			case 9:
				format = defaultTimeFormat;
				break;
			case 10:
				format = defaultDateTimeFormat;
				break;
			default:
				format = defaultStringFormat;
		}

		setLocale(format, locale);
		setTimeZone(format, timezone);

		return format;
	}

	/**
	 * Tells whether a format of one format type can be applied where another is used.
	 */
	public static boolean isFormatAppliabled(IFormat field, IFormat fmt)
	{
		// A null field accepts any format. Otherwise fmt must not be null, since its type is read
		// without a check.
		if (field == null)
		{
			return true;
		}
		int fieldtype = field.getFormatType();
		int fmttype = fmt.getFormatType();
		// Using the codes readDataFormat decodes, matching types always pass, barcode (6) pairs
		// with anything, numeric (1) pairs with locale numeric (2), date/time (3) with locale
		// date/time (4), and string (5) with image URL (7) and text URL (8), each in both
		// directions. For example, field 7 with fmt 8 returns false, because those two meet only
		// through 5.
		if (fieldtype == fmttype)
		{
			return true;
		}
		else if (fieldtype == 6 ||
				 fmttype == 6)
		{
			return true; //Barcode can be applied to any format.
		}
		else if (fieldtype == 1 &&
				 fmttype == 2)
		{
			return true;
		}
		else if (fmttype == 1 &&
				 fieldtype == 2)
		{
			return true;
		}
		else if (fieldtype == 3 &&
				 fmttype == 4)
		{
			return true;
		}
		else if (fmttype == 3 &&
				 fieldtype == 4)
		{
			return true;
		}
		else if (fieldtype == 5 &&
				 fmttype == 7)
		{
			return true;
		}
		else if (fieldtype == 5 &&
				 fmttype == 8)
		{
			return true;
		}
		else if (fmttype == 5 &&
				 fieldtype == 7)
		{
			return true;
		}
		else if (fmttype == 5 &&
				 fieldtype == 8)
		{
			return true;
		}

		return false;
	}

	/**
	 * Only the two locale-aware format classes take a locale; every other format, and any null
	 * argument, is left unchanged.
	 */
	public static void setLocale(IFormat format, Locale locale)
	{
		if (locale == null || format == null)
		{
			return;
		}
		if (format instanceof LocaleNumericFormat)
		{
			( (LocaleNumericFormat) format).setLocale(locale);
		}
		else if (format instanceof LocaleDateTimeFormat)
		{
			( (LocaleDateTimeFormat) format).setLocale(locale);
		}
	}

	/**
	 * Only LocaleDateTimeFormat takes a time zone, so numeric and other formats ignore it.
	 */
	public static void setTimeZone(IFormat format, TimeZone tz)
	{
		if (tz == null || format == null)
		{
			return;
		}
		if (format instanceof LocaleDateTimeFormat)
		{
			( (LocaleDateTimeFormat) format).setTimeZone(tz);
		}
	}

	public static Object getNumericNULLDataValue()
	{
		return NULL_NUMERIC;
	}

	/**
	 * A null argument is ignored, so the placeholder can be replaced but never cleared. The same
	 * rule holds for each of the setters below.
	 */
	public static void setNumericNULLDataValue(Object data)
	{
		if (data != null)
		{
			NULL_NUMERIC = data;
		}
	}

	public static Object getDateTimeNULLDataValue()
	{
		return NULL_DATETIME;
	}

	public static void setDateTimeNULLDataValue(Object data)
	{
		if (data != null)
		{
			NULL_DATETIME = data;
		}
	}

	public static Object getBooleanNULLDataValue()
	{
		return NULL_BOOLEAN;
	}

	public static void setBooleanNULLDataValue(Object data)
	{
		if (data != null)
		{
			NULL_BOOLEAN = data;
		}
	}

	public static String getStringNULLDataValue()
	{
		return NULL_STRING;
	}

	public static void setStringNULLDataValue(String data)
	{
		if (data != null)
		{
			NULL_STRING = data;
		}
	}

	public static Object getBarcodeNULLDataValue()
	{
		return NULL_BARCODE;
	}

	public static void setBarcodeNULLDataValue(Object data)
	{
		if (data != null)
		{
			NULL_BARCODE = data;
		}
	}

	/**
	 * Builds a new SimpleDateFormat from the pattern in value on every call. A null locale falls
	 * back to the default locale and a null time zone to the JVM default, and an invalid pattern
	 * throws IllegalArgumentException from the constructor.
	 */
	public static String getDateTimeText(Locale l, TimeZone tz, String value, Date date)
	{
		SimpleDateFormat sdf = null;
		if (l == null)
		{
			sdf = new SimpleDateFormat(value);
		}
		else
		{
			sdf = new SimpleDateFormat(value, l);
		}
		if(tz != null)
		{
			sdf.setTimeZone(tz);
		}
		return sdf.format(date);
	}

	/**
	 * Parses month/day/year around the first two slashes. For example, "12/25/2001" gives index0
	 * 2, index1 5, month 11 (Calendar months count from 0), day 25 and year 2001. The time of day
	 * and milliseconds stay those of the current moment, because only the date fields are set.
	 */
	public static Date createDate(String value) throws Exception
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			int index0 = value.indexOf("/");
			int index1 = value.indexOf("/", index0 + 1);
			// With no slash, indexOf returns -1 and substring throws. Every failure, including a
			// non-numeric part, becomes the same format-message exception.
			int month = Integer.parseInt(value.substring(0, index0)) - 1;
			int day = Integer.parseInt(value.substring(index0 + 1, index1));
			int year = Integer.parseInt(value.substring(index1 + 1));
			// Calendar is lenient by default, so out-of-range parts roll over; for example,
			// "13/01/2001" becomes January 2002.
			cal.set(year, month, day);
			return cal.getTime(); //java.util.Date
		}
		catch (Exception e)
		{
			throw new Exception(LanguageEncoder.getText("Date format: mm/dd/yyyy"));
		}
	}

	/**
	 * Same approach as createDate but year-month-day around dashes. For example, "2001-02-02"
	 * gives index0 4, index1 7, year 2001, month 1 and day 2.
	 */
	public static Date createDate2(String value) throws Exception
	{ //like 2001-02-02
		try
		{
			Calendar cal = Calendar.getInstance();
			int index0 = value.indexOf("-");
			int index1 = value.indexOf("-", index0 + 1);
			int year = Integer.parseInt(value.substring(0, index0));
			int month = Integer.parseInt(value.substring(index0 + 1, index1)) -
				1;
			int day = Integer.parseInt(value.substring(index1 + 1));
			cal.set(year, month, day);
			return cal.getTime(); //java.util.Date
		}
		catch (Exception e)
		{
			throw new Exception(LanguageEncoder.getText("Date format: yyyy-mm-dd"));
		}
	}

	/**
	 * Reads fixed positions: hours at 0-1, minutes at 3-4 and seconds at 6-7. The separator
	 * characters are not checked and anything after position 7 is ignored, so "09:30:15" and
	 * "09.30.15x" parse the same.
	 */
	public static Date createTime(String value) throws Exception
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			int hour = Integer.parseInt(value.substring(0, 2));
			int min = Integer.parseInt(value.substring(3, 5));
			int second = Integer.parseInt(value.substring(6, 8));
			// Only hour, minute and second are set, so the date and milliseconds stay those of the
			// moment the Calendar was created.
			cal.set(Calendar.HOUR_OF_DAY, hour);
			cal.set(Calendar.MINUTE, min);
			cal.set(Calendar.SECOND, second);
			return cal.getTime();
		}
		catch (Exception e)
		{
			throw new Exception(LanguageEncoder.getText("Time format: hh:mm:ss"));
		}
	}

	/**
	 * The year is taken as the four characters after the second slash and the time parts at fixed
	 * offsets from it. For example, "12/25/2001 13:45:30" gives index1 5, year from 6-9, hour from
	 * 11-12, minute from 14-15 and seconds from 17 to the end.
	 */
	public static Timestamp createTimestamp(String value) throws Exception
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			int index0 = value.indexOf("/");
			int index1 = value.indexOf("/", index0 + 1);
			int month = Integer.parseInt(value.substring(0, index0)) - 1;
			int day = Integer.parseInt(value.substring(index0 + 1, index1));
			int year = Integer.parseInt(value.substring(index1 + 1, index1 + 5));
			int hour = Integer.parseInt(value.substring(index1 + 6, index1 + 8));
			int min = Integer.parseInt(value.substring(index1 + 9, index1 + 11));
			int second = Integer.parseInt(value.substring(index1 + 12));
			// The six-argument set leaves MILLISECOND untouched, so the Timestamp carries the
			// current time's milliseconds.
			cal.set(year, month, day, hour, min, second);
			return new Timestamp(cal.getTime().getTime());
		}
		catch (Exception e)
		{
			throw new Exception(LanguageEncoder.getText("Timestamp format: mm/dd/yyyy hh:mm:ss"));
		}
	}

	/**
	 * Same fixed offsets as createTimestamp, measured from the second dash. For example,
	 * "2001-02-02 13:45:30" gives index1 7, day from 8-9, hour from 11-12, minute from 14-15 and
	 * seconds from 17 to the end.
	 */
	public static Timestamp createTimestamp2(String value) throws Exception
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			int index0 = value.indexOf("-");
			int index1 = value.indexOf("-", index0 + 1);
			int year = Integer.parseInt(value.substring(0, index0));
			int month = Integer.parseInt(value.substring(index0 + 1, index1)) -
				1;
			int day = Integer.parseInt(value.substring(index1 + 1,	index1 + 3));
			int hour = Integer.parseInt(value.substring(index1 + 4, index1 + 6));
			int min = Integer.parseInt(value.substring(index1 + 7, index1 + 9));
			int second = Integer.parseInt(value.substring(index1 + 10));
			cal.set(year, month, day, hour, min, second);
			return new Timestamp(cal.getTime().getTime());
		}
		catch (Exception e)
		{
			throw new Exception(LanguageEncoder.getText("Timestamp format: yyyy-mm-dd hh:mm:ss"));
		}
	}

	/**
	 * Prints SQL date, time and timestamp values in the layouts that createDate, createTime and
	 * createTimestamp parse, using the default locale and time zone. Timestamp nanoseconds are not
	 * printed, and a null value throws NullPointerException at toString.
	 */
	public static String formatValue(Object v)
	{
		if( v instanceof java.sql.Date ){
			// The slashes are quoted so SimpleDateFormat emits them as literal text, giving for
			// example "12/25/2001".
			return getDateTimeText(null, null, "MM'/'dd'/'yyyy", (Date)v);
		}
		else if( v instanceof Time ){
			return getDateTimeText(null, null, "HH:mm:ss", (Date)v);
		}
		else if( v instanceof Timestamp ){
			return getDateTimeText(null, null, "MM'/'dd'/'yyyy HH:mm:ss", (Date)v);
		}

		return v.toString();
	}

}
