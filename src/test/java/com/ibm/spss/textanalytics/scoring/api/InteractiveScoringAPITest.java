/*
 * Tests an interactive scoring API against Lucene repositories on disk, printing most results and
 * asserting a few count invariants. A typical test builds a category tree with the category
 * builder and scores it with a linguistic resource. It then reads back per-category scores,
 * category-pair rows and pages of matching documents. State shared within a test lives in instance
 * fields: the repository path, the scoring and data display APIs built from the initial path, and
 * categoryName2id, which the build helpers fill and the scoring tests read. JUnit 4 creates a
 * fresh instance for each test method, so none of this state carries from one test to the next.
 * Categories must be built and scored before their scores or matching documents are read; several
 * tests instead read fixed session repositories as they already stand.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPIException;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DocInfoWithCats;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.Record;
import com.ibm.spss.textanalytics.extractor.RecordReaderLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests for the interactive scoring API against Lucene repositories on disk. A checked exception
 * from the API fails the test.
 */
public class InteractiveScoringAPITest {
	/**
	 * Default repository path. Instance fields are initialized in declaration order, so scoringAPI
	 * and dataDisplayAPI below receive this value before any test or helper reassigns the field.
	 */
	String repository ="C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
	/**
	 * Takes the repository path on every call rather than at construction, so its calls act on
	 * whatever this.repository holds at that moment.
	 */
	private CategoryBuilderAPI_Lucene categoryBuilderAPI = new CategoryBuilderAPI_Lucene(); 
	/**
	 * Constructed with the default path; tests still pass this.repository explicitly to its
	 * scoring and query methods.
	 */
	private InteractiveScoringAPI_Lucene scoringAPI = new InteractiveScoringAPI_Lucene (repository);
	DataDisplayAPI dataDisplayAPI = new DataDisplayAPI_Lucene(repository);
	private CategoryInfo root = null;
	/**
	 * Maps a category display name to the id returned by createCategory. Only top-level categories
	 * and the Pizza and Pasta subcategories are recorded, so get returns null for any other name
	 * or for a name not built in the current test.
	 */
	private Map<String, String> categoryName2id = new HashMap<String, String>();
	public	String myCorpus  = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData"
			+"\\Scoring\\test_data\\corpora\\food4students_noIDs.txt";

	/**
	 * Read by testScoreCategories_Music and by the scoring branch of
	 * test_getMatchingDocInfoForCategories_sort; the Food4Students tests use a local variable of
	 * the same name that points to a different resource file.
	 */
	public	String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
	private CategoryBuilderAPI.GetCategoriesConfig getTopLevelCatsConfig= new CategoryBuilderAPI.GetCategoriesConfig();

	/**
	 * Left empty because field initializers supply all per-test state; with a fresh instance per
	 * test, categoryName2id always starts empty.
	 */
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Replaces every category in the food repository with two top-level ones: Ethnic Food, with
	 * Pizza and Pasta as subcategories, and Vegetables. clearStore runs first so the ids stored in
	 * categoryName2id are the only categories present. A CategoryAPIException fails the test.
	 */
	private void buildTestCategories_Food4Students(){
		// Switches the whole instance to the food repository. clearStore and createCategory
		// receive this path per call, while scoringAPI and dataDisplayAPI were constructed earlier
		// with the default path.
		repository ="C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";

		// Constructor arguments after the descriptor list become subcategories. The lookups below
		// take getSubcatIds index 0 as Pizza and index 1 as Pasta, so they depend on that list
		// keeping this argument order.
		CategoryInfo ethnicFoods = new CategoryInfo("Ethnic Food", Arrays.asList( new String[]{"ethnic dishes" , "ethnic cuisine", "ethnic foods"}),
				new CategoryInfo("Pizza", Arrays.asList(new String[]{"pizza" , "pizza bar"})),
				new CategoryInfo("Pasta", Arrays.asList(new String[]{"pasta", "pasta options"})));	
				// Vegetables has a single descriptor and no subcategories.
				CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList(new String[]{"vegetables"}));
				try {
					this.categoryBuilderAPI.clearStore(this.repository);
					CategoryInfo cEthnicFood = this.categoryBuilderAPI.createCategory(this.repository, ethnicFoods);
					this.categoryName2id.put("Ethnic Food",cEthnicFood.getId());
					// The returned CategoryInfo carries its subcategories' ids, so their ids are
					// recorded without a separate lookup.
					this.categoryName2id.put("Pizza",cEthnicFood.getSubcatIds().get(0));
					this.categoryName2id.put("Pasta",cEthnicFood.getSubcatIds().get(1));
					CategoryInfo cVegetables = this.categoryBuilderAPI.createCategory(this.repository, vegetables);
					this.categoryName2id.put("Vegetables",cVegetables.getId());
				} catch (CategoryAPIException e) {
					Assert.assertTrue("" + e, false);
				}
	}
	
	/**
	 * Builds the same two-category tree as buildTestCategories_Food4Students in the food
	 * repository and records the same four ids. The only difference is one extra bracketed
	 * descriptor on Ethnic Food.
	 */
	private void buildTestCategories_Food4Students_TLA(){
		repository ="C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";

		// The fourth descriptor uses the bracketed form also found in the music categories, unlike
		// the plain terms that make up the rest of this tree.
		CategoryInfo ethnicFoods = new CategoryInfo("Ethnic Food", Arrays.asList( new String[]{"ethnic dishes" , "ethnic cuisine", "ethnic foods", "[price+less]"}),
				new CategoryInfo("Pizza", Arrays.asList(new String[]{"pizza" , "pizza bar"})),
				new CategoryInfo("Pasta", Arrays.asList(new String[]{"pasta", "pasta options"})));	
				CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList(new String[]{"vegetables"}));
				try {
					this.categoryBuilderAPI.clearStore(this.repository);
					CategoryInfo cEthnicFood = this.categoryBuilderAPI.createCategory(this.repository, ethnicFoods);
					this.categoryName2id.put("Ethnic Food",cEthnicFood.getId());
					this.categoryName2id.put("Pizza",cEthnicFood.getSubcatIds().get(0));
					this.categoryName2id.put("Pasta",cEthnicFood.getSubcatIds().get(1));
					CategoryInfo cVegetables = this.categoryBuilderAPI.createCategory(this.repository, vegetables);
					this.categoryName2id.put("Vegetables",cVegetables.getId());
				} catch (CategoryAPIException e) {
					Assert.assertTrue("" + e, false);
				}
	}
	@Test
	public void  buildTestCategories_Music(){
				// The descriptor list mixes plain terms, a starred pattern and several bracketed
				// forms, so a single category exercises several descriptor syntaxes when scored.
				CategoryInfo music = new CategoryInfo("Music", 
					Arrays.asList( new String[]{
									"music",
									"excellent", 
									"* storage *",
									"[design+<PositiveFeeling>]",
									"[music+.]",
									"[music]",
									"[sound quality+good]",
									}),
		
			new CategoryInfo("Music1", Arrays.asList(new String[]{"play music"})),
				new CategoryInfo("Music2", Arrays.asList(new String[]{ "music choice"})));	
		// The ids of Storage's three subcategories are not recorded; later code can reach only the
		// Storage top-level id by name.
		CategoryInfo storage = new CategoryInfo("Storage", Arrays.asList(new String[]{"storage"}),
				new CategoryInfo("Storage Capacity", Arrays.asList(new String[]{"storage capacity"})),
				new CategoryInfo("Capacity", Arrays.asList(new String[]{"capacity"})),
				new CategoryInfo("Space", Arrays.asList(new String[]{"space"})));
		CategoryInfo unknownPositive = new CategoryInfo(
				"Unknown+Positive",
				Arrays.asList(new String[]{
										 "[<Unknown>+<Positive>]"
										}));
		try {
			this.categoryBuilderAPI.clearStore(this.repository);
			CategoryInfo cMusic = this.categoryBuilderAPI.createCategory(this.repository, music);
			this.categoryName2id.put("Music",cMusic.getId());
			CategoryInfo cStorage = this.categoryBuilderAPI.createCategory(this.repository, storage);
			this.categoryName2id.put("Storage",cStorage.getId());
			CategoryInfo cUnknownPositive = this.categoryBuilderAPI.createCategory(this.repository, unknownPositive);
			this.categoryName2id.put("Unknown+Positive",cUnknownPositive.getId());
		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}
	}
	
	@Test
	public final void testBestHighlight() {
		try {
			// Readers are created lazily and only when absent, so repeated calls on the same API
			// reuse a reader that is already open.
			if (this.scoringAPI.getExtractionReader() == null) {
				this.scoringAPI.createExtractionReader();
			}
			final boolean USE_BEST_HIGHLIGHT = true;
			// Alternatives are joined by the <OR> token inside one string; the reader receives the
			// whole expression unparsed by the test.
			String orExpression = "meat choices  <OR> sandwich <OR> beef base";

		    // The same document index goes to both readers, so the two printed snippets describe
		    // the same document.
		    int nthDoc =183;
			String snippet=  this.scoringAPI.getExtractionReader().getDocForTerm(nthDoc, orExpression, USE_BEST_HIGHLIGHT);
			System.out.println("Concept Snippet:" +snippet);
			// The extraction reader is closed before the leadterm index and the TLA reader are
			// opened.
			scoringAPI.getExtractionReader().close();
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(this.repository);
			// A second reader over the "leadterm" index of the same repository path, built through
			// a storage manager. getDocTextForTerm takes it as its last argument.
			ExtractionIndexReaderLucene extractedtermIndexReader= new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();
			if (this.scoringAPI.getTlaReader() == null) {
				this.scoringAPI.createTLAReader();
			}
			// The first alternative joins two phrases with _+_, the same form used for the TLA
			// expression in testBestHighlightTL.
			String tlOrExpression = "sandwiches_+_need more <OR> beef base";
			
			snippet=  this.scoringAPI.getTlaReader().getDocTextForTerm(nthDoc,
																		tlOrExpression,
																		USE_BEST_HIGHLIGHT,
																		true, // colorize
																		extractedtermIndexReader);
			System.out.println("TLA snippet:" +snippet);
			this.scoringAPI.getTlaReader().close();
		} catch (StorageException e) {
			Assert.assertTrue("" + e, false);
		}
	}
	@Test
	public final void testBestHighlightTL() {
		try {
			final boolean USE_BEST_HIGHLIGHT = true;
			final boolean COLORIZE_CONCEPTS = false;
			// The field is reassigned before the new scoring API is constructed, so the API and
			// the storage manager below both use the new path. The API from the field initializer
			// is discarded.
			this.repository ="C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";
			this.scoringAPI = new InteractiveScoringAPI_Lucene (repository);
			this.myCorpus= "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData"
			+"\\Scoring\\test_data\\corpora\\portableMusic_q1.txt";
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(this.repository);
			ExtractionIndexReaderLucene extractedtermIndexReader= new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();

		    int nthDoc =357;
			if (this.scoringAPI.getTlaReader() == null) {
				this.scoringAPI.createTLAReader();
			}
			// Must follow createTLAReader, because getTlaReader returns null until a reader has
			// been created.
			this.scoringAPI.getTlaReader().setShowTLARuleNameInDocumentMarkup(true);
			String tlOrExpression = "look of the product_+_sleek  <OR> well";
			
			String snippet=  this.scoringAPI.getTlaReader().getDocTextForTerm(nthDoc,
					tlOrExpression,
					USE_BEST_HIGHLIGHT,
					COLORIZE_CONCEPTS,
					extractedtermIndexReader);
			System.out.println("TLA snippet:");
			System.out.println(snippet);
			this.scoringAPI.getTlaReader().close();
			// Guards the close. The reader was opened above, so it is non-null unless construction
			// threw, and any exception would already have left the try block.
			if (extractedtermIndexReader!= null) {
				extractedtermIndexReader.close();
			}
		} catch (StorageException e) {
			Assert.assertTrue("" + e, false);
		}
		
	}
	
	@Test
	/**
	 * Without linguistic resource generated by TLA Processor, so use only categories that consist only of concept terms.
	 * 
	 */
	public final void testScoreCategories_Food4Students_noTLA() {
		try {
			
			// Besides creating the categories, the helper switches this.repository to the food
			// repository. Every call below passes that field, so they all act on the food data.
			this.buildTestCategories_Food4Students();
			
			// This local shadows the field of the same name and points to the English opinions
			// resource instead of the default file.
			String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData"
			+"\\LinguisticResources\\applications\\English Opinions\\Opinions__(English).xml" ;
			// scoreCategories receives the resource's XML content as a string rather than a path,
			// so the whole file is read first.
			String linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
				
					InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
					// Relevance is requested here. test_calculateRelevance_Food4Students uses the
					// same setting before sorting documents by relevance.
					scoreConfig.setCalculateRelevance(true);
					System.out.println("Test scoreCategories");
	
					// Scoring runs before the score, pair and document queries below, which all
					// query the same repository for the categories built above.
					InteractiveScoringAPI.ScoreCategoriesResult scoreResult = this.scoringAPI.scoreCategories(
							this.repository,
							scoreConfig, 
							linguisticResourcesSPSSML);
	
			System.out.println("Nb docs: " +scoreResult.getNbDocuments() + " NbDocsUncategorized: " + scoreResult.getNbDocumentsUncategorized());
			// Uncategorized documents are a subset of all documents: with 100 documents, any count
			// from 0 to 100 passes.
			Assert.assertTrue(scoreResult.getNbDocuments() >=scoreResult.getNbDocumentsUncategorized());
				StorageManagerLucene storageEnv = new StorageManagerLucene();
				storageEnv.setStoragePath(this.repository);
				ExtractionIndexReaderLucene extractedtermIndexReader= new ExtractionIndexReaderLucene(storageEnv, "leadterm");
				extractedtermIndexReader.open();
				System.out.println("Test getCategoryScoresFromIds()");
				// Pasta and its parent Ethnic Food are listed together, so the pair table below
				// can report overlap between a subcategory and its parent.
				List<String> catIds = new ArrayList<String>();
				catIds.add(this.categoryName2id.get("Pasta"));
				catIds.add(this.categoryName2id.get("Ethnic Food"));
	
				List<InteractiveScoringAPI.CatScoreInfoTree> scores = this.scoringAPI.getCategoryScoresFromIds(this.repository, catIds);
				
				Assert.assertTrue("Expect non-empty results", !scores.isEmpty());
				for (InteractiveScoringAPI.CatScoreInfoTree score : scores ) {
					// getNbMatches may never exceed getNbMatchesR for the same category.
					Assert.assertTrue(score.getNbMatches() <= score.getNbMatchesR());
					// The per-descriptor counts are summed as an upper bound. A document matched
					// by two descriptors counts twice in the sum but once for the category:
					// descriptors matching documents {1,2} and {2,3} sum to 4, while the category
					// matches {1,2,3}, which is 3.
					int totalNbDescriptorMatches = 0;
					for (int nbDescriptorMatch: score.getDescriptorNbMatches()) {
						totalNbDescriptorMatches += nbDescriptorMatch;
					}
					Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
							score.getNbMatches() <= totalNbDescriptorMatches);
					System.out.println("Score for " +score.getId() + " " +score);
				}
				System.out.println("Test getCategoryWebInfoForCategories()");
				// The default sort configuration is used; the rows are checked only through the
				// per-row bound below.
				InteractiveScoringAPI.CategoryWebTableSortConfig sortConfig =new  InteractiveScoringAPI.CategoryWebTableSortConfig();
				// Requests page 1 with up to 1000 rows, enough to fetch every pair for a
				// two-category list in one call.
				PagedResult<CategoryWebTableRow > rowsResult = this.scoringAPI.getCategoryWebInfoForCategories(
						this.repository, sortConfig, catIds, 1, 1000);
				Assert.assertTrue("Expect scome category web table rows", rowsResult != null && rowsResult.getList().size() > 0);
				for (CategoryWebTableRow row: rowsResult.getList()) {
					// Shared documents cannot exceed either category's count: if cat1 has 40
					// documents and cat2 has 15, any shared count above 15 fails.
					Assert.assertTrue("Nb shared doscs cannot be greater than nbDocs for either of the categories in the pair",
							row.getNbSharedDocs() <=row.getNbDocsCat1() && row.getNbSharedDocs() <= row.getNbDocsCat2());
					System.out.println(row);
				}
				
				System.out.println("Test:getMatchingDocInfoForCategories()");
				DataDisplayAPI.DataDisplayConfig config = new DataDisplayAPI.DataDisplayConfig();
				// The leadterm reader opened above is passed in for snippet text. The config is
				// the default DataDisplayConfig, so no sort field is set.
				PagedResult<DocInfoWithCats> catDocInfos = this.dataDisplayAPI.getMatchingDocInfoForCategories(this.repository, config, catIds, 1,
						1000,  extractedtermIndexReader);
				for (DocInfoWithCats catDocInfo : catDocInfos.getList()) {
					System.out.println (catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet() + "\t" + catDocInfo.getMatchedCategoryPaths());
					
				}
				
				
				System.out.println("Test: getCategoryWebInfoForDescriptors()");
				// The query narrows to the single descriptor "pizza" within the Pizza category.
				// Its id comes from subcategory index 0 recorded by the build helper.
				List<String> userSelectedDescriptors = new ArrayList<String>();
				userSelectedDescriptors.add("pizza");
				String categoryContainingDescriptors =  this.categoryName2id.get("Pizza");
				rowsResult = this.scoringAPI.getCategoryWebInfoForDescriptors(this.repository, sortConfig, categoryContainingDescriptors,
						userSelectedDescriptors, 1, 1000);
				for (CategoryWebTableRow row: rowsResult.getList()) {
					Assert.assertTrue("Nb shared doscs cannot be greater than nbDocs for either of the categories in the pair",
							row.getNbSharedDocs() <=row.getNbDocsCat1() && row.getNbSharedDocs() <= row.getNbDocsCat2());
					System.out.println(row);
				}
				System.out.println("Test getMatchingDocInfoForDescriptors()");
				 // Page size 20, smaller than elsewhere, so the printed last page and total
				 // element count can differ from the number of rows shown on page 1.
				 catDocInfos = dataDisplayAPI.getMatchingDocInfoForDescriptors(this.repository, config, categoryContainingDescriptors, userSelectedDescriptors,
						 1, 20,  extractedtermIndexReader);
				 System.out.println("Last page number: " +catDocInfos.getLastPage());
				 System.out.println("Nb total elementts: " + catDocInfos.getTotalElem());

				 List<DocInfoWithCats> docInfosWithCats = catDocInfos.getList();
				 // Of the document queries in this test, only the descriptor-level page is
				 // asserted non-empty.
				 Assert.assertTrue("Expect non-empty results", !docInfosWithCats.isEmpty());

				 for (DocInfoWithCats catDocInfo : docInfosWithCats ) {
						System.out.println (catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet() +
								"\t" + "MatchedCatPaths:" + catDocInfo.getMatchedCategoryPaths());
					}
			} catch (InteractiveScoringAPIException e) {
				// Each checked exception is turned into a failed assertion whose message is the
				// exception text, so the failure report shows its cause.
				Assert.assertTrue("" + e, false);
			} catch (IOException e) {
				Assert.assertTrue("" + e, false);
			} catch (DataDisplayAPIException e) {
				Assert.assertTrue("" + e, false);
			} catch (StorageException e) {
				Assert.assertTrue("" + e, false);
			}
		}

		@Test 
		public void testScoreCategories_Music() {
			try { 
			buildTestCategories_Music();
		// Unlike the Food4Students tests, this one reads the resource path held in the instance
		// field.
		String linguisticResourcesSPSSML = FileUtils.readFile(this.linguisticResourcesSPSSMLFileName);
			
				InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
				scoreConfig.setCalculateRelevance(true);
				System.out.println("Test scoreCategories");

				InteractiveScoringAPI.ScoreCategoriesResult scoreResult = this.scoringAPI.scoreCategories(
						this.repository,
						scoreConfig, 
						linguisticResourcesSPSSML);

		System.out.println("Nb docs: " +scoreResult.getNbDocuments() + " NbDocsUncategorized: " + scoreResult.getNbDocumentsUncategorized());
		Assert.assertTrue(scoreResult.getNbDocuments() >=scoreResult.getNbDocumentsUncategorized());
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(this.repository);
			ExtractionIndexReaderLucene extractedtermIndexReader= new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();
			System.out.println("Test getCategoryScoresFromIds()");
			List<String> catIds = new ArrayList<String>();
			// Only the Music top-level id is queried; the Storage and Unknown+Positive ids
			// recorded by the builder are not used here.
			catIds.add(this.categoryName2id.get("Music"));

			List<InteractiveScoringAPI.CatScoreInfoTree> scores = this.scoringAPI.getCategoryScoresFromIds(this.repository, catIds);
			
			Assert.assertTrue("Expect non-empty results", !scores.isEmpty());
			for (InteractiveScoringAPI.CatScoreInfoTree score : scores ) {
				Assert.assertTrue(score.getNbMatches() <= score.getNbMatchesR());
				int totalNbDescriptorMatches = 0;
				for (int nbDescriptorMatch: score.getDescriptorNbMatches()) {
					totalNbDescriptorMatches += nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches() <= totalNbDescriptorMatches);
				System.out.println("Score for " +score.getId() + " " +score);
			}
			System.out.println("Test getCategoryWebInfoForCategories()");
			InteractiveScoringAPI.CategoryWebTableSortConfig sortConfig =new  InteractiveScoringAPI.CategoryWebTableSortConfig();
			PagedResult<CategoryWebTableRow > rowsResult = this.scoringAPI.getCategoryWebInfoForCategories(
					this.repository, sortConfig, catIds, 1, 1000);
			// Unlike the food test, the pair result is not asserted non-empty, so a
			// single-category list with no rows still passes.
			for (CategoryWebTableRow row: rowsResult.getList()) {
				Assert.assertTrue("Nb shared doscs cannot be greater than nbDocs for either of the categories in the pair",
						row.getNbSharedDocs() <=row.getNbDocsCat1() && row.getNbSharedDocs() <= row.getNbDocsCat2());
				System.out.println(row);
			}
			
			System.out.println("Test:getMatchingDocInfoForCategories()");
			DataDisplayAPI.DataDisplayConfig dataDisplayConfig = new DataDisplayAPI.DataDisplayConfig();
			PagedResult<DocInfoWithCats> catDocInfos = this.dataDisplayAPI.getMatchingDocInfoForCategories(this.repository, dataDisplayConfig, catIds, 1,
					1000,  extractedtermIndexReader);
			for (DocInfoWithCats catDocInfo : catDocInfos.getList()) {
				// Relevance is printed per document; it was requested through
				// setCalculateRelevance(true) before scoring.
				System.out.println (catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet() + "\t" + catDocInfo.getMatchedCategoryPaths()+"\t"+catDocInfo.getRelevance());
				
			}
			System.out.println("Test:getMatchingDocInfoForCategories_No_Concepts_Extracted()");
			List<String> pseudoCatIds = new ArrayList<String>();
			// pseudo category id for documents with no extracted concepts
			pseudoCatIds.add("__NOCON__");
			// The same reader, config and page bounds as the real-category call are reused, so
			// only the id list differs between the two outputs.
			catDocInfos = this.dataDisplayAPI.getMatchingDocInfoForCategories(this.repository, dataDisplayConfig, pseudoCatIds, 1,
					1000,  extractedtermIndexReader);
			for (DocInfoWithCats catDocInfo : catDocInfos.getList()) {
				System.out.println (catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet() + "\t" + catDocInfo.getMatchedCategoryPaths());
			}
			
			System.out.println("Testing In column display for TLs ");
			// A standalone TLA reader is opened on the repository path, independent of the scoring
			// API's own TLA reader, and closed at the end of the test.
			TLAReaderLucene tlaReader =new TLAReaderLucene();
			tlaReader.setStoragePath(this.repository);
			tlaReader.open();
			int maxPerPage = 500;
			int pageNum = 1;
		
			// Requests term-level entries sorted ascending on the BY_TL_CONCEPT1 key; page 1 with
			// up to 500 entries.
			TLATopMostFreqConfig config =new TLATopMostFreqConfig();
			config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
			config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
			config.setSortKind(TopMostFreqConfig.SortKind.BY_TL_CONCEPT1);
			PagedResult<TLAInfo> result= tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
			List<TLAInfo> docInfos = result.getList();
			for (TLAInfo tlaInfo: docInfos) {
				// Every entry is printed, and entries flagged as a descriptor or as part of a
				// category rule get a prefix first, so flagged and unflagged entries appear
				// together.
				if (tlaInfo.isDescriptor() || tlaInfo.isInCategoryRule()) {
					System.out.print("In-Rule or In-Cateogry flagged TL: ");
				} 
				System.out.println(tlaInfo);
			}
			tlaReader.close();
		} catch (InteractiveScoringAPIException e) {
			Assert.assertTrue("" + e, false);
		} catch (IOException e) {
			Assert.assertTrue("" + e, false);
		} catch (DataDisplayAPIException e) {
			Assert.assertTrue("" + e, false);
		} catch (StorageException e) {
			Assert.assertTrue("" + e, false);
		}
		
	}
	
		@Test 
		public final void testCorpusReader() {
			RecordReaderLucene corpusReader = new RecordReaderLucene(this.repository);
			System.out.println("Nb docs in corpus:" + corpusReader.getNbRecords());
			Record rec = null;
			int i =0;
			int maxDocs = 1000;
			// getNextRecord runs before the limit check, and i++ compares the old value. Records
			// print while i is 0 through 999, which is 1000 records. At i == 1000 one more record
			// is fetched and discarded. A null record ends the loop earlier with fewer records.
			while (( rec  = corpusReader.getNextRecord()) != null && i++ < maxDocs) { 
				System.out.println(rec.getText());
			}
			corpusReader.close();
		}
		@Test
		public void test_calculateRelevance_Food4Students() {
			try {
				buildTestCategories_Food4Students();
				String linguisticResourcesSPSSMLFileName = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData"
					+"\\LinguisticResources\\applications\\English Opinions\\Opinions__(English).xml" ;
				String linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
				InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
				scoreConfig.setCalculateRelevance(true);
				System.out.println("Score Categories");
	
				InteractiveScoringAPI.ScoreCategoriesResult scoreResult = this.scoringAPI.scoreCategories(
						this.repository,
						scoreConfig,
						linguisticResourcesSPSSML);
	
			System.out.println("Nb docs: " +scoreResult.getNbDocuments() + " NbDocsUncategorized: " + scoreResult.getNbDocumentsUncategorized());
		
			System.out.println("Test:getMatchingDocInfoForCategories()");
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(this.repository);
			ExtractionIndexReaderLucene extractedtermIndexReader= new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			extractedtermIndexReader.open();
			List<String> catIds = new ArrayList<String>();
			catIds.add(this.categoryName2id.get("Vegetables"));
			DataDisplayAPI.DataDisplayConfig config = new DataDisplayAPI.DataDisplayConfig();
			// Sorting by relevance needs relevance values, which setCalculateRelevance(true)
			// requested before scoring.
			config.setSortField(DataDisplayAPI.DataDisplaySortConfig.Field.relevance);
			PagedResult<DocInfoWithCats> catDocInfos = this.dataDisplayAPI.getMatchingDocInfoForCategories(this.repository, config, catIds, 1,
					1000,  extractedtermIndexReader);
			for (DocInfoWithCats catDocInfo : catDocInfos.getList()) {
				System.out.println (catDocInfo.getDocId() + "\t" + catDocInfo.getSnippet() + "\t" + catDocInfo.getMatchedCategoryPaths()+"\t"+catDocInfo.getRelevance());
				
			}
			
			String userSelectedCatId = this.categoryName2id.get("Vegetables");
			List<String> descriptors= new ArrayList<String>();
			descriptors.add("vegetables");
			// The descriptor-level result is fetched but not inspected, so this step passes
			// whenever the call raises no checked exception.
			catDocInfos = dataDisplayAPI.getMatchingDocInfoForDescriptors(this.repository, config, userSelectedCatId, descriptors,
					 1, 1000,  extractedtermIndexReader);
				// The leadterm reader is closed only after its last use by both document queries.
				extractedtermIndexReader.close();

			} catch (InteractiveScoringAPIException e) {
				Assert.assertTrue("" + e, false);
			} catch (IOException e) {
				Assert.assertTrue("" + e, false);
			} catch (StorageException e) {
				Assert.assertTrue("" + e, false);
			} catch (DataDisplayAPIException e) {
				Assert.assertTrue("" + e, false);
			}
		}
	
		@Test 
		public void testTL_In_Column() throws StorageException {
				System.out.println("Testing In column display for TLs ");
				TLAReaderLucene tlaReader =new TLAReaderLucene();
				tlaReader.setStoragePath(this.repository);
				tlaReader.open();
				int maxPerPage = 500;
				int pageNum = 1;
			
				TLATopMostFreqConfig config =new TLATopMostFreqConfig();
				config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
				config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
				config.setSortKind(TopMostFreqConfig.SortKind.BY_TL_CONCEPT1);
				PagedResult<TLAInfo> result= tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
				List<TLAInfo> docInfos = result.getList();
				for (TLAInfo tlaInfo: docInfos) {
					// Unflagged entries are skipped entirely here, while testScoreCategories_Music
					// prints them without a prefix.
					if (tlaInfo.isDescriptor() || tlaInfo.isInCategoryRule()) {
						System.out.print("In-Rule or In-Cateogry flagged TL: ");
						System.out.println(tlaInfo);

					} 
				}
				tlaReader.close();
		}
		@Test
		public void test_getCategories_SORT_BY_NBDOCSR() throws CategoryAPIException {
			// Calling the other test method directly repeats its clearing and rebuilding of the
			// default repository, so its categories and scores exist before getCategories runs.
			testScoreCategories_Music();
			CategoryBuilderAPI.GetCategoriesConfig config=new CategoryBuilderAPI.GetCategoriesConfig();
			config.setShowSubcats(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(false);
			config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDocsR);
			config.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
			// buildTestCategories_Music leaves three top-level categories after clearing, fewer
			// than this page size, so one page can hold them all.
			int _perPage= 10;
			PagedResult<CategoryInfo> topLevelCategories = this.categoryBuilderAPI.getCategories(this.repository, config , 1, _perPage);
			List<String> toplevelNames = new ArrayList<String>();
			for(CategoryInfo cat: topLevelCategories.getList()) {
				toplevelNames.add(cat.getName());
				System.out.println(cat.toJSON_Formatted());
			
			}
			 
		}
			
			@Test
		public void test_getMatchingDocInfoForCategories_sort() {
			try {
				// This local path shadows the field. Every call below receives it explicitly,
				// while this.scoringAPI and this.dataDisplayAPI were constructed with the default
				// path.
				String repository = "\\\\fileshare.example\\public\\alice\\fromBob\\getScores\\ta_session_09b4d597ec0637dd00000156360f6c818000";
				System.out.println("Test getCategoryScoresFromIds()");
				List<String> catIds = new ArrayList<String>();
				catIds.add("55961c5:156360f619e:-7fd6");
				// With doScore false the block is skipped, so the test reads the categories and
				// scores already stored in the session repository without building or scoring
				// anything.
				boolean doScore = false;
				if (doScore) {
					buildTestCategories_Music();
					String linguisticResourcesSPSSML = FileUtils.readFile(this.linguisticResourcesSPSSMLFileName);
					InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
					scoreConfig.setCalculateRelevance(true);
					System.out.println("Test scoreCategories");
					
					InteractiveScoringAPI.ScoreCategoriesResult scoreResult = this.scoringAPI.scoreCategories(
								repository,
								scoreConfig,
								linguisticResourcesSPSSML);
				
					System.out.println("Nb docs: " +scoreResult.getNbDocuments() + " NbDocsUncategorized: " + scoreResult.getNbDocumentsUncategorized());
					Assert.assertTrue(scoreResult.getNbDocuments() >=scoreResult.getNbDocumentsUncategorized());
				
				}
				StorageManagerLucene storageEnv = new StorageManagerLucene();
				storageEnv.setStoragePath(repository);
				ExtractionIndexReaderLucene extractedtermIndexReader= new ExtractionIndexReaderLucene(storageEnv, "leadterm");
				extractedtermIndexReader.open();
				
				System.out.println("Test getCategoryScoresFromIds()");
				CategoryBuilderAPI.GetCategoriesConfig config=new CategoryBuilderAPI.GetCategoriesConfig();
				config.setShowSubcats(true);
				config.setShowDescriptors(false);
				config.setShowNbDescriptors(false);
				config.setShowNbDescriptorsR(false);
				config.setShowSubcatIds(false);
				config.setShowNbSubcatsR(false);
				config.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.name);
				config.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.ascending);
				CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
				int _perPage= 100;
				// Fetches a name-sorted first page of up to 100 categories. Only a category whose
				// name equals "Music" exactly has its id appended, so catIds holds the fixed id
				// plus zero or more found ids.
				PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config , 1, _perPage);
				List<String> toplevelNames = new ArrayList<String>();
				for(CategoryInfo cat: topLevelCategories.getList()) {
					toplevelNames.add(cat.getName());
					if (cat.getName().equals("Music")) {
						catIds.add(cat.getId());
						System.out.println("Found category:" + cat.getName());
					}
				}
				List<InteractiveScoringAPI.CatScoreInfoTree> scores = this.scoringAPI.getCategoryScoresFromIds(repository, catIds);
				
				// This is the only assertion that fails on an empty score list; the invariant
				// checks inside the loop are the same as in the scoring tests.
				Assert.assertTrue("Expect non-empty results", !scores.isEmpty());
				for (InteractiveScoringAPI.CatScoreInfoTree score : scores ) {
					Assert.assertTrue(score.getNbMatches() <= score.getNbMatchesR());
					int totalNbDescriptorMatches = 0;
					for (int nbDescriptorMatch: score.getDescriptorNbMatches()) {
						totalNbDescriptorMatches += nbDescriptorMatch;
					}
					Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
							score.getNbMatches() <= totalNbDescriptorMatches);
					System.out.println("Score for " +score.getId() + " " +score);
				}
 
				
				System.out.println("Test:getMatchingDocInfoForCategories()");
				DataDisplayAPI.DataDisplayConfig dataDisplayConfig = new DataDisplayAPI.DataDisplayConfig();
				// Documents are ordered by how many categories they match, highest first.
				// Categories and relevance are enabled because both are printed for each document
				// below.
				dataDisplayConfig.setSortField(DataDisplayAPI.DataDisplaySortConfig.Field.nbCategory);
				dataDisplayConfig.setSortOrder(DataDisplayAPI.DataDisplaySortConfig.Order.descending);
				dataDisplayConfig.setShowCategories(true);
				dataDisplayConfig.setShowRelevance(true);
				System.out.println(dataDisplayConfig.toJSON());
				int pageSize = 30;
				// Four requests of 30 documents each, covering ranks 1 to 120 when that many
				// documents match; each printed line shows the page number and the reported last
				// page.
				for ( int pageNum = 1; pageNum < 5; pageNum++) {
					PagedResult<DocInfoWithCats> catDocInfos = this.dataDisplayAPI.getMatchingDocInfoForCategories(repository, dataDisplayConfig, catIds, pageNum ,
							pageSize,  extractedtermIndexReader);
					System.out.println("PAGENUM: " + pageNum + " LAST PAGE:" + catDocInfos.getLastPage());
					for (DocInfoWithCats catDocInfo : catDocInfos.getList()) {
						// NbCats is the size of the matched-path list, so the printed values can
						// be compared with the descending nbCategory sort, for example a document
						// with 3 before one with 1.
						System.out.println ("NbCats:" + catDocInfo.getMatchedCategoryPaths().size() + "\t" + catDocInfo.getDocId() +
								"\t" + catDocInfo.getSnippet() + "\t" + catDocInfo.getMatchedCategoryPaths()+"\t"+catDocInfo.getMatchedCategoryIds()+ "\t"+catDocInfo.getRelevance());
						
					}
				}
			} catch (InteractiveScoringAPIException e) {
				Assert.assertTrue("" + e, false);
			} catch (IOException e) {
				Assert.assertTrue("" + e, false);
			} catch (DataDisplayAPIException e) {
				Assert.assertTrue("" + e, false);
			} catch (StorageException e) {
				Assert.assertTrue("" + e, false);
			} catch (CategoryAPIException e) {
				Assert.assertTrue("" + e, false);
			}
		}
			@Test
			public final void test_GetCategoryScoresFromIds() {
				// This local path shadows the field and is passed explicitly to
				// getCategoryScoresFromIds.
				String repository = "\\\\fileshare.example\\public\\alice\\fromBob\\getScores\\ta_session_09b4d597ec0637dd00000156360f6c818000";
			System.out.println("Test getCategoryScoresFromIds()");
			List<String> catIds = new ArrayList<String>();
			catIds.add("55961c5:156360f619e:-7fe9");
			List<InteractiveScoringAPI.CatScoreInfoTree> scores;
			try {
				scores = this.scoringAPI.getCategoryScoresFromIds(repository, catIds);
			
			for (InteractiveScoringAPI.CatScoreInfoTree score : scores ) {
				Assert.assertTrue(score.getNbMatches() <= score.getNbMatchesR());
				int totalNbDescriptorMatches = 0;
				for (int nbDescriptorMatch: score.getDescriptorNbMatches()) {
					totalNbDescriptorMatches += nbDescriptorMatch;
				}
				Assert.assertTrue("A category matches the union of the the document sets matched by each descriptor",
						score.getNbMatches() <= totalNbDescriptorMatches);
				System.out.println("Score for " +score.getId() + " " +score);
			}
			} catch (InteractiveScoringAPIException e) {
				Assert.assertTrue("" + e, false);
			}
		}
			@Test
			public void test_getMatchingDocInfoForCategories_noScore() {
				try {
					String repository = "\\\\fileshare.example\\public\\alice\\fromBob\\getScores\\ta_session_09b4d597ec0637dd00000156360f6c818000";
					List<String> catIds = new ArrayList<String>();
					catIds.add("55961c5:156360f619e:-7fd6");	
					StorageManagerLucene storageEnv = new StorageManagerLucene();
					storageEnv.setStoragePath(repository);
					ExtractionIndexReaderLucene extractedtermIndexReader= new ExtractionIndexReaderLucene(storageEnv, "leadterm");
					extractedtermIndexReader.open();
					System.out.println("Test:getMatchingDocInfoForCategories()");
					DataDisplayAPI.DataDisplayConfig dataDisplayConfig = new DataDisplayAPI.DataDisplayConfig();
					dataDisplayConfig.setSortField(DataDisplayAPI.DataDisplaySortConfig.Field.nbCategory);
					dataDisplayConfig.setSortOrder(DataDisplayAPI.DataDisplaySortConfig.Order.descending);
					dataDisplayConfig.setShowCategories(true);
					dataDisplayConfig.setShowRelevance(true);
					System.out.println(dataDisplayConfig.toJSON());
					int pageSize = 30;
					PagedResult<DocInfoWithCats> catDocInfos;
					// With maxPages at 1 the loop runs once. Raising it requests further pages of
					// the same size through the same reader.
					int maxPages =1;
					for ( int pageNum = 1; pageNum <= maxPages; pageNum++) {
						 catDocInfos = this.dataDisplayAPI.getMatchingDocInfoForCategories(repository, dataDisplayConfig, catIds, pageNum ,
								pageSize,  extractedtermIndexReader);
						System.out.println("PAGENUM: " + pageNum + " LAST PAGE:" + catDocInfos.getLastPage());
						for (DocInfoWithCats catDocInfo : catDocInfos.getList()) {
							System.out.println ("NbCats:" + catDocInfo.getMatchedCategoryPaths().size() + "\t" + catDocInfo.getDocId() +
									"\t" + catDocInfo.getSnippet() + "\t" + catDocInfo.getMatchedCategoryPaths()+"\t"+catDocInfo.getMatchedCategoryIds()+ "\t"+catDocInfo.getRelevance());
							
						}
					}
					// The leadterm reader is closed only after the last page has been fetched.
					extractedtermIndexReader.close();
				} catch (DataDisplayAPIException e) {
					Assert.assertTrue("" + e, false);
				} catch (StorageException e) {
					Assert.assertTrue("" + e, false);
				}
			}

	
	}
