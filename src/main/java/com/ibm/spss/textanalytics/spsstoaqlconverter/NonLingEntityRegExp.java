/*
 * Pairs a regexp name with its text; both are fixed at construction, and afterwards only the valid
 * flag can change.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * One named regular expression of a non linguistic entity. It is valid until its expanded form
 * fails to compile.
 */
public class NonLingEntityRegExp {

	private String name;
	private String regexp;
	/**
	 * Starts true, so a regexp counts as valid until setValid(false) is called.
	 */
	private boolean valid = true;

	public NonLingEntityRegExp(String name, String regexp) {
		this.name = name;
		this.regexp = regexp;
	}

	public String getName() {
		return name;
	}

	public String getRegexp() {
		return regexp;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
