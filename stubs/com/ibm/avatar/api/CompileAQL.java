package com.ibm.avatar.api;

import com.ibm.avatar.api.exceptions.TextAnalyticsException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AQL compiler (replacement written for this project, see OperatorGraph). It
 * compiles nothing: it checks that every input module folder exists and holds .aql files, that
 * each file declares the folder's module and that each dictionary file it names exists, and
 * writes &lt;output&gt;/&lt;module&gt;.tam holding the module's AQL text and dictionary entries.
 */
public class CompileAQL
{
	/**
	 * params.modulePath and params.tokenizerConfig are never read here, unlike SystemT, whose
	 * compiler resolves imported modules against the module path.
	 */
	public static void compile (CompileAQLParams params) throws TextAnalyticsException
	{
		List<File> dirs = new ArrayList<File> ();
		List<String> problems = new ArrayList<String> ();
		for (String input : params.inputModules)
		{
			File dir = toFile (input);
			String [] files = dir.list ();
			boolean hasAql = false;
			if (files != null)
				for (String file : files)
					hasAql |= file.endsWith (".aql");
			if (files == null)
				problems.add ("module folder not found: " + dir.getPath ());
			else if (!hasAql)
				problems.add ("module folder holds no .aql file: " + dir.getPath ());
			dirs.add (dir);
		}
		if (!problems.isEmpty ())
			throw new TextAnalyticsException ("AQL compilation failed, " + problems);

		File output = toFile (params.outputURI);
		output.mkdirs ();
		for (File dir : dirs)
		{
			try
			{
				AqlModule.fromSource (dir).writeTam (new File (output, dir.getName () + ".tam"));
			}
			catch (IOException e)
			{
				throw new TextAnalyticsException ("AQL compilation of " + dir.getPath () + " failed", e);
			}
		}
	}

	/**
	 * A file: URI or a plain path.
	 */
	static File toFile (String uriOrPath)
	{
		if (uriOrPath.startsWith ("file:"))
			return new File (URI.create (uriOrPath));
		return new File (uriOrPath);
	}
}
