/*
 * Builds top-level categories from the items that occur in the most documents. These are TLA
 * patterns read through a TLA reader, or single terms or types read through the extraction reader,
 * depending on the usePatterns parameter. The constructor opens the readers through init, and
 * build then dispatches to the matching routine. Each routine creates one category per frequent
 * item, up to the maximum number of top-level categories and with the minimum document count taken
 * from the params; when a non-classified category name is set, it then collects every item below
 * that minimum into that one category. The wantTermDescriptors flag decides in both routines
 * whether names and descriptors come from terms or from types.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLink;
import com.ibm.spss.textanalytics.catbuilder.graph.TextLinkType;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.List;
import java.util.Set;

/**
 * A category builder that creates categories by frequency (number of documents) of type 
 * patterns or term patterns, or of terms or types when no patterns are used.
 *
 */
public class FrequencyCategoryBuilder {

	/**
	 * Supplies the params, the storage directory and the Categories collection that receives every
	 * category built here.
	 */
	private CategoryBuilderContext categoryBuilderContext = null;
	private CategoryBuilderParams.CategoryParams params = null;
	private ExtractionReaderLucene extractionReader;
	private TLAReaderLucene tlaReader;
	
	/**
	 * Used as upper bounds: MAX_DOCS caps document frequency and MAX_TERMS caps how many items are
	 * fetched for the non-classified category.
	 */
	public static final int MAX_TERMS = 10000000;
	public static final int MAX_DOCS = 10000000;
	
	/**
	 * Creates a new instance using the specified {@link CategoryBuilderContext}.
	 * @param context an instance of {@link CategoryBuilderContext}
	 * @throws StorageException
	 */
	public FrequencyCategoryBuilder(CategoryBuilderContext context) throws StorageException {
		categoryBuilderContext = context;
		extractionReader = (ExtractionReaderLucene) context.getExtractionReader();
		init();
	}
	
	/**
	 * Creates a new instance using the specified extraction reader.
	 * @throws StorageException
	 */
	public FrequencyCategoryBuilder(ExtractionReader indexManager) throws StorageException {
		extractionReader = (ExtractionReaderLucene) indexManager;
		init();
	}
	
	
	/**
	 * Reads params from categoryBuilderContext, so the context must be set before this runs. The
	 * TLA reader is opened only when patterns are used, and build_WithPatterns depends on it; the
	 * assert is checked only when assertions are enabled.
	 */
	private void init() throws StorageException {
		params = categoryBuilderContext.getCategoryParams();
		assert params.createCategoriesByFrequency();
		if (params.usePatterns()) {
			tlaReader = new TLAReaderLucene();
			tlaReader.setStoragePath(categoryBuilderContext.getStorageDir());
			tlaReader.open();
		}
		extractionReader.open();
	}	

	/**
	 * Creates categories using the category parameters of the associated context.
	 * Categories are either pattern- or term-based depending on these parameters.
	 * @throws StorageException
	 */
	public void build() throws StorageException {
		if (params.usePatterns()) {
			build_WithPatterns();
		} else {
			build_WithoutPatterns();
		}
	}
	
	
	private void build_WithPatterns() throws StorageException {
		// In a first step, we create categories for the most significant TLAs
		final boolean terms = params.wantTermDescriptors();
		Categories categories = categoryBuilderContext.getCategories();
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setMinNbD(params.getMinNbD(false));
		config.setMaxNbD(MAX_DOCS);
		TermGraph termGraph = new TermGraph();
		// In term mode only TLAs matching the allowed type combinations are requested; each
		// combination's type names, joined with TLAInfo.TYPE_SEPARATOR, form one type pattern.
		if (terms) {
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
			for (CategoryBuilderParams.CategoryParams.TypeNameCombination typeNameCombination: params.getAllowedTypeNameCombinations()) {
			    final String typePattern = StringUtil.join(typeNameCombination.getTypeNames(), TLAInfo.TYPE_SEPARATOR);
			    config.addTypePattern(typePattern);
			}
		} else {
			// In type mode no type patterns are added to the config.
			config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		}
		// Each of the at most getMaxTopLevelCats most document-frequent TLAs becomes its own
		// category, named by its fancy term pattern or its fancy type pattern.
		for (TLAInfo tlaInfo: tlaReader.getTopMostFreq(config, params.getMaxTopLevelCats(), 1).getList()) {
			final String termPatternForm = tlaInfo.getFancyTermPattern();
			final String typePatternForm = tlaInfo.getFancyTypePattern();
			final String catName = terms ? termPatternForm : typePatternForm;
			Category category = categories.createForConceptModel(catName);
			if (terms) {
				// A new TextLink is created for each TLA, while getOrCreateTLType below reuses a
				// type already held by termGraph, so repeated type patterns share one descriptor.
				TextLink tl = termGraph.createTL(tlaInfo);
				category.assignDescriptor(tl);
			} else {
				TextLinkType type = termGraph.getOrCreateTLType(tlaInfo);
				category.assignDescriptor(type);
			}
		}
		// Now add the non-classified category
		final String nonClassifiedCatName = params.getNonClassifiedCatName();
		// An empty name turns the non-classified category off.
		if (!nonClassifiedCatName.isEmpty()) {
			config.setMinNbD(1);
			// Reuses the same config, keeping the search kind and type patterns, but narrows it to
			// the complement window: with a minimum of 5, documents 1 to 4 are taken, so nothing
			// overlaps the categories created above.
			config.setMaxNbD(params.getMinNbD(false)-1); // only patterns below the minimum document frequency
			Category nonClassifiedCat = categories.createForConceptModel(nonClassifiedCatName);
			for (TLAInfo tlaInfo: tlaReader.getTopMostFreq(config, MAX_TERMS, 1).getList()) {
				if (terms) {
					TextLink tl = termGraph.createTL(tlaInfo);
					nonClassifiedCat.assignDescriptor(tl);
				} else {
					TextLinkType type = termGraph.getOrCreateTLType(tlaInfo);
					nonClassifiedCat.assignDescriptor(type);
				}
			}
		}
	}

	private void build_WithoutPatterns() throws StorageException {
		final boolean terms = params.wantTermDescriptors();
		final Categories categories = categoryBuilderContext.getCategories();		
		final XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setMinNbD(params.getMinNbD(false));
		config.setMaxNbD(MAX_DOCS);
		config.setSearchKind(terms ? TopMostFreqConfig.SearchKind.TERM : TopMostFreqConfig.SearchKind.TYPE);
		// Types is needed only in type mode; every use of it sits in a branch where terms is
		// false, so the null in term mode is never dereferenced.
		Types types = terms ? null : new Types();
		final Set<String> allowedTypeNames = params.getAllowedTypeNames();
		// The type filter below runs after this fetch, so skipped entries still count toward
		// getMaxTopLevelCats and fewer categories than that maximum may be created.
		List<TermInfo> termInfos = extractionReader.getTopMostFreq(config, params.getMaxTopLevelCats(), 1).getList();
		for (TermInfo info: termInfos) {
			// Type names are checked only in term mode; in type mode every returned type becomes a
			// category.
			if (terms && !allowedTypeNames.contains(info.getType())) {
				continue;
			}
			final String leadTermForm = info.getForm();
			final String typeName = info.getType();
			final String catName = terms ? leadTermForm : typeName;
			final Category category = categories.createForConceptModel(catName);
			if (terms) {
				category.assignDescriptor(new LeadTerm(leadTermForm));
			} else {
				Type type = types.getOrCreate(typeName);
				category.assignDescriptor(type);
			}
		}
		String nonClassifiedCatName = params.getNonClassifiedCatName();
		if (!nonClassifiedCatName.isEmpty()) {
			config.setMinNbD(1);
			// Same complement window as the pattern case: counts from 1 up to one below the
			// minimum document count.
			config.setMaxNbD(params.getMinNbD(false)-1);  // only terms below the minimum document frequency
			Category nonClassifiedCat = categories.createForConceptModel(nonClassifiedCatName);
			for (TermInfo info: extractionReader.getTopMostFreq(config, MAX_TERMS, 1).getList()) {
				if (terms && !allowedTypeNames.contains(info.getType())) {
					continue;
				}
				if (terms) {
					String leadTermForm = info.getForm();
					nonClassifiedCat.assignDescriptor(new LeadTerm(leadTermForm));
				} else {
					String typeName = info.getType();
					// getOrCreate returns the Type object already created for a top-level
					// category, so both categories share that descriptor.
					nonClassifiedCat.assignDescriptor(types.getOrCreate(typeName));
				}
			}
	
		}
	}
	
}
