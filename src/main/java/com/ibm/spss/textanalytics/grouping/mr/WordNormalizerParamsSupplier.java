/*
 * Builds two shared WordNormalizerParams presets in static initializers, which run once, in source
 * order, when the class loads. Both presets relax compound splitting in the same way, and they
 * differ only in USE_GO_WORDS, which is true for the small preset and false for the large one. The
 * fields are public, non-final and mutable, so a change made by any caller is seen by every other
 * user.
 */
package com.ibm.spss.textanalytics.grouping.mr;

public class WordNormalizerParamsSupplier {

	public static WordNormalizerParams SMALL_CORPUS_PARAMS;
	public static WordNormalizerParams LARGE_CORPUS_PARAMS; 

	static{
	
		// Of the fields set to this value, only the split occurrence minimums really change, from
		// 2 to 1. Suffix and spell MIN_NBOCC already default to 1.
		int minNbOcc = 1;
		
		SMALL_CORPUS_PARAMS = new WordNormalizerParams();
		SMALL_CORPUS_PARAMS.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = minNbOcc;
		SMALL_CORPUS_PARAMS.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = minNbOcc;
		SMALL_CORPUS_PARAMS.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		SMALL_CORPUS_PARAMS.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;
		
		SMALL_CORPUS_PARAMS.getSuffixStripperParams().USE_GO_WORDS = true; //speed option 
		SMALL_CORPUS_PARAMS.getSuffixStripperParams().MIN_NBOCC = minNbOcc;
		
		SMALL_CORPUS_PARAMS.getSpellCorrectorParams().MIN_NBOCC = minNbOcc;
		
	}
	
	static{
	
		int minNbOcc = 1;
		
		LARGE_CORPUS_PARAMS = new WordNormalizerParams();
		LARGE_CORPUS_PARAMS.getCompoundAnalyserSplitParams().MIN_COMPONENT_NBOCC = minNbOcc;
		LARGE_CORPUS_PARAMS.getCompoundAnalyserSplitParams().MIN_COMPOUND_NBOCC = minNbOcc;
		LARGE_CORPUS_PARAMS.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_TERMS = false;
		LARGE_CORPUS_PARAMS.getCompoundAnalyserSplitParams().COMPONENTS_MUST_BE_DICTIONARY_WORDS = false;
		
		LARGE_CORPUS_PARAMS.getSuffixStripperParams().USE_GO_WORDS = false; //speed option 
		LARGE_CORPUS_PARAMS.getSuffixStripperParams().MIN_NBOCC = minNbOcc;
		
		LARGE_CORPUS_PARAMS.getSpellCorrectorParams().MIN_NBOCC = minNbOcc;
		
	}
	
	
	/**
	 * The private constructor stops instances from being created; callers use the static fields.
	 */
	private WordNormalizerParamsSupplier() {
	}

}
