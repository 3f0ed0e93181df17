package com.ibm.avatar.algebra.util.tokenize;

import com.ibm.avatar.api.exceptions.TextAnalyticsException;

/**
 * Stand-in (replacement written for this project, see com.ibm.avatar.api.OperatorGraph): the
 * tokenizer choice handed to compilation and loading. The stand-in has a single tokenizer (runs
 * of letters and digits, and each other non-blank character), so both kinds tokenize alike.
 */
public abstract class TokenizerConfig
{
	public static class Standard extends TokenizerConfig
	{
	}

	public static class Multilingual extends TokenizerConfig
	{
		public Multilingual () throws TextAnalyticsException
		{
		}
	}
}
