package com.ibm.avatar.api;

import com.ibm.avatar.algebra.datamodel.Text;
import com.ibm.avatar.api.AqlText.Tok;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in engine (see OperatorGraph): one AQL module, read from its source folder or
 * from its compiled .tam file. A .tam written by the stand-in is a zip holding the module's .aql
 * files (entries "aql/<file>") and the contents of the dictionaries it declares "from file"
 * (entries "dict/<dictionary name>").
 */
class AqlModule
{
	static final Charset	UTF8	= Charset.forName ("UTF-8");

	/** An import statement: kind is module, view, dictionary, table or function. */
	static class Import
	{
		String	kind;
		String	item;
		String	module;
		String	alias;
	}

	/** A dictionary declaration: entries of inline and file dictionaries are known here. */
	static class Dictionary
	{
		boolean			external;
		boolean			required;
		String			file;
		List<String>	entries	= new ArrayList<String> ();
		private AqlText.Trie	trie;

		AqlText.Trie trie ()
		{
			if (trie == null)
			{
				trie = new AqlText.Trie ();
				for (String entry : entries)
					trie.add (entry, entry);
			}
			return trie;
		}
	}

	final String						name;
	final Map<String, String>			aqlFiles		= new TreeMap<String, String> ();
	final List<Import>					imports			= new ArrayList<Import> ();
	final Map<String, List<Tok>>		views			= new LinkedHashMap<String, List<Tok>> ();
	final Map<String, Dictionary>		dictionaries	= new LinkedHashMap<String, Dictionary> ();
	final Set<String>					publicViews		= new LinkedHashSet<String> ();
	final Map<String, AqlQuery.Rel>		tables			= new LinkedHashMap<String, AqlQuery.Rel> ();

	private AqlModule (String name)
	{
		this.name = name;
	}

	/**
	 * Reads a module source folder: its .aql files, and the dictionary files they name (relative
	 * to the folder).
	 */
	static AqlModule fromSource (File dir) throws TextAnalyticsException, IOException
	{
		AqlModule module = new AqlModule (dir.getName ());
		String [] files = dir.list ();
		Arrays.sort (files);
		for (String file : files)
			if (file.endsWith (".aql") && new File (dir, file).isFile ())
				module.aqlFiles.put (file, new String (readAll (new FileInputStream (new File (dir, file))), UTF8));
		module.parse ();
		for (Map.Entry<String, Dictionary> e : module.dictionaries.entrySet ())
		{
			if (e.getValue ().file == null)
				continue;
			File dictFile = new File (dir, e.getValue ().file);
			if (!dictFile.isFile ())
				throw new TextAnalyticsException ("Module " + module.name + ": dictionary " + e.getKey ()
						+ " names a missing file: " + dictFile.getPath ());
			e.getValue ().entries = AqlText.dictionaryEntries (new String (readAll (new FileInputStream (dictFile)), UTF8));
		}
		return module;
	}

	/**
	 * Reads a .tam file written by writeTam.
	 */
	static AqlModule fromTam (String name, File tam) throws TextAnalyticsException, IOException
	{
		AqlModule module = new AqlModule (name);
		Map<String, String> dicts = new LinkedHashMap<String, String> ();
		ZipInputStream zip = new ZipInputStream (new FileInputStream (tam));
		try
		{
			ZipEntry entry;
			while ((entry = zip.getNextEntry ()) != null)
			{
				String content = new String (readAll (zip), UTF8);
				if (entry.getName ().startsWith ("aql/"))
					module.aqlFiles.put (entry.getName ().substring (4), content);
				else if (entry.getName ().startsWith ("dict/"))
					dicts.put (entry.getName ().substring (5), content);
			}
		}
		finally
		{
			zip.close ();
		}
		module.parse ();
		for (Map.Entry<String, Dictionary> e : module.dictionaries.entrySet ())
			if (dicts.containsKey (e.getKey ()))
				e.getValue ().entries = AqlText.dictionaryEntries (dicts.get (e.getKey ()));
		return module;
	}

	void writeTam (File tam) throws IOException
	{
		ZipOutputStream zip = new ZipOutputStream (new FileOutputStream (tam));
		try
		{
			for (Map.Entry<String, String> e : aqlFiles.entrySet ())
			{
				zip.putNextEntry (new ZipEntry ("aql/" + e.getKey ()));
				zip.write (e.getValue ().getBytes (UTF8));
				zip.closeEntry ();
			}
			for (Map.Entry<String, Dictionary> e : dictionaries.entrySet ())
			{
				if (e.getValue ().file == null)
					continue;
				zip.putNextEntry (new ZipEntry ("dict/" + e.getKey ()));
				StringBuilder sb = new StringBuilder ();
				for (String entry : e.getValue ().entries)
					sb.append (entry.replace ("\\", "\\\\")).append ('\n');
				zip.write (sb.toString ().getBytes (UTF8));
				zip.closeEntry ();
			}
		}
		finally
		{
			zip.close ();
		}
	}

	/**
	 * Reads the statements this project's modules use; others (tables, functions, settings) are
	 * skipped.
	 */
	private void parse () throws TextAnalyticsException
	{
		// A statement that none of these branches matches is dropped without an error, unlike the
		// real AQL compiler, which reports a statement it cannot parse. A misspelled or malformed
		// statement therefore just leaves no view, import, dictionary or table behind.
		for (Map.Entry<String, String> file : aqlFiles.entrySet ())
		{
			for (List<Tok> st : AqlText.statements (file.getValue ()))
			{
				int n = st.size ();
				if (st.get (0).is ("module") && n > 1)
				{
					if (!st.get (1).text.equals (name))
						throw new TextAnalyticsException ("File " + file.getKey () + " declares module "
								+ st.get (1).text + " in the folder of module " + name);
				}
				else if (st.get (0).is ("import") && n > 2)
				{
					Import imp = new Import ();
					imp.kind = st.get (1).text.toLowerCase ();
					if (imp.kind.equals ("module"))
						imp.module = st.get (2).text;
					else if (n > 5)
					{
						imp.item = st.get (2).text;
						imp.module = st.get (5).text;
						imp.alias = (n > 7 && st.get (6).is ("as")) ? st.get (7).text : imp.item;
					}
					imports.add (imp);
				}
				else if (st.get (0).is ("create") && n > 3 && st.get (1).is ("view") && st.get (3).is ("as"))
				{
					views.put (st.get (2).text, st.subList (4, n));
				}
				else if (st.get (0).is ("create") && n > 2
						&& (st.get (1).is ("dictionary") || (st.get (1).is ("external") && st.get (2).is ("dictionary"))))
				{
					Dictionary dict = new Dictionary ();
					dict.external = st.get (1).is ("external");
					int i = dict.external ? 3 : 2;
					String dictName = st.get (i).text;
					for (i = i + 1; i < n; i++)
					{
						if (st.get (i).is ("required") && i + 1 < n)
							dict.required = st.get (i + 1).is ("true");
						else if (st.get (i).is ("file") && i + 1 < n && st.get (i - 1).is ("from"))
							dict.file = st.get (i + 1).text;
						else if (st.get (i).is ("as") && i + 1 < n && st.get (i + 1).is ("("))
							for (Tok t : st.subList (i + 1, n))
								if (t.kind == AqlText.STR)
									dict.entries.add (t.text);
					}
					dictionaries.put (dictName, dict);
				}
				else if (st.get (0).is ("create") && n > 3 && st.get (1).is ("table"))
				{
					tables.put (st.get (2).text, table (st));
				}
				else if ((st.get (0).is ("export") || st.get (0).is ("output")) && n > 2 && st.get (1).is ("view"))
				{
					publicViews.add (st.get (2).text);
				}
			}
		}
	}

	/**
	 * "create table T (c1 Type1, c2 Type2) as values (v1, v2), ...": text and integer values.
	 */
	private static AqlQuery.Rel table (List<Tok> st)
	{
		List<String> names = new ArrayList<String> ();
		int i = 4;
		for (; i < st.size () && !st.get (i).is (")"); i++)
			if (st.get (i - 1).is ("(") || st.get (i - 1).is (","))
				names.add (st.get (i).text);
		AqlQuery.Rel rel = new AqlQuery.Rel (names.toArray (new String [names.size ()]));
		List<Object> row = new ArrayList<Object> ();
		boolean negative = false;
		for (i = i + 1; i < st.size (); i++)
		{
			Tok t = st.get (i);
			if (t.kind == AqlText.STR)
				row.add (new Text (t.text));
			else if (t.kind == AqlText.NUM)
				row.add (Integer.valueOf (negative ? "-" + t.text : t.text));
			negative = t.is ("-");
			if (t.is (")") && !row.isEmpty ())
			{
				rel.rows.add (row.toArray ());
				row.clear ();
			}
		}
		return rel;
	}

	/**
	 * Names of the modules this module imports.
	 */
	List<String> importedModules ()
	{
		List<String> names = new ArrayList<String> ();
		for (Import imp : imports)
			if (imp.module != null && !names.contains (imp.module))
				names.add (imp.module);
		return names;
	}

	static byte [] readAll (InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		byte [] buf = new byte [8192];
		int len;
		while ((len = in.read (buf)) > 0)
			out.write (buf, 0, len);
		if (!(in instanceof ZipInputStream))
			in.close ();
		return out.toByteArray ();
	}
}
