/*
 * Runs the concept-model build on a fixed extraction repository. It reads an XML parameter file
 * from the parameters directory and writes the build output to standard output. The test fails
 * with the exception's message if the parameter file is missing or the build throws a storage or
 * category-builder exception. Otherwise it passes without inspecting the output.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests category-building API exposing building methods (BLD).
 *
 * For a list of test methods, search within class for "@Test".
 *
 */
public class CategoryBuilderAPITest_BLD_ConceptModel {
	/**
	 * The test joins this directory and the parameter file name with "/".
	 */
	static String SPSSML_PARAMS_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/params";
	
	/**
	 * Extraction repository handed to ConceptModelBuilder as the source the model is built from.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_TLA_260416";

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
	
	
	@Test
	public final void test_BuildConceptModel(){
		String spssmlParamsFile = 
				"BLD_concept_model_211015.xml"
				;
		
		// For example, "BLD_concept_model_211015.xml" resolves to the params directory followed by
		// "/BLD_concept_model_211015.xml".
		String paramsFilePath = SPSSML_PARAMS_DIR + "/" + spssmlParamsFile;
		
		try {
			InputStream parameters = new FileInputStream(paramsFilePath);
			OutputStream outputStream = System.out;
			
			ConceptModelBuilder conceptModelBuilder = new ConceptModelBuilder(repository);
			// build consumes the parameter stream and streams its result to System.out; nothing is
			// asserted, so success means only that no exception escaped.
			conceptModelBuilder.build(parameters, outputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Printing the stack trace first keeps the full cause visible; Assert.fail then turns
			// the caught exception into a test failure with its message.
			Assert.fail(e.getMessage());
		} catch (StorageException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		} catch (CategoryBuilderException e) {
			e.printStackTrace();
			Assert.fail(e.getMessage());
		}
			
	}	
}
