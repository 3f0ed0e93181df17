/*
 * Gives the indexing analyzers a source tokenizer. The constructor registers the term, position
 * increment, offset, type and payload attributes, and incrementToken reads nothing from the
 * Reader. The analyzers pass it to Lucene as the source, so a reader can be attached on reuse,
 * while the paired record stream produces the tokens.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public class TATokenizer extends Tokenizer {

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
