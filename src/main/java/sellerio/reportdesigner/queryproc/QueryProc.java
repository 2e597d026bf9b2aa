package sellerio.reportdesigner.queryproc;

import java.io.PrintStream;
import java.sql.Types;
import java.util.Enumeration;

import sellerio.reportdesigner.util.IRSMetaData;
import sellerio.reportdesigner.util.IResultSet;
import sellerio.reportdesigner.util.internal.IQueryProcInfo;

/**
 * Builds a tree from the input rows. The root has one level for the selection column, then one
 * level per group column, and the leaf level holds the aggregates. Subclasses supply the
 * RECProvider, which gives rounding, collation and enumeration of category points.
 */
public abstract class QueryProc implements IQueryProc, ITreeNodeFactory, IAggregatorFactory
{
	//
	// Define error msg strings
	//
	static final String NO_METADATA = "Input metadata not yet available";
	//
	// Limit on number of children of any category field.
	//
	static final int MAX_CHILDREN = 500;
	
	//
	// Initialization required to be done only once.
	//
	static boolean init = false;
	
	//
	// If this is true, the columns of each input row are read
	// in ascending column order before the row is added to the
	// tree.
	//
	boolean useObjectBuffer;
	//
	// Input ResultSet.
	//
	IResultSet rs;
	//
	// Input metadata.
	//
	IRSMetaData md;
	//
	// Selection, category & aggregate column numbers.
	//
	int mainCol = -1;
	int [] groupCols;
	int[] aggrColNo;
	int [] aggrOp;
	//
	// Selection range.
	//
	Object lBoundVal;
	Object uBoundVal;
	//
	// Linear output flag (true = linear output, false = categorical output)
	//
	boolean isLinear = false;
	//
	// Rounding flag.  
	//
	// 		true = there will be rounded category points 
	//
	// 		false = no rounding; category points will be 
	//				to the actual data values
	//
 	boolean isCatRounded;
 	
 	//
 	// Output tree
 	//
 	ATreeNode tree;
 	TreeLevelInfo rootInfo;
 	//
 	// RECProvider
 	//
 	IRECProvider rec;
 	//
 	// Column Sort index
 	//
 	int [] indexMap;
 	//
 	// public constructor
 	//
	public QueryProc (boolean useObjectBuffer)
	{
		this.useObjectBuffer = useObjectBuffer;
		// The node and aggregator factories are static on ATreeNode. Only the first QueryProc
		// constructed registers itself, and later instances never replace it.
		if (!init)
		{
			ATreeNode.setNodeFactory (this);
			ATreeNode.setAggrFactory (this);
			init = true;
		}
	}
	
	public void setInputResultSet (IResultSet resultSet)
	{
		rs = resultSet;
	}
	public void setSelectionCol (int colNo)
	{
		mainCol = colNo;
	}
	public void setGroupColList (int [] gCols)
	{
		groupCols = gCols;
	}
	public void setAggregateList (int[] colNo, int [] aggr)
	{
		aggrColNo = colNo;
		aggrOp = aggr;
	}
	public void setLinearOutput (boolean isLinear)
	{
		this.isLinear = isLinear;
	}
	public boolean isLinearOutput ()
	{
		return isLinear;
	}
	public void setSelectionRange (Object lBound, Object uBound) 
	{
		lBoundVal = lBound;
		uBoundVal = uBound;
	}
	public Object getSelectionLBound ()
	{
		return lBoundVal;
	}
	
	public Object getSelectionUBound ()
	{
		return uBoundVal;
	}
	
	public void setRounded(boolean round)
	{
		isCatRounded = round;
	}
	
	public boolean isRounded()
	{
		return isCatRounded;
	}
	
	public IResultSet getOutputRows() throws Exception
	{	
		// The tree exists only after run() has completed.
		if (tree == null)
			throw new IllegalArgumentException ("Result not ready");
		IResultSet rs = new TreeResultSet (md, tree);
		//
		// Make an outer join only if it is a linear timeline
		//
		if (isLinear)
		{
			//
			// If lbound and/or ubound are supplied, use them.  Otherwise
			// set them to the smallest and largest 'real' categories under
			// root.
			//
			Object lb = lBoundVal != null ? lBoundVal : tree.getSmallestChild().getId();
			Object ub = uBoundVal != null ? uBoundVal : tree.getLargestChild().getId();
			// Column 1 of the tree result set is the selection column, the first level below the
			// root. For string processors getEnumeration always throws, so linear output fails
			// there.
			Enumeration e = rec.getEnumeration(lb, ub);
			return new OuterJoin (rs, e, 1, rec.getCollator());
		}
		else
			return rs;
	}
	
	//
	// 
	// Make sure that the input specification is valid.  Attempting to do this
	// during set methods won't work, since the metadata may not be set yet.
	// So do it at run() time.
	//
	//
	void verifyInput () throws Exception
	{
		md = rs.getMetaData();
		if (md == null)
			throw new IllegalArgumentException (NO_METADATA);
		int numCols = md.getColumnCount();
		// Column numbers are 1-based, so 0 and negatives are rejected.
		if (mainCol <= 0 || mainCol > numCols)
			throw new IllegalArgumentException ("Invalid category column :"+mainCol);
		if (groupCols != null)
		{
			for (int i = 0; i < groupCols.length; i++)
			{
				if (groupCols[i] <= 0 || groupCols[i] > numCols)
					throw new IllegalArgumentException ("Invalid group column :"+groupCols[i]);
			}
		}
		//
		// Check that aggregate columns are valid.
		//
		if ((aggrColNo == null) || (aggrOp == null))
			throw new IllegalArgumentException ("Aggregates not specified!");
		// On a bad column or operator, both aggregate lists are cleared. A later run then fails
		// with "Aggregates not specified!" until setAggregateList is called again.
		for (int i = 0; i < aggrColNo.length; i++)
		{
			if (aggrColNo[i] <= 0 || aggrColNo[i] > numCols)
			{
				int badCol = aggrColNo[i];
				aggrOp = null;
				aggrColNo = null;
				throw new IllegalArgumentException ("Invalid aggregate column :"+badCol);
			}
		}
		for (int i = 0; i < aggrOp.length; i++)
		{
			// Operators 0 to 4 pass this check.
			if (aggrOp[i] < 0 || aggrOp[i] > 4)
			{
				int badOp = aggrOp[i];
				aggrOp = null;
				aggrColNo = null;
				throw new IllegalArgumentException ("Invalid aggregate operator :"+badOp);
			}
			//
			// Every aggregate except count (0) needs a numeric column.
			//
			if (aggrOp[i] != 0)
			{
				if (!isNumeric(md.getColumnType(aggrColNo[i])))
				{
					throw new IllegalArgumentException("Non-numeric aggregate column :"+aggrColNo[i]);
				}
			}
		}
	}

	/**
	 * Takes java.sql.Types codes. Types such as BIT, CHAR or DATE count as non-numeric.
	 */
	boolean isNumeric (int sqlType)
	{
		return (sqlType == Types.INTEGER ||
				sqlType == Types.FLOAT ||
				sqlType == Types.DOUBLE ||
				sqlType == Types.REAL || 
				sqlType == Types.NUMERIC || 
				sqlType == Types.DECIMAL ||
				sqlType == Types.TINYINT ||
				sqlType == Types.SMALLINT ||
				sqlType == Types.BIGINT);
	}
	
	public void setInputInfo (IQueryProcInfo info)
	{
		setSelectionCol (info.getSelectionCol());
		setGroupColList (info.getGroupCols());
		setAggregateList (info.getAggrCols(), info.getAggrOps());
		setLinearOutput (info.isLinearOutput());
		setSelectionRange (info.getSelectionLBound(), info.getSelectionUBound());
		setRounded (info.isRounded());
		// The interval setters are called only when rounding is on, so a processor that never
		// rounds never receives them.
		if (isRounded())
		{
			setRoundingIntervalUnit (info.getRoundingIntervalUnit());
			setRoundingIntervalSize (info.getRoundingIntervalSize());
		}
	}

	/**
	 * verifyInput must come first because it sets md, which the level infos read. Rows are loaded
	 * only after the whole level chain exists.
	 */
	public void run () throws Exception
	{
		verifyInput();
		//
		// Set up RECProvider & root node
		//
		rec = newRECProvider();
		// The root level's column is 1, and the root's collator is the TreeLevelInfo itself.
		rootInfo = new TreeLevelInfo(md, 1);
		rootInfo.setMaxChildren(MAX_CHILDREN);
		TreeLevelInfo t = rootInfo;
		// Each setChildCol creates a fresh child level, so the chain is built top-down: selection
		// column, group columns in order, and finally the leaf.
		t.setChildCol(mainCol);
		t = t.getChildInfo();
		IRoundingFunc rf = rec.getRoundingFunc();
		// Range-only mode is requested when rounding is off. StringRECProvider throws if asked to
		// round.
		rf.setRangeOnly(!isRounded());
		t.setRoundingFunc (rec.getRoundingFunc());
		t.setCollator ((ICollator) rec);
		t.setMaxChildren (MAX_CHILDREN);
		// 
		// Loop over group-by columns, creating TreeLevelInfo's.
		//
		for (int i = 0; groupCols != null && i < groupCols.length; i++)
		{
			t.setChildCol (groupCols[i]);
			t = t.getChildInfo();
			t.setMaxChildren (MAX_CHILDREN);
		}
		//
		// Create the tree
		//
		t.setAggregateList (aggrColNo, aggrOp);
		// Aggregates were set only on the last level. The root key is "ROOT", built by the root
		// level's own collator.
		tree = ATreeNode.getNodeFactory().createATreeNode(rootInfo,  rootInfo.getCollator().getCollationKey("ROOT"));
		//
		// Traverse the input result set and place the rows into the tree.
		// If useObjectBuffer is set, the used columns of each row are
		// read in ascending column order before the row is added.
		//
		indexMap = null;
		// indexMap is cleared before and after the load, so the column order is rebuilt from the
		// current column lists.
		while (rs.next())
		{
			if (useObjectBuffer)
				makeObjectBuffer (rs);
			tree.addRow(rs);
		}
		indexMap = null;
	}

	
	public void printResultSet(PrintStream out) throws Exception
	{
		IResultSet ors = getOutputRows();
		IRSMetaData omd = ors.getMetaData();
		int numCols = omd.getColumnCount();
		for (int i =1; i <= numCols; i++)
		{
			out.print (omd.getColumnName(i)+"("+omd.getColumnType(i)+")"+"\t");
		}
		out.println("");
		while (ors.next())
		{
			for (int i =1; i <= numCols; i++)
			{
				out.print (ors.getObject(i)+"\t");
			}
			out.println("");
		}
		ors.close();
	}
	public ATreeNode createATreeNode(TreeLevelInfo info, ICollationKey key) throws Exception
	{
		return new VecTreeNode(info, key);	
	}

	public Aggregator createAggregator(int func, int sqlType)
	{
		switch (func)
		{
			case 0 : return new AggrCount();
			case 1 :
			case 2 : return new AggrMinMax(sqlType, func);
			case 3 : return new AggrSum (sqlType);
			case 4 : return new AggrAvg(sqlType);
			default:
				throw new IllegalArgumentException("Invalid aggregate type :"+func);
		}
	}

	abstract IRECProvider newRECProvider();
	
	//
	// Read each used column of the current row once, in ascending column order.
	//
	void makeObjectBuffer(IResultSet rs) throws Exception
	{
		// indexMap always holds at least mainCol, so index 0 exists. Being sorted, it lets repeats
		// be skipped: {2,2,3,5} reads columns 2, 3 and 5 once each.
		if (indexMap == null)
			sortColIndex();
		int lastValue = indexMap [0];
		rs.getObject (lastValue);
		int arraySize = indexMap.length;
		for (int i = 1; i < arraySize; i++)
		{
			int curValue = indexMap[i];
			if (curValue > lastValue)
			{
				rs.getObject (curValue);
				lastValue = curValue;
			}
		}
	}
	
	public int[] getSortedColIndex()
	{
		if (indexMap == null)
			sortColIndex();
		return indexMap;
	}
	
	/**
	 * Collects the aggregate, group and selection columns and sorts them ascending, keeping
	 * duplicates. For example, aggregates {4,2}, group {3} and selection 2 give {4,2,3,2}, which
	 * sorts to {2,2,3,4}.
	 */
	private void sortColIndex()
	{
		int nAggregator = ((aggrColNo ==null) ? 0 : aggrColNo.length);
		int nGroupBy = (groupCols == null) ? 0 : groupCols.length;
		int bufferSize = nAggregator + nGroupBy + 1;
		indexMap = new int[bufferSize];
		// Aggregator columns
		for (int i = 0; i < nAggregator; i++)
			indexMap[i] = aggrColNo[i];
		// Group by
		for(int i = 0; i < nGroupBy; i++)
			indexMap[i + nAggregator] = groupCols[i];
		// Category field
		indexMap[bufferSize-1] = mainCol;
		// Sort index in ascending order
		for(int i = 0; i < bufferSize-1; ++i)
		{
			// A plain exchange sort. The list is only as long as the used columns.
			for(int j = i+1; j < bufferSize; ++j)
			{
				// swap i-column and j-column
				int value1 = indexMap[i];
				int value2 = indexMap[j];
				if(value1 > value2)
				{
					int temp = value1;
					indexMap[i] = value2;
					indexMap[j] = temp;
				}
			}
		}
	}
}
