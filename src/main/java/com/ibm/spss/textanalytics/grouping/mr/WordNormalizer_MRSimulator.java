/*
 * Runs the word normalization MapReduce job in memory. String records are mapped by each enabled
 * worker, then shuffled and reduced, and the reduce output becomes the next map input until a
 * reduce pass reports no change. One WordNormalizer_MR core is built first. Four inner worker
 * simulators (spell corrector, suffix stripper, compound split and compound join) are bound to it
 * as their enclosing instance. The map and reduce overrides route each record to the worker named
 * by its record type and concatenate the results. The main method drives a run from CSV word and
 * term lists, writes each source word with its path to a UTF-8 file, and turns the final records
 * into word links for a TermNormalizer.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.PerfTimer;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * In-memory simulation of the MapReduce word normalization workers
 * (spell corrector, suffix stripper, compound analysers split and join).
 */

public class WordNormalizer_MRSimulator extends AbstractMRSimulator
{	 
	/**
	 * Test method
	 * @param args
	 * @throws IOException
	 * @throws GrouperException
	 */
	public static void main(String[] args) throws IOException, GrouperException {

		// Load dictionary
		Dictionary dictionary = null;
		try {
			dictionary = new Dictionary(Language.en);
		} catch (GrouperException e) {
			e.printStackTrace();
		}

		// Go words are loaded before the core processor is constructed around this dictionary.
		dictionary.loadGoWords();  
		
		WordNormalizer_MRSimulator ca = new WordNormalizer_MRSimulator(dictionary);
		
		String globalWordListFile = "./testData/COMPARISON_COMPOUNDS_JOIN_vs_SPIT/500K_en_gw.csv";
		ca.setGlobalWordListFile(globalWordListFile);

		String termListFile = "./testData/COMPARISON_COMPOUNDS_JOIN_vs_SPIT/500K_en_terms.csv";
		ca.setTermListFile(termListFile);

		String outputFile = "./testData/compoundAnalyserOut.txt";
		ca.setOutputFile(outputFile);
		
		// toggle options
		ca.params.options.compoundAnalyser_Split	= false;
		   
		ca.params.options.compoundAnalyser_Join		= false;
		
		// Only the suffix stripper is on here, so buildInputRecords reads the global word list and
		// skips the term list, which is read only when join is on.
		ca.params.options.suffixStripper				= true;

		ca.params.options.spellCorrector				= false;
		
		// When true, the small built-in word sets of the enabled workers replace the CSV files as
		// input.
		boolean unitTest = false;
		// Caps the lines read from each CSV file; because the cap is checked after a line is used,
		// one line more than this can be loaded.
		int	maxLines = 8000000;

		List<String> inputRecords = unitTest ? ca.buildInputRecords_UNIT_TEST() : ca.buildInputRecords(maxLines);
		PerfTimer timer = new PerfTimer(); 
		timer.start( );
		int nbCycles = 1;
		// Each pass maps the current records, then shuffles and reduces them; the loop ends on the
		// first pass whose reduce reports no reduction.
		while (true) {
			System.out.println("Map: " + inputRecords.size() + " input records");
			System.out.println();
			List<String> mapOutputRecords = ca.map(inputRecords);
			
			System.out.println("Reduce: " + mapOutputRecords.size() + " input records");
			System.out.println(nbCycles);
			List<String> reduceOutputRecords = new ArrayList<String>();
			PerfTimer reduceTimer = new PerfTimer();
			timer.start( );
			// shuffleAndReduce, from the base simulator, fills reduceOutputRecords and returns
			// true when something was reduced; a true result sends that output back into map.
			boolean reduced = ca.shuffleAndReduce(mapOutputRecords, reduceOutputRecords);
			reduceTimer.printSecs("Reduced: ");
			if (!reduced) {
				for (String record:reduceOutputRecords) {
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
					List<String> path = r.getPath();					
					final String pathString = StringUtil.join(path);
					// Records with an empty path are skipped unless they are spell corrector
					// records, which are written even with no path.
					if (r.getRecordType() != WordNormalizerRecord_MR.RecordType.SPELL_CORRECTOR && path.size() < 1)
						continue;
					// Each output line is the source word, the record field separator, then the
					// path entries joined.
					String compoundResult = r.getSourceWord() + WordNormalizerRecord_MR.FS+pathString;
					ca.testWriteToFile(compoundResult);
				}

				System.out.println(nbCycles);
				// Links are built only from the final records of the pass that reported no
				// reduction, and printed one per line.
				List<WordLink> componentLinks = ca.makeLinks(reduceOutputRecords);
				for (WordLink compLink : componentLinks)
					System.out.println(compLink);

				// The normalizer is loaded with these links, then each test term, given in
				// compound and phrase pairs, is printed with the key it normalizes to.
				TermNormalizer termNormalizer = new TermNormalizer(dictionary);
				termNormalizer.load(componentLinks);
				String[] testTerms = new String[] {"foodchoices", "choices of food","foodchoice","choice of food", "food choice", "brigadier général","brigadier general"};
				for (String testTerm:testTerms) {
					final String key = termNormalizer.makeNormalizedKey(testTerm,"Unknown");
					System.out.println(testTerm+" =KEY=> "+key);
				}
				// Reports the largest group that any spell corrector reduce call received during
				// the run.
				System.out.println("Max spell reduce input size:"+ca.spellCorrector.maxSpellReduceInputSize);
				// ow is null when setOutputFile was not called or could not open the file.
				if (ca.ow!=null)
					ca.ow.close();
				timer.printSecs("Total time: ");
				break;
			}
			else {
				// The next pass maps the reduced records rather than the original input.
				inputRecords = reduceOutputRecords;
			}
			nbCycles++;
		}
	}

	/**
	 * Core processor; the worker simulators are inner subclasses of its inner classes and are
	 * bound to this instance, so it must be set before any worker is constructed.
	 */
	WordNormalizer_MR wordNormalizerMR;
	/**
	 * Passed to the core constructor; its options flags select which workers create input records,
	 * map and reduce.
	 */
	WordNormalizerParams params; // simple reference

    
    /**
     * Max number of cycles
     */
    public static int MAX_NB_CYCLES = 10;
    

    /**
     * path to list of global good words (mostly used for testing)
     */
    String globalWordListFile = null;
    
    /**
     * path to list of terms (mostly used for testing)
     */
    String termListFile = null;
    
    /**
     * path to the output file
     */
    String outputFile = null;
   
    
    /**
     *  utility for loading list of global words and terms
     */
    CSVParser csvParser = new CSVParser();

	/**
	 * UTF-8 writer opened by setOutputFile and closed at the end of main; null until a file is
	 * opened.
	 */
	private BufferedWriter ow;

	/**
	 * Kept as a field so main can read its maxSpellReduceInputSize after the run.
	 */
	private SpellCorrectorSimulator spellCorrector;

	private SuffixStripperSimulator suffixStripper;

	private CompoundAnalyserSplitSimulator compoundAnalyserSplit;

	private CompoundAnalyserJoinSimulator compoundAnalyserJoin; 

	/**
	 * Simulator of the compound analyser join worker
	 */
	class CompoundAnalyserJoinSimulator extends WordNormalizer_MR.CompoundAnalyserJoin {

		/**
		 * The qualified super call makes wordNormalizerMR the enclosing instance of the inherited
		 * CompoundAnalyserJoin; a null wordNormalizerMR here throws NullPointerException.
		 */
		public CompoundAnalyserJoinSimulator() {
			wordNormalizerMR.super();
		}

		/**
		 * Parses every string record, hands only join-type records to the inherited mapRecord, and
		 * serializes what it emitted; records of other types produce nothing.
		 */
		public List<String> map(List<String> inputRecords) {

			List<String> outputRecords = new ArrayList<String>();
			List<WordNormalizerRecord_MR> outputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			for (String record:inputRecords) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.COMPOUND_ANALYSER_JOIN)
					mapRecord(r, outputMRRecords);
			}
			for (WordNormalizerRecord_MR outputMRRecord:outputMRRecords)
				outputRecords.add(outputMRRecord.toRecordString());
			return outputRecords;
		}

		/**
		 * Groups of zero or one record return false and add nothing to outputRecordStrings;
		 * otherwise join-type records are parsed, reduced by the inherited reduceRecords, and its
		 * output serialized back. The result is reduceRecords' flag.
		 */
		public boolean reduce(List<String> records, List<String> outputRecordStrings) {

			// a single record cannot be joined with anything
			if (records.size() <= 1)
				return false;
			List<WordNormalizerRecord_MR> inputRecords = new ArrayList<WordNormalizerRecord_MR>();
			for (String record:records) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.COMPOUND_ANALYSER_JOIN)
					inputRecords.add(r);
			}
			List<WordNormalizerRecord_MR> outputRecords = new ArrayList<WordNormalizerRecord_MR>();
			boolean reduced = reduceRecords(inputRecords, outputRecords);
			for (WordNormalizerRecord_MR outputRecord:outputRecords)
				outputRecordStrings.add(outputRecord.toRecordString());
			return reduced;
		}

		/**
		 * Compound words with their phrase and hyphenated variants, such as lawsuit, law suit and
		 * law-suits, each as a term with 1000 occurrences.
		 */
		List<WordNormalizerRecord_MR> buildInputRecords_UNIT_TEST() {

			List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
			String[] words = new String[] {"lawsuits", "law suit", "law-suits", "lawsuit", "foodchoice", "choice of food", "foodchoices", "choices of food"};
			for (String word:words) {
				int nbOcc = 1000;
				boolean isTerm = true;
				createInputRecords(word, nbOcc, isTerm, records);
			}
			return records;
		}
	}

	/**
	 * Simulator of the compound analyser split worker
	 */
	class CompoundAnalyserSplitSimulator extends WordNormalizer_MR.CompoundAnalyserSplit {

		/**
		 * Binds the inherited CompoundAnalyserSplit to the core in the same way as the join
		 * simulator.
		 */
		public CompoundAnalyserSplitSimulator() {
			wordNormalizerMR.super();
		}

		/**
		 * Same parse, filter, map and serialize steps as the join simulator, restricted to
		 * split-type records.
		 */
		public List<String> map(List<String> inputRecords) {

			List<String> outputRecords = new ArrayList<String>();
			List<WordNormalizerRecord_MR> outputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			for (String record:inputRecords) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.COMPOUND_ANALYSER_SPLIT)
					mapRecord(r, outputMRRecords);
			}
			for (WordNormalizerRecord_MR outputMRRecord:outputMRRecords)
				outputRecords.add(outputMRRecord.toRecordString());
			return outputRecords;
		}

		/**
		 * Unlike join there is no size guard, so even an empty or single-record group goes through
		 * reduceRecords and its flag is returned.
		 */
		public boolean reduce(List<String> records, List<String> outputRecords) {

			List<WordNormalizerRecord_MR> inputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			List<WordNormalizerRecord_MR> outputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			for (String record:records) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.COMPOUND_ANALYSER_SPLIT)
					inputMRRecords.add(r);
			}
			boolean reduced = reduceRecords(inputMRRecords, outputMRRecords);
			for (WordNormalizerRecord_MR outputMRRecord:outputMRRecords)
				outputRecords.add(outputMRRecord.toRecordString());
			return reduced;
		}

		/**
		 * Compound words next to their possible parts, such as accountlist with account and list,
		 * each as a term with 1000 occurrences.
		 */
		public List<WordNormalizerRecord_MR> buildInputRecords_UNIT_TEST() {

			List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
			String[] words = new String[] {"ability", "accountlist", "account", "list", "counterparties", "counter", "party", "parties"};
			for (String word:words) {
				int nbOcc = 1000;
				boolean isTerm = true;
				createInputRecords(word, nbOcc, isTerm, records);
			}
			return records;
		}
	}

	/**
	 * Simulator of the suffix stripper worker
	 */
	class SuffixStripperSimulator extends WordNormalizer_MR.SuffixStripper {

		public SuffixStripperSimulator() {
			wordNormalizerMR.super();
		}

		/**
		 * Wraps the inherited createInputRecords and serializes each record it builds into
		 * inputRecords.
		 */
		private void createInputRecordsAsStrings(String word, int nbOcc, boolean isTerm, List<String> inputRecords) {

			List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
			createInputRecords(word, nbOcc, isTerm, records);
			for (WordNormalizerRecord_MR record:records)
				inputRecords.add(record.toRecordString());
		}

		/**
		 * Maps only suffix-stripper records; output keeps the order in which mapRecord produced
		 * them.
		 */
		public List<String> map(List<String> inputRecords) {

			List<String> outputRecords = new ArrayList<String>();
			List<WordNormalizerRecord_MR> outputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			for (String record:inputRecords) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.SUFFIX_STRIPPER)
					mapRecord(r, outputMRRecords);
			}
			for (WordNormalizerRecord_MR outputMRRecord:outputMRRecords)
				outputRecords.add(outputMRRecord.toRecordString());
			return outputRecords;
		}

		/**
		 * A null group returns false without touching outputRecords; otherwise suffix-stripper
		 * records are reduced and serialized.
		 */
		public boolean reduce(List<String> records, List<String> outputRecords) {

			boolean reduced = false;
			if (records == null)
				return false;
			List<WordNormalizerRecord_MR> inputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			List<WordNormalizerRecord_MR> outputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			for (String record:records) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.SUFFIX_STRIPPER)
					inputMRRecords.add(r);
			}
			reduced = reduceRecords(inputMRRecords, outputMRRecords);
			for (WordNormalizerRecord_MR outputMRRecord:outputMRRecords)
				outputRecords.add(outputMRRecord.toRecordString());
			return reduced;
		}

		public List<WordNormalizerRecord_MR> buildInputRecords_UNIT_TEST() {

			List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
			// Word families around function and hymenoptera, each as a term with 100000
			// occurrences.
			String[] words = new String[] {"hymenoptera", "hymenopteran", "functoning", "functioning", "functionings",
					"functionalitis", "functionality", "functionalities", "functionalists", "functionalist",
					"functionalizing", "functionalizings", "functionalize", "functionalizer", "functionalizers",
					"functionalized", "functionalization", "functionalizations", "function", "functions",
					"functionalism", "functionalisms"};
			for (String word:words) {
				int nbOcc = 100000;
				boolean isTerm = true;
				createInputRecords(word, nbOcc, isTerm, records);
			}
			return records;
		}
	}

	/**
	 * Simulator of the spell corrector worker
	 */
	class SpellCorrectorSimulator extends WordNormalizer_MR.SpellCorrector {

		// largest number of records seen by a single reduce call
		int maxSpellReduceInputSize = 0;

		public SpellCorrectorSimulator() {
			wordNormalizerMR.super();
		}

		/**
		 * Maps only spell-corrector records, in the same way as the other simulators.
		 */
		public List<String> map(List<String> inputRecords) {

			List<String> outputRecords = new ArrayList<String>();
			List<WordNormalizerRecord_MR> outputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			for (String record:inputRecords) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.SPELL_CORRECTOR)
					mapRecord(r, outputMRRecords);
			}
			for (WordNormalizerRecord_MR outputMRRecord:outputMRRecords)
				outputRecords.add(outputMRRecord.toRecordString());
			return outputRecords;
		}

		public boolean reduce(List<String> records, List<String> outputRecords) {

			List<WordNormalizerRecord_MR> inputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			List<WordNormalizerRecord_MR> outputMRRecords = new ArrayList<WordNormalizerRecord_MR>();
			// The size is taken before type filtering, so it counts every record in the group, not
			// only spell-corrector ones.
			if (records.size() > maxSpellReduceInputSize)
				maxSpellReduceInputSize = records.size();
			for (String record:records) {
				WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
				if (r.getRecordType() == WordNormalizerRecord_MR.RecordType.SPELL_CORRECTOR)
					inputMRRecords.add(r);
			}
			boolean reduced = reduceRecords(inputMRRecords, outputMRRecords);
			for (WordNormalizerRecord_MR outputMRRecord:outputMRRecords)
				outputRecords.add(outputMRRecord.toRecordString());
			return reduced;
		}

		/**
		 * Accented and unaccented pairs such as café and cafe, and spelling variants such as
		 * dinners and dinnerrs, each as a term with 1000 occurrences.
		 */
		public List<WordNormalizerRecord_MR> buildInputRecords_UNIT_TEST() {

			List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
			String[] words = new String[] {"general", "général", "abortionaccess", "millionairess", "aberdeenmanagement",
					"indeterminateness", "lunch", "témoineage", "temoinag", "temoineage", "café", "cafe",
					"dinners", "dinnerrs", "supperes", "supprs", "suppers"};
			for (String word:words) {
				int nbOcc = 1000;
				boolean isTerm = true;
				createInputRecords(word, nbOcc, isTerm, records);
			}
			return records;
		}
	}

	/**
	 * Constructor, set-up default parameters
	 */
	public WordNormalizer_MRSimulator(Dictionary dictionary) {
	    // Delegates with a newly built default WordNormalizerParams.
	    this(dictionary,new WordNormalizerParams());
	}
	
	/**
	 * Constructor
	 */
	public WordNormalizer_MRSimulator(Dictionary dictionary, WordNormalizerParams params) {
	    // The core is built before the workers below because each worker constructor binds to
	    // wordNormalizerMR; built in the other order, the workers' qualified super calls would
	    // throw NullPointerException.
	    this.params = params;
	    // Construct the core processor
	    this.wordNormalizerMR = new WordNormalizer_MR(dictionary, params);
	    
	    // Construct workers simulators
	    this.spellCorrector 		= new SpellCorrectorSimulator();
	    this.suffixStripper 		= new SuffixStripperSimulator();
	    this.compoundAnalyserSplit	= new CompoundAnalyserSplitSimulator();
	    this.compoundAnalyserJoin	= new CompoundAnalyserJoinSimulator(); 
	}

	/**
	 * Build the list of input records from the global word list and the term list
	 * @param maxLines max number of lines to be loaded from each list
	 * @return List<String>
	 */
	public List<String> buildInputRecords(int maxLines) {

		List<String> records = new ArrayList<String>();
		// Global words feed the split, spell and suffix workers; if none of them is on, the list
		// stays empty and only join records can be added.
		if (wordNormalizerMR.getParams().options.compoundAnalyser_Split || wordNormalizerMR.getParams().options.spellCorrector || wordNormalizerMR.getParams().options.suffixStripper) {
			records = loadGlobalWordList(globalWordListFile, maxLines);
		}
		// Term records are appended after global word records. Example: with suffix and join on,
		// each word line gives one suffix record and each term line one join record.
		if (wordNormalizerMR.getParams().options.compoundAnalyser_Join) 
			records.addAll(loadTermList(termListFile, maxLines));
		return records;
	}

	/**
	 * Useful for testing / debugging purpose
	 * Quickly builds some input records for testing/debugging Map/Reduce
	 * @return List<String>
	 */
	public List<String> buildInputRecords_UNIT_TEST() {
				
		List<WordNormalizerRecord_MR> inputRecords = new ArrayList<WordNormalizerRecord_MR>();
		// Records are concatenated in split, join, suffix and spell order, each set only when its
		// option is on.
		if (wordNormalizerMR.getParams().options.compoundAnalyser_Split)
			inputRecords.addAll(compoundAnalyserSplit.buildInputRecords_UNIT_TEST());
		if (params.options.compoundAnalyser_Join)
			inputRecords.addAll(compoundAnalyserJoin.buildInputRecords_UNIT_TEST());
		
		if (params.options.suffixStripper)
			inputRecords.addAll(suffixStripper.buildInputRecords_UNIT_TEST());
		if (params.options.spellCorrector)
			inputRecords.addAll(spellCorrector.buildInputRecords_UNIT_TEST());
		
		return recordsToStrings(inputRecords);
		
	}
	 
	/**
	 * Little utility, convert input records to strings
	 * @param inputRecords
	 * @return List<String>
	 */
	List<String> recordsToStrings(List<WordNormalizerRecord_MR> inputRecords) {
		
		// Presized to the input count, since exactly one string is produced per record.
		List<String> records = new ArrayList<String>(inputRecords.size());
		for (WordNormalizerRecord_MR inputRecord:inputRecords)
			records.add(inputRecord.toRecordString());
		return records;
	}
	
	/**
	 * Read in a term list
	 * 
	 * expects the line to have up to 3 fields:
	 * - field1: term 
	 * - field2(optional): type
	 * - field3(optional): nbOccurrences
	 * 
	 * @param inputCSVFile
	 * @param maxLines
	 * @return List<String>
	 */
	protected List<String> loadTermList(String inputCSVFile,int maxLines) {
		// Counts the lines already used; it is compared with maxLines only after each line's
		// record has been created.
		int nbLines = 0;
    	CSVParser csvParser = new CSVParser();
    	try {
    		csvParser.open(inputCSVFile);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
 	    
 	    List<String> records = new ArrayList<String>();
    	try {
    		List<String> line =null;
    		
    		while ((line=csvParser.next()) != null) {
    		    // Column 0 is the term; the type column is not read, and every line is treated as
    		    // a term.
    		    String word = line.get(0).trim();
       		    int nbOccs = 1;
       		    boolean isTerm = true;
    			if (line.size()>1) {
    			}
    			// The count in column 2 is parsed only from the second line on, so the first line
    			// always keeps a count of 1. A non-numeric count throws NumberFormatException,
    			// which is not caught here.
    			if (line.size()>2 & nbLines>0) {
    			    nbOccs = Integer.parseInt(line.get(2).trim());
    			}
    		    // Adds nothing when the join option is off.
    		    createInputRecordsForCompoundAnalyserJoin(word, nbOccs, isTerm,records);
   		    // Checked after the record is added, so maxLines = 2 loads three lines: counts 0, 1
   		    // and 2 each pass before the break at 2.
   		    if (nbLines>=maxLines)
   		        break;
   		    nbLines++;
   		    if (nbLines % 100000 == 0) {
   		 	}
    		    
    		}
    		
    		csvParser.close();
 	    }
 	    catch (IOException x) {
 	    	// Read errors are printed and the records gathered so far are returned.
 	    	System.err.format("IOException: %s%n", x);
 	    }
    	return records;
	}
	
	/**
	 * Set GlobalWordList file path, used for testing and debugging purpose only
	 * @param globalWordListFile
	 */
	public void setGlobalWordListFile(String globalWordListFile) {	    
	    this.globalWordListFile = globalWordListFile;
	}

	
	
	/**
	 * Set term list file path, used only for testing and debugging purpose
	 * @param termListFile
	 */
	public void setTermListFile(String termListFile) {	    
	    this.termListFile = termListFile;
	}
	
	public void setOutputFile(String outputFile) {
		try {
			// Opening truncates any existing file, and the explicit UTF-8 encoder makes accented
			// words such as général reach the file as UTF-8. On failure the error is printed and
			// ow keeps its previous value.
			OutputStreamWriter charOutput = new OutputStreamWriter(new FileOutputStream(outputFile), Charset.forName("UTF-8").newEncoder());
			this.ow = new BufferedWriter(charOutput);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Load global words into input records 
	 * (if number of words is very large makes sure that the heap 
	 * size is set to a decent value)
	 * @param globalWordListFile
	 * @param maxLines
	 */
	private List<String> loadGlobalWordList(String globalWordListFile,int maxLines) {
		
		// Each line holds a word, an optional occurrence count and an optional term flag where
		// only "1" means term. Example: fields cafe, 12, 1 give 12 occurrences as a term; cafe
		// alone gives 1 occurrence, not a term.
		int nbLines = 0;
		List<String> records = new ArrayList<String>();
		final CSVParser csvParser = new CSVParser();
		try {
			csvParser.open(globalWordListFile);
			List<String> line =null;
			while ((line=csvParser.next()) != null) {
				final String word = line.get(0).trim();
			    int nbOccs = 1;
			    boolean isTerm = false;
			    if (line.size()>1) {
			    	// A non-numeric count throws NumberFormatException, which the IOException
			    	// handler below does not catch.
			    	nbOccs = Integer.parseInt(line.get(1).trim());
			    }
			    if (line.size()>2) {
			    	final String termFlag = line.get(2).trim();
			    	isTerm = termFlag.equals("1");
			    }
    			createInputRecords(word, nbOccs, isTerm,records);
				
				// Same check after use as in loadTermList, so a longer file yields maxLines + 1
				// lines.
				if (nbLines>=maxLines)
	    		        break;
	    		nbLines++;
	    		if (nbLines % 100000 == 0) {
	    		}
	    	} // while has lines
			csvParser.close();
			return records;
		}
		catch (IOException x) {
			// On a read error the message is printed and the partial list is returned.
			System.err.format("IOException: %s%n", x);
		}
 	    return records;
	}

	
	/**
	 * Create the input records of the enabled word workers
	 * for a global word
	 *     
	 * @param word
	 * @param nbOcc
	 * @param isTerm
	 * @param records
	 */
	private void createInputRecords(String word, int nbOcc,boolean isTerm,List<String> records) {

		// One global word yields one record for each enabled word worker, up to three, added in
		// suffix, split and spell order; the join option plays no part here.
		List<WordNormalizerRecord_MR> inputRecords = new ArrayList<WordNormalizerRecord_MR>();
		if (params.options.suffixStripper)
		    suffixStripper.createInputRecords(word, nbOcc, isTerm,inputRecords);
		if (params.options.compoundAnalyser_Split)
		    compoundAnalyserSplit.createInputRecords(word, nbOcc, isTerm,inputRecords);
		if (params.options.spellCorrector)
		    spellCorrector.createInputRecords(word, nbOcc, isTerm,inputRecords);
		
		for (WordNormalizerRecord_MR record:inputRecords)
			records.add(record.toRecordString());
	}


	/**
	 * Create the input records of the compound analyser join worker
	 * for a term
	 *     
	 * @param word
	 * @param nbOcc
	 * @param isTerm
	 * @param records
	 */
	 private void createInputRecordsForCompoundAnalyserJoin(String word, int nbOcc,boolean isTerm,List<String> records) {

		// Produces nothing unless the join option is on.
		List<WordNormalizerRecord_MR> inputRecords = new ArrayList<WordNormalizerRecord_MR>();
		if (params.options.compoundAnalyser_Join)
		    compoundAnalyserJoin.createInputRecords(word, nbOcc, isTerm,inputRecords);
		
		for (WordNormalizerRecord_MR record:inputRecords)
			records.add(record.toRecordString());
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.AbstractMRSimulator#map(java.util.List)
	 */
	@Override
	public List<String> map(List<String> inputRecords) {
		
		// Each enabled worker scans all input records but maps only its own type; outputs are
		// concatenated in spell, join, split and suffix order.
		List<String> outputRecords = new ArrayList<String>();
		
		if (params.options.spellCorrector) {
			List<String> spellCorrectionsPing = new ArrayList<String>();
			spellCorrectionsPing.addAll(spellCorrector.map(inputRecords));
			outputRecords.addAll(spellCorrectionsPing);
		}

		if (params.options.compoundAnalyser_Join) {
			List<String> compoundOutputRecords = new ArrayList<String>();
			compoundOutputRecords.addAll(compoundAnalyserJoin.map(inputRecords));
			outputRecords.addAll(compoundOutputRecords);
		}

		if (params.options.compoundAnalyser_Split) {
			List<String> compoundOutputRecords = new ArrayList<String>();
			compoundOutputRecords.addAll(compoundAnalyserSplit.map(inputRecords));
			outputRecords.addAll(compoundOutputRecords);
		}

		if (params.options.suffixStripper) {
			List<String> componentLinkerOutputRecords = new ArrayList<String>();
			componentLinkerOutputRecords.addAll(suffixStripper.map(inputRecords));
			outputRecords.addAll(componentLinkerOutputRecords);
		}

		return outputRecords;
	
	}

	/* (non-Javadoc)
	 * @see com.ibm.spss.textanalytics.AbstractMRSimulator#reduce(java.util.List, java.util.List)
	 */
	@Override
	public boolean reduce(List<String> inputRecords, List<String> outputRecords) {
		
		// Partitions the group by record type, keeping the original strings so they can be copied
		// out unchanged.
		List<String> spellCorrectorInputRecords 		= new ArrayList<String>();
		List<String> compoundAnalyserInputRecords 		= new ArrayList<String>();
		List<String> componentLinkerInputRecords 		= new ArrayList<String>();
		List<String> compoundAnalyserJoinInputRecords 	= new ArrayList<String>();
		
		//reduce only recs of same type
		for (final String record:inputRecords) {
		    WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
		    WordNormalizerRecord_MR.RecordType type = r.getRecordType();
		    switch (type) {
				case SPELL_CORRECTOR:
				    spellCorrectorInputRecords.add(record);
				    break;
				case SUFFIX_STRIPPER:
				    componentLinkerInputRecords.add(record);
				    break;
				case COMPOUND_ANALYSER_SPLIT:
					compoundAnalyserInputRecords.add(record);
					break;
				case COMPOUND_ANALYSER_JOIN:
					compoundAnalyserJoinInputRecords.add(record);
					break;
			 // Records of any other type are not carried into the output.
			 default:
			     break;
		    }
		}

		// returns true if any reductions occurred
		boolean reduced = false;

		// spell corrector and join compound analyser only reduce in the first cycle,
		// later cycles pass their records through
		if (params.options.spellCorrector && !spellCorrectorInputRecords.isEmpty()) {
		    // When nbCycles, from the base simulator, is above zero, spell records are copied out
		    // unchanged and do not set reduced, so they cannot on their own make this method
		    // return true.
		    if (nbCycles>0) {
		        outputRecords.addAll(spellCorrectorInputRecords);		        
		    } else {
		    	final boolean spellCorrected = spellCorrector.reduce(spellCorrectorInputRecords,outputRecords);
			    if (spellCorrected) {
			        reduced = true;
			    }
			}
		}
		// try to add links to the join compound
		if (params.options.compoundAnalyser_Join && !compoundAnalyserJoinInputRecords.isEmpty()) {
		    // Join records follow the same rule: reduced only while nbCycles is zero, copied
		    // through unchanged afterwards.
		    if (nbCycles>0) {
		        outputRecords.addAll(compoundAnalyserJoinInputRecords);		        
		    } else {
			final boolean syntheticCompoundLinked = compoundAnalyserJoin.reduce(compoundAnalyserJoinInputRecords, outputRecords);
			    if (syntheticCompoundLinked) {
			        reduced = true;
			    }
			}				
		}


		// try to add structural component links
		if (params.options.compoundAnalyser_Split && !compoundAnalyserInputRecords.isEmpty()) {
			// Split and suffix workers reduce in every cycle, and either one returning true makes
			// this method return true.
			final boolean compoundAnalyzed = compoundAnalyserSplit.reduce(compoundAnalyserInputRecords, outputRecords);
		    if (compoundAnalyzed) {
		        reduced = true;
		    }
		}

		// try to add suffix stripping links
		if (params.options.suffixStripper && !componentLinkerInputRecords.isEmpty()) { 
			final boolean componentLinked = suffixStripper.reduce(componentLinkerInputRecords, outputRecords);
		    if (componentLinked) {
		        reduced = true;
		    }
		}

		// True if any enabled worker reduced its part; groups of a type whose option is off add
		// nothing to outputRecords.
		return reduced;
		
	}

	/**
	 * Make word links from the reduced set of outputRecords
	 *      
	 * @param outputRecords
	 */
	public List<WordLink> makeLinks(List<String> outputRecords) {
		
		// Each final record is parsed and expanded by the core into zero or more links, kept in
		// record order.
		List<WordLink> wordLinks  = new ArrayList<WordLink>();
		for (String record:outputRecords) {
			WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
			wordLinks.addAll(wordNormalizerMR.makeLinks(r));
		}
		return wordLinks;
	}
	
	
	/**
	 * Writes one line to ow; write errors are printed, not thrown.
	 */
	void testWriteToFile(String result) {
		
		try {
			ow.write(result);
			ow.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void testWriteToFile(String sourceWord, WordNormalizerRecord_MR.RecordType type, String targetWord) {

		try {
			// Line format is the source word, a tab, -TYPE->, a tab, then the target word.
			ow.write(sourceWord+"\t-"+type+"->\t"+targetWord);
			ow.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return params
	 */
	public WordNormalizerParams getParams() {
		// Reads the params from the core rather than returning this.params.
		return wordNormalizerMR.getParams();
	}
}
