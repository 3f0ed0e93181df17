/*
 * Checked exception of the cluster builder package, with constructors taking a message, a cause,
 * or both, which callers must catch or declare.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

/**
 * Checked exception of the clusterbuilder package.
 */
public class ClusterBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ClusterBuilderException(String message) {
		super(message);
	}

	public ClusterBuilderException(Throwable cause) {
		super(cause);
	}

	public ClusterBuilderException(String message, Throwable cause) {
		super(message, cause);
	}
}
