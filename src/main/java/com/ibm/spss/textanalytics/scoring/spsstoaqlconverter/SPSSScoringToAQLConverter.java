/*
 * Turns an SPSSML text analytics resource into AQL modules, either as external dictionaries
 * ("index" mode) or as scoring modules ("spssml" mode, the default). main reads option/value
 * pairs, builds an SPSSScoringParameter from an ini file or from defaults, and hands the input
 * path to convertSPSSML. That method parses the XML into an SPSSMLRawBean and runs two stages on
 * the same bean. First the indexing converter writes its modules, then a TaxonomyManager writes
 * the scoring modules and reports how many targets it produced. getLeadTerm and isTlaScoring only
 * reflect a conversion that has already run.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.scoring.SPSSScoringParameter;
import com.ibm.spss.textanalytics.utils.TimeUtil;
import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Date;

import org.apache.commons.io.input.BOMInputStream;

/**
 * Converts SPSSML text analytics resources into AQL scoring modules.
 * This class can be run using the main function
 */
public class SPSSScoringToAQLConverter {
	/**
	 * Default language codes; the field is static and -lang overwrites it, so any later conversion
	 * in the same JVM uses the replaced list.
	 */
	static String[] spssml_langs = {"nl", "en", "fr", "de", "it", "es", "pt"};
	
	private static void showHelp() {
		String usage = "";
		usage += "Usage: SPSSToAQLConverter -mode [spssml] [convert_options]\n" ;
		usage += "\t               (to convert TA resources into AQL modules)\n" ;
		usage += "\n" ;
		usage += "with -mode [spssml]:\n" ;
		usage += "             set the kind of conversion to perform\n" ;
		usage += "             spssml = generate AQL module from input SPSSML\n" ;
		usage += "where convert_options includes:\n" ;
		usage += "       -input <path of the input TA resources to convert>\n" ;
		usage += "\t\t -ini <path of the scoring initialization file>\n" ;
		usage += "       -lang <list of language ids separated by ,> or all\n" ;
		usage += "             set the list of languge to take into account during conversion\n" ;
		
		System.out.println(usage) ;
	}
	
	public static void main (String[] args) {
		System.out.println("SPSS TA Extractor v18.1 - Scoring Converter Module Started (type -help for details)."); System.out.println("");
		System.out.println("started") ;
		// Input stuff
		String inputFilePath = "inputSpssml.xml";
		String iniFilePath = null ;
		String outputDir = ".";
		
		String mode = "spssml" ;
		
		// eventual converter options
		for (int i=0; i<args.length; i=i+2 ) {
			if (args[i].equalsIgnoreCase("-help")) {
				showHelp() ;
				return ;
			}
			
			if (args[i].equalsIgnoreCase("-input")) {inputFilePath = args[i+1]; continue;}
			if (args[i].equalsIgnoreCase("-outputdir")) {outputDir = args[i+1]; continue;}
			if (args[i].equalsIgnoreCase("-ini")) {iniFilePath = args[i+1]; continue;}
			if (args[i].equalsIgnoreCase("-mode")) {mode = args[i+1]; continue;}			
			if (args[i].equalsIgnoreCase("-lang")) {
				// "all" keeps the default seven-language list, while any other value becomes the
				// list, e.g. "en,fr" gives {"en","fr"}.
				if (!args[i+1].equalsIgnoreCase("all")) {
					spssml_langs = args[i+1].split(",") ; 
				}
			}
		}
		
		// Elapsed time is printed after the try block, so it is reported even when a failure was
		// caught and printed.
		Date start = new Date() ;
		try {
			// Index mode strips a BOM, loads the bean through SPSSMLUtils and writes dictionaries
			// only; the ini file and scoring parameters play no part here.
			if (mode.equalsIgnoreCase("index")) {
				SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(true) ;
				FileInputStream spssmlInputStream = new FileInputStream(inputFilePath) ;
				SPSSMLRawBean spssmlBean = SPSSMLUtils.loadSPSSML(new BOMInputStream(spssmlInputStream)) ;
				converter.convertSPSSMLAsExternalDicts(spssml_langs, spssmlBean, outputDir) ;
			}
			else {
				SPSSScoringParameter scoringParameter; 
				if (iniFilePath!=null) {
					scoringParameter = new SPSSScoringParameter(iniFilePath);
				}
				else {
					scoringParameter = new SPSSScoringParameter();
				}
				
				// With debug enabled, the effective parameters are written into the output
				// directory before conversion starts.
				if (scoringParameter.isDebugEnabled()) {
					scoringParameter.save(outputDir);
				}
				
				SPSSScoringToAQLConverter myConverter = new SPSSScoringToAQLConverter(scoringParameter) ;
				
				// Only "spssml" triggers a scoring conversion; any other non-index mode builds the
				// converter and then does nothing.
				if (mode.equalsIgnoreCase("spssml")) {
					myConverter.convertSPSSML(spssml_langs, inputFilePath, outputDir) ;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SPSSMLHelperException e) {
			e.printStackTrace();
		}

		System.out.println("Conversion completed in: " + TimeUtil.getElapsedTime(start)) ;
	}

	/**
	 * Creates a new instance of SPSSScoringToAQLConverter
	 */
	public SPSSScoringToAQLConverter(SPSSScoringParameter scoringParameter) {
		this.scoringParameter = scoringParameter;
		
		// The indexing stage is configured once per converter with the fix-punctuation flag from
		// the scoring parameters.
		indexingAQLConverter = new SPSSIndexingToAQLConverter(scoringParameter.isFixPunctuationEnabled());
	}

	/**
	 * Converts from a SPSS modeler xml file to AQL modules.
	 */
	public int convertSPSSML (String[] langs, String xmlInputFilePath, String outputDir) throws IOException{
		return convertSPSSML(langs, new FileInputStream(xmlInputFilePath), outputDir);
	}

	/**
	 * Converts from a SPSS modeler xml stream to AQL modules.
	 */
	public int convertSPSSML (String[] langs, InputStream inputStream, String outputDir) throws IOException{
		// The BOM wrapper drops a leading byte-order mark before UTF-8 decoding, so the XML reader
		// sees the document from its first real character.
		Reader stream = new BufferedReader (new InputStreamReader (new BOMInputStream(inputStream), "UTF-8")) ;

		SPSSMLRawBean bean = new SPSSMLRawBean () ;
		SPSSMLXercesReader xercesReader = new SPSSMLXercesReader () ;
		// Parse errors are printed and then reported to the caller as an IOException.
		try {
			xercesReader.readSPSSML (stream, bean) ;
		} catch (Exception e) {
			e.printStackTrace() ;
			throw new IOException(e) ;
		}

		// Order matters: the indexing output and the TLA flag both come from the parsed bean, and
		// the flag must be known before TaxonomyManager is built because it decides which modules
		// the base descriptors import.
		indexingAQLConverter.convertSPSSML(langs, bean, outputDir);
		isTlaScoring = indexingAQLConverter.getApplyTLA(bean);
		
		// Each call replaces the previous manager, so lead-term lookups always reflect the most
		// recently converted input.
		taxonomyManager = new TaxonomyManager(bean, isTlaScoring, scoringParameter);
		int nbTargets = taxonomyManager.convertSPSSML(outputDir);
		return nbTargets;
	}
	
	/**
	 * Stays false until convertSPSSML has set it from the bean.
	 */
	public boolean isTlaScoring() {
		return isTlaScoring;
	}
	
	/**
	 * Requires a prior convertSPSSML call, since taxonomyManager is only assigned there; a term
	 * that is not a follow term is returned unchanged.
	 */
	public String getLeadTerm(String term) {
		return taxonomyManager.getLeadTerm(term);
	}
	
	private boolean isTlaScoring;
	
	private SPSSIndexingToAQLConverter indexingAQLConverter;
	private TaxonomyManager taxonomyManager;
	private SPSSScoringParameter scoringParameter;
}
