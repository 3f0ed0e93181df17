/*
 * Turns the most frequent extracted terms into an SPSSML text model in which each typed term
 * becomes a one-descriptor category. Either constructor sets up a CategoryBuilderContext and a
 * Lucene extraction reader, then opens the reader, so build can be called right away. build
 * fetches the top terms ranked by global frequency and passes them to createSPSSML, which writes
 * into the context's SPSSML bean in two passes. The first pass registers one type bean per
 * distinct term type. The second adds lead-term and follow-term lex groups per type, plus a
 * category for each lead term.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLDescriptorsBean;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTermBean;
import com.qualara.rosetta.spssml.SPSSMLTermDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypeDescriptorBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConceptModelBuilder {

	private CategoryBuilderContext categoryBuilderContext = null;
	/**
	 * Kept as the Lucene implementation because build and createSPSSML call getTopMostFreq and
	 * getFollowTerms on it.
	 */
	private ExtractionReaderLucene extractionReader;

	/**
	 * The context's extraction reader must be an ExtractionReaderLucene, or the cast throws
	 * ClassCastException before init runs.
	 */
	public ConceptModelBuilder(CategoryBuilderContext categoryBuilderContext) throws StorageException {
		this.categoryBuilderContext = categoryBuilderContext;
		this.extractionReader = (ExtractionReaderLucene) categoryBuilderContext.getExtractionReader();
		init();
	}

	public ConceptModelBuilder(ExtractionReader indexManager) throws StorageException {
		// The context is built around the given reader, with null for its other two components.
		this.categoryBuilderContext = new CategoryBuilderContext(null, indexManager, null);
		this.extractionReader = (ExtractionReaderLucene) indexManager;
		init();
	}

	/**
	 * The assertion is checked only when JVM assertions are enabled. The reader is opened here and
	 * not closed anywhere in this class, so closing it is left to the caller.
	 */
	private void init() throws StorageException {
		assert (categoryBuilderContext.getCategoryParams().createCategoriesForConceptModel());
		extractionReader.open();
	}

	public void build() throws StorageException {
		XtrTopMostFreqConfig xtrTopMostFreqConfig = new XtrTopMostFreqConfig();
		xtrTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);

		// The result size is capped by the maximum number of top-level categories, so that
		// parameter bounds how many categories the model can get.
		List<TermInfo> termInfos = extractionReader
				.getTopMostFreq(xtrTopMostFreqConfig, categoryBuilderContext.getCategoryParams().getMaxTopLevelCats(), 1).getList();
		SPSSMLRawBean spssmlBean = categoryBuilderContext.getSpssmlBean();
		createSPSSML(termInfos, spssmlBean);
	}

	void createSPSSML(List<TermInfo> termInfos, SPSSMLRawBean spssmlBean) throws StorageException {

		// Everything is written into the first text model, so the bean must already hold at least
		// one.
		SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean) spssmlBean.getTextModels().get(0);

		// Types missing from this collection are added to it in the first pass, so the call
		// changes what the context hands out.
		Types inputTypes = categoryBuilderContext.getInputTypes();
		// Map type name --> SPSSML ID. Needed to reference lead terms and follow terms of the same type.
		Map<String, String> typeName2typeId = new HashMap<String, String>();

		// First we create one SPSSML type bean for each lead term type:
		int nbTypes = 0;
		// This first pass has to finish before the second, because lex groups look up their type
		// ID in typeName2typeId. Terms with a null or empty type are skipped in both passes.
		SPSSMLTypesBean typesBean = new SPSSMLTypesBean();
		for (TermInfo leadTermInfo : termInfos) {
			String leadTermFormType = leadTermInfo.getType();
			if (leadTermFormType != null && !leadTermFormType.isEmpty()) {
				// First look if we already have a type bean for this type. This type can come from another (lead-)term.
				String typeId = typeName2typeId.get(leadTermFormType);
				if (typeId == null) {
					// Take the type from the input types:
					Type type = inputTypes.get(leadTermFormType);
					if (type == null) {
						// Unknown type: add it to the input types
						type = new Type(leadTermFormType);
						inputTypes.add(type);
					}
					// IDs are numbered in order of first appearance. For term types A, B, A the
					// types get the prefix plus 1 and the prefix plus 2, and the third term reuses
					// the first ID.
					typeId = SPSSMLTypeDescriptorBean.ID_PREFIX + (++nbTypes);
					typeName2typeId.put(leadTermFormType, typeId);
					SPSSMLTypeBean typeBean = new SPSSMLTypeBean();
					typeBean.setName(leadTermFormType);
					typeBean.setId(typeId);
					// The colour comes from the known input type, or from a fresh Type built from
					// the name alone when the type was unknown.
					typeBean.setColor(type.getColor());
					typesBean.addType(typeBean);
				}
			}
		}
		spssmlBean.addTypes(typesBean);

		// A single counter numbers lead and follow terms alike, so term IDs are unique across all
		// lex groups.
		int nbTerms = 0;
		SPSSMLLexGroupBean categoryLexGroupBean = SPSSMLLexGroupBean.createCategoryLexGroupBeanInstance();
		Map<String /* leadTermFormType */, SPSSMLLexGroupBean> type2leadTermsBean = new HashMap<String, SPSSMLLexGroupBean>();
		Map<String /* leadTermFormType */, SPSSMLLexGroupBean> type2FollowTermsBean = new HashMap<String, SPSSMLLexGroupBean>();

		for (TermInfo leadTermInfo : termInfos) {
			String leadTermFormType = leadTermInfo.getType();
			if (leadTermFormType == null || leadTermFormType.isEmpty()) {
				continue;
			}
			String leadTermForm = leadTermInfo.getForm();
			LeadTerm leadTerm = new LeadTerm(leadTermForm);
			SPSSMLTermBean leadTermBean = new SPSSMLTermBean();
			leadTermBean.setF(leadTerm.getForm());
			// For example, if 3 IDs are already used, this lead term takes the prefix plus 4.
			String leadTermId = SPSSMLTermDescriptorBean.ID_PREFIX + (++nbTerms);
			leadTermBean.setId(leadTermId);
			leadTermBean.setgOcc((int) leadTermInfo.getTermFreq());
			leadTermBean.setgNbD(leadTermInfo.getDocFreq());
			SPSSMLTermDescriptorBean leadTermdescriptBean = new SPSSMLTermDescriptorBean();
			leadTermdescriptBean.setT(leadTermBean);
			// Add to its LexGroup and maybe create the LexGroup
			SPSSMLLexGroupBean lexGroupForType = type2leadTermsBean.get(leadTermFormType);
			// Lex groups are created the first time their type is seen and added to the text model
			// right away. Their order in the model therefore follows the order of the terms.
			if (lexGroupForType == null) {
				lexGroupForType = SPSSMLLexGroupBean.createLeadTermLexGroupBeanInstance();
				textModelBean.addLexGroup(lexGroupForType);
				type2leadTermsBean.put(leadTermFormType, lexGroupForType);
				lexGroupForType.setType(typeName2typeId.get(leadTermFormType));
			}
			lexGroupForType.addTm(leadTermBean);
			// Add the follow terms of the lead term to the follow term LexGroup of its type
			List<String> followingTerms = extractionReader.getFollowTerms(leadTermForm);
			// A follow-term lex group exists for a type only if at least one of its lead terms has
			// follow terms.
			if (!followingTerms.isEmpty()) {
				SPSSMLLexGroupBean followLexGroup = type2FollowTermsBean.get(leadTermFormType);
				if (followLexGroup == null) {
					followLexGroup = SPSSMLLexGroupBean.createFollowTermLexGroupBeanInstance();
					textModelBean.addLexGroup(followLexGroup);
					type2FollowTermsBean.put(leadTermFormType, followLexGroup);
					followLexGroup.setType(typeName2typeId.get(leadTermFormType));
				}
				for (String term : followingTerms) {
					SPSSMLTermBean followTermBean = new SPSSMLTermBean();
					followTermBean.setF(term);
					String followTermId = SPSSMLTermDescriptorBean.ID_PREFIX + (++nbTerms);
					followTermBean.setId(followTermId);
					// Each follow term points back to its lead term bean, which links it to the
					// lead term.
					followTermBean.setL(leadTermBean);
					followLexGroup.addTm(followTermBean);
				}
			}
			SPSSMLCategoryBean category = new SPSSMLCategoryBean();
			category.setName(leadTermForm);
			// The ID uses the counter after the follow terms have been numbered. A lead term
			// numbered 4 with two follow terms (5 and 6) gives "cat6".
			category.setId("cat" + nbTerms);

			categoryLexGroupBean.addCategory(category);
			SPSSMLDescriptorsBean descriptors = new SPSSMLDescriptorsBean();
			descriptors.setOp("OR");
			category.addDescriptors(descriptors);
			// The category's only descriptor is its own lead term, placed in an OR group.
			descriptors.addDescript(leadTermdescriptBean, true);
		}
		// The category lex group is added last, after every lead-term and follow-term lex group.
		textModelBean.addLexGroup(categoryLexGroupBean);
	}

	/**
	 * Private variant of createSPSSML that neither reads nor extends the context's input types and
	 * fetches no follow terms. It gives types no colour and sets each lead-term lex group's type
	 * to the type name rather than to an SPSSML type ID.
	 */
	private void createSPSSML_TestNewSPSSMLStyle(List<TermInfo> termInfos, SPSSMLRawBean spssmlBean) {

		SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean) spssmlBean.getTextModels().get(0);

		Map<String /* type */, String /* SPSSML-typeId */> typeName2typeId = new HashMap<String, String>();

		// First we create one SPSSML type bean for each lead term type:
		int nbtypes = 0;
		SPSSMLTypesBean typesBean = new SPSSMLTypesBean();
		for (TermInfo leadTermInfo : termInfos) {
			String leadTermFormType = leadTermInfo.getType();
			if (leadTermFormType == null || leadTermFormType.isEmpty()) {
				continue; // defensive
			}
			// First look if we already have a type bean for this type. This type can come from another (lead-)term.
			String typeId = typeName2typeId.get(leadTermFormType);
			if (typeId == null) {
				typeId = SPSSMLTypeDescriptorBean.ID_PREFIX + ++nbtypes;
				typeName2typeId.put(leadTermFormType, typeId);
				SPSSMLTypeBean typeBean = new SPSSMLTypeBean();
				typeBean.setName(leadTermFormType);
				typeBean.setId(typeId);
				typesBean.addType(typeBean);
			}

		}
		spssmlBean.addTypes(typesBean);

		int nbterms = 0;
		SPSSMLLexGroupBean categoryLexGroupBean = SPSSMLLexGroupBean.createCategoryLexGroupBeanInstance();
		Map<String /* leadTermFormType */, SPSSMLLexGroupBean> type2leadTermsBean = new HashMap<String, SPSSMLLexGroupBean>();

		for (TermInfo leadTermInfo : termInfos) {
			String leadTermFormType = leadTermInfo.getType();
			if (leadTermFormType == null || leadTermFormType.isEmpty()) {
				continue; // defensive
			}
			String leadTermForm = leadTermInfo.getForm();
			LeadTerm leadTerm = new LeadTerm(leadTermForm);
			SPSSMLTermBean leadTermBean = new SPSSMLTermBean();
			leadTermBean.setF(leadTerm.getForm());
			String leadTermId = "";
			leadTermBean.setId(leadTermId);
			leadTermBean.setgOcc((int) leadTermInfo.getTermFreq());
			leadTermBean.setNbD(leadTermInfo.getDocFreq());
			SPSSMLTermDescriptorBean leadTermdescriptBean = new SPSSMLTermDescriptorBean();
			leadTermdescriptBean.setT(leadTermBean);
			// Add to its LexGroup and maybe create the LexGroup
			SPSSMLLexGroupBean lexGroupForType = type2leadTermsBean.get(leadTermFormType);
			if (lexGroupForType == null) {
				lexGroupForType = SPSSMLLexGroupBean.createLeadTermLexGroupBeanInstance();
				textModelBean.addLexGroup(lexGroupForType);
				type2leadTermsBean.put(leadTermFormType, lexGroupForType);
				lexGroupForType.setType(leadTermFormType);
			}
			lexGroupForType.addTm(leadTermBean);

			SPSSMLCategoryBean categoryBean = new SPSSMLCategoryBean();
			categoryBean.setName(leadTermForm);
			categoryBean.setId("cat" + nbterms);
			categoryLexGroupBean.addCategory(categoryBean);
			SPSSMLDescriptorsBean categoryDsBean = new SPSSMLDescriptorsBean();
			categoryDsBean.setOp("OR");
			categoryBean.addDescriptors(categoryDsBean);
			categoryDsBean.addDescript(leadTermdescriptBean, true);
		}
		textModelBean.addLexGroup(categoryLexGroupBean);
	}
}
