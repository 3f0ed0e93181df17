/*
 * Checked exception of the cluster API package, with constructors taking a message, a cause, or
 * both, which callers must catch or declare.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

/**
 * Checked exception of the api package.
 */
public class ClusterAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClusterAPIException(String message) {
		super(message);
	}

	public ClusterAPIException(Throwable cause) {
		super(cause);
	}

	public ClusterAPIException(String message, Throwable cause) {
		super(message, cause);
	}
}
