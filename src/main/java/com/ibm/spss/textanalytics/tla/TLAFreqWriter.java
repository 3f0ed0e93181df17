/*
 * Stores one Lucene document per TLAInfo holding its term pattern, type pattern, document count
 * and occurrence count, in an index kept in memory or under the parent storage path. open() or
 * openForAppend() must be called before write or commit: the first starts an empty index, the
 * second keeps the existing documents. Counts are written as decimal text, which TLAFreqReader
 * parses back.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;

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

public class TLAFreqWriter {
    private Analyzer analyzer;
    private IndexWriter writer = null;
    private String dirname = "link";
    private StorageManagerLucene parent = null;
    /**
     * Chosen once on the first open and reused afterwards, so reopening for append after close
     * sees the same in-memory data.
     */
    private Directory directory = null;

    public TLAFreqWriter(StorageManagerLucene parent, String dirname) {
        this.parent = parent;
        this.dirname = dirname;
    }

    public void open(boolean append) throws StorageException {
        try {
            if (directory == null) {
                if (parent.isStorageInMemoryMode()) {
                    directory = new RAMDirectorySerializable();
                }
                else {
                    directory = FSDirectory.open(new File(parent.getStoragePath() + File.separatorChar + dirname));
                }
            }
            // The analyzer has no effect on the StringField values written here, which are indexed
            // untokenized.
            analyzer = new StandardAnalyzer(StorageManagerLucene.LUCENE_VERSION);
            IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, analyzer);
            // true keeps an existing index or makes one if none exists; false replaces any
            // existing index.
            iwc.setOpenMode(append ? IndexWriterConfig.OpenMode.CREATE_OR_APPEND : IndexWriterConfig.OpenMode.CREATE);
            writer = new IndexWriter(directory, iwc);
        }
        catch (IOException e) {
            throw new StorageException("Storage exception: " + e);
        }
    }

    public void open() throws StorageException {
        open(false);
    }

    public void commit() throws StorageException {
        try {
            // Makes the added documents durable and visible to newly opened readers without
            // closing the writer.
            writer.commit();
        }
        catch (IOException e) {
            throw new StorageException("Storage exception: " + e);
        }
    }

    public void openForAppend() throws StorageException {
        open(true);
    }

    public void close() throws StorageException {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                throw new StorageException("Unable to close store:" + e);
            }
        }
    }

    public void write(TLAInfo tlaInfo) throws StorageException {
        write(tlaInfo.getTermPattern(), tlaInfo.getTypePattern(), tlaInfo.getDocFreq(), tlaInfo.getGlobalFreq());
    }

    public void write(String termPattern, String typePattern, int nbDoc, long nbOcc) throws StorageException {
        Document doc = new Document();
        // Each StringField indexes its whole value as one term, so lookups must match exactly;
        // nbDoc 12 is stored as "12".
        doc.add(new StringField("term", termPattern, Field.Store.YES));
        doc.add(new StringField("type", typePattern, Field.Store.YES));
        doc.add(new StringField("nbDoc", Integer.toString(nbDoc), Field.Store.YES));
        doc.add(new StringField("nbOcc", Long.toString(nbOcc), Field.Store.YES));
        
        try {
            writer.addDocument(doc);
        }
        catch (IOException e) {
            throw new StorageException("Unable to write:" + e);
        }
    }
}
