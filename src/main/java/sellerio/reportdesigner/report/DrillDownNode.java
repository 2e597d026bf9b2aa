/*
 * A tree node for one drill-down report, holding its display name, its report file name or
 * in-memory report bytes, a column mapping, and path and HTML save settings. Parent and child
 * links are changed only through insert and remove, which keep both sides consistent: insert
 * detaches the child from its old parent, sets its parent and adds it to a Vector created on first
 * use. Navigation methods such as getLevel, getRoot and getSharedAncestor walk the parent links
 * upward. createNewChild attaches a new child and gives it a file name built from the root's file
 * name and the child's level and position.
 */
package sellerio.reportdesigner.report;

import java.applet.Applet;
import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import sellerio.common.client.FileInfo;
import sellerio.common.client.ServerMessage;
import sellerio.common.util.IQueryFileInfo;
import sellerio.common.util.internal.IOUtil;
import sellerio.reportdesigner.ReportAPI.DrillDownReport;
import sellerio.reportdesigner.util.IQueryInParam;
import sellerio.reportdesigner.util.IQueryMultiValueInParam;
import sellerio.reportdesigner.util.internal.ReportUtil;

public class DrillDownNode implements Cloneable
{
	public static final String DRILLDOWN_DIR = "DrillDown/";
	private String filename = "";
	private boolean useAbsolutePath = false;
	private byte [] bytearray;
	private boolean saved = true;
	private DrillDownReport report = null;
	/**
	 * Starts empty, and setColumnMapping ignores null, so getColumnMapping does not return null
	 * unless the caller passes it nothing.
	 */
	private int [] mapping = new int[0];
	/**
	 * Returned by children() for a node with no Vector, so a leaf does not need to allocate one.
	 */
	public static final Enumeration EMPTY_ENUMERATION = new Enumeration()
	{
		public boolean hasMoreElements() {
			return false;
		}

		public Object nextElement() {
			throw new NoSuchElementException("No more elements");
		}
	};

	protected DrillDownNode parent;

	protected Vector children;

	protected transient String userObject;

	private boolean selected = false;
	private String chartPath = null;
	private String imagePath = null;
	private String subReportPath = null;
	private String drillDownPath = null;
	private String saveDir = null;
	private String saveURL = null;
	private String saveFileName = null;
	public DrillDownNode() {
		this(null);
	}

	public DrillDownNode(String userObject) {
		parent = null;
		this.userObject = userObject;
	}

	public String getFileName()
	{
		return filename;
	}

	public void setFileName(String name)
	{
		filename = name;
	}
	public int [] getColumnMapping(){
		return(mapping);
	}
	public void setColumnMapping(int [] m){
		if(m != null)
		mapping = m;	
	}
	/**
	 * All three values are stored before the null check. Separators are added only when both
	 * saveDir and saveURL are non-null: "reports" becomes "reports" plus File.separator, and a URL
	 * without a trailing "/" gets one.
	 */
	public void setHTMLParameters(String saveDir, String saveURL, String filename)
	{
		this.saveDir = saveDir;
		this.saveURL = saveURL;
		this.saveFileName = filename;
		if((saveURL == null)||(saveDir == null)) return;
		if(!saveDir.endsWith("/") && !saveDir.endsWith("\\")) this.saveDir += File.separator;
		if(!saveURL.endsWith("/")) this.saveURL += "/";
	}
	public void setChartPath(String path)
	{
		chartPath = path;
	}
	public void setImagePath(String path)
	{
		imagePath = path;
	}
	public String getChartPath()
	{
		return chartPath;
	}
	public String getImagePath()
	{
		return imagePath;
	}
	public void setSubReportPath(String path)
	{
		subReportPath = path;
	}
	public String getSubReportPath()
	{
		return subReportPath;
	}
	public void setDrillDownPath(String path)
	{
		drillDownPath = path;
	}
	public String getDrillDownPath()
	{
		return drillDownPath;
	}
	/**
	 * Example: a root file named "C:\\data\\Sales Report.rpt" loses its directory and extension,
	 * and its spaces become underscores, giving "DrillDown/Sales_Report". A first child of a root
	 * is at level 1 with a child count of 1, so it becomes "DrillDown/Sales_Report_lvl11.rpt".
	 */
	public DrillDownNode createNewChild(String name)
	{
		DrillDownNode node = new DrillDownNode(name);
		// The node is added before its name is built, so getLevel and getChildCount already count
		// the new node.
		add(node);

		String filename = getRoot().getFileName();
		String f = filename.substring(filename.lastIndexOf("\\")+1);
		f = f.substring(f.lastIndexOf("/")+1);
		if(f.toUpperCase().endsWith(".RPT"))
			f = f.substring(0, f.length()-4);
		if(f.toUpperCase().endsWith(".XML"))
			f = f.substring(0, f.length()-4);
		f = f.replace(' ', '_');
		String fullname = DRILLDOWN_DIR+f;
		Applet applet = ServerMessage.getApplet();
		if(useAbsolutePath)
		{
			// In server mode, or with no applet, the absolute prefix is the working directory;
			// otherwise it is the applet's code base.
			if(ServerMessage.useServer || applet == null)
				fullname = IOUtil.getWorkingDirectory()+File.separator+fullname+"_lvl"+(node.getLevel())+getChildCount();
			else
				fullname = IOUtil.getCodeBase(applet)+fullname+"_lvl"+(node.getLevel())+getChildCount();
		}
		else
			fullname = fullname+"_lvl"+(node.getLevel())+getChildCount();
		
		String temp = fullname;
		int x = 0;
		try
		{
			// Appends _0, _1 and so on to the base name until no matching .rpt file exists. Any
			// exception ends the search and keeps the current name.
			while((new FileInfo(fullname+".rpt")).exists())
				fullname = temp+"_"+(x++);
		}
		catch(Exception e)
		{
		}
		
		
		node.setFileName(fullname+".rpt");
		return node;
	}
	// Replaces the report name part of the filename, keeping the directory and level suffix
	public void changeFileName(String fname)
	{		
		
		// The new name must end in a 4-character extension, and the current filename must contain
		// "_lvl", or substring throws. Example: "DrillDown/Old_lvl11.rpt" with "New.rpt" becomes
		// "DrillDown/New_lvl11.rpt".
		String f = fname.substring(fname.lastIndexOf("\\")+1);
		f = f.substring(f.lastIndexOf("/")+1);
		f = f.substring(0, f.length()-4);
		
		String x = filename.substring(0, filename.lastIndexOf("\\")+1);
		x = filename.substring(0, filename.lastIndexOf("/")+1);
		x += f+filename.substring(filename.indexOf("_lvl"), filename.length());
		filename = x;
	}	
	public boolean isSaved()
	{
		return(saved);
	}
	public void setSaved(boolean s)
	{
		saved = s;
	}
	public DrillDownReport getDrillDownReport()
	{
		return(report);
	}
	public void setDrillDownReport(DrillDownReport r)
	{
		report = r;
	}
	/**
	 * This overloads rather than overrides Object.equals. Vector.indexOf in getIndex therefore
	 * still matches children by identity, and a null argument throws.
	 */
	public boolean equals(DrillDownNode node)
	{
		return getFileName().equals(node.getFileName());
	}
	public void insert(DrillDownNode newChild, int childIndex)
	{
		if (newChild == null)
			throw new IllegalArgumentException("new child is null");

		// A node counts as its own ancestor, so this also rejects inserting a node under itself
		// and prevents cycles.
		if (isNodeAncestor(newChild))
			throw new IllegalArgumentException("new child is an ancestor");

		DrillDownNode oldParent = newChild.getParent();

		// Detaching first keeps a node in only one children list.
		if (oldParent != null)
			oldParent.remove(newChild);

		newChild.setParent(this);

		if (children == null)
			children = new Vector();

		children.insertElementAt(newChild, childIndex);
	}

	/**
	 * Clears the child's parent link as well, so the removed node becomes a root.
	 */
	public void remove(int childIndex)
	{
		DrillDownNode child = getChildAt(childIndex);
		children.removeElementAt(childIndex);
		child.setParent(null);
	}

	public void setParent(DrillDownNode parent)
	{
		this.parent = parent;
	}

	public DrillDownNode getParent()
	{
		return parent;
	}

	public DrillDownNode getChildAt(int index)
	{
		if (children == null)
			throw new ArrayIndexOutOfBoundsException("node has no children");

		return (DrillDownNode)children.elementAt(index);
	}

	public int getChildCount()
	{
		if (children == null)
			return 0;
		else
			return children.size();
	}

	/**
	 * Returns -1 for a node that is not a direct child instead of throwing.
	 */
	public int getIndex(DrillDownNode aChild) {
		if (aChild == null)
			throw new IllegalArgumentException("argument is null");
		if (!isNodeChild(aChild))
			return -1;
		return children.indexOf(aChild);

	}

	public Enumeration children() {
		if (children == null)
			return EMPTY_ENUMERATION;
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}
	public void setName(String name)
	{
		userObject = name;
	}

	public String getName()
	{
		return userObject;
	}

	public void removeFromParent() {
		DrillDownNode parent = getParent();
		if (parent != null)
			parent.remove(this);
	}


	public void remove(DrillDownNode aChild)
	{
		if (aChild == null)
			throw new IllegalArgumentException("argument is null");

		if (!isNodeChild(aChild))
			throw new IllegalArgumentException("argument is not a child");

		remove(getIndex(aChild));	// linear search
	}

	/**
	 * Removes from the last index down, so the indexes still to be removed stay valid while the
	 * Vector shrinks.
	 */
	public void removeAllChildren()
	{
		for (int i=getChildCount()-1; i >= 0; i--)
			remove(i);
	}

	public void add(DrillDownNode newChild)
	{
		// When newChild is already a child here, the index is computed before insert removes it.
		// With 3 children, index 2 is the end of the 2 that remain, so the node moves to the last
		// position.
		if (newChild != null &&
	    	newChild.getParent() == this)
			insert(newChild, getChildCount() - 1);
		else
			insert(newChild, getChildCount());
	}

	public boolean isNodeAncestor(DrillDownNode anotherNode)
	{
		if (anotherNode == null)
			return false;

		DrillDownNode ancestor = this;

		do
		{
			if (ancestor == anotherNode)
				return true;
		}
		while ((ancestor = ancestor.getParent()) != null);

		return false;
	}

	public boolean isNodeDescendant(DrillDownNode anotherNode)
	{
		if (anotherNode == null)
			return false;

		return anotherNode.isNodeAncestor(this);
	}

	/**
	 * First moves the deeper node up until both are at the same level, then steps both up together
	 * until they meet. Example: levels 3 and 1 give diff 2, so two steps up come before the paired
	 * walk. Nodes in different trees yield null.
	 */
	public DrillDownNode getSharedAncestor(DrillDownNode aNode)
	{
		if (aNode == this)
		{
			return this;
		}
		else if (aNode == null)
		{
			return null;
		}

		int   level1, level2, diff;
		DrillDownNode node1, node2;

		level1 = getLevel();
		level2 = aNode.getLevel();

		if (level2 > level1)
		{
			diff  = level2 - level1;
			node1 = aNode;
			node2 = this;
		}
		else
		{
			diff  = level1 - level2;
			node1 = this;
			node2 = aNode;
		}

		// Go up the tree until the nodes are at the same level
		while (diff > 0)
		{
			node1 = node1.getParent();
			diff--;
		}
		do
		{
			if (node1 == node2)
				return node1;
			node1 = node1.getParent();
			node2 = node2.getParent();
		}
		while (node1 != null);

		if (node1 != null || node2 != null)
			throw new Error("nodes should be null");
		return null;
	}

	public boolean isNodeRelated(DrillDownNode aNode)
	{
		return (aNode != null) && (getRoot() == aNode.getRoot());
	}

	/**
	 * Counts the parent links up to the root, so a root is at level 0.
	 */
	public int getLevel()
	{
		DrillDownNode ancestor;
		int levelNum = 0;

		ancestor = this;

		while ((ancestor = ancestor.getParent()) != null)
		{
			levelNum++;
		}

		return levelNum;
	}

	public DrillDownNode getRoot()
	{
		// Follows parent links until one is null; the last non-null node is the root, which is
		// this node when it has no parent.
		DrillDownNode ancestor = this;
		DrillDownNode previous;

		do
		{
			previous = ancestor;
			ancestor = ancestor.getParent();
		}
		while (ancestor != null);

		return previous;
	}

	public boolean isRoot()
	{
		return getParent() == null;
	}

	public boolean isNodeChild(DrillDownNode aNode)
	{
		boolean retval;

		if (aNode == null)
		{
			retval = false;
		}
		else
		{
			if (getChildCount() == 0)
			{
				retval = false;
			}
			else
			{
				// Checks the child's parent link instead of searching the Vector.
				retval = (aNode.getParent() == this);
			}
		}

		return retval;
	}


	public DrillDownNode getFirstChild()
	{
		if (getChildCount() == 0)
		{
			throw new NoSuchElementException("node has no children");
		}

		return getChildAt(0);
	}

	public DrillDownNode getLastChild()
	{
		if (getChildCount() == 0)
		{
			throw new NoSuchElementException("node has no children");
		}

		return getChildAt(getChildCount()-1);
	}


	public boolean isLeaf()
	{
		return getChildCount() == 0;
	}

	public String toString()
	{
		if (userObject == null)
		{
			return null;
		}
		else
		{
			// A selected node is shown as "** name **" in the tree text.
			return	selected ? "** "+userObject.toString()+" **" : userObject.toString();
		}
	}
	protected Object clone()
	{
		Object obj = null;
		try
		{
		  // super.clone copies fields shallowly, so the clone shares the byte array and mapping
		  // array but starts detached, with no parent or children.
		  DrillDownNode node = (DrillDownNode)super.clone();

		/* Remove references to parent and children */
		  node.children = null;
		  node.parent   = null;

		  return node;
		}
		catch (CloneNotSupportedException e)
		{
		  throw new Error(e.toString());
		}
	}
	public String getUserObject()
	{
		return userObject;
	}
	public void setSelected(boolean sel)
	{
		selected = sel;
	}
	public boolean isSelected()
	{
		return(selected);
	}
	
	public void setByteArray(byte[] b)
	{
		bytearray = b;
	}
	public byte[] getByteArray()
	{
		return(bytearray);
	}
	
	/**
	 * Loads the report from the stored bytes if present, otherwise from filename. It returns false
	 * when dbInfo is not an IQueryFileInfo, when any in-parameter is not multi-value, or on any
	 * exception. A report with no in-parameters returns true.
	 */
	public boolean isMultiValueParameter()
	{// Returns true if the drilldown report uses only multi-value parameters
		try
		{
			LoadReport lrpt = new LoadReport();
			Report rpt = null;
			if(getByteArray() == null)
			{
				rpt = lrpt.loadReportFromFile(filename);
			}
			else
			{
				rpt = lrpt.loadReportFromByteArray(getByteArray());
			}
			if(rpt.dbInfo == null || !(rpt.dbInfo instanceof IQueryFileInfo)) return(false);
			IQueryInParam inparam[] = ReportUtil.getInParam((IQueryFileInfo)rpt.dbInfo);
			for(int i = 0;i<inparam.length;i++)
			{
				if(!(inparam[i] instanceof IQueryMultiValueInParam)) return(false);
			}
			return(true);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return(false);
	}
}
