/*
 * Immutable entry of the corpus word list: a form, its occurrence count and whether it is a term.
 * The spell corrector groups such entries and reads the count to choose its link targets.
 */
package com.ibm.spss.textanalytics.grouping.mr;

/**
 * A word of the corpus word list with its number of occurrences and whether it is a term.
 */
public class Word {

	private final String form;
	private final long nbOcc;
	private final boolean isTerm;

	public Word(String form, long nbOcc, boolean isTerm) {
		this.form = form;
		this.nbOcc = nbOcc;
		this.isTerm = isTerm;
	}

	public String getForm() {
		return form;
	}

	public long getNbOcc() {
		return nbOcc;
	}

	public boolean isTerm() {
		return isTerm;
	}

	@Override
	public String toString() {
		return form + "(" + nbOcc + (isTerm ? ",term)" : ")");
	}
}
