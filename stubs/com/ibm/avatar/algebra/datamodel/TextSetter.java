package com.ibm.avatar.algebra.datamodel;

import com.ibm.avatar.algebra.util.lang.LangCode;

/**
 * Stand-in for the engine's text field setter (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph). The language code is accepted and not kept: the stand-in
 * does the same work for every language.
 */
public class TextSetter
{
	private final int index;

	TextSetter (int index)
	{
		this.index = index;
	}

	public void setVal (Tuple tuple, String text, LangCode lang)
	{
		setVal (tuple, text);
	}

	public void setVal (Tuple tuple, String text)
	{
		tuple.values[index] = (text == null ? null : new Text (text));
	}
}
