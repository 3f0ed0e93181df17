/*
 * Holds the linguistic tests and link decisions of four normalizers, all reading the one
 * dictionary and parameter set held by the outer object. Each inner helper is created from an
 * outer instance and reads its own parameter group. The join helper builds keys for terms and
 * compares the terms that share a key. The spell helper builds fuzzy keys and picks misspelling
 * targets within a group. The suffix helper expands a word into flagged lemma and root steps and
 * turns finished paths into links. The split helper filters compound and component candidates and
 * keys them by prefix.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.utils.MorphoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * The linguistic decisions of the word normalizers, shared by the Map/Reduce (WordNormalizer_MR)
 * and sequential (WordNormalizer_SQ) implementations: one inner helper per normalizer, built with
 * <code>helper.new XxxHelper()</code> on the dictionary and parameters of this helper.
 */
public class WordNormalizerHelper {

	/** Path step flags: "_&lt;n&gt;L" for the n-th lemma, "_R" for a root */
	private static final Pattern PATH_FLAG = Pattern.compile("_([1-9]L|R)$");
	/**
	 * Matches any string holding at least one digit; the leading and trailing wildcards are needed
	 * because matches() tests the whole string.
	 */
	private static final Pattern DIGIT = Pattern.compile(".*\\d.*");

	private Dictionary dictionary;
	private WordNormalizerParams params;

	public WordNormalizerHelper(Dictionary dictionary, WordNormalizerParams params) {
		this.dictionary = dictionary;
		this.params = params;
	}

	/**
	 * Remove the flag of a path step, e.g. "walk_1L" -> "walk", "act_R" -> "act".
	 */
	public static String stripPathFlag(String pathStep) {
		// Only a flag at the very end is removed, and only once. "walk_1L" gives "walk", while
		// "walk_10L" stays as it is, because the pattern allows a single digit from 1 to 9.
		return PATH_FLAG.matcher(pathStep).replaceFirst("");
	}

	private static boolean hasDigit(String s) {
		return DIGIT.matcher(s).matches();
	}

	/**
	 * A go word of the dictionary, with or without tolerating diacritic differences.
	 */
	private boolean isGoWord(String word, boolean ignoreDiacritics) {
		// True uses the tolerant lookup and false the strict one; the spell helper passes the
		// inverse of its strict flag.
		return ignoreDiacritics ? dictionary.isGoWord(word) : dictionary.isGoWordStrict(word);
	}

	/**
	 * Compound join: links solid compounds ("lawsuit") to the open compounds ("law suit",
	 * "law-suits") that share a key, the concatenation of their (deinflected) components.
	 */
	public class CompoundAnalyserJoinHelper {

		/**
		 * Read once, when the helper is created, as in the spell helper; the suffix and split
		 * helpers call the getter on every use instead.
		 */
		private WordNormalizerParams.CompoundAnalyserJoinParams joinParams = params.getCompoundAnalyserJoinParams();

		/**
		 * The components of a term, ignorable components dropped.
		 */
		public List<String> componentize(String term) {
			return dictionary.componentize(term, false);
		}

		/**
		 * @return whether all components are long enough (and free of digits if so set)
		 */
		public boolean componentsOk(List<String> components) {
			for (String component : components) {
				// A single component that is too short or holds a digit disqualifies the whole
				// term. For example, with a minimum length of 3, "tv set" fails on "tv".
				if (component.length() < joinParams.MIN_COMPONENT_LENGTH)
					return false;
				if (joinParams.SKIP_TERMS_CONTAINING_DIGITS && hasDigit(component))
					return false;
			}
			// An empty component list, such as a term made only of ignorable components, is never
			// a candidate.
			return !components.isEmpty();
		}

		/**
		 * @return the term to analyse (diacritics stripped if so set), or null if it is no candidate
		 */
		public String selectAndMaybeStripCandidate(String term) {
			if (!componentsOk(componentize(term)))
				return null;
			// Null tells the caller to drop the term; otherwise the returned form, stripped or
			// not, is the one to key and group.
			return joinParams.IGNORE_DIACRITICS ? dictionary.stripDiacritics(term) : term;
		}

		/**
		 * The keys of a term: the concatenation of its components (of their lemmas if deinflection
		 * is allowed), the reversed concatenation of two components if inversion is allowed, each
		 * with its characters sorted if so set.
		 */
		public List<String> generateKeys(String term) {
			List<String> components = new ArrayList<String>();
			for (String component : componentize(term)) {
				// With deinflection each component is replaced by its lemma. If the dictionary
				// gives "suit" for "suits", then "law suits" keys like "law suit".
				components.add(joinParams.ALLOW_DEINFLECTION ? dictionary.getLemma(component) : component);
			}
			// The LinkedHashSet keeps the direct key first and drops the inverted key when it
			// equals the direct one.
			Set<String> keys = new LinkedHashSet<String>();
			keys.add(makeKey(components));
			if (joinParams.ALLOW_INVERSION && components.size() == 2) {
				// Inversion applies only to two-component terms. Without deinflection or sorting,
				// "suit law" gets the keys "suitlaw" and "lawsuit", so it can meet "lawsuit".
				keys.add(makeKey(components.subList(1, 2)) + makeKey(components.subList(0, 1)));
			}
			return new ArrayList<String>(keys);
		}

		private String makeKey(List<String> components) {
			StringBuilder sb = new StringBuilder();
			for (String component : components) {
				sb.append(component);
			}
			String key = joinParams.IGNORE_DIACRITICS ? dictionary.stripDiacritics(sb.toString()) : sb.toString();
			// Diacritics are stripped after the components are joined. With sorting on, "lawsuit"
			// becomes "ailstuw", so the key no longer depends on the order of the components.
			if (joinParams.SORT_KEY_CHARS) {
				char[] chars = key.toCharArray();
				Arrays.sort(chars);
				key = new String(chars);
			}
			return key;
		}

		/**
		 * Link each solid compound of the terms sharing the key to an open compound of them.
		 * @return the HAS_COMPONENTS_JOIN links (solid form to open form)
		 */
		public Set<WordLink> compareCompounds(List<String> terms, String key) {
			Set<WordLink> links = new HashSet<WordLink>();
			List<String> solids = new ArrayList<String>();
			List<String> opens = new ArrayList<String>();
			// The TreeSet drops duplicate terms and visits them alphabetically, so both lists are
			// in alphabetical order and opens.get(0) is deterministic.
			for (String term : new TreeSet<String>(terms)) {
				int nbComponents = componentize(term).size();
				// One component makes a solid compound, and MIN_NB_COMPONENTS or more makes an
				// open one. A term with several components but fewer than that minimum goes in
				// neither list.
				if (nbComponents == 1)
					solids.add(term);
				else if (nbComponents >= joinParams.MIN_NB_COMPONENTS)
					opens.add(term);
			}
			// Without an open compound no solid compound can be linked, so the empty set is
			// returned.
			if (opens.isEmpty())
				return links;
			for (String solid : solids) {
				// The default target is the alphabetically first open form. An open form that
				// equals the solid once spaces and hyphens are removed is preferred, such as "law
				// suit" or "law-suit" for "lawsuit".
				String bestOpen = opens.get(0);
				for (String open : opens) {
					if (open.replaceAll("[\\s-]+", "").equals(solid)) {
						bestOpen = open;
						break;
					}
				}
				// Every solid compound gets exactly one link, whether or not an exact spelling
				// match was found.
				links.add(new WordLink(solid, LinkType.HAS_COMPONENTS_JOIN, bestOpen));
			}
			return links;
		}
	}

	/**
	 * Spell correction: words sharing a fuzzy key are linked to their closest correctly spelled
	 * (dictionary) form, at a Levenshtein distance of at most 1.
	 */
	public class SpellCorrectorHelper {

		private WordNormalizerParams.SpellCorrectorParams spellParams = params.getSpellCorrectorParams();

		/**
		 * Applies the same length, digit and separator tests as makeFuzzyKey, plus the minimum
		 * occurrence count; isTerm is not consulted.
		 */
		public boolean isCandidateWord(String word, long nbOcc, boolean isTerm) {
			return word.length() >= spellParams.MIN_WORD_LENGTH
					&& word.length() <= spellParams.MAX_WORD_LENGTH
					&& nbOcc >= spellParams.MIN_NBOCC
					&& !hasDigit(word)
					&& MorphoUtils.isSeparatorFree(word);
		}

		/**
		 * @return the fuzzy key of the word, or "" if the word is not to be corrected
		 */
		public String makeFuzzyKey(String word) {
			if (word.length() < spellParams.MIN_WORD_LENGTH || word.length() > spellParams.MAX_WORD_LENGTH
					|| hasDigit(word) || !MorphoUtils.isSeparatorFree(word))
				return "";
			// The key is built from the stem when so set, after optional diacritic stripping, by
			// MorphoUtils.makeFuzzyKey.
			String base = spellParams.CALCULATE_KEY_FROM_STEM ? dictionary.getStem(word) : word;
			String key = MorphoUtils.makeFuzzyKey(spellParams.IGNORE_DIACRITICS ? dictionary.stripDiacritics(base) : base);
			// A key much shorter than its word is rejected. With MAX_WORD_KEY_DIFF at 3, a
			// 10-letter word whose key has 6 characters differs by 4 and gets no key.
			if (word.length() - key.length() > spellParams.MAX_WORD_KEY_DIFF)
				return "";
			return key;
		}

		/**
		 * All distance comparisons and all emitted link forms go through this method, so when
		 * diacritics are ignored the links join stripped forms.
		 */
		private String form(String word) {
			return spellParams.IGNORE_DIACRITICS ? dictionary.stripDiacritics(word) : word;
		}

		/**
		 * Link the unknown words of a fuzzy-key group to the closest known (dictionary) word of the
		 * group; with no known word, to the most frequent word of the group. Only distances up to 1
		 * are linked.
		 */
		public List<WordLink> findLinks(List<Word> words) {
			List<WordLink> links = new ArrayList<WordLink>();
			List<Word> knowns = new ArrayList<Word>();
			List<Word> unknowns = new ArrayList<Word>();
			// With strict diacritics, a word is known only if the dictionary holds it exactly as
			// written.
			boolean strict = spellParams.MAP_USE_STRICT_DIACRITICS;
			for (Word word : words) {
				if (isGoWord(word.getForm(), !strict))
					knowns.add(word);
				else
					unknowns.add(word);
			}
			// A known word that shares its stripped form with a strictly more frequent known word
			// is itself linked as a misspelling, to the first such word in group order. Two words
			// with equal counts are never linked either way.
			if (spellParams.ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS) {
				// a known word that differs from a more frequent known word by diacritics only
				for (Word known : knowns) {
					for (Word other : knowns) {
						if (other != known && other.getNbOcc() > known.getNbOcc()
								&& !other.getForm().equals(known.getForm())
								&& dictionary.stripDiacritics(other.getForm()).equals(dictionary.stripDiacritics(known.getForm()))) {
							links.add(new WordLink(known.getForm(), LinkType.MISSPELLING_OF, other.getForm()));
							break;
						}
					}
				}
			}
			// The known words are the targets, so unknown words are never linked to one another
			// while a known word exists.
			List<Word> targets = knowns;
			// With no known word, the most frequent unknown word that reaches MIN_NBOCC_UNKNOWN
			// becomes the only target, and on equal counts the first one in group order wins. If
			// none qualifies, the empty list is returned.
			if (targets.isEmpty()) {
				Word mostFrequent = null;
				for (Word word : unknowns) {
					if (word.getNbOcc() >= spellParams.MIN_NBOCC_UNKNOWN
							&& (mostFrequent == null || word.getNbOcc() > mostFrequent.getNbOcc()))
						mostFrequent = word;
				}
				if (mostFrequent == null)
					return links;
				targets = Collections.singletonList(mostFrequent);
			}
			for (Word unknown : unknowns) {
				Word best = null;
				// Starting at 1 and accepting only a smaller or equal distance keeps only targets
				// at distance 0 or 1. Ties go to the more frequent target: two targets at distance
				// 1 with 40 and 90 occurrences pick the one with 90.
				float bestDist = 1;
				for (Word target : targets) {
					// This identity skip covers the case where the only target is the most
					// frequent unknown word itself.
					if (target == unknown)
						continue;
					// Without Levenshtein every target scores 1, so the most frequent target wins.
					float dist = spellParams.USE_LEVENSTEIN
							? MorphoUtils.getLevensteinDistance(form(target.getForm()), form(unknown.getForm()))
							: 1;
					if (dist < bestDist || (dist == bestDist && (best == null || target.getNbOcc() > best.getNbOcc()))) {
						bestDist = dist;
						best = target;
					}
				}
				// A target whose form matches the word after diacritic handling would link a form
				// to itself, so it is skipped.
				if (best != null && !form(best.getForm()).equals(form(unknown.getForm()))) {
					links.add(new WordLink(form(unknown.getForm()), LinkType.MISSPELLING_OF, form(best.getForm())));
				}
			}
			return links;
		}
	}

	/**
	 * Suffix stripping: paths from a word through its lemmas (flagged "_1L".."_9L") and roots
	 * (flagged "_R"), turned into HAS_BASE and HAS_LEAD links.
	 */
	public class SuffixStripperHelper {

		public WordNormalizerParams.SuffixStripperParams getParams() {
			return params.getSuffixStripperParams();
		}

		public boolean isDictionaryWord(String word) {
			return isGoWord(word, getParams().IGNORE_DIACRITICS);
		}

		/**
		 * The lemmas of the word, the word itself left out.
		 */
		public Iterable<String> getLemmas(String word) {
			// The LinkedHashSet drops duplicate lemmas but keeps the dictionary's order, and that
			// order decides the lemma numbering below.
			Set<String> lemmas = new LinkedHashSet<String>(dictionary.getLemmaList(word));
			lemmas.remove(word);
			return lemmas;
		}

		/**
		 * The roots of the word (if derivation is used), the word itself left out.
		 */
		public Iterable<String> getRoots(String word) {
			if (!getParams().USE_DERIVATION)
				return Collections.emptySet();
			// Roots are sorted, so their order is stable whatever order the dictionary returns
			// them in.
			Set<String> roots = new TreeSet<String>(dictionary.getRoots(word));
			roots.remove(word);
			return roots;
		}

		/**
		 * The next steps from the word: its lemmas flagged "_&lt;n&gt;L" and its roots flagged "_R".
		 */
		public List<String> getTargetsWithFlags(String word) {
			List<String> targets = new ArrayList<String>();
			// Lemmas are numbered from 1, and every lemma after the ninth is also flagged 9: the
			// tenth lemma gets "_9L". Flags therefore always fit PATH_FLAG.
			int nth = 1;
			for (String lemma : getLemmas(word)) {
				targets.add(lemma + "_" + nth + "L");
				if (nth < 9)
					nth++;
			}
			for (String root : getRoots(word)) {
				targets.add(root + "_R");
			}
			return targets;
		}

		/**
		 * A path may be extended by a deinflection (lemma) step unless it already holds one, when
		 * multi-step deinflection is not allowed.
		 */
		public boolean canDeinflectWord(List<String> path) {
			if (getParams().ALLOW_MULTI_STEP_DEINFLECTION)
				return true;
			for (String step : path) {
				// Any lemma step already in the path blocks a further lemma step; root steps do
				// not.
				if (step.matches(".*_[1-9]L$"))
					return false;
			}
			return true;
		}

		/**
		 * The links of a word from its path: HAS_BASE to its lemma when the path starts with a
		 * deinflection step, HAS_LEAD to the end of the path when the path holds a derivation step.
		 */
		public void makeLinks(String word, List<String> path, List<WordLink> links) {
			if (path.isEmpty())
				return;
			// Only the first step decides the base. For "actions", the path ["action_1L", "act_R"]
			// gives HAS_BASE "action"; a path whose first step is a root gives no base link.
			String first = path.get(0);
			if (!first.endsWith("_R")) {
				String base = stripPathFlag(first);
				// Neither link type is ever made from a word to itself.
				if (!base.equals(word))
					links.add(new WordLink(word, LinkType.HAS_BASE, base));
			}
			boolean derived = false;
			for (String step : path) {
				// A root step anywhere in the path makes the word derived. The lead is then the
				// last step, so the example path also gives HAS_LEAD "act".
				derived |= step.endsWith("_R");
			}
			if (derived) {
				String lead = stripPathFlag(path.get(path.size() - 1));
				if (!lead.equals(word))
					links.add(new WordLink(word, LinkType.HAS_LEAD, lead));
			}
		}
	}

	/**
	 * Compound split: solid compounds split into components that are words of the corpus.
	 */
	public class CompoundAnalyserSplitHelper {

		public WordNormalizerParams.CompoundAnalyserSplitParams getParams() {
			return params.getCompoundAnalyserSplitParams();
		}

		/**
		 * One word of at least the minimum component length, without digits if so set.
		 */
		public boolean isCandidateComponentOrCompound(String word) {
			// This test is shared by compounds and components: long enough, a single word, and
			// free of digits when so set.
			return word.length() >= getParams().MIN_COMPONENT_LENGTH
					&& MorphoUtils.isSeparatorFree(word)
					&& !(getParams().SKIP_TERMS_CONTAINING_DIGITS && hasDigit(word));
		}

		public boolean isLongEnoughToBeACompound(String word) {
			// The shortest possible compound holds MIN_NB_COMPONENTS components of the minimum
			// length: 2 times 3 gives 6 characters.
			return word.length() >= getParams().MIN_NB_COMPONENTS * getParams().MIN_COMPONENT_LENGTH;
		}

		public boolean isCandidateCompound(String word, long nbOcc, boolean isTerm) {
			return isCandidateComponentOrCompound(word)
					&& isLongEnoughToBeACompound(word)
					&& nbOcc >= getParams().MIN_COMPOUND_NBOCC
					&& (getParams().COMPOUNDS_MAY_BE_DICTIONARY_WORDS || !isDictionaryWord(word));
		}

		public boolean isCandidateComponent(String word, long nbOcc, boolean isTerm) {
			// Each optional constraint applies only when its parameter turns it on, and dictionary
			// suffixes are refused unless they are explicitly allowed.
			return isCandidateComponentOrCompound(word)
					&& nbOcc >= getParams().MIN_COMPONENT_NBOCC
					&& (!getParams().COMPONENTS_MUST_BE_TERMS || isTerm)
					&& (!getParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS || isDictionaryWord(word))
					&& (getParams().COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES || !dictionary.isSuffix(word));
		}

		public int getMaxNbComponents() {
			return getParams().MAX_NB_COMPONENTS;
		}

		public boolean isDictionaryWord(String word) {
			return isGoWord(word, getParams().IGNORE_DIACRITICS);
		}

		/**
		 * @return the prefix of the minimum component length, or null for a shorter word
		 */
		public String makeKey(String word) {
			int len = getParams().MIN_COMPONENT_LENGTH;
			// With MIN_COMPONENT_LENGTH at 3, "football" keys as "foo"; a shorter word has no key,
			// but the candidate tests already exclude such words.
			return word.length() >= len ? word.substring(0, len) : null;
		}
	}
}
