/*
 * Defines a checked exception that carries a message, an underlying cause or both. Because it
 * extends Exception, every caller must catch it or declare it.
 */
package com.ibm.spss.textanalytic;

/**
 * Checked exception of the textanalytic package.
 */
public class ResourceProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ResourceProviderException(String message) {
		super(message);
	}

	public ResourceProviderException(Throwable cause) {
		super(cause);
	}

	public ResourceProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
