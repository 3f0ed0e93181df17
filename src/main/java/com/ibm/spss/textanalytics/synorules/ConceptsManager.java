/*
 * Keeps one Concept per form, in the order first seen. addConcept counts occurrences, and
 * setLeadterm ties a concept to a leadterm, adding the leadterm's form if it is new.
 * computeFollowTerms derives the reverse links from those ties, so it must run again after
 * leadterms change.
 */
package com.ibm.spss.textanalytics.synorules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The extracted concepts, by form, with their leadterm/followterm grouping.
 */
public class ConceptsManager {

	/** The type given to concepts added by form only */
	static final String DEFAULT_TYPE = "Unknown";

	/**
	 * Forms are compared exactly, so forms that differ only in case are separate concepts.
	 */
	private Map<String, Concept> concepts = new LinkedHashMap<String, Concept>();

	public ConceptsManager() {
	}

	/**
	 * Add an occurrence of a concept: a new concept has 1 occurrence, a known one one more.
	 */
	public void addConcept(String form) {
		Concept concept = concepts.get(form);
		if (concept == null) {
			// A new form gets the "Unknown" type and one occurrence.
			concepts.put(form, new Concept(form, DEFAULT_TYPE, 1));
		} else {
			concept.setNbOcc(concept.getNbOcc() + 1);
		}
	}

	public int getNbConcepts() {
		return concepts.size();
	}

	/**
	 * @return the concepts, in the order they were added (a copy: concepts may be added meanwhile)
	 */
	public List<Concept> getConcepts() {
		return new ArrayList<Concept>(concepts.values());
	}

	/**
	 * Make the concept of the given form (added, with no occurrence, if unknown) the leadterm of
	 * the concept; a concept that is its own leadterm stays a leadterm.
	 */
	public void setLeadterm(Concept concept, String leadtermForm) {
		Concept leadterm = concepts.get(leadtermForm);
		if (leadterm == null) {
			// A leadterm first met here takes the concept's type and 0 occurrences; a known
			// leadterm keeps its own type and count.
			leadterm = new Concept(leadtermForm, concept.getType(), 0);
			concepts.put(leadtermForm, leadterm);
		}
		// Given its own form, the concept becomes its own leadterm.
		concept.setLeadterm(leadterm);
	}

	/**
	 * Fill the followterm list of each leadterm with the concepts that have it as leadterm.
	 */
	public void computeFollowTerms() {
		// Every followterm list is cleared before any is filled, so that a repeated call rebuilds
		// the lists rather than adding to them.
		for (Concept concept : concepts.values()) {
			concept.getFollowterms().clear();
		}
		for (Concept concept : concepts.values()) {
			Concept leadterm = concept.getLeadterm();
			// A concept with no leadterm, or that is its own leadterm, is added to no followterm
			// list.
			if (leadterm != null && leadterm != concept) {
				leadterm.addFollowterm(concept);
			}
		}
	}
}
