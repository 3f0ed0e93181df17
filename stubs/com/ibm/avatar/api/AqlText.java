package com.ibm.avatar.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in engine (see OperatorGraph): splits AQL text into tokens and statements, and
 * reads dictionary files.
 */
class AqlText
{
	static final int	ID		= 0;
	static final int	STR		= 1;
	static final int	REGEX	= 2;
	static final int	NUM		= 3;
	static final int	SYM		= 4;

	/**
	 * One token. Identifiers keep their case; a quoted identifier ("x") is an identifier. String
	 * and regex tokens hold their unescaped (string) or raw (regex) contents.
	 */
	static class Tok
	{
		final int		kind;
		final String	text;

		Tok (int kind, String text)
		{
			this.kind = kind;
			this.text = text;
		}

		boolean is (String word)
		{
			return (kind == ID || kind == SYM) && text.equalsIgnoreCase (word);
		}

		@Override
		public String toString ()
		{
			return text;
		}
	}

	/**
	 * Statements of an AQL text, each a list of tokens without its closing ';'. Comments (-- to the
	 * end of the line, and /* ... *&#47;) are dropped.
	 */
	static List<List<Tok>> statements (String aql)
	{
		List<List<Tok>> statements = new ArrayList<List<Tok>> ();
		List<Tok> current = new ArrayList<Tok> ();
		int n = aql.length ();
		int i = 0;
		while (i < n)
		{
			char c = aql.charAt (i);
			if (Character.isWhitespace (c))
			{
				i++;
			}
			else if (c == '-' && i + 1 < n && aql.charAt (i + 1) == '-')
			{
				while (i < n && aql.charAt (i) != '\n')
					i++;
			}
			else if (c == '/' && i + 1 < n && aql.charAt (i + 1) == '*')
			{
				int end = aql.indexOf ("*/", i + 2);
				i = (end < 0 ? n : end + 2);
			}
			else if (c == '\'' || c == '"')
			{
				StringBuilder sb = new StringBuilder ();
				i++;
				while (i < n && aql.charAt (i) != c)
				{
					if (aql.charAt (i) == '\\' && i + 1 < n)
						i++;
					sb.append (aql.charAt (i));
					i++;
				}
				i++;
				current.add (new Tok (c == '\'' ? STR : ID, sb.toString ()));
			}
			else if (c == '/')
			{
				StringBuilder sb = new StringBuilder ();
				i++;
				while (i < n && aql.charAt (i) != '/')
				{
					if (aql.charAt (i) == '\\' && i + 1 < n)
						sb.append (aql.charAt (i++));
					sb.append (aql.charAt (i));
					i++;
				}
				i++;
				current.add (new Tok (REGEX, sb.toString ()));
			}
			else if (Character.isLetter (c) || c == '_')
			{
				int start = i;
				while (i < n && (Character.isLetterOrDigit (aql.charAt (i)) || aql.charAt (i) == '_'))
					i++;
				current.add (new Tok (ID, aql.substring (start, i)));
			}
			else if (Character.isDigit (c))
			{
				int start = i;
				while (i < n && Character.isDigit (aql.charAt (i)))
					i++;
				current.add (new Tok (NUM, aql.substring (start, i)));
			}
			else if (c == ';')
			{
				if (!current.isEmpty ())
					statements.add (current);
				current = new ArrayList<Tok> ();
				i++;
			}
			else
			{
				current.add (new Tok (SYM, String.valueOf (c)));
				i++;
			}
		}
		if (!current.isEmpty ())
			statements.add (current);
		return statements;
	}

	/**
	 * Entries of a dictionary file: one a line, blank lines and lines starting with '#' skipped, a
	 * backslash escapes the next character.
	 */
	static List<String> dictionaryEntries (String content)
	{
		List<String> entries = new ArrayList<String> ();
		for (String line : content.split ("\r?\n|\r"))
		{
			String entry = line.trim ();
			if (entry.isEmpty () || entry.startsWith ("#"))
				continue;
			StringBuilder sb = new StringBuilder ();
			for (int i = 0; i < entry.length (); i++)
			{
				if (entry.charAt (i) == '\\' && i + 1 < entry.length ())
					i++;
				sb.append (entry.charAt (i));
			}
			entries.add (sb.toString ());
		}
		return entries;
	}

	/**
	 * Tokens of a text as [begin, end) offsets: each run of letters and digits, and each other
	 * non-blank character.
	 */
	static List<int []> tokenize (String text)
	{
		List<int []> tokens = new ArrayList<int []> ();
		int n = text.length ();
		int i = 0;
		while (i < n)
		{
			char c = text.charAt (i);
			if (Character.isWhitespace (c))
			{
				i++;
			}
			else if (Character.isLetterOrDigit (c))
			{
				int start = i;
				while (i < n && Character.isLetterOrDigit (text.charAt (i)))
					i++;
				tokens.add (new int [] { start, i });
			}
			else
			{
				tokens.add (new int [] { i, i + 1 });
				i++;
			}
		}
		return tokens;
	}

	/**
	 * Dictionary entries as a trie of lower-cased tokens: entries match whole tokens,
	 * case-insensitively. A node where an entry ends holds a non-null value.
	 */
	static class Trie
	{
		final Map<String, Trie>	next	= new HashMap<String, Trie> ();
		String					value;

		void add (String entry, String value)
		{
			Trie node = this;
			for (int [] t : tokenize (entry))
			{
				String token = entry.substring (t[0], t[1]).toLowerCase ();
				if (!node.next.containsKey (token))
					node.next.put (token, new Trie ());
				node = node.next.get (token);
			}
			if (node != this && node.value == null)
				node.value = value;
		}

		/**
		 * The indexes j such that tokens i..j of the text hold an entry, shortest first.
		 */
		List<Integer> ends (String text, List<int []> tokens, int i)
		{
			List<Integer> ends = new ArrayList<Integer> ();
			Trie node = this;
			for (int j = i; j < tokens.size () && node != null; j++)
			{
				node = node.next.get (text.substring (tokens.get (j)[0], tokens.get (j)[1]).toLowerCase ());
				if (node != null && node.value != null)
					ends.add (j);
			}
			return ends;
		}
	}
}
