/*
 * Normalizes corpus words through a map/reduce record pipeline built from four option
 * implementations: suffix stripping, compound splitting, compound joining and spell correction.
 * Each enabled option first creates input records tagged with its RecordType. mapRecord then gives
 * each record a key ending in that option's own flag. The caller groups records by key and hands
 * each group to reduceRecords, which emits new, extended or completed records for the next round.
 * Records that reach COMPLETE_PATH become WordLinks through makeLinks. The dictionary, the params
 * and the WordNormalizerHelper built from them are shared by every option.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import static com.ibm.spss.textanalytics.grouping.mr.WordNormalizerHelper.stripPathFlag;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerHelper.CompoundAnalyserSplitHelper;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerHelper.SpellCorrectorHelper;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerHelper.SuffixStripperHelper;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordStatus;
import com.ibm.spss.textanalytics.grouping.mr.WordNormalizerRecord_MR.RecordType;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MapReduce-compatible word normalization framework.
 * <p>
 * 
 * The Word Normalizer can link together misspellings, singular and plural
 * forms, verb inflections, solid and open compounds, compound component forms,
 * etc.
 * 
 *
 */
public class WordNormalizer_MR {
	
	// The dictionary
	private Dictionary dictionary;

	// The parameters
	private WordNormalizerParams params = new WordNormalizerParams();

	// Helper functions
	private WordNormalizerHelper wordNormalizerHelper;

	// Option implementations
	CompoundAnalyserSplit compoundAnalyserSplit;
	/**
	 * The option objects are inner classes, so each one reads the enclosing dictionary and
	 * wordNormalizerHelper directly.
	 */
	CompoundAnalyserJoin compoundAnalyser_Join;
	SuffixStripper suffixStripper;
	SpellCorrector spellCorrector;

	/**
	 * Uses a fresh default WordNormalizerParams, so the options that are enabled are whatever
	 * those defaults say.
	 */
	public WordNormalizer_MR(Dictionary dictionary) {
		this(dictionary, new WordNormalizerParams());
	}

	public WordNormalizer_MR(Dictionary dictionary, WordNormalizerParams params) {
		this.dictionary = dictionary;
		this.params = params;
		// Must run before the option constructors below, because each of them calls
		// wordNormalizerHelper.new on this field; with the field still null, that call throws a
		// NullPointerException.
		wordNormalizerHelper = new WordNormalizerHelper(this.dictionary, this.params);

		// Initialize option implementations
		compoundAnalyserSplit = new CompoundAnalyserSplit();
		compoundAnalyser_Join = new CompoundAnalyserJoin();
		suffixStripper = new SuffixStripper();
		spellCorrector = new SpellCorrector();
	}

	/**
	 * Picks the diacritic-insensitive GO-word check when ignoreDiacritics is true and the strict
	 * check otherwise; SuffixStripper uses this to decide whether a reduce key is itself a
	 * dictionary word.
	 */
	public boolean isDictionaryWord(boolean ignoreDiacritics, String word) {
		return ignoreDiacritics
				? dictionary.isGoWord(word) : dictionary.isGoWordStrict(word);
	}

	/**
	 * Link solid to open compounds.
	 * 
	 */
	class CompoundAnalyserJoin {

		/**
		 * Appended to every key this option sets, so its groups never share a key with another
		 * option's groups for the same string.
		 */
		static final String keyFlag = "_CJ";
		
		WordNormalizerHelper.CompoundAnalyserJoinHelper helper;

		public CompoundAnalyserJoin() {
			helper = wordNormalizerHelper.new CompoundAnalyserJoinHelper();
		}

		/**
		 * Records already at COMPLETE_PATH pass through with their existing key; any other join
		 * record is copied once for each key the helper generates from its source word, so one
		 * term can land in several reduce groups.
		 */
		public void mapRecord(WordNormalizerRecord_MR inputRecord, List<WordNormalizerRecord_MR> outputRecords) {

			if (inputRecord.getRecordType() != RecordType.COMPOUND_ANALYSER_JOIN) {
				return;
			}

			if (inputRecord.getRecordStatus() == RecordStatus.COMPLETE_PATH) {
				outputRecords.add(inputRecord);
			} else {
				// One output record per key generated for the term
				String termForm = inputRecord.getSourceWord();
				for (String key : helper.generateKeys(termForm)) {
					WordNormalizerRecord_MR outputRecord = makeMapRecord(inputRecord, key);
					outputRecords.add(outputRecord);
				}
			}
		}
		
		/**
		 * Builds a new record from the input for each key, so records made for different keys in
		 * the loop above each get their own key.
		 */
		private WordNormalizerRecord_MR makeMapRecord(WordNormalizerRecord_MR inputRecord, String key) {
			WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(inputRecord);
			r.setKey(key + keyFlag);
			r.setRecordType(RecordType.COMPOUND_ANALYSER_JOIN);
			return r;
		}

		/**
		 * Fewer than two records cannot hold a solid/open pair, so nothing is emitted for that
		 * group. This method returns false in every case, so it never contributes to the outer
		 * reduced flag.
		 */
		public boolean reduceRecords(List<WordNormalizerRecord_MR> records,
				List<WordNormalizerRecord_MR> outputRecords) {

			if (records.size() <= 1) {
				return false;
			}

			// Find pairs of solid and open compounds with the same key
			List<String> compoundTerms = new ArrayList<String>();
			// Every record in one group shares the same key, so the first one seen is enough. The
			// key still ends in _CJ when it is passed to compareCompounds.
			String key = null;
			for (WordNormalizerRecord_MR r : records) {
				if (r.getRecordType() != RecordType.COMPOUND_ANALYSER_JOIN) {
					continue;
				}
				if (r.getRecordStatus() == RecordStatus.COMPLETE_PATH) {
					outputRecords.add(r);
					continue;
				}
				
				String termForm = r.getSourceWord();
				compoundTerms.add(termForm);
				if (key == null) {
					key = r.getKey();
				}
			}
			Set<WordLink> solidToOpenPairs = helper.compareCompounds(compoundTerms, key);
			for (WordLink solidToOpenPair : solidToOpenPairs) {
				// Each matched pair becomes a complete record; makeLinks later reads the solid
				// form from the source word and the open form from the first path element.
				WordNormalizerRecord_MR out = new WordNormalizerRecord_MR(solidToOpenPair.getSourceForm(),
						solidToOpenPair.getTargetForm(), RecordStatus.COMPLETE_PATH);
				out.setRecordType(RecordType.COMPOUND_ANALYSER_JOIN);
				outputRecords.add(out);
			}

			return false;
		}

		protected void createInputRecords(String term, long nbOcc, boolean isTerm,
				List<WordNormalizerRecord_MR> records) {

			// The helper may return a changed form or null; a null rejects the term, and no join
			// record is created.
			String term0 = helper.selectAndMaybeStripCandidate(term);
			if (term0 != null) {
				WordNormalizerRecord_MR record = new WordNormalizerRecord_MR();
				record.setSourceWord(term0);
				record.setNbOcc(nbOcc);
				record.setIsTerm(isTerm);
				record.setRecordType(RecordType.COMPOUND_ANALYSER_JOIN);
				record.setRecordStatus(RecordStatus.WORD);
				records.add(record);
			}
		}

		public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks) {
			
			assert(r.getRecordType() == RecordType.COMPOUND_ANALYSER_JOIN);
			
			String solidForm = r.getSourceWord();
			// Assumes the path holds at least one element, which the complete records built in
			// reduceRecords provide.
			String openForm = r.getPath().get(0); // 1st elt of the path
			List<String> components = dictionary.componentize(openForm, false);
			// Joins whatever components the dictionary returns with single spaces, e.g. components
			// over and sharing give the target "over sharing".
			String targetForm = StringUtil.join(components, ' ');
			componentLinks.add(new WordLink(solidForm, LinkType.HAS_COMPONENTS_JOIN, targetForm));
		}

	}

	/**
	 * Link misspellings to the most probable correct word or expression.
	 * <p>
	 * Simply consists in generating a "fuzzy key" for every word, and
	 * linking words that have the same fuzzy key.
	 * 
	 */
	class SpellCorrector {

		private SpellCorrectorHelper helper;
		
		/**
		 * Appended to fuzzy keys, so a fuzzy key that happens to equal a word used by another
		 * option still forms a separate group.
		 */
		static final String keyFlag = "_SC";

		public SpellCorrector() {
			helper = wordNormalizerHelper.new SpellCorrectorHelper();
		}

		protected void createInputRecords(String word, long nbOcc, boolean isTerm,
				List<WordNormalizerRecord_MR> records) {
			
			// Whether a word takes part at all is decided by the helper from the word, its
			// occurrence count and its term flag.
			if (helper.isCandidateWord(word, nbOcc, isTerm)) {
				WordNormalizerRecord_MR wordRec = new WordNormalizerRecord_MR();
				wordRec.setSourceWord(word);
				wordRec.setNbOcc(nbOcc);
				wordRec.setIsTerm(isTerm);
				wordRec.setRecordType(RecordType.SPELL_CORRECTOR);
				wordRec.setRecordStatus(RecordStatus.WORD);
				records.add(wordRec);
			}
		}

		public void mapRecord(WordNormalizerRecord_MR r, List<WordNormalizerRecord_MR> outputRecords) {

			if (r.getRecordType() != RecordType.SPELL_CORRECTOR) {
				return;
			}

			if (r.getRecordStatus() == RecordStatus.COMPLETE_PATH) {
				outputRecords.add(r);
				return;
			}

			// Words with an empty fuzzy key are dropped here and never reach a reduce group. The
			// record is rekeyed in place instead of being copied.
			String fuzzyKey = helper.makeFuzzyKey(r.getSourceWord());
			if (!fuzzyKey.isEmpty()) {
				r.setKey(fuzzyKey + keyFlag);
				outputRecords.add(r);
			}
		}

		public boolean reduceRecords(List<WordNormalizerRecord_MR> inputRecords,
				List<WordNormalizerRecord_MR> outputRecords) {

			// A null group yields nothing. An empty group falls through to the size check below
			// and also yields nothing.
			if (inputRecords == null) {
				return false;
			}

			List<Word> allWordsWithSameKey = new ArrayList<Word>();

			for (WordNormalizerRecord_MR r : inputRecords) {
				if (r.getRecordType() != RecordType.SPELL_CORRECTOR) {
					continue;
				}
				if (r.getRecordStatus() == RecordStatus.COMPLETE_PATH) {
					outputRecords.add(r);
					continue;
				}
				// Only source word, count and term flag are carried into the Word list that the
				// helper compares.
				Word component = new Word(r.getSourceWord(), r.getNbOcc(), r.isTerm());
				allWordsWithSameKey.add(component);
			}

			// Complete records have already been forwarded above, so this count covers only the
			// uncorrected words; a lone word has nothing to be linked with.
			if (allWordsWithSameKey.size() <= 1) {
				return false; // Need at least 2 words to link in pairs!
			}

			// Each link from the helper becomes a finished record holding the misspelling as its
			// source word; makeLinks expects exactly one path element, the corrected form.
			for (WordLink link : helper.findLinks(allWordsWithSameKey)) {
				// Create a complete edge
				WordNormalizerRecord_MR outputRecord = new WordNormalizerRecord_MR(
						link.getSourceForm(), link.getTargetForm(), RecordStatus.COMPLETE_PATH);
				outputRecord.setRecordType(RecordType.SPELL_CORRECTOR);
				outputRecords.add(outputRecord);
			}

			return false;
		}

		public boolean reduce_HANDLE_DIACRITICS(List<String> records, List<String> outputRecords) {
			return false;
		}

		public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks) {
			assert(r.getRecordType() == RecordType.SPELL_CORRECTOR);
			assert(r.getPathLength() == 1);
			String targetForm = r.getPath().get(0);
			componentLinks.add(new WordLink(r.getSourceWord(), LinkType.MISSPELLING_OF, targetForm));
		}
	}

	/**
	 * Link inflections and derivations to their roots.
	 * 
	 * For instance, the Dictionary might indicate that:
	 * <ul>
	 * <li>oversharing = open compound = over sharing</li>
	 * <li>overshare = base form = verb</li>
	 * <li>oversharing = inf of overshare</li>
	 * </ul>
	 * 
	 * This method relies on the de-inflection rules of the dictionary to infer that
	 * oversharing = pres cont of overshare.
	 * 
	 *
	 */
	class SuffixStripper {

		private SuffixStripperHelper helper;
		
		/**
		 * Added to every key this option sets; reduceRecords strips exactly this many characters
		 * back off, e.g. "running_CL" becomes "running".
		 */
		static final String keyFlag = "_CL";

		public SuffixStripper() {
			helper = wordNormalizerHelper.new SuffixStripperHelper();
		}

		/**
		 * Emits one active path from the word to each of its flagged targets, keyed on the target
		 * without its flag, so the path meets the target word's own record in the next reduce. The
		 * targets are also stored on the word record, where reduceRecords reads them back when it
		 * extends paths that arrive at this word.
		 */
		private List<WordNormalizerRecord_MR> createActiveEdgesFromWord(
				WordNormalizerRecord_MR wordRecord,
				String strippedWord) {

			//
			// Convert stripped word (w/o diacritics if applicable), to a list of active paths
			// keyed on their targets.
			//

			assert(wordRecord.getRecordStatus() == RecordStatus.INIT);
			
			List<WordNormalizerRecord_MR> activePaths = new ArrayList<WordNormalizerRecord_MR>();

			String word = wordRecord.getSourceWord();
			List<String> targets = helper.getTargetsWithFlags(word);
			wordRecord.setTargetsList(targets);
			for (String target : targets) {
				WordNormalizerRecord_MR path = new WordNormalizerRecord_MR(
						strippedWord, target, RecordStatus.ACTIVE_PATH);
				path.setRecordType(RecordType.SUFFIX_STRIPPER);
				String key = stripPathFlag(target);
				path.setKey(key + keyFlag);
				activePaths.add(path);
			}
			return activePaths;
		}

		protected void createInputRecords(String word, long nbOcc, boolean isTerm,
				List<WordNormalizerRecord_MR> records) {

			// Words rarer than MIN_NBOCC get no record, so they can neither start a path nor serve
			// as a point in one.
			if (nbOcc < helper.getParams().getMIN_NBOCC()) {
				return;
			}
			
			WordNormalizerRecord_MR wordRecord = new WordNormalizerRecord_MR(word,
					nbOcc, Collections.<String>emptyList());
			wordRecord.setRecordType(RecordType.SUFFIX_STRIPPER);
			wordRecord.setRecordStatus(RecordStatus.INIT);
			wordRecord.setIsTerm(isTerm);
			records.add(wordRecord);
		}

		/**
		 * The key depends on the status. INIT, WORD and COMPLETE_PATH records are keyed on their
		 * source word. ACTIVE_PATH records are keyed on the unflagged element returned by
		 * peekFromPath. Any other status leaves the key empty, and the record is dropped.
		 */
		public void mapRecord(WordNormalizerRecord_MR r, List<WordNormalizerRecord_MR> outputRecords) {

			if (r.getRecordType() != RecordType.SUFFIX_STRIPPER) {
				return;
			}

			RecordStatus status = r.getRecordStatus();
			String key = "";
			
			switch(status) {
			case INIT:
			case WORD:
			case COMPLETE_PATH:
				key = r.getSourceWord();
				break;
			case ACTIVE_PATH:
				key = stripPathFlag(r.peekFromPath());
				break;
			default:
				break;
			}
			if (!key.isEmpty()) {
				r.setKey(key + keyFlag);
				// An INIT record is expanded only once. Its outgoing active paths are emitted, and
				// the record itself then becomes WORD, so later rounds just pass it on.
				if (status == RecordStatus.INIT) {
					String wordForm = r.getSourceWord();
					if (helper.getParams().isIGNORE_DIACRITICS()) {
						wordForm = dictionary.stripDiacritics(wordForm); // Deaccentuation
					}
					// Targets are looked up from the original source word, because the record is
					// renamed to the deaccented form only after this loop.
					for (WordNormalizerRecord_MR activeEdge : createActiveEdgesFromWord(r, wordForm)) {
						activeEdge.setSourceWord(wordForm);
						outputRecords.add(activeEdge);
					}
					if (helper.getParams().isIGNORE_DIACRITICS()) {
						// With diacritics ignored, the word record is regrouped under its
						// deaccented form, so it shares a group with paths that use that form as
						// their source.
						r.setSourceWord(wordForm);
						r.setKey(wordForm + keyFlag);
					}
					r.setRecordStatus(WordNormalizerRecord_MR.RecordStatus.WORD);
				}
				outputRecords.add(r);
			}
		}

		public boolean reduceRecords(List<WordNormalizerRecord_MR> inputRecords,
				List<WordNormalizerRecord_MR> outputRecords) {

			boolean reduced = false;

			if (inputRecords == null) {
				return false;
			}

			// Group input records by type
			Set<WordNormalizerRecord_MR> incoming = new HashSet<WordNormalizerRecord_MR>();
			Set<WordNormalizerRecord_MR> activeOutgoing = new HashSet<WordNormalizerRecord_MR>();
			Set<WordNormalizerRecord_MR> completeOutgoing = new HashSet<WordNormalizerRecord_MR>();
			Set<WordNormalizerRecord_MR> words = new HashSet<WordNormalizerRecord_MR>();

			String keyWithoutFlag = null;
			for (WordNormalizerRecord_MR r : inputRecords) {
				if (r.getRecordType() != RecordType.SUFFIX_STRIPPER) {
					continue;
				}
				RecordStatus status = r.getRecordStatus();
				assert(status != RecordStatus.INIT);
				String key = r.getKey();
				if (keyWithoutFlag == null) {
					// The flag is removed once, from the first record, which relies on every
					// record in the group sharing one key.
					keyWithoutFlag = key.substring(0, key.length() - keyFlag.length());
				}
				if (status == RecordStatus.WORD) {
					words.add(r);
					continue;
				}
				if (status == RecordStatus.ACTIVE_PATH) {
					// An incoming path is one that starts at some other word and has reached this
					// key. Paths that start at this key, or that are longer than MAX_PATH_LENGTH,
					// go to activeOutgoing instead of being extended.
					boolean isIncoming = !r.getSourceWord().equals(keyWithoutFlag);
					if (isIncoming
							&& r.getPathLength() <= helper.getParams().getMAX_PATH_LENGTH()) {
						incoming.add(r);
					} else {
						activeOutgoing.add(r);
					}
					continue;
				}
				if (status == RecordStatus.COMPLETE_PATH) {
					completeOutgoing.add(r);
				}
			}
			
			// Is the key itself a GO word?
			String goWord = helper.getParams().isUSE_GO_WORDS()
					&& isDictionaryWord(helper.getParams().IGNORE_DIACRITICS, keyWithoutFlag)
					? keyWithoutFlag : null;

			// Incoming paths whose last step points to a word with neither a corpus record nor a
			// GO-word entry are cut back by one step. A path left empty is dropped: a one-step
			// path to such a key yields nothing.
			if (words.isEmpty() && goWord == null) {
				for (WordNormalizerRecord_MR pr : incoming) {
					// The key is neither a word record nor a GO word: drop the last
					// step of each incoming path and complete what remains.
					pr.popFromPath();
					if (!pr.getPath().isEmpty()) {
						pr.setRecordStatus(RecordStatus.COMPLETE_PATH);
						outputRecords.add(pr);
					}
					reduced = true;
				}
				return reduced;
			}

			// Pass words to the outputs
			for (WordNormalizerRecord_MR word : words) {
				// Word records are re-emitted on every round, so they stay available as meeting
				// points for paths that arrive later.
				outputRecords.add(word);
			}

			if (!incoming.isEmpty()) {
				// Incoming + word => out
				if (words.isEmpty() && goWord != null) {
					// No word record, but the key is a GO word: extend
					// from the GO word's own targets.
					List<String> targets = helper.getTargetsWithFlags(goWord);
					// A GO word taken only from the dictionary has no corpus count, so the paths
					// extended through it carry zero occurrences.
					int goWordNbOcc = 0;
					if (extendFromTargets(targets, incoming, goWordNbOcc, outputRecords)) {
						reduced = true;
					}
				} else {
					// Continue as standard
					for (WordNormalizerRecord_MR word : words) {
						// These are the targets stored on the record by createActiveEdgesFromWord
						// during its INIT mapping.
						List<String> targets = word.getTargets();
						if (extendFromTargets(targets, incoming, word.getNbOcc(), outputRecords)) {
							reduced = true;
						}
					}
				}
			}

			// Only one complete path per group is forwarded: the first after sorting by decreasing
			// path length. For example, with paths of length 1 and 2, the two-step path is kept.
			if (completeOutgoing.size() > 0) {
				// Select the longest complete path
				WordNormalizerRecord_MR longestPath = null;
				if (completeOutgoing.size() == 1) {
					longestPath = completeOutgoing.iterator().next();
				} else {
					List<WordNormalizerRecord_MR> sortedCompleteOutgoing = new ArrayList<WordNormalizerRecord_MR>(completeOutgoing);
					Collections.sort(sortedCompleteOutgoing, WordNormalizerRecord_MR.BY_DECREASING_PATH_LENGTH);
					longestPath = sortedCompleteOutgoing.get(0);
				}
				outputRecords.add(longestPath);
			}

			return reduced;
		}

		private boolean extendFromTargets(List<String> targets,
				Set<WordNormalizerRecord_MR> incoming,
				long nbOcc,
				List<WordNormalizerRecord_MR> outputRecords) {
			
			boolean reduced = false;
			
			// A key with no targets ends the chain, so every incoming path completes here,
			// carrying this key word's occurrence count.
			if (targets.isEmpty()) {
				for (WordNormalizerRecord_MR ir : incoming) {
					// No further targets: mark incoming paths complete
					ir.setNbOcc(nbOcc);
					ir.setRecordStatus(RecordStatus.COMPLETE_PATH);
					outputRecords.add(ir);
					reduced = true;
				}
				return reduced;
			}

			for (String targetWordWithFlag : targets) {

				if (targetWordWithFlag.isEmpty()) {
					continue;
				}

				// Is the target the root form?
				boolean isRootFormTarget = targetWordWithFlag.endsWith("_R");
				String targetWord = stripPathFlag(targetWordWithFlag);

				for (WordNormalizerRecord_MR ir : incoming) {
					// Expand path
					if (targetWord.equals(ir.getSourceWord())
							|| ir.getPath().contains(targetWord)) {
						continue; // Avoid self-cycles and inf loop that would result from circular paths
					}
					if (isRootFormTarget || helper.canDeinflectWord(ir.getPath())) {
						// Expand n paths to m, and remain active
						WordNormalizerRecord_MR irCopy = new WordNormalizerRecord_MR(ir);
						irCopy.setNbOcc(nbOcc);
						irCopy.pushToPath(targetWordWithFlag);
						outputRecords.add(irCopy);
						reduced = true;
					} else {
						ir.setNbOcc(nbOcc);
						ir.setRecordStatus(RecordStatus.COMPLETE_PATH);
						outputRecords.add(ir);
						reduced = true;
					}
				}
			}

			return reduced;
		}

		public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks) {
			// Turning the source word and its step path into links is left entirely to the helper.
			helper.makeLinks(r.getSourceWord(), r.getPath(), componentLinks);
		}
	}

	/**
	 * A minimally knowledge-based prefix extension algorithm that splits
	 * solid compounds into known components.
	 * 
	 */
	class CompoundAnalyserSplit {

		public CompoundAnalyserSplitHelper helper = null;
		
		/**
		 * Added to the prefix keys made by makeKey, e.g. "bal" becomes "bal_CS".
		 */
		static final String keyFlag = "_CS";

		public CompoundAnalyserSplit() {
			helper = wordNormalizerHelper.new CompoundAnalyserSplitHelper();
		}

		protected void createInputRecords(String word, long nbOcc, boolean isTerm,
				List<WordNormalizerRecord_MR> records) {

			// Words that are too short to be compounds are kept as components only when they occur
			// at least MIN_COMPONENT_NBOCC times.
			if (helper.isCandidateComponentOrCompound(word)) {
				//
				// Short words must be frequent enough to be kept as components
				//
				boolean longEnoughToBeACompound = helper.isLongEnoughToBeACompound(word);
				if (!longEnoughToBeACompound) {
					if (nbOcc < helper.getParams().MIN_COMPONENT_NBOCC) {
						return;
					}
				}

				//
				// If the word is a good component or compound candidate:
				//
				WordNormalizerRecord_MR completeEdge = new WordNormalizerRecord_MR();
				// Diacritics are stripped only after the candidacy checks above, so those checks
				// see the original form while the records hold the deaccented one.
				if (helper.getParams().IGNORE_DIACRITICS) {
					word = dictionary.stripDiacritics(word);
				}
				completeEdge.setSourceWord(word);
				completeEdge.setNbOcc(nbOcc);
				completeEdge.setIsTerm(isTerm);
				completeEdge.setRecordType(RecordType.COMPOUND_ANALYSER_SPLIT);
				completeEdge.setRecordStatus(RecordStatus.WORD);
				// The WORD record makes this word available as a component for other words in
				// later reduces.
				records.add(completeEdge);
				if (helper.isCandidateCompound(word, nbOcc, isTerm)) {
					WordNormalizerRecord_MR activeEdge = new WordNormalizerRecord_MR();
					activeEdge.setSourceWord(word);
					activeEdge.setTargetsString(word);
					// A new active edge has the whole word as its remaining suffix, for example
					// "football", which reduceRecords then consumes one component at a time.
					activeEdge.setRecordType(RecordType.COMPOUND_ANALYSER_SPLIT);
					activeEdge.setRecordStatus(RecordStatus.ACTIVE_PATH);
					records.add(activeEdge);
				}
			}
		}

		/**
		 * A WORD record is keyed on the word itself, an active edge on its remaining suffix, and a
		 * complete record on its source word. Because every key is a fixed-length prefix, a suffix
		 * such as "ball" left over from "football" meets the component "ball" in the same group.
		 */
		public void mapRecord(WordNormalizerRecord_MR r, List<WordNormalizerRecord_MR> outputRecords) {
			
			if (r.getRecordType() != RecordType.COMPOUND_ANALYSER_SPLIT) {
				return;
			}

			String affix =  "";
			RecordStatus status = r.getRecordStatus();
			if (status == RecordStatus.WORD) {
				String word = r.getSourceWord();
				if (helper.isCandidateComponentOrCompound(word)) {
					// A WORD record that fails the candidate test keeps an empty affix; makeKey
					// then returns null when MIN_COMPONENT_LENGTH is positive, and the record is
					// dropped.
					affix = word;
				}
			} else if (r.getRecordStatus() == RecordStatus.ACTIVE_PATH) {
				affix = r.getTargetsString();
			} else if (r.getRecordStatus() == RecordStatus.COMPLETE_PATH) {
				affix = r.getSourceWord();
			}
			String key = makeKey(affix);
			if (key != null) {
				r.setKey(key + keyFlag);
				outputRecords.add(r);
			}

		}

		public boolean reduceRecords(List<WordNormalizerRecord_MR> records, List<WordNormalizerRecord_MR> outputRecords) {

			boolean reduced = false;

			if (records == null || records.isEmpty()) {
				return false;
			}

			List<WordNormalizerRecord_MR> completeEdges = new ArrayList<WordNormalizerRecord_MR>();
			List<WordNormalizerRecord_MR> activeEdges = new ArrayList<WordNormalizerRecord_MR>();
			for (WordNormalizerRecord_MR r : records) {
				RecordType type = r.getRecordType();
				if (type != RecordType.COMPOUND_ANALYSER_SPLIT) {
					continue;
				}
				RecordStatus status = r.getRecordStatus();
				if (status == RecordStatus.COMPLETE_PATH
						|| status == RecordStatus.WORD) {
					// WORD records are both forwarded, which keeps them alive for the next round,
					// and used below as possible components, along with complete records.
					completeEdges.add(r);
					if (status == RecordStatus.WORD) {
						outputRecords.add(r);
					}
				} else {
					activeEdges.add(r);
				}
			}

			// 1. Output complete edge with shortest components, for each given full form (excluding WORD records)
			Map<String, Set<WordNormalizerRecord_MR>> sourceWord2completeEdge = new HashMap<String, Set<WordNormalizerRecord_MR>>();
			// WORD records are not analyses and are skipped here; the complete analyses are
			// gathered per source word so that only one analysis per compound survives.
			for (WordNormalizerRecord_MR completeEdge : completeEdges) {
				if (completeEdge.getRecordStatus() == RecordStatus.WORD) {
					continue;
				}
				String sourceWord = completeEdge.getSourceWord();
				Set<WordNormalizerRecord_MR> alternatives = sourceWord2completeEdge.get(sourceWord);
				if (alternatives == null) {
					alternatives = new HashSet<WordNormalizerRecord_MR>();
					sourceWord2completeEdge.put(sourceWord, alternatives);
				}
				alternatives.add(completeEdge);
			}

			for (Set<WordNormalizerRecord_MR> analyses : sourceWord2completeEdge.values()) {
				WordNormalizerRecord_MR bestAnalysis = selectBestCompletedEdge(analyses);
				outputRecords.add(bestAnalysis);
			}

			// 2. For active edges, just extend it
			for (WordNormalizerRecord_MR activeEdge : activeEdges) {
				String prefix = activeEdge.getSourceWord();
				// Edges that already hold the maximum number of components are not extended
				// further.
				if (activeEdge.getPathLength() >= helper.getMaxNbComponents()) {
					continue;
				}
				boolean isCompound = prefix.isEmpty();
				if (isCompound
						&& !helper.getParams().COMPOUNDS_MAY_BE_DICTIONARY_WORDS
						&& helper.isDictionaryWord(activeEdge.getTargetsString())) {
					continue; // Compound is itself a word in the dictionary
				}

				//
				// This piece of code handles link morphemes
				//
				List<WordNormalizerRecord_MR> linkMorphemesOut = new ArrayList<WordNormalizerRecord_MR>();
				reduce_HandleLinkMorphemes(activeEdge, linkMorphemesOut);
				for (WordNormalizerRecord_MR linkMorphemeOut : linkMorphemesOut) {
					outputRecords.add(linkMorphemeOut);
				}

				//
				// Otherwise:
				//
				for (WordNormalizerRecord_MR completeEdge : completeEdges) {
					String word = completeEdge.getSourceWord();
					int wordLen = word.length();
					if (!helper.isCandidateComponent(word, completeEdge.getNbOcc(), completeEdge.isTerm())) {
						continue;
					}
					// The candidate must be a prefix of the remaining suffix. It must also not
					// equal both that suffix and the source word, so a word never becomes its own
					// single component: for "football", "foot" is accepted, while "football"
					// itself is rejected.
					if (activeEdge.getTargetsString().startsWith(word)
							&& (!word.equals(activeEdge.getTargetsString())
									|| !word.equals(activeEdge.getSourceWord()))) {
						// 2a. Push the component onto the path and keep the rest
						// of the word as the remaining suffix to analyse
						String suffix = activeEdge.getTargetsString().substring(wordLen);
						// A non-empty suffix must be at least the minimum component length
						if (!suffix.isEmpty() && suffix.length() < helper.getParams().MIN_COMPONENT_LENGTH) {
							continue;
						}
						WordNormalizerRecord_MR predictedEdge = new WordNormalizerRecord_MR(activeEdge);
						predictedEdge.pushToPath(word);
						predictedEdge.setTargetsString(suffix);
						// Consuming the whole suffix finishes the analysis; any remainder keeps
						// the edge active for the next round.
						predictedEdge.setRecordStatus(
									suffix.isEmpty()
									? RecordStatus.COMPLETE_PATH
									: RecordStatus.ACTIVE_PATH);
						outputRecords.add(predictedEdge);
						reduced = true;
					}
				}
			}

			return reduced;
		}

		/**
		 * Sorting by decreasing path length and taking the last element picks the analysis with
		 * the fewest components. For example, [foot, ball] wins over [foot, ba, ll]. Among
		 * analyses of equal length, the choice follows the set's iteration order.
		 */
		WordNormalizerRecord_MR selectBestCompletedEdge(Set<WordNormalizerRecord_MR> completedEdges) {
			if (completedEdges.size() == 1) {
				return completedEdges.iterator().next();
			}
			List<WordNormalizerRecord_MR> sortedCompleteEdges = new ArrayList<WordNormalizerRecord_MR>(completedEdges);
			Collections.sort(sortedCompleteEdges, WordNormalizerRecord_MR.BY_DECREASING_PATH_LENGTH);
			WordNormalizerRecord_MR shortestPath = sortedCompleteEdges.get(sortedCompleteEdges.size() - 1);
			return shortestPath;
		}

		public void makeLinks(WordNormalizerRecord_MR r, List<WordLink> componentLinks) {
			String sourceForm = r.getSourceWord();
			List<String> path = r.getPath();
			// Joins the components with spaces, so "football" with path [foot, ball] links to
			// "foot ball".
			String targetForm = StringUtil.join(path, ' ');
			componentLinks.add(new WordLink(sourceForm, LinkType.HAS_COMPONENTS_SPLIT, targetForm));
		}

		//
		// Handle the dictionary's link morphemes, which may join the components
		// of a compound: the remaining suffix may start with one of them.
		//
		private void reduce_HandleLinkMorphemes(WordNormalizerRecord_MR activeEdge, List<WordNormalizerRecord_MR> outputRecords) {

			// A dictionary without link morphemes gives no extra edges.
			Set<String> linkMorphemes = dictionary.getLinkMorphemes();
			if (linkMorphemes.isEmpty()) {
				return;
			}

			String suffix = activeEdge.getTargetsString();

			// A link morpheme can only follow at least one component
			List<String> componentsSoFar = activeEdge.getPath();
			if (componentsSoFar.isEmpty()) {
				return;
			}

			for (String linkMorpheme : linkMorphemes) {
				if (!suffix.startsWith(linkMorpheme)) {
					continue;
				}
				int morphemeLen = linkMorpheme.length();
				// A suffix that is exactly a link morpheme is skipped, because consuming it would
				// leave a compound ending in a morpheme instead of a component.
				if (suffix.equals(linkMorpheme)) {
					continue;
				}

				// Only extend if no component so far is itself a link morpheme
				componentsSoFar.retainAll(linkMorphemes);
				if (!componentsSoFar.isEmpty()) {
					continue;
				}

				// The morpheme is pushed as a path element and removed from the remaining suffix;
				// the copy keeps the active status, so a real component must still follow.
				WordNormalizerRecord_MR predictedEdge = new WordNormalizerRecord_MR(activeEdge);
				predictedEdge.pushToPath(linkMorpheme);
				predictedEdge.setTargetsString(activeEdge.getTargetsString().substring(morphemeLen));
				outputRecords.add(predictedEdge);
			}
		}

		private void calculateMinNbOcc(int totalNbOccForCorpus) {
			WordNormalizerParams.CompoundAnalyserSplitParams params = helper.getParams();
			// Each threshold is the corpus total times the configured frequency, truncated and
			// raised to at least 2. For example, 10000 × 0.0001 gives 1, which becomes 2.
			params.MIN_COMPONENT_NBOCC = (int) (totalNbOccForCorpus * params.MIN_COMPONENT_FREQ);
			if (params.MIN_COMPONENT_NBOCC < 2) {
				params.MIN_COMPONENT_NBOCC = 2;
			}
			params.MIN_COMPOUND_NBOCC = (int) (totalNbOccForCorpus * params.MIN_COMPOUND_FREQ);
			if (params.MIN_COMPOUND_NBOCC < 2) {
				params.MIN_COMPOUND_NBOCC = 2;
			}
		}

		String makeKey(String word) {
			//
			// Key on the prefix of minimum component length;
			// shorter words get no key
			//
			String key = null;
			// Words shorter than MIN_COMPONENT_LENGTH get no key, so their records never reach a
			// reduce group.
			if (word.length() >= helper.getParams().MIN_COMPONENT_LENGTH) {
				key = word.substring(0, helper.getParams().MIN_COMPONENT_LENGTH);
			}
			return key;
		}
	}

	/**
	 * Create the first input records of the Map/Reduce process.
	 * 
	 * @param word
	 * @param nbOcc
	 * @param isTerm
	 * @param inputRecords
	 */
	public void createInputRecords(String word, long nbOcc, boolean isTerm,
			List<WordNormalizerRecord_MR> inputRecords) {
		// Each enabled option appends its own typed records to the same list. The join option is
		// absent here because it reads the term list through createInputRecordsFromTermList.
		if (params.options.suffixStripper) {
			suffixStripper.createInputRecords(word, nbOcc, isTerm, inputRecords);
		}
		if (params.options.compoundAnalyser_Split) {
			compoundAnalyserSplit.createInputRecords(word, nbOcc, isTerm, inputRecords);
		}
		if (params.options.spellCorrector) {
			spellCorrector.createInputRecords(word, nbOcc, isTerm, inputRecords);
		}
	}

	public void createInputRecordsFromTermList(String word, long nbOcc, boolean isTerm,
			List<WordNormalizerRecord_MR> inputRecords) {
		if (params.options.compoundAnalyser_Join) {
			compoundAnalyser_Join.createInputRecords(word, nbOcc, isTerm, inputRecords);
		}
	}

	/**
	 * Does any of the functions require the global word list?
	 */
	public boolean doLoadGlobalWordList() {
		// The three options fed by createInputRecords need the word list; join needs only the term
		// list.
		return (params.options.compoundAnalyser_Split
				|| params.options.spellCorrector
				|| params.options.suffixStripper);
	}

	/**
	 * Does any of the functions require the list of terms?
	 */
	public boolean doLoadTermList() {
		return params.options.compoundAnalyser_Join;
	}

	/**
	 * When several input records correspond to a same key,
	 * select the output records.
	 * 
	 * @param sameKeyInputRecords
	 * @param outputRecords
	 * @return whether any enabled option reduced the records
	 */
	public boolean reduceRecords(List<WordNormalizerRecord_MR> sameKeyInputRecords, List<WordNormalizerRecord_MR> outputRecords) {

		// Every enabled option receives the whole same-key group and keeps only records of its own
		// type, so one group list can serve all options. The result is true if any option reported
		// a reduction.
		boolean reduced = false; 
		
		if (params.options.spellCorrector) {
			if (spellCorrector.reduceRecords(sameKeyInputRecords, outputRecords)) {
				reduced = true;
			}
		}
		if (params.options.compoundAnalyser_Join) {
			if (compoundAnalyser_Join.reduceRecords(sameKeyInputRecords, outputRecords)) {
				reduced = true;
			}
		}
		if (params.options.compoundAnalyser_Split) {
			if (compoundAnalyserSplit.reduceRecords(sameKeyInputRecords, outputRecords)) {
				reduced = true;
			}
		}
		if (params.options.suffixStripper) {
			if (suffixStripper.reduceRecords(sameKeyInputRecords, outputRecords)) {
				reduced = true;
			}
		}

		return reduced;
	}

	/**
	 * Convert a word normalization record to a list of word links.
	 * 
	 * @param outputRecord
	 * @return the links made from a complete path record
	 */
	public List<WordLink> makeLinks(WordNormalizerRecord_MR outputRecord) {
		List<WordLink> wordLinks = new ArrayList<WordLink>();
		// Only finished records produce links; any other status yields an empty list.
		if (outputRecord.getRecordStatus() == RecordStatus.COMPLETE_PATH) {
			RecordType type = outputRecord.getRecordType();
			if (params.options.spellCorrector
					&& type == RecordType.SPELL_CORRECTOR) {
				spellCorrector.makeLinks(outputRecord, wordLinks);
			}
			if (params.options.compoundAnalyser_Split
					&& type == RecordType.COMPOUND_ANALYSER_SPLIT) {
				compoundAnalyserSplit.makeLinks(outputRecord, wordLinks);
			}
			if (params.options.compoundAnalyser_Join
					&& type == RecordType.COMPOUND_ANALYSER_JOIN) {
				compoundAnalyser_Join.makeLinks(outputRecord, wordLinks);
			}
			if (params.options.suffixStripper
					&& type == RecordType.SUFFIX_STRIPPER) {
				suffixStripper.makeLinks(outputRecord, wordLinks);
			}
		}
		return wordLinks;
	}

	/**
	 * Convert a list of word normalization records to a list of word links.
	 * 
	 * @param outputRecords
	 * @return the links made from all records
	 */
	public List<WordLink> makeLinks(List<WordNormalizerRecord_MR> outputRecords) {
		List<WordLink> wordLinks = new ArrayList<WordLink>();
		for (WordNormalizerRecord_MR r : outputRecords) {
			// Collects, in record order, the links produced by each record; records that are not
			// complete add nothing.
			wordLinks.addAll(makeLinks(r));
		}
		return wordLinks;
	}

	// Getters and setters
	public WordNormalizerParams getParams() {
		return params;
	}

	public void setParams(WordNormalizerParams params) {
		// Replaces only this field; the helper and option objects built in the constructor were
		// created before this call.
		this.params = params;
	}

	public int mapRecord(WordNormalizerRecord_MR r, List<WordNormalizerRecord_MR> outputRecords) {
		// Returns the number of records appended by this call, found by comparing the list size
		// before and after dispatch; zero means the record was filtered out or dropped.
		int nbOutputRecords0 = outputRecords.size();
		if (params.options.spellCorrector
				&& r.getRecordType() == RecordType.SPELL_CORRECTOR) {
			spellCorrector.mapRecord(r, outputRecords);
		}
		if (params.options.compoundAnalyser_Join
				&& r.getRecordType() == RecordType.COMPOUND_ANALYSER_JOIN) {
			compoundAnalyser_Join.mapRecord(r, outputRecords);
		}
		if (params.options.compoundAnalyser_Split
				&& r.getRecordType() == RecordType.COMPOUND_ANALYSER_SPLIT) {
			compoundAnalyserSplit.mapRecord(r, outputRecords);
		}
		if (params.options.suffixStripper
				&& r.getRecordType() == RecordType.SUFFIX_STRIPPER) {
			suffixStripper.mapRecord(r, outputRecords);
		}
		return outputRecords.size() - nbOutputRecords0;
	}

}
