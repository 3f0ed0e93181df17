/*
 * A checked exception built from a message, a wrapped cause or both. Callers must handle it or
 * declare it.
 */
package com.ibm.spss.textanalytics;

/**
 * Checked exception of the textanalytics package.
 */
public class TAQueryParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public TAQueryParserException(String message) {
		super(message);
	}

	public TAQueryParserException(Throwable cause) {
		super(cause);
	}

	public TAQueryParserException(String message, Throwable cause) {
		super(message, cause);
	}
}
