/*
 * Writes term frequency records into a Lucene index, one document per term. The index lives in
 * memory or under the storage path, depending on the parent's mode. open or openForAppend must run
 * before write. commit makes the added documents durable, and close flushes them and releases the
 * writer.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class ExtractionFreqWriter {

    private static final Logger log = Logger.getLogger(ExtractionFreqWriter.class);
    private Analyzer analyzer;
    private IndexWriter writer = null;
    private String dirname = "link";
    private StorageManagerLucene parent = null;
    private Directory directory = null;

    /**
     * Constructor
     *
     * @param parent the parent storage manager
     * @param dirname the storage directory name
     */
    public ExtractionFreqWriter(StorageManagerLucene parent, String dirname) {
        this.parent = parent;
        this.dirname = dirname;
    }

    /**
     * Opens the store
     *
     * @param append whether to append to an existing index
     * @throws StorageException if the store could not be opened
     */
    public void open(boolean append) throws StorageException {
        try {
            // The directory is created once and reused on later opens, so openForAppend continues
            // the same store.
            if (directory == null) {
                if (parent.isStorageInMemoryMode()) {
                    directory = new RAMDirectorySerializable();
                } else {
                    directory = FSDirectory
                            .open(new File(parent.getStoragePath() + File.separatorChar + dirname));
                }
            }
            // The analyzer leaves these fields alone, because StringField values are indexed as
            // single untokenized terms.
            analyzer = new StandardAnalyzer(StorageManagerLucene.LUCENE_VERSION);
            IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, analyzer);
            // Append to an existing index or create a new one:

            iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND :
                IndexWriterConfig.OpenMode.CREATE);
            writer = new IndexWriter(directory, iwc);
        } catch (IOException e) {
            throw new StorageException("Storage exception: " + e);
        }
    }

    public void open() throws StorageException {
        open(false);
    }

    public void commit() throws StorageException {
        try {
            // Needs an earlier open, because writer stays null until then.
            writer.commit();
        } catch (IOException e) {
            throw new StorageException("Storage exception: " + e);
        }
    }

    public void openForAppend() throws StorageException {
        open(true);
    }

    /**
     * Flushes storage content and closes the store
     *
     * @throws StorageException
     */
    public void close() throws StorageException {
        // Closing before any open does nothing.
        if (writer != null)
            try {
                writer.close();
            } catch (IOException e) {
                throw new StorageException("Unable to close store:" + e);
            }
    }

    public void write(TermInfo termInfo) throws StorageException{
        write(termInfo.getForm(), termInfo.getType(), termInfo.getDocFreq(), termInfo.getTermFreq());
    }

    /**
     * Every value is stored as an exact string, and the counts are written in decimal so that
     * ExtractionFreqReader can parse them back with Integer.parseInt and Long.parseLong.
     */
    public void write(String term, String type, int nbDoc, long nbOcc) throws StorageException {
        Document doc = new Document();
        doc.add(new StringField("term", term, Field.Store.YES));
        doc.add(new StringField("type", type, Field.Store.YES));
        doc.add(new StringField("nbDoc", Integer.toString(nbDoc), Field.Store.YES));
        doc.add(new StringField("nbOcc", Long.toString(nbOcc), Field.Store.YES));
        try {
            writer.addDocument(doc);
        } catch (IOException e) {
            throw new StorageException("Unable to write:" + e);
        }
    }

}
