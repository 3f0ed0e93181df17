/*
 * Checked exception for the converter; each constructor passes its message, cause or both straight
 * to Exception and adds no state.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

/**
 * Checked exception of the spsstoaqlconverter package.
 */
public class ConverterException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(Throwable cause) {
		super(cause);
	}

	public ConverterException(String message, Throwable cause) {
		super(message, cause);
	}
}
