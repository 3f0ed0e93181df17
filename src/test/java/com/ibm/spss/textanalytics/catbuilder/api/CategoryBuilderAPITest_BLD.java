/*
 * JUnit tests for CategoryBuilderAPI_Lucene, run against extraction repositories on local disk.
 * Each test resets the category store, fills a CategoryBuilderAPI.CategoryParams, then calls
 * buildCategories (for the whole repository or from one seed term) or extendCategories (for given
 * category ids). It then reads the result back through getCategories, getSubcategories,
 * getCategory or searchCategories and asserts on names, counts, sort order and descriptor sets.
 * The shared state is the api instance and root, which clearStore sets. Any test that lists
 * subcategories of root must call clearStore first, because root's id comes from the freshly
 * created store.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CategoryBuilderAPITest_BLD {

	/**
	 * Extraction repository that most tests build from. Tests that need other data either shadow
	 * it with a local variable or reassign it. JUnit 4 makes a new test-class instance per test
	 * method, so a reassignment reaches no other test.
	 */
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_EnglishOpinion";

	/**
	 * One API object per test instance; every call passes the repository path explicitly, so this
	 * object carries no repository of its own here.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();

	/**
	 * Root of the category store, replaced on each clearStore call by the value
	 * createCategoryStore returns. Tests read root.getId() to list the top-level categories they
	 * just built.
	 */
	CategoryInfo root = null;

	 /**
	  * Listing configuration filled in by setUp: recursive descriptor counts, sorted descending,
	  * with descriptors, subcategories and subcategory ids shown.
	  */
	 CategoryBuilderAPI.GetCategoriesConfig
	 getTopLevelCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();


	/**
	 * Deletes the store at the given path, checks that no root is left, then creates an empty
	 * store and keeps its root. The order matters: a store must be created after deletion, or
	 * getSubcategories has no root to list under.
	 */
	private void clearStore(String myRepository) {
		try {
			api.delete(myRepository,null);
			CategoryInfo rootTest = api.getRootCategory(myRepository,new CategoryBuilderAPI.GetCategoriesConfig());
			// Java assert, so this check only runs when the JVM has assertions enabled (-ea);
			// otherwise a leftover root goes unnoticed.
			assert(rootTest == null);
			root = api.createCategoryStore(myRepository);
		} catch (CategoryAPIException e) {
			// Any CategoryAPIException is only printed. root then keeps whatever value it held
			// before the call, null on the first call in a test instance.
			e.printStackTrace();
		}
	}

	/**
	 * Same reset sequence as the overload above, applied to the repository field instead of a
	 * passed path.
	 */
	private void clearStore() {
		try {
			api.delete(repository,null);
			CategoryInfo rootTest = api.getRootCategory(repository,new CategoryBuilderAPI.GetCategoriesConfig());
			assert(rootTest == null);
			root = api.createCategoryStore(repository);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs before every test: resets the store on the repository field, then configures
	 * getTopLevelCatsConfig.
	 */
	@Before
	public void setUp() throws Exception {

		clearStore();


		// Ask for descriptor counts, direct subcategory counts and recursive subcategory counts in
		// listed categories.
		this.getTopLevelCatsConfig.setShowNbDescriptors(true);
		this.getTopLevelCatsConfig.setShowNbSubcats(true);
		this.getTopLevelCatsConfig.setShowNbSubcatsR(true);
		// Sort by recursive descriptor count, largest first.
		this.getTopLevelCatsConfig.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
		this.getTopLevelCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

		// Include the descriptor lists, subcategory objects and subcategory ids in listings.
		this.getTopLevelCatsConfig.setShowDescriptors(true);
		this.getTopLevelCatsConfig.setShowSubcats(true);
		this.getTopLevelCatsConfig.setShowSubcatIds(true);

	}


	/**
	 * Builds categories by frequency with terms as descriptors. It then checks that the
	 * non-classified category exists, comes last and holds between 1 and 20000 descriptors.
	 */
	@Test
	public final void test_concept_BLD_FRQ_terms_simple() {

		// Store is reset again even though setUp already did so; root is replaced by the new
		// store's root.
		clearStore();

		try {


			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			// Frequency mode over plain terms, no patterns. minNbD is 5, and only the "Unknown"
			// type is allowed.
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			categoryParams.setMinNbD(5);
			categoryParams.setNonClassifiedCatName("Dustbin");
			final int MAX_NB_TERMS_IN_DUSTBIN = 20000;
			// Caps the non-classified category at 20000 descriptors; the assertion below checks
			// the built size against this same limit.
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.setStartFromUnused(true);

			// Top-level cap of ten million, large enough that the build is limited by the data
			// rather than by the cap.
			final int MAX_TOP_LEVEL_CATS = 10000000;
			categoryParams.setMaxTopLevelCats(MAX_TOP_LEVEL_CATS);

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			// NONE sort leaves categories in the order the API returns them. The test relies on
			// that order to find the non-classified category last.
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;
			getCatsConfig.setSortField(sortField);

			// Arguments 1 and 1000 bound the listing; up to 1000 categories come back, which is
			// what the last-element check works on.
			PagedResult<CategoryInfo> builtCategories = api.getCategories(repository,getCatsConfig,1,1000);

			// Verify that dustbin category has been created and it's populated
			List<CategoryInfo> cats = builtCategories.getList();

			for(CategoryInfo cat: cats) {
				System.out.println(cat.toJSON_Formatted());
			}
			// If the listing were empty, cats.size() - 1 would be -1 and get throws
			// IndexOutOfBoundsException, ending the test with an error rather than a failed
			// assertion.
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			// Both bounds are checked: at least one descriptor, and no more than the 20000 set on
			// categoryParams.
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0 && dustbinCat.getNbDescriptors() <= categoryParams.getMaxElementsInNonClassifiedCat());
			System.out.println("NB cats: " + cats.size() + " Dusbin size:" + dustbinCat.getNbDescriptors());

			System.out.println("Build catgories result:" + buildCategoriesResult);

		} catch (CategoryAPIException e) {
			// Turns any API exception into a test failure, with the exception's text as the
			// message.
			Assert.assertTrue("" + e, false);
		}

	}

    // build category given category store that already has a category that consumes all terms

	@Test
	public final void test_concept_BLD_FRQ_terms_existing_cats() {

		// Starts from an empty store, so the only existing category is the one created below.
		clearStore();

		// Pre-existing category "Variety" with descriptors "variety" and "choices", plus a "Types
		// of Variety" category passed as its trailing constructor argument. That inner category
		// holds "variety of food" and "xxxx variety".
		CategoryInfo existingCat = new CategoryInfo("Variety", Arrays.asList("variety","choices"),new CategoryInfo("Types of Variety",Arrays.asList("variety of food","xxxx variety")));

		try {


			// Must run before buildCategories so that, with startFromUnused on, these descriptors
			// count as already used.
			api.createCategory(repository,existingCat);

			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
			categoryParams.setMinNbD(15);
			categoryParams.setNonClassifiedCatName("Dustbin");
			// Non-classified category capped at 10 descriptors; minNbD is raised to 15 and only 5
			// top-level categories are allowed.
			final int MAX_NB_TERMS_IN_DUSTBIN = 10;
			categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.setStartFromUnused(true);

			categoryParams.setMaxTopLevelCats(5);

			api.buildCategories(repository,categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;
			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories = api.getCategories(repository,getCatsConfig,1,1000);

			// Verify that dustbin category has been created and it's populated
			List<CategoryInfo> cats = builtCategories.getList();

			for(CategoryInfo cat: cats) {
				System.out.println(cat.toJSON_Formatted());
				// No built category may be named after a descriptor already held by "Variety" or
				// its inner category.
				Assert.assertTrue(!cat.getName().equals("variety of food"));
				Assert.assertTrue(!cat.getName().equals("choices"));

			}
			// With maxTopLevelCats 5, exactly 6 categories must be listed.
			Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats() + 1); // +1 takes into account "Dustbin" category

			// Same last-position assumption as the first test, under NONE sorting.
			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}

	@Test
	public final void test_concept_BLD_FRQ_types() {

		// Frequency build with entity types rather than terms as descriptors, minNbD 20 and 5
		// top-level categories.
		clearStore();

            CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(false);
			categoryParams.setCreateCategoriesByFrequency();
			categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TYPE);
			categoryParams.setMinNbD(20);
			categoryParams.setNonClassifiedCatName("Dustbin");
			categoryParams.setMaxElementsInNonClassifiedCat(10);
			categoryParams.addAllowedTypeName("Unknown");
			categoryParams.setStartFromUnused(true);

			categoryParams.setMaxTopLevelCats(5);

         try {
			 api.buildCategories(repository,categoryParams);

			 CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			 CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;
			 getCatsConfig.setSortField(sortField);

			 // Lists the direct children of root, which clearStore set for this store. Here the
			 // non-classified category is counted inside the 5, unlike the getCategories check in
			 // the previous test.
			 PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 1000);

			 // Verify that dustbin category has been created and it's populated
			 List<CategoryInfo> cats = builtCategories.getList();
			  for(CategoryInfo cat: cats) {
				 System.out.println(cat.toJSON_Formatted());
			 }
			 // Expects exactly 5 children: maxTopLevelCats is 5.
			 Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats());

			 CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			 Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			 Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		 } catch (CategoryAPIException e) {
			 // API exceptions are only printed here, so a failing build does not fail this test; a
			 // failed assertion still does.
			 e.printStackTrace();
		 }

	}


	@Test
	public final void test_tl_BLD_FRQ_termpatterns() {

		// Frequency build over term patterns, allowing two pattern types.
		clearStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);
		categoryParams.setCreateCategoriesByFrequency();
		categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TERM);
		categoryParams.setMinNbD(15);
		categoryParams.setNonClassifiedCatName("Dustbin");
		categoryParams.setMaxElementsInNonClassifiedCat(10);
		// Both allowed type names must be registered before buildCategories, since params are read
		// at that call.
		categoryParams.addAllowedTypeName("Unknown_+_Positive");
		categoryParams.addAllowedTypeName("Unknown_+_Negative");
		categoryParams.setStartFromUnused(true);

		categoryParams.setMaxTopLevelCats(5);

		try {
			api.buildCategories(repository,categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;
			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository,root.getId(),getCatsConfig,1,1000);

			// Verify that dustbin category has been created and it's populated
			List<CategoryInfo> cats = builtCategories.getList();
			 for(CategoryInfo cat: cats) {
				System.out.println(cat.toJSON_Formatted());
			}
			// Root must have exactly maxTopLevelCats children (5), the last being the
			// non-classified one.
			Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats());

			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}


	@Test
	public final void test_tl_BLD_FRQ_typepatterns() {

		// Frequency build over type patterns; unlike the other frequency tests, no allowed type
		// name is added.
		clearStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);
		categoryParams.setCreateCategoriesByFrequency();
		categoryParams.setKindOfDescriptor(CategoryBuilderAPI.CategoryParams.KindOfDescriptor.TYPE);
		categoryParams.setMinNbD(15);
		categoryParams.setNonClassifiedCatName("Dustbin");
		categoryParams.setMaxElementsInNonClassifiedCat(10);
		categoryParams.setStartFromUnused(true);

		categoryParams.setMaxTopLevelCats(5);

		try {
			api.buildCategories(repository,categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField = CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE;
			getCatsConfig.setSortField(sortField);

			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository,root.getId(),getCatsConfig,1,1000);

			// Verify that dustbin category has been created and it's populated
			List<CategoryInfo> cats = builtCategories.getList();

			for(CategoryInfo cat: cats) {
				System.out.println(cat.toJSON_Formatted());
			}
			// Same shape check as the term-pattern test: 5 children of root, non-classified last.
			Assert.assertTrue(cats.size() == categoryParams.getMaxTopLevelCats());

			CategoryInfo dustbinCat = cats.get(cats.size() - 1);
			Assert.assertTrue(dustbinCat.getName().equals(categoryParams.getNonClassifiedCatName()));
			Assert.assertTrue(dustbinCat.getNbDescriptors() > 0);

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}





	@Test
	public final void test_concept_BLD_INC_from_Terms() {

		// Builds one category tree from a seed term instead of from the whole repository.
		clearStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		 // Each built category needs at least 2 elements; shared descriptors, semantics and
		 // wildcard generalization are off.
		 categoryParams.setMinElementsPerCat(2);

		 // setStartFromUnused is called twice, first with false, then with true, so true is the
		 // value in place when buildCategories runs.
		 categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		 categoryParams.setAllowSharedDescriptors(false);
		 categoryParams.setStartFromUnused(true);
		 categoryParams.setSemanticsAlgorithm(false);
		 categoryParams.setGeneralizeWStar(false);
		 categoryParams.setMaxTopLevelCats(10);

		String theTerm = "pizza";
		String theType = "Unknown";

		try {

			// The four-argument overload returns the single CategoryInfo built around term "pizza"
			// of type "Unknown", not a result summary.
			CategoryInfo cat = api.buildCategories(repository,categoryParams,theTerm,theType);
			// A null return would throw NullPointerException here, before the assertions below
			// run.
			System.out.println(cat.toJSON_Formatted());
			// Needs more than 4 subcategories in the whole tree and more than 4 descriptors on the
			// category itself.
			Assert.assertTrue(cat.getNbSubcatsR() > 4);
			Assert.assertTrue(cat.getNbDescriptors() > 4);

			// with default exclusion list and same params for term "system" category will not be built
			// since term "system" appears in default list excluded term patterns
			theTerm = "system";
			// Same params, different seed; the assertion below expects null.
			cat = api.buildCategories(repository,categoryParams,theTerm,theType);
			Assert.assertTrue("Expect null category because " + theTerm + " is in category exclude list",cat == null);


		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}


	@Test
	public final void test_concept_BLD_INC_handleAmpersand() {

		// Local variable shadows the repository field; clearStore(String) is used so the reset
		// targets this other extraction.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";

		clearStore(repository);

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		// Same inclusion settings as the term-seeded test, except that no allowed type name is
		// added.
		categoryParams.setMinElementsPerCat(2);

		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		String theTerm = "songs";
		String theType = "Unknown";

		try {

			// Checks only that building from "songs" throws no CategoryAPIException and returns a
			// non-null category; printing a null result would throw.
			CategoryInfo cat = api.buildCategories(repository,categoryParams,theTerm,theType);
			System.out.println(cat.toJSON_Formatted());


		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}

	@Test
	public final void test_concept_BLD_INC_handleDoubleQuote() {

		// Same repository and params as the previous test, with seed term "room".
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_171115";

		clearStore(repository);

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		categoryParams.setMinElementsPerCat(2);

		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);

		String theTerm = "room";
		String theType = "Unknown";

		try {

			// As before, success means no exception and a printable, non-null category.
			CategoryInfo cat = api.buildCategories(repository,categoryParams,theTerm,theType);
			System.out.println(cat.toJSON_Formatted());


		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}

	@Test
	public final void test_concept_BLD_INC() {

		// Full-repository build using inclusion only: no semantics, no generalization, 10
		// top-level categories.
		clearStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		 categoryParams.setMinElementsPerCat(2);

		 categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		 categoryParams.setAllowSharedDescriptors(false);
		 categoryParams.setStartFromUnused(true);
		 categoryParams.setSemanticsAlgorithm(false);
		 categoryParams.setGeneralizeWStar(false);
		 categoryParams.setMaxTopLevelCats(10);



		try {

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,categoryParams);

			// The result summary must report exactly 10 top-level categories, matching
			// setMaxTopLevelCats(10).
			Assert.assertTrue(buildCategoriesResult.getNbTopLevelCategories() == 10);
			final int minimumExpectedCats = 150;

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			// isGeneralizeWStar() is false here, so the sort field resolves to nbDescriptorsR and
			// the GenR check further down is skipped.
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					categoryParams.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);


			// Children of root sorted by recursive descriptor count, largest first.
			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			Assert.assertTrue(builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());

			// The category with the most recursive descriptors is expected to be named "food".
			Assert.assertTrue(builtCategories.getList().get(0).getName().equals("food"));
			if (getCatsConfig.getSortField() == CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR) {
				Assert.assertTrue(builtCategories.getList().get(0).getNbDescriptorsGenR() >= builtCategories.getList().get(1).getNbDescriptorsGenR());
			}
			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				// With shared descriptors disallowed, no listed category may report shared
				// descriptors.
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);


		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}

	}

	@Test
	public final void test_concept_BLD_INC_GEN() {

		// Same inclusion build with wildcard generalization on, for top-level categories and their
		// subcategories.
		clearStore();



		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		categoryParams.setMinElementsPerCat(2);

		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(true);
		categoryParams.setAlsoGeneralizeSubcat(true);
		categoryParams.setMaxTopLevelCats(10);



		try {

			api.buildCategories(repository,categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			// isGeneralizeWStar() is true, so listing is sorted by nbDescriptorsGenR descending.
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					categoryParams.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);


			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			// Exactly 10 children of root, matching maxTopLevelCats.
			Assert.assertTrue(builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());

			 CategoryInfo food = builtCategories.getList().get(0);
			Assert.assertTrue(food.getName().equals("food"));
			// getDescriptors() is a List, so its toString "[* food *]" means exactly one
			// descriptor, the string "* food *".
			Assert.assertTrue(food.getDescriptors().toString().equals("[* food *]"));
			// The GenR count must exceed 400, showing many descriptors sit under the single
			// generalized one.
			Assert.assertTrue("Expect number of descriptors BEFORE generalization = 450",food.getNbDescriptorsGenR() > 400);


			if (getCatsConfig.getSortField() == CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR) {
				Assert.assertTrue(builtCategories.getList().get(0).getNbDescriptorsGenR() >= builtCategories.getList().get(1).getNbDescriptorsGenR());
			}
			List<String> names = new ArrayList<>();
			// Starting at Integer.MAX_VALUE lets the first category pass. Each next one must not
			// exceed the previous one: 450, 120, 120 passes, while 120 then 130 fails.
			int lastNbDescriptorsGenR = Integer.MAX_VALUE;
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				Assert.assertTrue("Cats sorted by decreasing genR", cat.getNbDescriptorsGenR() <= lastNbDescriptorsGenR);
				lastNbDescriptorsGenR = cat.getNbDescriptorsGenR();
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);


		} catch (CategoryAPIException e) {
			// Exceptions are only printed; assertion failures still fail the test.
			e.printStackTrace();
		}

	}

	@Test
	public final void test_concept_BLD_INC_SEM_GEN() {

		// Inclusion build with the semantics algorithm on and generalization off.
		clearStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		categoryParams.setMinElementsPerCat(2);

		categoryParams.addAllowedTypeName("Unknown");
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(10);



		try {

			 api.buildCategories(repository,categoryParams);

			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					categoryParams.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);


			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			// Semantic grouping may yield fewer categories than the cap, so only an upper bound of
			// 10 is checked.
			Assert.assertTrue(builtCategories.getList().size() <=  categoryParams.getMaxTopLevelCats());

			// get(0) assumes at least one category; an empty list throws IndexOutOfBoundsException
			// here.
			Assert.assertTrue(builtCategories.getList().get(0).getName().equals("food"));
			// Sort field is nbDescriptorsR for these params, so this GenR comparison is skipped.
			if (getCatsConfig.getSortField() == CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR) {
				Assert.assertTrue(builtCategories.getList().get(0).getNbDescriptorsGenR() >= builtCategories.getList().get(1).getNbDescriptorsGenR());
			}
			List<String> names = new ArrayList<>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);


		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Builds a category from seed term "cheese" with semantics and generalization both on. No
	 * store reset is done, so it works on whatever store the repository already holds, and no
	 * top-level cap is set.
	 */
	public final void test_Build_a_Category_From_a_Term() {

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();

		categoryParams.setMinElementsPerCat(2);

		 categoryParams.setStartFromUnused(false);
		categoryParams.addAllowedTypeName("Unknown");
		 categoryParams.setAllowSharedDescriptors(false);
		 categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(true);


		 String theTerm = "cheese";
		 String theTermType = "Unknown";

		try {

			CategoryInfo _cat = api.buildCategories(repository, categoryParams, theTerm, theTermType);

			// Same shared-descriptor rule as the bulk builds: with sharing disallowed, the built
			// tree must report none.
			if (!categoryParams.isAllowSharedDescriptors()) {
				Assert.assertTrue(!_cat.hasSharedDescriptors());
			}

			System.out.println(_cat.toJSON_Formatted());

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}

	}



	@Test
	public final void test_concept_EXT_INC_SEM_Merge() {

		// Extends a user-made tree: "cheese", holding "grilled cheese", holding "milk". Each inner
		// category is passed as the trailing constructor argument of its parent, and each carries
		// a user descriptor.
		clearStore();
		CategoryInfo cat = new CategoryInfo("cheese",Arrays.asList("cheese","cheese slices"),
		            new CategoryInfo("grilled cheese",Arrays.asList("grilled cheese","USER CREATED DESCRIPTOR FOR CHEESE"    ),
							new CategoryInfo("milk", Arrays.asList("milk", "USER CREATED DESCRIPTOR FOR MILK"))));

		try {
			// createCategory returns the stored category with its id set; the id is what
			// extendCategories takes.
			CategoryInfo _cat = api.createCategory(repository, cat);

			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());


			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams ();
			// Extension with inclusion and semantics, merging allowed, subcategories extended too.
			// setStartFromUnused(false) appears twice, with the same value.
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


			// One id in, so exactly one extended category is expected back, still named "cheese".
			List<CategoryInfo> extendedCats = api.extendCategories(repository,params,catUIDs); // top level cat
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("cheese"));
			// Extension must have grown the top category to at least 5 subcategories.
			Assert.assertTrue("Extended cat 'cheese' sould have at least 5 subcats",extendedCat.getSubcats().size() >= 5);


			 CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			 CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					 params.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			 getCatsConfig.setSortField(sortField);
			 getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
			 getCatsConfig.setShowSubcats(true);
			 // Subcategories shown, descriptor counts hidden; the recursive counts compared below
			 // are still read from the retrieved tree.
			 getCatsConfig.setShowNbDescriptors(false);
			 // Re-reads the extended tree from the store by id. The comparisons below check that
			 // the stored tree's recursive descriptor and subcategory counts equal those
			 // extendCategories returned.
			 CategoryInfo retrievedCat = api.getCategory(repository, extendedCat.getId(), getCatsConfig);

			System.out.println(retrievedCat.toJSON_Formatted());
			Assert.assertTrue("Retrieved category tree has unexpected nbDescriptorsR",retrievedCat.getNbDescriptorsR() == extendedCat.getNbDescriptorsR());
			Assert.assertTrue("Retrieved category tree has nbSubcatsR" + extendedCat.getNbSubcats() + " expected:" + retrievedCat.getNbSubcats(),retrievedCat.getNbSubcatsR() == extendedCat.getNbSubcatsR());

			CategoryBuilderAPI.SearchCategoriesConfig config = new CategoryBuilderAPI.SearchCategoriesConfig();
			config.setSearchField(CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue.name);
			config.setSearchForm("milk");
			// Exact name match, so only a category named exactly "milk" is returned, and exactly
			// one is expected.
			config.setSearchAnchor(Anchor.EXACT);

			PagedResult<CategoryInfo> searchRes =  api.searchCategories(repository,config,1,10);
			List<CategoryInfo> foundCats = searchRes.getList();

			Assert.assertTrue(foundCats.size() == 1);
			CategoryInfo milk = foundCats.get(0);
			Assert.assertTrue(milk.getName().equals("milk"));
			// Extending subcategories must have added more than 10 descriptors to "milk".
			Assert.assertTrue("Expect at least 1O milk descriptors added eg 'bottled milk' ",milk.getDescriptors().size() > 10);
			Assert.assertTrue("Expect at least 1 milk subcat eg 'milk shakes'",milk.getSubcats().size() > 0);
			// Extension keeps the user's own descriptor on "milk".
			Assert.assertTrue("Expect 'milk' subcat to have contain user descriptor",milk.getDescriptors().contains("USER CREATED DESCRIPTOR FOR MILK"));



		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}


	}

	@Test
	public final void test_concept_EXT_INC_SEM_NoMerge() {

		// Same kind of tree, but merging and subcategory extension are off.
		clearStore();
		CategoryInfo cat = new CategoryInfo("Cheese",Arrays.asList("cheese","cheese slices"),
				new CategoryInfo("grilled cheese",Arrays.asList("grilled cheese","USER CREATED DESCRIPTOR"    ))
		              );

		try {
			CategoryInfo _cat = api.createCategory(repository, cat);

			Assert.assertTrue(_cat.getId() != null);

			List<String> catUIDs = new ArrayList<String>();
			catUIDs.add(_cat.getId());

			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams ();
			params.setWantToExtendDescriptors(true);
			params.setMinElementsPerCat(2);
			params.addAllowedTypeName("Unknown");
			params.setAllowSharedDescriptors(false);
			params.setStartFromUnused(false);
			params.setInclusionAlgorithm(true);
			params.setSemanticsAlgorithm(true);
			params.setGeneralizeWStar(false);
			// With merge and alsoExtendSubcat false, only the top category may change.
			params.setMergeCategories(false);
			params.setAlsoExtendSubcat(false);


			List<CategoryInfo> extendedCats = api.extendCategories(repository,params,catUIDs); // top level cat
			Assert.assertTrue(extendedCats.size() == 1);
			CategoryInfo extendedCat = extendedCats.get(0);
			Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("Cheese"));

			System.out.println(extendedCat.toJSON_Formatted());

			CategoryBuilderAPI.SearchCategoriesConfig config = new CategoryBuilderAPI.SearchCategoriesConfig();
			config.setSearchField(CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue.name);
			// Finds the inner category by its exact name to check it was left alone.
			config.setSearchForm("grilled cheese");
			config.setSearchAnchor(Anchor.EXACT);

			PagedResult<CategoryInfo> searchRes =  api.searchCategories(repository,config,1,10);
			List<CategoryInfo> foundCats = searchRes.getList();

			Assert.assertTrue(foundCats.size() == 1);
			CategoryInfo grilled_cheese = foundCats.get(0);
			Assert.assertTrue(grilled_cheese.getName().equals("grilled cheese"));
			// "grilled cheese" must keep exactly its 2 original descriptors and still have no
			// subcategories.
			Assert.assertTrue("Expect  the 2 original descriptors and nothing added",grilled_cheese.getDescriptors().size() == 2);
			Assert.assertTrue(grilled_cheese.getSubcats().size() == 0);


		} catch (CategoryAPIException e) {
			// API failures are printed, not turned into test failures.
			e.printStackTrace();
		}


	}


	@Test
	public final void test_concept_EXT_INC_SEM_Unused() {

		clearStore();
		try {
			// Creates a category holding "cheddar" and "mozzarella" first, so they count as used
			// when extension starts from unused descriptors.
			api.createCategory(repository, new CategoryInfo("Some Category with Descriptors",  Arrays.asList("cheddar","mozzarella" ) ));

			CategoryInfo cat = new CategoryInfo("Cheese",Arrays.asList("cheese"));


				CategoryInfo _cat = api.createCategory(repository, cat);

				Assert.assertTrue(_cat.getId() != null);

				List<String> catUIDs = new ArrayList<String>();
				catUIDs.add(_cat.getId());

				CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams ();
				params.setWantToExtendDescriptors(true);
				params.setMinElementsPerCat(2);
				params.addAllowedTypeName("Unknown");
				params.setAllowSharedDescriptors(false);
				// startFromUnused true is the setting this test exercises; merge and subcategory
				// extension stay off.
				params.setStartFromUnused(true);
				params.setInclusionAlgorithm(true);
				params.setSemanticsAlgorithm(true);
				params.setGeneralizeWStar(false);
				params.setMergeCategories(false);
				params.setAlsoExtendSubcat(false);


				List<CategoryInfo> extendedCats = api.extendCategories(repository,params,catUIDs); // top level cat
				Assert.assertTrue(extendedCats.size() == 1);
				CategoryInfo extendedCat = extendedCats.get(0);
				Assert.assertTrue(extendedCat != null && extendedCat.getName().equals("Cheese"));

				// Collects descriptors from the whole extended tree, not only the top category.
				List<String> descriptorsInTree = extendedCat.getDescriptorsR();
			    System.out.println(extendedCat.toJSON_Formatted());

				// More than 20 descriptors must appear across the tree.
				Assert.assertTrue(descriptorsInTree.size() > 20);
				// List.contains compares whole strings, so "cheddar cheese" does not count as
				// "cheddar". That is why the check below can require "cheddar cheese" while this
				// one forbids "cheddar".
				Assert.assertTrue("Already Used descriptor should not occur anywhere in extended category tree",!descriptorsInTree.contains("cheddar"));
			    Assert.assertTrue("Already Used descriptor should not occur anywhere in extended category tree",!descriptorsInTree.contains("mozzarella"));
			    Assert.assertTrue("Expect descriptors containing 'cheddar' as component",descriptorsInTree.contains("cheddar cheese"));
			    // The seed descriptor "cheese" must remain on the top category after extension.
			    Assert.assertTrue("Expect 'cheese' to still be a descriptor in extended category",extendedCat.getDescriptors().contains("cheese"));



		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}


	}




	@Test
	public final void test_tl_BLD_INC() {

		// Inclusion build over patterns, 30 top-level categories, allowing the negative and
		// positive pattern types.
		clearStore();
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);

		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(false);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(30);

		categoryParams.addAllowedTypeName("Unknown_+_Negative");
		categoryParams.addAllowedTypeName("Unknown_+_Positive");

		try {

			// Only the shared-descriptor rule is asserted; the number built is printed, not
			// checked.
			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					categoryParams.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			// Up to 100 children of root, sorted by recursive descriptor count.
			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					 Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);

		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}


	}
	@Test
	public final void test_tl_BLD_INC_Used() {


		// Checks that pattern descriptors already held by a category are not reused when building
		// from unused ones.
		clearStore();
		try {
			// Puts two pattern descriptors into a category before the build, so startFromUnused
			// excludes them.
			api.createCategory(repository, new CategoryInfo("Some Category with Descriptors", Arrays.asList("[eggs+would be good]", "[scrambled eggs+too much]")));
			CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
			categoryParams.setUsePatterns(true);

			categoryParams.setMinElementsPerCat(2);
			categoryParams.setStartFromUnused(true);
			categoryParams.setAllowSharedDescriptors(false);
			categoryParams.setStartFromUnused(true);
			categoryParams.setSemanticsAlgorithm(false);
			categoryParams.setGeneralizeWStar(false);
			// Up to 40 top-level categories, negative pattern type only.
			categoryParams.setMaxTopLevelCats(40);
			categoryParams.addAllowedTypeName("Unknown_+_Negative");

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository, categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					categoryParams.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
			List<String> names = new ArrayList<String>();
			boolean foundEggCat = false;
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
					Assert.assertTrue(!cat.hasSharedDescriptors());
				}
				// The expected built category is named exactly "eggs+<Negative>"; foundEggCat
				// records that it was seen.
				if (cat.getName().equals("eggs+<Negative>")) {
					foundEggCat = true;

					List<String> eggDescriptors = cat.getDescriptors();
					for(String eggDescriptor : eggDescriptors) {
						// String.contains, so each descriptor must not even embed either pre-used
						// pattern as a substring.
						Assert.assertTrue(!eggDescriptor.contains("[eggs+would be good]"));
						Assert.assertTrue(!eggDescriptor.contains("[scrambled eggs+too much]"));
					}

				}


				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			// Checked after the loop so every category is still tested for shared descriptors
			// first.
			Assert.assertTrue("Excepted category 'egg+<Negative>'",foundEggCat);

			System.out.println(names);

		} catch (CategoryAPIException e) {
			Assert.assertTrue("" + e, false);
		}


	}

	@Test
	public final void test_tl_BLD_INC_SEM() {

		// Assigns the field rather than a local. clearStore(repository) below then resets that
		// store and sets root from it, so getSubcategories reads the same store.
		repository = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\ta_session_musicSurveyOpinions200716";
		clearStore(repository);

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);

		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		// Pattern build with semantics, no generalization, 30 top-level categories and no allowed
		// type name added.
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(false);
		categoryParams.setMaxTopLevelCats(30);

		try {

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					categoryParams.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			// Results are only printed; exceptions are printed too, so only an error outside
			// CategoryAPIException fails this test.
			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {

			    System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}


	}

	@Test
	public final void test_tl_BLD_INC_SEM_GEN() {

		// Pattern build with both semantics and wildcard generalization, negative type only.
		clearStore();

		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setUsePatterns(true);

		categoryParams.setMinElementsPerCat(2);
		categoryParams.setStartFromUnused(false);
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(true);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setGeneralizeWStar(true);
		categoryParams.setMaxTopLevelCats(30);

		categoryParams.addAllowedTypeName("Unknown_+_Negative");

		try {

			CategoryBuilderAPI.BuildCategoriesResult buildCategoriesResult = api.buildCategories(repository,categoryParams);
			System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() + " top level cats");
			CategoryBuilderAPI.GetCategoriesConfig getCatsConfig =  new CategoryBuilderAPI.GetCategoriesConfig();

			// Generalization is on, so categories are listed by nbDescriptorsGenR, largest first.
			CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField =
					categoryParams.isGeneralizeWStar() ? CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsGenR : CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR;
			getCatsConfig.setSortField(sortField);
			getCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);

			PagedResult<CategoryInfo> builtCategories = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

			List<String> names = new ArrayList<String>();
			for (CategoryInfo cat : builtCategories.getList()) {
				if (!categoryParams.isAllowSharedDescriptors()) {
				}
				// Output is printed for inspection; no assertion is made on the built categories.
				System.out.println(cat.toJSON_Formatted());
				names.add(cat.getName());
			}
			System.out.println(names);
		} catch (CategoryAPIException e) {
			e.printStackTrace();
		}


	}

}
