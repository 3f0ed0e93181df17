/*
 * Tests category extension against a Lucene-backed category store built on one extraction
 * repository. Each test wipes and recreates the store, creates a seed category tree with
 * createCategory, and fills a CategoryParams with flags that switch inclusion, semantic,
 * wildcard-generalization, pattern, merge and subcategory behaviour. It then passes the new
 * category's id to extendCategories. The returned tree is checked by name, descriptor and
 * subcategory counts, exact descriptor strings and the extended/modified flags, sometimes after
 * re-reading it through getCategory or searchCategories. All tests share the api instance and
 * repository path, so clearStore must run before each test body. Only the two merge tests fail on
 * CategoryAPIException; the others just print it.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CategoryBuilderAPITest_EXT 
{
	/**
	 * Repository every API call targets. test_concept_EXT_fromName reassigns it, but JUnit 4
	 * creates a fresh test-class instance per test method, so that change does not carry over into
	 * other tests.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_EnglishOpinion";
	
	/**
	 * One API object serves every call in a test; the store is never held in it, because each call
	 * names the repository explicitly.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	/**
	 * Holds the root category returned by createCategoryStore on the latest clearStore call.
	 */
	CategoryInfo root = null;
	
	/**
	 * Filled by setUp to ask for descriptor and subcategory counts, descriptors, subcategories and
	 * subcategory ids, sorted by nbDescriptorsR in descending order.
	 */
	GetCategoriesConfig getTopLevelCatsConfig = new GetCategoriesConfig();
	
	/**
	 * Resets the store in three steps: delete everything under repository (null second argument),
	 * confirm that no root category remains, then create a new empty store and keep its root. A
	 * CategoryAPIException is only printed, so the test that called it carries on regardless of
	 * whether the reset worked.
	 */
	private void clearStore()
	{
		
		try 
		{
			api.delete(repository, null);
			GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
			CategoryInfo rootTest = api.getRootCategory(repository, getCatsConfig);
			// This is the Java assert statement, not a JUnit assertion, so it is checked only when
			// the JVM runs with assertions enabled (-ea); otherwise a leftover root would pass
			// unnoticed.
			assert(rootTest == null);
			// Must come after the delete; creating the store first and then deleting would leave
			// the test with no store at all.
			root = api.createCategoryStore(repository);
		} 
		catch (CategoryAPIException e) 
		{
			e.printStackTrace();
		} 
	}
	
	/**
	 * Runs before every test. The tests call clearStore again at their start, so each test body
	 * begins from a freshly created, empty store either way.
	 */
	@Before
	public void setUp() throws Exception 
	{	
		clearStore();
		
		getTopLevelCatsConfig.setShowNbDescriptors(true);
		getTopLevelCatsConfig.setShowNbSubcats(true);
		getTopLevelCatsConfig.setShowNbSubcatsR(true);
		// Largest recursive descriptor count first, using the sort enums nested in
		// CategorySortConfig.
		getTopLevelCatsConfig.setSortField(CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
		getTopLevelCatsConfig.setSortOrder(CategorySortConfig.SortOrderParamValue.descending);
		getTopLevelCatsConfig.setShowDescriptors(true);
		getTopLevelCatsConfig.setShowSubcats(true);
		getTopLevelCatsConfig.setShowSubcatIds(true);
	}

	@Test
	public final void test_concept_EXT_INC_SEM_Merge() {
		clearStore();
		
		// Each nested CategoryInfo is the subcategory of the one around it, giving the chain
		// cheese > grilled cheese > milk; each level carries one user descriptor that the later
		// assertions look for.
		CategoryInfo cat = new CategoryInfo("cheese", Arrays.asList("cheese", "cheese slices"),
									new CategoryInfo("grilled cheese", Arrays.asList("grilled cheese", "USER CREATED DESCRIPTOR FOR CHEESE"),
											new CategoryInfo("milk", Arrays.asList("milk", "USER CREATED DESCRIPTOR FOR MILK"))));
		
		try
		{
			// createCategory returns the stored copy with an assigned id; that id, not the local
			// object, is what extendCategories accepts.
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			// Only the top category's id is passed. Subcategories are reached through the
			// alsoExtendSubcat flag, and the single id is why exactly one extended tree is
			// expected back.
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			// The configuration: extend descriptors, at least 2 elements per created category,
			// only the "Unknown" type allowed, no shared descriptors, inclusion and semantics
			// algorithms on, no wildcard generalization, and merging plus subcategory extension
			// on.
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(false);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(true);
			params.setAlsoExtendSubcat(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("cheese"));
			// With merging and subcategory extension both on, the tree is expected to grow to at
			// least five direct subcategories under cheese.
			Assert.assertTrue("Extended cat 'cheese' sould have at least 5 subcats", extendedCat.getSubcats().size() >= 5);
	
			// =================================================================================
			// Differentiate GetCategories APIs
			// =================================================================================
			GetCategoriesConfig getCatsConfig = new GetCategoriesConfig();
								
			// The sort field follows the extension mode. Here generalizeWStar was set false, so
			// the ternary picks nbDescriptorsR; with generalization on it would pick
			// nbDescriptorsGenR.
			SortFieldParamValue sortField = params.isGeneralizeWStar() ? 
							SortFieldParamValue.nbDescriptorsGenR :
							SortFieldParamValue.nbDescriptorsR;	
					
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(SortOrderParamValue.descending);		
			
			getCatsConfig.setShowSubcats(true);
			// Counts are not requested, but the comparisons below still read recursive counts from
			// the retrieved tree.
			getCatsConfig.setShowNbDescriptors(false);
			
			// Re-reads the extended tree from the store by id, so the next two asserts compare
			// what was persisted with what extendCategories returned in memory.
			CategoryInfo retrievedCat = api.getCategory(repository, extendedCat.getId(), getCatsConfig);
				
			System.out.println(retrievedCat.toJSON_Formatted());
			
			Assert.assertTrue("Retrieved category tree has unexpected nbDescriptorsR", 
							  retrievedCat.getNbDescriptorsR() == extendedCat.getNbDescriptorsR());
	
			Assert.assertTrue("Retrieved category tree has nbSubcatsR" + extendedCat.getNbSubcats() + " expected:" + retrievedCat.getNbSubcats(), 
					   retrievedCat.getNbSubcatsR() == extendedCat.getNbSubcatsR());
			
			// Exact name match on "milk", first page of up to 10 results. Exactly one hit is
			// required, so after merging the store must hold a single category with that name.
			SearchCategoriesConfig config = new SearchCategoriesConfig();
			config.setSearchField(SearchFieldParamValue.name);
			config.setSearchForm("milk");
			config.setSearchAnchor(Anchor.EXACT);
			PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10);
			List<CategoryInfo> foundCats = searchRes.getList();
			Assert.assertTrue(foundCats.size() == 1);
			
			CategoryInfo milk = foundCats.get(0);
			Assert.assertTrue(milk.getName().equals("milk"));
			// Milk, the deepest seed level, must have gained more than 10 descriptors and at least
			// one subcategory, while still holding its seed user descriptor.
			Assert.assertTrue("Expect at least 1O milk descriptors added eg 'bottled milk' ", milk.getDescriptors().size() > 10);
			Assert.assertTrue("Expect at least 1 milk subcat eg 'milk shakes'", milk.getSubcats().size() > 0);
			Assert.assertTrue("Expect 'milk' subcat to have contain user descriptor", milk.getDescriptors().contains("USER CREATED DESCRIPTOR FOR MILK"));
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
			// Unlike most tests here, an API exception fails this one, with the exception text as
			// the failure message.
			Assert.fail(e.toString());
		} 
	}
	
	@Test
	public final void test_concept_EXT_INC_SEM_NoMerge() {
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cheese", Arrays.asList("cheese", "cheese slices"),
									new CategoryInfo("grilled cheese", Arrays.asList("grilled cheese", "USER CREATED DESCRIPTOR"))); 
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			// The name is compared case-sensitively, so the seed's capital "Cheese" must be kept.
			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("Cheese"));
			System.out.println(extendedCat.toJSON_Formatted());
	
			SearchCategoriesConfig config = new SearchCategoriesConfig();
			config.setSearchField(SearchFieldParamValue.name);
			config.setSearchForm("grilled cheese");
			config.setSearchAnchor(Anchor.EXACT);
			PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10);
			List<CategoryInfo> foundCats = searchRes.getList();
			Assert.assertTrue(foundCats.size() == 1);
			
			CategoryInfo grilled_cheese = foundCats.get(0);
			Assert.assertTrue(grilled_cheese.getName().equals("grilled cheese"));
			// alsoExtendSubcat is false, so grilled cheese keeps exactly its two seed descriptors
			// and gains no subcategories.
			Assert.assertTrue("Expect  the 2 original descriptors and nothing added", grilled_cheese.getDescriptors().size() == 2);
			Assert.assertTrue (grilled_cheese.getSubcats().size() == 0);
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
			Assert.fail(e.toString());
		}
		
	}
	
	@Test
	public final void test_concept_EXT_INC_SEM_Unused() {
		clearStore();
		
		try
		{
			// make some "Used" descriptors
			api.createCategory(repository, new CategoryInfo("Some Category with Descriptors", Arrays.asList("cheddar", "mozzarella")));
		
			CategoryInfo cat = new CategoryInfo("Cheese", Arrays.asList("cheese")); 
		
			CategoryInfo _cat = api.createCategory(repository, cat);
		
			Assert.assertTrue(_cat.getId() != null);
		
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
		
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
		
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			// The flag under test: only descriptors not already in some category may be added.
			params.setStartFromUnused(true);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("Cheese"));
						
			// getDescriptorsR is the list the assertion messages treat as covering the whole
			// extended tree, not only the top category.
			List<String> descriptorsInTree = extendedCat.getDescriptorsR();
	
			System.out.println(extendedCat.toJSON_Formatted());
			
			Assert.assertTrue (descriptorsInTree.size() > 20);
			// List.contains compares whole strings, so "cheddar" is barred here while "cheddar
			// cheese" (asserted present below) is still a distinct descriptor.
			Assert.assertTrue ("Already Used descriptor should not occur anywhere in extended category tree", !descriptorsInTree.contains("cheddar"));
			Assert.assertTrue ("Already Used descriptor should not occur anywhere in extended category tree", !descriptorsInTree.contains("mozzarella"));
			Assert.assertTrue ("Expect descriptors containing 'cheddar' as component", descriptorsInTree.contains("cheddar cheese"));
			// The check uses getDescriptors on the top category: the seed descriptor must stay
			// even with startFromUnused on.
			Assert.assertTrue ("Expect 'cheese' to still be a descriptor in extended category", extendedCat.getDescriptors().contains("cheese"));
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		}	
	}
	
	@Test
	public final void test_concept_EXT_fromName() {
		// Set before clearStore, so the reset and every call below target this other repository.
		repository = "\\\\fileserver.example\\public\\testuser\\taEnvir\\repositories\\ta_session_09b4d57ac4cd4b45000001557d570dff8000";
		
		clearStore();
		
		String problemCatName = "storage space";
		CategoryInfo cat = new CategoryInfo(problemCatName, Arrays.asList(""));
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setExtendFromName(true);			
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0); 
			System.out.println(extendedCat.toJSON_Formatted());
		}
		
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 

	}
	
	@Test
	public final void test_concept_EXT_INC_1() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList("cafeteria"));
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			// setStartFromUnused is called twice; the later call at 328 sets the value that takes
			// effect, false.
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
			
			// make assumptions about extended Cat
			Assert.assertTrue(extendedCat.getNbDescriptors() > 5);
			
			// better extend 1 or more subcat
			Assert.assertTrue(extendedCat.getNbSubcats() >= 1);
			
			// The top category must carry the extended flag after gaining descriptors and
			// subcategories.
			Assert.assertTrue("Expect top category flagged as EXTENDED", extendedCat.isExtended());
			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_concept_EXT_UNCHANGED() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Top Category", Arrays.asList("xxxxx"),
				                new CategoryInfo("A subcat", Arrays.asList("yyyy", "zzzz")
				                ));
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
					
			// make assumptions about extended Cat
			Assert.assertTrue("Top-level cat should not be flagged EXTENDED", !extendedCat.isExtended());
			// The counts stay at the seed values: one descriptor and one subcategory.
			Assert.assertTrue(extendedCat.getNbDescriptors() == 1);
			Assert.assertTrue(extendedCat.getNbSubcats() == 1);
			// The subcategory is looked up by name in the returned tree; the assertion below would
			// throw a NullPointerException if no subcategory had that name.
			CategoryInfo aSubcat = extendedCat.getSubcatNamedR("A subcat");
			Assert.assertTrue ("Subcat should not be flagged EXTENDED",  !aSubcat.isExtended());
			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 

	}
	
	@Test
	public final void test_concept_EXT_INC_2() {
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList("cafeteria", "café"),
				new CategoryInfo("A subcat", Arrays.asList("a subcat descriptor", "another subcat descriptor"))); 
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			// make assumptions about extended Cat
			Assert.assertTrue("Category should be flagged as Extended", extendedCat.isExtended());
			Assert.assertTrue(extendedCat.getNbDescriptors() > 5);
			// At least two subcategories: the seeded "A subcat" plus at least one created by
			// extension.
			Assert.assertTrue(extendedCat.getNbSubcats() >= 2);
			CategoryInfo aSubcat = extendedCat.getSubcatNamedR("A subcat");
			Assert.assertTrue ("Subcat should not be flagged as EXTENDED",  !aSubcat.isExtended());
			
			System.out.println(extendedCat.toJSON_Formatted());
			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_concept_EXT_INC_3()  
	{
		clearStore();
		
		// create category with an existing subcat
		CategoryInfo cat = new CategoryInfo("Meals", Arrays.asList("meals", "fish dinner"),
				new CategoryInfo("Dinner", Arrays.asList("dinner"))); 
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
						
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			// Differs from test_concept_EXT_INC_2 in this flag, which lets extension reach into
			// existing subcategories.
			params.setAlsoExtendSubcat(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			 
			 // make assumptions about extended Cat
			Assert.assertTrue(extendedCat.getNbDescriptors() > 2);
			Assert.assertTrue("Extended cat flagged as EXTENDED",  extendedCat.isExtended());
			
			Assert.assertTrue("At least 2 subcats", extendedCat.getNbSubcats() >= 2);
			
			CategoryInfo dinner = extendedCat.getSubcatNamedR("Dinner");
			// Dinner was seeded with one descriptor, so a count above 1 shows that descriptors
			// were added to it.
			Assert.assertTrue("Existing subcat modified by addition of decriptors", dinner.getNbDescriptors() > 1);
			Assert.assertTrue("Existing subcat modified by addition of decriptors", dinner.isModified());
			
			// startFromUnused ends up false (set true at 490, then false at 493), so with this
			// configuration the "fish dinner" check is skipped; it runs only if the later setter
			// is changed to true.
			if (params.startFromUnused())
				Assert.assertTrue( "Add only unused descriptors", !dinner.getDescriptors().contains("fish dinner"));
			Assert.assertTrue("Category Dinner should be flagged as Extended", dinner.isExtended());
			
			System.out.println(extendedCat.toJSON_Formatted());
		 
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_concept_EXT_GEN() {
		
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList("cafeteria", "café", "cafeteria prices"),
				new CategoryInfo("A subcat", Arrays.asList("a subcat descriptor", "another subcat descriptor"))); 
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(false);			
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(true);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
			
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
			
			Assert.assertTrue(extendedCat.isExtended());
			
			// Generalized descriptors take the form "* term *", with a wildcard and space on each
			// side of the concept.
			Assert.assertTrue(extendedCat.getDescriptors().contains("* café *"));
			Assert.assertTrue(extendedCat.getDescriptors().contains("* cafeteria *"));
			
			// Generalization does not create subcategories here, so the count stays at the one
			// seeded subcategory.
			Assert.assertTrue(extendedCat.getNbSubcats() == 1);
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_concept_EXT_INC_AndRule() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList("cafeteria & café"));
		
		// The count is taken from the local seed object before createCategory, so the later
		// assertion compares the extended category with the original count.
		int catNbDescriptors = cat.getNbDescriptors();
			
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			int maxExt = 2;
			// Caps how far extension may go, here 2; the tests use this setting only with AND-rule
			// seeds.
			params.setMaxExtension(maxExt);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
			
			System.out.println(extendedCat.getDescriptors().toString());
			
			Assert.assertTrue(extendedCat.isExtended());
			Assert.assertTrue("Expect number of descriptors unchanged", extendedCat.getNbDescriptors() == catNbDescriptors);
			// toString renders the descriptor list, so this looks for a "|" in any descriptor. An
			// OR there shows that alternatives were added inside the rule.
			Assert.assertTrue("Expect at least one OR", extendedCat.getDescriptors().toString().contains("|"));
			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
		
	}

	@Test
	public final void test_concept_EXT_INC_AndRule_AvoidAlreadyUsed() 
	{
		clearStore();
		
		String alreadyUsedDescriptor = "café staff";
		
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList("cafeteria & café"));
		CategoryInfo cat2 = new CategoryInfo("Café Staff", Arrays.asList(alreadyUsedDescriptor));
		
		
		int catNbDescriptors = cat.getNbDescriptors();
			
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			// Created after the category under test but before extension, so "café staff" is
			// already used when extendCategories runs.
			api.createCategory(repository, cat2);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			int maxExt = 2;
			params.setMaxExtension(maxExt);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
			
			System.out.println(extendedCat.getDescriptors().toString());
			
			Assert.assertTrue("Expect number of descriptors unchanged", extendedCat.getNbDescriptors() == catNbDescriptors);
			
			// Searching the list's toString rejects the used descriptor even when it appears only
			// as part of a rule, not just as a whole descriptor.
			Assert.assertTrue("Extended description should not include " + alreadyUsedDescriptor, !extendedCat.getDescriptors().toString().contains(alreadyUsedDescriptor));		
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
		
	}

	
	@Test
	public final void test_concept_EXT_INC_GEN_AndRule() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList("cafeteria & café"));
		
		// The return value is not used.
		cat.getNbDescriptors();
			
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			
			params.setSemanticsAlgorithm(false);
			
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			int maxExt = 2;
			params.setMaxExtension(maxExt);
			params.setGeneralizeWStar(true);
			params.setWantToExtendDescriptors(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.getDescriptors().toString());
			
			// The bracketed string is the List's toString for one element: the AND rule with both
			// terms wildcarded.
			Assert.assertTrue(extendedCat.getDescriptors().toString().equals("[* cafeteria * & * café *]"));
			
			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
		
	}
	
	@Test
	public final void test_concept_EXT_INC_SEM_GEN_AndRule() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cheese n'Chicken", Arrays.asList("cheese & chicken"));
		
		cat.getNbDescriptors();
			
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			
			params.setSemanticsAlgorithm(true);
			
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			int maxExt = 1000;
			params.setMaxExtension(maxExt);
			params.setGeneralizeWStar(true);
			params.setWantToExtendDescriptors(true);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.getDescriptors().toString());
			
			String extension = extendedCat.getDescriptors().toString();
			
			Assert.assertTrue(extension.contains("* cheese *"));
			// "* mozzarella" and "* chicken" are matched as prefixes, so either the fully
			// wildcarded form or one without the trailing " *" passes the substring check.
			Assert.assertTrue(extension.contains("* mozzarella"));
			Assert.assertTrue(extension.contains("* chicken"));

		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
		
	}

	@Test
	public final void test_concept_GEN_AndRule() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Cafeteria", Arrays.asList("cafeteria & café"));
		
		cat.getNbDescriptors();
			
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			
			params.setSemanticsAlgorithm(false);
			
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			int maxExt = 2;
			params.setMaxExtension(maxExt);
			params.setGeneralizeWStar(true);
			params.setWantToExtendDescriptors(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.getDescriptors().toString());
			
			Assert.assertTrue(extendedCat.getDescriptors().toString().equals("[* cafeteria * & * café *]"));
			
			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
		
	}
	
	@Test
	public final void test_tl_EXT_INC_fromTLs() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("cafeteria+<Negative>", 
				                             Arrays.asList("[cafeteria + open later] | [cafeteria + would be good]")
				                             );
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(true);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
							
			Assert.assertTrue(extendedCat.getNbDescriptors() > 2);
			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_tl_EXT_INC_fromConcepts() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Simple concepts to extend", 
				                            Arrays.asList("choices", "pizza")
				                           );	
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(true);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown_+_Positive");
			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			// Two direct subcategories but three in total, so one of them has a subcategory of its
			// own.
			Assert.assertTrue(extendedCat.getNbSubcats() == 2);
			Assert.assertTrue(extendedCat.getNbSubcatsR() == 3);
			// Looked up by name in the tree. The descriptor check below would throw a
			// NullPointerException if it were missing, which is why the null check comes first.
			CategoryInfo goodPizza = extendedCat.getSubcatNamedR("pizza+<Positive>");
			Assert.assertTrue(goodPizza != null);
			Assert.assertTrue(goodPizza.getNbDescriptors() > 1);
			
			System.out.println(extendedCat.toJSON_Formatted());
		}

		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_tl_EXT_INC_GEN_fromConcepts() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Simple concepts to extend", 
				                            Arrays.asList("pizza")
				                           );	
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(true);
			params.setWantToExtendDescriptors(true);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown_+_Positive");
			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(true);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
						
			Assert.assertTrue(extendedCat.getNbSubcats() == 1);
			CategoryInfo positivePizza = extendedCat.getSubcats().get(0);
			// getDescriptors already returns strings, so toString leaves the value unchanged; the
			// whole bracketed pattern must match exactly.
			Assert.assertTrue(positivePizza.getDescriptors().get(0).toString().equals("[(* pizza * & <Positive>)]"));
			
			System.out.println(extendedCat.toJSON_Formatted());
						
		}

		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_tl_EXT_GEN_1() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("cafeteria+<Negative>", 
				Arrays.asList("[cafeteria + open later] | [cafeteria + would have preferred]"),  // category has OR conditions
				new CategoryInfo("a subcat", 
					             Arrays.asList("[keep cafeteria + open longer]")					             
					)		
		);
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(true);
			params.setWantToExtendDescriptors(false);
			params.setGeneralizeWStar(true);
			
			// Makes the subcategory take part in generalization; the check at the end relies on
			// this flag.
			params.setAlsoGeneralizeSubcat(true);
			params.setAlsoExtendSubcat(false);
			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setSemanticsAlgorithm(false);
			params.setMergeCategories(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
						
			String descriptor = extendedCat.getDescriptors().get(0);
			// Both OR'd patterns share "cafeteria" with a negative second element, and they are
			// expected to collapse into the single generalized pattern checked here.
			Assert.assertTrue(descriptor.equals("[(* cafeteria * & <Negative>)]")); 	
			// alsoGeneralizeSubcats was set true above, so this branch always runs here: after
			// generalization the subcategory no longer appears under the top category.
			if (params.alsoGeneralizeSubcats())
			{
				Assert.assertTrue(extendedCat.getSubcats().isEmpty())  ;
			}
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_tl_EXT_GEN_2() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("grains+<Negative>", 
				                            Arrays.asList("[add corn+bad]",
				                            		      "[grains+stagnant] | [grains+bad] | [grains+need more]",
				                            		      "[corn options+need more]"
				                            		      )
				                           );
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(true);
			params.setWantToExtendDescriptors(false);
			
			params.setGeneralizeWStar(true);
			params.setGeneralizeTerm2Type(true);
			params.setAlsoGeneralizeSubcat(true);
			params.setAlsoExtendSubcat(false);
			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			params.setSemanticsAlgorithm(false);
			params.setMergeCategories(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
			
			List<String> descriptors = extendedCat.getDescriptors();
			
			Assert.assertTrue(descriptors.size() == 2); 	
						
			Assert.assertTrue(descriptors.contains("[(* corn * & <Negative>)]"));
			// The grains pattern is expected without wildcards around "grains", unlike the corn
			// one. Both are compared as exact strings.
			Assert.assertTrue(descriptors.contains("[(grains & <Negative>)]"));

			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_tl_EXT_GEN_3() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("range+<Negative>", 
										Arrays.asList("[range of choices+greater]",
												      "[range of food+greater]",
												      "[range of price of meal plan+need more]", 
												      "[range+greater]", 
												      "[time range+long]"
												      )
										);
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(true);
			params.setWantToExtendDescriptors(false);
			
			params.setGeneralizeWStar(true);
			params.setGeneralizeTerm2Type(true);
			params.setAlsoGeneralizeSubcat(true);
			params.setAlsoExtendSubcat(false);
			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(true);
			params.setSemanticsAlgorithm(false);
			params.setMergeCategories(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			Assert.assertTrue(extendedCats.size() == 1);
		
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
			
			List<String> descriptors = extendedCat.getDescriptors();
			
			// Exactly two descriptors must remain, and each is compared as an exact string.
			Assert.assertTrue(descriptors.size() == 2); 	
			Assert.assertTrue(descriptors.contains("[(* range * & <Contextual>)]")); // TODO: chk <Contextual>
			Assert.assertTrue(descriptors.contains("[(* range * & <Negative>)]"));

			
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_tl_GEN() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Category with OR of TL", 
										 Arrays.asList("([pizza+good] | [pizza+excellent] | [pizza+available] | [pizza+not crappy] | [pizza+resolve] | [pizza+like] )")
										);
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(true);
			params.setWantToExtendDescriptors(false);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown_+_Positive");
			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(true);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
						
			// Only the first descriptor is checked, as an exact string.
			Assert.assertTrue(extendedCat.getDescriptors().get(0).toString().equals("[(* pizza * & <Positive>)]"));	
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_concept_GEN_NotAndRule() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Category with AND rule", Arrays.asList(
					"!(pizza & choices)"
				)
		);
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(false);			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(true);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
						
			Assert.assertTrue(extendedCat.getDescriptors().get(0).toString().equals("!(* pizza * & * choices *)"));	
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_concept_EXT_byAddingTerms() 
	{
		clearStore();
		
		CategoryInfo cat = new CategoryInfo("Category with AND rule", Arrays.asList(
					"(pizza & choices)"
				)
		);
		
		try
		{
			CategoryInfo _cat = api.createCategory(repository, cat);
			
			Assert.assertTrue(_cat.getId() != null);
			
			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());
			
			CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			
			params.setUsePatterns(false);
			params.setWantToExtendDescriptors(true);	
			params.setMaxExtension(4);
			
			params.setMinElementsPerCat(2);
			params.setStartFromUnused(true);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setSemanticsAlgorithm(false);
			params.setGeneralizeWStar(false);
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);
			
			List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
			
			// get category after all actions have been performed
			CategoryInfo extendedCat = extendedCats.get(0);
			
			System.out.println(extendedCat.toJSON_Formatted());
		}
		catch(CategoryAPIException e)
		{
			e.printStackTrace();
		} 
	}
	
	@Test
	public final void test_temp()
	{
		JSONObject props = new JSONObject();
		props.put("xxx", 5);
		
		Object val = props.get("xxx");
		
		System.out.println((Integer)val);
		
		props.put("yyy", true);
		val = props.get("yyy");
		System.out.println  ((Boolean)  val);
		
		// A fresh object, so the earlier "xxx" and "yyy" keys are not present.
		props = new JSONObject();
		props.put ("iMaxTopLevelCats", 5);
		props.put ("iMaxElementsPerCat", 2);
		
		// The cast to Integer is then unboxed into an int; a missing key would return null and
		// throw a NullPointerException here.
		int iMaxElementsPerCat = (Integer)props.get("iMaxElementsPerCat");
		
		System.out.println(iMaxElementsPerCat);
		
	}
}
