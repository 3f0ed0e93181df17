/*
 * Plain checked exception carrying a message, a cause or both, passed unchanged to Exception.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * Checked exception of the extractor package.
 */
public class ExtractorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExtractorException(String message) {
		super(message);
	}

	public ExtractorException(Throwable cause) {
		super(cause);
	}

	public ExtractorException(String message, Throwable cause) {
		super(message, cause);
	}
}
