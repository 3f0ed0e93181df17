/*
 * Runs DataDisplayAPI_Lucene queries against extraction repositories on disk and prints each
 * returned row and the total. It makes no assertions: exceptions are caught and printed. JUnit
 * builds a new instance for each test method, so the config and repository fields start fresh each
 * time. setUp turns category display off before every test. Each test then sets the sort field,
 * sort order and, where needed, the operator before it calls the API.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplayConfig;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Field;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Order;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Test suite for the DataDisplayAPI based on the Lucene indices.
 */
public class DataDisplayAPITest {

	private DataDisplayConfig config = new DataDisplayConfig();
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
	/**
	 * Built while the instance is being set up, from the field's initial repository value. Tests
	 * that later reassign repository or use a local one change only the path argument passed to
	 * each call, not the path given to this constructor.
	 */
	private DataDisplayAPI dataDisplayAPI = new DataDisplayAPI_Lucene(repository);
	
	@Before
	public void setUp() throws Exception {
		config.setShowCategories(false); // request only the docinfo
	}

	@Test
	public final void test_getMatchingDocInfoForTerms() {
		// This local variable shadows the field with the same path.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";

		List<String> termList = new ArrayList<String>();
		termList.add("design");
		termList.add("songs");
		config.setShowCategories(false);
		config.setSortField(Field.documentUserId);
		config.setSortOrder(Order.descending);
		int _pageNum = 1;
		int _perPage = 100;
		try {
			int i=0 ;
			// Page 1 with 100 rows per page. i counts only the rows on this page, and the last
			// line prints that count next to getTotalElem.
			PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTerms(repository, config, termList, _pageNum, _perPage);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println(++i + "\t"+ docInfo.getDocid() +"\t"+ docInfo.getSnippet());
			}
			System.out.println("Displayed " + i + " results from "+ pagedResult.getTotalElem()+" total");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Test
	public final void test_getMatchingDocInfoForCategories() throws StorageException {
		
		// The local path feeds both the storage manager and the call, while the API object still
		// holds the field's path.
		String repository = "C:\\Users\\testuser\\AppData\\Local\\Temp\\6488\\af\\taEnvir\\repositories\\ta_session_09b4d598732e0985000001562c96a09c8002";

		StorageManagerLucene storageEnv = new StorageManagerLucene();
		storageEnv.setStoragePath(repository);
		
		// For DDV on Lead-terms
		ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
		// The reader is opened here, before it is passed to the query.
		extractedtermIndexReader.open();
		
		// Overrides the setUp default so that category ids and paths are filled in, and relevance
		// is shown.
		config.setShowCategories(true);
		config.setSortField(Field.NONE);
		config.setSortOrder(Order.descending);
		config.setShowRelevance(true);
		config.setOperator(DataDisplayConfig.Operator.OR);
		
		List<String> userSelectedCatUIDs = new ArrayList<String>();
		// A category UID is used, not a path.
		userSelectedCatUIDs.add("-6cb7231:1562d49b0cb:-7fff");

		int _pageNum = 1;
		int _perPage = 100;
		try {
			int i=0 ;
			PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForCategories(repository, config, userSelectedCatUIDs, _pageNum, _perPage, extractedtermIndexReader);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println(docInfo);
				System.out.println(++i + "\t"+ docInfo.getDocid() +"\t"+ docInfo.getSnippet());
			}
			System.out.println("Displayed " + i + " results from "+ pagedResult.getTotalElem()+" total");
			extractedtermIndexReader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public final void test_getMatchingDocInfoForTypes() {

		List<String> typeList = new ArrayList<String>();
		typeList.add("Positive");
		typeList.add("Contextual");
		// Sorts by the number of matched categories, and switches from the default OR operator to
		// AND.
		config.setSortField(Field.nbCategory);
		config.setSortOrder(Order.descending);
		config.setOperator(DataDisplayConfig.Operator.AND);
		int _pageNum = 1;
		int _perPage = 1000;
		try {
			PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTypes(repository, config, typeList, _pageNum, _perPage);
			int i=0;
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				// Prints only the first 10 characters of each snippet, followed by the matched
				// category paths.
				System.out.println(	++i+"\t"+docInfo.getDocid()+"\t"+docInfo.getSnippet().substring(0, 10)+"\t"+docInfo.getMatchedCategoryPaths());
			}
			System.out.println("Displayed " + i + " results from "+ pagedResult.getTotalElem()+" total");
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	@Test
	public final void test_getMatchingDocInfoForTLTerms() {
		
		// Assigns the field, not a local, so only this test method sees the new path.
		repository = "\\\\fileserver.example\\public\\someuser\\fromColleague\\costoso_fixedUTF8";
		List<String> termList = new ArrayList<String>();
		termList.add("non caro");
		
		config.setSortField(Field.document);
		config.setSortOrder(Order.ascending);
		
		int _pageNum = 1;
		int _perPage = 100;
		try {
			int i=0 ;
			PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTLTerms(repository, config, termList, _pageNum, _perPage);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println(++i + "\t"+ docInfo.getDocid() +"\t"+ docInfo.getSnippet()+"\t"+docInfo.getMatchedCategoryPaths());
			}
			System.out.println("Displayed " + i + " results from "+ pagedResult.getTotalElem()+" total");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Test
	public final void test_getMatchingDocInfoForTLTerms_specialChars() {
		
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\notFriendly_040716";
		List<String> termList = new ArrayList<String>();
		// Lead term that starts with a punctuation character, exercising the special-characters
		// case named in the test.
		termList.add("!friendly");
		
		config.setSortField(Field.document);
		config.setSortOrder(Order.ascending);
		
		int _pageNum = 1;
		int _perPage = 100;
		try {
			int i=0 ;
			PagedResult<DocInfoWithCats> pagedResult = dataDisplayAPI.getMatchingDocInfoForTLTerms(repository, config, termList, _pageNum, _perPage);
			for (DocInfoWithCats docInfo : pagedResult.getList()) {
				System.out.println(++i + "\t"+ docInfo.getDocid() +"\t"+ docInfo.getSnippet()+"\t"+docInfo.getMatchedCategoryPaths());
			}
			System.out.println("Displayed " + i + " results from "+ pagedResult.getTotalElem()+" total");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
