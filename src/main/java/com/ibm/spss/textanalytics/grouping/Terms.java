/*
 * Caches Term objects by form: the first request for a form tokenizes it with the Dictionary and
 * takes each token's Component from one shared inventory; later requests return the same Term.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.HashMap;
import java.util.Map;

/**
 * Factory of terms: a term is split into components with the dictionary, and its components are
 * taken from (or added to) one component inventory, held in memory or on disk.
 */
public class Terms {

	private Dictionary dictionary;
	private Components components;
	private Map<String, Term> terms = new HashMap<String, Term>();

	public Terms(Dictionary dictionary, boolean useDisk) {
		this.dictionary = dictionary;
		// useDisk picks a disk-backed or in-memory component inventory, fixed for this instance's
		// lifetime.
		this.components = useDisk ? Components.newInstance_DISK(dictionary) : Components.newInstance_MEMORY(dictionary);
	}

	/**
	 * @return the term of the given form, created with its components if it does not exist yet
	 */
	public Term createTermInstance(String termForm) {
		Term term = terms.get(termForm);
		if (term == null) {
			term = new Term(termForm);
			for (String compForm : dictionary.tokenize(termForm)) {
				// getOrCreate means a component recurring across terms comes from the one
				// inventory rather than being made per term.
				term.addComponent(components.getOrCreate(compForm));
			}
			terms.put(termForm, term);
		}
		return term;
	}
}
