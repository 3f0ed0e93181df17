/*
 * Checked exception for link building; each constructor passes its message, cause or both straight
 * to Exception and adds no state.
 */
package com.ibm.spss.textanalytics.linkbuilder;

/**
 * Checked exception of the linkbuilder package.
 */
public class LinkBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public LinkBuilderException(String message) {
		super(message);
	}

	public LinkBuilderException(Throwable cause) {
		super(cause);
	}

	public LinkBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
