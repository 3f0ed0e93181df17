/*
 * Keeps each node's links in an EnumMap from stored link type to a set holding both the links
 * leaving and the links reaching this node, so readers filter by which end is this node. getLinks
 * and getTargets answer a virtual type by switching to its inverse type and to the other end of
 * each link, and findRecursive walks getLinks depth-first, using the caller's visited set to stop
 * on cycles.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A named graph node with typed links. A link is held by both of its end nodes, under its own
 * type. Links of a virtual type (see LinkType.isVirtual) are stored as the inverse link, from the
 * other node to this one: asking for the links of a virtual type returns the links of the inverse
 * type that point to this node.
 */
public abstract class Node {

	protected String name;
	protected int nbDocs = 0;
	/**
	 * A type gets an entry only once ensureLinks is called for it; types without links have none.
	 */
	private Map<LinkType, Set<NodeLink>> links = new EnumMap<LinkType, Set<NodeLink>>(LinkType.class);

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setNbDocs(int nbDocs) {
		this.nbDocs = nbDocs;
	}

	/**
	 * The set of links stored under the given (stored, i.e. non virtual) type, created if needed.
	 * It holds the links leaving this node and the links arriving at it.
	 */
	protected Set<NodeLink> ensureLinks(LinkType linkType) {
		Set<NodeLink> typeLinks = links.get(linkType);
		if (typeLinks == null) {
			typeLinks = new HashSet<NodeLink>();
			links.put(linkType, typeLinks);
		}
		return typeLinks;
	}

	/**
	 * The links of the given type seen from this node: for a stored type the links leaving this
	 * node, for a virtual type the inverse links arriving at it. Never null.
	 */
	public Set<NodeLink> getLinks(LinkType linkType) {
		boolean virtual = linkType.isVirtual();
		Set<NodeLink> stored = links.get(virtual ? linkType.inverse() : linkType);
		if (stored == null)
			return Collections.emptySet();
		// Callers get a fresh set they may change without affecting the stored links; the no-entry
		// case instead returns the immutable Collections.emptySet.
		Set<NodeLink> result = new HashSet<NodeLink>();
		for (NodeLink link : stored) {
			// With a stored link a -T-> b, a.getLinks(T) returns it, and for a virtual V whose
			// inverse is T, b.getLinks(V) returns it; == requires this very object at that end.
			if ((virtual ? link.getTrg() : link.getSrc()) == this)
				result.add(link);
		}
		return result;
	}

	/**
	 * The nodes at the other end of the links of the given type (see getLinks).
	 */
	@SuppressWarnings("unchecked")
	public <T extends Node> Set<T> getTargets(LinkType linkType) {
		boolean virtual = linkType.isVirtual();
		Set<T> targets = new HashSet<T>();
		for (NodeLink link : getLinks(linkType)) {
			targets.add((T) (virtual ? link.getSrc() : link.getTrg()));
		}
		return targets;
	}

	public <T extends Node> Set<T> getTargetNodes(LinkType linkType) {
		return getTargets(linkType);
	}

	/**
	 * Search the links of the given type, hop by hop, for a path from this node to trg.
	 * @return the last link of the path found, or null if trg cannot be reached
	 */
	@SuppressWarnings("unchecked")
	public <T extends Node> NodeLink findRecursive(LinkType linkType, T trg, Set<T> visited) {
		boolean virtual = linkType.isVirtual();
		for (NodeLink link : getLinks(linkType)) {
			Node next = virtual ? link.getSrc() : link.getTrg();
			if (next.equals(trg))
				return link;
			// A node already in visited is not expanded again, so the search ends on cycles; it
			// returns the first path found depth-first, not the shortest.
			if (visited.add((T) next)) {
				NodeLink found = next.findRecursive(linkType, trg, visited);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
