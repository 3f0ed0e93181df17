/*
 * setUp creates a new store in a temporary folder and adds four categories: Food and Drinks at top
 * level, with Pizza and Pasta under Food. It also sets the shared config to sort by name in
 * ascending order. Every test then drives the API against that store. The names helper renders
 * each category as its name followed by its subcategory count, so "Food2" means Food with two
 * subcategories. Comparing these strings checks order, paging and tree shape after edits, exports,
 * imports and JSON round trips.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkJobRepository;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the category API on a new store: store, browse and search, edit,
 * SPSSML export and import, JSON exchange.
 */
public class CategoryBuilderAPIJobTest {

	/**
	 * The rule makes a new folder for each test, so each store starts with only the four setUp
	 * categories.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
	String repo;
	GetCategoriesConfig config = new GetCategoriesConfig();
	CategoryInfo food, drinks, pizza, pasta;

	@Before
	public void setUp() throws Exception {
		repo = tmp.getRoot().getPath() + "/repo";
		api.createCategoryStore(repo);
		// Food has a null parent and Drinks has an empty parent id. test_store lists both as
		// top-level, so both forms mean the root.
		food = api.createCategory(repo, "Food", null, null, null, null, null);
		drinks = api.createCategory(repo, "Drinks", "", null, null, null, null);
		// "[cheese + pizza]" is a bracketed descriptor stored next to the plain term. Pizza
		// therefore has 2 descriptors and Pasta has 1.
		pizza = api.createCategory(repo, "Pizza", food.getId(), null, null, null, Arrays.asList("pizza", "[cheese + pizza]"));
		pasta = api.createCategory(repo, "Pasta", food.getId(), null, null, null, Arrays.asList("pasta"));
		config.setSortField(SortFieldParamValue.name);
		config.setSortOrder(SortOrderParamValue.ascending);
	}

	private String names(List<? extends AbstractCategory> cats) {
		List<String> names = new ArrayList<String>();
		for (AbstractCategory cat : cats) {
			names.add(cat.getName() + cat.getSubcats().size());
		}
		return names.toString();
	}

	@Test
	public void test_store() throws Exception {
		// Only the top level is listed: Drinks sorts before Food, and Food counts Pizza and Pasta.
		assertEquals("[Drinks0, Food2]", names(api.getCategories(repo, config, 1, 10).getList()));
		api.clearStore(repo);
		// After clearStore there are no categories left, but the root can still be fetched under
		// the id "__ROOT__".
		assertEquals(0, api.getCategories(repo, config, 1, 10).getTotalElem());
		assertEquals("__ROOT__", api.getRootCategory(repo, config).getId());
	}

	@Test
	public void test_browseAndSearch() throws Exception {
		// In descending order with one category per page, page 1 is Food and page 2 is Drinks. Two
		// top-level categories therefore give a last page of 2.
		config.setSortOrder(SortOrderParamValue.descending);
		PagedResult<CategoryInfo> page2 = api.getCategories(repo, config, 2, 1);
		assertEquals("[Drinks0]", names(page2.getList()));
		assertEquals(2, page2.getLastPage());
		// a category without subcategories
		assertEquals(0, api.getSubcategories(repo, drinks.getId(), config, 1, 10).getList().size());
		// Descriptors come back in the order they were given when the category was created.
		assertEquals("[pizza, [cheese + pizza]]", api.getDescriptors(repo, pizza.getId(), 1, 10).getList().toString());

		CategoryBuilderAPI.SearchCategoriesConfig search = new CategoryBuilderAPI.SearchCategoriesConfig();
		search.setSearchField(CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue.descriptors);
		search.setSearchForm("cheese");
		// Searching the descriptors for "cheese" finds only Pizza, and the matched text carries
		// the hit wrapped in <B> tags.
		List<CategoryInfo> found = api.searchCategories(repo, search, 1, 10).getList();
		assertEquals("[Pizza0]", names(found));
		assertTrue(found.get(0).getMatches().get(0).contains("<B>cheese</B>"));
	}

	@Test
	public void test_edit() throws Exception {
		api.renameCategory(repo, drinks.getId(), "Beverages", null, null);
		// Pasta moves under the renamed Drinks, which leaves Food with Pizza alone.
		api.moveCategories(repo, Collections.singletonList(pasta.getId()), Collections.singletonList(drinks.getId()));
		CategoryBuilderAPI.CategorySortConfig sort = new CategoryBuilderAPI.CategorySortConfig();
		sort.setSortOrder(SortOrderParamValue.ascending);
		// In ascending order Beverages comes before Food and gets code "1". Its only child, Pasta,
		// gets the dotted code "1.1".
		api.autogenerateCategoryCodes(repo, sort);
		CategoryInfo beverages = api.getCategory(repo, drinks.getId(), config);
		assertEquals("Beverages", beverages.getName());
		assertEquals("1", beverages.getCode());
		assertEquals("1.1", beverages.getSubcats().get(0).getCode());
		assertEquals("[Pizza0]", names(api.getCategory(repo, food.getId(), config).getSubcats()));

		// Invalid creations return a category that carries an error instead of throwing. A second
		// top-level "Food" is a duplicate.
		assertEquals(AbstractCategory.Error.MISSING_CATEGORY_NAME, api.createCategory(repo, "", null, null, null, null, null).getError());
		assertEquals(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME, api.createCategory(repo, "Food", null, null, null, null, null).getError());
		// An unknown id must throw CategoryAPIException with the id in its message. If nothing is
		// thrown, assertTrue(false) fails the test.
		try {
			api.setCategoryCode(repo, "no such id", "2");
			assertTrue(false);
		} catch (CategoryAPIException e) {
			assertTrue(e.getMessage().contains("no such id"));
		}
	}

	@Test
	public void test_restructure() throws Exception {
		// several writes to one parent within one call
		CategoryInfo a = new CategoryInfo("A");
		CategoryInfo b = new CategoryInfo("B");
		// B is attached to Drinks, while A and C have no parent and go to the top level. All three
		// are written in one createCategories call.
		b.setParentId(drinks.getId());
		CategoryInfo c = new CategoryInfo("C");
		api.createCategories(repo, Arrays.asList(a, b, c));
		PagedResult<CategoryInfo> top = api.getCategories(repo, config, 1, 10);
		assertEquals("[A0, C0, Drinks1, Food2]", names(top.getList()));
		assertEquals(4, top.getTotalElem());
		// flattening a leaf keeps the other categories
		api.flattenCategories(repo, Arrays.asList(food.getId(), a.getId()));
		// Food is left with no subcategories. Its descriptor count of 3 is the 2 descriptors from
		// Pizza plus the 1 from Pasta, while A, which has no children, stays as it is.
		assertEquals("[A0, C0, Drinks1, Food0]", names(api.getCategories(repo, config, 1, 10).getList()));
		assertEquals(3, api.getDescriptors(repo, food.getId(), 1, 10).getList().size());
		api.removeSubcategories(repo, drinks.getId(), Arrays.asList(b.getId()));
		// After removeSubcategories the category cannot be fetched at all: getCategory returns
		// null.
		assertNull(api.getCategory(repo, b.getId(), config));
		assertEquals("[A0, C0, Drinks0, Food0]", names(api.getCategories(repo, config, 1, 10).getList()));
	}

	@Test
	public void test_exportImport() throws Exception {
		CategoryBuilderAPI.ExportCategoriesConfig export = new CategoryBuilderAPI.ExportCategoriesConfig();
		export.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v18);
		export.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.NONE);
		// The export is v18 with no term model, covering pages 1 to 100, so the whole small tree
		// fits in one call.
		String spssml = api.exportCategories(repo, export, null, 1, 100);
		api.clearStore(repo);
		CategoryBuilderAPI.ImportCategoriesConfig importConfig = new CategoryBuilderAPI.ImportCategoriesConfig();
		importConfig.setLegacyFormat(false);
		api.importCategories(repo, importConfig, spssml);
		assertEquals("[Drinks0, Food2]", names(api.getCategories(repo, config, 1, 10).getList()));
		// Looking up pasta.getId() after the clear and the non-legacy import shows that the import
		// keeps the original category ids.
		assertEquals("[pasta]", api.getCategory(repo, pasta.getId(), config).getDescriptors().toString());
	}

	@Test
	public void test_legacyImportOfAPathWithoutParent() throws Exception {
		// a top-level name with a backslash reads as a path whose parent "X" is not in the file
		api.createCategory(repo, "X\\Y", null, null, null, null, Arrays.asList("soda"));
		LinkJobRepository.write(repo);
		CategoryBuilderAPI.ExportCategoriesConfig export = new CategoryBuilderAPI.ExportCategoriesConfig();
		// The flat-categories format writes each category under its name, so "X\Y" comes back
		// through the legacy import.
		export.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v17_18_flatCats);
		export.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.NONE);
		String spssml = api.exportCategories(repo, export, null, 1, 100);
		api.clearStore(repo);
		CategoryBuilderAPI.ImportCategoriesConfig importConfig = new CategoryBuilderAPI.ImportCategoriesConfig();
		importConfig.setLegacyFormat(true);
		api.importCategories(repo, importConfig, spssml);
		// After the legacy import "X\Y" is still one top-level category with no subcategories,
		// sitting beside the original tree.
		assertEquals("[Drinks0, Food2, X\\Y0]", names(api.getCategories(repo, config, 1, 10).getList()));
	}

	@Test
	public void test_exportV18WithTermModel() throws Exception {
		LinkJobRepository.write(repo);
		CategoryBuilderAPI.ExportCategoriesConfig export = new CategoryBuilderAPI.ExportCategoriesConfig();
		export.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v18);
		// MINIMAL: the categories' terms; AUTO: all terms, the repository having text links
		for (CategoryBuilderAPI.ExportCategoriesConfig.TermModel termModel : Arrays.asList(
				CategoryBuilderAPI.ExportCategoriesConfig.TermModel.MINIMAL, CategoryBuilderAPI.ExportCategoriesConfig.TermModel.AUTO)) {
			export.setTermModel(termModel);
			String spssml = api.exportCategories(repo, export, null, 1, 100);
			// Both term models must write a lead-terms group of type Unknown that contains the
			// term pizza.
			assertTrue(spssml, spssml.contains("<lexGroup role=\"XT_LEAD_TERMS\" type=\"Unknown\">") && spssml.contains("<tm f=\"pizza\"/>"));
		}
	}

	@Test
	public void test_json() throws Exception {
		PagedResult<CategoryInfo> page = api.getCategories(repo, config, 1, 10);
		PagedResult<CategoryInfo> read = new PagedResult<CategoryInfo>(CategoryInfo.class, JSONObject.parse(page.toJSON()));
		// Sorted by name, index 1 is Food. Its subcategories Pasta and Pizza sort so that Pizza is
		// at index 1, and Pizza keeps Food's id as its parent after the parse.
		CategoryInfo readFood = read.getList().get(1);
		assertEquals(food.getId(), readFood.getSubcats().get(1).getParentId());
		assertEquals(page.getList().get(1).toJSON(), readFood.toJSON());
		// the builders' categories read the same JSON
		assertEquals(2, Category_MR.deserialize(readFood.toJSON()).getSubcats().get(1).getNbDescriptors());

		// Both configuration classes also round-trip: the params through Properties and through
		// JSON, and the export config through Properties.
		CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
		params.setAllowSharedDescriptors(true);
		assertTrue(new CategoryBuilderAPI.CategoryParams(params.toProperties()).isAllowSharedDescriptors());
		assertTrue(new CategoryBuilderAPI.CategoryParams((JSONObject) params.toJSONObject()).isAllowSharedDescriptors());
		CategoryBuilderAPI.ExportCategoriesConfig export = new CategoryBuilderAPI.ExportCategoriesConfig();
		export.setSaveFileDir("dir");
		Properties props = export.toProperties();
		assertEquals("dir", new CategoryBuilderAPI.ExportCategoriesConfig(props).getSaveFileDir());
	}

	@Test
	public void test_renameToSiblingName() throws Exception {
		// Renaming Pasta to its sibling's name returns an error result, and the stored name does
		// not change.
		assertEquals(AbstractCategory.Error.DUPLICATE_CATEGORY_NAME, api.renameCategory(repo, pasta.getId(), "Pizza", null, null).getError());
		assertEquals("Pasta", api.getCategory(repo, pasta.getId(), config).getName());
	}
}
