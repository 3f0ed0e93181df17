/*
 * Lists, one page at a time, the documents that match a user's selection of categories,
 * descriptors, terms, types or TL terms and types, and returns a document's text with its matches
 * highlighted, all read from Lucene stores under a repository directory. Category and descriptor
 * queries group match records by document number, then getCatDocInfos_V3 picks a sort strategy
 * that pages those numbers, builds snippets through getTextforMatches and attaches category ids
 * and paths. Term and type queries leave paging and text sorting to the extraction or TLA reader.
 * The three reader fields are shared state: the create methods build them lazily and open them,
 * and close() closes and nulls them, so later helpers build them again.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Field;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI.DataDisplaySortConfig.Order;
import com.ibm.spss.textanalytics.extractor.DocFragment;
import com.ibm.spss.textanalytics.extractor.DocFragmentComparatorFactory;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocMatchInfo;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReader;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;

/**
 * <p>
 * The data display API defines methods to deal with data for support scoring APIs 
 * to display tasks, in order to implement high level GUI features. This has a lucene backend
 *
 */
public class DataDisplayAPI_Lucene implements DataDisplayAPI {
	static final Logger logger = Logger.getLogger(DataDisplayAPI_Lucene.class);
	/**
	 * Joins two category names or paths into a single map key in the pair counting inside
	 * getCatDocInfos.
	 */
	public static final char PATH_PAIR_KEY_SEPARATOR = '\t';
	public static boolean SHOW_CATEGORY_PATHS = true;
	
	/**
	 * Built lazily by createDocumentMatchReader and nulled by close(); addCategoryInfoToDocInfo
	 * needs it to be open.
	 */
	private DocumentMatchReader documentMatchReader;
	private ExtractionReaderLucene extractionReader;
	private TLAReaderLucene tlaReader;
	/**
	 * Set by the constructor and again by createDocumentMatchReader; the text helpers use it to
	 * rebuild the extraction or TLA reader after close() has nulled it.
	 */
	private String repository;
	/**
	 * Create a new data display API object
	 * @param repository the storage directory
	 */
	public DataDisplayAPI_Lucene(String repository) {
	    
	    this.repository = repository;
	}

	
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForCategories(String repository, DataDisplayConfig config, List<String> userSelectedCatUIDs, int _pageNum,
			int _perPage, ExtractionIndexReaderLucene leadtermIndexReader) throws DataDisplayAPIException {

		// Returned unchanged only if the work below fails before the reassignment; error() throws
		// in that case, so callers see the exception rather than this empty page.
		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1); // min page starts at 1
		try {
			createDocumentMatchReader(repository);
			Map<String,Set<DocMatchInfo>> docId2matches = new HashMap<>();
			// Relevance is only looked up when the config asks for it, exactly one category is
			// selected and the relevance store exists; with several categories one document could
			// carry several relevance values.
			boolean doRelevance = config.isShowRelevance() && userSelectedCatUIDs.size()==1 && CatDocRelevanceReaderLucene.storeExists(repository);
			CatDocRelevanceReaderLucene relevanceReader = null;
			String relevance = null;
			if (doRelevance){
				relevanceReader = new CatDocRelevanceReaderLucene(repository);
				relevanceReader.open();
			}
			// Groups every match from every selected category under its document number, so a
			// document found through two categories keeps both match records in its set.
			for (String catId:userSelectedCatUIDs) {
				for (DocMatchInfo match: documentMatchReader.getDocMatchesForCategory(catId)) {
					String docId = match.getDocId();
					if (doRelevance){
						relevance = relevanceReader.getRelevance(catId, docId);
						if (relevance != null){
							match.setRelevance(relevance);
						}
					}
					Set<DocMatchInfo> matchesForDoc = docId2matches.get(docId);
					if (matchesForDoc == null) {
						matchesForDoc = new HashSet<DocMatchInfo>();
						docId2matches.put(docId, matchesForDoc);
					}					
					matchesForDoc.add(match);
				}
			}
			// The relevance store is closed before paging, since all the values it supplies are
			// already copied into the match records.
			if (doRelevance){
				relevanceReader.close();
			}
			logger.info("docId2matches size: " + docId2matches.size());
			// getCatDocInfos_V3 sorts and pages the grouped matches and attaches categories; it
			// returns only the rows of the requested page.
			result = getCatDocInfos_V3(repository, config, _pageNum, _perPage, docId2matches, leadtermIndexReader);
			if (doRelevance){
				// Copies each row's relevance from its single match record; with one selected
				// category, each document's set is expected to hold exactly one record.
				for (DocInfoWithCats docInfoWithCats:result.getList()){
					String docId = docInfoWithCats.getDocId();
					Set<DocMatchInfo> docMatchInfos = docId2matches.get(docId);
					assert(docMatchInfos.size()==1);
					DocMatchInfo docMatchInfo = docMatchInfos.iterator().next();
					docInfoWithCats.setRelevance(docMatchInfo.getRelevance());
				}
			}

		} catch (StorageException e) {
			error("Unable to get DocInfoWithCats for categories : " + e.getMessage());
		} finally {
			// Runs on success and on failure alike, so the readers never stay open after this call
			// returns or throws.
			close();
		}
		return result;
	}

	
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForDescriptors(String repository, DataDisplayConfig config,
			String userSelectedCatUID, List<String> userSelectedDescriptors, int _pageNum, int _perPage, ExtractionIndexReaderLucene leadtermIndexReader)
			throws DataDisplayAPIException {
		// On a storage failure this page, with its empty list, is what gets returned, since the
		// failure is only logged at debug level and not rethrown.
		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
		try {
			createDocumentMatchReader(repository);
			List<DocInfoWithCats> catDocInfos = new ArrayList<DocInfoWithCats>();
			result.setList(catDocInfos);
			Map<String,Set<DocMatchInfo>> docId2matches = new HashMap<>();
			// Each selected descriptor adds its matches to the set of the matching document, the
			// same way categories are grouped above.
			for (String descriptor:userSelectedDescriptors) {
				for (DocMatchInfo match: documentMatchReader.getDocMatchesForDescriptor(descriptor)) {
					String docId = match.getDocId();
					Set<DocMatchInfo> matchesForDoc = docId2matches.get(docId);
					if (matchesForDoc == null) {
						matchesForDoc = new HashSet<DocMatchInfo>();
						docId2matches.put(docId, matchesForDoc);
					}					
					matchesForDoc.add(match);
				}
			}
			logger.info("docId2matches size: " + docId2matches.size());
			result = getCatDocInfos_V3(repository, config, _pageNum, _perPage, docId2matches, leadtermIndexReader);
		} catch (StorageException e) {
			logger.debug("Unable to get DocInfoWithCats for descriptors : " + e.getMessage());
		} finally {
			close();
		}
		return result;

	}
	
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTerms(String repository, DataDisplayAPI.DataDisplayConfig config, Collection<String> termList, int _pageNum, int _perPage)
	throws DataDisplayAPIException
	{
		// The flag true selects term lookup; the next method passes false for type lookup through
		// the same helper.
		return getMatchingDocInfoForTermsOrTypes(repository, true, config, termList, _pageNum, _perPage);
	}
	
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTypes(String repository, DataDisplayAPI.DataDisplayConfig config, Collection<String> typeList, int _pageNum, int _perPage)
	throws DataDisplayAPIException
	{
		return getMatchingDocInfoForTermsOrTypes(repository, false, config, typeList, _pageNum, _perPage);
	}
	
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTerms(String repository, 
			DataDisplayAPI.DataDisplayConfig config, Collection<String> termList, int _pageNum, int _perPage)
	throws DataDisplayAPIException
	{
		// Same split as above, but routed to the TLA reader instead of the extraction reader.
		return getMatchingDocInfoForTLTermsOrTLTypes(repository, true, config, termList, _pageNum, _perPage);
	}
	
	@Override
	public PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTypes(String repository, 
			DataDisplayAPI.DataDisplayConfig config, Collection<String> typeList, int _pageNum, int _perPage)
	throws DataDisplayAPIException
	{
		return getMatchingDocInfoForTLTermsOrTLTypes(repository, false, config, typeList, _pageNum, _perPage);
	}

	/**
	 * Maps the config's sort onto the reader-side text sort: document gives AtoZ or ZtoA,
	 * documentUserId gives the user id variants, and any other field gives NONE. An order other
	 * than ascending picks the descending variant.
	 */
	private DocTextSort setUpSort(DataDisplayConfig config){
		
		DocTextSort documentSort = DocTextSort.NONE;
		if (config.sortField == Field.document){
			documentSort = (config.sortOrder == Order.ascending ?
					DocTextSort.AtoZ : DocTextSort.ZtoA);
		}
		else if (config.sortField == Field.documentUserId) {
			documentSort = (config.sortOrder == Order.ascending ?
					DocTextSort.userID_AtoZ : DocTextSort.userID_ZtoA);
		}
		return documentSort;

	}
	
	private PagedResult<DocInfoWithCats> getMatchingDocInfoForTermsOrTypes(String repository,
			boolean isTerms,
			DataDisplayAPI.DataDisplayConfig config, Collection<String> items, int _pageNum, int _perPage)
	throws DataDisplayAPIException
	{
		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
		// Returning here keeps an empty selection from ever reaching makeStringExpression.
		if (items.isEmpty()) { // no selection, no document (an empty expression would match them all)
			result.setList(new ArrayList<DocInfoWithCats>());
			return result;
		}
		// config.isOR() decides whether the items are combined as alternatives or as a
		// conjunction.
		String ORexpression = LuceneUtils.makeStringExpression(items, config.isOR());
		logger.info("Expression:" + ORexpression); 
		try {
			createExtractionReader(repository);
			int perPagForDocs = _perPage;
			int pageNumForDocs = _pageNum;
			DocTextSort documentSort = setUpSort(config);
			boolean sortByCategory = config.sortField == Field.nbCategory;

			// The reader cannot sort by category count, so it is asked for every matching document
			// in one page and the page is cut out locally after sorting.
			if (sortByCategory) {  // sort by nb cat is done here, so fetch all docs at once
				documentSort = DocTextSort.NONE;				
				perPagForDocs = Integer.MAX_VALUE;
				pageNumForDocs = 1;
			}
			PagedResult<DocInfo> docInfos = null;
			if (isTerms) {		
				docInfos = extractionReader.getDocsForTerm(perPagForDocs, pageNumForDocs, 
						ORexpression, documentSort );
			}
			else {
				docInfos = extractionReader.getDocsForType(perPagForDocs, pageNumForDocs, 
						ORexpression,documentSort );					
			}
			logger.info("Total Elem: " + docInfos.getTotalElem());
			result.setTotalElem(docInfos.getTotalElem());
			// The last page is computed from the caller's page size, not from perPagForDocs, so it
			// stays correct when every document was fetched at once.
			result.setLastPage(PagedResult.lastPageNum(_perPage,result.getTotalElem()));
			List<DocInfoWithCats> docInfoWithCatsList = addCategoryInfoToDocInfos(repository, config, docInfos.getList());
			
			if (sortByCategory) { // sort by nb cat and cut out the requested page
				Collections.sort(docInfoWithCatsList, config.sortOrder == Order.ascending ?
						DocInfoWithCats.BY_NB_CATS_ASCENDING : DocInfoWithCats.BY_NB_CATS_DESCENDING);
				int maxDocs = docInfoWithCatsList.size();
				List<DocInfoWithCats> page = new ArrayList<DocInfoWithCats>(_perPage);
				// The positions run from 1: page 3 at 20 per page covers documents 41 to 60 and
				// reads list indexes 40 to 59, stopping early if fewer documents matched.
				for (int nthdoc = (_pageNum -1)*_perPage + 1; nthdoc <= _perPage*_pageNum && nthdoc<= maxDocs; nthdoc++){
					DocInfoWithCats docInfoWithCats = docInfoWithCatsList.get(nthdoc -1);
					page.add(docInfoWithCats);
				}
				docInfoWithCatsList = page;
			}

			result.setList(docInfoWithCatsList);
			close(); // also forgets the readers, which the document text methods create again
		} catch (StorageException e) {
			// Unlike the category and descriptor queries, a failure here skips close(), which only
			// runs on the success path above.
			throw new DataDisplayAPIException(e);
		} 
		
		return result;
	}
	
	/**
	 * Helper method to get TLA-enhanced DocInfo data
	 * @param isTerms true if items are terms, otherwise types
	 * @param repository The storage directory
	 * @param config Data display config
	 * @param items Terms/types
	 * @param _pageNum Page number for this chunk of data
	 * @param _perPage Size of the page for this chunk of data
	 * @return A paged list of DocInfoWithCats data
	 */
	private PagedResult<DocInfoWithCats> getMatchingDocInfoForTLTermsOrTLTypes(String repository,
			boolean isTerms,
			DataDisplayAPI.DataDisplayConfig config, Collection<String> items, int _pageNum, int _perPage)
	throws DataDisplayAPIException
	{
		// Mirrors getMatchingDocInfoForTermsOrTypes, except that it has no local sort by category
		// count, so every sort is handed to the TLA reader through setUpSort.
		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1);
		if (items.isEmpty()) { // no selection, no document (an empty expression would match them all)
			result.setList(new ArrayList<DocInfoWithCats>());
			return result;
		}
		String ORexpression = LuceneUtils.makeStringExpression(items, config.isOR());
		logger.info("Expression:" + ORexpression); 
		try {
			createTLAReader(repository);
			DocTextSort documentSort = setUpSort(config);

			PagedResult<DocInfo> docInfos = isTerms ? 
				tlaReader.getDocsForTerm(_perPage, _pageNum,
					ORexpression,  documentSort ) :
						tlaReader.getDocsForType(_perPage, _pageNum,
								ORexpression, documentSort );
			// Categories are added before the totals are set; if that step fails, the exception
			// leaves the method before the totals are filled in.
			List<DocInfoWithCats> docInfoWithCatsList = addCategoryInfoToDocInfos(repository, config, docInfos.getList());
			result.setList(docInfoWithCatsList);
			result.setTotalElem(docInfos.getTotalElem());
			result.setLastPage(PagedResult.lastPageNum(_perPage,result.getTotalElem()));
			close(); // also forgets the readers, which the document text methods create again

		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		} 
		
		return result;
	}
	


/**
 * Create a DocumentMatchReader via the input directory
 * @param storageDir The directory where the document matches file is located
 * @throws StorageException 
 */
	public void createDocumentMatchReader(String storageDir) throws StorageException {
		// Remembering the directory here lets the text helpers rebuild the extraction and TLA
		// readers after close() has nulled them.
		this.repository = storageDir;
		// An existing reader is reused as it is, even if storageDir differs from the one it was
		// built with; open() runs on every call.
		if (documentMatchReader == null) {
			documentMatchReader = new DocumentMatchReaderLucene(storageDir);
		}
		documentMatchReader.open();
	}

	public void createExtractionReader(String repository) throws StorageException {
		// The storage path is set only when the reader is first built, so a later call with
		// another repository still opens the first path until close() clears the field.
		if (getExtractionReader() == null) {
			setExtractionReader(new ExtractionReaderLucene());
			getExtractionReader().setStoragePath(repository);
		}
		getExtractionReader().open();
	}
	
	public void createTLAReader(String repository) throws StorageException {
		if (getTlaReader() == null)
		{
			setTlaReader(new TLAReaderLucene());
			getTlaReader().setStoragePath(repository);
		}
		getTlaReader().open();
	}
/**
 * Close the reader and writer
 * @return true if data readers successfully closed; false if an exception occurred
 */
	public boolean close() {
		// Closes each non-null reader in turn, then nulls all three so the next create call builds
		// fresh ones. If any close throws, the remaining closes are skipped, the fields keep their
		// values and false is returned.
		try {
			if (documentMatchReader != null) {
				documentMatchReader.close();
			}
			if (getExtractionReader() != null) {
				getExtractionReader().close();
			}
			if (getTlaReader() != null) {
				getTlaReader().close();
			}
			documentMatchReader = null;
			setExtractionReader(null);
			setTlaReader(null);
			return true;
		} catch (StorageException e) {
			logger.error("Unable to close readers/writers: " + e);
			return false;
		}
	}

	/**
	 * Logs the message, closes the document match reader while ignoring any failure there, and
	 * then throws in every case, so a call to it ends the calling method.
	 */
	protected void error(String msg) throws DataDisplayAPIException {
		logger.error(msg);
		try {
			documentMatchReader.close();
		} catch (StorageException e) {
			// ignore
		}
		throw new DataDisplayAPIException(msg);
	}
	
	private PagedResult<DocInfoWithCats> getCatDocInfos_V3(String repository, DataDisplayConfig config,  
			int _pageNum, int _perPage, 
			Map<String,Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		
		PagedResult<DocInfoWithCats> result = null;
		// The category and nbCategory fields share one strategy, which sorts by the number of
		// categories in both cases; a field without a case of its own falls through to the
		// unsorted listing.
		switch (config.getSortField()){
		
		case document:
		case documentUserId:
			result = getCatDocInfos_sortedByDocument(repository, config, _pageNum, _perPage,
					docId2matches, leadtermIndexReader);
			break;
		case category:
		case nbCategory:
			result = getCatDocInfos_sortedByCategory(repository, config, _pageNum, _perPage,
					docId2matches, leadtermIndexReader);
			break;
		case relevance:
			result = getCatDocInfos_sortedByRelevance(repository, config, _pageNum, _perPage,
					docId2matches, leadtermIndexReader);
			break;
		default:
			result = getCatDocInfos_noSort(repository, config, _pageNum, _perPage,
					docId2matches,  leadtermIndexReader);
			break;
		}
		// Copies relevance from each row's match record, but stops at the first document holding
		// more than one record, so the rows after it keep no relevance.
		if (config.isShowRelevance() && CatDocRelevanceReaderLucene.storeExists(repository)) {
			for (DocInfoWithCats docInfoWithCats:result.getList()){
				String docId = docInfoWithCats.getDocId();
				Set<DocMatchInfo> docMatchInfos = docId2matches.get(docId);
				if (docMatchInfos.size() == 1) {
					DocMatchInfo docMatchInfo = docMatchInfos.iterator().next();
					docInfoWithCats.setRelevance(docMatchInfo.getRelevance());

				} else {
					// give up
					break;
				}

			}	
		}
		// Recomputes the last page from the total set by setupPagedResult, overriding whatever the
		// chosen strategy stored.
		result.setLastPage(PagedResult.lastPageNum(_perPage,result.getTotalElem()));
		return result;
	}
	
	/**
	 * Builds an empty page whose total is the number of distinct matching documents. The last page
	 * rounds up: 25 documents at 10 per page gives (25 + 9) / 10 = 3, and no documents gives 0.
	 */
	private PagedResult<DocInfoWithCats> setupPagedResult(int _pageNum, int _perPage,
			Map<String, Set<DocMatchInfo>> docId2matches){
		
		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1); // min page starts at 1
		List<DocInfoWithCats> catDocInfos = new ArrayList<DocInfoWithCats>();
		result.setList(catDocInfos);
		int nbDocIds = docId2matches.keySet().size();
		result.setTotalElem(nbDocIds);
		int totalPage = (nbDocIds + _perPage - 1) / _perPage;
		result.setLastPage(totalPage);	
		return result;
	}
	
	private PagedResult<DocInfoWithCats> getCatDocInfos_noSort(String repository,
			DataDisplayConfig config, int _pageNum, int _perPage,
			Map<String, Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {

		assert(config.getSortField() == Field.NONE);
		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
		List<DocInfoWithCats> catDocInfos = result.getList();
		// The order is whatever the HashMap key set yields, so this listing follows no particular
		// document order.
		List<String> docIds = new ArrayList<String>(docId2matches.keySet());
	 
		try {
			List<DocInfo> docInfos = new ArrayList<DocInfo>();
			IndexReader indexReader = leadtermIndexReader.getReader();
			for (int nthdoc = (_pageNum -1)*_perPage + 1; nthdoc <= _perPage*_pageNum && nthdoc<= docIds.size(); nthdoc++){
				// The map keys are decimal strings used directly as document numbers in the
				// leadterm Lucene index; the stored field "docid" holds the user's own document
				// id.
				int docid = Integer.parseInt(docIds.get(nthdoc -1));
				Document doc = indexReader.document(docid);
				String userDocid = doc.get("docid");
				boolean useBestHighlight = true;
				String hightlightedSnippet = getTextforMatches(docid, useBestHighlight,
						docId2matches, leadtermIndexReader);
				docInfos.add(new DocInfo(nthdoc, Integer.toString(docid), userDocid, hightlightedSnippet));

			}
			 catDocInfos.addAll(addCategoryInfoToDocInfos(repository, config, docInfos));
		} catch (IOException e) {
			logger.debug(e.toString());
			throw new StorageException(e);
		} 
		return result;
	}
	
	private PagedResult<DocInfoWithCats> getCatDocInfos_sortedByRelevance(String repository,
			DataDisplayConfig config, int _pageNum, int _perPage,
			Map<String, Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader)
			throws StorageException {

		assert(config.getSortField() == Field.relevance);
		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
		List<DocInfoWithCats> catDocInfos = result.getList();
		List<String> docIds = new ArrayList<String>(docId2matches.keySet());
	 	
		try {
			List<DocInfo> docInfos = new ArrayList<DocInfo>();
			IndexReader indexReader = leadtermIndexReader.getReader();
			// With the assertion above, this test always holds here; matches for the page are
			// sorted first and only the page's documents are read from the index.
			if (config.getSortField() == Field.relevance) {
				List<DocMatchInfo> docMatchInfosForCat = new ArrayList<DocMatchInfo>();
				for (String docId:docIds){
					Set<DocMatchInfo> matches = docId2matches.get(docId);
					assert(matches.size() == 1);
					docMatchInfosForCat.addAll(matches);
				}
				// Descending uses BY_DECREASING_RELEVANCE as it is; any other order uses its
				// reverse, giving increasing relevance.
				Collections.sort(docMatchInfosForCat, 
						config.getSortOrder() == Order.descending ? DocMatchInfo.BY_DECREASING_RELEVANCE 
								: Collections.reverseOrder(DocMatchInfo.BY_DECREASING_RELEVANCE));
				// The index runs from 0 here, so the rank passed to DocInfo is i + 1: page 2 at 10
				// per page gives ranks 11 to 20.
				for (int i = (_pageNum -1)*_perPage; i < _perPage*_pageNum && i< docMatchInfosForCat.size(); i++){
					DocMatchInfo matchInfo = docMatchInfosForCat.get(i);
					int docid = Integer.parseInt(matchInfo.getDocId());
					Document doc = indexReader.document(docid);
					String userDocid = doc.get("docid");
					boolean useBestHighlight = true;
					String hightlightedSnippet = getTextforMatches(docid, useBestHighlight,
							docId2matches, leadtermIndexReader);
					docInfos.add(new DocInfo(i+1, Integer.toString(docid), userDocid, hightlightedSnippet));					
				}
				catDocInfos.addAll(addCategoryInfoToDocInfos(repository, config, docInfos));
			} 
		} catch (IOException e) {
			logger.debug(e.toString());
			throw new StorageException(e);
		} 
		return result;
	}
	


	
	private PagedResult<DocInfoWithCats> getCatDocInfos_sortedByDocument(String repository,
			DataDisplayConfig config, int _pageNum, int _perPage,
			Map<String, Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {

		assert(config.getSortField() == Field.document || config.getSortField() == Field.documentUserId);
		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
		List<DocInfoWithCats> catDocInfos = result.getList();
		List<String> docIds = new ArrayList<String>(docId2matches.keySet());
		logger.debug("getCatDocInfos_sortedByDocument : _pageNum="+_pageNum+" _perPage="+_perPage+" config="+config.toJSON());
	 
		try {
			List<DocInfo> docInfos = new ArrayList<DocInfo>();
			IndexReader indexReader = leadtermIndexReader.getReader();
			if (config.getSortField() == Field.document || config.getSortField() == Field.documentUserId) {
				List<DocFragment> documents = new ArrayList<DocFragment>();
				// Every matching document is highlighted, not just those on the page, because
				// sorting by text needs the text of all of them.
				for (String docId:docIds) {
					int docIdint = Integer.parseInt(docId);
					Document doc = indexReader.document(docIdint);
					boolean useBestHighlight = true;
					String hightlightedSnippet = getTextforMatches(docIdint, useBestHighlight,
							docId2matches, leadtermIndexReader);
					String userDocid = doc.get("docid");
					DocFragment fragment = new DocFragment(hightlightedSnippet, docIdint, userDocid);
					documents.add(fragment);  
				}
				// AtoZ is the default, so a document sort with an order other than descending ends
				// up ascending.
				DocTextSort docTextSort = DocTextSort.AtoZ;
				if (config.getSortField() == Field.document) {
					if (config.getSortOrder() == Order.descending) {
						docTextSort = DocTextSort.ZtoA;
					}
				} else if (config.getSortField() == Field.documentUserId) {
					docTextSort = config.getSortOrder() == Order.ascending ?
					         DocTextSort.userID_AtoZ : DocTextSort.userID_ZtoA;
				}
				// Compares fragments by their highlighted text or user id using English as the
				// language, whatever the language of the documents.
				Comparator<DocFragment> fragmentComparator = DocFragmentComparatorFactory.getComparator(docTextSort, Language.en);
				Collections.sort(documents, fragmentComparator);
				for (int nthdoc = (_pageNum -1)*_perPage + 1; nthdoc <= _perPage*_pageNum && nthdoc<= docIds.size(); nthdoc++){
					DocFragment doc = documents.get(nthdoc -1);
					int docid = doc.getDocNum();
					String userDocid = doc.getDocId();
					docInfos.add(new DocInfo(nthdoc, Integer.toString(docid), userDocid, doc.getTextWithTags()));
				}
				catDocInfos.addAll(addCategoryInfoToDocInfos(repository, config, docInfos));
			} 
		} catch (IOException e) {
			logger.debug(e.toString());
			throw new StorageException(e);
		} 
		return result;
	}


	private PagedResult<DocInfoWithCats> getCatDocInfos_sortedByCategory(String repository,
			DataDisplayConfig config, int _pageNum, int _perPage,
			Map<String, Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {

		assert(config.getSortField() == Field.nbCategory || config.getSortField() == Field.category);
		PagedResult<DocInfoWithCats> result = setupPagedResult(_pageNum, _perPage, docId2matches);
		List<DocInfoWithCats> catDocInfos = result.getList();
		List<String> docIds = new ArrayList<String>(docId2matches.keySet());

		try {
			List<DocInfo> docInfos = new ArrayList<DocInfo>();
			IndexReader indexReader = leadtermIndexReader.getReader();
			// The first pass skips highlighting and uses the document number as the rank, so the
			// rows can be sorted by category count cheaply; only rows on the page get a snippet
			// below.
			for (String docId:docIds) {
				int docid = Integer.parseInt(docId);
				Document doc = indexReader.document(docid);
				String userDocid = doc.get("docid");
				String hightlightedSnippet = "";
				DocInfo docInfo = new DocInfo(docid, Integer.toString(docid), userDocid, hightlightedSnippet);
				docInfos.add(docInfo);
			}
			List<DocInfoWithCats> docInfoWithCats = addCategoryInfoToDocInfos(repository, config, docInfos);
			Collections.sort(docInfoWithCats, config.sortOrder == Order.ascending ?
					DocInfoWithCats.BY_NB_CATS_ASCENDING : DocInfoWithCats.BY_NB_CATS_DESCENDING);
			// The positions run from 0 here; page 1 at 10 per page takes sorted rows 0 to 9. Rows
			// keep the document number as their rank rather than their position.
			for (int nthdoc = (_pageNum -1)*_perPage; nthdoc < _perPage*_pageNum && nthdoc < docInfoWithCats.size(); nthdoc++){
				DocInfoWithCats doc = docInfoWithCats.get(nthdoc);
				String docId = doc.getDocId();
				int docid = Integer.parseInt(docId);
				boolean useBestHighlight = true;
				String hightlightedSnippet = getTextforMatches(docid, useBestHighlight,
						docId2matches, leadtermIndexReader);
				doc.setSnippet(hightlightedSnippet);
				catDocInfos.add(doc);
			}
		} catch (IOException e) {
			logger.debug(e.toString());
			throw new StorageException(e);
		} 
		return result;
	}

	
	// collects all matches of the document and returns its highlighted text
	private String getTextforMatches(int docRank,
			boolean useBestHighlight,
			Map<String, Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {

		// The document number is turned back into the map key so that every match record of this
		// document can be merged into one list of TL matches and one list of term matches.
		String docId = Integer.toString(docRank);
		Set<DocMatchInfo> matchesForDoc = docId2matches.get(docId);
		List<String> TLmatches = new ArrayList<String>();
		List<String> termMatches = new ArrayList<String>();
		for (DocMatchInfo matchForDoc:matchesForDoc) {
			TLmatches.addAll(matchForDoc.getTLMatches());
			termMatches.addAll(matchForDoc.getTermMatches());
		}
		logger.debug("getTextForMatches with docRank="+docRank+" termMatches size"+termMatches.size()+
				" TLmatches size"+TLmatches.size());
		return getTextForMatches(docRank, useBestHighlight, termMatches, TLmatches, leadtermIndexReader);
}
	

	private String getTextForTermsOrTypes(int docRank, boolean useBestHighlight, boolean isTerms, List<String> termsOrTypes) 
												throws StorageException {

		// The matches are always joined as alternatives, so text matching any one of them is
		// highlighted.
		String orExpression = LuceneUtils.makeStringExpression(termsOrTypes, true);  // always an OR expression
		String snippet=null;
		// Reached after close() has nulled the reader; it is then rebuilt from the repository
		// field, not from a caller's argument.
		if (getExtractionReader() == null) {
			createExtractionReader(repository);
		}
		if (isTerms) {
			snippet = getExtractionReader().getDocForTerm(docRank, orExpression, useBestHighlight);
		}
		else {
			snippet = getExtractionReader().getDocForType(docRank, orExpression, useBestHighlight);			
		}
		// A null snippet from the reader is passed on as null; only a non-null one is trimmed.
		if (snippet != null)
		snippet = snippet.trim();
		return snippet;
	}
	
	
	private String getTextForTLTermsOrTypes(int docRank, boolean useBestHighlight, boolean isTerms, List<String> termsOrTypes) 
			throws StorageException {

		String orExpression = LuceneUtils.makeStringExpression(termsOrTypes, true);  // always an OR expression
		String snippet=null;
		if (getExtractionReader() == null) {
			createExtractionReader(repository);
		}
		if (getTlaReader() == null) {
			createTLAReader(repository);
		}
		boolean tagConcepts = true;
		if (isTerms) {
			// The TLA lookup also needs the lead-term reader of the extraction reader, which is
			// why both readers are ensured above.
			snippet = getTlaReader().getDocTextForTerm(docRank, orExpression, useBestHighlight, tagConcepts, getExtractionReader().getLeadTermReader());
		}
		else {
			snippet = getTlaReader().getDocTextForType(docRank, orExpression, useBestHighlight, tagConcepts, getExtractionReader().getLeadTermReader());	
		}
		if (snippet != null)
		snippet = snippet.trim();
		return snippet;
	}
	
	private String getTextForMatches(int docRank,
									 boolean useBestHighlight,
									 List<String> termMatches,
									 List<String> TLmatches,
									 ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {

		try {
			String snippet = "";
			String userDocId = "";
			// Without TL matches the plain term matches are highlighted through the extraction
			// reader; otherwise only the TL matches are used and the term matches are ignored.
			if (TLmatches == null || TLmatches.isEmpty()) {
				return getTextForTermsOrTypes(docRank, useBestHighlight, true, termMatches);
			} else {
				if (getTlaReader() == null) {
					createTLAReader(repository);
				}
				int cnt = 0;
				StringBuilder sb = new StringBuilder();
				for (String TLmatch :
						TLmatches) {
					// OR_OPERATOR is placed between entries but not before the first: matches
					// "[a]" and "b" become "a", then the operator, then "b".
					if (cnt++ > 0) {
						sb.append(LuceneUtils.OR_OPERATOR);
					}
					// remove [..] if present
					if (TLmatch.charAt(0) == '[' && TLmatch.charAt(TLmatch.length() - 1) == ']') {
						TLmatch = TLmatch.substring(1, TLmatch.length() - 1);
					}
					sb.append(TLmatch);
				}
				// Concept tagging is always on here, and the caller's leadterm reader is used
				// instead of the one held by the extraction reader.
				snippet = getTlaReader().getDocTextForTerm(docRank, sb.toString(),
						useBestHighlight, true, leadtermIndexReader);
				snippet = snippet.trim();
				return snippet;
			}
		} catch (Exception e) {
			logger.debug(e.toString());
			throw new StorageException(e);
		}
}
	
	private PagedResult<DocInfoWithCats> getCatDocInfos(String repository, DataDisplayConfig config, 
			int _pageNum, int _perPage, 
			Map<String,Set<DocMatchInfo>> docId2matches,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		
		PagedResult<DocInfoWithCats> result = new PagedResult<DocInfoWithCats>(0, _perPage, _pageNum, 1); // min page starts at 1
		List<DocInfoWithCats> catDocInfos = new ArrayList<DocInfoWithCats>();
		result.setList(catDocInfos);
		final boolean CALCULATE_CATEGORY_WEB_INFO = false;  // category pair statistics are disabled

 	
		/*  assemble all the docs and sort by rank */
		Set<String> docIds = docId2matches.keySet();
		// Sorts the document numbers in ascending order, then skips the ones before the page and
		// stops after a full page, so page 2 at 10 per page takes sorted entries 10 to 19.
		int docRanks [] = new int[docIds.size()];
		int i = 0;
		for (String docId: docIds) {
			docRanks[i++] = Integer.parseInt(docId);
		}
		Arrays.sort(docRanks);
	 
        Set<String> allCatIds =  new HashSet<String>();
        Map<String,Integer> catPair2nbDoc = new HashMap<String,Integer>();		
		int maxItems = _perPage * _pageNum;  
		int indexOfFirstItem = (_pageNum -1) * _perPage;
        int lastPage = PagedResult.lastPageNum(_perPage,docRanks.length);
		result.setLastPage(lastPage);   
		result.setTotalElem(docRanks.length);
		int j = 0, k = 0; 
		for (int docRank:docRanks) {
			if (j++ < indexOfFirstItem) {
				continue;
			}
			if (k++ >= _perPage) {
				break;
			}
			int nthDoc = docRank;
			String docId = Integer.toString(docRank);
			Set<DocMatchInfo> matchesForDoc = docId2matches.get(docId);
			List<String> TLmatches = new ArrayList<String>();
			List<String> termMatches = new ArrayList<String>();
			for (DocMatchInfo matchForDoc:matchesForDoc) {
				TLmatches.addAll(matchForDoc.getTLMatches());
				termMatches.addAll(matchForDoc.getTermMatches());
			}
			// Snippets here are built without the best-highlight option and with an empty user
			// document id, unlike the sort strategies above.
			boolean USE_BEST_HIGHLIGHT = false;
			String snippet = "";
			String userDocId = "";
			if (TLmatches.isEmpty()) {
				// This path joins the term matches directly with StringUtil.join, not through
				// makeStringExpression as getTextForTermsOrTypes does.
				String orExpression = StringUtil.join(termMatches, LuceneUtils.OR_OPERATOR);
				if (getExtractionReader() == null) {
					createExtractionReader(repository);
				}
				snippet = getExtractionReader().getDocForTerm(nthDoc, orExpression, USE_BEST_HIGHLIGHT);
			} else {
				if (getTlaReader() == null) {
					createTLAReader(repository);
				}
				int cnt = 0;
				StringBuilder sb = new StringBuilder();
			for (String TLmatch:TLmatches){
				if (cnt++ > 0) {
					sb.append(LuceneUtils.OR_OPERATOR);
				}
				// remove [..] if present
				if (TLmatch.charAt(0) == '[' && TLmatch.charAt(TLmatch.length() -1) == ']') {
					TLmatch = TLmatch.substring(1,TLmatch.length() -1);
				}
				sb.append(TLmatch);
			}
			snippet = getTlaReader().getDocTextForTerm(nthDoc, sb.toString(),
						USE_BEST_HIGHLIGHT, true,leadtermIndexReader);
				
			} 	
			snippet =  snippet.trim();
			DocInfoWithCats docInfoWithCats = null;
			if (config.isShowCategories()) {
				DocInfo docInfo = new DocInfo(nthDoc, docId, userDocId, snippet);				
				docInfoWithCats = addCategoryInfoToDocInfo(docInfo);
			}
			else {
				docInfoWithCats = new DocInfoWithCats(nthDoc, docId, userDocId, snippet);
			}
			catDocInfos.add(docInfoWithCats);
			// The constant is false, so this pair counting block is skipped and catPair2nbDoc
			// stays empty.
			if (CALCULATE_CATEGORY_WEB_INFO) {
				Map<String, String> catId2nameOrPath = new HashMap<String,String>();
				List<String> catNameOrPaths = new ArrayList<String>(catId2nameOrPath.values());
				Collections.sort(catNameOrPaths);
				for (int ii = 0; ii < catNameOrPaths.size(); ii++) {
					String nameOrPath1 = catNameOrPaths.get(ii);
					for (int jj = ii+1; jj < allCatIds.size(); jj++) {
						String nameOrPath2 = catNameOrPaths.get(jj);
						assert(nameOrPath1.compareTo(nameOrPath2) < 1);
						String pathPairKey = nameOrPath1 + PATH_PAIR_KEY_SEPARATOR + nameOrPath2;
						Integer nbSharedDocs = catPair2nbDoc.get(pathPairKey);
						if (nbSharedDocs == null) {
							nbSharedDocs = new Integer(0);
						}
						catPair2nbDoc.put(pathPairKey, nbSharedDocs+1);
					}
				}
			}
		} // end of doc loop

		return result;
	}

	
	
        private ExtractionReaderLucene getExtractionReader() {
		return extractionReader;
	}

	public void setExtractionReader(ExtractionReaderLucene extractionReader) {
		this.extractionReader = extractionReader;
	}

	private TLAReaderLucene getTlaReader() {
		return tlaReader;
	}

	public void setTlaReader(TLAReaderLucene tlaReader) {
		this.tlaReader = tlaReader;
	}

	private List<DocInfoWithCats> addCategoryInfoToDocInfos(String repository, DataDisplayConfig config,
			List<DocInfo> docInfos) throws StorageException {
		
		try {
			// Categories are only looked up when they are to be shown; the match reader is opened
			// for that purpose.
			if (config.showCategories) {
					createDocumentMatchReader(repository);
			}
		}  catch (StorageException e) {
			
			// If the match reader cannot be opened, the documents are returned without categories
			// instead of failing the whole page.
			List<DocInfoWithCats> docInfoWithCatsList = new ArrayList<DocInfoWithCats>();
			for (DocInfo docInfo : docInfos) {
				DocInfoWithCats docInfoWithCats = new DocInfoWithCats(docInfo);
				docInfoWithCatsList.add(docInfoWithCats);
			}
			return docInfoWithCatsList;	
		}
		List<DocInfoWithCats> docInfoWithCatsList = new ArrayList<DocInfoWithCats>();
		for (DocInfo docInfo : docInfos) {
			DocInfoWithCats docInfoWithCats = null;
			if (config.showCategories) {
				docInfoWithCats = addCategoryInfoToDocInfo(docInfo);
			}
			else {
				docInfoWithCats = new DocInfoWithCats(docInfo);
			}
			docInfoWithCatsList.add(docInfoWithCats);
		}
		// The match reader is closed but not nulled, so a later createDocumentMatchReader reopens
		// the same object.
		if (config.showCategories) {
			documentMatchReader.close();
		}
		return docInfoWithCatsList;

		
	}
	
	
	private DocInfoWithCats addCategoryInfoToDocInfo(DocInfo docInfo) throws StorageException {

		DocInfoWithCats docInfoWithCats = new DocInfoWithCats(docInfo);
		String docId = docInfo.getDocid();

		// Needs documentMatchReader to be open; callers open it through createDocumentMatchReader
		// first.
		for (DocumentMatchReader.CatIdWithPath catIdWithPath:documentMatchReader.getCatIdWithPathsForDoc(docId)) {
			String catId = catIdWithPath.getCatId();
			// filter out dummy cats
			if (catId.equals("__ROOT__") || catId.equals("__UNCAT__") || catId.equals("__NOCON__")) {
				continue;
			}
			docInfoWithCats.addMatchedCategoryId(catId);
			docInfoWithCats.addMatchedCategoryPath(catIdWithPath.getPath());
		}
		return docInfoWithCats;

		
	}

	private int getNbLiveDocs_SEQUENTIAL() {
		// Reads through extractionReader without creating it, so it needs a reader that is still
		// open.
		return extractionReader.getLeadTermReader().getNbLiveDocs();
	}

	private int getNbUncategorizedDocs_SEQUENTIAL() {
		return extractionReader.getLeadTermReader().getNbLiveDocs();
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI#getDocumentTextForCategories(java.lang.String, java.util.List, int)
	 */
	@Override
	public String getDocumentTextForCategories(String repository, List<String> userSelectedCatUIDs, int docId) throws DataDisplayAPIException {
		try {
			createDocumentMatchReader(repository);
			createExtractionReader(repository);
			// Uses the lead-term reader from the extraction reader that was just opened, which the
			// TL branch of getTextForMatches needs.
			ExtractionIndexReaderLucene leadtermIndexReader = extractionReader.getLeadTermReader();
			String docIdStr = Integer.toString(docId);
			// Restricts the document's matches to the selected categories before building its
			// highlighted text.
			DocMatchInfo docMatchInfo = documentMatchReader.getDocMatchInfoForCategories(docIdStr, new HashSet<String>(userSelectedCatUIDs));
			return 	getTextForMatches(docId, false, docMatchInfo.getTermMatches(), docMatchInfo.getTLMatches(), leadtermIndexReader);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
		finally {	
			close();
		}

	}
	
	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI#getDocumentTextForDescriptors(java.lang.String, java.util.List, int)
	 */
	@Override
	public String getDocumentTextForDescriptors(String repository, List<String> userSelectedDescriptors, int docId) throws DataDisplayAPIException {
		try {
			createDocumentMatchReader(repository);
			createExtractionReader(repository);
			ExtractionIndexReaderLucene leadtermIndexReader = extractionReader.getLeadTermReader();
			String docIdStr = Integer.toString(docId);
			DocMatchInfo docMatchInfo = documentMatchReader.getDocMatchInfoForDescriptors(docIdStr, new HashSet<String>(userSelectedDescriptors));
			return 	getTextForMatches(docId, false, docMatchInfo.getTermMatches(), docMatchInfo.getTLMatches(), leadtermIndexReader);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
		finally {	
			close();
		}
	}

	@Override
	public String getDocumentTextForTerms(String repository, List<String> userSelectedTerms, int docId)
			throws DataDisplayAPIException {
		try {
		
			// Opening the reader here makes it use this repository argument; otherwise
			// getTextForTermsOrTypes would build it from the repository field.
			createExtractionReader(repository);
			return 	getTextForTermsOrTypes(docId, false, true,  userSelectedTerms);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
		finally {	
			close();
		}
	}

	@Override
	public String getDocumentTextForTLTerms(String repository, List<String> userSelectedTerms, int docId)
			throws DataDisplayAPIException {
		try {
			
			createExtractionReader(repository);
			// Only the extraction reader uses this argument; getTextForTLTermsOrTypes builds the
			// TLA reader from the repository field.
			return 	getTextForTLTermsOrTypes(docId, false, true,  userSelectedTerms);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
		finally {	
			close();
		}
	}


	@Override
	public String getDocumentTextForTLTypes(String repository, List<String> userSelectedTypes, int docId)
			throws DataDisplayAPIException {
		try {
			
			createExtractionReader(repository);
			return 	getTextForTLTermsOrTypes(docId, false, false,  userSelectedTypes);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
		finally {	
			close();
		}
	}

	@Override
	public String getDocumentTextForTypes(String repository, List<String> userSelectedTypes, int docId)
			throws DataDisplayAPIException {
		try {
		
			createExtractionReader(repository);
			// The false third argument selects type lookup; the reader is closed again in the
			// finally block whether this returns or throws.
			return 	getTextForTermsOrTypes(docId, false, false,  userSelectedTypes);
		} catch (StorageException e) {
			throw new DataDisplayAPIException(e);
		}
		finally {	
			close();
		}
	}

}
