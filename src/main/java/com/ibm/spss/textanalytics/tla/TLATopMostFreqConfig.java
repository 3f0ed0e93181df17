/*
 * Extends the top-most-frequency settings with a set of allowed type patterns and an optional
 * filter query, both read from and written to Properties. An empty set lets every type pattern
 * through.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.TopMostFreqConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class TLATopMostFreqConfig extends TopMostFreqConfig {
	
	private Set<String> typePatterns = new HashSet<String>();
	private String filterQuery = null;
	
  public boolean isValidTypePattern(String typePattern) {
  	// An empty set means no filter, so every pattern is accepted.
  	if (typePatterns.isEmpty()) {
  		return true;
  	} else {
  		return typePatterns.contains(typePattern);
  	}
  }

	public Set<String> getTypePatterns() {
		return typePatterns;
	}

	public void addTypePattern(String typePattern) {
		typePatterns.add(typePattern);
	}


	public void setTypePattern(String typePattern) {
		typePatterns.clear();
		addTypePattern(typePattern);
	}
	
	public void setTypePatterns(Set<String> typePatterns) {
		// Keeps the given set itself rather than a copy, so later changes to that set change this
		// filter.
		this.typePatterns = typePatterns;
	}


	/**
	 * A HashSet has no defined order, so when several patterns are held the one returned is
	 * arbitrary.
	 */
	public String getTypePattern() {
  	if (typePatterns.isEmpty()) {
  		return null;
  	} else {
  		return typePatterns.iterator().next();
  	}
	}
	
	public String getFilterQuery() {
		return filterQuery;
	}

	public void setFilterQuery(String filterQuery) {
		this.filterQuery = filterQuery;
	}
	
	
	@Override
	public String toString() {
		String s = super.toString() + ", TypePattern form=" + getTypePattern();

		return s;
	}
	
	
	@Override
	public void initFromProperties(Properties props) {
		super.initFromProperties(props);
		
		String stypePatterns = props.getProperty("typePatterns");
		if (stypePatterns != null && !stypePatterns.isEmpty()) {
			// Values from the comma-separated list are added to any patterns already held, without
			// trimming, so "a, b" yields "a" and " b".
			typePatterns.addAll(Arrays.asList(stypePatterns.split(",")));
		}
		
		// Overwrites any earlier filter query, with null when the key is absent.
		filterQuery = props.getProperty("filterQuery");
	}
	
	public Properties toProperties() {
		Properties props = new Properties();
		
		super.toProperties(props);
		
		String stypePatterns = "";
		for (String typePattern : typePatterns) {
			if (!stypePatterns.isEmpty()) {
				stypePatterns += ",";
			}
			stypePatterns += typePattern;
		}
    // The key is always written, as an empty string when there are no patterns; reading it back
    // then adds nothing.
    props.setProperty("typePatterns", stypePatterns);
    
    if (filterQuery != null) {
    	props.setProperty("filterQuery", filterQuery);
    }
		
		return props;
	}
	
}
