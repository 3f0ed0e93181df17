/*
 * Compiles groups of AQL modules and then runs them over a corpus of records. Extracted concepts
 * and text links go to CSV or tab-separated files, or to Lucene indexes. main reads flag/value
 * pairs into fields and calls init. init compiles the module set chosen by the compilation mode
 * into rootDir/textAnalytics/bin and, when extraction may follow, loads an operator graph from
 * that directory and keeps setters for the document schema. extractAllDocuments reads records one
 * at a time and hands each to extractOneDocument, which fills a document tuple and executes the
 * graph. It then passes the result to every writer that was opened, so init must finish before any
 * extraction call.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.avatar.algebra.datamodel.TextSetter;
import com.ibm.avatar.algebra.datamodel.Tuple;
import com.ibm.avatar.algebra.datamodel.TupleList;
import com.ibm.avatar.algebra.datamodel.TupleSchema;
import com.ibm.avatar.algebra.util.lang.LangCode;
import com.ibm.avatar.algebra.util.tokenize.TokenizerConfig;
import com.ibm.avatar.api.CompileAQL;
import com.ibm.avatar.api.CompileAQLParams;
import com.ibm.avatar.api.ExternalTypeInfo;
import com.ibm.avatar.api.ExternalTypeInfoFactory;
import com.ibm.avatar.api.OperatorGraph;
import com.ibm.avatar.api.exceptions.TextAnalyticsException;
import com.ibm.spss.textanalytic.ResourceProviderTams;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLASlot;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class SPSSTextExtractor
{
	private static final Logger	log	= Logger.getLogger (SPSSTextExtractor.class);

  // datamodel fields for doc tuple
  TupleSchema documentSchema = null;
  /**
   * Setter for field 0 of the document schema, which extractOneDocument fills with the record id.
   * It stays null when init loaded no graph.
   */
  TextSetter labelSetter = null;
  /**
   * Setter for field 1 of the document schema, which receives the record text together with the
   * language code derived from the corpus language.
   */
  TextSetter textSetter = null;
	 
	/**
	 * Language ids used when "-lang all" is given. Each one is appended to template names ending
	 * in an underscore, so "pos_" expands to "pos_nl", "pos_en" and so on, seven modules in all.
	 */
	static String []			MODULE_LANGS =
                              new String[] {
                                "nl",
                                "en",
                                "fr",
                                "de",
                                "it",
                                "es",
                                "pt"
                              };

	/**
	 * Picks the module list compileAqlModules builds. main converts the -compil value with
	 * valueOf, so the text must match a constant name exactly, case included, or an
	 * IllegalArgumentException leaves main uncaught.
	 */
	public enum CompilationMode
	{
		/**
		 * Skips compilation entirely, and lets init load the graph even without an input corpus.
		 */
		none,
		base,
		dict,
		concept,
		tla,
    /**
     * Compiles only "tla_" per language, "tla", and the pattern modules found in the source
     * directory.
     */
    tla_only,
		/**
		 * Compiles exactly the names in modulesToCompile. An empty list makes compileAqlModules
		 * return without compiling.
		 */
		delta,
		all
	}

	/**
	 * In every template list, an entry ending with "_" is a per-language prefix expanded once per
	 * module language; any other entry is compiled once under its own name.
	 */
	private static String []	XTR_MODULES_BASE	= new String[] {
                                                "udf"
                                              };

	/**
	 * Used by the dict mode outside indexing mode.
	 */
	private static String []		XTR_MODULES_DICT					=
		new String [] { "type_base", "doc_", "pos_base_", "sentence_", "abbrev_", "lw_tokens" };

	private static String []		XTR_MODULES_SPSSML_CONCEPT	=
                                new String []
                                { "excludes_", "pos_forced_", "pos_base_and_forced_", "pos_", "nonling_", "nonlings", "pospatterns_", "type_user_", "concepts_", "concepts" };
	private static String []		XTR_MODULES_SPSSML_TLA	=
                                new String []
                                { "excludes_", "pos_forced_", "pos_base_and_forced_", "pos_", "nonling_", "nonlings", "pospatterns_", "type_user_", "concepts_", "concepts", "tla_pattern_base_", "tla_", "tla" };
	/**
	 * Used by the all mode and by any other mode not matched by an earlier branch outside indexing
	 * mode.
	 */
	private static String []		XTR_MODULES_ALL		=
                                new String []
                                {
                                    "udf",
                                    "doc_",
                                    "sentence_",
                                    "abbrev_",
                                    "excludes_",
                                    "type_base",
                                    "pos_base_",
                                    "pos_forced_",
                                    "pos_base_and_forced_",
                                    "pos_",
                                    "nonling_",
                                    "nonlings",
                                    "pospatterns_",
                                    "type_user_",
                                    "concepts_",
                                    "concepts",
                                    "tla_pattern_base_",
                                    "tla_",
                                    "tla"
                                };
  /**
   * Used by the tla_only mode; pattern modules from the source directory are appended to it.
   */
  private static String []   XTR_MODULES_SPSSML_TLA_ONLY =
  new String []
  { "tla_", "tla" };
	
	/**
	 * Indexing-mode list used when the compilation mode is concept.
	 */
	private static String []		IDX_MODULES_SPSSML_CONCEPT	=
		new String []
		{ "concepts_", "concepts" };

	/**
	 * Indexing-mode list used for every mode other than concept when no precompiled text-link
	 * modules were copied; pattern modules are appended to it.
	 */
	private static String []		IDX_MODULES_SPSSML_TLA	=
		new String []
		{ "concepts_", "concepts", "tla_pattern_base_", "tla_", "tla" };
	
  /**
   * Chosen instead of IDX_MODULES_SPSSML_TLA when copyTlaTams succeeded, so the copied text-link
   * files are left as they are and only the concept modules are recompiled.
   */
  private static String []		IDX_MODULES_SPSSML_TLA_PRECOMPILED	=
    new String []
    { "concepts_", "concepts" };

	/**
	 * extractAllDocuments lowercases this value and uses it as the language of every record; it is
	 * passed unchanged to LangCode.strToLangCode.
	 */
	String						corpusLang		= "auto";
	String						inputSpssml		= null;
	String						rootDir			= ".";
	String						dictRootDir     = "dictionaries";

	/**
	 * Iterated by every compile path and by dictionary registration. In indexing mode only the
	 * first entry is passed to Language.valueOf, to copy scoring resources.
	 */
	private String []			moduleLangs = new String [] { "en" };
	private String				inputPath						= null;
	private String				inputEncoding				= "UTF-8";
	private String				extract							= "concept";
	private String				outputDicoFreqPath	= null;
  private String				outputTlaPath	      = null;
	/**
	 * "datacache" (any case) selects the datacache reader; any other value reads a plain text
	 * file.
	 */
	private String				mode								= "datacache";
	private CompilationMode		compilMode							= CompilationMode.none;
	private	List<String>		modulesToCompile		= new ArrayList<String> ();
	/**
	 * Compared with the count of records read, skipped ones included. For example, startdocs 5
	 * with maxdocs 10 extracts records 5 to 9.
	 */
	private int nbMaxRecords						= 99999999;
	/**
	 * Records whose zero-based index is below this value are read and counted but not extracted.
	 */
	private int startDocs						= 0;
	/**
	 * Holds record indexes as decimal strings and is matched against Integer.toString of the
	 * index, so an entry such as "07" never matches record 7.
	 */
	private Set<String>			DocsToSkip	= new HashSet<String> ();
	/**
	 * Null disables both Lucene writers. "inmemory" (any case) keeps them in memory; any other
	 * value is used as the storage path.
	 */
	private String				lucenePath					= null;
	/**
	 * Progress counter threshold. With 10, the first progress line appears on the 11th processed
	 * record and then on every 10th after it. With 0, only the first record prints.
	 */
	private int refreshRate						= 10;
	/**
	 * When set, "lw_tokens" is added to the modules loaded for the concept, tla and all
	 * extractions outside indexing mode.
	 */
	private boolean				debug                    = false;
	/**
	 * Switches compileAqlModules and loadOperatorGraph to the indexing module lists, so it must be
	 * set before init.
	 */
	private boolean				bIndexingMode            = false;
    /**
     * Working directory whose textAnalytics/bin may hold already compiled text-link modules. It is
     * read only in indexing mode.
     */
    private String              extractionWorkingDirectory;

    /**
     * Set to rootDir/textAnalytics/bin in init before compilation runs, so graph loading has a
     * path even when compilation is skipped. Both compilation output and graph loading use it.
     */
    private File compiledModulesPath = null;

	/**
	 * Left null when loadOperatorGraph finds no module to load, for example for extract "none".
	 * Schema preparation then returns early.
	 */
	private OperatorGraph	opGraph;

	/**
	 * The help text goes to the standard output.
	 */
	private void showHelp ()
	{
		String	usage	= "";

		usage	+= "Usage: SPSSTextExtractor [compil_options] -compil [base|concept|all|[none]]\n";
		usage	+= "\t               (to compile a predefined set of AQL modules)\n";
		usage	+= "\t     or  SPSSTextExtractor [extract_options] -corpus <path>\n";
		usage	+= "\t               (to perform extraction of the corpus)\n";
		usage	+= "\t     or  SPSSTextExtractor [compil_options] [extract_options] -compil [base|[concept]|all] -corpus <path>\n";
		usage	+= "\t               (to perform compilation followed by extraction of the corpus)\n";
		usage	+= "\n";
		usage	+= "where compil_options includes:\n";
		usage	+= "       -compil [base|dict|concept|tla|all|[none]]\n";
		usage	+= "             set the group of AQL modules to compil\n";
		usage	+= "             base   = base module (udf)\n";
		usage	+= "             dict   = language + type dictionaries\n";
		usage	+= "             concept= all modules for concept extraction depending of the spssml input\n";
    usage	+= "             tla    = all modules for concept+tla extraction depending of the spssml input\n";
		usage	+= "             all    = all modules (base + spssml)\n";
		usage	+= "       -lang <list of language ids separated by ,> [en]\n";
		usage	+= "             set list of languages to compil AQL modules with\n";
		usage	+= "       -rootdir <rootdir having systemT/LanguageWare envir required for initialisation> [.]\n";
		usage	+= "\n";
		usage	+= "where extract_options includes:\n";
		usage	+= "       -corpus <path> [null]\n";
		usage	+= "             set the path (text file or datacache) of input corpus the be processed\n";
		usage	+= "       -encoding <normalized name of encoding used by the input corpus> [UTF-8]\n";
		usage	+= "       -mode [text|[datacache]]\n";
		usage	+= "             set kind of input corpus to be processed\n";
		usage	+= "             text      = simple text file where each line will be treated as a record\n";
		usage	+= "             datacache = Text Analytics DataCache file\n";
		usage	+= "       -corpuslang <language id> or auto [auto]\n";
		usage	+= "             set the language of the input corpus\n";
		usage	+= "             if 'auto' then a language identifier is used to identify the correct language\n";
		usage	+= "       -extract [[concept]|tla|all|none]\n";
		usage	+= "             set the kind of extraction to perform\n";
		usage	+= "             'none' could be use to test language identifier without performing extraction\n";
		usage	+= "       -spssml <path of the spssml file> [null]\n";
		usage	+= "             set the full path of the spssml file containing synonym rules\n";
		usage	+= "             (during extraction, synonyms rules are computed on the fly for each extracted concept)\n";
		usage	+= "             (as requested by the map/reduce grouping design)\n";
		usage	+= "       -dictrootdir <path of the dictionaries/resources files> [dictionaries]\n";
		usage	+= "             set the path of directory having resources files (morpho_en.xml, ... \n";
		usage	+= "             (synonyms rules needs lemmatisation feature and relies on the grouping module for that)\n";
		// The -ptnmatcher path receives one tab-separated line per text-link match.
		usage	+= "       -ptnmatcher <path of the file to contains TL results>\n";
		usage	+= "       -dicofreq <path of the file to contains extraction results>\n";
		usage	+= "       -startdocs <record num to start extraction with> [0]\n";
		usage	+= "       -maxdocs <maximum number to extract> [MAX_INT]\n";
		usage	+= "       -skipdocs <list of record num separated by ,> [null]\n";
		usage	+= "             set the list of record num to not extract even if beteen startdocs and maxdocs\n";
		usage	+= "\n";

		System.out.println (usage);
	}

	/**
	 * Arguments are read as flag/value pairs, stepping by two, and flags match without regard to
	 * case. A trailing flag with no value raises ArrayIndexOutOfBoundsException, and an unknown
	 * flag prints help and returns before init. init runs before the input check, so a
	 * compile-only run needs no -corpus.
	 */
	public static void main (String [] args)
	{
        SPSSTextExtractor myExtractor = new SPSSTextExtractor();
		System.out
            .println ("SPSS TA Extractor v18.1 - Compilation/Extraction Module Started (type -help for details).");
		System.out.println ("");

        for( int i=0; i<args.length; i+=2 )
		{
			if( args[i].equalsIgnoreCase("-help") )
			{
				myExtractor.showHelp ();
				return;
			}
			else if( args[i].equalsIgnoreCase("-lang") )
			{
				// Any value other than "all" is split on commas and used as given; surrounding
				// spaces are not trimmed.
				if( !args[i + 1].equalsIgnoreCase ("all") )
					myExtractor.setModuleLangs (args[i + 1].split (","));
				else
					myExtractor.setModuleLangs (MODULE_LANGS);
			}
			else if( args[i].equalsIgnoreCase("-compil") )
			{
				myExtractor.setCompil (CompilationMode.valueOf (args[i + 1]));
			}
			else if( args[i].equalsIgnoreCase("-rootdir") )
			{
				myExtractor.setRootDir (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-spssml") )
			{
				myExtractor.setInputSpssml (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-corpus") )
			{
				myExtractor.setInputPath (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-corpuslang") )
			{
				myExtractor.setCorpusLang (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-extract") )
			{
				myExtractor.setExtract (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-dicofreq") )
			{
				myExtractor.setOutputDicoFreqPath (args[i + 1]);
			}
            else if( args[i].equalsIgnoreCase("-ptnmatcher") )
            {
                myExtractor.setOutputTlaPath (args[i + 1]);
            }
			else if( args[i].equalsIgnoreCase("-mode") )
			{
				myExtractor.setMode (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-encoding") )
			{
				myExtractor.setInputEncoding (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-startdocs") )
			{
				// Integer.parseInt is not guarded, so a non-numeric value ends main with a
				// NumberFormatException.
				myExtractor.setStartDocs (Integer.parseInt (args[i + 1]));
			}
			else if( args[i].equalsIgnoreCase("-maxdocs") )
			{
				myExtractor.setNbMaxDocs (Integer.parseInt (args[i + 1]));
			}
			else if( args[i].equalsIgnoreCase("-skipdocs") )
			{
				// Ids are kept as text; they are later matched against the zero-based record index
				// written in decimal.
				Set<String>		docsToSkip	= new HashSet<String> ();
				String []			ldocids	= args[i + 1].split (",");
				for( String id : ldocids)
					docsToSkip.add (id);

				myExtractor.setDocsToSkip (docsToSkip);
			}
			else if( args[i].equalsIgnoreCase("-lucene") )
			{
				myExtractor.setLucenePath (args[i + 1]);
			}
			else if( args[i].equalsIgnoreCase("-refreshrate") )
			{
				myExtractor.setRefreshRate (Integer.parseInt (args[i + 1]));
			}
			else if( args[i].equalsIgnoreCase("-indexingMode") )
			{
				myExtractor.setIndexingMode (Boolean.parseBoolean(args[i + 1]));
			}
            else if( args[i].equalsIgnoreCase("-extractionWorkingDir") )
            {
                myExtractor.setExtractionWorkingDir (args[i + 1]);
            }
			else
			{
				myExtractor.showHelp ();
				return;
			}
		}

		try
		{
			myExtractor.init ();

			// Checked only after init, so compilation has already happened when this message is
			// printed.
			if( myExtractor.getInputPath () == null )
			{
				System.out.println ("No input corpus provided");
				return;
			}

			myExtractor.extractAllDocuments ();
		}
		catch(ExtractorException e)
		{
			e.printStackTrace ();
		}
	}

	/**
	 * Must be called before init, since the compile and load steps both read the flag.
	 */
	public void setIndexingMode (boolean indexingMode)
	{
		bIndexingMode	= indexingMode;

	}

	/**
	 * Compilation runs first so that a graph loaded in the same call sees freshly written modules.
	 * The graph and document schema are prepared when the compilation mode is none or an input
	 * corpus is set.
	 */
	public void init () throws ExtractorException
	{
		// Computed before compileAqlModules so loadOperatorGraph has the bin path even when
		// compilation returns early.
		compiledModulesPath = new File(getRootDir() + "/textAnalytics/bin");
		
        compileAqlModules ();

		// A compile-only call with no input path leaves opGraph and the setters null. A caller who
		// wants to use extractOneDocument directly must therefore set an input path, or use mode
		// none, before init.
		if( getCompil () == CompilationMode.none || getInputPath () != null )
		{
			Date	date	= new Date ();
			loadOperatorGraph ();
			log.info("Extractor initialisation (loadOperatorGraph) completed in "
					+ TimeUtil.getElapsedTime (date));

            try
            {
                // Wraps the library's TextAnalyticsException so init throws only
                // ExtractorException.
                prepareDocumentSchemaForExtraction ();
            }
            catch(Exception e)
            {
                throw new ExtractorException(e);
            }
		}
	}

	/**
	 * Builds a list of source module URIs from a template chosen by indexing mode and compilation
	 * mode. Prefixes are expanded per language, and the result is compiled into the bin directory.
	 * Any failure, including copy errors in indexing mode, is rethrown as ExtractorException.
	 */
	public void compileAqlModules () throws ExtractorException
	{
		try
		{
			// delta with an empty list means there is nothing to compile, so it is treated like
			// none.
			if( (compilMode == CompilationMode.none)
					|| ((compilMode == CompilationMode.delta) && (getModulesToCompile ().size () == 0)) )
			{
				log.info("No AQL compilation is required: " + compilMode);
				return;
			}

			// These two values only build the comma-separated language list for the log line
			// below.
			int		nblg	= 0;
			String	llangs	= "";
			// getModuleLangs() is en unless -lang or setModuleLangs was called, and every
			// compile path iterates it.
			for( String lg : getModuleLangs ())
			{
				if( nblg > 0 )
				{
				  llangs	+= ", ";
				}

				llangs	+= lg;
				nblg++;
			}

            log.info("Language(s) taken into account for "
					+ compilMode + " compilation: " + llangs);

			String					MODULES_SRC_PATH;

			String					TEXTANALYTICS_MODULES_TEMPLATE[];

			// Source modules are looked up by name under rootDir/textAnalytics/src; each module is
			// a subdirectory there.
			MODULES_SRC_PATH	= (new File (getRootDir() + "/textAnalytics/src")).getAbsolutePath ();

			// In indexing mode only concept is tested, so base, dict, tla and all all take the
			// text-link branch below.
			if( bIndexingMode )
			{
				// Indexing mode
				// Text Analytics dependencies

				ResourceProviderTams.copyResourcesForScoring(Language.valueOf(getModuleLangs()[0]), getRootDir() + "/textAnalytics/bin");

				if( compilMode == CompilationMode.concept )
				// Concept only extraction
					TEXTANALYTICS_MODULES_TEMPLATE	= IDX_MODULES_SPSSML_CONCEPT;
				else
				{
                    List<String>		allModules	= new ArrayList<String> ();

                    boolean bExtractionTlaTams = false;

                    // check that compiled pattern modules tams exists in working dir - if true then copy them inplace
                    if( extractionWorkingDirectory != null )
                    {
                        // copyTlaTams returns false when the working bin directory cannot be
                        // listed, and the code then compiles the text-link modules from source. It
                        // returns true even when no file matched, which still skips that
                        // compilation.
                        if( copyTlaTams(extractionWorkingDirectory + "/textAnalytics/bin", compiledModulesPath.getAbsolutePath()))
                        {
                            bExtractionTlaTams = true;
                            allModules.addAll (Arrays.asList (IDX_MODULES_SPSSML_TLA_PRECOMPILED));
                        }
                    }

				     // 'tla' extraction when no precompiled modules are available
                    if( ! bExtractionTlaTams )
                    {
                        // The fixed list holds only "tla_pattern_base_"; other pattern modules are
                        // found by scanning the source directory.
                        allModules.addAll (Arrays.asList (IDX_MODULES_SPSSML_TLA));

                        // Add dynamic extractors tams
                        List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
                        // Pattern names are directory names taken as they are, not prefixes, so
                        // they are compiled once regardless of language.
                        allModules.addAll(patternsModules);
                    }

					TEXTANALYTICS_MODULES_TEMPLATE =
							allModules.toArray (new String [allModules.size ()]);
				}
			}
			else if( compilMode == CompilationMode.base )
				TEXTANALYTICS_MODULES_TEMPLATE	= XTR_MODULES_BASE;
			else if( compilMode == CompilationMode.dict )
				TEXTANALYTICS_MODULES_TEMPLATE	= XTR_MODULES_DICT;
			else if( compilMode == CompilationMode.concept )
				TEXTANALYTICS_MODULES_TEMPLATE	= XTR_MODULES_SPSSML_CONCEPT;
			else if( compilMode == CompilationMode.tla )
            {
                // tla compiles the full concept chain plus the text-link modules and every pattern
                // module in the source directory.
                List<String>		allModules	= new ArrayList<String> ();

                allModules.addAll (Arrays.asList (XTR_MODULES_SPSSML_TLA));

                // Add dynamic extractors tams
                List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
                allModules.addAll(patternsModules);

                // List.toArray allocates a new array of the full list size when the one passed in
                // is too small, so every entry is kept.
                TEXTANALYTICS_MODULES_TEMPLATE =
                                allModules.toArray (new String [patternsModules.size()]);
            }
            else if( compilMode == CompilationMode.tla_only )
            {
                List<String>		allModules	= new ArrayList<String> ();

                allModules.addAll (Arrays.asList (XTR_MODULES_SPSSML_TLA_ONLY));

                // Add dynamic extractors tams
                List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
                allModules.addAll(patternsModules);

                // Same List.toArray behaviour as the tla branch: all fixed and pattern names end
                // up in the array.
                TEXTANALYTICS_MODULES_TEMPLATE =
                        allModules.toArray (new String [patternsModules.size()]);
            }
			else if( compilMode == CompilationMode.delta )
				TEXTANALYTICS_MODULES_TEMPLATE	= getModulesToCompile ().toArray (new String [getModulesToCompile ().size ()]);
			else
				TEXTANALYTICS_MODULES_TEMPLATE	= XTR_MODULES_ALL;

			// The two lists grow in step: one holds source URIs for the compiler, the other holds
			// bare names for logging.
			List<String>		lInputModuleSource	= new ArrayList<String> ();
			List<String>		lInputModule		= new ArrayList<String> ();

			for( int moduleIndex = 0; moduleIndex < TEXTANALYTICS_MODULES_TEMPLATE.length; moduleIndex++ )
			{
				String		moduleName	= TEXTANALYTICS_MODULES_TEMPLATE [moduleIndex];

				// For example, "pos_" with languages en and fr yields modules "pos_en" and
				// "pos_fr", with URIs pointing to src/pos_en and src/pos_fr.
				if( moduleName.endsWith ("_") )
					for( String llang : getModuleLangs ())
					{
						String		ModuleNameLang	= moduleName + llang;

						lInputModuleSource.add ((new File (MODULES_SRC_PATH, ModuleNameLang)).toURI ().toString ());
						lInputModule.add (ModuleNameLang);
					}
				else
				{
					lInputModuleSource.add ((new File (MODULES_SRC_PATH, moduleName)).toURI ().toString ());
					lInputModule.add (moduleName);
				}
			}

			String		INPUT_MODULE_SOURCE [] = lInputModuleSource
												.toArray (new String [lInputModuleSource.size ()]);

			// Assigns the same bin path as init, so compilation output lands where
			// loadOperatorGraph reads from.
			compiledModulesPath
					= new File(getRootDir() + "/textAnalytics/bin");

			// The bin directory serves both as the module path and as the output location, so
			// modules compiled earlier in the same directory are available as dependencies.
			CompileAQLParams	moduleCompilationParams	= new CompileAQLParams ();

			moduleCompilationParams.setInputModules (INPUT_MODULE_SOURCE);
			moduleCompilationParams.setModulePath (compiledModulesPath.toURI ().toString ());
			moduleCompilationParams.setOutputURI (compiledModulesPath.toURI ().toString ());
			// Graph creation in loadOperatorGraph passes the same standard tokenizer
			// configuration.
			moduleCompilationParams.setTokenizerConfig (new TokenizerConfig.Standard ());

			log.info("Modules to compile: " + lInputModule);

			log.info("Input module source: ");
			for( String source : INPUT_MODULE_SOURCE )
			{
				log.info("      " + source);
			}

			log.info("Compiled modules path: " + compiledModulesPath.toURI ().toString ());
			log.info("Starting AQL Compilation...");
			Date	start	= new Date ();
			CompileAQL.compile (moduleCompilationParams);
			log.info("AQL Compilation completed in: " + TimeUtil.getElapsedTime (start));
		}
		catch(Exception e)
		{
			throw new ExtractorException(e);
		}
	}

    /**
     * Assumes the compiled document schema has the label as field 0 and the text as field 1.
     * Reordering the schema's fields would swap what extractOneDocument writes.
     */
    private void prepareDocumentSchemaForExtraction() throws TextAnalyticsException
    {
        // No graph means there is no schema to read, and the setters stay null.
        if( opGraph == null )
            return;

        documentSchema = opGraph.getDocumentSchema();

        labelSetter = documentSchema.textSetter (documentSchema.getFieldNameByIx (0));
        textSetter = documentSchema.textSetter (documentSchema.getFieldNameByIx (1));
    }

    /**
     * Get list of tam files corresponding to dynamic pattern extractors modules
     * @param path Path to modules directory
     * @return List of pattern extractors modules names
     */
    private List<String> getPatternsModules(String path)
    {
        File dir = new File( path );

        java.io.FilenameFilter filter = new java.io.FilenameFilter() {
            public boolean accept(File dir, String name) {
                // tla_pattern_base_ is excluded because the fixed lists already name it as a
                // per-language prefix.
                return (name.startsWith("tla_pattern_") && !name.startsWith("tla_pattern_base_"));
            }
        };

        String [] patterns = dir.list( filter );

        // Arrays.asList gives a fixed-size view; callers only copy it with addAll.
        return Arrays.asList (patterns);
    }


	/**
	 * Chooses the top-level modules to load from the extract setting and indexing mode, and
	 * registers external dictionaries for each module language. Unless extract is "nonling", it
	 * also registers every dictionary file found in the subdirectories of externalDicts. It then
	 * builds opGraph from the compiled bin directory.
	 */
	private void loadOperatorGraph () throws ExtractorException
	{
		// Reset first, so an extract value that matches no branch, such as "none", leaves no graph
		// behind.
		opGraph	= null;

		String		XTR_TEXTANALYTICS_MODULES		[]	= null;

		if( bIndexingMode )
		{
			// In indexing mode any extract value other than concept, including "none", loads the
			// text-link module.
			if( extract.equalsIgnoreCase ("concept") )
			{
				XTR_TEXTANALYTICS_MODULES		= new String [] { "concepts" };
				log.info("Indexing settings: Concepts only");
			}
			else
			{
				XTR_TEXTANALYTICS_MODULES		= new String [] { "tla" };
				log.info("Indexing settings: Text Links only");
			}
		}
		else
		{
			// Outside indexing mode, debug prepends "lw_tokens" to the loaded modules. The log
			// text in the debug branches does not follow the module choice.
			if( extract.equalsIgnoreCase ("all") )
			 {
                if( isDebug() )
                {
                    XTR_TEXTANALYTICS_MODULES		= new String [] { "lw_tokens", "concepts", "tla" };
                    log.info("Extraction settings: Concepts + Text Links");
                }
                else
                {
                    XTR_TEXTANALYTICS_MODULES	= new String [] { "concepts", "tla" };
                    log.info("Extraction settings: Concepts + Text Links");
                }
			}
			else if( extract.equalsIgnoreCase ("concept") )
			{
                if( isDebug() )
                {
                    XTR_TEXTANALYTICS_MODULES	= new String [] { "lw_tokens", "concepts" };
                    log.info("Extraction settings: Concepts + Text Links");
                }
                else
                {
                    XTR_TEXTANALYTICS_MODULES	= new String [] { "concepts" };
                    log.info("Extraction settings: Concepts only");
                }
			}
			else if( extract.equalsIgnoreCase ("tla") )
			{
                if( isDebug() )
                {
                    XTR_TEXTANALYTICS_MODULES	= new String [] { "lw_tokens", "tla" };
                    log.info("Extraction settings: Concepts + Text Links");
                }
                else
                {
                    XTR_TEXTANALYTICS_MODULES	= new String [] { "tla" };
                    log.info("Extraction settings: Text Links only");
                }
			}
			else if( extract.equalsIgnoreCase ("nonling") )
			{
				// nonling ignores debug and also skips the scan of dictionary subdirectories
				// below.
				XTR_TEXTANALYTICS_MODULES	= new String [] { "nonlings" };
				log.info("Extraction settings: Non Ling only");
			}
		}

		// Null here only for an unmatched extract value outside indexing mode. No graph is created
		// in that case.
		if( XTR_TEXTANALYTICS_MODULES != null )
		{
			Date					loadingstart	= new Date ();

			ExternalTypeInfo	externalTypeInfo	= ExternalTypeInfoFactory.createInstance ();

			for( String lang : getModuleLangs ())
			{
				// For "en" this registers "abbrev_en.dict_abbrev_en", backed by
				// externalDicts/abbreviations_en.dict.
				String		EXTERNAL_DICT_NAME	= "abbrev_" + lang + ".dict_abbrev_" + lang;
				String		EXTERNAL_DICT_URI	=
						(new File (getRootDir() + "/textAnalytics/externalDicts",
								"abbreviations" + "_" + lang + ".dict")).toURI ().toString ();

				log.info("Add SystemT external dictionary: " + EXTERNAL_DICT_NAME + "->"
						+ EXTERNAL_DICT_URI);

				externalTypeInfo.addDictionary (EXTERNAL_DICT_NAME, EXTERNAL_DICT_URI);
			}

			if( !extract.equalsIgnoreCase ("nonling") )
			{
				String	dirstr	= getRootDir() + "/textAnalytics/externalDicts";

				File	dir		= new File (dirstr);
                String [] sModulesInExternalDicts = dir.list ();

                // Only subdirectories are used; files lying directly in externalDicts are ignored.
                for( String sModuleInExternalDicts : sModulesInExternalDicts )
                {
                    File	moduleInExternalDicts = new File(dirstr + File.separator + sModuleInExternalDicts );

                    if( moduleInExternalDicts.isDirectory () )
                    {
                        String [] sdictsInModule = moduleInExternalDicts.list ();
                        for( String dictInModule : sdictsInModule )
                        {
                            // Both parts are cut at their first dot. For example, directory
                            // "concepts_en" with file "user.dict" gives the name
                            // "concepts_en.user".
                            String     DICT_NAME = sModuleInExternalDicts.replaceFirst ("\\..*", "") + "."
                                    + dictInModule.replaceFirst ("\\..*", "");

                            String     DICT_URI =
                                    (new File (dirstr + File.separator + sModuleInExternalDicts + File.separator + dictInModule)).toURI ()
                                                                                                                                 .toString ();
                            log.info("Add SystemT external dictionary: " + DICT_NAME + "->"
                                    + DICT_URI);

                            externalTypeInfo.addDictionary (DICT_NAME, DICT_URI);
                        }
                    }
                }
			}

			log.info("starting AQL loading (create SystemT's operator graph from compiled modules)... ");

			try
			{
				// Only the listed top-level modules are named; the graph is built from the
				// compiled modules in the bin directory.
				opGraph	= OperatorGraph.createOG (XTR_TEXTANALYTICS_MODULES,
						compiledModulesPath.toURI ().toString (), externalTypeInfo,
						new TokenizerConfig.Standard ());
			}
			catch(Exception e)
			{
				throw new ExtractorException(e);
			}

			log.info("AQL loading completed in: " + TimeUtil.getElapsedTime (loadingstart));
		}
	}

	/**
	 * Opens the configured writers, reads records up to the limit, and skips those before
	 * startDocs or listed in DocsToSkip. Each remaining record is extracted and written to every
	 * open sink, and per-record timing is tracked. Sinks are closed and summary statistics printed
	 * at the end, and any exception is rethrown as ExtractorException.
	 */
	public void extractAllDocuments () throws ExtractorException
	{

		Date	xtrstart	= new Date ();

		// Start values for the fastest-record search. If no record is extracted, min stays at
		// 9999999 ms in the summary.
		long	minDuration	= 9999999;
		long	maxDuration	= 0;

		int		minRecord	= 0;
		int		maxRecord	= 0;

        int minLength	= 0;
        int maxLength	= 0;

		try
		{
			// Pre processing phase
			BufferedWriter outputDicoFreq = null;
			// No writer is opened when extract is "none", so the null xtrResult of that mode is
			// never dereferenced below.
			if( !extract.equalsIgnoreCase ("none") && getOutputDicoFreqPath () != null )
				outputDicoFreq	=
						new BufferedWriter (new OutputStreamWriter (new FileOutputStream (
								outputDicoFreqPath), "UTF-8"));

            BufferedWriter outputTla = null;
            if( !extract.equalsIgnoreCase ("none") && getOutputTlaPath () != null )
                outputTla	=
                        new BufferedWriter (new OutputStreamWriter (new FileOutputStream (
                                outputTlaPath), "UTF-8"));

			ExtractionWriterLucene		termIndexer	= null;
			TLAWriterLucene				tlaIndexer	= null;

            if( !extract.equalsIgnoreCase ("none") && lucenePath != null )
			{
				termIndexer			= new ExtractionWriterLucene ();
				tlaIndexer			= new TLAWriterLucene ();

				// Both indexers share one storage choice: in memory, or the same path.
				if( lucenePath.equalsIgnoreCase ("inmemory") )
				{
					termIndexer.setStorageInMemoryMode (true);
					tlaIndexer.setStorageInMemoryMode (true);
				}
				else
				{
					termIndexer.setStoragePath (lucenePath);
					tlaIndexer.setStoragePath (lucenePath);
				}
				termIndexer.open ();

				tlaIndexer.open ();

			}

			// Processing phase
			RecordReader myRecordReader;
			// Any mode other than datacache reads a plain text file, one record per line according
			// to the help text.
			if( mode.equalsIgnoreCase ("datacache") )
				myRecordReader	= new RecordReaderDatacache ();
			else
				myRecordReader	= new RecordReaderTextFile ();

			myRecordReader.init (inputPath, inputEncoding);
			System.out.println("Extraction settings: " + inputPath + " (input encoding="
					+ inputEncoding + ", mode=" + mode + ")");

			System.out.println ("Starting Extraction...");

			int		irecords	= 0;
			Record	doc		= null;

			int		refreshCount		= 0;

			Date	startRefresh		= new Date ();
            int docid = 0;

			// getNextRecord is called before the limit test, so once nbMaxRecords is reached one
			// further record is read and not processed. irecords counts every record read, skipped
			// ones included.
			for( irecords = 0; ((doc = myRecordReader.getNextRecord ()) != null)
					&& (irecords < nbMaxRecords); irecords++ )
			{
				// Records before startDocs are read and counted; only the progress counter
				// advances for them.
				if( irecords < startDocs )
				{
					if( refreshRate == refreshCount )
					{
						refreshCount	= 1;
						System.out.println ("Docs:" + irecords + File.pathSeparator
								+ myRecordReader.getNbRecords () + " skipped \r");
					}
					else
						refreshCount++;
				}
				else
					if( DocsToSkip.contains (Integer.toString (irecords)) )
						System.out.println ("Docs:" + irecords + File.pathSeparator
								+ myRecordReader.getNbRecords () + " skipped" + " ->" + doc.getId ());
					else
					{
						String		docText	= doc.getText ();

						// put the final period/newline on a separate line
						docText	+= "\n\n";

						Date			startOneRecord	= new Date ();

						// The same corpus language applies to every record. Per-record language
						// detection does not happen in this loop.
						String				docLang	= corpusLang.toLowerCase ();

                        XtrResult xtrResult = null;

                        // With extract "none", records are still read and timed but xtrResult
                        // stays null.
                        if (!extract.equalsIgnoreCase ("none"))
                        {
                            xtrResult = extractOneDocument(doc.getId(), docText, docLang);
                        }

                        // refreshCount is shared with the startDocs branch, so skipped and
                        // extracted records count toward the same threshold.
                        if( refreshRate == refreshCount )
						{
							refreshCount	= 1;
							long	duration	= TimeUtil.getElapsedDuration (startRefresh);
							System.out.println ("Docs:" + irecords + "/"
                                                                + myRecordReader.getNbRecords()
                                                                + " "
                                                                + TimeUtil
                                                                            .getElapsedTime (duration));
							startRefresh	= new Date ();
						}
						else
                            refreshCount++;

						// docid counts only extracted records, so it differs from the record index
						// once anything is skipped. With startDocs 3, record 3 is indexed as "0".
						if( termIndexer != null )
                            termIndexer.indexOneDoc (xtrResult, Integer.toString (docid), docText);

						if( outputDicoFreq != null )
						{
                            Iterator<XtrRecordApi>	xtrRecordIt =
                                    xtrResult.getXtrRecords ();
							while( xtrRecordIt.hasNext () )
							{
                                XtrRecordApi xtrRecord	= xtrRecordIt.next ();

                                // The cast requires every record returned by the result to be an
                                // XtrRecord.
                                outputDicoFreq.write( ((XtrRecord)xtrRecord).toCsv ());
                                outputDicoFreq.newLine ();
							}
						}

						if( tlaIndexer != null )
                            tlaIndexer.indexOneDoc (xtrResult, Integer.toString (docid), docText);

                        docid++;
                        
                        if (outputTla != null)
                        {
                            Iterator<TLARecord> tlaRecordIt = xtrResult.getTLARecords();
                            while (tlaRecordIt.hasNext()) {
                                TLARecord tlaRecord = tlaRecordIt.next();
                                for (TLASlot slot : tlaRecord.getSlots()){
                                    outputTla.write(slot.getTerm() + "\t");
                                    outputTla.write(slot.getType() + "\t");
                                }
                                // Each line lists term and type for each slot, then the link name
                                // and matched segment, and ends with CRLF.
                                outputTla.write(tlaRecord.getName() + "\t" + tlaRecord.getMatchedSegment() + "\r\n");
                            }
                        }

						// Duration covers extraction and all writing for this record.
						long	duration	= TimeUtil.getElapsedDuration (startOneRecord);

						// Strict comparisons keep the earliest record when durations tie.
						if( minDuration > duration )
						{
							minDuration	= duration;
							minRecord	= irecords;
							minLength	= docText.length ();
						}

						if( maxDuration < duration )
						{
							maxDuration	= duration;
							maxRecord	= irecords;
							maxLength	= docText.length ();
						}
					}
			}

			// Post processing

			if( outputDicoFreq != null )
                outputDicoFreq.close ();

            // Writers are closed only on the normal path, after the loop ends.
            if( outputTla != null )
                outputTla.close ();

			if( termIndexer != null )
                termIndexer.close ();

			if( tlaIndexer != null )
			{
				tlaIndexer.close ();

				// The serialized index is produced only to report its length here.
				if( tlaIndexer.isStorageInMemoryMode () )
				{
					byte[] ser = tlaIndexer.serializeTermPatternIndex ();
					if (ser != null)
						System.out.println ("Tla Serialized Index Length = " + ser.length);
				}

			}

			// File.pathSeparator sits between the count read and the reader's total.
			System.out.println ("Docs:" + irecords + File.pathSeparator
					+ myRecordReader.getNbRecords () + "");

			long	duration	= TimeUtil.getElapsedDuration (xtrstart);
			System.out.println (irecords + " records extracted in "
					+ TimeUtil.getElapsedTime (duration));

			System.out.println ("min execution: " + minDuration + " ms (record#=" + minRecord
					+ " len=" + minLength + ")");

			System.out.println ("max execution: " + maxDuration + " ms (record#=" + maxRecord
					+ " len=" + maxLength + ")");

			// Integer division of the total time, which includes setup and skipped records, by
			// every record read, skipped ones included.
			if( irecords > 0 )
				System.out.println ("avg execution: " + (duration / irecords) + " ms");
		}
		catch(Exception e)
		{
			throw new ExtractorException(e);
		}
	}

    /**
     * Requires an init that loaded a graph, since documentSchema, the setters and opGraph are used
     * without checks. A fresh tuple is built per call; the graph's output map is wrapped with the
     * language in XtrResultSystemT. Any failure is rethrown as ExtractorException.
     */
    public XtrResult extractOneDocument(String docId, String docText, String docLang) throws ExtractorException
    {
        try
        {
            Tuple docTuple = documentSchema.createTup ();
            // docLang arrives already lowercased when called from extractAllDocuments; direct
            // callers pass it as is.
            textSetter.setVal (docTuple, docText, LangCode.strToLangCode (docLang));
            labelSetter.setVal (docTuple, docId);

            Map<String, TupleList>		results		=
                    opGraph.execute (docTuple,
                            null, null);

            XtrResult				xtrResult	=
                    new XtrResultSystemT (docLang, results);

            return xtrResult;
        }
        catch(Exception e)
        {
            throw new ExtractorException(e);
        }
    }

	/**
	 * The array is stored by reference, and the compile and load steps read it during init.
	 */
	public void setModuleLangs (String [] moduleLangs)
	{
		this.moduleLangs	= moduleLangs;
	}

	public String [] getModuleLangs ()
	{
		return moduleLangs;
	}

	public String getCorpusLang ()
	{
		return corpusLang;
	}

	public void setCorpusLang (String corpusLang)
	{
		this.corpusLang	= corpusLang;
	}

	public String getInputSpssml ()
	{
		return inputSpssml;
	}

	public void setInputSpssml (String inputSpssml)
	{
		this.inputSpssml	= inputSpssml;
	}

	public String getRootDir ()
	{
		return rootDir;
	}

    public void setRootDir (String dir)
	{
		rootDir	= dir;
	}

	public String getInputPath ()
	{
        return inputPath;
	}

	public void setInputPath (String inputPath)
	{
        this.inputPath	= inputPath;
	}

	public String getInputEncoding ()
	{
		return inputEncoding;
	}

	public void setInputEncoding (String inputEncoding)
	{
		this.inputEncoding	= inputEncoding;
	}

	public String getExtract ()
	{
		return extract;
	}

	public void setExtract (String extract)
	{
		this.extract	= extract;
	}

	public String getOutputDicoFreqPath ()
	{
		return outputDicoFreqPath;
	}

	public void setOutputDicoFreqPath (String outputDicoFreqPath)
	{
		this.outputDicoFreqPath	= outputDicoFreqPath;
	}

    public String getOutputTlaPath ()
    {
        return outputTlaPath;
    }

    public void setOutputTlaPath (String outputTlaPath)
    {
        this.outputTlaPath	= outputTlaPath;
    }

	public String getMode ()
	{
		return mode;
	}

	public void setMode (String mode)
	{
		this.mode	= mode;
	}

	public CompilationMode getCompil ()
	{
		return compilMode;
	}

	public void setCompil (CompilationMode compil)
	{
		this.compilMode	= compil;
	}

	public List<String> getModulesToCompile ()
	{
		return modulesToCompile;
	}

	/**
	 * Read only when the compilation mode is delta.
	 */
	public void setModulesToCompile (List<String> modulesToCompile)
	{
		this.modulesToCompile	= modulesToCompile;
	}

	public int getNbMaxRecords ()
	{
		return nbMaxRecords;
	}

	/**
	 * Sets the limit on records read, which includes records skipped by startDocs or the skip
	 * list.
	 */
	public void setNbMaxDocs (int nbMaxRecords)
	{
		this.nbMaxRecords	= nbMaxRecords;
	}

	public int getStartDocs ()
	{
		return startDocs;
	}

	public void setStartDocs (int startDocs)
	{
		this.startDocs	= startDocs;
	}

	public Set<String> getDocsToSkip ()
	{
		return DocsToSkip;
	}

	/**
	 * Entries must be record indexes in plain decimal form to match.
	 */
	public void setDocsToSkip (Set<String> docsToSkip)
	{
		this.DocsToSkip	= docsToSkip;
	}

	public void setLucenePath (String lucenePath)
	{
		this.lucenePath	= lucenePath;
	}

	public String getLucenePath ()
	{
		return lucenePath;
	}

	public int getRefreshRate ()
	{
		return refreshRate;
	}

	/**
	 * See the trace on the field: with 10, progress prints on the 11th counted record and every
	 * 10th after.
	 */
	public void setRefreshRate (int refreshRate)
	{
		this.refreshRate	= refreshRate;
	}

    public boolean isDebug ()
	{
        return debug;
	}

    public void setDebug (boolean debug)
	{
        this.debug	= debug;
	}

    public String getExtractionWorkingDir ()
	{
		return extractionWorkingDirectory;
	}

	/**
	 * Must be set before init to take effect, since only compileAqlModules reads it.
	 */
	public void setExtractionWorkingDir (String extractionWorkingDirectory)
	{
		this.extractionWorkingDirectory	= extractionWorkingDirectory;
	}

    /**
     * Copy dynamic pattern extractors tams into bin directory
     *
     * @param inputDir Input directory (concept extraction directory)
     * @param outputDir Ouput directory (current bin directory)
     * @return true if the input directory could be listed, false otherwise
     */
    private boolean copyTlaTams(String inputDir, String outputDir)
            throws IOException
    {
        File dir = new File( inputDir );

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept( File dir, String name )
            {
                // The "tla" prefix also matches "tla_" and "tla_pattern_" files, so all text-link
                // modules present are copied.
                return (name.startsWith( "tla" ));
            }
        };

        // File.list returns null when the directory is missing or is not a directory, which is
        // reported as false.
        String [] filenames = dir.list( filter );
        if( filenames == null )
        {
            return false;
        }

        for( String filename : filenames )
        {
            File	inputFile	= new File(inputDir + File.separator + filename );
            File outputDirFile = new File(outputDir);

            log.info("Copy " + inputFile.getAbsolutePath() + " to " + outputDirFile.getAbsolutePath());

            // An IOException stops the loop and propagates; files copied before it stay in the
            // output directory.
            FileUtils.copyFileToDirectory( inputFile, outputDirFile );
        }
        // Returns true even when no file matched, so the caller then skips compiling the text-link
        // modules.
        return true;
    }

}
