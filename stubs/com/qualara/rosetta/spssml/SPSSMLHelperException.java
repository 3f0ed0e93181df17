/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes.
 */
package com.qualara.rosetta.spssml;

/**
 * Checked exception of the SPSSML reader and helpers: parse and I/O errors end in it.
 */
public class SPSSMLHelperException extends Exception {

	private static final long serialVersionUID = 1L;

	public SPSSMLHelperException(String message) {
		super(message);
	}

	public SPSSMLHelperException(Throwable cause) {
		super(cause);
	}

	public SPSSMLHelperException(String message, Throwable cause) {
		super(message, cause);
	}
}
