/*
 * Extends Record with one flag, fixed at construction and exposed read-only, that marks a
 * repository document which yielded no extraction.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * A record read back from an extraction repository. isEmpty is true when the document had no term
 * vector, that is when nothing was extracted from it.
 */
public class RecordLucene extends Record {
	private boolean isEmpty;

	public RecordLucene(String id, String text, boolean isEmpty) {
		super(id, text);
		this.isEmpty = isEmpty;
	}

	public boolean isEmpty() {
		return isEmpty;
	}
}
