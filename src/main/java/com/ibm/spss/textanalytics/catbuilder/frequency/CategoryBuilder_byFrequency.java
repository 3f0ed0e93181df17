/*
 * Builds categories from the elements (terms or types) that appear in the most documents of an
 * indexed corpus, and writes each category as JSON to the context's repository. buildCategories
 * chooses a path from usePatterns: the pattern path queries the TLA reader, the other path queries
 * the extraction reader. Each path opens its reader and a writer, writes one single-descriptor
 * category per frequent element, and can then write one catch-all category of less frequent
 * elements. It then closes the reader and the writer and returns how many categories it wrote.
 */
package com.ibm.spss.textanalytics.catbuilder.frequency;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContextUser;
import com.ibm.spss.textanalytics.catbuilder.mr.UserDescriptorManager;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;

import java.util.ArrayList;
import java.util.List;

public class CategoryBuilder_byFrequency extends CategoryBuildContextUser {

	
	/**
	 * Stores the context in the inherited field; the build methods take their readers and
	 * repository from it.
	 */
	public CategoryBuilder_byFrequency(CategoryBuildContext context) {
		this.context = context;		
	}
	

	/** Build categories (term or type descriptors), depending on the params, and serialize them. Elements with document counts below
	 *  the minimum go into the non-classified category, if one is named. */
	public int buildCategories(CategoryBuilderAPI.CategoryParams params) throws StorageException {
		return params.usePatterns() ? build_ByFrequency_WithPatterns(params) : build_ByFrequency_WithoutPatterns(params);
	}

	
	/**
	 * Pattern path: term categories are restricted to the allowed type names, while type
	 * categories have no type filter. Type patterns are wrapped in square brackets.
	 */
	private int build_ByFrequency_WithPatterns(CategoryBuilderAPI.CategoryParams params) throws StorageException {
		int nbCategoriesSerialized = 0;
		assert params.usePatterns();

		boolean terms = params.wantTermDescriptors();
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		// Only elements found in at least minNbD documents qualify for their own category; there
		// is no upper bound.
		config.setMinNbD(params.getMinNbD());
		config.setMaxNbD(Integer.MAX_VALUE);
		if (terms) {
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
			config.setTypePatterns(params.getAllowedTypeNames());
		} else
			config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		
		TLAReaderLucene tlaReader = context.getTLAReader();
		tlaReader.open();

		SerializedCategoryWriter serializedCategoryWriter = new SerializedCategoryWriter(context.getRepository());
		serializedCategoryWriter.open();
		
		
		// Asks for one element fewer than the top-level category limit. For example, a limit of 10
		// yields at most 9 frequent-element categories from this loop.
		for (TLAInfo tlaInfo: tlaReader.getTopMostFreq(config, params.getMaxTopLevelCats() - 1, 1).getList()) {
			String termPatternForm = tlaInfo.getFancyTermPattern_v2();
			String typePatternForm = tlaInfo.getFancyTypePattern();
			// The type form is computed on every pass even for term categories; only the one
			// selected below is used.
			typePatternForm = DescriptorExpr.wrapWithSquareBrackets(typePatternForm);
			String catName = terms ? termPatternForm : typePatternForm;
			CategoryInfo category = new CategoryInfo(catName);
			category.setNewlyCreated();
			// The category name doubles as its single descriptor.
			category.addDescriptor(catName);
			writeSerializedCategory(category, serializedCategoryWriter);
			nbCategoriesSerialized++;
		}
		
		// An empty name means no catch-all category is written, and the count does not include it.
		String nonClassifiedCatName = params.getNonClassifiedCatName();
		if (!nonClassifiedCatName.isEmpty()) {
			// Narrows the window to exactly the elements that fell below the minimum. For example,
			// minNbD 5 gives documents 1 to 4. The same config object is reused, so its sort and
			// search kinds carry over.
			config.setMinNbD(1);
			config.setMaxNbD(params.getMinNbD() - 1);
			CategoryInfo nonClassifiedCat = new CategoryInfo(nonClassifiedCatName);
			nonClassifiedCat.setNewlyCreated();
			// Every matching element, up to getMaxElementsInNonClassifiedCat, becomes a descriptor
			// of this one category.
			for (TLAInfo tlaInfo: tlaReader.getTopMostFreq(config, params.getMaxElementsInNonClassifiedCat(), 1).getList()) {
				String descriptor = null;
				if (terms) {									
					String termPatternForm = tlaInfo.getFancyTermPattern_v2();
					descriptor = termPatternForm;
				}
				else {
					descriptor = DescriptorExpr.wrapWithSquareBrackets(tlaInfo.getFancyTypePattern());
				}
				nonClassifiedCat.addDescriptor(descriptor);									
			}
			writeSerializedCategory(nonClassifiedCat, serializedCategoryWriter);
			nbCategoriesSerialized++;
		}

		tlaReader.close();

		serializedCategoryWriter.close();
		
		return nbCategoriesSerialized;

	}

	/**
	 * Non-pattern path: the type filter applies to both term and type searches, and type names are
	 * wrapped in angle brackets instead of square brackets.
	 */
	private int build_ByFrequency_WithoutPatterns(CategoryBuilderAPI.CategoryParams params) throws StorageException {
		assert ! params.usePatterns();
		int nbCategoriesSerialized = 0;

		boolean terms = params.wantTermDescriptors();
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		config.setMinNbD(params.getMinNbD());
		config.setMaxNbD(Integer.MAX_VALUE);
		config.setTypes(new ArrayList<String>(params.getAllowedTypeNames()));
		config.setSearchKind(terms ? TopMostFreqConfig.SearchKind.TERM : TopMostFreqConfig.SearchKind.TYPE);
		
		
		params.getAllowedTypeNames();

		ExtractionReaderLucene extractionReader = (ExtractionReaderLucene) context.getExtractionReader();
		extractionReader.open();

		SerializedCategoryWriter serializedCategoryWriter = new SerializedCategoryWriter(context.getRepository());
		serializedCategoryWriter.open();

		// When startFromUnused is set, the context's user descriptor manager is passed to both
		// reader queries; otherwise null is passed.
		UserDescriptorManager userDescriptorManager = params.startFromUnused() ? context.getUserDescriptorManager() : null;

		List<TermInfo> termInfos = extractionReader.getTopMostFreq(config, params.getMaxTopLevelCats() - 1, 1, userDescriptorManager).getList();

		// Starting at Integer.MAX_VALUE lets the first result pass the ordering assertion below.
		int prevNbDoc = Integer.MAX_VALUE;
		for (TermInfo info: termInfos) {

			assert info.getDocFreq() <= prevNbDoc; // results come sorted by descending document frequency
			prevNbDoc = info.getDocFreq();
			
			String leadTermForm = info.getForm();
			String typeName = DescriptorExpr.wrapWithAngleBrackets(info.getType());
			String catName = terms ? leadTermForm : typeName; 
			CategoryInfo category = new CategoryInfo(catName);
			category.setNewlyCreated();
			category.addDescriptor(catName);

			writeSerializedCategory(category, serializedCategoryWriter);
			nbCategoriesSerialized++;
		}

		String nonClassifiedCatName = params.getNonClassifiedCatName();
		// Catch-all category for elements in 1 to minNbD-1 documents, built the same way as in the
		// pattern path.
		if (!nonClassifiedCatName.isEmpty()) {
			config.setMinNbD(1);
			config.setMaxNbD(params.getMinNbD() - 1);
			CategoryInfo nonClassifiedCat = new CategoryInfo(nonClassifiedCatName);
			nonClassifiedCat.setNewlyCreated();
			for (TermInfo info: extractionReader.getTopMostFreq(config, params.getMaxElementsInNonClassifiedCat(), 1, userDescriptorManager).getList()) {
				String termOrType = terms ? info.getForm() : DescriptorExpr.wrapWithAngleBrackets(info.getType());
				nonClassifiedCat.addDescriptor(termOrType);				
			}
			writeSerializedCategory(nonClassifiedCat, serializedCategoryWriter);
			nbCategoriesSerialized++;
		}

		extractionReader.close();

		serializedCategoryWriter.close();

		return nbCategoriesSerialized;
		
	}

	/**
	 * Serializes the category to JSON and wraps it with its name in both name slots and its
	 * getNbDescriptorsR count before writing.
	 */
	private void writeSerializedCategory(CategoryInfo cat, SerializedCategoryWriter serializedCategoryWriter) throws StorageException {
		String serialized = cat.toJSON();
		SerializedCategory serializedCat = new SerializedCategory(cat.getName(), cat.getName(), cat.getNbDescriptorsR(), serialized);
		serializedCategoryWriter.write(serializedCat);
	}
}
