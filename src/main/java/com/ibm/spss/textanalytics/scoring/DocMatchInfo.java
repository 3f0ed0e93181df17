/*
 * Holds what one document matched: its id, a list of matched terms, a list of TL matches and a
 * relevance string that starts as "-". BY_DECREASING_RELEVANCE orders these records with the
 * highest integer relevance first and records without a relevance last.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Stores information about the matches found in this doc
 * the categories
 */
public class DocMatchInfo {
	private String docId;
	private List<String> TLMatches = new ArrayList<String>();
	private List<String> termMatches = new ArrayList<String>();
	/**
	 * The comparator treats a relevance equal to this string as having no value; the field default
	 * below uses the same "-".
	 */
	public static String NO_RELEVANCE_VALUE_FLAG = "-";
	private String relevance = "-";
	
	public DocMatchInfo() {
	}
	/**
	 * Keeps the caller's lists, so later changes to them show here; the Set constructor copies
	 * into new ArrayLists in each set's iteration order.
	 */
	public DocMatchInfo(String docId, List<String> termMatches,
			List<String> TLMatches) {
		this.docId = docId;
		this.termMatches = termMatches;
		this.TLMatches = TLMatches;
	}
	public DocMatchInfo(String docId, Set<String> termMatches,
			Set<String> TLMatches) {
		this.docId = docId;
		this.termMatches = new ArrayList<String>(termMatches);
		this.TLMatches = new ArrayList<String>(TLMatches);
	}
	public String getDocId() {
		return docId;
	}
	public void setDocId(String docId) {
		this.docId = docId;
	}
	public List<String> getTLMatches() {
		return TLMatches;
	}
	public void setTLMatches(List<String> tLMatches) {
		TLMatches = tLMatches;
	}
	public List<String> getTermMatches() {
		return termMatches;
	}
	public void setTermMatches(List<String> termMatches) {
		this.termMatches = termMatches;
	}
	public String getRelevance() {
		return relevance;
	}
	public void setRelevance(String relevance) {
		this.relevance = relevance;
	}
	
	
	
	public static Comparator<DocMatchInfo> BY_DECREASING_RELEVANCE = new Comparator<DocMatchInfo>() {
		/*
		 * Relevance could have the form
		 * value
		 * value=
		 * 
		 * where = indicates that relevance is conjoined with
		 * other categories at that level
		 * 
		 */
		@Override
		public int compare(DocMatchInfo o1, DocMatchInfo o2) {
			String relevanceStr1 = o1.getRelevance();
			String relevanceStr2 = o2.getRelevance();
			
			// A "-" entry sorts after any numeric one, and two "-" entries compare equal.
			if (relevanceStr1.equals(NO_RELEVANCE_VALUE_FLAG)) {
				if (relevanceStr2.equals(NO_RELEVANCE_VALUE_FLAG)) {
					return 0;
				}
				return 1;
			} else {
				if (relevanceStr2.equals(NO_RELEVANCE_VALUE_FLAG)) {
					return -1;
				}
			}

			// These are both present; may have "=" suffix
			if (relevanceStr1.endsWith("=")) { 
				relevanceStr1=relevanceStr1.substring(0,relevanceStr1.length()-1);
			}
			if (relevanceStr2.endsWith("=")) {
				relevanceStr2=relevanceStr2.substring(0,relevanceStr2.length()-1);
			}
			
			// Any other non-integer text throws NumberFormatException. With "3=" and "10", 3 is
			// less than 10, so 1 is returned and the "10" record sorts first.
			int relevance1 = Integer.parseInt(relevanceStr1);
			int relevance2 = Integer.parseInt(relevanceStr2);
			
			if (relevance1>relevance2) {
				return -1;
			} else if (relevance1<relevance2) {
				return 1;
			} else {
				return 0;
			}
		}
		
	};
}
