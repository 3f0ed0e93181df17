/*
 * Before each test, setUp writes four documents, updates storage without synonym rules and creates
 * a category store. The store holds Fruit (descriptor apple, with subcategory Pears on pears) and
 * Mood (descriptor good). setUp then scores all categories with relevance turned on. Each test
 * reads a different output of that scoring: document matches, relevance ranks, score trees or the
 * category web table. JUnit makes a new instance per test, so the fields and the api object are
 * fresh each time.
 */
package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkJobRepository;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Scores the categories of a small extraction repository (written through the extraction writer,
 * its categories made through the category API) with InteractiveScoringAPI_Lucene, then reads
 * the document matches, the relevance ranks, the score trees and the category web table.
 */
public class InteractiveScoringJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The fourth document's only concept, weather, matches no category, which makes it the single
	 * uncategorized document.
	 */
	static final String[] TEXTS = { "Good apple and pears.", "Good apple juice.", "Bad pears.", "Nice weather." };
	// per document: concept, type
	static final String[][] CONCEPTS = { { "good", "Positive", "apple", "Unknown", "pears", "Unknown" },
			{ "good", "Positive", "apple", "Unknown" }, { "bad", "Negative", "pears", "Unknown" }, { "weather", "Unknown" } };
	/**
	 * The resources declare the three types used in CONCEPTS.
	 */
	static final String RESOURCES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><spssml lang=\"en\"><types>"
			+ "<type id=\"y1\" name=\"Unknown\"/><type id=\"y2\" name=\"Positive\"/><type id=\"y3\" name=\"Negative\"/></types></spssml>";

	String repository;
	InteractiveScoringAPI_Lucene api = new InteractiveScoringAPI_Lucene();
	CategoryInfo fruit;
	CategoryInfo mood;

	@Before
	public void setUp() throws Exception {
		// the scoring working directory goes two levels above the repository (<root>/tmp)
		repository = folder.newFolder("sessions", "s1").getAbsolutePath();
		LinkJobRepository.writeRecords(repository, TEXTS, CONCEPTS);
		// Passing null applies no synonym rules, so apple and pears keep their own lead terms.
		new StorageUpdaterLucene().updateStorage(repository, null);

		CategoryBuilderAPI_Lucene categoryAPI = new CategoryBuilderAPI_Lucene();
		categoryAPI.createCategoryStore(repository);
		// Fruit is created with its subcategory in one call; the returned CategoryInfo carries the
		// ids used by the tests.
		fruit = categoryAPI.createCategory(repository, new CategoryInfo("Fruit", Arrays.asList("apple"),
				new CategoryInfo("Pears", Arrays.asList("pears"))));
		mood = categoryAPI.createCategory(repository, new CategoryInfo("Mood", Arrays.asList("good")));

		InteractiveScoringAPI.ScoreConfig config = new InteractiveScoringAPI.ScoreConfig();
		config.setCalculateRelevance(true);
		InteractiveScoringAPI.ScoreCategoriesResult result = api.scoreCategories(repository, config, RESOURCES);
		Assert.assertEquals(4, result.getNbDocuments());
		// Only document 3 ends up in no category.
		Assert.assertEquals(1, result.getNbDocumentsUncategorized());
	}

	@Test
	public void testScoreCategoriesIntoDocMatch() throws Exception {
		DocumentMatchReaderLucene docMatch = new DocumentMatchReaderLucene(repository);
		docMatch.open();
		// Results are sorted before comparing, because their order isn't asserted.
		Assert.assertEquals(Arrays.asList("0", "1"), sorted(docMatch.getDocIdsForCategory(fruit.getId())));
		// The first subcategory id is Pears, whose term appears in documents 0 and 2.
		Assert.assertEquals(Arrays.asList("0", "2"), sorted(docMatch.getDocIdsForCategory(fruit.getSubcatIds().get(0))));
		Assert.assertEquals(Arrays.asList("0", "1"), sorted(docMatch.getDocIdsForCategory(mood.getId())));
		// The special __UNCAT__ id holds document 3 alone, and __ROOT__ below holds every
		// document.
		Assert.assertEquals(Arrays.asList("3"), docMatch.getDocIdsForCategory("__UNCAT__"));
		Assert.assertEquals(Arrays.asList("0", "1", "2", "3"), sorted(docMatch.getDocIdsForCategory("__ROOT__")));
		Assert.assertEquals(Arrays.asList("0", "2"), sorted(docMatch.getDocIdsForDescriptor("pears")));
		docMatch.close();
	}

	@Test
	public void testRelevance() throws Exception {
		// "apple" in a document of 2 concepts beats "apple" in a document of 3
		CatDocRelevanceReaderLucene relevance = new CatDocRelevanceReaderLucene(repository);
		relevance.open();
		// Ranks come back as strings, with rank "1" the most relevant.
		Assert.assertEquals("1", relevance.getRelevance(fruit.getId(), "1"));
		Assert.assertEquals("2", relevance.getRelevance(fruit.getId(), "0"));
		relevance.close();
	}

	@Test
	public void testCategoryScoreTree() throws Exception {
		List<InteractiveScoringAPI.CatScoreInfoTree> trees = api.getCategoryScoresFromIds(repository, Arrays.asList(fruit.getId()));
		InteractiveScoringAPI.CatScoreInfoTree tree = trees.get(0);
		// Fruit matches documents 0 and 1 itself; counting its subcategory adds document 2, giving
		// 3.
		Assert.assertEquals(2, tree.getNbMatches());
		Assert.assertEquals(3, tree.getNbMatchesR());
		// One entry per descriptor: apple matches 2 documents.
		Assert.assertEquals(Arrays.asList(2), tree.getDescriptorNbMatches());
		Assert.assertEquals(2, tree.getSubcats().get(0).getNbMatches());
	}

	@Test
	public void testCategoryWebTable() throws Exception {
		PagedResult<CategoryWebTableRow> rows = api.getCategoryWebInfoForCategories(repository,
				new InteractiveScoringAPI.CategoryWebTableSortConfig(), Arrays.asList(fruit.getId(), mood.getId()), 1, 10);
		// The web table has three rows; Fruit and Mood share documents 0 and 1, which gives the
		// first row its 2.
		Assert.assertEquals(3, rows.getTotalElem());
		// sorted by number of shared documents, the largest first
		CategoryWebTableRow first = rows.getList().get(0);
		Assert.assertEquals(2, first.getNbSharedDocs());
		Assert.assertEquals(Arrays.asList("Fruit", "Mood"), Arrays.asList(first.getCatPath1(), first.getCatPath2()));
	}

	/**
	 * The copy is sorted and the argument left as it is, so lists the readers return are never
	 * modified.
	 */
	static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}
}
