/*
 * Drives a Lucene-backed category builder API through scripted scenarios against a repository path
 * and prints what comes back, with only a few assert checks. Every public scenario first calls
 * setUp, which empties the repository and recreates the category store, and it returns the root
 * category whose id becomes the parent for everything created afterwards. The scenarios cover
 * automatic building from the whole repository or from one seed term, extending the descriptors of
 * chosen categories, and, in testStuff, a long chain of create, update, search, generalize, paged
 * read, delete and move calls. Each of those calls takes ids returned by an earlier call. main
 * runs only the seed-term scenario.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.BuildCategoriesResult;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.DescriptionString;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestCategoryReaderWriter {

	/**
	 * Builds an in-memory tree in which each two-argument constructor call names its parent, so
	 * every node hangs off the returned root either directly or through Food. Some nodes get
	 * descriptors and others get none. Nothing here goes through the API or the repository.
	 */
	static CategoryInfo makeFoodCategories() {
		CategoryInfo root = new CategoryInfo("_ROOT_");
		CategoryInfo cFood = new CategoryInfo("Food", root);
		CategoryInfo cHousing = new CategoryInfo("Housing", root);
		CategoryInfo cLeisure = new CategoryInfo("Leisure", root);
		CategoryInfo cMeat = new CategoryInfo("Meat", cFood);
		CategoryInfo cFish = new CategoryInfo("Fish", cFood);
		CategoryInfo cFruit = new CategoryInfo("Fruit", cFood);
	    cFruit.addDescriptor("fruit");
		CategoryInfo cTropicalFruit = new CategoryInfo("TropicalFruit", cFruit);
		CategoryInfo cPineapple = new CategoryInfo("Pineapple", cTropicalFruit);
		CategoryInfo cMango = new CategoryInfo("Mangoes", cTropicalFruit);
		cMango.addDescriptor("mango");
		CategoryInfo cCitrusFruit = new CategoryInfo("Citrus Fruit", cFruit);
		cCitrusFruit.addDescriptor("orange");
		cCitrusFruit.addDescriptor("lemon");
		CategoryInfo cApples = new CategoryInfo("Apples", cFruit);
		cApples.addDescriptor("apple");
		cApples.addDescriptor("desert apple");
		cApples.addDescriptor("pippin");
		CategoryInfo cCherries = new CategoryInfo("Cherries", cFruit);
		CategoryInfo cPears = new CategoryInfo("Pears", cFruit);
		CategoryInfo cPeaches = new CategoryInfo("Peaches", cFruit);
		CategoryInfo cVegetables = new CategoryInfo("Vegetables", cFood);
		cVegetables.addDescriptor("veggies");
		CategoryInfo cRootVeggies = new CategoryInfo("Root vegggies", cVegetables);
		cRootVeggies.addDescriptor("jerusalem artichoke");
		cRootVeggies.addDescriptor("turnip | swede");
		CategoryInfo cGreenVeggies = new CategoryInfo("Green vegetables", cVegetables);
		cGreenVeggies.addDescriptor("cabbage");
		CategoryInfo cExotics = new CategoryInfo("Exotic vegetables", cVegetables);

		return root;
	}
	
	/**
	 * Resets the repository so each scenario starts from an empty store. It then returns the new
	 * root, whose id the callers use as the parent of the categories they create.
	 */
	public static CategoryInfo setUp(String repository,CategoryBuilderAPI_Lucene api) throws CategoryAPIException {
		System.out.println("DELETING CATEGORIES");
		// A null id list is passed here, and the assert below expects no root afterwards, which
		// shows that this call is meant to clear the whole store.
		api.delete(repository, null);
		CategoryInfo rootTest = api.getRootCategory(repository, new GetCategoriesConfig());
		// Java asserts run only when the JVM starts with -ea, so without that flag a leftover root
		// goes unnoticed.
		assert rootTest == null;
		return api.createCategoryStore(repository);
	}	
  
	/**
	 * Passes null for the three optional arguments between the parent id and the descriptors.
	 * Arrays.asList wraps the array in a fixed-size list rather than building a growable one.
	 */
	static CategoryInfo  quickCategoryCreate(String repository,CategoryBuilderAPI_Lucene api, String categoryName, String[] descriptors, String parentId) throws CategoryAPIException {
		 List<String> descriptorList = Arrays.asList(descriptors);
		 return api.createCategory(repository,categoryName, parentId, null, null, null, descriptorList);
	 }	
	
	/**
	 * Builds categories automatically over the whole repository, then prints one page of the
	 * root's direct children, sorted by descriptor count in descending order.
	 */
	public static void testBuild_1(String repository,CategoryBuilderAPI_Lucene api) throws CategoryAPIException {

		CategoryInfo root = setUp(repository,api);
		CategoryParams categoryParams;

		categoryParams = new CategoryParams();

		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);

		// This call replaces the false set a few lines above, because only the last setter call
		// counts, so the build runs with startFromUnused set to true.
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);

		categoryParams.setMaxTopLevelCats(10);
		

		BuildCategoriesResult builtCategoriesResult = api.buildCategories(repository,categoryParams);
		System.out.println(builtCategoriesResult);
		
		
		GetCategoriesConfig topLevelCatsConfig = new GetCategoriesConfig();
 	    topLevelCatsConfig.setShowNbDescriptors(true);
 	    topLevelCatsConfig.setSortField(SortFieldParamValue.nbDescriptorsR); 
 	    topLevelCatsConfig.setSortOrder(SortOrderParamValue.descending);
 	    topLevelCatsConfig.setShowDescriptors(true);
 	    topLevelCatsConfig.setShowSubcats(true);
 	    topLevelCatsConfig.setShowSubcatIds(true);

 	    // Pages start at 1, so startPage 1 with perPage 2 prints at most two of the up to ten
 	    // top-level categories that the build may create.
 	    int startPage=1; int perPage = 2;
 	  
		// Children are looked up under the root id returned by setUp, which is where
		// buildCategories is expected to place its top-level categories.
		PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository,root.getId(), topLevelCatsConfig, startPage, perPage);
		
		System.out.println("RETRIEVE top level cats: ");
		List<String> names = new ArrayList<String>();
		for (CategoryInfo cat : builtCategories.getList()) {
			System.out.println(cat.toJSON_Formatted());	
			names.add(cat.getName());
		}
		System.out.println(names);	
	}
	
	/**
	 * Same flow as testBuild_1, but here the semantics and generalization options are on and the
	 * build is seeded from one term with its type. This overload returns a single CategoryInfo
	 * instead of a BuildCategoriesResult.
	 */
	public static void testBuildFromTerm(String repository,CategoryBuilderAPI_Lucene api) throws CategoryAPIException {
		
		CategoryInfo root = setUp(repository,api);
		CategoryParams categoryParams;

		categoryParams = new CategoryParams();

		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);

		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(true);

		categoryParams.setMaxTopLevelCats(10);
		
		String theTerm = "fruit";
		String theType = "Unknown";
		
		// The term and its type name go in as separate arguments, and the type matches the one
		// allowed through addAllowedTypeName.
		CategoryInfo builtCategoriesResult = api.buildCategories(repository,categoryParams,theTerm,theType);
		System.out.println(builtCategoriesResult);
		
		
		GetCategoriesConfig topLevelCatsConfig = new GetCategoriesConfig();
 	    topLevelCatsConfig.setShowNbDescriptors(true);
 	    topLevelCatsConfig.setSortField(SortFieldParamValue.nbDescriptorsR); 
 	    topLevelCatsConfig.setSortOrder(SortOrderParamValue.descending);
 	    topLevelCatsConfig.setShowDescriptors(true);
 	    topLevelCatsConfig.setShowSubcats(true);
 	    topLevelCatsConfig.setShowSubcatIds(true);

 	    int startPage=1; int perPage = 2;
 	  
		PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository,root.getId(), topLevelCatsConfig, startPage, perPage);
		
		System.out.println("RETRIEVE top level cats: ");
		List<String> names = new ArrayList<String>();
		for (CategoryInfo cat : builtCategories.getList()) {
			System.out.println(cat.toJSON_Formatted());	
			names.add(cat.getName());
		}
		System.out.println(names);	
	}	
	
	/**
	 * Creates one category under the root with a single descriptor and asks the API to extend its
	 * descriptors. The assert expects exactly one category back, one for each id passed in.
	 */
	public static void testExtend_1(String repository, CategoryBuilderAPI_Lucene api) throws CategoryAPIException {
		
		CategoryInfo root = setUp(repository,api);
		
		CategoryInfo cat =  quickCategoryCreate( repository,api,"Pizza",  new String[] {"pizza"},  root.getId());
		List<String> catUIDs = new ArrayList<String>();
		catUIDs.add(cat.getId());
		
		CategoryParams params = new CategoryParams();
		params.setWantToExtendDescriptors(true);
		
		List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
		assert extendedCats.size() == 1;
		CategoryInfo extendedCat = extendedCats.get(0);

		GetCategoriesConfig config = new GetCategoriesConfig();
		// Reads the category back from the store by id, so the printout shows the state that was
		// stored rather than the object extendCategories returned.
		CategoryInfo retrievedExtendedCat = api.getCategory(repository, extendedCat.getId(),config);
		System.out.println(retrievedExtendedCat.toJSON_Formatted());	
		
	}	
	
	/**
	 * Extends a parent that has two child categories, passing only the parent's id, with shared
	 * descriptors turned off. The assert still expects a single extended category back.
	 */
	public static void testExtend_2(String repository,CategoryBuilderAPI_Lucene api) throws CategoryAPIException {
		
		CategoryInfo root = setUp(repository, api);		
		
		CategoryInfo pizza =  quickCategoryCreate( repository,api,"Pizza",  new String[] {"pizza"},  root.getId());
		CategoryInfo foccacia =  quickCategoryCreate( repository,api,"Foccacia",  new String[] {"foccacia"},  pizza.getId());
		CategoryInfo pizzaSlices =  quickCategoryCreate( repository,api,"pizza slices",  new String[] {"something to do with pizza slices"},  pizza.getId());
		
		List<String> catUIDs = new ArrayList<String>();
		catUIDs.add(pizza.getId());
		
		CategoryParams params = new CategoryParams();
		params.setWantToExtendDescriptors(true);
		params.setAllowSharedDescriptors(false);
		
		List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
		assert extendedCats.size() == 1;
		CategoryInfo extendedCat = extendedCats.get(0);

		GetCategoriesConfig config = new GetCategoriesConfig();
		CategoryInfo retrievedExtendedCat = api.getCategory(repository, extendedCat.getId(),config);
		System.out.println(retrievedExtendedCat.toJSON_Formatted());
		
		
	}
	
	/**
	 * Runs an end-to-end sequence on one repository that creates, builds, searches, generalizes,
	 * pages, deletes and moves categories. Later steps depend on ids and objects kept from earlier
	 * ones, such as foodId, appleCat, dessertApple and rootId, so steps cannot be reordered
	 * freely.
	 */
	public static void testStuff(String repository,CategoryBuilderAPI_Lucene api) throws CategoryAPIException {
         
		CategoryInfo root = setUp(repository,api);
		String rootId = root.getId();
 		
 		long start = System.currentTimeMillis();
 		List<String> topLevelCats = new ArrayList<String>();
 		List<String> catIds = new ArrayList<String>();
 		String[] names = {"Food", "Other", "Cheese Sandwiches"};
 		// Each top-level category gets its lowercased name as its only descriptor; for example,
 		// "Cheese Sandwiches" gets "cheese sandwiches".
 		for (String name : names) {
 			List<String> descriptors = new ArrayList<String>();
 			descriptors.add(name.toLowerCase());
 			CategoryInfo cat = api.createCategory(repository,name, rootId, null, null, null,descriptors);
 			topLevelCats.add(cat.getId());
 	 		catIds.add(cat.getId());
 		}
 		
 		// Index 0 is Food because the loop appends ids in the same order as the names array.
 		String foodId = topLevelCats.get(0);
 		
        CategoryParams categoryParams;

		categoryParams = new CategoryParams();

		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);

		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);

		
	
		System.out.println("BUILD CATEGORIES");
		BuildCategoriesResult builtCategoriesResult = api.buildCategories(repository,categoryParams);
		System.out.println(builtCategoriesResult);
		
		
		GetCategoriesConfig topLevelCatsConfig = new GetCategoriesConfig();
 	    topLevelCatsConfig.setShowNbDescriptors(true);
 	    // The public fields are assigned directly here instead of through the setters used in the
 	    // other scenarios, and the sort order is left null.
 	    topLevelCatsConfig.sortField=(SortFieldParamValue.name); 
 	    topLevelCatsConfig.sortOrder=(null);
 	    topLevelCatsConfig.setShowDescriptors(true);
 	    topLevelCatsConfig.setShowSubcats(true);
 	    topLevelCatsConfig.setShowSubcatIds (true);

 	    int startPage=1; int perPage = 2;
 	  
		PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository,rootId, topLevelCatsConfig, startPage, perPage);
		
		System.out.println("RETRIEVE top level cats: ");
		for (CategoryInfo cat : builtCategories.getList()) {
			String json = cat.toJSON();
			System.out.println(json);
		}
		
		
		
     	System.out.println("SEARCH for category with name=pizza");
 		SearchCategoriesConfig searchCatByName = new SearchCategoriesConfig();
 	    searchCatByName.setSearchForm("pizza");
 	    searchCatByName.setSearchField(SearchFieldParamValue.name); // or descriptors 
 	    searchCatByName.setSearchAnchor(Anchor.EXACT);    // CONTAINS 
 	
 	 // Get the search result (or sub-search result)
 	    startPage=1; perPage = 1000;
 	    // perPage 1000 fetches every exact name match in a single page, so all of them go on to
 	    // generalization.
 	    PagedResult<CategoryInfo> searchRes  = api.searchCategories(repository,searchCatByName, startPage, perPage);


		List<String> catsToGeneralize = new ArrayList<String>();
		for (CategoryInfo cat : searchRes.getList()) {
			System.out.println(cat.toJSON_Formatted());	
			catsToGeneralize.add(cat.getId());
		}
		
 		
     	System.out.println("GENERALIZE ...");
		CategoryParams genParams = new CategoryParams();
		genParams.setGeneralizeWStar(true);
		// The ids to generalize are exactly those found by the exact name search above; the ids of
		// the generalized categories are returned and each one is re-read below.
		List<String> genCatIds = api.generalizeCategories(repository,genParams, catsToGeneralize);

		for (String genCatId : genCatIds) {
			CategoryInfo genCat = api.getCategory(repository,genCatId, new GetCategoriesConfig());			
			System.out.println(genCat.toJSON_Formatted());
		}

		// Fruit is created with no descriptors, gets one on the local object, and is then written
		// back with updateCategory. Its id becomes the parent of the eight fruit categories.
		CategoryInfo fruitCat = api.createCategory(repository,"Fruit", foodId, null, null, null,null);
		fruitCat.addDescriptor("fruit"); 
		api.updateCategory(repository,fruitCat);
		CategoryInfo appleCat = null;
		
		String[] fruits = {"Apple", "Orange", "Pear", "Cherry", "Banana", "Peach", "Raspberry", "Lemon"};
		for (String name : fruits) {
			List<String> descriptors = new ArrayList<String>();
			descriptors.add(name.toLowerCase());
			CategoryInfo cat = api.createCategory(repository,name, fruitCat.getId(), null, null, null,descriptors);
			// Apple is re-read from the store and kept, because its id is the parent for the apple
			// subcategories created later. If "Apple" were taken out of the array, appleCat would
			// stay null and the code below would fail.
			if (name.equals("Apple")) {
				appleCat =  api.getCategory(repository,cat.getId(), new GetCategoriesConfig());
			}
			// The Fruit category itself is not added to catIds, so the list ends up with 3
			// top-level ids plus 8 fruit ids, 11 in all.
			catIds.add(cat.getId());
		}
		// Integer division truncates, so 1999 ms elapsed prints as 1 sec.
		long secs = (System.currentTimeMillis() - start) / 1000;
		System.out.println("CREATION TIME: " + secs + " secs");

		// Let's add some subcategories to Apple
		String appleId = appleCat.getId();
		CategoryInfo dessertApple = api.createCategory(repository,"Dessert Apple", appleId, null, null, null,null);
		dessertApple.addDescriptor("dessert apple");
		dessertApple.addDescriptor("eating apple");
		dessertApple.addDescriptor("eater");
		// This update overload takes the id and the full descriptor list, with nulls for the
		// fields it leaves alone. The returned category replaces the local one, and the next steps
		// use that returned object.
		dessertApple = api.updateCategory(repository,dessertApple.getId(), null, null,null, null, dessertApple.getDescriptors());
		System.out.println("UPDATED Dessert Apple: " + dessertApple);
		
		
		
		
		CategoryInfo cookingApple = api.createCategory(repository,"Cooking Apples", appleId, null, null, null,null);
		cookingApple.addDescriptor("cooking apple");
		cookingApple.addDescriptor("apple for cooking");
		cookingApple = api.updateCategory( repository,cookingApple.getId(), null, null,null, null, cookingApple.getDescriptors());

		// Pippin is nested under Dessert Apple, which makes it a grandchild of Apple and three
		// levels below Fruit.
		CategoryInfo pippin = api.createCategory(repository,"Pippin", dessertApple.getId(), null, null, null,null);
		pippin.addDescriptor("cox's pippin");
		pippin.addDescriptor("orange pippin");
		pippin.addDescriptor("cox's orange pippin");

		List<String> pippinDescriptors = pippin.getDescriptors();
		pippin = api.updateCategory(repository,pippin.getId(), null, null, null,null, pippinDescriptors);

	
		// Descriptors are paged like categories. With Pippin's three descriptors, page 1 of size 2
		// covers the first two, and page 2 below covers the remaining one.
		PagedResult<DescriptionString> pippin_descs = api.getDescriptors(repository, pippin.getId(), 1, 2);
		
		System.out.println("PIPPIN DESCRIPTOrs (page=1, perPage=2): " + pippin_descs);

		pippin_descs =  api.getDescriptors(repository, pippin.getId(), 2, 2);
		System.out.println("PIPPIN DESCRIPTOrs (page=2, perPage=2): " + pippin_descs);
		System.out.println("PIPPIN DESCRIPTOrs (page=2, perPage=2) - JSON: " + pippin_descs.toJSON());

		start = System.currentTimeMillis();

		
		GetCategoriesConfig config = new GetCategoriesConfig();
	    config.setShowNbDescriptors(true);
	    config.sortField =(SortFieldParamValue.name); 
	    config.sortOrder=(null);
	    // Of the 11 ids in catIds, page 1 with perPage 2 returns at most two categories, sorted by
	    // name.
	    PagedResult<CategoryInfo> result = api.getCategories(repository,catIds, config, 1, 2);

		System.out.println("RETRIEVE CATEGORIES: " + result.getList());
		System.out.println("READ TIME: " + (System.currentTimeMillis() - start) + " msecs");
		String jsonStringRes = result.toJSON();
		System.out.println("RESULT JSON: " + jsonStringRes);
		// Rebuilds a PagedResult from the JSON object of the result above, which exercises the
		// JSON constructor that takes the element class.
		PagedResult<CategoryInfo> paged = new PagedResult<CategoryInfo>(CategoryInfo.class,
				(JSONObject) result.toJSONObject());

		List<String> ids = new ArrayList<String>();
		ids.add(dessertApple.getId());
		// Deletes Dessert Apple, which still has Pippin as a child. The Apple subcategory listing
		// below shows what remains afterwards.
		api.delete(repository,ids);

	    System.out.println("RETRIEVE SUBCATEGORIES of Apple");
	    
	    
		// The config is built from the earlier one, and maxSubcategoryDepth is set to 1000 so that
		// nested subcategories can come back as well as direct children.
		GetCategoriesConfig subcatsConfig = new GetCategoriesConfig(config);
		subcatsConfig.maxSubcategoryDepth = 1000;

		PagedResult<CategoryInfo> appleSubcatsRes = api.getSubcategories(repository,appleCat.getId(), subcatsConfig, 1, 2);
		for (CategoryInfo subcat : appleSubcatsRes.getList()) {
			System.out.println(subcat.toJSON());
		}
		
		System.out.println("Apple to JSON:");
		CategoryInfo aCat = api.getCategory(repository,appleCat.getId(), config);
		JSONObject jsonObject = (JSONObject) aCat.toJSONObject();
		String jsonString = aCat.toJSON_Formatted();
		System.out.println(jsonString);

		System.out.println("MOVE Categories");
		List<String> descriptors = new ArrayList<String>();
		descriptors.add("adescriptor");
		// A with two children is set up so that one child can be moved while its sibling stays
		// where it is.
		CategoryInfo catA = api.createCategory(repository,"A", rootId, null, null,null,descriptors);
		
		List<String>  descriptorsSonOfA = new ArrayList<String>();
		descriptorsSonOfA.add("sonofa");
		CategoryInfo catSonOfA = api.createCategory(repository,"Son of A", catA.getId(), null, null,null,descriptorsSonOfA);
		
		List<String> descriptorsdofa = new ArrayList<String>();
		descriptorsdofa.add("daughterofa");
		CategoryInfo catDaughterOfA = api.createCategory(repository, "Daughter of A", catA.getId(), null, null,null,descriptorsdofa);

		List<String> catsToMove = new ArrayList<String>();
		List<String> moveTo = new ArrayList<String>();
		catsToMove.add(catSonOfA.getId());
		moveTo.add(rootId);

		// Both lists hold one entry each, Son of A and the root id, which moves Son of A from
		// under A up to the root.
		api.moveCategories(repository,catsToMove,moveTo);

		
		// perPage 20 is meant to be large enough for A and the moved Son of A to appear among the
		// root's children on the first page, where the loop prints them.
		PagedResult<CategoryInfo> subcats = api.getSubcategories(repository,rootId, subcatsConfig, 1, 20);
		for (CategoryInfo subcat : subcats.getList()) {
			if (subcat.getName().equals("A"))
				System.out.println(subcat.toJSON_Formatted());
			if (subcat.getName().equals("Son of A"))
				System.out.println(subcat.toJSON_Formatted());
		}
		System.out.println("MOVED Categories");
		
		SearchCategoriesConfig searchConfig = new SearchCategoriesConfig();
		searchConfig.setShowNbDescriptors(true);
		searchConfig.maxSubcategoryDepth = 100;
		searchConfig.sortField = SortFieldParamValue.name;
		searchConfig.searchForm = "pippin";
		// CONTAINS matching on descriptors means each of Pippin's descriptors, such as "orange
		// pippin", matches the form "pippin", whereas the name search earlier used EXACT.
		searchConfig.searchAnchor = Anchor.CONTAINS;
		searchConfig.searchField = SearchFieldParamValue.descriptors;
		result = api.searchCategories(repository,searchConfig, 1, 10);
		System.out.println("SEARCHED for 'pippin' in descriptors: " + result.getList());


		catsToGeneralize = new ArrayList<String>();
		catsToGeneralize.add(appleId);
		String storageDirWithCategories = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";		
		CategoryBuilderContext catBuilderContext=null;
		try {
			catBuilderContext = new CategoryBuilderContext(Language.en, storageDirWithCategories);
		} catch (StorageException e1) {
			e1.printStackTrace();
		}
		categoryParams = new CategoryParams();
		categoryParams.setMinElementsPerCat(2);
		System.out.println("DONE");
		// Closes the API at the end of the sequence, so this object is not used after the scenario
		// returns.
		api.close();
	}
	
	/**
	 * Creates a single API instance and runs only the seed-term scenario against a fixed
	 * repository path. The other scenarios need their own call here to run.
	 */
	public static void main(String[] args) throws StorageException, CategoryAPIException {

		CategoryBuilderAPI_Lucene api = new  CategoryBuilderAPI_Lucene();

		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForstudents_EnglishOpinion";
		testBuildFromTerm(repository,api);
	}
}
