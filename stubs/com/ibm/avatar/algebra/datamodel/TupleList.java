package com.ibm.avatar.algebra.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the engine's tuple list (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph): the rows of one view for one document. Each call to
 * iterator() starts again from the first row.
 */
public class TupleList
{
	private final AbstractTupleSchema schema;
	private final List<Tuple> tuples;

	public TupleList (AbstractTupleSchema schema, List<Tuple> tuples)
	{
		this.schema = schema;
		this.tuples = new ArrayList<Tuple> (tuples);
	}

	public AbstractTupleSchema getSchema ()
	{
		return schema;
	}

	public TLIter iterator ()
	{
		return new TLIter (tuples.iterator ());
	}
}
