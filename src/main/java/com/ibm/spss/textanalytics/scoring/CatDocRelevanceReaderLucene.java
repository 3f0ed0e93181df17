/*
 * Reads relevance strings from a Lucene index kept in the "catDocRelevance" subdirectory of the
 * storage path, the store that CatDocRelevanceWriterLucene fills. open() must run before lookups:
 * it opens a DirectoryReader and caches its field list and a searcher built on it. getRelevance()
 * rebuilds the writer's combined category/document key, seeks that exact term in the "catIdDocId"
 * field and returns the stored "relevance" value of the first live document holding it. close()
 * releases the reader, and storeExists() lets callers check for an index before opening.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Provides access to catDocRelevance store built and updated 
 * using the CatDocRelevanceWriterLucene class.
 */
public class CatDocRelevanceReaderLucene extends StorageManagerLucene {
	private IndexReader reader=null;
	private Fields indexFields;
	private IndexSearcher indexSearcher;

    private String dirname = "catDocRelevance";
	
	static final Logger logger = Logger.getLogger(CatDocRelevanceReaderLucene.class);
	
    public CatDocRelevanceReaderLucene(String storagePath) throws StorageException {
        setStoragePath(storagePath);
    }

    /**
     * Works without an instance: returns false when the directory is absent, and otherwise asks
     * Lucene whether a committed index exists there.
     */
    public static boolean storeExists(String repository) throws StorageException {
    	File dirPath = new File(repository + File.separatorChar + "catDocRelevance");
    	if (!dirPath.exists()) {
    		return false;
    	}
		try {
			Directory directory = FSDirectory.open(dirPath);
			return DirectoryReader.indexExists(directory);
		} catch (IOException e) {
			throw new StorageException("error while looking for index at " + dirPath + " : " + e);
		}
    }
    public void close() throws StorageException {
		try {
			if (reader != null) { reader.close(); }
		} catch (IOException e) {
			throw new StorageException("error while closing " + dirname);
		}
	}

    public void open() throws StorageException {
    	File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
    	
		try {
			Directory directory = FSDirectory.open(dirPath);
			reader = DirectoryReader.open(directory);

	        // get those indexFields
	        indexFields = MultiFields.getFields(reader);
	        if (reader != null) {
	        	indexSearcher = new IndexSearcher(reader);
	        }
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath);
		}
	}

	/**
	 * Returns null when the index has no "catIdDocId" field, when the key is absent, or when no
	 * live document holds it. For catId "12" and docId "7" the key is "12__7". It uses the
	 * writer's separator so both sides form the same term.
	 */
	public String getRelevance(String catId, String docId) throws StorageException {
		String catIdDocIdKey = catId + CatDocRelevanceWriterLucene.CAT_ID_DOC_ID_KEY_SEPARATOR + docId;
	
		TermsEnum termsEnum;
		try {
			Terms terms = indexFields == null ? null : indexFields.terms("catIdDocId");
			if (terms == null) {
				return null;
			}
			
		   termsEnum = terms.iterator(null);

		   if (!termsEnum.seekExact(new BytesRef(catIdDocIdKey))) {
			   return null; 
		   }
		   // Lets the enumeration skip deleted documents; Lucene returns null here when the index
		   // has no deletions.
		   Bits liveDocs = MultiFields.getLiveDocs(reader);
		   DocsEnum prevDocsEnum = null;
		   DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
		   
		   // take first doc
		   int docNum=Integer.MAX_VALUE;
		   // nextDoc() signals exhaustion with NO_MORE_DOCS, which is Integer.MAX_VALUE, so this
		   // means no live document carries the key.
		   if ((docNum=docsEnum.nextDoc())==Integer.MAX_VALUE) {
			   return null;
		   }
		   Document d = reader.document(docNum);
		   return d.get("relevance");
		} catch (Exception e) {
			logger.info("getRelevance: " + e.getMessage());
			throw new StorageException(e);
		}
	}

}
