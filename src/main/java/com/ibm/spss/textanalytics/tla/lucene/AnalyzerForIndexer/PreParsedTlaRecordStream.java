/*
 * Turns the TLA records of a document into Lucene tokens for indexing. setTlaRecords hands over an
 * iterator, and reset drains it into a list sorted by TLARecord.BY_ASCENDING_OFFSETS and drops the
 * iterator. incrementToken then emits one token per record with its text, offsets, position
 * increment and payload, and end reports the largest end offset seen. Because the first reset
 * consumes the iterator, each new document needs fresh records through setTlaRecords.
 */
package com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer;

import com.ibm.spss.textanalytics.tla.TLARecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * Token stream over the TLA records of one document: one token per record, at the record offsets.
 * The token is the type pattern for "typepattern" and the term pattern otherwise ("termpattern",
 * "leadtermpattern"); the payload is "patternSetName : name : outputRank : typePattern".
 * <p>
 * The records are emitted once, in ascending begin offset (Lucene refuses offsets that go
 * backwards): the first field analysed after setTlaRecords gets the tokens, the others get none.
 */
public final class PreParsedTlaRecordStream extends TokenStream {

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
	private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
	private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);

	/**
	 * Compared case-insensitively with "typepattern" for every token to choose the token text.
	 */
	private String indexName = null;
	/**
	 * Records waiting for the next reset. It is null once drained, so later resets add nothing.
	 */
	private Iterator<TLARecord> tlaRecords = null;
	private List<TLARecord> sortedRecords = new ArrayList<TLARecord>();
	/**
	 * Index of the next record of sortedRecords to emit.
	 */
	private int next = 0;
	/**
	 * Largest end offset emitted so far. Begin order does not order the ends, so it is kept with
	 * max instead of being taken from the last token.
	 */
	private int finalOffset = 0;
	/**
	 * Reset only by setTlaRecords, never by reset, so it counts the tokens of every field analysed
	 * for the same records.
	 */
	private long totalElemIndexed = 0L;

	public PreParsedTlaRecordStream(Iterator<TLARecord> tlaRecords, String indexName) {
		this.indexName = indexName;
		setTlaRecords(tlaRecords);
	}

	/**
	 * Records of the next document; the count of indexed elements starts again from 0.
	 */
	public void setTlaRecords(Iterator<TLARecord> tlaRecords) {
		this.tlaRecords = tlaRecords;
		this.totalElemIndexed = 0L;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		// Cleared on every reset, so a field analysed after the first finds an empty list and
		// emits no tokens.
		sortedRecords.clear();
		next = 0;
		finalOffset = 0;
		if (tlaRecords != null) {
			while (tlaRecords.hasNext()) {
				sortedRecords.add(tlaRecords.next());
			}
			tlaRecords = null;
		}
		Collections.sort(sortedRecords, TLARecord.BY_ASCENDING_OFFSETS);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (next >= sortedRecords.size()) {
			return false;
		}
		clearAttributes();
		TLARecord record = sortedRecords.get(next++);
		String typePattern = record.getTypePattern();
		if (indexName.equalsIgnoreCase("typepattern")) {
			termAtt.setEmpty().append(typePattern);
		} else {
			termAtt.setEmpty().append(record.getTermPattern());
		}
		offsetAtt.setOffset(record.getOffsetBegin(), record.getOffsetEnd());
		// Records (3,30) and (10,20), emitted in begin order, leave finalOffset at 30 rather than
		// 20.
		finalOffset = Math.max(finalOffset, record.getOffsetEnd());
		// Each record takes its own position, one after the other.
		posIncrAtt.setPositionIncrement(1);
		// The payload string is rebuilt for each token and stored as the bytes of that string.
		payloadAtt.setPayload(new BytesRef(record.getPatternSetName() + " : " + record.getName() + " : "
				+ record.getOutputRank() + " : " + typePattern));
		totalElemIndexed++;
		return true;
	}

	@Override
	public void end() throws IOException {
		super.end();
		// Lucene reads the final offset from this attribute after end. Both bounds are set to the
		// largest end, e.g. 30 above, or 0 when no token was emitted.
		offsetAtt.setOffset(finalOffset, finalOffset);
	}

	/**
	 * Number of tokens emitted for the last document.
	 */
	public long getTotalElemIndexed() {
		return totalElemIndexed;
	}
}
