/*
 * Lookup of whether two terms are anti-linked, i.e. must be kept apart.
 */
package com.ibm.spss.textanalytics.catbuilder;

/**
 * Anti-link lookup: two terms that must never be put together (in one category, or linked).
 */
public interface Antilinks {

	boolean areAntiLinked(String term1, String term2);
}
