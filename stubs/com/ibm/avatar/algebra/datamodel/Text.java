package com.ibm.avatar.algebra.datamodel;

/**
 * Stand-in for the engine's text value (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph). Holds a string; language tags are not kept.
 */
public class Text
{
	private final String text;

	public Text (String text)
	{
		this.text = text;
	}

	public String getText ()
	{
		return text;
	}

	@Override
	public String toString ()
	{
		return text;
	}
}
