/*
 * Generates a large synthetic set of generic-to-specific term links for volume testing, written
 * either into an in-memory TermGraph or through a LinkWriter. Terms are built by recursively
 * appending one word from each of five word lists in turn. Each extension records a link from the
 * shorter term to the longer one, until maxLinks links have been produced. buildLinks drives the
 * run and reports the link count and elapsed time, and getTermGraph exposes the in-memory result.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;

// uses in memory TermGraph or Default LinkStore during test
public class CategoryBuilderTestVolume {

	/**
	 * A leading empty string lets the recursion skip this level, because makeLink returns the
	 * current term unchanged for an empty component.
	 */
	String qualifier_terms[] = {
			"","fresh","hot","cold","warm","frozen","defrosted","thawed","tepid","cool","chilled",
			"hard","soft","crumbly", "crispy","chunky",
			"industrial","home-made","hand-made","traditional","innovative",
			"large","small","tiny", "giant", "huge","bite-sized",
			"cheap","expensive","costly","pricey","over-priced",
			"lovely","great","excellent","tasty","rich","flavoursome","fabulous","fantastic","superb","groovy","toothsome",				
			"poor","lousy","stale","tasteless","flavourless","soggy","undercooked","overcooked","sour","inedible","sticky",			
	};	
	String place_terms[] = {
			"","ny","paris","london","cardiff","lyons","amsterdam","berlin","rome","lisbon","madrid","beijing","washington","edinburgh"
	};	
	String fruit_terms[] = {
			"apple","apricot","lemon","orange","rhubarb","blackberry","raspberry","gooseberry","quince","pear","peach","plum"
	};
	String dessert_terms[] = {
			"pie","tart","flan","syllabub","crumble","meringue","pastry"
	};
	String head_terms[] = {
			"","maker","buyer","seller","vendor","reseller","retailer","wholesaler","agent","supplier","transporter",
			"lover","taster","enthusiast","fancier","expert","consumer"
	};
	/**
	 * Sets the order of levels for buildLinksR: depth 0 uses the first list and depth 4 the last.
	 */
	String terms[][] = {
			qualifier_terms,
			place_terms,
			fruit_terms,
			dessert_terms,
			head_terms
	};	
	
	int linkCnt = 0;
	String srcType = "Unknown";
	String trgType = "Unknown";
	
	boolean IN_MEMORY = true;
	TermGraph termGraph = new TermGraph();
	Type unknownType = termGraph.getTypes().create("Unknown");
	LinkWriter lw;
	int maxLinks = 1000000;

	public CategoryBuilderTestVolume(boolean put_links_in_memory, int maxLinks) {
		IN_MEMORY = put_links_in_memory;
		this.maxLinks = maxLinks;
	}
	/**
	 * Returns the extended term. No link is written when the current term is empty, so a term's
	 * first word starts a chain without a link. An empty component returns currentTerm with no
	 * link. Example: ("apple", "pie") writes apple -> "apple pie" and returns "apple pie".
	 */
	private String makeLink(String currentTerm, String component) throws StorageException {
		if(component.isEmpty()) return currentTerm;
		String trgTerm = currentTerm+" "+component;
		if(!currentTerm.isEmpty()) {
			if(IN_MEMORY )
				writeToMemory(currentTerm,trgTerm);
			else 		
				writeToLinkStore(currentTerm,trgTerm);
			
			// The post-increment tests the count before this link, so a dot prints on the 1st,
			// 10,001st and 20,001st links, and so on.
			if(linkCnt++ % 10000 == 0 ) 
				System.out.print(".");		
		}
		return trgTerm;
	}
	private void writeToLinkStore(String srcTerm, String trgTerm) throws StorageException {
		lw.write(srcTerm, srcType, LinkType.HAS_SPE, trgTerm, trgType);
	}
	/**
	 * Terms get unknownType only while they have no type, so a type set earlier is kept; the pair
	 * is then added as generic to specific.
	 */
	private void writeToMemory(String srcTerm, String trgTerm) {
		LeadTerm genericTerm = termGraph.getOrCreate(srcTerm);
		if(genericTerm.getType() == null ) 
			genericTerm.setType(unknownType);
		
		LeadTerm specificTerm = termGraph.getOrCreate(trgTerm);
		if(specificTerm.getType() == null ) 
			specificTerm.setType(unknownType);

		termGraph.addSpecific(genericTerm, specificTerm);
	}
	/**
	 * Opens the link writer before building and closes it afterwards. A StorageException is only
	 * printed. Elapsed time is reported in whole seconds because of integer division.
	 */
	void buildLinks() {
		try {
			lw = new LinkWriterLucene("C:/temp/linkstore");
			lw.open();

			long start = System.currentTimeMillis();
			buildLinksR("", 0);
			long end = System.currentTimeMillis();
			System.out.println();
			System.out.println("Built "+linkCnt+" in "+ (end-start)/1000+" secs");
			lw.close();
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	public TermGraph getTermGraph() { return termGraph; }
	
	/**
	 * Depth-first over the word lists; returns how many non-empty terms were produced under
	 * current. The check before each component stops every level once linkCnt reaches maxLinks.
	 * Since each makeLink adds at most one link, the count never goes past maxLinks.
	 */
	int buildLinksR(String current, int depth) throws StorageException {
		int termCnt = 0;
		if(depth >= terms.length) return termCnt;
		
		String components[] = terms[depth];
		for (int i=0; i < components.length; i++) {
			if(linkCnt >= maxLinks) return termCnt;
			String component = components[i];	
			
			String term = makeLink(current,component);
			if(!term.isEmpty()) termCnt++;
			termCnt = termCnt + buildLinksR(term,depth+1);
		}
		return termCnt;
	}
	
	public static void main(String[] args) {
		boolean InMemory = true;
		int maxLinks = 500000;
		
		CategoryBuilderTestVolume cb = new CategoryBuilderTestVolume(InMemory,maxLinks);
		
		cb.buildLinks();
	}
}
