/*
 * Describes one term form with its optional type, document count, flags and follow forms, and ties
 * it to the Concept that holds its synonyms. Every new term builds its own single-term concept,
 * and package code can move it to another one through setConcept. getSynonymSet, getSpecifics and
 * getGenerics read through whichever concept the term holds at call time. Equality and hash depend
 * on the form alone, so two terms with the same form collide in a concept's term set.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A lead term of the term graph, with its follow forms, its type and its document count. Its
 * synonyms are the other lead terms of its concept; generic/specific links are held by the
 * concepts (see {@link Concept}). Successor of old.TxmLeadTerm, whose follow and equivalent sets
 * it keeps under the names its callers use.
 */
public class LeadTerm {

	private final String form;
	private Type type = null;
	private Concept concept;
	/**
	 * Allocated only by the first addFollow; until then getFollows hands out an immutable empty
	 * set.
	 */
	private Set<String> follows = null;
	/**
	 * -1 means the count is unknown; toString_FULL leaves it out then, and Concept.getNbDocs uses
	 * it as its floor.
	 */
	private int nbDocs = -1;
	private boolean corpusAttested = true;
	private boolean categoryStopTerm = false;

	public LeadTerm(String form) {
		this.form = form;
		// The new concept keeps a reference to this term and takes its name from the form, so term
		// and concept are created together.
		this.concept = new Concept(this);
	}

	public String getForm() {
		return form;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * @return the concept (synonym set) of this term; never null
	 */
	public Concept getConcept() {
		return concept;
	}

	/**
	 * Changes only this term's reference; neither concept's term set is touched here.
	 */
	void setConcept(Concept concept) {
		this.concept = concept;
	}

	public boolean isCorpusAttested() {
		return corpusAttested;
	}

	public void setCorpusAttested(boolean corpusAttested) {
		this.corpusAttested = corpusAttested;
	}

	public int getNbDocs() {
		return nbDocs;
	}

	public void setNbDocs(int nbDocs) {
		this.nbDocs = nbDocs;
	}

	public boolean isCategoryStopTerm() {
		return categoryStopTerm;
	}

	public void setIsCategoryStopTerm(boolean categoryStopTerm) {
		this.categoryStopTerm = categoryStopTerm;
	}

	public boolean hasFollow(String followForm) {
		// Returns false before any follow was added, without creating the set.
		return follows != null && follows.contains(followForm);
	}

	boolean addFollow(String followForm) {
		if (follows == null)
			follows = new LinkedHashSet<String>();
		// Returns false when the form is already a follow, since the set keeps one copy.
		return follows.add(followForm);
	}

	public Set<String> getFollows() {
		// Once allocated, the returned set is live, so callers see later additions.
		return follows == null ? Collections.<String>emptySet() : follows;
	}

	/**
	 * @return this term and its synonyms (the terms of its concept)
	 */
	public Set<LeadTerm> getSynonymSet() {
		// Copies the concept's set, so the caller may change the result without touching the
		// concept; this term is part of it.
		return new LinkedHashSet<LeadTerm>(concept.getTermSet());
	}

	/**
	 * @return the concepts directly more specific than this term's concept
	 */
	public Iterable<Concept> getSpecifics() {
		return concept.getSpecificConcepts();
	}

	public Iterable<Concept> getGenerics() {
		return concept.getGenericConcepts();
	}

	/**
	 * Form, type, document count, follows, synonyms and specifics, for logs.
	 */
	public String toString_FULL() {
		// For form car with no type, 12 docs, no follows, the synonym automobile and no specifics,
		// this gives "car <> (12) synonyms=[automobile] specifics=[]".
		StringBuilder sb = new StringBuilder(form);
		sb.append(" <").append(type == null ? "" : type.getName()).append('>');
		if (nbDocs >= 0)
			sb.append(" (").append(nbDocs).append(')');
		if (follows != null)
			sb.append(" follows=").append(follows);
		sb.append(" synonyms=[");
		int i = 0;
		// Lists the other terms of the concept, skipping this one by identity; i counts the names
		// already written, so a separator goes before every name after the first.
		for (LeadTerm syn : concept.getTermSet()) {
			if (syn == this)
				continue;
			if (i++ > 0)
				sb.append(", ");
			sb.append(syn.getForm());
		}
		sb.append("] specifics=").append(concept.getSpecificConcepts());
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// Hashes the form alone, matching equals, so type, counts and concept play no part in set
		// or map lookups.
		return form.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return form.equals(((LeadTerm) obj).form);
	}

	@Override
	public String toString() {
		return form;
	}
}
