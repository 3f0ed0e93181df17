package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.spssml.SpssmlAnchor;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;

import java.util.regex.Pattern;

public class SynoRule implements Comparable<SynoRule> {
	
	public static final String ANY = "A"; // Anywhere
	public static final String ENTIRE = "ENT"; // Entire Concept (Start ^ and End $)
	public static final String START = "S"; // Start ^ only
	public static final String END = "E"; // End $ only

	public static final String START_OR_END = "S_OR_E"; 
	public static final String ENTIRE_START = "ENT_S"; 
	public static final String ENTIRE_END = "ENT_E"; 
	public static final String ENTIRE_ANY = "ENT_A";

	
	
	private String source = null;
	private String lemma = null;
	private String[] sourceWords;
	private String[] lemmaWords;
	
	private String target;
	private String anchor;
	private Pattern pattern;
	private String sourceRegexp;
	
	private boolean exactMatch;


	/**
	 * Prefixing "!" forces exact matching in init, as does the null normalizer passed here.
	 */
	public SynoRule(String sourceText, String targetText) {
		if (!sourceText.startsWith("!") && !sourceText.startsWith("^ ")) {
			
			sourceText = "!" + sourceText;
		}
		init(null, sourceText, targetText);
	}


	public SynoRule(TermNormalizer termNormalizer, String sourceText, String targetText) {
		init(termNormalizer, sourceText, targetText);
	}
	

	/**
	 * Order matters: anchor markers are stripped first, then the "!" marker, and only then is
	 * source split, lemmatised and turned into a regexp.
	 */
	public void init(TermNormalizer termNormalizer, String sourceText, String targetText) {
		
		source = sourceText;
		target = targetText;

		initAnchor();
		

		// exact match
		if (source.startsWith("!")) {
			source = source.substring(1);
			setExactMatch(true);
		} 
		else if (termNormalizer == null) {
			setExactMatch(true);
		} 		
		// lemma match
		sourceWords = source.split(" ");
		// termNormalizer is non-null here, because a null one forces exact matching above.
		if (!isExactMatch()) {
			lemma = termNormalizer.lemmatiseFromDictionary(source);
			// Keeps a trailing hyphen of the source on the lemma.
			if (source.endsWith("-")) {
				lemma = lemma + "-";
			}
			lemmaWords = lemma.split(" ");
		}
		
		convertSourceToRegexp();
      

		pattern = Pattern.compile(getSourceRegExp());
	}

	


	public String getSource() {
		return source;
	}


	public void setSource(String source) {
		this.source = source;
	}

	public String[] getSourceWords() {
		return sourceWords;
	}

	public String[] getLemmaWords() {
		return lemmaWords;
	}


	public String getTarget() {
		return target;
	}


	public void setTarget(String target) {
		this.target = target;
	}


	public String getSourceRegExp() {
		return sourceRegexp;
	}


	public boolean isExactMatch() {
		return exactMatch;
	}


	public void setExactMatch(boolean exactMatch) {
		this.exactMatch = exactMatch;
	}


	public String getAnchor() {
		return anchor;
	}


	public void setAnchor(String anchor) {
		this.anchor = anchor;
	}


	public Pattern getPattern() {
		return pattern;
	}

	
	/**
	 * Set the anchor type from the "^ " and " $" markers of the source,
	 * by default the Anywhere anchor type
	 * 
	 * ie source = Motor Cycle  
	 * 
	 * any motor cycle	matches
	 * motor cycle perf	matches
	 */
	private void initAnchor() {

		// Set default anchor type for normal phrase:  ie: five last years
		// matches any occurrence of phrase anywhere in the text
		// ie: the last five years of our history
		anchor = ENTIRE_ANY;
		// Change anchor type if pattern contains ^ (start)
		if (source.startsWith("^ ")) {
			// Example: "^ motor cycle $" leaves source "motor cycle" with anchor ENTIRE, and
			// "motor cycle $" gives ENTIRE_END.
			source = source.substring(2);
			// pattern must start at the beginning of the string
			anchor = ENTIRE_START;
		}
		// Change anchor type if pattern contains $ (end)
		if (source.endsWith(" $")) {
			source = source.substring(0, source.length() - 2);
			// The reference comparison holds because anchor can only hold the constant assigned
			// just above.
			if (anchor == ENTIRE_START) {
				anchor = ENTIRE;
			}
			else{
				// pattern must end at the end of the string 
				anchor = ENTIRE_END;
			}
		}
		
	}
	
	private void convertSourceToRegexp() {
		
		String exp = null;
		// Lemma rules build their regexp from the lemma, all others from the stripped source.
		if (!isExactMatch() && lemma != null) {
			exp = lemma;
		} 
		else{
			exp = source;
		}

		sourceRegexp = SpssmlAnchor.convertToRegexp(exp, anchor, true);
		
	}
	
	
	// high weight = beginning of the list
	@Override
	public int compareTo(SynoRule other) {
		// Longer sources sort first, with ties in string order: "retail account manager" (22
		// chars) precedes "retail manager" (14). Only equal sources compare as 0.
		int len1 = this.source.length();
		int len2 = other.source.length();
		if (len1 == len2) {
			return this.source.compareTo(other.source);
		} else {
			// Longer paterns have higher priorities	
			return len2 - len1;
		}
	}


	
}
