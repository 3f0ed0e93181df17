/*
 * Checked exception for interactive scoring; each constructor passes its message, cause or both
 * straight to Exception and adds no state.
 */
package com.ibm.spss.textanalytics.scoring.api;

/**
 * Checked exception of the api package.
 */
public class InteractiveScoringAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public InteractiveScoringAPIException(String message) {
		super(message);
	}

	public InteractiveScoringAPIException(Throwable cause) {
		super(cause);
	}

	public InteractiveScoringAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
