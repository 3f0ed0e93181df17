package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * Tests category-building API exposing building methods (BLD).
 *
 * For a list of test methods, search within class for "@Test".
 *
 */
public class CategoryBuilderSpssmlAPITest {
	/**
	 * Folder holding the SPSSML parameter files. The test joins it to the file name with "/".
	 */
	static String SPSSML_PARAMS_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/params";
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	CategoryInfo root = null; //  root of taxonomy tree.

	// ===================
	// Clear
	// ===================	
	/**
	 * clear the test repository, and set root to the root node of the (empty) taxonomy tree.
	 */
	private void clearStore() {
		try {
			root = api.clearStore(repository);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}	
	
	@Before
	public void setUp() throws Exception {
	}

	// ========================
	// Testing SPSSML output
	// ========================
	@Test
	public final void test_BuildConceptModel(){
		String spssmlParamsFile = 
				"BLD_concept_model.xml"
				;
		
		String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
		
		try {
			// Build parameters are read from this file. The resulting concept model is written to
			// standard output.
			InputStream parameters = new FileInputStream(paramsFilePath);
			OutputStream outputStream = System.out;
			
			ConceptModelBuilder conceptModelBuilder = new ConceptModelBuilder(repository);
			conceptModelBuilder.build(parameters, outputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		} catch (CategoryBuilderException e) {
			e.printStackTrace();
		}
			
	}	
}
