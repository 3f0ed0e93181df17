package com.ibm.spss.textanalytics.lucene;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * 
 * A Tokenizer that returns values from a list of Strings, the values in the list typically
 * originate in Analyzed results of a TextModel.
 *  
 *
 */
public final class ListTokenizer extends Tokenizer {

	private List<String> values = new ArrayList<String>();
	private Iterator<String> iter;

	private CharTermAttribute termAtt;
	private PositionIncrementAttribute posAtt;
	private OffsetAttribute offsetAtt;
	
	private int offset = 0;

	
	/**
	 * 
	 * @param reader not currently used, value are obtained in increment  
	 * @param values returned by increment
	 */
	public ListTokenizer(Reader reader, List<String> values) {
		// The reader is handed to the superclass but tokens come only from values.
		super(reader);
		setValues(values);
		termAtt = addAttribute(CharTermAttribute.class);
		posAtt = addAttribute(PositionIncrementAttribute.class);
		offsetAtt = addAttribute(OffsetAttribute.class);
	}

	/**
	 * increment to the next toke
	 * returns false if there are not more tokens
	 * @returns false if there are not more tokens
	 */
	@Override
	public boolean incrementToken() throws IOException {
		// Resets termAtt to empty, so append below starts a fresh term.
		clearAttributes();
		if (iter.hasNext()) {
			String token = iter.next();
			termAtt.append(token);
			posAtt.setPositionIncrement(1);
			// Offsets behave as if the values were joined by single spaces, e.g. ["ab", "cde"]
			// gives 0-2 and 3-6.
			int endOffset = offset + token.length();
			offsetAtt.setOffset(offset,endOffset);
			// add one for space
			offset = endOffset+1;
			return true;
		}
		return false;
	}

	/**
	 * 
	 * Set the source of <code>values</code> to be returned by the next tokenizing
	 * step.
	 * 
	 * @param values the source of <code>values</code> used by the next tokenize
	 */
	public void setValues(Collection<String> values) {
		// Restarts offsets and iteration. The values are copied, so later changes to the caller's
		// collection do not affect this stream.
		offset = 0;
		this.values.clear();
		this.values.addAll(values);
		iter = this.values.iterator();
		// termAtt is still null when called from the constructor, because setValues runs before
		// addAttribute.
		if (termAtt != null) {
			termAtt.setEmpty();
		}
	}
}
