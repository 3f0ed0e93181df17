/*
 * Runs the command-line chain on the example resources, from resource files to a queryable
 * repository. The extract helper converts the example dictionaries and SPSSML into AQL modules,
 * compiles them, extracts the corpus into a Lucene repository and updates that repository with
 * StorageUpdaterLucene. It then reads every lead term back with its type and document count. The
 * tests differ only in the corpus and in options appended to the extraction command line. The
 * helper asks TemporaryFolder for folders named out and repo, and newFolder fails on an existing
 * name, so it can run only once per test.
 */
package com.ibm.spss.textanalytics.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.spsstoaqlconverter.SPSSToAQLConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The README example from resources to repository: the converter writes the modules of
 * examples/resources.xml, SPSSTextExtractor compiles them and extracts a corpus (a text file,
 * or a DataCache file in the default mode), StorageUpdaterLucene builds the lead-term indexes,
 * and the reader lists the user terms found.
 */
public class SPSSTextExtractorJobTest
{
	@Rule
	public TemporaryFolder	tmp	= new TemporaryFolder ();

	@Test
	public void test_extractCorpusIntoRepository () throws Exception
	{
		// Each value in the map is "type count", so "Food 4" below means type Food found in 4
		// documents; -dicofreq writes its file into the test's own folder.
		Map<String, String> found = extract ("examples/corpus.txt", "-mode", "text", "-dicofreq", new File (tmp.getRoot (), "freq.csv").getPath ());

		assertEquals ("Food 4", found.get ("pizza"));
		assertEquals ("Food 3", found.get ("cheese"));
		assertEquals ("Food 3", found.get ("garlic bread"));
		assertEquals ("Restaurant 2", found.get ("pizzeria"));
		// words that are no user term of the resource (stuff is also excluded) are not extracted
		assertNull (found.get ("stuff"));
		assertNull (found.get ("waiter"));
	}

	@Test
	public void test_compileAndExtractInOneRun () throws Exception
	{
		// the later -compil all replaces -compil none: the extraction run compiles first, as -help shows
		Map<String, String> found = extract ("examples/corpus.txt", "-mode", "text", "-compil", "all");

		assertEquals ("Food 4", found.get ("pizza"));
	}

	@Test
	public void test_extractDatacacheIntoRepository () throws Exception
	{
		// the data column holds the text itself, or the path of a file that holds it
		File doc = tmp.newFile ("doc.txt");
		FileOutputStream text = new FileOutputStream (doc);
		text.write ("Garlic bread at the pizzeria.".getBytes ("UTF-8"));
		text.close ();
		File cache = new File (tmp.getRoot (), "corpus.cache");
		// The cache is a SQLite database reached through JDBC, with a single table named cache and
		// one text column, data.
		Connection conn = DriverManager.getConnection ("jdbc:sqlite:" + cache.getPath ());
		conn.createStatement ().execute ("create table cache (data text)");
		PreparedStatement insert = conn.prepareStatement ("insert into cache (data) values (?)");
		// Pizza appears in two rows, cheese in one, and garlic bread and pizzeria only in the
		// file, which gives the counts asserted below; "No food here." yields no term.
		for( String data : new String [] { "A cheese pizza.", "The pizza was cold.", "No food here.", doc.getPath () } )
		{
			insert.setString (1, data);
			insert.execute ();
		}
		conn.close ();

		// No -mode option is given, so the default mode reads the corpus as a DataCache file.
		Map<String, String> found = extract (cache.getPath ());

		assertEquals ("Food 2", found.get ("pizza"));
		assertEquals ("Food 1", found.get ("cheese"));
		assertEquals ("Food 1", found.get ("garlic bread"));
		assertEquals ("Restaurant 1", found.get ("pizzeria"));
	}

	/** Converts and compiles the example resources, extracts the corpus, and gives each lead term's type and document count. */
	private Map<String, String> extract (String corpus, String... options) throws Exception
	{
		File out = tmp.newFolder ("out");
		// A temp subfolder is created in the output folder before the converters run.
		new File (out, "temp").mkdirs ();
		// Both conversions write into the same output folder, the dictionaries first and then the
		// SPSSML resources.
		SPSSToAQLConverter.main (new String [] { "-mode", "dict", "-lang", "en", "-input", "examples/dicts", "-outputdir", out.getPath () });
		SPSSToAQLConverter.main (new String [] { "-mode", "spssml", "-lang", "en", "-input", "examples/resources.xml", "-outputdir", out.getPath () });
		// the udf module belongs to the environment of the root dir, not to the converter output
		File udf = new File (out, "textAnalytics/src/udf");
		udf.mkdirs ();
		FileOutputStream aql = new FileOutputStream (new File (udf, "udf.aql"));
		aql.write ("module udf;\n".getBytes ("UTF-8"));
		aql.close ();

		// This first run has no corpus and only compiles every module; the extraction run below
		// uses -compil none, so it relies on that output.
		SPSSTextExtractor.main (new String [] { "-lang", "en", "-compil", "all", "-rootdir", out.getPath () });
		File repo = tmp.newFolder ("repo");
		String [] args = { "-lang", "en", "-compil", "none", "-rootdir", out.getPath (), "-corpus", corpus, "-lucene", repo.getPath () };
		// The fixed arguments come first and the test's options last, so an option a test repeats
		// follows the fixed one.
		String [] all = new String [args.length + options.length];
		System.arraycopy (args, 0, all, 0, args.length);
		System.arraycopy (options, 0, all, args.length, options.length);
		SPSSTextExtractor.main (all);
		// The update must run after extraction and before the reader opens, since the lead terms
		// and counts read below come from the updated repository.
		StorageUpdaterLucene.main (new String [] { "-path", repo.getPath () });

		ExtractionReaderLucene reader = new ExtractionReaderLucene ();
		reader.setStoragePath (repo.getPath ());
		reader.open ();
		Map<String, String> found = new HashMap<String, String> ();
		// A default config is used, so terms of every type are collected into the map.
		for (TermInfo term : reader.getTopMostFreq (new XtrTopMostFreqConfig (), 50, 1).getList ())
			found.put (term.getForm (), term.getType () + " " + term.getDocFreq ());
		reader.close ();
		return found;
	}
}
