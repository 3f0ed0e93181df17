/*
 * Checked exception that carries a message, a cause or both; each constructor hands its arguments
 * straight to Exception.
 */
package com.ibm.spss.textanalytics.catbuilder;

/**
 * Checked exception of the catbuilder package.
 */
public class CategoryBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public CategoryBuilderException(String message) {
		super(message);
	}

	public CategoryBuilderException(Throwable cause) {
		super(cause);
	}

	public CategoryBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
