/*
 * Holds one document row for the document display: the inherited rank, id, user id and snippet,
 * plus the ids and paths of the categories it matched, a relevance string and a relevant category
 * id. Both category lists stay null until the first add or set, so every reader here checks for
 * null. It converts to and from a JSONObject with the same keys in both directions. The nested
 * comparator orders rows by how many categories they matched. Equality and hashing use only docid.
 */
package com.ibm.spss.textanalytics.datadisplay;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.JSONable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Subset of DocInfo containing the IDs of the categories that it matched. </br>
 */
public class DocInfoWithCats extends DocInfo {
	
	public static Comparator<DocInfoWithCats> BY_NB_CATS_ASCENDING = new BY_NB_CATS();
	/**
	 * reverseOrder flips every level, including the path and docid tie breaks, so equal counts
	 * come out in descending path and docid order.
	 */
	public static Comparator<DocInfoWithCats> BY_NB_CATS_DESCENDING = Collections.reverseOrder(new BY_NB_CATS());

	/**
	 * Orders by the number of matched category ids, with null counted as 0. Ties are broken by
	 * comparing the string forms of the path lists, with null as "", and then by docid. For
	 * example, a row with ids [a,b] sorts before one with [a,b,c]. Two rows with two ids each and
	 * paths [Music] and [Price] order as "[Music]" < "[Price]".
	 */
	static class BY_NB_CATS implements Comparator<DocInfoWithCats> { 
	    public int compare(DocInfoWithCats o1, DocInfoWithCats o2) {
	    	int size1 = o1.getMatchedCategoryIds() == null ? 0:o1.getMatchedCategoryIds().size();
	    	int size2 = o2.getMatchedCategoryIds() == null ? 0:o2.getMatchedCategoryIds().size();
	    	
	    	int cmp = size1 < size2 ? -1 : (size1 == size2 ? 0 : 1);
	    	if (cmp != 0) return cmp;
	    	
	    	// else use cats as tie breakers
	    	String paths1 = o1.getMatchedCategoryPaths() == null ? "":o1.getMatchedCategoryPaths().toString();
	    	String paths2 = o2.getMatchedCategoryPaths() == null ? "":o2.getMatchedCategoryPaths().toString();
	    	cmp = paths1.compareTo(paths2);
	    	if (cmp != 0) return cmp;
	    	
	    	// else Still need to avoid == return value, use doc as second tie break
	    	return o1.getDocId().compareTo(o2.getDocId());
	    } 
	}
	
	
	public DocInfoWithCats() { }
		
	public DocInfoWithCats(JSONObject obj) {
		super(obj);
		// Each id is appended through addMatchedCategoryId, so the list is only created if the
		// array has entries.
		JSONArray matchingCatIds = (JSONArray) obj.get("matchedCategoryIds");
		if (matchingCatIds != null) {
			for (Object matchingCatId: matchingCatIds) {
				addMatchedCategoryId((String) matchingCatId);
			}
		}
		JSONArray matchedCategoryPaths = (JSONArray) obj.get("matchedCategoryPaths");
		if (matchedCategoryPaths != null) {
			for (Object matchedCatPath: matchedCategoryPaths) {
				addMatchedCategoryPath((String) matchedCatPath);
			}
		}
	
		// A key missing from the JSON sets the field to null rather than keeping the "-" or ""
		// default.
		relevance = (String) obj.get("relevance");
		relevantCategoryId = (String) obj.get("relevantCategoryId");
	}

	public DocInfoWithCats(int rank, String docid, String userDocid, String snippet) {
		super(rank, docid, userDocid, snippet);
	}

	/**
	 * Creates a DocInfoWithCats from a plain DocInfo, without categories.
	 * @param docInfo
	 */
	public DocInfoWithCats(DocInfo docInfo) {
		// Category lists stay null and relevance keeps its "-" default.
		super(docInfo.getRank(), docInfo.getDocid(), docInfo.getUserDocid(), docInfo.getBesthl());
	}
	
	public String getDocId() {
		return this.docid;
	}
	
	public String getSnippet() {
		return besthl;
	}

	/**
	 * Returns the stored list itself, or null when nothing was added, so callers' changes show up
	 * in this row.
	 */
	public List<String> getMatchedCategoryIds() {
		return matchedCategoryIds;
	}

	public List<String> getMatchedCategoryPaths() {
		return matchedCategoryPaths;
	}
	
	/**
	 * Fails if no path was ever added, or if i is not below the list size.
	 */
	public String getMatchedCategoryPath(int i) {
		return matchedCategoryPaths.get(i);
	}
	
	public String getMatchedCategoryId(int i) {
		return matchedCategoryIds.get(i);
	}
	
	/**
	 * This implementation ensures that the list exists before adding matchedCatId to it.
	 */
	public boolean addMatchedCategoryId(String matchedCatId) {
		if (matchedCategoryIds == null) {
				matchedCategoryIds = new ArrayList<String>();
		}
		return matchedCategoryIds.add(matchedCatId);
	}

	/**
	 * Keeps the caller's list; later addMatchedCategoryId calls append to that same list.
	 */
	public void setMatchedCategoryIds(List<String> matchedCategoryIds) {
		this.matchedCategoryIds = matchedCategoryIds;
	}

	public void setMatchedCategoryPaths(List<String> matchedCategoryPaths) {
		this.matchedCategoryPaths = matchedCategoryPaths;
	}
	
	/**
	 * This implementation ensures that the list exists before adding matchedCatPath to it.
	 */
	public boolean addMatchedCategoryPath(String matchedCatPath) {
		if (matchedCategoryPaths == null) {
			matchedCategoryPaths = new ArrayList<String>();
		}
		return matchedCategoryPaths.add(matchedCatPath);
	}
	
	public void setSnippet(String snippet) {
		this.besthl = snippet;
	}
	
			
	public String getRelevance() {
		return relevance;
	}

	public void setRelevance(String relevance) {
		this.relevance = relevance;
	}

	public String getRelevantCategoryId() {
		return relevantCategoryId;
	}

	public void setRelevantCategoryId(String relevantCategoryId) {
		this.relevantCategoryId = relevantCategoryId;
	}

	public JSONable fromJSON(Object json) {
		return new DocInfoWithCats((JSONObject) json);
	}

	@Override
	public String toJSON() {
		return super.toJSON();
	}

	@Override
	public Object toJSONObject() {
		JSONObject json = (JSONObject) super.toJSONObject();
		// Both arrays are always written, empty when the list is null. Read back through the JSON
		// constructor, an empty array leaves the list null, so null and empty lists both come back
		// as null.
		JSONArray matchedCatIds = new JSONArray();
		json.put("matchedCategoryIds", matchedCatIds);
		if (matchedCategoryIds != null) {
			for (String catId : matchedCategoryIds) {
				matchedCatIds.add(catId);
			}
		}
		JSONArray matchedCatPaths = new JSONArray();
		json.put("matchedCategoryPaths", matchedCatPaths);
		if (matchedCategoryPaths != null) {
			for (String catPath : matchedCategoryPaths) {
				matchedCatPaths.add(catPath);
			}
		}
		json.put("relevance", relevance);
		json.put("relevantCategoryId", relevantCategoryId);
		return json;
	}

	
	/**
	 * Only docid takes part, matching equals, so rows for the same document with different
	 * categories hash and compare equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((docid == null) ? 0 : docid.hashCode());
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
		DocInfoWithCats other = (DocInfoWithCats) obj;
		if (docid == null) {
			if (other.docid != null)
				return false;
		} else if (!docid.equals(other.docid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DocInfoWithCats [matchedCategoryIds=" + matchedCategoryIds
				+ ", matchedCategoryPaths=" + matchedCategoryPaths + ", rank="
				+ rank + ", docid=" + docid + ", userDocid=" + userDocid
				+ ", besthl=" + besthl + "]";
	}
	
	private List<String> matchedCategoryIds=null;
	private List<String> matchedCategoryPaths=null;
	
	/**
	 * "-" is the relevance shown until a value is set or read from JSON.
	 */
	private String relevance="-";
	private String relevantCategoryId="";
	
	
}
