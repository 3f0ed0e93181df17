/*
 * Lists the spans of text to which a co-occurrence count can be limited.
 */
package com.ibm.spss.textanalytics;

/**
 * The unit of text inside which co-occurrences are counted.
 */
public enum TextUnit {
	DOCUMENT,
	SENTENCE,
	PARAGRAPH,
	LINE
}
