/*
 * Plain pair with package-private fields and no accessors; both strings are stored exactly as
 * given.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * A form found in the text (value) and the canonical symbol it is normalized to, e.g. "dollars"
 * and "$".
 */
public class ValueSymbol {
	String sValue;
	String sSymbol;

	public ValueSymbol(String sValue, String sSymbol) {
		this.sValue = sValue;
		this.sSymbol = sSymbol;
	}
}
