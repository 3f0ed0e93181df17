/*
 * Streams a list of strings as whole tokens, one per position, with offsets computed from the
 * string lengths. setValues replaces the list and reset rewinds to its start, so the same list can
 * be streamed again for several fields. end reports the offset just past the last value and its
 * separator.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

/**
 * Token stream giving each value of a list as one whole token (the follow forms, or the follow
 * types, of a lead term), in list order. Offsets run over the values as if they were joined by a
 * space, so they never go backwards.
 */
public final class LeadTermMappingStream extends TokenStream {

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
	private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);

	private List<String> values = null;
	private int next = 0;
	private int offset = 0;

	public LeadTermMappingStream(List<String> values) {
		setValues(values);
	}

	public void setValues(List<String> values) {
		// A null list becomes an empty one, so incrementToken needs no null check and simply
		// yields nothing.
		this.values = (values == null) ? Collections.<String>emptyList() : values;
		this.next = 0;
		this.offset = 0;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		next = 0;
		offset = 0;
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (next >= values.size()) {
			return false;
		}
		clearAttributes();
		String value = values.get(next++);
		termAtt.setEmpty().append(value);
		offsetAtt.setOffset(offset, offset + value.length());
		// Example: ["big", "red"] gives offsets 0-3 and 4-7, and end then reports 8.
		offset += value.length() + 1;
		posIncrAtt.setPositionIncrement(1);
		return true;
	}

	@Override
	public void end() throws IOException {
		super.end();
		offsetAtt.setOffset(offset, offset);
	}
}
