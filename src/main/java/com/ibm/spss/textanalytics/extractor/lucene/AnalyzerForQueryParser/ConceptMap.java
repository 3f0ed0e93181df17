/*
 * A bare HashMap with no added logic; lookups are exact string matches, so a key must equal the
 * token text character for character.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForQueryParser;

import java.util.HashMap;

/**
 * Maps a (lower-case) token form to the concept form under which it is indexed. TATokenFilter
 * replaces a token found here by its concept; a token not found is left as it is.
 */
public class ConceptMap extends HashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
