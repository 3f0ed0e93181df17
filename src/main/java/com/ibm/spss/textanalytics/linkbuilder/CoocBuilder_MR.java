package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.utils.LRUCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * Builds lead-term co-occurrence records from term vectors of the "content" field and prints them
 * as tab-separated lines.
 */
public class CoocBuilder_MR {

	static public float MIN_DOC_SUPPORT = 0.01f;	
	static int MAX_CACHE_SIZE = 10000;
	
	
	private ExtractionReaderLucene extractionReader;
	private LRUCache<String, CoocInfo>  lruCache;
	private boolean useCache;
	

	public CoocBuilder_MR( String repository ) {

		extractionReader = new ExtractionReaderLucene();
		try {
			extractionReader.setStoragePath( repository );
		} catch (StorageException e) {
			e.printStackTrace();
		}
		// A size of 0 or less disables the cache, and one record is written for each pair in each
		// document.
		useCache = (MAX_CACHE_SIZE>0)? true: false;
	}

	private int calculateMinNbDoc( int nbTotalDoc ) {
		// The cast truncates, so 250 docs give 2.5 and then 2. Below 100 docs the minimum is 0 and
		// no term is filtered.
		int minNbDoc = (int) (nbTotalDoc * MIN_DOC_SUPPORT);
		return minNbDoc;
	}

	/**
	 * Per-pair document count, together with the document frequency of each term.
	 */
	private static class CoocInfo {
		int nbDocCooc;
		int nbDocTerm1;
		int nbDocTerm2;

		CoocInfo( int nbDocCooc, int nbDocTerm1, int nbDocTerm2 ) {
			this.nbDocCooc = nbDocCooc;
			this.nbDocTerm1 = nbDocTerm1;
			this.nbDocTerm2 = nbDocTerm2;
		}
	}

	// Mapper: creates CoocInfo for each potential cooccurrence of lead terms (with Lucene's in-doc frequent iterator)
	public void map() throws IOException, StorageException {

		ExtractionIndexReaderLucene ltr = extractionReader.getLeadTermReader();
		ltr.open();
		IndexReader rdr = ltr.getReader();
		// maxDoc also counts deleted documents, so the support threshold is based on that total.
		int nbTotalDoc = rdr.maxDoc(); // total number of docs
		int minNbDoc = calculateMinNbDoc( nbTotalDoc );

		lruCache = new LRUCache<String, CoocInfo>( MAX_CACHE_SIZE );
		
		
		// for every terms in every docs
		for ( int i = 0; i < rdr.maxDoc(); i++ ) {
			
			Terms terms = rdr.getTermVector(i, "content");
			if ( terms != null ) {
				TermsEnum termsEnum = terms.iterator(null); // access the terms for this field
				BytesRef termText;
				
				while ((termText = termsEnum.next()) != null) { // explore the terms for this field
					String leadTerm = termsEnum.term().utf8ToString();
					
					// get frequency for term1
					int nbDoc = rdr.docFreq( new Term("content", termText) );
					// Terms below the minimum document support are skipped, both as first and as
					// second term.
					if ( nbDoc < minNbDoc ) continue;
					
					
					TermsEnum termsEnum2 = terms.iterator(null); 
					// seekExact puts termsEnum2 on the current term, so next() starts at the term
					// after it. Each unordered pair in this document is then visited once in term
					// order, and a term is never paired with itself.
					termsEnum2.seekExact(termText);
					BytesRef termText2;
					
					while ((termText2 = termsEnum2.next()) != null) { 
						String leadTerm2 = termsEnum2.term().utf8ToString();
						
						// get frequency for term2
						int nbDoc2 = rdr.docFreq( new Term("content", termText2) );
						if ( nbDoc2 < minNbDoc ) continue;
					
						String cooc = leadTerm + "_" + leadTerm2;
						if ( cooc.equals("music_store")) {
							int i1=1;
						}
						
						String mapOutputRecord = ""; 
						if ( useCache ) { // write output only when cache overflow.
							CoocInfo coocInfo = lruCache.get(cooc);
							if ( coocInfo == null ) {
								// Term-vector terms are unique within a document, so each document
								// adds at most 1 to a pair and nbDocCooc counts documents.
								coocInfo = new CoocInfo(1, nbDoc, nbDoc2);
								lruCache.put( cooc, coocInfo);

								// An evicted pair is written with its partial count. If the pair
								// turns up again, it starts over at 1, so one pair can appear in
								// several records whose counts have to be summed.
								Map.Entry<String, CoocInfo> removedEntry = lruCache.getRemovedEldestEntry();
								if ( removedEntry != null ) {
									CoocInfo removedCoocInfo = removedEntry.getValue();
									mapOutputRecord = mapWriteOutput( removedCoocInfo.nbDocCooc, removedEntry.getKey(), removedCoocInfo.nbDocTerm1, removedCoocInfo.nbDocTerm2);
								}
							} else {
								coocInfo.nbDocCooc += 1;
								lruCache.put( cooc, coocInfo);
								// Putting a key that is already cached is expected to evict
								// nothing.
								assert lruCache.getRemovedEldestEntry() == null;
							}
						} else { // write output whenever a cooccurrence is found.
							mapOutputRecord = mapWriteOutput( 1, cooc, nbDoc, nbDoc2 );
						}
						// An empty record means nothing was evicted on this step.
						if ( !mapOutputRecord.isEmpty() ) System.out.println( mapOutputRecord );

					}
				}
			}
		}

		// if cache was used, flush all remaining co-occ records
		
		if ( useCache ) {
			// Pairs that were never evicted exist only in the cache, so without this flush their
			// counts would be lost.
			for( Map.Entry<String, CoocInfo> entry : lruCache.entrySet() ) {
				CoocInfo coocInfo = entry.getValue();
				String mapOutputRecord = mapWriteOutput( coocInfo.nbDocCooc, entry.getKey(), coocInfo.nbDocTerm1, coocInfo.nbDocTerm2);
				System.out.println( mapOutputRecord );
			}
		}

		ltr.close();
	}

	// Iterates over all lead-term pairs with Lucene's term iterators, without producing output
	public void map_withLuceneIterator() throws IOException, StorageException {

		ExtractionIndexReaderLucene ltr = extractionReader.getLeadTermReader();
		ltr.open();
		IndexReader rdr = ltr.getReader();
		int nbTotalDoc = rdr.maxDoc(); // total number of docs
		int minNbDoc = calculateMinNbDoc( nbTotalDoc );

		lruCache = new LRUCache<String, CoocInfo>( MAX_CACHE_SIZE );
		
		
		// for every terms in every docs
		for ( int i = 0; i < rdr.maxDoc(); i++ ) {
			
			Terms terms = rdr.getTermVector(i, "content");
			if ( terms != null ) {
				TermsEnum termsEnum = terms.iterator(null); // access the terms for this field
				BytesRef termText;
				
				while ((termText = termsEnum.next()) != null) { // explore the terms for this field
					String leadTerm = termsEnum.term().utf8ToString();
					
					// get frequency for term1
					int nbDoc = rdr.docFreq( new Term("content", termText) );
					if ( nbDoc < minNbDoc ) continue;
					
					
					TermsEnum termsEnum2 = terms.iterator(null); 
					termsEnum2.seekExact(termText);
					BytesRef termText2;
					
					while ((termText2 = termsEnum2.next()) != null) { 
						String leadTerm2 = termsEnum2.term().utf8ToString();
						
						// get frequency for term2
						int nbDoc2 = rdr.docFreq( new Term("content", termText2) );
					
						String cooc = leadTerm + "_" + leadTerm2;

					}
				}
			}
		}
		ltr.close();
	}


	public void map_withLuceneIterator_anotherTest() throws IOException, StorageException {

		extractionReader.open();
		
		ExtractionIndexReaderLucene ltr = extractionReader.getLeadTermReader();
		IndexReader rdr = ltr.getReader();
		
		int nbTotalDoc = rdr.maxDoc(); // total number of docs
		int minNbDoc = calculateMinNbDoc( nbTotalDoc );

		lruCache = new LRUCache<String, CoocInfo>( MAX_CACHE_SIZE );
		
		
		// for every terms in every docs
		for ( int i = 0; i < rdr.maxDoc(); i++ ) {
			
			
			Set<TermInfo> termInfos = extractionReader.getLeadTermInfoSetByDoc(i, minNbDoc);
			for ( TermInfo termInfo: termInfos ) {
				System.out.println(termInfo);
			}
			System.out.println();
		}
		ltr.close();
	}

	// Iterates over all lead-term pairs after loading each doc's lead terms into memory, without producing output
	public void map_inMemoryIteration() throws IOException, StorageException {

		ExtractionIndexReaderLucene ltr = extractionReader.getLeadTermReader();
		ltr.open();
		IndexReader rdr = ltr.getReader();
		int nbTotalDoc = rdr.maxDoc(); // total number of docs
		int minNbDoc = calculateMinNbDoc( nbTotalDoc );

		lruCache = new LRUCache<String, CoocInfo>( MAX_CACHE_SIZE );
		
		
		// for every terms in every docs
		for ( int i = 0; i < rdr.maxDoc(); i++ ) {
			
			Terms terms = rdr.getTermVector(i, "content");
			if ( terms != null ) {
				TermsEnum termsEnum = terms.iterator(null); // access the terms for this field
				
				// load lead terms in this doc
				List<String> leadTerms = new ArrayList<String>();
				BytesRef termText;
				while ((termText = termsEnum.next()) != null) { // explore the terms for this field
					String leadTerm = termsEnum.term().utf8ToString();
					leadTerms.add(leadTerm);
				}
				
				for ( int j=0; j<leadTerms.size(); j++ ) {
					String leadTerm = leadTerms.get(j);

					int nbDoc = rdr.docFreq( new Term("content", leadTerm) );
					
					// Starting at j+1 gives each unordered pair once, as the seek does in map.
					for ( int k=j+1; k<leadTerms.size(); k++ ) {
						String leadTerm2 = leadTerms.get(k);

						// get frequency for term2
						int nbDoc2 = rdr.docFreq( new Term("content", leadTerm2) );

						String cooc = leadTerm + "_" + leadTerm2;

					}
				}
			}
		}

		ltr.close();
	}

	/**
	 * Squared co-occurrence count over the product of the two document frequencies, scaled by
	 * 1000. For example, 3 shared docs with frequencies 6 and 10 gives 9/60 = 0.15, which returns
	 * 150. Float division by zero does not throw: Math.round gives 0 for NaN and Integer.MAX_VALUE
	 * for infinity.
	 */
	static int computeCoWordSimilarity( int docFreqTerm1, int docFreqTerm2, int docFreqTerm1and2 ) {
		float fSim = 
				(float) docFreqTerm1and2 * docFreqTerm1and2 / ((float) docFreqTerm1 * docFreqTerm2);
		return Math.round(1000 * fSim);
	}	

	
	// formats a tab-separated output record with the co-word similarity
	private String mapWriteOutput( int nbDocCooc, String termPair, int nbDocTerm1, int nbDocTerm2 ) {
		int similarity = computeCoWordSimilarity( nbDocTerm1, nbDocTerm2, nbDocCooc );
		return nbDocCooc + "\t" + termPair + "\t" + nbDocTerm1 + "\t" + nbDocTerm2 + "\t" + "SIM=" + similarity;
	}
}
