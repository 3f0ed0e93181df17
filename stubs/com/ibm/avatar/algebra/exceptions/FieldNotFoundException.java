package com.ibm.avatar.algebra.exceptions;

/**
 * Stand-in (replacement written for this project, see com.ibm.avatar.api.OperatorGraph): a field
 * name that the schema does not hold.
 */
public class FieldNotFoundException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public FieldNotFoundException (String fieldName)
	{
		super ("Field not found: " + fieldName);
	}
}
