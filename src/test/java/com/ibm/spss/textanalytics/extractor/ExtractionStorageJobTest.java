/*
 * Its main test folds apples into apple with an SPSSML synonym group before the storage update. It
 * then checks lead terms, document frequencies, documents for a term, highlighted text and type
 * patterns through the extraction and TLA readers. The two frequency tests write a single entry
 * with a frequency writer and read it back from the same index directory. The last two tests cover
 * a missing CSV file and a repository whose only document has no concepts.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkJobRepository;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLAFreqReader;
import com.ibm.spss.textanalytics.tla.TLAFreqWriter;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Writes a small extraction repository (three documents) through the extraction and TLA writers,
 * builds its lead term indexes with StorageUpdaterLucene and reads it back.
 */
public class ExtractionStorageJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Document 0 has good, apples and pears; document 1 has good and apple; document 2 has bad and
	 * pears.
	 */
	static final String[] TEXTS = { "Good apples and pears.", "Good apple juice.", "Bad pears." };
	// per document: concept, type; the offsets are those of the concept in the text
	static final String[][] CONCEPTS = { { "good", "Positive", "apples", "Unknown", "pears", "Unknown" },
			{ "good", "Positive", "apple", "Unknown" }, { "bad", "Negative", "pears", "Unknown" } };

	@Test
	public void testWriteUpdateAndRead() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.writeRecords(repository, TEXTS, CONCEPTS);

		// "apples" is a synonym of "apple"
		SPSSMLRawBean bean = new SPSSMLRawBean();
		new SPSSMLXercesReader().readSPSSML(new StringReader("<spssml lang=\"en\"><textService name=\"Extractor\">"
				+ "<lexGroup role=\"SYNONYM_TERMS\"><tm f=\"apple\"/><tm f=\"apples\"/></lexGroup></textService></spssml>"), bean);
		TermNormalizer termNormalizer = new TermNormalizer(new Dictionary(Language.en));
		termNormalizer.load(Collections.<WordLink>emptyList());
		SynoRulesManager synoRulesManager = new SynoRulesManager();
		synoRulesManager.initFromSPSSML(bean, termNormalizer);
		// The lead terms are good, apple (with apples), pears and bad, which is the 4 in the
		// summary for the 3 documents.
		String summary = new StorageUpdaterLucene().updateStorage(repository, synoRulesManager);
		Assert.assertTrue(summary, summary.contains("3 docs having 4 matched lead terms"));

		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repository);
		reader.open();
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		Map<String, Integer> nbDocs = new HashMap<String, Integer>();
		// Top 10 terms on page 1, keyed by form; apple counts documents 0 and 1 once apples is
		// folded in, and pears counts 0 and 2.
		for (TermInfo term : reader.getTopMostFreq(config, 10, 1).getList()) {
			nbDocs.put(term.getForm(), term.getDocFreq());
		}
		Assert.assertEquals(Integer.valueOf(2), nbDocs.get("apple"));
		Assert.assertEquals(Integer.valueOf(2), nbDocs.get("pears"));
		Assert.assertEquals(Integer.valueOf(1), nbDocs.get("bad"));
		// apples no longer appears as a form of its own.
		Assert.assertFalse(nbDocs.containsKey("apples"));
		Assert.assertEquals("apple", reader.getLeadTerm("apples"));
		Assert.assertEquals(Arrays.asList("apples"), reader.getFollowTerms("apple"));

		// the extracted terms take the type and follow terms of their lead term
		Map<String, TermInfo> extracted = new HashMap<String, TermInfo>();
		for (Iterator<TermInfo> it = reader.getExtractedTermInfos(); it.hasNext();) {
			TermInfo term = it.next();
			// The map keeps the last TermInfo read for each form.
			extracted.put(term.getForm(), term);
		}
		Assert.assertEquals("Positive", extracted.get("good").getType());
		Assert.assertEquals("Negative", extracted.get("bad").getType());
		Assert.assertEquals("Unknown", extracted.get("pears").getType());
		Assert.assertEquals(Arrays.asList("apples"), extracted.get("apple").getFollowTerms());

		// Only document 2 contains bad; its user id is "2", while its text is fetched by the
		// internal id parsed below.
		PagedResult<DocInfo> docs = reader.getDocsForTerm(10, 1, "bad");
		Assert.assertEquals(1, docs.getList().size());
		Assert.assertEquals("2", docs.getList().get(0).getUserDocid());
		String highlighted = reader.getDocForTerm(Integer.parseInt(docs.getList().get(0).getDocid()), "bad", false);
		// Highlighting keeps the text's own "Bad" although the term is lowercase, and the rest of
		// the text stays.
		Assert.assertTrue(highlighted, highlighted.contains(">Bad<") && highlighted.contains("pears"));
		reader.close();

		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		TLATopMostFreqConfig tlaConfig = new TLATopMostFreqConfig();
		tlaConfig.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		// Documents 0 and 1 both pair a Positive term with an Unknown one, so that pattern comes
		// first with 2 documents; document 2 gives Negative_+_Unknown.
		List<TLAInfo> patterns = tlaReader.getTopMostFreq(tlaConfig, 10, 1).getList();
		Assert.assertEquals("Positive_+_Unknown", patterns.get(0).getTypePattern());
		Assert.assertEquals(2, patterns.get(0).getDocFreq());
		tlaReader.close();
	}

	@Test
	public void testTermFreqIndexKeepsOccurrenceCount() throws Exception {
		ExtractionWriterLucene storage = new ExtractionWriterLucene();
		storage.setStoragePath(folder.getRoot().getAbsolutePath());
		// The extraction writer is never opened here; the frequency writer gets it with its
		// storage path set.
		ExtractionFreqWriter writer = new ExtractionFreqWriter(storage, StorageManagerLucene.LEADTERM_NBOCC_INDEX.DIR_NAME);
		writer.open();
		// Form apple, type Unknown, 2 documents and 5 occurrences, as the reads below confirm.
		writer.write(new TermInfo("apple", "Unknown", 2, 5));
		writer.close();

		ExtractionFreqReader reader = new ExtractionFreqReader(storage, StorageManagerLucene.LEADTERM_NBOCC_INDEX.DIR_NAME);
		reader.open();
		// The only entry written is the first one returned.
		TermInfo term = reader.getTermInfosByFreq().next();
		Assert.assertEquals("Unknown", term.getType());
		Assert.assertEquals(2, term.getDocFreq());
		Assert.assertEquals(5, term.getTermFreq());
		reader.close();
	}

	@Test
	public void testTLAFreqIndexKeepsTypePatternAndOccurrenceCount() throws Exception {
		TLAWriterLucene storage = new TLAWriterLucene();
		storage.setStoragePath(folder.getRoot().getAbsolutePath());
		TLAFreqWriter writer = new TLAFreqWriter(storage, StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME);
		writer.open();
		// Term pattern, type pattern, 2 documents and 5 occurrences.
		writer.write(new TLAInfo("good_+_apple", "Positive_+_Unknown", 2, 5));
		writer.close();

		TLAFreqReader reader = new TLAFreqReader(storage, StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME);
		reader.open();
		TLAInfo pattern = reader.getTLAInfosByFreq().next();
		Assert.assertEquals("good_+_apple", pattern.getTermPattern());
		Assert.assertEquals("Positive_+_Unknown", pattern.getTypePattern());
		Assert.assertEquals(2, pattern.getDocFreq());
		Assert.assertEquals(5, pattern.getGlobalFreq());
		reader.close();
	}

	@Test(expected = UncheckedIOException.class)
	public void testRecordsFromMissingCsvFile() {
		// The missing file makes the record manager throw UncheckedIOException.
		new XtrRecordManager().initFromCsvFile(folder.getRoot().getAbsolutePath() + "/missing.csv");
	}

	@Test
	public void testUpdateRepositoryWithoutTerms() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		// One document whose concept array is empty.
		LinkJobRepository.writeRecords(repository, new String[] { "Nothing to extract." }, new String[][] { {} });
		// No synonym rules are passed; with no lead terms the summary still reports an average of
		// 0.
		String summary = new StorageUpdaterLucene().updateStorage(repository, null);
		Assert.assertTrue(summary, summary.contains("Average matches per lead terms is 0"));
	}
}
