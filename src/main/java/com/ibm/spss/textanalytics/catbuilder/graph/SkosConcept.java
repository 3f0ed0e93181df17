/*
 * Keeps a concept's terms in insertion order and derives from them its display term and its
 * attested terms, which are those with a document count above zero. Attestation is worked out
 * again on each call from the terms' current counts, so it follows later count changes. Paths to
 * ancestors or descendants come from the inherited graph node and are rewrapped as value-equal
 * paths, so duplicates collapse in the returned set.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;
import com.qualara.tex.catbuilder.old.TxmGraphLink;
import com.qualara.tex.catbuilder.old.TxmGraphNode;
import com.qualara.tex.catbuilder.old.TxmGraphPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A concept of the semantic network: its synonymous terms (the first one is its display term) and
 * its generic/specific links (old.TxmGraphNode), from which the paths to its ancestors come.
 */
public class SkosConcept extends TxmGraphNode {

	/**
	 * The LinkedHashSet keeps the first added term first, and getDisplayTerm falls back to that
	 * term when none is attested.
	 */
	private final Set<SkosTerm> terms = new LinkedHashSet<SkosTerm>();

	public SkosConcept(String id) {
		super(id);
	}

	public boolean addTerm(SkosTerm term) {
		return terms.add(term);
	}

	boolean removeTerm(SkosTerm term) {
		return terms.remove(term);
	}

	public Set<SkosTerm> getTerms() {
		return terms;
	}

	public int getNbTerms() {
		return terms.size();
	}

	/**
	 * @return the first attested term, else the first term, else null
	 */
	public SkosTerm getDisplayTerm() {
		for (SkosTerm term : terms) {
			if (term.getNbDocs() > 0)
				return term;
		}
		return terms.isEmpty() ? null : terms.iterator().next();
	}

	public List<SkosTerm> getAttestedTerms() {
		List<SkosTerm> attested = new ArrayList<SkosTerm>();
		for (SkosTerm term : terms) {
			if (term.getNbDocs() > 0)
				attested.add(term);
		}
		return attested;
	}

	public int getNbAttestedTerms() {
		// A new list is built on every call, so each count or test costs one pass over the terms.
		return getAttestedTerms().size();
	}

	public boolean hasAttestedTerms() {
		return !getAttestedTerms().isEmpty();
	}

	public boolean isCorpusAttested() {
		return hasAttestedTerms();
	}

	/**
	 * @param linkType HAS_GEN (towards ancestors) or HAS_SPE (towards descendants)
	 * @return the paths from this concept to each top (or bottom) concept it reaches
	 */
	public Set<Path<SkosConcept>> getPaths(LinkType linkType) {
		// HAS_SPE and HAS_SPE_SEM walk towards specifics; every other link type, HAS_GEN_SEM
		// included, walks towards generics.
		TxmGraphLink.Type type = linkType == LinkType.HAS_SPE || linkType == LinkType.HAS_SPE_SEM
				? TxmGraphLink.Type.HAS_SPE : TxmGraphLink.Type.HAS_GEN;
		Set<Path<SkosConcept>> paths = new HashSet<Path<SkosConcept>>();
		for (TxmGraphPath<SkosConcept> path : this.<SkosConcept>getPaths(type))
			paths.add(new Path<SkosConcept>(path));
		return paths;
	}

	@Override
	public String toString() {
		return getForm() + terms;
	}
}
