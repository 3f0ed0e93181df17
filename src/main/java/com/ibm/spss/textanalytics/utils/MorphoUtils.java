package com.ibm.spss.textanalytics.utils;

import com.ibm.spss.textanalytics.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Various utility methods that typically should not be part of the API
 * but are still very handy...
 * They are mainly related to word morphology concepts.
 *
 */
public class MorphoUtils {

	/**
	 * Any run of whitespace and hyphens counts as one separator, so "e-mail  box" splits into e,
	 * mail, box.
	 */
	static final String WORD_SEPARATOR_REGEX_STRING = "[\\s-]+"; // spaces + hyphen by default
	static final Pattern WORD_SEPARATOR_REGEX_PATTERN = Pattern.compile(WORD_SEPARATOR_REGEX_STRING);
	/* #sec creation API */

	/**
	 * Same as regular split but does not generate empty components.
	 */
	public static List<String> tokenize(final String termForm, final String separatorRegex) {
		List<String> components = new ArrayList<String>();
		// split drops trailing empty strings but keeps a leading one: " a b" with " " gives "", a,
		// b, and the isEmpty check removes it.
		for (String component : termForm.split(separatorRegex)) {
			if (!component.isEmpty()) {
				if (components == null) {
					components = new ArrayList<String>();
				}
				components.add(component);
			}
		}
		return (components == null) ? Collections.<String>emptyList() : components;
	}

	/**
	 * Returns bag of words for multiword phrases while removing empty components.
	 * Delimiters are spaces and hyphens (not within words but between words).
	 */
	public static List<String> tokenize(String termForm) {
		return tokenize(termForm, WORD_SEPARATOR_REGEX_PATTERN);
	}

	/**
	 * Same as regular split but does not generate empty components.
	 */
	public static List<String> tokenize(final String termForm, final Pattern separatorRegex) {
		List<String> components = new ArrayList<String>();
		for (String component : separatorRegex.split(termForm)) {
			if (!component.isEmpty()) {
				if (components == null) {
					components = new ArrayList<String>();
				}
				components.add(component);
			}
		}
		return (components == null) ? Collections.<String>emptyList() : components;
	}


	/**
	 * Splits the phrase using a given delimiter pattern while retaining the delimiters.
	 * ex. "cat:dog" with pattern ":" => List{"cat", ":", "dog"}
   	 * @param termForm
   	 * @param separatorPattern
     * @return
     */
	public static List<String> tokenizeWithDelimiters(final String termForm, final Pattern separatorPattern){
		Matcher m = separatorPattern.matcher(termForm);
		List<String> ret = new ArrayList<String>();
		int start = 0;
		// Text between matches is added only when non-empty, so adjacent delimiters leave no empty
		// piece.
		while (m.find()) {
			if (m.start() > start){
				ret.add(termForm.substring(start, m.start()));
			}

		    String delim = m.group();
		    // Delimiters made only of whitespace are dropped; the rest are kept trimmed, so " : "
		    // becomes ":".
		    if (!delim.matches("\\s*")){ // Pattern.matcher included spaces, so need to remove these
				ret.add(delim.trim()); // remove spaces for standard delimiters
			}
		    start = m.end();
		}
		// The tail is always added, as "" when the text ends in a delimiter, so the list is never
		// empty; "" gives a single "".
		ret.add(start >= termForm.length()?"":termForm.substring(start)); // Handle the last part (if not null)
		return ret;
	}

	public static List<String> stripStopWords(final String termForm, final Set<String> stopWords, final String separatorRegex) {
		List<String> components = new ArrayList<String>();
		// Set lookup is exact and case-sensitive; the result is empty when every word is a stop
		// word.
		for (String component : termForm.split(separatorRegex)) {
			if (!component.isEmpty()) {
				if (!stopWords.contains(component)) {
					if (components == null) {
						components = new ArrayList<String>();
					}
					components.add(component);
				}
			}
		}
		return (components == null) ? Collections.<String>emptyList() : components;
	}

	public static List<String> stripStopWords(final String termForm, final Pattern stopWords, final String separatorRegex) {
		List<String> components = new ArrayList<String>();
		for (String component : termForm.split(separatorRegex)) {
			if (!component.isEmpty()) {
				// matches() needs the whole word to fit the pattern, not just part of it.
				Matcher m = stopWords.matcher(component);
				if (!m.matches()) {
					if (components == null) {
						components = new ArrayList<String>();
					}
					components.add(component);
				}
			}
		}
		return (components == null) ? Collections.<String>emptyList() : components;
	}

	/**
     * Ordered subsequences:
     * ex. "i like this a lot" will return
     * i like this a lot, i like this a, i like this, i like, i, like this a lot, like this a, like this, like,
     * this a lot, this a, this, a lot, a, lot
     * This includes all ngrams.
     *
   	 * @param termForm
     * @return
     */
	public static List<String> createOrderedSubWordSequences(String termForm) {
		List<String> result = new ArrayList<String>();
		// Splits on single spaces only, so hyphenated words stay whole.
		List<String> components = tokenize(termForm," ");

		// For each start word, sequences go longest to shortest; n words give n(n+1)/2 entries, 15
		// for five.
		for(int i = 0; i< components.size();i++){
			for(int j = components.size();j>i;j--){
				String subsequence = components.get(i);
				for(int k = i + 1; k < j; k++){
					subsequence += " ";
					subsequence += components.get(k);
				}
				result.add(subsequence);
			}
		}
		return result;
	}

	/***
	 * Strips the stopWords + store only if non empty string result
	 * @param termForm
	 * @param stopWords
	 * @param separatorRegex
	 * @return list of components (or termForm if all components would have been stripped)
	 */
	static List<String> stripStopWordsSafely(final String termForm, final Set<String> stopWords, final String separatorRegex) {
		List<String> components = new ArrayList<String>();
		for (String component : termForm.split(separatorRegex)) {
			if (!component.isEmpty()) {
				if (!stopWords.contains(component)) {
					components.add(component);
				}
			}
		}
		// The fallback keeps termForm whole, separators included, so the result is never empty.
		if (components.size() == 0) {
			components.add(termForm); // fall back to the unstripped term
		}
		return components;
	}

	static List<String> stripStopWordsSafely(final String termForm, final Set<String> stopWords, final Pattern separatorRegex) {
		List<String> components = new ArrayList<String>();
		for (String component : separatorRegex.split(termForm)) {
			if (!component.isEmpty()) {
				if (!stopWords.contains(component)) {
					components.add(component);
				}
			}
		}
		if (components.size() == 0) {
			components.add(termForm); // fall back to the unstripped term
		}
		return components;
	}

	public static List<String> stripStopWordsSafely(String termForm, final Pattern stopWords, final Pattern separatorRegex) {
		List<String> components = new ArrayList<String>();
		for (String component : separatorRegex.split(termForm)) {
			if (!component.isEmpty()) {
				Matcher m = stopWords.matcher(component);
				if (!m.matches()) {
					components.add(component);
				}
			}
		}
		if (components.size() == 0) {
			components.add(termForm); // fall back to the unstripped term
		}
		return components;
	}

	/* #sec status / inspection / morphological API */

	/**
	 * Converts each '-' into ' '
	 */
	static String stripHyphens(String sForm) {
		return sForm.replace('-', ' ');
	}

	/**
	 * Converts each ' ' into ''
	 */
	static String stripSpaces(String sForm){
		return sForm.replace(" ", "");
	}



	/**
	 * Returns a list of all (non identical!) variants of this
	 */
	static List<String> getSeparatorVariants(String sForm) {
		// The input form is never included: "e-mail box" gives "e mail box" and "emailbox", while
		// "email" gives an empty list.
		List<String> result = null;
		String sStrippedForm = MorphoUtils.stripHyphens(sForm); // replace '-' by ' '
		if (!sStrippedForm.equals(sForm)) { // check if it introduces a difference
			if (result == null)
				result = new ArrayList<String>();
			result.add(sStrippedForm); // add strippedForm variant (if different from original form)
		}
		String sSolidForm = MorphoUtils.stripSpaces(sStrippedForm); // also strip spaces? careful!
		// Compared with the hyphen-free form, so "a b" with no hyphen still yields "ab".
		if (sSolidForm.length() < sStrippedForm.length()) { // check if it introduces a difference
			if (result == null)
				result = new ArrayList<String>();
			result.add(sSolidForm); // add solid variant (if different from original form)
		}
		return (result == null) ? Collections.<String>emptyList() : result;
	}


	/**
	 * Replace accents and diacritic chars (@see #isRich(String)) by their ASCII equivalents.
	 * Replace outside Romance language not yet supported may not cover completely Romance languages.
	 *
	 * @deprecated use variant with language information
	 */
	@Deprecated
	public static String stripDiacritics(String s) { // diacritic "ç" => "c", "ü" => "ue" (possible alternative to U e)
		// Defaults to German, so ä, ö and ü get an extra 'e'.
		return stripDiacritics(s, Language.de);
	}

	public static String stripDiacritics(String s, Language lang){
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c0 = s.charAt(i);
			// Output can be longer than input: 'ß' always adds a char, and German ä/ö/ü add one
			// each.
			if (c0 == 'ß') { // no single-char poor form
				sb.append("ss");
			} else {
				char c = toPoor(c0);
				sb.append(c);
				// add expanded versions
				// German usage: "ä" => "ae", "ö" => "oe","ü" -> "ue"
				if (lang == Language.de && i < (s.length() - 1)) { // not for the last char
					switch(c0) {
						case 'ä':
						case 'ö':
						case 'ü':
							sb.append('e');
					}
				}


			}
		}
		return sb.toString();
	}

	/**
	 * Returns true when the string contains a character that toPoor changes, or 'ß'.
	 */
	public static boolean isRich(String s) {
		// Agrees with stripDiacritics except that the German 'e' expansion is not considered.
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 'ß') // 'ß' non diacritic but not changed by toPoor => special case
				return true;
			char poorC = toPoor(c);
			if (poorC != c)
				return true;
		}
		return false;
	}

	/**
	 * Normally should be synchronized with stripDiacritics(.)
	 */
	public static char toPoor(char c) {
		// Unlisted characters come back unchanged; isRich, getNbDiacritics and makeFuzzyKey all
		// rely on this table.
		switch(c){
			// maj. vowels
			case 'Ä': case 'À': case 'Â': case 'Ã': case 'Å': return 'A';
			case 'Î': case 'Ï': case 'Ì': case 'Í': return 'I';
			case 'É': case 'È': case 'Ê': case 'Ë': return 'E';
			case 'Ô': case 'Õ': case 'Ö': case 'Ò': case 'Ó': return 'O';
			case 'Ø': return '0'; // ou O
			case 'Ù': case 'Ú': case 'Û': case 'Ü': return 'U';
			case 'Ý': return 'Y';
			case 'Ñ': return 'N';
			case 'Ç': return 'C'; // soft C
			case 'Ð': return 'D'; // eth
			// minuscule vowels
			case 'à': case 'á': case 'â': case 'ã': case 'ä': case 'å': return 'a';
			case 'ì': case 'í': case 'î': case 'ï': return 'i';
			case 'è': case 'é': case 'ê': case 'ë': return 'e';
			case 'ñ': return 'n';
			case 'ò': case 'ó': case 'ô': case 'õ': case 'ö': return 'o';
			case 'ø': return '0'; // or o
			case 'ù': case 'ú': case 'û': case 'ü': return 'u';
			case 'ý': return 'y';
			case 'ÿ': return 'y';
			case 'ç': return 'c';
			case 'R': return 'R';
		}
		return c;
	}

	/**
	 * Levenshtein distance, computed with two rows instead of a full matrix,
	 * divided by the length of the shorter string.
	 *
	 */
	public static float getLevensteinDistance (String target, String other) {
		// Returns 1.0 when either string is empty. Dividing by the shorter length lets results
		// exceed 1: kitten/sitting gives 3/6 = 0.5, a/abc gives 2/1 = 2.0.
		char[] sa;
	    int    n;
	    int    p[]; //'previous' cost array, horizontally
	    int    d[]; // cost array, horizontally
	    int    _d[]; //placeholder to assist in swapping p and d

	    sa = target.toCharArray();
	    n = sa.length;
	    p = new int[n+1];
	    d = new int[n+1];

	    final int  m = other.length();

		if (n == 0) return 1.0F;
		if (m == 0) return 1.0F;

	    int i;
		for (i = 0; i<=n; i++)
			p[i] = i;

	    for (int j = 1; j<=m; j++)
		{
			final char t_j = other.charAt(j-1); // jth character of t
			d[0] = j;

			for (i = 1; i<=n; i++)
			{
			   final int cost = sa[i-1] == t_j ? 0 : 1; // a cost of 0 means it IS the same char.
			   // minimum of cell to the left+1, to the top+1, diagonally left and up +cost
			   d[i] = Math.min(Math.min(d[i-1]+1, p[i]+1),  p[i-1]+cost);
			}

			// Swap the current array
			_d = p;
			// After the swap p holds the row just finished, which the next pass reads as the
			// previous row.
			p = d;
			d = _d;
		}

	    // Finally, the last counts are stored in p from the last iteration because of swapping
	    return ((float)p[n]/ Math.min(other.length(), sa.length)); // Alternative: max

	}

	/***
	 * Get text at the beginning of the left extending term that
	 * does not belong to the term: right trimmed, non-overlapping prefix portion
	 *
	 */
	public static String getLeftExtension (String leftExtendingTerm, String term) {
		// The text must be strictly longer than the term; equal lengths give "" even for identical
		// strings.
		if (leftExtendingTerm.length() <= term.length()) return "";

		  int startOfTerm = 0;
		  boolean started = false;
		  int j = 0;
		  // Example: "download picture files" with "files" gives "download picture"; a space in
		  // one string matches a hyphen in the other.
		  for(int i = 0 ; i < leftExtendingTerm.length() && j < term.length(); i++,j++) {
			  char c = leftExtendingTerm.charAt(i);
			  char ct = term.charAt(j);
			  // A separator pair never marks the start of the term, so startOfTerm is set only on
			  // an equal non-separator pair.
			  if (isSpaceOrHyphen(c) && isSpaceOrHyphen(ct)) { // a space and a hyphen are treated as equal
				  // leave position j+1 (= same word again)
			  } else if (c==ct) {
				  if(!started) {
					  startOfTerm = i;
					  started = true;
				  }
				  // Arrived at the end of the term
				  if(j==(term.length()-1)) {
					  // The term must follow a separator, which is cut off; a term at position 0
					  // or joined to a word, like "load" in "download", gives "".
					  if(startOfTerm>0 && isSpaceOrHyphen(leftExtendingTerm.charAt(startOfTerm-1))) {
						  return leftExtendingTerm.substring(0, startOfTerm-1);
					  }else{
						  return "";
					  }
				  }
			  } else { // reset and start over on same term id
				  // j becomes 0 after the loop step; with a partial match under way, i goes back
				  // and resumes one past the old start.
				  j=-1;
				  if (started) i=startOfTerm;
				  started = false;
			  }

		  }

		// Also reached when the text ends before the whole term has matched.
		return ""; // string not written till end, or no space before term
	}

	static boolean isConsonant(char c) {
		return !isVowel(c);
	}

	static boolean isVowel(char c) {
		// Only lowercase 'y' is a vowel; 'Y' and unlisted letters such as 'Ý' are not. Since
		// isConsonant is plain negation, digits, spaces and punctuation count as consonants.
		switch(c){
			case 'À' :
			case 'Â' :
			case 'Ã' :
			case 'Ä' :
			case 'Å' :
			case 'È' :
			case 'É' :
			case 'Ê' :
			case 'Ë' :
			case 'Ì' :
			case 'Í' :
			case 'Î' :
			case 'Ï' :
			case 'Ò' :
			case 'Ó' :
			case 'Ô' :
			case 'Õ' :
			case 'Ö' :
			case 'Ù' :
			case 'Ú' :
			case 'Û' :
			case 'Ü' :
			case 'à' :
			case 'á' :
			case 'â' :
			case 'ã' :
			case 'ä' :
			case 'å' :
			case 'è' :
			case 'é' :
			case 'ê' :
			case 'ë' :
			case 'ì' :
			case 'í' :
			case 'î' :
			case 'ï' :
			case 'ò' :
			case 'ó' :
			case 'ô' :
			case 'õ' :
			case 'ö' :
			case 'ù' :
			case 'ú' :
			case 'û' :
			case 'ü' :
			case 'A':
			case 'E':
			case 'I':
			case 'O':
			case 'U':
			case 'a':
			case 'e':
			case 'i':
			case 'o':
			case 'u':
			case 'y':
				return true;
		}
		return false;
	}

	/**
	 * Keeps digits, the first vowel and consonants that do not repeat the previous character.
	 */
	public static String makeFuzzyKey(String s){
		// Example: "accommodation", "accomodation" and "acomodation" all give "acmdtn".
		StringBuilder sb = new StringBuilder(s.length());
		boolean firstVowel = true;
		char lastChar = '^';
		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			// Digits are tested first, so repeated digits are all kept: "1100" stays "1100".
			if (Character.isDigit(c)) {
				sb.append(toPoor(c));
			} else if (isVowel(c) && firstVowel) {
				sb.append(toPoor(c));
				firstVowel = false;
			} else if (isConsonant(c) && ((i == 0) || (c != lastChar))) {
				sb.append(toPoor(c));
			}
			// Tracks every char, vowels included, so "cac" keeps both c's.
			lastChar = c;
		}
		return sb.toString();
	}

	/* #sec word based inspection methods */

	/**
	 * Checks whether string contains neither space nor hyphen
	 */
	public static boolean isSeparatorFree(String s) {
		// An empty string returns true.
		for (int i=0;i<s.length();i++) {
			final char c = s.charAt(i);
			if (c == ' ') {
				return false;
			} else if (c == '-') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Check whether string is represented by a string of separators (eg spaces,-...)
	 */
	// default delimiter based version (could depend on language as well)
	public static boolean isSeparator(String s) {
		// The whole string must be separators; "" gives false.
		Matcher m = WORD_SEPARATOR_REGEX_PATTERN.matcher(s);
		return (m.matches());
	}

	/**
	 * Checks whether character is a separator (space or hyphen)
	 */
	public static boolean isSpaceOrHyphen(char c) {
		return ( c==' ' || c=='-');
	}

	/**
	 * Counts the characters that toPoor changes.
	 *
	 */
	public static int getNbDiacritics(String s) {
		// 'ß' is not counted, unlike in isRich.
		int nbDiacritics = 0;
		for(int i=0;i<s.length();i++) {
	 		char c = s.charAt(i);
	 		char c1 = toPoor(c);
	 		if (c != c1)
	 		 ++nbDiacritics;
		}
		return nbDiacritics;
	 }


	public static void main(String args[]) {
		createOrderedSubWordSequences("i like this a lot");
		System.out.println();

		// Spanish, so no 'e' is inserted after ä, ö or ü.
		System.out.println(MorphoUtils.stripDiacritics("fundacão", Language.es));
		System.out.println(MorphoUtils.stripDiacritics("fundaçao", Language.es));
		System.out.println(MorphoUtils.stripDiacritics("fundação", Language.es));
		System.out.println(MorphoUtils.stripDiacritics("fundãçao", Language.es));


		System.out.println(makeFuzzyKey("sécurité"));
		System.out.println(makeFuzzyKey("secret"));

		String term = "l'environment d'activité";

	}

}
