package com.ibm.avatar.algebra.datamodel;

/**
 * Stand-in for the engine's span (replacement written for this project, see
 * com.ibm.avatar.api.OperatorGraph): a [begin, end) character range of a document text.
 */
public class Span
{
	private final String docText;
	private final int begin;
	private final int end;

	public Span (String docText, int begin, int end)
	{
		this.docText = docText;
		this.begin = begin;
		this.end = end;
	}

	public String getText ()
	{
		return docText.substring (begin, end);
	}

	public int getBegin ()
	{
		return begin;
	}

	public int getEnd ()
	{
		return end;
	}

	@Override
	public String toString ()
	{
		return getText ();
	}
}
