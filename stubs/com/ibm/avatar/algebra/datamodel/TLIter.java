package com.ibm.avatar.algebra.datamodel;

import java.util.Iterator;

/**
 * Stand-in for the engine's tuple list iterator (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph).
 */
public class TLIter
{
	private final Iterator<Tuple> it;

	TLIter (Iterator<Tuple> it)
	{
		this.it = it;
	}

	public boolean hasNext ()
	{
		return it.hasNext ();
	}

	public Tuple next ()
	{
		return it.next ();
	}
}
