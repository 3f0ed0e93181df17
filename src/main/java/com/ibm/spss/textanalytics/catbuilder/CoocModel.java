/*
 * Reads links of type HAS_COOC between terms from a link store under the context's storage
 * directory and answers three kinds of query: all links of one term, the set of terms reachable
 * through such links, and the highest-valued links either around one term or across the whole
 * store. The link reader is created and opened by the first query method that needs it and is then
 * kept in a field that every later call on this instance shares, so getCoocLinks works only after
 * another query has opened it. Each per-term query reads incoming links, then outgoing links, and
 * orders each result so the queried term comes first and its neighbour last.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class CoocModel {

	public CategoryBuilderContext context; 
	private CategoryBuilderParams.CategoryParams params;
	
	/**
	 * STORAGE_DIR and dirname together locate the link store handed to LinkReaderLucene; dirname
	 * stays "link" unless the two-argument constructor replaces it.
	 */
	private String STORAGE_DIR = null;
	private String dirname = "link";
	/**
	 * Null until a query method opens it; after that every query on this instance reuses the same
	 * reader.
	 */
	private LinkReaderLucene linkReader;
		
	/**
	 * Storage directory and params are copied from the context here, so a later setContext does
	 * not change where links are read from.
	 */
	public CoocModel(CategoryBuilderContext context) {
		this.context = context;
		STORAGE_DIR = this.context.getStorageDir();
		params = this.context.getCategoryParams();
		
	}
	
	public CoocModel(CategoryBuilderContext context, String dirname) {
		this.context = context;
		STORAGE_DIR = this.context.getStorageDir();
		params = this.context.getCategoryParams();
		this.dirname = dirname;
		
	}
	
	
	public CategoryBuilderContext getContext() {
		return context;
	}

	public void setContext(CategoryBuilderContext context) {
		this.context = context;
	}

	/**
	 * Precondition: linkReader must already be open. Returns one CoocLink per incoming and per
	 * outgoing link, so a neighbour linked in both directions appears twice, and nbLinks is left
	 * at -1 by the three-argument constructor.
	 */
	List<CoocLink> getCoocLinks(String term) throws StorageException {
        List<CoocLink> coocs = new ArrayList<CoocLink>();
        
        GetLinksConfig config_in = new GetLinksConfig(GetLinksConfig.LinkDirection.INCOMING, term, LinkType.HAS_COOC);
        Iterator<LinkInfo> it1 = linkReader.getLinks(config_in);
        while(it1.hasNext()){
        	LinkInfo info = it1.next();
        	// For an incoming link the queried term is the target, so the target goes first and
        	// the source becomes otherTerm.
        	coocs.add(new CoocLink(info.getTargetTerm(), info.getiValue(), info.getSourceTerm()));
        }
        
        GetLinksConfig config_out = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, term, LinkType.HAS_COOC);
        Iterator<LinkInfo> itOut = linkReader.getLinks(config_out);
        while(itOut.hasNext()){
        	LinkInfo info = itOut.next();
        	// For an outgoing link the queried term is the source, which mirrors the incoming case
        	// so that term always holds the queried term.
        	coocs.add(new CoocLink(info.getSourceTerm(), info.getiValue(), info.getTargetTerm()));
        }        
        
        return coocs;
    }
	
	
	/**
	 * This method return a set of locally connected surface forms (similar by local cooc). 
     * As long as the edges of this set are defined by "HAS_COOC" relations this set should be completely connected. 
	 */
	
	public TreeSet<String> getConnectedTerms(String term) throws StorageException {
		
		// The TreeSet returns the terms in sorted order and also serves as the visited set for the
		// recursion.
		TreeSet<String> connected = new TreeSet<String>();
		getConnectedTermsR(term, connected);
        return connected;
    }

    /**
     * Depth-first search over HAS_COOC links in both directions, with recursion as deep as the
     * longest chain of newly found terms; a term is expanded only when add reports it new, so
     * cycles end.
     */
    private void getConnectedTermsR(String term, TreeSet<String> connected) throws StorageException {
    	
    	if (linkReader == null){
    		linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
    		linkReader.open();
    	}
    	
    	// Needed for the starting term only; in recursive calls the caller has already added the
    	// term and this add changes nothing.
    	connected.add(term);
        
        GetLinksConfig config_in = new GetLinksConfig(GetLinksConfig.LinkDirection.INCOMING, term, LinkType.HAS_COOC);
        Iterator<LinkInfo> it1 = linkReader.getLinks(config_in);
        while(it1.hasNext()){
        	LinkInfo info = it1.next();
            String src = info.getSourceTerm();
            // Example: with links A to B and B to A, visiting A adds B and recurses; inside B, A
            // is already in the set, so A is not visited again.
            if (connected.add(src)) getConnectedTermsR(src, connected);
        }
        
        GetLinksConfig config_out = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, term, LinkType.HAS_COOC);
        Iterator<LinkInfo> itOut = linkReader.getLinks(config_out);
        while(itOut.hasNext()){
        	LinkInfo info = itOut.next();
            String trg = info.getTargetTerm();
            if (connected.add(trg)) getConnectedTermsR(trg, connected);
        }
    }
    	
	/**
	 * Opens the reader if needed and returns the reader's link count.
	 */
	public int getNbCoocLinks() throws StorageException{
		if (linkReader == null){
    		linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
    		linkReader.open();
    	}
        
        return linkReader.getNbLinks();
    }
	
	
	/**
	 * Keeps the nBest highest-valued links over both directions. nBest must be at least 1: with 0
	 * the else branch calls last() on an empty set, which throws NoSuchElementException.
	 */
	public List<CoocLinkInfo> getNBestCoocLinks(String term, int nBest) throws StorageException {
		
		if (linkReader == null){
    		linkReader = new LinkReaderLucene(STORAGE_DIR, dirname);
    		linkReader.open();
    	}
    	
		// BY_DESCENDING_VALUE puts the highest value first, so last() is always the weakest link
		// kept.
		ConcurrentSkipListSet<CoocLinkInfo> topCoocs = new ConcurrentSkipListSet<CoocLinkInfo>(CoocLinkInfo.BY_DESCENDING_VALUE);
    	CoocLinkInfo nextCooc ;
    	
    	GetLinksConfig config_in = new GetLinksConfig(GetLinksConfig.LinkDirection.INCOMING, term, LinkType.HAS_COOC);
    	Iterator<LinkInfo> it1 = linkReader.getLinks(config_in);
        while(it1.hasNext()){
            LinkInfo info = it1.next();
            // Until nBest entries are held, every link is added regardless of its value.
            if (topCoocs.size() < nBest){
                topCoocs.add(new CoocLinkInfo(info.getTargetTerm(), info.getiValue(), info.getNbLinks(), info.getSourceTerm()));
            }else{
                nextCooc = topCoocs.last();
                // Only a strictly higher value evicts the weakest link. Example with nBest 2
                // holding values 5 and 3: a link of 4 evicts the 3, giving 5 and 4; a later link
                // of 4 is then ignored.
                if (nextCooc.getiValue() < info.getiValue()){
                    topCoocs.remove(nextCooc);
                    topCoocs.add(new CoocLinkInfo(info.getTargetTerm(), info.getiValue(), info.getNbLinks(), info.getSourceTerm()));
                }
            }
        }
    	
    	GetLinksConfig config_out = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, term, LinkType.HAS_COOC);
    	Iterator<LinkInfo> itOut = linkReader.getLinks(config_out);
        while(itOut.hasNext()){
            LinkInfo info = itOut.next();
            if (topCoocs.size() < nBest){
                topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(), info.getTargetTerm()));
            }else{
                nextCooc = topCoocs.last();
                if (nextCooc.getiValue() < info.getiValue()){
                    topCoocs.remove(nextCooc);
                    topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(), info.getTargetTerm()));
                }
            }
        }
        // The list keeps the set's descending order, highest value first.
        return new ArrayList<CoocLinkInfo>(topCoocs);
    }
		
	/**
	 * Maps each of the best links to its getTargetTerm value, keeping the descending order of
	 * getNBestCoocLinks.
	 */
	public List<String> getNBestCoocTerms(String leadTermForm, int nBestCoocs) throws StorageException {
			    	
    	List<String> bestCoocTerms = new ArrayList<String>();
        for (CoocLinkInfo link: getNBestCoocLinks(leadTermForm, nBestCoocs)) {
            bestCoocTerms.add(link.getTargetTerm());
        }
        return bestCoocTerms;
    }
    
    /**
     * Same top-N selection as the per-term version, but over every HAS_COOC link in the store,
     * with source first and target last; nBest must likewise be at least 1.
     */
    List<CoocLinkInfo> getNBestCoocLinks(int nBest) throws StorageException {
    	
    	Comparator<LinkInfo> comp = CoocLinkInfo.BY_DESCENDING_VALUE;
        ConcurrentSkipListSet<CoocLinkInfo> topCoocs = new ConcurrentSkipListSet<CoocLinkInfo>(comp);
        LinkInfo nextCooc ;
        if (linkReader == null){
        	linkReader = new LinkReaderLucene(STORAGE_DIR, dirname); 
        	linkReader.open();
        }
             
        Iterator<LinkInfo> it1 = linkReader.getLinks(LinkType.HAS_COOC);
        while(it1.hasNext()){
            LinkInfo info = it1.next();
            if (topCoocs.size() < nBest){
                topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(), info.getTargetTerm()));
            }else{
                nextCooc = topCoocs.last();
                if (nextCooc.getiValue() < info.getiValue()){
                    topCoocs.remove(topCoocs.last());
                    topCoocs.add(new CoocLinkInfo(info.getSourceTerm(), info.getiValue(), info.getNbLinks(), info.getTargetTerm()));
                }
            }
        }
        return new ArrayList<CoocLinkInfo>(topCoocs);
    }
    

    /**
     * Value holder for one link between term and otherTerm; nbLinks is -1 when built through the
     * three-argument constructor.
     */
    static class CoocLink {
		
		String term;
		String otherTerm;
		int value;
		int nbLinks;
		
		CoocLink(String term, int value, int nbLinks, String otherTerm) {
			this.term = term;
			this.value = value;
			this.nbLinks = nbLinks;
			this.otherTerm = otherTerm;
		}
		
		CoocLink(String term, int value, String otherTerm) {
			this(term, value, -1, otherTerm);
		}
		
		/**
		 * Higher value first; for example values 7 and 4 give 4 - 7 = -3, so the 7 sorts first,
		 * and equal values fall back to otherTerm in reverse alphabetical order.
		 */
		public static Comparator<CoocLink> BY_DESCENDING_VALUE = new Comparator<CoocLink>() {
		    public int compare(CoocLink term1, CoocLink term2) {
		    	int freqDiff = term2.value - term1.value;
		        return freqDiff != 0 ? freqDiff : term2.otherTerm.compareTo(term1.otherTerm);
		    }
		};
		
		/**
		 * hashCode and equals use term, otherTerm and value only, so two links that differ only in
		 * nbLinks are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((otherTerm == null) ? 0 : otherTerm.hashCode());
			result = prime * result + ((term == null) ? 0 : term.hashCode());
			result = prime * result + value;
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
			CoocLink other = (CoocLink) obj;
			if (otherTerm == null) {
				if (other.otherTerm != null)
					return false;
			} else if (!otherTerm.equals(other.otherTerm))
				return false;
			if (term == null) {
				if (other.term != null)
					return false;
			} else if (!term.equals(other.term))
				return false;
			if (value != other.value)
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "CoocLink [term=" + term + ", otherTerm=" + otherTerm
					+ ", value=" + value + ", nbCoocs=" + nbLinks + "]";
		}
	}
	
	

}
