/*
 * Builds the relevance index that CatDocRelevanceReaderLucene reads. Each write() adds one Lucene
 * document holding an untokenized "catId__docId" key and the relevance string, both stored. open()
 * or openForAppend() must run first to create the IndexWriter; additions become visible to readers
 * only after commit() or close(). open() uses CREATE mode, which replaces any index already in the
 * directory.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Stores info about relevance of a given category for a given document.
 */
public class CatDocRelevanceWriterLucene extends StorageManagerLucene {
	/**
	 * The reader builds its lookup key with this same constant, so changing it leaves existing
	 * indexes unreadable; catId "A" and docId 3 give "A__3".
	 */
	public static final String CAT_ID_DOC_ID_KEY_SEPARATOR = "__";
	private IndexWriter writer=null;
    private Analyzer analyzer;

    private String dirname = "catDocRelevance";
	
    public CatDocRelevanceWriterLucene(String storagePath) throws StorageException {
        setStoragePath(storagePath);
    }

	/**
	 * The reader class always opens "catDocRelevance", so it cannot see an index written under
	 * another dirname.
	 */
	public CatDocRelevanceWriterLucene(String storagePath, String dirname) throws StorageException {
        setStoragePath(storagePath);
        this.dirname = dirname;
	}
    
    public void open(IndexWriterConfig.OpenMode openMode) throws StorageException {
		try {
			File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
			Directory dir = FSDirectory.open(dirPath);
	        // StringField values are indexed as single terms without passing through this
	        // analyzer, so it does not change the stored keys.
	        analyzer = new StandardAnalyzer(LUCENE_VERSION);

	        IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION, analyzer);
	        iwc.setOpenMode(openMode);
	        writer = new IndexWriter(dir, iwc);
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
	}

    public void open() throws StorageException {
    	open(IndexWriterConfig.OpenMode.CREATE);
    }
    public void commit() throws StorageException {
		try {
			writer.commit();
		} catch (IOException e) {
			throw new StorageException("Storage exception: " + e);
		}
    }

	public void openForAppend() throws StorageException {
    	open(IndexWriterConfig.OpenMode.APPEND);
	}
    /**
     * A null writer means open was never called, and then this does nothing; otherwise closing
     * also commits pending additions.
     */
    public void close() throws StorageException {
    	if (writer != null) {
	        try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException("Unable to close store:" + e);
			}
    	}
    }
    
	/**
	 * Commits right away so the emptied index is visible to readers at once.
	 */
	public void deleteAll() throws StorageException {
		try {
			writer.deleteAll();
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Adds without replacing: writing the same key twice leaves two documents, and the reader
	 * returns whichever it enumerates first.
	 */
	public void write(String catId, int docId, String relevance) throws StorageException {
		String catIdDocIdKey = catId + CAT_ID_DOC_ID_KEY_SEPARATOR + docId;

		Document doc = new Document();
			
		// Stores the key category__docid and the relevance scores for it
		doc.add(new StringField("catIdDocId", catIdDocIdKey, Field.Store.YES));
		doc.add(new StringField("relevance", relevance, Field.Store.YES));

		try {
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException("Unable to write:" + e);
		}
	}
	
	
}
