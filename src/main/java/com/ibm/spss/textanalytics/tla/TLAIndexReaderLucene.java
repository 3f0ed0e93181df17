/*
 * Serves a Lucene index of text-link patterns, where each distinct term of the "content" field is
 * a pattern and a " : "-separated payload carries its set name, name, output rank and type
 * pattern. It does four jobs: ranked and paged lists of the most frequent patterns, with category
 * and rule flags; pattern occurrences of a document in text order; search results with query hits
 * and concepts marked up as HTML; and short snippets around one occurrence. open() builds the
 * reader, the merged fields view and the shared searcher, which most other methods read, and
 * close() releases them. Category flags come from a TLRuleMatcher filled from category
 * descriptors. Highlighting gathers begin/end MatchInfo markers for hits, pattern names and
 * concepts from a separate lead-term index, and addMarkupToText turns them into span tags.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.category.TLRuleMatcher;
import com.ibm.spss.textanalytics.extractor.DocFragment;
import com.ibm.spss.textanalytics.extractor.DocFragmentComparatorFactory;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Fragmenter;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Keeps one directory, reader and searcher per open cycle, plus category and match readers that
 * are opened lazily and released at the end of getTopMostFreq or in close().
 */
public class TLAIndexReaderLucene {

	private static final Logger log = Logger
			.getLogger(TLAIndexReaderLucene.class);


	/**
	 * Fragmenter that starts a new fragment each time a token's end offset reaches the next
	 * multiple of fragmentSize; with size 100, tokens ending at offset 100 and then 200 each open
	 * a new fragment.
	 */
	public class TLAFragmenter implements Fragmenter {
		private static final int DEFAULT_FRAGMENT_SIZE = 100;
		private int currentNumFrags;
		private int fragmentSize;
		private OffsetAttribute offsetAtt;

		public TLAFragmenter(int fragmentSize) {
			this.fragmentSize = fragmentSize;
		}

		public TLAFragmenter() {
			this(DEFAULT_FRAGMENT_SIZE);
		}

		/**
		 * start must run first, because it binds offsetAtt; the counter then moves the boundary
		 * one fragment further each time it is crossed.
		 */
		public boolean isNewFragment() {
			int s = offsetAtt.startOffset();
			int e = offsetAtt.endOffset();
			// With currentNumFrags 1 and size 100, a token ending at 98 stays in the fragment, one
			// ending at 103 starts a new one and moves the next boundary to 200.
			boolean isNewFrag = offsetAtt.endOffset() >= (fragmentSize * currentNumFrags);
			if (isNewFrag) {
				currentNumFrags++;
			}
			return isNewFrag;
		}

		/**
		 * Resets the counter to 1 so that the first boundary sits at fragmentSize for each new
		 * text.
		 */
		public void start(String originalText, TokenStream stream) {
			offsetAtt = stream.addAttribute(OffsetAttribute.class);
			currentNumFrags = 1;
		}

	}

	/**
	 * Created on the first load of category descriptors and kept across calls; each later load
	 * adds the descriptors to this same matcher.
	 */
	TLRuleMatcher ruleMatcher = null;
	
	/**
	 * When true, the full-text markup of getDocText labels every pattern occurrence with its name;
	 * otherwise only query hits are marked.
	 */
	boolean showTLARuleNameInDocumentMarkup = false;
		
	/**
	 * Names the index directory under the parent's storage path and selects between term-pattern
	 * and type-pattern handling in several methods.
	 */
	private String indexName = null;
	private StorageManagerLucene parent = null;
	private Directory directory = null;
	private DirectoryReader reader = null;
	private Fields indexFields;
	private IndexSearcher indexSearcher;
	/**
	 * Passed back to Lucene as the reuse argument by makeIterator, so each call may recycle the
	 * previous enum.
	 */
	private TermsEnum termsEnum = null;
	/**
	 * Reuse slot for getPatternSnippet, updated after each call.
	 */
	private DocsAndPositionsEnum docsAndPositionsEnum = null;
	private DocumentMatchReaderLucene documentMatchReader;
	/**
	 * Exists only while documentMatchReader is open; when set, it is consulted before the reader
	 * itself.
	 */
	private DocumentMatchReaderLucene.InCategoryFlagsCache inCategoryFlagsCache;
	private CategoryReaderLucene categoryReader = null;

	/**
	 * Upper bounds, in characters, for the text kept on each side of a snippet's pattern before
	 * cutting at a space.
	 */
	static int MAX_LEFT_CONTEXT_LENGTH = 20;
	static int MAX_RIGHT_CONTEXT_LENGTH = 20;
	static char WORD_SEPARATOR_CHAR = (char)0x20; //Unicode char for whitespace

	public TLAIndexReaderLucene() {
		
	}

	public TLAIndexReaderLucene(StorageManagerLucene parent, String indexName) {
		this.parent = parent;
		this.indexName = indexName;
	}

	/**
	 * A directory injected through setDirectory is kept; otherwise the path is built from the
	 * storage path and the index name. Each call opens a fresh reader and rebuilds the merged
	 * fields view that getTopMostFreq and getTlas iterate.
	 */
	public void open() throws StorageException {
		String path = indexName;
		try {
			if (directory == null) {
				path = parent.getStoragePath()
						+ File.separator + indexName;
				directory = FSDirectory.open(new File(path));
			}
			setReader(DirectoryReader.open(directory));
			try {
				 // The merged view spans all segments, so term statistics cover the whole index.
				 indexFields = MultiFields.getFields(reader); 
			} catch (IOException e) {
				throw new StorageException("error ... ");
			}
			// The searcher is created on the first open after construction or close. Later opens
			// keep the existing searcher.
			if (indexSearcher == null) {				
				indexSearcher = new IndexSearcher(reader);
			}
	
		} catch (IOException e) {
		    throw new StorageException("error while opening " + path);
		}
	}

	/**
	 * Clearing the searcher lets the next open build one on the new reader. The match and category
	 * readers are dropped as well, and getTopMostFreq opens them again when it needs them.
	 */
	public void close() throws StorageException {
		try {
			reader.close();
			indexSearcher = null;
			closeDocumentMatchReader();
			if (categoryReader != null) {
				categoryReader.close();
				categoryReader = null;
			}
		} catch (IOException e) {
			throw new StorageException("error while closing tla");
		}
	}

	public Directory getDirectory() {
		return directory;
	}

	public void setDirectory(Directory directory) {
		this.directory = directory;
	}

	public void setReader(DirectoryReader reader) {
		this.reader = reader;
	}

	public DirectoryReader getReader() {
		return reader;
	}
	
	/**
	 * Order matters: the category reader must be open before its descriptors can be loaded into
	 * ruleMatcher. If the category store cannot be opened, the matcher stays empty, so every flag
	 * lookup finds nothing.
	 */
	private void prepareCategoryRuleMatcher() throws StorageException {
		openCategoryReader(parent.getStoragePath());
		loadTLRulesAndPatternsFromCategories();
	}

	/**
	 * Scans every term of "content" once. It keeps the terms that pass the frequency and type
	 * filters, ranks them in a bounded sorted set or takes them in index order, then sets category
	 * and rule flags on the page. total counts every qualifying pattern, not only those on the
	 * page.
	 */
	public PagedResult<TLAInfo> getTopMostFreq(TLATopMostFreqConfig config,
			int maxPerPage, int pageNum) throws StorageException {
		// Sort kinds with no comparator below fall to the default branch and leave the result in
		// term order.
		boolean doSort = true;
		Comparator<TLAInfo> comparator = null;

		// This assumes the comparators sort in ascending order
		switch (config.getSortKind()) {
		case BY_GLOBAL_FREQ:
			comparator = TLAInfo.TlaFreqComparator;
			break;
		case BY_DOC_FREQ:
			comparator = TLAInfo.DocFreqComparator;
			break;
		case BY_CONCEPT:
		case BY_TL_CONCEPT1:
			comparator = new TLAInfo.ConceptComparator(1);
			break;
		case BY_TL_CONCEPT2:
			comparator = new TLAInfo.ConceptComparator(2);
			break;
		case BY_TL_CONCEPT3:
			comparator = new TLAInfo.ConceptComparator(3);
			break;
		case BY_TL_CONCEPT4:
			comparator = new TLAInfo.ConceptComparator(4);
			break;
		case BY_TL_CONCEPT5:
			comparator = new TLAInfo.ConceptComparator(5);
			break;
		case BY_TL_CONCEPT6:
			comparator = new TLAInfo.ConceptComparator(6);
			break;
		case BY_TYPE:
		case BY_TL_TYPE1:
			comparator = new TLAInfo.TypeComparator(1);
			break;
		case BY_TL_TYPE2:
			comparator = new TLAInfo.TypeComparator(2);
			break;
		case BY_TL_TYPE3:
			comparator = new TLAInfo.TypeComparator(3);
			break;
		case BY_TL_TYPE4:
			comparator = new TLAInfo.TypeComparator(4);
			break;
		case BY_TL_TYPE5:
			comparator = new TLAInfo.TypeComparator(5);
			break;
		case BY_TL_TYPE6:
			comparator = new TLAInfo.TypeComparator(6);
			break;

		// This ranking reads the flags, so the matcher must be filled before the scan instead of
		// after paging.
		case BY_IN_CATEGORY_OR_RULE:
			comparator = TLAInfo.InCategoryComparator;
			prepareCategoryRuleMatcher();
			break;

		default:
			doSort = false;
		}
		// Comparators sort ascending, so DESCENDING reverses the chosen one; NONE disables sorting
		// even when a comparator was picked.
		switch (config.getSortOrder()) {
		case DESCENDING:
			comparator = Collections.reverseOrder(comparator);
			break;
		case NONE:
			doSort = false;
			break;
		default:
		}
		if (doSort) {
			// Entries the sort rates equal are ordered by their patterns, so that no two terms
			// are one set element.
			final Comparator<TLAInfo> sortComparator = comparator;
			// The set below drops any entry that compares equal to one already held, so ties are
			// broken by term pattern plus type pattern; only entries with identical patterns still
			// collapse.
			comparator = new Comparator<TLAInfo>() {
				public int compare(TLAInfo tla1, TLAInfo tla2) {
					int diff = sortComparator.compare(tla1, tla2);
					return diff != 0 ? diff : (tla1.getTermPattern() + tla1.getTypePattern()).compareTo(tla2.getTermPattern() + tla2.getTypePattern());
				}
			};
		}
		List<TLAInfo> result = new ArrayList<TLAInfo>();

		// The sorted set holds at most maxPerPage * pageNum entries, so it keeps only the best
		// entries up to the end of the requested page.
		ConcurrentSkipListSet<TLAInfo> topTlas = (doSort) ? new ConcurrentSkipListSet<TLAInfo>(
				comparator) : null;
		HashSet<String> minHeap = new HashSet<String>();
		int count = 0;
		int total = 0;
		try {
			Fields fields = getIndexFields();
		    
			// Each distinct term is one pattern; a missing field is reported as a failure rather
			// than an empty page.
			Terms terms = fields.terms("content");
			if (terms == null) {
				throw new StorageException("error while computing top most frequent tls (no results)");
			}
			TermsEnum currentTermEnum = null;
			currentTermEnum = terms.iterator(currentTermEnum);
			while (currentTermEnum.next() != null) {
				// Keeps a term only when its document frequency lies in [minNbD, maxNbD] and its
				// total occurrences are at least minNbOcc.
				if (config.getMinNbD() <= currentTermEnum.docFreq()
						&& currentTermEnum.docFreq() <= config.getMaxNbD()
						&& config.getMinNbOcc() <= currentTermEnum
								.totalTermFreq()) {

	                DocsEnum docs = currentTermEnum.docs(null, null);
	                docs.nextDoc();
	                
	                // The payload is read from the first position of the first document, so a
	                // pattern's metadata comes from that single occurrence.
	                DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
	                currDocsAndPositions.nextDoc();
	                currDocsAndPositions.nextPosition();
	                
	                PayloadContent payloadContent = new PayloadContent();
					
	    			if (currDocsAndPositions.getPayload() != null){
	    				
	    				String payload = currDocsAndPositions.getPayload().utf8ToString();	
	    				payloadContent.readPayloadString(payload);
	    				
	    			}
	    			
	    			String typePattern = payloadContent.typePattern;
	    			TLAInfo tlaInfo = null;
					// In type-pattern indexes the term text is itself the type pattern and the
					// term pattern stays null; in the term-pattern indexes the term text is the
					// term pattern and the type comes from the payload's fourth part.
					if (indexName != "leadtermpattern" && indexName != "termpattern") {
						typePattern = currentTermEnum.term().utf8ToString();
						tlaInfo = new TLAInfo(null,
								typePattern,
								currentTermEnum
										.docFreq(),
								currentTermEnum
										.totalTermFreq());
						tlaInfo.setPatternSetName(payloadContent.patternSetName);
						tlaInfo.setName(payloadContent.namePattern);
						tlaInfo.addTypesFromTypePattern(typePattern);
					} else {
						String termPattern = currentTermEnum.term().utf8ToString();
						tlaInfo = new TLAInfo(termPattern,
								payloadContent.typePattern,
								currentTermEnum
										.docFreq(),
								currentTermEnum
										.totalTermFreq());
						tlaInfo.setPatternSetName(payloadContent.patternSetName);
						tlaInfo.setName(payloadContent.namePattern);
						tlaInfo.addTermsFromTermPattern(termPattern);
						tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);
					}
					
					// Filter on type pattern
					if (!isValidType(typePattern, config)) {
						continue; // skip invalid type
					}

					// Add category and rule flags to tlaInfo, if that's the
					// sort by
					if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) { 
						// A failed lookup only leaves this pattern without flags and is logged;
						// the scan goes on.
						try {
							addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
						} catch (Exception e) {
							log.info("Problem adding in category flag: " + currentTermEnum.term().utf8ToString());
						}
					}
					total++;
					// With maxPerPage 10 and pageNum 3, the first 30 qualifying patterns fill the
					// sorted set. Unsorted, only those counted 20 to 29, the 21st to 30th, go into
					// the result.
					if (count < maxPerPage * pageNum) {
						if (doSort) {
							topTlas.add(tlaInfo);
						} else if (count >= maxPerPage * (pageNum - 1)) {
							result.add(tlaInfo);
						}

						count++;
						continue;
					}
					// Once the set holds maxPerPage * pageNum entries, a new pattern replaces the
					// worst one, the last in sort order, only if it sorts before it. The set size
					// therefore stays fixed.
					if (doSort) {
						TLAInfo lowestConcept = topTlas.last();
						if (comparator.compare(lowestConcept, tlaInfo) > 0) {
							topTlas.remove(lowestConcept);
							topTlas.add(tlaInfo);
						}
					}
					count++;
				}
			}
		} catch (IOException e) {
			throw new StorageException("error while computing top most frequent concepts");
		}

		// Skips the entries of earlier pages; with 10 per page and page 3, the 21st to 30th
		// entries of the set are returned.
		if (doSort) {
			int i = 0;
			for (TLAInfo tlaInfo : topTlas) {
				i++;
				if (i <= maxPerPage * (pageNum - 1)) {
					continue;
				} else {
					result.add(tlaInfo);
				}
			}
		}

		// For other sort kinds the flags are needed only for display, so they are computed for the
		// returned page alone.
		if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
			// Now check for category or rule membership on page
			prepareCategoryRuleMatcher();
			
			for (TLAInfo tlaInfo : result) {
				try {					
					addCategoryFlagsToTLAInfo_usingRuleMatcher(tlaInfo);
				} catch (Exception e) {
					log.info("Problem adding in category flag: " + tlaInfo.getTermPattern()+"-"+tlaInfo.getTypePattern());
				}
			}

			closeDocumentMatchReader();
		}
		
		// Released after each call; prepareCategoryRuleMatcher opens a new category reader the
		// next time.
		if (categoryReader != null) {
			categoryReader.close();
		}

		PagedResult<TLAInfo> pagedresult = new PagedResult<TLAInfo>(total, maxPerPage,
				pageNum, (total == 0) ? 0 : total / maxPerPage + 1);
		pagedresult.setList(result);
		return pagedresult;
	}
	
	/**
	 * Parsed form of a payload "patternSetName : namePattern : outputRank : typePattern"; parts
	 * missing from the end stay null.
	 */
	private static class PayloadContent {
		String patternSetName = null;
		String namePattern = null;
		String typePattern = null;
		String outputRank = null;
		
        PayloadContent() {
        }

		void readPayloadString(String payload) {
			// The separator is a space, a colon and a space. A payload without it yields one part,
			// so only patternSetName is set.
			String [] parts = payload.split(" : ");
			
			if (parts.length>0){
				patternSetName = parts[0]; 
			}
			if (parts.length>1){
				namePattern = parts[1]; 
			}
			if (parts.length>2){
				outputRank = parts[2]; 
			}
			if (parts.length>3){
				typePattern =parts[3]; 
			}
		}
		
	}

	/**
	 * Sets the flags from the document match store, preferring its cache. When neither the cache
	 * nor the reader is open, or the pattern is empty, the flags are left untouched.
	 */
	private void addCategoryFlagsToTLAInfo(TLAInfo tlaInfo)
			throws StorageException {
		String pattern = null;
		if (indexName == "leadtermpattern") {
			pattern = tlaInfo.getTermPattern();
		} else {
			pattern = tlaInfo.getTypePattern();
		}
		if (pattern == null || pattern.isEmpty()) {
			return;
		}
		DocumentMatchReaderLucene.MatchStatus matchStatus = (inCategoryFlagsCache != null) ? inCategoryFlagsCache
				.getTLMatchStatus(pattern) : (documentMatchReader != null) ? documentMatchReader
				.getTLMatchStatus(pattern) : null;
		if (matchStatus == null) {
			return;
		}
		switch (matchStatus) {
		case IN_RULE:
			tlaInfo.setInCategoryRule(true);
			break;
		case IN_CATEGORY:
			tlaInfo.setDescriptor(true);
			break;
		case BOTH:
			tlaInfo.setInCategoryRule(true);
			tlaInfo.setDescriptor(true);
			break;
		// Any other status clears both flags.
		default:
			tlaInfo.setInCategoryRule(false);
			tlaInfo.setDescriptor(false);
		}
	}

	public boolean isTermePatternIndex() {
		return indexName == "leadtermpattern";
	}
	
	/**
	 * Converts the Lucene form of the term or type pattern to the descriptor normal form and asks
	 * ruleMatcher, together with the pattern's types. Each of the four outcomes sets both flags.
	 * ruleMatcher must have been created by prepareCategoryRuleMatcher first, and parse errors
	 * surface as StorageException.
	 */
	private void addCategoryFlagsToTLAInfo_usingRuleMatcher(TLAInfo tlaInfo)
		throws StorageException {
		String pattern = null;
		String standardFormPattern = null;
		List<String> types = tlaInfo.getTypes();
		if (isTermePatternIndex()) {
			pattern = tlaInfo.getTermPattern();
			if (pattern == null || pattern.isEmpty()) {
				return;
			}
			standardFormPattern = DescriptorExpr.luceneTermPatternToNormalForm(pattern);
		} else {
			pattern = tlaInfo.getTypePattern();
			if (pattern == null || pattern.isEmpty()) {
				return;
			}
			standardFormPattern = DescriptorExpr.luceneTypePatternToNormalForm(pattern);			
		}
		try {
			TLRuleMatcher.MatchFlag result = ruleMatcher.matchRuleOrPattern(standardFormPattern, types);
			switch (result) {
			case PATTERN:
				tlaInfo.setDescriptor(true);
				tlaInfo.setInCategoryRule(false);
				break;
			case RULE:
				tlaInfo.setDescriptor(false);
				tlaInfo.setInCategoryRule(true);
				break;
			case BOTH:
				tlaInfo.setDescriptor(true);
				tlaInfo.setInCategoryRule(true);
				break;
			case NEITHER:
				tlaInfo.setInCategoryRule(false);
				tlaInfo.setDescriptor(false);
				break;
			}
		} catch (DescriptorParseException e) {
			throw new StorageException(e);
		}
	}

	private void addTypeToTLAInfo(ExtractionReaderLucene extractionReader,
			TLAInfo tlaInfo) throws StorageException {
		if (indexName == "tlalead") {
		}
	}


	// Open document in-category flags cache, if in-category flags
	// root document index exists
	private void openDocumentMatchReader(String repository) throws StorageException {
		documentMatchReader = new DocumentMatchReaderLucene(repository);
		try {
			documentMatchReader.open();
			inCategoryFlagsCache = documentMatchReader.new InCategoryFlagsCache();
		} catch (StorageException e) {
			documentMatchReader = null;
		}
	}
	
	/**
	 * The category store always comes from the parent's storage path. A failed open leaves
	 * categoryReader null, which the loader treats as having no categories.
	 */
	private void openCategoryReader(String repository) throws StorageException {
		categoryReader = new CategoryReaderLucene(parent.getStoragePath());
		try {
			categoryReader.open();
		} catch (StorageException e) {
			categoryReader = null;
		}
	}

	
	/**
	 * Reads all category descriptors. Only those starting with '[' are treated as text-link
	 * descriptors: term and type patterns are added as their raw text, and anything else is added
	 * as a parsed rule.
	 */
	private void loadTLRulesAndPatternsFromCategories()
		throws StorageException {
		try {
			DescriptorParser parser = new DescriptorParser();
			if (ruleMatcher == null) {
				ruleMatcher = new TLRuleMatcher();
			}
			// Without a category store (its reader failed to open) there is nothing to load.
			if (categoryReader == null) {
				return;
			}
			// Integer.MAX_VALUE asks for every descriptor in the store.
			for (String descriptor : categoryReader.getDescriptors(Integer.MAX_VALUE) ) {
				if (descriptor.charAt(0) != '[') {
					continue;
				}
				DescriptorExpr TLPatternOrRule =
					parser.parse(descriptor);
				assert(TLPatternOrRule.isTL()); // descriptor must be either category of rule
				if (TLPatternOrRule.isTermPattern()) {
					ruleMatcher.addTermPattern(descriptor);
				} else if (TLPatternOrRule.isTypePattern()) {
					ruleMatcher.addTypePattern(descriptor);
				} else {
					ruleMatcher.addRule(TLPatternOrRule);
				}
			}
		} catch (StorageException e) {
			throw new StorageException(e);
		} catch (DescriptorParseException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * The cache is an inner instance of the reader, so it is dropped together with the reader.
	 */
	private void closeDocumentMatchReader() throws StorageException {
		if (documentMatchReader != null) {
			documentMatchReader.close();
			documentMatchReader = null;
			inCategoryFlagsCache = null;
		}
	}

	/**
	 * Builds one TLAInfo per occurrence from the document's term vector, with offsets, payload
	 * metadata and the user id stored in "docid", then orders them by start offset to recover text
	 * order. Frequencies come from the term vector, so they describe this document only.
	 */
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder(int idoc)
			throws StorageException {

		try {                    

		    // A document indexed without a term vector yields an empty iterator instead of an
		    // error.
		    Terms terms = reader.getTermVector(idoc, "content");
	        if (terms == null) {
	        	// Return empty iterator 
	        	return new Iterator<TLAInfo>() {
					public boolean hasNext() {
						return false;
					}
					public TLAInfo next() {
						return null;
					}

					public void remove() {
						
					}					
				};
	        }
			Document doc = indexSearcher.doc(idoc);
			String docidtext = doc.get("docid"); 
			
			TermsEnum termsEnum = terms.iterator(null);
			List<TLAInfo> ltlainfos = new ArrayList<TLAInfo>();

	        while (termsEnum.next() != null) {

	            DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
	            // A term vector holds a single document, so one nextDoc positions the enum.
	            if (positionsEnum.nextDoc() == DocsEnum.NO_MORE_DOCS) {
	            	continue;
	            }
	            // The loop runs once per occurrence; a position of -1 ends it early.
	            for (int i = 0; i<positionsEnum.freq();i++) {

		            if (positionsEnum.nextPosition() == -1) {
		            	break;
		            }
	                int startOffset = positionsEnum.startOffset();
	                int endOffset = positionsEnum.endOffset();
	                
	                PayloadContent payloadContent = new PayloadContent();
					
	    			if (positionsEnum.getPayload() != null){
	    				
	    				String payload = positionsEnum.getPayload().utf8ToString();	
	    				payloadContent.readPayloadString(payload);
	    				
	    			} else {
	    				log.warn("getTLAInfosByDocInOriginalOrder: no payload for term=" + termsEnum.term().utf8ToString());
	    			}

	    			TLAInfo tlaInfo = new TLAInfo(termsEnum.term().utf8ToString(),
						payloadContent.typePattern,
						termsEnum.docFreq(),
						termsEnum.totalTermFreq());
					tlaInfo.setPatternSetName(payloadContent.patternSetName);
					tlaInfo.setDocId(idoc);
					tlaInfo.setName(payloadContent.namePattern);
					tlaInfo.setStartOffset(startOffset);	
					tlaInfo.setEndOffset(endOffset);
					// An occurrence without a payload, or whose payload has no third part, keeps
					// output rank 0.
					if (payloadContent.outputRank != null) {
						tlaInfo.setOutputRank(Integer.parseInt(payloadContent.outputRank));
					}
					tlaInfo.setUserDocId(docidtext);
					tlaInfo.addTermsFromTermPattern(termsEnum.term().utf8ToString());
					tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);
					ltlainfos.add(tlaInfo);
	            }
	        }
	        // Term vectors list terms alphabetically, so sorting by start offset is what gives
	        // text order.
	        Collections.sort(ltlainfos, TLAInfo.StartOffsetComparator);
			return ltlainfos.iterator();
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}

	}
	
	/**
	 * Lazily chains the per-document iterators across all Lucene ids from 0 to maxDoc - 1. A
	 * document that fails is printed and skipped. next relies on hasNext having positioned the
	 * current per-document iterator.
	 */
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder()
			throws StorageException {

		Iterator<TLAInfo> it = new Iterator<TLAInfo>() {
			int docid = 0;
			Iterator<TLAInfo> itTLAinfoCurrentDoc = null;
			public boolean hasNext() {
				if (itTLAinfoCurrentDoc != null && itTLAinfoCurrentDoc.hasNext()) {
					return true;
				}
				// Advance to the next document that has TLA infos
				while (docid < reader.maxDoc() && (itTLAinfoCurrentDoc == null || !itTLAinfoCurrentDoc.hasNext())) {
					try {
						itTLAinfoCurrentDoc = getTLAInfosByDocInOriginalOrder(docid);
					} catch (StorageException e) {
						e.printStackTrace();
					}
					docid++;

				} 
				if (itTLAinfoCurrentDoc != null && itTLAinfoCurrentDoc.hasNext()) {
					return true;
				}
				return false;
				
			}

			public TLAInfo next() {
				return itTLAinfoCurrentDoc.next();
			}

			public void remove() {
			}
		};
		return it;

	}
	
	
	//TODO: recheck this method 
	public Iterator<TLAInfo> getTlas() throws StorageException {
		try {
			
			Fields fields = getIndexFields();
			if (fields == null) {
				return null; // empty
			}
			
			return new Iterator<TLAInfo>() {
				 Terms terms = fields.terms("content");
				 // A missing "content" field gives an iterator that is empty from the start.
				 TermsEnum currentTermEnum = terms == null ? null : terms.iterator(null);
					
				public boolean hasNext() {
					if (currentTermEnum == null) {
						return false;
					}
					try {
						return currentTermEnum.next() != null;
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}

				public TLAInfo next() {
					 try{
						 DocsEnum docs = currentTermEnum.docs(null, null);
			                docs.nextDoc();
			                
			                DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
			                currDocsAndPositions.nextDoc();
			                currDocsAndPositions.nextPosition();
			                
			                PayloadContent payloadContent = new PayloadContent();
							
			    			if (currDocsAndPositions.getPayload() != null){
			    				
			    				String payload = currDocsAndPositions.getPayload().utf8ToString();	
			    				payloadContent.readPayloadString(payload);
			    				
			    			}
					
							TLAInfo tlaInfo = new TLAInfo(currentTermEnum.term()
									.utf8ToString(),
									payloadContent.typePattern,
									currentTermEnum
											.docFreq(),
									currentTermEnum
											.totalTermFreq());
							tlaInfo.setPatternSetName(payloadContent.patternSetName);
							// The doc id and user id are those of the term's first document.
							tlaInfo.setDocId(currDocsAndPositions.docID());
							tlaInfo.setName(payloadContent.namePattern);
							Document doc = indexSearcher.doc(currDocsAndPositions.docID());
							String docidtext = doc.get("docid"); 
							tlaInfo.setUserDocId(docidtext);
							
							tlaInfo.addTermsFromTermPattern(currentTermEnum.term()
									.utf8ToString());
							tlaInfo.addTypesFromTypePattern(payloadContent.typePattern);
							
						return tlaInfo;
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					 return null;
				}

				public void remove() {
				}
			};
		} catch (IOException e) {
			throw new StorageException("error while computing top most frequent tls (no results)");
		}
		

		
		
	}

	/**
	 * Type filtering is delegated entirely to the config.
	 */
	private boolean isValidType(String typePattern, TLATopMostFreqConfig config) throws IOException {		
		if (!config.isValidTypePattern(typePattern)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same as the sorted variant with DocTextSort.NONE, so hits keep search score order.
	 */
	public PagedResult<DocInfo> getDocs(String commonContentField, int maxPerPage, int pageNum, Query luceneQuery)
	throws StorageException
	{
		return getDocs(commonContentField, maxPerPage, pageNum, luceneQuery, DocTextSort.NONE);
	}
	
	
	/**
	 * Runs the query for at most 10000 hits and returns the requested page as highlighted text.
	 * The lead-term extraction index is opened for concept tagging and as a fallback source of
	 * text. nthdoc in each DocInfo is the 1-based rank on the full list.
	 */
	public PagedResult<DocInfo> getDocs(String commonContentField, int maxPerPage, int pageNum, Query luceneQuery,
			DocTextSort sort)
	throws StorageException
	{
		IndexSearcher searcher = new IndexSearcher(reader);
		ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(this.parent, "leadterm");
		extractedtermIndexReader.open();
		try {
			
			TopDocs hits = searcher.search(luceneQuery, 10000); //TODO: too big?
			
			List<DocInfo> docs = new ArrayList<DocInfo>();
			
			// Sorting by text needs the highlighted text of every fetched hit, so all hits are
			// rendered before sorting; the unsorted branch renders only the page.
			if (sort!=null && sort!=DocTextSort.NONE){
				
				List<DocFragment> documents = new ArrayList<DocFragment>(); 
				for (int i=0; i<hits.scoreDocs.length;i++) {
					
					int docNum = hits.scoreDocs[i].doc;
					Document doc = searcher.doc(docNum);
					String userDocid = doc.get("docid");
					String besthl = getDocText("content", docNum, luceneQuery, true, true, extractedtermIndexReader);
					documents.add(new DocFragment(besthl, docNum, userDocid));
	
					
				}
				
				// The text comparator is always built for English.
				Comparator<DocFragment> comparator = DocFragmentComparatorFactory.getComparator(sort, Language.en);
				Collections.sort(documents, comparator);
				
				// nthdoc is 1-based. With 10 per page, page 2 covers hits 11..20, capped at
				// the fetched hits.
				for (int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage * pageNum && nthdoc <= hits.scoreDocs.length; nthdoc++)
				{
					DocFragment docWithNum = documents.get(nthdoc - 1);
					int docNum = docWithNum.getDocNum();
					String userDocid = docWithNum.getDocId();					
					docs.add(new DocInfo(nthdoc, Integer.toString(docNum), userDocid, docWithNum.getTextWithTags()));
	
				}				
				
				
				
			} else {
				
				for (int nthdoc = (pageNum - 1) * maxPerPage + 1; nthdoc <= maxPerPage * pageNum && nthdoc <= hits.scoreDocs.length; nthdoc++)
				{
					int docid = hits.scoreDocs[nthdoc - 1].doc;
					Document doc = searcher.doc(docid);
					String userDocid = doc.get("docid");
					String besthl = getDocText("content", docid, luceneQuery, true, true, extractedtermIndexReader);
	
					docs.add(new DocInfo(nthdoc, Integer.toString(docid), userDocid, besthl));
	
				}
				
			}		
	
			// Rounds up: 25 hits at 10 per page give (25 + 9) / 10 = 3 pages. totalHits counts all
			// matches, even those beyond the 10000 fetched.
			int totalPage = (hits.totalHits + maxPerPage - 1) / maxPerPage;
			PagedResult<DocInfo> pagedresult = new PagedResult<DocInfo>(hits.totalHits, maxPerPage,
					pageNum, totalPage);
			pagedresult.setList(docs);
			extractedtermIndexReader.close();
			return pagedresult;
		} catch (IOException e) {
				throw new StorageException(e);
		}	
	}
	
	/**
	 * Returns the Lucene id of the nth hit (1-based), or -1 when the query matches fewer
	 * documents; with nthdoc 3 and 2 hits, the result is -1. Only the top nthdoc hits are
	 * collected.
	 */
	public int getDocId(int nthdoc, Query luceneQuery) throws StorageException {
		IndexSearcher searcher = new IndexSearcher(reader);
		TopDocs hits;
		try {
			hits = searcher.search(luceneQuery, nthdoc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
		int nbhits = hits.totalHits;
		if (nbhits < nthdoc){			
			return -1;
		}
		int id = hits.scoreDocs[nthdoc - 1].doc;		
		return id;
	}
	
	/**
	 * Skips the highlighter and marks only the first occurrence of termPattern in the document
	 * text.
	 */
	public String getDocTextFast(String fieldName, int docId,  String termPattern, ExtractionIndexReaderLucene leadtermIndexReader) 
			throws StorageException
		{
			String doctext = getDocText(fieldName, docId, leadtermIndexReader);
			return getPatternSnippet(docId, doctext, termPattern);
			
		}
	
	/**
	 * A docId of -1, as returned by getDocId on a miss, gives an empty string. besthighlight
	 * returns up to ten scored fragments. Otherwise the whole text is marked: every query-hit
	 * token, or every named pattern when showTLARuleNameInDocumentMarkup is set, plus concepts
	 * when tagConcepts is true.
	 */
	public String getDocText(String fieldName, int docId,  Query luceneQuery, boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) 
		throws StorageException
	{		
		String result = "";
		if (docId==-1){
			return "";
		}
		try {
			String doctext = getDocText(fieldName, docId, leadtermIndexReader);
			int maxDoc=reader.maxDoc();
			// In an empty index there is nothing to score, so the plain text is returned.
			if (maxDoc==0){return doctext;}
			if (besthighlight){
				return getDocTextBestHighlight(indexSearcher.getIndexReader(), docId, doctext, luceneQuery, leadtermIndexReader, tagConcepts);
			} 
			// Code below is the alternative to of the best of N algorithm, tries to highlight all patterns
            // Concepts included in hits are marked up at the end
			List<MatchInfo> matchInfos = new ArrayList<MatchInfo>();
			if (showTLARuleNameInDocumentMarkup){
				preparePatternNamesForHL(indexSearcher, luceneQuery, docId, matchInfos, doctext);
			} else {
				// Tokens are rebuilt from the stored term vector with offsets, so they line up
				// with doctext.
				TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(indexSearcher.getIndexReader(), docId, "content");
				OffsetAttribute offsetAttribute = tokenStream.addAttribute(OffsetAttribute.class);
				CharTermAttribute charTermAttribute = tokenStream.addAttribute(CharTermAttribute.class);
				PositionIncrementAttribute positionIncrementAtt = tokenStream
						.addAttribute(PositionIncrementAttribute.class);
	
	
				
				tokenStream.reset();
				QueryScorer scorer = new QueryScorer(luceneQuery); 
				// The scorer may wrap the stream; reading from the wrapper is what lets
				// getTokenScore see each token.
				TokenStream newStream  = scorer.init(tokenStream);
				if(newStream != null) {
						tokenStream = newStream;
				}
				
				// One fragment spans the whole text, so every token is scored against the query.
				TextFragment currentFrag = new TextFragment(doctext, doctext.length(), doctext.length());
				scorer.startFragment(currentFrag);
				while (tokenStream.incrementToken()) {
					int startOffset = offsetAttribute.startOffset();
					int endOffset = offsetAttribute.endOffset();
					String hitText = charTermAttribute.toString();
				    // score is not efficient ?
					boolean isHit = scorer.getTokenScore() > 0;
					if (isHit) {
						MatchInfo matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, 
								MatchInfo.KindOfOffset.OFFSET_BEGIN,
								hitText, startOffset, null, true);
						matchInfos.add(matchInfoBegin);
						MatchInfo matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, MatchInfo.KindOfOffset.OFFSET_END,
								hitText, endOffset, null, true);
						matchInfos.add(matchInfoEnd);
					} 
				}

			}
			prepareConceptsForHl(docId, matchInfos, leadtermIndexReader, tagConcepts);
			result = addMarkupToText(doctext,  matchInfos);
			return result;
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (InvalidTokenOffsetsException e) {
			throw new StorageException(e);
		} catch (Exception e) {
			// Catch-all for unexpected runtime errors such as index out of bounds
			log.debug(e); // log and rethrow
			throw new StorageException(e);		
		}
	}
	
	/**
	 * Reads the stored field when docId is within the index. If the id is out of range or the
	 * field is absent, the text comes from the lead-term extraction index.
	 */
	public String getDocText(String fieldName, int docId, ExtractionIndexReaderLucene leadtermIndexReader)
		throws StorageException
	{
		try {
			String doctext = null;
			int maxDoc = reader.maxDoc();
			if (maxDoc > 0 && docId < maxDoc){
				Document doc = indexSearcher.doc(docId);				
				doctext = doc.get(fieldName);
			}
			if (doctext==null){				
				doctext = leadtermIndexReader.getDocText(docId);
			}
			return doctext;
		} catch (IOException e) {
			throw new StorageException(e);
		} catch (Exception e){
			// Catch-all for unexpected runtime errors such as index out of bounds
			throw new StorageException(e);
		}
	}
	
	
	// Returns the sum of the term frequencies of the doc;
	// if includeOneSlots is false, only terms containing '_+_' are counted
	public int getSumNbOccForDoc(int docId, boolean includeOneSlots)
			throws StorageException {
		try {
			TermsEnum termsEnum;
			BytesRef term;
			int sumNbOcc = 0;
			int maxDoc = reader.maxDoc();
			if (maxDoc == 0 || docId > maxDoc) {
				return 0;
			}
			Terms terms = reader.getTermVector(docId, "content");
			if (terms == null || terms.size() == 0) {
				return sumNbOcc;
			}
			termsEnum = terms.iterator(null);
			if (termsEnum == null) {
				return sumNbOcc;
			}

			while ((term = termsEnum.next()) != null) {
				if (!includeOneSlots && !term.utf8ToString().contains("_+_")) {
					continue;
				}
				DocsEnum docsEnum = termsEnum.docs(null, null);
				if (docsEnum == null) {
					continue;
				}
				int docIdEnum;
				// A term vector holds one document, so this loop adds each term's in-document
				// frequency once.
				while ((docIdEnum = docsEnum.nextDoc()) != DocsEnum.NO_MORE_DOCS) {
					sumNbOcc += docsEnum.freq();
				}
			}

			return sumNbOcc;
		} catch (IOException e) {
			throw new StorageException(
					"error while requesting term freq for doc id =" + docId);
		}
	}

	// Snippet around the first occurrence of the given term pattern in this doc
	public String getPatternSnippet(int luceneDocId, String documentText, TermsEnum iterator, String termPattern) throws StorageException {
		try {
			BytesRef patternRef = new BytesRef(termPattern);
			if (!iterator.seekExact(patternRef)) {
				return "";
			}
            // The field enum is handed back for reuse and then replaced with the one returned.
            DocsAndPositionsEnum positionsEnum = iterator.docsAndPositions(null, docsAndPositionsEnum, DocsAndPositionsEnum.FLAG_OFFSETS);
            docsAndPositionsEnum = positionsEnum; // used for later term iteration 
			
            if (positionsEnum.nextDoc() == DocsEnum.NO_MORE_DOCS) {
            	return "";
            }
    		int i=0;
    		// With i fixed at 0, this returns empty when the term has no occurrences.
    		if (i>=positionsEnum.freq()) {
    			return "";
    		}
            if (positionsEnum.nextPosition() == -1) {
            	return "";
            }
            int startOffSet= positionsEnum.startOffset();
            int endOffSet = positionsEnum.endOffset();
			return getPatternSnippet(documentText, startOffSet, endOffSet);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	// Return pattern with context, e.g. "the <span class=\"hit\">quick</span> fox"
	public String getPatternSnippet(int luceneDocId, String documentText, String termPattern) throws StorageException {
		// Builds a term vector enum for this document and looks the pattern up in it.
		TermsEnum iterator = makeIterator(luceneDocId);
		return getPatternSnippet(luceneDocId, documentText, iterator, termPattern);
	}
	
	/**
	 * Context and pattern are HTML-encoded separately so that only the inserted span is markup.
	 */
	public static String getPatternSnippet(String documentText,int startOffSet, int endOffSet){
			String leftContext =  getLeftContext(documentText, startOffSet);
			String rightContext =  getRightContext(documentText, endOffSet);
			String patternText = documentText.substring(startOffSet, endOffSet);
			String snippet = XMLUtils.encodeHTMLCharacters(leftContext) + "<span class=\"hit\">"
					+ XMLUtils.encodeHTMLCharacters(patternText) + "</span>"
					+ XMLUtils.encodeHTMLCharacters(rightContext);
			return snippet;

		
	}
	
    /**
     * The previous enum in the field is passed for reuse, and the returned one is stored for the
     * next call.
     */
    public TermsEnum makeIterator(int luceneDocId) throws StorageException {
        try {

            Terms termVector = reader.getTermVector(luceneDocId, "content");
            TermsEnum iterator = termVector.iterator(termsEnum);
            termsEnum = iterator;
            return iterator;

        } catch (IOException e) {
            throw new StorageException(e);
        }
    }

	// Left context of a pattern, cut at a word separator once it exceeds the maximum length
	static String getLeftContext(String text, int patternStartOffset) {
		int leftContextStart = 0;
		int leftContextLength = 0;
		for (int currOffset = patternStartOffset;currOffset > 0;currOffset--){
			char c = text.charAt(currOffset);
			if (c == WORD_SEPARATOR_CHAR) {
				leftContextStart = currOffset;
			}
			if (leftContextLength>=MAX_LEFT_CONTEXT_LENGTH){
				int startIndex = (leftContextStart>0) ? leftContextStart : patternStartOffset-leftContextLength;
				return text.substring(startIndex, patternStartOffset);
			}
			leftContextLength++;
		}
		return text.substring(0, patternStartOffset);
	}
	
	/**
	 * Scans forward from one past the pattern end and remembers the farthest space seen. After 20
	 * characters it cuts there, or else at end + 20. With end 30, spaces at 35 and 45 and a
	 * 100-character text, the result is substring(30, 45). With no space the result is
	 * substring(30, 50). Near the end of the text, all remaining characters are returned.
	 */
	static String getRightContext(String text, int patternEndOffset) {
		int rightContextLength = 0;
		int rightContextEnd = text.length()-1;
		for (int currOffset = patternEndOffset+1;currOffset < text.length();currOffset++){
			char c = text.charAt(currOffset);
			if (c == WORD_SEPARATOR_CHAR) {
				rightContextEnd = currOffset;
			}
			if (rightContextLength>=MAX_RIGHT_CONTEXT_LENGTH){
				int endIndex = (rightContextEnd<text.length()-1) ? rightContextEnd : patternEndOffset+rightContextLength;
				return text.substring(patternEndOffset, endIndex);
			}
			rightContextLength++;
		}
		return text.substring(patternEndOffset);
	}


	/**
	 * The Lucene highlighter picks up to ten best fragments, unmerged. Each fragment with a
	 * positive score has its hit markup stripped, gets concept markers when tagConcepts is true,
	 * and is re-marked with "..." between fragments. The same Lucene id is looked up in the
	 * lead-term index, so both indexes must number documents alike.
	 */
	private String getDocTextBestHighlight(IndexReader indexReader, int docId, String doctext, Query luceneQuery, ExtractionIndexReaderLucene leadtermIndexReader, boolean tagConcepts)
		throws IOException, InvalidTokenOffsetsException, StorageException	{


		StringBuilder result = new StringBuilder();

		QueryScorer queryScorer = new QueryScorer(luceneQuery);
		TLAHighlightFormatter hlformatter = new TLAHighlightFormatter();
		Highlighter highlighter = new Highlighter(hlformatter, queryScorer);
				
		TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(indexReader, docId, "content");
	
		// Without a term vector no token stream can be built, so only "..." is returned and an
		// error is logged.
		if (tokenStream == null) {
			result.append("...");
			log.error("No token stream for doc " + docId + ". Missing term vector?");
			return result.toString();	
		}
		
		TextFragment[] frag = highlighter.getBestTextFragments(tokenStream,
				doctext, false, 10);

		Terms concepts = null;
		if (tagConcepts) {
			IndexSearcher xtrSearcher = leadtermIndexReader.getIndexSearcher();					
			// Get existing term vectors for this doc (faster) instead of looking for each concept individually in the doc (TODO) 			
			concepts = xtrSearcher.getIndexReader().getTermVector(docId, "content");; 	
		}
		
		for (int j = 0; j < frag.length; j++) {
			if ((frag[j] != null) && (frag[j].getScore() > 0)) {
				// The leading "..." is written only when the first fragment is kept.
				if (j==0){
					result.append("...");
				}
				String fragText = frag[j].toString();
			// The hit markup of the highlighter is stripped first, so that the
			// concept offsets can be computed on the plain fragment text;
			// hits and concepts are then marked up together
				List<MatchInfo> matchInfos = new ArrayList<MatchInfo>();
				String fragTextStripped =  prepareHitPatternForHlAndConceptTagging(fragText, matchInfos);
				if (concepts != null) {
					// The fragment is located by searching the plain text; if its text occurs more
					// than once, the first occurrence sets the offsets.
					int fragStartOffset = doctext.indexOf(fragTextStripped);
					int fragEndOffset = fragStartOffset + fragTextStripped.length();
					// Only concepts lying fully inside the fragment are added, with offsets
					// shifted to the fragment start.
					prepareConceptsForHl(concepts, fragStartOffset, fragEndOffset, matchInfos);
				}
				result.append(addMarkupToText(fragTextStripped, matchInfos));
				result.append("...");
			}
		}
		return result.toString();		
	}
	
	
	/**
	 * Markers hold offsets into the unmarked text and are inserted as plain-letter placeholders.
	 * The text is then HTML-encoded, which leaves the placeholders intact but escapes document
	 * characters and tooltip values, and finally each placeholder is replaced by its tag. Insert
	 * positions rely on the sort order that MatchInfo defines.
	 */
	private String addMarkupToText(String text, List<MatchInfo> matchInfos){
		StringBuilder builder = new StringBuilder(text);
		// Insertion order is given by the natural order of MatchInfo
		Collections.sort(matchInfos);
		
		for (MatchInfo matchInfo : matchInfos) {
			if (matchInfo.getKindOfOffset() == MatchInfo.KindOfOffset.OFFSET_END) {
				if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) { 
					// We know that the pattern has to be a hit.
					assert(matchInfo.isHit());
					builder.insert(matchInfo.getOffset(), "END_SPAN");
				} else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_CONCEPT) {
					builder.insert(matchInfo.getOffset(), "END_SPAN");
				} else if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN) {
					builder.insert(matchInfo.getOffset(), "END_SPAN END_SPAN");
				}
				// Inserts at the same offset stack in front of earlier ones, so a named hit
				// pattern closes with three spans: this one followed by "END_SPAN END_SPAN".
				if (matchInfo.isHit() && matchInfo.getKindOfMatch() != MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) {
					// A hit pattern that is also a name pattern: extra span
					builder.insert(matchInfo.getOffset(), "END_SPAN");	
				}
			} else if (matchInfo.getKindOfOffset() == MatchInfo.KindOfOffset.OFFSET_BEGIN) {
				if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) {
					// We know that the pattern has to be a hit. Using Lucene hl version.
					assert(matchInfo.isHit());
					builder.insert(matchInfo.getOffset(), "BEG_SPAN1hitBEG_SPAN2");
				} else
				if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_PATTERN) {
					builder.insert(matchInfo.getOffset(), "BEG_SPAN1patternBEG_SPAN2BEG_TOOLTIP1" + matchInfo.getValue() + " - " + matchInfo.getPayload() + "BEG_TOOLTIP2");				
				} else 
				if (matchInfo.getKindOfMatch() == MatchInfo.KindOfMatch.MATCH_CONCEPT) {
					builder.insert(matchInfo.getOffset(), "BEG_SPAN1" + matchInfo.getPayload() + "BEG_SPAN2");				
				}
				//END_SPAN afterwards to replace
				if (matchInfo.isHit() && matchInfo.getKindOfMatch() != MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME) {
					builder.insert(matchInfo.getOffset(), "BEG_SPAN1hitBEG_SPAN2");				
				}
			}		
		}
		String result = XMLUtils.encodeHTMLCharacters(builder.toString());
		// The placeholders contain no regex metacharacters, so each replaceAll swaps their literal
		// text.
		result = result.replaceAll("END_SPAN", "</span>");
		result = result.replaceAll("BEG_SPAN1", "<span class=\"");
		result = result.replaceAll("BEG_SPAN2", "\">");
		// tooltip
		result = result.replaceAll("BEG_TOOLTIP1", "<span class=\"tooltip\" title=\"");
		result = result.replaceAll("BEG_TOOLTIP2", "\">");

		return result;
	}
	


	
	// Strips the hit markup from a highlighted fragment and records the hit
	// offsets (relative to the stripped text) in matchInfos
	private String prepareHitPatternForHlAndConceptTagging(String fragment, List<MatchInfo> matchInfos) {
					
		Matcher m = TLAHighlightFormatter.TAG_PATTERN.matcher(fragment);
		StringBuilder strippedFragment = new StringBuilder();
		int startOffset = 0;
		while (m.find()) {
			
			int startOfTag = m.start();
			strippedFragment.append(fragment.substring(startOffset, startOfTag));
			String taggedText = m.group(1);
			
			matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, 
					MatchInfo.KindOfOffset.OFFSET_BEGIN,
					taggedText, strippedFragment.length(), "", true));
			strippedFragment.append(taggedText);
			matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, 
					MatchInfo.KindOfOffset.OFFSET_END,
					taggedText, strippedFragment.length(), "", true));
			startOffset = m.end();
		}
		// Text after the last tag is kept unchanged.
		strippedFragment.append(fragment.substring(startOffset));
	
		return strippedFragment.toString(); 
	}

	// Records the hit offsets of a highlighted fragment, relative to the text without markup
	private void prepareHitPatternForHl(String fragment, List<MatchInfo> matchInfos) {
		
		Matcher m = TLAHighlightFormatter.TAG_PATTERN.matcher(fragment);
		
		int startOffset = 0;
		int length = 0;
		while (m.find()) {
			
			int startOfTag = m.start();
			// length counts only untagged text plus tagged words, never the tag characters
			// themselves.
			length += ( startOfTag - startOffset);
			String taggedText = m.group(1);
			
			matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, 
					MatchInfo.KindOfOffset.OFFSET_BEGIN,
					taggedText, length, "", true));
			length += taggedText.length();
			matchInfos.add(new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN_NO_NAME, 
					MatchInfo.KindOfOffset.OFFSET_END,
					taggedText, length, "", true));
			startOffset = m.end();
		}
	}
	
	/**
	 * Covers the whole document: offsets start at 0 and have no upper bound.
	 */
	private void prepareConceptsForHl(int id, List<MatchInfo> matchInfos, ExtractionIndexReaderLucene leadtermIndexReader, boolean tagConcepts)
			throws StorageException {
		prepareConceptsForHl(id, 0, Integer.MAX_VALUE, matchInfos, leadtermIndexReader, tagConcepts);			
	}
		
		
	/**
	 * Reads concepts from the lead-term index's term vector for this document; with tagConcepts
	 * false, or no term vector, nothing is added.
	 */
	private void prepareConceptsForHl(int id, int startLookingFromOffset, int lastOffset, List<MatchInfo> matchInfos, ExtractionIndexReaderLucene leadtermIndexReader, boolean tagConcepts)
			throws StorageException {
		if (!tagConcepts){
			return;
		}
		try {
			
			IndexSearcher xtrSearcher = leadtermIndexReader.getIndexSearcher();					
			// Get existing term vectors for this doc (faster) instead of looking for each concept individually in the doc (TODO) 			
			Terms terms = xtrSearcher.getIndexReader().getTermVector(id, "content"); 	
			if (terms == null) {
				return;
			}
			
			prepareConceptsForHl(terms, startLookingFromOffset, lastOffset, matchInfos);					
		} catch (IOException e) {
			   throw new StorageException("prepareConceptsForHl: error while computing concepts for hl");
		}
			
	}
	
	/**
	 * Adds begin/end concept markers for each occurrence lying entirely within
	 * [startLookingFromOffset, lastOffset]. Offsets are made relative to the range start: with the
	 * range starting at 120, a concept at 130-135 is marked at 10-15.
	 */
	private void prepareConceptsForHl(Terms terms, int startLookingFromOffset, int lastOffset, List<MatchInfo> matchInfos)  throws IOException {
		if (terms == null) {
			return ;
		}
		TermsEnum termsEnum = terms.iterator(null);					

		BytesRef term;
		while ((term = termsEnum.next()) != null) {
			String value = term.utf8ToString();
			DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
            if (positionsEnum.nextDoc() == DocsEnum.NO_MORE_DOCS) {
            	continue;
            }
    		int i=0;
            while (i<positionsEnum.freq()) {
        		i++;
                if (positionsEnum.nextPosition() == -1) {
                	break;
                }

                PayloadContent payloadContent = new PayloadContent();

    			if (positionsEnum.getPayload() != null) {
    				payloadContent.readPayloadString(positionsEnum.getPayload().utf8ToString());
    			}
    			int startOffset = positionsEnum.startOffset();
    			int endOffset = positionsEnum.endOffset();
    			if (startOffset < startLookingFromOffset || endOffset>lastOffset){
    				continue;
    			}
    			// The label is the payload's type pattern, or its set name when the payload has
    			// fewer than four parts.
    			String typePattern = payloadContent.typePattern != null ? payloadContent.typePattern : payloadContent.patternSetName;
    			
    			int startOffsetInFragment =  startOffset - startLookingFromOffset;
    			int endOffSetInFragment = endOffset - startLookingFromOffset;
    			
    			//TODO: types for display
    			MatchInfo matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_CONCEPT, 
    					MatchInfo.KindOfOffset.OFFSET_BEGIN,
    					value, startOffsetInFragment, typePattern, false);
    			matchInfos.add(matchInfoBegin);
    			
    			// Adding end
    			MatchInfo matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_CONCEPT,
    					MatchInfo.KindOfOffset.OFFSET_END, 
    					value, endOffSetInFragment, typePattern, false);
    			matchInfos.add(matchInfoEnd);
            }
		}
	}
	
	// Marks up all patterns of the doc with their names and flags
	// those that are hit by the query

	private void preparePatternNamesForHL(IndexSearcher searcher,
			
			Query boolQuery, int id,
			List<MatchInfo> matchInfos, String doctext) throws IOException {
		
		Terms terms = searcher.getIndexReader().getTermVector(id, "content"); 
		if (terms == null) {
			return;
		}
		
		Map<Integer, MatchInfo> endOffsetToMatchInfo = new HashMap<Integer, MatchInfo>();
		Map<Integer, MatchInfo> startOffsetToMatchInfo = new HashMap<Integer, MatchInfo>();
		TermsEnum termsEnum = terms.iterator(null);					

		BytesRef term = null;
		while ((term = termsEnum.next()) != null) {
			String value = term.utf8ToString();
			DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
            if (positionsEnum.nextDoc() == DocsEnum.NO_MORE_DOCS) {
            	continue;
            }
    		for (int i=0;i<positionsEnum.freq();i++) {
                if (positionsEnum.nextPosition() == -1) {
                	break;
                }

                PayloadContent payloadContent = new PayloadContent();
				
    			if (positionsEnum.getPayload() != null){	
    				String payload = positionsEnum.getPayload().utf8ToString();	
    				payloadContent.readPayloadString(payload);	    				
    			}
    			
    			int startOffset = positionsEnum.startOffset();
    			int endOffset = positionsEnum.endOffset();
    			
    			MatchInfo matchInfoBegin = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN, 
    					MatchInfo.KindOfOffset.OFFSET_BEGIN,
    								value, startOffset, payloadContent.namePattern, false);
    			matchInfos.add(matchInfoBegin);
    			
    			// Adding end
    			MatchInfo matchInfoEnd = new MatchInfo(MatchInfo.KindOfMatch.MATCH_PATTERN,
    					MatchInfo.KindOfOffset.OFFSET_END, 
    								value, endOffset, payloadContent.namePattern, false);
    			matchInfos.add(matchInfoEnd);
    			endOffsetToMatchInfo.put(endOffset, matchInfoEnd);
    			startOffsetToMatchInfo.put(startOffset, matchInfoBegin);
    		}
		}
		
		// Now retrieve the hit pattern and determine which name patterns were hit
		// Using  TokenStream
		TokenStream tokenStream = TokenSources.getTokenStreamWithOffsets(searcher.getIndexReader(), id, "content");
		OffsetAttribute offsetAttribute = tokenStream.addAttribute(OffsetAttribute.class);
		PositionIncrementAttribute positionIncrementAtt = tokenStream
				.addAttribute(PositionIncrementAttribute.class);


		tokenStream.reset();
		QueryScorer scorer = new QueryScorer(boolQuery); 
		TokenStream newStream  = scorer.init(tokenStream);
		if(newStream != null) {
				tokenStream = newStream;
		}
		// One fragment spanning the whole text lets the scorer rate every token.
		TextFragment currentFrag = new TextFragment(doctext, doctext.length(), doctext.length());
		scorer.startFragment(currentFrag);
		while (tokenStream.incrementToken()) {
			int startOffset = offsetAttribute.startOffset();
			int endOffset = offsetAttribute.endOffset();
			// score is not efficient ?
			boolean isHit = scorer.getTokenScore() > 0;
			if (isHit) {
				MatchInfo startInfo = startOffsetToMatchInfo.get(startOffset);
				if (startInfo!=null) {
					startInfo.setHit(true);
				}
				MatchInfo endInfo = endOffsetToMatchInfo.get(endOffset);
				if (endInfo!=null) {
					endInfo.setHit(true);
				}					
			}				
		}
	}
	
	/**
	 * Null until open() has run.
	 */
	public Fields getIndexFields(){
		return indexFields;
	}
	
	/**
	 * Loads the stored "content" and "docid" fields, both of which must exist. For the
	 * lead-term-pattern index it also collects the term texts and, per term, the whole unparsed
	 * payload of its first occurrence as a type. For other indexes both sets stay empty, and
	 * isEmpty is true when the document has no term vector.
	 */
	public DocumentRecord getDocumentRecord(int id) throws StorageException {
		boolean isEmpty = false;
		Document doc;
		boolean isTermIndex = (indexName == "leadtermpattern");
		Set<String> termSet = new HashSet<String>();
		Set<String> typeSet = new HashSet<String>();
		
		try {
			
			doc = getReader().document(id);
			
			Terms terms = reader.getTermVector(id, "content"); 
			if (terms == null) {
				isEmpty = true;
			} else {
		
				TermsEnum currentTermEnum = null;
				currentTermEnum = terms.iterator(currentTermEnum);
					while (currentTermEnum.next() != null) {
						String form = currentTermEnum.term().utf8ToString();
						if (isTermIndex) {
							termSet.add(form);
							DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
							currDocsAndPositions.nextDoc();
							currDocsAndPositions.nextPosition();
							String type = currDocsAndPositions.getPayload().utf8ToString(); //TODO: only first one ? 
							typeSet.add(type);
						}
					}
				}
			} catch (IOException e) {
					throw new StorageException(
							"error while requesting doc text for doc id =" + id);
			}
			DocumentRecord docRecord = new DocumentRecord(id, doc.getField("content").stringValue(), doc.getField("docid").stringValue(), isEmpty);
			docRecord.setTerms(termSet);
			docRecord.setTypes(typeSet);

		return docRecord;
	}

	/**
	 * Walks Lucene ids in order and skips deleted documents through the live-docs bits, where null
	 * means the index has no deletions. next does not skip deleted documents by itself, so hasNext
	 * must be called before it, and a record that fails to load comes back as null.
	 */
	private class DocumentTextIterator implements Iterator<DocumentRecord> {

		protected int docId = 0;
		Bits liveDocs = null;

		DocumentTextIterator() throws StorageException {
			liveDocs = MultiFields.getLiveDocs(reader);
		}

		public boolean hasNext() {
			// Skip deleted documents
			while (docId < reader.maxDoc() && liveDocs != null && !liveDocs.get(docId)) {
				docId++;
			}
			return docId < reader.maxDoc();
		}

		public DocumentRecord next() {
			DocumentRecord record = null;
			try {
				record = getDocumentRecord(docId);
			} catch (StorageException e) {
				e.printStackTrace();
			}
			docId++;
			return record;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public Iterator<DocumentRecord> getDocumentRecords() throws StorageException {
		return new DocumentTextIterator();
	}
	
	/**
	 * Counts live documents only, so deleted ones are excluded, unlike maxDoc.
	 */
	public int getNbLiveDocs()
	{
		return reader.numDocs();
	}
	

}
