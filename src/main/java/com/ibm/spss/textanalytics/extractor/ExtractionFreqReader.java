/*
 * Reads back a Lucene index of term frequencies with one stored document per term, holding the
 * term, type, nbDoc and nbOcc fields that ExtractionFreqWriter writes. open must run before
 * getSize or iteration. Iteration walks the documents in index order, skips deleted ones and
 * rebuilds a TermInfo from each.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TermInfo;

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

public class ExtractionFreqReader {

    protected static Logger log = null;

    protected StorageManagerLucene parent = null;
    protected Directory directory = null;
    protected DirectoryReader reader = null;
    protected Fields indexFields;
    protected String dirName = null;

    public ExtractionFreqReader(StorageManagerLucene parent, String dirName) {
        this.parent = parent;
        this.dirName = dirName;
    }

    public void setDirectory(Directory dir) throws StorageException {
        this.directory = dir;
    }

    public void open() throws StorageException {

        String path = parent.getStoragePath() + File.separatorChar + dirName;

        try {

            // A directory supplied through setDirectory takes precedence over the path under the
            // storage root.
            if (directory == null)
                directory = FSDirectory.open(new File(path));

            setReader(DirectoryReader.open(directory));

            try {
                // Gives a merged view of the fields across all index segments.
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
            throw new StorageException(
                    "error while closing " + File.separatorChar + dirName);
        }
    }

    public boolean isOpen() {
        return reader != null;
    }

    public void setReader(DirectoryReader reader) {
        this.reader = reader;
    }

    public DirectoryReader getReader() {
        return this.reader;
    }

    public Fields getIndexFields() {
        return this.indexFields;
    }

    public int getSize() {
        return reader.numDocs();
    }

    /**
     * Cursor shared with the iterator; each call to getTermInfosByFreq restarts it, so only one
     * iteration can be active at a time.
     */
    private int docId = 0;

    public Iterator<TermInfo> getTermInfosByFreq() {

        // initialization
        docId = 0;

        // null when the index has no deletions
        final Bits liveDocs = MultiFields.getLiveDocs(reader);

        Iterator<TermInfo> termIter = new Iterator<TermInfo> () {
            public boolean hasNext() {

                // Steps past deleted documents so that next() reads a live one; calling next()
                // without hasNext() does not skip them.
                while (docId < reader.maxDoc()) {
                    if (liveDocs != null && ! liveDocs.get(docId)) {
                        docId++;
                        continue;
                    } else {
                        return true;
                    }
                }
                return false;
            }
            public TermInfo next() {
                Document d = null;
                try {
                    d = reader.document(docId++);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Stored values are parsed back from strings.
                return new TermInfo(d.get("term"), d.get("type"),
                                    Integer.parseInt(d.get("nbDoc")), Long.parseLong(d.get("nbOcc")), null);
            }
            public void remove() {
                throw new UnsupportedOperationException("Not implemented");
            } };
            return termIter;
    }
}
