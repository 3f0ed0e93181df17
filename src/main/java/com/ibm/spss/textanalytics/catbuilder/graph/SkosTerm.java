/*
 * Adds to a network term a lead-term flag, which is off until set, and a document count that is
 * clamped at zero.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.qualara.tex.catbuilder.old.TxmTerm;

/**
 * A term of the semantic network (old.TxmTerm: form and document count; attested when the count
 * is above 0), flagged when it is found as a lead term of the corpus.
 */
public class SkosTerm extends TxmTerm {

	private boolean leadTerm = false;

	public SkosTerm(String form) {
		super(form);
	}

	public String getName() {
		return getForm();
	}

	public boolean isLeadTerm() {
		return leadTerm;
	}

	public void setLeadTerm(boolean leadTerm) {
		this.leadTerm = leadTerm;
	}

	/**
	 * @return the number of corpus documents of the term, 0 when not attested
	 */
	public int getNbD() {
		// A negative count gives 0, for example -1 gives 0, so this getter never returns a
		// negative number.
		return Math.max(getNbDocs(), 0);
	}
}
