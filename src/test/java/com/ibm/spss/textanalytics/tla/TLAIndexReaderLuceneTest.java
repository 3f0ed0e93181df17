/*
 * Checks the static left/right context helpers of TLAIndexReaderLucene against two fixed
 * sentences, runs TLAReaderLucene queries against extraction repositories on fixed local paths,
 * and reads a small index built in memory. The context tests set the static maximum lengths before
 * asserting, so the expected strings depend on those values. The repository tests print results
 * and need the named folders to exist. The category-driven tests first clear and rewrite the
 * repository's categories, then query term or type frequencies. The last test builds a
 * two-document index, deletes one document and checks live-document counting and occurrences
 * without payloads.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests the static context helpers of TLAIndexReaderLucene, its reading of an index built in memory
 * and, against prebuilt extraction repositories on a fixed local path, the query methods of
 * TLAReaderLucene.
 */
public class TLAIndexReaderLuceneTest {
	
	@Before
	public void setUp() throws Exception {
	}
	
	/**
	 * "Mary had a little lamb. It's fleece was white as snow" has 53 characters; the no-space copy
	 * below has 43, so each word's offsets differ between the two.
	 */
	static
	String docTextSpaces   = "Mary had a little lamb. It's fleece was white as snow";
	static
	String docTextNoSpaces = "Maryhadalittlelamb.It'sfleecewaswhiteassnow";
	
	/**
	 * Start and end offsets of three words in each text; for example lamb spans 18 to 22 with
	 * spaces and 14 to 18 without.
	 */
	int MarySpacesStart = docTextSpaces.indexOf("Mary");
    int MarySpacesEnd   = MarySpacesStart + "Mary".length();
    int MaryNoSpacesStart = docTextNoSpaces.indexOf("Mary");
    int MaryNoSpacesEnd   = MaryNoSpacesStart + "Mary".length();
    
    int lambSpacesStart = docTextSpaces.indexOf("lamb");
    int lambSpacesEnd   = lambSpacesStart + "lamb".length();
    int lambNoSpacesStart = docTextNoSpaces.indexOf("lamb");
    int lambNoSpacesEnd   = lambNoSpacesStart + "lamb".length();
    
    int snowSpacesStart = docTextSpaces.indexOf("snow");
    int snowSpacesEnd   = snowSpacesStart + "snow".length();
    int snowNoSpacesStart = docTextNoSpaces.indexOf("snow");
    int snowNoSpacesEnd   = snowNoSpacesStart + "snow".length();
    

	@Test
	public final void testGetLeftContext() {
		// The limit is a static field, so its value carries over to any later test in the same
		// JVM.
		TLAIndexReaderLucene.MAX_LEFT_CONTEXT_LENGTH = 10;
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, MarySpacesStart
		).equals(""));
		// Prints the context only; the assertion for the same call follows.
		System.out.println(TLAIndexReaderLucene.getLeftContext(docTextSpaces, snowSpacesStart));
		
		// With a limit of 10 the left context is the 10 characters before the word: lamb starts at
		// 18, giving indexes 8 to 17, " a little ".
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, lambSpacesStart
		).equals(" a little "));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, snowSpacesStart
		).equals(" white as "));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, MaryNoSpacesStart
		).equals(""));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, lambNoSpacesStart
		).equals("hadalittle"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, snowNoSpacesStart
		).equals("waswhiteas"));
		
		// With a limit of 100 the whole prefix fits, so the context runs from the start of the
		// text.
		TLAIndexReaderLucene.MAX_LEFT_CONTEXT_LENGTH = 100;
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, MarySpacesStart
		).equals(""));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, lambSpacesStart
		).equals("Mary had a little "));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextSpaces, snowSpacesStart
		).equals("Mary had a little lamb. It's fleece was white as "));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, MaryNoSpacesStart
		).equals(""));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, lambNoSpacesStart
		).equals("Maryhadalittle"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getLeftContext(docTextNoSpaces, snowNoSpacesStart
		).equals("Maryhadalittlelamb.It'sfleecewaswhiteas"));
		
	}

	@Test
	public final void testGetRightContext() {
		// The right-context expectations show the window cut back to the last space inside it:
		// from index 4 the 10 characters are " had a lit", but " had a" is expected.
		TLAIndexReaderLucene.MAX_RIGHT_CONTEXT_LENGTH = 10;
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, MarySpacesEnd
		).equals(" had a"));
		
		// From 22 the 10-character window is ". It's fle"; the last space lies at 28, so ". It's"
		// is expected.
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, lambSpacesEnd
		).equals(". It's"));
		
		// snow ends at 53, the text length, so nothing remains to its right.
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, snowSpacesEnd
		).equals(""));
		
		// With no spaces in the window, all 10 characters are kept, as "hadalittle" shows.
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, MaryNoSpacesEnd
		).equals("hadalittle"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, lambNoSpacesEnd
		).equals(".It'sfleec"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, snowNoSpacesEnd
		).equals(""));
		
		TLAIndexReaderLucene.MAX_RIGHT_CONTEXT_LENGTH = 100;
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, MarySpacesEnd
		).equals(" had a little lamb. It's fleece was white as snow"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, lambSpacesEnd
		).equals(". It's fleece was white as snow"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextSpaces, snowSpacesEnd
		).equals(""));
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, MaryNoSpacesEnd
		).equals("hadalittlelamb.It'sfleecewaswhiteassnow"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, lambNoSpacesEnd
		).equals(".It'sfleecewaswhiteassnow"));
		
		Assert.assertTrue(TLAIndexReaderLucene.getRightContext(docTextNoSpaces, snowNoSpacesEnd
		).equals(""));
		
	}
	
	@Test
	public final void testgetDocTextFast() throws StorageException {
		// Relies on a prebuilt extraction repository at a fixed local path and fails to open where
		// it is absent.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_271115";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		
		String termPattern = "lunch_+_like";
		ExtractionIndexReaderLucene leadtermIndexReader = null;
		// Passes a null lead-term index reader and only prints the returned text.
		String text = tlaReader.getDocTextForTermFast(25, termPattern, leadtermIndexReader );
		System.out.println(text);
		tlaReader.close();
	}
	
	@Test
	public final void getSumNbOccTermPatternForDoc() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_EnglishOpinion";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		
		int docId = 37; 
		// Per the assertion messages, true counts person twice, espresso bar once and times_+_poor
		// once for 4, while false counts only times_+_poor.
		int nbOccPattern = tlaReader.getSumNbOccTermPatternForDoc(docId, true);
		System.out.println(tlaReader.getDocText(docId,null));
		System.out.println("nbOccPattern for doc " + docId+ " : " + nbOccPattern);
		
		Assert.assertTrue("Expect person=2, espresso bar = 1 times_+_poor = 1", nbOccPattern == 4 );
		
		nbOccPattern = tlaReader.getSumNbOccTermPatternForDoc(docId, false);
		Assert.assertTrue("Expect times_+_poor = 1", nbOccPattern == 1);
		
		tlaReader.close();
	}
	
	
	@Test
	public final void test_getDocsForTerm() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		
		String sexp = "music_+_able to store";
		PagedResult<DocInfo> result = tlaReader.getDocsForTerm(50, 1, sexp);
		List<DocInfo> docInfos =result.getList();
		for(DocInfo docInfo:docInfos){
			System.out.println(docInfo);
		}
		tlaReader.close();
	}
	
	
	@Test
	public final void test_getTopMostFreq() throws StorageException{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		
		// One page of 100000 is large enough that page 1 can hold the whole result list.
		int maxPerPage = 100000;
		int pageNum = 1;
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_CONCEPT);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		
		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos =result.getList();
		for(TLAInfo docInfo:docInfos){
			System.out.println(docInfo);
		}
		tlaReader.close();
	}
	
	@Test
	public final void test_getTopMostFreq_InColumn_TypePatterns() throws StorageException {
		// Configure category names 
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		
		CategoryWriterLucene categoryWriter = new CategoryWriterLucene(repository);
		categoryWriter.open();
		// Existing categories in the shared repository are removed first, so each test starts from
		// only the categories it writes.
		categoryWriter.deleteAll();
		
		CategoryInfo typePattern = new CategoryInfo("Unknown+Positive", (List<String>)Arrays.asList(
				"[<Unknown>+<Positive>]"
				));
		typePattern.setId("typePattern");
		categoryWriter.write(typePattern);
		
		CategoryInfo typeRule = new CategoryInfo("TypeRule", (List<String>)Arrays.asList(
				"[(<NegativeFeeling> | <Negative>) & <Unknown>]"
				));
		typeRule.setId("TypeRule");
		categoryWriter.write(typeRule);
		
		categoryWriter.close();
		
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		
		int maxPerPage = 100000;
		int pageNum = 1;

		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		// This test asks for TYPE frequencies, while the term-pattern test below asks for TERM
		// with the same sort settings.
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_CONCEPT);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);

		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos =result.getList();
		for(TLAInfo docInfo:docInfos){
			System.out.println(docInfo);
		}
		tlaReader.close();
	}
	
	@Test
	public final void test_getTopMostFreq_InColumn_TermPatterns() throws StorageException {
		// Configure category names 
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		
		CategoryWriterLucene categoryWriter = new CategoryWriterLucene(repository);
		categoryWriter.open();
		categoryWriter.deleteAll();
		
		CategoryInfo music = new CategoryInfo("Music", (List<String>)Arrays.asList(
				"[music+.]",
				"[sound quality+good]"
				));
		music.setId("music");
		categoryWriter.write(music);
		
		CategoryInfo software = new CategoryInfo("Software", (List<String>)Arrays.asList(
				"[easy* * & software]"
				));
		software.setId("software");
		categoryWriter.write(software);
		
		CategoryInfo design = new CategoryInfo("Good Design", (List<String>)Arrays.asList(
				"[* design *+<PositiveFeeling>]"
				));
		design.setId("design");
		categoryWriter.write(design);

		categoryWriter.close();
		
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		
		int maxPerPage = 100000;
		int pageNum = 1;

		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_CONCEPT);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);

		PagedResult<TLAInfo> result = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);
		List<TLAInfo> docInfos =result.getList();
		for(TLAInfo docInfo:docInfos){
			System.out.println(docInfo);
		}
		tlaReader.close();
	}
	
	@Test
	public final void test_deletedDocAndOccurrenceWithoutPayload() throws Exception {
		// two documents hold a term pattern without payload, and the second one is deleted
		RAMDirectory directory = new RAMDirectory();
		// WhitespaceAnalyzer keeps "good_+_pizza" as a single token and attaches no payload to it.
		IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig(Version.LUCENE_47, new WhitespaceAnalyzer(Version.LUCENE_47)));
		// Copies the stored text type and adds term vectors with positions, offsets and payloads,
		// as the writer's content field does.
		FieldType withVectors = new FieldType(TextField.TYPE_STORED);
		withVectors.setStoreTermVectors(true);
		withVectors.setStoreTermVectorPositions(true);
		withVectors.setStoreTermVectorOffsets(true);
		withVectors.setStoreTermVectorPayloads(true);
		for (String docId : Arrays.asList("d1", "d2")) {
			Document doc = new Document();
			// StringField indexes docid as one untokenized term, so the Term used for deletion
			// below matches it exactly.
			doc.add(new StringField("docid", docId, Field.Store.YES));
			doc.add(new Field("content", "good_+_pizza", withVectors));
			writer.addDocument(doc);
		}
		// d2 is only marked deleted; closing the writer commits that, leaving one live document.
		writer.deleteDocuments(new Term("docid", "d2"));
		writer.close();

		TLAIndexReaderLucene reader = new TLAIndexReaderLucene();
		reader.setDirectory(directory);
		reader.open();
		// The deleted document must not be counted as live.
		Assert.assertEquals(1, reader.getNbLiveDocs());
		// Document 0 is d1; its occurrence has no payload, and the expected output rank for it is
		// 0.
		Iterator<TLAInfo> tlaInfos = reader.getTLAInfosByDocInOriginalOrder(0);
		Assert.assertEquals(0, tlaInfos.next().getOutputRank());
		reader.close();
	}

}
