package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytic.ResourceProviderException;
import com.ibm.spss.textanalytic.ResourceProviderGoWords;
import com.ibm.spss.textanalytic.ResourceProviderMorpho;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.WStar;
import com.ibm.spss.textanalytics.grouping.utils.Comparators;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.WildCardUtils;
import com.ibm.spss.textanalytics.wildcard.WildcardTermDescriptor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**Morphological dictionary.*/
public class Dictionary {
	private static final Logger log = Logger.getLogger(Dictionary.class);
	
	protected DictionaryLoadHandler loader = new DictionaryLoadHandler(this);
	
	/**
	 * These lengths stay 0 until the loader sets them. With 0, the rule loops try only the empty
	 * affix, or nothing at all when stripping.
	 */
	protected int m_maxRetractLength = 0;
	protected int m_maxInflSuffixLength = 0;
	protected int m_maxAddLength = 0;
	protected int m_maxAddLength_HAS_BASE = 0;
	protected int m_maxAddLength_DERIVED_FROM = 0;
	protected static int MIN_STEM_LENGTH_DEFAULT = 3;
	int m_minStemLength_DEINFLECTION = MIN_STEM_LENGTH_DEFAULT; // shortest
															// length of a word
															// stem
	int m_minStemLength_DEDERIVATION = MIN_STEM_LENGTH_DEFAULT; // shortest
															// length of a
															// derivation stem
	protected Language m_languageCode = Language.en;
	protected Map<String, List<String>> remove2add_DERIVED_FROM = new HashMap<String, List<String>>();
	protected Map<String, List<String>> add2remove_DERIVED_FROM = new HashMap<String, List<String>>();
	
	protected Map<String, List<String>> remove2add_HAS_BASE = new HashMap<String, List<String>>();
	protected Map<String, List<String>> add2remove_HAS_BASE = new HashMap<String, List<String>>();
	
	private List<String> remove_HAS_BASE = new ArrayList<String>();
	private List<String> remove_HAS_STEM = new ArrayList<String>();

	protected Set<String> suffixes = new HashSet<String>();
	protected Set<String> prefixes = new HashSet<String>();
	
	protected Map<String, Set<String>> links_DERIVED_FROM = new HashMap<String, Set<String>>();
	protected Map<String, Set<String>> links_DERIVES = new HashMap<String, Set<String>>();
	
	protected Map<String, String> deinflectionExceptions_HAS_BASE = new HashMap<String, String>();
	protected Map<String, Set<String>> deinflectionExceptions_HAS_INFL = new HashMap<String, Set<String>>();
	protected Map<String, String> deinflectionExceptions_HAS_STEM = new HashMap<String, String>();

	protected Map<String, Set<String>> antilinked = new HashMap<String, Set<String>>();

	protected Map<String, Set<String>> fuzzyExcludes = new HashMap<String, Set<String>>();

	protected boolean m_goWordsLoaded = false;
	protected int m_maxGoWordLength = 8;
	/**
	 * This limit applies to go words only; '*' suffix lines are exempt.
	 */
	protected final int m_minGoWordLength = 3; // shorter go words are not loaded

	protected int m_maxLinkMorphemeLength = 1;
	protected Map<String, String> m_goWords = new HashMap<String, String>();
	protected List<String> m_goSuffixes = new ArrayList<String>(); // allows
																	// regex
																	// expressions
																	// for
																	// go-words
																	// file -- go
																	// suffixes
																	// start with
																	// '*'
	protected Pattern m_goSuffixPattern = null;
	protected Pattern m_goSuffixStrippedPattern = null; // same as
														// m_goSuffixPattern but
														// with diacritics
														// stripped
	protected Set<String> m_ignorableComponents = new HashSet<String>();
	protected Set<String> m_ignorableComponentsPersonNames = new HashSet<String>();
	protected Set<String> m_userOptionalElements = new HashSet<String>();//e.g. BBC in BBC News
	protected Set<String> m_firstNames = new HashSet<String>();
	protected Set<String> m_invariantTerms = new HashSet<String>();
	protected Set<String> m_deinflectionInvariantTerms = new HashSet<String>();
	protected Set<String> m_invariantSuffixes = new HashSet<String>();
	protected int m_maxInvariantSuffixLength = 0;
	protected Set<String> m_linkComponents = new HashSet<String>();
	protected Set<String> m_unusableComponents = new HashSet<String>();
	protected Set<String> m_unbreakableComponents = new HashSet<String>();
	protected Set<String> m_unincluderComponents = new HashSet<String>();
	protected Set<String> m_categoryStopTerms = new HashSet<String>();
	
	protected Set<String> variationRuleProClitics = new HashSet<String>();
	protected Set<String> variationRuleEnClitics = new HashSet<String>();
	
	protected Set<String> groupingProClitics = new HashSet<String>();
	protected Set<String> groupingEnClitics = new HashSet<String>();
	
	protected Pattern proCliticsRegex = null;
	protected Pattern enCliticsRegex = null;

	List<VariationRules> variationRuleLists = new ArrayList<VariationRules>();
	
	protected String groupingWordSeparatorRegexString= "[\\s-]+"; // initialised with a default
	protected Pattern groupingWordSeparatorRegex = null;
	
	protected String variationRuleWordSeparatorRegexString = "[\\s]+"; // initialised with a default
	protected Pattern variationRuleWordSeparatorRegex = null;
	
	protected static Pattern NAME_SEPARATOR_REGEX = Pattern.compile("[\\s-]+");
	/**
	 * Matches one ASCII letter with an optional period; isInitial requires the whole token to
	 * match.
	 */
	static Pattern INITIAL_REGEX = Pattern.compile("[a-zA-Z]\\.?");//K., m.
	
	/**
	 * Rules and lists are loaded and post-processed here. Go words and first names are loaded
	 * separately, and until loadGoWords runs, the go-word filters stay off.
	 */
	public Dictionary(Language lang) throws GrouperException {
		this.m_languageCode = lang;

		loadFromSPSSML_Lite(lang);
	}
	
	/**Language code for this dictionary.
	 * @return language.
	 */
	public Language getLanguage() {
		return m_languageCode;
	}
	
	/**Word separator regex - also used for word grouping
	 * @return word separator regex
	 */
	public String getWordSeparatorRegexString() {
		return groupingWordSeparatorRegexString;
	}
	public void setGroupingWordSeparatorRegexString(String wordSeparatorRegexString) {
		this.groupingWordSeparatorRegexString = wordSeparatorRegexString;
	}
	
	/**
	 * The pattern is compiled on first use and then cached. A later
	 * setGroupingWordSeparatorRegexString does not change it;
	 * buildAndCompileGroupingWordSeparatorRegex recompiles.
	 */
	public Pattern getGroupingWordSeparatorRegex() {
		if( groupingWordSeparatorRegex == null &&
			groupingWordSeparatorRegexString != null) {
			String proClitics_Separators_enClitics = 
					buildGroupingWordSeparatorRegex();
			groupingWordSeparatorRegex = Pattern.compile(proClitics_Separators_enClitics );
		}
		return groupingWordSeparatorRegex;
	}
	
	private void setGroupingWordSeparatorRegex(Pattern groupingWordSeparatorRegex) {
		this.groupingWordSeparatorRegex = groupingWordSeparatorRegex;
	}
	
	/**
	 * Building this pattern also compiles proCliticsRegex and enCliticsRegex, which
	 * fixCliticSeparators depends on, so it must be built before clitic fixing runs. Once cached,
	 * later string or clitic changes have no effect.
	 */
	public Pattern getVariationRuleWordSeparatorRegex() {
		if( variationRuleWordSeparatorRegex == null &&
			variationRuleWordSeparatorRegexString != null) {
			String proClitics_Separators_enClitics = 
					buildVariationRuleWordSeparatorRegex();
			variationRuleWordSeparatorRegex = Pattern.compile(proClitics_Separators_enClitics );
		}
		return variationRuleWordSeparatorRegex;
	}
	public void setVariationRulesWordSeparatorRegexString(String variationRuleWordSeparatorRegexString) {
		this.variationRuleWordSeparatorRegexString = variationRuleWordSeparatorRegexString;
	}	
	private String buildVariationRuleWordSeparatorRegex() {
		StringBuilder sb = new StringBuilder();
		
		String proCliticRegexString = buildVariationRuleProcliticRegexString();
		if( ! proCliticRegexString.isEmpty() ) {
			sb.append(proCliticRegexString);
			sb.append('|');
			compileProcliticsRegex();//this is a separate Pattern and is used by fixCliticSeparators
		}
		sb.append(variationRuleWordSeparatorRegexString);
		String enCliticRegexString = buildEncliticRegexString();
		if( ! enCliticRegexString.isEmpty() ) {
			sb.append('|');
			sb.append(enCliticRegexString);
			compileEncliticsRegex();//this is a separate Pattern and is used by fixCliticSeparators
		}
		return sb.toString();
	}
	
	public void buildAndCompileGroupingWordSeparatorRegex(String groupingWordSeparatorRegexString) {
		this.groupingWordSeparatorRegexString = groupingWordSeparatorRegexString;
		groupingWordSeparatorRegex = Pattern.compile(buildGroupingWordSeparatorRegex());
	}
	
	/**
	 * Build word separator regex in the form 
	 *           proclitic_regex|separator_regex|enclitic_regex
	 *  where proclitics and enclitics will only be present if the respective lists are not empty
	 * 
	 * @return word separator regex
	 */
	private String buildGroupingWordSeparatorRegex() {
		StringBuilder sb = new StringBuilder();
		
		String proCliticRegexString = buildGroupingProcliticRegexString();
		if( ! proCliticRegexString.isEmpty() ) {
			sb.append(proCliticRegexString);
			sb.append('|');
		}
		sb.append(groupingWordSeparatorRegexString);
		String enCliticRegexString = buildEncliticRegexString();
		if( ! enCliticRegexString.isEmpty() ) {
			sb.append('|');
			sb.append(enCliticRegexString);
		}
		return sb.toString();
	}
	
	/**
	 * Build proclitic regex in the form
	 * (?<=\b(proclitic_word1|...|proclitic_wordN))(?=[\pL\pM\p{Nd}\p{Nl}\p{Pc}[\p{InEnclosedAlphanumerics}&&\p{So}]])
	 * e.g. (?<=\b(jij|l|y|eu|j|je))(?=[\pL\pM\p{Nd}\p{Nl}\p{Pc}[\p{InEnclosedAlphanumerics}&&\p{So}]]),
	 *  i.e. with zero width positive lookbehind for a list of proclitic words OR-ed and inside zero width positive 
	 *  lookahead for any word character
	 * 
	 * @return
	 */
	private String buildGroupingProcliticRegexString() {
		return buildProcliticRegexString( getGroupingProClitics() );
	}

	/**
	 * Build proclitic regex for the variation rule proclitics, in the same form as
	 * for the grouping proclitics.
	 * 
	 * @return
	 */
	private String buildVariationRuleProcliticRegexString() {
		return buildProcliticRegexString( getVariationRuleProClitics() );
	}
	
	/**
	 * The separator is zero-width: the lookbehind requires a proclitic starting at a word
	 * boundary, and the lookahead requires a following word character, so nothing is consumed.
	 * Clitic entries are inserted as regex text without quoting. An empty or null set yields "",
	 * and callers then leave out the alternative.
	 */
	private String buildProcliticRegexString( Set<String> proclitics ) {
		if( proclitics != null &&
			proclitics.size() > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("(?<=");
			sb.append("\\b");
			sb.append('(');
			int i=0;
			for( String proClitic : proclitics) {
				if( i++ > 0) 
					sb.append('|');
				sb.append(proClitic);
			}
			sb.append(')'); // end of capture group 1
			sb.append(')'); // end of lookbehind
			sb.append("(?=");
			sb.append("[\\pL\\pM\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]");
			sb.append(')'); // end of lookahead
			
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * build proCliticsRegex Pattern in the form \b(proclitic_word1|...|proclitic_wordN)\s+ 
	 *   i.e. capture group 1 is the proclitic, followed by the whitespace to be removed
	 * 
	 */
	private void compileProcliticsRegex() {
		// Called only when the proclitic set is non-empty. Replacing each match by group 1 deletes
		// the whitespace after a proclitic.
		StringBuilder sbJustClitics = new StringBuilder();
		sbJustClitics.append("\\b");
		sbJustClitics.append('(');
		int i=0;
		for( String proClitic : getVariationRuleProClitics()) {
			if( i++ > 0) 
				sbJustClitics.append('|');
			sbJustClitics.append(proClitic);
		}
		sbJustClitics.append(')'); // end of capture group 1
		sbJustClitics.append("\\s+");
		proCliticsRegex = Pattern.compile(sbJustClitics.toString());
	}	
	
	/**
	 * This reads the variation-rule enclitics and serves both the grouping and the variation-rule
	 * separator. It is zero-width: it needs a word character before and an enclitic word after.
	 */
	private String buildEncliticRegexString() {
		if( getVariationRuleEnClitics().size()>0 ) {
			StringBuilder sb = new StringBuilder();
			sb.append("(?<=");
			sb.append("[\\pL\\pM\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]");
			sb.append(")");
			sb.append("(?=");
			sb.append('(');
			int i=0;
			for( String enClitic : getVariationRuleEnClitics()) {
				if( i++ > 0) 
					sb.append('|');
				sb.append(enClitic);
			}
			sb.append(')');
			sb.append("\\b");
			sb.append(')'); 
			
			return sb.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * build enCliticsRegex Pattern in the form \s+(enclitic_word1|...|enclitic_wordN)\b 
	 *  e.g. \s+(ce|cela|ça|le|la|les|moi|nous|toi|vous|y)\b
	 * 
	 */
	private void compileEncliticsRegex() {
		// Replacing each match by group 1 deletes the whitespace before an enclitic.
		StringBuilder sbJustClitics = new StringBuilder();
		sbJustClitics.append("\\s+");
		sbJustClitics.append('(');
		int i=0;
		for( String enClitic : getVariationRuleEnClitics()) {
			if( i++ > 0) 
				sbJustClitics.append('|');
			sbJustClitics.append(enClitic);
		}
		sbJustClitics.append(')');
		sbJustClitics.append("\\b");
		enCliticsRegex = Pattern.compile(sbJustClitics.toString());
	}
	
	public void setVariationRuleWordSeparatorRegex( Pattern wordSeparatorRegex ) {
		this.variationRuleWordSeparatorRegex = wordSeparatorRegex;
	}

	/**
	 * Returns the stem of the form, from a lexical exception or by removing the
	 * longest matching suffix
	 * 
	 * @param sForm
	 * @return
	 */
	public String getStem(String sForm) {
		if( isInvariantComponent(sForm))
			return sForm;
		String stem = deinflectionExceptions_HAS_STEM.get(sForm);
		if( stem != null)
			return stem;
		// remove_HAS_STEM is sorted by descending length, so the longest matching ending wins. It
		// holds both deinflection and inflection endings. For example, "walking" with "ing" leaves
		// 7 - 3 = 4 ≥ 3 and gives "walk".
		for( String removeSuffix : remove_HAS_STEM) {
			if( removeSuffix != null && ! removeSuffix.isEmpty()) {
				int stemLength = sForm.length() - removeSuffix.length();
				if( stemLength >= m_minStemLength_DEINFLECTION && sForm.endsWith(removeSuffix))
					return sForm.substring(0, stemLength);
			}
		}
		return sForm;
	}

	/**
	 * Returns the term with each of its components replaced by its lemma
	 * 
	 * @param termForm
	 * @return
	 */
	public String lemma(String termForm) {
		StringBuilder sb = new StringBuilder();
		int i=0;
		// The split uses the raw separator string, not the clitic-augmented pattern, and
		// components are rejoined with single spaces.
		for( String componentForm : termForm.split(getWordSeparatorRegexString())) {
			if( i++ > 0)
				sb.append(' ');
			sb.append(getLemma(componentForm));
		}
		return sb.toString();
	}

	public String getLemma(String sForm) {
		if( isInvariantComponent(sForm))
			return sForm;
		if( isDeinflectionInvariantComponent(sForm))
			return sForm;
		Set<String> sTrg = getLexicalException(sForm, LinkType.HAS_BASE);
		// A HAS_BASE exception set always holds exactly one element.
		if( sTrg != null)
			return sTrg.iterator().next();
		// Sorted by descending length, so the first matching suffix that has a rule decides, and
		// only its first add suffix is used. If nothing matches, the form itself is returned.
		for( String removeSuffix : remove_HAS_BASE) {
			int stemLength = sForm.length() - removeSuffix.length();
			if( stemLength < m_minStemLength_DEINFLECTION || ! sForm.endsWith(removeSuffix))
				continue;
			List<String> addSuffixes = remove2add_HAS_BASE.get(removeSuffix);
			if( addSuffixes != null) {
				String stem = sForm.substring(0, stemLength);
				return stem + addSuffixes.get(0);
			}
		}
		return sForm;
	}

	public List<String> getLemmaList(String sForm) {
		List<String> lemmas = new ArrayList<String>();
		if( isInvariantComponent(sForm)) {
			lemmas.add(sForm);
			return lemmas;
		}
		if( isDeinflectionInvariantComponent(sForm)) {
			lemmas.add(sForm);
			return lemmas;
		}
		Set<String> sTrg = getLexicalException(sForm, LinkType.HAS_BASE);
		if( sTrg != null) {
			lemmas.addAll(sTrg);
			return lemmas;
		}
		// Unlike getLemma, this collects candidates from every matching suffix in descending
		// length order. It returns an empty list, not the form, when nothing matches.
		for( String removeSuffix : remove_HAS_BASE) {
			int stemLength = sForm.length() - removeSuffix.length();
			if( stemLength < m_minStemLength_DEINFLECTION || ! sForm.endsWith(removeSuffix))
				continue;
			List<String> addSuffixes = remove2add_HAS_BASE.get(removeSuffix);
			if( addSuffixes != null) {
				String stem = sForm.substring(0, stemLength);
				for( String addSuff : addSuffixes) {
					lemmas.add(stem + addSuff);
				}
			}
		}
		return lemmas;
	}

	public Set<String> getLemmas(String sForm) {
		return new HashSet<String>(getLemmaList(sForm));
	}

	/** Generates all the possible linguistic variants for a given term.
	 * @param termForm
	 * @return
	 */
	public Set<String> generateVariantTerms( String termForm ) {
		// The split uses the variation-rule separator, and no ignorables or optional elements are
		// dropped. This call also compiles the clitic patterns that fixCliticSeparators needs
		// below.
		List<String> components = componentize( 
				termForm, 
				getVariationRuleWordSeparatorRegex(),
				Collections.<String>emptySet(),
				ComponentPosition.ANY,
				Collections.<String>emptySet(),
				false);
		String normalisedSeparatorForm = StringUtil.join(components);
		// A TreeSet gives sorted output without duplicates.
		Set<String> results = new TreeSet<String>();
		// An invariant whole term gets an empty set, not itself.
		if( m_invariantTerms.contains(normalisedSeparatorForm)) {
			return results;
		}
		// HAS_BASE exceptions for the whole term are consulted only for multi-component terms;
		// HAS_INFL exceptions for any term. A found exception replaces all rule output.
		Set<String> sTrg = null;

		// 1. lexical exceptions
		if( components.size()>1)
			sTrg = getLexicalException(normalisedSeparatorForm, LinkType.HAS_BASE);
		if( sTrg == null)
			sTrg = getLexicalException(normalisedSeparatorForm, LinkType.HAS_INFL);
		if (sTrg != null) {
			results.addAll(sTrg);
			return results;
		}

		// Every rule list contributes. Output is clitic-fixed before the antilink check, so an
		// antilink must use the clitic-joined spelling to take effect.
		for( VariationRules rules : variationRuleLists) {
			List<String> generatedTerms = rules.apply(components);
			if( generatedTerms != null) {
				for( String generatedTerm : generatedTerms) {
					generatedTerm = 
							fixCliticSeparators(generatedTerm);
					if( ! areAntiLinked(normalisedSeparatorForm, generatedTerm) )
						results.add(generatedTerm);
				}
			}
		}

		return results;
	}

	private String normaliseSpaces(String term) {
		return 
				term.replaceAll("\\s*-\\s*", "-").
				replaceAll("\\s*/\\s*", "/").
				replaceAll("\\s*\\.\\s*", "/");
	}

	/**
	 * Check whether the component is listed as invariant in this language.
	 * 
	 * @param component
	 * @return
	 */
	boolean isInvariantComponent(String component) {
		return m_invariantTerms.contains(component);
	}

	/**
	 * Check whether the component is listed as never to be de-inflected in this language.
	 * 
	 * @param component
	 * @return
	 */
	boolean isDeinflectionInvariantComponent(String component) {
		return m_deinflectionInvariantTerms.contains(component);
	}

	/**
	 * Returns the forms of the term obtained by inflecting any combination of
	 * its components, excluding the term itself
	 * 
	 * @param termForm
	 * @return
	 */
	public Set<String> getInflectedTerms(String termForm ) {
		// Seeded with "" so the first component gets no leading space. Each component is kept or
		// replaced by its inflection, giving at most 2^n - 1 forms for n components; for 3
		// components, at most 7. The split uses the raw separator string, without clitic
		// lookarounds, and rejoins with single spaces.
		Set<String> currentForms = new HashSet<String>();
		currentForms.add("");
		int i=0;
		for( String componentForm : 
			termForm.split(getWordSeparatorRegexString()) ) {
			Set<String> newForms = new HashSet<String>();
			for (String currentForm : currentForms ) {
				Set<String> inflComps = new HashSet<String>();
				inflComps.add(getInflectedComponent( componentForm ));
				inflComps.add(componentForm);
				for( String inflComp : inflComps) {
					String newForm = currentForm;
					if( i>0) newForm = newForm + ' ';
					newForm = newForm + inflComp;
					// Only a full-length form can equal termForm.
					if( ! newForm.equals(termForm)) {// skip the original form
						newForms.add(newForm);
					}
				}
			}
			currentForms = newForms;
			i++;
		}
		return currentForms;
	}

	/**
	 * Returns the inflected form of the component, or the component itself if
	 * none is found
	 * 
	 * @param simpleForm
	 * @return
	 */
	protected String getInflectedComponent(String simpleForm) {
		// Precedence is invariant, HAS_INFL exception, ignorable, then the first go-word-filtered
		// rule result.
		if( isInvariantComponent(simpleForm)) return simpleForm;
		Set<String> sTrg = getLexicalException(simpleForm, LinkType.HAS_INFL);
		if( sTrg == null && isIgnorableComponent( simpleForm )) {
			return simpleForm;
		}
		if (sTrg != null) {
			return sTrg.iterator().next();
		} else {

			// 2. otherwise inflect simply
			boolean wantJustTheFirstCandidate = true;
			boolean filterWithGoList = true;
			Set<String> results = addSuffixes(simpleForm, simpleForm, LinkType.HAS_BASE,
					wantJustTheFirstCandidate, filterWithGoList);
			if (results != null  &&  results.size() >= 1) {
				return results.iterator().next();
			}
			return simpleForm;
		}
	}

	protected Set<String> generateInflectedComponents(String simpleForm, String startForm) {

		// Here ignorable is checked before the exception, the reverse of getInflectedComponent. An
		// exception result is the dictionary's own set.
		if( isIgnorableComponent( simpleForm )) {
			HashSet<String> results = new HashSet<String>();
			results.add( simpleForm );
			return results;
		}
		Set<String> sTrg = getLexicalException(simpleForm, LinkType.HAS_INFL);

		if (sTrg != null) {
			return sTrg;
		} else {

			// 2. otherwise inflect simply
			boolean wantJustTheFirstCandidate = true;
			boolean filterWithGoList = true;
			Set<String> results = addSuffixes(simpleForm, startForm, LinkType.HAS_BASE,
					wantJustTheFirstCandidate, filterWithGoList);
			return results;
		}
	}

	/**
	 * The lemma is returned whenever deinflection changes the form; otherwise the form is
	 * inflected instead.
	 */
	String generateVariantComponent(String simpleForm) {
		if(isInvariantComponent(simpleForm) ||
		   hasInvariantSuffix(simpleForm)) // an invariant suffix can never be a variant
			return simpleForm;
		String lemma = getLemma(simpleForm);
		if( !lemma.equals(simpleForm)) {
			return lemma;
		}
		String inflForm = getInflectedComponent( simpleForm); 
		return inflForm;
	}

	Set<String> generateVariantComponents(String simpleForm) {

		// An empty string throws here. A form that does not end in a letter, such as a number, is
		// returned alone.
		char lastChar = simpleForm.charAt(simpleForm.length()-1);
		if( !Character.isLetter(lastChar) ||
			isInvariantComponent(simpleForm)) {
			HashSet<String> results = new HashSet<String>();
			results.add(simpleForm);
			return results;
		}
		
		Set<String> lemmas = new HashSet<String>();
		// If the input is a strict go-word, lemmas that are not strict go-words are dropped.
		for(String lemma : getLemmas( simpleForm )) {
			// If the user designated the input as a go-word then its variants
			// must be too
			if (goWordsLoaded() && isGoWordStrict(simpleForm) && !isGoWordStrict(lemma)) {
				continue;
			}
			lemmas.add(lemma);
		}
		assert ! lemmas.contains(simpleForm);
		Set<String> inflectedForms = new HashSet<String>();
		// startForm is the input itself, here and for each lemma below, so the go-word filter
		// always follows the original component.
		for( String inflectedForm : generateInflectedComponents(simpleForm, simpleForm)) {
			if( ! inflectedForm.equals(simpleForm))// never return the origin
													// form
				inflectedForms.add(inflectedForm);
		}
		for( String lemma : lemmas ) {
			for( String inflectedForm : generateInflectedComponents(lemma, simpleForm)) {
				if( ! inflectedForm.equals(simpleForm))// never return the
														// origin form
					inflectedForms.add(inflectedForm);
			}	
		}
		lemmas.addAll(inflectedForms);
		return lemmas;
	}
	

	/**
	 * Returns the variant forms of the component obtained from lexical
	 * exceptions or by applying the inflection rules
	 * 
	 * @param simpleForm
	 * @return
	 */
	Set<String> generateVariantComponents_V2( String simpleForm ) {
		
		boolean wantJustTheFirstCandidate = false;
		boolean filterWithGoList = true;
		boolean wantJustTheFirstDeinflection = false;
		boolean wantJustTheFirstInflectionRule = true; 
		// This takes all candidates and all deinflections, but only inflections from the first
		// matching suffix position.
		return applyInflRules(simpleForm, 
							  wantJustTheFirstCandidate, 
							  wantJustTheFirstDeinflection,
							  wantJustTheFirstInflectionRule,
							  filterWithGoList);
	}

	/**
	 * Returns terms that were derived to produce this term. For example, the
	 * noun phase "silent reading" may be derived from the verb "to read silently".
	 * 
	 * @param sForm
	 * @return
	 */
	public Set<String> getRoots(String sForm) {
		Set<String> sTrg = getLexicalException(sForm, LinkType.DERIVED_FROM);
		if( sTrg != null) {
			return sTrg;
		} else {

			// 2. otherwise strip derivational suffixes
			
			return new HashSet<String>( 
					   stripSuffixes(sForm, LinkType.DERIVED_FROM ));
		}
	}

	private boolean hasInvariantSuffix(String sForm) {
		int iSourceLen = sForm.length();
		// Only the last m_maxInvariantSuffixLength characters are tested. For example, an 8-letter
		// form with a maximum of 4 tests suffix lengths 4 down to 1, skipping those that leave a
		// stem shorter than m_minStemLength_DEINFLECTION. The empty suffix is never tested.
		int start = m_maxInvariantSuffixLength > iSourceLen ? 0
				: iSourceLen - m_maxInvariantSuffixLength;
		for (int i = start; 0 <= i && i < iSourceLen; i++) {
			if( i<m_minStemLength_DEINFLECTION)
				continue;// don't consider candidates with very short stems,
							// pass only
			String suffix = sForm.substring(i);
			if(m_invariantSuffixes.contains(suffix))// the form ends with an
													// invariant suffix
				return true;
		}
		return false;
	}
	
	/**
	 * Apply the inflection and deinflection rules
	 * 
	 * @param sForm
	 * @param firstSolutionOnly
	 * @param firstDeinflectionOnly
	 * @param firstInflectionRuleOnly
	 * @param filterWithGoList
	 * @return
	 */
	private Set<String> applyInflRules(String sForm, 
									   boolean firstSolutionOnly,
									   boolean firstDeinflectionOnly,
									   boolean firstInflectionRuleOnly,
									   boolean filterWithGoList) {
		Set<String> vResults = new HashSet<String>();

		// HAS_BASE exceptions are tried before HAS_INFL. An exception replaces the rule output
		// entirely.
		Set<String> sTrg = getLexicalException( sForm, LinkType.HAS_BASE );
		if( sTrg == null)
			sTrg = getLexicalException( sForm, LinkType.HAS_INFL );

		if( sTrg != null) {
			vResults.addAll(sTrg);
			return vResults;
		}
		//  test on ignorable components here as well in applyInflRules
		if( isIgnorableComponent(sForm)	||
			isInvariantComponent(sForm) || 
			hasInvariantSuffix(sForm))
		{
			vResults.add(sForm);
			return vResults;
		}

		int inflectedForms = 0;
		int uninflectedForms = 0;
		int iSourceLen = sForm.length();

		boolean appliedFirstInflectionRule = false;
		boolean appliedFirstDeInflectionRule = false;

		int start = m_maxInflSuffixLength > iSourceLen ? 0 : iSourceLen
				- m_maxInflSuffixLength;
		// Suffix positions run from the longest allowed suffix down to the empty suffix at i ==
		// iSourceLen. Positions that would leave a stem shorter than m_minStemLength_DEINFLECTION
		// are skipped. For example, a 7-letter form with m_maxInflSuffixLength 3 and a minimum
		// stem of 3 tries suffix lengths 3, 2, 1 and 0. With m_maxInflSuffixLength 0, only the
		// empty suffix is tried.
		for (int i = start; 0 <= i && i <= iSourceLen; i++) {
			if( i<m_minStemLength_DEINFLECTION)
				continue;// don't consider candidates with very short stems,
							// pass only
			String suffix = sForm.substring(i);
			String stem = sForm.substring(0, i);

			List<String> removes = add2remove_HAS_BASE.get(suffix);
			List<String> adds = remove2add_HAS_BASE.get(suffix);
			List<List<String>> removesAdds = new ArrayList<List<String>>();
			removesAdds.add(removes);
			removesAdds.add(adds);
			// Pass 0 reads add2remove_HAS_BASE and treats the form as a base to be inflected. Pass
			// 1 reads remove2add_HAS_BASE and treats it as an inflected form to be deinflected.
			for (int j = 0; j < 2; j++) {
				List<String> removeOrAdd = removesAdds.get(j);
				boolean inflecting = j == 0;

				if (removeOrAdd != null) {
					for (String suff : removeOrAdd) {
						String sCandidateForm = stem + suff;
						// A candidate is dropped before any counter changes if it equals the
						// input, if it is antilinked to the input, or (when filtering) if a strict
						// go-word would turn into a non-go-word.
						if(sCandidateForm.equals(sForm)
								|| (filterWithGoList
								 && goWordsLoaded() && isGoWordStrict(sForm) && !isGoWord(sCandidateForm)
								 )
								|| areAntiLinked(sForm, sCandidateForm)) {
							continue;
						} 
						// The empty suffix is reached last. A rule that adds or removes nothing is
						// used only if no longer suffix already produced a result in the same
						// direction; otherwise the results so far are returned at once.
						if (suffix.isEmpty())// result derived by not adding a
												// suffix
						{
							// never return both the inflected and unchanged form
							// for a term
							if (inflecting && inflectedForms > 0) {
								return vResults;
							} else if (uninflectedForms > 0 && !inflecting) {
								return vResults;
							}
						}
						if (inflecting) {
							// Later suffix positions still count as matches. With
							// firstInflectionRuleOnly, though, they add nothing once an earlier
							// position has produced an inflection.
							if (
							// we are looking at the first inflection and don't
							// want all possible forms associated with the
							// inflection rule
							appliedFirstInflectionRule && firstInflectionRuleOnly) {
								// do nothing - effectively break from the loop
								// that would otherwise add to the result
							} else {
								vResults.add(sCandidateForm);
							}
							inflectedForms++;
						} else {
							if (
							// we are looking at the first deinflection and
							// don't want all possible forms associated with the
							// inflection rule
							appliedFirstDeInflectionRule
									&& firstDeinflectionOnly) {
								// do nothing - effectively break from the loop
								// that would otherwise add to the result
							} else {
								vResults.add(sCandidateForm);
							}
							uninflectedForms++;
						}
						if (firstSolutionOnly)
							return vResults;
					}
				}
			}
			// The flags are raised only after a whole suffix position is finished, so every
			// candidate at the first matching position is kept.
			if( inflectedForms > 0)
				appliedFirstInflectionRule = true;
			if( uninflectedForms > 0)
				appliedFirstDeInflectionRule = true;
		}
		return vResults;
	}

	/**
	 * Strip suffixes for de-inflection or de-derivation
	 * 
	 * @param sForm
	 * @param linkType
	 *            one of HAS_BASE or DERIVED_FROM
	 * @return
	 */
	public List<String> stripSuffixes(String sForm, LinkType linkType) {
		List<String> vResults = null;
		int iSourceLen = sForm.length();
		// Only the last m_maxRetractLength characters are tried as affixes. For example, a
		// 9-letter form with a maximum of 4 tries affix lengths 4 down to 1, keeping only those
		// that leave a long enough stem.
		int start = m_maxRetractLength > iSourceLen ? 0 : iSourceLen
				- m_maxRetractLength;
		int minStemLength = linkType == LinkType.HAS_BASE ? m_minStemLength_DEINFLECTION : m_minStemLength_DEDERIVATION;
		// i stops before iSourceLen, so the stripped affix is never empty. With m_maxRetractLength
		// 0, start equals iSourceLen and the loop does not run.
		for (int i = start; 0 <= i && i < iSourceLen; i++) {
			if( i<minStemLength)
				continue;// don't consider candidates with very short stems, pass only
			String affix = sForm.substring(i);
			String stem = sForm.substring(0, i);
			if (!affix.isEmpty()) { // we are looking for candidate root forms
									// for sForm, it can't be an empty string
				List<String> addSuffixes = null;
				if(linkType == LinkType.HAS_BASE) {
					addSuffixes = remove2add_HAS_BASE.get(affix);
				} else if( linkType == LinkType.DERIVED_FROM ) {
					addSuffixes = remove2add_DERIVED_FROM.get(affix);
				}
				if (addSuffixes != null) {
					for (String addSuffix : addSuffixes) {
						String sCandidateForm = stem + addSuffix;
						// The go-word filter applies only to HAS_BASE. Derivational roots are
						// never filtered by go words.
						if (sCandidateForm.equals(sForm) || 
							(linkType == LinkType.HAS_BASE && // only filter by go words when de-inflecting
							 goWordsLoaded() &&
							 isGoWordStrict(sForm) && 
							 !isGoWordStrict(sCandidateForm))
							|| areAntiLinked(sForm, sCandidateForm)) {
							continue;
						}
						if (vResults == null) {
							vResults = new ArrayList<String>();
						}
						vResults.add(sCandidateForm);
					}
				}
			}
		}
		// When nothing is found, the shared immutable empty list is returned. Callers that add to
		// the result must copy it, as getRoots does.
		if (vResults == null) {
			return Collections.emptyList();
		} else {
			return vResults;
		}
	}

	public boolean isSuffix(String suffix) {
		return suffixes.contains(suffix);
	}

	public boolean isPrefix(String prefix) {
		return prefixes.contains(prefix);
	}

	/**
	 * Add suffixes for inflection or derivation
	 * 
	 * @param sForm
	 * @param linkType
	 *            one of HAS_BASE or DERIVED_FROM
	 * @param firstRuleOnly
	 *            whether to break after the first suffix that produces a result
	 * @return
	 */
	private Set<String> addSuffixes(String sForm, String startForm, 
									LinkType linkType, 
									boolean firstRuleOnly, boolean filterWithGoList) {
		Set<String> vResults = new HashSet<String>();
		int iSourceLen = sForm.length();
		int maxAddLength = linkType == LinkType.HAS_BASE ? m_maxAddLength_HAS_BASE : m_maxAddLength_DERIVED_FROM;
		int minStemLength = linkType == LinkType.HAS_BASE ? m_minStemLength_DEINFLECTION : m_minStemLength_DEDERIVATION;

		int start = maxAddLength > iSourceLen ? 0 : iSourceLen
				- maxAddLength;

		// The longest allowed affix is tried first, down to the empty affix at i == iSourceLen,
		// and stems shorter than minStemLength are skipped. With maxAddLength 0, only the empty
		// affix is tried.
		for (int i = start; 0 <= i && i <= iSourceLen; i++) {
			if( i < minStemLength)
				continue;// don't consider candidates with very short stems, pass only
			String affix = sForm.substring(i);
			String stem = sForm.substring(0, i);

			List<String> retractSuffixes = null;
			if(linkType == LinkType.HAS_BASE){
				retractSuffixes = add2remove_HAS_BASE.get(affix);
			} else if( linkType == LinkType.DERIVED_FROM ) {
				retractSuffixes = add2remove_DERIVED_FROM.get(affix);
			}

			if (retractSuffixes != null) {
				for (String retractSuffix : retractSuffixes) {
					String sCandidateForm = stem + retractSuffix;
					// The go-word test looks at startForm rather than sForm. When a lemma is being
					// inflected, the filter therefore still follows the word the caller started
					// from.
					if (sCandidateForm.equals(sForm) || 
						(filterWithGoList &&
						 goWordsLoaded() && isGoWordStrict(startForm) && !isGoWordStrict(sCandidateForm))
						|| areAntiLinked(sForm, sCandidateForm)) {
						continue;
					}
					// An empty-affix rule contributes only when nothing has been found yet. Once
					// results exist, they are returned without the unchanged-stem candidate.
					if (!vResults.isEmpty() && affix.isEmpty()) {
						// return even if the first solution was a unitary base
						// infliection form.
						return vResults;
					}
					vResults.add(sCandidateForm);
				}
				// With firstRuleOnly, the first affix that yields any candidate ends the search,
				// so longer affixes win over shorter ones.
				if (firstRuleOnly && !vResults.isEmpty())
					break;
			}
		}
		return vResults;
	}

	/**
	 * Returns the first lexical exception found for the form, trying HAS_BASE,
	 * HAS_INFL, DERIVED_FROM and DERIVES in turn (null if none exists)
	 * 
	 * @param form
	 * @return
	 */
	public Set<String> getLexicalException(String form) {

		// Precedence is HAS_BASE, HAS_INFL, DERIVED_FROM, then DERIVES; the first type with an
		// entry wins.
		Set<String> otherForm = getLexicalException(form, LinkType.HAS_BASE);
		if( otherForm != null)
			return otherForm;
		
		otherForm = getLexicalException(form, LinkType.HAS_INFL);
		if( otherForm != null)
			return otherForm;
		
		otherForm = getLexicalException(form, LinkType.DERIVED_FROM);
		if( otherForm != null)
			return otherForm;	
		
		otherForm = getLexicalException(form, LinkType.DERIVES);
		return otherForm;		
	}
	/**
	 * Returns the lexical exception for the form and the link type
	 * (null if none exists)
	 * 
	 * @param sForm
	 * @param linkType
	 *            one of HAS_BASE, HAS_INFL, DERIVED_FROM or DERIVES
	 * @return
	 */
	public Set<String> getLexicalException(String sForm, LinkType linkType) {

		// HAS_BASE exceptions are stored as a single string and wrapped in a new one-element set
		// on each call. The other link types return the stored set itself, so a caller that
		// modifies it changes the dictionary. The result is null when there is no entry.
		Set<String> trg = null;
		String trgString = null;
		switch(linkType) {
		case HAS_BASE:
			trgString = deinflectionExceptions_HAS_BASE.get(sForm);
			break;
		case HAS_INFL:
			trg = deinflectionExceptions_HAS_INFL.get(sForm);
			break;
		case DERIVED_FROM:
			trg = links_DERIVED_FROM.get(sForm);
			break;
		case DERIVES:
			trg = links_DERIVES.get(sForm);
			break;
		default:
			break;
		}
		if( trg != null)
			return trg;
		if( trgString != null) {
			if(trg == null) trg = new HashSet<String>();
			trg.add(trgString);
		}
		return trg;
	}

	public boolean areAntiLinked(String term1, String term2) {
		Set<String> antis = antilinked.get(term1);
		if (antis == null)
			return false;
		else
			return antis.contains(term2);
	}

	/**
	 * Both directions are stored, so areAntiLinked is symmetric for pairs added here.
	 */
	public void addAntiLink(String term1, String term2) {
		Set<String> antis1 = antilinked.get(term1);
		if (antis1 == null) {
			antis1 = new HashSet<String>();
			antilinked.put(term1, antis1);
		}
		antis1.add(term2);

		Set<String> antis2 = antilinked.get(term2);
		if (antis2 == null) {
			antis2 = new HashSet<String>();
			antilinked.put(term2, antis2);
		}
		antis2.add(term1);
	}	
	
	public void addFuzzyExclude(String term1, String term2) {
		Set<String> antis1 = fuzzyExcludes.get(term1);
		if (antis1 == null) {
			antis1 = new HashSet<String>();
			fuzzyExcludes.put(term1, antis1);
		}
		antis1.add(term2);

		Set<String> antis2 = fuzzyExcludes.get(term2);
		if (antis2 == null) {
			antis2 = new HashSet<String>();
			fuzzyExcludes.put(term2, antis2);
		}
		antis2.add(term1);
	}
	
	public Map<String, Set<String>> getFuzzyExcludes() {
		return fuzzyExcludes;
	}

	public boolean areFuzzyExcluded(String term1, String term2) {
		Set<String> antis = fuzzyExcludes.get(term1);
		if (antis == null)
			return false;
		else
			return antis.contains(term2);
	}
	
	
	
	/**
	 * Returns the live set, or an immutable empty set when the term has none.
	 */
	public Set<String> getAntilinks(String term) {
		Set<String> antis = antilinked.get(term);
		return antis == null ? Collections.<String>emptySet() : antis;
	}

	public Set<String> getDerivedFrom(String term) {
		return links_DERIVED_FROM.get(term);
	}

	public void printDerivedFrom() {
		for (String key : links_DERIVED_FROM.keySet()) {
			System.out.println(key + " => " + links_DERIVED_FROM.get(key));
		}
	}

	public Map<String, Set<String>> getAntiLinks() {
		return antilinked;
	}

	/** Returns: a set of "ignorable" components that are stop words for grouping or variant generation purposes.
	 * @return
	 */
	public Set<String> getIgnorableComponents() {
		return m_ignorableComponents;
	}

	public Set<String> getUserOptionalElements() {
		return m_userOptionalElements;
	}
	public boolean addUserOptionalElements(String element) {
		return m_userOptionalElements.add(element);
	}

	public Set<String> getIgnorableComponentsPersonNames() {
		return m_ignorableComponentsPersonNames;
	}

	/**
	 * The pattern is built on first use and cached, so later changes to the ignorable set are not
	 * reflected. An empty set yields "()", which matches only the empty string.
	 */
	Pattern ignorableComponentRegex = null;
	public Pattern getIgnorableComponentsRegex() {
		if( ignorableComponentRegex == null) {
			String regexString = compileIgnorableComponents2RegexString();
			ignorableComponentRegex = Pattern.compile(regexString);
		}
		return ignorableComponentRegex;
	}
	
	/** Returns: a regex alternation of all ignorable components, each converted with WildCardUtils.component2Regex.
	 * @return
	 */
	private String compileIgnorableComponents2RegexString() {
		StringBuilder patternSB = new StringBuilder();
		
		patternSB.append('(');
		
		int i=0;
		for( String comp : m_ignorableComponents ) {
				
			String compRegex =
					WildCardUtils.component2Regex(comp,false);
			if( i++ > 0 ) patternSB.append('|');
			patternSB.append(compRegex);
		}
		patternSB.append(')');
		return patternSB.toString();
	}

	/** Returns: a set of "proclitic" words for the language.
	 * e.g. de in french d'eau
	 * For variation rule word separators.
	 * @return
	 */
	public Set<String> getVariationRuleProClitics() {
		return variationRuleProClitics;
	}
	public void setVariationRuleProClitics(Set<String> proClitics) {
		variationRuleProClitics = proClitics;
	}
	
	/** Returns: a set of "enclitic" words for the language.
	 * e.g. nous in french diminuer-nous
	 * For variation rule word separators.
	 * @return
	 */
	public Set<String> getVariationRuleEnClitics() {
		return variationRuleEnClitics;
	}
	public void setVariationRuleEnClitics(Set<String> enClitics) {
		variationRuleEnClitics = enClitics;
	}	
	
	
	/** Returns: a set of "proclitic" words for the language.
	 * e.g. de in french d'eau
	 * For grouping word separators.
	 * @return
	 */
	public Set<String> getGroupingProClitics() {
		return groupingProClitics;
	}
	public void setGroupingProClitics(Set<String> groupingProClitics) {
		this.groupingProClitics = groupingProClitics;
	}
	
	/** Returns: a set of "enclitic" words for the language.
	 * e.g. nous in french diminuer-nous
	 * For grouping word separators.
	 * @return
	 */
	public Set<String> getGroupingEnClitics() {
		return groupingEnClitics;
	}
	public void setGroupingEnClitics(Set<String> groupingEnClitics) {
		this.groupingEnClitics = groupingEnClitics;
	}	
	

	/**
	 * Terms that are never varied.
	 * 
	 * @return
	 */
	public Set<String> getInvariantTerms() {
		return m_invariantTerms;
	}

	/**
	 * Terms that are never de-inflected.
	 * 
	 * @return
	 */
	public Set<String> getDeinflectionInvariantTerms() {
		return m_deinflectionInvariantTerms;
	}

	public boolean isUnincluder(String sKey) {
		return m_unincluderComponents.contains(sKey);
	}

	/**
	 * @return the unincluderComponents
	 */
	public Set<String> getUnincluderComponents() {
		return m_unincluderComponents;
	}

	public boolean isCategoryStopTerm(String sKey) {
		return m_categoryStopTerms.contains(sKey);
	}

	/**
	 * @return the categoryStopTerms
	 */
	public Set<String> getCategoryStopTerms() {
		return m_categoryStopTerms;
	}

	/**
	 * Returns: a set of components that are not broken down into atoms by the
	 * componentizer. E.g. an account ID.
	 * 
	 * @return
	 */
	public Set<String> getUnbreakableComponents() {
		return m_unbreakableComponents;
	}
	
	public Set<String> getUnusableComponents() {
		return m_unusableComponents;
	}
	public boolean isUnusableComponent( String sComp ) {
		return m_unusableComponents.contains(sComp);
	}

	
	public boolean isLinkMorpheme( String sComp ) {
		return m_linkComponents.contains(sComp);
	}
	
	public Set<String> getLinkMorphemes() {
		return m_linkComponents;
	}
	
	public int getMaxLinkMorphemeLength(){
		return m_maxLinkMorphemeLength;
	}

	public boolean isUnbreakableComponent(String sComp) {
		return m_unbreakableComponents.contains(sComp);
	}

	/**
	 * Returns: true if the argument is in the list of "ignorable components"
	 * that are to be ignored in any component grouping operation. E.g. stop
	 * words such as of, to.
	 * 
	 * @param sComp
	 * @return
	 */
	public boolean isIgnorableComponent(String sComp) {
		return m_ignorableComponents.contains(sComp);
	}
	public boolean isIgnorableComponentPersonNames(String sComp) {
		return m_ignorableComponentsPersonNames.contains(sComp);
	}

	public boolean hasUnincluderComponent(Term term) {

		for (Component comp : term.getComponents()) {
			if (isUnincluder(comp.getForm())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The diacritic-stripped spelling is stored as an extra key mapping to the original word.
	 * Every lookup of m_goWords, strict or not, therefore finds it. getGoWords iterates values, so
	 * such a word appears twice.
	 */
	public void addGoWord(String word) {
		if (m_goWords.containsKey(word)) {
			return;
		}
		m_goWords.put(word, word);

		// store stripped form for lookup as well
		String strippedForm = stripDiacritics(word);
		if (strippedForm.equals(word)) {
			// don't add
		} else {
			m_goWords.put(strippedForm, word);
		}
	}

	public void addGoSuffix(String suffix) {
		// charAt(0) needs a non-empty string; loadGoWords only passes lines that start with '*'.
		// The suffix text becomes part of a regex without quoting.
		if (suffix.charAt(0) == '*') {
			if (suffix.length() > 1) {
				m_goSuffixes.add(suffix.substring(1));
			} else {
				// Invalid suffix
				log.error("Empty go suffix:" + suffix);
			}
		} else {
			m_goSuffixes.add(suffix);
		}
	}

	/**
	 * The pattern is word-characters followed by (suffix1|...|suffixN) and is used with matches().
	 * A word passes only if it consists entirely of word characters and ends in a listed suffix.
	 * This must be rerun after addGoSuffix; hasGoSuffixStrict expects a compiled pattern whenever
	 * m_goSuffixes is non-empty.
	 */
	public void compileGoSuffixes() {
		if (m_goSuffixes.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		StringBuilder sbStripped = new StringBuilder();
		sb.append("[\\pL\\pM\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]");
		sb.append('*');
		sb.append('(');
		sbStripped.append("[\\pL\\pM\\p{Nd}\\p{Nl}\\p{Pc}[\\p{InEnclosedAlphanumerics}&&\\p{So}]]");
		sbStripped.append('*');
		sbStripped.append('(');
		int i = 0;
		int j = 0;
		for (String goSuffix : m_goSuffixes) {
			if (i++ > 0)
				sb.append('|');
			sb.append(goSuffix);

			String strippedSuffix = stripDiacritics(goSuffix);
			// The stripped pattern lists only suffixes whose stripped form differs. It stays null
			// when there are none, and hasGoSuffix then checks only the strict pattern.
			if (strippedSuffix.equals(goSuffix)) {
				// don't add
			} else {
				if (j++ > 0)
					sbStripped.append('|');
				sbStripped.append(strippedSuffix);
			}
		}
		sb.append(')');
		sbStripped.append(')');

		String suffixRegexString = sb.toString();
		m_goSuffixPattern = Pattern.compile(suffixRegexString);
		if (j > 0) {
			String suffixStippedRegexString = sbStripped.toString();
			m_goSuffixStrippedPattern = Pattern.compile(suffixStippedRegexString);
		}
	}

	/**
	 * Load go-words for the language of this dictionary
	 * 
	 * @throws GrouperException
	 */
	public void loadGoWords() throws GrouperException{
		int minGoWordLength = m_minGoWordLength;
		int maxGoWordLengthFound = 0;
		InputStream gowords = null;
		try {
			try {
				gowords = ResourceProviderGoWords.getGoWords(this.getLanguage());
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						gowords, "UTF-8"));
				String line = null;
				while ((line = reader.readLine()) != null) {
					String trimmed = line.trim();
					int wordLength = trimmed.length();
					if (wordLength == 0)
						continue;
					// Suffix lines are checked before the length limit, so short suffixes are
					// still loaded.
					if (trimmed.charAt(0) == '*') {
						addGoSuffix(trimmed);
					} else {
						if (wordLength < minGoWordLength)
							// don't load short words
							continue;
						if (wordLength > maxGoWordLengthFound) {
							maxGoWordLengthFound = wordLength;
						}

						addGoWord(trimmed);
					}
				}
			} finally {
				if (gowords != null)
					gowords.close();
			}
		} catch (IOException e) {
			throw new GrouperException("Error while loading gowords", e);
		}
		// Reached only after the whole file is read. This becomes the length of the longest word
		// actually loaded (0 if none), replacing the default 8. If reading fails, m_goWordsLoaded
		// stays false and the go-word filters in the rule methods stay off.
		m_maxGoWordLength = maxGoWordLengthFound;
		m_goWordsLoaded = true;
		compileGoSuffixes();
	}

	public int getMaxGoWordLength() {
		return m_maxGoWordLength;
	}

	public boolean goWordsLoaded() {
		return m_goWordsLoaded;
	}

	/**
	 * Check whether word itself is in the list of go words
	 * or is accepted by one of the regex patterns
	 * of the go words and diacritics are tolerated
	 * @param word
	 * @return
	 */
	public boolean isGoWord(String word) {
		// The lookup order is exact key, stripped key, then the strict suffix pattern on the word
		// and the stripped pattern on the stripped form.
		String goWord = m_goWords.get(word);
		if (goWord != null)
			return true;
		
		String strippedForm = stripDiacritics(word);
		if (!strippedForm.equals(word)) {
			goWord = m_goWords.get(strippedForm);
			if (goWord != null)
				return true;
		}
		
		if( hasGoSuffix(word, strippedForm) ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Check whether word ends with a go-word suffix when diacritics
	 * are tolerated
	 * 
	 * @param word
	 * @return
	 */
	public boolean hasGoSuffix(String word, String strippedForm) {
		if( this.hasGoSuffixStrict(word) )
			return true;
		
		if (strippedForm != null && m_goSuffixStrippedPattern != null) {
			Matcher mStripped = m_goSuffixStrippedPattern.matcher(strippedForm);
			return mStripped.matches();
		} else {
			return false;
		}
	}

	/**
	 * Check whether word ends with a go-word suffix when diacritics
	 * are NOT tolerated
	 * 
	 * @param word
	 * @return
	 */
	public boolean hasGoSuffixStrict(String word) {
		// Guarding on m_goSuffixes rather than on the pattern means suffixes added without
		// compileGoSuffixes leave m_goSuffixPattern null here.
		if (m_goSuffixes == null || m_goSuffixes.isEmpty())
			return false;

		Matcher m = m_goSuffixPattern.matcher(word);
		if (m.matches())
			return true;

		return false;
	}

	/**
	 * Strictly checks whether word in the list of go words AND diacritics 
	 * are NOT tolerated
	 * @param word
	 * @return
	 */
	public boolean isGoWordStrict(String word) {
		String goWord = m_goWords.get(word);
		if (goWord != null)
			return true;

		if (hasGoSuffixStrict(word)) {
			return true;
		}

		return false;
	}

	public Iterator<String> getGoWords() {
		return m_goWords.values().iterator();
	}

	public Set<String> getFirstNames() {
		return m_firstNames;
	}

	public boolean isFirstName(String firstName) {
		return m_firstNames.contains(firstName);
	}
	
	public List<String> getFirstNames(String term) {
		List<String> tokens = this.tokenize(term);
		
		List<String> firstNames = new ArrayList<String>(tokens.size());
		// The last token is never taken as a first name, so a single-token term gives an empty
		// list.
		for( int i=0;i<tokens.size();i++) {
			if(i==tokens.size()-1) {//last token
				return firstNames;
			}
			String token = tokens.get(i);
			if( isFirstName(token) ) {
				firstNames.add(token);
			}
		}
		return firstNames;
	}
	
	public boolean isInitial(String initial) {
		Matcher m = INITIAL_REGEX.matcher(initial);
		return m.matches();
	}
	
	public List<String> getInitials(String term) {
		List<String> tokens = this.tokenize(term);
		
		List<String> initials = new ArrayList<String>(tokens.size());
		for( int i=0;i<tokens.size();i++) {
			if(i==tokens.size()-1) {//last token
				return initials;
			}
			String token = tokens.get(i);
			if( isInitial(token) ) {
				initials.add(token);
			}
		}
		return initials;
	}
	
	/**
	 * When this is true, componentize tests components against the pattern built from
	 * getIgnorableComponents(), and the ignorableComponents argument is not consulted.
	 */
	public boolean ALLOW_WILDCARD_IGNORABLES = false;
	
	/**Split the term into components with the grouping word separator regex, dropping
	 * ignorable components and user optional elements.
	 * @param termForm
	 * @param stripDiacritics false to leave diacritics as in the original term, true to strip them. 
	 * @return
	 */
	public List<String> componentize( String termForm, boolean stripDiacritics ) {
		return this.stripStopWordsSafely(termForm, stripDiacritics);
	}
	
	/**
	 * Names are split only on whitespace and hyphens, without clitics, and the person-name
	 * ignorables are used.
	 */
	public List<String> componentizePersonNames( String termForm, boolean stripDiacritics ) {
		return this.componentize(termForm, 
						  NAME_SEPARATOR_REGEX, 
						  this.getIgnorableComponentsPersonNames(), 
						  ComponentPosition.ANY, 
						  this.getUserOptionalElements(),
						  stripDiacritics);
	}
	
	/**
	 * Return true if thisTerm extends otherTerm on the right, comparing the components obtained via a call to
	 * componentize that removes ignorable components such as stop words and strips diacritics. 
	 * e.g.
	 * this: IBM SPSS Modeler help
	 * other: IBM SPSS
	 * 
	 * This method will return false if thisTerm is not longer than otherTerm
	 * 
	 * @param thisTerm 
	 * @param otherTerm
	 * @return
	 */
	public boolean rightExtends( String thisTerm,
								 String otherTerm ) {
		// The raw string length is checked first. Components are compared only after stop-word
		// removal and diacritic stripping.
		if( thisTerm.length() <= otherTerm.length())
			return false;
		
		boolean stripDiacritics = true;
		List<String> myComponents = 
				this.componentize(thisTerm, stripDiacritics );
		List<String> yrComponents = 
				this.componentize(otherTerm, stripDiacritics);
		
		return WildcardTermDescriptor.rightExtends(myComponents, yrComponents);

	}
	
	/**
	 * Return true if thisTerm extends otherTerm on the left, comparing the components obtained via a call to
	 * componentize that removes ignorable components such as stop words and strips diacritics. 
	 * e.g.
	 * this: The Accuracy test
	 * other: Accuracy test
	 * 
	 * This method will return false if thisTerm is not longer than otherTerm
	 * 
	 * @param thisTerm 
	 * @param otherTerm
	 * @return
	 */
	public boolean leftExtends( String thisTerm,
			 String otherTerm ) {
			if( thisTerm.length() <= otherTerm.length())
				return false;

			boolean stripDiacritics = true;
			List<String> myComps = 
					this.componentize(thisTerm, stripDiacritics);
			List<String> yrComps = 
					this.componentize(otherTerm, stripDiacritics);

			return WildcardTermDescriptor.leftExtends(myComps, yrComps);
	}

	/** Determines whether all components of the other term are present in this one and report on which side.
	 * 
	 * @param thisTerm
	 * @param otherTerm
	 * @return BOTH = extends on both sides, RIGHT = right side extension only, LEFT = left side extension only, NEITHER = no extension
	 */
	public WStar extendsTerm(String thisTerm, String otherTerm) {
		List<String> myComps = this.tokenize(thisTerm);
		List<String> yrComps = this.tokenize(otherTerm);
		// Only the first occurrence decides, and stop words are not removed. For "a b c": "b"
		// gives idx 1 and 1 + 1 != 3, so BOTH; "b c" gives 1 + 2 == 3, so LEFT; "a b c" gives
		// NEITHER.
		int idx = Collections.indexOfSubList(myComps, yrComps);
		if( idx == -1) {
			return WStar.NEITHER;
		} else if( idx == 0) {
			return 
					myComps.size() == yrComps.size() ? 
							  WStar.NEITHER 
					        : WStar.RIGHT;
		} else {
			return 
					idx + yrComps.size() == myComps.size() ?
							WStar.LEFT : WStar.BOTH;
		}
	}

	/**
	 * Split the term into components. Method uses the
	 * grouping word separator Regex, but not using the ignorable list
	 * @param termForm
	 * @return
	 */
	public List<String> tokenize( String termForm ) {
		return tokenize(termForm, false);
	}
	
	/**
	 * find() also succeeds on the zero-width clitic positions, not only on whitespace or hyphens.
	 */
	public boolean hasSeparator(String term) {
		return this.getGroupingWordSeparatorRegex().matcher(term).find();
	}
	
	/**
	 * Split the term into components. Method uses the
	 * grouping word separator Regex, but not using the ignorable list
	 * @param termForm
	 * @param stripDiacritics 
	 * @return
	 */
	public List<String> tokenize( String termForm,
								  boolean stripDiacritics ) {
			// Pattern.split keeps a leading empty string but drops trailing ones, so empties are
			// filtered out. A term made only of separators comes back whole as its single token.
			List<String> components = new ArrayList<String>();
			for(String component : 
				this.getGroupingWordSeparatorRegex().split(termForm) )
			{
				if( ! component.isEmpty()) {
					components.add( stripDiacritics ? 
							        this.stripDiacritics(component)
								:   component);
				}
			}
			if( components.isEmpty())
				components.add(termForm);
			
			return components;
	}
	
	/**
	 * Unlike tokenizeWithSeparators, zero-width clitic matches are kept here as empty strings.
	 */
	public List<String> getSeparators(String termForm, Pattern separatorRegex) {
		Matcher m = separatorRegex.matcher(termForm);
		List<String> separators = new ArrayList<String>();
		
		while(m.find()) {
			String separator = m.group(0);
			separators.add(separator);
		}	
		return separators;
	}
	
	
	public static class Token {
		public enum TokenType {COMPONENT,SEPARATOR}
		String form;
		TokenType tokenType;
		public Token( String form, TokenType tokenType) {
			this.form = form;
			this.tokenType = tokenType;
		}
		public String getForm() {
			return form;
		}
		public void setForm(String form) {
			this.form = form;
		}
		public TokenType getTokenType() {
			return tokenType;
		}
		public void setTokenType(TokenType tokenType) {
			this.tokenType = tokenType;
		}
		@Override
		public String toString() {
			return "Token [form=" + form + ", tokenType=" + tokenType + "]";
		}
	}
	
	public List<Token> tokenizeWithSeparators( String termForm ) {
		return tokenizeWithSeparators(termForm, 
									  this.getGroupingWordSeparatorRegex(),
									  false);
	}
	
	public List<Token> tokenizeWithSeparators( String termForm, boolean stripDiacritics ) {
		return tokenizeWithSeparators(termForm, 
									  this.getGroupingWordSeparatorRegex(),
									  stripDiacritics);
	}
	/**
	 * Split the term into component and separator tokens
	 * 
	 * @param termForm
	 * @return
	 */
	public List<Token> tokenizeWithSeparators(String termForm, 
							   Pattern separatorRegex, 
							   boolean stripDiacritics) {
		Matcher m = separatorRegex.matcher(termForm);
		List<Token> tokens = new ArrayList<Token>();
		int start = 0;
		while(m.find()) {
			int i = m.start();
			int j = m.end();
			String separator = m.group(0);
			// Clitic separators match zero-width, so empty separators are not emitted. No empty
			// component is emitted for a separator at position 0 or between adjacent separators.
			if( i>0 && start <i) {
				String component = termForm.substring(start,i);
				tokens.add(new Token( stripDiacritics ? 
										   this.stripDiacritics(component)
										   :   component,Token.TokenType.COMPONENT));
			}
			if( ! separator.isEmpty()) {
				tokens.add(new Token(separator,Token.TokenType.SEPARATOR));
			}
			start = j;
		}
		if( start < termForm.length()) {
			String component = termForm.substring(start,termForm.length());
			tokens.add(new Token( stripDiacritics ? 
					   this.stripDiacritics(component)
					   :   component,Token.TokenType.COMPONENT));
		}
		
		return tokens;
	}
	
	/**
	 * The proclitic fix runs first, and the enclitic fix runs on its output. A pattern that is
	 * still null is skipped; with neither pattern, the term is returned unchanged.
	 */
	private String fixCliticSeparators(String termForm) {
		String result = null;
		if(proCliticsRegex != null) {
			Matcher m = proCliticsRegex.matcher(termForm);
			result = m.replaceAll("$1");
		}
		if( enCliticsRegex != null) {
			Matcher m = enCliticsRegex.matcher(result == null ? termForm : result);
			result = m.replaceAll("$1");		
		}
		return result == null ? termForm : result;
	}

	/** Splits the term with the grouping word separator regex, dropping ignorable components
	 * and user optional elements
	 * 
	 * @param termForm
	 * @param stripDiacritics 
	 * @return
	 */
	public List<String> stripStopWordsSafely( String termForm, 
											  boolean stripDiacritics ) {
		Set<String> ignorableComponents = getIgnorableComponents();
		Set<String> userOptionalElements = getUserOptionalElements();
		return componentize(termForm, 
						  this.getGroupingWordSeparatorRegex(), 
						  ignorableComponents, 
						  ComponentPosition.ANY, 
						  userOptionalElements,
						  stripDiacritics);
	}
	
	
	public enum ComponentPosition {FIRST,NOT_FIRST_OR_LAST,LAST,FIRST_OR_LAST,ANY};
	
	/**Splits a term into components, dropping ignorable components at the allowed position
	 * and optional elements anywhere. If nothing remains, the whole term is returned as the only component.
	 * 
	 * @param termForm
	 * @param separatorRegex
	 * @param ignorableComponents
	 * @param ignorableComponentAllowedPosition
	 * @param optionalElements
	 * @param stripDiacritics
	 * @return
	 */
	public List<String> componentize( String termForm,
			   Pattern separatorRegex,
			   Set<String> ignorableComponents, 
			   ComponentPosition ignorableComponentAllowedPosition, 
			   Set<String> optionalElements,
			   boolean stripDiacritics) {
		List<String> components = new ArrayList<String>();
		String[] comps = separatorRegex.split(termForm);
		for(int i=0;i<comps.length;i++) {
			// A component is kept if it is non-empty, is not an optional element, and is either
			// outside the allowed drop position or not ignorable. Positions count raw split slots,
			// including an empty leading slot.
			String component = comps[i];
			// ignorable components are only dropped at the allowed position
			if( ! component.isEmpty() &&
				( ! ( ( ignorableComponentAllowedPosition == ComponentPosition.FIRST && i==0) ||
						(ignorableComponentAllowedPosition == ComponentPosition.FIRST_OR_LAST && ( i==0 || i==comps.length-1) ) ||
						(ignorableComponentAllowedPosition == ComponentPosition.LAST && i==comps.length-1) ||
						(ignorableComponentAllowedPosition == ComponentPosition.NOT_FIRST_OR_LAST && i<comps.length-1 && i>0) ||
						ignorableComponentAllowedPosition == ComponentPosition.ANY ) || 
						( ALLOW_WILDCARD_IGNORABLES ? 
								! this.getIgnorableComponentsRegex().matcher(component).matches()
								:
								   ignorableComponents == null || 
								   ! ignorableComponents.contains( component ) ) ) &&
									   (optionalElements == null ||
									    !optionalElements.contains(component)) ) {
				components.add( stripDiacritics ? 
						        this.stripDiacritics(component)
							:   component);
			}
		}
		// If every component is dropped, the unsplit and unstripped term is returned as the only
		// component, so the list is never empty.
		if( components.size() == 0) {
			components.add(termForm);
		}
		return components;
	}	
	
	public String stripDiacritics( String s ) {
		return MorphoUtils.stripDiacritics(s, this.getLanguage());
	}
	
	/**
	 * Post-load initialisation needs the maps filled by the load step, and the checks run on the
	 * initialised data.
	 */
	private void loadFromSPSSML_Lite(Language lang) throws GrouperException {
		
		// 1. LOAD STEP
		DictionaryLoadHandlerLite liteloader = new DictionaryLoadHandlerLite(this);
		liteloader.loadFromSPSSML_Lite(lang);
		
		// 2. POST LOAD INITIALISATION STEP
		postLoadInit();
		
		// 3. POST LOAD CHECKS STEP
		postLoadChecks();
	}
	
	public void loadFirstNames() throws GrouperException {
		try {
			InputStream spssmlDictionary = ResourceProviderMorpho.getFirstNames();
			BufferedReader reader = new BufferedReader(new InputStreamReader(spssmlDictionary, "UTF-8"));
			String line = null;
			while((line=reader.readLine())!=null) {
				line = line.trim();
				if( !line.isEmpty()) {
					m_firstNames.add(line);
				}
			}
		} catch (ResourceProviderException e) {
			throw new GrouperException(e);
		} catch (IOException e ) {
			throw new GrouperException(e);
		}
	}
	
	private void postLoadInit() {
		// The list must be built before remove_HAS_STEM, which copies it. Both are sorted longest
		// first for getStem and getLemma. This runs once, from the constructor; remove_HAS_STEM is
		// appended to, not replaced.
		remove_HAS_BASE = new ArrayList<>(remove2add_HAS_BASE.keySet());
		Collections.sort(remove_HAS_BASE, Comparators.BY_DESCENDING_LENGTH);

		remove_HAS_STEM.addAll(remove_HAS_BASE);
		remove_HAS_STEM.addAll(add2remove_HAS_BASE.keySet());
		Collections.sort(remove_HAS_STEM, Comparators.BY_DESCENDING_LENGTH);

		for (String inflectedForm : deinflectionExceptions_HAS_BASE.keySet()) {
			String lemmaForm = deinflectionExceptions_HAS_BASE.get(inflectedForm);
			// The stem is the longest common prefix, for example "m" for "mice" and "mouse". It is
			// stored under both forms, so getStem maps them to the same stem.
			String stem = StringUtil.longestCommonPrefix(lemmaForm, inflectedForm);
			deinflectionExceptions_HAS_STEM.put(inflectedForm, stem);
			deinflectionExceptions_HAS_STEM.put(lemmaForm, stem);
		}

		// collect all known suffixes
		suffixes.addAll(add2remove_DERIVED_FROM.keySet());
		suffixes.addAll(add2remove_HAS_BASE.keySet());
		suffixes.addAll(remove2add_DERIVED_FROM.keySet());
		suffixes.addAll(remove2add_HAS_BASE.keySet());
		
		// The value only grows from its default of 1, to the longest link morpheme loaded.
		for( String linkMorpheme:m_linkComponents ) {
			if( linkMorpheme.length() > m_maxLinkMorphemeLength) {
				m_maxLinkMorphemeLength = linkMorpheme.length();
			}
		}
		
	}

	/**
	 * These checks only log warnings; nothing is removed from any list.
	 */
	private void postLoadChecks() {
		for (String ignorable : getIgnorableComponents()) {
			if (isUnincluder(ignorable)) {
				
				log.warn("Unincluder \"" + ignorable
						+ "\" is already flagged as an IGNORABLE_COMPONENT.");
			}
			if (isInvariantComponent(ignorable)) {
				log.warn("Invariant component \"" + ignorable
						+ "\" is already flagged as an IGNORABLE_COMPONENT.");
			}
			if (isCategoryStopTerm(ignorable)) {
				log.warn("Category stop term \"" + ignorable
						+ "\" is already flagged as an IGNORABLE_COMPONENT.");
			}
			if (isUnusableComponent(ignorable)) {
				log.warn("Category stop term \"" + ignorable
						+ "\" is already flagged as an IGNORABLE_COMPONENT.");
			}

			if (links_DERIVED_FROM.containsKey(ignorable)
					|| links_DERIVED_FROM.containsValue(ignorable)) {
				log.warn("Component \""
						+ ignorable
						+ "\" in lexical DERIVATION exception  is already flagged as an IGNORABLE_COMPONENT.");
			}
			if (deinflectionExceptions_HAS_BASE.containsKey(ignorable)
					|| deinflectionExceptions_HAS_BASE.containsValue(ignorable)) {
				log.warn("Component \""
						+ ignorable
						+ "\" in lexical DEINFLECTION exception is already flagged as an IGNORABLE_COMPONENT.");
			}
			if (antilinked.containsKey(ignorable)
					|| antilinked.containsValue(ignorable)) {
				log.warn("Component \""
						+ ignorable
						+ "\" in lexical ANTILINK is already flagged as an IGNORABLE_COMPONENT.");
			}
		}
	}
	
	public void loadUserResourceFromSpssml(String spssmlFilePath) throws GrouperException {
		try {
			FileInputStream inputstream = new FileInputStream(spssmlFilePath);
			loadUserResourceFromSpssml(inputstream);
		} catch (FileNotFoundException e) {
			throw new GrouperException(e);
		}
	}
	
	public void loadUserResourceFromSpssml(InputStream inputStream) throws GrouperException {
		DictionaryUserResourceLoadHandler handler = new DictionaryUserResourceLoadHandler(this);
		handler.loadFromSpssml(inputStream);
		
	}
	
	/** For testing
	 * @param args
	 */
	public static void main(String[] args) {
		String helpText = 
				"-lang <language>"+
				" -input <File with list of test terms>" +
				" [-gowords <Optional goWords file>]";
				 
		String lang = null;
		String inputPath = null;
		String outputPath = "res.txt";
		for(int i=0;i==0|| i<args.length-1;i+=2 ) {
			if( args[i].equalsIgnoreCase("-lang") ) {
				lang = args[i+1];
			} else if( args[i].equalsIgnoreCase("-input") ) {
				inputPath = args[i+1];
			} else if( args[i].equalsIgnoreCase("-output") ) {
				outputPath = args[i+1];
			} else if( args[i].startsWith("-h")) {
				System.out.println(helpText);
				System.exit(0);
			}
		}
		try {
			Dictionary dictionary = new Dictionary( Language.valueOf(lang) );
			dictionary.loadGoWords();
			if( inputPath != null) {
				String sCurrentLine = null;
				CharsetEncoder encoder = Charset.forName("UTF-8").newEncoder(); 
				// REPORT makes characters that cannot be encoded throw instead of being silently
				// replaced.
				encoder.onMalformedInput( CodingErrorAction.REPORT ); 
				encoder.onUnmappableCharacter( CodingErrorAction.REPORT );
				BufferedWriter out = new BufferedWriter(
						    new OutputStreamWriter(
								    new FileOutputStream(outputPath), encoder ));	
				BufferedReader br = new BufferedReader(new InputStreamReader( new FileInputStream(inputPath), "UTF8"));
				List<String> inputLines = new ArrayList<String>();
				while ((sCurrentLine = br.readLine()) != null) {
					String term = sCurrentLine.trim();
					// Text from '#' onwards is a comment; a line left empty is skipped.
					int iComment = term.indexOf( '#' );
					if( iComment > -1) {
						term = term.substring(0, iComment);
					}
					if( ! term.isEmpty() ) {
						inputLines.add(term);
					}
				}	
				Collections.sort(inputLines);
				for( String term : inputLines) {
					Set<String> variants =
							dictionary.generateVariantTerms(term);
					// An empty result is replaced by the term itself, so every input still appears
					// in the output.
					if( variants.isEmpty())
						variants.add(term);// to see it is considered
					String outLine = term+"\t"+"HAS_VAR"+"\t"+variants;
					if( ! term.isEmpty()) {
						out.write(outLine);
						out.newLine();
					}
				}
				br.close();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GrouperException e) {
			e.printStackTrace();
		}
	}	
}
