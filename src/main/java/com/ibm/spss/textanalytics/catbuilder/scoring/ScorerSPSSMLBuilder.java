/*
 * Builds one SPSSML XML document from a repository's category tree, either returned as a string or
 * written to a temporary file when it is too large. The main export method first checks whether
 * the repository has TLA data, then optionally parses a linguistic-resources SPSSML whose type ids
 * seed the name-to-id map. It renders one page of top-level categories as a taxonomy lexGroup and,
 * unless the term model is NONE, builds lead, follow and pseudo-term groups from a term model and
 * an extraction reader. Types, text services, text model and taxonomy are then joined in that
 * fixed order. Ids handed out while the text model and taxonomy are rendered come from one shared
 * references object, so a term's id in the text model matches the id the categories refer to.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.utils.XMLUtils;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextServiceBean;
import com.qualara.rosetta.spssml.SPSSMLTypeBean;
import com.qualara.rosetta.spssml.SPSSMLTypesBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.log4j.Logger;

/**
 * Builds SPSSML text model(s) and taxonomy from category models.
 * The SPSSML model(s) can be exported as SPSSML of a specific version and scope.
 */
public class ScorerSPSSMLBuilder {
    /**
     * The prefix and suffix are passed to File.createTempFile, so saved files are named like
     * "spssml" plus a generated unique part plus ".xml".
     */
    public static final String SAVED_SPSSML_FILE_PREFIX = "spssml";
    public static final String SAVED_SPSSML_FILE_SUFFIX = ".xml";

    /**
     * Shared query settings for fetching top-level categories: sorted by the recursive descriptor
     * count in descending order, with descriptors and subcategories included but subcategory ids
     * left out. A static block fills it once per class load, and every export shares it read-only.
     */
    public static final CategoryBuilderAPI.GetCategoriesConfig SPSSML_CATEGORIES_CONFIG
            = new CategoryBuilderAPI.GetCategoriesConfig();
    static {
        SPSSML_CATEGORIES_CONFIG.setShowNbDescriptors(true);
        SPSSML_CATEGORIES_CONFIG.setShowNbSubcats(true);
        SPSSML_CATEGORIES_CONFIG.setShowNbSubcatsR(true);
        SPSSML_CATEGORIES_CONFIG.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
        SPSSML_CATEGORIES_CONFIG.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
        SPSSML_CATEGORIES_CONFIG.setShowDescriptors(true);
        SPSSML_CATEGORIES_CONFIG.setShowSubcats(true);
        SPSSML_CATEGORIES_CONFIG.setShowSubcatIds(false);
    }
    static final Logger logger = Logger
            .getLogger(ScorerSPSSMLBuilder.class);

    /**
     * Exports categories to SPSSML.
     * 
     * This method export SPSSML of different versions and scopes having different capabilities.
     * 
     * @param repository
     * @param config This will provide control over SPSSML export parameters.
     * @param linguisticResourcesSPSSML Optional. If provided, this string must contain 
     * the body of an SPSSML document, containing text services and types, but not textModel 
     * or taxonomy. It is only used for the first page.
     * @param pageNum Handling big taxonomy requires to break it down to smaller pieces. 
     * This is specified as a page of categories where a fixed number of categories is specified per page.
     * @param perPage Number of top level categories per page.
     * @return Exported SPSSML document's content as a String, or the name of the saved file
     * if the content was saved to disk
     * @throws CategoryAPIException
     */
    public String exportCategoriesToSPSSML(String repository, CategoryBuilderAPI.ExportCategoriesConfig config,
            String linguisticResourcesSPSSML, int pageNum, int perPage) throws CategoryAPIException {
        // Every failure inside, including CategoryAPIException itself, is caught at the end and
        // wrapped in a new CategoryAPIException, so callers see a single exception type.
        try {
            CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
            CategoryBuildContext context = new CategoryBuildContext(repository);
            CategoryTermModelBuilder.CategoryTermModel categoryTermModel = null;
            StringBuilder typesSb = new StringBuilder();
            // isTLAContext later decides what an AUTO term model means. isTLAReaderOpen records
            // whether open() succeeded, so close() runs only on an opened reader.
            boolean isTLAContext = false;
            boolean isTLAReaderOpen = false;

            // determine TLA context
            TLAReaderLucene tlaReader = context.getTLAReader();
            // The context counts as TLA only if the reader opens and reports at least one TLA. A
            // StorageException from either call is swallowed and leaves isTLAContext false, so
            // AUTO then falls back to the minimal model.
            if (tlaReader != null) {
                try {
                    // a repository without TLA indexes is no TLA context
                    tlaReader.open();
                    isTLAReaderOpen = true;
                    Iterator<TLAInfo> tlaInfoIter = tlaReader.getTlas();
                    if (tlaInfoIter != null && tlaInfoIter.hasNext()) {
                        isTLAContext = true;
                    }
                }
                catch (StorageException e) {
                }
            }
            
            // 1) Extract linguistic resources
            StringBuilder linguisticResourcesSb = new StringBuilder();
            StringBuilder textModelSb = new StringBuilder();
            // Out-parameter buffer: the parse below appends the serialized text services to it,
            // and the result is copied into linguisticResourcesSb.
            StringBuffer linguisticResourcesSPSSMLwithoutHeader = new StringBuffer();
            List<SPSSMLTypesBean> typesBeans = null;
            
            // only the first page has the types and textServices
            // successive pages do not have the types and textServices
            if ( linguisticResourcesSPSSML != null 
                    && !linguisticResourcesSPSSML.isEmpty() && pageNum == 1 ) {
                // Returns the parsed types blocks, which are used for the id map and for the types
                // section.
                typesBeans = loadLinguisticResourcesSPSSML(linguisticResourcesSPSSML, linguisticResourcesSPSSMLwithoutHeader);
                linguisticResourcesSb.append(linguisticResourcesSPSSMLwithoutHeader);
            }

            // 2) Build type to ID mapping from linguistic resources SPSSML
            Map<String, Integer> type2id = new HashMap<String, Integer>();
            boolean typesLoadedFromLinguisticResource = false;
            // Non-empty types from the linguistic resource seed the name-to-id map, so an exported
            // type keeps the numeric id it has there. The flag also stops ids being created below
            // for every extraction type.
            if ( typesBeans != null && typesBeans.size()>0 ) {
                typesLoadedFromLinguisticResource = true;
                type2id = typesToIds(typesBeans);
            }

            DescriptorExpr.TermAndTypeReferences termAndTypeReferences = null;
            // v18 uses plain references without ids. Every other version uses the id-tracking
            // subclass, which the v17 renderers and the legacy-format branches below cast to.
            if (config.getSPSSMLVersion() == CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v18) {
                // 3.0) Initialize term and type references
                termAndTypeReferences = new DescriptorExpr.TermAndTypeReferences();
            } else {
                // 3.0) Initialize term and type references
                termAndTypeReferences = new DescriptorExpr.TermAndTypeReferencesWithIds();

                // update the new TermAndTypesReference with any pre-defined types from a linguistic resources SPSSML
                if ( type2id != null ) {
                    ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).setType2IdMap(type2id);
                }
            }
            
            // 3.1) Extract categories model
            CategoryTermModelBuilder categoryTermModelBuilder = new CategoryTermModelBuilder(context, termAndTypeReferences);
            
            // The finder is always built, but it is initialized only when pseudo-term handling is
            // not NONE. Otherwise type2pseudoTerms stays empty, and every later pseudo-term loop
            // does nothing.
            PseudoTermFinder pseudoTermFinder = new PseudoTermFinder(context);
            Map<String, Set<String>> type2pseudoTerms = new HashMap<String, Set<String>>();
            
            if (config.getPseudoTermHandling() != CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling.NONE) {
                pseudoTermFinder.init();
                type2pseudoTerms = pseudoTermFinder.getType2PseudoTerms();
            }
            // the pseudo term finder is the last user of the TLA reader opened above
            if (isTLAReaderOpen) {
                tlaReader.close();
            }
            // Every type's pseudo terms are added to the build context before any category is
            // rendered.
            for ( String type : type2pseudoTerms.keySet() ) {
                Set<String> pseudoTerms = type2pseudoTerms.get(type);
                context.addPseudoTerms(pseudoTerms);

            }

            
            // 3.2) Build taxonomy
            StringBuilder taxonomySb = new StringBuilder();
            // With no term model, the textModel opening tag goes at the start of the taxonomy
            // buffer. Otherwise it is written at the start of textModelSb. Either way the single
            // closing textModel tag in the final document has a match.
            if ( config.getTermModel()==CategoryBuilderAPI.ExportCategoriesConfig.TermModel.NONE ) {
                XMLUtils.startTagXML(taxonomySb, "textModel");
                taxonomySb.append('\n');
            }
            // Only one page is fetched. For example, pageNum 2 with perPage 50 asks for the second
            // group of 50 top-level categories. lastPage goes into the lexGroup attributes so a
            // caller knows how many pages to request.
            PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, SPSSML_CATEGORIES_CONFIG,
                    pageNum, perPage);

            XMLUtils.startTagXML(taxonomySb, "lexGroup", "role", "TAXONOMY", 
                    "elem", "category", 
                    "pageNum", Integer.toString(pageNum),
                    "perPage", Integer.toString(perPage),
                    "lastPage", Integer.toString(topLevelCategories.getLastPage()));
            taxonomySb.append("\n");
            for (CategoryInfo cat : topLevelCategories.getList()) {
                Category_MR catMR = new Category_MR(cat);
                CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion spssmlVersion = config.getSPSSMLVersion();

                // The renderer is chosen by version: v17 and v17_18 render the category tree
                // recursively, v17_18_flatCats renders a flat list, and any other version,
                // including v18, uses the id-free v18 renderer.
                if ( spssmlVersion == CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17
                        || spssmlVersion == CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18 ) {
                    catMR.toSPSSML_v17_R(
                            taxonomySb,
                            (DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences,
                            context, config.getSPSSMLVersion());
                }
                else if ( spssmlVersion == CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18_flatCats ) {

                    catMR.toSPSSML_v17_flatCategories(
                            taxonomySb,
                            (DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences,
                            context, config.getSPSSMLVersion());
                }
                else {
                    catMR.toSPSSML_v18_R(taxonomySb, termAndTypeReferences);
                }
            }

            
            XMLUtils.endTagXML(taxonomySb, "lexGroup");
            taxonomySb.append("\n");

            // 3.3) build minimal or maximal term model from taxonomy
            // if the term model is AUTO and repository is in no TLA context, then build minimal term model
            // else maximal term model
            if ( config.getTermModel()!= CategoryBuilderAPI.ExportCategoriesConfig.TermModel.NONE ) {
                // MINIMAL always gives the minimal model, and AUTO gives it only outside a TLA
                // context. Any other value, or AUTO in a TLA context, builds the maximal model.
                boolean minimalModel =
                    ( config.getTermModel()== CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL ) ||
                    ( (config.getTermModel()== CategoryBuilderAPI.ExportCategoriesConfig.TermModel.AUTO ) && (!isTLAContext) );

                if ( minimalModel ) {
                    // 3.3.1 ) build minimal term model
                    categoryTermModel = categoryTermModelBuilder.buildMinimalModel();
                }
                else {
                    // 3.3.2 ) build maximal term model
                    categoryTermModel = categoryTermModelBuilder.buildMaximalModel();
                }
                // The builder's extraction reader stays open through the emission loop below,
                // because getFollowTerms and getTypes read from it. A Lucene-backed reader is
                // opened here and closed after the loop.
                ExtractionReader reader = categoryTermModelBuilder.getExtractionReader();
                if ( reader instanceof ExtractionReaderLucene ) {
                    ((ExtractionReaderLucene) reader).open();
                }
                
                // add the pseudo terms as a types
                boolean referencesWithIds = termAndTypeReferences instanceof DescriptorExpr.TermAndTypeReferencesWithIds;
                // Pseudo-term types get ids before any term group is written, so their lexGroups
                // can refer to them in the legacy format.
                if ( referencesWithIds ) {
                    for (String typeName : type2pseudoTerms.keySet() ) {
                        ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTypeId(typeName);
                    }
                }
                // in case types are not loaded from a linguistic SPSSML
                // then make sure all the types from the extraction reader are used to 
                // assign unique type id's
                if (! typesLoadedFromLinguisticResource && referencesWithIds) {
                    Iterator<String> typesIter = reader.getTypes();
                    while (typesIter.hasNext()) {
                        String typeName = typesIter.next();
                        ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).
                            getOrCreateTypeId( typeName );
                    }
                }
                
                // Emit text model
                XMLUtils.startTagXML(textModelSb, "textModel");

                // The union makes sure a type that has only pseudo terms is still visited.
                Set<String> typesAndPseudoTypes = new HashSet<String>(categoryTermModel.getTypes());
                typesAndPseudoTypes.addAll(type2pseudoTerms.keySet());
                for ( String typeName : typesAndPseudoTypes ) {
                    Set<String> terms = categoryTermModel.getTerms(typeName);
                    Set<String> pseudoTerms = type2pseudoTerms.get(typeName);
                    // With EXPORT_AS_TERMS, pseudo terms are merged into the type's term set and
                    // written as ordinary lead terms.
                    if (pseudoTerms != null && config.getPseudoTermHandling() == CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling.EXPORT_AS_TERMS) {
                        terms.addAll(pseudoTerms);
                    }
                    // Types with no terms are skipped, so no empty lexGroups appear. Under
                    // EXPORT_AS_PSEUDOTERMS this also skips the pseudo-term group of a type whose
                    // own term set is empty, because pseudo terms were not merged into it.
                    if ( terms.isEmpty() ) {
                        continue;
                    }

                    // The legacy format refers to types by generated id and other formats by type
                    // name.
                    String typeRef = config.isLegacyFormat()
                            ? ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTypeId(typeName)
                            : typeName;

                    // Emit terms for this type
                    // <lexGroup role="XT_LEAD_TERMS" type="y">
                    XMLUtils.startTagXML(textModelSb, "lexGroup", "role", "XT_LEAD_TERMS", "type", typeRef);

                    textModelSb.append("\n");
                    // In the legacy format this loop creates each lead term's id. The follow-term
                    // loop then looks these ids up with getTermId to fill the "l" link, so this
                    // loop must run first.
                    for ( String term : terms ) {
                        if ( config.isLegacyFormat() ) {
                            String termId = ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTermId( term );
                            // <tm id="x2" f="mobile telephone"/>
                            XMLUtils.emptyTagXML( textModelSb, "tm", "id", termId, "f", term );
                        }
                        else {
                            XMLUtils.emptyTagXML( textModelSb, "tm", "f", term );
                        }
                        textModelSb.append("\n");
                    }
                    XMLUtils.endTagXML(textModelSb, "lexGroup");
                    textModelSb.append("\n");

                    // Emit XT_FOLLOW_TERMS for these terms
                    // <lexGroup role="XT_FOLLOW_TERMS" type="y2">
                    typeRef = config.isLegacyFormat()
                            ? ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTypeId(typeName)
                            : typeName;
                    XMLUtils.startTagXML(textModelSb, "lexGroup", "role", "XT_FOLLOW_TERMS", "type", typeRef);
                    textModelSb.append("\n");

                    // <tm id="x9" f="edge" l="x3"/>
                    for ( String term : terms ) {
                        // Each follow term is written with an "l" attribute that points back to
                        // its lead term. For example, if lead "phone" has id x2, a follow term
                        // "case" gets its own id, say x5, and l="x2". Outside the legacy format, l
                        // holds the lead term text.
                        for ( String followTerm : reader.getFollowTerms(term) ) {
                            if ( config.isLegacyFormat() ) {
                                String termId = ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getTermId(term);
                                String followTermId = ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTermId(followTerm);

                                XMLUtils.emptyTagXML( textModelSb, "tm", "id", followTermId, "f", followTerm, "l", termId );
                            }
                            else {
                                XMLUtils.emptyTagXML( textModelSb, "tm", "f", followTerm, "l", term );
                            }
                            textModelSb.append("\n");
                        }
                    }
                    textModelSb.append(XMLUtils.endTagXML("lexGroup") + "\n");
                    
                    // Emit pseudo terms as a TLA_PSEUDO_TERM
                    if (config.getPseudoTermHandling() == CategoryBuilderAPI.ExportCategoriesConfig.PseudoTermHandling.EXPORT_AS_PSEUDOTERMS) {
                        Set<String> pseudoTermSet = type2pseudoTerms.get(typeName);
                        if (pseudoTerms != null && !pseudoTerms.isEmpty()) {
                            XMLUtils.startTagXML(textModelSb, "lexGroup", "role", "TLA_PSEUDO_TERM", "type", typeRef);
                            // <tm id="x1" f="Marseille"/>
                            for (String pseudoTerm : pseudoTermSet) {
                                if (config.isLegacyFormat()) {
                                    String termId = ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTermId(pseudoTerm);
                                    XMLUtils.emptyTagXML(textModelSb, "tm", "id", termId, "f", pseudoTerm);
                                }
                                else {
                                    XMLUtils.emptyTagXML(textModelSb, "tm", "f", pseudoTerm);
                                }
                                textModelSb.append("\n");
                            }
                            textModelSb.append(XMLUtils.endTagXML("lexGroup") + "\n");
                        }
                    }
                }
                if ( reader instanceof ExtractionReaderLucene ) {
                    ((ExtractionReaderLucene) reader).close();
                }

            }
            

            // 4) build <types> element
            StringBuffer typesFromLinguisticResourcesSb = new StringBuffer();
            Set<String> typeNamesInLinguisticResources = new HashSet<String>();
            
            // Linguistic-resource type blocks are copied into the output as parsed. Their names
            // are collected so those types are not declared again below.
            if (  typesLoadedFromLinguisticResource ) {
                for ( SPSSMLTypesBean spssmlTypesBean : typesBeans ) {
                    spssmlTypesBean.write( typesFromLinguisticResourcesSb );
                    for ( SPSSMLTypeBean typeBean : spssmlTypesBean.getTypes() ) {
                        // keep record of all the names of the types
                        // so we can filter out new types from type2id map
                        typeNamesInLinguisticResources.add( typeBean.getName() );
                    }
                }
                typesSb.append(typesFromLinguisticResourcesSb);
            }
            boolean addedTypes = false;
            // Only names in type2id that the linguistic resource did not declare are written. The
            // types tag is opened at the first such name, so when there are none no empty types
            // element appears.
            for ( String typeName : type2id.keySet() ) {
                if ( ! typeNamesInLinguisticResources.contains(typeName) ) {
                    if ( ! addedTypes ) {
                        XMLUtils.startTagXML(typesSb, "types");
                        addedTypes =true;
                    }
                    // new type - write an declaration of <type> element
                    if ( config.isLegacyFormat() ) {
                        String typeId = ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTypeId( typeName );
                        XMLUtils.emptyTagXML( typesSb, "type", "id", typeId, "name", typeName);
                    }
                    else {
                        XMLUtils.emptyTagXML( typesSb, "type", "name", typeName);
                    }
                }
            }
            if ( addedTypes ) {
                XMLUtils.endTagXML(typesSb, "types");
            }

            // 5) compose complete SPSSML document
            StringBuilder completeDocumentSb = new StringBuilder();

            // The document order is XML header, spssml root with the context's language, types,
            // text services, text model, taxonomy, and then the closing textModel and spssml tags.
            XMLUtils.startDocumentXML(completeDocumentSb, "UTF-8");
            XMLUtils.startTagXML(completeDocumentSb, "spssml", 
                    "applicationName", "TMWB", "applicationVersion",
                    "18.0", "lang", context.getLanguage().toString());
            completeDocumentSb.append('\n');
            
            // 5.3) add types
            completeDocumentSb.append(typesSb);

            // 5.4) add textServices
            completeDocumentSb.append(linguisticResourcesSb);

            // 5.5) add text model
            completeDocumentSb.append(textModelSb);
            
            // 5.6) add taxonomy model
            completeDocumentSb.append(taxonomySb);
            
            XMLUtils.endTagXML(completeDocumentSb, "textModel");
            completeDocumentSb.append('\n');
            XMLUtils.endTagXML(completeDocumentSb, "spssml");
            completeDocumentSb.append('\n');
            
            String spssml = completeDocumentSb.toString();

            // 6) check size, and save to disk if necessary
            if ((  termAndTypeReferences.getNbCategories()   <= config.getSaveThreshold_maxNbCategories()
                && termAndTypeReferences.getNbDescriptors()  <= config.getSaveThreshold_maxNbDescriptors()
                && (categoryTermModel == null                || 
                    categoryTermModel.getNbTerms()          <= config.getSaveThreshold_maxNbTerms())
                )
                ||
                config.getSaveFileDir() == null
                ||
                config.getSaveFileDir().isEmpty()) {
                return spssml;
            }
            else {
                logger.debug("Saving SPSSML on disk..");
                String spssmlFileName = saveSPSSMLtoDisk(config, spssml);
                return spssmlFileName;
            }
        } catch (Exception e) {
            throw new CategoryAPIException(e);
        }
    }
    
    /**
     * Writes a single type declaration into the given buffer, with its id in the legacy format
     * (which requires id-tracking references) and by name otherwise. A null or empty name writes
     * nothing.
     */
    private void createTypeLexGroup(String typeName, StringBuilder prefaceSb, DescriptorExpr.TermAndTypeReferences termAndTypeReferences, CategoryBuilderAPI.ExportCategoriesConfig config) {
        if ( typeName == null || typeName.isEmpty() ) {
            // skip a null or empty type name
            return;
        }

        // new type - write an tag declaration for this <type> element only
        if ( config.isLegacyFormat() ) {
            String typeId = ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTypeId( typeName );
            XMLUtils.emptyTagXML( prefaceSb, "type", "id", typeId, "name", typeName);
        }
        else {
            XMLUtils.emptyTagXML( prefaceSb, "type", "name", typeName);
        }
        prefaceSb.append("\n");
    }

    /**
     * Returns the existing or newly created type id, or null for a null or empty name. The cast
     * requires id-tracking references whatever the format.
     */
    private String getOrCreateTypeReference(String typeName, DescriptorExpr.TermAndTypeReferences termAndTypeReferences, CategoryBuilderAPI.ExportCategoriesConfig config) {
        if ( typeName == null || typeName.isEmpty() ) {
            // skip a null or empty type name
            return null;
        }

        return ((DescriptorExpr.TermAndTypeReferencesWithIds) termAndTypeReferences).getOrCreateTypeId( typeName );
    }

    /**
     * Saves the SPSSML content to disk
     * 
     * @param config
     * @param spssmlToSave
     * @return Name of the saved SPSSML file, or null if no save directory is configured
     * @throws CategoryAPIException
     */
    private String saveSPSSMLtoDisk(CategoryBuilderAPI.ExportCategoriesConfig config,
            String spssmlToSave) throws CategoryAPIException {

        // Stays null, and null is returned, when no directory is configured. The export method
        // calls this only when a directory is set.
        String saveFileName = null;
        String saveFileDir = config.getSaveFileDir();
        if ( saveFileDir != null && !saveFileDir.isEmpty() ) {

            BufferedWriter bw;
            try {
                // Create directory if necessary
                File dir = new File(saveFileDir);
                // File.mkdir creates only the last path element, so a directory whose parent is
                // missing cannot be created and the export fails with this exception.
                if (!dir.exists()) {
                    if ( !dir.mkdir() ) {
                        throw new CategoryAPIException("Unable to create SPSSML save directory: " + saveFileDir);
                    }
                }

                // createTempFile picks a name that does not yet exist in the directory. Only the
                // bare file name is returned, so a caller must combine it with the configured
                // directory to find the file.
                File saveFile = File.createTempFile(SAVED_SPSSML_FILE_PREFIX, SAVED_SPSSML_FILE_SUFFIX, dir);
                saveFileName = saveFile.getName();
                bw = new BufferedWriter(new FileWriter(saveFile.getAbsoluteFile()));
                bw.write(spssmlToSave);
                bw.close();
            }
            catch (IOException e) {
                throw new CategoryAPIException(e);
            }
        }
        return saveFileName;

    }

    /**
     * Parses a complete SPSSML string and splits it into two results: the types blocks, which are
     * returned, and the text services, which are serialized into the caller's buffer without the
     * document header. The string is encoded to UTF-8 bytes and a leading byte-order mark is
     * removed before the Xerces-based reader parses it in IDREF mode.
     */
    public List<SPSSMLTypesBean> loadLinguisticResourcesSPSSML(String linguisticResourcesSPSSML,
            StringBuffer sbLinguisticResourcesSPSSMLWithoutHeader ) throws CategoryAPIException {

        List<SPSSMLTypesBean> typesList = null;
        BufferedReader reader = null;
        try{
            InputStream is = new ByteArrayInputStream( linguisticResourcesSPSSML.getBytes("UTF-8") );
            BOMInputStream bomFreeIs = new BOMInputStream(is);
            reader = new BufferedReader(new InputStreamReader(bomFreeIs, "UTF-8"));
            SPSSMLXercesReader spssmlxercesreader = new SPSSMLXercesReader(SPSSMLXercesReader.DescriptorRefMode.IDREF);
            SPSSMLRawBean spssmlBean = new SPSSMLRawBean();
            spssmlxercesreader.readSPSSML(reader, spssmlBean);
            // The returned list comes straight from the parsed bean, so the caller sees whatever
            // types blocks the document contained.
            typesList = spssmlBean.getTypess();

            // Text services are appended to the caller's buffer in document order and later pasted
            // verbatim after the types section.
            for (SPSSMLTextServiceBean textService : spssmlBean.getTextServices()) {
                textService.write(sbLinguisticResourcesSPSSMLWithoutHeader);
            }
            if ( reader != null ) reader.close();
        } catch (SPSSMLHelperException e) {
            throw new CategoryAPIException(e);
        } catch (UnsupportedEncodingException e) {
            throw new CategoryAPIException(e);
        } catch (IOException e) {
            throw new CategoryAPIException(e);
        }
        return typesList;
    }

    /**
     * Converts every declared type into a name-to-number map by stripping the id prefix. If a name
     * appears more than once, the last declaration's id wins.
     */
    private Map<String, Integer> typesToIds(List<SPSSMLTypesBean> typess)
            throws CategoryAPIException {

        Map<String, Integer> typeName2id_LinguisticResources = new HashMap<String, Integer>();
        // iterate over all type declaration blocks in linguistic resources SPSSML
        for ( SPSSMLTypesBean types : typess ) {
            for ( SPSSMLTypeBean type : types.getTypes() ) {
                // add it to the name to id map
                String typeName = type.getName();
                String typeId = type.getId();
                // An id must be "y" followed by digits only. For example, "y12" maps to 12, while
                // "x12" or "y" alone aborts the whole load with an exception. Digits beyond the
                // int range make parseInt throw, and the export method wraps that too.
                if ( typeId.matches("y[0-9]+") ) {
                    String idWithoutPrefix = typeId.substring(1);
                    typeName2id_LinguisticResources.put(typeName, Integer.parseInt(idWithoutPrefix) );
                }
                else {
                    throw new CategoryAPIException("Expected Type identifier in linguistic resources SPSSML starting with prefix 'y'. Found: " + typeId + " for type " + typeName );
                }
            }
        }
        return typeName2id_LinguisticResources;
    }

}
