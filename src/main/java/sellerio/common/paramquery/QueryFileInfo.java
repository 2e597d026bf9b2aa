package sellerio.common.paramquery;

import java.awt.Frame;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.IQueryInParam;
import sellerio.common.util.IQueryMultiValueInParam;
import sellerio.common.util.internal.DBInfoBasic;
import sellerio.common.util.internal.ReadDataFile;
import sellerio.reportdesigner.util.internal.ReportUtil;

/**
 * A parameterised query: the connection settings, SQL with :name parameters, and the parameter set.
 * A query file is an XML document:
 * <pre>
 * &lt;QUERYFILEINFO Product="..." Version="148"&gt;
 *   &lt;DATABASE&gt;...&lt;/DATABASE&gt;                      (as DBInfoBasic.writeXML writes it)
 *   &lt;QUERY_PARAMETER_SET&gt;...&lt;/QUERY_PARAMETER_SET&gt;  (as QueryInParamSet.writeXML writes it)
 * &lt;/QUERYFILEINFO&gt;
 * </pre>
 */
public class QueryFileInfo extends DBInfoBasic implements IQueryFileInfo {
	public static final String XMLTAG = "QUERYFILEINFO";

	/** The owner of the parameter dialogs. */
	public static Frame parentFrame = null;

	String productName;
	int version;
	QueryInParamSet inSet;

	public QueryFileInfo(String productName, int version, DBInfoBasic dbInfo, QueryInParamSet inSet) {
		super(dbInfo);
		this.productName = productName;
		this.version = version;
		this.inSet = inSet;
	}

	/**
	 * Copies the settings and the parameters, with their values, of any query file info.
	 */
	public QueryFileInfo(String productName, int version, IQueryFileInfo info) {
		this(productName, version, new DBInfoBasic(info), copy(ReportUtil.getInParam(info), info.getQuery()));
	}

	static QueryInParamSet copy(IQueryInParam[] params, String query) {
		if (params == null)
			return null;
		QueryInParam[] p = new QueryInParam[params.length];
		for (int i = 0; i < p.length; i++) {
			if (params[i] instanceof IQueryMultiValueInParam)
				p[i] = new QueryMultiValueInParam((IQueryMultiValueInParam) params[i], query);
			else
				p[i] = new QueryInParam(params[i], query);
			QueryInParam.copyValue(p[i], params[i]);
		}
		return new QueryInParamSet(p);
	}

	/**
	 * Reads a query file (see the class comment).
	 */
	public static QueryFileInfo readFile(String fileName) throws IOException {
		ReadDataFile file = new ReadDataFile();
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(file.getInputStream(fileName)).getDocumentElement();
			if (!root.getNodeName().equalsIgnoreCase(XMLTAG))
				throw new IOException("Not a query file: " + fileName);
			DBInfoBasic db = null;
			QueryInParamSet set = null;
			NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if (n.getNodeName().equalsIgnoreCase(DBInfoBasic.XMLTAG))
					db = DBInfoBasic.readXML(n, 0);
				else if (n.getNodeName().equalsIgnoreCase(QueryInParamSet.XMLTAG))
					set = QueryInParamSet.readXML(n, 0);
			}
			if (db == null)
				throw new IOException("Missing 'DATABASE' element in " + fileName);
			String version = root.getAttribute("Version");
			return new QueryFileInfo(root.getAttribute("Product"), version.length() == 0 ? 0 : Integer.parseInt(version), db, set);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Failed to read query file " + fileName + ": " + e.getMessage());
		} finally {
			try {
				file.close();
			} catch (Exception e) {
			}
		}
	}

	public QueryInParamSet getInSet() {
		return inSet;
	}

	public void setInSet(QueryInParamSet inSet) {
		this.inSet = inSet;
	}

	public IQueryInParam[] getInParam() {
		return inSet == null ? null : inSet.getParameter();
	}

	public String getProductName() {
		return productName;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * The parameter list DBAccess and ColMetaData take: the parameter set, if any.
	 */
	public Vector makeVector() {
		Vector v = new Vector();
		if (inSet != null)
			v.addElement(inSet);
		return v;
	}

	public static Vector getDBAccessParameter(QueryFileInfo info) {
		return info.makeVector();
	}

	/**
	 * True when the list holds a parameter set.
	 */
	public static boolean hasParameter(Vector params) {
		for (int i = 0; params != null && i < params.size(); i++)
			if (params.elementAt(i) instanceof QueryInParamSet)
				return true;
		return false;
	}

	/**
	 * Takes the first parameter set of the list as this query's parameters.
	 */
	public void setParameter(Vector params) {
		for (int i = 0; params != null && i < params.size(); i++)
			if (params.elementAt(i) instanceof QueryInParamSet) {
				inSet = (QueryInParamSet) params.elementAt(i);
				return;
			}
	}

	public static Vector getParameter(QueryFileInfo info, boolean keepValues, boolean forcePrompt) throws Exception {
		return getParameter(info, keepValues, forcePrompt, false, false, false);
	}

	public static Vector getParameter(QueryFileInfo info, boolean keepValues, boolean forcePrompt,
			boolean promptParamValue) throws Exception {
		return getParameter(info, keepValues, forcePrompt, promptParamValue, false, false);
	}

	public static Vector getParameter(QueryFileInfo info, boolean keepValues, boolean forcePrompt,
			boolean promptParamValue, boolean usingBackupData) throws Exception {
		return getParameter(info, keepValues, forcePrompt, promptParamValue, usingBackupData, false);
	}

	/**
	 * Fills the parameter values of info and returns a list holding its parameter set. Without
	 * keepValues every value is cleared first. A value that is missing then takes the default
	 * value. The dialog opens when forcePrompt is set, or when promptParamValue is set and a value
	 * was missing, but never for backup data; cancelling it throws. Multi-value parameters are
	 * known by their class, so containMultiQuery changes nothing here.
	 */
	public static Vector getParameter(QueryFileInfo info, boolean keepValues, boolean forcePrompt,
			boolean promptParamValue, boolean usingBackupData, boolean containMultiQuery) throws Exception {
		QueryInParam[] params = info.inSet == null ? new QueryInParam[0] : info.inSet.getParameter();
		boolean missing = false;
		for (int i = 0; i < params.length; i++) {
			if (!keepValues) {
				params[i].setValue(null);
				if (params[i] instanceof QueryMultiValueInParam)
					((QueryMultiValueInParam) params[i]).setValues(null);
			}
			if (params[i].getValue() == null && !(params[i] instanceof QueryMultiValueInParam
					&& ((QueryMultiValueInParam) params[i]).getValues() != null)) {
				missing = true;
				params[i].setValue(params[i].getDefaultValue());
			}
		}
		if (!usingBackupData && (forcePrompt || (promptParamValue && missing))) {
			EnterParamDialog dialog = new EnterParamDialog(parentFrame, null, info, new Vector(), true);
			dialog.setVisible(true);
			if (dialog.isCancelled())
				throw new Exception("The parameter entry was cancelled.");
		}
		return info.makeVector();
	}
}
