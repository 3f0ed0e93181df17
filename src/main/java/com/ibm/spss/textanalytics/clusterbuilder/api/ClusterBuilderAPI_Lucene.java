/*
 * Builds term clusters with the MapDB-based builder, stores them through a Lucene cluster writer,
 * and reads stored clusters back in pages, optionally sorted. buildClusters creates termInfoCache
 * first and may seed both that cache and the build context with the most document-frequent terms.
 * It then writes each cluster after attaching per-term occurrence counts from the cache. The
 * reader and writer fields are shared by all public methods: a method opens what it needs through
 * the create helpers and releases both through close, which nulls them. delete and buildClusters
 * close in a finally block, while getClusters closes after a successful read.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterReader;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterWriter;
import com.ibm.spss.textanalytics.clusterbuilder.lucene.ClusterReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.lucene.ClusterWriterLucene;
import com.ibm.spss.textanalytics.clusterbuilder.mapdb.Cluster;
import com.ibm.spss.textanalytics.clusterbuilder.mapdb.ClusterBuilder_MapDB;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.lucene.index.IndexWriterConfig;

/**
 * This is the main Cluster builder API for creating and reading clusters.
 * 
 * The cluster construction algorithm uses MapDB, while the storage of the 
 * resulting cluster information is always in Lucene
 */
public class ClusterBuilderAPI_Lucene implements ClusterBuilderAPI {

    /**
     * Cluster store writer, created lazily by createWriter and reused across opens until close
     * sets it back to null.
     */
    private ClusterWriter writer = null;

    /**
     * Cluster store reader, created lazily by createReader and reused until close sets it back to
     * null.
     */
    private ClusterReader reader = null;
    
    /**
     * Per-term occurrence cache, replaced by buildClusters and read by addTermInfoToClusterInfo
     * and loadTopMostFrequentTerms, so both must run after it is assigned.
     */
    private TermInfoCacheManager termInfoCache = null;
    
    /**
     * Capacity passed to the term cache built in buildClusters.
     */
    public final static int TERM_INFO_CACHE_SIZE = 5000;
    
    /**
     * Upper bound on the top concept count; a larger positive value makes buildClusters throw
     * before any cluster is written.
     */
    public final static int MAX_TOP_CONCEPTS = 150000;

    /**
     * Creates the writer only if none exists, but reopens it on every call with the given mode, so
     * CREATE from buildClusters and APPEND from delete each apply to that call.
     */
    private void createWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException {
        if (writer == null) {
            writer = new ClusterWriterLucene(storageDir);
        }
        writer.open(openMode);
    }
    private void createReaderWriter(String storageDir, IndexWriterConfig.OpenMode openMode) throws StorageException {
        createReader(storageDir);
        createWriter(storageDir, openMode);
    }

    /**
     * Same lazy-create-then-open pattern as createWriter, without an open mode.
     */
    private void createReader(String storageDir) throws StorageException {
        if (reader == null) {
            reader = new ClusterReaderLucene(storageDir);
        }
        reader.open();
    }

    /**
     * Closes the reader, then the writer, and nulls both. Returns false if either close throws;
     * the fields then keep their objects, so a later close tries them again.
     */
    private boolean close() {
        try {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
            reader = null;
            writer = null;
            return true;
        } catch (StorageException e) {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI#delete(java.lang.String)
     */
    @Override
    public void delete(String repository) throws ClusterAPIException {
        // APPEND opens the existing store so deleteAll acts on the stored clusters; the finally
        // block releases the writer even when deletion fails.
        try {
            createWriter(repository, IndexWriterConfig.OpenMode.APPEND);
            writer.deleteAll();
        } catch (StorageException e) {
           throw new ClusterAPIException("Unable to delete all clusters:"+e.getMessage());
        } finally {
            close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI#delete(java.lang.String, java.util.Collection)
     */
    @Override
    public void delete(String repository,Collection<String> clusterNames) throws ClusterAPIException {
        try {
            createWriter(repository, IndexWriterConfig.OpenMode.APPEND);
            // A null or empty name collection removes every stored cluster, the same as
            // delete(repository).
            if (clusterNames == null || clusterNames.isEmpty()) {
                //Delete all
                writer.deleteAll();
            } else {
                //Delete only specified
                createReader(repository);
                //TODO: This does not check whether the cluster names requested to be deleted  actually exists !!
                for (String clusterName : clusterNames) {
                    writer.delete(clusterName);
                }
            }
        } catch (StorageException e) {
           throw new ClusterAPIException("Unable to delete all clusters:"+e.getMessage());
        } finally {
            close();
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI#
     * buildClusters(java.lang.String,
     * com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterParams)
     */
    @Override
    public BuildClustersResult buildClusters(String repository, ClusterParams params) throws ClusterAPIException {
        // Counts clusters passed to the writer; it is returned only when the whole try block
        // completes.
        int nbClusters = 0;
        try {
            //Build clusters with MapDB
            ClusterBuildContext context = new ClusterBuildContext(repository,params);
            boolean useDiskDB = params.isUseDisk();
            ClusterBuilder_MapDB clusterBuilder = new ClusterBuilder_MapDB(context, useDiskDB);
            
            // Must be created before the top-concept load and the write loop, both of which read
            // it.
            termInfoCache = new TermInfoCacheManager(context.getRepository(), TERM_INFO_CACHE_SIZE);

            //If required store only top most concepts 
            int nbTopMostConcepts = params.getiNbTopConcepts();
            // Zero or negative leaves the top-concept restriction unset on the context.
            if (nbTopMostConcepts > 0) {
                if (nbTopMostConcepts > MAX_TOP_CONCEPTS) {
                   // Thrown as ClusterAPIException directly rather than through the
                   // StorageException wrap; the finally block still runs close.
                   throw new ClusterAPIException("Specified nbTopConcepts ("+nbTopMostConcepts+") is greater than maximum allowed ("+MAX_TOP_CONCEPTS+")");
                }
                /*
                 * Load top concepts info 
                 */
                Set<String> topMostConcepts = loadTopMostFrequentTerms(termInfoCache.getExtractionReader(),nbTopMostConcepts, new ArrayList<String>(params.getAllowedTypeNames()));
                context.setTopMostConcepts(topMostConcepts);       
            }
            
            /*
             * Build Clusters and write
             */
            
            //Save cluster information to Lucene         
            createWriter(repository, IndexWriterConfig.OpenMode.CREATE);
            
            //Note: Clusters are being written as soon as they are available.
            for (Cluster cluster : clusterBuilder.buildClusters()) {   
                // Translate to the ClusterInfo class which has the needed info to extract
                ClusterInfo clusterInfo = cluster.toClusterInfo();

                // Counts come from termInfoCache, so terms seeded by loadTopMostFrequentTerms can
                // be answered from the cache instead of the extraction index.
                addTermInfoToClusterInfo(clusterInfo);
                
                // Each cluster is written as soon as the builder yields it, so this loop handles
                // one cluster at a time.
                writer.write(clusterInfo);
                nbClusters++;
            }
            // close is checked here so that a failed close reports an error instead of returning a
            // count; the finally close that follows finds null fields and does nothing.
            if (!close()) {
                throw new ClusterAPIException("Unable to commit clusters");
            }
        } catch (StorageException e) {
            throw new ClusterAPIException(e);
        } finally {
            close();
        }

        return new BuildClustersResult(nbClusters);
    }

    /**
     * Add and calculate term information (e.g. number of occurrences)
     * @param clusterInfo
     * @throws StorageException 
     */
    private void addTermInfoToClusterInfo(ClusterInfo clusterInfo) throws StorageException {
        // Sets the count for every term in the cluster; a cache miss queries the extraction
        // reader, which can throw StorageException.
        for (String term : clusterInfo.getTerms()) {
            int nbOcc = termInfoCache.getNbOcc(term);
            clusterInfo.setTermNbOcc(term, nbOcc);
        }        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI#
     * getClusters(java.lang.String,
     * com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterSortConfig,
     * int, int)
     */
    @Override
    public PagedResult<ClusterInfo> getClusters(String repository, ClusterSortConfig sortConfig, int _pageNum,
            int _perPage) throws ClusterAPIException {
        try {
            List<ClusterInfo> clusters = new ArrayList<ClusterInfo>();
            createReader(repository);

            // Total number of stored clusters, used for the paging metadata whether or not sorting
            // is applied.
            int totalNbClusters = reader.getNbClusters();
            PagedResult<ClusterInfo> result = new PagedResult<ClusterInfo>(totalNbClusters, _perPage, _pageNum);
            // result shares the clusters list, so the clusters and saturations added below appear
            // in it without another set call.
            result.setList(clusters);

            ConcurrentSkipListSet<ClusterInfo> topClusters = setUpSorting(sortConfig);

            // Pages are 1-based. Example: page 3 of 10 gives maxItems 30 and indexOfFirstItem 20,
            // so unsorted reading keeps positions 20 to 29 and stops at 30.
            int maxItems = _perPage * _pageNum;
            int indexOfFirstItem = ((_pageNum - 1) * _perPage);
            boolean doSort = (topClusters != null);
            Iterator<ClusterInfo> cliter = reader.getClusters(); //TODO - Do we need to worry about the order?
            // i counts positions read. Without sorting it drives the skip and the stop; with
            // sorting it tells handleSort when the bounded set is full. Null entries are skipped
            // without advancing i.
            for (int i = 0; cliter.hasNext(); ) {
                if (!doSort) {
                    if (i < indexOfFirstItem) {
                        //Skip clusters before the requested page
                        cliter.next();
                        i++;
                        continue;
                    }
                    if (i >= maxItems) {
                        break;
                    }
                }
                ClusterInfo clusterInfo = cliter.next();

                if (clusterInfo == null) {
                    continue;
                }
                
                // TODO - can this be made in ClusterInfo??
                if (doSort) {
                    // With sorting, every stored cluster is read, since any of them may belong
                    // among the first maxItems.
                    handleSort(topClusters, clusterInfo, i, maxItems);
                } else {
                    clusters.add(clusterInfo);
                }
                i++;
            }
            if (doSort) {
                //Get clusters for page
                int startIndex = (_perPage * (_pageNum - 1));
                int j = 0;
                // The set holds at most maxItems entries in comparator order, so skipping the
                // first startIndex leaves the requested page; for example, page 2 of 10 skips j 1
                // to 10 and keeps j 11 to 20.
                for (ClusterInfo topCluster : topClusters) {
                    if (++j <= startIndex) {
                        continue;
                    }
                    clusters.add(topCluster);
                }

            }

            // Fetch the saturation for any external clusters that do not lie in the page
            Map<String, Boolean> clusterNamesInPage = new HashMap<String, Boolean>();
            Set<String> referencedExternalClusterNames = new HashSet<String>();
            // Saturation of clusters on this page is known from the page itself, so only targets
            // outside the page need a reader lookup.
            for (ClusterInfo cluster : clusters) {
                clusterNamesInPage.put(cluster.getName(), cluster.isSaturated());
                referencedExternalClusterNames.addAll(cluster.getExternalLinkTargetClusterNames());
            }

            for (ClusterInfo cluster : clusters) {
                for (String externalClusterName : cluster.getExternalLinkTargetClusterNames()) {
                    Boolean isSaturated = clusterNamesInPage.get(externalClusterName);

                    // The target is not on the page, so the reader is asked; a name the store
                    // cannot resolve is logged and treated as unsaturated.
                    if (isSaturated == null) {
                        isSaturated = reader.getSaturation(externalClusterName);
                        if (isSaturated == null) {
                            System.out.println("Missing saturation for: " + externalClusterName + "  in cluster "
                                    + cluster.getName());
                            isSaturated = false;
                        }
                    }

                    // One saturation value is appended per target name, in the order the names are
                    // iterated.
                    cluster.addExternalLinkTargetClusterSaturation(isSaturated.toString());
                }
            }

            close();
            return result;
        } catch (StorageException e) {
            throw new ClusterAPIException(e);
        }
    }

    /**
     * Keeps topClusters bounded to maxItems. The first maxItems clusters go straight in; after
     * that, a new cluster replaces the current last entry only if it sorts before it.
     */
    private void handleSort(ConcurrentSkipListSet<ClusterInfo> topClusters, ClusterInfo cluster, int i, int maxItems) {
        if (i < maxItems) {
            topClusters.add(cluster);
            return;
        }
        ClusterInfo lastCluster = topClusters.last();
        // A result above zero means the last entry ranks after the new cluster in the chosen
        // order, including when that order is reversed for descending.
        if (topClusters.comparator().compare(lastCluster, cluster) > 0) {
            topClusters.remove(lastCluster);
            topClusters.add(cluster);
        }
    }

    /**
     * Returns null when the sort field is null or NONE, which makes getClusters keep the reader's
     * order and page by position. Otherwise it returns an empty set ordered by the field's
     * comparator, reversed for descending.
     */
    private ConcurrentSkipListSet<ClusterInfo> setUpSorting(ClusterSortConfig config) {
        ClusterSortConfig.SortFieldParamValue sortField = config.getSortField();
        ClusterSortConfig.SortOrderParamValue sortOrder = config.getSortOrder();
        ConcurrentSkipListSet<ClusterInfo> topClusters = null;
        Comparator<ClusterInfo> comparator = ClusterInfo.BY_NAME;
        if (sortField != null && (sortField != ClusterSortConfig.SortFieldParamValue.NONE)) {
            comparator = getSortFieldComparator(sortField);
            if (sortOrder == ClusterSortConfig.SortOrderParamValue.descending) {
                comparator = Collections.reverseOrder(comparator);
            }

            topClusters = new ConcurrentSkipListSet<ClusterInfo>(comparator);
        }
        return topClusters;
    }

    private Comparator<ClusterInfo> getSortFieldComparator(ClusterSortConfig.SortFieldParamValue sortField) {
        Comparator<ClusterInfo> comparator = null;
        // Each sort field maps to a fixed ClusterInfo comparator. Any value not listed here, NONE
        // included, throws UnsupportedOperationException, but setUpSorting never passes NONE.
        switch (sortField) {
        case name:
            comparator = ClusterInfo.BY_NAME;
            break;
        case nbConcepts:
            comparator = ClusterInfo.BY_NB_TERMS;
            break;
        case nbInternalLinks:
            comparator = ClusterInfo.BY_NB_INTERNAL_LINKS;
            break;
        case nbExternalLinks:
            comparator = ClusterInfo.BY_NB_EXTERNAL_LINKS;
            break;
        case isSaturated:
            comparator = ClusterInfo.BY_SATURATED;
            break;
        case threshold:
            comparator = ClusterInfo.BY_THRESHOLD;
            break;
        default:
            //Unknown sort key
            throw new UnsupportedOperationException();
        }
        return comparator;
    }
    
    /**
     * Fetches one page of size nbTopMostConcepts, holding terms sorted by document frequency and
     * limited to the allowed types. Each term's frequency is recorded in termInfoCache, so
     * termInfoCache must already be set. The returned forms become the context's top concepts.
     */
    Set<String> loadTopMostFrequentTerms(
            ExtractionReaderLucene extractionReader, final int nbTopMostConcepts, final List<String> allowedTypeNames) throws StorageException {
        XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
        config.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
        config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);     
        config.setTypes(allowedTypeNames);  //Restrict to the allowed types

        int maxPerPage = nbTopMostConcepts;
        int pageNum = 1;
        PagedResult<TermInfo> topMostTermsResult = extractionReader.getTopMostFreq(config, maxPerPage, pageNum);
        Set<String> topMostConcepts = new HashSet<String>();
        for (TermInfo termInfo : topMostTermsResult.getList()) {
            long nbOcc = termInfo.getTermFreq(); 
            String termForm = termInfo.getForm();
            // The long frequency is narrowed to int; values beyond the int range wrap.
            termInfoCache.setNbOcc(termForm, (int)nbOcc);
            topMostConcepts.add(termForm);
        }
        return topMostConcepts;
    }

}
