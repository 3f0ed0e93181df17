package com.ibm.avatar.algebra.util.lang;

/**
 * Stand-in (replacement written for this project, see com.ibm.avatar.api.OperatorGraph): the
 * document language codes this project passes, plus "auto" for a corpus of unknown language. The
 * stand-in identifies no language and treats every code the same way.
 */
public enum LangCode
{
	auto, de, en, es, fr, it, jp, nl, pt;

	/**
	 * Case-insensitive; an unknown code throws IllegalArgumentException.
	 */
	public static LangCode strToLangCode (String code)
	{
		return valueOf (code.trim ().toLowerCase ());
	}
}
