/*
 * Pairs a component's original text with its normalized text, plus a comparator ordering pairs by
 * normalized form, then original.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.Comparator;

/**
 * A term component in its original form together with its normalized form.
 */
public class NormalizedAndOrigForm {

	/**
	 * Ordered by descending normalized form; equal normalized forms by descending original form.
	 */
	public static final Comparator<NormalizedAndOrigForm> BY_DESCENDING_NORMALIZED_FORM = new Comparator<NormalizedAndOrigForm>() {
		@Override
		public int compare(NormalizedAndOrigForm f1, NormalizedAndOrigForm f2) {
			// Comparing f2 to f1 reverses natural order: "b" sorts before "a", and with equal
			// normalized forms, original "x" sorts before "X".
			int val = f2.normalized.compareTo(f1.normalized);
			return val != 0 ? val : f2.original.compareTo(f1.original);
		}
	};

	private final String original;
	private final String normalized;

	public NormalizedAndOrigForm(String original, String normalized) {
		this.original = original;
		this.normalized = normalized;
	}

	public String getNormalized() {
		return normalized;
	}

	@Override
	public String toString() {
		return original + "=>" + normalized;
	}
}
