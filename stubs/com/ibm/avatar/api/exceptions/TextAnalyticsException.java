package com.ibm.avatar.api.exceptions;

/**
 * Stand-in (replacement written for this project, see com.ibm.avatar.api.OperatorGraph): a
 * compilation, loading or execution failure of the stand-in engine.
 */
public class TextAnalyticsException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TextAnalyticsException (String message)
	{
		super (message);
	}

	public TextAnalyticsException (String message, Throwable cause)
	{
		super (message, cause);
	}
}
