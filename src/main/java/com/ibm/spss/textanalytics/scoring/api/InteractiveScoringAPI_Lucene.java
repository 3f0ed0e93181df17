/*
 * Scores every record of a Lucene repository against categories compiled to SPSSML, stores each
 * document's category and descriptor matches, and answers queries over those stored matches.
 * scoreCategories builds the SPSSML and hands it to scoreDocuments, which streams records through
 * SPSSTextScorer and writes the matches through the document match writer; when the configuration
 * asks for it, calculateRelevance then ranks the documents within each category. The query methods
 * open the document match reader, compute per-category counts or category co-occurrence rows, and
 * then close it. The readers and writers are instance fields created lazily by the create methods
 * and released and nulled by close(). Most of them take their location from the shared repository
 * field, so that field must be set before they are created.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.RecordLucene;
import com.ibm.spss.textanalytics.extractor.RecordReaderLucene;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceWriterLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.DocMatchInfo;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReader;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriter;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriterLucene;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.ibm.spss.textanalytics.scoring.SPSSTextScorer;
import com.ibm.spss.textanalytics.scoring.ScoreRecord;
import com.ibm.spss.textanalytics.scoring.ScoreResult;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexWriterConfig;

/**
 * Holds mutable, unsynchronized reader and writer fields plus the current repository path, so each
 * method call depends on the state left by the create methods and by close().
 */
public class InteractiveScoringAPI_Lucene implements InteractiveScoringAPI {

    /** class-level logger */
    static final Logger logger = Logger.getLogger(InteractiveScoringAPI_Lucene.class);
    
    /* static variables */
    public static final String INTERACTIVESCORING_WORKDIR_NAME = "interactiveScoring";
    /**
     * Combined in scoreCategories with "-", the session id and a fixed tads/xtr/textAnalytics/bin
     * suffix to form the extraction working directory handed to the scorer.
     */
    public static final String EXTRACTION_WORKINGDIR_NAME = "tadirector-tads";
    
    /* instance variables */
    /** store for doc matches data */
	private DocumentMatchReader documentMatchReader;
	/**
	 * Created on first use and reused across calls until close() sets it back to null.
	 */
	private DocumentMatchWriter documentMatchWriter;
	
	private ExtractionReaderLucene extractionReader;
	private TLAReaderLucene tlaReader;
	private CategoryReaderLucene categoryReader;

	/**
	 * Holds the last path passed to the constructor, to scoreCategories or to a
	 * createDocumentMatch method; createExtractionReader, createTLAReader, createCategoryReader
	 * and calculateRelevance read it, so it must be set before they run.
	 */
	private String repository;
	/**
	 * Set by scoreCategories; writeSpssmlToFile creates this directory and writes its files into
	 * the parent directory.
	 */
	private String interactiveScoringWorkingDirectory;
	private String extractionWorkingDirectory;
    /**
     * Can be changed through setDocumentEncoding; scoreCategories passes it on to scoreDocuments.
     */
    private String documentEncoding = "UTF-8";

    CategoryBuilderAPI_Lucene categoryStore = new CategoryBuilderAPI_Lucene();
    
	
    /** 
     * constructor
     */
	public InteractiveScoringAPI_Lucene() {
    	
	}
    
    /**
     * Constructor
     * @param repository path of repository directory to store documents in
     */
    public InteractiveScoringAPI_Lucene(String repository) {
    	// Only records the path; no store is opened until one of the create methods runs.
    	this.repository = repository;
    }
    
    /**
     * Create document match writer
     */
    public void createDocumentMatchWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException {
    	// The path is also recorded in the repository field, so readers created later point at the
    	// same store as this writer.
    	this.repository = storageDir;

    	// An existing writer is reused as it is, so a different storageDir only takes effect after
    	// close() has nulled the field.
    	if (this.documentMatchWriter == null) {
    		this.documentMatchWriter = new DocumentMatchWriterLucene(storageDir);
    	}
    	// With Lucene's OpenMode, CREATE replaces any existing index, APPEND adds to one, and
    	// CREATE_OR_APPEND does whichever applies.
    	this.documentMatchWriter.open( openMode );
    }

    /**
     * Create document match reader/writer
     */
    public void createReaderWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException {
    	// The reader is opened before the writer, and both use the same storage directory.
    	createDocumentMatchReader(storageDir);

    	createDocumentMatchWriter(storageDir, openMode);
    }

    /**
     * Open the document match reader
     */
	public void createDocumentMatchReader(String storageDir) throws StorageException {
    	this.repository = storageDir;
    	// As with the writer, an existing reader keeps its original directory and is only
    	// reopened.
    	if (this.documentMatchReader == null) {
    		this.documentMatchReader = new DocumentMatchReaderLucene(storageDir);
    	}
		this.documentMatchReader.open();
	}
	
    /**
     * Open the concept (ex trs) reader
     * @throws StorageException 
     */
	public void createExtractionReader() throws StorageException {
		if (getExtractionReader() == null) {
			setExtractionReader(new ExtractionReaderLucene());
			// The storage path is applied only when the reader is first built, so a reader that
			// already exists keeps its earlier path even if repository has changed.
			getExtractionReader().setStoragePath(this.repository);
		}
		getExtractionReader().open();
	}

    /**
     * Open the Term Lead Pattern reader
     * @return returns true if the term lead pattern index was found in the repository
     * @throws StorageException 
     */
	public boolean createTLAReader() throws StorageException {
		// Check if the leadtermpattern index exists.
		if (!StorageManagerLucene.indexExists(this.repository, "leadtermpattern"))
    	{
    		// When the index is missing, no reader is built and calculateRelevance counts zero
    		// pattern occurrences for every document.
    		return false;
    	}
		if (getTlaReader() == null) {
			setTlaReader(new TLAReaderLucene());
			getTlaReader().setStoragePath(this.repository);
		}
		getTlaReader().open();
		return true;
	}

    /**
     * Open the category reader
     */
	public void createCategoryReader() throws StorageException {
		if (this.categoryReader == null) {
			// The category reader takes its location from the repository field, so a document
			// match reader or writer call, or scoreCategories, must have set it first.
			this.categoryReader = new CategoryReaderLucene(this.repository);
		}
		this.categoryReader.open();
	}
	
	/**
	 * Close all readers and writers
	 * @return true iff the readers/writers were closed without error
	 */
	public boolean close() {
		// The closes run in a fixed order and stop at the first StorageException, so the remaining
		// stores stay open and no field is nulled when one close fails.
		try {
			if (this.documentMatchReader != null) {
				this.documentMatchReader.close();
			}
			if (this.documentMatchWriter != null) {
				this.documentMatchWriter.close();
			}
			if (this.getExtractionReader() != null) {
				this.getExtractionReader().close();
			}
			if (this.getTlaReader() != null) {
				this.getTlaReader().close();
			}
			if (this.categoryReader != null) {
				this.categoryReader.close();
			}
			
			// Nulling the fields lets the next create call build fresh objects with the current
			// repository path instead of reopening old ones.
			this.documentMatchReader = null;
			this.documentMatchWriter = null;
			this.setExtractionReader(null);
			this.setTlaReader(null);
			this.categoryReader = null;

		} catch (StorageException e) {
			logger.error("Unable to close readers/writers: " + e);
			return false;
		}
		return true;
	}
	
	/**
	 * Score the documents in the repository with the input categories
	 */

	@Override
	public ScoreCategoriesResult scoreCategories(String repository, ScoreConfig scoreConfig, String linguisticResourcesSPSSML)
			throws InteractiveScoringAPIException {

		ScoreCategoriesResult result = new ScoreCategoriesResult();
		this.repository = repository;
		
		// Set up paths
		File repositoryFile = new File(repository);
		Path repositoryAbsolutePath = repositoryFile.toPath().toAbsolutePath();
		// The root is the grandparent of the repository, and the session id is its last path
		// element; for example, /data/sessions/abc gives root /data and working directory
		// /data/tmp/interactiveScoring-abc. A path with fewer than two parents makes getParent()
		// return null here.
		Path rootdir = repositoryAbsolutePath.getParent().getParent();
		Path sessionId = repositoryAbsolutePath.getFileName();
		this.interactiveScoringWorkingDirectory = rootdir.toString() + File.separator + "tmp" 
				+ File.separator + INTERACTIVESCORING_WORKDIR_NAME + "-" + sessionId;
		// For the same example this gives
		// /data/tmp/tadirector-tads-abc/tads/xtr/textAnalytics/bin.
		this.extractionWorkingDirectory = rootdir.toString() + File.separator + "tmp" + 
				File.separator + EXTRACTION_WORKINGDIR_NAME + "-" + sessionId + File.separator + "tads"
				+ File.separator + "xtr" + File.separator + "textAnalytics" 
				+ File.separator + "bin";
		logger.debug("InteractiveScoringWorkingDirectory: " + interactiveScoringWorkingDirectory);
		logger.debug("extractionWorkingDirectory: " + extractionWorkingDirectory);
																			
		try {
			ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
			
			// Set up configuration
			scoreConfig.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			// These setters change the caller's ScoreConfig object, replacing any SPSSML version
			// and term model it carried with v17_18 and AUTO.
			scoreConfig.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.AUTO);
			
			// Build the SPSSML
			logger.info("Building SPSSML ...");
			long start = System.currentTimeMillis();
			// Because this flag is fixed to true, both the linguistic resources and the generated
			// SPSSML are written to disk on every run.
			boolean debug = true;
			if (debug) {
				this.writeSpssmlToFile(linguisticResourcesSPSSML, "spssml_lingresources.xml");
			}
			// The SPSSML combines the repository's categories with the supplied linguistic
			// resources, and this string is the only model input that scoreDocuments receives.
			String spssml = spssmlBuilder.exportCategoriesToSPSSML(repository, scoreConfig, linguisticResourcesSPSSML, 1, Integer.MAX_VALUE);
			if (debug) {
				this.writeSpssmlToFile(spssml, "spssml_debug.xml");
			}
			logger.info((System.currentTimeMillis() - start) + " msec");
						
			// Invoke compile and score document in document store
			this.scoreDocuments(scoreConfig, result, spssml, null, this.documentEncoding);
			
			// scoreDocuments has already closed every store in its finally block, so
			// calculateRelevance reopens the readers it needs from the repository field.
			if (scoreConfig.isCalculateRelevance()) {
				this.calculateRelevance();
			}
			
			return result;
			
		} catch (CategoryAPIException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} 
	}
	
	/**
	 * 
	 * write SPSSML to file (purely for debugging)
	 * 
	 * @param spssml
	 * @param filename
	 */
	private void writeSpssmlToFile(String spssml,
			String filename) {
        
	    Charset charset = Charset.forName("UTF-8");
	    // The name resolves to the tmp directory beside the working directory; for example,
	    // /data/tmp/interactiveScoring-abc/../spssml_debug.xml is /data/tmp/spssml_debug.xml.
	    String fileName = this.interactiveScoringWorkingDirectory + File.separator 
	    		+ ".." + File.separator + filename;
	    
	    // The working directory must exist for the ".." step in the path to resolve, so it is
	    // created first.
	    new File(this.interactiveScoringWorkingDirectory).mkdirs();
	    try {
	    	BufferedWriter writer = new BufferedWriter(
	    		new OutputStreamWriter(new FileOutputStream(fileName), charset.newEncoder()));
	        writer.write(spssml, 0, spssml.length() );
	        writer.close();
	    } catch (IOException x) {
	        // A write failure is only printed, and scoring goes on without the debug file.
	        System.err.format("IOException: %s%n", x);
	    }
		
	}

	/**
	 * Apply scoring algorithm to a document repository
	 * @param scoreConfig 
	 * @param result
	 * @param spssml 
	 * @param documentInputPath 
	 * @param documentEncoding 
	 * @throws InteractiveScoringAPIException
	 */
	private void scoreDocuments(ScoreConfig scoreConfig, ScoreCategoriesResult result, String spssml, String documentInputPath,
			String documentEncoding)
			throws InteractiveScoringAPIException {

		// interface to TA scoring code
		SPSSTextScorer scorer = new SPSSTextScorer();
		// parameters
		SPSSScoringParameter scoringParameter = new SPSSScoringParameter();		
		
		scoringParameter.setInteractiveScoring(true);
		// Only the first module language is used for the parameter and for each scored document,
		// so an empty language array throws ArrayIndexOutOfBoundsException here.
		scoringParameter.setLanguage(scoreConfig.getModuleLanguages()[0]);
		scoringParameter.setModelType("Categories");
		scoringParameter.setScoringMode("Records");
		scoringParameter.setExcludedSubcategoriesDescriptors("Ignore");
		scoringParameter.setCategoryPath("Abbreviated");
		
		// set scorer parameters
		scorer.setRootDir(this.interactiveScoringWorkingDirectory);
		scorer.setExtractionWorkingDir(this.extractionWorkingDirectory);
		scorer.setScoringParameter(scoringParameter);
		scorer.setModuleLangs(scoreConfig.getModuleLanguages());

		RecordReaderLucene myRecordReader = null;
		try {
			// set TA spssml as input - scoring will be set to interactive
			InputStream is = new ByteArrayInputStream(spssml.getBytes("UTF-8"));		
			scorer.setInputStream(is);
			scorer.setMode("interactive");
	
			// perform scoring
			System.out.print("Compiling ...");
			long start = System.currentTimeMillis();
			// init compiles the SPSSML model and must finish before any call to
			// scoreSystemTOneDocument.
			scorer.init();
			System.out.println((System.currentTimeMillis() - start) + " msec");
	
			myRecordReader = new RecordReaderLucene(repository);
			RecordLucene doc = null;
			
			int irecords = 0;
			int maxRecords = Integer.MAX_VALUE; // can be used to reduce the amount of scored records to a small number (say 4), for debugging
			
			// CREATE discards the match index of any earlier run, so the stored matches reflect
			// only this scoring pass.
			this.createDocumentMatchWriter(repository, IndexWriterConfig.OpenMode.CREATE);
			
			// getNextRecord is called before the record limit is checked, so once the limit is
			// reached one extra record is read but not scored.
			while ((doc = myRecordReader.getNextRecord()) != null && irecords < maxRecords) {
				String docId = doc.getId();
				// A record with an empty id is named after the count of records read before it, so
				// the first record becomes "0"; calculateRelevance later parses ids as integers,
				// so record ids must be numeric.
				if ( docId.isEmpty() ) {
					docId = Integer.toString(irecords);
				}
				// Every scored document gets a __ROOT__ entry with an empty path and empty match
				// sets; like __NOCON__ and __UNCAT__, this pseudo category is skipped by
				// calculateRelevance and calculateWebTableRows.
				this.documentMatchWriter.writeCat("__ROOT__", "", docId, Collections.emptySet(), Collections.emptySet());
				String docText = doc.getText();
				// The text gets " \n\n" appended before it reaches the scorer.
				docText = docText + " \n\n"; // add some extra end-of-doc characters
				irecords++;

				// A record with no extracted concepts is still scored; it is additionally tagged
				// __NOCON__ and counted in the result.
				if (doc.isEmpty()) {
					result.nbDocumentsWithoutExtractedConcepts++;
					this.documentMatchWriter.writeCat("__NOCON__", "__NOCON__", docId, Collections.<String>emptySet(), Collections.<String>emptySet());
				}

				// score the document and retrieve the result
				ScoreResult scoreResult = scorer.scoreSystemTOneDocument(docId, 
						docText, scoreConfig.getModuleLanguages()[0]);
				Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();
				// No score records means no category or descriptor matched, so the document is
				// tagged __UNCAT__ instead of going through writeScoreResult.
				if (!scoreRecordIt.hasNext()) {
					result.nbDocumentsUncategorized++;
					this.documentMatchWriter.writeCat("__UNCAT__", "__UNCAT__", docId, Collections.<String>emptySet(), Collections.<String>emptySet());
				} else {
					InteractiveScoringAPI_Lucene.writeScoreResult(this.documentMatchWriter, docId, scoreRecordIt);
				}
			}
			// The document count set next covers every record read, including those tagged
			// __NOCON__ or __UNCAT__.
			myRecordReader.close();
			// set the number of scored documents
			result.nbDocuments = irecords;
		}
		catch (ExtractorException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} catch (UnsupportedEncodingException e) {
			throw new InteractiveScoringAPIException(e);
		} finally {
			// The finally block closes and nulls the stores on success and on failure alike, so
			// callers must reopen them before querying.
			this.close();
		}

	}
	
	/**
	 * Write the document related information from a score result 
	 * @param documentMatchWriter
	 * @param docId
	 * @param scoreRecordIterator
	 * @throws StorageException
	 */
	public static void writeScoreResult(DocumentMatchWriter documentMatchWriter, String docId, Iterator<ScoreRecord> scoreRecordIterator) throws StorageException {
		// Each score record targets either a category or a descriptor and produces exactly one
		// writeCat or writeDesc call.
		while (scoreRecordIterator.hasNext()) { // process all score records (1 per target)
			ScoreRecord scoreRecord = scoreRecordIterator.next();
			// Sets drop repeated concept or pattern strings, and a null list from the record
			// leaves its set empty.
			Set<String> matchedTermStrings = new HashSet<String>();
			List<String> conceptMatches = scoreRecord.getConceptMatches();
			if (conceptMatches != null) {
				matchedTermStrings.addAll(conceptMatches);
			}
			
			Set<String> matchedTLStrings = new HashSet<String>();
			List<String> tlaMatches = scoreRecord.getTlaMatches(); 
			if (tlaMatches != null) {
				matchedTLStrings.addAll(tlaMatches);
			}
				
			scoreRecord.getNbOcc();
			String target   = scoreRecord.getTarget();
			// Category records are stored under their id together with their name path; descriptor
			// records are stored only under the descriptor text.
			if (scoreRecord.isCategory()) { // target contains category name
				String categoryNamePath = target;
				String categoryId       = scoreRecord.getId();
				documentMatchWriter.writeCat(categoryId, categoryNamePath, docId, matchedTermStrings, matchedTLStrings);
			} else { // target contains descriptor
				String descriptor = target;
				documentMatchWriter.writeDesc(descriptor, docId, matchedTermStrings, matchedTLStrings);
			}
		}
	}

	@Override
	public int getNbDocuments() {
		return 0;
	}

	@Override
	public List<CatScoreInfoTree> getCategoryScoresFromIds(String repository, Collection<String> catIds) throws InteractiveScoringAPIException {
		// This assertion runs only when assertions are enabled; either way, a null or empty
		// collection returns an empty list below.
		assert catIds != null && !catIds.isEmpty();
		
		List<CatScoreInfoTree> results = new ArrayList<CatScoreInfoTree>();
		if (catIds == null || catIds.isEmpty()) {
			return results; // return empty list
		} else {
			// The reader is asked for subcategories, descriptors and ids without sorting, which is
			// everything getCategoryTreeScoreR reads from the tree.
			CategoryReader.CategoryConfig categoryConfig = new CategoryReader.CategoryConfig();
			categoryConfig.showSubcats    = true;
			categoryConfig.showSubcatIds	= true;
			categoryConfig.showNbSubcatsR  = false;
			categoryConfig.showDescriptors = true;
			categoryConfig.sortField = CategoryReader.CategoryConfig.SortField.NONE;
			categoryConfig.showId = true;
			categoryConfig.showParentId = true;
			try {
				// createDocumentMatchReader also records repository, and createCategoryReader then
				// reads that field, so this order matters.
				this.createDocumentMatchReader(repository);
				this.createCategoryReader();
				
				for (String catId : catIds) {
					// Each tree starts with its own empty id set, so the recursive counts of
					// different root categories do not mix.
					CategoryInfo categoryTree = categoryReader.getCategoryTree(catId, categoryConfig);
					CatScoreInfoTree catScoreInfo 
						= this.getCategoryTreeScoreR(categoryTree, new HashSet<String>());
					results.add(catScoreInfo);
				}
				this.close();
				
				return results;
			} catch (StorageException e) {
				throw new InteractiveScoringAPIException(e);
			} 
		}
	}

	@Override
	public List<CatScoreInfoTree> getCategoryScoresFromTrees(String repository, List<CategoryInfo> categoryTrees) throws InteractiveScoringAPIException {
		// The trees come from the caller, so only the document match reader is needed and no
		// category reader is opened.
		List<CatScoreInfoTree> results = new ArrayList<CatScoreInfoTree>();
		try {
			this.createDocumentMatchReader(repository);

			for (CategoryInfo categoryTree : categoryTrees) {
				CatScoreInfoTree catScoreInfo 
					= this.getCategoryTreeScoreR(categoryTree, new HashSet<String>());
				results.add(catScoreInfo);
			}
			this.close();
			
			return results;
		} catch (StorageException e) {
			throw new InteractiveScoringAPIException(e);
		} 
	}
	
	/*
	 * Creates an indented tree representation of all categories in the category tree
	 */
	@SuppressWarnings("unused")
	private void toTree(CategoryInfo catTree, int level, StringBuilder sb) {
		// subcategories first
		for (CategoryInfo subCat : catTree.getSubcats()) {
			// Subcategories are appended before their parent (post-order), each indented one space
			// more; for example, Vegetables with child Cabbage gives " Cabbage" followed by
			// "Vegetables".
			this.toTree(subCat, level + 1, sb);
		}
		for (int i = 0; i < level; i++) {
			sb.append(" ");
		}
		sb.append(catTree.getName());
		sb.append( System.lineSeparator() );
	}
	
	/*
	 * Recursively scores a category tree; matchingDocIds collects the doc ids matching the tree
	 * 
	 */
	private CatScoreInfoTree getCategoryTreeScoreR(CategoryInfo catTree, Set<String> matchingDocIds)
	throws StorageException {
		// nbMatches counts distinct documents matched by this category's own descriptors, while
		// nbMatchesR counts the union over the category and all its descendants. For example, if
		// A's descriptors match {1,2} and its subcategory B matches {2,3}, then A has nbMatches 2
		// and nbMatchesR 3.
		CatScoreInfoTree catScoreInfo = new CatScoreInfoTree();

		// descriptors in subcategories
		for (CategoryInfo subCat : catTree.getSubcats()) {
			// Each subcategory fills a fresh set, and that set is merged into the caller's set,
			// which therefore ends up holding the ids of the whole subtree.
			Set<String> matchingDocIdsForSubcat = new HashSet<String>();
			CatScoreInfoTree subCatScoreInfo 
				= this.getCategoryTreeScoreR(subCat, matchingDocIdsForSubcat);
			catScoreInfo.addSubcat( subCatScoreInfo );
			matchingDocIds.addAll(matchingDocIdsForSubcat);
		}
		
		// descriptors in category
		Set<String> matchingDocIdsForCategory = new HashSet<String>();
		for (String descriptor : catTree.getDescriptors()) {
			List<String> docIdsForDescriptor = documentMatchReader.getDocIdsForDescriptor( descriptor );
			catScoreInfo.addDescriptor( descriptor );
			// The count for each descriptor is recorded in the same order as the descriptor
			// itself, and it is the size of the reader's id list for that descriptor.
			catScoreInfo.addDescriptorNbMatches( docIdsForDescriptor.size() );
			matchingDocIdsForCategory.addAll( docIdsForDescriptor );
		}

		
		catScoreInfo.catId         = catTree.getId();
		catScoreInfo.catName       = catTree.getName();
		catScoreInfo.nbMatches     = matchingDocIdsForCategory.size();
		matchingDocIds.addAll(matchingDocIdsForCategory);
		catScoreInfo.nbMatchesR = matchingDocIds.size();
		return catScoreInfo;
	}

	/*
	 * Retrieves a combination of categories and scores them
	 */
	@Override
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForCategories(String repository,
			CategoryWebTableSortConfig sortConfig, List<String> userSelectedCatUIDs, int _pageNum, int _perPage) throws InteractiveScoringAPIException {
		// This placeholder is replaced on success; on a StorageException, error() always throws,
		// so callers never receive it.
		PagedResult<CategoryWebTableRow> result  = new PagedResult<CategoryWebTableRow>(0, _perPage, _pageNum, 1);
		
		List<CategoryWebTableRow> rows = null;
		
		try {
			this.createDocumentMatchReader(repository);
			// The union means a document that lies in several selected categories is counted once
			// in the table.
			Set<String> docIds = this.getDocIdsForCategories(userSelectedCatUIDs);

			rows = this.calculateWebTableRows(docIds);
			result = sortAndSelectRows(sortConfig, rows, _pageNum, _perPage);
			this.close();
		} catch (StorageException e) {
			error("Unable to get CategoryWebTableRows for selected categories : " + e.getMessage());
		}
	
		return result;
	}

	/*
	 * Get the doc ids matching any of the selected categories
	 */
	private Set<String> getDocIdsForCategories(Collection<String> userSelectedCatUIDs) throws StorageException {
		Set<String> docIds = new HashSet<String>();
		for (String userSelectedCatUID: userSelectedCatUIDs) {
			docIds.addAll(this.documentMatchReader.getDocIdsForCategory(userSelectedCatUID));
		}
		return docIds;
	}

	
	/*
	 * Define the confidence of a category for a specific document.
	 * 
	 * frequency = max(1, nb_term_matches + nb_relation_matches)
	 * 
	 * confidence = frequency * 1000                                   if the doc has no term/relation occurrences
	 * confidence = frequency * (1000 + 1000 / (nbOccTerms + nbOccRelations))   otherwise
	 * 
	 */
	private int computeConfidence(int nbTermMatches, int nbOccTerms, int nbRelationMatches, int nbOccRelations) {
		// For example, 2 term matches and 1 relation match in a document with 10 term occurrences
		// give frequency 3 and confidence 3*(1000+100)=3300. Integer division makes 3 occurrences
		// add 333, so fewer occurrences raise the bonus, up to 2000 per frequency point at one
		// occurrence. Every result is at least 1000.
		int confidence_ = 0;
		int frequency_ = nbTermMatches + nbRelationMatches;
		if (frequency_ == 0) { frequency_ = 1; } // avoid 0
		
		if (nbOccTerms + nbOccRelations == 0) {
			confidence_  =  frequency_ * 1000; 
		} else {
			confidence_  =  frequency_ *
				(1000 + 1000 / (nbOccTerms + nbOccRelations)); 
		}
		return confidence_; 
	}

	/**
	 * Pairs a numeric document id with its confidence so that documents can be sorted within one
	 * category.
	 */
	private static class DocIdConfidence {
		
		int docId;
		int confidence;
		
		DocIdConfidence(int docId, int confidence) {
			this.docId = docId;
			this.confidence = confidence;
		}
		
	    public static Comparator<DocIdConfidence> BY_DESCENDING_CONFIDENCE= new Comparator<DocIdConfidence>() {
	            @Override
	            public int compare(DocIdConfidence cat1, DocIdConfidence cat2) {
	               // Subtracting the first confidence from the second sorts the list from highest
	               // to lowest confidence.
	               return cat2.confidence - cat1.confidence;
	            }
	        };
	}
	
	/*
	 * Calculate the relevance of a doc for a category, based on confidence
	 * 
	 * In case of tie, both docs have the same relevance
	 */
	public void calculateRelevance() throws StorageException {
		// All three readers are opened from the repository field, which scoreCategories or an
		// earlier create call must already have set.
		this.createExtractionReader();
		boolean tlaPatternIndexExists = this.createTLAReader();
		this.createDocumentMatchReader(this.repository);
		logger.info("Calculating relevance");
		
		CatDocRelevanceWriterLucene catDocRelevanceWriter = 
				new CatDocRelevanceWriterLucene(this.repository);
		catDocRelevanceWriter.open();
		int nbRelevancesWritten = 0; // for logging
		for (String catId: this.documentMatchReader.getCatIds()) {
			// The pseudo categories written by scoreDocuments are not ranked.
			if (catId.equals("__ROOT__") || catId.equals("__NOCON__") || catId.equals("__UNCAT__")) {
				continue;
			}
			List<DocIdConfidence> confidences = new ArrayList<DocIdConfidence>();
			for (DocMatchInfo docMatchInfo : this.documentMatchReader.getDocMatchesForCategory(catId)) {
				String docId = docMatchInfo.getDocId();
				List<String> termMatches = docMatchInfo.getTermMatches();
				List<String> patternMatches = docMatchInfo.getTLMatches();
				// A document id that is not a decimal integer throws NumberFormatException here.
				int docIdAsInt = Integer.parseInt(docId);
				int sumNbOccTerms = this.extractionReader.getSumNbOccForDoc(docIdAsInt);
				int sumNbOccPatterns = 0;
				if (tlaPatternIndexExists) {
					sumNbOccPatterns = this.tlaReader.getSumNbOccTermPatternForDoc(docIdAsInt, true);
				}
				int confidence = this.computeConfidence(termMatches.size(), sumNbOccTerms, patternMatches.size(), sumNbOccPatterns);
				confidences.add(new DocIdConfidence(docIdAsInt, confidence));
			}
			// Collections.sort is stable, so documents with equal confidence keep the order in
			// which the reader returned them.
			Collections.sort(confidences, DocIdConfidence.BY_DESCENDING_CONFIDENCE);
			
			// calculate relevance; deal with ties
			int  relevance = 0;
			// Confidence is never below 1000, so the first document always starts a new group; the
			// first writeExAequoBuffer call then gets an empty buffer and writes nothing.
			int  lastConfidence = -1;
			List<DocIdConfidence> exAequo = new ArrayList<DocIdConfidence>();
			for (DocIdConfidence docIdConfidence : confidences) {
				int confidence = docIdConfidence.confidence;
				if (confidence == lastConfidence) {
					exAequo.add(docIdConfidence);
				} else {
					// The ranks are dense: confidences 3300, 3300 and 2000 give "1=" to the first
					// two documents and "2" to the third, with no rank skipped after a tie.
					nbRelevancesWritten += writeExAequoBuffer(catDocRelevanceWriter, exAequo, catId, relevance);
					// start new exAequo buffer
					relevance++;
					exAequo.clear();
					exAequo.add(docIdConfidence);
				}
				lastConfidence = confidence;
			}	
			// write remaining relevances
			nbRelevancesWritten += writeExAequoBuffer(catDocRelevanceWriter, exAequo, catId, relevance);
		}
		// These readers are closed only when every category has been processed without an
		// exception.
		this.extractionReader.close();
		if (this.tlaReader != null) {
			this.tlaReader.close();
		}
		this.documentMatchReader.close();
		catDocRelevanceWriter.close();
		logger.info("Calculating relevance ... wrote " + nbRelevancesWritten + " relevances to store");
	}
	
	/*
	 * write all buffered docs with the given relevance
	 * 
	 * special rule in case of ties: 
	 *   if several docs share the same relevance, all are written with the relevance followed by "="
	 */
	private int writeExAequoBuffer(CatDocRelevanceWriterLucene catDocRelevanceWriter, 
			List<DocIdConfidence> exAequo, String catId, int relevance) throws StorageException {
		int written = 0;
		// An empty buffer writes nothing; a single document gets the plain number, and several
		// tied documents each get the number followed by "=".
		if (!(exAequo.isEmpty())) {
			String relevanceStr = relevance + "";
			if (exAequo.size() > 1) {
				relevanceStr = relevance + "=";
			}
			for (DocIdConfidence docConf: exAequo) {
				written += 1;
				catDocRelevanceWriter.write(catId, docConf.docId, relevanceStr);
			}
		}
		return written;
	}
	
	/*
	 * Retrieves all categories associated to the given descriptors 
	 */
	@Override
	public PagedResult<CategoryWebTableRow> getCategoryWebInfoForDescriptors(String repository,
			CategoryWebTableSortConfig sortConfig, String userSelectedCatUID, 
			List<String> userSelectedDescriptors, int _pageNum, int _perPage) 
			throws InteractiveScoringAPIException {
		
		PagedResult<CategoryWebTableRow> result  = new PagedResult<CategoryWebTableRow>(0, _perPage, _pageNum, 1);
		
		try {
			this.createDocumentMatchReader(repository);
			Set<String> docIds = new HashSet<String>();
			for (String userSelectedDescriptor: userSelectedDescriptors) {
				// A document matched by several of the selected descriptors enters the set only
				// once.
				docIds.addAll(this.documentMatchReader.getDocIdsForDescriptor(userSelectedDescriptor));
			}
			
			List<CategoryWebTableRow> rows = this.calculateWebTableRows(docIds);
			result = sortAndSelectRows(sortConfig, rows, _pageNum, _perPage);
		} catch (StorageException e) {
			error("Unable to get CategoryWebTableRows for selected descriptors : " + e.getMessage());
		}
		
		return result;
	}


	/*
	 * Counts, for a set of docs, the docs per category path and the docs shared by each pair of category paths. 
	 */
	private List<CategoryWebTableRow> calculateWebTableRows(Collection<String> selectionDocIds) throws StorageException {
				
		// The first map counts selected documents per category path; the second counts selected
		// documents shared by each unordered pair of paths.
		Map<String, Integer> catNameOrPath2nbDocs = new HashMap<String, Integer>();
		Map<String, Integer> catPair2nbDoc = new HashMap<String, Integer>();
		for (String docId: selectionDocIds) {
			Map<String, String> catId2path = new HashMap<String, String>();
			List<DocumentMatchReader.CatIdWithPath> catIdsWithPath = this.documentMatchReader.getCatIdWithPathsForDoc(docId);
			for (DocumentMatchReader.CatIdWithPath catIdWithPath : catIdsWithPath) {
				String path = catIdWithPath.getPath();
				String catId = catIdWithPath.getCatId();
				// The pseudo categories add neither a count nor a pair.
				if (catId.equals("__ROOT__") || catId.equals("__NOCON__") || catId.equals("__UNCAT__")) {
					continue;
				}
				catId2path.put(catId, path);
				
				// do counts with paths instead of ids
				// this assumes category paths are unique
				Integer nbDoc = catNameOrPath2nbDocs.get(path);				
				if (nbDoc == null) {
					catNameOrPath2nbDocs.put(path, new Integer(1));
				} else {
					catNameOrPath2nbDocs.put(path, nbDoc + 1);
				}
			}
			// Sorting puts the smaller path first in every key, so the pair A/B and the pair B/A
			// share one counter; for example, a document in "Fruit" and "Apple" adds to
			// "Apple\tFruit".
			List<String> catPaths = new ArrayList<String>(catId2path.values());
			Collections.sort(catPaths);
			
			for (int ii = 0; ii < catPaths.size(); ii++) {
				String path1 = catPaths.get(ii);
				for (int jj = ii + 1; jj < catPaths.size(); jj++) {
					String path2 = catPaths.get(jj);
					assert(path1.compareTo(path2) < 1);
					String pathPairKey = path1 + InteractiveScoringAPI_Lucene.PATH_PAIR_KEY_SEPARATOR + path2;
					Integer nbSharedDocs = catPair2nbDoc.get(pathPairKey);
					if (nbSharedDocs == null) {
						nbSharedDocs = new Integer(0);
					} 
					catPair2nbDoc.put(pathPairKey, nbSharedDocs + 1);
				}
			}
		}
		// Rows come only from pairs, so if no selected document lies in two real categories, the
		// result is an empty list.
		List<CategoryWebTableRow> rows = new ArrayList<CategoryWebTableRow>(catPair2nbDoc.keySet().size());
		for (String catPathPair : catPair2nbDoc.keySet()) {
			List<String> pair = StringUtil.splitWithEscape(catPathPair, InteractiveScoringAPI_Lucene.PATH_PAIR_KEY_SEPARATOR);
			String catPath1 = pair.get(0);
			String catPath2 = pair.get(1); 
			CategoryWebTableRow row = new CategoryWebTableRow();
			row.setCatPath1(catPath1);
			row.setCatPath2(catPath2);
			// Both paths of a pair were counted in the first map for the same documents, so these
			// lookups find a value.
			int nbDocsCat1 = catNameOrPath2nbDocs.get(catPath1).intValue();
			int nbDocsCat2 = catNameOrPath2nbDocs.get(catPath2).intValue();
			int nbSharedDocs = catPair2nbDoc.get(catPathPair);
			assert(nbSharedDocs <= nbDocsCat1);
			assert(nbSharedDocs <= nbDocsCat2);			
			row.setNbDocsCat1( nbDocsCat1 );
			row.setNbDocsCat2( nbDocsCat2 );
			row.setNbSharedDocs( nbSharedDocs );
			rows.add(row);
		}
		
		return rows;
	}

	private PagedResult<CategoryWebTableRow> sortAndSelectRows(CategoryWebTableSortConfig sortConfig,
			List<CategoryWebTableRow> rows, int _pageNum, int _perPage) {
		PagedResult<CategoryWebTableRow> result = new PagedResult<CategoryWebTableRow>(0, _perPage, _pageNum, 1);
		List<CategoryWebTableRow> outputRows = new ArrayList<CategoryWebTableRow>();
		result.setList(outputRows);
		
		// Page numbers start at 1; for example, page 3 with 10 rows per page skips 30 rows and
		// returns rows at indices 30 to 39.
		int indexOfFirstItem = (_pageNum - 1) * _perPage;
					
		CategoryWebTableSortConfig.SortFieldParamValue sortField = sortConfig.getSortField();
		// With NONE, the rows keep the iteration order of the HashMap they were built from.
		if ( sortField != CategoryWebTableSortConfig.SortFieldParamValue.NONE ) {
			// BY_NB_SHARED_DOC is the fallback for any sort field the switch does not name.
			Comparator<CategoryWebTableRow> comparator = CategoryWebTableRow.BY_NB_SHARED_DOC;
			switch (sortField) {
			case nbSharedDocs:
				comparator = CategoryWebTableRow.BY_NB_SHARED_DOC;
				break;
			case category1:
				comparator = CategoryWebTableRow.BY_CATEGORY_1;
				break;
			case category2:
				comparator = CategoryWebTableRow.BY_CATEGORY_2;
				break;
			default:
				break;
			}
			if (sortConfig.getSortOrder() == CategoryWebTableSortConfig.SortOrderParamValue.descending) {
				// Descending order reverses whichever comparator was chosen above.
				comparator = Collections.reverseOrder(comparator);
			}
			Collections.sort(rows, comparator);
		}
		int k = 0;
		int j = 0;
		for (CategoryWebTableRow row : rows) {
			if (j++ < indexOfFirstItem) {  // before current page
				continue;
			}
			// k counts the rows on the page, and the row that would exceed _perPage stops the
			// loop.
			if (k++ >= _perPage) { // break if the max number of items per page is reached
				break;
			}
			outputRows.add(row);
		}
		result.setLastPage( PagedResult.lastPageNum(_perPage, rows.size() ) );
		// The total and the last page are computed from all rows, not only from the returned page.
		result.setTotalElem( rows.size() );
		return result;
	}
	
    /**
     * Logs the message, closes the document match reader while ignoring any close failure, and
     * always throws, so a caller's statements after the call do not run.
     */
    protected void error(String msg) throws InteractiveScoringAPIException
    {
		logger.error(msg);
		try
    	{
			this.documentMatchReader.close();
    	}
    	catch (StorageException ex) {
    	}
		
		throw new InteractiveScoringAPIException(msg);
    }
    
	public String getDocumentEncoding() {
		return documentEncoding;
	}

	public void setDocumentEncoding(String documentEncoding) {
		this.documentEncoding = documentEncoding;
	}

	/**
	 * A tab joins the two paths of a pair key in calculateWebTableRows, and
	 * StringUtil.splitWithEscape splits the key back into its two paths.
	 */
	public static final char PATH_PAIR_KEY_SEPARATOR = '\t';
	
	/**
	 * Main method for testing
	 * @param args
	 */
	public static void main(String[] args) {
		// Builds a sample category tree and an instance, and keeps neither of them.
		new CategoryInfo("Vegetables", Arrays.asList(new String[] {"vegetable", "veggie"}),
				new CategoryInfo("Root vegetables", Arrays.asList(new String[] {"root vegetables"}),
						new CategoryInfo("Carrot", Arrays.asList(new String[] {"carrot"}))),
				new CategoryInfo("Cabbage", Arrays.asList(new String[] {"cabbage"})),
				new CategoryInfo("Salad", Arrays.asList(new String[] {"salad", "salad vegetables"}),
						new CategoryInfo("Tomato", Arrays.asList(new String[] {"tomato"})),
						new CategoryInfo("Lettuce", Arrays.asList(new String[] {"lettuce"}))));
		new InteractiveScoringAPI_Lucene();
	}

    public ExtractionReaderLucene getExtractionReader() {
        return extractionReader;
    }

    /**
     * close() passes null here; a reader set from outside keeps its own storage path, because
     * createExtractionReader sets the path only on readers it builds itself.
     */
    public void setExtractionReader(ExtractionReaderLucene extractionReader) {
        this.extractionReader = extractionReader;
    }

    public TLAReaderLucene getTlaReader() {
        return tlaReader;
    }

    public void setTlaReader(TLAReaderLucene tlaReader) {
        this.tlaReader = tlaReader;
    }
}
