/*
 * Writes one Lucene document per TLA record of each extracted document into an index that open()
 * places either in memory or in a folder under the parent storage path. open() must run before
 * indexOneDoc or any merge, since they all use the writer it builds, and it always starts an empty
 * index, replacing whatever the directory held. serialize() turns an in-memory index into bytes,
 * and merge(byte[]) adds such bytes to this writer's index, so indexes built separately can be
 * combined. close() releases only the writer, while delete() removes the on-disk folder.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class TLADetailWriterLucene implements TLAWriter {
    private static final Logger LOG = Logger.getLogger(TLADetailWriterLucene.class);

    private StorageManagerLucene parent = null;
    /**
     * Index storage; stays null until open() chooses one, unless setDirectory supplied it, in
     * which case that directory is used as given.
     */
    private Directory            directory = null;
    /**
     * Folder name under the storage path; the one-argument constructor keeps "tla".
     */
    private String               dirName = "tla";
    private IndexWriter          writer = null;

    public TLADetailWriterLucene(StorageManagerLucene parent) {
        this.parent = parent;
    }

    public TLADetailWriterLucene(StorageManagerLucene parent, String dirName) {
        this.parent = parent;
        this.dirName = dirName;
    }

    public Directory getDirectory() {
        return directory;
    }

    public void setDirectory(Directory directory) {
        this.directory = directory;
    }

    /**
     * The directory is chosen only on the first call; later calls reuse it and only build a new
     * writer.
     */
    public void open() throws IOException {
        if (directory == null) {
            if (parent.isStorageInMemoryMode()) {
                directory = new RAMDirectorySerializable();
            }
            else {
                // With storage path "/data/store" and dirName "tla" this opens "/data/store/tla"
                // on Unix.
                directory = FSDirectory.open(new File(parent.getStoragePath() + File.separatorChar + dirName));
            }
        }
        // KeywordAnalyzer indexes each whole field value as a single token, so the text fields
        // below match only on their exact value.
        IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, new KeywordAnalyzer());
        // CREATE discards any index already in the directory instead of appending to it.
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        writer = new IndexWriter(directory, iwc);
    }

    public void close() throws IOException {
        if (writer != null) {
            // The directory is left open and still referenced, so a later open() writes to the
            // same storage.
            writer.close();
        }
    }

    public void delete() throws IOException {
        // Nothing is deleted once open() or setDirectory has assigned a directory, or when storage
        // is in memory.
        if (directory == null && !parent.isStorageInMemoryMode()) {
            FileUtils.deletePath(parent.getStoragePath() + File.separatorChar + dirName, true);
        }
    }

    @Override
    public void indexOneDoc(XtrResult result, String docId, String docContent) throws IOException {
        //index TLAs found in this doc
        int nbtlas = 0;
        // Each TLA record becomes its own document, tagged with the source docId so records can be
        // traced back to their document.
        Iterator<TLARecord> tlaRecordIt = result.getTLARecords();
        while (tlaRecordIt.hasNext()) {
            TLARecord tlarecord = tlaRecordIt.next();
            Document doc = new Document();
            doc.add(new Field("docid", docId, TextField.TYPE_STORED));
            doc.add(new Field("tlaid",tlarecord.getName(), TextField.TYPE_STORED));
            doc.add(new Field("typePattern", tlarecord.getTypePattern(), TextField.TYPE_STORED));
            doc.add(new Field("termPattern", tlarecord.getTermPattern(), TextField.TYPE_STORED));
            // Slot fields are numbered from 1: a record with two slots gets term1/type1 and
            // term2/type2.
            int i=1;
            for (TLASlot slot : tlarecord.getSlots()) {
                doc.add(new Field("term"+i, slot.getTerm(), TextField.TYPE_STORED));
                doc.add(new Field("type"+i, slot.getType(), TextField.TYPE_STORED));
                i++;
            }
            // Added documents stay buffered in the writer and are seen by readers only after a
            // commit or close.
            writer.addDocument(doc);
            nbtlas++;
        }
    }

    public byte[] serialize() throws StorageException {
        // Only an in-memory index can be serialized; for an on-disk directory the method returns
        // null.
        if (directory instanceof RAMDirectorySerializable) {
            try {
                return ((RAMDirectorySerializable) directory).toBytes();
            }
            catch (IOException e) {
                throw new StorageException("error when merging Tla Detail Index\n caused by " + e);
            }
        }
        return null;
    }

    public void merge(byte[] bytes) throws StorageException {
        // Rebuilds an in-memory directory from bytes made by serialize() and appends all its
        // documents to the open index.
        RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);
        try {
            this.writer.addIndexes(new Directory[] { ramdir });
        }
        catch (IOException e) {
            throw new StorageException("error when merging Tla Details Index\n caused by " + e);
        }
    }

    public void merge(String repositoryPath) throws StorageException {
        try {
            // Reads the folder with this writer's dirName under another repository path, then
            // closes it once its documents are copied.
            Directory dirToMerge = FSDirectory.open(new File(repositoryPath + File.separatorChar + dirName));
            this.writer.addIndexes(new Directory[] { dirToMerge });
            dirToMerge.close();
        }
        catch (IOException e) {
            throw new StorageException("error when merging Term Index\n caused by " + e);
        }
    }

    public void merge(Directory directory) throws StorageException {
        try {
            this.writer.addIndexes(new Directory[] { directory });
            // The passed directory is closed after its content is copied, so the caller must not
            // use it again.
            directory.close();
        }
        catch (IOException e) {
            throw new StorageException("error when merging Term Index\n caused by " + e);
        }
    }

    @Override
    public long getTotalElemIndexed() {
        return 0;
    }

}
