/*
 * Reads the Lucene index kept under "term2components" in the storage path, where each document
 * pairs one term form (field "termform") with its components (field "components", stored with term
 * vectors). open() must run before any lookup because it sets the reader, the merged field view
 * and the searcher, and close() releases the reader. Lookups go both ways: from a term form to its
 * component list through the document's term vector, and from components to term forms through
 * postings or an all-required boolean query. Component-to-form results are streamed by
 * TermFormIterator, which loads each matching document from the same reader.
 */
package com.ibm.spss.textanalytics.grouping.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.grouping.TermComponentReader;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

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
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

public class TermComponentReaderLucene extends StorageManagerLucene implements TermComponentReader 
{

	/**
	 * The reader, indexFields and indexSearcher stay null until open() succeeds, and every lookup
	 * method dereferences them.
	 */
	private IndexReader reader = null;
	private Fields indexFields;
	private IndexSearcher indexSearcher;
	
	/**
	 * @param storagePath
	 * @throws StorageException 
	 */
	public TermComponentReaderLucene(String storagePath) throws StorageException {
		super();
		this.setStoragePath(storagePath);
	}

	/* non-Javadoc
	 * @see com.ibm.spss.textanalytics.grouping.TermComponentReader#open()
	 */
	@Override
	public void open() throws StorageException {
		
		File dirPath = new File(this.getStoragePath() + File.separatorChar + "term2components");

		Directory directory;
		try {
			directory = FSDirectory.open(dirPath);
			this.reader = DirectoryReader.open(directory);
			// MultiFields merges the fields of all segments, so terms("termform") and
			// terms("components") enumerate the whole index rather than a single segment.
			this.indexFields = MultiFields.getFields(this.reader);
			// The searcher is built on the same reader, so the doc ids in search hits can be
			// passed straight to reader.document and getTermVector.
			if(this.reader != null)
				this.indexSearcher = new IndexSearcher(this.reader);
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath);
		}		
		
	}
		
	@Override
	public void close() throws StorageException {
		try {
			// Precondition: open() must have succeeded, since the reader is closed without a null
			// check.
			this.reader.close();
		} catch (IOException e) {
			throw new StorageException("error while closing term2components");
		}		
	}
	
	public Iterator<String> getTerms() throws StorageException {
		try {			
			// Enumerates each distinct term form once, in the index's byte order rather than in
			// insertion order.
			Terms terms = this.indexFields.terms("termform");
		    TermsEnum termsEnum = terms.iterator(null);

		    return new TermsEnumWrapper(termsEnum);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}	
	
	@Override
	public Iterator<String> getComponents() throws StorageException {
		try {			
			// A component shared by many term forms appears only once here, because this walks the
			// field's term dictionary and not the individual documents.
			Terms terms = this.indexFields.terms("components");
		    TermsEnum termsEnum = terms.iterator(null);

		    return new TermsEnumWrapper(termsEnum);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}	

	/**
	 * Low level method to retrieve component vector.
	 * @throws StorageException 
	 */
	@Override
	public List<String> getComponents(String termForm) throws StorageException {
		
		List<String> comps = null;

		try {
			// retrieve doc ID from term ('termform' is our unique key. (to be replaced with a real key field))
			Bits liveDocs = MultiFields.getLiveDocs(this.reader);	
			DocsEnum de = MultiFields.getTermDocsEnum(this.reader, liveDocs, "termform", new BytesRef(termForm));
			int docId = -1;
			
			// termform is treated as a unique key, so only the first matching live document is
			// used; an unknown term form yields null rather than an empty list.
			if (de == null || (docId = de.nextDoc()) == DocsEnum.NO_MORE_DOCS) {
				return null;
			}

			// retrieve components from doc id
			Terms components = this.reader.getTermVector(docId, "components");
			
			// A document indexed without a term vector for "components" also yields null, so
			// callers must handle null separately from an empty list.
			if(components == null)
				return null;

			TermsEnum componentsIter = components.iterator(null);
			
			BytesRef comp;
			comps = new ArrayList <String>();
			
			// A term vector lists each distinct component once, in sorted byte order, so the
			// original word order is lost and a repeated component collapses into a single entry.
			while ((comp = componentsIter.next()) != null) {
				comps.add(comp.utf8ToString());
			}
		}
		catch (IOException ex) {
			throw new StorageException(ex);
		}
		
		return comps;
		
	}

	@Override
	public Iterator<String> getTermForms(String component) throws StorageException {
		try {
			Bits liveDocs = MultiFields.getLiveDocs(this.reader);	
			DocsEnum de = MultiFields.getTermDocsEnum(this.reader, liveDocs, "components", new BytesRef(component));
			// A component that is absent from the index gives an empty iterator, not null.
			if(de == null)
				return Collections.<String>emptyList().iterator();
			return new TermFormIterator(de);
		}
		catch (IOException e) {
			throw new StorageException(e);
		}
	}	

	/**
	 * Returns the n-component forms including all the components in input 'components'
	 */
	@Override
	public Iterator<String> getTermFormsIncluding(Set <String> components) throws StorageException {
			
		try {
			BooleanQuery query = new BooleanQuery();

			for(Iterator <String> it = components.iterator(); it.hasNext();) {	
				String component = it.next();				
				Query q = new TermQuery(new Term("components", new BytesRef(component)));
				// Every component becomes a MUST clause, so a document matches only if it holds
				// all of them; for example, {apple, pie} matches "apple pie" and also "apple pie
				// recipe".
				query.add(q, BooleanClause.Occur.MUST);
			}
			
			// Here we need to swap to paged search when mass export is required
			TopDocs topDocs = this.indexSearcher.search(query, 100000);
			// The search above keeps at most 100000 hits, so any matches beyond that number are
			// not iterated.
			ScoreDoc[] scoreDocs = topDocs.scoreDocs;

			return new TermFormIterator(scoreDocs);

		}
        catch (IOException e) {
        	throw new StorageException(e);
        }

	}
	
	/**
	 * Returns the n-component forms that contain all the components in input 'components'
	 * and no other component
	 */
	@Override
	public Iterator<String> getTermFormsHaving(Set <String> components) throws StorageException {
		
		try {
			List<String> terms = null;
			
			BooleanQuery query = new BooleanQuery();

			for(Iterator <String> it = components.iterator(); it.hasNext();) {	
				String component = it.next();				
				Query q = new TermQuery(new Term("components", new BytesRef(component)));
				query.add(q, BooleanClause.Occur.MUST);
				
			}
			
			// Here we need to swap to paged search when mass export is required
			TopDocs topDocs = this.indexSearcher.search(query, 100000);
			ScoreDoc[] scoreDocs = topDocs.scoreDocs;
			
            for (int i = 0; i < scoreDocs.length; i++) {
            	
				ScoreDoc sd = scoreDocs[i];
                int docId =  sd.doc;
			
            	Terms comps = this.reader.getTermVector(docId, "components");

            	// All the components are required, so a vector size equal to the set size means
            	// the form has no extra component; with {apple, pie}, "apple pie" (2) is kept and
            	// "apple pie recipe" (3) is skipped.
            	if(comps.size() == components.size()) {            		
            		if(terms == null) {
            			terms = new ArrayList <String>();
            		}
                    
                	Document document = this.reader.document(docId);
                    String termForm = document.get("termform");
            		terms.add(termForm);
            	}
            }
            
            // The list is created only on the first exact match, so when there is none this
            // returns an empty iterator.
            return terms == null ? Collections.<String>emptyList().iterator() : terms.iterator();
		            
        }
        catch (IOException e) {
        	throw new StorageException(e);
        }
		
	}
		
	/**
	 * Iterator for term forms
	 * Can be backed either on a DocEnum (generic method) or a list of ScoreDocs (resulting from a search)
	 */
	public class TermFormIterator implements Iterator <String> {
		
		/**
		 * Exactly one source is set per instance: docsEnum when it is non-null, otherwise the
		 * scoreDocs array walked by scoreDocIndex.
		 */
		protected DocsEnum docsEnum = null;
		
		protected ScoreDoc[] scoreDocs = null;
		protected int scoreDocIndex = 0;
		
		/**
		 * This is a look-ahead state: hasNext and docId describe the next document to hand out,
		 * and each constructor calls advance() once so that hasNext is correct before the first
		 * next().
		 */
		protected boolean hasNext = false;
		protected int docId = -1;
		protected Document document = null; // TODO shall we really store this? This can produce a memory leak
		
		void advance() throws StorageException {
			try {
				hasNext = false;
				// For the postings source the end is reached at NO_MORE_DOCS; for the hit array it
				// is reached when scoreDocIndex passes the last hit.
				if(docsEnum != null) {
					if ((docId = docsEnum.nextDoc()) != DocsEnum.NO_MORE_DOCS) {
						document = reader.document(docId);
						hasNext = true;
					}
				}
				else
					if(scoreDocIndex < scoreDocs.length) {
						docId = scoreDocs[scoreDocIndex].doc;
						document = reader.document(docId);
						hasNext = true;
						scoreDocIndex++;
					}	    
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
		
		TermFormIterator(DocsEnum docsEnum) throws StorageException {
			super();
			this.docsEnum = docsEnum;
			advance();
		}
		
		TermFormIterator(ScoreDoc[] scoreDocs) throws StorageException {
			super();
			this.scoreDocs = scoreDocs;
			advance();
		}
		
		/* non-Javadoc
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {

			return hasNext;
		}
		
		/* non-Javadoc
		 * @see java.util.Iterator#next()
		 */
		@Override
		public String next() {

			String termForm = null;


				try {
					// The document is read again by docId before advance() moves docId on, so the
					// term returned belongs to the current document and not the look-ahead one.
					Document d = reader.document(docId);
					termForm = d.get("termform");
					advance();
				} catch (IOException e) {
					// Iterator.next cannot throw checked exceptions, so failures are printed and
					// the method returns null.
					e.printStackTrace();
				} catch (StorageException e) {
					e.printStackTrace();
				}

			return termForm;
		}
		
		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			// The index is read-only through this iterator.
			throw new UnsupportedOperationException();
		}
		
	}

}
