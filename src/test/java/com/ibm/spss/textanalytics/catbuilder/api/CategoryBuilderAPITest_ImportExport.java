/*
 * Exercises the Lucene-backed category API through SPSSML import, SPSSML export and a
 * path-splitting helper. Before every test, setUp empties the shared repository and fills
 * getTopLevelCatsConfig. Import tests use that config, or a copy of it, to list the top-level
 * categories after loading an SPSSML file read from disk. Export tests either build a fixed fruit
 * and vegetable taxonomy with createCategoriesForExport or export an existing repository. They
 * then print the SPSSML and check it for an expected category name or a returned file name.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CategoryBuilderAPITest_ImportExport {
	/**
	 * Shared repository that setUp, the import tests and createCategoriesForExport all write to;
	 * two export tests shadow it with a local variable naming a different repository.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/repository-public";
	
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	CategoryInfo root = null; //  root of taxonomy tree.
	/**
	 * Filled once per test in setUp; tests that need extra counts copy it with the copy
	 * constructor instead of mutating it.
	 */
	CategoryBuilderAPI.GetCategoriesConfig getTopLevelCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig(); // used to get the top-level categories from the test repository (useful when testing import/export)
	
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
		}
	}	

	@Before
	public void setUp() throws Exception {
		// JUnit runs this before each test, so every test starts against an emptied shared
		// repository even if an earlier test left categories behind.
		clearStore();
		
		// These flags ask getCategories to return descriptor and subcategory counts plus the
		// descriptor lists and subcategory ids, which the printed JSON then shows.
		getTopLevelCatsConfig.setShowNbDescriptors(true);
		getTopLevelCatsConfig.setShowNbSubcats(true);
		getTopLevelCatsConfig.setShowNbSubcatsR(true);
		getTopLevelCatsConfig.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
		// Descending order on nbDescriptorsR puts the category with the largest value first in the
		// printed list.
		getTopLevelCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
		getTopLevelCatsConfig.setShowDescriptors(true);
		getTopLevelCatsConfig.setShowSubcats(true);
		getTopLevelCatsConfig.setShowSubcatIds(true);
	}
	
	
	// ===========================================
	// Import Categories
	// ===========================================
	@Test
	public final void test_importCategories_v18_1(){
		clearStore();
		// Default import settings, with no legacy flag, unlike the two legacy-format import tests.
		CategoryBuilderAPI.ImportCategoriesConfig importParams = new CategoryBuilderAPI.ImportCategoriesConfig();
		String spssmlFile = 
				"C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/spssml_v18_forScoring_example.xml";
		
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			// The paging arguments 1 and 100000 let a single call cover the whole imported set, so
			// the loop prints every top-level category.
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, getTopLevelCatsConfig, 1, 100000);
			
			for (CategoryInfo cat : topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());
			}
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public final void test_importCategories_v18_2(){
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams = new CategoryBuilderAPI.ImportCategoriesConfig();
		String spssmlFile = 
				"C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/importExample_1.xml";
		
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			// Copying keeps the two extra count flags local to this test, so the shared config
			// stays as setUp left it.
			CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
			config.setShowNbAnnotationsR(true);
			config.setShowNbCodesR(true);
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
			
			for (CategoryInfo cat : topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());
			}
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	@Test
	public final void test_importCategories_v18_noAutoDetection(){
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams = new CategoryBuilderAPI.ImportCategoriesConfig();
		// Forces legacy-format parsing instead of using the default settings of the v18 tests.
		importParams.setLegacyFormat(true);
		String spssmlFile = 
				"C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/spssml/categories_v18/import_310516.xml";
		
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig(getTopLevelCatsConfig);
			config.setShowNbAnnotationsR(true);
			config.setShowNbCodesR(true);
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, config, 1, 100000);
			
			for (CategoryInfo cat : topLevelCategories.getList()){
				System.out.println(cat.toJSON_Formatted());
			}
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	
	@Test
	public final void test_importCategories_legacy(){
		clearStore();
		CategoryBuilderAPI.ImportCategoriesConfig importParams = new CategoryBuilderAPI.ImportCategoriesConfig();
		importParams.setLegacyFormat(true);
		String spssmlFile = 
		                    "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/imports/modelXML0_DEmEnglish.xml";
		
		try {
			String spssmlString = FileUtils.readFile(spssmlFile);
			api.importCategories(repository, importParams, spssmlString);
			
			PagedResult<CategoryInfo> topLevelCategories = api.getCategories(repository, getTopLevelCatsConfig, 1, 100000);
			
			for (CategoryInfo cat : topLevelCategories.getList()){
				// The two counts printed here come from setShowNbSubcats and setShowNbSubcatsR,
				// both enabled in setUp.
				System.out.println(cat.getName() + "  Subcats:" + cat.getNbSubcats() + "  SubcatsR:" + cat.getNbSubcatsR());
			}
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	// ===========================================
	// Export Categories
	// ===========================================
	@Test
	public final void test_exportCategories_legacy(){
		try {
			// setUp left the store empty, so the taxonomy must be created before there is anything
			// to export.
			createCategoriesForExport();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			// null means no linguistic-resource SPSSML is merged into the export.
			String spssml = api.exportCategories(repository, config, null, 1, 1000000);
			
			System.out.println(spssml);
			
			// Tomato sits three levels down (Vegetables, Salad, Tomato), so finding its name shows
			// that the export descends into nested subcategories.
			Assert.assertTrue("Expected subcat not present in spssml", 
					spssml.contains("name=\"Tomato\""));
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public final void test_exportCategories_legacy_TypeHandling(){
		try {
			// Exports an existing repository as it stands, so no categories are created here and
			// the shared field is not touched.
			String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/repository_testExport_1";
			String linguisticResourcesSPSSMLFileName = 
					"C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
			String linguisticResourcesSPSSML = null;
			// Fixed at true, so the linguistic-resource file is always read and passed to the
			// export; with false, null would be passed as in the other export tests.
			boolean loadLinguisticRessources = true;
			if (loadLinguisticRessources)
				linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			String spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1, 1000000);
			
			System.out.println(spssml);
			
			// Saves the exported SPSSML as UTF-8 so the result can be inspected after the run.
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml", "UTF-8");
			out.write(spssml);
			out.close();
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	
	
	
	
	@Test
	public final void test_exportCategories_NoDog(){
		try {
			// Same export-and-save sequence as the type-handling test, run against a different
			// repository.
			String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/ta_session_dog_no";
			String linguisticResourcesSPSSMLFileName = 
					"C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\Scoring\\test_data\\linguisticResourceXML\\spssml_lingresources.xml";
			String linguisticResourcesSPSSML = null;
			boolean loadLinguisticRessources = true;
			if (loadLinguisticRessources)
				linguisticResourcesSPSSML = FileUtils.readFile(linguisticResourcesSPSSMLFileName);
			
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			String spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1, 1000000);
			
			System.out.println(spssml);
			
			PrintWriter out = new PrintWriter("C:\\Users\\testuser\\Desktop\\tmp.xml", "UTF-8");
			out.write(spssml);
			out.close();
			
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}		
	@Test
	public final void test_exportCategories_legacy_toDisk(){
		try {
			createCategoriesForExport();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			// Directory where the export writes its file once the category threshold below is
			// exceeded.
			config.setSaveFileDir("C:/Users/Public/Documents/tmp");
			// createCategoriesForExport makes more than one category, so with a threshold of 1 the
			// asserts below expect a file name back instead of XML.
			config.setSaveThreshold_maxNbCategories(1);
			String linguisticResourcesSPSSML = null;
			
			// Starting from "" means the first uniqueness check always passes, because a name
			// beginning with "spssml" cannot equal it.
			String saveFileName = "";
			
			// spssml export where we expect to save to file
			for(int i=0;i<3;i++){
				String spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1, 1000000);
				System.out.println(spssml);
				
				Assert.assertTrue("Expect file name", 
						spssml.startsWith("spssml") && spssml.endsWith(".xml"));
				Assert.assertTrue("Filename must be unique", !saveFileName.equals(spssml));
				saveFileName = spssml;
			}
			
			// spssml export where we expect to return spssml itself
			config.setSaveThreshold_maxNbCategories(1000);
			String spssml = api.exportCategories(repository, config, linguisticResourcesSPSSML, 1, 1000000);
			System.out.println(spssml);
				
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}	
	
	@Test
	public final void test_exportCategories_v18(){
		try {
			createCategoriesForExport();
			CategoryBuilderAPI.ExportCategoriesConfig config = new CategoryBuilderAPI.ExportCategoriesConfig();
			// Same check as the legacy export, but written in the v18 SPSSML format.
			config.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v18);
			config.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL);
			String spssml = api.exportCategories(repository, config, null, 1, 1000000);
			
			System.out.println(spssml);
			
			Assert.assertTrue("Expected subcat not present in spssml", 
					spssml.contains("name=\"Tomato\""));
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the store, then creates five top-level trees using the nested constructor form (name,
	 * descriptor list, then any child categories). That gives 14 categories in all: Fruit has 4,
	 * counting Apple, Dessert Apple and Orange; Vegetables has 7; Good Fruit, Other and Fish &
	 * chips have one each.
	 */
	private void createCategoriesForExport () throws CategoryAPIException{
		clearStore();
		
		CategoryInfo fruit = new CategoryInfo("Fruit",
				                              Arrays.asList(new String[]{"fruit"}),
				                              new CategoryInfo("Apple",
				                            		         Arrays.asList(new String[]{"apple"}),
				                            		         new CategoryInfo("Dessert Apple",
				                            		        		          Arrays.asList(new String[]{"dessert apple", "eating apple"}))),
				                            		         new CategoryInfo("Orange",
				                            		        		          Arrays.asList(new String[]{"oranges", "navel oranges"})));
		
		CategoryInfo vegetables = new CategoryInfo("Vegetables",
		                                           Arrays.asList(new String[]{"vegetable", "veggie"}),
                            		               new CategoryInfo("Root vegetables",
                            		         		            Arrays.asList(new String[]{"root vegetables"}),
                            		         		            new CategoryInfo("Carrot",
                             		        		                             Arrays.asList(new String[]{"carrot"}))),
                            		               new CategoryInfo("Cabbage",                            		        		  
                            		        		  Arrays.asList(new String[]{"cabbage"})),
                            		               new CategoryInfo("Salad",
                            		        		  Arrays.asList(new String[]{"salad", "salad vegetables"}),
                            		        		  new CategoryInfo("Tomato",
                            		        			               Arrays.asList(new String[]{"tomato"})),
                            		        		  new CategoryInfo("Lettuce",
		        			                                           Arrays.asList(new String[]{"lettuce"}))));	
		
		// These descriptors are bracketed expressions rather than plain terms; they are created
		// and exported as given.
		CategoryInfo goodFruit = new CategoryInfo("Good Fruit", Arrays.asList(new String[]{"[!(apples) & <Positive> ]"}));
		CategoryInfo other = new CategoryInfo("Other", Arrays.asList(new String[]{"[other & stuff]"}));
		CategoryInfo fiahnchips =  new CategoryInfo("Fish & chips", Arrays.asList(new String[]{"fish \\& chips"}));// "&" is escaped because it is Lucene's AND operator
		
		
		
		// createCategory returns the stored category. The asserts require its getNbDescriptorsR
		// and getNbSubcatsR values to equal those of the in-memory tree, which holds 6 descriptors
		// spread over Fruit and its 3 descendants.
		CategoryInfo _fruit = api.createCategory(repository, fruit);
		Assert.assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
		Assert.assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());		
		
		// The return values of the remaining creates are not checked; these calls only populate
		// the store for export.
		api.createCategory(repository, vegetables);		
		api.createCategory(repository, goodFruit);
		api.createCategory(repository, other);
		api.createCategory(repository, fiahnchips);
	
		
	}
	
	@Test
	public final void test_getPrefixSuffix(){
		
		CategoryBuilderAPI_Lucene.PrefixAndSuffix result;
		
		// The Java literal is food\fruit\apple. Splitting at the last separator gives the prefix
		// food\fruit and the suffix apple.
		result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("food\\fruit\\apple", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals("food\\fruit"));		
		Assert.assertTrue(result.getSuffix().equals("apple"));	

		// With no separator present, the prefix is empty and the whole string becomes the suffix.
		result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("fruit", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals(""));		
		Assert.assertTrue(result.getSuffix().equals("fruit"));	
		
		// A single leading separator yields an empty prefix, not the separator itself, and the
		// suffix is the remainder.
		result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("\\fruit", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals(""));		
		Assert.assertTrue(result.getSuffix().equals("fruit"));
		
		result = CategoryBuilderAPI_Lucene.getPrefixAndSuffix("food\\fruit\\apple", '\\');
		System.out.println(result);
		Assert.assertTrue(result.getPrefix().equals("food\\fruit"));		
		Assert.assertTrue(result.getSuffix().equals("apple"));	
		
	}
	
}
