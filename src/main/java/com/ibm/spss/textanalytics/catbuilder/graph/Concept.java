/*
 * Groups lead terms into one concept, keeping them in insertion order, and places that concept in
 * the term graph as a TxmGraphNode named after its first term's form. Generic and specific
 * neighbours are read through live(), which casts each one to Concept, drops empty ones and sorts
 * the rest by name. A concept left without terms therefore drops out of walks and of isTop.
 * LeadTerm creates one concept per term and reaches its synonyms through getTermSet, which returns
 * the live set, not a copy.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.LinkType;
import com.qualara.tex.catbuilder.old.TxmGraphNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of the term graph: a set of synonymous lead terms. Generic/specific links between
 * concepts are the HAS_SPE/HAS_GEN links of {@link TxmGraphNode} (no reflexive, redundant or
 * cyclic link is added). A concept emptied by a synonym merge stays out of every walk.
 */
public class Concept extends TxmGraphNode {

	private final Set<LeadTerm> terms = new LinkedHashSet<LeadTerm>();
	/**
	 * Created only by the first addAntiLink, so a concept without anti-links holds no set.
	 */
	private Set<NodeLink> antiLinks = null;
	private boolean corpusAttested = true;

	protected Concept(String name) {
		super(name);
	}

	/**
	 * LeadTerm's constructor calls this, so every new lead term starts alone in its own concept.
	 */
	Concept(LeadTerm term) {
		super(term.getForm());
		terms.add(term);
	}

	public String getName() {
		return getForm();
	}

	public Iterable<LeadTerm> getTerms() {
		return terms;
	}

	Set<LeadTerm> getTermSet() {
		return terms;
	}

	public int getNbTerms() {
		return terms.size();
	}

	boolean isEmpty() {
		// Concepts that report isTextLink stay live even with no terms; here isTextLink is always
		// false, so only a subclass that overrides it can be termless yet live.
		return terms.isEmpty() && !isTextLink();
	}

	/**
	 * @return the type of the first typed term, or null
	 */
	public Type getType() {
		for (LeadTerm term : terms) {
			if (term.getType() != null)
				return term.getType();
		}
		return null;
	}

	/**
	 * @return the largest document count of its terms
	 */
	public int getNbDocs() {
		// Starts at -1, the LeadTerm default for an unknown count, so a concept with no terms
		// returns -1.
		int nbDocs = -1;
		for (LeadTerm term : terms)
			nbDocs = Math.max(nbDocs, term.getNbDocs());
		return nbDocs;
	}

	public boolean isTextLink() {
		return false;
	}

	public boolean isCorpusAttested() {
		return corpusAttested;
	}

	public void setCorpusAttested(boolean corpusAttested) {
		this.corpusAttested = corpusAttested;
	}

	public Iterable<NodeLink> getAntiLinks() {
		return antiLinks == null ? Collections.<NodeLink>emptySet() : antiLinks;
	}

	public void addAntiLink(Concept other) {
		if (antiLinks == null)
			antiLinks = new LinkedHashSet<NodeLink>();
		// The link runs from this concept to other; nothing is added on other's side.
		antiLinks.add(new NodeLink(this, other, LinkType.HAS_ANTI));
	}

	public boolean addSpecificConcept(Concept specific) {
		return addSpecific(specific);
	}

	/**
	 * @return the live concepts directly more specific than this one, by name
	 */
	public List<Concept> getSpecificConcepts() {
		return live(getSpecifics());
	}

	public List<Concept> getGenericConcepts() {
		return live(getGenerics());
	}

	public boolean isTop() {
		// Only live generics count, so a concept whose generics were all emptied is a top.
		return getGenericConcepts().isEmpty();
	}

	private static List<Concept> live(Set<TxmGraphNode> nodes) {
		List<Concept> concepts = new ArrayList<Concept>();
		for (TxmGraphNode node : nodes) {
			// Assumes every neighbour in the graph is a Concept; any other TxmGraphNode would
			// raise ClassCastException here.
			Concept concept = (Concept) node;
			if (!concept.isEmpty())
				concepts.add(concept);
		}
		// Sorting by name makes walk order independent of the order in which links were added.
		Collections.sort(concepts, BY_NAME);
		return concepts;
	}

	/**
	 * Uses String.compareTo, so the order is case-sensitive, with uppercase ASCII letters before
	 * lowercase ones.
	 */
	static final java.util.Comparator<Concept> BY_NAME = new java.util.Comparator<Concept>() {
		public int compare(Concept c1, Concept c2) {
			return c1.getName().compareTo(c2.getName());
		}
	};

	@Override
	public String toString() {
		// Prints the name followed by the terms, for example car[car, automobile].
		return getName() + terms;
	}
}
