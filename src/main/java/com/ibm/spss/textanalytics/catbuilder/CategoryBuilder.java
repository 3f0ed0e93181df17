/*
 * Builds a category tree from extracted text terms and writes it back as SPSSML. The public stream
 * entry points load SPSSML parameters into a CategoryBuilderContext, then dispatch on its category
 * parameters to one of several pipelines: co-occurrence link building, a concept model, frequency
 * categories, or the full path. The full path fills a TermGraph with semantic, inclusion and
 * pattern links, flags category stop terms, grows or refines categories from the root, and appends
 * them to the context's SPSSML bean. The context and the term graph are shared by every step; the
 * graph is the context's own object, read once in the constructor and replaced only through
 * setTermGraph or the build methods. Static test routines wire readers, parameter files and
 * contexts together, run parts of this pipeline and print the SPSSML result.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderTinyRAM;
import com.ibm.spss.textanalytics.grouping.Component;
import com.ibm.spss.textanalytics.grouping.Components;
import com.ibm.spss.textanalytics.grouping.CompoundAnalyser;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.grouping.Term;
import com.ibm.spss.textanalytics.grouping.TermComponentReader;
import com.ibm.spss.textanalytics.grouping.Terms;
import com.ibm.spss.textanalytics.linkbuilder.InclusionGraphBuilder;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuildContext;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuilderException;
import com.ibm.spss.textanalytics.linkbuilder.SemanticsGraphBuilder;
import com.ibm.spss.textanalytics.linkbuilder.TextLinkBuilder;
import com.ibm.spss.textanalytics.utils.PerfTimer;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Each instance is bound to one context; the no-arg constructor leaves context null, so a later
 * build call through the stream methods fails inside their try and comes out as a
 * CategoryBuilderException.
 */
public class CategoryBuilder implements CategoryBuilderAPI {
	final static Logger logger = Logger.getLogger(CategoryBuilder.class);
	private CategoryBuilderContext context;
	/**
	 * Normally the same object as context.getTermGraph(); setTermGraph keeps the two in step, and
	 * both build paths reassign it to the graph they return, which is this same object mutated in
	 * place.
	 */
	private TermGraph termGraph;
	
	/**
	 * Static locations used only by the test routines and by store and displayStoredCategories;
	 * STORAGE_DIR is not final and main reassigns it, and each user reads it at call time.
	 */
	static String SPSSML_PARAMS_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/params";
	static String SPSSML_OUTPUT_FILE = "clsout.xml"; 
	static String SPSSML_CATEGORIES_DIR = "test_data/spssml/categories_v17";
	static String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/talucene_musicsurvey_all";
	
	public CategoryBuilder() {}
	/**
	 * The context must be non-null, since its term graph is read here; that reference is cached
	 * once, so swapping the graph later should go through setTermGraph.
	 */
	public CategoryBuilder(CategoryBuilderContext context) {
		this.context = context;
		termGraph = context.getTermGraph();
	}
	public CategoryBuilderContext getCategoryBuilderContext() {
		return context;
	}
	
	/**
	 * Parameters must be loaded before build() runs, because every branch in build() reads
	 * getCategoryParams(); serialization comes after build so that the categories lex group it
	 * appends is included.
	 */
	@Override
	public void build(
			InputStream spssmlParams /* InStream*/, 
			OutputStream outputSpssml /* OutStream*/) throws CategoryBuilderException {
		// A CategoryBuilderException is rethrown as is; any other exception is wrapped in one, and
		// the output stream may stay empty.
		try {
			context.setParams(spssmlParams);
			build();
			// The whole context is serialized as one string and written as UTF-8 bytes; the stream
			// is neither flushed nor closed here, so the caller keeps ownership of it.
			String spssml = context.writeToSpssmlString();
			// Write to output stream
			outputSpssml.write(spssml.getBytes(Charset.forName("UTF-8")));
		} catch (CategoryBuilderException e) {
			throw e;
		} catch (Exception e) {
			throw new CategoryBuilderException(e);
		}
	}
	/**
	 * Unlike build, nothing is written to outputSpssml; results stay in the context. Exceptions
	 * are rethrown as in build.
	 */
	public void build_MR(
			InputStream spssmlParams /* InStream*/, 
			OutputStream outputSpssml /* OutStream*/) throws CategoryBuilderException {
		try {
			context.setParams(spssmlParams);
			build_MR();
		} catch (CategoryBuilderException e) {
			throw e;
		} catch (Exception e) {
			throw new CategoryBuilderException(e);
		}
	}
	/**
	 * Unlike buildTermGraph, inclusion links are not computed here but read back as HAS_SPE links
	 * from the link reader, so they must already be in the link store; the returned graph is the
	 * termGraph field itself.
	 */
	private TermGraph buildTermGraph_MR() throws StorageException, IOException, GrouperException, CategoryBuilderException {
		// 1. Obtain links 
		// - get linguistic and co-occurrence links from link store
		LinkReader linkReader = context.getLinkReader();
		// - add computed semantic links
		if ((context.getCategoryParams().semanticsAlgorithm()) && (context.getLanguage() == Language.en)) {
			boolean appendToLinkStore = true;
			SemanticsGraphBuilder semanticsGraphBuilder = new SemanticsGraphBuilder(new LinkBuildContext(context), appendToLinkStore);
			try {
				semanticsGraphBuilder.loadAndRun(context.getLanguage());
			} catch (LinkBuilderException e) {
				e.printStackTrace();
			}
		}
		// - add inclusion links
		if (context.getCategoryParams().inclusionAlgorithm()) {
			// The reader is opened only around this load and closed right after it; loadLinks is
			// given LinkType.HAS_SPE, so only links of that type enter the graph.
			linkReader.open();
			logger.info("Loading inclusion links: START");
			termGraph.loadLinks(linkReader, LinkType.HAS_SPE);
			logger.info("Loading inclusion links: DONE"); 
			linkReader.close();
		}
		// - add linguistic pattern links 
		if (context.getCategoryParams().usePatterns()) {
			String topicTypeName = context.getCategoryParams().getTLTopicTypeName();
			Type pTopicType = null;
			// An empty type name means no topic type; a null name would throw here.
			if (!topicTypeName.isEmpty()) {
				pTopicType = new Type(topicTypeName);
			}
			// A null type always enters this branch and is replaced, so link() below receives
			// either the named type or the context's unknown type. Example: name "" gives null,
			// which becomes the unknown type; name "X" with wantToExtend keeps Type("X").
			if ((pTopicType == null) ||
				(context.getCategoryParams().wantToExtend()) ||
				((context.getCategoryParams().wantToGeneralize()) && !context.getCategoryParams().wantNewCategories())) {
				context.getCategories().getRoot();
				
				if (pTopicType == null) {
					pTopicType = context.getUnknownType();
				}
			}		
			TextLinkBuilder textLinkBuilder = new TextLinkBuilder(context);
			textLinkBuilder.link(pTopicType);
		}
		int nbTotPromotedCpts = 0; 
		int nbTotPromotedDocs = 0;
		if ((!context.getCategoryParams().createCategoriesByFrequency()) &&
			 context.getCategoryParams().wantANDCatsInOutput()) {
		}
		// Runs after all link sources have been added, so stop terms are flagged on the lead terms
		// of the finished graph.
		flagStopTerms();

		return termGraph;
	}
	/**
	 * Inclusion links are computed from the context by InclusionGraphBuilder rather than loaded
	 * from a link store; an IOException from that step is printed and swallowed, leaving the graph
	 * without inclusion links.
	 */
	private TermGraph buildTermGraph() throws StorageException, IOException, GrouperException, CategoryBuilderException {
		// 1. Obtain links 
		// - add computed semantic links
		if ((context.getCategoryParams().semanticsAlgorithm()) && (context.getLanguage() == Language.en)) {
			boolean appendToLinkStore = true;
			SemanticsGraphBuilder semanticsGraphBuilder = new SemanticsGraphBuilder(new LinkBuildContext(context), appendToLinkStore);
			try {
				semanticsGraphBuilder.loadAndRun(context.getLanguage());
			} catch (LinkBuilderException e) {
				e.printStackTrace();
			}
		}
		// - add inclusion links
		if (context.getCategoryParams().inclusionAlgorithm()) {
			InclusionGraphBuilder termInclusionAnalyser = new InclusionGraphBuilder(context);
			int START_FROM = 100000;
			int MAX_TERMS = 50000;
			logger.info("Max terms being used for inclusion: " + MAX_TERMS);
			try {
				boolean buildTerm2ComponentMap = true;
				// The flag asks the inclusion builder to also build its term-to-component map
				// during the calculation.
				termInclusionAnalyser.calculateTermInclusion(buildTerm2ComponentMap);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// - add linguistic pattern links 
		if (context.getCategoryParams().usePatterns()) {
			// Same topic-type rule as in buildTermGraph_MR: after the check below the type is the
			// named one or the context's unknown type.
			String topicTypeName = context.getCategoryParams().getTLTopicTypeName();
			Type pTopicType = null;
			if (!topicTypeName.isEmpty()) {
				pTopicType = new Type(topicTypeName);
			}
			if ((pTopicType == null) ||
				(context.getCategoryParams().wantToExtend()) ||
				((context.getCategoryParams().wantToGeneralize()) && !context.getCategoryParams().wantNewCategories())) {
				context.getCategories().getRoot();
				
				if (pTopicType == null) {
					pTopicType = context.getUnknownType();
				}
			}		
			TextLinkBuilder textLinkBuilder = new TextLinkBuilder(context);
			textLinkBuilder.link(pTopicType);
		}
		int nbTotPromotedCpts = 0; 
		int nbTotPromotedDocs = 0;
		if ((!context.getCategoryParams().createCategoriesByFrequency()) &&
			 context.getCategoryParams().wantANDCatsInOutput()) {
		}
		// Stop terms are flagged only after semantic, inclusion and pattern links are in, so every
		// lead term those steps created can be flagged.
		flagStopTerms();

		return termGraph;
	}
	/**
	 * Package-private hook that replaces the graph in both this builder and its context;
	 * test_Build500KCats uses it to inject a graph built outside any extraction.
	 */
	void setTermGraph(TermGraph termGraph) {
		this.termGraph = termGraph;
		context.setTermGraph(termGraph);
	}
	/**
	 * Looks up each dictionary stop form in the graph and sets the stop flag on its lead term;
	 * forms with no lead term are skipped, and a repeated form only sets the same flag again.
	 * Example: stop terms {"thing", "stuff"} with only "thing" in the graph flag just the lead
	 * term "thing".
	 */
	private void flagStopTerms() throws GrouperException {
        Iterator<String> stopTermIt = context.getDictionary().getCategoryStopTerms().iterator();
        String stopFormString;
	    LeadTerm stopTerm;
        while (stopTermIt.hasNext()) {
        	stopFormString = stopTermIt.next();
        	stopTerm = termGraph.get(stopFormString);
        	if (stopTerm != null) {
        		stopTerm.setIsCategoryStopTerm(true);
        	}
        }
	}
	/**
	 * The branches are checked in a fixed order and only the first match runs: if both
	 * createCategoriesForConceptModel and createCategoriesByFrequency are true, only the concept
	 * model is built. Only the last branch appends a categories lex group here.
	 */
	void build() 
	throws GrouperException, IOException, StorageException, CategoryBuilderException 
	{
		if (context.getCategoryParams().bComputeAndSaveLinksInRepository) {
			buildCoocLinks();
		} else if (context.getCategoryParams().createCategoriesForConceptModel()) {
			ConceptModelBuilder conceptModelBuilder = new ConceptModelBuilder(context);
			conceptModelBuilder.build();
		} else if (context.getCategoryParams().createCategoriesByFrequency()) {
			FrequencyCategoryBuilder freqBuilder = new FrequencyCategoryBuilder(context);
			freqBuilder.build();
		} else {
			termGraph = buildTermGraph();
			// false selects makeSubCategories rather than the LITE variant when new categories are
			// built.
			buildCategories(false); // USE_LITE
		
			// export to SPSSML params
			SPSSMLRawBean spssmlBean = context.getSpssmlBean();
			// The categories go into the first text model of the SPSSML bean; this needs at least
			// one text model, and it must be an SPSSMLTextModelBean, otherwise the index or the
			// cast throws, and build(InputStream, OutputStream) wraps that exception.
			SPSSMLLexGroupBean categoriesLexGroup = context.writeCategoriesToSpssml(false, false);
			((SPSSMLTextModelBean)spssmlBean.getTextModels().get(0)).addLexGroup(categoriesLexGroup);
		}
	}
	/**
	 * Same dispatch as build() except that repository link building is rejected; the last branch
	 * only builds the term graph, and no categories are built or exported here.
	 */
	void build_MR() 
	throws GrouperException, IOException, StorageException, CategoryBuilderException 
	{
		if (context.getCategoryParams().bComputeAndSaveLinksInRepository) {
			// UnsupportedOperationException is unchecked, so build_MR(InputStream, OutputStream)
			// catches and wraps it like any other exception.
			throw new UnsupportedOperationException("Not implemented yet");
		}
		if (context.getCategoryParams().createCategoriesForConceptModel()) {
			ConceptModelBuilder conceptModelBuilder = new ConceptModelBuilder(context);
			conceptModelBuilder.build();
		} else if (context.getCategoryParams().createCategoriesByFrequency()) {
			FrequencyCategoryBuilder freqBuilder = new FrequencyCategoryBuilder(context);
			freqBuilder.build();
		} else {
			termGraph = buildTermGraph_MR();
		}
		
	}
 	private void buildCoocLinks() 
 	throws IOException, StorageException {
		// The assert only runs with assertions enabled, so callers must check
		// bComputeAndSaveLinksInRepository themselves, as build() does.
		assert(context.getCategoryParams().bComputeAndSaveLinksInRepository);
		CoocBuilder cb = new CoocBuilder(context);
		cb.build();
	}
	/**
	 * Steps run in a fixed order on the root: reset the initial sub-category counts, build new
	 * categories, improve existing ones, post-treat, and finally settle modified status. With
	 * simplifyDescriptions set, improveCategories only simplifies and postTreatments is skipped,
	 * so simplification is the only change made.
	 */
	private void buildCategories(boolean USE_LITE) throws GrouperException {
		boolean debug = true;
		
		Category pRoot = context.getCategories().getRoot();
		pRoot.setInitialNbSubCatsR(); 
		
		if (context.getCategoryParams().wantNewCategories()) {
			buildNewCategories(pRoot, USE_LITE);
		}
		if (context.getCategoryParams().wantImprovedCategories()) {
			improveCategories(pRoot);
		}
		if (!context.getCategoryParams().simplifyDescriptions()) {
			postTreatments(pRoot);
		}

		// handle modified status after building
		pRoot.handleModifiedStatusR();
	}

	/**
	 * Prints the SPSSML for the whole tree, writes every category to the Lucene store under
	 * STORAGE_DIR, then reads the store back and logs each entry at debug level.
	 */
	void storeCategories() {
		Category pRoot = context.getCategories().getRoot();
		toSpssml(pRoot);
		store(pRoot);
		displayStoredCategories();
	}
	/**
	 * A StorageException from opening, writing or closing is printed and swallowed, so
	 * storeCategories still goes on to display the store.
	 */
	private void store(Category cat) {
		try {
			CategoryWriter cw = new CategoryWriterLucene(STORAGE_DIR);
			cw.open();
			_store(cw, cat);
			cw.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Pre-order traversal: each category is written before its children, and recursion depth
	 * equals the depth of the tree.
	 */
	private void _store(CategoryWriter cw, Category cat) throws StorageException {
		CategoryInfo storageCategory = cat.wrapForStorage();
		cw.write(storageCategory);
		for (Category subCat: cat.getChildren()) {
			_store(cw, subCat);
		}
	}
	/**
	 * Every CategoryInfo the reader yields is logged, and only at debug level, so nothing appears
	 * unless debug logging is enabled.
	 */
	private void displayStoredCategories() {
		try {
			CategoryReader cr = new CategoryReaderLucene(STORAGE_DIR);
			cr.open();
			Iterator<CategoryInfo> it = cr.getCategories();
			logger.debug("Retrieved categories:");	
			CategoryInfo scat;
			while (it.hasNext()) {
				scat = it.next();
				logger.debug(scat.toString());
			}
			cr.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Serializes all categories of the context with times and display labels set, and prints the
	 * result to standard output.
	 */
	private void toSpssml(Category root) {
		boolean bSetTimes = true;
		boolean bSetDisplayLabel = true;
		String spssml = context.writeCategoriesToSpssmlString(bSetTimes, bSetDisplayLabel);
		System.out.println(spssml);
	}
	
	/**
	 * A null seed and null expression with bTopCall true start sub-category building from the root
	 * itself; USE_LITE picks the LITE variant, which test_Build500KCats uses.
	 */
	private void buildNewCategories(Category root, boolean USE_LITE) {
		// call makeSubCategories (for t.o. description) 
		boolean bTopCall = true;
		Concept seed = null;
		BoolExpr expr = null;
		if (USE_LITE) {
			root.makeSubCategories_LITE(seed, expr, bTopCall, context);
		} else {
			root.makeSubCategories(seed, expr, bTopCall, context);
		}
	}
	/**
	 * Each step is recursive over the whole tree and they run in this order; termifyR runs last,
	 * and only when term descriptors are wanted.
	 */
	private void postTreatments (Category pRoot) {
		pRoot.noTLsubTLsR();
		pRoot.promoteSeqToAndR();
		pRoot.factorizeDescriptionsR();

		if (context.getCategoryParams().wantTermDescriptors()) {
			pRoot.termifyR(context);
		}
	}
	
	/**
	 * Walks every category the context holds, not just the root's subtree order; the root is never
	 * simplified, and other categories only when they are selected.
	 */
	private void simplify() {
		// brute force: simplify any selected non-root category
        Iterator<Category> it = context.getCategories().iterator();
		Category cat;
		while (it.hasNext()) {
            cat = it.next();
            if (!cat.isRoot()) {
            	if (cat.isSelected()) {
            		cat.simplify();
            	}
            }
		}
	}
	private void improveCategories(Category pRoot) throws GrouperException 
	{
		// --------------------------------------
		// - improve descriptions by
		//     extending
		//     generalizing
		// ---------------------------------------
		if (context.getCategoryParams().simplifyDescriptions()) {

			simplify();

			return;
		}
		
		// Extension from name or annotation runs before descriptor extension and generalization,
		// so those later steps see its result.
		if (context.getCategoryParams().wantToExtendNameOrAnnotation()) {	
			pRoot.extendFromNameR(context);
		}

		// extend only if no new categories are wanted
		if (context.getCategoryParams().wantToExtendDescriptors() 
			&& 
			!context.getCategoryParams().wantNewCategories()) 
		{	
				pRoot.extendR(context); 
		}

		// Generalization runs last and regardless of whether new categories were wanted.
		if (context.getCategoryParams().wantToGeneralize()) {	
			pRoot.generalizeAndSimplifyR(context);
		}
	}		
	
	/**
	 * Each of these wrappers pairs a parameter file with an input categories file and runs the
	 * same extend setup on them.
	 */
	static void test_EXT_GEN_TL_from_concept() {
		test_Extend_Setup("EXT_GEN_TL_cats.xml", "size_1_cat.xml");
	}
	static void test_EXT_GEN_TL_from_TLs() {
		test_Extend_Setup("EXT_GEN_TL_cats.xml", "music_TLcats_for_EXT.xml");
	}
	static void test_EXT_TL_from_TLs() {
		test_Extend_Setup("EXT_TL_cats.xml", "music_TLcats_for_EXT.xml");
	}
	static void test_ExtendAndGeneralizeSomeTLCats() {
		test_Extend_Setup("EXT_GEN_TL_cats.xml", "size_1_cat.xml");
	}
	static void test_ExtendSomeTLCats() {
		test_Extend_Setup("EXT_TL_cats.xml", "size_1_cat.xml");
	}
	static void test_GeneralizeOnly() {
		test_Extend_Setup("GEN.xml", "capacity_1_cat.xml");
	}
	/**
	 * No extraction reader or term component reader is given, and no term graph is built;
	 * buildCategories works only on the categories loaded from the SPSSML file.
	 */
	static void test_Simplify() throws GrouperException
	{
		String SPSSML_PARAMS_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/params";
		String paramsFilePath = SPSSML_PARAMS_DIR + "/" + "SLY_cats.xml";
		String SPSSML_CATEGORIES_DIR = "test_data/spssml/categories_v17";
		String categoriesSpssmlFile = SPSSML_CATEGORIES_DIR + "/" + "simplify_categories.xml";

		CategoryBuilderContext context = null;
		try {
			context = new CategoryBuilderContext(Language.en, null, null, paramsFilePath, categoriesSpssmlFile);
		} catch (CategoryBuilderException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
		CategoryBuilder categoryBuilder = new CategoryBuilder(context); 
		categoryBuilder.buildCategories(false); // USE_LITE

		boolean bSetTimes = false;
		boolean bSetDisplayLabel = false;
		String spssml = context.writeCategoriesToSpssmlString(bSetTimes, bSetDisplayLabel);
		System.out.println(spssml);
	}
	static void test_ExtendFromName() {
		test_Extend_Setup("EXT_fromName.xml", "empty_1_cat.xml");
	}
	/**
	 * Uses a Lucene extraction reader, builds the term graph and then categories from the given
	 * parameters and input categories, prints the SPSSML and writes it to SPSSML_OUTPUT_FILE
	 * relative to the working directory; any exception is printed and the routine returns
	 * normally.
	 */
	private static void test_Extend_Setup(String spssmlParamsFile, String clsinFile) {
		boolean USE_TERM_COMPONENT_STORE = true;
		try {
			ExtractionReader ir = new ExtractionReaderLucene();
			String MUSIC_SURVEY_XTR_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/music_survey/talucene";
			((ExtractionReaderLucene)ir).setStoragePath(MUSIC_SURVEY_XTR_DIR);
							
			String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
			String categoriesSpssmlFile = SPSSML_CATEGORIES_DIR + "/" + clsinFile;
			
			TermComponentReader termComponentReader = null;
			if (USE_TERM_COMPONENT_STORE) {
				termComponentReader = createTermComponentStore(ir);
			}
			
			CategoryBuilderContext context = 
					new CategoryBuilderContext(Language.en, ir, termComponentReader, paramsFilePath, categoriesSpssmlFile);
			CategoryBuilder categoryBuilder = new CategoryBuilder(context);
			// The term graph must be built before buildCategories, since category building reads
			// the graph held by the context.
			categoryBuilder.buildTermGraph(); 
			
			categoryBuilder.buildCategories(false); // USE_LITE
	
			boolean bSetTimes = false;
			boolean bSetDisplayLabel = false;
			String spssml = context.writeCategoriesToSpssmlString(bSetTimes, bSetDisplayLabel);
			System.out.println(spssml);

			FileWriter fw = new FileWriter(SPSSML_OUTPUT_FILE);
			fw.write(spssml);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same sequence as test_Extend_Setup but with the in-memory TinyRAM reader, no term component
	 * reader, and output printed only.
	 */
	static void test_ExtendSomeCats() {
		ExtractionReader ir = new ExtractionReaderTinyRAM();
		String paramsSpssmlFile = SPSSML_PARAMS_DIR + "/" + "EXT_cats.xml";
		String SPSSML_CATEGORIES_DIR = "test_data/spssml/categories_v17";
		String categoriesSpssmlFile = SPSSML_CATEGORIES_DIR + "/" + "fruit_1_cat.xml";

		try {
			TermComponentReader termComponentReader = null;
			CategoryBuilderContext context = 
				new CategoryBuilderContext(Language.en, ir, termComponentReader, paramsSpssmlFile, categoriesSpssmlFile);
			CategoryBuilder categoryBuilder = new CategoryBuilder(context);
			categoryBuilder.buildTermGraph(); 
			
			categoryBuilder.buildCategories(false); // USE_LITE
	
			boolean bSetTimes = false;
			boolean bSetDisplayLabel = false;
			String spssml = context.writeCategoriesToSpssmlString(bSetTimes, bSetDisplayLabel);
			System.out.println(spssml);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static TermComponentReader createTermComponentStore(ExtractionReader er) throws StorageException {
		boolean fuzzy = false;
		final Language lang = Language.en;
		final String dictionaryRootStore = "C:/viewstor/TA_BigData/TMWBServer/BigData/LinguisticResources";
		return null;
	}
	/**
	 * An empty input categories file name is passed because test_BuildSetup builds categories from
	 * parameters alone.
	 */
	static void test_BuildSomeTLCats() {
		test_BuildSetup("BLD_30_TL_cats.xml", "");
	}	
	static void test_BuildCoocLinks_Concepts(boolean useMR) {
		test_BuildCoocLinkGraphSetUp("LINKS_COOC_localMap.xml", useMR);
	}	
	static void test_BuildCoocLinks_TLs(boolean useMR) {
		test_BuildCoocLinkGraphSetUp("LINKS_COOC_TL_localMap.xml", useMR);
	}
	private static void test_BuildCoocLinkGraphSetUp(String spssmlParamsFile, boolean useMR) {
	
	}	
	/**
	 * For each lead term, records the printed form of its connected term set in a sorted set, so
	 * identical groups reached from different lead terms are stored once. Example: if lead terms a
	 * and b both return a set printing as "[a, b]", nbConnectedComponents rises by 2 but the
	 * TreeSet holds one entry, and the final count printed is the set size.
	 */
	static void test_CoocStats() throws StorageException, CategoryBuilderException, IOException {
		String spssmlParamsFile = "LINKS_COOC_localMap.xml";
		final String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";

		ExtractionReaderLucene ir = new ExtractionReaderLucene();
		ir.setStoragePath(STORAGE_DIR);
						
		String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
		CategoryBuilderContext context = new CategoryBuilderContext(Language.en, ir, null, paramsFilePath);
		context.setStorageDir(STORAGE_DIR);
		CoocModel coocModel = new CoocModel(context);
		
		ir.open();
		Iterator<TermInfo> leadTerms = ir.getLeadTermInfos();
		
		boolean doMR = false;
		if (!doMR) {
		
			int nbLeads = 0;
			int nbConnectedComponents = 0;
			int nbWritten = 0;
			Set<String> connectedComponent;
			int connectedComponentSize;
			int maxConnectedComponentSize = 0;
			Set<String> connectedComponents = new TreeSet<String>();
			while(leadTerms.hasNext()) {
				nbLeads++;
				// Progress is printed once every 10000 lead terms.
				if (nbLeads % 10000 == 0) {
					System.out.println(nbLeads + " terms examined");
				}
				String leadTermForm = leadTerms.next().getForm();
				connectedComponent = coocModel.getConnectedTerms(leadTermForm);
				connectedComponentSize = connectedComponent.size();
				// Sets of size 0 or 1 are skipped, so only groups of two or more terms are
				// recorded.
				if (connectedComponentSize <= 1) continue;
				connectedComponents.add(connectedComponent.toString());
				
				nbConnectedComponents++;
				
			}
			ir.close();
			for (String s:connectedComponents) {
				System.out.println(s);
			}
			
			System.out.println("Total nb cooc links: " + coocModel.getNbCoocLinks());
			
			System.out.println(connectedComponents.size() + " connected components for " + nbLeads + " terms");
		}
	}
	static void test_BuildSimilarity() throws StorageException, CategoryBuilderException, IOException
	{}
	/**
	 * Builds only the term graph from the inclusion-only parameters and writes its links; no
	 * categories are built.
	 */
	public static void test_BuildLocalConceptMap() {
		test_BuildLocalConceptMapSetup("BLD_30_cats_InclusionOnly.xml");
	}
	private static void test_BuildLocalConceptMapSetup(String spssmlParamsFile) {
		boolean USE_LUCENE = true;
		boolean USE_TERM_COMPONENT_STORE = false;
		final String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/music_survey/talucene";

		try {
			ExtractionReader ir; 
			if (USE_LUCENE) {
				ir = new ExtractionReaderLucene();
				ir.setStoragePath(STORAGE_DIR);
			} else {
				ir = new ExtractionReaderTinyRAM();
			}	
										
			String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
			
			TermComponentReader termComponentReader = null;
			if (USE_TERM_COMPONENT_STORE) {
				termComponentReader = createTermComponentStore(ir);
			}
			
			CategoryBuilderContext context = new CategoryBuilderContext(Language.en, 
				ir, termComponentReader, paramsFilePath);
			context.setStorageDir(STORAGE_DIR);
			CategoryBuilder categoryBuilder = new CategoryBuilder(context);
			// The storage directory must be set on the context before the graph is built, since
			// the same directory is passed to both the reader and the context.
			TermGraph termGraph = categoryBuilder.buildTermGraph();
			termGraph.writeLinks(false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Loads only the parameter file; the graph comes from CategoryBuilderTestVolume, built in
	 * memory with up to maxLinks links, and is injected with setTermGraph before categories are
	 * built.
	 */
	static void test_Build500KCats(){
		int maxLinks = 250000;
		String spssmlParamsFile = "BLD_500K_cats.xml";
		String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
		CategoryBuilderContext context = null;
		try {
			// only the spssml params file is loaded
			context = new CategoryBuilderContext(Language.en, null, null, paramsFilePath);
		} catch (CategoryBuilderException e) {
			e.printStackTrace();
		}
		CategoryBuilder categoryBuilder = new CategoryBuilder(context);
		boolean IN_MEMORY = true;
		CategoryBuilderTestVolume cb = new CategoryBuilderTestVolume(IN_MEMORY, maxLinks);
		System.out.println("Building links");
		cb.buildLinks();
	    System.out.println("Nb lead terms in graph:" + cb.getTermGraph().getNbLeadTerms());
		categoryBuilder.setTermGraph(cb.getTermGraph());
		System.out.print("Building categories ...");
		PerfTimer timer = new PerfTimer();
		timer.start();
		try {
			// true selects the LITE sub-category builder, and the timer measures only this
			// category-building call.
			categoryBuilder.buildCategories(true); // USE_LITE
		} catch (GrouperException e) {
			e.printStackTrace();
		}
		timer.printSecs("Categories built");
		
		
	}
	/**
	 * Runs the full build() dispatch, so which pipeline runs depends entirely on the flags in the
	 * parameter file; the result is printed and also written to SPSSML_OUTPUT_FILE.
	 */
	static void test_BuildConceptModel() {
		String spssmlParamsFile = "BLD_concept_model.xml";

		try {
			ExtractionReader ir = new ExtractionReaderLucene();
			ir.setStoragePath(STORAGE_DIR);
			
			String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
			TermComponentReader termComponentReader = null;
			CategoryBuilderContext context = 
				new CategoryBuilderContext(Language.en, ir, termComponentReader, paramsFilePath);
			CategoryBuilder categoryBuilder = new CategoryBuilder(context);
			categoryBuilder.build();
	
			boolean bSetTimes = false;
			boolean bSetDisplayLabel = false;
			String spssml = context.writeCategoriesToSpssmlString(bSetTimes, bSetDisplayLabel);
			System.out.println(spssml);
			FileWriter fw = new FileWriter(SPSSML_OUTPUT_FILE);
			fw.write(spssml);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as test_BuildConceptModel but with the parameter file as an argument and the context's
	 * storage directory set before building.
	 */
	static void test_BuildCategoriesByFreq(String spssmlParamsFile) {
		try {
			ExtractionReader ir = new ExtractionReaderLucene();
			ir.setStoragePath(STORAGE_DIR);
			
			String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
			TermComponentReader termComponentReader = null;
			CategoryBuilderContext context = 
				new CategoryBuilderContext(Language.en, ir, termComponentReader, paramsFilePath);
			context.setStorageDir(STORAGE_DIR);
			CategoryBuilder categoryBuilder = new CategoryBuilder(context);
			categoryBuilder.build();
	
			boolean bSetTimes = false;
			boolean bSetDisplayLabel = false;
			String spssml = context.writeCategoriesToSpssmlString(bSetTimes, bSetDisplayLabel);
			System.out.println(spssml);
			FileWriter fw = new FileWriter(SPSSML_OUTPUT_FILE);
			fw.write(spssml);
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Goes through the public stream API with a storage-dir context, so parameters come from a
	 * file stream and the SPSSML goes to standard output.
	 */
	public static void test_BuildSomeCats_MR() throws StorageException, CategoryBuilderException, FileNotFoundException {
		CategoryBuilderContext context = new CategoryBuilderContext(STORAGE_DIR);
		CategoryBuilder builder = new CategoryBuilder(context);
		InputStream parameters = new FileInputStream("BLD_30_cats_InclusionOnly.xml");	
		OutputStream outputStream = System.out;
		builder.build(parameters, outputStream);
	}
	/**
	 * Like test_Extend_Setup but without input categories, and it finishes by storing the
	 * categories in the Lucene store and logging them back.
	 */
	private static void test_BuildSetup(String spssmlParamsFile, String clsinFile) {
		boolean USE_LUCENE = true;
		boolean USE_TERM_COMPONENT_STORE = false;

		try {
			ExtractionReader ir; 
			if (USE_LUCENE) {
				ir = new ExtractionReaderLucene();
				ir.setStoragePath(STORAGE_DIR);
			} else {
				ir = new ExtractionReaderTinyRAM();
			}	
										
			String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
			
			TermComponentReader termComponentReader = null;
			if (USE_TERM_COMPONENT_STORE) {
				termComponentReader = createTermComponentStore(ir);
			}
			
			CategoryBuilderContext context = new CategoryBuilderContext(Language.en, 
				ir, termComponentReader, paramsFilePath);
			CategoryBuilder categoryBuilder = new CategoryBuilder(context);
			categoryBuilder.buildTermGraph();
			
			categoryBuilder.buildCategories(false); // USE_LITE
	
			boolean bSetTimes = false;
			boolean bSetDisplayLabel = false;
			String spssml = context.writeCategoriesToSpssmlString(bSetTimes, bSetDisplayLabel);
			System.out.println(spssml);

			FileWriter fw = new FileWriter(SPSSML_OUTPUT_FILE);
			fw.write(spssml);
			fw.close();
			
			categoryBuilder.storeCategories();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void test_BuildSomeCats() {
		test_BuildSetup("BLD_30_cats_InclusionOnly.xml", "");
	}
	public static void test_BuildAndGeneralizeSomeCats() {
		test_BuildSetup("BLD_GEN_30_cats.xml", "");
	}
	/**
	 * Loads categories from an SPSSML file into a context with no extraction or term component
	 * reader, then writes them back out without running any build step.
	 */
	public static void test_LoadSomeCatsFromSpssml() {
		String spssmlCatsDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v17";
		ExtractionReader ir = null;
		TermComponentReader termComponentReader = null;
		CategoryBuilderContext context = new CategoryBuilderContext(Language.en, ir, termComponentReader);
		new CategoryBuilder(context);
		try {
			context.loadCategoriesFromSpssml(spssmlCatsDir + "/" + "music_categories.xml");
		} catch (StorageException e) {
			e.printStackTrace();
		}
		
		// output
		SPSSMLLexGroupBean categoriesContainer = new SPSSMLLexGroupBean();
		Category root = context.getCategories().getRoot();
		// Only the root's direct children are added to the container; the root itself is not.
		for (Category subCat: root.getChildren()) {
			categoriesContainer.addCategory(subCat.getHelperImage());
		}
		StringBuffer buf = new StringBuffer();
		categoriesContainer.write(buf);
		System.out.println(buf.toString());
	}
	/**
	 * Writes 1000 sources times 1000 targets, that is 1,000,000 HAS_SPE links, all with value 0;
	 * the elapsed time is reported in whole seconds by integer division, so 2500 ms prints as 2.
	 */
	public static void test_StoreSomeLinks() {
		try {
			LinkWriter lw = new LinkWriterLucene("C:/temp/linkstore");
			lw.open();
			long start = System.currentTimeMillis();
			int linkCnt = 0;
			for (int i = 0; i < 1000; i++) {
				String srcTerm = "src" + i;
				for (int j = 0; j < 1000; j++) {
					String trgTerm = "trg" + j;
					int iValue = 0;
					lw.write(srcTerm, LinkType.HAS_SPE, iValue, trgTerm);
					linkCnt++;
				}
			}
			long end = System.currentTimeMillis();
			System.out.println("Stored " + linkCnt + " in " + ((end-start)/1000) + " secs");	
			lw.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Three steps on in-memory components: split compounds, link possibly equivalent forms, then
	 * join; component counts are built first in one pass over the extracted terms, and a second
	 * pass feeds each term to the analyser.
	 */
	private static void test_CompoundAnalyser_3step() 
    throws FileNotFoundException, StorageException, CategoryBuilderException, GrouperException {
		final String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";
		final String DICTIONARY_ROOT_DIR = "../LinguisticResources";

		
		CategoryBuilderContext context = new CategoryBuilderContext(STORAGE_DIR);
		Dictionary dictionary = context.getDictionary();
		dictionary.getLanguage();
		ExtractionReader er = context.getExtractionReader();
		er.open();
		Components components = Components.newInstance_MEMORY(dictionary);
		Iterator<TermInfo> it = er.getExtractedTermInfos();  
		String termForm, compForm;
		long nbOcc;
		Component comp;
		TermInfo ti;
		boolean isTerm;
		List<String> compForms;
		int nbComps = 0;
		// Each token of each term adds the term's frequency and one term to its component, and
		// marks it as an extracted term when the term is a single token. Example: "ice cream" with
		// frequency 5 and "ice" with frequency 2 give component "ice" nbOcc 7, nbTerms 2 and the
		// extracted flag, while nbComps counts 3 token occurrences rather than distinct
		// components.
		while(it.hasNext()) {
			ti = it.next();
			termForm = ti.getForm();
			nbOcc = ti.getTermFreq();
			compForms = dictionary.tokenize(termForm);
			isTerm = compForms.size() == 1;
			for (int i = 0; i < compForms.size(); i++) {
				compForm = compForms.get(i);
				comp = components.getOrCreate(compForm);
				// The long frequency is narrowed to int before it is added, so a value above
				// Integer.MAX_VALUE would wrap.
				comp.setNbOcc(comp.getNbOcc() + (int)nbOcc);
				comp.setNbTerms(comp.getNbTerms() + 1);
				nbComps++;
				if (!comp.isExtractedTerm() && isTerm) {
					comp.setExtractedTerm(isTerm);
				}
			}
		}
		System.out.println("Added " + nbComps + " components");
		
		String wordListFile = "./testData/globalWordList_40K.txt";
	
		CompoundAnalyser compoundAnalyser = CompoundAnalyser.newInstance_MEMORY(components, dictionary);
		compoundAnalyser.setMaxCompleteSolutions(10);
		// Step 1: split
		CompoundAnalyser.Split_Parameters compoundAnalyserSplitParams 
			= new CompoundAnalyser.Split_Parameters();
		compoundAnalyserSplitParams.minNbOcc = 3;
		compoundAnalyserSplitParams.componentsMustBeTerms = true; 
		compoundAnalyserSplitParams.skipWordsContainingDigits = true;
		compoundAnalyserSplitParams.minimumComponentLength = 3; 
		compoundAnalyserSplitParams.maxSplitSize = 4; 
		compoundAnalyserSplitParams.useRightToLeftAnalysis = false;
		compoundAnalyser.setSplitParameters(compoundAnalyserSplitParams);
		compoundAnalyser.analyse_Split();

		//  Step 2: link possibly equivalent forms
		boolean bAlsoLinkByDerivation = true;
		components.link(bAlsoLinkByDerivation);
		// Step 3: join 
		CompoundAnalyser.Join_Parameters compoundAnalyserJoinParams = new CompoundAnalyser.Join_Parameters();
		compoundAnalyserJoinParams.solidFormMustBeATerm = true;
		compoundAnalyserJoinParams.minimumComponentLength = 1;
		compoundAnalyser.setJoinParameters(compoundAnalyserJoinParams);
		// A fresh iterator is needed because the first pass consumed the previous one; the reader
		// stays open until both passes finish.
		it = er.getExtractedTermInfos(); 
		boolean useDisk = false;
		Terms terms = new Terms(dictionary, useDisk);
		Term term;
		while(it.hasNext()) {
			ti = it.next();
			termForm = ti.getForm();
			term = terms.createTermInstance(termForm);
			compoundAnalyser.analyse(term); 
		}
		er.close();
		compoundAnalyser.printBestSolutions();
		System.out.println("done");
		
	}

	/**
	 * Drives the public build API end to end with a storage-dir context and prints the resulting
	 * SPSSML to standard output.
	 */
	public static void test_API(String parametersFile) 
	throws CategoryBuilderException, StorageException, FileNotFoundException {
		CategoryBuilderContext context;
		CategoryBuilder builder;
		
		context = new CategoryBuilderContext(CategoryBuilder.STORAGE_DIR);
		builder = new CategoryBuilder(context);
		InputStream parameters = new FileInputStream(parametersFile);	
		OutputStream outputStream = System.out;
		builder.build(parameters, outputStream);
	}
	/**
	 * Same as test_API but through build_MR, which writes nothing to the output stream; results
	 * remain in the context.
	 */
	public static void test_API_MR(String paramsFile) 
			throws CategoryBuilderException, StorageException, FileNotFoundException {
				CategoryBuilderContext context;
				CategoryBuilder builder;
				
				context = new CategoryBuilderContext(CategoryBuilder.STORAGE_DIR);
				builder = new CategoryBuilder(context);
				InputStream parameters = new FileInputStream(paramsFile);	
				OutputStream outputStream = System.out;
				builder.build_MR(parameters, outputStream);
	}
	/**
	 * Sets up console logging, then reassigns STORAGE_DIR before the tests run, because both
	 * test_API_MR and test_BuildSomeCats read it at call time.
	 */
	public static void main( String[] args )
    throws StorageException, CategoryBuilderException, IOException, GrouperException
    {
		BasicConfigurator.configure();
		STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/enron";
		test_API_MR("test_data/spssml/params/BLD_500K_cats.xml");
		test_BuildSomeCats();
    }
}
