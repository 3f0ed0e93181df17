package com.ibm.avatar.algebra.datamodel;

/**
 * Stand-in for the engine's field accessor (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph). Returns the value at one position of a tuple, or null.
 */
public class FieldGetter<T>
{
	private final int index;

	FieldGetter (int index)
	{
		this.index = index;
	}

	@SuppressWarnings ("unchecked")
	public T getVal (Tuple tuple)
	{
		return (T) tuple.values[index];
	}
}
