/*
 * Checked exception for parameter handling; each constructor passes its message, cause or both
 * straight to Exception and adds no state.
 */
package com.ibm.spss.textanalytics.parameters;

/**
 * Checked exception of the parameters package.
 */
public class ParameterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParameterException(String message) {
		super(message);
	}

	public ParameterException(Throwable cause) {
		super(cause);
	}

	public ParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
