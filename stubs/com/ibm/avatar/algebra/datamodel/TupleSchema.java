package com.ibm.avatar.algebra.datamodel;

/**
 * Stand-in for the engine's tuple schema (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph), also used for the document schema (label, text).
 */
public class TupleSchema extends AbstractTupleSchema
{
	public TupleSchema (String [] names, FieldType [] types)
	{
		super (names, types);
	}

	public TextSetter textSetter (String name)
	{
		return new TextSetter (indexOf (name));
	}

	public String getFieldNameByIx (int ix)
	{
		return names[ix];
	}

	public Tuple createTup ()
	{
		return new Tuple (new Object [names.length]);
	}
}
