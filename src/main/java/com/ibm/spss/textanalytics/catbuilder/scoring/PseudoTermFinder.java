/*
 * Collects, for each slot type name, the terms that fill text-link slots but are not lead terms.
 * init walks every TLA from the context's TLA reader and pairs each term of its term pattern with
 * the type at the same position. It checks each term against the extraction reader, which it opens
 * and closes itself. Each call replaces the results of any earlier init.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Finds the pseudo terms of a repository: the terms that fill a slot of a text link but are
 * not lead terms of the extraction, grouped by the type of their slot.
 */
public class PseudoTermFinder {

	private final CategoryBuildContext context;
	private final Map<String, Set<String>> type2PseudoTerms = new HashMap<String, Set<String>>();

	public PseudoTermFinder(CategoryBuildContext context) {
		this.context = context;
	}

	/**
	 * Reads the text links of the repository (the TLA reader must be open) and keeps their
	 * slot terms that the extraction does not know as lead terms.
	 */
	public void init() throws StorageException {
		// The map is cleared first, so a call that returns early leaves it empty rather than
		// holding old results.
		type2PseudoTerms.clear();
		TLAReaderLucene tlaReader = context.getTLAReader();
		ExtractionReader extractionReader = context.getExtractionReader();
		if (tlaReader == null || extractionReader == null) {
			return;
		}
		extractionReader.open();
		try {
			Iterator<TLAInfo> tlas = tlaReader.getTlas();
			while (tlas != null && tlas.hasNext()) {
				TLAInfo tla = tlas.next();
				List<String> terms = tla.getTermsFromTermPattern();
				List<String> types = tla.getTypesFromTypePattern();
				// The loop stops at the shorter list, so unmatched slots are skipped: terms [a, b,
				// c] with types [X, Y] look at a and b only.
				for (int i = 0; i < terms.size() && i < types.size(); i++) {
					String term = terms.get(i);
					// Empty slots are never pseudo terms.
					if (term.isEmpty() || extractionReader.isLeadTerm(term)) {
						continue;
					}
					Set<String> pseudoTerms = type2PseudoTerms.get(types.get(i));
					if (pseudoTerms == null) {
						// A TreeSet keeps each type's terms sorted and drops repeats across TLAs.
						pseudoTerms = new TreeSet<String>();
						type2PseudoTerms.put(types.get(i), pseudoTerms);
					}
					pseudoTerms.add(term);
				}
			}
		} finally {
			extractionReader.close();
		}
	}

	/**
	 * @return the pseudo terms by type name, empty before {@link #init()}.
	 */
	public Map<String, Set<String>> getType2PseudoTerms() {
		return type2PseudoTerms;
	}
}
