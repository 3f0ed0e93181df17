/*
 * Produces an SPSSML text model from an indexed corpus. The most globally frequent terms each
 * become a lead term, filed under a lex group for their type together with their follow terms, and
 * each lead term gets one category whose descriptor is that term. Every constructor ends up with a
 * CategoryBuildContext and an ExtractionReaderLucene, and opens the reader at once. The
 * stream-based build loads parameters from SPSSML, requires createCategoriesForConceptModel, and
 * fills the context's SPSSML bean through build() and createSPSSML. It then writes the bean back
 * as UTF-8. createSPSSML works in two passes over the same term list: the first assigns type ids,
 * and the second emits terms and categories that refer to those ids.
 */
package com.ibm.spss.textanalytics.catbuilder.frequency;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderSpssmlAPI;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContextUser;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 	Takes as input an existing indexed corpus and creates an SPSSML = Text Model (Concept Model) */
public class ConceptModelBuilder extends CategoryBuildContextUser implements CategoryBuilderSpssmlAPI {
	
    /**
     * Supplies parameters, input types and the SPSSML bean, and holds the output.
     */
    private CategoryBuildContext categoryBuildContext = null;
    /**
     * Opened by init in every constructor; a reader of another class fails the cast with
     * ClassCastException.
     */
    private ExtractionReaderLucene extractionReader;
	
	public ConceptModelBuilder(String repository) throws StorageException {
		categoryBuildContext = new CategoryBuildContext(repository);
		extractionReader = (ExtractionReaderLucene) categoryBuildContext.getExtractionReader();
		init();
	}

	public ConceptModelBuilder(CategoryBuildContext context) throws StorageException {
		this.categoryBuildContext = context;
		extractionReader = (ExtractionReaderLucene) context.getExtractionReader();
		init();
	}

	/**
	 * Wraps the given reader in a fresh, empty context and registers it there, so context lookups
	 * find the same reader.
	 */
	public ConceptModelBuilder(ExtractionReader indexManager) throws StorageException {
		super();
		this.categoryBuildContext = new CategoryBuildContext();
		this.extractionReader = (ExtractionReaderLucene) indexManager;
		categoryBuildContext.setExtractionReader(extractionReader);
		init();
	}

	private void init() throws StorageException {		
		extractionReader.open(); 
	}

    
//── Implementation of CategoryBuilderSpssmlAPI ───────────────────────────────────────────────────────────────────────────────────────

	@Override public void build(InputStream spssmlParams, OutputStream outputSpssml) throws CategoryBuilderException {
		// Every failure is rethrown wrapped in a CategoryBuilderException, including the exception
		// thrown for the missing parameter. Nothing is written if loading or building fails.
		try {
			categoryBuildContext.loadFromSPSSML(spssmlParams);
			if (! categoryBuildContext.getParams().createCategoriesForConceptModel())
				throw new CategoryBuilderException("Requires parameter 'createCategoriesForConceptModel'");

			build();

			String spssml = categoryBuildContext.writeToSpssmlString();
			outputSpssml.write(spssml.getBytes(Charset.forName("UTF-8")));
		}
		catch (Exception e) {
			throw new CategoryBuilderException(e);}
	}

	/**
	 * Takes up to getMaxTopLevelCats terms sorted by global frequency, using whatever params the
	 * context currently holds. It fills the context's SPSSML bean in place.
	 */
	public void build() throws StorageException {
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);

		List<TermInfo> termInfos = extractionReader.getTopMostFreq(config, categoryBuildContext.getParams().getMaxTopLevelCats(), 1).getList();

		SPSSMLRawBean spssmlBean = categoryBuildContext.getSpssmlBean();
		createSPSSML(termInfos, spssmlBean);
	}
	
	/**
	 * Entries with a null or empty type are skipped in both passes, so they produce no type, term
	 * or category.
	 */
	void createSPSSML(List<TermInfo> termInfos, SPSSMLRawBean spssmlBean) throws StorageException {

		SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean) spssmlBean.getTextModels().get(0); // only the first text model is used

		// Types missing from the context's input types are created and added to them, so the color
		// can be read from a Type object in every case.
		Types inputTypes = this.categoryBuildContext.getInputTypes();
		Map<String, String> typeName2typeId = new HashMap<>();
		
		int nbTypes = 0;
		SPSSMLTypesBean typesBean = new SPSSMLTypesBean();
		for (TermInfo leadTermInfo: termInfos) {
			String typeName = leadTermInfo.getType();
			if (typeName != null && !typeName.isEmpty()) {
				String typeId = typeName2typeId.get(typeName);
				if (typeId == null) {
					Type type = inputTypes.get(typeName);
					if (type == null) {
						type = new Type(typeName);
						inputTypes.add(type);
					}
					// Ids follow the order in which types first appear. For example, types Person,
					// Place, Person give Person ID_PREFIX+1 and Place ID_PREFIX+2.
					typeId = SPSSMLTypeDescriptorBean.ID_PREFIX + ++nbTypes;
					typeName2typeId.put(typeName, typeId);
					SPSSMLTypeBean typeBean = new SPSSMLTypeBean();
					typeBean.setName(typeName);
					typeBean.setId(typeId);
					typeBean.setColor(type.getColor());					
					typesBean.addType(typeBean);
				}
			}
		}
		spssmlBean.addTypes(typesBean);

		// Term counter shared by lead and follow terms of all types
		int nbTerms = 0;
		SPSSMLLexGroupBean categoriesLexGroup = SPSSMLLexGroupBean.createCategoryLexGroupBeanInstance();
		
		// Each type gets one lead-term group and at most one follow-term group, created lazily and
		// added to the text model in the order they are first needed.
		Map<String, SPSSMLLexGroupBean> type2leadTermsBean = new HashMap<>();
		Map<String, SPSSMLLexGroupBean> type2FollowTermsBean = new HashMap<>();
		for (TermInfo leadTermInfo: termInfos) {
			String typeName = leadTermInfo.getType();
			
			if (typeName != null && !typeName.isEmpty()) {
				String leadTermForm = leadTermInfo.getForm();
				LeadTerm leadTerm = new LeadTerm(leadTermForm);
				
				SPSSMLTermBean termBean = new SPSSMLTermBean();
				termBean.setF(leadTerm.getForm());
				String termId = SPSSMLTermDescriptorBean.ID_PREFIX + ++nbTerms;
				termBean.setId(termId);
				// The term frequency is cast to int for the bean.
				termBean.setgOcc((int) leadTermInfo.getTermFreq());
				termBean.setgNbD(leadTermInfo.getDocFreq());
				
				SPSSMLTermDescriptorBean termDecriptorBean = new SPSSMLTermDescriptorBean();
				termDecriptorBean.setT(termBean);
				
				SPSSMLLexGroupBean lexGroupForType = type2leadTermsBean.get(typeName);
				if (lexGroupForType == null) {
					lexGroupForType = SPSSMLLexGroupBean.createLeadTermLexGroupBeanInstance();
					textModelBean.addLexGroup(lexGroupForType);						
					type2leadTermsBean.put(typeName, lexGroupForType);
					lexGroupForType.setType(typeName2typeId.get(typeName));
				}
				lexGroupForType.addTm(termBean);
				
				
				// Follow terms are looked up by the raw form string, not by the LeadTerm form.
				List<String> followTerms = extractionReader.getFollowTerms(leadTermForm);
				if (!followTerms.isEmpty()) {
					SPSSMLLexGroupBean followGroup = type2FollowTermsBean.get(typeName);
					if (followGroup == null) {
						followGroup = SPSSMLLexGroupBean.createFollowTermLexGroupBeanInstance();
						textModelBean.addLexGroup(followGroup);
						type2FollowTermsBean.put(typeName, followGroup);
						followGroup.setType(typeName2typeId.get(typeName));
					}

					for (String followTerm: followTerms) {
						SPSSMLTermBean folowTermBean = new SPSSMLTermBean();
						folowTermBean.setF(followTerm);
						String followTermId = SPSSMLTermDescriptorBean.ID_PREFIX + ++nbTerms;
						folowTermBean.setId(followTermId);
						// Links each follow term back to its lead term bean.
						folowTermBean.setL(termBean);
						followGroup.addTm(folowTermBean);
					}	
				}
				
				SPSSMLCategoryBean category = new SPSSMLCategoryBean();
				category.setName(leadTermForm);
				// Uses the counter after the follow terms have been numbered. For example, a lead
				// term with id ID_PREFIX+1 and two follow terms (2 and 3) gives category cat3, and
				// the next lead term without follow terms, id ID_PREFIX+4, gives cat4.
				category.setId("cat" + nbTerms);
				categoriesLexGroup.addCategory(category);

				SPSSMLDescriptorsBean descriptors = new SPSSMLDescriptorsBean();
				// The category matches through an OR group that holds only this lead term's
				// descriptor.
				descriptors.setOp("OR");
				category.addDescriptors(descriptors);
				descriptors.addDescript(termDecriptorBean, true);				
			}					
		}
		// The categories group is added after all lead-term and follow-term groups.
		textModelBean.addLexGroup(categoriesLexGroup);
	}

	/**
	 * A variant of createSPSSML that neither reads nor extends the context's input types and sets
	 * no colors. It emits no follow terms, tags lead-term groups with the type name instead of the
	 * type id, leaves term ids empty, and sets NbD rather than gNbD.
	 */
	private void createSPSSML_TestNewSPSSMLStyle(List<TermInfo> termInfos, SPSSMLRawBean spssmlBean) {

		SPSSMLTextModelBean textModelBean = (SPSSMLTextModelBean) spssmlBean.getTextModels().get(0); // only the first text model is used

		Map<String, String> typeName2typeId = new HashMap<>();
		
		int nbTypes = 0;
		SPSSMLTypesBean typesBean = new SPSSMLTypesBean();
		for (TermInfo leadTermInfo: termInfos) {
			String typeName = leadTermInfo.getType();
			if (typeName != null && !typeName.isEmpty()) {
				String typeId = typeName2typeId.get(typeName);
				if (typeId == null) {
					typeId = SPSSMLTypeDescriptorBean.ID_PREFIX + ++nbTypes;
					typeName2typeId.put(typeName, typeId);
					SPSSMLTypeBean typeBean = new SPSSMLTypeBean();
					typeBean.setName(typeName);
					typeBean.setId(typeId);
					typesBean.addType(typeBean);
				}
			}
		}
		spssmlBean.addTypes(typesBean);

		int nbTerms = 0;
		SPSSMLLexGroupBean categoriesLexGroup = SPSSMLLexGroupBean.createCategoryLexGroupBeanInstance();
		
		Map<String, SPSSMLLexGroupBean> type2leadTermsBean = new HashMap<>();
		for (TermInfo leadTermInfo: termInfos) {
			String typeName = leadTermInfo.getType();
			if (typeName != null && !typeName.isEmpty()) {
				String leadTermForm = leadTermInfo.getForm();
				LeadTerm leadTerm = new LeadTerm(leadTermForm);
				
				SPSSMLTermBean termBean = new SPSSMLTermBean();
				termBean.setF(leadTerm.getForm());
				String termId = "";
				termBean.setId(termId);
				termBean.setgOcc((int) leadTermInfo.getTermFreq());
				termBean.setNbD(leadTermInfo.getDocFreq());

				SPSSMLTermDescriptorBean termDecriptorBean = new SPSSMLTermDescriptorBean();
				termDecriptorBean.setT(termBean);
				
				SPSSMLLexGroupBean lexGroupForType = type2leadTermsBean.get(typeName);
				if (lexGroupForType == null) {
					lexGroupForType = SPSSMLLexGroupBean.createLeadTermLexGroupBeanInstance();
					textModelBean.addLexGroup(lexGroupForType);						
					type2leadTermsBean.put(typeName, lexGroupForType);
					lexGroupForType.setType(typeName);
				}
				lexGroupForType.addTm(termBean);
				
				SPSSMLCategoryBean category = new SPSSMLCategoryBean();
				category.setName(leadTermForm);
				category.setId("cat" + nbTerms);
				categoriesLexGroup.addCategory(category);

				SPSSMLDescriptorsBean descriptors = new SPSSMLDescriptorsBean();
				descriptors.setOp("OR");
				category.addDescriptors(descriptors);
				descriptors.addDescript(termDecriptorBean, true);
				
			}					
		}
		textModelBean.addLexGroup(categoriesLexGroup);
	}

}
