/*
 * Represents wildcard term descriptors as normalized word lists and relates them by the sets of
 * terms they match. Matching a concrete term goes through a regular expression built lazily from
 * the normalized string. Relating two descriptors uses a structural inclusion test, run at word
 * level and, for words with stars, at character level, with star-free cores tried against each
 * other's regex for overlap. The static helpers build descriptors from SPSSML parts, keep the most
 * general of a list, and compare term component lists.
 */
package com.ibm.spss.textanalytics.wildcard;

import com.ibm.spss.textanalytics.AStar;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A wildcard term descriptor such as "* apple* pie *": words separated by spaces, where a stand-alone
 * star stands for zero or more whole words and a star attached to a word for zero or more
 * characters inside that word. Matching is the one of {@link WildCardUtils#wildCard2Regex(String)}.
 * 
 * Two descriptors are compared by the sets of terms they match (first against second):
 * <ul>
 * <li>INCLUDES: the second is matched by the first, the word stars of the second standing in
 * stand-alone stars of the first and each word of the second in a word of the first that matches
 * all it matches;</li>
 * <li>OVERLAPS: neither includes the other, and the shortest term of one of them (stars taken as
 * nothing) is matched by the other;</li>
 * <li>DISJOINT otherwise.</li>
 * </ul>
 */
public class WildcardTermDescriptor {

	/**
	 * EQUALS means mutual inclusion, which can hold for different strings such as "* *" and "*".
	 */
	public enum MatchRelation { EQUALS, INCLUDES, INCLUDED_BY, OVERLAPS, DISJOINT }

	private static final String STAR = "*";

	/** the descriptor with single spaces between its words */
	private final String descriptor;

	/** the words of the descriptor, stand-alone stars included */
	private final List<String> words;

	/**
	 * Compiled on the first call to matches and then reused.
	 */
	private Pattern regex = null;

	/**
	 * @param descriptor the starred form; extra spaces are ignored
	 */
	public WildcardTermDescriptor(String descriptor) {
		// Words are split first and joined back with single spaces, so "apple   *" and " apple *"
		// get the same descriptor and are equal.
		this.words = splitWords(descriptor);
		this.descriptor = join(words);
	}

	/**
	 * @param word the word(s) of the term
	 * @param aStar the stars attached to the first word (LEFT) and to the last word (RIGHT)
	 * @param wStar the stand-alone stars before (LEFT) and after (RIGHT) the words
	 */
	public WildcardTermDescriptor(String word, AStar aStar, WStar wStar) {
		// The attached stars go on the trimmed word first; the result is then passed to WStar.wrap
		// and parsed like a starred form.
		this(WStar.wrap(wStar, attachStars(word.trim(), aStar)));
	}

	private static String attachStars(String word, AStar aStar) {
		switch (aStar) {
		case LEFT:
			return STAR + word;
		case RIGHT:
			return word + STAR;
		case BOTH:
			return STAR + word + STAR;
		// Any other AStar value leaves the word unchanged.
		default:
			return word;
		}
	}

	private static List<String> splitWords(String descriptor) {
		List<String> words = new ArrayList<String>();
		for (String word : descriptor.trim().split("\\s+")) {
			// Skips the single empty string that split returns for a blank descriptor, leaving no
			// words.
			if (!word.isEmpty()) {
				words.add(word);
			}
		}
		return words;
	}

	private static String join(List<String> words) {
		StringBuilder sb = new StringBuilder();
		for (String word : words) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(word);
		}
		return sb.toString();
	}

	/**
	 * @return true if the whole term is matched by the descriptor
	 */
	public boolean matches(String term) {
		if (regex == null) {
			regex = Pattern.compile(WildCardUtils.wildCard2Regex(descriptor));
		}
		// The whole term must match, not just a part of it.
		return regex.matcher(term).matches();
	}

	/**
	 * @return true if this descriptor matches all the terms the other one matches, and more
	 */
	public boolean isMoreGeneralThan(WildcardTermDescriptor that) {
		// Strict: EQUALS gives false, so a descriptor is never more general than itself.
		return getMatchRelation(that) == MatchRelation.INCLUDES;
	}

	/**
	 * @return the relation of the terms matched by this descriptor to those matched by the other
	 */
	public MatchRelation getMatchRelation(WildcardTermDescriptor that) {
		// Inclusion is tested both ways. Worked case: "* pie" against "apple pie" includes one way
		// only, giving INCLUDES.
		boolean includes = includes(words, that.words);
		boolean includedBy = includes(that.words, words);
		if (includes && includedBy) {
			return MatchRelation.EQUALS;
		}
		if (includes) {
			return MatchRelation.INCLUDES;
		}
		if (includedBy) {
			return MatchRelation.INCLUDED_BY;
		}
		// Only the star-free cores are tried, each against the other descriptor's regex.
		if (matches(that.getShortestTerm()) || that.matches(getShortestTerm())) {
			return MatchRelation.OVERLAPS;
		}
		return MatchRelation.DISJOINT;
	}

	/**
	 * @return the shortest term matched: the descriptor without its stars
	 */
	private String getShortestTerm() {
		// "* apple* pie" gives "apple pie": stand-alone stars are dropped and attached stars
		// removed.
		List<String> core = new ArrayList<String>();
		for (String word : words) {
			if (!word.equals(STAR)) {
				core.add(word.replace(STAR, ""));
			}
		}
		return join(core);
	}

	/**
	 * Whether the pattern (words or characters) matches every sequence the other pattern matches:
	 * each star of the other must be taken by a star of the pattern, each of its other elements by
	 * a star of the pattern or by an element that includes it.
	 */
	private static boolean includes(List<String> pattern, List<String> other) {
		int n = pattern.size();
		int m = other.size();
		// can[i][j]: pattern from i on includes other from j on
		boolean[][] can = new boolean[n + 1][m + 1];
		// Both lists exhausted is a match. A row i = n with j < m stays false, because leftover
		// elements of the other need a star.
		can[n][m] = true;
		for (int i = n - 1; i >= 0; i--) {
			String p = pattern.get(i);
			// j runs downward so that can[i][j + 1], read by the star case, is already set within
			// the same row.
			for (int j = m; j >= 0; j--) {
				if (p.equals(STAR)) {
					// the star takes nothing, or one more element of the other
					can[i][j] = can[i + 1][j] || (j < m && can[i][j + 1]);
				} else {
					// A star of the other can only be taken by a star of the pattern, never by a
					// plain element.
					can[i][j] = j < m && !other.get(j).equals(STAR) && wordIncludes(p, other.get(j)) && can[i + 1][j + 1];
				}
			}
		}
		return can[0][0];
	}

	/** the inclusion test above, on the characters of two words */
	private static boolean wordIncludes(String pattern, String word) {
		if (pattern.indexOf('*') < 0) {
			// A word without stars includes only itself.
			return pattern.equals(word);
		}
		// At character level "app*" includes "apple*": the final star takes l, e and *. The
		// reverse fails because l cannot take the star.
		return includes(chars(pattern), chars(word));
	}

	private static List<String> chars(String word) {
		List<String> chars = new ArrayList<String>(word.length());
		for (int i = 0; i < word.length(); i++) {
			chars.add(String.valueOf(word.charAt(i)));
		}
		return chars;
	}

	/**
	 * @return the relation of the terms matched by the first descriptor to those matched by the
	 *         second
	 */
	public static MatchRelation hasSimpleTermMatchRelation(String descriptor1, String descriptor2) {
		return new WildcardTermDescriptor(descriptor1).getMatchRelation(new WildcardTermDescriptor(descriptor2));
	}

	/**
	 * Same as {@link #hasSimpleTermMatchRelation(String, String)}.
	 */
	public static MatchRelation hasTermMatchRelation(String descriptor1, String descriptor2) {
		return hasSimpleTermMatchRelation(descriptor1, descriptor2);
	}

	/**
	 * @param descriptors
	 * @param language the language of the terms (the word separators are the same for all)
	 * @return the descriptors that no other descriptor of the list is more general than, each once
	 */
	public static Set<WildcardTermDescriptor> findMostGeneralDescriptors(List<WildcardTermDescriptor> descriptors, Language language) {
		Set<WildcardTermDescriptor> mostGeneral = new LinkedHashSet<WildcardTermDescriptor>();
		for (WildcardTermDescriptor candidate : descriptors) {
			boolean covered = false;
			// Each candidate is also compared with itself, which is harmless because the relation
			// is EQUALS. Descriptors that are equal in relation but written differently do not
			// cover each other, so both are kept.
			for (WildcardTermDescriptor other : descriptors) {
				if (other.isMoreGeneralThan(candidate)) {
					covered = true;
					break;
				}
			}
			if (!covered) {
				// Identical descriptors are kept once, because equality is by normalized string.
				mostGeneral.add(candidate);
			}
		}
		return mostGeneral;
	}

	/**
	 * @return the forms of {@link #findMostGeneralDescriptors(List, Language)} for these forms
	 */
	public static Set<String> findMostGeneralDescriptorStrings(Collection<String> descriptors, Language language) {
		List<WildcardTermDescriptor> wtds = new ArrayList<WildcardTermDescriptor>(descriptors.size());
		for (String descriptor : descriptors) {
			wtds.add(new WildcardTermDescriptor(descriptor));
		}
		Set<String> mostGeneral = new LinkedHashSet<String>();
		for (WildcardTermDescriptor wtd : findMostGeneralDescriptors(wtds, language)) {
			// The normalized forms come back, so " apple  *" returns as "apple *".
			mostGeneral.add(wtd.toString());
		}
		return mostGeneral;
	}

	/**
	 * @return true if the longer term is the shorter one followed by more components
	 */
	public static boolean rightExtends(List<String> longer, List<String> shorter) {
		// Needs strictly more components: ["apple", "pie", "recipe"] extends ["apple", "pie"],
		// while equal lists do not.
		return longer.size() > shorter.size() && longer.subList(0, shorter.size()).equals(shorter);
	}

	/**
	 * @return true if the longer term is the shorter one preceded by more components
	 */
	public static boolean leftExtends(List<String> longer, List<String> shorter) {
		// Compares the tail: ["fresh", "apple"] left-extends ["apple"].
		return longer.size() > shorter.size() && longer.subList(longer.size() - shorter.size(), longer.size()).equals(shorter);
	}

	/**
	 * Makes the starred form of an SPSSML wildcard descriptor.
	 * 
	 * @param concept the words
	 * @param aStar the attached stars: "" (none), START, END or START_AND_END
	 * @param wStar the stand-alone stars: "" (none), START, END or START_AND_END
	 * @return e.g. "* apple*" for ("apple", "END", "START")
	 */
	public static String makeStarredFormFromSPSSML(String concept, String aStar, String wStar) {
		String form = concept.trim();
		// Attached stars are added before stand-alone ones, so they stick to the first and last
		// words: ("apple pie", "START_AND_END", "") gives "*apple pie*".
		if (isStart(aStar)) {
			form = STAR + form;
		}
		if (isEnd(aStar)) {
			form = form + STAR;
		}
		if (isStart(wStar)) {
			form = STAR + ' ' + form;
		}
		if (isEnd(wStar)) {
			form = form + ' ' + STAR;
		}
		return form;
	}

	private static boolean isStart(String position) {
		// Matched case-insensitively; any other value, such as "", adds nothing.
		return position.equalsIgnoreCase("START") || position.equalsIgnoreCase("START_AND_END");
	}

	private static boolean isEnd(String position) {
		return position.equalsIgnoreCase("END") || position.equalsIgnoreCase("START_AND_END");
	}

	@Override
	public boolean equals(Object obj) {
		// Compares normalized strings, so "a  b" equals "a b". Descriptors that match the same
		// terms but differ in writing are not equal.
		return obj instanceof WildcardTermDescriptor && descriptor.equals(((WildcardTermDescriptor) obj).descriptor);
	}

	@Override
	public int hashCode() {
		return descriptor.hashCode();
	}

	@Override
	public String toString() {
		return descriptor;
	}
}
