/*
 * Plain checked exception carrying a message, a cause or both, passed unchanged to Exception, so
 * callers must catch or declare it.
 */
package com.ibm.spss.textanalytics.datadisplay;

/**
 * Checked exception of the datadisplay package.
 */
public class DataDisplayAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataDisplayAPIException(String message) {
		super(message);
	}

	public DataDisplayAPIException(Throwable cause) {
		super(cause);
	}

	public DataDisplayAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
