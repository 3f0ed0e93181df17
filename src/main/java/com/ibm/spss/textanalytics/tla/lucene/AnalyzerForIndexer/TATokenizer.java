/*
 * Tokenizer that reads nothing from its Reader: the constructor only registers the term,
 * position-increment, offset, type and payload attributes on this stream. incrementToken reports a
 * token on every call without setting any of them, so real token content has to come from another
 * stream.
 */
package com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Placeholder tokenizer: it only registers the standard attributes,
 * the actual tokens come from the analyzer's own token stream.
 *
 */
public class TATokenizer extends Tokenizer{

	protected TATokenizer(Reader input) {
		super(input);
		this.addAttribute(CharTermAttribute.class);
		this.addAttribute(PositionIncrementAttribute.class);
		this.addAttribute(OffsetAttribute.class);
		this.addAttribute(TypeAttribute.class);
		this.addAttribute(PayloadAttribute.class);
	}

	@Override
	public boolean incrementToken() throws IOException {
		// Returns true without consuming input or changing any attribute.
		return true;
	}

}
