package com.ibm.avatar.algebra.datamodel;

/**
 * Stand-in for the engine's field type (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph). Only the kinds of values the stand-in produces exist.
 */
public class FieldType
{
	public static final FieldType	TEXT		= new FieldType (false);
	public static final FieldType	SPAN		= new FieldType (true);
	public static final FieldType	INTEGER		= new FieldType (false);
	public static final FieldType	BOOLEAN		= new FieldType (false);
	public static final FieldType	SCALAR_LIST	= new FieldType (false);

	private final boolean isSpan;

	private FieldType (boolean isSpan)
	{
		this.isSpan = isSpan;
	}

	public boolean getIsSpan ()
	{
		return isSpan;
	}

	/**
	 * The type of a value; null and unknown values count as text.
	 */
	public static FieldType of (Object value)
	{
		if (value instanceof Span)
			return SPAN;
		if (value instanceof Integer)
			return INTEGER;
		if (value instanceof Boolean)
			return BOOLEAN;
		if (value instanceof ScalarList)
			return SCALAR_LIST;
		return TEXT;
	}
}
