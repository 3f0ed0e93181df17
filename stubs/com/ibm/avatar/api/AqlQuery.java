package com.ibm.avatar.api;

import com.ibm.avatar.algebra.datamodel.ScalarList;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.api.AqlText.Tok;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in engine (see OperatorGraph): parses and evaluates view bodies of the shapes
 * this project's converters and templates write: "select ... from v1 X1, v2 X2 where ...
 * consolidate on ... [using '...'] [with priority from ...]", "union all" of such queries,
 * "extract dictionary / dictionaries ... on X.col as name from V X", tables, the aggregates Count
 * and List, and the functions Equals, Not, Or, And (also infix "and"/"or"), GetText, ToLowerCase,
 * MatchesDict, MatchesRegex, LeftContext, RightContext, udf.matchesRegex, udf.uniq and
 * udf.concatLists. Other extract statements (regex, split, pattern, parts of speech) give an empty
 * view; "group by" and other functions are not evaluated (an unknown function fails only when it
 * is applied to a row).
 */
class AqlQuery
{
	/** A relation: column names and rows. */
	static class Rel
	{
		final String []			names;
		final List<Object []>	rows	= new ArrayList<Object []> ();

		Rel (String [] names)
		{
			this.names = names;
		}

		int column (String name)
		{
			for (int i = 0; i < names.length; i++)
				if (names[i].equals (name))
					return i;
			return -1;
		}
	}

	/** What a query reads: views and tables by name, dictionaries by name, the document text. */
	interface Views
	{
		Rel view (String name) throws TextAnalyticsException;

		AqlText.Trie dictionary (String name) throws TextAnalyticsException;

		String text ();
	}

	/** A query node. */
	static abstract class Node
	{
		abstract Rel eval (Views views) throws TextAnalyticsException;
	}

	static class Empty extends Node
	{
		@Override
		Rel eval (Views views)
		{
			return new Rel (new String [0]);
		}
	}

	static class Union extends Node
	{
		final List<Node> parts = new ArrayList<Node> ();

		@Override
		Rel eval (Views views) throws TextAnalyticsException
		{
			Rel result = null;
			// Parts are appended with no check that their columns agree, unlike AQL, which rejects
			// a union all whose operands have different schemas. The result takes its column names
			// from the first part that has any, so an empty part (such as an extract this engine
			// leaves unevaluated) does not blank the names.
			for (Node part : parts)
			{
				Rel rel = part.eval (views);
				if (result == null || result.names.length == 0)
				{
					Rel named = new Rel (rel.names);
					if (result != null)
						named.rows.addAll (result.rows);
					result = named;
				}
				result.rows.addAll (rel.rows);
			}
			return result;
		}
	}

	/** extract [items,] dictionary D | dictionaries D1 and D2 ... on X.col as name from V X */
	static class Extract extends Node
	{
		final List<Item>	items	= new ArrayList<Item> ();
		final List<String>	dictionaries	= new ArrayList<String> ();
		Expr				on;
		String				as;
		From				from;

		@Override
		Rel eval (Views views) throws TextAnalyticsException
		{
			Binding env = new Binding (views);
			env.aliases.add (from.alias);
			env.rels.add (from.view != null ? views.view (from.view) : from.query.eval (views));
			String [] names = new String [items.size () + 1];
			for (int i = 0; i < items.size (); i++)
				names[i] = items.get (i).alias != null ? items.get (i).alias : ((Col) items.get (i).expr).name;
			names[items.size ()] = as;
			Rel result = new Rel (names);
			String text = views.text ();
			for (Object [] r : env.rels.get (0).rows)
			{
				env.row = new Object [][] { r };
				Object target = on.eval (env);
				if (!(target instanceof Span))
					continue;
				Span span = (Span) target;
				List<int []> tokens = AqlText.tokenize (span.getText ());
				for (int [] t : tokens)
				{
					t[0] += span.getBegin ();
					t[1] += span.getBegin ();
				}
				for (int i = 0; i < tokens.size (); i++)
				{
					Set<Integer> ends = new java.util.TreeSet<Integer> ();
					for (String dictionary : dictionaries)
						ends.addAll (views.dictionary (dictionary).ends (text, tokens, i));
					for (int j : ends)
					{
						Object [] out = new Object [names.length];
						for (int k = 0; k < items.size (); k++)
							out[k] = items.get (k).expr.eval (env);
						out[items.size ()] = new Span (text, tokens.get (i)[0], tokens.get (j)[1]);
						result.rows.add (out);
					}
				}
			}
			return result;
		}
	}

	static class From
	{
		String	view;
		Node	query;
		String	alias;
	}

	static class Item
	{
		Expr	expr;
		String	alias;
	}

	static class Select extends Node
	{
		final List<Item>	items	= new ArrayList<Item> ();
		final List<From>	froms	= new ArrayList<From> ();
		Expr				where;
		Expr				consolidateOn;
		String				consolidateHow	= "ContainedWithin";
		Expr				priority;
		boolean				descending;

		@Override
		Rel eval (Views views) throws TextAnalyticsException
		{
			Binding env = new Binding (views);
			for (From from : froms)
			{
				env.aliases.add (from.alias);
				env.rels.add (from.view != null ? views.view (from.view) : from.query.eval (views));
			}
			List<Object [][]> rows = new ArrayList<Object [][]> ();
			product (env, 0, new Object [froms.size ()][], rows);

			List<String> names = new ArrayList<String> ();
			List<Expr> exprs = new ArrayList<Expr> ();
			boolean aggregate = false;
			for (Item item : items)
			{
				if (item.expr instanceof Star)
				{
					for (int f = 0; f < env.rels.size (); f++)
						for (int c = 0; c < env.rels.get (f).names.length; c++)
						{
							names.add (env.rels.get (f).names[c]);
							exprs.add (new Col (env.aliases.get (f), env.rels.get (f).names[c]));
						}
					continue;
				}
				names.add (item.alias != null ? item.alias
						: item.expr instanceof Col ? ((Col) item.expr).name : "col" + names.size ());
				exprs.add (item.expr);
				aggregate |= item.expr.hasAggregate ();
			}

			Rel result = new Rel (names.toArray (new String [names.size ()]));
			if (aggregate)
			{
				Object [] out = new Object [exprs.size ()];
				for (int i = 0; i < exprs.size (); i++)
					out[i] = exprs.get (i).evalAggregate (env, rows);
				result.rows.add (out);
				return result;
			}
			if (consolidateOn != null)
				rows = consolidate (env, rows);
			for (Object [][] row : rows)
			{
				env.row = row;
				Object [] out = new Object [exprs.size ()];
				for (int i = 0; i < exprs.size (); i++)
					out[i] = exprs.get (i).eval (env);
				result.rows.add (out);
			}
			return result;
		}

		private void product (Binding env, int f, Object [][] row, List<Object [][]> rows) throws TextAnalyticsException
		{
			if (f == row.length)
			{
				env.row = row;
				if (where == null || Boolean.TRUE.equals (where.eval (env)))
					rows.add (row.clone ());
				return;
			}
			for (Object [] r : env.rels.get (f).rows)
			{
				row[f] = r;
				product (env, f + 1, row, rows);
			}
		}

		/**
		 * Span values: ContainedWithin (the default) drops the rows whose span lies within another
		 * row's span, LeftToRight keeps from the left the longest spans that do not overlap (at
		 * equal spans the row of lowest priority value, or highest when descending), ExactMatch
		 * keeps one row per span. Other values: one row per value. Rows come out in ascending begin
		 * offset.
		 */
		private List<Object [][]> consolidate (Binding env, List<Object [][]> rows) throws TextAnalyticsException
		{
			final List<Object []> keyed = new ArrayList<Object []> ();
			boolean spans = true;
			for (Object [][] row : rows)
			{
				env.row = row;
				Object value = consolidateOn.eval (env);
				Object rank = (priority == null ? null : priority.eval (env));
				spans &= value instanceof Span;
				keyed.add (new Object [] { row, value, rank });
			}
			List<Object [][]> result = new ArrayList<Object [][]> ();
			if (!spans)
			{
				Set<String> seen = new LinkedHashSet<String> ();
				for (Object [] k : keyed)
					if (seen.add (Call.text (k[1])))
						result.add ((Object [][]) k[0]);
				return result;
			}
			java.util.Collections.sort (keyed, new java.util.Comparator<Object []> ()
			{
				@Override
				public int compare (Object [] a, Object [] b)
				{
					Span x = (Span) a[1], y = (Span) b[1];
					if (x.getBegin () != y.getBegin ())
						return x.getBegin () - y.getBegin ();
					if (x.getEnd () != y.getEnd ())
						return y.getEnd () - x.getEnd ();
					int c = rank (a[2]) - rank (b[2]);
					return descending ? -c : c;
				}
			});
			int lastEnd = -1;
			Span last = null;
			for (Object [] k : keyed)
			{
				Span span = (Span) k[1];
				boolean same = last != null && last.getBegin () == span.getBegin () && last.getEnd () == span.getEnd ();
				if (same)
					continue;
				// Only LeftToRight and ContainedWithin are applied. Other AQL policies, such as
				// NotContainedWithin or ContainsButNotEqual, drop only rows whose span equals the
				// last kept span, so they keep rows that AQL would remove.
				if (consolidateHow.equalsIgnoreCase ("LeftToRight") && span.getBegin () < lastEnd)
					continue;
				if (consolidateHow.equalsIgnoreCase ("ContainedWithin") && span.getEnd () <= lastEnd)
					continue;
				result.add ((Object [][]) k[0]);
				last = span;
				lastEnd = Math.max (lastEnd, span.getEnd ());
			}
			return result;
		}

		private static int rank (Object value)
		{
			return value instanceof Integer ? (Integer) value : 0;
		}
	}

	/** The from items of a select and the current row of each. */
	static class Binding
	{
		final Views			views;
		final List<String>	aliases	= new ArrayList<String> ();
		final List<Rel>		rels	= new ArrayList<Rel> ();
		Object [][]			row;

		Binding (Views views)
		{
			this.views = views;
		}
	}

	static abstract class Expr
	{
		abstract Object eval (Binding env) throws TextAnalyticsException;

		boolean hasAggregate ()
		{
			return false;
		}

		/** Outside aggregates, an expression of an aggregating select reads the first row. */
		Object evalAggregate (Binding env, List<Object [][]> rows) throws TextAnalyticsException
		{
			if (rows.isEmpty ())
				return null;
			env.row = rows.get (0);
			return eval (env);
		}
	}

	static class Lit extends Expr
	{
		final Object value;

		Lit (Object value)
		{
			this.value = value;
		}

		@Override
		Object eval (Binding env)
		{
			return value;
		}

		@Override
		Object evalAggregate (Binding env, List<Object [][]> rows)
		{
			return value;
		}
	}

	static class Star extends Expr
	{
		@Override
		Object eval (Binding env)
		{
			return Boolean.TRUE;
		}
	}

	static class Col extends Expr
	{
		final String	alias;
		final String	name;

		Col (String alias, String name)
		{
			this.alias = alias;
			this.name = name;
		}

		@Override
		Object eval (Binding env) throws TextAnalyticsException
		{
			int f = env.aliases.indexOf (alias);
			int c = (f < 0 ? -1 : env.rels.get (f).column (name));
			if (c < 0)
				throw new TextAnalyticsException ("Unknown column " + alias + "." + name);
			return env.row[f][c];
		}
	}

	static class Call extends Expr
	{
		/** The regular expressions compiled so far, by flag and text. */
		private static final java.util.Map<String, java.util.regex.Pattern>	PATTERNS	=
				new java.util.concurrent.ConcurrentHashMap<String, java.util.regex.Pattern> ();

		final String		name;
		final List<Expr>	args	= new ArrayList<Expr> ();

		Call (String name)
		{
			this.name = name.toLowerCase ();
		}

		boolean isAggregate ()
		{
			return name.equals ("count") || name.equals ("list");
		}

		@Override
		boolean hasAggregate ()
		{
			if (isAggregate ())
				return true;
			for (Expr arg : args)
				if (arg.hasAggregate ())
					return true;
			return false;
		}

		@Override
		Object evalAggregate (Binding env, List<Object [][]> rows) throws TextAnalyticsException
		{
			if (isAggregate ())
			{
				List<Object> values = new ArrayList<Object> ();
				for (Object [][] row : rows)
				{
					env.row = row;
					Object value = args.get (0).eval (env);
					if (value != null)
						values.add (value instanceof Span ? new Text (((Span) value).getText ()) : value);
				}
				if (name.equals ("count"))
					return values.size ();
				return new ScalarList<Object> (values);
			}
			if (!hasAggregate ())
				return super.evalAggregate (env, rows);
			Object [] values = new Object [args.size ()];
			for (int i = 0; i < values.length; i++)
				values[i] = args.get (i).evalAggregate (env, rows);
			return apply (env, values);
		}

		@Override
		Object eval (Binding env) throws TextAnalyticsException
		{
			Object [] values = new Object [args.size ()];
			for (int i = 0; i < values.length; i++)
				values[i] = args.get (i).eval (env);
			return apply (env, values);
		}

		private Object apply (Binding env, Object [] v) throws TextAnalyticsException
		{
			Object last = v.length == 0 ? null : v[v.length - 1];
			if (name.equals ("matchesdict"))
			{
				if (last == null)
					return false;
				// Only the first argument (the dictionary) and the last (the text) are read. A
				// flags argument between them is ignored, so an 'Exact' flag still matches
				// case-insensitively here, unlike AQL.
				String s = text (last);
				List<int []> tokens = AqlText.tokenize (s);
				return !tokens.isEmpty () && env.views.dictionary (text (v[0])).ends (s, tokens, 0).contains (tokens.size () - 1);
			}
			if (name.equals ("matchesregex") || name.equals ("udf.matchesregex"))
			{
				if (last == null || v[0] == null)
					return false;
				// Only CASE_INSENSITIVE is read from the flags string. Other AQL regex flags, such
				// as DOTALL or MULTILINE, are ignored here.
				boolean ignoreCase = v.length > 2 && text (v[1]).toUpperCase ().contains ("CASE_INSENSITIVE");
				String key = (ignoreCase ? "i" : "c") + text (v[0]);
				java.util.regex.Pattern pattern = PATTERNS.get (key);
				if (pattern == null)
				{
					pattern = java.util.regex.Pattern.compile (text (v[0]),
							ignoreCase ? java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.UNICODE_CASE : 0);
					PATTERNS.put (key, pattern);
				}
				java.util.regex.Matcher m = pattern.matcher (text (last));
				return name.equals ("matchesregex") ? m.matches () : m.find ();
			}
			if (name.equals ("leftcontext") || name.equals ("rightcontext"))
			{
				if (!(v[0] instanceof Span))
					return null;
				Span span = (Span) v[0];
				int size = (Integer) v[1];
				String text = env.views.text ();
				if (name.equals ("leftcontext"))
					return new Span (text, Math.max (0, span.getBegin () - size), span.getBegin ());
				return new Span (text, span.getEnd (), Math.min (text.length (), span.getEnd () + size));
			}
			if (name.equals ("equals"))
				return equal (v[0], v[1]);
			if (name.equals ("not"))
				return !Boolean.TRUE.equals (v[0]);
			if (name.equals ("or") || name.equals ("and"))
			{
				boolean or = name.equals ("or");
				for (Object b : v)
					if (Boolean.TRUE.equals (b) == or)
						return or;
				return !or;
			}
			if (name.equals ("gettext"))
				return v[0] == null ? null : new Text (text (v[0]));
			if (name.equals ("tolowercase"))
				return v[0] == null ? null : new Text (text (v[0]).toLowerCase ());
			if (name.equals ("udf.uniq") || name.equals ("udf.concatlists"))
			{
				List<Object> values = new ArrayList<Object> ();
				Set<String> seen = new LinkedHashSet<String> ();
				for (Object list : v)
					if (list instanceof ScalarList)
						for (Object o : (ScalarList<?>) list)
							if (name.equals ("udf.concatlists") || seen.add (text (o)))
								values.add (o);
				return new ScalarList<Object> (values);
			}
			throw new TextAnalyticsException ("Function " + name + " is not evaluated by the stand-in engine");
		}

		private static boolean equal (Object a, Object b)
		{
			if (a == null || b == null)
				return false;
			if (a instanceof Span && b instanceof Span)
				return ((Span) a).getBegin () == ((Span) b).getBegin () && ((Span) a).getEnd () == ((Span) b).getEnd ();
			return text (a).equals (text (b));
		}

		static String text (Object value)
		{
			if (value instanceof Span)
				return ((Span) value).getText ();
			if (value instanceof Text)
				return ((Text) value).getText ();
			return String.valueOf (value);
		}
	}

	// ---------------------------------------------------------------- parser

	private final List<Tok>	toks;
	private int				pos;

	private AqlQuery (List<Tok> toks)
	{
		this.toks = toks;
	}

	/**
	 * Parses a view body (the tokens after "create view N as").
	 */
	static Node parse (List<Tok> body) throws TextAnalyticsException
	{
		AqlQuery parser = new AqlQuery (body);
		Node node = parser.query ();
		if (parser.pos != body.size ())
			throw new TextAnalyticsException ("Unexpected '" + body.get (parser.pos) + "' in view body");
		return node;
	}

	private boolean at (String word)
	{
		return pos < toks.size () && toks.get (pos).is (word);
	}

	private Tok next () throws TextAnalyticsException
	{
		if (pos >= toks.size ())
			throw new TextAnalyticsException ("Unexpected end of view body");
		return toks.get (pos++);
	}

	private void expect (String word) throws TextAnalyticsException
	{
		Tok t = next ();
		if (!t.is (word))
			throw new TextAnalyticsException ("Expected '" + word + "' but found '" + t + "'");
	}

	private Node query () throws TextAnalyticsException
	{
		Union union = new Union ();
		union.parts.add (term ());
		while (at ("union"))
		{
			pos++;
			expect ("all");
			union.parts.add (term ());
		}
		return union.parts.size () == 1 ? union.parts.get (0) : union;
	}

	private Node term () throws TextAnalyticsException
	{
		if (at ("("))
		{
			pos++;
			Node node = query ();
			expect (")");
			return node;
		}
		if (at ("select"))
			return select ();
		if (at ("extract"))
		{
			int start = pos;
			Node extract = extract ();
			if (extract != null)
				return extract;
			pos = start;
		}
		// other extract statements and anything else: skipped up to the end of the enclosing query
		int depth = 0;
		while (pos < toks.size () && !(depth == 0 && (at (")") || at ("union"))))
		{
			depth += at ("(") ? 1 : at (")") ? -1 : 0;
			pos++;
		}
		return new Empty ();
	}

	private Node select () throws TextAnalyticsException
	{
		expect ("select");
		Select select = new Select ();
		do
		{
			Item item = new Item ();
			item.expr = expr ();
			if (at ("as"))
			{
				pos++;
				item.alias = next ().text;
			}
			select.items.add (item);
		}
		while (at (",") && ++pos > 0);
		expect ("from");
		do
		{
			From from = new From ();
			if (at ("("))
			{
				pos++;
				from.query = query ();
				expect (")");
			}
			else
				from.view = qualifiedName ();
			boolean aliased = pos < toks.size () && toks.get (pos).kind == AqlText.ID;
			for (String keyword : new String [] { "where", "consolidate", "group", "union", "order", "limit", "having" })
				aliased &= !at (keyword);
			from.alias = aliased ? next ().text : from.view;
			select.froms.add (from);
		}
		while (at (",") && ++pos > 0);
		if (at ("where"))
		{
			pos++;
			select.where = expr ();
		}
		if (at ("group"))
			throw new TextAnalyticsException ("group by is not evaluated by the stand-in engine");
		if (at ("consolidate"))
		{
			pos++;
			expect ("on");
			select.consolidateOn = expr ();
			if (at ("using"))
			{
				pos++;
				select.consolidateHow = next ().text;
			}
			if (at ("with"))
			{
				pos++;
				expect ("priority");
				expect ("from");
				select.priority = primary ();
				select.descending = at ("descending");
				if (at ("ascending") || at ("descending"))
					pos++;
			}
		}
		// Clauses after consolidate, such as AQL's order by and limit, are not read. The parse
		// then fails on the tokens left over, and LoadedModules gives that view no rows.
		return select;
	}

	/**
	 * A dictionary extraction, or null for other extract statements.
	 */
	private Node extract () throws TextAnalyticsException
	{
		expect ("extract");
		Extract extract = new Extract ();
		while (!at ("dictionary") && !at ("dictionaries"))
		{
			if (pos >= toks.size () || at ("regex") || at ("regexes") || at ("pattern") || at ("split")
					|| at ("parts_of_speech") || at ("part_of_speech") || at ("blocks") || at ("sentence"))
				return null;
			Item item = new Item ();
			item.expr = expr ();
			if (at ("as"))
			{
				pos++;
				item.alias = next ().text;
			}
			if (!(item.expr instanceof Col) && item.alias == null)
				return null;
			extract.items.add (item);
			if (at (","))
				pos++;
		}
		pos++;
		do
		{
			Tok t = next ();
			extract.dictionaries.add (t.kind == AqlText.STR ? t.text : t.text + (at (".") ? next ().text + next ().text : ""));
		}
		while (at ("and") && ++pos > 0);
		// The with clause (with flags '...') is skipped without being read. Matching here is
		// therefore always case-insensitive on whole tokens, even where AQL would match exactly
		// because of an 'Exact' flag.
		if (at ("with"))
			pos += 3;
		expect ("on");
		extract.on = primary ();
		expect ("as");
		extract.as = next ().text;
		expect ("from");
		extract.from = new From ();
		if (at ("("))
		{
			pos++;
			extract.from.query = query ();
			expect (")");
		}
		else
			extract.from.view = qualifiedName ();
		extract.from.alias = next ().text;
		if (at ("having") || at ("consolidate"))
			throw new TextAnalyticsException ("having and consolidate of extract statements are not evaluated by the stand-in engine");
		return extract;
	}

	private String qualifiedName () throws TextAnalyticsException
	{
		String name = next ().text;
		while (at ("."))
		{
			pos++;
			name += "." + next ().text;
		}
		return name;
	}

	private Expr expr () throws TextAnalyticsException
	{
		Expr left = conjunction ();
		if (!at ("or"))
			return left;
		Call or = new Call ("or");
		or.args.add (left);
		while (at ("or"))
		{
			pos++;
			or.args.add (conjunction ());
		}
		return or;
	}

	private Expr conjunction () throws TextAnalyticsException
	{
		Expr left = primary ();
		if (!at ("and"))
			return left;
		Call and = new Call ("and");
		and.args.add (left);
		while (at ("and"))
		{
			pos++;
			and.args.add (primary ());
		}
		return and;
	}

	private Expr primary () throws TextAnalyticsException
	{
		Tok t = next ();
		if (t.kind == AqlText.STR)
			return new Lit (new Text (t.text));
		if (t.kind == AqlText.NUM)
			return new Lit (Integer.valueOf (t.text));
		if (t.kind == AqlText.REGEX)
			return new Lit (t.text);
		if (t.is ("*"))
			return new Star ();
		if (t.is ("("))
		{
			Expr e = expr ();
			expect (")");
			return e;
		}
		if (t.kind != AqlText.ID)
			throw new TextAnalyticsException ("Unexpected '" + t + "' in expression");
		String name = t.text;
		while (at (".") && pos + 1 < toks.size () && !toks.get (pos + 1).is ("*"))
		{
			pos++;
			name += "." + next ().text;
		}
		if (at ("("))
		{
			pos++;
			Call call = new Call (name);
			if (!at (")"))
			{
				call.args.add (expr ());
				while (at (","))
				{
					pos++;
					call.args.add (expr ());
				}
			}
			expect (")");
			return call;
		}
		if (at (".") && pos + 1 < toks.size () && toks.get (pos + 1).is ("*"))
			throw new TextAnalyticsException ("alias.* is not evaluated by the stand-in engine");
		int dot = name.lastIndexOf ('.');
		if (dot < 0)
			throw new TextAnalyticsException ("Column " + name + " has no alias");
		return new Col (name.substring (0, dot), name.substring (dot + 1));
	}
}
