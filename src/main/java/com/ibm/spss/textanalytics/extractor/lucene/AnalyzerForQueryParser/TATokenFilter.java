/*
 * Wraps another token stream and rewrites each term through a ConceptMap. Only the term text
 * changes; every other attribute passes through as the input set it.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForQueryParser;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Replaces each token that the concept map knows by its concept form, so query and highlighted
 * text tokens meet the concepts of the index. Offsets and positions are kept.
 */
public final class TATokenFilter extends TokenFilter {

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final ConceptMap conceptMap;

	public TATokenFilter(TokenStream input, ConceptMap conceptMap) {
		super(input);
		this.conceptMap = conceptMap;
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (!input.incrementToken()) {
			return false;
		}
		// The lookup uses the term exactly as produced upstream: an entry mapping "lawsuits" to
		// "lawsuit" rewrites only that exact form.
		String concept = conceptMap.get(termAtt.toString());
		if (concept != null) {
			termAtt.setEmpty().append(concept);
		}
		return true;
	}
}
