package com.ibm.avatar.algebra.datamodel;

import com.ibm.avatar.algebra.exceptions.FieldNotFoundException;

/**
 * Stand-in for the engine's tuple schema (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph): field names and types, and accessors by field name. An
 * unknown field name throws FieldNotFoundException.
 */
public abstract class AbstractTupleSchema
{
	final String [] names;
	final FieldType [] types;

	protected AbstractTupleSchema (String [] names, FieldType [] types)
	{
		this.names = names;
		this.types = types;
	}

	int indexOf (String name)
	{
		for (int i = 0; i < names.length; i++)
			if (names[i].equals (name))
				return i;
		throw new FieldNotFoundException (name);
	}

	public boolean containsField (String name)
	{
		for (String n : names)
			if (n.equals (name))
				return true;
		return false;
	}

	public FieldType getFieldTypeByName (String name)
	{
		return types[indexOf (name)];
	}

	public FieldGetter<Span> spanAcc (String name)
	{
		return new FieldGetter<Span> (indexOf (name));
	}

	public FieldGetter<Text> textAcc (String name)
	{
		return new FieldGetter<Text> (indexOf (name));
	}

	public FieldGetter<Integer> intAcc (String name)
	{
		return new FieldGetter<Integer> (indexOf (name));
	}

	@SuppressWarnings ("rawtypes")
	public FieldGetter<ScalarList> scalarListAcc (String name)
	{
		return new FieldGetter<ScalarList> (indexOf (name));
	}
}
