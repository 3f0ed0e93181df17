/*
 * Generates variants of a term by delegating to the Dictionary of the requested language, which
 * the Dictionaries cache builds on the first request for it.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;

import java.util.Set;

/**
 * Generates the linguistic variants of terms in any language, with the dictionary of that
 * language (see Dictionary.generateVariantTerms).
 */
public class VariantTermGenerator {

	private Dictionaries dictionaries = new Dictionaries();

	public VariantTermGenerator() throws GrouperException {
	}

	public Set<String> generateVariantTerms(String termForm, Language language) throws GrouperException {
		// A load failure surfaces here as GrouperException.
		return dictionaries.get(language).generateVariantTerms(termForm);
	}
}
