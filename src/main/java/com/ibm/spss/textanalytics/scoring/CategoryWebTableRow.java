/*
 * One row of a table pairing two category paths with each category's document count and the number
 * of documents shared by both. Rows convert to and from JSON under the same five keys, and three
 * comparators order them by shared count with path tie-breaks, or by either path alone. toString()
 * renders a tab-separated line for display.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;

import java.io.IOException;
import java.util.Comparator;

/**
 * A record linking together two categories and the nbSharedDocs relevant to
 * both of them.
 */
public class CategoryWebTableRow implements JSONable {
	/**
	 * Starts at -1 while the other counts start at 0, and stays -1 when the JSON input lacks
	 * "nbSharedDocs".
	 */
	private int nbSharedDocs=-1;
	private String catPath1;
	private int nbDocsCat1;
	private String catPath2;
	private int nbDocsCat2;

	public CategoryWebTableRow() {
		
	}
	/**
	 * Keys missing from the object keep the field defaults. Each number must arrive as a Long,
	 * else the cast throws ClassCastException, and the int cast truncates values outside the int
	 * range.
	 */
	@SuppressWarnings("boxing")
	public CategoryWebTableRow(JSONObject obj) {
		Object catPath1 = obj.get("catPath1");
		if (catPath1 != null) { this.catPath1 = (String) catPath1; }
		Object catPath2 = obj.get("catPath2");
		if (catPath2 != null) { this.catPath2 = (String) catPath2; }
		Object nbDocsCat1 = obj.get("nbDocsCat1");
		if (nbDocsCat1 != null) { this.nbDocsCat1 = (int) (long) nbDocsCat1; }
		Object nbDocsCat2 = obj.get("nbDocsCat2");
		if (nbDocsCat2 != null) { this.nbDocsCat2 = (int) (long) nbDocsCat2; }
		Object nbSharedDocs = obj.get("nbSharedDocs");
		if (nbSharedDocs != null) { this.nbSharedDocs = (int) (long) nbSharedDocs; }
	}
	public int getNbSharedDocs() {
		return nbSharedDocs;
	}
	public void setNbSharedDocs(int nbSharedDocs) {
		this.nbSharedDocs = nbSharedDocs;
	}
	public String getCatPath1() {
		return catPath1;
	}
	public void setCatPath1(String catPath1) {
		this.catPath1 = catPath1;
	}
	public int getNbDocsCat1() {
		return nbDocsCat1;
	}
	public void setNbDocsCat1(int nbDocsCat1) {
		this.nbDocsCat1 = nbDocsCat1;
	}
	public String getCatPath2() {
		return catPath2;
	}
	public void setCatPath2(String catPath2) {
		this.catPath2 = catPath2;
	}
	public int getNbDocsCat2() {
		return nbDocsCat2;
	}
	public void setNbDocsCat2(int nbDocsCat2) {
		this.nbDocsCat2 = nbDocsCat2;
	}
	/**
	 * Builds a new row from the argument and leaves this one untouched; the argument must be a
	 * JSONObject.
	 */
	@Override
	public JSONable fromJSON(Object json) {
		return new CategoryWebTableRow((JSONObject) json);
	}
	/**
	 * On an IOException from serialization it prints the stack trace and returns null instead of
	 * throwing.
	 */
	@Override
	public String toJSON() {
		boolean formatted=false;
		JSONObject obj;
		try {
			obj = (JSONObject) toJSONObject();
			return obj.serialize(formatted);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Object toJSONObject() {
		JSONObject json= new JSONObject();
		json.put("catPath1", catPath1);
		json.put("catPath2", catPath2);
		json.put("nbDocsCat1", nbDocsCat1);
		json.put("nbDocsCat2", nbDocsCat2);
		json.put("nbSharedDocs", nbSharedDocs);
		return json;
	}
	/**
	 * Ascending by shared count, then catPath1, then catPath2; a row with 3 shared documents sorts
	 * before one with 5. A null path hit by a tie throws NullPointerException.
	 */
	public static final Comparator<CategoryWebTableRow> BY_NB_SHARED_DOC = new Comparator<CategoryWebTableRow>() {
		@Override
		public int compare(CategoryWebTableRow row1, CategoryWebTableRow row2) {
			int val = (row1.getNbSharedDocs()<row2.getNbSharedDocs()? -1:
				(        row1.getNbSharedDocs()==row2.getNbSharedDocs()? 0 : 1));
			if (val==0) {
				val = row1.getCatPath1().compareTo(row2.getCatPath1());
			}
			if (val==0) {
				val = row1.getCatPath2().compareTo(row2.getCatPath2());
			}
			return val;
		}
	};

	/**
	 * Compares catPath1 only, with no tie-break, so rows with equal paths compare as equal.
	 */
	public static final Comparator<CategoryWebTableRow> BY_CATEGORY_1 = new Comparator<CategoryWebTableRow>() {
		@Override
		public int compare(CategoryWebTableRow row1, CategoryWebTableRow row2) {
			return row1.getCatPath1().compareTo(row2.getCatPath1());
		}
	};
	public static final Comparator<CategoryWebTableRow> BY_CATEGORY_2 = new Comparator<CategoryWebTableRow>() {
		@Override
		public int compare(CategoryWebTableRow row1, CategoryWebTableRow row2) {
			return row1.getCatPath2().compareTo(row2.getCatPath2());
		}
	};

	@Override
	public String toString() {
		// A row with 4 shared documents between "A" with 10 and "B" with 7 prints as "4\tA (10)\tB
		// (7)".
		return nbSharedDocs+"\t" + catPath1 + " (" + nbDocsCat1 + ")\t" + catPath2 + " (" + nbDocsCat2 + ")";
	}

}
