/*
 * A class-rule folder holds one repository for all the tests. writeRepositoryAndLinks writes the
 * corpus once, builds inclusion links with link writing switched on and then adds semantic links
 * on top of them. The @Before method clears only the category store, so each test starts with no
 * categories but with the same links. params builds the CategoryParams used throughout, with type
 * Unknown allowed. tree and storedTrees turn categories into sorted strings, so results can be
 * compared without depending on store order.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkJobRepository;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;
import com.ibm.spss.textanalytics.catbuilder.mr.prebake.PreBakedCategoryBuilder;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.linkbuilder.InclusionGraphBuilder_MR;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuildContext;
import com.ibm.spss.textanalytics.linkbuilder.SemanticsGraphBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The category building jobs of the category API (by frequency, by links, from a term, extend),
 * the concept model and the pre-baked categories, on the small food corpus of LinkJobRepository
 * with its inclusion and semantic links.
 */
public class CategoryBuildingJobTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	static String repository;
	CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();

	@BeforeClass
	public static void writeRepositoryAndLinks() throws Exception {
		repository = folder.newFolder("repo").getPath();
		LinkJobRepository.write(repository);
		// inclusion links (pizza > cheese pizza), then the semantic ones (food > dish > pizza) added to them
		LinkBuildContext context = new LinkBuildContext(repository, Language.en);
		context.getParams().addAllowedTypeName("Unknown");
		// WRITE_LINKS is a static flag. It is reset in finally so that it is on only for this one
		// run, even if the run throws.
		InclusionGraphBuilder_MR.WRITE_LINKS = true;
		try {
			new InclusionGraphBuilder_MR(context).testMapReduceWithExtraction(repository, "link");
		} finally {
			InclusionGraphBuilder_MR.WRITE_LINKS = false;
		}
		// The semantic builder gets a new context, again limited to type Unknown.
		context = new LinkBuildContext(repository, Language.en);
		context.getParams().addAllowedTypeName("Unknown");
		new SemanticsGraphBuilder(context, true).loadAndRun(Language.en);
	}

	@Before
	public void clearStore() throws Exception {
		api.clearStore(repository);
	}

	static CategoryParams params(boolean inclusion, boolean semantics, boolean share) {
		CategoryParams params = new CategoryParams();
		params.addAllowedTypeName("Unknown");
		params.setInclusionAlgorithm(inclusion);
		params.setSemanticsAlgorithm(semantics);
		params.setAllowSharedDescriptors(share);
		return params;
	}

	/** name[sorted descriptors](sorted subcategories) */
	static String tree(AbstractCategory cat) {
		TreeSet<String> subcats = new TreeSet<String>();
		for (AbstractCategory subcat : cat.getSubcats()) {
			subcats.add(tree(subcat));
		}
		return cat.getName() + new TreeSet<String>(cat.getDescriptors()) + (subcats.isEmpty() ? "" : subcats.toString());
	}

	List<String> storedTrees() throws CategoryAPIException {
		CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
		// Subcategories are requested so that tree can render whole trees, not only the top-level
		// names.
		config.setShowSubcats(true);
		List<String> trees = new ArrayList<String>();
		for (CategoryInfo cat : api.getCategories(repository, config, 1, 100).getList()) {
			trees.add(tree(cat));
		}
		Collections.sort(trees);
		return trees;
	}

	@Test
	public void testBuildByFrequency() throws Exception {
		CategoryParams params = params(true, false, false);
		params.setCreateCategoriesByFrequency();
		// With a minimum of 2 documents, four top-level categories are built. Terms that get no
		// category of their own end up in "Other".
		params.setMinNbD(2);
		params.setNonClassifiedCatName("Other");
		Assert.assertEquals(4, api.buildCategories(repository, params).getNbTopLevelCategories());
		Assert.assertEquals("[Other[food, pepperoni pizza, soft drink], cheese pizza[cheese pizza], pizza[pizza], soda[soda]]",
				storedTrees().toString());
	}

	@Test
	public void testBuildByLinks() throws Exception {
		String pizza = "pizza[cheese pizza, pepperoni pizza, pizza]";
		String[][] expected = {
				// inclusion, semantics, shared descriptors: categories
				{ "+INC-SEM-SHR", "[" + pizza + "]" },
				{ "+INC-SEM+SHR", "[" + pizza + "]" },
				{ "-INC+SEM-SHR", "[food[food][dish[dish, pizza]]]" },
				{ "+INC+SEM-SHR", "[food[food][dish[dish][" + pizza + "]]]" },
				{ "+INC+SEM+SHR", "[food[food][dish[dish][" + pizza + "]]]" } };
		// Each row's flag string sets the three params through startsWith, contains and endsWith.
		// The store is cleared before each build because the loop reuses one repository.
		for (String[] build : expected) {
			api.clearStore(repository);
			api.buildCategories(repository, params(build[0].startsWith("+INC"), build[0].contains("+SEM"), build[0].endsWith("+SHR")));
			// Inclusion alone gives only the pizza category. Semantics alone puts pizza as a
			// descriptor of dish under food. Both together nest the pizza category under dish.
			// Allowing shared descriptors changes nothing on this corpus.
			Assert.assertEquals(build[0], build[1], storedTrees().toString());
		}
	}

	@Test
	public void testBuildMergesIntoSameNamedCategoryWithoutAntilinkedTerms() throws Exception {
		// The stored pizza category already exists before the build and holds food and soda.
		api.createCategory(repository, "pizza", null, null, null, null, Arrays.asList("food", "soda"));
		CategoryParams params = params(true, false, false);
		// The antilink between pizza and soda is what keeps soda out of the merged category.
		params.addAntiLink("pizza", "soda");
		api.buildCategories(repository, params);
		// the built pizza category takes food from the stored one, but not soda, antilinked with pizza
		Assert.assertEquals("[pizza[cheese pizza, food, pepperoni pizza, pizza]]", storedTrees().toString());
	}

	@Test
	public void testBuildFromTerm() throws Exception {
		// Building from the single term pizza of type Unknown returns the category and also stores
		// it as the only one.
		CategoryInfo cat = api.buildCategories(repository, params(true, false, false), "pizza", "Unknown");
		Assert.assertEquals("pizza[cheese pizza, pepperoni pizza, pizza]", tree(cat));
		Assert.assertEquals(Arrays.asList(tree(cat)), storedTrees());
	}

	@Test
	public void testExtendCategory() throws Exception {
		CategoryInfo food = api.createCategory(repository, "Food", null, null, null, null, Arrays.asList("food"));
		CategoryParams params = params(true, true, false);
		params.setWantToExtendDescriptors(true);
		// The extend keeps the stored name "Food" and its descriptor, and adds the semantic chain
		// dish and then pizza below it.
		List<CategoryInfo> extended = api.extendCategories(repository, params, new ArrayList<String>(Arrays.asList(food.getId())));
		String tree = "Food[food][dish[dish][pizza[cheese pizza, pepperoni pizza, pizza]]]";
		Assert.assertEquals(tree, tree(extended.get(0)));
		Assert.assertEquals(Arrays.asList(tree), storedTrees());
	}

	@Test
	public void testGeneralizeCategory() throws Exception {
		// Shared descriptors are allowed both in the first build and in the generalisation step.
		api.buildCategories(repository, params(true, false, true));
		List<String> ids = new ArrayList<String>();
		for (CategoryInfo cat : api.getCategories(repository, new CategoryBuilderAPI.GetCategoriesConfig(), 1, 10).getList()) {
			ids.add(cat.getId());
		}
		CategoryParams params = params(true, false, true);
		params.setGeneralizeWStar(true);
		// generalizeCategories returns the same top-level ids, and the three pizza descriptors
		// collapse into the single wildcard "* pizza".
		Assert.assertEquals(ids, api.generalizeCategories(repository, params, ids));
		Assert.assertEquals("[pizza[* pizza]]", storedTrees().toString());
	}

	@Test
	public void testBuildConceptModel() throws Exception {
		// The settings ask for categories by occurrence frequency.
		String params = "<spssml><textService name=\"CLASSIFIER\"><parameters><param name=\"eCreateCategoriesBy\">"
				+ "<val v=\"occFrequency\"/></param></parameters></textService></spssml>";
		ByteArrayOutputStream spssml = new ByteArrayOutputStream();
		new ConceptModelBuilder(repository).build(new ByteArrayInputStream(params.getBytes("UTF-8")), spssml);
		String model = spssml.toString("UTF-8");
		Assert.assertTrue(model, model.contains("<lexGroup role=\"TAXONOMY\">"));
		Assert.assertTrue(model, model.contains("<category name=\"soft drink\""));
		// good occurs 4 times across 4 documents and is written as the first term, x1.
		Assert.assertTrue(model, model.contains("<tm f=\"good\" id=\"x1\" gOcc=\"4\" gNbD=\"4\"/>"));
		// the same model from the repository's extraction reader
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repository);
		spssml = new ByteArrayOutputStream();
		new ConceptModelBuilder(reader).build(new ByteArrayInputStream(params.getBytes("UTF-8")), spssml);
		reader.close();
		// The model built through the reader must match the one built from the path, character for
		// character.
		Assert.assertEquals(model, spssml.toString("UTF-8"));
	}

	@Test
	public void testPreBakedCategories() throws Exception {
		PreBakedCategoryBuilder builder = new PreBakedCategoryBuilder(repository);
		// build runs once. After that, getMaxCategories answers for each parameter combination
		// without building again.
		builder.build();
		// one category (food, or pizza without semantics) per combination, with or without shared descriptors
		Assert.assertEquals(1, builder.getMaxCategories(params(false, true, true)));
		Assert.assertEquals(1, builder.getMaxCategories(params(true, true, false)));
		CategoryParams positive = params(true, false, true);
		positive.getAllowedTypeNames().clear();
		positive.addAllowedTypeName("Positive");
		// When only Positive is allowed, no pre-baked combination has a category, so the answer is
		// 0.
		Assert.assertEquals(0, builder.getMaxCategories(positive));
	}

	@Test
	public void testPreBakedCategoriesWithGeneralization() throws Exception {
		PreBakedCategoryBuilder builder = new PreBakedCategoryBuilder(repository);
		builder.build();
		// the +GEN combinations are built as well as the -GEN ones
		CategoryParams generalized = params(true, true, false);
		generalized.setGeneralizeWStar(true);
		Assert.assertEquals(1, builder.getMaxCategories(generalized));
	}

	@Test
	public void testRepositoryWithoutLinksIsAnError() throws Exception {
		// This folder gets the corpus but no link building, so building categories must fail with
		// a message that mentions links.
		String noLinks = folder.newFolder("nolinks").getPath();
		LinkJobRepository.write(noLinks);
		try {
			api.buildCategories(noLinks, params(true, false, false));
			Assert.fail("built without links");
		} catch (CategoryAPIException e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("link"));
		}
	}

	@Test
	public void testUserDescriptorsBeyondTheCacheAreLookedUpInTheStore() throws Exception {
		api.createCategory(repository, "Pizza", null, null, null, null, Arrays.asList("pizza"));
		api.createCategory(repository, "Soda", null, null, null, null, Arrays.asList("soda"));
		UserDescriptorManager manager = new UserDescriptorManager(repository, new CategoryParams());
		// The cache size is set before init. With a cache of 1 and two user descriptors, at least
		// one of pizza and soda can only be found through the store.
		manager.MAX_DESCRIPTOR_CACHE_SIZE = 1;
		manager.init();
		Assert.assertTrue(manager.isUserDescriptor("pizza") && manager.isUserDescriptor("soda"));
		// food is in no stored category, and the manager reports it as valid.
		Assert.assertTrue(manager.isValid("food"));
	}
}
