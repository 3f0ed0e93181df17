package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Placeholder tokenizer that only registers the token attributes;
 * the actual tokens come from the stream built on top of it.
 */
public final class TATokenizer extends Tokenizer {

	/**
	 * Protected on a final class, so it can only be created from within this package.
	 */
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
		return true;
	}

}
