package com.ibm.spss.textanalytics;

/**
 * Where a searched string must be found in a term. The constant names are persisted
 * (valueOf/name), so they must not change.
 */
public enum Anchor {
	/** the whole term */
	EXACT,
	/** anywhere in the term */
	CONTAINS,
	/** at the start of the term */
	STARTWITH,
	/** at the end of the term */
	ENDWITH
}
