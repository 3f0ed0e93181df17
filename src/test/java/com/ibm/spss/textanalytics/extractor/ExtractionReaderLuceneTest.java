/*
 * Runs ExtractionReaderLucene against extraction repositories at fixed local and network paths,
 * printing counts, timings and result pages instead of asserting on them. Each reader test follows
 * the same order: setStoragePath, open, then queries. One test round-trips an XtrTopMostFreqConfig
 * through Properties and needs no repository.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class ExtractionReaderLuceneTest 
{
	@Before
	public void setUp() throws Exception {
	}

	/**
	 * Walks every document id of the lead term index and sums the sizes of the lead-term sets
	 * returned for each, timing the whole pass.
	 */
	@Test
	public final void test_getLeadTermInfoSetByDoc() throws StorageException 
	{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		// The storage path has to be set before open() can read the repository.
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		int minNbDoc = 1;
		int nbTerms = 0;
		long start = System.currentTimeMillis();
		// maxDoc of the lead term reader is fetched again on every iteration, so its cost is
		// included in the timing.
		for (int i=0; i< extractionReader.getLeadTermReader().getReader().maxDoc(); i++)
		{
			Set<TermInfo> termInfos = extractionReader.getLeadTermInfoSetByDoc(i, minNbDoc);
			nbTerms += termInfos.size();
		}
		
		extractionReader.close();
		// The elapsed time also includes close().
		System.out.println(nbTerms + " terms in " + (System.currentTimeMillis()-start) + " msec");
		
	}

	@Test
	public final void test_getLeadTermNbDoc() throws StorageException 
	{
		String repository = "\\\\fileserver.example\\public\\userA\\_userB\\repository-public";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		Iterator<String> leadTermIter = extractionReader.getLeadTerms();
		int max = 20000;
		int count = 0;
		long start = System.currentTimeMillis();
		while (leadTermIter.hasNext())
		{
			// The post-increment compare lets count values 0 through 20000 pass, so up to 20001
			// lead terms are looked up before the break.
			if (count++ > max) break;
			String leadTerm  = leadTermIter.next();
			// The result is discarded; only the elapsed time is printed.
			extractionReader.getLeadTermNbDoc(leadTerm);
		}
		System.out.println(System.currentTimeMillis()-start);
		
		extractionReader.close();
	}

	@Test
	public final void test_configToProperties()
	{
		// Builds a config, converts it to Properties, rebuilds a second config from them and
		// prints it for a visual comparison with the settings given here.
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_CONCEPT);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		config.setSearchForm("");
		config.setSearchFormAnchor(Anchor.CONTAINS);
		
		Properties props = config.toProperties();
		XtrTopMostFreqConfig config2 = new XtrTopMostFreqConfig();
		config2.initFromProperties(props);
		System.out.println(config2);
	}
	
	@Test
	public final void test_getTopMostFreq_TERMS() throws StorageException
	{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_userC_240516";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		int maxPerPage = 100;
		// Asks for page 5 with 100 entries per page, sorted by type in ascending order.
		int pageNum = 5;
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		config.setSearchForm("");
		config.setSearchFormAnchor(Anchor.CONTAINS);
		
		PagedResult<TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		for (TermInfo termInfo : result.getList())
		{
			System.out.println(termInfo);
		}
	}

	@Test
	public final void test_getTopMostFreq_TYPES() throws StorageException
	{
		String repository = "\\\\fileserver.example\\public\\userB\\fromUserC\\repository-public";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		int maxPerPage = 10;
		int pageNum = 1;
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		// TYPE search kind pages through types rather than terms, ten per page, first page.
		config.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		
		PagedResult<TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		for (TermInfo termInfo : result.getList())
		{
			System.out.println(termInfo);
		}
	}

	@Test
	public final void test_getTopMostFreq_FIND() throws StorageException
	{
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		
		int maxPerPage = 10;
		int pageNum = 1;
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortKind(TopMostFreqConfig.SortKind.BY_TYPE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		// Narrows the term search with the form mu and the CONTAINS anchor.
		config.setSearchForm("mu");
		config.setSearchFormAnchor(Anchor.CONTAINS);
		
		PagedResult<TermInfo> result = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
		// Prints the page number and last page reported by the paged result before listing its
		// entries.
		System.out.println("Page num:" + result.getPageNum() + " "
				+ "Last Page:" + result.getLastPage());
		for (TermInfo termInfo : result.getList())
		{
			System.out.println(termInfo);
		}
	}


}
