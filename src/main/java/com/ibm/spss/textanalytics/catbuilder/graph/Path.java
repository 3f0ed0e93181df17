/*
 * Gives graph paths value equality, so a set of paths drops repeats: two paths are equal when they
 * have the same length and equal nodes at each position. The hash combines the node hashes in that
 * order, so it agrees with equals.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.qualara.tex.catbuilder.old.TxmGraphNode;
import com.qualara.tex.catbuilder.old.TxmGraphPath;

/**
 * A path of graph nodes (old.TxmGraphPath), equal to another path with the same nodes in the same
 * order, so that paths can be kept in sets.
 */
public class Path<T extends TxmGraphNode> extends TxmGraphPath<T> {

	public Path() {}

	public Path(TxmGraphPath<T> toBeCopied) {
		super(toBeCopied);
	}

	@Override
	public int hashCode() {
		// This is the same combining as List.hashCode: nodes with hashes 3 then 5 give
		// 31*(31*1+3)+5 = 1059.
		int result = 1;
		for (int i = 0; i < length(); i++)
			result = 31 * result + get(i).hashCode();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Path))
			return false;
		Path<?> other = (Path<?>) obj;
		if (other.length() != length())
			return false;
		for (int i = 0; i < length(); i++) {
			if (!get(i).equals(other.get(i)))
				return false;
		}
		return true;
	}
}
