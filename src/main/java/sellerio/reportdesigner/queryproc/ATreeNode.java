package sellerio.reportdesigner.queryproc;

import java.util.Enumeration;

import sellerio.reportdesigner.util.IRow;

/**
 * All tree nodes in the data structure tree are extended from this class.
 * setNodeFactory(...) and setAggrFactory(...) should be called with
 * appropriate factories before constructing the first node.
 */
public abstract class ATreeNode {
    /**
     * These factories are shared by every node. The setters are synchronized but the getters are
     * not.
     */
    protected static ITreeNodeFactory nodeFactory = null;

    protected static IAggregatorFactory aggrFactory = null;

    ICollationKey key;

    TreeLevelInfo info;

    Aggregator[] aggregator;

    IRoundingFunc childRoundingFunc;

    int childColId;

    /** Sets the node factory for creating child tree nodes. */
    public static synchronized void setNodeFactory(ITreeNodeFactory factory) {
        nodeFactory = factory;
    }

    /** Returns the node factory used by all tree node objects. */
    protected static ITreeNodeFactory getNodeFactory() {
        return nodeFactory;
    }

    /** Sets the aggregator factory for creating aggregation objects. */
    public static synchronized void setAggrFactory(IAggregatorFactory factory) {
        aggrFactory = factory;
    }

    /** Returns the aggregator factory used by all tree node objects. */
    protected static IAggregatorFactory getAggrFactory() {
        return aggrFactory;
    }

    /** Constructs a tree node using the given info and id. */
    public ATreeNode(TreeLevelInfo nodeInfo, ICollationKey keyId)
        throws Exception {
        // Both are required, because every later method dereferences info or key.
        if (nodeInfo == null || keyId == null) {
            throw new IllegalArgumentException("Null tree node information");
        }

        info = nodeInfo;
        key = keyId;

        // Only leaf nodes own aggregators, one per aggregate in info. On inner nodes aggregator
        // stays null.
        if (info.isLeaf()) {
            aggregator = new Aggregator[info.getAggregateCount()];

            for (int i = 0; i < aggregator.length; i++) {
                int col = info.getAggregateCol(i);
                // aggrFactory must already be set, otherwise this throws NullPointerException. The
                // aggregator is given the aggregated column's type.
                aggregator[i] = aggrFactory.createAggregator(info
                    .getAggregateOp(i), info.getColType(col));
            }
        } else {
            // Inner nodes cache the child level's id column and rounding function, so addRow does
            // not look them up for every row.
            TreeLevelInfo child = info.getChildInfo();
            childColId = child.getIdCol();
            childRoundingFunc = child.getRoundingFunc();
        }
    }

    /** Returns the collation key associated with this node. */
    public ICollationKey getKey() {
        return key;
    }

    /** Returns the ID associated with this node. */
    public Object getId() {
        return key.getSourceObject();
    }

    /** Returns this node's level info associated with this node. */
    public TreeLevelInfo getInfo() {
        return info;
    }

    /** Returns the child count. */
    public abstract int getChildCount();

    /** Returns the sub tree count of this node. */
    public abstract int getSubTreeCount();

    /**
     * Adds a row to this tree and its contained subtrees. Aggregations will be
     * performed hierarchically.
     */
    public void addRow(IRow row) throws Exception {
        if (info.isLeaf()) {
            performAggregate(row);
        } else {
            // A row whose child id is null is dropped and is not aggregated at any level below.
            Object id = row.getObject(childColId);
            if (id == null) {
                return;
            }

            if (childRoundingFunc != null) {
                // Rounding can group several raw ids under one child. If it returns null, the row
                // is dropped as well.
                id = childRoundingFunc.roundOff(id);
            }
            if (id != null) {
                ATreeNode child = getChild(id);
                // getChild may return null, in which case the row is ignored.
                if (child != null) {
                    child.addRow(row);
                }
            }
        }
    }

    /** Returns the child matching to the id. */
    protected abstract ATreeNode getChild(Object id) throws Exception;

    /** Returns the smallest child in the subtree. */
    public abstract ATreeNode getSmallestChild();

    /** Returns the largest child in the subtree. */
    public abstract ATreeNode getLargestChild();

    /** Returns an enumeration for children of this node. */
    public abstract Enumeration sortedChildren();

    /** Performs aggregation for this node for the current row being processed. */
    protected void performAggregate(IRow row) throws Exception {
        for (int i = 0; i < aggregator.length; i++) {
            aggregator[i].aggregate(row.getObject(info.getAggregateCol(i)));
        }
    }

    /** Returns the aggregation result at the given index. */
    public Object getAggregateResult(int index) {
        // Throws for any index outside the range of aggregators on a leaf node.
        if (index >= 0 && index < aggregator.length) {
            return aggregator[index].getResult();
        } else {
            throw new IllegalArgumentException("No aggregate at index :"
                + index);
        }
    }

}
