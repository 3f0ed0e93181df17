/*
 * Presents the documents of an ExtractionReaderLucene store as records. The constructor opens the
 * store and obtains the document iterator, which is why init does nothing. getNextRecord wraps
 * each document's rank as a string, its text and its empty flag. When the iterator runs out, it
 * closes the reader and returns null.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.StorageException;

import java.io.BufferedReader;
import java.util.Iterator;

public class RecordReaderLucene implements RecordReader {

    BufferedReader br = null;
    Iterator<DocumentRecord> documentRecordIterator = null;
    ExtractionReaderLucene reader = null;

    public RecordReaderLucene(String repository) {

        try {
            reader = new ExtractionReaderLucene();
            reader.setStoragePath(repository);
            reader.open();
            documentRecordIterator = reader.getDocumentRecords();
        } catch (StorageException e) {
            // On failure the error is only printed, leaving reader or the iterator unset.
            e.printStackTrace();
        }
    }


    @Override
    public RecordLucene getNextRecord() {

        if (documentRecordIterator.hasNext()) {
            DocumentRecord documentRecord = documentRecordIterator.next();
            return new RecordLucene(Integer.toString(documentRecord.getDocRank()), documentRecord.getDocText(), documentRecord.isEmpty());
        }
        else {
            try {
                reader.close();
            } catch (StorageException e) {
                e.printStackTrace();
            }
            // Reaching the end closes the reader, so the end is reported once with null.
            return null;
        }
    }


    @Override
    public int getNbRecords() {
        // Asks the reader's lead term reader for its live document count, independent of how many
        // records were already read.
        return reader.getLeadTermReader().getNbLiveDocs();
    }


    @Override
    public void init(String path, String encoding) {
        // Initialization happens in the constructor
    }

    public void close() {
        try {
            reader.close();
        } catch (StorageException e) {
            e.printStackTrace();
        }
    }
}
