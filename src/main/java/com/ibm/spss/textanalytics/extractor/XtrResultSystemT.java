/*
 * Exposes the tuple lists that an extraction run produced for one document as typed iterators over
 * concepts, pattern matches, non-linguistic items, tokens and sentences. Each inner iterator looks
 * up one fixed view name in the shared results map when it is constructed, keeps that view's
 * schema and tuple iterator, and converts one tuple per call to next(). TLAConceptsIterator
 * instead reads its whole view up front and collapses the concepts into a map. getDocSummary runs
 * a SentenceIterator to build sentence statistics. The two-argument constructor must have supplied
 * the results map before any iterator is created.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.FieldGetter;
import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class XtrResultSystemT implements XtrResult {

	private static final Logger log = Logger.getLogger(XtrResultSystemT.class);

	/**
	 * View name to tuple list; each iterator reads exactly one key, and a key that is absent makes
	 * that iterator empty.
	 */
	Map<String, TupleList> results = null;
	String docLang = null;

	/**
	 * The map is kept by reference, so iterators created later see whatever the caller's map holds
	 * at that time.
	 */
	public XtrResultSystemT(String docLang, Map<String, TupleList> results) {
		this.docLang = docLang;
		this.results = results;

	}

	public XtrResultSystemT() {
	}

	/**
	 * 
	 * @return the internal iterator over the result rows
	 * 
	 */
	public Iterator<XtrRecordApi> getXtrRecords() {
		return new XtrRecordIterator();
	}

	/**
	 * 
	 * @return the internal iterator for EXTRACT m1,m2 WITH m1.spanval <matches>
	 *         m2.spanval pattern
	 */
	public Iterator<TLARecord> getTLARecords() {
		return new TLARecordIterator();
	}

	/**
	 * 
	 * @return the internal iterator for EXTRACT m1,m2 WITH m1.spanval <matches>
	 *         m2.spanval pattern in order to get all the concepts and types
	 */
	public Iterator<XtrRecordApi> getTLAConcepts() {
		return new TLAConceptsIterator();
	}

	/**
	 * @return the nonling records
	 */
	public Iterator<NonLingRecord> getNonLingRecords() {
		return new NonLingRecordIterator();
	}

	/**
	 * @return the token records
	 */
	public Iterator<String> getTokenRecords() {
		return new TokenRecordIterator();
	}

	/**
	 * @return the sentence records
	 */
	public Iterator<String> getSentenceRecords() {
		return new SentenceIterator();
	}

	/**
	 * Returns sentence statistics (count, min, max and average length)
	 * 
	 * @return DocSummary
	 */
	@Override
	public DocSummary getDocSummary() {
		DocSummary docSummary = new DocSummary();
		Iterator<String> sentenceIt = getSentenceRecords();
		while (sentenceIt.hasNext()) {
			String sentence = sentenceIt.next();
			int len = sentence.length();
			docSummary.nbSentences++;
			// Thresholds are strict: a 5-character sentence is not counted as very small, and a
			// 5000-character one is not counted as very big.
			if (len < 5) { // very short sentence (length <= 4)
				docSummary.nbVerySmallSentences++;
			}
			if (len > 5000) { // very long sentence (more than 5000 chars)
				docSummary.nbVeryBigSentences++;
			}
			docSummary.maxLen = (len > docSummary.maxLen ? len : docSummary.maxLen);
			docSummary.minLen = (len < docSummary.minLen ? len : docSummary.minLen);
			// avgLen first holds the running total, for example 13 after sentences of length 3 and
			// 10, and is divided by the count only after the loop.
			docSummary.avgLen += len;
		}

		// The guard avoids dividing by zero when the view is absent or empty; avgLen then keeps
		// its initial value.
		if (docSummary.nbSentences > 0) {
			docSummary.avgLen = docSummary.avgLen / docSummary.nbSentences;
		}

		return docSummary;
	}

	/**
	 * Turns each row of the "concepts.Final_Concepts" view into an XtrRecord carrying the concept
	 * text, its offsets, type and inflection flag.
	 */
	public class XtrRecordIterator implements Iterator<XtrRecordApi> {
		private TupleList tups = null;
		private TLIter itr = null;
		private AbstractTupleSchema schema = null;

		XtrRecordIterator() {
			tups = results.get("concepts.Final_Concepts");
			if (tups != null) {
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		@Override
		public boolean hasNext() {
			// A missing view leaves itr null, which makes the iterator report no elements instead
			// of failing.
			if (null == itr) {
				return false;
			} else {
				return itr.hasNext();
			}
		}

		@Override
		public XtrRecord next() {
			// Like the other iterators here, next() relies on the caller having checked hasNext();
			// field accessors are looked up again on every call.
			Tuple tup = itr.next();

			FieldGetter<Span> conceptAccessor = schema.spanAcc("concept");
			String concept = conceptAccessor.getVal(tup).getText();
			String beginOffset = Integer.toString(conceptAccessor.getVal(tup).getBegin());
			String endOffset = Integer.toString(conceptAccessor.getVal(tup).getEnd());
			FieldGetter<Text> typeNameAccessor = schema.textAcc("typeName");
			String typeName = typeNameAccessor.getVal(tup).getText();

			// Views without an isInflected column default to "0"; only the exact text "1" marks
			// the record as inflected.
			String isInflected = "0";
			if (schema.containsField("isInflected")) {
				FieldGetter<Text> isInflectedAccessor = schema.textAcc("isInflected");
				isInflected = isInflectedAccessor.getVal(tup).getText();
			}

			// Whitespace runs collapse to one space before lowercasing, but the offsets still come
			// from the original span, so the text length can differ from end minus begin.
			concept = concept.replaceAll("\\s+", " ");
			concept = concept.toLowerCase();

			// sanity check concept length
			if (concept.length() > 100) {
				log.warn(concept + ", " + typeName + ", " + beginOffset + ", " + endOffset + " too big !!");
				concept = concept.substring(0, Math.min(concept.length(), 100));
			}

			SynoRulesManager.SynoRuleResult result = null;
			String leadterm = null;

			XtrRecord xtrRecord = new XtrRecord();
			xtrRecord.init(concept, beginOffset, endOffset, docLang, "1", typeName, leadterm,
					result != null ? (result.isFullySubstitued ? "1" : "0") : "0");
			xtrRecord.setInflected(isInflected.equals("1"));
			return xtrRecord;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	/**
	 * Turns each row of "tla.Final_Tlas" into a TLARecordMultiSlots holding the whole matched span
	 * plus one slot per concept column.
	 */
	public class TLARecordIterator implements Iterator<TLARecord> {
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;

		TLARecordIterator() {
			tups = results.get("tla.Final_Tlas");
			if (tups != null) {
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		@Override
		public boolean hasNext() {
			if (null == itr) {
				return false;
			} else {
				return itr.hasNext();
			}
		}

		@Override
		public TLARecord next() {
			String patternSetName;
			String name;
			String rank;
			String val;

			Tuple tup = itr.next();

			// The pattern_val span gives the text and offsets of the whole match, before any slot
			// is added.
			FieldGetter<Span> spanAccessor = schema.spanAcc("pattern_val");

			val = spanAccessor.getVal(tup).getText();
			int beginOffset = spanAccessor.getVal(tup).getBegin();
			int endOffset = spanAccessor.getVal(tup).getEnd();

			FieldGetter<Text> textAccessor = schema.textAcc("patternSetName");
			patternSetName = textAccessor.getVal(tup).getText();
			textAccessor = schema.textAcc("patternName");
			name = textAccessor.getVal(tup).getText();
			textAccessor = schema.textAcc("outputRank");
			rank = textAccessor.getVal(tup).getText();

			TLARecord tlaRecord = new TLARecordMultiSlots(patternSetName, name, val, beginOffset, endOffset, rank);

			// Every record always receives exactly five slots, in order concept1/type1 through
			// concept5/type5, so the schema must define all ten columns.
			for (int i = 1; i < 6; i++) {
				// text or span?
				FieldType x = schema.getFieldTypeByName("concept" + Integer.toString(i));
				// A span slot with no value keeps "<empty>" and offsets -1; a text-typed slot
				// always keeps offsets -1 because text carries no position.
				String concept = "<empty>";
				beginOffset = -1;
				endOffset = -1;

				if (x.getIsSpan()) {
					spanAccessor = schema.spanAcc("concept" + Integer.toString(i));
					if (spanAccessor.getVal(tup) != null) {
						concept = spanAccessor.getVal(tup).getText();
						beginOffset = spanAccessor.getVal(tup).getBegin();
						endOffset = spanAccessor.getVal(tup).getEnd();
					}
				} else {
					textAccessor = schema.textAcc("concept" + Integer.toString(i));
					concept = textAccessor.getVal(tup).getText();
				}

				if (concept != null) {
					concept = concept.toLowerCase();
					concept = concept.replaceAll("[\\s\n\r]+", " ");
				}

				textAccessor = schema.textAcc("type" + Integer.toString(i));

				// A slot whose type column holds no value is reported with the type "Undef".
				String type = "Undef";
				if (textAccessor.getVal(tup) != null) {
					type = textAccessor.getVal(tup).getText();
				}
				tlaRecord.addSlot(concept, type, beginOffset, endOffset);
			}
			return tlaRecord;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	/**
	 * Reads "nonlings.Nonling" and applies the same whitespace collapsing and lowercasing as
	 * concepts, but with no length cap.
	 */
	public class NonLingRecordIterator implements Iterator<NonLingRecord> {
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;

		NonLingRecordIterator() {
			tups = results.get("nonlings.Nonling");
			if (tups != null) {
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		@Override
		public boolean hasNext() {
			if (null == itr) {
				return false;
			} else {
				return itr.hasNext();
			}
		}

		@Override
		public NonLingRecord next() {
			Tuple tup = itr.next();

			FieldGetter<Span> conceptAccessor = schema.spanAcc("concept");
			String nonling = conceptAccessor.getVal(tup).getText();
			String beginOffset = Integer.toString(conceptAccessor.getVal(tup).getBegin());
			String endOffset = Integer.toString(conceptAccessor.getVal(tup).getEnd());
			FieldGetter<Text> typeNameAccessor = schema.textAcc("typeName");
			String typeName = typeNameAccessor.getVal(tup).getText();

			nonling = nonling.replaceAll("\\s+", " ");
			nonling = nonling.toLowerCase();

			NonLingRecord nonlingRecord = new NonLingRecord();
			nonlingRecord.init(nonling, beginOffset, endOffset, docLang, typeName);
			return nonlingRecord;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	/**
	 * Yields only the covered text of each "tok" span, dropping its offsets.
	 */
	public class TokenRecordIterator implements Iterator<String> {
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;

		TokenRecordIterator() {
			tups = results.get("lw_tokens.Tokens");
			if (tups != null) {
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		@Override
		public boolean hasNext() {
			if (null == itr) {
				return false;
			} else {
				return itr.hasNext();
			}
		}

		@Override
		public String next() {
			Tuple tup = itr.next();
			FieldGetter<Span> accessor = schema.spanAcc("tok");
			String tok = accessor.getVal(tup).getText();
			return tok;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	/**
	 * Always reads the English sentence view, whatever docLang holds.
	 */
	public class SentenceIterator implements Iterator<String> {
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;

		SentenceIterator() {
			tups = results.get("sentence_en.Sentences_en");
			if (tups != null) {
				schema = tups.getSchema();
				itr = tups.iterator();
			}
		}

		@Override
		public boolean hasNext() {
			if (null == itr) {
				return false;
			} else {
				return itr.hasNext();
			}
		}

		@Override
		public String next() {
			Tuple tup = itr.next();
			FieldGetter<Span> accessor = schema.spanAcc("sentence");
			String tok = accessor.getVal(tup).getText();
			return tok;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}

	/**
	 * Unlike the other iterators, it reads every row of "tla.Final_Tlas" in the constructor and
	 * gathers distinct concept texts from all five slots into mapConcepts.
	 */
	public class TLAConceptsIterator implements Iterator<XtrRecordApi> {
		TupleList tups = null;
		TLIter itr = null;
		AbstractTupleSchema schema = null;
		Map<String, String> mapConcepts = new HashMap<String, String>();
		private Iterator<Map.Entry<String, String>> itMapConcepts = null;

		TLAConceptsIterator() {
			tups = results.get("tla.Final_Tlas");
			if (tups != null) {
				schema = tups.getSchema();
				itr = tups.iterator();
				// Iteration stops early only if the list gives no iterator; itMapConcepts then
				// stays null and hasNext() returns false.
				if (null == itr)
					return;
				while (itr.hasNext()) {
					Tuple tup = itr.next();
					FieldGetter<Span> spanAccessor;

					for (int i = 1; i < 6; i++) {
						// text or span?
						FieldType x = schema.getFieldTypeByName("concept" + Integer.toString(i));
						String concept = "<empty>";

						if (x.getIsSpan()) {
							spanAccessor = schema.spanAcc("concept" + Integer.toString(i));
							if (spanAccessor.getVal(tup) != null) {
								concept = spanAccessor.getVal(tup).getText();
							}
						} else {
							FieldGetter<Text> textAccessor = schema.textAcc("concept" + Integer.toString(i));
							concept = textAccessor.getVal(tup).getText();
						}

						if (concept != null) {
							concept = concept.toLowerCase();
							concept = concept.replaceAll("[\\s\n\r]+", " ");
						}

						FieldGetter<Text> textAccessor = schema.textAcc("type" + Integer.toString(i));

						String type = "Undef";
						if (textAccessor.getVal(tup) != null) {
							type = textAccessor.getVal(tup).getText();
						}
						// A concept text that repeats overwrites the earlier entry, so the type
						// from the last slot seen wins; "<empty>" placeholders from empty span
						// slots are stored like any concept.
						if (concept != null)
							mapConcepts.put(concept, type);
					}
				}
				// The entry iterator is created only after the map is complete; HashMap order
				// means the order of output records is unspecified.
				itMapConcepts = mapConcepts.entrySet().iterator();

			}
		}

		@Override
		public boolean hasNext() {
			if (null == itMapConcepts) {
				return false;
			} else {
				return itMapConcepts.hasNext();
			}
		}

		@Override
		public XtrRecordApi next() {
			// Records built here carry only concept, type and language, with no offsets.
			Map.Entry<String, String> conceptAndType = itMapConcepts.next();
			XtrRecord result = new XtrRecord();
			result.setConcept(conceptAndType.getKey());
			result.setTypeName(conceptAndType.getValue());
			result.setLang(docLang);
			return result;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Not implemented");
		}
	}
}
