/*
 * Declares a factory building an ATreeNode from level info and a key.
 */
package sellerio.reportdesigner.queryproc;

public interface ITreeNodeFactory {
	abstract ATreeNode createATreeNode(TreeLevelInfo levelInfo,
			ICollationKey key) throws Exception;
}
