/*
 * JUnit 4 tests that drive CategoryBuilderAPI_Lucene against one extraction repository path to
 * build, extend and generalize categories, then read the results back and check them. Each test
 * follows the same path: empty the store and recreate its root, fill a CategoryParams, call
 * buildCategories or extendCategories, then read results back through getCategories,
 * getSubcategories, getCategory or searchCategories. It then asserts on counts, names, exact
 * descriptor strings and sort order. The api, repository and root fields are the shared state, and
 * root is replaced on every store reset. Any call that passes root.getId() therefore needs
 * clearStore to have run first in the same test. Results are printed as formatted JSON so a run
 * can be inspected by eye.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.BuildCategoriesResult;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams.KindOfDescriptor;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.GetCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * JUnit 4 makes a new instance of this class for each test method, so api, root and
 * getTopLevelCatsConfig start fresh every time. Only the category store behind the repository path
 * carries over between tests, which is why the tests reset it first.
 */
public class CategoryBuilderAPI_LuceneTest {

    // API object
    String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForstudents_EnglishOpinion";
    /**
     * One API object serves every call in a test. Each call names the repository explicitly, so it
     * is the repository string, not this object, that picks which store is read or written.
     */
    CategoryBuilderAPI_Lucene api = new CategoryBuilderAPI_Lucene();
    /**
     * Holds the root category returned by createCategoryStore and stays null until clearStore
     * succeeds. Many tests pass root.getId() to getSubcategories to list the categories that sit
     * under the root.
     */
    CategoryInfo root = null;

    /**
     * Request settings built up in setUp: include descriptor and subcategory counts, descriptors
     * and subcategory ids, and sort by nbDescriptorsR in descending order.
     */
    CategoryBuilderAPI.GetCategoriesConfig getTopLevelCatsConfig 
        = new CategoryBuilderAPI.GetCategoriesConfig();

    
    /**
     * Resets the store in a fixed order. It first deletes the repository's categories, then checks
     * that no root remains, then creates a fresh store and keeps its root. Reversing the first and
     * last steps would delete the store that was just created.
     */
    private void clearStore () {
        
        try {
            // The delete must come before the root lookup, because the lookup below expects the
            // store to be gone and returns null only in that case.
            api.delete(repository, null);
            // Passes a fresh default GetCategoriesConfig because only the existence of a root
            // matters here, not how it is shown.
            CategoryInfo rootTest = api.getRootCategory(repository, new CategoryBuilderAPI.GetCategoriesConfig());
            // A Java assert statement, not a JUnit assertion: it is checked only when the JVM runs
            // with assertions enabled, and otherwise the null check is skipped.
            assert(rootTest == null);
            // Replaces root with the new store's root. Every later getSubcategories(root.getId())
            // in the same test reads children of this root, so tests that build categories call
            // clearStore again before doing so.
            root = api.createCategoryStore (repository);
        } catch (CategoryAPIException ex) {
            // The exception is printed and not rethrown, so a failed delete or create ends the
            // reset early and root keeps whatever value it had before the call.
            ex.printStackTrace();
        }
    }

	/**
	 * @throws java.lang.Exception
	 */
	@Before
	public void setUp() throws Exception {
        // set up
        clearStore();

        // set up config
        getTopLevelCatsConfig.setShowNbDescriptors(true);
        // Ask for subcategory counts both direct and recursive (setShowNbSubcats and
        // setShowNbSubcatsR) alongside the descriptor count set just above.
        getTopLevelCatsConfig.setShowNbSubcats(true);
        getTopLevelCatsConfig.setShowNbSubcatsR(true);
        // Sort on the recursive descriptor count, largest first, so the categories with the most
        // descriptors across their whole subtree come first.
        getTopLevelCatsConfig.setSortField(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR);
        getTopLevelCatsConfig.setSortOrder(CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending);
        // ensure descriptors are included
        getTopLevelCatsConfig.setShowDescriptors(true);
        // ensure subcatIds are included
        getTopLevelCatsConfig.setShowSubcats(true);
        // Asks for subcategory ids in addition to the subcategory objects enabled on the line
        // above.
        getTopLevelCatsConfig.setShowSubcatIds(true);
    }

	/**
	 * Builds term categories by frequency into an empty store, then requires exactly
	 * MAX_TOP_LEVEL_CATS categories back, with the catch-all category last and holding between 1
	 * and MAX_NB_TERMS_IN_DUSTBIN descriptors.
	 */
	@Test
    /**
     * Build categories. No subcategories default. 
     * Not using patterns. [using term frequency]
     * Build cats for terms that are not used in other cats 
     * (as at start but using the repository not the contents of the cat store)
     */
    public final void test_concept_BLD_FRQ_terms_simple () {
        // setUp has already reset the store; this call resets it again, recreating root, so the
        // build starts from an empty store with no categories left from earlier work.
        clearStore();
        
        try {
            CategoryParams categoryParams = new CategoryParams();
            categoryParams.setUsePatterns(false);
            // Chooses the frequency-based way of creating categories; the inclusion tests further
            // down leave this unset and configure min elements and shared-descriptor rules
            // instead.
            categoryParams.setCreateCategoriesByFrequency();
            categoryParams.setKindOfDescriptor(KindOfDescriptor.TERM);
            // The minimum passed through setMinNbD, 15 here. The TYPE variant below raises it to
            // 20.
            categoryParams.setMinNbD (15);
            // The catch-all category's name is set here and read back with getNonClassifiedCatName
            // in the checks, so renaming it needs no change to the assertions.
            categoryParams.setNonClassifiedCatName("Dustbin");

            final int MAX_NB_TERMS_IN_DUSTBIN = 20;
            // Caps how many elements the catch-all category may hold; the check at the end
            // requires its descriptor count to fall in 1..20.
            categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
            categoryParams.addAllowedTypeName("Unknown");
            // Build only from terms not already used by categories in the store. The store is
            // empty after clearStore, so here this matters less than in the next test, which adds
            // a category first.
            categoryParams.setStartFromUnused(true);
            final int MAX_TOP_LEVEL_CATS = 10;
            // The cap that the size check relies on: with 10 here, the list read back must hold
            // exactly 10 categories.
            categoryParams.setMaxTopLevelCats(MAX_TOP_LEVEL_CATS);

            // The BuildCategoriesResult is ignored; the built tree is read back from the store so
            // the checks see what was actually saved.
            api.buildCategories(repository, categoryParams);
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            // NONE asks for no sorting, so the list comes back in the store's own order. The check
            // that the catch-all category is the last entry depends on that order.
            CategorySortConfig.SortFieldParamValue sortField =  CategorySortConfig.SortFieldParamValue.NONE;
            getCatsConfig.setSortField(sortField);
            // Page 1 with 1000 as the size argument, far more than the 10 categories expected, so
            // the whole list arrives in one call.
            PagedResult<CategoryInfo> builtCategories 
                = api.getCategories(repository, getCatsConfig, 1, 1000);

            List<CategoryInfo> cats = builtCategories.getList();

            // show categories
            for ( CategoryInfo cat : cats ){
                System.out.println ( cat.toJSON_Formatted() );
            }

            // verify results
            assertTrue ( cats.size() == categoryParams.getMaxTopLevelCats() );
            // Worked example: with the cap at 10 the list has 10 entries, so cats.get(9) must be
            // the category named "Dustbin".
            CategoryInfo dustbinCat = cats.get(cats.size()-1);
            assertTrue ( dustbinCat.getName().equals( categoryParams.getNonClassifiedCatName() ));
            // Both bounds come from the parameters: with MAX_NB_TERMS_IN_DUSTBIN at 20, a
            // catch-all holding 0 or 21 descriptors fails, and 1 through 20 passes.
            assertTrue ( dustbinCat.getNbDescriptors() > 0 && 
                         dustbinCat.getNbDescriptors() <= categoryParams.getMaxElementsInNonClassifiedCat());

        } catch (CategoryAPIException ex) {
            // Turns any CategoryAPIException into a JUnit failure whose message is the exception's
            // text, so an API error fails the test instead of passing silently.
            assertTrue (""+ex, false);
        }
    }

    /**
     * Same frequency build as the previous test, but run after a user category already holds some
     * terms. The check is that those terms do not turn up as names of new categories.
     */
    @Test
    /**
     * Build categories. No subcategories default. 
     * Not using patterns. [using term frequency]
     * Build cats for terms that are not used in other cats 
     * (as at start but using the repository not the contents of the cat store)
     * Post Condition: use existing cat to filter out existing terms
     */
    public final void test_concept_BLD_FRQ_terms_existing_cats () {
        // Resets first so that the only category in the store before the build is existingCat
        // created below.
        clearStore();

        // post condition
        CategoryInfo existingCat = 
                new CategoryInfo ( "Variety", 
                            Arrays.asList("variety", "choices"),
                            new CategoryInfo ("Types of Variety", 
                                              Arrays.asList("variety of food", "xxxx variety")));
        try {
            // Saving existingCat before the build means its descriptors and its subcategory's
            // descriptors count as used when setStartFromUnused(true) takes effect.
            api.createCategory(repository, existingCat);

            CategoryParams categoryParams = new CategoryParams();
            categoryParams.setUsePatterns(false);
            categoryParams.setCreateCategoriesByFrequency();
            categoryParams.setKindOfDescriptor(KindOfDescriptor.TERM);
            categoryParams.setMinNbD (15);
            categoryParams.setNonClassifiedCatName("Dustbin");

            final int MAX_NB_TERMS_IN_DUSTBIN = 10;
            categoryParams.setMaxElementsInNonClassifiedCat(MAX_NB_TERMS_IN_DUSTBIN);
            categoryParams.addAllowedTypeName("Unknown");
            categoryParams.setStartFromUnused(true);
            // A cap of 5 here. The size check below adds 1 because existingCat, created before the
            // build, is also in the list read back.
            categoryParams.setMaxTopLevelCats(5);

            api.buildCategories(repository, categoryParams);
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            CategorySortConfig.SortFieldParamValue sortField =  CategorySortConfig.SortFieldParamValue.NONE;
            getCatsConfig.setSortField(sortField);
            PagedResult<CategoryInfo> builtCategories 
                = api.getCategories(repository, getCatsConfig, 1, 1000);

            List<CategoryInfo> cats = builtCategories.getList();

            // show categories
            for ( CategoryInfo cat : cats ){
                System.out.println ( cat.toJSON_Formatted() );
                // post condition
                assertTrue (!cat.getName().equals("variety of food"));
                assertTrue (!cat.getName().equals("choices"));
            }

            // verify results
            assertTrue ( cats.size() == categoryParams.getMaxTopLevelCats()+1 );
            // Worked example: the cap is 5 and existingCat adds one, so 6 categories are expected
            // and cats.get(5) must be "Dustbin".
            CategoryInfo dustbinCat = cats.get(cats.size()-1);
            assertTrue ( dustbinCat.getName().equals( categoryParams.getNonClassifiedCatName() ));
            assertTrue ( dustbinCat.getNbDescriptors() > 0 ) ;

        } catch (CategoryAPIException ex) {
            // Here a CategoryAPIException is only printed, so it ends the test without an
            // assertion failure, unlike the first test, which turns it into assertTrue(msg,
            // false).
            ex.printStackTrace();
        }
    }

    /**
     * Frequency build using TYPE descriptors instead of terms, read back as the children of root
     * instead of through getCategories.
     */
    @Test
    /**
     * Build categories. No subcategories default. Using types not patterns
     */
    public final void test_concept_BLD_FRQ_types(){
        clearStore();

        CategoryParams categoryParams = new CategoryParams();
        categoryParams.setUsePatterns(false);
        categoryParams.setCreateCategoriesByFrequency();
        // TYPE makes the build use types as descriptors; the other settings match the term test
        // apart from the higher minimum below.
        categoryParams.setKindOfDescriptor(KindOfDescriptor.TYPE);
        // Raised to 20 from the 15 used by the term tests.
        categoryParams.setMinNbD (20);
        categoryParams.setNonClassifiedCatName("Dustbin");
        categoryParams.setMaxElementsInNonClassifiedCat(10);
        categoryParams.addAllowedTypeName("Unknown");
        categoryParams.setStartFromUnused(true);
        categoryParams.setMaxTopLevelCats(5);

        try {
            api.buildCategories(repository, categoryParams);
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            CategorySortConfig.SortFieldParamValue sortField =  CategorySortConfig.SortFieldParamValue.NONE; 
            getCatsConfig.setSortField(sortField); 
            // Lists the subcategories of the root made by clearStore. This works only because
            // clearStore ran at the top of this test and set root.
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 1000);
            
            List<CategoryInfo> cats = builtCategories.getList();
            
            // show categories            
            for ( CategoryInfo cat : cats ){
                System.out.println ( cat.toJSON_Formatted() );
            }
            
            // verify results
            assertTrue ( cats.size() == categoryParams.getMaxTopLevelCats() );
            // With the cap at 5 the list holds 5 entries, and index 4 must be the "Dustbin"
            // category.
            CategoryInfo dustbinCat = cats.get(cats.size()-1);
            assertTrue ( dustbinCat.getName().equals( categoryParams.getNonClassifiedCatName() ));
            assertTrue ( dustbinCat.getNbDescriptors() > 0 ) ;
                
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Frequency build over terms with patterns switched on, restricted to two allowed type names,
     * and read back as children of root.
     */
    @Test
    /**
     * Build top-level categories. 
     * No subcategories default. Using patterns
     */
    public final void test_tl_BLD_FRQ_termpatterns () {
        clearStore();

        CategoryParams categoryParams = new CategoryParams();
        // Turns patterns on. This is the main difference from the term frequency test above,
        // together with the two allowed type names that follow.
        categoryParams.setUsePatterns(true);
        categoryParams.setCreateCategoriesByFrequency();
        categoryParams.setKindOfDescriptor(KindOfDescriptor.TERM);
        categoryParams.setMinNbD (15);
        categoryParams.setNonClassifiedCatName("Dustbin");
        categoryParams.setMaxElementsInNonClassifiedCat(10);
        // Two allowed type names are registered, one per call. The term tests without patterns
        // register only "Unknown".
        categoryParams.addAllowedTypeName("Unknown_+_Positive");
        categoryParams.addAllowedTypeName("Unknown_+_Negative");
        categoryParams.setStartFromUnused(true);
        categoryParams.setMaxTopLevelCats(5);

        try {
            api.buildCategories(repository, categoryParams);
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            CategorySortConfig.SortFieldParamValue sortField =  CategorySortConfig.SortFieldParamValue.NONE;
            getCatsConfig.setSortField(sortField);
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 1000);
            
            List<CategoryInfo> cats = builtCategories.getList();
            
            // show categories
            for ( CategoryInfo cat : cats ){
                System.out.println ( cat.toJSON_Formatted() );
            }
            
            // verify results
            assertTrue ( cats.size() == categoryParams.getMaxTopLevelCats() );
            // As in the other frequency tests, the catch-all must be the last of exactly
            // getMaxTopLevelCats() children of root, here index 4 of 5.
            CategoryInfo dustbinCat = cats.get(cats.size()-1);
            assertTrue ( dustbinCat.getName().equals( categoryParams.getNonClassifiedCatName() ));
            assertTrue ( dustbinCat.getNbDescriptors() > 0 ) ;

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Frequency build over types with patterns switched on, checked with the same size, last-name
     * and non-empty rules as the other frequency tests.
     */
    @Test
    /**
     * Build top-level categories. 
     * No subcategories default. Using types and patterns
     */
    public final void test_tl_BLD_FRQ_typepatterns(){
        clearStore();

        CategoryParams categoryParams = new CategoryParams();
        categoryParams.setUsePatterns(true);
        categoryParams.setCreateCategoriesByFrequency();
        categoryParams.setKindOfDescriptor(KindOfDescriptor.TYPE);
        categoryParams.setMinNbD (15);
        categoryParams.setNonClassifiedCatName("Dustbin");
        categoryParams.setMaxElementsInNonClassifiedCat(10);
        // Unlike the other frequency tests, no allowed type name is added before this build.
        categoryParams.setStartFromUnused(true);
        categoryParams.setMaxTopLevelCats(5);

        try {
            api.buildCategories(repository, categoryParams);
            GetCategoriesConfig getCatsConfig 
                = new CategoryBuilderAPI.GetCategoriesConfig();
            CategorySortConfig.SortFieldParamValue sortField 
                = CategorySortConfig.SortFieldParamValue.NONE; 
            getCatsConfig.setSortField(sortField);
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 1000);
            
            List<CategoryInfo> cats = builtCategories.getList();
            
            // show categories
            for ( CategoryInfo cat : cats ){
                System.out.println ( cat.toJSON_Formatted() );
            }
            
            // verify results
            assertTrue ( cats.size() == categoryParams.getMaxTopLevelCats() );
            CategoryInfo dustbinCat = cats.get(cats.size()-1);
            assertTrue ( dustbinCat.getName().equals( categoryParams.getNonClassifiedCatName() ));
            assertTrue ( dustbinCat.getNbDescriptors() > 0 ) ;

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inclusion categories based on terms (LHS semantics)
     */
    @Test
    public final void test_concept_BLD_INC_from_Terms (){

        // This test does not call clearStore itself and relies on the reset done in setUp, so root
        // and the store come from that call.
        CategoryParams categoryParams = new CategoryParams();

        // Sets the minimum elements per category to 2; every inclusion and extension test below
        // uses the same value.
        categoryParams.setMinElementsPerCat(2);
        categoryParams.setStartFromUnused(false);
        categoryParams.addAllowedTypeName("Unknown");
        // Turns shared descriptors off. The inclusion tests below then check this with
        // hasSharedDescriptors on every category they list.
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        // Semantics and WStar generalization are both off, so this build uses neither of the
        // options that the SEM and GEN tests turn on.
        categoryParams.setSemanticsAlgorithm(false);
        categoryParams.setGeneralizeWStar(false);
        categoryParams.setMaxTopLevelCats(10);

        String theTerm = "pizza";
        String theType = "Unknown";
        try {            
            // The four-argument buildCategories builds from one named term and type and returns a
            // single CategoryInfo instead of a BuildCategoriesResult.
            CategoryInfo cat = api.buildCategories(repository, categoryParams, 
                    theTerm, theType);

            System.out.println( cat.toJSON_Formatted() );

            // we expect more than one subcat and descriptor
            assertTrue (  cat.getNbSubcatsR() > 4);
            // Together with the recursive subcategory check above it, requires both counts to be
            // at least 5 for the category built from "pizza".
            assertTrue (  cat.getNbDescriptors() > 4);

            // Reuses the same parameters for a second term, "system". For that term the call must
            // return null, which the next assertion checks.
            theTerm = "system";
            cat = api.buildCategories(repository, categoryParams, 
                    theTerm, theType);

            // Comparing with == null needs no field access, so a null result passes here instead
            // of throwing.
            assertTrue ( "Expect null category because " + theTerm +
                    " is in category exclude list", cat == null);

        } catch (CategoryAPIException e) {
            // Any API exception in either build call fails the test with the exception's text as
            // the message.
            assertTrue (""+e, false);
        }
    }
    
    
    /**
     * Inclusion categories.
     */
    @Test
    public final void test_concept_BLD_INC () {
         
        // set up config
        CategoryParams categoryParams = new CategoryParams();
        
        // Inclusion build into the store that setUp reset, then three sets of checks: the counts
        // in the build result, the stored children of root, and a no-shared-descriptor check on
        // each child.
        categoryParams.setMinElementsPerCat(2);
        categoryParams.setStartFromUnused(false);
        categoryParams.addAllowedTypeName("Unknown");
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        categoryParams.setSemanticsAlgorithm(false);
        categoryParams.setGeneralizeWStar(false);
        categoryParams.setMaxTopLevelCats(10);
        
        try {    
            // Unlike the frequency tests, the result object is used here: it reports how many
            // top-level categories and how many categories in total were built.
            BuildCategoriesResult buildCategoriesResult 
                = api.buildCategories(repository, categoryParams);
           
            // With the cap at 10, exactly 10 top-level categories must be reported, no fewer.
            assertTrue ( buildCategoriesResult.getNbTopLevelCategories() == 
                categoryParams.getMaxTopLevelCats() );
            
            // Over 150 categories in total across all levels; since at most 10 are top-level, the
            // rest must be subcategories.
            assertTrue ( buildCategoriesResult.getNbCategories() > 150 ); 

            // set up config for getting categories
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            // Picks the sort field from the params. Here setGeneralizeWStar(false) gives
            // nbDescriptorsR, so the nbDescriptorsGenR block further down is skipped.
            SortFieldParamValue sortField 
                = (categoryParams.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                                       : SortFieldParamValue.nbDescriptorsR;  
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            // Reads the children of root sorted by the field chosen above, largest first, with 100
            // as the size argument.
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
            
            // The stored children must match the cap of 10, which also confirms that the count in
            // the build result matches what was saved.
            assertTrue(  builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());
            
            
            // With a descending descriptor sort, the category with the largest count must be named
            // "food" for this data.
            assertTrue (builtCategories.getList().get(0).getName() .equals("food"));

            // check nbDescriptors in YOUR DESIRED SORT ORDER
            
            // nbDescriptors recursive (descending)
            if (getCatsConfig.getSortField() == SortFieldParamValue.nbDescriptorsGenR ){
                
                // Compares only the first two entries. It runs only when the sort field is
                // nbDescriptorsGenR, which needs setGeneralizeWStar(true).
                assertTrue (  builtCategories.getList().get(0).getNbDescriptorsGenR() >= 
                              builtCategories.getList().get(1).getNbDescriptorsGenR() );
            }     

            // show categories
            List<String> names = new ArrayList<>();
            // Walks every listed child: it checks the shared-descriptor rule, prints the category
            // and collects its name for the summary line after the loop.
            for (CategoryInfo cat : builtCategories.getList()) {
                
                // The check runs only when shared descriptors are off, as set above, so changing
                // that parameter also turns the assertion off.
                if (! categoryParams.isAllowSharedDescriptors() ){
                    assertTrue ( !cat.hasSharedDescriptors() );
                }
                
                System.out.println ( cat.toJSON_Formatted() ) ;
                names.add( cat.getName() );
            }
            
            System.out.println ( names ) ;

        } catch (CategoryAPIException ex) {
            assertTrue (""+ex, false);
        }

    }
    
    /**
     * Inclusion categories (with generalization WStar)
     */
    @Test
    public final void test_concept_BLD_INC_GEN () {
        
        // Resets the store and root before the inclusion build with WStar generalization, so
        // root.getId() below refers to this test's store.
        clearStore();
        // set up config
        CategoryParams categoryParams = new CategoryParams();
        
        categoryParams.setMinElementsPerCat(2);
        categoryParams.addAllowedTypeName("Unknown");
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        categoryParams.setSemanticsAlgorithm(false);
        // WStar generalization on, together with generalizing subcategories on the next line. The
        // expected descriptor "[* food *]" below relies on both settings.
        categoryParams.setGeneralizeWStar(true);
        categoryParams.setAlsoGeneralizeSubcat(true);
        categoryParams.setMaxTopLevelCats(10);
        
        try {    
            api.buildCategories(repository, categoryParams);
            
            // set up config for getting categories
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            // WStar is on here, so the sort field becomes nbDescriptorsGenR and both the two-entry
            // check and the loop's ordering check compare GenR counts.
            SortFieldParamValue sortField 
                = (categoryParams.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                                       : SortFieldParamValue.nbDescriptorsR;  
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
            
            // expect max top level cat
            assertTrue(  builtCategories.getList().size() == categoryParams.getMaxTopLevelCats());

            // The largest category by GenR count comes first in this descending list and must be
            // "food".
            CategoryInfo food = builtCategories.getList().get(0);

            // to do check post condition...
            assertTrue (food.getName() .equals("food"));            
            // The whole descriptor list printed as one string must equal "[* food *]", so "food"
            // holds exactly one descriptor after generalization.
            assertTrue (food.getDescriptors().toString() .equals("[* food *]"));
            
            // this is before generalization so 450 terms + catname
            assertTrue ( "Expect number of descriptors BEFORE generalization = 450",
                  food.getNbDescriptorsGenR() > 400) ;
            
            // check nbDescriptors in YOUR DESIRED SORT ORDER

            // nbDescriptors recursive (descending) NB genR is used becaue of WStar
            if (getCatsConfig.getSortField() == SortFieldParamValue.nbDescriptorsGenR ){
                
                // The same ordering check the loop below makes for every pair, limited to the
                // first two entries. It needs at least 2 children, which the size check of 10
                // above provides.
                assertTrue (  builtCategories.getList().get(0).getNbDescriptorsGenR() >= 
                              builtCategories.getList().get(1).getNbDescriptorsGenR() );
                
            }

            // show categories
            List<String> names = new ArrayList<>();
            // Starts at Integer.MAX_VALUE so the first category always passes. For example, counts
            // 460, 120, 120 pass, while 120 followed by 130 fails the check.
            int lastNbDescriptorsGenR = Integer.MAX_VALUE;
            for (CategoryInfo cat : builtCategories.getList()) {
                
                if (! categoryParams.isAllowSharedDescriptors() ){
                    assertTrue ( !cat.hasSharedDescriptors() );
                }
                
                // check sort order
                assertTrue ( "Cats sorted by decreasing genR", 
                             cat.getNbDescriptorsGenR() <= lastNbDescriptorsGenR);
                // Remembers this category's count so the next one is compared with it; equal
                // neighbours are allowed because the test uses <=.
                lastNbDescriptorsGenR= cat.getNbDescriptorsGenR();
                
                System.out.println( cat.toJSON_Formatted() ) ;
                names.add( cat.getName() );
            }
            
            System.out.println ( names ) ;
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }
   
    /**
     * Inclusion categories with LHS Syntax-driven heuristic
     */
    @Test
    public final void test_concept_BLD_INC_SEM_GEN () {
        
        // Resets the store and root before an inclusion build with semantics on and WStar
        // generalization off.
        clearStore();
        // set up config
        CategoryParams categoryParams = new CategoryParams();
        
        categoryParams.setMinElementsPerCat(2);
        categoryParams.addAllowedTypeName("Unknown");
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        // Semantics on and WStar off: the reverse of the GEN test above.
        categoryParams.setSemanticsAlgorithm(true);
        categoryParams.setGeneralizeWStar(false);
        categoryParams.setMaxTopLevelCats(10);
        
        try {    
            api.buildCategories(repository, categoryParams);
            
            // set up config for getting categories
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            // WStar is off, so this picks nbDescriptorsR and the GenR block below does not run.
            SortFieldParamValue sortField 
                = (categoryParams.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                                       : SortFieldParamValue.nbDescriptorsR;  
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);
            
            // to do check post condition...
            assertTrue (  builtCategories.getList().size() <= categoryParams.getMaxTopLevelCats());
            // Only requires that the first child exists and is named "food"; the size check above
            // is an upper bound and would allow an empty list, which makes get(0) throw.
            assertTrue (builtCategories.getList().get(0).getName() .equals("food"));
            
            // check nbDescriptors in YOUR DESIRED SORT ORDER
            
            // nbDescriptors recursive (desc) (Note: WStar)
            if (getCatsConfig.getSortField() == SortFieldParamValue.nbDescriptorsGenR ){
                
                // Needs at least two children, but it is reached only under nbDescriptorsGenR,
                // which this configuration does not select.
                assertTrue (  builtCategories.getList().get(0).getNbDescriptorsGenR() >= 
                              builtCategories.getList().get(1).getNbDescriptorsGenR() );
                
            }

            // show categories
            List<String> names = new ArrayList<>();
            for (CategoryInfo cat : builtCategories.getList()) {
                
                if (! categoryParams.isAllowSharedDescriptors() ){
                    assertTrue ( !cat.hasSharedDescriptors() );
                }
                
                System.out.println( cat.toJSON_Formatted() ) ;
                names.add( cat.getName() );
            }
            
            System.out.println ( names ) ;
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }
    
    
   /**
     * Build a category from the named term.
     */
    public final void test_Build_a_Category_From_a_Term(){
        
        // Builds one category from the term "cheese" of type "Unknown" using the four-argument
        // buildCategories, with semantics and WStar both on.
        CategoryParams categoryParams = new CategoryParams();
        
        categoryParams.setMinElementsPerCat(2);
        categoryParams.setStartFromUnused(false);
        categoryParams.addAllowedTypeName("Unknown");
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        // Semantics and WStar generalization are both on here. The inclusion build from "pizza"
        // above has both off.
        categoryParams.setSemanticsAlgorithm(true);
        categoryParams.setGeneralizeWStar(true);
        
        String theTerm = "cheese";
        String theTermType = "Unknown";
        try {
            // Returns the single category built from the term; the name _cat only tells it apart
            // from the params variable.
            CategoryInfo _cat = api.buildCategories(repository, categoryParams,
                                theTerm, theTermType);
            
            if (! categoryParams.isAllowSharedDescriptors() ){
                // Reads _cat directly, so a null result from the build would throw here; the term
                // test above checks for null with == instead.
                assertTrue ( !_cat.hasSharedDescriptors() );
            }
            
            System.out.println( _cat.toJSON_Formatted() ) ;
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a three-level cheese tree, extends it with merging on, then checks the stored tree. It
     * also finds the nested "milk" category by exact name to confirm it gained descriptors and
     * subcategories and kept its user descriptor.
     */
    @Test
    /**
     * Extension of existing categories, using terms
     * This one tests a merge from the extencion
     */
    public final void test_concept_EXT_INC_SEM_Merge() {
        // The store must be empty so that the exact-name search for "milk" below finds only the
        // category saved by this test.
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        CategoryInfo cat = 
            new CategoryInfo ( "cheese", 
                        Arrays.asList("cheese", "cheese slices"),
                        new CategoryInfo ("grilled cheese", 
                                          Arrays.asList("grilled cheese","USER CREATED DESCRIPTOR FOR CHEESE"),
                                          new CategoryInfo ("milk",
                                                            Arrays.asList("milk","USER CREATED DESCRIPTOR FOR MILK")
                                                            )
                                          ));
                                          
        try {
            // createCategory returns the saved category with an id set; the id is taken from this
            // returned object and not from the local cat.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            // extendCategories takes a list of category ids. This list has one entry, so the
            // returned list is expected to have one entry as well.
            catUIDs.add( _cat.getId() );

            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setWantToExtendDescriptors(true);
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(false); // NB starting set to FALSE here to give diff of USED terms/types
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(false);  // NB starting set to FALSE here 
                                               // because we want to examine USED terms and add
            params.setInclusionAlgorithm(true);
            params.setSemanticsAlgorithm(true);
            params.setGeneralizeWStar(false);
            // Merging and extending subcategories are both on. The NoMerge test below turns both
            // off and expects the nested category to stay unchanged.
            params.setMergeCategories(true);
            params.setAlsoExtendSubcat(true);
            
            // Returns the extended categories as a list. With one id passed in, the size check
            // below requires exactly one result.
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // verify results
            assertTrue ( extendedCats.size() == 1 );     
            // The top category keeps its name "cheese" after extension, which the next assertion
            // checks after a null check.
            CategoryInfo extendedCat = extendedCats.get(0);
            
            // grab other names
            assertTrue (extendedCat != null && extendedCat.getName().equals("cheese"));
            
            // Test MERGE 
            // expect all subcats of milk merged into cheese
            assertTrue ( "Extended cat 'cheese' sould have at least 5 subcats", 
                          extendedCat.getSubcats().size() >= 5 );
            
            // get the tree of categories extended from this one
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();

            // set up config for getting categories
            SortFieldParamValue sortField 
                = (params.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                               : SortFieldParamValue.nbDescriptorsR;  
            // WStar is off, so this is nbDescriptorsR, sorted largest first like the other
            // read-backs.
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            
            getCatsConfig.setShowSubcats(true);
            // Turns off the descriptor count flag in this config, while subcategories stay on for
            // the tree read-back.
            getCatsConfig.setShowNbDescriptors(false);

            // Re-reads the extended category from the store by its id. The two checks that follow
            // compare stored recursive counts with the ones extendCategories returned.
            CategoryInfo retrievedCat = api.getCategory(repository, extendedCat.getId(), getCatsConfig);
            System.out.println(retrievedCat.toJSON_Formatted());  
            
            // test category summary values
            assertTrue ( "Retrieved category tree has unexpected nbDescriptorsR",  
                    retrievedCat.getNbDescriptorsR() == extendedCat.getNbDescriptorsR() );  

            // Recursive subcategory counts must agree between the returned and the stored tree;
            // the message text shows the direct counts.
            assertTrue ( "Retrieved category tree has nbSubcatsR" + extendedCat.getNbSubcats() +
                         " expected:" + retrievedCat.getNbSubcats()  ,  
                    retrievedCat.getNbSubcatsR() == extendedCat.getNbSubcatsR() );  

            // now get a merged category and verify
            SearchCategoriesConfig config = new CategoryBuilderAPI.SearchCategoriesConfig ();
            // search in name
            config.setSearchField(SearchFieldParamValue.name);

            // cat to search for
            config.setSearchForm("milk");
            // EXACT anchoring on the name field, so only a category named exactly "milk" matches;
            // a name such as "milk shakes" should not.
            config.setSearchAnchor(Anchor.EXACT);

            // Page 1 with 10 as the size argument; the next assertion requires exactly one match.
            PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10);

            List<CategoryInfo> foundCats = searchRes.getList();

            // Exactly one "milk" category must exist after the merge; a second would mean the
            // merge created a copy instead of updating the nested one.
            assertTrue ( foundCats.size() == 1 );

            // The one match is the nested "milk" category. The checks below need more than 10
            // descriptors, at least one subcategory and the kept user descriptor.
            CategoryInfo milk = foundCats.get(0);

            // grab other names
            assertTrue (milk.getName().equals("milk") );
            
            // Test MERGE 
            // expect some descriptors added
            assertTrue ( "Expect at least 1O milk descriptors added eg 'bottled milk' ", 
                         milk.getDescriptors().size() >10 );
            
            // expect some subcats
            assertTrue ( "Expect at least 1 milk subcat eg 'milk shakes'", 
                         milk.getSubcats().size() >0);
            
            // Test for user descriptor (belt and braces)
            // expect subcat to have user descriptor preserved
            assertTrue ( "Expect 'milk' subcat to have contain user descriptor" , 
                    milk.getDescriptors().contains("USER CREATED DESCRIPTOR FOR MILK"));

        } catch (CategoryAPIException ex) {
            // An API error fails this test with the exception's text instead of being only
            // printed.
            assertTrue (""+ex, false);
        }
        
    }
    
    /**
     * Saves a two-level cheese tree, extends it with merging and subcategory extension both off,
     * then checks that the nested "grilled cheese" category is unchanged.
     */
    @Test
    /**
     * Extension of existing categories, using terms
     * This one tests a replace of the original one
     */
    public final void test_concept_EXT_INC_SEM_NoMerge() {
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        CategoryInfo cat = 
            new CategoryInfo ( "Cheese", 
                        Arrays.asList("cheese", "cheese slices"),
                        new CategoryInfo ("grilled cheese", 
                                          Arrays.asList("grilled cheese","USER CREATED DESCRIPTOR")
                                          ));

        try {
            // Saves the two-level tree and keeps the returned copy, whose id feeds
            // extendCategories.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );

            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setWantToExtendDescriptors(true);
            params.setMinElementsPerCat(2);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(false); // NB setting to false here to get good results
            params.setInclusionAlgorithm(true);
            params.setSemanticsAlgorithm(true);
            params.setGeneralizeWStar(false);
            // Merging and subcategory extension are both off. These two settings are what the
            // check below relies on when it expects "grilled cheese" to be untouched.
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            // Extends only the top "Cheese" category; the nested category is then looked up
            // separately to see whether it changed.
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category to be 'Cheese'
            CategoryInfo extendedCat = extendedCats.get(0);
            // The capital "C" matters: equals is case-sensitive, so the extension must keep the
            // stored name "Cheese" exactly.
            assertTrue (extendedCat != null && extendedCat.getName().equals("Cheese"));
            
            // an additional test is that the extendedCat has more descriptors AND SUBCATS
            // but that's not possible for a test at the moment
            
            System.out.println(extendedCat.toJSON_Formatted());
            
            // now get a merged category and verify
            SearchCategoriesConfig config = new CategoryBuilderAPI.SearchCategoriesConfig ();
            // search in name
            config.setSearchField(SearchFieldParamValue.name);

            // cat to search for
            config.setSearchForm("grilled cheese");
            // An exact match on the name "grilled cheese", so only that one category qualifies;
            // the size check expects a single result.
            config.setSearchAnchor(Anchor.EXACT);

            PagedResult<CategoryInfo> searchRes = api.searchCategories(repository, config, 1, 10);

            List<CategoryInfo> foundCats = searchRes.getList();

            // A single match also shows that extending did not add a second category with the same
            // name.
            assertTrue ( foundCats.size() == 1 );

            // The nested category found by name; it must still hold its 2 original descriptors and
            // have no subcategories.
            CategoryInfo grilled_cheese = foundCats.get(0);

            // grab other names
            assertTrue (grilled_cheese.getName().equals("grilled cheese") );
            
            // Test NOT MERGE
            // expect no extra descriptors values added
            assertTrue ( "Expect  the 2 original descriptors and nothing added",
                         grilled_cheese.getDescriptors().size() == 2 );
            
            // expect NO subcats 
            assertTrue ( grilled_cheese.getSubcats().size() == 0);
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
        
    }

    /**
     * Extends "Cheese" while another category already holds "cheddar" and "mozzarella", with
     * setStartFromUnused(true), and checks that neither word enters the extended tree while
     * compounds such as "cheddar cheese" do.
     */
    @Test
    /**
     * Extension of existing categories, using terms
     * This one tests a NOT NOT merge - because not set but keeps old desc
     */
    public final void test_concept_EXT_INC_SEM_Unused() {
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        // insert exclude category
        try {
            // Saved first so that its two descriptors count as used when the extension below takes
            // only unused terms.
            api.createCategory(repository, 
                new CategoryInfo ("Some Category with Descriptors", 
                                  Arrays.asList("cheddar", "mozzarella")));
            
                CategoryInfo cat = 
                    new CategoryInfo ( "Cheese", Arrays.asList("cheese"));
                

                // The category to extend has a single descriptor, "cheese". The assertion at the
                // end checks that this descriptor survives the extension.
                CategoryInfo _cat = api.createCategory(repository, cat);

                // post condition
                assertTrue (_cat.getId() != null);
                catUIDs = new ArrayList<>();
                catUIDs.add( _cat.getId() );

                // set up config
                CategoryParams params = new CategoryParams();

                params.setWantToExtendDescriptors(true);
                params.setMinElementsPerCat(2);
                params.addAllowedTypeName("Unknown");
                params.setAllowSharedDescriptors(false);
                // True here, unlike the two SEM extension tests above. This is what keeps the
                // descriptors of the first category out of the extension.
                params.setStartFromUnused(true);
                params.setInclusionAlgorithm(true);
                params.setSemanticsAlgorithm(true);
                params.setGeneralizeWStar(false);
                params.setMergeCategories(false);
                params.setAlsoExtendSubcat(false);

                // One id in and one category out, checked by the next assertion before the tree is
                // examined.
                List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);

                // expect only one cat
                assertTrue ( extendedCats.size() == 1 ); 

                // expect extended category to be 'Cheese'
                CategoryInfo extendedCat = extendedCats.get(0);
                assertTrue (extendedCat != null && extendedCat.getName().equals("Cheese"));
                
                // post condition - no OTHER cat to be merged
                // full result tree
                List<String> descriptorsInTree = extendedCat.getDescriptorsR();

                // Descriptors are collected with getDescriptorsR on the line above, so the checks
                // that follow cover the whole subtree and not only the top category.
                System.out.println(extendedCat.toJSON_Formatted());
                
                // More than 20 descriptors across the tree, up from 1 before the extension.
                assertTrue ( descriptorsInTree.size() > 20 );
                
                // expect no used descriptors
                assertTrue ( "Already Used descriptor should not occur anywhere in extended category tree", 
                             !descriptorsInTree.contains("cheddar"));
                
                // List.contains compares whole elements, so bare "mozzarella" must be absent while
                // a compound descriptor containing it is still allowed; the "cheddar cheese" check
                // below relies on the same rule.
                assertTrue ( "Already Used descriptor should not occur anywhere in extended category tree", 
                             !descriptorsInTree.contains("mozzarella"));
                
                // expect some cheese descriptors
                assertTrue ( "Expect descriptors containing 'cheddar' as component", 
                             descriptorsInTree.contains("cheddar cheese"));
                
                // expect the cat descriptor still there
                assertTrue ( "Expect 'cheese' to still be a descriptor in extended category", 
                             extendedCat.getDescriptors().contains("cheese"));

        } catch (CategoryAPIException  ex) {
            ex.printStackTrace();
        }
    }

    
    
    
    
    
    /**
     * Inclusion categories
     */
    @Test
    public final void test_tl_BLD_INC () {
        // Inclusion build with patterns on and two allowed type names into a freshly reset store.
        // The only assertion is the no-shared-descriptor check on each child of root.
        clearStore();
         
        // set up config
        CategoryParams categoryParams = new CategoryParams();
        
        // Patterns on, and the cap raised to 30 below, for this inclusion build.
        categoryParams.setUsePatterns(true);
        categoryParams.setMinElementsPerCat(2);
        categoryParams.setStartFromUnused(false);
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        categoryParams.setSemanticsAlgorithm(false);
        categoryParams.setGeneralizeWStar(false);
        categoryParams.setMaxTopLevelCats(30); // Note: bigger than usual
        // Two allowed type names are added; only descriptors of these types are eligible for the
        // build.
        categoryParams.addAllowedTypeName("Unknown_+_Negative");
        categoryParams.addAllowedTypeName("Unknown_+_Positive");
        
        try {    
            // The result is used only for the count printed below; no count is asserted here.
            BuildCategoriesResult buildCategoriesResult 
                = api.buildCategories(repository, categoryParams);
            
            System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() 
                + " top level cats");

            // set up config
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            SortFieldParamValue sortField 
                = (categoryParams.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                                       : SortFieldParamValue.nbDescriptorsR;  
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            
            // Reads the children of root sorted by nbDescriptorsR, largest first, because WStar is
            // off.
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

            // show categories
            List<String> names = new ArrayList<>();
            for (CategoryInfo cat : builtCategories.getList()) {
                
                // Shared descriptors are off, so each listed child must report no shared
                // descriptors; this is the only assertion in this test.
                if (! categoryParams.isAllowSharedDescriptors() ){
                    assertTrue ( !cat.hasSharedDescriptors() );
                }
                
                System.out.println ( cat.toJSON_Formatted() ) ;
                names.add( cat.getName() );
            }
            
            System.out.println ( names ) ;
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }
    
    
    
    /**
     * Saves a category holding two pattern descriptors, builds inclusion categories with patterns
     * on, and requires a category named "eggs+<Negative>" whose descriptors contain neither saved
     * pattern.
     */
    @Test
    /**
     * top level inclusion categories
     * Test that terms already covered by an existing category
     * are not used again in the built category eggs+<Negative>.
     */
    public final void test_tl_BLD_INC_Used () {
        clearStore();
        
        try {
            // Saved before the build so that setStartFromUnused(true) treats these two pattern
            // strings as already used.
            api.createCategory(repository, 
                new CategoryInfo ("Some Category with Descriptors", 
                                  Arrays.asList("[eggs+would be good]", "[scrambled eggs+too much]")));

            CategoryParams categoryParams = new CategoryParams();
        
            categoryParams.setUsePatterns(true);
            categoryParams.setMinElementsPerCat(2);
            // setStartFromUnused is called with true twice in this test, so unused-only building
            // holds either way.
            categoryParams.setStartFromUnused(true);
            categoryParams.setAllowSharedDescriptors(false);
            categoryParams.setStartFromUnused(true);
            categoryParams.setSemanticsAlgorithm(false);
            categoryParams.setGeneralizeWStar(false);
            // The cap is raised to 40 so that the expected "eggs+<Negative>" category is not cut
            // from the list.
            categoryParams.setMaxTopLevelCats(40); // Note: bigger than usual
            // Only one allowed type name here, where the other pattern inclusion test added two.
            categoryParams.addAllowedTypeName("Unknown_+_Negative");

            BuildCategoriesResult buildCategoriesResult 
                = api.buildCategories(repository, categoryParams);

            System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() 
                + " top level cats");

            // set up config
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            SortFieldParamValue sortField 
                = (categoryParams.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                                       : SortFieldParamValue.nbDescriptorsR;  
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);


            // show categories
            List<String> names = new ArrayList<>();
            // Set inside the loop when the eggs category is seen and asserted after the loop, so
            // the test fails if no such category was built.
            boolean foundEggCat = false;
            for (CategoryInfo cat : builtCategories.getList()) {
                
                if (! categoryParams.isAllowSharedDescriptors() ){
                    assertTrue ( !cat.hasSharedDescriptors() );
                }
                
                // equals needs the exact name "eggs+<Negative>"; a similarly named category such
                // as "egg+<Negative>" would not set the flag.
                if (cat.getName().equals("eggs+<Negative>")) {
                    foundEggCat = true;
                    // expect category eggs+<Negative> to NOT contain any
                    // previously covered terms. ie not 
                    // [eggs+would be good] - would be good  though good eggs would be in there
                    // [scrambled eggs+too much]
                    List<String> eggDescriptors = cat.getDescriptors();
                    for (String eggDescriptor : eggDescriptors) {
                        // String.contains is a substring test, so a descriptor fails if either
                        // saved pattern appears anywhere inside it, including inside an OR of
                        // several patterns.
                        assertTrue ( !eggDescriptor.contains("[eggs+would be good]") );
                        assertTrue (!eggDescriptor.contains("[scrambled eggs+too much]")); 
                    }
                }
                
                System.out.println ( cat.toJSON_Formatted() ) ;
                names.add( cat.getName() );
            }
            
            // Checked after the loop so that an eggs category missing from the list fails the test
            // instead of passing with no descriptors checked.
            assertTrue ( "Excepted category 'egg+<Negative>'", foundEggCat);          
            System.out.println ( names ) ;

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }
    
    /**
     * Inclusion categories
     */
    @Test
    public final void test_tl_BLD_INC_SEM () {

        // Same pattern inclusion build as the one above with a single allowed type name, but with
        // semantics on.
        clearStore();
        
        // set up config
        CategoryParams categoryParams = new CategoryParams();
        
        categoryParams.setUsePatterns(true);
        categoryParams.setMinElementsPerCat(2);
        categoryParams.setStartFromUnused(false);
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        // Semantics on, WStar off; this is the setting that sets this test apart from the previous
        // pattern inclusion tests.
        categoryParams.setSemanticsAlgorithm(true);
        categoryParams.setGeneralizeWStar(false);
        categoryParams.setMaxTopLevelCats(30); // Note: bigger than usual
        categoryParams.addAllowedTypeName("Unknown_+_Negative");
        
        try {    
            BuildCategoriesResult buildCategoriesResult 
                = api.buildCategories(repository, categoryParams);
  
            System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() 
                + " top level cats");

            // set up config
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            // WStar is off, so the read-back sorts by nbDescriptorsR.
            SortFieldParamValue sortField 
                = (categoryParams.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                                       : SortFieldParamValue.nbDescriptorsR;  
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);


            // show categories
            List<String> names = new ArrayList<>();
            for (CategoryInfo cat : builtCategories.getList()) {
                
                // Shared descriptors are off, so each child must report none.
                if (! categoryParams.isAllowSharedDescriptors() ){
                    assertTrue ( !cat.hasSharedDescriptors() );
                }

                System.out.println ( cat.toJSON_Formatted() ) ;
                names.add( cat.getName() );
            }
            
            System.out.println ( names ) ;

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }
    
    /**
     * Pattern inclusion build with semantics and WStar generalization both on; it prints the
     * result and asserts nothing after the build.
     */
    @Test
    /**
     * Inclusion categories still to do
     */
    public final void test_tl_BLD_INC_SEM_GEN () {
        clearStore();
         
        // set up config
        CategoryParams categoryParams = new CategoryParams();
        
        categoryParams.setUsePatterns(true);
        categoryParams.setMinElementsPerCat(2);
        categoryParams.setStartFromUnused(false);
        categoryParams.setAllowSharedDescriptors(false);
        categoryParams.setStartFromUnused(true);
        // Both semantics and WStar on, the only combination of the pattern inclusion tests that
        // turns on both.
        categoryParams.setSemanticsAlgorithm(true);
        categoryParams.setGeneralizeWStar(true);
        categoryParams.setMaxTopLevelCats(30); // Note: bigger than usual
        categoryParams.addAllowedTypeName("Unknown_+_Negative");
        
        try {    
            BuildCategoriesResult buildCategoriesResult 
                = api.buildCategories(repository, categoryParams);
  
            System.out.println("Built " + buildCategoriesResult.getNbTopLevelCategories() 
                + " top level cats");

            // set up config
            GetCategoriesConfig getCatsConfig = new CategoryBuilderAPI.GetCategoriesConfig();
            // WStar is on here, so unlike the two tests above the read-back sorts by
            // nbDescriptorsGenR.
            SortFieldParamValue sortField 
                = (categoryParams.isGeneralizeWStar()) ? SortFieldParamValue.nbDescriptorsGenR 
                                                       : SortFieldParamValue.nbDescriptorsR;  
            getCatsConfig.setSortField(sortField);
            getCatsConfig.setSortOrder(SortOrderParamValue.descending);
            
            PagedResult<CategoryInfo> builtCategories 
                = api.getSubcategories(repository, root.getId(), getCatsConfig, 1, 100);

            // show categories
            List<String> names = new ArrayList<>();
            for (CategoryInfo cat : builtCategories.getList()) {

                if (! categoryParams.isAllowSharedDescriptors() ){
                }
                System.out.println ( cat.toJSON_Formatted() ) ;
                names.add( cat.getName() );
            }
            
            System.out.println ( names ) ;
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Extension of existing categories
     */
    @Test
    public final void test_concept_EXT_fromName () {
        // Saves a "Cafeteria" category and extends it with only the patterns setting changed, then
        // expects a single result.
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        CategoryInfo cat = 
            new CategoryInfo ( "Cafeteria", 
                         Arrays.asList(""));

        
        try {
            // Saves the category and keeps the returned copy for its id.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            // The one-element id list tells extendCategories which saved category to extend.
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(false);
            assertFalse( "Not yet implemented", true ); // not yet implemented
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category to have new stuff
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println(extendedCat.toJSON_Formatted());  
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

        /**
     * Extension of existing categories
     */
    @Test
    public final void test_concept_EXT_INC () {
        // Extends a "Cafeteria" category with one subcategory, using term extension only. It
        // expects more than 5 descriptors and exactly 3 subcategories afterwards.
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        // this is not yet used, ie has no patterns
        
        // test of accent folding: the term in the category and in the extension are different accent bearing variants
        CategoryInfo cat = 
            new CategoryInfo ( "Cafeteria", 
                        Arrays.asList("cafeteria", "café"),
                            new CategoryInfo ("A subcat", 
                              Arrays.asList("a subcat descriptor", "another subcat descriptor")
                            ));
        
        try {
            // Saves the seed tree, whose top category holds "cafeteria" and "café", and keeps the
            // returned copy for its id.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(false);
            // Extending descriptors is on, while semantics, generalization, merging and
            // subcategory extension are all off.
            params.setWantToExtendDescriptors(true);
            params.setMinElementsPerCat(2);
            // setStartFromUnused is called twice in this test, first with true here and later with
            // false.
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(false);
            params.setSemanticsAlgorithm(false);
            params.setGeneralizeWStar(false);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);
            // Up from the 2 seed descriptors to at least 6 after extension.
            assertTrue (extendedCat.getNbDescriptors() > 5);
            // Up from 1 subcategory in the seed tree to exactly 3, so the extension adds exactly 2
            // subcategories.
            assertTrue ( extendedCat.getNbSubcats() == 3);
            System.out.println(extendedCat.toJSON_Formatted());  
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    
    /**
     * Extension of existing categories
     */
    @Test
    public final void test_concept_EXT_GEN () {
        // Runs generalization alone, with descriptor extension off. The three seed descriptors
        // must collapse to exactly "* café *" and "* cafeteria *" while the single subcategory
        // stays.
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        // this is not yet used, ie has no patterns
        
        // test of accent folding: the term in the category and in the extension are different accent bearing variants
        CategoryInfo cat = 
            new CategoryInfo ( "Cafeteria",
                        Arrays.asList("cafeteria", "café", "cafeteria prices"),
                            new CategoryInfo ("A subcat", 
                              Arrays.asList("a subcat descriptor", "another subcat descriptor")
                            ));
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(false);
            // Descriptor extension off, so only generalization can change the descriptors; set
            // true in the next block.
            params.setWantToExtendDescriptors(false);

            params.setMinElementsPerCat(2);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(false);
            params.setSemanticsAlgorithm(false);
            // WStar generalization is what wraps each term as "* term *" in the expected
            // descriptors below.
            params.setGeneralizeWStar(true);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);

            // Worked example: "cafeteria", "café" and "cafeteria prices" go in, and exactly two
            // descriptors come out, so "cafeteria prices" has no descriptor of its own after
            // generalization.
            assertTrue (extendedCat.getDescriptors().size() == 2);
            assertTrue (extendedCat.getDescriptors().contains("* café *"));
            assertTrue (extendedCat.getDescriptors().contains("* cafeteria *"));
            // Subcategory extension and generalization are not turned on for subcategories, and
            // the seed's one subcategory must be the only one.
            assertTrue ( extendedCat.getNbSubcats() == 1);
            System.out.println(extendedCat.toJSON_Formatted());  
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Extension of existing categories with AndRule.
     * Extension is based on Syntax-driven heuristic-
     */
    @Test
    public final void test_concept_EXT_INC_AndRule () {
        // Extends an AND rule seed and expects one descriptor back, whose two sides are each
        // widened into a three-way OR.
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        CategoryInfo cat = 
            new CategoryInfo ( "Cafeteria",
                        Arrays.asList("cafeteria & café")); // & is in seed term
        
        // Counted on the local object before saving: it has one descriptor, the string "cafeteria
        // & café".
        int catNbDescriptors = cat.getNbDescriptors();
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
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
            // The value passed to setMaxExtension is 2 here.
            params.setMaxExtension(2); // ALLOW WILDCARDS
            
            // The result list is not size-checked here; get(0) below throws if it is empty.
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println( extendedCat.toJSON_Formatted());  
            System.out.println( extendedCat.getDescriptors().toString()); 
            
            // assert that the extension has the same number as input
            assertTrue("Expect number of descriptors unchanged",
            catNbDescriptors == extendedCat.getNbDescriptors());
            
            // Worked example: "cafeteria & café" becomes "(cafeteria | outside cafeteria | parts
            // of the cafeteria) & (café | café staff | dc café)" with the same AND shape, which is
            // why the count stays at 1.
            assertTrue ( extendedCat.getDescriptors().toString()
                    .equals("[(cafeteria | outside cafeteria | parts of the cafeteria) & (café | café staff | dc café)]"));

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Extension of existing categories with AndRule.
     * Extension is based on Syntax-driven heuristic-
     */
    @Test
    public final void test_concept_EXT_INC_AndRule_AvoidAlreadyUsed () {
        // Same AND rule extension as above, but "café staff" is already used by a second category
        // first, so it must not appear in the extended descriptor.
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        // the & is in the seed term
        // but the seeed term isn't recorded in the cat
        
        String alreadyUsedDescriptor = "café staff";
        
        CategoryInfo cat = 
            new CategoryInfo ( "Cafeteria",
                        Arrays.asList("cafeteria & café")); 
        CategoryInfo cat2 = 
            new CategoryInfo ( "Café Staff",
                        Arrays.asList(alreadyUsedDescriptor)); 
        
        // One descriptor, counted before saving; the extended category must still report one.
        int catNbDescriptors = cat.getNbDescriptors();
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            // Saving cat2 first makes "café staff" a used descriptor. In the previous test that
            // phrase shows up in the expected output.
            api.createCategory(repository, cat2);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
            params.setUsePatterns(false);
            params.setWantToExtendDescriptors(true);
            params.setMinElementsPerCat(2);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            // True here, so terms already held by cat2 are left out of the extension.
            params.setStartFromUnused(true);
            params.setSemanticsAlgorithm(false);
            params.setGeneralizeWStar(false);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            params.setMaxExtension(2); // ALLOW WILDCARDS
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // The first category returned. The next checks compare its descriptor count and search
            // its descriptor text.
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println( extendedCat.toJSON_Formatted());  
            System.out.println( extendedCat.getDescriptors().toString()); 
            
            // assert that the extension has the same number as input
            assertTrue("Expect number of descriptors unchanged",
            catNbDescriptors == extendedCat.getNbDescriptors());
            
            // assert that the already used term or type is not an extension here
            assertTrue ("Extended description should not include " + alreadyUsedDescriptor, 
            
                    ! extendedCat.getDescriptors().toString().contains(alreadyUsedDescriptor) );

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Extends the AND rule seed with WStar generalization on, expecting each side of the AND to be
     * wrapped as "* term *".
     */
    @Test
    public final void test_concept_EXT_INC_GEN_AndRule () {
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        // the & is in the seed term
        // but the seeed term isn't recorded in the cat
        
        CategoryInfo cat = 
            new CategoryInfo ( "Cafeteria",
                        Arrays.asList("cafeteria & café")); 

        int catNbDescriptors = cat.getNbDescriptors();
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
            params.setUsePatterns(false);
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(true);
            params.setSemanticsAlgorithm(false);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            params.setMaxExtension(2); // ALLOW WILDCARDS
            
            // Generalization and descriptor extension are both on. With both on, the expected
            // output is the same as in the generalization-only test further down.
            params.setGeneralizeWStar(true);
            params.setWantToExtendDescriptors(true);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println( extendedCat.getDescriptors().toString()); 
            
            // Worked example: "cafeteria & café" becomes "[* cafeteria * & * café *]", the single
            // descriptor printed as a list.
            assertTrue( extendedCat.getDescriptors().toString().
                    equals("[* cafeteria * & * café *]") );

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Extends a "cheese & chicken" seed with semantics and WStar both on and a much larger
     * extension limit, checking substrings of the result instead of an exact string.
     */
    @Test
    public final void test_concept_EXT_INC_SEM_GEN_AndRule () {
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        // the & is in the seed term
        // but the seeed term isn't recorded in the cat
        
        CategoryInfo cat = 
            new CategoryInfo ( "Cheese n'Chicken",
                        Arrays.asList("cheese & chicken")); 

        int catNbDescriptors = cat.getNbDescriptors();
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
            params.setUsePatterns(false);
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(true);
            // Semantics is on here, unlike the other AND rule tests.
            params.setSemanticsAlgorithm(true);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            // 1000 here, compared with 2 in the other AND rule tests.
            params.setMaxExtension(1000); // ALLOW LHS WILDCARDS
            
            params.setGeneralizeWStar(true);
            params.setWantToExtendDescriptors(true);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println( extendedCat.getDescriptors().toString()); 
            
            // The descriptor list printed as one string, so each check below is a substring test
            // across all descriptors.
            String extension = extendedCat.getDescriptors().toString();
            
            // "* cheese *" must appear with both wildcards, while the next two checks need only
            // the leading wildcard.
            assertTrue( extension.contains("* cheese *"));
            assertTrue( extension.contains("* mozzarella"));
            assertTrue( extension.contains("* chicken"));



        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    
    
    
    /**
     * Generalization alone on the AND rule seed, with descriptor extension off. It must produce
     * the same string as the test that also extends descriptors.
     */
    @Test
    public final void test_concept_GEN_AndRule () {
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        // the & is in the seed term
        // but the seeed term isn't recorded in the cat
        
        CategoryInfo cat = 
            new CategoryInfo ( "Cafeteria",
                        Arrays.asList("cafeteria & café")); 

        int catNbDescriptors = cat.getNbDescriptors();
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
            params.setUsePatterns(false);
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(true);
            params.setSemanticsAlgorithm(false);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            params.setMaxExtension(2); // ALLOW WILDCARDS
            
            params.setGeneralizeWStar(true);
            // Descriptor extension off, so only WStar generalization can rewrite the seed
            // descriptor.
            params.setWantToExtendDescriptors(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println( extendedCat.getDescriptors().toString()); 
            
            // The same expected string as the extend-and-generalize test above: "cafeteria & café"
            // becomes "[* cafeteria * & * café *]".
            assertTrue( extendedCat.getDescriptors().toString().
                    equals("[* cafeteria * & * café *]") );

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
    }

    
    /**
     * Extension of existing top level cat using existing TL patterns. No exemplars in scope and no wildcamds
     * Test will try to extend existing subcat
     * This is an edge case.
     */
    @Test
    public final void test_tl_EXT_INC_fromTLs () {
        // Extends a category whose single descriptor is an OR of two patterns, with patterns on,
        // and requires at least three descriptors afterwards.
        clearStore();
        
        // pre condition - use existing patterns to describe exemplars
        // no annotation used here
        // take care - that annotation repeats the wildcard descriptor
        CategoryInfo cat = 
            new CategoryInfo ( "cafeteria+<Negative>",
                        Arrays.asList("[cafeteria + open later] | [cafeteria + would be good]" ));
                        
        // used together to sample all three of these forms [cafeteria + closed too soon] | [cafeteria + not open longer] | [cafeteria + more flexible meal options']
        // ideally we should scoop up all these examples
        // play with setMaxExtension(2); as well for fine tuning. But default ok.
        // this test will test for the full ONLY for default 
        // because of the lack of distance metric & the potential for FPs
        
        List<String> catUIDs;
        
        try {
            // The seed has one descriptor, a single string that holds an OR of two patterns.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(true);
            params.setWantToExtendDescriptors(true);
            params.setMinElementsPerCat(2);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            // False here, so descriptors already used elsewhere in the store may still be picked
            // for the extension.
            params.setStartFromUnused(false);
            params.setSemanticsAlgorithm(false);
            params.setGeneralizeWStar(false);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);
            
            // The check that follows needs more than 2 descriptors, so the one seed descriptor
            // must grow to at least 3.
            System.out.println(extendedCat.toJSON_Formatted());  
            
            // which of the extended descriptors are there?
            // could be as few as 3 ?[cafeteria + closed too soon] | 
            // [cafeteria + not open longer]... or a gemerated one
            
            // At least the ones in the category are in the extended one
            assertTrue (extendedCat.getNbDescriptors() > 2);

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }
       
    /**
     * Extension of existing top level cat using existing TL patterns. No generalization.
     */
    @Test
    public final void test_tl_EXT_INC_fromConcepts () {
        // Extends a category holding "choices" and "pizza" with patterns on. It expects two direct
        // subcategories, three in total, and a "pizza+<Positive>" subcategory holding more than
        // one descriptor.
        clearStore();
        
        // pre condition - use existing patterns to describe exemplars
        CategoryInfo cat = 
            new CategoryInfo ( "Simple concepts to extend", 
                        Arrays.asList("choices", "pizza"));
           
        List<String> catUIDs;
        
        try {
            // Saves the two-concept seed; the returned copy supplies the id to extend.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);  

            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(true);
            params.setWantToExtendDescriptors(true);
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            // Only "Unknown_+_Positive" is allowed, which matches the "<Positive>" subcategory
            // name expected below.
            params.addAllowedTypeName("Unknown_+_Positive");
            params.setAllowSharedDescriptors(false);
            params.setSemanticsAlgorithm(false);
            params.setGeneralizeWStar(false);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            CategoryInfo extendedCat = extendedCats.get(0);

            // Two direct subcategories and three in total (getNbSubcatsR), so one of the two
            // direct subcategories has a subcategory of its own.
            assertTrue ( extendedCat.getNbSubcats() == 2);
            assertTrue ( extendedCat.getNbSubcatsR() == 3);

            // Particular: test for specific subcat , pizza+<Positive>
            CategoryInfo goodPizza =  extendedCat.getSubcatNamedR("pizza+<Positive>");
            // getSubcatNamedR must find a subcategory with the exact name "pizza+<Positive>"; null
            // fails here before its descriptors are read.
            assertTrue (goodPizza != null);
            
            // expect the pizza subcat to have more than one descriptor
            assertTrue (goodPizza.getNbDescriptors() > 1);                      

            System.out.println(extendedCat.toJSON_Formatted());  
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }
 
    /**
     * Extension of existing top level cat using existing TL patterns. With generalization.
     */
    @Test
    public final void test_tl_EXT_INC_GEN_fromConcepts () {
        // Extends a "pizza" seed with patterns and WStar on, expecting a single subcategory whose
        // first descriptor is the generalized pattern.
        clearStore();
        
        // pre condition - use existing patterns to describe exemplars
        CategoryInfo cat = 
            new CategoryInfo ( "Simple concepts to extend", 
                        Arrays.asList("pizza"));
           
        List<String> catUIDs;
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);  

            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(true);
            params.setWantToExtendDescriptors(true);
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown_+_Positive");
            params.setAllowSharedDescriptors(false);

            params.setSemanticsAlgorithm(false);
            // WStar on, so the new subcategory's pattern is generalized, giving "* pizza *" in the
            // expected text.
            params.setGeneralizeWStar(true);
            
            // to force extension add to original cat and not create separate one
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
           
            CategoryInfo extendedCat = extendedCats.get(0);
            
            // Exactly one subcategory, so get(0) below reads that subcategory.
            assertTrue ( extendedCat.getNbSubcats() == 1);

            // expect just one subcat
            CategoryInfo positivePizza = extendedCat.getSubcats().get(0);
            
            // Worked example: the seed "pizza" with the allowed "Unknown_+_Positive" type must
            // give "[(* pizza * & <Positive>)]" as the first descriptor of the subcategory.
            assertTrue(positivePizza.getDescriptors().get(0) .toString()
                    .equals("[(* pizza * & <Positive>)]") );  

            System.out.println(extendedCat.toJSON_Formatted());  
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Generalization of existing top level cat using existing TL patterns.
     */
    @Test
    public final void test_tl_EXT_GEN_1 () {
        // Generalizes a pattern category that has one subcategory. With subcategory generalization
        // on, the top descriptor must become one wildcard pattern and the subcategory must be
        // gone.
        clearStore();
        
        
        // pre condition 
        // Note the extra subcat below...
        CategoryInfo cat = 
            new CategoryInfo ( "cafeteria+<Negative>",
                        Arrays.asList("[cafeteria + open later] | [cafeteria + would have preferred]"),
                        new CategoryInfo ("a subcat", 
                                  Arrays.asList("[keep cafeteria + open longer]")
                                  ));

        // use distinct pattern so generalization works ...
           
        List<String> catUIDs;
        
        try {
            // Saves the seed with its subcategory "a subcat", whose removal is checked at the end.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);  

            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(true);
            params.setWantToExtendDescriptors(false);
            
            // WStar and subcategory generalization are both on; the second flag is read back with
            // alsoGeneralizeSubcats() before the final check.
            params.setGeneralizeWStar(true);
            params.setAlsoGeneralizeSubcat(true);
            
            // force generalizations to be added to parent not added as subcat
            params.setAlsoExtendSubcat(false);
            
            // other config
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(false);
            params.setSemanticsAlgorithm(false);
            params.setMergeCategories(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println(extendedCat.toJSON_Formatted());  
            
            // check it
            String descriptor = extendedCat.getDescriptors().get(0);
            assertTrue (descriptor.equals("[(* cafeteria * & <Negative>)]")); 
            
            // The subcategory check runs only when the flag set above is true, so it follows that
            // setting if it changes.
            if (params.alsoGeneralizeSubcats ()) {
                // The empty list shows that the subcategory's pattern "[keep cafeteria + open
                // longer]" was absorbed into the top category instead of being kept as a
                // subcategory.
                assertTrue (extendedCat.getSubcats().isEmpty()); 
            }

        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Generalization of existing top level cat using existing TL patterns.
     */
    @Test
    public final void test_tl_EXT_GEN_2 () {
        // Generalizes three "grains"/"corn" pattern descriptors with term-to-type generalization
        // on, and expects exactly two generalized descriptors.
        clearStore();
        
        // pre condition - use existing patterns to describe exemplars
        CategoryInfo cat = 
            new CategoryInfo ( "grains+<Negative>",
                        Arrays.asList("[add corn+bad]", 
                        "[grains+stagnant] | [grains+bad] | [grains+need more]",
                        "[corn options+need more]"
                        ));

           
        List<String> catUIDs;
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);  

            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(true);
            params.setWantToExtendDescriptors(false);
            
            params.setGeneralizeWStar(true);
            // Term-to-type generalization is turned on in addition to WStar.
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
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println(extendedCat.toJSON_Formatted());  
            
            // check it
            List<String> descriptors = extendedCat.getDescriptors();
            
            // Worked example: three seed descriptors, two about "corn" and one OR of three
            // "grains" patterns, must come out as exactly "[(* corn * & <Negative>)]" and
            // "[(grains & <Negative>)]".
            assertTrue (descriptors.size() == 2); 
            assertTrue (descriptors.contains("[(* corn * & <Negative>)]")); 
            assertTrue (descriptors.contains("[(grains & <Negative>)]")); 
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Generalization of existing top level cat using existing TL patterns.
     */
    @Test
    public final void test_tl_EXT_GEN_3 () {
        // Generalizes five "range" pattern descriptors and expects exactly two results, one ending
        // in <Contextual> and one in <Negative>.
        clearStore();
        
        // pre condition - use existing patterns to describe exemplars
        CategoryInfo cat = 
            new CategoryInfo ( "range+<Negative>",
                        Arrays.asList("[range of choices+greater]", 
                        "[range of food+greater]", 
                        "[range of price of meal plan+need more]", 
                        "[range+greater]", 
                        "[time range+long]"   
                        ));

           
        List<String> catUIDs;
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);  

            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(true);
            params.setWantToExtendDescriptors(false);
            
            params.setGeneralizeWStar(true);
            params.setGeneralizeTerm2Type(true);
            params.setAlsoGeneralizeSubcat(true);
            params.setAlsoExtendSubcat(false);
            
            params.setMinElementsPerCat(2);
            // This test adds no allowed type name, unlike the other generalization tests.
            params.setStartFromUnused(true);
            params.setAllowSharedDescriptors(false);
            params.setStartFromUnused(true);
            params.setSemanticsAlgorithm(false);
            params.setMergeCategories(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect only one cat
            assertTrue ( extendedCats.size() == 1 ); 
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);
            
            System.out.println(extendedCat.toJSON_Formatted());  
            
            // check it
            List<String> descriptors = extendedCat.getDescriptors();
            
            // Worked example: five "range" patterns go in and exactly two come out, "[(* range * &
            // <Contextual>)]" and "[(* range * & <Negative>)]".
            assertTrue (descriptors.size() == 2); 
            assertTrue (descriptors.contains("[(* range * & <Contextual>)]")); 
            assertTrue (descriptors.contains("[(* range * & <Negative>)]")); 
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Generalization of existing top level cat using existing TL patterns.
     */
    @Test
    public final void test_tl_GEN () {
        // Generalizes a category whose single descriptor is an OR of six "pizza" patterns, and
        // expects one wildcard pattern combined with <Positive>.
        clearStore();
        
        // pre condition
        // a category made of an OR of TL patterns, to test generalization of TLs
        CategoryInfo cat = 
            new CategoryInfo ( "Category with OR of TL",
                        Arrays.asList("([pizza+good] | [pizza+excellent] | [pizza+available] "
                                + "| [pizza+not crappy] | [pizza+resolve] | [pizza+like] )"
                ));
        
        List<String> catUIDs;
        
        try {
            // The seed has one descriptor: the whole parenthesised OR of six patterns is a single
            // string.
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);  

            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(true);
            params.setWantToExtendDescriptors(false);
            
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            // "Unknown_+_Positive" is the only allowed type name, matching the "<Positive>" part
            // of the expected result.
            params.addAllowedTypeName("Unknown_+_Positive");
            params.setAllowSharedDescriptors(false);
            params.setSemanticsAlgorithm(false);
            params.setGeneralizeWStar(true);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);
            
            // The assertion after this print requires the first descriptor to equal "[(* pizza * &
            // <Positive>)]", so the six ORed patterns collapse into it.
            System.out.println(extendedCat.toJSON_Formatted());  
            
            // expect the pattern to be generalized
            assertTrue (extendedCat.getDescriptors().get(0) .toString()
                    .equals("[(* pizza * & <Positive>)]") );  
            
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }

    }

    // Need tests to test negation
    
    
	@Test
    /**
     * Generalization of a category with a negated AND rule
     */
    public final void test_concept_GEN_NotAndRule() {
        // Generalizes a negated AND rule and checks that the negation and the AND stay while each
        // term is wrapped as "* term *".
        clearStore();
        
        List<String> catUIDs;
        
        // pre condition
        CategoryInfo cat = 
            new CategoryInfo ( "Category with AND rule", Arrays.asList("!(pizza & choices)" ));
                                         
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );

            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(false);
            params.setWantToExtendDescriptors(false);
            
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setSemanticsAlgorithm(false);
            // Only WStar generalization is on; descriptor extension is off, so the rule keeps its
            // shape.
            params.setGeneralizeWStar(true);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);

            System.out.println(extendedCat.toJSON_Formatted()); 
            
            // Worked example: "!(pizza & choices)" must become "!(* pizza * & * choices *)"
            // exactly; the leading "!" and the brackets are kept.
            assertTrue (extendedCat.getDescriptors().get(0) .toString()
                    .equals("!(* pizza * & * choices *)") );  
                    
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }        
        
    }
  
   
    
    /**
     * Extension by adding terms
     */
    @Test
    public final void test_concept_EXT_byAddingTerms () {
        // Extends an AND rule category by adding terms, with descriptor extension on and the
        // extension limit at 4. It asserts only the saved id and prints the result.
        clearStore();
        
        // pre condition
        CategoryInfo cat = 
            new CategoryInfo ( "Category with AND rule", Arrays.asList("(pizza & choices)"));
        
        List<String> catUIDs;
        
        try {
            CategoryInfo _cat = api.createCategory(repository, cat);
            
            // post condition
            assertTrue (_cat.getId() != null);
            catUIDs = new ArrayList<>();
            catUIDs.add( _cat.getId() );
            
            // set up config
            CategoryParams params = new CategoryParams();
             
            params.setUsePatterns(false);
            params.setWantToExtendDescriptors(true); // THIS SWITCH IS ON
            // The value passed to setMaxExtension is 4 here.
            params.setMaxExtension(4);
            
            params.setMinElementsPerCat(2);
            params.setStartFromUnused(true);
            params.addAllowedTypeName("Unknown");
            params.setAllowSharedDescriptors(false);
            params.setSemanticsAlgorithm(false);
            params.setGeneralizeWStar(false);
            params.setMergeCategories(false);
            params.setAlsoExtendSubcat(false);
            
            // The result is only printed, not checked, so this test fails only if saving yields no
            // id or an assertion error escapes.
            List<CategoryInfo> extendedCats = api.extendCategories(repository, params, catUIDs);
            
            // expect extended category
            CategoryInfo extendedCat = extendedCats.get(0);

            System.out.println(extendedCat.toJSON_Formatted());  
           
        } catch (CategoryAPIException ex) {
            ex.printStackTrace();
        }
        
    }
   
  
}
