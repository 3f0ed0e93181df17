/*
 * Adds a list of type names, a search form and its anchor to the most-frequent-terms
 * configuration, and saves and restores them through Properties after the parent's own keys.
 * toProperties joins the types with commas, and initFromProperties splits them back into the list.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class XtrTopMostFreqConfig extends TopMostFreqConfig {

	/**
	 * setTypes replaces this list by reference, and addTypes appends one entry to whichever list
	 * is currently held.
	 */
	private List<String> ltypes = new ArrayList<String>();
	private String searchForm;
	private Anchor searchFormAnchor = Anchor.EXACT;

	public XtrTopMostFreqConfig() {
		super();
		searchForm = "";
	}

	public void setTypes(List<String> ltypes) {
		this.ltypes = ltypes;
	}

	public List<String> getTypes() {
		return ltypes;
	}

	public void addTypes(String types) {
		ltypes.add(types);
	}

	public void setSearchForm(String searchForm) {
		this.searchForm = searchForm;
	}

	public String getSearchForm() {
		return searchForm;
	}

	public void setSearchFormAnchor(Anchor searchFormAnchor) {
		this.searchFormAnchor = searchFormAnchor;
	}

	public Anchor getSearchFormAnchor() {
		return searchFormAnchor;
	}

	@Override
	public String toString() {
		String s = super.toString() + ", Search form=" + getSearchForm() + ", Search anchor="
				+ getSearchFormAnchor() + ", Types =" + getTypes();
		return s;
	}

	@Override
	public void	initFromProperties(Properties props) {
		super.initFromProperties(props);
		// An absent key sets searchForm to an empty string, because Properties
		// rejects null values in toProperties.
		searchForm = props.getProperty("searchForm", "");
		// The searchFormAnchor key must exist and match an Anchor constant name exactly, or
		// Enum.valueOf throws.
		searchFormAnchor = Anchor.valueOf(props.getProperty("searchFormAnchor"));
		String stypes = props.getProperty("ltypes");
		if (stypes != null && !stypes.isEmpty()) {
			// Parsed types are appended to the current list rather than replacing it: a list
			// holding [A] loaded with "B,C" becomes [A, B, C].
			ltypes.addAll(Arrays.asList(stypes.split(",")));
		}
	}

	public Properties	toProperties() {
		Properties props = new Properties();

		super.toProperties(props);
		props.setProperty("searchForm", searchForm);
		props.setProperty("searchFormAnchor", searchFormAnchor.name());
		// The join puts commas only between entries, so [X, Y] becomes "X,Y" and an empty list
		// becomes "".
		String types = "";
		for (String type : ltypes) {
			if (!types.isEmpty()) {
				types += ",";
			}
			types += type;
		}
		props.setProperty("ltypes", types);
		return props;
	}
}
