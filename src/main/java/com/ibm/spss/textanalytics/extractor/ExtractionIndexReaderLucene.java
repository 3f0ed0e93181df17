/*
 * Reads a Lucene index of extraction results and answers counting, term-listing and document
 * queries over it. The index is the one named by indexName under the parent's storage path, or a
 * Directory supplied beforehand. open must run first, because it sets the DirectoryReader, the
 * merged Fields view and the IndexSearcher that the other methods share. getTopMostFreq walks the
 * "content" terms, filters them with isValidTerm and an optional DescriptorFilter, then ranks or
 * pages them and tags them with category and rule flags from a CategoryReaderLucene it opens for
 * the call. The document methods search with a Query, page the hits and highlight text through
 * getDocText, while getDocumentRecords iterates the live documents as DocumentRecord objects.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryReaderLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForQueryParser.TAAnalyzerForQueryParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.InvalidTokenOffsetsException;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleSpanFragmenter;
import org.apache.lucene.search.highlight.TextFragment;
import org.apache.lucene.search.highlight.TokenSources;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class ExtractionIndexReaderLucene {
	private static final Logger log = Logger.getLogger(ExtractionIndexReaderLucene.class);
	/**
	 * Names the index directory under the parent's storage path; the value "leadterm" turns on
	 * type lookup and filtering, and the value "type" changes how category flags are read.
	 */
	private String indexName=null;
	private StorageManagerLucene parent=null;
	private Directory directory = null;
	private DirectoryReader reader = null;
    /**
     * Merged term view over all segments, set by open; the counting methods return 0 while it is
     * null.
     */
    private Fields indexFields;
    private IndexSearcher indexSearcher ;
    /**
     * Opened only for the length of one getTopMostFreq call and set back to null afterwards; it
     * stays null when opening fails, and then no flags are set.
     */
    private CategoryReaderLucene categoryReader = null;
    private CategoryReaderLucene.InCategoryFlagsCache inCategoryFlagsCache = null;
	public ExtractionIndexReaderLucene() {}
	public ExtractionIndexReaderLucene(StorageManagerLucene parent, String indexName) {
		this.parent = parent;
		this.indexName=indexName;
	}
    public void setDirectory(Directory dir) throws StorageException {
    	this.directory=dir;
    }
	/**
	 * A Directory given through setDirectory is used as is; without one, the path is built as
	 * storagePath + "/" + indexName. A searcher already set through setIndexSearcher is kept
	 * rather than replaced.
	 */
	public void open() throws StorageException {
		String path="";
		try {
			if (directory == null) {
		      path = parent.getStoragePath() + "/" + indexName;
		      directory = FSDirectory.open(new File(path));
			}
			setReader(DirectoryReader.open(directory));
			try {
			this.indexFields = MultiFields.getFields(this.reader);
			} catch (IOException e) {
				throw new StorageException("error ... ");
			}
			if (indexSearcher==null) {
			  indexSearcher = new IndexSearcher(this.reader);
			}
		} catch (IOException e) {
			throw new StorageException("error while opening "+ path);
		}
	}
	public boolean isOpen() {
		// True once open or setReader has run; close does not clear the field.
		return (reader!=null);
	}
	public void close() throws StorageException {
		try {
			if (reader!=null) {
				reader.close();
			}
		} catch (IOException e) {
			throw new StorageException("error while closing "+ this.indexName);
		}
	}
	public void setReader(DirectoryReader reader) {
	    this.reader = reader;
	}
	public DirectoryReader getReader() {
	  return reader;
	}
	/**
	 * Counts the distinct terms of the field, or returns 0 when the index is not open or the field
	 * is absent; Lucene's Terms.size can also return -1 when the codec does not record the count.
	 */
	public long getNbElems(String fieldName) throws StorageException {
		try {
			if (indexFields == null) {
		        return 0;
		    }
		    else {
		    	Terms terms = indexFields.terms(fieldName);
		    	if (terms == null) {
		    	  return 0;
		    	}
		    	return terms.size();
			}
		} catch (IOException e) {
			throw new StorageException("error while computing nbelems for "+ this.indexName);
		}
	}
	/**
	 * Number of documents that contain the exact term form in the field; reader must be set or
	 * this throws a NullPointerException.
	 */
	public int getNbDocs(String fieldName, String form) throws StorageException {
		try {
			return reader.docFreq(new Term(fieldName, form));
		} catch (IOException e) {
			throw new StorageException("error while computing getNbDoc for "+ this.indexName);
		}
	}
	/**
	 * Total occurrences of the term across all documents, which Lucene reports as -1 when
	 * frequencies are not indexed for the field.
	 */
	public long getNbOccs(String fieldName, String typeName) throws StorageException {
		try {
			return reader.totalTermFreq(new Term(fieldName, typeName));
		} catch (IOException e) {
			throw new StorageException("error while computing getNbOcc for "+ this.indexName);
		}
	}
	/**
	 * Compute and return the termsEnum for the specified field
	 * @param fieldName
	 * @return the termsEnum or null for any reason/error
	 */
	public TermsEnum getTermEnums(String fieldName) {
	    return getTermsEnum(this.indexFields, fieldName);
	}
	/**
	 * Any IOException is printed and turned into a null return, so callers must check for null
	 * rather than catch errors.
	 */
	private TermsEnum getTermsEnum(Fields fields, String field) {
	    if (fields == null) {
	        return null;
	    }
	    try {
	    	Terms terms = fields.terms(field);
	    	if (terms == null) {
	    		return null;
	    	}
	    	return terms.iterator(null);
	    } catch (IOException e) {
	    	e.printStackTrace();
	        return null;
	    }
	}
	public PagedResult<TermInfo> getTopMostFreq(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig	config, int maxPerPage, int pageNum) throws StorageException {
		return getTopMostFreq(extractionReader,config,maxPerPage,pageNum,null);
	}

	/**
	 * In sorted mode the method keeps the best maxPerPage*pageNum terms seen so far and then
	 * returns the last page of that set. In unsorted mode it returns terms in index order and
	 * stops scanning once the page is full. For example, with maxPerPage=10 and pageNum=2, sorted
	 * mode keeps the top 20 terms and returns ranks 11 to 20.
	 */
	public PagedResult<TermInfo> getTopMostFreq(ExtractionReaderLucene extractionReader, XtrTopMostFreqConfig	config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException {
		boolean doSort = true;
		
		log.debug("Prepare comparator to be used");
		Comparator<TermInfo> comparator = null;
		switch(config.getSortKind()) {
			case BY_GLOBAL_FREQ:
				comparator = TermInfo.TermFreqComparator; break;
			case BY_DOC_FREQ:
				comparator = TermInfo.DocFreqComparator; break;
			case BY_CONCEPT:
				comparator = TermInfo.ConceptComparator; break;
			case BY_TYPE:
				comparator = TermInfo.TypeComparator; break;
			// The category reader is opened before the scan here, because the comparator needs
			// each term's flags while terms are being ranked.
			case BY_IN_CATEGORY_OR_RULE:
				comparator = TermInfo.InCategoryComparator;
				openCategoryReader(parent.getStoragePath());
				break;
			default:
				doSort = false; break;
		}
		// NONE falls through to default after turning sorting off; an unrecognised sort kind
		// leaves comparator null, but doSort is then already false, so the comparator is never
		// used.
		switch(config.getSortOrder ()) {
			case DESCENDING:
				comparator = Collections.reverseOrder(comparator);
				break;
			case NONE:
				doSort = false;
			default:
				break;
		}
		ConcurrentSkipListSet<TermInfo> topTerms = null;
		if (doSort) {
			// The set treats two terms that the comparator ranks equal as one entry, so it can
			// hold fewer items than count suggests.
			topTerms = new ConcurrentSkipListSet<TermInfo>(comparator);
		}
		
		log.debug("Prepare list of  valid types to validate with");
		Set<String> validTypes = null;
		if (!config.getTypes().isEmpty()) {
			validTypes = new HashSet<String>(config.getTypes());
		}
		LeadTermMappingReaderLucene leadTermMappingReader = null;
		// Only the lead-term index resolves a type for each form, through a separate mapping
		// reader that is closed after the scan.
		if ("leadterm".equals(this.indexName)) {
			leadTermMappingReader = new LeadTermMappingReaderLucene(parent);
			leadTermMappingReader.open();
		}
		List<TermInfo> result = new ArrayList<TermInfo>();
		List<TermInfo> unsorted = new ArrayList<TermInfo>();
        String form;
		int count = 0, total = 0;
        try {
        	Fields fields = getIndexFields();
    	    Terms terms = fields.terms("content");
    	    if (terms == null) {
  		      throw new StorageException("error while computing top most frequent concepts (terms is null)");
  		    }
    	    TermsEnum currentTermEnum = null;
    	    
    	    currentTermEnum = terms.iterator(currentTermEnum);
    	    while (currentTermEnum.next() != null) {
    	    	if (!isValidTerm (currentTermEnum, config ))  continue;
    	    	
    	    	form = currentTermEnum.term().utf8ToString();
				if (filter != null && !filter.isValid(form)) {
					continue;
				}

				TermInfo termInfo;
    	    	if ("leadterm".equals(this.indexName)) {
    	    		String type = leadTermMappingReader.getLeadTermType(form);
    	    		
                   // Type filtering applies only to the lead-term index; for other indexes
                   // config.getTypes is ignored.
                   if (validTypes != null && !validTypes.contains(type)) {
                       continue;
                   }
    	    		termInfo = new TermInfo(form, type, currentTermEnum.docFreq(),
    	    				currentTermEnum.totalTermFreq());
                } else
				{
					// The term text goes into the same argument slot that the lead-term branch
					// fills with its type, which is where addCategoryFlagsToTermInfo reads it
					// through getType.
					termInfo = new TermInfo("", form, currentTermEnum.docFreq(),
						currentTermEnum.totalTermFreq());
				}

    	    	if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE)
    	    		addCategoryFlagsToTermInfo (termInfo);
                // Once the window of maxPerPage*pageNum terms is full, sorted mode swaps out the
                // lowest-ranked entry whenever the new term sorts before it, so the set never
                // grows past the window.
                if (count >= maxPerPage*pageNum ) {
	        		if (!doSort) {
	        			// we stop here because the current term is out of the page requested
	        			break;
	        		} else {
	        			TermInfo lowestConcept = topTerms.last();
	    	    		// A positive result means the current last entry ranks after the new term,
	    	    		// so the new term takes its place.
	    	    		if (comparator.compare(lowestConcept, termInfo) > 0) {
	    	    			topTerms.remove(lowestConcept);
	    	    			topTerms.add(termInfo);
	    	    			count++;
	    	    		}
	        		}
	        	}
	        	else {
	        		if (doSort) {
	        			topTerms.add(termInfo);
	        		}
	        		else {
	        			// Unsorted mode skips the terms before the requested page. With
	        			// maxPerPage=10 and pageNum=3, terms at count 20 to 29 are kept, and the
	        			// scan breaks at count 30.
	        			if (count >= maxPerPage * (pageNum-1))
	        				unsorted.add(termInfo);
	        		}
	        		count++;
	        	}
    	    	// In unsorted mode this stops growing at the break, so total then counts only the
    	    	// terms scanned up to the end of the page.
    	    	total++;
    	    }
        } catch (IOException e) {
    	    throw new StorageException("error while computing top most frequent concepts");
        }
    	if ("leadterm".equals(this.indexName)) {
    		leadTermMappingReader.close();
    	}
    	
    	log.debug("Set in descriptor/in catgroy rule information");
    	// For the other sort kinds the category reader is opened only now, so flags are computed
    	// just for the terms on the returned page instead of for every scanned term.
    	if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
    		assert (categoryReader == null);
    		openCategoryReader(parent.getStoragePath());
    	}
    	int i = 0;
    	// i is the 1-based rank within the sorted set, and entries up to maxPerPage*(pageNum-1)
    	// belong to earlier pages; the unsorted list already holds only the page.
    	for (TermInfo termInfo : (doSort? topTerms: unsorted)) {
    		i++;
    		if (!doSort || i > maxPerPage * (pageNum-1) ) {
    			if ("leadterm".equals(this.indexName)) {
    				termInfo.setFollowTerms(extractionReader.getFollowTerms(termInfo.getForm()));
    			}
    			if (config.getSortKind() != TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE) {
    				addCategoryFlagsToTermInfo (termInfo);
    			}
    			result.add(termInfo);
    		}
    	}
    	// The category reader is released on the normal return path, whichever sort kind opened
    	// it.
    	closeCategoryReader();
        PagedResult<TermInfo> pagedresult = new PagedResult<TermInfo>(total, maxPerPage,
    			     pageNum, total==0?0:total/maxPerPage+1);
    	pagedresult.setList(result);
    	log.debug("Nb total elems: "+pagedresult.getTotalElem());
    	return pagedresult;
	}
	private void addTypeToTermInfo(ExtractionReaderLucene extractionReader, TermInfo termInfo) throws StorageException {
		if ("leadterm".equals(this.indexName)) {
			String type = extractionReader.getLeadTermType(termInfo.getForm());
			termInfo.setType(type);
		}
	}
	/**
	 * A term counts as in a category or rule if either its form or its type, wrapped as "<Type>",
	 * is listed. For the "type" index only the wrapped type is looked up.
	 */
	private void addCategoryFlagsToTermInfo(TermInfo termInfo) throws StorageException {
		if (categoryReader != null && inCategoryFlagsCache != null) {
   		String term = termInfo.getForm();
   		String type = '<' + termInfo.getType() + '>';
   		if (type.equals("<Person>"))
   			type = type;
   		if ("type".equals(indexName)) {
   			termInfo.setDescriptor(inCategoryFlagsCache.isInCategory(type));
   			termInfo.setInCategoryRule(inCategoryFlagsCache.isInRule(type));
   		} else {
   			boolean termInCategory = inCategoryFlagsCache.isInCategory(term);
   			boolean termInRule = inCategoryFlagsCache.isInRule(term);
   			if (termInCategory == false)
   				termInCategory = inCategoryFlagsCache.isInCategory(type);
   			if (termInRule == false)
   				termInRule = inCategoryFlagsCache.isInRule(type);
   			
   			termInfo.setDescriptor(termInCategory);
   			termInfo.setInCategoryRule(termInRule);
   		}
		}
	}		  		    	    
	/**
	 * A StorageException from open is swallowed and the reader is left null, so a missing category
	 * store only means that no flags are set.
	 */
	private void  openCategoryReader(String repository) throws StorageException {
  		categoryReader = new CategoryReaderLucene(repository);
  		try {
    		categoryReader.open();
    		inCategoryFlagsCache = categoryReader.new  InCategoryFlagsCache();
  		}
  		catch (StorageException e) {
  			categoryReader = null;
  		}
  	}
  	private void closeCategoryReader() throws StorageException {
  		if (categoryReader != null) {
  			categoryReader.close();
  			categoryReader = null;
  			inCategoryFlagsCache = null;
  		}
  	}
	/**
	 * Keeps a term only when its document frequency lies between getMinNbD and getMaxNbD
	 * inclusive, its total occurrences reach getMinNbOcc, and it matches the search form. For
	 * example, CONTAINS with "a.b" accepts "xa.by" but not "axb", because the dot is quoted.
	 */
	private boolean isValidTerm(TermsEnum currentTermEnum,
			XtrTopMostFreqConfig config) throws IOException, StorageException {
		if (config.getMinNbD() > currentTermEnum.docFreq() ) return false;
		if (currentTermEnum.docFreq() > config.getMaxNbD()) return false;
		if (config.getMinNbOcc() > currentTermEnum.totalTermFreq()) return false;
		// The search form is quoted into the regex, so any metacharacters in it match
		// literally. String.matches already requires a whole-string match.
		if (config.getSearchForm() != null && !config.getSearchForm().isEmpty()) {
		    String form = currentTermEnum.term().utf8ToString();
		    String match = "";
		    switch (config.getSearchFormAnchor()) {
		    case EXACT:
		    	match = "^" + Pattern.quote(config.getSearchForm()) + "$";  break;
		    case CONTAINS:
		    	match = ".*" + Pattern.quote(config.getSearchForm()) + ".*"; break;
		    case STARTWITH:
		    	match = "^" + Pattern.quote(config.getSearchForm()) + ".*";  break;
		    case ENDWITH:
		    	match = ".*" + Pattern.quote(config.getSearchForm()) + "$";  break;
		    default:
		    	// An anchor outside the four handled cases aborts the whole listing rather than
		    	// skipping the term.
		    	throw new StorageException("unexpacted Anchor: " + config.getSearchFormAnchor());
		    }
		    if (!form.matches(match)) 
		    	return false;
    	    
	    }
        return true;
	}
    private boolean isValidType(String indexName, TermsEnum currentTermEnum, Set<String> validTypes) throws IOException  {
    	if (!"leadterm".equals(indexName)) {
    	    // filter types only needed for leadterm index
            return true;
    	}
        if (validTypes == null) {
            return true; // no type specifed, all terms should be considered
        }
        DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null,
                DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
        currDocsAndPositions.nextDoc();
        currDocsAndPositions.nextPosition();
	    String type = currDocsAndPositions.getPayload().utf8ToString();
	    if (!validTypes.contains(type)) return false;
        return true;
    }
    /**
     * Return the Lucene doc id of the given number of hit (nth hit) returned by
     * the given Lucene query
     * 
     * @param nthdoc
     *            does not start with 0
     * @param luceneQuery
     * @return -1 if the query has fewer than nthdoc hits
     * @throws StorageException
     */
    public int getDocId(int nthdoc, Query luceneQuery) throws StorageException {
        // Only the first nthdoc hits are requested, which is enough to reach position nthdoc. For
        // nthdoc=3 the id comes from scoreDocs[2].
        IndexSearcher searcher = new IndexSearcher(reader);
        TopDocs hits;
        try {
            hits = searcher.search(luceneQuery, nthdoc);
        } catch (IOException e) {
            throw new StorageException(e);
        }
        int nbhits = hits.totalHits;
        // totalHits counts every match, so when it reaches nthdoc the array holds at least nthdoc
        // entries.
        if (nbhits < nthdoc) {
            return -1;
        }
        int id = hits.scoreDocs[nthdoc - 1].doc;
        System.out.println("getDocId nthid="+nthdoc+" Lucene query="+luceneQuery+ "docid="+id);
        return id;
    }
    /**
     * Return the text of the given document, highlighted with the hits of the
     * given Lucene query
     * 
     * @param fieldName
     *            the field where to get the text (normally "content")
     * @param docid
     *            the Lucene docid
     * @param luceneQuery
     * @param besthighlight
     *            if true, only the best fragments are returned
     * @return the highlighted text, or an empty string if docid is -1
     * @throws StorageException
     */
    public String getDocText(ExtractionReaderLucene extractionReader, String fieldName, int docid,
            Query luceneQuery, boolean besthighlight) throws StorageException {
        String result = "";
        if (docid == -1)
            return "";
        try {
            Analyzer analyzer = new TAAnalyzerForQueryParser(
                    StorageManagerLucene.LUCENE_VERSION, this.indexName);
            // Uses the shared indexSearcher built by open, not a new one. When the stored field is
            // missing, the text comes from the extraction reader instead.
            Document doc = indexSearcher.doc(docid);
            String doctext = doc.get(fieldName);
            if (doctext == null) {
            	doctext = extractionReader.getDocText(docid);
            }
            // The presence check always uses the "content" term vector, whatever fieldName is; the
            // token stream below does use fieldName.
            Terms terms = indexSearcher.getIndexReader().getTermVector(docid,
                    "content");
            if (terms == null) {
                // No term vector: return the whole text without highlighting
                result += doctext;
            } else {
                QueryScorer queryScorer = new QueryScorer(luceneQuery);
                TokenStream tokenStream = TokenSources.getAnyTokenStream(
                        indexSearcher.getIndexReader(), docid, fieldName,
                        analyzer);
                ExtractionHighlightFormatter tahlformatter = new ExtractionHighlightFormatter(
                        this.indexName, extractionReader);
                Highlighter highlighter = new Highlighter(tahlformatter,
                        queryScorer);
                // Full-text mode uses one fragment of unlimited size and lifts the Highlighter's
                // default limit on analysed characters, so the whole document comes back as one
                // highlighted fragment.
                if (!besthighlight) {

                    // a single fragment covering the whole text
                    highlighter.setTextFragmenter(new SimpleSpanFragmenter(
                            queryScorer, Integer.MAX_VALUE));
                    highlighter.setMaxDocCharsToAnalyze(Integer.MAX_VALUE);
                }
                // Up to 10 fragments are requested, and adjacent fragments are not merged.
                TextFragment[] frag = highlighter.getBestTextFragments(
                        tokenStream, doctext, false, 10);
                for (int j = 0; j < frag.length; j++) {

                    // Fragments with no query hit are dropped, unless there is only one, so a
                    // document without matches still returns its text.
                    if (frag[j] != null
                            && (frag[j].getScore() > 0 || frag.length == 1)) {
                        // Best-fragment mode frames each fragment as "..." + text + "... ", and
                        // the fragments are joined in the order the highlighter returns them.
                        if (besthighlight)
                            result += "...";
                        result += frag[j].toString();
                        if (besthighlight)
                            result += "... ";
                    }
                }
            }
            return result;
        } catch (IOException e) {
            log.debug(e);
            throw new com.ibm.spss.textanalytics.StorageException(
                    "getDocForTerm: error while accessing a documents from the index",
                    e);
        } catch (InvalidTokenOffsetsException e) {
            log.debug(e);
            throw new com.ibm.spss.textanalytics.StorageException(
                    "getDocForTerm: error while computing best fragment", e);
        } catch (Exception e) {
            log.debug(e);
            throw new com.ibm.spss.textanalytics.StorageException(
                    "getDocForTerm: error while accessing a documents from the index",
                    e);
        }
    }
    
    /**
     * Get a page of {@link DocInfo} objects for the documents matching the given query.
     * Documents are ranked by the Lucene search score; at most 10000 hits are considered.
     *   
     * @param commonContentField not used, the text is always read from the "content" field
     * @param maxPerPage page size: maximum number of items to be returned per page.
     * @param pageNum requested page number (lowest is 1).
     * @param luceneQuery a Lucene query containing one or several search terms
     * @return one page of DocInfo objects encapsulating search results.
     * @throws StorageException if the index cannot be searched or read
     */
    
	public PagedResult<DocInfo> getDocs(ExtractionReaderLucene extractionReaderLucene, String commonContentField, int maxPerPage, int pageNum, Query luceneQuery)
            throws StorageException
    {
		return  getDocs(extractionReaderLucene, commonContentField, maxPerPage, pageNum,luceneQuery,null);
    }
	/**
	 * 
	 * Same as first method but including sorting criterion.<br>
	 * Besides the values of the 1st version, a new sort value would indicate how the doc text items would be sorted within the list of results.
	 * @param sort can be one of the found within the {@link DocTextSort} enumeration; null or NONE keeps the search ranking
	 * 
	 * @see #getDocs(ExtractionReaderLucene, String, int, int, Query)
	 */
    public PagedResult<DocInfo> getDocs(ExtractionReaderLucene extractionReaderLucene, String commonContentField, int maxPerPage, int pageNum, Query luceneQuery, DocTextSort sort)
            throws StorageException
    {
        // Ranking and paging work on at most 10000 hits. totalHits can be larger, so pages beyond
        // the retrieved hits come back with empty lists while the page count still includes them.
        IndexSearcher searcher = new IndexSearcher(reader);
        try
        {
            TopDocs hits = searcher.search(luceneQuery, 10000);
            List<DocInfo> docs = new ArrayList<DocInfo>();
            // Sorting needs every retrieved hit, so the highlighted text is computed for all of
            // them, up to 10000, before one page is cut out. The unsorted branch highlights only
            // the page.
            if (sort != null && sort != DocTextSort.NONE) {

                // Create a list of DocFragment objects
                List<DocFragment> documents = new ArrayList<DocFragment>(hits.totalHits);
                for (int i=0; i < hits.scoreDocs.length;i++) {
                    int docid=hits.scoreDocs[i].doc;
                    Document doc = searcher.doc(docid);
                    String userDocid = doc.get("docid");
                    String besthl = getDocText(extractionReaderLucene, "content",docid,luceneQuery,true);
                    documents.add(new DocFragment(besthl, docid, userDocid));
                }

                // Obtain a comparator for DocFragments by calling a factory method that takes sort parameter to determine sort kind
                Comparator<DocFragment> comparator = DocFragmentComparatorFactory.getComparator(sort, Language.en);

                Collections.sort(documents, comparator);
                // nthdoc is the 1-based position after sorting. With pageNum=3 and maxPerPage=20
                // it runs from 41 to 60, or stops earlier at the last retrieved hit.
                for (int nthdoc = (pageNum-1) * maxPerPage + 1; (nthdoc <= maxPerPage * pageNum) && (nthdoc <= hits.scoreDocs.length); nthdoc++) {
                    DocFragment frag = documents.get(nthdoc-1);
                    docs.add(new DocInfo(nthdoc, Integer.toString(frag.getDocNum()), frag.getDocId(), frag.getTextWithTags()));
                }
            }
            else
            {
                // Same page window as the sorted branch, but positions follow the search score and
                // map straight into scoreDocs.
                for (int nthdoc = (pageNum-1) * maxPerPage + 1; (nthdoc <= maxPerPage * pageNum) && (nthdoc <= hits.scoreDocs.length); nthdoc++) {
                    int docid=hits.scoreDocs[nthdoc-1].doc;
                    Document doc = searcher.doc(docid);
                    String userDocid = doc.get("docid");
                    String besthl = getDocText(extractionReaderLucene, "content",docid,luceneQuery,true);
                    docs.add(new DocInfo(nthdoc, Integer.toString(docid), userDocid, besthl));
                }
            }

            // Rounds up: 25 hits at 10 per page give (25+9)/10 = 3 pages, and 0 hits give 0.
            int totalPage = (hits.totalHits + maxPerPage - 1) / maxPerPage;
            PagedResult<DocInfo> pagedresult = new PagedResult<DocInfo>(hits.totalHits,
                    maxPerPage, pageNum, totalPage);
            pagedresult.setList(docs);
            return pagedresult;
        } catch (IOException e)
        {
            throw new StorageException(e);
        }
    }

	public void setIndexSearcher(IndexSearcher indexSearcher) {
		this.indexSearcher = indexSearcher;
	}
	public IndexSearcher getIndexSearcher() {
		return indexSearcher;
	}
	public Fields getIndexFields() {
		return indexFields;
	}
	/**
	 * Total token count of the "content" field over all documents, or 0 when the index is not open
	 * or the field is absent; Lucene may return -1 when frequencies are not stored.
	 */
	public long getSumTotalTermFreq() throws StorageException  {
		try {
			if (indexFields == null) {
		        return 0;
		    }
		    else {
		    	Terms terms = indexFields.terms("content");
		    	if (terms == null) {
		    	  return 0;
		    	}
		    	return terms.getSumTotalTermFreq();
			}
		} catch (IOException e) {
			throw new StorageException("error while computing nbelems for "+ this.indexName);
		}
	}
	/**
	 * Assumes a stored "content" field; the call fails with a NullPointerException when the
	 * document lacks one.
	 */
	public String getDocText(int id) throws StorageException {
		Document doc;
		try {
			doc = this.getReader().document(id);
		} catch (IOException e) {
			throw new StorageException("error while requesting doc text for doc id =" + id);
		}
		return doc.getField("content").stringValue();
	}
	/**
	 * Walks the document's own "content" term vector, where each term's postings hold only this
	 * document, so freq is that term's count in it. For example, "a" twice and "b" once give 3.
	 * Without a term vector the result is 0.
	 */
	public int getSumNbOccForDoc(int docId) throws StorageException {
		try {
			int sumNbOcc = 0;
		    Terms terms = this.reader.getTermVector(docId, "content");
		    if (terms == null || terms.size() == 0) return sumNbOcc;
		    TermsEnum termsEnum = terms.iterator(null);
		    if (termsEnum == null) return sumNbOcc;
		    BytesRef term = null;
		    while ((term = termsEnum.next()) != null) {
		        DocsEnum docsEnum = termsEnum.docs(null, null);
		        if (docsEnum == null) continue;
		        int docIdEnum;
		        while((docIdEnum = docsEnum.nextDoc()) != DocsEnum.NO_MORE_DOCS) {
		        	sumNbOcc += docsEnum.freq();
		        }
		    }    
		    return sumNbOcc;
		} catch (IOException e) {
			throw new StorageException("error while requesting term freq for doc id =" + docId);
		}
	}
	/**
	 * A document without a "content" term vector is flagged empty and gets empty term and type
	 * sets. Terms and types are collected only for the lead-term index, where each term's type is
	 * read from the payload of its first position.
	 */
	public DocumentRecord getDocumentRecord(int id) throws StorageException {
		boolean isEmpty = false;
		boolean isLeadtermIndex = "leadterm".equals(this.indexName);
		Set<String> termSet = new HashSet<String>();
		Set<String> typeSet = new HashSet<String>();
		Document doc;
		try {
			doc = this.getReader().document(id);
			Terms terms = this.reader.getTermVector(id, "content");
			if (terms == null) {
			   isEmpty = true;
			} else {
				TermsEnum currentTermEnum = null;
				currentTermEnum = terms.iterator(currentTermEnum);
				while (currentTermEnum.next() != null) {
					String form = currentTermEnum.term().utf8ToString();
					if (isLeadtermIndex) {
						termSet.add(form);
					    DocsAndPositionsEnum currDocsAndPositions = currentTermEnum.docsAndPositions(null, null, 
					    		DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
					    currDocsAndPositions.nextDoc();
					    currDocsAndPositions.nextPosition();
					    String type =  currDocsAndPositions.getPayload().utf8ToString();
					    typeSet.add(type);
					}
				}    
			}
		} catch (IOException e) {
			throw new StorageException("error while requesting doc text for doc id =" + id);
		}
		// Both "content" and "docid" must be stored fields, or building the record fails with a
		// NullPointerException.
		DocumentRecord docRecord = new DocumentRecord(id, doc.getField("content").stringValue(),
				doc.getField("docid").stringValue(), isEmpty);
		docRecord.setTerms(termSet);
		docRecord.setTypes(typeSet);
		return docRecord;
	}
    /**
     * Walks document ids in order over the outer reader. hasNext must be called before each next,
     * because only hasNext moves docId past deleted documents.
     */
    private class DocumentTextIterator implements Iterator<DocumentRecord> {
        protected int docId = 0;
        Bits liveDocs = null;
    	DocumentTextIterator() throws StorageException {
    		// A null result means the index has no deletions, and then every id below maxDoc is
    		// live.
    		liveDocs = MultiFields.getLiveDocs(reader);
    	}
		@Override
		public boolean hasNext() {
	        while (liveDocs != null && docId < reader.maxDoc() && !liveDocs.get(docId)) {
	      	  docId++;
	        }
			return docId < reader.maxDoc() ;      
		}
		@Override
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
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
   };
    
    public Iterator<DocumentRecord> getDocumentRecords() throws StorageException {
		return new DocumentTextIterator();
    }
    
    public int getNbLiveDocs() {
   	   // Equals the number of documents not marked deleted, which is what DocumentTextIterator
   	   // visits.
   	   return reader.maxDoc() - reader.numDeletedDocs();
    }
}
