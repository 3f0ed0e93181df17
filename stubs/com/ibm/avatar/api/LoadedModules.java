package com.ibm.avatar.api;

import com.ibm.avatar.algebra.datamodel.FieldType;
import com.ibm.avatar.algebra.datamodel.Span;
import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.datamodel.TupleSchema;
import com.ibm.avatar.api.AqlQuery.Rel;
import com.ibm.avatar.api.AqlText.Tok;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Part of the stand-in engine (see OperatorGraph for what it does and leaves out): the loaded
 * modules and the evaluation of one document.
 */
class LoadedModules extends OperatorGraph
{
	private static final Logger				log				= Logger.getLogger (LoadedModules.class);

	private static final TupleSchema		DOCUMENT_SCHEMA	= new TupleSchema (new String [] { "label", "text" },
			new FieldType [] { FieldType.TEXT, FieldType.TEXT });

	private final Map<String, AqlModule>	modules			= new LinkedHashMap<String, AqlModule> ();
	private final List<File>				modulePath		= new ArrayList<File> ();
	/** The parsed views, by "module.View"; a view the parser does not take is empty. */
	private final Map<String, AqlQuery.Node>	queries		= new HashMap<String, AqlQuery.Node> ();

	LoadedModules (String [] moduleNames, String path, ExternalTypeInfo externalTypeInfo) throws TextAnalyticsException
	{
		for (String dir : path.split (";"))
			if (!dir.trim ().isEmpty ())
				modulePath.add (CompileAQL.toFile (dir.trim ()));
		for (String name : moduleNames)
			load (name);

		Map<String, String> uris = (externalTypeInfo == null ? Collections.<String, String> emptyMap ()
				: ((ExternalTypeInfoFactory.DictionaryUris) externalTypeInfo).uris);
		for (AqlModule module : modules.values ())
		{
			for (Map.Entry<String, AqlModule.Dictionary> e : module.dictionaries.entrySet ())
			{
				if (!e.getValue ().external)
					continue;
				String uri = uris.get (module.name + "." + e.getKey ());
				if (uri == null && e.getValue ().required)
					throw new TextAnalyticsException ("Required external dictionary " + module.name + "." + e.getKey ()
							+ " was not given");
				if (uri == null)
					continue;
				File file = CompileAQL.toFile (uri);
				try
				{
					e.getValue ().entries = AqlText.dictionaryEntries (new String (AqlModule.readAll (new FileInputStream (file)),
							AqlModule.UTF8));
				}
				catch (IOException ex)
				{
					throw new TextAnalyticsException ("External dictionary " + module.name + "." + e.getKey ()
							+ " cannot be read: " + file.getPath (), ex);
				}
			}
			for (Map.Entry<String, List<Tok>> view : module.views.entrySet ())
			{
				AqlQuery.Node query;
				try
				{
					query = AqlQuery.parse (view.getValue ());
				}
				catch (TextAnalyticsException ex)
				{
					// A view this parser cannot handle yields no rows, and the cause goes only to
					// the debug log. SystemT evaluates such a view, so a view can be empty here
					// and have rows there.
					log.debug ("View " + module.name + "." + view.getKey () + " is not evaluated: " + ex.getMessage ());
					query = new AqlQuery.Empty ();
				}
				queries.put (module.name + "." + view.getKey (), query);
			}
		}
	}

	private void load (String name) throws TextAnalyticsException
	{
		if (modules.containsKey (name))
			return;
		File tam = null;
		for (File dir : modulePath)
			if (tam == null && new File (dir, name + ".tam").isFile ())
				tam = new File (dir, name + ".tam");
		if (tam == null)
			throw new TextAnalyticsException ("Module " + name + " not found in the module path " + modulePath);
		AqlModule module;
		try
		{
			module = AqlModule.fromTam (name, tam);
		}
		catch (IOException e)
		{
			throw new TextAnalyticsException ("Module file " + tam.getPath () + " cannot be read", e);
		}
		modules.put (name, module);
		for (String imported : module.importedModules ())
			load (imported);
	}

	/**
	 * The view computed from the document text, whatever its AQL, for a module of that name, or
	 * null: the tokens and the sentences.
	 */
	private static String ruleView (String module)
	{
		if (module.equals ("lw_tokens"))
			return "Tokens";
		if (module.startsWith ("sentence_"))
			return "Sentences_" + module.substring ("sentence_".length ());
		return null;
	}

	/**
	 * The modules of part-of-speech, non-linguistic entity and TLA pattern extraction, whose views
	 * the stand-in leaves empty.
	 */
	private static boolean notEvaluated (String module)
	{
		return module.startsWith ("pos_") || module.startsWith ("pospatterns_") || module.startsWith ("nonling")
				|| module.startsWith ("tla");
	}

	/**
	 * A dictionary named in a module: its own, qualified "module.dictionary", or imported.
	 */
	private AqlModule.Dictionary dictionary (AqlModule module, String name)
	{
		int dot = name.indexOf ('.');
		if (dot > 0 && modules.containsKey (name.substring (0, dot)))
			return modules.get (name.substring (0, dot)).dictionaries.get (name.substring (dot + 1));
		if (module.dictionaries.containsKey (name))
			return module.dictionaries.get (name);
		for (AqlModule.Import imp : module.imports)
			if (imp.kind.equals ("dictionary") && name.equals (imp.alias) && modules.containsKey (imp.module))
				return modules.get (imp.module).dictionaries.get (imp.item);
		return null;
	}

	/**
	 * This is always label and text, whatever document columns the loaded modules require. SystemT
	 * instead builds the document schema from the modules' require document with columns
	 * statements.
	 */
	@Override
	public TupleSchema getDocumentSchema ()
	{
		return DOCUMENT_SCHEMA;
	}

	/**
	 * externalViews is never read here, unlike SystemT, which feeds these tuples to the modules'
	 * external views.
	 */
	@Override
	public Map<String, TupleList> execute (Tuple document, String [] outputViews, Map<String, TupleList> externalViews)
			throws TextAnalyticsException
	{
		Text text = DOCUMENT_SCHEMA.textAcc ("text").getVal (document);
		Run run = new Run (text == null ? "" : text.getText ());
		List<String> wanted = (outputViews == null ? null : Arrays.asList (outputViews));
		Map<String, TupleList> results = new LinkedHashMap<String, TupleList> ();
		for (AqlModule module : modules.values ())
		{
			Set<String> views = new LinkedHashSet<String> ();
			if (ruleView (module.name) != null)
				views.add (ruleView (module.name));
			views.addAll (module.publicViews);
			for (String view : views)
				if (wanted == null || wanted.contains (module.name + "." + view))
					results.put (module.name + "." + view, toTupleList (run.view (module, view)));
		}
		return results;
	}

	private static TupleList toTupleList (Rel rel)
	{
		FieldType [] types = new FieldType [rel.names.length];
		for (int c = 0; c < types.length; c++)
		{
			Object value = null;
			for (int r = 0; value == null && r < rel.rows.size (); r++)
				value = rel.rows.get (r)[c];
			types[c] = FieldType.of (value);
		}
		// the rows come in ascending begin offset of their first span field
		int spanField = Arrays.asList (types).indexOf (FieldType.SPAN);
		List<Object []> rows = new ArrayList<Object []> (rel.rows);
		if (spanField >= 0)
		{
			final int f = spanField;
			Collections.sort (rows, new Comparator<Object []> ()
			{
				@Override
				public int compare (Object [] a, Object [] b)
				{
					return begin (a[f]) - begin (b[f]);
				}
			});
		}
		List<Tuple> tuples = new ArrayList<Tuple> ();
		for (Object [] row : rows)
			tuples.add (new Tuple (row));
		return new TupleList (new TupleSchema (rel.names, types), tuples);
	}

	private static int begin (Object span)
	{
		return span instanceof Span ? ((Span) span).getBegin () : -1;
	}

	/**
	 * The evaluation of one document; each view is computed once.
	 */
	private class Run
	{
		final String			text;
		final List<int []>		tokens;
		final Map<String, Rel>	done	= new HashMap<String, Rel> ();

		Run (String text)
		{
			this.text = text;
			this.tokens = AqlText.tokenize (text);
		}

		Rel view (final AqlModule module, String view) throws TextAnalyticsException
		{
			String key = module.name + "." + view;
			if (done.containsKey (key))
				return done.get (key);
			Rel rel;
			if (view.equals (ruleView (module.name)))
				rel = module.name.equals ("lw_tokens") ? tokens () : sentences ();
			else if (queries.containsKey (key) && !notEvaluated (module.name))
				rel = queries.get (key).eval (new AqlQuery.Views ()
				{
					@Override
					public Rel view (String name) throws TextAnalyticsException
					{
						return resolve (module, name);
					}

					@Override
					public AqlText.Trie dictionary (String name) throws TextAnalyticsException
					{
						AqlModule.Dictionary dictionary = LoadedModules.this.dictionary (module, name);
						if (dictionary == null)
							throw new TextAnalyticsException ("Module " + module.name + " names an unknown dictionary " + name);
						return dictionary.trie ();
					}

					@Override
					public String text ()
					{
						return text;
					}
				});
			else
				rel = new Rel (new String [0]);
			done.put (key, rel);
			return rel;
		}

		/**
		 * A view or table named in a from clause of a module: qualified, its own, imported, or the
		 * Document view (label, text).
		 */
		Rel resolve (AqlModule module, String name) throws TextAnalyticsException
		{
			int dot = name.indexOf ('.');
			if (dot > 0 && modules.containsKey (name.substring (0, dot)))
			{
				AqlModule other = modules.get (name.substring (0, dot));
				String item = name.substring (dot + 1);
				return other.tables.containsKey (item) ? other.tables.get (item) : view (other, item);
			}
			if (name.equals (ruleView (module.name)))
				return view (module, name);
			if (module.tables.containsKey (name))
				return module.tables.get (name);
			if (module.views.containsKey (name))
				return view (module, name);
			for (AqlModule.Import imp : module.imports)
				if ((imp.kind.equals ("view") || imp.kind.equals ("table")) && name.equals (imp.alias)
						&& modules.containsKey (imp.module))
					return resolve (modules.get (imp.module), imp.item);
			if (name.equals ("Document"))
			{
				Rel document = new Rel (new String [] { "label", "text" });
				// The label here is always empty text, not the label of the document passed to
				// execute. The Document view has only these two columns, whatever the document
				// tuple holds.
				document.rows.add (new Object [] { new Text (""), new Span (text, 0, text.length ()) });
				return document;
			}
			throw new TextAnalyticsException ("Module " + module.name + " names an unknown view " + name);
		}

		Rel tokens ()
		{
			Rel rel = new Rel (new String [] { "tok" });
			for (int [] t : tokens)
				rel.rows.add (new Object [] { new Span (text, t[0], t[1]) });
			return rel;
		}

		/** Sentences end after a run of . ! ? followed by a blank, and at line breaks. */
		Rel sentences ()
		{
			Rel rel = new Rel (new String [] { "sentence" });
			int n = text.length ();
			int i = 0;
			while (i < n)
			{
				while (i < n && Character.isWhitespace (text.charAt (i)))
					i++;
				int start = i;
				while (i < n && text.charAt (i) != '\n' && text.charAt (i) != '\r')
				{
					char c = text.charAt (i++);
					if ((c == '.' || c == '!' || c == '?') && (i == n || Character.isWhitespace (text.charAt (i))))
						break;
				}
				int end = i;
				while (end > start && Character.isWhitespace (text.charAt (end - 1)))
					end--;
				if (end > start)
					rel.rows.add (new Object [] { new Span (text, start, end) });
			}
			return rel;
		}
	}
}
