/*
 * Checked exception of the grouping code, created with a message, a cause or both, as the load
 * handlers do when wrapping failures.
 */
package com.ibm.spss.textanalytics.grouping;

/**
 * Checked exception of the grouping package.
 */
public class GrouperException extends Exception {

	private static final long serialVersionUID = 1L;

	public GrouperException(String message) {
		super(message);
	}

	public GrouperException(Throwable cause) {
		super(cause);
	}

	public GrouperException(String message, Throwable cause) {
		super(message, cause);
	}
}
