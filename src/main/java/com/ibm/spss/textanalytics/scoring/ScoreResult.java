/*
 * Wraps one document's scoring output, a map from view name to tuple list, and turns it into
 * ScoreRecord objects on demand. getScoreRecords returns a fresh iterator that reads only the
 * "scoring.MatchingTargets" list. Each tuple's Id, Name, occ and optional typeName and match
 * columns become one record. Bracketed matches are rebuilt slot by slot, and other matches term by
 * term, through the converter's lead terms; with no converter every match passes through
 * unchanged.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.avatar.algebra.datamodel.AbstractTupleSchema;
import com.ibm.avatar.algebra.datamodel.FieldGetter;
import com.ibm.avatar.algebra.datamodel.ScalarList;
import com.ibm.avatar.algebra.datamodel.TLIter;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.exceptions.FieldNotFoundException;
import com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.SPSSScoringToAQLConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ScoreResult {
	
	static final Logger log = Logger.getLogger(ScoreResult.class);

	/**
	 * Keyed by view name. A null map, or one without "scoring.MatchingTargets", yields an iterator
	 * with no elements.
	 */
	Map<String, TupleList> results = null;
	String docLang = null;
	
	/**
	 * May be null; then match strings are kept as extracted instead of mapped to lead terms.
	 */
	SPSSScoringToAQLConverter aqlConverter = null;

	public ScoreResult(String docLang, Map<String, TupleList> results, SPSSScoringToAQLConverter aqlConverter) {
		this.docLang = docLang;
		this.results = results;
		this.aqlConverter = aqlConverter;
	}

	/**
	 * Default Ctor
	 */
	public ScoreResult() {
	}

	public Iterator<ScoreRecord> getScoreRecords() {
		return new ScoreRecordIterator();
	}

	/**
	 * Reads the schema once at construction and builds the field accessors from it on each next
	 * call, so every tuple must share that schema.
	 */
	public class ScoreRecordIterator implements Iterator<ScoreRecord> {
		private TupleList tups = null;
		private TLIter itr = null;
		private AbstractTupleSchema schema = null;

		/**
		 * Default ctor
		 */
		ScoreRecordIterator() {

			// Both fields stay null when the map or the view is missing, which is what makes
			// hasNext report false.
			if (results != null) {
				tups = results.get("scoring.MatchingTargets");
				if (tups != null) {
					schema = tups.getSchema();
					itr = tups.iterator();
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext() {

			if (results == null) {
				return false;
			}
			if (itr == null) {
				return false;
			}
			return itr.hasNext();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ScoreRecord next() {

			// Id, Name and occ are read without a guard, so the view must have those columns;
			// typeName and match are optional and are read inside catch blocks.
			Tuple tup = itr.next();

			@SuppressWarnings("unchecked")
			FieldGetter<Text> idAccessor = (FieldGetter<Text>) schema.textAcc("Id");
			String id = idAccessor.getVal(tup).getText();

			@SuppressWarnings("unchecked")
			FieldGetter<Text> nameAccessor = (FieldGetter<Text>) schema.textAcc("Name");
			String target = nameAccessor.getVal(tup).getText();
			FieldGetter<Integer> intAccessor = schema.intAcc("occ");
			int nbOcc = (Integer) intAccessor.getVal(tup);
			// Stays empty when the schema has no typeName column, because FieldNotFoundException
			// is swallowed.
			String typeName = "";
			try {
				@SuppressWarnings("unchecked")
				FieldGetter<Text> textAccessor = (FieldGetter<Text>) schema.textAcc("typeName");
				typeName = textAccessor.getVal(tup).getText();
			} catch (FieldNotFoundException e) {
			}

			// These stay null when there is no match column, so ScoreRecord then receives null
			// rather than empty match lists.
			ArrayList<String> conceptFollowMatches = null;
			ArrayList<String> tlaFollowMatches = null;
			ArrayList<String> conceptMatches = null;
			ArrayList<String> tlaMatches = null;
			try {
				FieldGetter<ScalarList> matchAccessor = schema.scalarListAcc("match");
				ScalarList list = matchAccessor.getVal(tup);
				Iterator<Text> it = list.iterator();
				conceptFollowMatches = new ArrayList<>();
				tlaFollowMatches = new ArrayList<>();
				conceptMatches = new ArrayList<>();
				tlaMatches = new ArrayList<>();
				while (it.hasNext()) {
					String match = it.next().getText();
					// A match wrapped in square brackets, such as "[a_+_b]", goes to the TLA list
					// with per-slot lead terms; anything else is mapped as one whole term.
					if (match.startsWith("[") && match.endsWith("]")) {
						tlaFollowMatches.add(match);
						tlaMatches.add(getLeadTlaMatch(match));
					} else {
						conceptFollowMatches.add(match);
						conceptMatches.add(aqlConverter != null ? aqlConverter.getLeadTerm(match) : match);
					}
				}
			} catch (FieldNotFoundException e) {
			}

			ScoreRecord scoreRecord = new ScoreRecord();
			scoreRecord.init(target, id, nbOcc, typeName, conceptMatches, tlaMatches);
			return scoreRecord;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void remove() {

		}

		private String getLeadTlaMatch(String match) {
			if (aqlConverter == null) {
				return match;
			}
			// Example: "[x_+_y]" has its brackets stripped to "x_+_y", is split on the literal
			// "_+_" (the plus is escaped in the regex) into "x" and "y", and is rebuilt as "[" +
			// lead(x) + "_+_" + lead(y) + "]".
			String[] slots = match.substring(1, match.length() - 1).split("_\\+_");
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			for (int ii = 0; ii < slots.length; ii++) {
				if (ii != 0) {
					sb.append("_+_");
				}
				sb.append(aqlConverter.getLeadTerm(slots[ii]));
			}
			sb.append("]");
			return sb.toString();
		}
	}
}
