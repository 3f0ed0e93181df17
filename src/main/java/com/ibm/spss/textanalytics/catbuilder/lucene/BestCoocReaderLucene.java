package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Reads the "bestcooc" index that BestCoocWriterLucene builds: one document per lead term, with a
 * stored "term" field and a "coocs" field kept only as a term vector.
 */
public class BestCoocReaderLucene extends StorageManagerLucene{

	private IndexReader reader = null;
	private Fields indexFields;
	private IndexSearcher indexSearcher; // used when also searching to score retrieval
	
	
	/**
	 * Construct a BestCoocReaderLucene that reads from the repository
	 * under bestcooc subfolder. 
	 * This will be the index where terms are stored with their best
	 * synonyms and cooccurrents
	 * @param sblocation path to index location
	 * @throws StorageException 
	 */
	public BestCoocReaderLucene(String sblocation) throws StorageException {
		setStoragePath(sblocation);
	}


	public void open() throws StorageException{
		// Open the Lucene index and construct its readers and searcher
		File file = new File(this.getStoragePath()+ File.separatorChar+ "bestcooc");
		Directory dir;
		try {
			dir = FSDirectory.open(file);
			reader = DirectoryReader.open(dir);
			// Fields are captured once here for the whole index, so open() must run before
			// getTerms or getCoocs. getCoocs treats a null value as an empty index.
			indexFields = MultiFields.getFields(reader); // fields of the whole index

			if(reader != null) {
				indexSearcher = new IndexSearcher(reader);	
			}
		} catch (IOException e) {
			throw new StorageException("error while opening " +file);
		}
	}

	
	

	/**
	 * Returns every lead term in index order, which is sorted by UTF-8 bytes, not insertion order.
	 */
	public List<String> getTerms() throws IOException{
		List<String> result = new ArrayList<>();
		Terms terms = indexFields.terms("term"); // "term" field
		// Iterate over entries in the term field
		TermsEnum te = terms.iterator(null);
		while (te.next() != null){
			result.add(te.term().utf8ToString());
		}
		return result;
	}

	
	// Close reader
	public void close() throws StorageException {
		try {
			reader.close();
		} catch (IOException e) {
			throw new StorageException("error while closing category");
		}
	}
	
	/**
     * Stores the score (in our case a similarity score) of a lead term to 
     * a given list of co-occurrences 
     */
    public static class ScoreTerm {
    	
        float score; //similarity value
        String term; //in our case the lead term is part of a doc representation
        			// in the bestcooc index
        
        ScoreTerm(final String term, final float score) {
        	this.term = term;
        	this.score = score;
        }
        
        /**
         * @return the score value
         */
        public float getScore() {return score;}
        
        /**
         * @return the term
         */
        public String getTerm() {return term;}
        
        /**
         * Sorts by higher score first. Equal scores fall back to reverse string order, e.g. two
         * entries scored 0.8 with terms "b" and "a" sort as "b", "a".
         */
        public static Comparator<ScoreTerm> BY_DESCENDING_SCORE = new Comparator<ScoreTerm>() {
    		@Override
    		public int compare(ScoreTerm term1, ScoreTerm term2) {
    			float score1 = term1.getScore();
    			float score2 = term2.getScore();
    			if (score2 < score1)
    				return -1;
    			else if (score2 > score1)
    				return 1;
    			else 
    				return term2.getTerm().compareTo(term1.term);
    		}
    	};
    	
  
    }
	
	
    /**
     * Search indexed documents and return the n best matching.
     * 
     * @param coocs the set of co-ccurrents to search
     * @param nBest then bet matching documents to return
     * @return the best matching ScoreTerm
     * @throws IOException 
     */
    public List<ScoreTerm> search(
    		List<String> coocs,
			final int nBest) throws IOException {
    	
    	List<ScoreTerm> matches = new ArrayList<ScoreTerm>();


    	//
    	// Search for <n> best matching items in the Lucene index 
    	//
    	BooleanQuery query = new BooleanQuery();
		
		for (String cooc : coocs) {
			// SHOULD clauses let a document match on any one cooccurrent, and more shared
			// cooccurrents generally score higher. An empty list builds a query with no clauses,
			// which matches nothing. More clauses than BooleanQuery's max clause count make add
			// throw TooManyClauses.
			query.add(new TermQuery(new Term("coocs",cooc)), BooleanClause.Occur.SHOULD); // default term in doc
		}
	
		
		// Hits come back in descending score, at most nBest, and fewer when fewer documents match.
		TopDocs topDocs = indexSearcher.search(query, nBest);// find n best
		ScoreDoc[] scoreDocs = topDocs.scoreDocs;

		// Collect ScoreTerm objects, each store a doc like field 
    	for (int i = 0; i < scoreDocs.length; i++) {
			
    		ScoreDoc sd = scoreDocs[i];
    		
    		int docID = sd.doc; // docid within the index

			// Retrieve lead term of this doc in the index through
			// its associated field "term".
			Document d = indexSearcher.doc(docID);
			// "term" is stored by the writer, so get returns the lead term itself.
			String similarTerm = d.get("term");
			
			// Create ScoreTerm object for matching term
			matches.add(new ScoreTerm(similarTerm,sd.score));
		}
		
		return matches;
	
    }

    
	/**
	 * Looks up the lead term exactly as given, with no analysis. Returns an empty list when it is
	 * absent. Cooccurrents come from the term vector, so they are sorted and deduplicated rather
	 * than in their written order.
	 */
	public List<String> getCoocs(String term) throws IOException, StorageException{
		try {

			final String fieldName = "term";

			if(indexFields == null)
				return Collections.emptyList();

			Terms terms = indexFields.terms(fieldName);

			// Iterate over entries in the term field
			TermsEnum te = terms.iterator(null);
			if(te.seekExact(new BytesRef(term))){
				List<String>coocs = new ArrayList<String>();

				// Null when the index has no deletions, and docs accepts that as "all live".
				final Bits liveDocs = MultiFields.getLiveDocs(reader); //excludes deleted docs
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = te.docs (liveDocs,prevDocsEnum);
				int docId = 0;
				// Only the first matching document is read. A second document with the same lead
				// term would be ignored.
				if ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) { //should be there 

					//Get co-occurring terms of the searched term from the term vector of the coocs field
					Terms vTerms = reader.getTermVector(docId, "coocs");
					final TermsEnum vTermsEnum = vTerms.iterator(null);
					BytesRef br = null;
					while ((br = vTermsEnum.next()) != null) {
						coocs.add(br.utf8ToString());
					}

				}

				return(coocs);
			} else return Collections.emptyList();

		} catch (IOException ex) {
			throw new StorageException(ex);
		}
		
	}

	
	
}
