package com.ibm.avatar.algebra.datamodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the engine's list value (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph): the values gathered by the AQL List() aggregate.
 */
public class ScalarList<T> implements Iterable<T>
{
	private final List<T> values;

	public ScalarList (List<T> values)
	{
		this.values = new ArrayList<T> (values);
	}

	@Override
	public Iterator<T> iterator ()
	{
		return values.iterator ();
	}
}
