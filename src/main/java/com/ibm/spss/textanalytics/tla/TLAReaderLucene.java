/*
 * Answers TLA queries from Lucene indexes that sit under the storage path. Most calls go to two
 * pattern index readers: one holds lead term patterns and the other holds type patterns. The class
 * also keeps its own "tlalead" index, with one Lucene document per TLA match that stores docid,
 * tlaid, both patterns and up to five term/type slots. open() opens the two pattern readers first,
 * then the tlalead reader, its merged field view and its searcher, and then copies the rule-name
 * markup flag into both pattern readers. close() releases them in the same order.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TAQueryParser;
import com.ibm.spss.textanalytics.TAQueryParserException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Shares the storage path and LUCENE_VERSION of StorageManagerLucene. Every query method needs
 * open() to have run first, because the pattern readers, reader, indexFields and indexSearcher are
 * all prepared there.
 */
public class TLAReaderLucene extends StorageManagerLucene implements TLAReader {
	private static final Logger logger = Logger.getLogger(TLAReaderLucene.class);
	/**
	 * Defaults to false. open() and the setter push this value into both pattern readers, so this
	 * field and theirs match.
	 */
	private boolean showTLARuleNameInDocumentMarkup = false;
	/**
	 * Reader over the tlalead index. openTlaDetails sets it through setReader. The getTlaMatches()
	 * iterator and the config-based getTlaMatches read it directly.
	 */
	private DirectoryReader reader = null;
	/**
	 * Merged, segment-spanning view of the tlalead fields, built once in openTlaDetails.
	 * getTypePattern2nbTermPatterns reads the typePattern terms from it.
	 */
	private Fields indexFields;
	/**
	 * Built once per open on the tlalead reader and used by getTlaMatches(String). closeTlaDetails
	 * sets it back to null so the next open builds it again.
	 */
	private IndexSearcher indexSearcher;

	/**
	 * Both pattern readers take this object as owner, plus the name of the index they read. They
	 * are package-private, so code in the same package can reach them.
	 */
	TLAIndexReaderLucene termPatternIndexReader = new TLAIndexReaderLucene(this, "leadtermpattern");
	TLAIndexReaderLucene typePatternIndexReader = new TLAIndexReaderLucene(this, "typepattern");
	
	/**
	 * Four frequency readers, one for each mix of pattern kind (lead term or type) and count kind
	 * (documents or occurrences). getTopMostFreq_V2 picks one of them. Only openFreqReaders and
	 * closeFreqReaders open and close them.
	 */
	private TLAFreqReader leadTermPatternNbDocReader = 
			new TLAFreqReader(this, StorageManagerLucene.LEADTERMPATTERN_NBDOC_INDEX.DIR_NAME);
	private TLAFreqReader typePatternNbDocReader = 
			new TLAFreqReader(this, StorageManagerLucene.TYPEPATTERN_NBDOC_INDEX.DIR_NAME);
	private TLAFreqReader leadTermPatternNbOccReader = 
			new TLAFreqReader(this, StorageManagerLucene.LEADTERMPATTERN_NBOCC_INDEX.DIR_NAME);
	private TLAFreqReader typePatternNbOccReader = 
			new TLAFreqReader(this, StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME);

	@Override
	public void open() throws StorageException {
		// A failure in any open step throws StorageException, and the later steps do not run.
		termPatternIndexReader.open();
		typePatternIndexReader.open();
		// open details as well
		openTlaDetails();
		
		// share the flag in both indexreader
		termPatternIndexReader.showTLARuleNameInDocumentMarkup = this.showTLARuleNameInDocumentMarkup;
		typePatternIndexReader.showTLARuleNameInDocumentMarkup = this.showTLARuleNameInDocumentMarkup;
	}

	@Override
	public void close() throws StorageException {
		termPatternIndexReader.close();
		typePatternIndexReader.close();
		// close details as well
		closeTlaDetails();
	}
	
	/************ Access to the term Pattern information **************/
	public Directory getTermPatternDirectory() {
		return termPatternIndexReader.getDirectory();
	}
	public Directory getTypePatternDirectory() {
		return typePatternIndexReader.getDirectory();
	}
	public void setTermPatternDirectory(Directory directory) {
		termPatternIndexReader.setDirectory(directory);
	}
	public void setTypePatternDirectory(Directory directory) {
		typePatternIndexReader.setDirectory(directory);
	}
	/**
	 * Only swaps the reader reference. indexFields and indexSearcher keep the views built at open
	 * time, while the iterator and the config-based getTlaMatches pick up the new reader at once.
	 */
	public void setReader(DirectoryReader reader) {
		this.reader = reader;
	}

	public DirectoryReader getReader() {
		return reader;
	}

	/**
	 * Returns the shared instance itself, so changes made through it affect this reader too.
	 */
	public TLAIndexReaderLucene getTermPatternIndexReader() throws IOException {
		return termPatternIndexReader;
	}

	public boolean isShowTLARuleNameInDocumentMarkup() {
		return showTLARuleNameInDocumentMarkup;
	}

	public void setShowTLARuleNameInDocumentMarkup(boolean showTLARuleNameInDocumentMarkup) {
		this.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
		// Pushing the value on right away lets a change take effect without closing and reopening.
		termPatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
		typePatternIndexReader.showTLARuleNameInDocumentMarkup = showTLARuleNameInDocumentMarkup;
	}

	/*
	 * This method returs the Top MOst Frequent TLAInfo
	 */
	public PagedResult<TLAInfo> getTopMostFreq(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
		// A non-empty filter query wins and sends the call to the tlalead index. Otherwise the
		// search kind picks the reader: for example, an empty filter with kind TYPE is answered by
		// the type pattern reader.
		if (config.getFilterQuery()!=null && !config.getFilterQuery().isEmpty())
			return getTlaMatches(config, maxPerPage, pageNum);
		else if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE) {
			return typePatternIndexReader.getTopMostFreq(config, maxPerPage, pageNum);
		} else {
			return termPatternIndexReader.getTopMostFreq(config, maxPerPage, pageNum);
		}
	}
	
	/**
	 * Builds an unpaged list from the precomputed frequency readers rather than from the pattern
	 * indexes. The sort kind decides between document and occurrence counts, and the search kind
	 * decides between lead term and type patterns.
	 */
	public List<TLAInfo> getTopMostFreq_V2(TLATopMostFreqConfig config) throws StorageException {
		TLAFreqReader tlaFreqReader = null;
		List<TLAInfo> result = new ArrayList<TLAInfo>();
		boolean searchKindIsTerm = (config.getSearchKind() == TopMostFreqConfig.SearchKind.TERM);
		boolean sortByDocFreq = (config.getSortKind()==TopMostFreqConfig.SortKind.BY_DOC_FREQ);
		if (sortByDocFreq) {
			tlaFreqReader = searchKindIsTerm ? leadTermPatternNbDocReader : typePatternNbDocReader;
		} else {
			tlaFreqReader = searchKindIsTerm ? leadTermPatternNbOccReader : typePatternNbOccReader;
		}
		int count = 0;
		int i = 0;
		Iterator<TLAInfo> tops = tlaFreqReader.getTLAInfosByFreq();
		// The loop ends at the first entry below the minimum, so entries after it are never looked
		// at. The list is only complete when the iterator yields counts from high to low.
		while(tops.hasNext()) {
			TLAInfo top = tops.next();
			if (sortByDocFreq) {
				// Example with minNbD 3 and maxNbD 10 and counts 12, 5, 2: the 12 is skipped, the
				// 5 is kept and the 2 ends the loop. Occurrence mode has no upper bound.
				if (top.getDocFreq()<config.getMinNbD()) break;
				if (top.getDocFreq()>config.getMaxNbD()) continue;
			} else {
				if (top.getGlobalFreq()<config.getMinNbOcc()) break;
			}
			// The type pattern filter runs after the frequency checks, so a rejected entry never
			// ends the loop early.
			if (!config.isValidTypePattern(top.getTypePattern()))
				continue;
			result.add(top);
		}	
		return result;
	}

	/**
	 * Turns the expression into a boolean query on the "content" field and lets the term pattern
	 * reader page the matching documents.
	 */
	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return termPatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery);
	}
	/**
	 * Same as the method above, with the page ordered by the given sort.
	 */
	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp, DocTextSort sort) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return termPatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery, sort);
	}
	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typePatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery);
	}

	public String getTermPatternSnippet(int docId, String documentText, String termPattern) throws StorageException {
		return termPatternIndexReader.getPatternSnippet(docId, documentText, termPattern);
	}

	public int getSumNbOccTermPatternForDoc(int docId, boolean includeOneSlots) throws StorageException {
		return termPatternIndexReader.getSumNbOccForDoc(docId, includeOneSlots);
	}
	/**
	 * Static helper that works on offsets alone, so it needs no open index.
	 */
	public String getPatternSnippet(String documentText, int startOffSet, int endOffSet) {
		return TLAIndexReaderLucene.getPatternSnippet(documentText, startOffSet, endOffSet);
	}
	/**
	 * Takes a TermsEnum made by makeTermPatternIterator for the same docId, so the per-document
	 * terms can be walked again without rebuilding the iterator.
	 */
	public String getTermPatternSnippet(int docId, String documentText, TermsEnum iterator, String termPattern) throws StorageException {
		return termPatternIndexReader.getPatternSnippet(docId, documentText, iterator, termPattern);
	}
	public String getTypePatternSnippet(int docId, String documentText, TermsEnum iterator, String termPattern) throws StorageException {
		return typePatternIndexReader.getPatternSnippet(docId, documentText, iterator, termPattern);
	}
	public TermsEnum makeTermPatternIterator(int luceneDocId) throws StorageException {
		return termPatternIndexReader.makeIterator(luceneDocId);
	}
	public TermsEnum makeTypePatternIterator(int luceneDocId) throws StorageException {
		return typePatternIndexReader.makeIterator(luceneDocId);
	}
	public String getTypePatternSnippet(int docId, String documentText, String termPattern) throws StorageException {
		return typePatternIndexReader.getPatternSnippet(docId, documentText, termPattern);
	}
	/**
	 * Returns the "content" text of a document with no query highlighting.
	 */
	public String getDocText(int docId, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException	{
		return termPatternIndexReader.getDocText("content", docId, leadtermIndexReader);
	}
	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp, DocTextSort sort) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typePatternIndexReader.getDocs("content", maxPerPage, pageNum, luceneQuery, sort);
	}

	/**
	 * First resolves the nth matching document to a Lucene doc id using the query. It then fetches
	 * that document's text with the same query for highlighting and concept tagging.
	 */
	public String getNthDocTextForTerm(int nthdoc, String sexp, 
			boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return termPatternIndexReader.getDocText("content", termPatternIndexReader.getDocId(nthdoc, luceneQuery), luceneQuery, 
				besthighlight, tagConcepts,	leadtermIndexReader);
	}
	/**
	 * Type pattern version of getNthDocTextForTerm. The expression is turned into a query once for
	 * the doc id lookup and once more for the text.
	 */
	public String getNthDocTextForType(int nthdoc, String sexp, 
			boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typePatternIndexReader.getDocText("content", typePatternIndexReader.getDocId(nthdoc, luceneQuery), 
				LuceneUtils.convertToBoolQuery("content", sexp), 
				besthighlight, tagConcepts, leadtermIndexReader);
	}

	public String getDocTextForTerm(int docid, String sexp, boolean besthighlight, boolean tagConcepts, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return termPatternIndexReader.getDocText("content", docid, luceneQuery, besthighlight, tagConcepts, leadtermIndexReader);
	}
	/**
	 * Takes the term pattern as it is instead of turning an expression into a query.
	 */
	public String getDocTextForTermFast(int docid, String termPattern, ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		return termPatternIndexReader.getDocTextFast("content", docid, termPattern, leadtermIndexReader);
	}
	public String getDocTextForType(int docid, String sexp, boolean besthighlight, boolean tagConcepts,
			ExtractionIndexReaderLucene leadtermIndexReader) throws StorageException {
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typePatternIndexReader.getDocText("content", docid, luceneQuery, besthighlight, tagConcepts, leadtermIndexReader);
	}

	/**
	 * These three iterators come only from the term pattern reader.
	 */
	public Iterator<TLAInfo> getTlas() throws StorageException {
		return termPatternIndexReader.getTlas();
	}
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder() throws StorageException {
		return termPatternIndexReader.getTLAInfosByDocInOriginalOrder();
	}
	public Iterator<TLAInfo> getTLAInfosByDocInOriginalOrder(int docid) throws StorageException {
		return termPatternIndexReader.getTLAInfosByDocInOriginalOrder(docid);
	}

	/*
	 * Iterates over every TLA stored in the tlalead index
	 */
	public Iterator<TLAInfo> getTlaMatches() throws StorageException {
		// Walks tlalead doc ids from 0 to maxDoc()-1. hasNext() loads document i into doc, and
		// next() builds a TLAInfo from it and then moves i on. For this reason hasNext() has to
		// come before each next().
		return new Iterator<TLAInfo>() {
			int i = 0;
			Document doc;
			@Override
			public boolean hasNext() {
				if (i < reader.maxDoc()) {
					try {
						doc = reader.document(i);
					} catch (IOException e) { e.printStackTrace();}
					return true;
				}
				return false;
			}

			@Override
			public TLAInfo next() {
				// Always reads slots term1/type1 to term5/type5. A missing slot field comes back
				// null and is still passed to addSlot.
				int maxSlots=5;
				String docid = doc.get("docid");
				String tlaid	= doc.get("tlaid");
				String termPattern = doc.get("termPattern");
				String typePattern = doc.get("typePattern");
				// Each tlalead document stands for a single match, so both frequencies start at 1.
				TLAInfo tlaInfo =  new TLAInfo(termPattern, typePattern, 1, 1);
				// Throws NumberFormatException if the docid field is missing or not numeric.
				tlaInfo.setDocId(Integer.parseInt(docid));
				tlaInfo.setName(tlaid);
				for(int j=1; j<=maxSlots; j++) {
					String term = doc.get("term"+j);
					String type = doc.get("type"+j);
					tlaInfo.addSlot(term, type);
				}
				i++;
				return tlaInfo;
			}

			@Override
			public void remove() {
			}

		};
	}
	/*
	 * this method returns for each type pattern the number of index entries carrying it
	 */
	public Map<String, Integer> getTypePattern2nbTermPatterns() throws StorageException {
		// For each distinct typePattern term, counts the tlalead documents in its postings, which
		// is the number of matches that carry that type pattern.
		Map<String, Integer> typePattern2nbTermPattern = new HashMap<String, Integer>(); 
		try {
			// Map is like this : 
			// [ORG CD NNS, 4]
			// [ORG CD NNP, 4]
			// [PERSON NNP, 3]
			Terms terms = indexFields.terms("typePattern");
			// An index with no typePattern field gives an empty map and is not treated as an
			// error.
			if (terms==null) return typePattern2nbTermPattern;
			TermsEnum termsEnum = terms.iterator(null);
			if (termsEnum == null) return typePattern2nbTermPattern;
			BytesRef term = null;
			while ((term = termsEnum.next()) != null) {
				int nbTermPatternsForTypePattern=0;
				DocsEnum docsEnum = termsEnum.docs(null, null);
			    if (docsEnum ==null) continue;
			    int docIdEnum;
			    while((docIdEnum=docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
			    	nbTermPatternsForTypePattern++;
			    }
			    // The key is the indexed term bytes decoded as UTF-8. Each distinct term occurs
			    // once in the enum, so each key is put only once.
			    typePattern2nbTermPattern.put(term.utf8ToString(), nbTermPatternsForTypePattern);
			}
		} catch (IOException e) { throw new StorageException(e); }
		return typePattern2nbTermPattern;
	}

	@Override
	public List<TLAInfo> getTlaMatches(String luceneQuery) throws StorageException {
		try {
			List<TLAInfo> result = new ArrayList<TLAInfo>();
			Analyzer analyzer = new KeywordAnalyzer();
			// KeywordAnalyzer keeps each value whole and unsplit. Leading wildcards are allowed so
			// that patterns like "*NN" parse. Unqualified terms go to type1, the first slot type field that the writer stores.
			QueryParser parser = new QueryParser(LUCENE_VERSION, "type1", analyzer);
			parser.setAllowLeadingWildcard(true);
			Query query = parser.parse(luceneQuery);
			// Returns at most 100000 hits. totalHits can be larger than scoreDocs, so the loop
			// below is bounded by both.
			TopDocs hits = indexSearcher.search(query, 100000);
			int nbhits = hits.totalHits;
			int maxSlots=5;
			for (int i = 0; i < nbhits && i < hits.scoreDocs.length; i++) {
				int id = hits.scoreDocs[i].doc;
				Document doc = indexSearcher.doc(id);
				String docid = doc.get("docid");
				String tlaid	= doc.get("tlaid");
				String typePattern = doc.get("typePattern");
				String termPattern = doc.get("termPattern");

				TLAInfo tlaInfo =  new TLAInfo(termPattern, typePattern, 1, 1);
				tlaInfo.setDocId(Integer.parseInt(docid));
				tlaInfo.setName(tlaid);
				for(int j=1; j<=maxSlots; j++) {
					String term = doc.get("term"+j);
					String type = doc.get("type"+j);
					tlaInfo.addSlot(term, type);
				}
				result.add(tlaInfo);
			}
			return result;
		} catch (IOException e) { throw new StorageException("getDocForTerm: error while accessing a documents from the index"); }
		  catch (ParseException e) { throw new StorageException("getTlaMatches(): "+e); }
	}
	

	//
	//  These methods are for new index made of tlas...=====>
	//

	/*
	 * This method extracts TLAInfo which are stored in a special Lucene index
	 */
	public PagedResult<TLAInfo> getTlaMatches(TLATopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException {
		try {
			Map<String, TLAInfo> topTlas = new HashMap<String, TLAInfo>();
			// Builds a new searcher on the current reader at each call instead of using
			// indexSearcher, so a reader set by setReader is used here.
			IndexSearcher searcher = new IndexSearcher(reader);
			TAQueryParser taQueryParser = new TAQueryParser();
			Query query = taQueryParser.parse(config.getFilterQuery());
			TopDocs hits = searcher.search(query, 100000);
			int nbhits = hits.totalHits;
			for (int i = 0; i < nbhits && i < hits.scoreDocs.length; i++) {
				int id = hits.scoreDocs[i].doc;
				Document doc = searcher.doc(id);
				String typePattern = doc.get("typePattern");
				String	termPattern = doc.get("termPattern");
				TLAInfo tlaInfo = null;
				String key = null;
				// Hits whose type pattern the config rejects are dropped before grouping and count
				// toward nothing.
				if (config.isValidTypePattern(typePattern)) {
					if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE) {
						key = typePattern;
					} else {
						key = termPattern;
					}
					// Example: three hits with termPattern "a b" in TERM mode give a single entry
					// with docFreq 3 and globalFreq 3. The entry keeps the patterns of the first
					// hit.
					if (topTlas.containsKey(key)) {
						tlaInfo = topTlas.get(key);
						tlaInfo.setDocFreq(tlaInfo.getDocFreq()+1);
						tlaInfo.setGlobalFreq(tlaInfo.getGlobalFreq()+1);
					} else {
						tlaInfo =  new TLAInfo(termPattern, typePattern, 1, 1);
						topTlas.put(key, tlaInfo);
					}

				}
			}

			// sort result
			Comparator<TLAInfo> comparator = TLAInfo.DocFreqComparator;
			// Global frequency sorts by TlaFreqComparator, and every other sort kind uses
			// DocFreqComparator. DESCENDING wraps it in reverseOrder.
			if (config.getSortKind() == TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ) {
				comparator = TLAInfo.TlaFreqComparator;
			} else {
				comparator = TLAInfo.DocFreqComparator;
			}
			if (config.getSortOrder() == TopMostFreqConfig.SortOrder.DESCENDING) {
				// note : this is an anti-pattern, we need to create always this object
				comparator =   Collections.reverseOrder(comparator);  
			}
			
			List<TLAInfo> result = new ArrayList<TLAInfo>();
			int total=0;
			for(TLAInfo tlaInfo : topTlas.values()) {
				// An entry is dropped only when it is below both minimums. For example, with
				// minNbD 2 and minNbOcc 5, an entry counted 3/3 is kept.
				if (tlaInfo.getDocFreq()<config.getMinNbD() && tlaInfo.getGlobalFreq()<config.getMinNbOcc()) continue;				 
				result.add(tlaInfo);
				total++;
			}
			// Groups come out of a HashMap in no fixed order, so this sort alone sets the result
			// order. total counts the kept entries before paging.
			Collections.sort(result, comparator);

			// now set the page
			List<TLAInfo> finalresult = new ArrayList<TLAInfo>();
			int i=0;
			// pageNum is 1-based, and the page holds positions from maxPerPage*(pageNum-1)+1 to
			// maxPerPage*pageNum. For example, with maxPerPage 10 and pageNum 3, positions 21 to
			// 30 are returned. With pageNum 0, the loop stops at the first item and returns an
			// empty page.
			int maxElements = maxPerPage*pageNum;
			for(TLAInfo termInfo : result)
			{
				i++;
				if(i <= maxPerPage*(pageNum-1))	continue;
				else if(i > maxElements) break;
				else finalresult.add(termInfo);
			}
			// Page count is total/maxPerPage+1, or 0 when there is nothing, so 25 entries at 10
			// per page give 3. A maxPerPage of 0 with a non-empty result throws
			// ArithmeticException.
			PagedResult<TLAInfo> pagedresult = new PagedResult<TLAInfo>(total, maxPerPage, pageNum, 
					(total == 0) ? 0 : (total/maxPerPage)+1);
			pagedresult.setList(finalresult);
			return pagedresult;
		} catch (IOException e) { throw new StorageException("getDocForTerm: error while accessing a documents from the index"); }
		catch (TAQueryParserException e) { throw new StorageException("getTlaMatches(): "+e); }
	}

	public Fields  getIndexFields() {
		return indexFields;
	}

	/**
	 * A null or empty expression matches every document. An expression with "*" goes to the
	 * classic parser on "content", and on a parse error it prints the trace and returns null.
	 */
	private Query convertToBoolQuery(String fieldname, String boolquery) throws StorageException {
		//
		// by default the parsing is done assuming that 
		// term => SHOULD
		//
		if (boolquery == null || boolquery.isEmpty())
			return new MatchAllDocsQuery();
		if (boolquery.contains("*")) {
			Analyzer analyzer = new KeywordAnalyzer();
			QueryParser parser = new QueryParser(LUCENE_VERSION, "content", analyzer);
			parser.setAllowLeadingWildcard(true);
			Query query = null;
			try {
				query = parser.parse(boolquery);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return query;
		}
		// A token is a parenthesis, an operator word, or a run of lowercase letters, digits, '+',
		// '_', '-' and spaces, which may start with one uppercase letter or '/'. For example,
		// "apple AND pear" gives "apple ", "AND" and " pear".
		Pattern pattern = Pattern.compile("\\(|\\)|AND|OR|NOT|([/\\p{Lu}]?[\\p{Ll}0-9+_\\- ]+)+");
		Matcher m = pattern.matcher(boolquery);

		BooleanQuery mainquery = new BooleanQuery();
		BooleanQuery currentQuery = mainquery;	    
		TermQuery currentTerm = null;	    
		Occur currentOper = Occur.SHOULD;
		boolean first = true;
		while (m.find()) {
			String match = m.group();
			// Parentheses are skipped, so all terms end up in one flat query with no nesting.
			if (match.equals("(") || match.equals(")")) {continue; }
			else 	if (match.equals("AND")) { currentOper = Occur.MUST; continue; } 
			else 	if (match.equals("OR")) { currentOper = Occur.SHOULD; continue; } 
			else 	if (match.equals("NOT")) { currentOper = Occur.MUST_NOT; continue; } 
			else if (match.equals(" ")) continue;
			// Each term is added only when the next term shows up, using the operator seen just
			// before that next term. For example, "x NOT y" adds x as SHOULD because of the
			// first-term rule, and y as MUST_NOT at the end.
			if (currentTerm!=null)  { // add in relating on operator
				Occur oper = null;
				if (first && currentOper == Occur.MUST_NOT) // a query "not a" returns all, "all not a" works 
					oper = Occur.SHOULD;
				else 
					oper = currentOper;
				currentQuery.add(currentTerm, oper );
				first = false;
			}
			// Trimmed because a token can carry spaces at either end.
			currentTerm = new TermQuery( new Term(fieldname, match.trim()) );
		}
		// The last term is added after the loop with the last operator, because no later term
		// comes along to add it.
		if (currentTerm!=null)
			currentQuery.add(currentTerm, currentOper);
		return mainquery;
	}
	private void openFreqReaders() throws StorageException {
		leadTermPatternNbDocReader.open();
		typePatternNbDocReader.open();
		leadTermPatternNbOccReader.open();
		typePatternNbOccReader.open();
	}
	private void closeFreqReaders() throws StorageException {
		leadTermPatternNbDocReader.close();
		typePatternNbDocReader.close();
		leadTermPatternNbOccReader.close();
		typePatternNbOccReader.close();
	}
	private void openTlaDetails() throws StorageException {
		// The tlalead index is a folder named "tlalead" directly under the storage path.
		String path = getStoragePath() + File.separatorChar + "tlalead";
		try {
			Directory directory = FSDirectory.open(new File(path));
			setReader(DirectoryReader.open(directory));
			try {   	
				// The merged view covers every segment, so term enumeration sees the whole index.
				indexFields = MultiFields.getFields(reader);
			}
			catch (IOException e) {	throw new StorageException("error ... "); }
			// Built only when none exists. Because closeTlaDetails resets it, each open gets a
			// searcher on the freshly opened reader.
			if (indexSearcher == null) { indexSearcher = new IndexSearcher(reader); }

		} catch (IOException e) {	throw new StorageException("error while opening " + path); }
	}
	private void closeTlaDetails() throws StorageException {
		try {
			// Only the tlalead reader is closed here; the pattern readers are closed separately in
			// close(). Its searcher goes with it, so the next open searches the new reader.
			reader.close();
			indexSearcher = null;
		} catch (IOException e) {	throw new StorageException("error while closing tla"); }		
	}
}
