/*
 * Grows clusters of co-occurring terms through simulated map-reduce rounds. buildInputRecords
 * turns each distinct co-occurrence link into a one-link seed cluster record, plus a link record
 * under each of its two terms. run then alternates two kinds of round. In lookup rounds, clusters
 * are fanned out to their terms and each is offered the strongest link at a term that it does not
 * hold yet; in extend rounds, the cluster copies and their offers meet under the cluster id and at
 * most one offer is taken in as an internal or external link. Records are tab-separated key,
 * payload and type strings handled by RecordMR, while Cluster and Link write and parse their own
 * payload text. The isLookupIteration flag, set by run before each round, picks which map, reduce
 * and hash variant runs, so these must only be called inside that cycle.
 */
package com.ibm.spss.textanalytics.clusterbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class BuildClusters_MR_V1 extends AbstractMRSimulator {


	/**
	 * Turns on the per-cluster trace lines printed by reduce_Lookup and reduce_Extend.
	 */
	public boolean debug = true;


    /**
     * Supplies the link reader for buildInputRecords and the ClusterParams limits checked in
     * reduce_Extend.
     */
    private ClusterBuildContext context;
    /**
     * True on odd rounds of run; map, reduce and hash all branch on it, so it must not change
     * between a round's map call and its reduce calls.
     */
    private boolean isLookupIteration = true;
    
    
    /**
     * Common view of a Link or a Cluster as the set of term nodes it touches.
     */
    interface Graph {
    	Set<String> getInternalNodes();
    }
    
    /**
     * One weighted term pair, used both inside clusters and as the payload of LNK and ALK records.
     */
    static class Link  implements Comparable<Link>, Graph {
    	/**
    	 * Stronger links come first, and equal values fall back to the concatenated source and
    	 * target text, so a sort has a fixed order. Example: <a,4, z> sorts before <b,4, x>
    	 * because "az" precedes "bx".
    	 */
    	static Comparator<Link> BY_DESCENDING__IVALUE = new Comparator<Link>() {

			@Override
			public int compare(Link t1, Link t2) {
				if (t1.iValue < t2.iValue) {
					return 1;
				}
				if (t1.iValue > t2.iValue) {
					return -1;
				}
				return (t1.src + t1.trg).compareTo(t2.src + t2.trg);
			}

    	};
    	
    	
    	String src;
    	int iValue;
    	String trg;
    	
    	Link(String src, int iValue, String trg) {
    		this.src = src;
    		this.iValue = iValue;
    		this.trg = trg;
    	}
    	
		/**
		 * Holds one element when source equals target; buildInputRecords skips such self links, so
		 * seeds always have two.
		 */
		public Set<String> getInternalNodes() {
			Set<String> nodes = new HashSet<String>(2);
			nodes.add(src);
			nodes.add(trg);
			return nodes;
		}
		

		/**
		 * Reads the toString form: after trimming it drops the first and last character (the angle
		 * brackets) and splits on a comma followed by any spaces. Example: " <a,5, b> " yields a,
		 * 5 and b; a non-numeric middle field makes Integer.parseInt throw NumberFormatException.
		 */
		public static Link deserialize(String triple) {
			String trimmedTriple = triple.trim();
			String bareTriple    = trimmedTriple.substring(1, trimmedTriple.length() - 1);
			String[] fields = bareTriple.split(",[ ]*");
			if (fields.length < 3) {
				int i=1;
			}
			return  new Link(fields[0], Integer.parseInt(fields[1]), fields[2]);
		}

		/**
		 * Orders by source and target only, while equals and hashCode also use iValue, so two
		 * links that differ only in value compare as 0 without being equal.
		 */
		@Override
		public int compareTo(Link o) {
			return (this.src+this.trg).compareTo(o.src + o.trg);
		}
		
		@Override
		public String toString() {
			return "<"+src+","+iValue+", "+trg+">";
		}



		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + iValue;
			result = prime * result + ((src == null) ? 0 : src.hashCode());
			result = prime * result + ((trg == null) ? 0 : trg.hashCode());
			return result;
		}



		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Link other = (Link) obj;
			if (iValue != other.iValue)
				return false;
			if (src == null) {
				if (other.src != null)
					return false;
			} else if (!src.equals(other.src))
				return false;
			if (trg == null) {
				if (other.trg != null)
					return false;
			} else if (!trg.equals(other.trg))
				return false;
			return true;
		}

		
    	
    }

    /**
     * Holds internal links, which join the cluster's own terms, and external links, which are kept
     * beside it once the limits stop internal growth, plus an id and saturation state.
     */
    static class Cluster implements Graph {
    	public static final String CLUSTER_FIELD_SEPARATOR = ":";
		public static final String LINK_SEPARATOR = ";";
    	/**
    	 * Clusters whose strongest internal link is higher come first; equal maxima compare as 0.
    	 */
    	static Comparator<Cluster> BY_DESCENDING_MAX_IVALUE = new Comparator<Cluster>() {

			@Override
			public int compare(Cluster object1, Cluster object2) {
				int i = object1.getMaxInternalIValue();
				int j = object2.getMaxInternalIValue();
				return (i<j ? +1 : (i==j ? 0 : -1));
			}
    	};
    		
    	Set<Link> internalLinks = new HashSet<Link>();
    	Set<Link> externalLinks = new HashSet<Link>();
    	/**
    	 * Once true, the weCan methods refuse and reduce_Extend stops adding links to this
    	 * cluster.
    	 */
    	boolean bSaturated = false;
		/**
		 * Smallest positive link value at which saturation was recorded, -1 until set; toString
		 * does not write it, so a cluster parsed from a record starts at -1 again.
		 */
		int iSaturation = -1;
		/**
		 * Seed clusters use source_target of their first link; extend rounds route records by this
		 * value.
		 */
		String id = "";

        Cluster() {
        	
        }

        /**
         * Reads toString output: id, saturated flag, internal triples and optional external
         * triples. String.split drops trailing empty strings, so "a_b:false:<a,5, b>:" gives three
         * fields and no external part. Terms and ids must not contain ':' or ';', since the fields
         * are split on them.
         */
        public Cluster(String clusterField) {
        	String[] fields = clusterField.split(CLUSTER_FIELD_SEPARATOR);
        	assert (fields.length >= 3);
        	this.id = fields[0];
        	// Boolean.valueOf gives true only for a case-insensitive "true", false for anything
        	// else.
        	this.bSaturated = Boolean.valueOf(fields[1]).booleanValue();
        	
        	String internalLinksField = fields[2];
        	for (String triple : internalLinksField.split(LINK_SEPARATOR)) {
        		internalLinks.add(Link.deserialize(triple));
        	}
        	if (fields.length > 3) {
        		String externalLinksField = fields[3];
            	for (String triple : externalLinksField.split(LINK_SEPARATOR)) {
            		externalLinks.add(Link.deserialize(triple));
            	}
        	}
		}

		/**
		 * Seed cluster: a single internal link, id source_target, not saturated, no external
		 * links.
		 */
		public Cluster(LinkInfo link) {
        	String srcTerm = link.getSourceTerm();
        	String trgTerm = link.getTargetTerm();
			this.id = srcTerm + "_" + trgTerm;
            this.internalLinks.add(new Link(srcTerm, link.getiValue(), trgTerm));
		}

		/**
		 * Keeps the smallest positive value: while iSaturation is not positive, any value is
		 * stored; after that only smaller ones replace it. Example: -1 then 7 stores 7, 9 is
		 * ignored, 4 stores 4.
		 */
		public void setSaturation(int iValue) {
			if (iValue >= iSaturation && iSaturation>0) return;
			iSaturation = iValue;
		}
		
		public int getSaturation () {
			return iSaturation;
		}
		
		/**
		 * Only the first call records the threshold; later calls change neither the flag nor the
		 * value.
		 */
		public void setSaturated(int threshold) {
			if (this.bSaturated) {
				return; // do nothing
			} else {
				setSaturation(threshold);
				bSaturated = true;
			}
		}
		/**
		 * Whether the cluster is saturated (meaning it can no longer grow)
		 */
		public boolean isSaturated() {
			return bSaturated;
		}

		boolean addInternalLink(String src, int iValue, String trg) {
           return this.internalLinks.add(new Link(src, iValue, trg));
		}
		
		boolean addInternalLink(Link link) {
	           return this.internalLinks.add(link);		
		}
		
		boolean addExternalLink(Link link) {
	           return this.externalLinks.add(link);		
		}
		
		
		 /**
		  * An empty cluster reports 0.
		  */
		 int getMaxInternalIValue() {
			 int max = 0;
			 for (Link link : this.internalLinks) {
				 if (max < link.iValue) {
					 max = link.iValue;
				 }
			 }
			 return max;
		 }
		 
		 /**
		  * Strongest internal link touching the given term, 0 if no internal link touches it.
		  */
		 int getMaxInternalIValue(String node) {
			 int max = 0;
			 for (Link link : this.internalLinks) {
				 if (link.src.equals(node) || link.trg.equals(node)) {
					 if (max < link.iValue) {
						 max = link.iValue;
					 }
				 }
			 }
			 return max;
		 }
		 
		 /**
		  * Integer.MAX_VALUE when there are no internal links.
		  */
		 int getMinInternalIValue() {
			 int min = Integer.MAX_VALUE;
			 for (Link link : this.internalLinks) {
				 if (min > link.iValue) {
					 min = link.iValue;
				 }
			 }
			 return min;
		 }
		 
		 public String getId() {
			return id;
		}

		 public void setId(String id) {
			this.id = id;
		}

		/**
		 * Rebuilt on each call from internal links only, so terms reached just through external
		 * links are left out, and getNbInternalNodes costs a full pass.
		 */
		public Set<String> getInternalNodes() {
			 Set<String> nodes = new HashSet<String>();
			 for (Link link : this.internalLinks) {
				 nodes.add(link.src);
				 nodes.add(link.trg);
			 }
			 return nodes;
		 }
		 
		 int getNbInternalNodes() {
			 return getInternalNodes().size();
		 }
		 
		/**
		 * Looks only at source terms by String order; returns null for a cluster with no internal
		 * links.
		 */
		String getMinInternalNode() {
       	 
			String minNode = null;
			for (Link link : this.internalLinks) {
				if (minNode == null) {
					minNode = link.src;
				} else {
					if (link.src.compareTo(minNode) < 0) {
						minNode = link.src;
					}
				}
			}
	    	return minNode;
		}
		
		/**
		 * Unions both link sets; this cluster's id and saturation state stay as they are.
		 */
		void merge(Cluster graph) {
			this.internalLinks.addAll(graph.internalLinks);
			this.externalLinks.addAll(graph.externalLinks);
		}
		
		/*
		 * The internal links, as LinkInfo instances
		 */
		Set<LinkInfo> toLinks() {
			// External links are left out.
			Set<LinkInfo> links  = new HashSet<LinkInfo>();
			for (Link link : this.internalLinks) {
				LinkInfo linkInfo = new LinkInfo(link.src, link.iValue, link.trg);
				links.add(linkInfo);
			}
			return links;		
		}
		
		// INTERNAL_LINKS
		
		int getNbInternalLinks() {
			return this.internalLinks.size();
		}
		
		
		/**
		 * Returns the live set, so adding to it changes the cluster.
		 */
		Set<Link> getInternalLinks() {
           return this.internalLinks;
		}
       
		/**
		 * Sorts a new list; the cluster's set is untouched.
		 */
		List<Link> getInternalLinksSorted(Comparator<Link> comparator) {
	           List<Link> links = new ArrayList<Link>(this.internalLinks);
	           Collections.sort(links, comparator);
		       return links;
		}
       
		/**
		 * Goes through Link.equals, so the value must match as well as the terms.
		 */
		boolean containsInternalLInk(Link link) {
           return (this.internalLinks.contains(link));
		}
		
	  /**
	   * Checks the full triple in both sets; both reduce methods use it so that a link already
	   * held is neither offered nor added again.
	   */
	  boolean contains(Link link) {
	           return (this.internalLinks.contains(link) || this.externalLinks.contains(link));
	   }
	  
	     /**
	      * Linear scan; a term reached only through external links counts as absent.
	      */
	     boolean containsInternalNode(String node) {
	         for (Link link : this.internalLinks) {
	        	 if (link.src.equals(node) || link.trg.equals(node)) {
	        		 return true;
	        	 }
	         }
		     return false;
	   }
		
	   boolean containsExternalNode(String node) {
		   for (Link link : this.externalLinks) {
	        	 if (link.src.equals(node) || link.trg.equals(node)) {
	        		 return true;
	        	 }
		    }
			return false;
		}
	   
	   boolean contains(String node) {
           return (containsInternalNode(node) ||  containsExternalNode(node));
		}

		// EXTERNAL_LINKS
	
	
		
		Set<Link> getExternalLinks() {
	           return this.externalLinks;
		}
	       

		int getNbExternalLinks() {
			return this.externalLinks.size();
		}
		
		List<Link> getExternalLinksSorted(Comparator<Link> comparator) {
	           List<Link> links = new ArrayList<Link>(this.externalLinks);
	           Collections.sort(links, comparator);
		       return links;
		}
		

		/**
		 * Writes id:flag:internal triples joined by ';':external triples joined by ';', the layout
		 * Cluster(String) reads back, in HashSet order. Example: a seed gives "a_b:false:<a,5,
		 * b>:".
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.id);
			sb.append(CLUSTER_FIELD_SEPARATOR);
			sb.append(Boolean.toString(this.bSaturated));
			sb.append(CLUSTER_FIELD_SEPARATOR);
			// Counter so that the separator goes between triples and not before the first.
			int i=0;
			for (Link link : this.internalLinks) {
				if (i++ > 0) {
					sb.append(LINK_SEPARATOR);
				}
				sb.append(link);

			}
			sb.append(CLUSTER_FIELD_SEPARATOR);
			i=0;
			for (Link link : this.externalLinks) {
				if (i++ > 0) {
					sb.append(LINK_SEPARATOR);
				}
				sb.append(link);
			}
			return sb.toString();		
		}

		/**
		 * Checks max nb links and element constraints on the cluster, so that an internal link can be added without violating any constraint.
		 */
		public boolean weCanAddInternalLink(Link link, ClusterBuilderAPI.ClusterParams params) {
			 if (isSaturated()) {
		    		return false;
		    	}
		    	
		    	//No more than MAX_LINKS per cluster (internal connections)
		    	if (getNbInternalLinks() >= params.getMaxInternalLinks()) {
		    		return false;
		    	}
		    
		    	
		    	// When both terms are already inside, the term count stays the same, so only a
		    	// count already above the limit blocks the link. Otherwise one term is new, and
		    	// the link is refused once the count plus one reaches the limit. Example: with a
		    	// limit of 10, 8 terms accept a new term and 9 refuse it.
		    	if (containsInternalNode(link.src) && containsInternalNode(link.trg)) {
		    		//No more than MAX_CLUSTER_SIZE per cluster (unique elements)
			    	if (getNbInternalNodes() > params.getMaxClusterElements()) {
			    		return false;
			    	}
		       } 	else {
		        //No more than MAX_CLUSTER_SIZE per cluster (unique elements)
			    	if ((getNbInternalNodes()+1) >= params.getMaxClusterElements()) {
				    		return false;
			    	}
		    	}
	    	return true;
		}
		
		/**
		 * Checks max nb links and element constraints on the cluster, so that an external link can be added without violating any constraint.
		 */
		public boolean weCanAddExternalLink(Link link, ClusterBuilderAPI.ClusterParams params) {
			 // External links add no internal terms, so only saturation and the external count are
			 // checked.
			 if (isSaturated()) {
		    		return false;
		    	}
		 
		 	//No more than MAX_LINKS per cluster (external connections)
	    	if (getNbExternalLinks() >= params.getMaxExternalLinks()) {
	    		return false;
	    	}
	       
		 return true;
		}
		
		public boolean weCanMerge(Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {
			// Passing the same cluster twice is a caller error, checked only when assertions are
			// enabled.
			assert (this != pClu2);
			if (isSaturated()) {
				return false;
			}
			if (pClu2.isSaturated()) {
				return false;
			}
			if (mergedClusterWouldBeOverSaturated(pClu2, params)) {
				return false;
			}
			return true;
		}

		/**
		 * Counts come from set unions, so shared terms and identical triples count once, and a
		 * limit trips only when the union is strictly greater. Example: 6 and 5 terms sharing 2
		 * give 9, which a limit of 9 allows and a limit of 8 refuses.
		 */
		boolean mergedClusterWouldBeOverSaturated(Cluster pClu2, ClusterBuilderAPI.ClusterParams params) {
			
			Set<String> mergedInternalNodes = new HashSet<String>(this.getInternalNodes());
			mergedInternalNodes.addAll(pClu2.getInternalNodes());
			int nbInternalNodesAfterMerge = mergedInternalNodes.size();
	    	//No more than MAX_CLUSTER_SIZE per cluster (unique elements)
	    	if (nbInternalNodesAfterMerge > params.getMaxClusterElements()) {
	    		return true;
	    	}
	    	
	    	Set<Link> mergedInternalLinks = new HashSet<Link>(this.getInternalLinks());
	    	mergedInternalLinks.addAll(pClu2.getInternalLinks());
	    	int nbInternalLinksAfterMerge = mergedInternalLinks.size();
	       	//No more than MAX_LINKS per cluster (internal connections)
	    	if (nbInternalLinksAfterMerge > params.getMaxInternalLinks()) {
	    		return true;
	    	}
	       	
	    	Set<Link> mergedExternalLinks = new HashSet<Link>(this.getExternalLinks());
	    	mergedExternalLinks.addAll(pClu2.getExternalLinks());
	    	int nbExternalLinksAfterMerge = mergedExternalLinks.size();
	    	//No more than MAX_LINKS per cluster (external connections)
	    	if (nbExternalLinksAfterMerge > params.getMaxExternalLinks()) {
	    		return true;
	    	}
	    	
	    	return false;
	    }

    }
	
		

    

    /**
     * One record of three tab-separated fields: key, payload (cluster or link text) and record
     * type name.
     */
    static class RecordMR {
    	static String FS = "\t";
    	final static int NB_FIELDS=3;
    	/**
    	 * CLS carries a cluster, LNK a link kept under one of its terms, and ALK a link offered to
    	 * the cluster whose id is the key.
    	 */
    	static enum RecordType {ALK, CLS, LNK};
    	protected String[] fields = new String[NB_FIELDS];



		/**
		 * All fields start empty, so a record whose key is never set is written with an empty
		 * leading field.
		 */
		RecordMR() {
			for (int i=0;i<NB_FIELDS;i++) {
				fields[i] = "";
			}
		}
		
		/**
		 * Copies field references one by one; the original must hold at most NB_FIELDS entries.
		 */
		RecordMR(RecordMR original) {
			int i=0;
			for (String field : original.fields) {
			    fields[i++] = field;
			}
		}

		RecordMR(String record) {
			// The limit of 3 keeps a leading empty key and leaves any further tabs inside the last
			// field. Example: "\ta_b:false:<a,5, b>:\tCLS" gives "", the cluster text and "CLS".
			fields = record.split(FS, NB_FIELDS);
		}

		String getKey() {
			return fields[0];
		}

		
		void setKey(String key) {
			fields[0] = key;
		}

		/**
		 * Parses a new Cluster on each call; changes to it reach the record only through
		 * setCluster.
		 */
		Cluster getCluster() {
			assert(isCluster());
			return new Cluster(fields[1]);
		}
		
		void setCluster(Cluster cluster) {
			// Setting the payload also sets the type, so only ALK records need a separate
			// setRecordType afterwards.
			setRecordType(RecordType.CLS);
			fields[1] = cluster.toString();
		}

		Link getLink() {
			assert(isLink());
			return Link.deserialize(fields[1]);
		}
		
		/**
		 * Same parse as getLink; only the asserted type differs.
		 */
		Link getActiveLink() {
			assert(isActiveLink());
			return Link.deserialize(fields[1]);
		}		
		
		void setLink(Link link) {
			setRecordType(RecordType.LNK);
			fields[1] = link.toString();
		}
		
		boolean isLink() {
			return (getRecordType() == RecordType.LNK);
		}
		
		boolean isActiveLink() {
			return (getRecordType() == RecordType.ALK);
		}

		
		boolean isCluster() {
			return (getRecordType() == RecordType.CLS);
		}
		
		RecordType getRecordType() {
			// valueOf throws IllegalArgumentException unless the last field is exactly one of the
			// enum names.
			return RecordType.valueOf(fields[NB_FIELDS-1]);
		}
		
		void setRecordType(RecordType recordType) {
			fields[NB_FIELDS-1] = recordType.toString();
		}
		
		public String toRecordString() {
			// Inverse of RecordMR(String): fields joined by tabs.
			return StringUtil.join(fields, FS);
		}
    	

    }
    
    public BuildClusters_MR_V1(ClusterBuildContext context) {
		this.context = context;
    }



	@Override
	public List<String> buildInputRecords() {
		boolean justAddNodes = false;
        List<String> records = new ArrayList<String>();
        LinkReader linkReader = context.getTermLinkReader();
        
 
        String key ="";
        int MAX_LINKS = 50000000;
    	int nbLinks = 0;
    	ClusterBuilderAPI.ClusterParams params = context.getParams();
        int iMinLinkValue =  params.getMinLinkValue();
        int maxLinkValue = 0;
        LinkInfo maxLinkInfo = null;
        try {
			linkReader.open();
	        // Only links of at least the minimum value are read; self links and, when an
	        // allowed-type list is set, links with either end of another type are dropped below.
	        Iterator<LinkInfo> it = linkReader.getLinks(LinkType.HAS_COOC, null, iMinLinkValue);
	       // skip self links and links whose types are not allowed
	        List<LinkInfo> cooc_links  = new ArrayList<LinkInfo>();
	        while (it.hasNext()) {
	        	 LinkInfo info = it.next();
	        	 if (info.getSourceTerm().equals(info.getTargetTerm())) continue;
	        	 if (!params.getAllowedTypeNames().isEmpty()) {
	        		 if (! params.isAllowedTypeName(info.getSourceType()) ||
	        		     ! params.isAllowedTypeName(info.getTargetType())) continue;
	        	 }
	        	 cooc_links.add(info);
	        }
        	// The reader is closed once every link has been copied into memory.
        	linkReader.close();
        	
        	// Sorting before the duplicate check means the strongest entry for a source_target
        	// pair is the one kept.
        	Collections.sort(cooc_links, LinkInfo.BY_DESCENDING_VALUE);
        
        	Set<String> seen = new HashSet<String>();

	        for (LinkInfo info :  cooc_links) {
	        	// The id has a direction: a_b and b_a seed two separate clusters.
	        	String id = info.getSourceTerm() + "_" +info.getTargetTerm();
	        	if (!seen.add(id)) continue; //skip duplicate
	        	// Prints only the first nine distinct links.
	        	if (seen.size()<10) System.out.println("MAX_LINKS: " + info);
	        	
	            // Each link seeds a cluster.
	            Cluster cluster = new Cluster(info);
	            RecordMR recordMR = new RecordMR();
	            // Seed cluster records get an empty key; map_Lookup rekeys them by term.
	            recordMR.setKey(key);
	            recordMR.setCluster(cluster);
	            records.add(recordMR.toRecordString());
	            
	            
				///////////
	            // add link
				///////////////
	            String[] srcTrg = {info.getSourceTerm(), info.getTargetTerm()};
	            // The link is written once under each of its terms, so a lookup round finds it at
	            // either end.
	            for (String node : srcTrg) {
		            RecordMR linkMR = new RecordMR();
		            linkMR.setKey(node);
		            linkMR.setLink(new Link(info.getSourceTerm(), info.getiValue(), info.getTargetTerm()));
		            records.add(linkMR.toRecordString());
	            }
		            
		            
	            
	            
	            
	            // The counter is checked after the records are added, so MAX_LINKS + 1 seeds can
	            // be written. Example: with 2, the checks see 0, 1 and 2, and the loop breaks
	            // after the third seed.
	            if (nbLinks++ >= MAX_LINKS) break;
	        }
	    

        } catch (StorageException e) {
			// On a StorageException the trace is printed and the records built so far are
			// returned.
			e.printStackTrace();
		}

    	return records;

	}
	
	
	

    /**
     * Runs rounds until shuffleAndReduce returns false or the cap is reached, then prints each
     * final cluster and returns the last round's records.
     */
    public List<String> run(List<String> records) {
    	System.out.println("Nb input records (ie cooc links):" + records.size());
   
        boolean repeat = true;
        int nb=1;
        int maxRepeats = 5000;
    	while (repeat) {
    		// Round 1 is a lookup round, round 2 an extend round, and so on.
    		isLookupIteration = ((nb % 2) != 0);
    		
    	 System.out.println("Mapping:" + records.size());
         List<String> recordsToReduce = map(records);
    	 System.out.println("Nb Records to Reduce:" + recordsToReduce.size());
         List<String> reducedRecords = new ArrayList<String>();
         // reduce_Lookup always returns true; reduce_Extend returns true only when it added a
         // link.
         repeat = shuffleAndReduce(recordsToReduce, reducedRecords);
         records = reducedRecords;
         // After the 5000th round the loop stops; with assertions enabled an AssertionError is
         // raised instead.
         if (nb++ >= maxRepeats) {
        	 assert (false);
        	 break;
         }
         
    	}
        
        System.out.println("Nb iterations:" + nb);
        for (String record : records) {
        	 RecordMR recordMR = new RecordMR(record);
        	 // LNK records are still present at the end and are skipped here.
        	 if (recordMR.isCluster()) {
        	   Cluster cluster = recordMR.getCluster();
               System.out.print(cluster.getId());
               if (cluster.isSaturated()) {
            	   System.out.print("\tSATURATED");
               }
               System.out.println();
               // TreeSet sorts the terms so the printout is stable.
               TreeSet<String> nodeTerms = new TreeSet<String>(cluster.getInternalNodes());
               System.out.println("TRM:" + nodeTerms.size() + ":" + nodeTerms);
               System.out.println("INT:" + cluster.getNbInternalLinks() + ":" + cluster.getInternalLinksSorted(Link.BY_DESCENDING__IVALUE));
               System.out.println("EXT:" + cluster.getNbExternalLinks() + ":" + cluster.getExternalLinksSorted(Link.BY_DESCENDING__IVALUE));
               System.out.println();
        	 }
        }
       
        return records;
    }
    

    
    /**
     * map a set of records (solo linkInfo or linkInfo in a cluster), 
     * to a list of keys(terms) associated with the records.
     * 
     */
    @Override
    public List<String> map(List<String> records) {
    	return 	(isLookupIteration ? map_Lookup(records) : map_Extend(records));
    }

    /**
     * Rekeys each cluster copy by its id, so the copies of one cluster and the ALK offers already
     * keyed by that id meet in one group; LNK records keep their term key.
     */
    public List<String> map_Extend(List<String> records) {
    	 List<String> outRecords = new ArrayList<String>();

         for (String record : records) {
        	 RecordMR recordMR = new RecordMR(record);
        	 if (recordMR.isCluster()) {
        		 RecordMR outputRecordMR = new RecordMR();
        		 Cluster cluster = recordMR.getCluster();
        		 outputRecordMR.setKey(cluster.getId());
        		 outputRecordMR.setCluster(cluster);
        		 outRecords.add(outputRecordMR.toRecordString());
        	 } else if (recordMR.isActiveLink()) {
        		 outRecords.add(record);
        	 } else {
        		 // should be a link
        		 assert (recordMR.isLink());
        		 outRecords.add(record);
        	 }
         }
  
         return outRecords;
    }
    
    /**
     * Writes one copy of each cluster under each of its internal terms, beside the LNK records
     * already keyed by term, so a cluster with k terms appears k times. ALK records never reach
     * this phase, because reduce_Extend does not write them.
     */
    public List<String> map_Lookup(List<String> records) {
    	 List<String> outRecords = new ArrayList<String>();

         for (String record : records) {
        	 RecordMR recordMR = new RecordMR(record);
        	 if (recordMR.isLink()) {
        		 outRecords.add(record);
        	 } else {

        	   assert (recordMR.isCluster());
               Set<String> terms = recordMR.getCluster().getInternalNodes();
               for (String term : terms) {
            	   RecordMR outputRecordMR = new RecordMR(record);
            	   outputRecordMR.setKey(term);
            	   outRecords.add(outputRecordMR.toRecordString());
               }
        	 }
         }
         return outRecords;
    }
    

    /**
     * Pairs a routing key with a cluster, as produced by hash.
     */
    private static class KeyValue {
    	String key;
    	Cluster value;
    	
    	KeyValue(String key, Cluster value) {
    		this.key = key;
    		this.value = value;
    	}
    };
    
    /**
     * Same routing as the current map variant, for Cluster objects: under each term in lookup
     * rounds, under the id in extend rounds.
     */
    private List<KeyValue>  hash(Cluster graph) {
    	return (isLookupIteration ? hashToNodes(graph) : hashToCluster(graph));
    }
    

    private List<KeyValue>  hashToNodes(Cluster graph) {
    	List<KeyValue> pairs = new ArrayList<KeyValue>();
        for  (String term : graph.getInternalNodes()) {
        	pairs.add(new KeyValue(term, graph));
        }
    	return pairs;
    }
    
    private List<KeyValue>  hashToCluster(Cluster graph) {
      	List<KeyValue> pairs = new ArrayList<KeyValue>();
      	pairs.add(new KeyValue(graph.getId(), graph));
    	return pairs;
    }
    
    @Override
    public boolean reduce(List<String> records, List<String> outputRecords) {
    	return (isLookupIteration ? reduce_Lookup(records, outputRecords) : reduce_Extend(records, outputRecords));
    }



    /**
     * For one key's group, echoes every LNK record so the links last into later rounds. Each
     * cluster is then offered the strongest link it does not yet hold, as an ALK record keyed by
     * its id, and is written again under an empty key. Example: under key b, with <a,9, b> and
     * <b,4, c>, cluster a_b is offered <b,4, c>.
     */
    public boolean reduce_Lookup(List<String> records, List<String> outputRecords) {
    	boolean reduced = true;
        List<Cluster> clusters = new ArrayList<Cluster>();
        List<Link>    links    = new ArrayList<Link>();

        String key = "";
        
        
        for (int i=0;i<records.size();i++) {
			String record = records.get(i);
        	RecordMR recordMR = new RecordMR(record);
        	// The first record's key serves only the trace line.
        	if (key.isEmpty()) {
        		key = recordMR.getKey();
        	}
            if (recordMR.isLink()) {
               Link link = recordMR.getLink();
               links.add(link);
               outputRecords.add(record);
            } else {
                assert(recordMR.isCluster());
                clusters.add(recordMR.getCluster());
            }
        }
        // Strongest first, so the first link not already held is the best offer.
        Collections.sort(links, Link.BY_DESCENDING__IVALUE);
           
        for (int i=0;i<clusters.size();i++) {
			Cluster cluster = clusters.get(i);
			int max = cluster.getMaxInternalIValue();
			int min  = cluster.getMinInternalIValue();


			for (Link link : links) {
				if (cluster.contains(link)) {
				   continue;
				}
				RecordMR outputRecord = new RecordMR();
				outputRecord.setKey(cluster.getId()); 
				outputRecord.setLink(link);
				outputRecord.setRecordType(RecordMR.RecordType.ALK);
				outputRecords.add(outputRecord.toRecordString());
				if (debug) System.out.println("LOOKUP_ALK " +  cluster.getId() + " " + key +"\t" + link);
				// At most one offer per cluster from each term's group.
				break;
			}
			
			
			RecordMR clusterRecord = new RecordMR();
		    clusterRecord.setCluster(cluster);
		    outputRecords.add(clusterRecord.toRecordString());
			 
		}

		return reduced;
    }
    


    /**
     * For one key's group, collects the ALK offers and the cluster, and echoes LNK records. It
     * acts on at most one offer per round, then writes the cluster back with an empty key.
     */
    public boolean reduce_Extend(List<String> records, List<String> outputRecords) {
    	boolean reduced = false;
        Cluster cluster = null;
        List<Link> links    = new ArrayList<Link>();

        for (int i=0;i<records.size();i++) {
			String record = records.get(i);
        	RecordMR recordMR = new RecordMR(record);
            if (recordMR.isActiveLink()) {
               links.add(recordMR.getActiveLink());
            } else if (recordMR.isCluster()) {
            	// Copies of a cluster pass through the lookup round unchanged, so keeping the last
            	// one loses nothing.
            	cluster = recordMR.getCluster();
            } else {
                assert(recordMR.isLink());
                 outputRecords.add(record);
            }
        }
        // Without a cluster record in the group, its offers are dropped.
        if (cluster != null) {
    		if (links.size()>0 && !cluster.isSaturated() ) {
				// Offers stronger than the cluster's strongest internal link are skipped. Example:
				// max 12 with offers 15, 10 and 8: 15 is skipped, 10 is handled and the loop
				// stops, so 8 waits for a later round.
				int maxIvalue = cluster.getMaxInternalIValue();
				Collections.sort(links, Link.BY_DESCENDING__IVALUE);
				if (debug) {
					System.out.println("Reduce_Extend: " + cluster.getId());
					for (Link link : links) {
						System.out.println("\t" + link);
					}
				}
				for (Link maxLink : links) {
					if (maxLink.iValue > maxIvalue) {
						if (debug) {
					        System.out.println("MAXLINK " + maxLink +" \t> max value for cluster " + cluster.getId());
						}
						continue;
					}
					if (cluster.contains(maxLink)) { // already in there, ignore
						continue;
					}

					// A link between two terms already inside adds no term, so only the internal
					// link limit applies.
					boolean containsSrcNode = cluster.containsInternalNode(maxLink.src);
					boolean containsTrgNode = cluster.containsInternalNode(maxLink.trg);
					if (containsSrcNode && containsTrgNode) {
						// add as internal link, if max internal links is not reached yet
						if (context.getParams().getMaxInternalLinks() > cluster.getNbInternalLinks()) {
							cluster.addInternalLink(maxLink);
							if (debug) {System.out.println("\t ADDED INT" + maxLink);}
							reduced = true;
						}

					} else {

						// A link with a new term goes inside while both the term and link limits
						// allow it; otherwise it goes outside if there is room for external links.
						if (context.getParams().getMaxClusterElements() > cluster.getNbInternalNodes()
								&& context.getParams().getMaxInternalLinks() > cluster.getNbInternalLinks()) {
							// does not reach max nb of elements nor max internal links: add as internal link
							cluster.addInternalLink(maxLink);
							if (debug) {System.out.println("\t ADDED INT" + maxLink);}
							reduced = true;
						} else 
							if (context.getParams().getMaxExternalLinks() > cluster.getNbExternalLinks()) {
							// add as external link

							cluster.addExternalLink(maxLink);
							if (debug) {System.out.println("\t ADDED EXT" + maxLink);}
							reduced = true;
						}
					}
					// Checked after each handled offer, even one that was not added, so a cluster
					// at any limit is marked saturated with that offer's value.
					if (cluster.getNbInternalNodes() >= context.getParams().getMaxClusterElements() 
                     || cluster.getNbInternalLinks() >= context.getParams().getMaxInternalLinks()
                     || cluster.getNbExternalLinks() >= context.getParams().getMaxExternalLinks()) {
						// a limit is reached: cluster is saturated
						cluster.setSaturated(maxLink.iValue);
					} 
				    // Only the first offer past the two skips is handled; later lookup rounds make
				    // new offers.
				    break;
				}
			}
    		RecordMR outputMR = new RecordMR();
			outputMR.setCluster(cluster);
            outputRecords.add(outputMR.toRecordString());
		}
        return reduced;
    }
    


    
    /**
     * Keeps only the first record; an empty list raises IndexOutOfBoundsException.
     */
    @Override
    public List<String> reduce(List<String> records) {
   
    	List<String> outRecords = new ArrayList<String>(1);
    	outRecords.add(records.get(0));
        return outRecords;
    }
    
    /**
     * Expects a CLS record and returns its internal links as LinkInfo.
     */
    Set<LinkInfo> getLinksInRecord(String record) {
         RecordMR recordMR = new RecordMR(record);
         Cluster g = recordMR.getCluster();
         return g.toLinks();
    }

    
    /**
     * Only builds an empty Cluster; no clustering runs.
     */
    public static void main(String[] params) {
    	new Cluster();
    }
}
