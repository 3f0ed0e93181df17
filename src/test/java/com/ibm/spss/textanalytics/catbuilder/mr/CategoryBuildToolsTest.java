/*
 * Runs the category builder end to end on a stored extraction repository: each testCategory call
 * builds, rebuilds and prints a category tree for one term, and nothing asserts on the output.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.StorageException;

import org.junit.Before;
import org.junit.Test;

public class CategoryBuildToolsTest {

	private static final String baseDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/";

	private static final String	InfRepository_food4student	= baseDir + "CategoryBuilder/test_data/extractions/food4students";
	
	private static final String rseTestRepos = InfRepository_food4student ;
	
	@Before
	public void setUp() throws Exception {

	}
	
	
	@Test
	public final void test_buildCategoryFromTerm() throws StorageException {

		// Only this construction can fail the test through its StorageException, since
		// testCategory catches and prints every exception itself.
		CategoryBuildTools categoryBuilder = new CategoryBuildTools(rseTestRepos);

		String term ; 
		
		term = "cheese" ;
		categoryBuilder.testCategory(term);

		term = "food" ;
		categoryBuilder.testCategory(term);
	}

} // class CategoryBuildToolsTest
