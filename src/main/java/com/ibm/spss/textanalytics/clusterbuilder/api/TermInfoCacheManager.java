/*
 * Caches each term's occurrence count in an LRU cache keyed by term, falling back to an extraction
 * reader opened on the repository when a term is missing; callers may also seed counts directly.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.utils.LRUCache;

public class TermInfoCacheManager {

    /*
     * Term is key
     */
    private LRUCache<String, TermInfoForClustering> cache;
    
    /*
     * Just capture minimum required fields for clustering
     */
    public static class TermInfoForClustering {
        int nbOcc;
        TermInfoForClustering(int nbOcc) {
            this.nbOcc = nbOcc;
        }
    }

    ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();

    /**
     * Opens the reader immediately, so construction fails with StorageException if the repository
     * cannot be opened.
     */
    TermInfoCacheManager(String repository, int cacheSize) throws StorageException {
        this.cache = new LRUCache<String, TermInfoForClustering>(cacheSize);

        extractionReader.setStoragePath(repository);
        extractionReader.open();
    }

    /**
     * On a miss, caches the reader's lead-term document count so repeated lookups skip the index.
     */
    int getNbOcc(String term) throws StorageException {
        TermInfoForClustering termInfo = cache.get(term);
        if (termInfo != null) {
            return termInfo.nbOcc;
        }
        int nbOcc = extractionReader.getLeadtermNbDocs(term);
        termInfo = new TermInfoForClustering(nbOcc);
        cache.put(term, termInfo);
        return nbOcc;
    }

    /**
     * Replaces any cached count for the term.
     */
    void setNbOcc(String term, int nbOcc) {
        TermInfoForClustering termInfo = new TermInfoForClustering(nbOcc);
        cache.put(term, termInfo);
    } 
    
    public ExtractionReaderLucene getExtractionReader() {
        return extractionReader;
    }

    public void setExtractionReader(ExtractionReaderLucene extractionReader) {
        this.extractionReader = extractionReader;
    }

}
