/*
 * Holder pairing a record id with its text; both are set once by the constructor and only read
 * afterwards.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * One record (document) of an input corpus: its id (a path, a rank, or empty when the source gives
 * none) and its text.
 */
public class Record {
	private String id;
	private String text;

	public Record(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
