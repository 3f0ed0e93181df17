/*
 * Names the sides on which stand-alone "*" words surround a term. wrap builds the written form,
 * with a space between each star and the term.
 */
package com.ibm.spss.textanalytics;

/**
 * Word-level wildcard of a term: a stand-alone "*" that stands for zero or more whole words,
 * on the left, on the right, on both sides or on neither side of the term.
 * toString() is not overridden: the name is written into records and read back with valueOf.
 */
public enum WStar {
	NEITHER,
	/** "* term" */
	LEFT,
	/** "term *" */
	RIGHT,
	/** "* term *" */
	BOTH;

	/**
	 * Adds the word stars to a term form.
	 * @param wstar the side(s) of the stars
	 * @param form the term
	 * @return form, "* form", "form *" or "* form *" for NEITHER, LEFT, RIGHT, BOTH
	 */
	public static String wrap(WStar wstar, String form) {
		// NEITHER falls to default and returns the form unchanged, and a null wstar throws
		// NullPointerException at the switch. Example: wrap(BOTH, "car") gives "* car *".
		switch (wstar) {
		case LEFT:
			return "* " + form;
		case RIGHT:
			return form + " *";
		case BOTH:
			return "* " + form + " *";
		default:
			return form;
		}
	}
}
