/*
 * Holds mutable settings for a set of word normalizers: an Options block of on/off switches, plus
 * one parameter object each for spell correction, suffix stripping, compound joining and compound
 * splitting. Every nested class is an inner (non-static) class, so its instances need an enclosing
 * WordNormalizerParams. Defaults come from field initializers. initWithSPSSML overwrites only the
 * spell-correction switch and its minimum word length from an SPSSML stream, and leaves every
 * other value at its default or at whatever a caller set earlier. Fields are public or
 * package-private, so same-package code can change them directly as well as through the getters
 * and setters.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.spssml.ExtractionSettingsHelper;
import com.qualara.rosetta.spssml.SPSSMLHelperException;

import java.io.InputStream;

/**
 * Word normalizer parameters. Public properties used directly.
 */
public class WordNormalizerParams {

	/**
	 * User option switches for enabling/disabling normalizers
	 */
	public class Options {

		public Options() {
		}	
		
		//Switch control
		public boolean compoundAnalyser_Split=true;
		public boolean compoundAnalyser_Join=true;
		public boolean suffixStripper=true;
		public boolean spellCorrector=true;
	}

	//////////////////////////////////////////////////////////////////	


	public WordNormalizerParams() {
	}	

	//Enables/disables each normalizer
	public Options options=new Options();

	//Configuration settings for each normalizer
	SpellCorrectorParams spellCorrectorParams = new SpellCorrectorParams();//fuzzy 
	/**
	 * The field name differs from its type; it is reached through getSuffixStripperParams and
	 * setSuffixStripperParams.
	 */
	SuffixStripperParams componentLinkerParams = new SuffixStripperParams();//fuzzy and suffix
	CompoundAnalyserJoinParams compoundAnalyserJoinParams = new CompoundAnalyserJoinParams();//decompounding
	CompoundAnalyserSplitParams compoundAnalyserSplitParams = new CompoundAnalyserSplitParams();//decompounding

	/**
	 * Set normalization settings from an SPSSML stream
	 * 
	 * @param inputSpssmlStream
	 *            - SPSSML holding the extraction settings
	 * @throws SPSSMLHelperException thrown if the SPSSML can not be loaded
	 ***/
	
	public void initWithSPSSML(InputStream inputSpssmlStream) throws SPSSMLHelperException{
		
		// A fresh helper is made on each call, so settings from an earlier load cannot leak into
		// this one.
		ExtractionSettingsHelper xtrSettingsHelper = new ExtractionSettingsHelper();
		
		// This must run before any getParam call. If loading throws, the exception propagates
		// before any option here has been changed.
		xtrSettingsHelper.loadFromSpssml(inputSpssmlStream);
		
		//Fuzzy
		boolean fuzzy = false;
		// When FuzzyGrouping is absent, fuzzy stays false, so the stream switches spell correction
		// off even though the Options default is true. Only the exact string "1" enables it;
		// "true" or " 1" both give false.
		if(xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.FuzzyGrouping) != null){
			fuzzy = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.FuzzyGrouping).equals("1");
		}
		// This writes into whichever Options object was last installed through setOptions.
		getOptions().spellCorrector = fuzzy;
		
		//Number of characters
		if(xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.FuzzyGroupingMinChar) != null){
						
			//Throws NumberFormatException if the value is not an integer
			String sGroupingMinChar = xtrSettingsHelper.getParam(ExtractionSettingsHelper.ParamName.FuzzyGroupingMinChar);
			if (sGroupingMinChar != null) {
				// For example, "7" sets MIN_WORD_LENGTH to 7 even when fuzzy is false. A value
				// such as "4.5" throws an unchecked NumberFormatException, and by then
				// spellCorrector has already been updated.
				int minWordLenghtForFuzzy = Integer.parseInt(sGroupingMinChar);
				getSpellCorrectorParams().setMIN_WORD_LENGTH(minWordLenghtForFuzzy);
			}

		}
		
	}
	
	public Options getOptions() {
		return options;
	}

	/**
	 * Only the reference is stored, so later changes made through the caller's object are seen
	 * here too.
	 */
	public void setOptions(Options options) {
		this.options = options;
	}


	/**
	 * Word length bounds default to 4 and 20, with no check that the minimum stays below the
	 * maximum. MIN_WORD_LENGTH is the one value initWithSPSSML may overwrite.
	 */
	public class SpellCorrectorParams {
		boolean IGNORE_DIACRITICS = true;
		boolean ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS = true;
		boolean MAP_USE_STRICT_DIACRITICS = false;//applied to terms with ambiguous score
		boolean CALCULATE_KEY_FROM_STEM = true;
		/**
		 * Defaults to 1, the same value WordNormalizerParamsSupplier assigns, so its presets leave
		 * this field unchanged.
		 */
		int MIN_NBOCC = 1;
		int MIN_WORD_LENGTH = 4;
		public boolean isIGNORE_DIACRITICS() {
			return IGNORE_DIACRITICS;
		}
		public void setIGNORE_DIACRITICS(boolean iGNORE_DIACRITICS) {
			IGNORE_DIACRITICS = iGNORE_DIACRITICS;
		}
		public boolean isALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS() {
			return ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS;
		}
		public void setALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS(
				boolean aLLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS) {
			ALLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS = aLLOW_DIACRITIC_VARIANTS_IN_DICTIONARY_AS_MISPELLINGS;
		}
		public boolean isMAP_USE_STRICT_DIACRITICS() {
			return MAP_USE_STRICT_DIACRITICS;
		}
		public void setMAP_USE_STRICT_DIACRITICS(boolean mAP_USE_STRICT_DIACRITICS) {
			MAP_USE_STRICT_DIACRITICS = mAP_USE_STRICT_DIACRITICS;
		}
		public int getMIN_NBOCC() {
			return MIN_NBOCC;
		}
		public void setMIN_NBOCC(int mIN_NBOCC) {
			MIN_NBOCC = mIN_NBOCC;
		}
		public int getMIN_WORD_LENGTH() {
			return MIN_WORD_LENGTH;
		}
		public void setMIN_WORD_LENGTH(int mIN_WORD_LENGTH) {
			MIN_WORD_LENGTH = mIN_WORD_LENGTH;
		}
		
		int MAX_WORD_LENGTH = 20;
		
		int MAX_WORD_KEY_DIFF = 8;
		int MIN_NBOCC_UNKNOWN = 1;//USAGE:  minimum number of word occurrences for UNKNOWN lemmas to be included in <lemma> vector 
		
		boolean USE_LEVENSTEIN = true;
		
		public int getMAX_WORD_LENGTH() {
			return MAX_WORD_LENGTH;
		}
		public void setMAX_WORD_LENGTH(int mAX_WORD_LENGTH) {
			MAX_WORD_LENGTH = mAX_WORD_LENGTH;
		}
		public int getMAX_WORD_KEY_DIFF() {
			return MAX_WORD_KEY_DIFF;
		}
		public void setMAX_WORD_KEY_DIFF(int mAX_WORD_KEY_DIFF) {
			MAX_WORD_KEY_DIFF = mAX_WORD_KEY_DIFF;
		}
		public int getMIN_NBOCC_UNKNOWN() {
			return MIN_NBOCC_UNKNOWN;
		}
		public void setMIN_NBOCC_UNKNOWN(int mIN_NBOCC_UNKNOWN) {
			MIN_NBOCC_UNKNOWN = mIN_NBOCC_UNKNOWN;
		}
		public boolean isUSE_LEVENSTEIN() {
			return USE_LEVENSTEIN;
		}
		public void setUSE_LEVENSTEIN(boolean uSE_LEVENSTEIN) {
			USE_LEVENSTEIN = uSE_LEVENSTEIN;
		}
		
	}

	public SpellCorrectorParams getSpellCorrectorParams() {
		return spellCorrectorParams;
	}
	public void setSpellCorrectorParams(SpellCorrectorParams spellCorrectorParams) {
		this.spellCorrectorParams = spellCorrectorParams;
	}

	/**
	 * ALLOW_MULTI_STEP_DEINFLECTION has no accessor, so it can only be set from within this
	 * package.
	 */
	public class SuffixStripperParams {
		boolean USE_GO_WORDS = false; //speed option 
		int MAX_PATH_LENGTH = 6;
		boolean USE_DERIVATION = true;
		int MIN_NBOCC = 1;
		boolean IGNORE_DIACRITICS = true;
		boolean SHOW_FLAGS = true;
		boolean ALLOW_MULTI_STEP_DEINFLECTION = false;
			
		public boolean isUSE_GO_WORDS() {
			return USE_GO_WORDS;
		}
		public void setUSE_GO_WORDS(boolean uSE_GO_WORDS) {
			USE_GO_WORDS = uSE_GO_WORDS;
		}
		public int getMAX_PATH_LENGTH() {
			return MAX_PATH_LENGTH;
		}
		public void setMAX_PATH_LENGTH(int mAX_PATH_LENGTH) {
			MAX_PATH_LENGTH = mAX_PATH_LENGTH;
		}
		public boolean isUSE_DERIVATION() {
			return USE_DERIVATION;
		}
		public void setUSE_DERIVATION(boolean uSE_DERIVATION) {
			USE_DERIVATION = uSE_DERIVATION;
		}
		public int getMIN_NBOCC() {
			return MIN_NBOCC;
		}
		public void setMIN_NBOCC(int mIN_NBOCC) {
			MIN_NBOCC = mIN_NBOCC;
		}
		public boolean isIGNORE_DIACRITICS() {
			return IGNORE_DIACRITICS;
		}
		public void setIGNORE_DIACRITICS(boolean iGNORE_DIACRITICS) {
			IGNORE_DIACRITICS = iGNORE_DIACRITICS;
		}
		public boolean isSHOW_FLAGS() {
			return SHOW_FLAGS;
		}
		public void setSHOW_FLAGS(boolean sHOW_FLAGS) {
			SHOW_FLAGS = sHOW_FLAGS;
		}
		/**
		 * Prints six of the seven fields; ALLOW_MULTI_STEP_DEINFLECTION is not included.
		 */
		@Override
		public String toString() {
			return "SuffixStripperParams [USE_GO_WORDS=" + USE_GO_WORDS
					+ ", MAX_PATH_LENGTH=" + MAX_PATH_LENGTH
					+ ", USE_DERIVATION=" + USE_DERIVATION + ", MIN_NBOCC="
					+ MIN_NBOCC + ", IGNORE_DIACRITICS=" + IGNORE_DIACRITICS
					+ ", SHOW_FLAGS=" + SHOW_FLAGS + "]";
		}
		
	}

	public SuffixStripperParams getSuffixStripperParams() {
		return componentLinkerParams;
	}
	public void setSuffixStripperParams(SuffixStripperParams componentLinkerParams) {
		this.componentLinkerParams = componentLinkerParams;
	}

	public CompoundAnalyserJoinParams getCompoundAnalyserJoinParams() {
		return compoundAnalyserJoinParams;
	}
	public void setCompoundAnalyserJoinParams(
			CompoundAnalyserJoinParams compoundAnalyserJoinParams) {
		this.compoundAnalyserJoinParams = compoundAnalyserJoinParams;
	}

	/**
	 * Has no accessors, so these values can be changed only from within this package.
	 */
	public class CompoundAnalyserJoinParams {
		boolean SKIP_TERMS_CONTAINING_DIGITS = true;
		int MIN_COMPONENT_LENGTH = 2;
		int MIN_NB_COMPONENTS = 2;
		boolean ALLOW_DEINFLECTION = true;
		boolean IGNORE_DIACRITICS = true;
		boolean ALLOW_INVERSION = false;
		boolean SORT_KEY_CHARS = false;
	}

	public CompoundAnalyserSplitParams getCompoundAnalyserSplitParams() {
		return compoundAnalyserSplitParams;
	}
	public void setCompoundAnalyserSplitParams(
			CompoundAnalyserSplitParams compoundAnalyserSplitParams) {
		this.compoundAnalyserSplitParams = compoundAnalyserSplitParams;
	}

	/**
	 * By default a split needs 2 to 4 components of at least 3 characters, with each component and
	 * compound occurring at least twice. Both presets in WordNormalizerParamsSupplier lower those
	 * counts to 1 and turn off both component checks.
	 */
	public class CompoundAnalyserSplitParams {
		boolean SKIP_TERMS_CONTAINING_DIGITS = true;
		int MIN_COMPONENT_LENGTH = 3;
		int MIN_NB_COMPONENTS = 2;
		int MAX_NB_COMPONENTS = 4;
		int MIN_COMPONENT_NBOCC = 2;
		int MIN_COMPOUND_NBOCC = 2;
		boolean COMPONENTS_MUST_BE_TERMS = true;
		boolean COMPOUNDS_MAY_BE_DICTIONARY_WORDS = true; 
		boolean COMPONENTS_MUST_BE_DICTIONARY_WORDS = true;
		boolean IGNORE_DIACRITICS = true;	
		boolean COMPONENTS_MAY_BE_DICTIONARY_SUFFIXES = false;
		/**
		 * These are floats, so 0.0001 and 0.000001 are held only approximately. They are the only
		 * public fields in this class.
		 */
		public float MIN_COMPONENT_FREQ = (float)0.0001;//USAGE: minimum 'goodwordMap' count for word to be used as <compound> component
		public float MIN_COMPOUND_FREQ = (float).000001; //USAGE: minimum 'goodwordMap' count for remaining <compound> word to be chained as component
	}


	//////////////////////////////////////////////////////////////////	
}
