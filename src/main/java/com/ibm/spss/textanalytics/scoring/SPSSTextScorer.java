/*
 * Builds and runs a text scoring pipeline, either from the command line through main or from
 * callers through init and the scoring methods. init turns a model description stream into AQL
 * modules with the converter, then compiles the chosen module templates for each language into
 * rootDir/textAnalytics/bin, and loads an operator graph from the compiled "scoring" module.
 * scoreAllDocuments then reads a corpus one record at a time, scores each record through
 * scoreSystemTOneDocument, and writes CSV rows. The steps share moduleLangs, compil, score,
 * tokenizerConf, COMPILED_MODULES_PATH and opGraph, so generation must run before compilation and
 * initTokenizer before compiling or loading; without a loaded graph every document scores to an
 * empty result.
 */
package com.ibm.spss.textanalytics.scoring;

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
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.Record;
import com.ibm.spss.textanalytics.extractor.RecordReader;
import com.ibm.spss.textanalytics.extractor.RecordReaderTextFile;
import com.ibm.spss.textanalytics.scoring.spsstoaqlconverter.SPSSScoringToAQLConverter;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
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

/**
 * Holds both the configuration parsed from options and the engine objects built from it; one
 * instance goes through generate, compile, load and score in that order.
 */
public class SPSSTextScorer 
{
	private static final Logger log = Logger.getLogger(SPSSTextScorer.class);

	
	/**
	 * Language set used when "-lang all" is given.
	 */
	static String[] MODULE_LANGS = { "nl", "en", "fr", "de", "it", "es", "pt" };
	/**
	 * Empty, so compil "base" passes no input modules to the compiler.
	 */
	static String[] TEXTANALYTICS_MODULES_BASE = {};
	/**
	 * Names ending in "_" are per-language stems expanded in compileAqlModules, e.g. "concepts_"
	 * with languages en,fr gives concepts_en and concepts_fr; other names are used as they stand.
	 */
	static String[] TEXTANALYTICS_MODULES_SPSSML_CONCEPT =
	{ 
	"concepts_",
	"concepts", 
	"scoring" 
	};						
	/**
	 * Used when TLA modules are compiled from source; the tla_pattern_ modules found in the source
	 * folder are appended to it at compile time.
	 */
	static String[] TEXTANALYTICS_MODULES_SPSSML_TLA =
	{ 
	"concepts_",
	"concepts", 
	"tla_pattern_base_",
	"tla_",
	"tla", 
	"scoring" 
	};
	
	/**
	 * Used when the tla* files were copied already compiled from the extraction working directory,
	 * so only the concept and scoring modules are compiled.
	 */
	static String[] TEXTANALYTICS_MODULES_SPSSML_TLA_PRECOMPILED =
	{ 
	"concepts_",
	"concepts", 
	"scoring" 
	}; 

	/**
	 * Chosen for any compil value other than base, concept or tla; unlike the tla branch it adds
	 * no tla_pattern_ modules from the source folder.
	 */
	static String[] TEXTANALYTICS_MODULES_ALL =
	{ 
	"concepts_",
	"concepts", 
	"tla_pattern_base_",
	"tla_",
	"tla", 
	"scoring" 
	};
	

	
	
	/**
	 * Model description read by generateAqlModules; while null, generation is skipped and init
	 * returns 0 without compiling or loading.
	 */
	InputStream inputStream = null;
	String rootDir = ".";
	/**
	 * Number of targets reported by the converter; zero stops init before tokenizer setup,
	 * compilation and graph loading.
	 */
	private int nbTargets = 0;
	/**
	 * Null until "-lang" is given or a generate or compile call fills it by splitting the scoring
	 * parameter's language on commas.
	 */
	private String[] moduleLangs;
	
	
	/* scoring parameters */
	protected String inputPath = null;
	protected String inputEncoding = "UTF-8"; 
	protected String score = "concept";                         // none, concept, tla, all
	protected String outputPath = null;
	protected String mode = "text";                             // text, datacache
	/**
	 * generateAqlModules overwrites this and score with "tla" or "concept", so command line values
	 * only matter when no model stream is given.
	 */
	private String compil = "none";					            // none, all, base, concept, tla
	/**
	 * Caps every record read, skipped ones included, because the loop compares it with irecords.
	 */
	protected int nbMaxRecords = 99999999;
	/**
	 * Records whose zero-based index is below this are read but not scored.
	 */
	protected int startDocs = 0;
	/**
	 * Holds record indexes as decimal strings, matched against Integer.toString(irecords), e.g.
	 * "7" skips the eighth record.
	 */
	protected Set<String> DocsToSkip = new HashSet<String>();
	/**
	 * Number of records between progress lines printed by scoreAllDocuments.
	 */
	protected int refreshRate = 10;
	/**
	 * "standard" selects the standard tokenizer in initTokenizer; any other value selects the
	 * multilingual one.
	 */
	private String tokenizer = "standard";			
	protected SPSSScoringParameter scoringParameter = new SPSSScoringParameter();							
	
	
	/* AQL ~ spssml related objects */
	private SPSSScoringToAQLConverter aqlConverter = null;
	
	/* SystemT related objects */
	private OperatorGraph opGraph; 
	/**
	 * Built once and handed to both compilation and graph loading, so both use the same tokenizer
	 * configuration.
	 */
	private TokenizerConfig tokenizerConf = null;
	private File compiledModulesPath = null;
	/**
	 * File URI of rootDir/textAnalytics/bin, set by initTokenizer; compileAqlModules and
	 * loadOperatorGraph both read it.
	 */
	private String COMPILED_MODULES_PATH;  
	/**
	 * When set and listable, tla* files from it are copied into the bin folder instead of
	 * compiling TLA modules from source.
	 */
	private String extractionWorkingDirectory; // d:/temp/extract
	
	/**
	 * Prints usage text for the options main reads.
	 */
	private void showHelp()
	{
		String usage = "";
		usage += "Usage: SPSSTextScorer  [genaql_options] -genaql[ <path>|[none]]\n";
		usage += " \t\t[compil_options] -compil [all|concept|tla|[none]]\n"; 
		usage += "\t               (to compile a predefined set of AQL modules)\n";
		usage += "\t     or  SPSSTextScorer [scoring_options] -corpus <path>\n";
		usage += "\t               (to perform scoring of the corpus)\n";
		usage += "\t     or  SPSSTextScorer [compil_options] [scoring_options] -compil [none|all] -corpus <path>\n";
		usage += "\t               (to perform compilation followed by scoring of the corpus)\n";
		usage += "\n";
		usage += "where genaql_options includes:\n";
		usage += "\t\t -genaql[ <path>|[none]]\n"; 
		usage += "\t\t\t\tpath to spssml file (none if no AQL generation)\n";
		usage += "       -rootdir <rootdir having systemT/LanguageWare envir required for initialisation> [.]\n"; 
		usage += "where compil_options includes:\n";
		usage += "       -compil [base|concept|tla|all|[none]]\n"; 
		usage += "             set the group of AQL modules to compil\n";
		usage += "             base   = base module (udf)\n";
		usage += "             concept= all modules for concept extraction depending of the spssml input\n";
		usage += "             tla    = all modules for concept+tla extraction depending of the spssml input\n";
		usage += "             all    = all modules (base + spssml)\n";
		usage += "       -lang <list of language ids separated by ,> [en]\n"; 
		usage += "             set list of languages to compil AQL modules with\n";
		usage += "       -rootdir <rootdir having systemT/LanguageWare envir required for initialisation> [.]\n"; 
		usage += "\n";
		usage += "where scoring_options includes:\n";
		usage += "       -corpus <path> [null]\n"; 
		usage += "             set the path (text file) of input corpus the be processed\n";
		usage += "       -ini <path> [null]\n"; 
		usage += "             set the path to scoring initialisation file including scoring parameters\n";
		usage += "       -encoding <normalized name of encoding used by the input corpus> [UTF-8]\n"; 
		usage += "       -mode [[text]]\n"; 
		usage += "             set kind of input corpus to be processed\n";
		usage += "             text      = simple text file where each line will be treated as a record\n";
		usage += "             datacache = Text Analytics DataCache file (no more used)\n";
		usage += "       -corpuslang <language id> or auto [auto]\n"; 
		usage += "             set the language of the input corpus\n";
		usage += "             if 'auto' then a language identifier is used to identify the correct language\n";
		usage += "       -startdocs <record num to start extraction with> [0]\n";     
		usage += "       -maxdocs <maximum number to score> [MAX_INT]\n";   
		usage += "       -skipdocs <list of record num separated by ,> [null]\n"; 
		usage += "             set the list of record num to not extract even if beteen startdocs and maxdocs\n";
		usage += "       -score [none|[concept]|tla|all] (set by -genaql)\n";
		usage += "       -output <path of the CSV file receiving the scores> [null]\n";
		usage += "\n";
		System.out.println(usage);
	}
	
	/**
	 * Options are read as flag/value pairs; an unknown flag is ignored together with the value
	 * after it. After parsing, init runs generation, compilation and loading, and scoring runs
	 * only if a corpus was given.
	 */
	public static void main(String[] args) 
	{
		SPSSTextScorer myScorer = new SPSSTextScorer();
		System.out.println("SPSS TA Scorer Prototype for v18 - AQL Generation/Compilation/scoring Module Started (type -help for details).");
		System.out.println("");
		
		// Steps by two, so a value must follow each flag and "-help" is recognised only in a flag
		// position.
		for(int i=0; i<args.length; i+=2)
		{
			// help
			if (args[i].equalsIgnoreCase("-help"))
			{
				myScorer.showHelp();
				return;
			}
			else if (args[i].equalsIgnoreCase("-compil"))
			{
				myScorer.setCompil(args[i+1]);
			}
			else if (args[i].equalsIgnoreCase("-lang"))
			{
				// "all" selects MODULE_LANGS; otherwise a comma list such as "en,fr" becomes
				// ["en","fr"].
				if (!args[i+1].equalsIgnoreCase("all"))
				{
					myScorer.setModuleLangs(args[i+1].split(","));
				}
				else
				{
					myScorer.setModuleLangs(MODULE_LANGS);
				}
			}
			// root directory
			else if (args[i].equalsIgnoreCase("-rootdir"))
			{
				myScorer.setRootDir(args[i+1]);
			}
			// spssml generation
			else if (args[i].equalsIgnoreCase("-genaql"))
			{
				try 
				{
					// The stream is opened here but read later by init; if the file is missing
					// only a message is printed and the stream stays as it was.
					myScorer.setInputStream( new FileInputStream(args[i+1]) );
				} 
				catch (FileNotFoundException e) 
				{
					System.out.println("SPSSML file doesn't exist");
				}
			}
			// corpus
			else if (args[i].equalsIgnoreCase("-corpus"))
			{
					myScorer.setInputPath(args[i+1]);
			}
			
			// ini file including scoring parameters
			else if (args[i].equalsIgnoreCase("-ini"))
			{
					// Replaces the whole parameter object; init, the converter and scoring all
					// read whichever object is set last.
					myScorer.setScoringParameter(new SPSSScoringParameter(args[i+1]));
			}
			
			// scoring options
			else if (args[i].equalsIgnoreCase("-score"))
			{
					// Overwritten by generateAqlModules whenever a model stream was given.
					myScorer.setScore(args[i+1]);
			}
			
			// input mode: text, datacache
			else if (args[i].equalsIgnoreCase("-mode"))
			{
				myScorer.setMode(args[i+1]);
			}
			// input encoding
			else if (args[i].equalsIgnoreCase("-encoding"))
			{
				myScorer.setInputEncoding(args[i+1]);
			}
			// start docs
			else if (args[i].equalsIgnoreCase("-startdocs"))
			{
				// Integer.parseInt throws NumberFormatException on a non-numeric value, which ends
				// main.
				myScorer.setStartDocs(Integer.parseInt(args[i+1]));
			}
			// max docs
			else if (args[i].equalsIgnoreCase("-maxdocs"))
			{
				myScorer.setNbMaxDocs(Integer.parseInt(args[i+1]));
			}
			// docs to skip
			else if (args[i].equalsIgnoreCase("-skipdocs"))
			{
				Set<String> docsToSkip = new HashSet<String>();
				String[] ldocids = args[i+1].split(",");
				// Kept as strings, e.g. "-skipdocs 3,7" skips the records with zero-based indexes
				// 3 and 7.
				for (String id:ldocids) docsToSkip.add(id);
				myScorer.setDocsToSkip(docsToSkip);
			}
			// output
			else if (args[i].equalsIgnoreCase("-output"))
			{
				myScorer.setOutputPath(args[i+1]);
			}
			// refresh rate
			else if (args[i].equalsIgnoreCase("-refreshrate"))
			{
				myScorer.setRefreshRate(Integer.parseInt(args[i+1]));
			}
			
			
		}
		
		try 
		{
			// Only an ExtractorException stops the run here; init returning 0 targets does not
			// prevent scoring.
			myScorer.init();
		}
		catch (ExtractorException e) 
		{
			e.printStackTrace();
			return;
		}
		        
		// check if scoring mode
		if (myScorer.getInputPath()==null)
		{
			System.out.println("No input corpus provided");
			return;
		}
		myScorer.scoreAllDocuments();
	}
	
	/**
	 * Resets nbTargets, then generates modules; only when targets were produced does it set up the
	 * tokenizer, compile and load the graph. With zero targets opGraph is left as it was, so a
	 * graph from an earlier call stays usable.
	 */
	public int init() throws ExtractorException
	{	
		this.nbTargets = 0;
		
		// In debug mode the current scoring parameters are saved under rootDir.
		if (this.scoringParameter.isDebugEnabled()) scoringParameter.save(rootDir);  
		
		// Generate AQL Modules
		this.nbTargets = generateAqlModules();
		
		if (this.nbTargets != 0) {
		
			initTokenizer();
			
			// Compile AQL Modules
			compileAqlModules();
		
			/* load System-T Operator Graph based on compiled modules */
			loadOperatorGraph();
			
		}
		return this.nbTargets;
	}

	/**
	 * Sets the stream and root folder, then runs the full init sequence.
	 */
	public int init(InputStream inputStream, String rootdir) throws ExtractorException
	{
		 setInputStream(inputStream);
		 setRootDir(rootdir);
		 return this.init();
	}
	
	/**
	 * Returns early once a tokenizer exists, so the bin path is also fixed by the first call even
	 * if rootDir changes later.
	 */
	private void initTokenizer() throws ExtractorException {

		if (tokenizerConf != null)
			return;

		// Normal unicode tokenizer is used
		if (tokenizer.equalsIgnoreCase("standard")) 
		{
			tokenizerConf = new TokenizerConfig.Standard();
		}
		else // Multiple languages tokenizer 
		{
			try {
				tokenizerConf = new TokenizerConfig.Multilingual();  
			} catch (TextAnalyticsException e) {
				throw new ExtractorException(e); 
			}
		}
		
		// Creates the bin folder so compiled output and copied resources have a target.
		compiledModulesPath = new File(getRootDir() + "/textAnalytics/bin");
		compiledModulesPath.mkdirs();

		// Kept as a file URI string, the form passed to the compile parameters and to
		// OperatorGraph.createOG.
		COMPILED_MODULES_PATH = compiledModulesPath.toURI().toString();

		
	}
	
	
	/**
	 * Generates AQL modules from a SPSSML inputstream
	 * @return the number of targets
	 */
	public int generateAqlModules()
	{
		// Returns 0 when no stream is set or when conversion throws IOException, which is only
		// logged. On success it sets compil and score to "tla" if the converter reports TLA
		// scoring and to "concept" otherwise.
		int nbTargets = 0;
		
		if (inputStream != null) 
		{
			log.info("Generate AQL modules");	
			aqlConverter = new SPSSScoringToAQLConverter(scoringParameter);
			try 
			{
				// generation
				String languages = "";
				// Falls back to the scoring parameter's language, e.g. "en,fr" gives modules for
				// en and fr.
				if (this.getModuleLangs() == null)
				{
					this.setModuleLangs(this.scoringParameter.getLanguage().split(","));
				}
				for (String lang: this.getModuleLangs()) 
				{ 
					languages += lang;
					languages += "; ";
				};
				log.info("Languages: " + languages);

				// The converter reads the stream and writes its modules under rootDir; its return
				// value becomes the target count.
				nbTargets = aqlConverter.convertSPSSML(this.getModuleLangs(), getInputStream(), getRootDir());
				setCompil(aqlConverter.isTlaScoring() ? "tla":"concept");
				setScore(aqlConverter.isTlaScoring() ? "tla":"concept");
			}
			catch (IOException e) 
			{
				log.error("AQL generation from SPSSML failed: " + e.getMessage(), e);
			}
		
		}
		return nbTargets;
	}
	
	/**
	 * Lists entries in the source folder named tla_pattern_* except tla_pattern_base_*, e.g.
	 * tla_pattern_x is kept and tla_pattern_base_en is left out, because base patterns come from
	 * the per-language "tla_pattern_base_" template entry.
	 */
	private List<String> getPatternsModules(String path)
	{
		File dir = new File(path);
		FilenameFilter filter = new FilenameFilter() {                
	        @Override
	        public boolean accept(File directory, String fileName) 
	        {
	            return fileName.startsWith("tla_pattern_") && !fileName.startsWith("tla_pattern_base_");
	        }                
	    };   
	    		
	    String[] patterns = dir.list(filter);
	    
	    return Arrays.asList(patterns);
	}	
	
	/**
	 * Picks a module template from compil, expands per-language stems, then compiles every listed
	 * source module into the bin folder with the shared tokenizer. compil "none" does nothing.
	 * Every failure, including resource copying, is rethrown as ExtractorException.
	 */
	public void compileAqlModules() throws ExtractorException
	{
		try		
		{
			/* Compile modules if required */
			if (!compil.equalsIgnoreCase("none")) 
			{	
				log.info("Compile AQL modules");
				// Used only to build the comma-separated language list for the log line.
				int nblg = 0;
				String llangs = "";

				if (this.getModuleLangs() == null)
				{
					this.setModuleLangs(this.scoringParameter.getLanguage().split(","));
				}
				
				for (String lg: this.getModuleLangs()) 
				{
					if (nblg>0) llangs += ", ";
					llangs += lg;
					nblg++;
				}
				log.info("Language(s) taken into account for "+compil + " compilation: " + llangs);
				
				// Copy required resources to bin folder
				ResourceProviderTams.copyResourcesForScoring(Language.valueOf(this.getModuleLangs()[0]), getRootDir() + "/textAnalytics/bin");
				
				// Absolute path of rootDir/textAnalytics/src, where every module source is looked
				// up by name.
				String MODULES_SRC_PATH = new File(this.getRootDir() + "/textAnalytics/src").getAbsolutePath();
				log.info("Module source path: " + MODULES_SRC_PATH);

				/* Setup modules to compile */
				String[] TEXTANALYTICS_MODULES_TEMPLATE;

				// Values are compared ignoring case, e.g. "TLA" selects the tla branch.
				if (compil.equalsIgnoreCase("base")) {
					TEXTANALYTICS_MODULES_TEMPLATE = TEXTANALYTICS_MODULES_BASE; 
				} // concept scoring
				else if (compil.equalsIgnoreCase("concept")) {
					TEXTANALYTICS_MODULES_TEMPLATE = TEXTANALYTICS_MODULES_SPSSML_CONCEPT;
				} // Tla scoring
				else if (compil.equalsIgnoreCase("tla")) 
				{
					List<String> allModules = new ArrayList<String>();
					boolean bExtractionTlaTams = false;
					// Reuse the TLA modules already compiled in the extraction working directory
					if (extractionWorkingDirectory != null) 
					{
						// Copies every tla* file from the extraction folder into bin; a false
						// result means that folder could not be listed, and the modules are then
						// compiled from source.
						boolean bCopyTlaTamSuccessfull = copyTlaTams(extractionWorkingDirectory, compiledModulesPath.getAbsolutePath());
						if (bCopyTlaTamSuccessfull)
						{
							bExtractionTlaTams = true;
							allModules.addAll(Arrays.asList(TEXTANALYTICS_MODULES_SPSSML_TLA_PRECOMPILED));
						}
					}
					
					// Otherwise compile the TLA modules from src
					if (!bExtractionTlaTams)
					{
						allModules.addAll(Arrays.asList(TEXTANALYTICS_MODULES_SPSSML_TLA));
						// Pattern modules are appended after the template entries, so their names
						// come from whatever is present in the source folder.
						List<String> patternsModules = getPatternsModules(MODULES_SRC_PATH);
						allModules.addAll(patternsModules);
					}
					
					TEXTANALYTICS_MODULES_TEMPLATE = allModules.toArray(new String[allModules.size()]);
				} // all
				else {
					// Covers "all" and any unrecognised value.
					TEXTANALYTICS_MODULES_TEMPLATE = TEXTANALYTICS_MODULES_ALL;
				}

				/* Prepare modules for compilation according to languages */
				List<String> lInputModuleSource = new ArrayList<String>();
				List<String> lInputModule = new ArrayList<String>();
				String ModuleNameLang;
				
				// Example: template ["concepts_","concepts","scoring"] with languages en,fr gives
				// concepts_en, concepts_fr, concepts, scoring, each resolved to a URI under the
				// source folder.
				for (int moduleScore = 0; moduleScore < TEXTANALYTICS_MODULES_TEMPLATE.length; ++moduleScore) 
				{
					String moduleName = TEXTANALYTICS_MODULES_TEMPLATE[moduleScore];
					
					// module with language specific code
					if (moduleName.endsWith("_")) 
					{
						// generates language specific modules
						for (String llang : getModuleLangs()) 
						{
							ModuleNameLang = moduleName + llang;
							
							lInputModuleSource.add(new File(MODULES_SRC_PATH, ModuleNameLang).toURI().toString());
							lInputModule.add(ModuleNameLang);
						}
					}
					else
					{
						// copy generic module
						lInputModuleSource.add(new File(MODULES_SRC_PATH, moduleName).toURI().toString());
						lInputModule.add(moduleName);
					}
				}
				
				// Source URIs in the same order as lInputModule, which is used only for logging.
				String[] INPUT_MODULE_SOURCE = lInputModuleSource.toArray(new String[lInputModuleSource.size()]);		
					
				/*
				 * Create moduleCompilationParams, which lets us configure the
				 * compilation
				 */
				CompileAQLParams moduleCompilationParams = new	CompileAQLParams();

				// Call setters on moduleCompilationParams to pass in parameters
				moduleCompilationParams.setInputModules(INPUT_MODULE_SOURCE);
				// The bin URI is both the module path and the output location, so modules copied
				// or compiled there sit alongside the new output.
				moduleCompilationParams.setModulePath(COMPILED_MODULES_PATH);
				moduleCompilationParams.setOutputURI(COMPILED_MODULES_PATH);
				// Same tokenizer object that loadOperatorGraph later passes to createOG.
				moduleCompilationParams.setTokenizerConfig(tokenizerConf);

				/* AQL Compilation */
				// print modules + core modules
				log.info("Modules to compile: " + lInputModule);
				log.info("Input module source: ");
				for (String source: INPUT_MODULE_SOURCE){
				log.info("      " + source);
				}
				log.info("Compiled modules path: " + COMPILED_MODULES_PATH);
				log.info("Starting AQL Compilation...");

				Date start = new Date();

				// Compiles all listed modules in a single call; any error leaves through the catch
				// below.
				CompileAQL.compile(moduleCompilationParams);

				log.info("AQL Compilation completed in: "
						+ TimeUtil.getElapsedTime(start));
			}
		}
			
		catch (Exception e)
		{
			// Logged at info level before being wrapped, so the message is visible even without a
			// debug configuration.
			log.info("Exception compiling: " + e.getMessage());
			throw new ExtractorException(e);
		}
	}
	
	/**
	 * Copies the files whose name starts with "tla" from a directory to another
	 * 
	 * @param inputDir the source directory
	 * @param outputDir the target directory
	 * @return false if the source directory could not be listed, true otherwise
	 * @throws IOException if a copy fails
	 */
	private boolean copyTlaTams(String inputDir, String outputDir) throws IOException
	{	
		File dir = new File(inputDir);
		FilenameFilter filter = new FilenameFilter() {                
	         @Override
	         public boolean accept(File directory, String fileName)
	         {
	             // Matches any name starting with "tla", so tla_, tla_pattern_ and bare tla files
	             // are all copied.
	             return fileName.startsWith("tla");
	         }
	     };

	     String[] filenames = dir.list(filter);
	     
	     // File.list returns null when the folder is missing or not a directory.
	     if (filenames == null)
	     {
	    	 return false;
	     }

		for (String filename : filenames)
		{
			File inputFile = new File(inputDir + File.separator + filename);
			File outputDirFile = new File(outputDir);		
			
			log.info("Copy " + inputFile.getAbsolutePath() + " to "+ outputDirFile.getAbsolutePath());
			// Copies each file into outputDir under its own name; an IOException stops the copy
			// and reaches compileAqlModules' catch.
			FileUtils.copyFileToDirectory(inputFile, outputDirFile);
		}
		
		return true;
	}

	
	/**
	 * Clears opGraph first, so when score is "none" or an unknown value no graph remains and every
	 * document scores to an empty result. "all", "concept" and "tla" all load only the "scoring"
	 * module; the mode affects only the debug message.
	 */
	private void loadOperatorGraph() throws ExtractorException
	{
		opGraph = null;
		
		log.info("Load graph for System-T execution");
		String[] SCORE_TEXTANALYTICS_MODULES = null;
		
		if (score.equalsIgnoreCase("all")) 
		{
				SCORE_TEXTANALYTICS_MODULES = new String[]
							        		{
							        			"scoring" 
											};
				log.debug("scoring settings: Concepts + Text Links");
		}
		else if (score.equalsIgnoreCase("concept")) 
		{
				SCORE_TEXTANALYTICS_MODULES = new String[]
																				{ 
																					"scoring" 
																				};
				log.debug("scoring settings: Concepts only");
		}
		else if (score.equalsIgnoreCase("tla")) 
		{
				SCORE_TEXTANALYTICS_MODULES = new String[]
																				{ 
																					"scoring" 
																				};
				log.debug("scoring settings: Text Links only");
		}
		
		
		if (SCORE_TEXTANALYTICS_MODULES != null)
		{
			Date loadingstart = new Date();
			ExternalTypeInfo externalTypeInfo = ExternalTypeInfoFactory
					.createInstance();
			String EXTERNAL_DICT_NAME;
			String EXTERNAL_DICT_URI;
			// Add the external dictionaries (needed for loading)
			for (String lang : this.getModuleLangs()) 
			{
				// For "en" this registers dictionary "abbrev_en.dict_abbrev_en" from
				// rootDir/textAnalytics/externalDicts/abbreviations_en.dict; one entry is added
				// per module language.
				EXTERNAL_DICT_NAME = "abbrev_" + lang + ".dict_abbrev_" + lang;
				EXTERNAL_DICT_URI = new File(getRootDir() + "/textAnalytics/externalDicts", "abbreviations_"
						+ lang + ".dict").toURI().toString();
				externalTypeInfo.addDictionary(EXTERNAL_DICT_NAME, EXTERNAL_DICT_URI);
			}
			
			/* Create System-T Operator Graph */
			log.info("AQL loading (create SystemT's operator graph from compiled modules)... ");
			log.info("Modules loaded:  " + SCORE_TEXTANALYTICS_MODULES.toString()); 
			log.info("Path to modules: " + COMPILED_MODULES_PATH);

			try
			{
				// Builds the graph from the compiled modules in bin with the same tokenizer used
				// for compilation; any failure is wrapped in ExtractorException.
				opGraph = OperatorGraph.createOG(SCORE_TEXTANALYTICS_MODULES, COMPILED_MODULES_PATH,
						externalTypeInfo, tokenizerConf);
			}
			catch (Exception e)
			{
				throw new ExtractorException(e); 
			}
			log.info("AQL loading completed in: " + TimeUtil.getElapsedTime(loadingstart));
		}
	}
	
	/**
	 * Reads the corpus with a text-file record reader, skips records by startDocs and DocsToSkip,
	 * scores the rest, and writes one CSV row per score record when an output path is set. It
	 * tracks the fastest and slowest record and prints totals at the end; any exception prints a
	 * stack trace and ends the run.
	 */
	public void scoreAllDocuments()
	{		
		Date start = new Date();
		
		// Starts high so the first scored record replaces the minimum.
		long minDuration = 9999999, maxDuration = 0;
		int minRecord = 0, maxRecord = 0;
		int minLength = 0, maxLength = 0;
		int refreshCount;
		
		//empty scoring targets ?
		if (!scoringParameter.isInteractiveScoring() && scoringParameter.getNbSelectedCategories()==0) {
			System.out.println("Sectected categories/concepts not defined");
			return;
		}
		
		try 
		{
			BufferedWriter output = null;
								
			// Output is always written as UTF-8, whatever the input encoding.
			if (getOutputPath()!=null) 
				output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputPath), "UTF-8"));
			
			
			RecordReader myRecordReader = new RecordReaderTextFile();
				       
	        System.out.println("Scoring settings: " + inputPath + " (input encoding="+inputEncoding+")");
	        
	        myRecordReader.init(inputPath, inputEncoding);

			System.out.println("Starting Scoring...");
			
			// score all docs
			int irecords=0;
			Record doc = null;
			refreshCount = 0;
			Date startRefresh = new Date();
			long duration;
			int docid=0;
			
			// Stops at end of input or once nbMaxRecords records were counted. Example: startdocs
			// 5 with maxdocs 10 reads records 0 to 9 and scores only 5 to 9.
			while (((doc = myRecordReader.getNextRecord()) != null)
					&& irecords < nbMaxRecords) 
			{
				if (irecords<startDocs) {
					// refreshCount starts at 0, so with refreshRate 10 the first progress line
					// appears on the 11th record and then every 10th.
					if (refreshRate == refreshCount) {
						refreshCount = 1;
						System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords()+ " skipped \r");
					} else {
						refreshCount++;
					}
				} else if (DocsToSkip.contains(Integer.toString(irecords))) {
					// Listed records are counted in irecords but do not advance docid.
					System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords()+ " skipped" + " ->" + doc.getId());
				} else {
			
					// A space and two newlines are appended; the min/max length statistics use
					// this padded length.
					String docText = doc.getText();
					// pad the text with trailing newlines
					docText += " \n\n";
			
					Date startOneRecord = new Date();

					ScoreResult scoreResult = null;
					ModelerScoreResult modelerScoreResult = null;
					
					// With score "none" no extraction runs and both results stay null; the output
					// block checks the same condition.
					if (!score.equalsIgnoreCase("none")) {
							// Interactive scoring keeps the raw ScoreResult; otherwise results are
							// flattened into a ModelerScoreResult. The language passed is always
							// "en".
							if (scoringParameter.isInteractiveScoring()) {
								
								scoreResult = scoreSystemTOneDocument(doc.getId(), docText, "en"); // language is fixed to English
							} else {
								modelerScoreResult = scoreOneDocument(doc.getId(), docText, "en"); // language is fixed to English
							}
						}

		
					// Same progress counter as for skipped records, printing elapsed time since
					// the last progress line.
					if (refreshRate == refreshCount) {
						refreshCount = 1;
						duration = TimeUtil.getElapsedDuration(startRefresh);
						System.out.println("Docs:"+irecords+"/"+myRecordReader.getNbRecords()+ " "+TimeUtil.getElapsedTime(duration));
						startRefresh = new Date();
					} else {
						refreshCount++;
					}
					
					if (output != null && !score.equalsIgnoreCase("none")) {
						if (scoringParameter.isInteractiveScoring()) {
							
						
						// Writes one output row per score record.
						Iterator<ScoreRecord> scoreRecordIt = scoreResult.getScoreRecords();
						
						while (scoreRecordIt.hasNext()) 
						{
							ScoreRecord scoreRecord = scoreRecordIt.next();
							
							if (mode.equalsIgnoreCase("text"))
							{
								
								// Text mode row: docid, record id, target, output category name,
								// occurrence count, document id, quoted text, then optional
								// Concepts and TLA blocks where each match is followed by " - ".
								output.write(docid + "," + scoreRecord.getId() + "," + scoreRecord.getTarget() + "," + scoringParameter.getOutputCategoryName(scoreRecord.getTarget()) + "," + scoreRecord.getNbOcc() + "," + doc.getId() + "," + csvField(doc.getText()));
								ArrayList<String> matches;
								
								matches = scoreRecord.getConceptMatches();
								
								if (matches != null) {
									
									output.write(",{Concepts: ");
									
									for(Iterator<String> it = matches.iterator(); it.hasNext(); )
									{
										output.write(it.next() + " - ");
									}
									
									output.write("}");
								}
								
								matches = scoreRecord.getTlaMatches();
								
								if (matches != null) 
								{
									output.write(",{TLA: ");
									
									for(Iterator<String> it = matches.iterator(); it.hasNext(); )
									{
										output.write(it.next() + " - ");
									}
									
									output.write("}");
								}
								
								
							}
							else
							{
								// Other modes write docid, document id, target and occurrence
								// count only.
								output.write(docid + "," + doc.getId() + "," + scoreRecord.getTarget() + "," + scoreRecord.getNbOcc());
							}		
							
		
							output.newLine();
							
						}
						} else {
							// model scoring output
							
							
							if (docid==0) {
								// saves data model
								String header = "DocId,Text";
								// The header "DocId,Text" plus each data model field name is
								// written only before the rows of the first scored document.
								Iterator<ModelerScoreField> it = ModelerScoreResult.getDataModel(scoringParameter).iterator();
								while (it.hasNext()) {
									header+=",";
									header+=it.next().getName();
								}
								output.write(header);
								output.newLine();
							}
							
							Iterator<ModelerScoreRecord> scoreRecordIt = modelerScoreResult.getModelerScoreRecords();
							while (scoreRecordIt.hasNext()) 
							{
								// One row per modeler record: docid, quoted text, then each field
								// value joined by commas.
								String record = docid + "," + csvField(doc.getText());
								
								ModelerScoreRecord scoreRecord = scoreRecordIt.next();
								
								Iterator<String> it = scoreRecord.getFields().iterator();
								while (it.hasNext()) {
									record+=",";
									record+=it.next();		
								
								}
								output.write(record);
								output.newLine();
							}
						}
					}			
					// docid counts scored records only, so with startdocs 3 the record at index 3
					// gets docid 0.
					docid++;
					duration = TimeUtil.getElapsedDuration(startOneRecord);

					// Records the index and padded length of the fastest and slowest scored
					// records.
					if (minDuration > duration) {
						minDuration = duration;
						minRecord = irecords;
						minLength = docText.length();
					}

					if (maxDuration < duration) {
						maxDuration = duration;
						maxRecord = irecords;
						maxLength = docText.length();
					}
				}
				irecords++;
			}    
			
			// Closes the writer and flushes buffered rows once the loop ends.
			if (output != null) output.close();
			
			// final statistics
			System.out.println("Docs:"+irecords+File.pathSeparator+myRecordReader.getNbRecords()+ "");
			duration = TimeUtil.getElapsedDuration(start);
			System.out.println(irecords + " records scored in " + TimeUtil.getElapsedTime(duration));
			System.out.println("min execution: " + minDuration + " ms (record#="
					+ minRecord + " len=" + minLength +")");
			System.out.println("max execution: " + maxDuration + " ms (record#="
					+ maxRecord + " len=" + maxLength +")");
			// Total elapsed time is divided by every record counted, skipped ones included; the
			// check avoids dividing by zero.
			if (irecords>0) System.out.println("avg execution: " + (duration/irecords) + " ms");

		 } 
		catch (Exception e)
		{
				e.printStackTrace();
		}
	}
	
	/**
	 * (Main API) scores one document and returns a Modeller friendly result (flat list of values)
	 */
	public ModelerScoreResult scoreOneDocument(String docId, String docText, String docLang)
	{
		// Runs the low-level scorer, then flattens its result into the modeler form described by
		// the scoring parameters.
		ScoreResult scoreResult = 	scoreSystemTOneDocument(docId, docText, docLang);
		ModelerScoreResult modelerScoreResult = 	new ModelerScoreResult(scoringParameter, scoreResult);
		log.debug("DocumentId: " + docId + " NbTargets: " + modelerScoreResult.getNbMatchedTargets());
		return modelerScoreResult;
	}	
	
	/**
	 * (Low level API) scores one document and returns System-T result (tuplelist)
	 */
	public ScoreResult scoreSystemTOneDocument(String docId, String docText, String docLang)
	{		
		/* Run the extractor */
		
		ScoreResult scoreResult;
		
		try 
		{
			// Without a loaded graph an empty ScoreResult is returned instead of an error.
			if (opGraph != null)
			{
				// Field 0 of the document schema is set to the id and field 1 to the text, so the
				// scoring module's document schema must use that field order.
				TupleSchema documentSchema = opGraph.getDocumentSchema();
				TextSetter labelSetter = documentSchema.textSetter(documentSchema.getFieldNameByIx(0));
				TextSetter textSetter = documentSchema.textSetter(documentSchema.getFieldNameByIx(1));
				Map<String, TupleList> results = null;
				
				Tuple docTuple = documentSchema.createTup();
				// The language string goes through LangCode.strToLangCode; the text gets " \n\n"
				// appended here as well as in scoreAllDocuments.
				textSetter.setVal(docTuple, docText + " \n\n", LangCode.strToLangCode(docLang));
				labelSetter.setVal(docTuple, docId);
				
				// Returns a map from output names to tuple lists, which ScoreResult interprets
				// with help from the converter.
				results = opGraph.execute(docTuple, null, null);
				
				scoreResult = new ScoreResult(docLang, results, aqlConverter);
			}
			else
			{
				scoreResult = new ScoreResult();
			}
		} 
		catch (Exception e1) 
		{
			// A failing document prints its trace and yields an empty result, so the corpus loop
			// carries on.
			e1.printStackTrace();
			scoreResult = new ScoreResult();
		}
		
		
		return scoreResult;
	

	}	
	/**
	 * Returns the value unchanged unless it holds a comma, quote, CR or LF; then it wraps it in
	 * quotes and doubles inner quotes, e.g. a,b becomes "a,b" and say "hi" becomes "say ""hi""". A
	 * null value is returned as null.
	 */
	private static String csvField(String value) {
		if (value == null || (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0))
			return value;
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	public void setModuleLangs(String[] moduleLangs) {
		this.moduleLangs = moduleLangs;
	}

	public String[] getModuleLangs() {
		return moduleLangs;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
	
	public String getRootDir() {
		return rootDir;
	}
	
	/**
	 * rootDir anchors the src, bin and externalDicts folders; the bin path is fixed at the first
	 * initTokenizer call.
	 */
	public void setRootDir(String dir) {
		this.rootDir = dir;
	}

	public String getInputPath() {
		return inputPath;
	}

	public void setInputPath(String inputPath) {
		this.inputPath = inputPath;
	}

	public String getInputEncoding() {
		return inputEncoding;
	}

	public void setInputEncoding(String inputEncoding) {
		this.inputEncoding = inputEncoding;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getCompil() {
		return compil;
	}

	public void setCompil(String compil) {
		this.compil = compil;
	}

	
	public int getNbMaxRecords() {
		return nbMaxRecords;
	}

	public String getOutputPath() {
		return outputPath;
	}

	public void setOutputPath(String outputPath) {
		this.outputPath = outputPath;
	}



	/**
	 * Sets nbMaxRecords, the cap on records read, skipped ones included.
	 */
	public void setNbMaxDocs(int nbMaxRecords) {
		this.nbMaxRecords = nbMaxRecords;
	}

	public int getStartDocs() {
		return startDocs;
	}

	public void setStartDocs(int startDocs) {
		this.startDocs = startDocs;
	}

	public Set<String> getDocsToSkip() {
		return DocsToSkip;
	}

	/**
	 * Replaces the set; entries must be decimal record indexes as strings.
	 */
	public void setDocsToSkip(Set<String> docsToSkip) {
		DocsToSkip = docsToSkip;
	}

	/**
	 * Must be set before init, since generation builds the converter from the parameter object
	 * current at that time.
	 */
	public void setScoringParameter(SPSSScoringParameter scoringParameter) {
		this.scoringParameter = scoringParameter;
	}
	
	public SPSSScoringParameter getScoringParameter() {
		return this.scoringParameter;
	}

	public int getRefreshRate() {
		return refreshRate;
	}

	public void setRefreshRate(int refreshRate) {
		this.refreshRate = refreshRate;
	}

	public String getExtractionWorkingDir() {
		return this.extractionWorkingDirectory;
	}

	/**
	 * Only used by compileAqlModules when compil is "tla", so it must be set before compiling.
	 */
	public void setExtractionWorkingDir(String extractionWorkingDirectory) {
		this.extractionWorkingDirectory = extractionWorkingDirectory;
	}
}
