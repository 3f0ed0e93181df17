/*
 * Checked exception with a message, a cause or both; each constructor hands its arguments straight
 * to Exception.
 */
package com.ibm.spss.textanalytics.catbuilder.api;

/**
 * Checked exception of the api package.
 */
public class CategoryAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public CategoryAPIException(String message) {
		super(message);
	}

	public CategoryAPIException(Throwable cause) {
		super(cause);
	}

	public CategoryAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
