package com.ibm.spss.textanalytics.clusterbuilder.mapdb;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuilderException;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.util.Bits;
import org.mapdb.DB;
import org.mapdb.DBMaker;

/**
 * 
 * Builds clusters from co-occurrence links, keeping the clusters in a MapDB store
 * (either in memory or in a temporary file on disk).
 * 
 */

public class ClusterBuilder_MapDB {
	
	// CREATE CLUSTER DB ABSTRACTION
	abstract class ClusterDB {
		protected  String TEMP_CLUSTER_FILE_NAME = "cls";
		protected  Map<String, Cluster> term2cluster;

		Cluster get (String term) {
			Cluster c = term2cluster.get(term);
			if (c == null)
				return null;
			else {
				// Any cluster found here is marked retrieved; the same-seed branch in cluster()
				// asserts on this status.
				c.status = Cluster.ClusterStatus.retrieved;
				return c;
			}
		}
		void add (Cluster c) {
			for (String term : c.getClusterElements()) {
				// Every element term maps to the same Cluster object, so one cluster has several
				// entries in term2cluster; the listing below deduplicates them by name.
				term2cluster.put(term, c);
			}
		}
		Collection<Cluster> get (int minClusterElements, boolean addExternalClusterNames) {
			Map<String, Cluster> name2cluster = new HashMap<String, Cluster>();
			for (Cluster c : term2cluster.values()) {
				if (c.getNbClusterElements() >= minClusterElements) {
					// The first cluster seen under a name is kept and later ones with that name
					// are ignored.
					if (!name2cluster.containsKey(c.getName())) {
						name2cluster.put(c.getName(), c);
					}
				}
			}
			// External cluster names are resolved only for clusters that passed the size filter.
			for (Cluster c : name2cluster.values()) {
				findAndAddExternalClusterNames(c, minClusterElements);				
			}
			return name2cluster.values();
		}
		
		/**
		 * Cluster will hold a record of links to external clusters.
		 * It will be useful to know the name of that external cluster (eg for drilling).
		 * Try to find it from the info we have in the cluster DB.
		 * @param c
		 * @param minClusterElements
		 */
		private void findAndAddExternalClusterNames (Cluster c, int minClusterElements) {
			for (String externalTerm : c.getExternalClusterElements()) { // examine all externally linked terms, find those that are in legit clusters and grab their name for the outbound link
				Cluster externalCluster = term2cluster.get(externalTerm);
				// An external term whose cluster is under the minimum size loses its outbound link
				// instead of getting a name.
				if (externalCluster.getNbClusterElements() >= minClusterElements) {
					c.addExternalTerm2ClusterName(externalTerm, externalCluster.getName());
				}
				else {
					// cluster was too small
					c.removeExternalLink(externalTerm);
				}
			}
		}
	}
	class ClusterDB_Mem extends ClusterDB {
		ClusterDB_Mem () { // init DB and hashes
			DB db = DBMaker.newMemoryDB()
	        		.transactionDisable()
	        		.closeOnJvmShutdown()
	        		.make();

			term2cluster = db.createTreeMap(this.TEMP_CLUSTER_FILE_NAME)
					.make();
		}
	}
	class ClusterDB_Disk extends ClusterDB {
		/**
		 * This is the number of entries held in the LRU cache of the disk store.
		 */
		static final int  LRU_CACHE_SIZE = 10000;
		ClusterDB_Disk () { // init DB and hashes
			// The temporary file is deleted when the store closes, including on JVM shutdown.
			DB db = DBMaker.newTempFileDB()
	        		.closeOnJvmShutdown()
	        		.transactionDisable()
	        		.deleteFilesAfterClose()
	        		.cacheDisable()
	        		.mmapFileEnableIfSupported()
	        		.cacheLRUEnable()
	        		.cacheSize(LRU_CACHE_SIZE) // setting LRU
	        		.make();
			term2cluster = db.createTreeMap(this.TEMP_CLUSTER_FILE_NAME)
					.make();
		}
	}
	//-----------------------------------------------------------------------
    // Private 
    //-----------------------------------------------------------------------

	ClusterDB clusterDB = null; 
    ClusterBuildContext context = null;        // inject the dependencies
    ClusterBuilderAPI.ClusterParams params = null;

    private String dirname = "link";
	private LinkReaderLucene linkReader;

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    public ClusterBuilder_MapDB (ClusterBuildContext context, boolean useDiskDB) {
		this.context = context;
		this.params = context.getParams();
	    // The disk store keeps large runs out of the heap, and the memory store avoids file I/O.
	    this.clusterDB = (useDiskDB ? new ClusterDB_Disk() : new ClusterDB_Mem());
    }

    private void printCoocLinksForTests () {
		// This list is always empty, so only the header line is printed.
		List<LinkInfo> sorted_cooc_links = getSortedCoocLinks(params);
		
    	System.out.println("src trg weight");
		int id = 0;
		Map<String,Integer> term2id = new HashMap<String,Integer>();
		for (LinkInfo info : sorted_cooc_links) {
			String srcTerm = info.getSourceTerm();
			String trgTerm = info.getTargetTerm();
			Integer srcId = term2id.get(srcTerm);
			if (srcId == null) {
				// Ids start at 1 and are given in the order terms are first seen.
				srcId = ++id;
				term2id.put(srcTerm, srcId);
			}
			Integer trgId = term2id.get(trgTerm);
			if (trgId == null) {
				trgId = ++id;
				term2id.put(trgTerm, trgId);
			}
	    	System.out.println(srcId + " " + info.getiValue() + " " + trgId);
		}
    }
	public Collection<Cluster> buildClusters() throws StorageException {
		cluster(params);
		boolean ensureLinksToExternalClusterNames = true;
		// Clusters with fewer elements than the minimum are left out of the result.
		return clusterDB.get(params.getMinClusterElements(), ensureLinksToExternalClusterNames);
	}

	
	//-----------------------------------------------------------------------
    // Clustering Logic
    //-----------------------------------------------------------------------
	/**
	 * Returns an empty list; the co-occurrence links are read directly from the index in cluster().
	 * @param params
	 * @return
	 */
	private List<LinkInfo> getSortedCoocLinks (ClusterBuilderAPI.ClusterParams params) {
		List<LinkInfo> sorted_cooc_links = new ArrayList<LinkInfo>();
		return sorted_cooc_links;

	}

	/**
	 * BREADTH-FIRST CLUSTER BUILDER
	 * @param params 
	 */
	void cluster(ClusterBuilderAPI.ClusterParams params) throws StorageException {		
		// topMostConcepts is non-null only when this is true; the short-circuit test below relies
		// on that.
		boolean useOnlyTopMostConcepts = (params.getiNbTopConcepts() > 0);
		Set<String> topMostConcepts= null;
		if (useOnlyTopMostConcepts) {
			topMostConcepts = context.getTopMostConcepts ();
		}
		int minLinkValue = params.getMinLinkValue();
		
		LinkInfo link; Cluster clSrc; Cluster clTrg; String src; String srcType; String trg; String trgType; 
		int nbLinksRead = 0;
		
		// The link reader is opened for this call and closed when it ends.
		if (this.linkReader == null) {
			this.linkReader = new LinkReaderLucene(this.context.getRepository(),"sorted_cooc_link");
			this.linkReader.open();
		}
			
		try {
			IndexReader reader = linkReader.getIndexReader();
			// liveDocs is null when the index has no deletions, and then every document is read.
			Bits liveDocs = MultiFields.getLiveDocs(reader);
	        for(int i=0;i<reader.maxDoc();i++) {
	            if (liveDocs != null && !liveDocs.get(i))
	            	continue;
	            // Only live documents are counted.
	            nbLinksRead++;
		        Document d = reader.document(i);
                assert(LinkType.HAS_COOC.equals(LinkType.valueOf(d.get("lt"))));
		        int linkValue = Integer.parseInt(d.get("lv"));
		        // apply a re-scaling if it has not already been done
		        if (linkValue > 1) {  // new link value, divide by 10
		        	// Values above 1 are divided by 10 and truncated: 25 becomes 2, 15 becomes 1
		        	// and 9 becomes 0. Values of 0 or 1 pass unchanged, so minLinkValue is
		        	// compared against the rescaled value.
		        	linkValue = (int)((float)linkValue / 10.0f);
		        }
                if ((linkValue >= minLinkValue)) {
                	
	    			link = new LinkInfo(d.get("src"), d.get("srctype"), LinkType.valueOf(d.get("lt")),
	    					linkValue,Integer.parseInt(d.get("nbl")),d.get("trg"),d.get("trgtype"));
    				int nbDoc = link.getNbLinks();
	    			// The nbl field holds the number of times the link was seen, and it must be at
	    			// least 2.
	    			if (nbDoc >= 2 ) {  // link must have been seen at least twice
	        			src = link.getSourceTerm();
	        			srcType = link.getSourceType();
	        			trg = link.getTargetTerm();
	        			trgType = link.getTargetType();
	        			assert (src.equals(trg) == false);

	            
	        			if (!useOnlyTopMostConcepts || 
	    					(topMostConcepts.contains(src) && topMostConcepts.contains(trg))) {  // condition to test only for the most frequent X terms 
	        				// An empty allowed-type list lets every type through; otherwise both
	        				// ends must have an allowed type.
	        				if (params.getAllowedTypeNames().isEmpty() || 
	        					(params.isAllowedTypeName(srcType) && params.isAllowedTypeName(trgType))) {

	        					clSrc = clusterDB.get(src);
	        					clTrg = clusterDB.get(trg);

	        					if (clSrc == null)
	        						clSrc = new Cluster(src, srcType);

	        					if (clTrg == null)
	        						clTrg = new Cluster(trg, trgType);

	        					assert (clSrc != null && clTrg != null);
	        					// Equal seeds mean both terms are already in one cluster, so the
	        					// link can only be internal.
	        					if (clSrc.getSeed().equals(clTrg.getSeed())) {
	        						// these are the same clusters already - make sure they have not been added
	        						// and that only internal links are used
	        						assert (clSrc.status == Cluster.ClusterStatus.retrieved && clTrg.status == Cluster.ClusterStatus.retrieved);
	        						if (!clSrc.isSaturated()) {
	        							clSrc.addInternalLink(link, true, link.getiValue(), params);
	        							// add() puts every element term again, so each term's
	        							// entry reflects the updated cluster.
	        							clusterDB.add(clSrc); // already added but it is has been modified and needs to be put again in db
	        						}
	        					}
	        					else {
	        						// links between clusters
	        						if (weCanMerge(clSrc, clTrg, params)) {
	        							// merge clTrg into clSRC and discard clTRG
	        							clSrc.merge(clTrg, link.getiValue(), params);
	        							clTrg = null; // TO DO: REMOVE THIS FROM THE CLUSTERS DB IF NECESSARY
	        							clSrc.addInternalLink(link, true, link.getiValue(), params);
	        							clusterDB.add(clSrc); // new added as merged
	        							assert (clSrc.getNbInternalLinks() <= params.getMaxInternalLinks());
	        							assert (clSrc.getNbExternalLinks() <= params.getMaxExternalLinks());
	        						}
	        						else {
	        							// The larger of the two clusters is marked saturated; on a
	        							// tie it is clSrc.
	        							Cluster pClu = clSrc;
	        							if (clTrg.getNbClusterElements() > clSrc.getNbClusterElements())
	        								pClu = clTrg;
	        							pClu.setSaturated(link.getiValue());

	        							// The external link is recorded only while both clusters
	        							// are still below the external-link limit, which keeps the
	        							// asserts below true.
	        							if (clSrc.getNbExternalLinks() < params.getMaxExternalLinks() && 
	        									clTrg.getNbExternalLinks() < params.getMaxExternalLinks()) {
	        								clSrc.addExternalLinkToCluster (clTrg, link, params);
	        							}
	        							assert (clSrc.getNbExternalLinks() <= params.getMaxExternalLinks());
	        							assert (clTrg.getNbExternalLinks() <= params.getMaxExternalLinks());

	        							// Only clusters whose status changed to modified are
	        							// written back.
	        							if (clSrc.status == Cluster.ClusterStatus.modified)
	        								clusterDB.add(clSrc);   // save to DB again if it has been modified
	        							if (clTrg.status == Cluster.ClusterStatus.modified)
	        								clusterDB.add(clTrg);   // save to DB again if it has been modified
	        						}
	        					}
	        				}
	        			}
        			}
		        }
            }
	        	
		} catch (IOException e) {
			// Index read errors surface as StorageException.
			throw new StorageException (e);
		} finally {
			try {
				this.linkReader.close();
			} finally {
				this.linkReader = null;
			}
		}

    }

	//-----------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------
    
    /**
     * Algo for deciding for 2 pClusters if they can be merged
     * @param pClu1
     * @param pClu2
     * @param params
     * @return
     */
    public boolean weCanMerge (Cluster pClu1, Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {
    	assert (pClu1 != pClu2); // should not be using same objects !
    	// A saturated cluster never takes part in a merge.
    	if (pClu1.isSaturated()) return false;
    	if (pClu2.isSaturated()) return false;
    	if (mergedClusterWouldBeOverSaturated(pClu1, pClu2, params))
    		return false;
    	return true;   
    }
    
    // true if merging the two clusters would exceed the element or link limits
    boolean mergedClusterWouldBeOverSaturated (Cluster pClu1, Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {

    	// For example, 6 + 5 elements with a maximum of 10 gives 11, so this merge is refused.
    	if ((pClu1.getNbClusterElements() + pClu2.getNbClusterElements()) > params.getMaxClusterElements()
    		)
			return true;
		
		Cluster.LinkCount linkCount = pClu1.countNbLinksAfterMerge (pClu2);
		
		if (linkCount.nbInternalLinksInUnion > params.getMaxInternalLinks())
			return true;

		if (linkCount.nbExternalLinksInUnion > params.getMaxExternalLinks())
			return true;

    	return false;
    }
        
	public static void main(String[] params) throws StorageException, ClusterBuilderException {
		String STORAGE_DIR = "C:\\viewstor\\TA_BigData\\TMWBServer\\BigData\\CategoryBuilder\\test_data\\extractions\\FoodForStudents_EnglishOpinion";
		
		ClusterBuildContext context = new ClusterBuildContext (STORAGE_DIR, Language.en);
		context.getParams().setMinLinkValue(1);
		context.getParams().addAllowedTypeName("Unknown");

		boolean useDiskDB = true;
		ClusterBuilder_MapDB cb = new ClusterBuilder_MapDB (context, useDiskDB);

		cb.printCoocLinksForTests () ;

		for (Cluster c : cb.buildClusters()) {
		}
	}

    
 
}
