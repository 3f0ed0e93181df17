/*
 * Holds one word form with its occurrence count, term count and extracted-term flag. Identity
 * (equals, hashCode, compareTo) rests on the form alone, so changing the counts or the flag never
 * moves a component within a hash or sorted collection. The two static comparators give length
 * orders for code that needs the longest or the shortest forms first.
 */
package com.ibm.spss.textanalytics.grouping;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

/**
 * An atomic component (i.e. word) of the component inventory. Unlike the legacy component, it holds
 * no links: these are kept by the ComponentLinkManager of the Components it belongs to. It is
 * Serializable and Comparable (by form) so that it can be stored in MapDB maps and sets.
 */
public class Component implements Serializable, Comparable<Component> {

	private static final long serialVersionUID = 1L;

	/**
	 * Comparator for components, ordered by descending form lengths; equal lengths by form
	 */
	public static final Comparator<Component> BY_DESCENDING_LENGTH = new DescendingLengthComparator();

	/**
	 * Comparator for components, ordered by ascending form lengths
	 */
	public static final Comparator<Component> BY_ASCENDING_LENGTH = Collections.reverseOrder(BY_DESCENDING_LENGTH);

	/**
	 * Serializable so that a collection ordered by this comparator can be serialized along with
	 * it. BY_ASCENDING_LENGTH reverses this whole order, so equal lengths there come in reverse
	 * alphabetical order too.
	 */
	private static class DescendingLengthComparator implements Comparator<Component>, Serializable {
		private static final long serialVersionUID = 1L;
		@Override
		public int compare(Component t1, Component t2) {
			int len1 = t1.getForm().length();
			int len2 = t2.getForm().length();
			if (len1 == len2)
				return t1.getForm().compareTo(t2.getForm());
			// compare("account", "list") gives 4 - 7 = -3, so the longer form sorts first; equal
			// lengths fall back to alphabetical order.
			return len2 - len1;
		}
	}

	private String form;
	private int nbOcc = 0;		// # occurrences of this component
	private int nbTerms = 0;	// # terms this component occurs in
	private boolean isExtractedTerm = false;

	/**
	 * Constructor
	 * @param form the component's form
	 */
	public Component(String form) {
		this.form = form;
	}

	/**
	 * @return the component's form
	 */
	public String getForm() {
		return form;
	}

	/**
	 * @return the component's form, same as getForm()
	 */
	public String getName() {
		return form;
	}

	public int getNbOcc() {
		return nbOcc;
	}

	public void setNbOcc(int nbOcc) {
		this.nbOcc = nbOcc;
	}

	public int getNbTerms() {
		return nbTerms;
	}

	public void setNbTerms(int nbTerms) {
		this.nbTerms = nbTerms;
	}

	public boolean isExtractedTerm() {
		return isExtractedTerm;
	}

	public void setExtractedTerm(boolean isExtractedTerm) {
		this.isExtractedTerm = isExtractedTerm;
	}

	@Override
	public int compareTo(Component other) {
		return form.compareTo(other.form);
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the form, matching compareTo, so two components with the same
		// form are interchangeable in maps and sets whatever their counts.
		return form == null ? 0 : form.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		Component other = (Component) obj;
		return form == null ? other.form == null : form.equals(other.form);
	}

	@Override
	public String toString() {
		return "Comp [name=" + form + "]";
	}
}
