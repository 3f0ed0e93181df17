/*
 * Checks which documents each kind of selection returns, and their highlighted text, through the
 * Lucene data display API. setUp reuses the cluster test repository and writes the category and
 * descriptor matches named in the class comment. It then opens the API and an extraction reader,
 * whose lead term reader the category and descriptor queries take; tearDown closes that reader.
 * Pages are asked for by page number from 1 and then page size, so page 2 of size 2 holds only the
 * third hit.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.catbuilder.LinkJobRepository;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPIJobTest;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocumentMatchWriterLucene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.index.IndexWriterConfig;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documents of a selection (category, descriptor, term, type) with highlighted text, on a small
 * repository whose documents 0, 1 and 4 are scored in category "pz" by the descriptor "pizza".
 */
public class DataDisplayAPIJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String repository;
	DataDisplayAPI api;
	/**
	 * One default config serves every query.
	 */
	DataDisplayConfig config = new DataDisplayConfig();
	/**
	 * Opened in setUp and closed in tearDown; testTextThroughReopenedReader closes and reopens it
	 * in between.
	 */
	ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();

	@Before
	public void setUp() throws Exception {
		repository = folder.getRoot().getAbsolutePath();
		ClusterBuilderAPIJobTest.writeRepository(repository);
		DocumentMatchWriterLucene writer = new DocumentMatchWriterLucene(repository);
		// CREATE starts a new match index, replacing any that is already in the folder.
		writer.open(IndexWriterConfig.OpenMode.CREATE);
		// The same one-term set serves as each document's category match and descriptor match.
		Set<String> pizza = new HashSet<String>(Arrays.asList("pizza"));
		for (String docId : Arrays.asList("0", "1", "4")) {
			writer.writeCat("pz", "Pizza", docId, pizza, Collections.<String>emptySet());
			writer.writeDesc("pizza", docId, pizza, Collections.<String>emptySet());
		}
		writer.close();
		// The API is created only after the match writer is closed.
		api = new DataDisplayAPI_Lucene(repository);
		extractionReader.setStoragePath(repository);
		extractionReader.open();
	}

	@After
	public void tearDown() throws Exception {
		extractionReader.close();
	}

	static List<String> docIds(PagedResult<DocInfoWithCats> page) {
		List<String> ids = new ArrayList<String>();
		for (DocInfoWithCats doc : page.getList()) {
			ids.add(doc.getDocId());
		}
		return ids;
	}

	@Test
	public void testDocumentsOfCategories() throws Exception {
		// Three documents are in pz; page 2 of size 2 skips 0 and 1 and leaves 4.
		PagedResult<DocInfoWithCats> page = api.getMatchingDocInfoForCategories(repository, config, Arrays.asList("pz"), 2, 2,
				extractionReader.getLeadTermReader());
		Assert.assertEquals(3, page.getTotalElem());
		Assert.assertEquals(Arrays.asList("4"), docIds(page));
		DocInfoWithCats doc = page.getList().get(0);
		// The hit is wrapped in an element whose class is UnknownAndHit; the snippet is the
		// failure message.
		Assert.assertTrue(doc.getSnippet(), doc.getSnippet().contains("class=\"UnknownAndHit\">pizza<"));
		// The path is the "Pizza" given to writeCat, not the id pz.
		Assert.assertEquals(Arrays.asList("Pizza"), doc.getMatchedCategoryPaths());
		Assert.assertTrue(api.getDocumentTextForCategories(repository, Arrays.asList("pz"), 4).contains("UnknownAndHit\">pizza<"));
	}

	@Test
	public void testDocumentsOfDescriptors() throws Exception {
		// Page 1 of size 10 holds all three matches, in document id order.
		PagedResult<DocInfoWithCats> page = api.getMatchingDocInfoForDescriptors(repository, config, null, Arrays.asList("pizza"), 1, 10,
				extractionReader.getLeadTermReader());
		Assert.assertEquals(Arrays.asList("0", "1", "4"), docIds(page));
		Assert.assertTrue(api.getDocumentTextForDescriptors(repository, Arrays.asList("pizza"), 0).contains("UnknownAndHit\">pizza<"));
	}

	@Test
	public void testDocumentsOfTermsAndTypes() throws Exception {
		// beer or wine occurs in documents 2, 3 and 4; page 2 of size 2 leaves 4, which is also in
		// pz.
		PagedResult<DocInfoWithCats> page = api.getMatchingDocInfoForTerms(repository, config, Arrays.asList("beer", "wine"), 2, 2);
		Assert.assertEquals(3, page.getTotalElem());
		Assert.assertEquals(Arrays.asList("4"), docIds(page));
		Assert.assertEquals(Arrays.asList("pz"), page.getList().get(0).getMatchedCategoryIds());
		Assert.assertTrue(api.getDocumentTextForTerms(repository, Arrays.asList("beer"), 4).contains("UnknownAndHit\">beer<"));
		// Every document has a term of the type Unknown, so there are five in all; page 3 of size
		// 2 holds only the fifth.
		page = api.getMatchingDocInfoForTypes(repository, config, Arrays.asList("Unknown"), 3, 2);
		Assert.assertEquals(5, page.getTotalElem());
		Assert.assertEquals(1, page.getList().size());
		// Document 2, "beer and wine in a glass", shows glass as a hit.
		Assert.assertTrue(api.getDocumentTextForTypes(repository, Arrays.asList("Unknown"), 2).contains("UnknownAndHit\">glass<"));
	}

	@Test
	public void testEmptySelectionGivesAnEmptyPage() throws Exception {
		// An empty list of terms, types or categories gives an empty page with a total of 0, not
		// an error.
		for (PagedResult<DocInfoWithCats> page : Arrays.asList(api.getMatchingDocInfoForTerms(repository, config, new ArrayList<String>(), 1, 10),
				api.getMatchingDocInfoForTypes(repository, config, new ArrayList<String>(), 1, 10),
				api.getMatchingDocInfoForCategories(repository, config, new ArrayList<String>(), 1, 10, extractionReader.getLeadTermReader()))) {
			Assert.assertEquals(0, page.getTotalElem());
			Assert.assertTrue(page.getList().isEmpty());
		}
	}

	@Test(expected = DataDisplayAPIException.class)
	public void testUnparsableWildcardSelection() throws Exception {
		// the unbalanced parenthesis makes the wildcard expression unparsable
		api.getMatchingDocInfoForTerms(repository, config, Arrays.asList("(pizz*"), 1, 10);
	}

	@Test
	public void testTextThroughReopenedReader() throws Exception {
		// the extraction reader opens its own TLA reader again, as the category builders reopen it
		extractionReader.close();
		extractionReader.open();
		Assert.assertEquals("pizza and beer", extractionReader.getTLAReader().getDocText(4, extractionReader.getLeadTermReader()));
		// the tlalead search runs on the reopened index, which holds no lead TLA here
		Assert.assertTrue(extractionReader.getTLAReader().getTlaMatches("positive").isEmpty());
	}

	@Test
	public void testTLPageBeyondTheFetchedHits() throws Exception {
		// more documents hold the text link than the 10000 hits that the TLA reader fetches
		String[] texts = new String[10001];
		String[][] concepts = new String[texts.length][];
		Arrays.fill(texts, "Good pizza.");
		// Every document shares the same concept array: good of type Positive and pizza of type
		// Unknown.
		Arrays.fill(concepts, new String[] { "good", "Positive", "pizza", "Unknown" });
		String big = folder.newFolder().getAbsolutePath();
		LinkJobRepository.writeRecords(big, texts, concepts);
		// The update runs with null in place of synonym rules.
		new StorageUpdaterLucene().updateStorage(big, null);
		// Page 1001 of size 10 starts after 1000 × 10 = 10000 hits, so its first and only element
		// would be the 10001st.
		PagedResult<DocInfoWithCats> page = api.getMatchingDocInfoForTLTerms(big, config, Arrays.asList("good_+_pizza"), 1001, 10);
		// all are counted, and the page after the fetched hits is empty
		Assert.assertEquals(10001, page.getTotalElem());
		Assert.assertTrue(page.getList().isEmpty());
	}
}
