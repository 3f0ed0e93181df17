/*
 * Checked exception of the category package, with the usual constructors taking a message, a
 * cause, or both, which callers must catch or declare.
 */
package com.ibm.spss.textanalytics.category;

/**
 * Checked exception of the category package.
 */
public class DescriptorParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DescriptorParseException(String message) {
		super(message);
	}

	public DescriptorParseException(Throwable cause) {
		super(cause);
	}

	public DescriptorParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
