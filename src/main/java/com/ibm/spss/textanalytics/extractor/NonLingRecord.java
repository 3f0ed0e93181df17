/*
 * Mutable holder that init fills from string fields and toString prints back as one
 * comma-separated line.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * One non-linguistic entity (date, currency, percent, ...) found in a document: its text, offsets,
 * language and type name.
 */
public class NonLingRecord {
	private String nonling;
	private String lang;
	private String typeName;
	private int offsetBegin;
	private int offsetEnd;

	/**
	 * If an offset fails to parse, the error is printed and that offset keeps its previous value.
	 */
	public void init(String nonling, String offsetBegin, String offsetEnd, String lang, String typeName) {
		this.nonling = nonling;
		this.lang = lang;
		this.typeName = typeName;
		try {
			// The begin offset is parsed first, so if only the end fails, begin is already
			// updated, e.g. ("5", "x") sets begin to 5 and leaves end unchanged (0 on a new
			// record).
			this.offsetBegin = Integer.parseInt(offsetBegin);
			this.offsetEnd = Integer.parseInt(offsetEnd);
		} catch (NumberFormatException e) {
			System.err.println("NonLingRecord format error: " + nonling + "," + offsetBegin + "," + offsetEnd + "," + typeName);
		}
	}

	@Override
	public String toString() {
		// Fields come in the order text, begin, end, language, type, with no quoting applied.
		return nonling + "," + offsetBegin + "," + offsetEnd + "," + lang + "," + typeName;
	}
}
