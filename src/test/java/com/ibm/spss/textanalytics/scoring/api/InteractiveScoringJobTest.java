package com.ibm.spss.textanalytics.scoring.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.CategoryWebTableRow;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;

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

	static final String[] TEXTS = { "Good apple and pears.", "Good apple juice.", "Bad pears.", "Nice weather." };
	// per document: concept, type
	static final String[][] CONCEPTS = { { "good", "Positive", "apple", "Unknown", "pears", "Unknown" },
			{ "good", "Positive", "apple", "Unknown" }, { "bad", "Negative", "pears", "Unknown" }, { "weather", "Unknown" } };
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
		ExtractionWriterLucene writer = new ExtractionWriterLucene();
		writer.setStoragePath(repository);
		writer.open();
		TLAWriterLucene tlaWriter = new TLAWriterLucene();
		tlaWriter.setStoragePath(repository);
		tlaWriter.open();
		for (int doc = 0; doc < TEXTS.length; doc++) {
			String text = TEXTS[doc] + "\n\n";
			List<XtrRecordApi> records = new ArrayList<XtrRecordApi>();
			for (int i = 0; i < CONCEPTS[doc].length; i += 2) {
				int begin = text.toLowerCase().indexOf(CONCEPTS[doc][i]);
				XtrRecord record = new XtrRecord();
				record.init(CONCEPTS[doc][i], "" + begin, "" + (begin + CONCEPTS[doc][i].length()), "en", "1", CONCEPTS[doc][i + 1], null, "0");
				records.add(record);
			}
			XtrResultStorageUpdater result = new XtrResultStorageUpdater();
			result.setXtrRecord(records);
			writer.indexOneDoc(result, Integer.toString(doc), text);
			// one pattern of the first two concepts
			List<TLARecord> tlas = new ArrayList<TLARecord>();
			if (records.size() > 1) {
				XtrRecordApi first = records.get(0), second = records.get(1);
				TLARecordMultiSlots tla = new TLARecordMultiSlots("Opinions", "Topic + Opinion", text.substring(first.getOffsetBegin(), second.getOffsetEnd()),
						first.getOffsetBegin(), second.getOffsetEnd(), "1");
				tla.addSlot(first.getConcept(), first.getTypeName(), first.getOffsetBegin(), first.getOffsetEnd());
				tla.addSlot(second.getConcept(), second.getTypeName(), second.getOffsetBegin(), second.getOffsetEnd());
				tlas.add(tla);
			}
			result.setTLARecord(tlas);
			tlaWriter.indexOneDoc(result, Integer.toString(doc), text);
		}
		writer.close();
		tlaWriter.close();
		new StorageUpdaterLucene().updateStorage(repository, null);

		CategoryBuilderAPI_Lucene categoryAPI = new CategoryBuilderAPI_Lucene();
		categoryAPI.createCategoryStore(repository);
		fruit = categoryAPI.createCategory(repository, new CategoryInfo("Fruit", Arrays.asList("apple"),
				new CategoryInfo("Pears", Arrays.asList("pears"))));
		mood = categoryAPI.createCategory(repository, new CategoryInfo("Mood", Arrays.asList("good")));

		InteractiveScoringAPI.ScoreConfig config = new InteractiveScoringAPI.ScoreConfig();
		config.setCalculateRelevance(true);
		InteractiveScoringAPI.ScoreCategoriesResult result = api.scoreCategories(repository, config, RESOURCES);
		Assert.assertEquals(4, result.getNbDocuments());
		Assert.assertEquals(1, result.getNbDocumentsUncategorized());
	}

	@Test
	public void testScoreCategoriesIntoDocMatch() throws Exception {
		DocumentMatchReaderLucene docMatch = new DocumentMatchReaderLucene(repository);
		docMatch.open();
		Assert.assertEquals(Arrays.asList("0", "1"), sorted(docMatch.getDocIdsForCategory(fruit.getId())));
		Assert.assertEquals(Arrays.asList("0", "2"), sorted(docMatch.getDocIdsForCategory(fruit.getSubcatIds().get(0))));
		Assert.assertEquals(Arrays.asList("0", "1"), sorted(docMatch.getDocIdsForCategory(mood.getId())));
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
		Assert.assertEquals("1", relevance.getRelevance(fruit.getId(), "1"));
		Assert.assertEquals("2", relevance.getRelevance(fruit.getId(), "0"));
		relevance.close();
	}

	@Test
	public void testCategoryScoreTree() throws Exception {
		List<InteractiveScoringAPI.CatScoreInfoTree> trees = api.getCategoryScoresFromIds(repository, Arrays.asList(fruit.getId()));
		InteractiveScoringAPI.CatScoreInfoTree tree = trees.get(0);
		Assert.assertEquals(2, tree.getNbMatches());
		Assert.assertEquals(3, tree.getNbMatchesR());
		Assert.assertEquals(Arrays.asList(2), tree.getDescriptorNbMatches());
		Assert.assertEquals(2, tree.getSubcats().get(0).getNbMatches());
	}

	@Test
	public void testCategoryWebTable() throws Exception {
		PagedResult<CategoryWebTableRow> rows = api.getCategoryWebInfoForCategories(repository,
				new InteractiveScoringAPI.CategoryWebTableSortConfig(), Arrays.asList(fruit.getId(), mood.getId()), 1, 10);
		Assert.assertEquals(3, rows.getTotalElem());
		// sorted by number of shared documents, the largest first
		CategoryWebTableRow first = rows.getList().get(0);
		Assert.assertEquals(2, first.getNbSharedDocs());
		Assert.assertEquals(Arrays.asList("Fruit", "Mood"), Arrays.asList(first.getCatPath1(), first.getCatPath2()));
	}

	static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		Collections.sort(copy);
		return copy;
	}
}
