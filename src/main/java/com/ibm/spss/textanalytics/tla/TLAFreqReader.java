/*
 * Reads an index whose documents carry term, type, nbDoc and nbOcc fields, as TLAFreqWriter writes
 * them, and turns each live document into a TLAInfo. open() must run before getSize or
 * getTLAInfosByFreq; it uses a directory given through setDirectory or else opens a folder under
 * the parent storage path. The iterator walks documents in document-id order and keeps its cursor
 * in a field of this object, so only one iteration can be in progress at a time.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

public class TLAFreqReader {
    public TLAFreqReader() {
    }
    
    protected static Logger log = null;
    protected StorageManagerLucene parent = null;
    protected Directory directory = null;
    protected DirectoryReader reader = null;
    /**
     * Per-field term data merged across all segments, filled by open().
     */
    protected Fields indexFields;
    protected String dirName = null;

    public TLAFreqReader(StorageManagerLucene parent, String dirName) {
        this.parent = parent;
        this.dirName = dirName;
    }

    public void setDirectory(Directory dir) throws StorageException {
        directory = dir;
    }

    public void open() throws StorageException {
        String path = parent.getStoragePath() + File.separatorChar + dirName;
        try {
            if (directory == null) {
                directory = FSDirectory.open(new File(path));
            }
            // Opening the reader gives a snapshot of the index as last committed; later writes
            // need a new open.
            setReader(DirectoryReader.open(directory));
            try {
                indexFields = MultiFields.getFields(reader);
            } catch (IOException e) {
                throw new StorageException("error ... ");
            }
        } catch (IOException e) {
            throw new StorageException("error while opening " + path);
        }
    }

    public void close() throws StorageException {
        try {
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            throw new StorageException("error while closing " + File.separatorChar + dirName);
        }
    }

    public boolean isOpen() {
        return reader != null;
    }

    public void setReader(DirectoryReader reader) {
        this.reader = reader;
    }

    public DirectoryReader getReader() {
        return reader;
    }

    public Fields getIndexFields() {
        return indexFields;
    }

    public int getSize() {
        // numDocs excludes deleted documents, so it can be lower than the number of ids the
        // iterator scans.
        return reader.numDocs();
    }

    /**
     * Shared cursor; calling getTLAInfosByFreq resets it, which also rewinds any iterator obtained
     * earlier.
     */
    private int docId = 0;
    
    public Iterator<TLAInfo> getTLAInfosByFreq() {
        docId = 0;
        // null when the index has no deletions
        final Bits liveDocs = MultiFields.getLiveDocs(reader);

        Iterator<TLAInfo> termIter = new Iterator<TLAInfo>() {

            @Override
            public boolean hasNext() {
                // Skips deleted ids by moving the cursor without consuming a live document; with
                // maxDoc 3 and doc 1 deleted, a call at id 1 moves to 2 and returns true.
                while (docId < reader.maxDoc()) {
                    if (liveDocs == null || liveDocs.get(docId)) return true;
                    else docId++;
                }
                return false;
            }

            @Override
            public TLAInfo next() {
                Document d = null;
                try {
                    // Reads the document under the cursor and then advances it; next() depends on
                    // hasNext() having moved the cursor onto a live id.
                    d = reader.document(docId++);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Counts are stored as decimal text and parsed back here to int and long.
                return new TLAInfo(d.get("term"),d.get("type"), Integer.parseInt(d.get("nbDoc")), Long.parseLong(d.get("nbOcc")));
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Not implemented");
            }

        };
        
        return termIter;
    }
}
