package com.ibm.avatar.algebra.datamodel;

/**
 * Stand-in for the engine's tuple (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph): one row of field values, read and written through
 * FieldGetter and TextSetter.
 */
public class Tuple
{
	final Object [] values;

	public Tuple (Object [] values)
	{
		this.values = values;
	}
}
