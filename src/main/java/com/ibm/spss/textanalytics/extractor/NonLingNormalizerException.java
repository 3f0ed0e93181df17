/*
 * Plain checked exception carrying a message, a cause or both; normalize declares it, so its
 * callers must catch or declare it.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * Checked exception of the extractor package.
 */
public class NonLingNormalizerException extends Exception {

	private static final long serialVersionUID = 1L;

	public NonLingNormalizerException(String message) {
		super(message);
	}

	public NonLingNormalizerException(Throwable cause) {
		super(cause);
	}

	public NonLingNormalizerException(String message, Throwable cause) {
		super(message, cause);
	}
}
