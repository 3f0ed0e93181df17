/*
 * Immutable link of a source node, a target node and a LinkType, where links with equal ends and
 * the same type are equal, so a set of links keeps one copy per such triple.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A typed link from a source node to a target node.
 */
public class NodeLink {

	private final Node src;
	private final Node trg;
	private final LinkType type;

	public NodeLink(Node src, Node trg, LinkType type) {
		this.src = src;
		this.trg = trg;
		this.type = type;
	}

	public Node getSrc() {
		return src;
	}

	public Node getTrg() {
		return trg;
	}

	public LinkType getType() {
		return type;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the three fields equals compares, tolerating nulls, so equal links hash
		// alike; node equality is Node's own equals.
		int result = 31 + (src == null ? 0 : src.hashCode());
		result = 31 * result + (trg == null ? 0 : trg.hashCode());
		return 31 * result + (type == null ? 0 : type.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof NodeLink))
			return false;
		NodeLink other = (NodeLink) obj;
		return type == other.type
				&& (src == null ? other.src == null : src.equals(other.src))
				&& (trg == null ? other.trg == null : trg.equals(other.trg));
	}

	@Override
	public String toString() {
		return src.getName() + " -" + type + "-> " + trg.getName();
	}
}
