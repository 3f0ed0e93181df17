/*
 * Serves category-store operations for a repository backed by a Lucene index. It reads category
 * trees with paging, sorting and text search; edits names, codes, descriptors and subcategory
 * lists; moves, merges, flattens and deletes categories; builds, extends or generalises categories
 * through the category-building tools; and imports or exports SPSSML. Nearly every public method
 * opens the reader and/or writer fields inherited from CategoryStoreTools, works through them and
 * closes them in a finally block. A method that calls another public method, or deleteCategory,
 * must close or reopen the store around that call, because the callee closes the shared store when
 * it finishes. Paged reads share one scheme: page N of size P covers zero-based positions (N-1)*P
 * to N*P-1, either by skipping positions directly or, when a sort field is set, by keeping the
 * best N*P items in a sorted set and dropping the first (N-1)*P.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.frequency.CategoryBuilder_byFrequency;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildTools;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuilder_MR;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryImportSPSSMLHandler;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryStoreTools;
import com.ibm.spss.textanalytics.catbuilder.mr.Category_MR;
import com.ibm.spss.textanalytics.catbuilder.scoring.ScorerSPSSMLBuilder;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.qualara.rosetta.spssml.SPSSMLCategoryBean;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLLexGroupBean;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;

/**
 * Point of access API for category building
 */
public class CategoryBuilderAPI_Lucene extends CategoryStoreTools implements CategoryBuilderAPI{
	static final Logger logger = Logger.getLogger(CategoryBuilderAPI_Lucene.class);



  /**
   * The root is looked up through getCategory with the fixed id "__ROOT__", which this class uses
   * everywhere as the id of the top of the tree.
   */
  @Override
  public CategoryInfo getRootCategory(String repository, CategoryBuilderAPI.GetCategoriesConfig config) throws CategoryAPIException {
    return getCategory(repository, "__ROOT__", config);
  }

  /**
   * Returns null when the repository has no category store index yet; buildCategories relies on
   * that null to decide to create the store. Otherwise categoryTreeContents assembles the category
   * from the reader opened here. close() in finally runs on every path, including the early return
   * made before anything was opened.
   */
  @Override
  public CategoryInfo getCategory(String repository, String catUID, CategoryBuilderAPI.GetCategoriesConfig config) throws CategoryAPIException {
      CategoryInfo cat = null;
      try {
        if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
          return cat;
        }
        createReader(repository);
        cat = categoryTreeContents(catUID, config, 0);


      } catch (StorageException e) {
        error("Cannot retrieve category: " + e.getMessage());
      } finally {
        close();
      }
      return cat;
  }

  /**
   * Top-level categories are the subcategories of the root, so this delegates to the paged
   * getSubcategories with "__ROOT__".
   */
  @Override
  public PagedResult<CategoryInfo> getCategories(String repository, CategoryBuilderAPI.GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException {
    return getSubcategories(repository, "__ROOT__", config, _pageNum, _perPage);
  }

  /**
   * Pages over an explicit list of category ids, and the total it reports is the size of that
   * list. Without sorting, only ids whose position falls inside the page are loaded. With sorting,
   * every id is loaded and ranked through handleSort, so the page reflects the sorted order of the
   * whole list rather than the order of the ids.
   */
  @Override
  public PagedResult<CategoryInfo> getCategories(String repository, List<String> catUIDs, CategoryBuilderAPI.GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException {
    List<CategoryInfo> categories = new ArrayList<>();
    PagedResult<CategoryInfo> result =new PagedResult<CategoryInfo>(catUIDs.size(), _perPage, _pageNum, PagedResult.lastPageNum(_perPage, catUIDs.size()));
    result.setList(categories);

    ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
    final boolean doSort = topCats != null;

    try {
      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return result;
      }
      createReader(repository);
      // Worked example: page 2 with 10 per page gives maxItems 20 and indexOfFirstItem 10, so in
      // unsorted mode positions 10 to 19 of catUIDs are returned.
      int maxItems = _perPage*_pageNum;
      int indexOfFirstItem = (_pageNum - 1) * _perPage;

      String catUID;
      CategoryInfo cat;

      if (catUIDs != null && !catUIDs.isEmpty()) {
        for (int i=0 ; i<catUIDs.size() ; i++) {
          catUID = catUIDs.get(i);
          if (!doSort) {
            if (i < indexOfFirstItem) {
              continue;
            } else if (i >= maxItems) {
              break;
            }
          }
          cat = categoryTreeContents(catUID, config, 0);
          if (doSort) {
            handleSort(topCats, cat, i, maxItems);
          }
          else {
            categories.add(cat);
          }
        }
        // The sorted set holds at most maxItems categories in comparator order, and skipping the
        // first indexOfFirstItem of them leaves the requested page. With page 2 of 10, k runs from
        // 1 to 20 and entries 11 to 20 are kept.
        if (doSort) {
          int k=0;
          for (AbstractCategory topCat : topCats) {
            k++;
            if (k <= indexOfFirstItem) {
              continue;
            }
            categories.add((CategoryInfo)topCat);
          }
        }

      }

    } catch (StorageException e) {
      error("Cannot retrieve categories: " + e.getMessage());
    } finally {
      close();
    }
    return result;
  }

  /**
   * Lighter listing than getCategories. Each category comes straight from reader.getCategory
   * instead of categoryTreeContents, so no config applies and no sorting is done. The result's
   * total count is 0, while its last page number is still computed from the list size.
   */
  public PagedResult<CategoryInfo> getCategoriesLite(String repository, List<String> catUIDs, int _pageNum, int _perPage) throws CategoryAPIException {

    List<CategoryInfo> categories = new ArrayList<>();
    PagedResult<CategoryInfo> result =new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, catUIDs.size()));
    result.setList(categories);


    try {
      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return result;
      }
      createReader(repository);
      int maxItems = _perPage*_pageNum;
      int indexOfFirstItem = (_pageNum - 1) * _perPage;

      String catUID;
      CategoryInfo cat;

      if (catUIDs != null && !catUIDs.isEmpty()) {
        for (int i=0 ; i<catUIDs.size() ; i++) {
          // Uses the same page window as getCategories: positions before (pageNum-1)*perPage are
          // skipped, and the loop stops at pageNum*perPage.
          if (i < indexOfFirstItem) {
            continue;
          } else if (i >= maxItems) {
            break;
          }

          catUID = catUIDs.get(i);

          cat = reader.getCategory(catUID);
          categories.add(cat);
        }

      }

    } catch (StorageException e) {
      error("Cannot retrieve categories: " + e);
    } finally {
      close();
    }
    return result;
  }



  /**
   * Builds the container used for sorted paging, or returns null when the sort field is null or
   * NONE; callers treat null as paging in stored order. A descending order wraps the comparator in
   * Collections.reverseOrder. Sorting by nbDescriptorsR also switches on showNbDescriptorsR in the
   * config that was passed in, so the caller's config is changed as a side effect.
   */
  private ConcurrentSkipListSet<AbstractCategory> setUpSorting(CategoryBuilderAPI.GetCategoriesConfig config) {
    CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField  = config.getSortField();
    CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue sortOrder = config.getSortOrder();
    if (config.getSortField()== CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.nbDescriptorsR) {
      config.setShowNbDescriptorsR(true);
    }

    ConcurrentSkipListSet<AbstractCategory> topCats = null;
    Comparator<AbstractCategory>  comparator = AbstractCategory.BY_NAME;
    if (sortField!=null && sortField!= CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue.NONE) {
      comparator = getSortFieldComparator(sortField);

      if (sortOrder== CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue.descending) {
        comparator = Collections.reverseOrder(comparator);
      }

      // A ConcurrentSkipListSet keeps its entries ordered by the comparator, so last() gives the
      // lowest-ranked entry currently held, which handleSort needs when deciding on eviction.
      topCats = new ConcurrentSkipListSet<AbstractCategory>(comparator);
    }
    return topCats;
  }

  /**
   * Maps each supported sort field to a comparator defined on AbstractCategory. Any other value,
   * NONE included, throws UnsupportedOperationException; setUpSorting never passes NONE here.
   */
  private Comparator<AbstractCategory> getSortFieldComparator(CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue sortField) {
    Comparator<AbstractCategory>  comparator = null;
    switch (sortField) {
      case name:
        comparator = AbstractCategory.BY_NAME;
        break;
      case nbDescriptorsR:
        comparator = AbstractCategory.BY_NB_DESCRIPTORS_R;
        break;
      case nbDescriptorsGenR:
        comparator = AbstractCategory.BY_NB_DESCRIPTORS_GEN_R;
        break;
      case code:
        comparator = AbstractCategory.BY_CODE;
        break;
      case nbDocs:
        comparator = AbstractCategory.BY_NB_DOCS;
        break;
      case nbDocsR:
        comparator = AbstractCategory.BY_NB_DOCSR;
        break;
      default:
        throw new UnsupportedOperationException();
    }
    return comparator;
  }


  /**
   * Searches one field of the category index. searchField picks the indexed field name, and any
   * value not listed keeps the default "name". LuceneUtils.makeAnchoredQuery builds the query from
   * the search form and anchor, and pagedQuery runs it with match highlighting on. A missing store
   * index returns an empty page with a total of zero.
   */
  @Override
  public PagedResult<CategoryInfo> searchCategories(String repository, CategoryBuilderAPI.SearchCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException {
    PagedResult<CategoryInfo> result = new PagedResult<>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, 0));
    try {
      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return result;
      }
      createReader(repository);
      // The assert runs only when assertions are enabled; otherwise a null searchField reaches the
      // switch, which throws NullPointerException on a null enum.
      assert config.searchField!=null;
      String field = "name";
      switch (config.searchField) {
        case name:
          field = "name";
          break;
        case descriptors:
          field = "descriptors";
          break;
        case annotation:
          field = "annotation";
          break;
        case label:
          field = "label";
          break;
        case code:
          field = "code";
          break;
        default:
          break;
      }

      Query q = LuceneUtils.makeAnchoredQuery(config.searchForm, config.searchAnchor, field);
      final boolean showMatches = true;
      result = pagedQuery(q, showMatches, config, _pageNum, _perPage, field);

    } catch (StorageException e) {
      error("Cannot retrieve categories: " + e.getMessage() );
    } finally {
      close();
    }
    return result;
  }




  /**
   * Returns only the ids of the direct subcategories, read from the category's stored document. An
   * unknown category is reported through errorCategoryNotFound and gives an empty list, as does a
   * missing store index.
   */
  @Override
  public List<String> getSubcategories(String repository, String catUID) throws CategoryAPIException {
    List<String> result = new ArrayList<String>();
    try {
      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return result;
      }
      createReader(repository);

      CategoryReaderLucene.Doc_DocId doc_docId = reader.getCategoryDoc(catUID);
      if (doc_docId==null) {
        errorCategoryNotFound(catUID);
        return result;
      }
      return reader.getSubcatIds(doc_docId.doc);

    } catch (StorageException e) {
      logger.error("Unable to get subcats for category : " + e);
    } finally {
      close();
    }
    return result;
  }

  /**
   * Gives the same id list as getSubcategories, but asks the reader by category id instead of
   * loading the document first, and opens the reader without checking that the store index exists.
   */
  public List<String> getSubcategories2(String repository, String catUID) throws CategoryAPIException {
    List<String> result = new ArrayList<String>();
    try {
      createReader(repository);
      return reader.getSubcatIds(catUID);
    } catch (StorageException e) {
      error("Unable to get subcats for category : " + e.getMessage());
    } finally {
      close();
    }
    return result;
  }


  /**
   * Paged subcategories built from the parent's id list, with each id expanded by
   * categoryTreeContents. A subcategory that resolves to null is skipped without advancing the
   * position counter i, so it does not take a place on the page. The total count in the result
   * stays 0; only the last page number reflects the number of subcategories.
   */
  public PagedResult<CategoryInfo> getSubcategories_v1(String repository, String catUID, CategoryBuilderAPI.GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException {
    List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
    PagedResult<CategoryInfo> result =new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, 0));
    result.setList(categories);

    ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
    final boolean doSort = topCats != null;

    try {

      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return result;
      }

      createReader(repository);

      CategoryReaderLucene.Doc_DocId doc_docId = reader.getCategoryDoc(catUID);
      if (doc_docId==null) {
        errorCategoryNotFound(catUID);
        return result;
      }
      List<String> subCatIds = reader.getSubcatIds(doc_docId.doc);
      // The result is rebuilt here because the subcategory count is now known and sets the last
      // page number; the same categories list is attached again, so items added later still appear
      // in it.
      result =new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, subCatIds.size()));
      result.setList(categories);
      int maxItems = _perPage*_pageNum;
      int indexOfFirstItem = (_pageNum - 1) * _perPage;

      int i=0;
      for (String subCatIdStr : subCatIds) {
        if (!doSort) {
          if (i < indexOfFirstItem) {
            i++;
            continue;
          } else if (i >= maxItems) {
            break;
          }
        }
      
    	CategoryInfo subCat = categoryTreeContents(subCatIdStr, config, 1);
        if (subCat==null) {
          continue;
        }
        if (doSort) {
          handleSort(topCats, subCat, i, maxItems);
        } else {
          categories.add(subCat);
        }
        i++;
      }
    } catch (StorageException e) {
      error("Unable to get subcats for category : " + e.getMessage());
    } finally {
      close();
    }
    // Sorted case: the set holds the first pageNum*perPage categories in sort order, and the first
    // (pageNum-1)*perPage are skipped. This step only reads the objects already held in the set,
    // so it runs after the store is closed.
    if (doSort) {
      int i=0;
      for (AbstractCategory topCat : topCats) {
        i++;
        if (i <= (_perPage) * (_pageNum-1)) {
          continue;
        }
        categories.add((CategoryInfo)topCat);
      }
    }
    return result;
  }


  /**
   * Main paged subcategory listing. The parent is looked up first so that getNbSubcats can supply
   * the total and last page. getSubcats then iterates over the subcategory documents, and each
   * Doc_DocId is passed straight to categoryTreeContents instead of an id. Paging and sorting
   * follow the shared scheme; a missing store or an unknown parent gives an empty page.
   */
  @Override
  public PagedResult<CategoryInfo> getSubcategories(String repository, String catUID, CategoryBuilderAPI.GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException {
    List<CategoryInfo> categories = new ArrayList<>();
    PagedResult<CategoryInfo> result =new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, 0));
    result.setList(categories);


    ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
    final boolean doSort = topCats != null;

    // Worked example: 25 per page and page 3 give maxItems 75 and indexOfFirstItem 50, so
    // positions 50 to 74 form the page.
    final int maxItems = _perPage*_pageNum;
    final int indexOfFirstItem = (_pageNum - 1) * _perPage;

    try {

      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return result;
      }

      createReader(repository);

      CategoryReaderLucene.Doc_DocId doc_docId = reader.getCategoryDoc(catUID);
      if (doc_docId==null) {
        errorCategoryNotFound(catUID);
        return result;
      }
      final int maxSubcats = reader.getNbSubcats(doc_docId.doc);
      Iterator<CategoryReaderLucene.Doc_DocId> subcatDocs = reader.getSubcats(catUID);

      result =new PagedResult<CategoryInfo>(maxSubcats, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, maxSubcats));
      result.setList(categories);

      // i advances for positions skipped before the page and for subcategories that are kept. A
      // null from categoryTreeContents does not advance it, so the next subcategory takes that
      // position.
      for (int i=0; subcatDocs.hasNext();) {
        CategoryReaderLucene.Doc_DocId subCatDoc = subcatDocs.next();
        if (!doSort) {
          if (i < indexOfFirstItem) {
            i++;
            continue;
          } else if (i >= maxItems) {
            break;
          }
        }
        CategoryInfo subCat = categoryTreeContents(subCatDoc, config, 1);
        if (subCat==null) {
          continue;
        }
        if (doSort) {
          handleSort(topCats, subCat, i, maxItems);
        } else {
          categories.add(subCat);
        }
        i++;
      }
    } catch (StorageException e) {
      error("Unable to get subcats for category : " + e);
    } finally {
      close();
    }
    if (doSort) {
      int i=0;
      for (AbstractCategory topCat : topCats) {
        i++;
        if (i <= indexOfFirstItem) {
          continue;
        }
        categories.add((CategoryInfo) topCat);
      }
    }
    return result;
  }

  
  /**
   * Variant whose sorted path always orders by name with AbstractCategory.BY_NAME, whatever the
   * sort field. It loads every subcategory, sorts the whole list and returns the page as a subList
   * view of it. The last page number comes from a fixed count of 10000 rather than the subcategory
   * count, and the total is 0. The unsorted path pages like getSubcategories, but without looking
   * up the parent first.
   */
  public PagedResult<CategoryInfo> getSubcategories_v3(String repository, String catUID, CategoryBuilderAPI.GetCategoriesConfig config, int _pageNum, int _perPage) throws CategoryAPIException {
	    List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
	    PagedResult<CategoryInfo> result =new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, 0));
	    result.setList(categories);


	    ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
	    final boolean doSort = topCats != null;

	    final int maxItems = _perPage*_pageNum;
	    final int indexOfFirstItem = (_pageNum - 1) * _perPage;
	    int fakeMaxSize = 10000;
	    result =new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, fakeMaxSize));
	    
	    try {


	      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
	        return result;
	      }

	      createReader(repository);

	      Iterator<CategoryReaderLucene.Doc_DocId> subcatDocs = reader.getSubcats(catUID);
	      if (doSort) {
	          	while (subcatDocs.hasNext()) {
	                CategoryReaderLucene.Doc_DocId subCatDoc = subcatDocs.next();
	        	  CategoryInfo subCat = categoryTreeContents(subCatDoc, config, 1);
	                categories.add(subCat);
	          	}

	          	Collections.sort(categories, AbstractCategory.BY_NAME);

	          	// Keep the page bounds within the number of subcategories
	          	int toIndex = Math.min(indexOfFirstItem+_perPage, categories.size());
	          	// Worked example: with 25 subcategories and 10 per page, page 3 gives toIndex 25
	          	// and fromIndex 20, so five items are returned. Page 4 gives toIndex 25 and
	          	// fromIndex 25, which yields an empty list because both bounds are clamped to the
	          	// list size.
	          	int fromIndex = Math.min(indexOfFirstItem, toIndex);
	          	result.setList(categories.subList(fromIndex, toIndex));
	          	return result;
	      }

	      result.setList(categories);
	      int i=0;
	      while (subcatDocs.hasNext()) {
	          CategoryReaderLucene.Doc_DocId subCatDoc = subcatDocs.next();
	          if (!doSort) {
	              if (i < indexOfFirstItem) {
	                  i++;
	                  continue;
	              } else if (i >= maxItems) {
	                  break;
	              }
	          }

	          CategoryInfo subCat = categoryTreeContents(subCatDoc, config, 1);
	          if (subCat==null) {
	              continue;
	          }

	          if (doSort) {
	              handleSort(topCats, subCat, i, maxItems);
	          } else {
	              categories.add(subCat);
	          }

	          i++;
	      }

	    } catch (StorageException e) {
	      error("Unable to get subcats for category : " + e.getMessage());
	    } finally {
	      close();
	    }
	    if (doSort) {
	      int i2=0;
	      for (AbstractCategory topCat : topCats) {
	        i2++;
	        if (i2 <= (_perPage) * (_pageNum-1)) {
	          continue;
	        }
	        categories.add((CategoryInfo)topCat);
	      }
	    }
	    return result;
	  }


  /**
   * Keeps topCats as the best maxItems categories seen so far. Positions below maxItems are added
   * unconditionally. After that, a new category replaces the current last (worst) entry only when
   * the comparator ranks that entry after the newcomer. Example with maxItems 2, sorting by name:
   * after "b" and "d", a third category "c" evicts "d", leaving "b" and "c", and a fourth category
   * "e" is discarded.
   */
  private void handleSort(ConcurrentSkipListSet<AbstractCategory> topCats, AbstractCategory cat, int i, int maxItems) {
    if (i < maxItems) {
      topCats.add(cat);
    } else if (!topCats.isEmpty()) {
      AbstractCategory lastCat = topCats.last();
      if (topCats.comparator().compare(lastCat, cat) > 0) {
        topCats.remove(lastCat);
        topCats.add(cat);
      }
    }
  }


  /**
   * Computes paging counts only. _pageNum is fixed at -1, which makes maxItems equal to -perPage
   * and indexOfFirstItem equal to -2*perPage. In the unsorted loop the first subcategory already
   * satisfies i >= maxItems and breaks the loop. In the sorted case handleSort never adds
   * anything, because i is never below a negative maxItems. The result therefore carries the
   * subcategory count and last page number with an empty list. The reader is opened without first
   * checking that the store index exists.
   */
  public PagedResult<CategoryInfo> getPagenums(String repository, String catUID, CategoryBuilderAPI.GetCategoriesConfig config, int _perPage) throws CategoryAPIException {
    List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
    int _pageNum = -1;
    PagedResult<CategoryInfo> result =new PagedResult<CategoryInfo>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, 0));
    result.setList(categories);


    ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
    final boolean doSort = topCats != null;

    final int maxItems = _perPage*_pageNum;
    final int indexOfFirstItem = (_pageNum - 1) * _perPage;

    try {

      createReader(repository);

      CategoryReaderLucene.Doc_DocId doc_docId = reader.getCategoryDoc(catUID);
      if (doc_docId==null) {
        errorCategoryNotFound(catUID);
        return result;
      }
      final int maxSubcats = reader.getNbSubcats(doc_docId.doc);
      Iterator<CategoryReaderLucene.Doc_DocId> subcatDocs = reader.getSubcats(catUID);

      result =new PagedResult<CategoryInfo>(maxSubcats, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, maxSubcats));
      result.setList(categories);

      for (int i=0; subcatDocs.hasNext();) {
        CategoryReaderLucene.Doc_DocId subCatDoc = subcatDocs.next();
        if (!doSort) {
          if (i < indexOfFirstItem) {
            i++;
            continue;
          } else if (i >= maxItems) {
            break;
          }
        }
        CategoryInfo subCat = categoryTreeContents(subCatDoc, config, 1);
        if (subCat==null) {
          continue;
        }
        if (doSort) {
          handleSort(topCats, subCat, i, maxItems);
        } else {
          categories.add(subCat);
        }
        i++;
      }
    } catch (StorageException e) {
      error("Unable to get subcats for category : " + e);
    } finally {
      close();
    }
    if (doSort) {
      int i=0;
      for (AbstractCategory topCat : topCats) {
        i++;
        if (i <= indexOfFirstItem) {
          continue;
        }
        categories.add((CategoryInfo) topCat);
      }
    }
    return result;
  }



  /**
   * Pages over a category's descriptor strings in stored order, wrapping each one as a
   * DescriptionString. Example: 5 per page and page 3 give ord 10, so descriptors 10 to 14 are
   * returned. The total in the result is 0; only the last page number reflects the descriptor
   * count.
   */
  @Override
  public PagedResult<CategoryBuilderAPI.DescriptionString> getDescriptors(String repository, String catUID, int _pageNum, int _perPage) throws CategoryAPIException {
    List<DescriptionString> descs = new ArrayList<>();
    PagedResult<CategoryBuilderAPI.DescriptionString> result =new PagedResult<>(0, _perPage, _pageNum, 0);
    result.setList(descs);
    try {
      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return result;
      }
      createReader(repository);


      CategoryReaderLucene.Doc_DocId doc_docId = reader.getCategoryDoc(catUID);
      if (doc_docId==null) {
        errorCategoryNotFound(catUID);
        return result;
      }

      int ord = (_pageNum - 1) * _perPage;

      List<String> descriptors = reader.getDescriptors(doc_docId.doc);
      result =new PagedResult<CategoryBuilderAPI.DescriptionString>(0, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, descriptors.size()));
      result.setList(descs);
      int i=0;
      int k=0;
      for (String descriptor : descriptors) {
        // The i++ in this condition counts every descriptor, kept or skipped, while k++ below
        // counts only those kept and stops the page at perPage entries.
        if (i++ < ord) {
          continue;
        }
        if (k++ >= _perPage ) {
          break;
        }
        descs.add(new DescriptionString(descriptor));
      }
    } catch (StorageException e) {
      error("Unable to get descriptors for category : " + e.getMessage());
    } finally {
      close();
    }
    return result;
  }




  /**
   * Flattens each listed category into a single CategoryInfo that flatten fills for catUID, then
   * writes it with writer.update. flatten also adds ids to catsToDelete, which are removed at the
   * end. Asking for the root throws CategoryAPIException immediately; categories flattened earlier
   * in the loop have already been committed by then, and the pending deletions are not made.
   */
  @Override
  public List<CategoryInfo> flattenCategories(String repository, List<String> catUIDs) throws CategoryAPIException {
    List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
    try {
        if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
          return categories;
        }
      createReader(repository);

      Set<String> catsToDelete = new HashSet<String>();

      for (String catUID : catUIDs) {
        if (isRootId(catUID)) {
          throw new CategoryAPIException("Can't flatten root category");
        }
        CategoryInfo topCat = new CategoryInfo();
        flatten(catUID, topCat, 0, catsToDelete);
        // A writer is opened for the first flattened category and each one is committed.
        createWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        writer.update(topCat);
        writer.commit();
        categories.add(topCat);
      }
      // The categories gathered by flatten are deleted only after every requested category has
      // been written (an empty set would mean every category to delete()).
      if (!catsToDelete.isEmpty()) delete(repository, catsToDelete);

    } catch (StorageException e) {
      error("Could not flatten categories: " + e.getMessage());
    } finally {
      close();
    }
    return categories;
  }

  /**
   * Moves categories under new parents. With no parent ids, everything goes under the root. With
   * one parent id and a non-empty list, all categories move under it in a single move call. With
   * lists of equal length, catUIDs.get(i) moves under parentIds.get(i). Any other combination, for
   * example three categories and two parents, is reported through error and nothing is moved. The
   * result lists what move returned.
   */
  @Override
  public List<CategoryInfo> moveCategories(String repository, List<String> catUIDs, List<String> parentIds) throws CategoryAPIException {
    List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      if (parentIds==null || parentIds.isEmpty()) {
        categories = move(catUIDs, "__ROOT__");
      } else if (catUIDs.size()==parentIds.size() || (parentIds.size()==1 && catUIDs.size()!=0)) {
        if (parentIds.size()==1) {
          categories = move(catUIDs, parentIds.get(0));
        } else {
          CategoryInfo cat;
          for (int i=0 ; i<catUIDs.size() ; i++) {
            String targetParentId = parentIds.size()==1? parentIds.get(0): parentIds.get(i);
            cat = move(catUIDs.get(i), targetParentId);
            categories.add(cat);
          }
        }
      }
      else {
        error("Number of target category ids does not match number of categories to move");
      }
    } catch (StorageException e) {
      error("Coud not move categories: " + e.getMessage());
    } finally {
      close();
    }
    return categories;
  }


  /**
   * Merges sibling categories under a new category. The first pass checks that every id exists and
   * that all share one parent id; a missing id or a different parent returns null. The store is
   * then closed because createCategory and moveCategories each open and close it themselves. The
   * auto-named new category is created under the shared parent and receives the categories, and
   * the store is reopened to read the merged category back with its new subcategories.
   */
  @Override
  public CategoryInfo mergeToNewCategory(String repository, List<String> catUIDs) throws CategoryAPIException {
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      Set<String> newParentIds = new HashSet<String>();
      String parentId = null;
      String currentParentId;
      for (String catUID : catUIDs) {
        CategoryInfo parentCat = reader.getCategory(catUID);
        if (parentCat==null) {
          logger.error("Category with UID " + catUID + " does not exist");
          return null;
        }
        currentParentId = parentCat.getParentId();
        // The comparison starts with the second category: parentId is still null for the first
        // one, which only records its parent.
        if (parentId!=null && !parentId.equals(currentParentId)) {
          error("Categories are not siblings: " + catUIDs);
          return null;
        }
        parentId = currentParentId;
      }
      close();
      // With an empty catUIDs list, parentId stays null, and createCategory places the new
      // category under the root.
      CategoryInfo mergedCat = createCategory(repository, parentId);
      String mergedCatId = mergedCat.getId();
      List<String> parentIds = new ArrayList<String>();
      parentIds.add(mergedCatId);
      List<CategoryInfo> result = moveCategories(repository, catUIDs, parentIds);
      if (result==null) {
        return null;
      }
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, false);
      mergedCat = reader.getCategory(mergedCatId);

      return mergedCat;
    } catch (StorageException e) {
      error("Unable to merge: " + e.getMessage());
      return null;
    } finally {
      close();
    }

  }

  /**
   * Creates one named category with the given fields under parentId, with the name clash check
   * enabled, inside a freshly opened reader and writer. The work is done by the inherited
   * createCategory overload that takes the clash flag.
   */
  @Override
  public CategoryInfo createCategory(String repository, String name, String parentId, String label, String code, String annotation, List<String> descriptors) throws CategoryAPIException {
    CategoryInfo createdCat = null;
    boolean checkForNameClash = true;

    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      createdCat = createCategory(name, checkForNameClash, parentId, label, code, annotation, descriptors);
    } catch (StorageException e) {
      error("Unable to create the category:" + e.getMessage());
    } finally {
      close();
    }
    return createdCat;
  }

  /**
   * Initialises a store. After ensureCategoryStoreExists, a writer is opened in Lucene's CREATE
   * mode, which replaces any existing index, and the root category it writes is returned.
   */
  @Override
  public CategoryInfo createCategoryStore(String repository) throws CategoryAPIException {
    CategoryInfo cat = null;
    try {
      ensureCategoryStoreExists(repository);
      createWriter(repository, IndexWriterConfig.OpenMode.CREATE);
      cat = writer.createRootCategory();
    } catch (StorageException e) {
      error("Unable to create the Root category:" + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * A category with no parent id is given "__ROOT__", which changes the argument object. Because
   * the single-element list then always has a parent, createCategories takes its shared-parent
   * path. The first element of the returned list is returned, or null when that list is null or
   * empty.
   */
  @Override
  public CategoryInfo createCategory(String repository, CategoryInfo categoryToCreate) throws CategoryAPIException {
    if (categoryToCreate.getParentId()==null) {
      categoryToCreate.setParentId("__ROOT__");
    }
    List<CategoryInfo> categories = createCategories(repository, Arrays.asList(categoryToCreate));
    return categories!=null && !categories.isEmpty()? categories.get(0): null;
  }

  /**
   * Creates the categories in the list, and their subcategories.
   * Wouldn't work reliably if parents appear in the list after their children.
   */
  @Override
  public List<CategoryInfo> createCategories(String repository, List<CategoryInfo> categoriesToCreate) throws CategoryAPIException {
      // lastParentId stays set only while every category names the same parent as the one before.
      // The first mismatch (or missing parent) resets it to null and stops the scan, so the
      // per-category path below is taken. A single category with a non-null parent always takes the shared-parent path. An
      // empty list falls through and returns an empty list.
      String lastParentId = null;
      for (CategoryInfo cat : categoriesToCreate) {
        String parentId = cat.getParentId();
        if (parentId==null || (lastParentId!=null && !parentId.equals(lastParentId))) {
          lastParentId = null;
          break;
        }
        lastParentId = parentId;
      }
      if (lastParentId!=null) {
        return createCategoriesWithSameParent(repository, lastParentId, categoriesToCreate);
      }

    // Per-category path for mixed or missing parents, where each category is checked and written
    // separately. A category with no name (hasMissingNameError), no resolvable parent
    // (getParentCategory returns null) or a clashing name is skipped and left out of the returned
    // list. The others are written together with their subcategory trees by
    // writeOrUpdateCategoryTree.
    List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      String parentId;
      CategoryInfo parent;
      for (CategoryInfo cat : categoriesToCreate) {
        if (hasMissingNameError(cat)) {
          continue;
        }
        parentId = cat.getParentId();
        parent = getParentCategory(cat);
        if (parent==null) {
          continue;
        }
        if (hasNameClash(cat)) {
          continue;
        }

        writer.writeOrUpdateCategoryTree(cat, parent);
        categories.add(cat);
      }
    } catch (StorageException e) {
      error("Unable to create categories:" + e.getMessage());
    } finally {
      close();
    }
    return categories;
  }

  /**
   * Creates a category with a generated name under parentId, or under the root when parentId is
   * null or empty. Sibling names matching NEW_CATEGORY_NAME_PATTERN are scanned for the number in
   * group 1, with a null or empty group counting as 0, and the new name is NEW_CAT_NAME followed
   * by the highest number plus one. Example: siblings numbered 0, 2 and 5 give NEW_CAT_NAME + "6".
   * The name clash check is turned off for this generated name.
   */
  @Override
  public CategoryInfo createCategory(String repository, String parentId) throws CategoryAPIException {
    if (parentId==null || parentId.isEmpty()) {
      parentId = "__ROOT__";
    }
    CategoryInfo createdCat = null;
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

      int maxNewCatNameNumber = -1;
      for (String subcatName : reader.getSubcategoryNames(parentId) ){
        Matcher matcher = NEW_CATEGORY_NAME_PATTERN.matcher(subcatName);
        if (matcher.matches()) {
          final String number = matcher.group(1);
          final int num = number==null || number.isEmpty()? 0: Integer.parseInt(number);
          if (num > maxNewCatNameNumber) {
            maxNewCatNameNumber = num;
          }
        }
      }
      // Starting from -1 means that when nothing matches, the number ends at 0, which the naming
      // step turns into NEW_CAT_NAME with no suffix. A single matching sibling with number 0 leads
      // to the suffix "1".
      maxNewCatNameNumber++;

      String newCatName = NEW_CAT_NAME + (maxNewCatNameNumber==0? "": Integer.valueOf(maxNewCatNameNumber));
      boolean checkForNameClash = false;
      createdCat = createCategory(newCatName, checkForNameClash, parentId, null, null, null, null);
    } catch (StorageException e) {
      error("Unable to create category:" + e.getMessage());
    } finally {
      close();
    }
    return createdCat;
  }


  /**
   * Writes the given category back to the store, unless its name is missing
   * or clashes with an existing name.
   */
  @Override
  public CategoryInfo updateCategory(String repository, CategoryInfo cat) throws CategoryAPIException {
    // The id must already be set, and this is checked only by the assert. If the name is missing
    // or clashes, nothing is written and cat is returned as it was passed; otherwise writer.update
    // stores it.
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      assert (cat.getId()!=null && !cat.getId().isEmpty());
      if (hasMissingNameError(cat)) {
        return cat;
      }
      if (hasNameClash(cat)) {
        return cat;
      }
      writer.update(cat);
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * Updates selected fields of a stored category. A null or empty name is rejected first,
   * returning a fresh object marked MISSING_CATEGORY_NAME. An unknown id returns a new category
   * carrying the requested name and marked CATEGORY_NOT_FOUND. Otherwise the new name is checked
   * with hasNameClash, and then label, code, annotation and descriptors are replaced only where
   * the argument is non-null.
   */
  @Override
  public CategoryInfo updateCategory(String repository, String catUID, String name, String label, String code, String annotation, List<String> descriptors) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

    if (name==null || name.isEmpty()) {
      cat.setError(AbstractCategory.Error.MISSING_CATEGORY_NAME);
      logger.error("Missing category name: " + cat.getId());
      return cat;
    }
    cat = reader.getCategory(catUID);
    if (cat==null) {
      errorCategoryNotFound(catUID);
      cat = new CategoryInfo(name);
      cat.setError(AbstractCategory.Error.CATEGORY_NOT_FOUND);

      return cat;
    }
    // The descriptor count is taken from the argument, or 0 when descriptors is null, and the
    // subcategory count is recomputed from the stored id list before the category is written.
    cat.setNbDescriptors(descriptors==null? 0: descriptors.size());
    int nbSubcats = cat.getSubcatIds()==null? 0: cat.getSubcatIds().size();
    cat.setNbSubcats(nbSubcats);
    if (name!=null) {
      cat.setName(name);
    }
    // The clash check runs after the name is set but before any other field changes. On a clash
    // the category is returned with only its name altered in memory, and nothing is written.
    if (hasNameClash(cat)) {
      close();
      return cat;
    }
    if (label!=null) {
      cat.setLabel(label);
    }
    if (code!=null) {
      cat.setCode(code);
    }
    if (annotation!=null) {
      cat.setAnnotation(annotation);
    }
    if (descriptors!=null) {
      cat.setDescriptors(descriptors);
    }
      writer.update(cat);
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }


  /**
   * Appends the given descriptors to the stored descriptor list and writes the category back. For
   * an unknown id, cat has already been reassigned from the reader, so null is returned after
   * errorCategoryNotFound.
   */
  @Override
  public CategoryInfo addDescriptors(String repository, String catUID, List<String> descriptors) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

    cat = reader.getCategory(catUID);
    if (cat==null) {
      errorCategoryNotFound(catUID);
      return cat;
    }
    cat.getDescriptors().addAll(descriptors);
    writer.update(cat);
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }

    return cat;
  }

  /**
   * Works like the other addDescriptors, but inserts the descriptors at position i through
   * CategoryInfo.addDescriptors. An unknown id returns null.
   */
  @Override
  public CategoryInfo addDescriptors(String repository, String catUID, int i, List<String> descriptors) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

      cat = reader.getCategory(catUID);
      if (cat==null) {
        errorCategoryNotFound(catUID);
        return cat;
      }
      cat.addDescriptors(i, descriptors);
      writer.update(cat);
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * Removes the listed descriptors with Collection.removeAll, which drops every occurrence of each
   * one, and writes the category back. An unknown id returns null.
   */
  @Override
  public CategoryInfo removeDescriptors(String repository, String catUID, List<String> descriptors) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      cat = reader.getCategory(catUID);
      if (cat==null) {
        errorCategoryNotFound(catUID);
        return cat;
      }
      cat.getDescriptors().removeAll(descriptors);
      writer.update(cat);
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * Moves descriptors from catUID to targetCatUID. Both categories must exist: a missing source or
   * target returns null with nothing written. Each side is marked modified only when removeAll or
   * addAll actually changed its list, both are then written, and the source category is returned.
   */
  @Override
  public CategoryInfo moveDescriptors(String repository, String catUID, List<String> descriptors, String targetCatUID) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      cat = reader.getCategory(catUID);
      if (cat==null) {
        errorCategoryNotFound(catUID);
        return cat;
      }
      CategoryInfo targetCat = reader.getCategory(targetCatUID);
      if (targetCat==null) {
        errorCategoryNotFound(targetCatUID);
        return targetCat;
      }
      if (cat.getDescriptors().removeAll(descriptors)) {
        cat.setModified();
      }

      if (targetCat.getDescriptors().addAll(descriptors)) {
        targetCat.setModified();
      }
      writer.update(cat);
      writer.update(targetCat);
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * Replaces the name, label and annotation; label and annotation are set even when null. The
   * clash check runs only when the name actually changes and the category has a parent id, so
   * keeping the same name never clashes. An unknown id returns a new category with that id, marked
   * CATEGORY_NOT_FOUND.
   */
  @Override
  public CategoryInfo renameCategory(String repository, String catUID, String name, String label, String annotation) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      cat = reader.getCategory(catUID);
      if (cat==null) {
        errorCategoryNotFound(catUID);
        cat = new CategoryInfo();
        cat.setId(catUID);
        cat.setError(AbstractCategory.Error.CATEGORY_NOT_FOUND);
        return cat;
      }
      String currentName = cat.getName();
      cat.setName(name);
      if (!name.equals(currentName)) {
        String parentId = cat.getParentId();
        if (parentId!=null) {
          if (hasNameClash(cat)) {
            return cat;
          }
        }
      }
      cat.setLabel(label);
      cat.setAnnotation(annotation);
      writer.update(cat);
    } catch (StorageException e) {
      error("Unable to rename category: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * Sets the code as given, with no check on its value, and writes the category; an unknown id
   * returns null.
   */
  @Override
  public CategoryInfo setCategoryCode(String repository, String catUID, String code) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      cat = reader.getCategory(catUID);
      if (cat==null) {
        errorCategoryNotFound(catUID);
        return cat;
      }
      cat.setCode(code);
      writer.update(cat);
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * Attaches existing categories as subcategories of catUID. Ids already listed under the parent,
   * ids that are not found and categories whose name clashes with an existing subcategory are left
   * out. The remaining ids are added to the parent's id list, and each is moved under the parent
   * with move. If a move returns null, the method returns at once with the parent object in its
   * current state.
   */
  @Override
  public CategoryInfo addSubcategories(String repository, String catUID, List<String> subcatIds) throws CategoryAPIException {
    CategoryInfo parentCat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      parentCat = reader.getCategory(catUID);
      if (parentCat==null) {
        errorCategoryNotFound(catUID);
        return parentCat;
      }
      List<String> toAdd = new ArrayList<String>();
      CategoryInfo subcat;
      AbstractCategory.Error error;
      for (String subcatId : subcatIds) {
        if (!parentCat.getSubcatIds().contains(subcatId)) {
          subcat = reader.getCategory(subcatId);
          if (subcat==null) {
            logger.error("Subcategory " + subcatId + " not found");
            continue;
          }
          // checkForNameClash returns null when the subcategory's name is free under catUID; any
          // other value means a subcategory there already uses it.
          error = checkForNameClash(catUID, subcat.getName());
          if (error==null) {
            toAdd.add(subcatId);
          } else {
            logger.error("Subcategory " + subcat.getName() + " has same name as existing subcategory");
          }
        }
      }
      parentCat.getSubcatIds().addAll(toAdd);
      parentCat.setModified();
      CategoryInfo updatedParent;
      for (String subcatId : toAdd) {
        updatedParent = move(subcatId, parentCat.getId());
        if (updatedParent==null) {
          return parentCat;
        } else if (updatedParent.getError()!=null) {
        }
      }
    } catch (StorageException e) {
      error("Unable to update category: " + e.getMessage());
    } finally {
      close();
    }
    return parentCat;
  }

  /**
   * Detaches and deletes subcategories. Their ids are removed from the parent's list first, then
   * each one is deleted through deleteCategory, and the parent is written last, after the store
   * has been reopened.
   */
  @Override
  public CategoryInfo removeSubcategories(String repository, String catUID, List<String> subcatIds) throws CategoryAPIException {
    CategoryInfo cat = new CategoryInfo();
    try {
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      cat = reader.getCategory(catUID);
      if (cat==null) {
        errorCategoryNotFound(catUID);
        return cat;
      }
      cat.getSubcatIds().removeAll(subcatIds);
      for (String subcatId : subcatIds) {
        deleteCategory(repository, subcatId);
      }
      // deleteCategory closed the store: open it again
      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);
      writer.update(cat);
    } catch (StorageException e) {
      error("Unable to remove subCategories: " + e.getMessage());
    } finally {
      close();
    }
    return cat;
  }

  /**
   * Deletes the specified categories.
   * If the categories argument is null or empty, deletes <b>all the categories</b>.
   */
  @Override
  public void delete(String repository, Collection<String> catUIDs) throws CategoryAPIException {
    // With ids, each one is deleted separately through deleteCategory. Without ids, a writer is
    // opened in APPEND mode, and if the index has segment files, deleteAll removes every document;
    // an index without segments is left as it is. A StorageException is rethrown here as
    // CategoryAPIException instead of being passed to error().
    try {
        if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
          return;
        }
        if (catUIDs!=null && !catUIDs.isEmpty()) {
          for (String catUID : catUIDs) {
	      deleteCategory(repository, catUID);
          }
	} else {
          createWriter(repository, IndexWriterConfig.OpenMode.APPEND);
          if (!writer.hasSegmentFiles()) {
            return;
          }
          writer.deleteAll();
	}
    } catch (StorageException e) {
      throw new CategoryAPIException("Unable to delete all categories:" + e.getMessage());
    } finally {
      close();
    }
  }

  /**
   * Empties the store and returns the new root written by createCategoryStore. Because that call
   * opens the index in CREATE mode, the store is rebuilt even when delete fails.
   */
  @Override
  public CategoryInfo clearStore(String repository) throws CategoryAPIException {
    try {
      delete(repository, null);
    } catch (CategoryAPIException e) {
      // ignored; a new store is created below
    }
    return createCategoryStore(repository);
  }


  /**
   * Extends existing category trees with the category-building tools. params must ask to extend or
   * to generalise, which only the assert checks, and are placed in the build context. A null or
   * empty catUIDs means every non-root category in the store, and an empty list passed in is
   * filled in place. Each category is expanded with its subcategories, converted to Category_MR
   * and passed to extendCategory; a non-null result is written back with updateCategoryTree and
   * returned. CategoryBuilderException is rethrown as CategoryAPIException, while storage and
   * descriptor-parse errors go to error().
   */
  @Override
  public List<CategoryInfo> extendCategories(String repository, CategoryParams params, List<String> catUIDs) throws CategoryAPIException {
    List<CategoryInfo> extendedCategories = new ArrayList<CategoryInfo>();
    assert params.wantToExtend() || params.wantToGeneralize();
    CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
    config.setShowSubcatIds(false);
    config.setShowSubcats(true);

    try {
      CategoryBuildTools categoryBuildTools = new CategoryBuildTools(repository);
	  CategoryBuildContext context = categoryBuildTools.getContext();
	  context.setParams(params);

      createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

      if (catUIDs==null) {
	    catUIDs = new ArrayList<String>();
      }
      CategoryInfo cat;
      if (catUIDs.isEmpty()) {
        Iterator<CategoryInfo> catIt = reader.getCategories();
        while (catIt.hasNext()) {
   		  cat = catIt.next();
		  if (!cat.isRoot()) {
		    catUIDs.add(cat.getId());
		  }
        }
	  }

      for (int i=0 ; i<catUIDs.size() ; i++) {

        String catUID = catUIDs.get(i);
		assert !catUID.equals("__ROOT__");
        cat = categoryTreeContents(catUID, config, 0);
        if (cat==null) {
          logger.warn("Couldn't find category with id:" + catUID);
          continue;
		}
		Category_MR initialCatTree = new Category_MR(cat);
		Category_MR extendedCatTree = categoryBuildTools.extendCategory(initialCatTree);
        if (extendedCatTree!=null) {
          CategoryInfo extendedCatTreeAsInfo = extendedCatTree.toCategoryInfo();
          extendedCategories.add(extendedCatTreeAsInfo);
          updateCategoryTree(extendedCatTreeAsInfo);
        }
      }

    } catch (StorageException e) {
      error("Storage exception: " + e.getMessage());
    } catch (CategoryBuilderException e) {
      error("Can't build " + e);
      throw new CategoryAPIException(e.getMessage());
	} catch (DescriptorParseException e) {
      error("Error when parsing category description: " + e);
    } finally {
      close();
    }
    return extendedCategories;
  }


  /**
   * Bulk category building
   */

  @Override
  public CategoryBuilderAPI.BuildCategoriesResult buildCategories(String repository, CategoryParams params) throws CategoryAPIException {
    // Builds categories over the whole store starting at the root, first creating the store and
    // its root when getRootCategory finds none.
    CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
    CategoryInfo rootCategory = getRootCategory(repository, config);

    if (rootCategory == null) {
      rootCategory = createCategoryStore(repository);
    }
    
    return buildCategories(repository, rootCategory, params);
    
     
  }


  /**
   * Build a category from the basis of a term
   */

  @Override
  public CategoryInfo buildCategories(String repository, CategoryBuilderAPI.CategoryParams params, String term, String termType) throws CategoryAPIException{

      // Builds one category tree from a term and its type and places it under the root, creating
      // the root first when it is missing. When buildCategoryFromTerm returns null, nothing was
      // built and null is returned. Otherwise the tree is written under the root and returned as a
      // CategoryInfo. Storage, build and parse failures are passed to error(), after which null is
      // returned.
      CategoryInfo treeWithIds = null;
      CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();

      CategoryInfo rootCategory = getRootCategory(repository, config);
      if (rootCategory == null) {
          rootCategory = createCategoryStore(repository);
      }
      try {


          Category_MR parent = new Category_MR(rootCategory);

          CategoryBuildTools categoryBuildTools = new CategoryBuildTools(repository);
          createWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

          Category_MR catTree = categoryBuildTools.buildCategoryFromTerm(params, parent, term, termType);
          if (catTree == null) {
              return treeWithIds;
          }

          writer.writeOrUpdateCategoryTree(catTree, rootCategory);
          return catTree.toCategoryInfo();


      } catch (StorageException e1) {
          error("Unable to build categories" + e1.getMessage());
      } catch (CategoryBuilderException e) {
          error("Unable to build categories" + e.getMessage());
      } catch (DescriptorParseException e) {
          error("Unable to build categories" + e.getMessage());
      } finally {
          close();
      }
      return treeWithIds;
  }






  /**
   * Runs a bulk build from startCategory. Frequency-based and concept-model builds run
   * CategoryBuilder_byFrequency on the CategoryBuilder_MR context, and a start category other than
   * the root is reported through error(). Other modes call CategoryBuilder_MR.buildCategories from
   * startCategory. Both paths return how many categories were serialized: fewer than one gives an
   * empty result (0, 0); otherwise writeSerializedCategoriesToCategoryStore loads them into the
   * store. After a storage or build failure, null is returned.
   */
  @SuppressWarnings("null")
  CategoryBuilderAPI.BuildCategoriesResult buildCategories(String repository, CategoryInfo startCategory, CategoryParams params) throws CategoryAPIException {

    assert startCategory.getId()!=null;

    try {
        CategoryBuilder_MR categoryBuilder = new CategoryBuilder_MR(repository);
        createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true);

        int nbCategoriesSerialized = -1;

        if (params.createCategoriesByFrequency() || params.createCategoriesForConceptModel()) {
          if (!startCategory.isRoot()) {
          error("The start category for building categories by frequency must be the root category");
          }
          
          CategoryBuildContext context = categoryBuilder.getContext();
          CategoryBuilder_byFrequency freqBuilder = new CategoryBuilder_byFrequency(context);
          nbCategoriesSerialized  = freqBuilder.buildCategories(params);
          
        } else { 
          nbCategoriesSerialized = categoryBuilder.buildCategories(params, startCategory);
        }
       
        if (nbCategoriesSerialized<1) {
          return new CategoryBuilderAPI.BuildCategoriesResult(0, 0);
        }
        return writeSerializedCategoriesToCategoryStore(repository, params, startCategory);
    } catch (StorageException e) {
        error("Can't open category store: " + e);
    } catch (CategoryBuilderException e) {
        error("Build error: " + e.getMessage());
    } finally {
        close();
    }
    return null;
  }


  /**
   * Generalises the listed categories and rebuilds each changed tree. Each category is expanded
   * with its subcategories, the term-link reader is opened and generalize is called. If it reports
   * more than zero generalised descriptors, the term-link reader is closed, the tree is rebuilt
   * with reBuildCategoryTreeAfterBuild, the old category is deleted and the rebuilt tree is
   * written under the original parent. Returns the ids of the categories that were replaced; a
   * null or empty catUIDs does nothing.
   */
  public List<String> generalizeCategories(String repository, CategoryBuilderAPI.CategoryParams params, List<String> catUIDs) throws CategoryAPIException {
	  List<String> generalizedCatIds = new ArrayList<String>();
	  CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
	  config.setShowSubcatIds(false);
	  config.setShowSubcats(true);
	  try {

		  CategoryBuildTools categoryBuildTools = new CategoryBuildTools(repository);
		  createReader(repository);
		  createWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND);

		  if (catUIDs!=null && !catUIDs.isEmpty()) {

            CategoryInfo cat;
			for (int i=0 ; i<catUIDs.size() ; i++) {
              String catUID = catUIDs.get(i);

              cat = categoryTreeContents(catUID, config, 0);
              if (cat==null) {
                logger.warn("Couldn't find category with id:" + catUID);
                continue;
              }
			  Category_MR initialCatTree = new Category_MR(cat);
              Category_MR generalizedTree;
			  Category_MR generalizedCatTree;
			  initialCatTree.getIdsR();

			  categoryBuildTools.getContext().openTermLinkReader();
			  int nbDescriptorsGeneralized = categoryBuildTools.generalize(initialCatTree);
			  if (nbDescriptorsGeneralized>0) {
				  generalizedTree = initialCatTree;
				  categoryBuildTools.getContext().closeTermLinkReader();


				  generalizedCatTree = categoryBuildTools.reBuildCategoryTreeAfterBuild(generalizedTree);
			  	if (generalizedCatTree!=null) {
			  		generalizedCatIds.add(catUID);
			  		deleteCategory(repository, cat.getId());
			  		createReaderWriter(repository, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, true); // deleteCategory closed the store
			  		writeOrUpdateCategoryTree(generalizedCatTree, cat.getParentId());

			  	}



			  }



			}
		  }

	  } catch (StorageException e) {
		  error("Cannot generalize categories: " + e);
	  } catch (CategoryBuilderException e) {
	      error("Cannot generalize categories: " + e);
	  } catch (DescriptorParseException e) {
          error("Cannot generalize categories: " + e);
      } finally {
		  close();
	  }
	  return generalizedCatIds;
	  }


  /**
   * Runs q against the whole index, up to Integer.MAX_VALUE hits, and builds one page whose total
   * is the full hit count. Without a sort field, only hits inside the page window are loaded; with
   * one, every hit is loaded and ranked by handleSort. For each loaded hit, TokenSources recreates
   * the tokens of fieldName, from term vectors if present and otherwise by analysing the stored
   * text with StandardAnalyzer. The Highlighter then picks up to 10 best fragments, and those with
   * a positive score are added to the category as HTML-marked matches.
   */
  private PagedResult<CategoryInfo> pagedQuery(Query q, boolean showMatches, CategoryBuilderAPI.SearchCategoriesConfig config, int _pageNum, int _perPage, String fieldName) throws CategoryAPIException {
    List<CategoryInfo> categories = new ArrayList<CategoryInfo>();
    PagedResult<CategoryInfo> foundCategories = null;

    ConcurrentSkipListSet<AbstractCategory> topCats = setUpSorting(config);
    final boolean doSort = topCats != null;

    try {
      TopDocs hits = reader.getIndexSearcher().search(q, Integer.MAX_VALUE);

      int totalHits = hits.totalHits;
      foundCategories = new PagedResult<CategoryInfo>(totalHits, _perPage, _pageNum, PagedResult.lastPageNum(_perPage, totalHits));
      foundCategories.setList(categories);

      int maxItems = _perPage*_pageNum;
      int indexOfFirstItem = (_pageNum - 1) * _perPage;

      ScoreDoc[] scoreDocs = hits.scoreDocs;

      SimpleHTMLFormatter htmlFormatter = new SimpleHTMLFormatter();
      Highlighter highlighter = new Highlighter(htmlFormatter, new QueryScorer(q));
      Document doc;
      AbstractCategory cat;
      int docId;
      Analyzer analyzer = new StandardAnalyzer(StorageManagerLucene.LUCENE_VERSION);

      for (int i = 0; i<scoreDocs.length; i++) {
        if (!doSort) {
          if (i < indexOfFirstItem) {
            continue;
          } else if (i >= maxItems) {
            break;
          }
        }
        ScoreDoc scoreDoc = scoreDocs[i];
        docId = scoreDoc.doc;
        if (docId == Integer.MAX_VALUE) {
          continue;
        }
    	doc = reader.getIndexReader().document(docId);

        CategoryReaderLucene.Doc_DocId doc_docId = new CategoryReaderLucene.Doc_DocId();
        doc_docId.doc = doc;
        doc_docId.docId = docId;
        // In sorted mode, highlighting below also runs for hits that handleSort later evicts, so
        // matches are gathered for every hit and not only for those on the page.
        cat = categoryTreeContents(doc_docId, config, 0);
        if (doSort) {
          handleSort(topCats, cat, i, maxItems);
        }
        else {
          categories.add((CategoryInfo)cat);
        }
        if (showMatches) {
          String text  = doc.get(fieldName);
          TokenStream tokenStream = TokenSources.getAnyTokenStream(reader.getIndexReader(), docId, fieldName, analyzer);
          TextFragment[] frag = highlighter.getBestTextFragments(tokenStream, text, false, 10);
          for (int j = 0; j < frag.length; j++) {
            if ((frag[j] != null) && (frag[j].getScore() > 0)) {
              ((CategoryInfo)cat).addMatch(frag[j].toString());
            }

          }
        }

      }
      if (doSort) {
        int k=0;
        for (AbstractCategory topCat : topCats) {
          k++;
          if (k <= indexOfFirstItem) {
            continue;
          }
          categories.add((CategoryInfo)topCat);
        }
      }
    } catch (IOException e) {
      error("Unable to search for " + q.toString() + ":" + e.getMessage());
    } catch (InvalidTokenOffsetsException e) {
      error("Unable to search for " + q.toString() + ":" + e.getMessage());
    }

    if (doSort) {
      Collections.sort(foundCategories.getList(), topCats.comparator());
    }

    return foundCategories;
  }






  /**
   * For all top-level categories, compute the code based on their rank in the
   * the set of categories ordered according to a specified criterion,
   * and write them back into the index.
   * <p>
   * The set of top-level categories is defined by <code>getCategories</code>.
   */
  @Override
  public void autogenerateCategoryCodes(String repository, CategorySortConfig sortConfig) throws CategoryAPIException {
    // Top-level categories are fetched in pages of 10000 in the requested sort order, with
    // descriptors and subcategories shown, since each tree is written back whole. The rank keeps
    // counting across pages, so the first category of page 2 gets rank 10001. getCategories opens
    // and closes the store itself; after each fetch a reader and writer are reopened in APPEND
    // mode, each category derives its codes from its rank through autogenerateCodeR, and its tree
    // is written back under the root.
    GetCategoriesConfig config = new GetCategoriesConfig();
    config.setSortField(sortConfig.getSortField());
    config.setSortOrder(sortConfig.getSortOrder());
    config.setShowDescriptors(true);
    config.setShowSubcats(true);
    config.setShowNbDescriptorsR(false);

    int _pageNum = 1;
    int _perPage = 10000;
    int lastPage=-1;
    int topLevelCatRank = 1;
    try {
      // The do-while always fetches the first page. The last page number it reports bounds the
      // loop, which continues while the next page number is not above it.
      do {
        PagedResult<CategoryInfo> topLevelCats = getCategories(repository, config, _pageNum, _perPage);
        lastPage = topLevelCats.getLastPage();
        createReaderWriter(repository, IndexWriterConfig.OpenMode.APPEND, true);
        for (CategoryInfo topLevelCat : topLevelCats.getList()) {
	      topLevelCat.autogenerateCodeR(topLevelCatRank++);
	      writeOrUpdateCategoryTree(topLevelCat, "__ROOT__");
        }
        close();
      } while (++_pageNum <=(lastPage));
    } catch (StorageException e) {
      throw new CategoryAPIException(e);
    }
  }

  /**
   * Returns an empty string when the repository has no category store index. Otherwise
   * ScorerSPSSMLBuilder produces the SPSSML for the requested page of categories, with
   * linguisticResourcesSPSSML passed along. A storage failure during the check is rethrown as
   * CategoryAPIException.
   */
  @SuppressWarnings("null")
  @Override
  public String exportCategories(String repository, CategoryBuilderAPI.ExportCategoriesConfig exportParams, String  linguisticResourcesSPSSML,int _pageNum, int _perPage) throws CategoryAPIException {
    try {
      if (!CategoryStoreTools.categoryStoreIndexExists(repository)) {
        return "";
      }
    } catch (StorageException e) {
      throw new CategoryAPIException(e);
    }
    ScorerSPSSMLBuilder spssmlBuilder = new ScorerSPSSMLBuilder();
    return spssmlBuilder.exportCategoriesToSPSSML(repository, exportParams, linguisticResourcesSPSSML, _pageNum,  _perPage);

  }

  // Helper class to get a category's prefix and suffix from its name (prefix being everything in the name
  // up to the last separator)
  static class PrefixAndSuffix {
    /**
     * Both parts start as empty strings, and getPrefixAndSuffix only ever assigns substrings to
     * them, so neither getter returns null.
     */
    String prefix = "";
    String suffix = "";

    public String getPrefix() {
      return prefix.toString();
    }

    public String getSuffix() {
      return suffix.toString();
    }
  }

  /**
   * Splits name at the last pathSeparator. Examples with a backslash separator: "a\b\c" gives
   * prefix "a\b" and suffix "c"; "c" gives an empty prefix and suffix "c"; "\c" gives an empty
   * prefix and suffix "c"; "a\" gives prefix "a" and an empty suffix.
   */
  static PrefixAndSuffix getPrefixAndSuffix(String name, char pathSeparator) {
    PrefixAndSuffix ps = new PrefixAndSuffix();
    int i = name.lastIndexOf(pathSeparator);
    if (i==-1) {
      ps.suffix = name;
    } else if (i==0) {
      ps.suffix = name.substring(1);
    } else {
      ps.prefix = name.substring(0, i);
      ps.suffix = name.substring(i+1);
    }
    return ps;
  }

  /**
   * Returns everything before the last separator, or "" when there is none; a leading separator
   * also yields "" through substring(0, 0). Example: "A\B\C" gives "A\B". The legacy import
   * compares this prefix with full category names to find a parent.
   */
  static String getPrefix(String name, char pathSeparator) {
    int i = name.lastIndexOf(pathSeparator);
    if (i<0) {
      return "";
    }
    return name.substring(0, i);
  }


  /**
   * Imports a set of categories from an SPSS Modeler Text Analytics SPSSML file.
   * @return the newly added categories
   *
   * @throws CategoryAPIException
   */
  @Override
  public List<CategoryInfo> importCategories(String repository, ImportCategoriesConfig importParams, String spssml) throws CategoryAPIException {
	  // With overwrite set, an existing store is cleared first, and clearStore leaves a new root.
	  // The SPSSML is read in the v18 hierarchical format unless importParams asks for the legacy
	  // one. A SPSSMLFormatException from the v18 handler switches to the legacy reader instead of
	  // failing. Either way the categories are created through createCategories, whose returned
	  // list is the result.
	  if (importParams.isOverwriteExistingCategories()) {
		try {
		  if (CategoryStoreTools.categoryStoreIndexExists(repository)) {
		    clearStore(repository);
		  }
		} catch (StorageException e1) {
		  throw new CategoryAPIException("Unable to import categories: " + e1);
		}
	  }

	  List<CategoryInfo> categoriesToCreate = new ArrayList<CategoryInfo>();

	// Support for categories imported from a SPSSML taxonomy in the form of an XML hierarchy
	  boolean v18format = !importParams.isLegacyFormat();
	  if (v18format) {
		try {
			CategoryImportSPSSMLHandler handler = new CategoryImportSPSSMLHandler(importParams);
	        handler.loadFromSpssml(spssml);
		    categoriesToCreate = handler.getImportedCategories();
		    logger.debug("v18 format ==> Import nb categories: " + categoriesToCreate.size());

		    return createCategories(repository, categoriesToCreate);

		} catch (CategoryImportSPSSMLHandler.SPSSMLFormatException e) {
		    v18format = false;
		}
	  }

	// If the file format doesn't appear to be valid v18, use the legacy importer
	  if (!v18format) {
	    // Legacy path: the document is parsed by the Xerces-based reader with descriptors
	    // referenced by IDREF, and only lex groups whose role is "TAXONOMY" supply categories.
	    // Levels of the hierarchy are given in the names, separated by backslashes, and are
	    // rebuilt with a stack that holds the chain from the current top-level category down to
	    // the most recently imported one.
	    SPSSMLRawBean spssmlBean = new SPSSMLRawBean();
	    BufferedReader reader = new BufferedReader(new StringReader(spssml));
	    SPSSMLXercesReader spssmlxercesreader = new SPSSMLXercesReader(SPSSMLXercesReader.DescriptorRefMode.IDREF);

	    try {
	      spssmlxercesreader.readSPSSML(reader, spssmlBean);
	      List<SPSSMLTextModelBean> textModelBeans = spssmlBean.getTextModels();
	      for (SPSSMLTextModelBean textmodelBean: textModelBeans) {
	        for (SPSSMLLexGroupBean lexGroup : textmodelBean.getLexGroups()) {

	          if (lexGroup.getRole().equals("TAXONOMY")) {
	        	// Avoid recursion when adding the imported categories to their parent categories
	        	ArrayDeque<Category_MR> stack = new ArrayDeque<>();
	          	List<Category_MR> importedCategories = new ArrayList<>();	

	            Category_MR importedCategory;
	            Category_MR parentCat;
	            String importedCatName;
	            String importedCatPrefix;

	          	// Worked example for the stack: names A, A\B, A\B\C and A\D arrive in that order.
	          	// A has no prefix, so the stack is cleared to [A] and A is top-level. A\B has
	          	// prefix A, which matches the top, so it goes under A and the stack becomes [A\B,
	          	// A]. A\B\C goes under A\B. A\D pops A\B\C and A\B until A is on top, then goes
	          	// under A.
	          	for (SPSSMLCategoryBean categoryBean : lexGroup.getCategories()) {
	          	  importedCategory = Category_MR.fromSPSSML(categoryBean);
	              importedCatName = importedCategory.getName();
	              importedCatPrefix = getPrefix(importedCatName, '\\');
	              if (importedCatPrefix.isEmpty()){
			      	while (!stack.isEmpty()){
			      		stack.pop();
	      			}
			      	stack.push(importedCategory);
			      	importedCategories.add(importedCategory);

			      }
			      else {
			    	// Get the imported category's parent and add the imported category to the parent's subcats 
		        	while (!stack.isEmpty() && !(stack.peek().getName()).equals(importedCatPrefix)) {
                     stack.pop();
                	}
		        	// A parent must appear before its children, and its full name must equal the
		        	// child's prefix. If no entry on the stack matches, the stack empties and the
		        	// category is imported as a top-level category.
		        	parentCat = stack.peek();
		        	if (parentCat == null)
		        		importedCategories.add(importedCategory);
		        	else
		        		parentCat.addSubcat(importedCategory); 
		        	// Put the newly imported category on top of the stack
		        	stack.push(importedCategory);
			  		
			      }
	          	
		          }
	          	// Only top-level entries are listed here; nested ones are attached to their
	          	// parents through addSubcat. categoriesToCreate keeps collecting across every
	          	// taxonomy group of every text model, and each group starts with its own stack.
	          	for (Category_MR importedCat1 : importedCategories) {
	          	  CategoryInfo importedCategoryInfo = importedCat1.toCategoryInfo();
	          	  categoriesToCreate.add(importedCategoryInfo);
	          	}
	          }  
	      	}
	      }
	      logger.debug("v17_18 format ==> Import nb categories: " + categoriesToCreate.size());
	      return createCategories(repository, categoriesToCreate);
	    } catch (SPSSMLHelperException e) {
	      throw new CategoryAPIException(e);
	    } catch (DescriptorParseException e) {
	      throw new CategoryAPIException(e);
        }
	  }
	  return categoriesToCreate;
  }
}
