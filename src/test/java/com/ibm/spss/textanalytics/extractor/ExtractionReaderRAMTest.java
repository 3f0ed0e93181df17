/*
 * Runs ExtractionReaderRAM's wildcard lookup against an extraction stored on disk and prints each
 * matching lead term, without asserting on the results. Before each test, setUp points a fresh
 * Lucene reader at the repository path. The test wraps that reader, loads it into memory, parses
 * the descriptor and then queries it.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.TermTypePair;
import com.ibm.spss.textanalytics.utils.StringUtil;

import org.junit.Before;
import org.junit.Test;

public class ExtractionReaderRAMTest {
	
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";
	ExtractionReaderLucene extractionReaderLucene;

	@Before
	public void setUp() throws Exception {
		this.extractionReaderLucene = new ExtractionReaderLucene();
		this.extractionReaderLucene.setStoragePath(this.repository);
	}

	@Test
	public final void test_getLeadTermsMatching() throws StorageException, DescriptorParseException {
		ExtractionReaderRAM reader = new ExtractionReaderRAM(this.extractionReaderLucene);
		// init() must run before the query, because it opens the wrapped reader and fills the
		// in-memory maps that getLeadTermsMatching reads.
		reader.init();
		String wildcard = "download mus*";
		String escapedWildcard = StringUtil.escape(wildcard, "&|!+"); 
		DescriptorParser parser = new DescriptorParser();
		DescriptorExpr wildCardExpr = parser.parse(escapedWildcard);
		// A null type name turns off type filtering, so matching lead terms of every type are
		// returned.
		for(TermTypePair extendingTerm: reader.getLeadTermsMatching(wildCardExpr, null)) {
			System.out.println(extendingTerm.getTerm());
		}
	}

}
