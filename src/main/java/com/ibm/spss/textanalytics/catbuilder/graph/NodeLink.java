/*
 * Immutable directed link from a source concept to a target concept, tagged with a LinkType;
 * equality is identity, since equals is not overridden.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A typed link between two concepts of the term graph (anti-links, for instance).
 */
public class NodeLink {

	private final Concept src;
	private final Concept trg;
	private final LinkType linkType;

	public NodeLink(Concept src, Concept trg, LinkType linkType) {
		this.src = src;
		this.trg = trg;
		this.linkType = linkType;
	}

	public Concept getSrc() {
		return src;
	}

	public Concept getTrg() {
		return trg;
	}

	public LinkType getType() {
		return linkType;
	}

	/**
	 * @return the extremity that is not the given one (the source when the given one is neither)
	 */
	public Concept getOtherExtremity(Concept extremity) {
		// When both ends equal the given concept, that concept is returned, because the check
		// tests the target first.
		return trg.equals(extremity) ? src : trg;
	}
}
