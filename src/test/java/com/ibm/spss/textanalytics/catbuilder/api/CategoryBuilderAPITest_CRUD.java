/*
 * Exercises a category store through one API object, covering how categories and their descriptors
 * are created, read, paged, updated, renamed, moved, merged, flattened, deleted, searched, sorted
 * and given codes. Before each test the master repository is emptied and a shared query
 * configuration is filled in, so most tests start from a store that holds only its root category.
 * A typical test builds a tree of CategoryInfo objects in memory, writes it through the API, and
 * reads it back with a GetCategoriesConfig that picks which fields and counts are returned and how
 * results are sorted. It then asserts on names, ids, counts and order. Any CategoryAPIException
 * becomes a test failure whose message is the exception text. Two volume methods carry no @Test
 * mark, so JUnit runs them only when they are called directly.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.DescriptionString;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.utils.FileUtils;
import com.ibm.spss.textanalytics.utils.PerfTimer;
import com.ibm.spss.textanalytics.utils.RandomString;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * JUnit 4 builds a new instance of this class for every test method, so the fields below start
 * fresh in each test and no test sees another's field values.
 */
public class CategoryBuilderAPITest_CRUD {
	
	// master repository for CRUD tests
	String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
	
	/**
	 * The single API object every test goes through; the tests that call close() on it do so at
	 * the end of their work or between two writes.
	 */
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	/**
	 * Holds the root category returned when the master store is cleared; tests use root.getId() as
	 * the parent id when they list top-level categories.
	 */
	CategoryInfo root = null;
	
	/**
	 * Shared read configuration, filled in by setUp, that asks for descriptors, subcategories,
	 * subcategory ids and their counts, sorted by nbDescriptorsR in descending order.
	 */
	GetCategoriesConfig getTopLevelCatsConfig = new GetCategoriesConfig();

	/**
	 * Empties the master repository and keeps the root category that clearStore returns. If the
	 * call throws CategoryAPIException, root keeps its previous value.
	 */
	private void clearStore() {
		try {
			root = api.clearStore(repository);
		} catch (CategoryAPIException e) {
		}
	}

	/**
	 * Runs before every test: it clears the store, then configures getTopLevelCatsConfig, so tests
	 * that use that config share one sort order and one set of visible fields.
	 */
	@Before
	public void setUp() throws Exception {
		clearStore();
		getTopLevelCatsConfig.setShowNbDescriptors(true);
		getTopLevelCatsConfig.setShowNbSubcats(true);
		getTopLevelCatsConfig.setShowNbSubcatsR(true);		
		// With this sort, a category with more descriptors in its whole subtree comes first;
		// test_getSubcategories_2 relies on this to get "roll over meals" (2) ahead of "home
		// meals" (1).
		getTopLevelCatsConfig.setSortField(SortFieldParamValue.nbDescriptorsR);
		getTopLevelCatsConfig.setSortOrder(SortOrderParamValue.descending);
		getTopLevelCatsConfig.setShowDescriptors(true);
		getTopLevelCatsConfig.setShowSubcats(true);
		getTopLevelCatsConfig.setShowSubcatIds(true);
	}

	/**
	 * Writes to a directory that is not set up as a store; the test passes as long as
	 * createCategory does not throw CategoryAPIException.
	 */
	@Test
	public final void test_createCategory_STORE_NOT_CREATED() {
		String nonExistantRepository = "C:/Users/testuser/tmp/test";
		CategoryInfo toto = new CategoryInfo("toto"); //$NON-NLS-1$
		try {
			api.createCategory(nonExistantRepository, toto);
		} catch (CategoryAPIException e) {
			// Turns the caught exception into a failure, with the exception text as the message;
			// every test in this class follows the same pattern.
			assertTrue("" + e, false);
		}
	}
	
	/**
	 * Checks paging over one category's descriptors, where page numbers start at 1.
	 */
	@Test
	public final void test_getDescriptors() {
		clearStore();
		String cat1Name = "abc"; //$NON-NLS-1$
		// Descriptors are given out of alphabetical order (c, a, b, e, d) so that the paging
		// checks also show whether insertion order is kept.
		CategoryInfo cat = new CategoryInfo(cat1Name, Arrays.asList("c", "a", "b", "e", "d"));
		try {
			CategoryInfo _cat = (CategoryInfo) api.createCategory(repository, cat);
			// The id is read from the object passed in, not from the returned one, so the test
			// relies on createCategory writing the new id into its argument.
			assertTrue(cat.getId() != null);
			String catId = cat.getId();

			// test getDescriptors()
			CategoryInfo __cat = api.getCategory(repository, catId, getTopLevelCatsConfig);
			// Page 2 with 3 per page covers positions 4 and 5 of the five descriptors, so it is
			// the short last page [e, d].
			PagedResult<DescriptionString> result = api.getDescriptors(repository, __cat.getId(), 2, 3);
			assertTrue(result.getList().toString().equals("[e, d]"));
			
			// Page 1 returns the first three in insertion order, [c, a, b], not sorted, which
			// shows that the store keeps the order in which descriptors were given.
			result = api.getDescriptors(repository, __cat.getId(), 1, 3);
			assertTrue(result.getList().toString().equals("[c, a, b]"));

			System.out.println(result.getList());
			// Prints the JSON form of a single DescriptionString taken from the page.
			System.out.println(result.getList().get(0).toJSON());
						
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
	
	/**
	 * Moves two descriptors from one category to another and checks both sides afterwards.
	 */
	@Test
	public final void test_moveDescriptors() {
		clearStore();
		CategoryInfo catABC = new CategoryInfo("ABC", Arrays.asList("c", "a", "b")); //$NON-NLS-1$ //$NON-NLS-2$
		CategoryInfo catDEF = new CategoryInfo("DEF", Arrays.asList("f", "e", "d")); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			CategoryInfo _catABC = api.createCategory(repository, catABC);
			CategoryInfo _catDEF = api.createCategory(repository, catDEF);
			List<String> descriptorsToMove = new ArrayList<String>();
			descriptorsToMove.add("c");
			descriptorsToMove.add("b");
			// Moves c and b out of ABC into DEF; the list gives c before b, which fixes the order
			// in which they are appended.
			api.moveDescriptors(repository, _catABC.getId(), descriptorsToMove, _catDEF.getId());
			_catABC = (CategoryInfo) api.getCategory(repository, _catABC.getId(), getTopLevelCatsConfig);
			// ABC started as [c, a, b]; with c and b gone, only [a] remains.
			assertTrue(_catABC.getDescriptors().toString().equals("[a]"));
			_catDEF = (CategoryInfo) api.getCategory(repository, _catDEF.getId(), getTopLevelCatsConfig);
			// DEF keeps its own [f, e, d] and gains the moved descriptors at the end, in the order
			// given: [f, e, d, c, b].
			assertTrue(_catDEF.getDescriptors().toString().equals("[f, e, d, c, b]"));
			System.out.println(_catDEF.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
	
	/**
	 * Rebuilds a category store from scratch in a separate repository, then writes one category to
	 * it.
	 */
	@Test
	public final void test_createCategoryStore() {
		try {			
			String tempRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/test";
			// Deletes the "category" folder under the temporary repository, so that
			// createCategoryStore starts with no existing store there.
			FileUtils.deletePath(tempRepository + File.separator + "category", true);
			api.createCategoryStore(tempRepository);
			// An empty parent id creates a default-named top-level category, which shows the new
			// store accepts writes.
			api.createCategory(tempRepository, "");
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}

	}
	
	
	/**
	 * Checks that a category name stays taken after the API is closed and used again, in a
	 * separate repository.
	 */
	@Test
	public final void test_createCategory_2() {
		try {			
		
			String myRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
			api.clearStore(myRepository);
			
			CategoryInfo persons = new CategoryInfo("Persons", Arrays.asList("<Person>")); //$NON-NLS-1$
			CategoryInfo _persons1 = (CategoryInfo) api.createCategory(myRepository, persons);
			// Closes the API between the two creates, so the duplicate check below has to find the
			// first Persons in what was stored, not in what is still open.
			api.close();
			
			persons = new CategoryInfo("Persons", Arrays.asList("person")); //$NON-NLS-1$
			CategoryInfo _persons2 = (CategoryInfo) api.createCategory(myRepository, persons);
			// The second Persons has a different descriptor (person against <Person>), but the
			// name alone is enough for the clash. The error comes back on the returned object; no
			// exception is thrown.
			assertTrue(_persons2.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);

		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		} catch (NullPointerException e) {			
			assertTrue("" + e, false);
		}

	}

	
	/**
	 * Builds a three-level chain (toto, then a default-named child, then titi) and checks it
	 * survives a JSON round trip of the paged listing.
	 */
	@Test
	public final void test_createCategory_fromCategoryInfo() {
		clearStore();
		try {
			CategoryInfo toto = new CategoryInfo("toto"); //$NON-NLS-1$
			CategoryInfo _toto = (CategoryInfo) api.createCategory(repository, toto);
			
			// The String overload takes a parent id: passing toto's id creates a default-named
			// category under toto rather than at the top level.
			CategoryInfo newCat = (CategoryInfo) api.createCategory(repository, _toto.getId());
			
			CategoryInfo titi = new CategoryInfo("titi"); //$NON-NLS-1$
			// Setting the parent id on the object nests titi under the new category when it is
			// created.
			titi.setParentId(newCat.getId());
			CategoryInfo _titi = (CategoryInfo) api.createCategory(repository, titi);
			
			// Page 1 with 10000 per page fetches every top-level category in one call.
			PagedResult<CategoryInfo> toplevelCats = (PagedResult<CategoryInfo>) api.getCategories(repository, getTopLevelCatsConfig, 1, 10000);
			for (CategoryInfo _cat : toplevelCats.getList()) {
				System.out.println(_cat.toJSON_Formatted()); //$NON-NLS-1$
			}
			
			// The paged result is written to JSON text, parsed back, and rebuilt as a PagedResult,
			// so the assertions below check the rebuilt objects rather than the API's own objects.
			String jsonString = toplevelCats.toJSON();
			System.out.println(jsonString); //$NON-NLS-1$
			JSONObject entries = (JSONObject) JSON.parse(jsonString);
			PagedResult<CategoryInfo> result = new PagedResult<CategoryInfo>(CategoryInfo.class, entries);
			List<CategoryInfo> cats = result.getList();
			
			// Only toto is at the top level; the other two categories sit below it.
			assertTrue("Expect just one toplevel cat (Toto)", cats.size() == 1); //$NON-NLS-1$
			for (CategoryInfo _cat : cats) {
				System.out.println(_cat);				
				assertTrue("Expect Toto to have subcat New Cat", _cat.getSubcats().size() == 1); //$NON-NLS-1$
				CategoryInfo _newCat = _cat.getSubcats().get(0);
				assertTrue(_newCat.getParentId().equals(_cat.getId()));
				// The grandchild titi must point back to the middle category, which shows that
				// parent links survive the JSON round trip at two levels.
				assertTrue("Expect NewCat to have subcat Titi", _newCat.getSubcats().get(0).getParentId().equals(_newCat.getId())); //$NON-NLS-1$
				System.out.println(_cat.toJSON_Formatted());
			}
			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		} catch (NullPointerException e) {			
			assertTrue("" + e, false);
		} catch (IOException e) {
			assertTrue("" + e, false);
		}
	}
		
	/**
	 * {@link CategoryBuilderAPI_Lucene#createCategories(String, List)}
	 */
	@Test
	public final void test_createCategories() {
		// Checks that a batch create reports a name clash on one item without stopping the others.
		clearStore();
		try {
			
			CategoryInfo persons = new CategoryInfo("Persons", Arrays.asList("<Person>")); //$NON-NLS-1$
			// Stores Persons first, so that the Persons inside the batch below clashes with it.
			CategoryInfo _persons1 = (CategoryInfo) api.createCategory(repository, persons);
			
			List<CategoryInfo> categoriesToCreate = new ArrayList<CategoryInfo>();
			categoriesToCreate.add(new CategoryInfo("Vegetables", Arrays.asList("vegetable"))); //$NON-NLS-1$
			categoriesToCreate.add(new CategoryInfo("Persons", Arrays.asList("<Person>"))); //$NON-NLS-1$
			categoriesToCreate.add(new CategoryInfo("Fruit", Arrays.asList("fruit"))); //$NON-NLS-1$
			
			// Returns one CategoryInfo per input, and each one carries its own error field.
			List<CategoryInfo> createdCats = api.createCategories(repository, categoriesToCreate);
			
			for (CategoryInfo cat : createdCats) {
				if (cat.getName().equals("Persons")) {
					// The batch Persons clashes with the stored one, even though the batch holds
					// the same descriptor.
					assertTrue(cat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
				} else {
					// Vegetables and Fruit are created with no error, although a clashing item
					// sits between them in the batch.
					assertTrue(cat.getError() == null);
				}				
				System.out.println(cat.toJSON_Formatted());
			}
		
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		} catch (NullPointerException e) {
			assertTrue("" + e, false);
		}

	}
	
	/**
	 * Checks that the root category's list of subcategory ids grows with each new top-level
	 * category.
	 */
	@Test
	public final void test_getRootSubCatIds() {
		
		String myRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
		try {
			api.clearStore(myRepository);
			
			CategoryInfo apple = new CategoryInfo("Apple", Arrays.asList("apple")); //$NON-NLS-1$
			CategoryInfo _apple1 = (CategoryInfo) api.createCategory(myRepository, apple);
			
			GetCategoriesConfig configRoot = new GetCategoriesConfig();
			// This configuration asks only for subcategory ids, so the checks below read
			// getSubcatIds and nothing else.
			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);
			CategoryInfo _root = (CategoryInfo) api.getRootCategory(myRepository, configRoot);
			// After Apple is created, the root lists exactly one child id.
			assertTrue(_root.getSubcatIds().size() == 1);
			

			CategoryInfo orange = new CategoryInfo("Orange", Arrays.asList("orange")); //$NON-NLS-1$
			CategoryInfo _orange1 = (CategoryInfo) api.createCategory(myRepository, orange);
			_root = (CategoryInfo) api.getRootCategory(myRepository, configRoot);
			// The root is read again after Orange is created; it now lists two ids, so the root's
			// id list is updated on every create.
			assertTrue(_root.getSubcatIds().size() == 2);
			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		} catch (NullPointerException e) {
			assertTrue("" + e, false);
		}

	}
	
	/**
	 * Checks that renaming a category to a name already in use is refused and leaves the store
	 * unchanged.
	 */
	@Test
	public final void test_createUpdateWithNameClash() {
		String myRepository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/musicSurvey_120416";
		try {
			api.clearStore(myRepository);
			
			CategoryInfo apple = new CategoryInfo("Apple", Arrays.asList("apple")); //$NON-NLS-1$
			api.createCategory(myRepository, apple);
			
			// Fruit shares the descriptor apple with Apple; only the rename below is expected to
			// clash.
			CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("apple")); //$NON-NLS-1$
			fruit = (CategoryInfo) api.createCategory(myRepository, fruit);
			String fruitId = fruit.getId();

			String newName = "Apple"; // duplicate name $NON-NLS-1$
			List<String> descriptors = fruit.getDescriptors();
			// The long form of updateCategory takes the id, the new name, three further strings,
			// and the descriptor list, which is passed unchanged from Fruit.
			CategoryInfo renamedCat = (CategoryInfo) api.updateCategory(myRepository, fruitId, newName, "", "", "", descriptors); //$NON-NLS-1$
			assertTrue(renamedCat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);

			List<String> catsToDelete = new ArrayList<String>();
			catsToDelete.add(fruitId);
			// Deleting Fruit leaves only what the refused rename may have left behind.
			api.delete(myRepository, catsToDelete);
			
			GetCategoriesConfig configRoot = new GetCategoriesConfig();
			configRoot.setShowSubcats(true);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);
			CategoryInfo _root = (CategoryInfo) api.getRootCategory(myRepository, configRoot);
			// The only top-level category left is the original Apple, so the refused rename did
			// not create a second category with that name.
			assertTrue("Expect to find  the Apple category", _root.getSubcats().get(0).getName().equals("Apple"));
			assertTrue("Expect to find  ONLY the Apple category", _root.getSubcatIds().size() == 1);
			api.close();
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		} catch (NullPointerException e) {
			assertTrue("" + e, false);
		}

	}
	
	/**
	 * Checks object-based and id-based updates, including two renames onto a name that is already
	 * taken.
	 */
	@Test
	public final void test_updateCategory() {
		clearStore();
		CategoryInfo cat = new CategoryInfo("Apple", Arrays.asList("apple")); //$NON-NLS-1$
		CategoryInfo pear = new CategoryInfo("Pear", Arrays.asList("pear")); //$NON-NLS-1$

		try {
			// Pear is created first so that a later rename of Apple to Pear clashes with it.
			CategoryInfo _pear = (CategoryInfo) api.createCategory(repository, pear);
			CategoryInfo _cat = (CategoryInfo) api.createCategory(repository, cat);
			_cat.setAnnotation("blah blah");
			_cat.setLabel("coucou");
			// The object form writes back the label and annotation set on _cat; the returned copy
			// must show both.
			CategoryInfo __cat = (CategoryInfo) api.updateCategory(repository, _cat);
			System.out.println(__cat.toJSON_Formatted());
			assertTrue(__cat.getLabel().equals("coucou"));
			assertTrue(__cat.getAnnotation().equals("blah blah"));

			// Renames the category away and then back to Apple; both results are only printed.
			_cat.setName("A new name");
			__cat = (CategoryInfo) api.updateCategory(repository, _cat);
			System.out.println(__cat.toJSON_Formatted());
			_cat.setName("Apple");
			__cat = (CategoryInfo) api.updateCategory(repository, _cat);
			System.out.println(__cat.toJSON_Formatted());
			
			_cat.setName("Pear");
			__cat = (CategoryInfo) api.updateCategory(repository, _cat);
			// Renaming to Pear, which is held by the other category, returns
			// DUPLICATE_CATEGORY_NAME on the result.
			assertTrue(__cat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
			System.out.println(__cat.toJSON_Formatted());

			String newName = "Updated Name";
			// The id-based update takes the code and descriptors from the original cat object, not
			// from _cat.
			__cat = (CategoryInfo) api.updateCategory(repository, _cat.getId(), newName, "Updated label", cat.getCode(), "Updated", cat.getDescriptors());
			System.out.println(__cat.toJSON_Formatted());
			
			newName = "Pear"; // duplicate name
			__cat = (CategoryInfo) api.updateCategory(repository,
					_cat.getId(), newName, "Updated label", cat.getCode(), "Updated", cat.getDescriptors());
			// The same clash is reported through the id-based form, so both update paths check
			// names.
			assertTrue(__cat.getError() == AbstractCategory.Error.DUPLICATE_CATEGORY_NAME);
			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * {@link CategoryBuilderAPI_Lucene#createCategory(String, String)}
	 */
	@Test
	public final void test_createCategory() {
		clearStore();
		try {
			// An empty parent id creates a top-level category with a default name.
			CategoryInfo cat1 = (CategoryInfo) api.createCategory(repository, "");
			String cat1Id = cat1.getId();
			CategoryInfo cat2 = (CategoryInfo) api.createCategory(repository, "");
			CategoryInfo cat3 = (CategoryInfo) api.createCategory(repository, "");
			assertTrue(cat1 != null && cat2 != null);
			// Default names go "New Category", "New Category1", "New Category2" as each new
			// default is created.
			assertTrue(cat1.getName().equals("New Category")); //$NON-NLS-1$
			assertTrue(cat2.getName().equals("New Category1")); //$NON-NLS-1$
			assertTrue(cat3.getName().equals("New Category2"));
			
			// Gives cat2 the name "New Category11", leaving the names New Category, New Category11
			// and New Category2 in use.
			api.renameCategory(repository, cat2.getId(), "New Category11", "", "An annotation");
			CategoryInfo cat4 = (CategoryInfo) api.createCategory(repository, "");
			// The next default name is expected to be New Category12: one past the largest suffix
			// in use (11), not the suffix 1 that was just freed.
			assertTrue(cat4.getName().equals("New Category12"));
			// cat4's id is passed as the parent, so cat5 is created under cat4, and its JSON form
			// must include a parentId.
			CategoryInfo cat5 = (CategoryInfo) api.createCategory(repository, cat4.getId());
			JSONObject cat5json = (JSONObject) cat5.toJSONObject();
			assertTrue("Expect non-null parentId in JSON", cat5json.get("parentId") != null);
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
	
	/**
	 * Test that 
	 * {@link CategoryBuilderAPI_Lucene#createCategory(String, String)} 
	 * returns a new category - default name, no descriptors.
	 * 
	 */
	@Test
	public final void test_createCategory_3() {
		clearStore();
		int maxEmptyCats = 100;
		try {
			long start = System.currentTimeMillis();
			for (int i = 0; i < maxEmptyCats; i++) {
				CategoryInfo cat1 = new CategoryInfo
						("Category" + i, Arrays.asList("desc" + i));
				// Each pass passes an empty parent id, so the store gains one default-named
				// top-level category with no descriptors.
				CategoryInfo _cat1 = (CategoryInfo) api.createCategory(repository, "");
				System.out.println(i + " ");
			}
			long time = System.currentTimeMillis() - start;
			// Integer division, so the result is truncated: for example 2550 ms over 100
			// categories gives 25 ms per category.
			long mSecPerCat = time / maxEmptyCats;
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);
			config.setSortField(SortFieldParamValue.nbDescriptorsR);
			// A page size of one million puts every top-level category on page 1.
			int _perPage = 1000000;
			PagedResult<CategoryInfo> topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, _perPage);

			// getTotalElem counts all matching categories, not only those on the page; it must
			// equal the 100 created.
			int nbTopLevelCats = topLevelCategories.getTotalElem();
			System.out.println(nbTopLevelCats + " top-level cats created in " + time + "msec ie " + mSecPerCat + " mSec/cat");
			assertTrue(nbTopLevelCats == maxEmptyCats);
			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
	
	/**
	 * Test that 
	 * {@link CategoryBuilderAPI_Lucene#addDescriptors(String, String, List)} 
	 * and
	 * {@link CategoryBuilderAPI_Lucene#addDescriptors(String, String, int, List)} 
	 * add descriptors.
	 */
	@Test
	public final void test_addDescriptors() {
		clearStore();
		try {
			CategoryInfo cat1 = (CategoryInfo) api.createCategory(repository, "");
			String cat1Id = cat1.getId();
			List<String> toAdd = new ArrayList<String>();
			toAdd.add("apple");
			toAdd.add("orange");
			toAdd.add("lemon");
			toAdd.add("grapefruit");
			api.addDescriptors(repository, cat1Id, toAdd);
			// A default GetCategoriesConfig still fills in nbDescriptors, which the count checks
			// read.
			CategoryInfo _cat = (CategoryInfo) api.getCategory(repository, cat1Id, new GetCategoriesConfig());
			assertTrue(_cat.getNbDescriptors() == 4);
			
			toAdd = new ArrayList<String>();
			toAdd.add("grapefruit");
			// Adds grapefruit a second time; the count rises from 4 to 5, so descriptors already
			// in the category are not dropped as duplicates.
			api.addDescriptors(repository, cat1Id, toAdd);
			_cat = (CategoryInfo) api.getCategory(repository, cat1Id, new GetCategoriesConfig());
			assertTrue(_cat.getNbDescriptors() == 5);

			toAdd = new ArrayList<String>();
			toAdd.add("more apples");
			toAdd.add("even more apples");
			// The form with a position adds two more descriptors, 5 + 2 = 7; the position they
			// land at is not checked.
			api.addDescriptors(repository, cat1Id, 1, toAdd);
			_cat = (CategoryInfo) api.getCategory(repository, cat1Id, new GetCategoriesConfig());
			assertTrue(_cat.getNbDescriptors() == 7);
			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
		
	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#removeDescriptors(String, String, List)}
	 * removes descriptors from a category.
	 */
	@Test
	public final void test_removeDescriptors() {
		clearStore();
		try {
			CategoryInfo cat1 = (CategoryInfo) api.createCategory(repository, "");
			String cat1Id = cat1.getId();
			List<String> toAdd = new ArrayList<String>();
			toAdd.add("apple");
			toAdd.add("orange");
			toAdd.add("lemon");
			toAdd.add("grapefruit");
			api.addDescriptors(repository, cat1Id, toAdd);
			CategoryInfo _cat = (CategoryInfo) api.getCategory(repository, cat1Id, new GetCategoriesConfig());
			assertTrue(_cat.getNbDescriptors() == 4);
			
			List<String> toRemove = new ArrayList<String>();
			toRemove.add("orange");
			toRemove.add("grapefruit");
			// [apple, orange, lemon, grapefruit] minus orange and grapefruit leaves [apple,
			// lemon], so index 1 must be lemon, and the remaining order is kept.
			api.removeDescriptors(repository, cat1Id, toRemove);
			_cat = (CategoryInfo) api.getCategory(repository, cat1Id, new GetCategoriesConfig());
			assertTrue(_cat.getNbDescriptors() == 2);
			assertTrue(_cat.getDescriptors().get(1).equals("lemon"));

		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
			
	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#getRootCategory} and
	 * {@link CategoryBuilderAPI_Lucene#getCategory} 
	 * return null
	 * if called with a nonexistant store 
	 * or invalid id.
	 */
	@Test
	public final void test_getCategory_STORE_NOT_CREATED() {
		String nonExistantRepository = "C:/Users/testuser/directoryWhichDoesNotExist";
		
		try {
			CategoryInfo cat = (CategoryInfo) api.getRootCategory(nonExistantRepository, getTopLevelCatsConfig);
			assertTrue(cat == null);
			cat = (CategoryInfo) api.getCategory(nonExistantRepository, "ID_Which_DOES_NOT_EXIST", getTopLevelCatsConfig);
			assertTrue(cat == null);
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
		
	}
	
	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#getCategory} 
	 * returns the correct category.
	 */
	@Test
	public final void test_getCategory() {
		clearStore();
		CategoryInfo cat = new CategoryInfo("pizza", Arrays.asList("pizza", "cheese pizza"),
				new CategoryInfo("Pizza Crust", Arrays.asList("deep-crust pizza", "this-crust pizza")));
		try {
			CategoryInfo _cat = (CategoryInfo) api.createCategory(repository, cat);
			assertTrue(cat.getId() != null);
			String catId = cat.getId();

			// test getCategory()
			_cat = (CategoryInfo) api.getCategory(repository, catId, getTopLevelCatsConfig);
			System.out.println(_cat.toJSON_Formatted());
			assertTrue(cat.getId().equals(_cat.getId()));
			// pizza has 2 descriptors of its own; nbDescriptorsR is 4 because it adds Pizza
			// Crust's 2.
			assertTrue(_cat.getNbDescriptors() == 2 && _cat.getNbDescriptorsR() == 4);
			// One direct subcategory and no deeper ones, so both subcategory counts are 1.
			assertTrue(_cat.getNbSubcats() == 1 && _cat.getNbSubcatsR() == 1);
			assertTrue(_cat.getSubcatIds().size() == 1 && _cat.getSubcats().size() == 1);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 2);
			System.out.println(_cat.toJSON_Formatted());
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#getSubcategories} 
	 * returns the correct subcategories.
	 */
	@Test
	public final void test_getSubcategories() {
		clearStore();
		CategoryInfo cat = new CategoryInfo("pizza", Arrays.asList("pizza", "cheese pizza"),
				new CategoryInfo("Pizza Crust", Arrays.asList("deep-crust pizza", "this-crust pizza")));
		try {
			

			api.createCategory(repository, cat);
			assertTrue(cat.getId() != null);
			String catId = cat.getId();

			// test getCategory()
			CategoryInfo _cat = (CategoryInfo) api.getCategory(repository, catId, getTopLevelCatsConfig);
			assertTrue(cat.getId().equals(_cat.getId()));

			// test getSubcategories()
			PagedResult<CategoryInfo> res = (PagedResult<CategoryInfo>) api.getSubcategories(repository, root.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue(resList.size() == 1);
			_cat = resList.get(0);
			assertTrue(resList.get(0).getName().equals("pizza")); //$NON-NLS-1$
			assertTrue(_cat.getNbDescriptors() == 2 && _cat.getNbDescriptorsR() == 4);
			assertTrue(_cat.getNbSubcats() == 1 && _cat.getNbSubcatsR() == 1);
			assertTrue(_cat.getSubcatIds().size() == 1 && _cat.getSubcats().size() == 1);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 2);
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#addSubcategories(String, String, List)} 
	 * adds the correct subcategories.
	 */
	@Test
	public final void test_addSubcategories() {
		clearStore();
		CategoryInfo cat = new CategoryInfo("pizza", Arrays.asList("pizza", "cheese pizza"));
		try {
			api.createCategory(repository, cat);
			assertTrue(cat.getId() != null);
			String catId = cat.getId();

			// test getCategory()
			CategoryInfo _cat = (CategoryInfo) api.getCategory(repository, catId, getTopLevelCatsConfig);
			assertTrue(cat.getId().equals(_cat.getId()));

			// test adding subcategories			
			CategoryInfo subCat = new CategoryInfo("Pizza Crust", Arrays.asList("deep-crust pizza", "this-crust pizza"));
			// Pizza Crust is created with no parent, so at first it is a top-level category of its
			// own.
			CategoryInfo _subCat = (CategoryInfo) api.createCategory(repository, subCat);
			List<String> subcatIdsToAdd = new ArrayList<String>();
			subcatIdsToAdd.add(_subCat.getId());
			// Attaches Pizza Crust under pizza by id.
			api.addSubcategories(repository, _cat.getId(), subcatIdsToAdd);

			// test getSubcategories()
			PagedResult<CategoryInfo> res = (PagedResult<CategoryInfo>) api.getSubcategories(repository, root.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			// The root now lists only pizza, so attaching Pizza Crust also removed it from the top
			// level.
			assertTrue(resList.size() == 1);
			_cat = resList.get(0);
			assertTrue(resList.get(0).getName().equals("pizza")); //$NON-NLS-1$
			assertTrue(_cat.getNbDescriptors() == 2 && _cat.getNbDescriptorsR() == 4);
			assertTrue(_cat.getNbSubcats() == 1 && _cat.getNbSubcatsR() == 1);
			assertTrue(_cat.getSubcatIds().size() == 1 && _cat.getSubcats().size() == 1);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 2);
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#getSubcategories} 
	 * returns the correct subcategories - 2 layers deep.
	 * 
	 */
	@Test
	public final void test_getSubcategories_2() {
		clearStore();
		
		// meals (2 descriptors) has roll over meals (1), which has roll over meals from week (1),
		// and home meals (1).
		CategoryInfo meals = new CategoryInfo("meals", Arrays.asList("value meals", "theme meals"), 
				new CategoryInfo("roll over meals", Arrays.asList("roll over meals"),
					new CategoryInfo("roll over meals from week", Arrays.asList("roll over meals from week"))), 
				new CategoryInfo("home meals", Arrays.asList("home meals")));
		
		try {
			api.createCategory(repository, meals);
			assertTrue(meals.getId() != null);
			String catId = meals.getId();

			// test getCategory()
			CategoryInfo _cat = (CategoryInfo) api.getCategory(repository, catId, getTopLevelCatsConfig);
			System.out.println(_cat.toJSON_Formatted());
			assertTrue(meals.getId().equals(_cat.getId()));
			// 2 + 1 + 1 + 1 = 5 descriptors across the subtree.
			assertTrue(_cat.getNbDescriptors() == 2 && _cat.getNbDescriptorsR() == 5);
			// meals has two direct subcategories, and three counting the grandchild.
			assertTrue(_cat.getNbSubcats() == 2 && _cat.getNbSubcatsR() == 3);
			assertTrue(_cat.getSubcatIds().size() == 2 && _cat.getSubcats().size() == 2);
			// Under the nbDescriptorsR descending sort, roll over meals (2 in its subtree) comes
			// before home meals (1), so the first subcategory has 1 descriptor of its own.
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 1);
			
			PagedResult<CategoryInfo> res = (PagedResult<CategoryInfo>) api.getSubcategories(repository, root.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue(resList.size() == 1);
			_cat = resList.get(0);
			assertTrue(_cat.getName().equals("meals")); //$NON-NLS-1$
			assertTrue(_cat.getNbSubcatsR() == 3);
	
			// test getSubcategories() - subcats of meals
			res = api.getSubcategories(repository, meals.getId(), getTopLevelCatsConfig, 1, 100);
			resList = res.getList();
			assertTrue(resList.size() == 2);
			
			_cat = resList.get(0);
			// The same sort puts roll over meals first; its one deeper subcategory gives
			// nbSubcatsR 1.
			assertTrue(_cat.getName().equals("roll over meals")); //$NON-NLS-1$
			assertTrue(_cat.getNbSubcatsR() == 1);

			_cat = resList.get(1);
			assertTrue(_cat.getName().equals("home meals")); //$NON-NLS-1$
			
			// test getSubcategories() sorted by name
			GetCategoriesConfig sortByName = new GetCategoriesConfig();
			// A fresh config sorting by name ascending reverses the order: "home meals" sorts
			// before "roll over meals".
			sortByName.setSortField(SortFieldParamValue.name);
			sortByName.setSortOrder(SortOrderParamValue.ascending);
			res = api.getSubcategories(repository, meals.getId(), sortByName, 1, 100);
			resList = res.getList();
			assertTrue(resList.size() == 2);
			
			_cat = resList.get(0);
			assertTrue(_cat.getName().equals("home meals")); //$NON-NLS-1$
					
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#getSubcategories} 
	 * returns the correct subcategories.
	 * Test 
	 * {@link CategoryBuilderAPI_Lucene#removeSubcategories(String, String, List)} 
	 * removes the specified subcategory.
	 */
	@Test
	public final void test_removeSubcategories() {
		clearStore();
		CategoryInfo meals = new CategoryInfo("meals", Arrays.asList("value meals", "theme meals"), 
				new CategoryInfo("roll over meals", Arrays.asList("roll over meals"),
					new CategoryInfo("roll over meals from week", Arrays.asList("roll over meals from week"))), 
				new CategoryInfo("home meals", Arrays.asList("home meals")));
		
		try {
			api.createCategory(repository, meals);
			assertTrue(meals.getId() != null);

			// test getCategory()
			CategoryInfo _cat = (CategoryInfo) api.getCategory(repository, meals.getId(), getTopLevelCatsConfig);
			System.out.println(_cat.toJSON_Formatted());
			assertTrue(meals.getId().equals(_cat.getId()));
			assertTrue(_cat.getNbDescriptors() == 2 && _cat.getNbDescriptorsR() == 5);
			assertTrue(_cat.getNbSubcats() == 2 && _cat.getNbSubcatsR() == 3);
			assertTrue(_cat.getSubcatIds().size() == 2 && _cat.getSubcats().size() == 2);
			assertTrue(_cat.getSubcats().get(0).getNbDescriptors() == 1);
			
			PagedResult<CategoryInfo> res = api.getSubcategories(repository, _cat.getId(), getTopLevelCatsConfig, 1, 100);
			List<CategoryInfo> resList = res.getList();
			assertTrue(resList.size() == 2);
			// With the shared config's sort, roll over meals is first, since its subtree holds
			// more descriptors.
			CategoryInfo rollOverMeals = resList.get(0);
			assertTrue(rollOverMeals.getName().equals("roll over meals"));

			// remove subcat
			List<String> subcatIdsToRemove = new ArrayList<String>();
			subcatIdsToRemove.add(rollOverMeals.getId());
			api.removeSubcategories(repository, _cat.getId(), subcatIdsToRemove);
			
			res = api.getSubcategories(repository, _cat.getId(), getTopLevelCatsConfig, 1, 100);
			resList = res.getList();
			// Only home meals is left under meals; where the removed category ends up is not
			// checked.
			assertTrue(resList.size() == 1);
			assertTrue(resList.get(0).getName().equals("home meals"));
					
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}			
	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#renameCategory(String, String, String, String, String)} 
	 * renames the specified category.
	 */
	@Test
	public final void test_renameCategory() {
		clearStore();	
		CategoryInfo meals = new CategoryInfo("meals", Arrays.asList("value meals", "theme meals"), 
				new CategoryInfo("roll over meals", Arrays.asList("roll over meals"),
					new CategoryInfo("roll over meals from week", Arrays.asList("roll over meals from week"))), 
				new CategoryInfo("home meals", Arrays.asList("home meals")));
		
		try {
			api.createCategory(repository, meals);
			assertTrue(meals.getId() != null);
	
			// createCategory has filled in subcategory ids on the in-memory meals object; the
			// first one is roll over meals.
			String rollovermealsId = meals.getSubcatIds().get(0); //$NON-NLS-1$
			String newName = "rollover meals"; //$NON-NLS-1$
			
			CategoryInfo renamed = (CategoryInfo) api.renameCategory(repository, rollovermealsId, "rollover meals", "", "");
			assertTrue(renamed.getName().equals(newName));
			
			CategoryInfo _renamed = (CategoryInfo) api.getCategory(repository, rollovermealsId, getTopLevelCatsConfig);
			assertTrue(renamed.getName().equals(newName));
			System.out.println(_renamed.toJSON_Formatted());			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#mergeToNewCategory(String, List)} 
	 * merges the specified categories into a new category.
	 */
	@Test
	public final void test_mergeToNewCategory() {
		clearStore();		
		CategoryInfo catA = new CategoryInfo("A", Arrays.asList("a", "aa" ));
		CategoryInfo catB = new CategoryInfo("B", Arrays.asList("b", "bb" ));
		// C lists the descriptor c twice.
		CategoryInfo catC = new CategoryInfo("C", Arrays.asList("c", "c"));
		
		List<CategoryInfo> toCreate = new ArrayList<CategoryInfo>();
		toCreate.add(catA);
		toCreate.add(catB);
		toCreate.add(catC);
		try {
			// createCategories returns results in input order, so indexes 0 and 2 below are A and
			// C.
			List<CategoryInfo> created = api.createCategories(repository, toCreate);
			assertTrue(created.size() == 3);
			
			List<String> toMerge = new ArrayList<String>();
			toMerge.add(created.get(0).getId());
			toMerge.add(created.get(2).getId());
			
			// Creates a new category whose subcategories are A and C.
			CategoryInfo createdCat = (CategoryInfo) api.mergeToNewCategory(repository, toMerge);
			CategoryInfo _createdCat = (CategoryInfo) api.getCategory(repository, createdCat.getId(), new GetCategoriesConfig());
			System.out.println(_createdCat.toJSON_Formatted());
			assertTrue(_createdCat.getNbSubcats() == 2);
			// C is expected second, which matches the order of the ids passed to the merge.
			assertTrue(_createdCat.getSubcats().get(1).getName().equals("C"));
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
	
	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#moveCategories(String, List, List)} 
	 * moves the specified categories to the new parent.
	 */
	@Test
	public final void test_moveCategories() {
		clearStore();
		
		CategoryInfo dairyProducts = new CategoryInfo("dairy products", Arrays.asList("dairy products"));
		CategoryInfo cheese = new CategoryInfo("cheese", Arrays.asList("cheese", "cheese slices"));
		CategoryInfo grilledCheese = new CategoryInfo("grilled cheese", Arrays.asList("grilled cheese"));
		CategoryInfo milk = new CategoryInfo("milk", Arrays.asList("milk", "skimmed milk"));
		CategoryInfo italianCheese = new CategoryInfo("italian cheese", Arrays.asList("mozzarella", "gorgonzola"));
		
		try {
			// All five are created as top-level categories, and the results come back in input
			// order.
			List<CategoryInfo> createdCats = api.createCategories(repository, Arrays.asList(dairyProducts, cheese, grilledCheese, milk, italianCheese));
			CategoryInfo dairyProducts_ = createdCats.get(0);
			CategoryInfo cheese_ = createdCats.get(1);
			CategoryInfo grilledCheese_ = createdCats.get(2);
			CategoryInfo milk_ = createdCats.get(3);
			CategoryInfo italianCheese_ = createdCats.get(4);
			
			// The second list gives the target parent: the four other categories go under dairy
			// products.
			api.moveCategories(repository, Arrays.asList(cheese_.getId(), grilledCheese_.getId(), milk_.getId(), italianCheese_.getId()), Arrays.asList(dairyProducts_.getId()));
			// check
			dairyProducts_ = (CategoryInfo) api.getCategory(repository, dairyProducts_.getId(), getTopLevelCatsConfig);
			assertTrue(dairyProducts_.getNbSubcats() == 4);		
			
			// Moves grilled cheese and italian cheese down under cheese, which leaves dairy
			// products with cheese and milk.
			api.moveCategories(repository, Arrays.asList(grilledCheese_.getId(), italianCheese_.getId()), Arrays.asList(cheese_.getId()));
			// check
			dairyProducts_ = (CategoryInfo) api.getCategory(repository, dairyProducts_.getId(), getTopLevelCatsConfig);
			assertTrue(dairyProducts_.getNbSubcats() == 2);
			// Reads cheese by the id on the original cheese object, which createCategories filled
			// in.
			cheese_ = (CategoryInfo) api.getCategory(repository, cheese.getId(), getTopLevelCatsConfig);
			assertTrue(cheese_.getNbSubcats() == 2);
			
			// A null parent list moves italian cheese back to the top level.
			api.moveCategories(repository, Arrays.asList(italianCheese_.getId()), null);
			// check
			dairyProducts_ = (CategoryInfo) api.getCategory(repository, dairyProducts_.getId(), getTopLevelCatsConfig);
			// dairy products still has 2, because italian cheese was under cheese and not directly
			// under dairy products.
			assertTrue(dairyProducts_.getNbSubcats() == 2);
			PagedResult<CategoryInfo> result = (PagedResult<CategoryInfo>) api.getCategories(repository, getTopLevelCatsConfig, 1, 10000);			
			// The top level now holds dairy products and italian cheese.
			assertTrue("Expect 2 top level categories - dairyProducts, italianCheese", result.getList().size() == 2);

		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}	
	}
	
	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#delete(String, List)} 
	 * deletes the specified categories.
	 */
	@Test
	public final void test_deleteCategories_1() {
		clearStore();
		try {
			CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"));
			CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList("vegetable", "veggie"));
			CategoryInfo meals = new CategoryInfo("Meals", Arrays.asList("meals"), new CategoryInfo("Lunch", Arrays.asList("lunches")));
			int nbTopLevelCats = 3;
			
			CategoryInfo _fruit = (CategoryInfo) api.createCategory(repository, fruit);
			// The returned category's recursive counts must equal those computed on the in-memory
			// tree.
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			
			api.createCategory(repository, vegetables);
			CategoryInfo _meals = (CategoryInfo) api.createCategory(repository, meals);
		
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);
			// Page 1 with up to 1000 per page holds all three categories.
			PagedResult<CategoryInfo> topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, 1000);
		
			// we created 3 categories
			assertTrue("Created " + nbTopLevelCats + " categories", topLevelCategories.getList().size() == nbTopLevelCats);				

			// we only need sufficient for 1 page - note '1' refers to the 1st page not 'How many to search for'!!
			assertTrue("Last page is 1", topLevelCategories.getLastPage() == 1);			
				
			System.out.println(topLevelCategories.getLastPage());
	
			for (CategoryInfo info : topLevelCategories.getList()) {
			}
			
			// now delete 2 of them
			System.out.println("Deleting cats: " + _fruit.getId() + ", " + _meals.getId());
			// Deletes Fruit and Meals; Meals has a subcategory of its own.
			api.delete(repository, Arrays.asList(_fruit.getId(), _meals.getId()));
						
			int _perPage = 4;
			int _pageNum = 1;
			// Four per page with one category left gives a single page.
			topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, _pageNum, _perPage);
			System.out.println(topLevelCategories.getLastPage());
			System.out.println("Page " + _pageNum);
	
			// check that we now only have 1 category
			assertTrue("Just 1 category after deleting the other two", topLevelCategories.getList().size() == 1);
			CategoryInfo remainingCat = topLevelCategories.getList().get(0);
			assertTrue(remainingCat.getName().equals("Vegetables"));
	
			GetCategoriesConfig configRoot = new GetCategoriesConfig();
			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);
			CategoryInfo _root = (CategoryInfo) api.getRootCategory(repository, configRoot);
			// The root's own list of child ids also shrinks to one, so a delete updates the root
			// as well as the listing.
			assertTrue(_root.getSubcatIds().size() == 1);
			System.out.println(_root.toJSON_Formatted());
		} catch (CategoryAPIException e) {			
			assertTrue("" + e, false);
		}

	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#delete(String, List)} 
	 * deletes the specified categories 
	 * and
	 * updates the ROOT category appropriately.
	 */
	@Test
	public final void test_deleteCategories_2() {
		clearStore();
		try {
			CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"));
			CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList("vegetable", "veggie"));
			CategoryInfo meals = new CategoryInfo("Meals", Arrays.asList("meals"), new CategoryInfo("Lunch", Arrays.asList("lunches")));
			// Restaurants has one subcategory, KFC, with two descriptors.
			CategoryInfo restaurants = new CategoryInfo("Restaurants", Arrays.asList("restaurant"), new CategoryInfo("KFC", Arrays.asList("kfc", "kentucy fried chicken")));			
			
			CategoryInfo _fruit = (CategoryInfo) api.createCategory(repository, fruit);
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			
			CategoryInfo _vegetables = (CategoryInfo) api.createCategory(repository, vegetables);
			CategoryInfo _meals = (CategoryInfo) api.createCategory(repository, meals);
			api.createCategory(repository, restaurants); 
			
			int nbTopLevelCats = 4;
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);
			PagedResult<CategoryInfo> topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, 1000);
		
			// we created 4 categories
			assertTrue("Created 4 categories", topLevelCategories.getList().size() == nbTopLevelCats);				

			// we only need sufficient for 1 page - note '1' refers to the 1st page not 'How many to search for'!!
			assertTrue("Last page is 1", topLevelCategories.getLastPage() == 1);			
				
			System.out.println(topLevelCategories.getLastPage());
	
			for (CategoryInfo info : topLevelCategories.getList()) {
			}
			
			// get stats
			GetCategoriesConfig configRoot = new GetCategoriesConfig();
			configRoot.setShowSubcats(false);
			configRoot.setShowSubcatIds(true);
			configRoot.setShowNbSubcatsR(false);
			configRoot.setShowDescriptors(false);
			configRoot.setShowNbDescriptorsR(false);
			CategoryInfo _root = (CategoryInfo) api.getRootCategory(repository, configRoot);
			System.out.println(_root.toJSON_Formatted());
			
			// now delete 2 of them
			System.out.println("Deleting: " + _fruit.getId() + ", " + _meals.getId());
			api.delete(repository, Arrays.asList(_fruit.getId(), _meals.getId()));
			
			System.out.println("ROOT - after");
			_root = (CategoryInfo) api.getRootCategory(repository, configRoot);
			System.out.println(_root.toJSON_Formatted());
		
			int _perPage = 4;
			int _pageNum = 1;
			topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, _pageNum, _perPage);			
			// The two remaining categories fit on one page of 4, so the last page is 1.
			assertTrue("Expect last page == 1", topLevelCategories.getLastPage() == 1);

			// check that we now only have 2 categories
			assertTrue("2 remaining top-level cats", topLevelCategories.getList().size() == 2);
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}		
	}
	
	/**
	 * Writes 1000 random categories, reads them sorted by descriptor count, then times the
	 * deletion of the ten with the most descriptors.
	 */
	@Test
	public final void test_VOLUME_deleteCategories() {
		clearStore();
		PerfTimer timer = new PerfTimer();
		int maxCategories = 1000;
		int maxDescriptorsPerCat = 100;
		int descriptorLength = 10;
		RandomString descriptorGenerator = new RandomString(descriptorLength);
		RandomString catnameGenerator = new RandomString(descriptorLength);
		Random randomGenerator = new Random();
		int categoryBufferSize = 10000;
		timer.start();
		try { 
			List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
			System.out.println("Writing ...");
			for (int i = 0; i < maxCategories; i++) {					
					CategoryInfo categoryToCreate = new CategoryInfo(catnameGenerator.nextString());
					// nextInt(100) returns 0 to 99, so a category can have no descriptors at all.
					int nbDescriptors = randomGenerator.nextInt(maxDescriptorsPerCat);
					for (int j = 0; j < nbDescriptors; j++) {
						categoryToCreate.addDescriptor(descriptorGenerator.nextString());
					}
					// write the buffered categories in batches
					if (i % categoryBufferSize == 0) {
						api.createCategories(repository, cats);
						cats = new ArrayList<CategoryInfo>();
					}
					cats.add(categoryToCreate);
			}
			api.createCategories(repository, cats);
			
			System.out.println(timer.secs("Wrote " + maxCategories + " categories (" + timer.milliSecs("")));
			timer.clear();
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(false);
			config.setShowDescriptors(true);
			// Only the sort field is set; the order is left at the configuration's default.
			config.setSortField(SortFieldParamValue.nbDescriptorsR);
			int _perPage = 1000;
				timer.start();
				System.out.println("Reading ...");
				PagedResult<CategoryInfo> result = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, _perPage);
				List<CategoryInfo> res = result.getList();	
				
				List<String> catIdsToDelete = new ArrayList<String>();
				
				// check sort is as expected by the API
				int i = 0;
				// Starting at Integer.MAX_VALUE makes the first comparison pass; after that each
				// count must be no higher than the one before, so the default order is expected to
				// be descending.
				int nbDescriptorsR = Integer.MAX_VALUE;
				for (CategoryInfo cat : res) {
					assertTrue(cat.getNbDescriptorsR() <= nbDescriptorsR);
					nbDescriptorsR = cat.getNbDescriptorsR();				
					// Collects the ids of the first ten entries, which are the ten with the
					// highest descriptor counts.
					if (i++ < 10) {
						catIdsToDelete.add(cat.getId());
					}
				}
				System.out.println(timer.secs("Read " + maxCategories + " categories (" + timer.milliSecs("")));
				// Shuffles the ids so that delete receives them in an order unrelated to the
				// listing.
				Collections.shuffle(catIdsToDelete);
				
				timer.clear();
				timer.start();
				api.delete(repository, catIdsToDelete);				
				System.out.println(timer.secs("Deleted " + maxCategories + " categories (" + timer.milliSecs("")));				
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#flattenCategories(String, List)} 
	 * flattens the specified categories: their subcategories are removed
	 * and all their descriptors are retained in them.
	 */
	@Test
	public final void test_flattenCategories() {
		clearStore();
		
		
		// big meals cat
		CategoryInfo meals = new CategoryInfo("meals", Arrays.asList("value meals", "theme meals"), 
				new CategoryInfo("roll over meals", Arrays.asList("roll over meals"),
					new CategoryInfo("roll over meals from week", Arrays.asList("roll over meals from week"))), 
				new CategoryInfo("home meals", Arrays.asList("home meals")));
		
		// pizza cat
		CategoryInfo pizza = new CategoryInfo("pizza", Arrays.asList("pizza", "cheese pizza"),
				new CategoryInfo("Pizza Crust", Arrays.asList("deep-crust pizza", "this-crust pizza")));
		
		try {
			CategoryInfo _meals = (CategoryInfo) api.createCategory(repository, meals);
			CategoryInfo _pizza = (CategoryInfo) api.createCategory(repository, pizza);

			// Returns one flattened category for each id given, in this case meals and pizza.
			List<CategoryInfo> flatCats = api.flattenCategories(repository, Arrays.asList(_meals.getId(), _pizza.getId()));
			
			assertTrue(flatCats.size() == 2);
			
			for (CategoryInfo flatCat : flatCats) {
				// 0 subcats
				assertTrue(flatCat.getNbSubcatsR() == 0);
				// nb descriptors > 2 ie subcat descriptors added
				assertTrue(flatCat.getNbDescriptors() > 2);
				// all descriptors flattened into parent
				assertTrue(flatCat.getNbDescriptorsR() == flatCat.getNbDescriptors());
				System.out.println(flatCat.toJSON_Formatted());
			}
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Test that
	 * {@link CategoryBuilderAPI_Lucene#searchCategories(String, SearchCategoriesConfig, int, int)} 
	 * searches categories by name and by descriptors.
	 */
	@Test
	public final void test_Search() {
		clearStore();
		// Six categories: meals, roll over meals, roll over meals from week, home meals, dinner
		// and breakfast.
		CategoryInfo meals = new CategoryInfo("meals", Arrays.asList("value meals", "theme meals"), 
				new CategoryInfo("roll over meals", Arrays.asList("roll over meals"),
					new CategoryInfo("roll over meals from week", Arrays.asList("roll over meals from week"))),
				new CategoryInfo("home meals", Arrays.asList("home meals")),
				new CategoryInfo("dinner", Arrays.asList("dinner", "evening meals")),
				new CategoryInfo("breakfast", Arrays.asList("breakast", "continental breakfast")));
				
		try {
			CategoryInfo _meals = (CategoryInfo) api.createCategory(repository, meals);			
			SearchCategoriesConfig config = new SearchCategoriesConfig();
			
			//			
			// test name - EXACT
			//
			config.setSearchField(SearchFieldParamValue.name);			
			String searchForm = "home meals"; //$NON-NLS-1$			
			config.setSearchForm(searchForm);			
			// EXACT matches the whole name, so meals and roll over meals do not match "home
			// meals".
			config.setSearchAnchor(Anchor.EXACT);			
			PagedResult<CategoryInfo> searchRes = (PagedResult<CategoryInfo>) api.searchCategories(repository, config, 1, 10);
			List<CategoryInfo> foundCats = searchRes.getList();
			// should be exactly one match - "home meals"
			assertTrue(foundCats.size() == 1 && foundCats.get(0).getName().equals(searchForm));
			
			//			
			// test name - CONTAINS
			//			
			searchForm = "meals";			
			config.setSearchForm(searchForm);			
			// Four names contain "meals"; dinner and breakfast do not.
			config.setSearchAnchor(Anchor.CONTAINS);	
			
			searchRes = (PagedResult<CategoryInfo>) api.searchCategories(repository, config, 1, 10);
			foundCats = searchRes.getList();
			
			// should be exactly four matches - "meals/roll over meals/roll over meals from week/home meals" // not dinner
			assertTrue(foundCats.size() == 4);
			
			//			
			// test name - STARTWITH
			//			
			
			searchForm = "roll ov";
			config.setSearchForm(searchForm);
			// Only two names start with "roll ov".
			config.setSearchAnchor(Anchor.STARTWITH); 
			
			searchRes = (PagedResult<CategoryInfo>) api.searchCategories(repository, config, 1, 10);
			foundCats = searchRes.getList();
			
			// should be exactly two matches - "roll over meals, roll over meals from week"
			assertTrue(foundCats.size() == 2);
			
			//	
			// test descriptors  - containing "meals" 
			//			
			searchForm = "meals"; //$NON-NLS-1$
			// Switches the search to descriptors: dinner now matches through "evening meals",
			// giving 5 categories.
			config.setSearchField(SearchFieldParamValue.descriptors);
			config.setSearchForm(searchForm);			
			config.setSearchAnchor(Anchor.CONTAINS);	
			
			searchRes = (PagedResult<CategoryInfo>) api.searchCategories(repository, config, 1, 10);
			foundCats = searchRes.getList();
		
			// should be exactly five matches - "meals, roll over meals, roll over meals from week, home meals, dinner"
			assertTrue(foundCats.size() == 5);
			
			// test that highlighting is working
			int nbMatches = 0;
			// Each highlighted hit in a match string starts with <B>; the loop counts them over
			// every category's matches.
			Pattern matchStartPattern = Pattern.compile("<B>");
			for (CategoryInfo cat : foundCats) {
				for (String match : cat.getMatches()) {
					nbMatches += StringUtil.count(match, matchStartPattern);
				}
			}
			// meals has two matching descriptors (value meals, theme meals) and four other
			// categories have one each: 2 + 4 = 6.
			assertTrue(nbMatches == 6);
				
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
		
	public final void test_VOLUME_getSubcategories() {
		clearStore();
		int maxDescriptorsPerCat = 100;
		int maxSubcatsPerCat = 1000000;
		PerfTimer timer = new PerfTimer();
		int descriptorLength = 10;
		RandomString descriptorGenerator = new RandomString(descriptorLength);
		RandomString subcatNameGenerator = new RandomString(descriptorLength);

		// very big category
		CategoryInfo vbg = new CategoryInfo("Very Big Category");
		System.out.println("Constructing ...");
		for (int i = 0; i < maxDescriptorsPerCat; i++) {
			vbg.addDescriptor(descriptorGenerator.nextString());
		}
		for (int i = 0; i < maxSubcatsPerCat; i++) {
			vbg.addSubcat(new CategoryInfo(subcatNameGenerator.nextString()));
		}
		System.out.println("Writing ...");
		try {
			// The whole tree, with its million subcategories, is written in one createCategory
			// call.
			CategoryInfo _vbg = (CategoryInfo) api.createCategory(repository, vbg);
			assertTrue(_vbg.getNbDescriptors() == maxDescriptorsPerCat);
			
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(false);
			config.setShowDescriptors(false);
			config.setSortField(SortFieldParamValue.NONE);
		
			timer.start();
			System.out.print("Reading (subcatIds)...");
			// This two-argument form returns only the ids of the subcategories.
			List<String> subcatIds = api.getSubcategories(repository, _vbg.getId());
			System.out.println(timer.secs(subcatIds.size() + ""));
			
			timer.start();

			int _perPage = 10000;

			timer.start();
			// Page 5 with 10000 per page covers entries 40001 to 50000, which must be a full page.
			PagedResult<CategoryInfo> page2 = api.getSubcategories(repository, _vbg.getId(), config, 5, _perPage);						
			assertTrue(page2.getList().size() == _perPage);

			System.out.println(timer.secs("getSubcateorieCategories(pageNum=5,perPage=10000):"));
						
			timer.start();
			// Reads the same page by passing the id list directly.
			api.getCategories(repository, subcatIds, config, 5, _perPage);	
			System.out.println(timer.secs("getCategories(pageNum=5,perPage=10000):"));

			timer.start();
			// 1000000 / 10000 = 100, so j runs from 1 to 99 and reads pages 1 to 99.
			for (int j = 1; j < maxSubcatsPerCat / _perPage; j++) {
				System.out.print(".");
				api.getCategoriesLite(repository, subcatIds, j, _perPage);
			}
			System.out.println(timer.secs("getCategoriesLite():"));
		
			timer.start();
			for (int j = 1; j < maxSubcatsPerCat / _perPage; j++) {
				System.out.print(".");
				api.getCategories(repository, subcatIds, config, j, _perPage);
			}
			System.out.println(timer.secs("getCategories():"));
			
			timer.start();
			System.out.println("Reading ...");
			for (int j = 1; j < maxSubcatsPerCat / _perPage; j++) {
				System.out.print(".");
				api.getSubcategories(repository, _vbg.getId(), config, j, _perPage);
			}
			System.out.println();
			System.out.println(timer.secs("getSubcategories()"));

		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Reads two fruit and vegetable trees with three different configurations and checks the
	 * counts each configuration returns.
	 */
	@Test
	public final void test_getCategories() {
		clearStore();
		PerfTimer timer = new PerfTimer();
		
		// Fruit: 1 + 1 + 2 + 2 + 2 + 2 = 10 descriptors across 5 subcategories at any depth.
		CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"), 
				new CategoryInfo("Apple", Arrays.asList("apple"), 
					new CategoryInfo("Dessert Apple", Arrays.asList("dessert apple", "eating apple"))),
				new CategoryInfo("Orange", Arrays.asList("orange", "navel orange")),
				new CategoryInfo("Lemon", Arrays.asList("lemon", "citron")),
				new CategoryInfo("Soft Fruit", Arrays.asList("soft fruit", "berries")));
		
		// Vegetables: 2 + 1 + 1 + 1 + 2 + 1 + 1 = 9 descriptors across 6 subcategories at any
		// depth (Root vegetables, Carrot, Cabbage, Salad, Tomato, Lettuce).
		CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList("vegetable", "veggie"), 
				new CategoryInfo("Root vegetables", Arrays.asList("root vegetables"), new CategoryInfo("Carrot", Arrays.asList("carrot"))),
				new CategoryInfo("Cabbage", Arrays.asList("cabbage")),
				new CategoryInfo("Salad", Arrays.asList("salad", "salad vegetables"), new CategoryInfo("Tomato", Arrays.asList("tomato")), new CategoryInfo("Lettuce", Arrays.asList("lettuce"))));

		
		try {
			CategoryInfo _fruit = (CategoryInfo) api.createCategory(repository, fruit);
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			
			CategoryInfo _vegetables = (CategoryInfo) api.createCategory(repository, vegetables);
		
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(true);
			config.setShowNbDescriptorsR(true);
			config.setSortField(SortFieldParamValue.nbDescriptorsR);
		
			int _perPage = 10;
			PagedResult<CategoryInfo> topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, _perPage);
			for (CategoryInfo cat : topLevelCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				if (cat.getName().equals("Vegetables")) {
					// These are the totals worked out for the Vegetables tree: 9 descriptors and 6
					// subcategories.
					assertTrue(cat.getNbDescriptorsR() == 9);
					assertTrue(cat.getNbSubcatsR() == 6);			
				}
			}			

			config = new GetCategoriesConfig();
			config.setShowSubcats(true);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(false);
			config.setShowDescriptors(false);
			config.setShowNbDescriptors(true);
			config.setShowNbDescriptorsR(false);
			config.setSortField(SortFieldParamValue.nbDescriptorsR);
			// Hides ids and parent ids in the output; the counts below are still returned.
			config.setShowId(false);		
			config.setShowParentId(false);
			topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, _perPage);
			for (CategoryInfo cat : topLevelCategories.getList()) {
				System.out.println(cat.toJSON_Formatted());
				if (cat.getName().equals("Vegetables")) {
					// Vegetables has three direct subcategories and two descriptors of its own.
					assertTrue(cat.getSubcats().size() == 3);
					assertTrue(cat.getNbSubcats() == 3);
					assertTrue(cat.getNbDescriptors() == 2);
				}
			}
						
			System.out.println("TEST 3");
			config = new GetCategoriesConfig();
			// A default configuration; each result goes through toJSONObject and fromJSON before
			// it is printed.
			topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, _perPage);
			for (CategoryInfo cat : topLevelCategories.getList()) {
				JSONObject catObj = (JSONObject) cat.toJSONObject();
				CategoryInfo _cat = new CategoryInfo();
				_cat.fromJSON(catObj);
				System.out.println(_cat.toJSON_Formatted());
			}
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
		
	public final void test_VOLUME_getCategories() {
		clearStore();
		PerfTimer timer = new PerfTimer();
		int maxCategories = 50000;
		int maxDescriptorsPerCat = 100;
		int descriptorLength = 10;
		RandomString descriptorGenerator = new RandomString(descriptorLength);
		RandomString catnameGenerator = new RandomString(descriptorLength);
		Random randomGenerator = new Random();
		int categoryBufferSize = 10000;
		timer.start();
		try { 
			List<CategoryInfo> cats = new ArrayList<CategoryInfo>();
			System.out.println("Writing ...");
			for (int i = 0; i < maxCategories; i++) {					
					CategoryInfo categoryToCreate = new CategoryInfo(catnameGenerator.nextString());
					int nbDescriptors = randomGenerator.nextInt(maxDescriptorsPerCat);
					for (int j = 0; j < nbDescriptors; j++) {
						categoryToCreate.addDescriptor(descriptorGenerator.nextString());
					}
					// write the buffered categories in batches
					if (i % categoryBufferSize == 0) {
						api.createCategories(repository, cats);
						cats = new ArrayList<CategoryInfo>();
					}
					cats.add(categoryToCreate);
			}
			api.createCategories(repository, cats);
			
			System.out.println(timer.secs("Wrote categories:"));
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(false);
			config.setShowDescriptors(true);
			config.setSortField(SortFieldParamValue.nbDescriptorsR);
		
			int _perPage = 10;
			{
				System.out.println("Reading ...");
				PagedResult<CategoryInfo> result = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 50, _perPage);
				List<CategoryInfo> res = result.getList();
				assertTrue(res.size() == _perPage);
				
				// check sort is as expected by the API
				int i = 0;
				int nbDescriptorsR = Integer.MAX_VALUE;
				for (CategoryInfo cat : res) {
					assertTrue(cat.getNbDescriptorsR() <= nbDescriptorsR);
					nbDescriptorsR = cat.getNbDescriptorsR();				
					if (i++ < 10) {
						System.out.println(cat.toJSON_Formatted());
					}
				}
			}
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}

	}

	/**
	 * Sets codes and annotations on two nested categories, then checks the store-wide counts on
	 * the root.
	 */
	@Test
	public final void test_getCategoryStoreStatistics() {
		clearStore();
		
		CategoryInfo fruit = new CategoryInfo("Fruit", Arrays.asList("fruit"), 
				new CategoryInfo("Apple", Arrays.asList("apple"), 
					new CategoryInfo("Dessert Apple", Arrays.asList("dessert apple", "eating apple"))),
				new CategoryInfo("Orange", Arrays.asList("orange", "navel orange")),
				new CategoryInfo("Lemon", Arrays.asList("lemon", "citron")),
				new CategoryInfo("Soft Fruit", Arrays.asList("soft fruit", "berries")));
		
		CategoryInfo vegetables = new CategoryInfo("Vegetables", Arrays.asList("vegetable", "veggie"), 
				new CategoryInfo("Root vegetables", Arrays.asList("root vegetables"), new CategoryInfo("Carrot", Arrays.asList("carrot"))),
				new CategoryInfo("Cabbage", Arrays.asList("cabbage")),
				new CategoryInfo("Salad", Arrays.asList("salad", "salad vegetables"), new CategoryInfo("Tomato", Arrays.asList("tomato")), new CategoryInfo("Lettuce", Arrays.asList("lettuce"))));

		
		try {
			CategoryInfo _fruit = (CategoryInfo) api.createCategory(repository, fruit);
			assertTrue(_fruit.getNbDescriptorsR() == fruit.getNbDescriptorsR());
			assertTrue(_fruit.getNbSubcatsR() == fruit.getNbSubcatsR());
			
			CategoryInfo _vegetables = (CategoryInfo) api.createCategory(repository, vegetables);
			// set code and annotation
			CategoryInfo _cabbage = _vegetables.getSubcatNamedR("Cabbage");
			_cabbage.setCode("CAB1");
			_cabbage.setAnnotation("Hate it!");
			// Writes the code and annotation set on the object back to the store.
			api.updateCategory(repository, _cabbage);
			
			CategoryInfo _lemon = _fruit.getSubcatNamedR("Lemon");
			_lemon.setCode("LEM1");
			_lemon.setAnnotation("Sharp");
			api.updateCategory(repository, _lemon);
			
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowNbSubcats(true);
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(true);
			config.setSortField(SortFieldParamValue.NONE);
			config.setShowNbCodesR(true);
			config.setShowNbAnnotationsR(true);			
			
			CategoryInfo _root = (CategoryInfo) api.getRootCategory(repository, config);
			assertTrue(_root.getNbSubcats()  == 2);
			// 13 = the 2 top-level categories + Fruit's 5 subcategories + Vegetables' 6.
			assertTrue(_root.getNbSubcatsR()  == 13);
			// 19 = 10 from Fruit + 9 from Vegetables.
			assertTrue(_root.getNbDescriptorsR() == 19);
			// Only Cabbage and Lemon were given a code and an annotation, hence 2 of each.
			assertTrue("Expect 2 codes", _root.getNbCodesR() == 2);
			assertTrue("Expect 2 annotations", _root.getNbAnnotationsR() == 2);
			System.out.println(_root.toJSON_Formatted());			
			
			// same statistics, with subcat ids
			config = new GetCategoriesConfig();
			config.setShowNbSubcats(true);
			config.setShowSubcats(false);
			config.setShowSubcatIds(true);
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(true);
			config.setSortField(SortFieldParamValue.NONE);
			config.setShowNbCodesR(true);
			config.setShowNbAnnotationsR(true);
			
			// The same counts, now with subcategory ids; the root has two.
			_root = api.getRootCategory(repository, config);
			assertTrue(_root.getNbSubcats()  == 2);
			assertTrue(_root.getSubcatIds().size() == 2);
			System.out.println(_root.toJSON_Formatted());			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}

	/**
	 * Round-trips an in-memory tree through a JSON object without touching the store.
	 */
	@Test
	public final void test_CategoryInfo_JSON() {
		clearStore();
		
		CategoryInfo food = new CategoryInfo("Food", Arrays.asList("foods", "otherfoods"), 
				new CategoryInfo("Meals", Arrays.asList("value meals", "theme meals"), 
						new CategoryInfo("Roll over meals", Arrays.asList("roll over meals"),
							new CategoryInfo("Roll over meals from week", Arrays.asList("roll over meals from week"))), 
						new CategoryInfo("home meals", Arrays.asList("home meals"))),
				new CategoryInfo("Vegetables", Arrays.asList("vegetables", "veggies")));		

		try {
			Object jsonObj = food.toJSONObject();
			CategoryInfo food2 = new CategoryInfo((JSONObject) jsonObj);
			
			// Meals, Roll over meals, Roll over meals from week, home meals and Vegetables make 5
			// subcategories at all depths.
			assertTrue("Expected 5 subcats", food2.getNbSubcatsR() == 5);
			System.out.println(food2.toJSON_Formatted());
			
		} catch (DescriptorParseException e) {
			assertTrue("" + e, false);
		}
		
	}

	/**
	 * Shared body of the sort tests: whichever field is passed in, the top level and A's
	 * subcategories are expected in name order, ascending and then descending.
	 */
	private void run_test_getCategories_SORT(SortFieldParamValue sortField) {
		clearStore();

		// A's subcategories are created in the order AB, AC, AA, so a name-sorted result differs
		// from creation order.
		CategoryInfo A = new CategoryInfo("A", Arrays.asList("a"),
				new CategoryInfo("AB", Arrays.asList("ab")),
				new CategoryInfo("AC", Arrays.asList("ac")),
				new CategoryInfo("AA", Arrays.asList("aa"),
					new CategoryInfo("AAB", Arrays.asList("ab")),
					new CategoryInfo("AAA", Arrays.asList("aaa"), new CategoryInfo("AAAA", Arrays.asList("aaaa")))));
		
		CategoryInfo E = new CategoryInfo("E", Arrays.asList("e"));
		CategoryInfo F = new CategoryInfo("F", Arrays.asList("f"));
		CategoryInfo D = new CategoryInfo("D", Arrays.asList("d"));
		
		try {
			CategoryInfo _A = (CategoryInfo) api.createCategory(repository, A);
			// E, F and D are created out of order, so the expected [A, D, E, F] can only come from
			// sorting.
			api.createCategory(repository, E);
			api.createCategory(repository, F);
			api.createCategory(repository, D);
		
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setShowSubcatIds(false);		
			config.setShowNbSubcatsR(false);
			config.setSortField(sortField);
			config.setSortOrder(SortOrderParamValue.ascending);
			
			int _perPage = 10;
			PagedResult<CategoryInfo> topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, _perPage);
			List<String> toplevelNames = new ArrayList<String>();
			for (CategoryInfo cat : topLevelCategories.getList()) {
				toplevelNames.add(cat.getName());
				System.out.println(cat.toJSON_Formatted());
			}
			assertTrue("Expect ascending alpha order", toplevelNames.toString().equals("[A, D, E, F]"));
			
			toplevelNames.clear();
			// getCategory with the same configuration also sorts A's subcategories.
			CategoryInfo __A = (CategoryInfo) api.getCategory(repository, _A.getId(), config);			
			for (CategoryInfo subcat : __A.getSubcats()) {
				toplevelNames.add(subcat.getName());
				System.out.println(subcat.toJSON_Formatted());
			}
			assertTrue("Expect ascending alpha order in subcats", toplevelNames.toString().equals("[AA, AB, AC]"));
			
			toplevelNames.clear();
			// Switches only the order; the same subcategories must now come back as [AC, AB, AA].
			config.setSortOrder(SortOrderParamValue.descending);
			__A = (CategoryInfo) api.getCategory(repository, _A.getId(), config);			
			for (CategoryInfo subcat : __A.getSubcats()) {
				toplevelNames.add(subcat.getName());
				System.out.println(subcat.toJSON_Formatted());
			}
			assertTrue("Expect descending alpha order in subcats", toplevelNames.toString().equals("[AC, AB, AA]"));
			
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}	

	}
	
	@Test
	public final void test_getCategories_SORT_BY_NAME() {
		run_test_getCategories_SORT(SortFieldParamValue.name);
	}
	
	@Test
	public final void test_getCategories_SORT_BY_NBDOCSR_noScoringAvailable() {
		// Runs the shared checks with nbDocsR as the sort field, so the same name order is still
		// required.
		run_test_getCategories_SORT(SortFieldParamValue.nbDocsR);
	}
	
	@Test
	public final void test_getCategories_SORT_BY_NBDOCS_noScoringAvailable() {
		// Runs the shared checks with nbDocs as the sort field, so the same name order is still
		// required.
		run_test_getCategories_SORT(SortFieldParamValue.nbDocs);
	}
	
	/**
	 * Generates codes for every category in name order and checks the codes at both levels and the
	 * total number of codes.
	 */
	@Test
	public final void test_autogenerateCodes() {
		clearStore();
		// note not in alpha order
		CategoryInfo B = new CategoryInfo("B", Arrays.asList("b"));
		
		CategoryInfo A = new CategoryInfo("A", Arrays.asList("a"),
				new CategoryInfo("AB", Arrays.asList("ab")),
				new CategoryInfo("AC", Arrays.asList("ac")),
				new CategoryInfo("AA", Arrays.asList("aa"),
					new CategoryInfo("AAB", Arrays.asList("ab")),
					new CategoryInfo("AAA", Arrays.asList("aaa"), new CategoryInfo("AAAA", Arrays.asList("aaaa")))));
		
		CategoryInfo E = new CategoryInfo("E", Arrays.asList("e"));
		CategoryInfo F = new CategoryInfo("F", Arrays.asList("f"));
		
		try {
			api.createCategory(repository, B);

			CategoryInfo _A = (CategoryInfo) api.createCategory(repository, A);
			api.createCategory(repository, E);
			api.createCategory(repository, F);
		
			CategorySortConfig sortConfig = new CategorySortConfig();
			sortConfig.setSortField(SortFieldParamValue.name);
			sortConfig.setSortOrder(SortOrderParamValue.ascending);
			// Codes are generated for the whole store, following ascending name order.
			api.autogenerateCategoryCodes(repository, sortConfig);
			
			GetCategoriesConfig config = new GetCategoriesConfig();
			config.setShowSubcats(true);
			config.setShowSubcatIds(false);		
			config.setShowNbSubcatsR(false);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setSortField(SortFieldParamValue.name);
			config.setSortOrder(SortOrderParamValue.ascending);
			
			int _perPage = 10;
			PagedResult<CategoryInfo> topLevelCategories = (PagedResult<CategoryInfo>) api.getCategories(repository, config, 1, _perPage);
			List<String> codes = new ArrayList<String>();
			for (CategoryInfo cat : topLevelCategories.getList()) {
				codes.add(cat.getCode());
				System.out.println(cat.toJSON_Formatted());
			}
			System.out.println(codes);
			// The top level in name order is A, B, E, F, so they get 1, 2, 3, 4; A gets 1 even
			// though B was created first.
			assertTrue(codes.toString().equals("[1, 2, 3, 4]"));
			
			codes = new ArrayList<String>();
			CategoryInfo __A = (CategoryInfo) api.getCategory(repository, _A.getId(), config);
			for (CategoryInfo cat : __A.getSubcats()) {
				codes.add(cat.getCode());
				System.out.println(cat.toJSON_Formatted());
			}
			System.out.println(codes);
			// A's subcategories in name order are AA, AB, AC, and each code is the parent's code
			// followed by its position: 1.1, 1.2, 1.3.
			assertTrue(codes.toString().equals("[1.1, 1.2, 1.3]"));
			
			// check stats
			config = new GetCategoriesConfig();
			config.setShowNbSubcats(false);
			config.setShowSubcats(false);
			config.setShowSubcatIds(false);		
			config.setShowNbSubcatsR(true);
			config.setShowDescriptors(false);
			config.setShowNbDescriptorsR(false);
			config.setSortField(SortFieldParamValue.NONE);
			config.setShowNbCodesR(true);
			config.setShowNbAnnotationsR(true);			
			
			CategoryInfo _root = (CategoryInfo) api.getRootCategory(repository, config);
			// Every category gets a code: B (1) + A's tree (7) + E + F = 10.
			assertTrue(_root.getNbCodesR() == 10);
			// No annotations were set in this test.
			assertTrue(_root.getNbAnnotationsR() == 0);
						
		} catch (CategoryAPIException e) {
			assertTrue("" + e, false);
		}
	}
 }
