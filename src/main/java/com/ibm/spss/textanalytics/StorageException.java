/*
 * A checked exception built from a message, a cause or both. Since it extends Exception, callers
 * must catch it or declare it.
 */
package com.ibm.spss.textanalytics;

/**
 * Checked exception of the textanalytics package.
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
