/*
 * Feeds a document's pre-extracted records into Lucene as a token stream. setXtrRecords hands over
 * an iterator; the next reset drains it into a list, drops the iterator and sorts the list.
 * incrementToken then walks that list, filling the term, offsets, position increment and payload,
 * and end reports the largest end offset seen. Because reset consumes the iterator, calls must
 * come in the order setXtrRecords, reset, incrementToken until false, then end. A stream reused
 * for a new document needs setXtrRecords again.
 */
package com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForIndexer;

import com.ibm.spss.textanalytics.extractor.XtrRecordApi;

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
 * Token stream over the extraction records of one document, already parsed by the extractor: one
 * token per record, at the record offsets, with the type name as payload. The token text depends
 * on the index: the lead term for "leadterm", the type name for "type", the concept otherwise
 * ("extractedterm").
 * <p>
 * The records are emitted once, in ascending begin offset (Lucene refuses offsets that go
 * backwards), whatever field asks for them: the first field analysed after setXtrRecords gets the
 * tokens, the others get none.
 */
public final class PreParsedXtrRecordStream extends TokenStream {

	private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
	private final PayloadAttribute payloadAtt = addAttribute(PayloadAttribute.class);
	private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);

	private String indexName = null;
	private Iterator<XtrRecordApi> xtrRecords = null;
	private List<XtrRecordApi> sortedRecords = new ArrayList<XtrRecordApi>();
	private int next = 0;
	/**
	 * Holds the largest end offset emitted so far. It is kept as a maximum because records sorted
	 * by begin may end out of order.
	 */
	private int finalOffset = 0;
	private long totalElemIndexed = 0L;

	public PreParsedXtrRecordStream(Iterator<XtrRecordApi> xtrRecords, String indexName) {
		this.indexName = indexName;
		setXtrRecords(xtrRecords);
	}

	/**
	 * Records of the next document; the count of indexed elements starts again from 0.
	 */
	public void setXtrRecords(Iterator<XtrRecordApi> xtrRecords) {
		this.xtrRecords = xtrRecords;
		this.totalElemIndexed = 0L;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		sortedRecords.clear();
		next = 0;
		finalOffset = 0;
		// A second reset without new records finds null here and, after the clear above, yields an
		// empty stream; this is how later fields get no tokens.
		if (xtrRecords != null) {
			while (xtrRecords.hasNext()) {
				sortedRecords.add(xtrRecords.next());
			}
			xtrRecords = null;
		}
		Collections.sort(sortedRecords, XtrRecordApi.BY_ASCENDING_OFFSETS);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (next >= sortedRecords.size()) {
			return false;
		}
		clearAttributes();
		XtrRecordApi record = sortedRecords.get(next++);
		termAtt.setEmpty().append(getForm(record));
		offsetAtt.setOffset(record.getOffsetBegin(), record.getOffsetEnd());
		// Example: records at 0-10 and then 2-5 leave finalOffset at 10, not 5.
		finalOffset = Math.max(finalOffset, record.getOffsetEnd());
		posIncrAtt.setPositionIncrement(1);
		// A record without a type name gets no payload; clearAttributes above keeps the previous
		// token's payload from carrying over.
		if (record.getTypeName() != null) {
			payloadAtt.setPayload(new BytesRef(record.getTypeName()));
		}
		totalElemIndexed++;
		return true;
	}

	private String getForm(XtrRecordApi record) {
		if (indexName.equalsIgnoreCase("type")) {
			return record.getTypeName();
		}
		// The index name is compared ignoring case, and a missing lead falls back to the concept.
		if (indexName.equalsIgnoreCase("leadterm") && record.getLead() != null) {
			return record.getLead();
		}
		return record.getConcept();
	}

	@Override
	public void end() throws IOException {
		super.end();
		offsetAtt.setOffset(finalOffset, finalOffset);
	}

	/**
	 * Number of tokens emitted for the last document.
	 */
	public long getTotalElemIndexed() {
		return totalElemIndexed;
	}
}
