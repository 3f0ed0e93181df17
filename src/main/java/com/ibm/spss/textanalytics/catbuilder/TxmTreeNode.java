package com.ibm.spss.textanalytics.catbuilder;

import java.util.List;

/**
 * A TxmTreeNode is the parent of a list of {@link TxmTree}s.
 *
 */
public interface TxmTreeNode extends TxmTree {
	
	/**
	 * Children are TxmTree instances, so a node may contain further nodes.
	 */
	public boolean add(TxmTree tree);
	public boolean contains(TxmTree tree);
	public TxmTree get(int index);
	public List<TxmTreeLeaf> getLeaves();
}
