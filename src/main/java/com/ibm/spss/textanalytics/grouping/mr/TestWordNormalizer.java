package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * wrapper class to test WordNormalizer_SQ and WordNormalizer_MRSimulator classes,
 * on data extracted from corpus or regression test files. 
 * 
 * 
 * This class is able to read extractions from an extraction storage location,
 * and to write extracted data to a given directory. 
 * This file can be used to provide an offline comparison of the SQ and MR algorithms.
 * 
 * This class extracts only the lead terms,and the words (components) of the lead terms
 * from a given extraction index.
 * The extracted terms and words are stored in 2 files (term list and global word list),
 * and are then used to test the SQ and MR components analyser algorithm .
 * 
 * 
 * A normalized key is built for each term by the TermNormalizer.
 * This normalized key is used to test the regression tests in an unique way, 
 * which is the same for SQ and MR algorithms.
 * 
 */
public class TestWordNormalizer
{

	/**
	 * Defaults to English. It is overwritten by the prepare and run methods and drives
	 * lowercasing.
	 */
	Language lang = Language.en;

	Set<String> terms  = new HashSet<String>(); //exctracted (lead) terms from corpus.
	List<String> termList=new ArrayList<String>(); //ordered exctracted (lead) terms from corpus.
	Map<String,Integer> words=new HashMap<String,Integer>(); //words (=components of terms)
	            //and number of terms containing them.
	
	Dictionary dictionary;
	String goWordResourceDir = "../ResourceProviderGoWords/src/gowords/";
	String morphoResourceDir = "../ResourceProviderMorpho/src/morpho/";
	String userResourceSPSSMLFileDir = "../RegressionTests/spssml";

	WordNormalizer_MRSimulator wordNormalizer;
	TermNormalizer termNormalizer;
	
	/**
	 * When true, runMR prints every input and mapped record in each cycle.
	 */
	boolean trace=false;
	
	/**
	 * scanner method for test data: read input terms from a text file, one term per line.
	 * 
	 * @param filePath
	 *            term file to load
	 * @throws GrouperException
	 */
	void loadTermsToGroup(String filePath) throws GrouperException
	{
		try {
			// The file is always read as UTF-8, whatever the platform default is.
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
			String line = null;
			int nbLines=0;
			// Read line after line to support large token list files.
			while ((line = reader.readLine()) != null)
			{
				line=line.trim();
				String termForm=line.toLowerCase(lang.getLocale());
				terms.add(termForm);
				boolean stripDiacritcs=false;
				for (String component : dictionary.componentize(termForm,stripDiacritcs)) 
				{
					Integer cnt=words.get(component);
					if(cnt==null) cnt=0;
					// Adds one per component occurrence per loaded line. A term line read twice
					// counts its components twice, even though terms keeps it only once.
					words.put(component, ++cnt) ;
				}
				
				nbLines++;
			}
			reader.close();			

		} catch (IOException x) {
			// The error is printed and swallowed. Terms and words read before the failure stay in
			// the fields.
			System.err.format("IOException: %s%n", x);
		}
	}

	/**
	 * test data scanner: read input words from a regression test item file (see unit tests for grouping)
	 * one term per line.
	 * 
	 * @param dicoFreq
	 *            regression test file to load
	 * @throws GrouperException
	 */
	public void loadFromRegressionTestFile(String dicoFreq) throws GrouperException
	{
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dicoFreq), "UTF-8"));
			String line = null;
			int nbLines = 0;
			// Read line after line to support large token list files.
			while ((line = reader.readLine()) != null)
			{
				loadLineRegressionTestFile(line, nbLines);
				nbLines++;
			}
			reader.close();

		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
	}

	           
	/**
	 * The whole trimmed line must be one tag pair with non-empty content. The greedy group runs to
	 * the last closing tag on the line.
	 */
	static Pattern REGRESSION_TEST_TEXT_LINE_PATTERN = Pattern.compile("\\s*<TEXT>(.+)</TEXT>\\s*");
	static Pattern REGRESSION_TEST_EXP_LINE_PATTERN = Pattern.compile("\\s*<EXP>(.+)</EXP>\\s*");

	private Set<String> expectedForms=new HashSet<String>();
	private Map<String,Set<String>> form2expectedForms=new HashMap<String,Set<String>>();

	/**
	 * Parses one line of a regression test file. A blank line starts a new item, <EXP> lines
	 * collect expected forms, and each <TEXT> line registers a test term with the current item's
	 * expected forms. Any other tag is reported and skipped.
	 */
	private void loadLineRegressionTestFile(String line, int nbLines)
	{
		line=line.trim();
		if( line.matches("^\\s*$"))
		{
			// A new set is created instead of clearing the old one, because the previous block's
			// set is still referenced from form2expectedForms. A blank line is the only thing that
			// ends a test item.
			expectedForms=new HashSet<String>();
			return;
		}
		// Comment and settings lines are skipped without ending the current item, so its expected
		// forms carry on.
		if(line.startsWith("<COMMENT>"))return;
		if(line.startsWith("<SETTINGS>"))return;
		
		if(line.startsWith("<EXP>"))
		{
			Matcher m=REGRESSION_TEST_EXP_LINE_PATTERN.matcher(line);
			if( m.matches())
			{
				String exp=m.group(1).trim();
				// Only the first comma-separated field is kept as the expected form. For
				// "runs,NOUN" only "runs" is kept.
				String[] items=exp.split(",");
				if( items.length<1) System.out.println("Can't read <EXP> line:"+line);
				else expectedForms.add(items[0]);
			}
			else System.out.println("Can't read <EXP> line:"+line);
			return;
		}

		if(line.startsWith("<TEXT>"))
		{
			Matcher m=REGRESSION_TEST_TEXT_LINE_PATTERN.matcher(line);
			if( m.matches())
			{
				String exp=m.group(1).trim();
				String termForm=exp;
				// Terms are lowercased with the current language's locale, so lang must be set
				// before loading. Expected forms from <EXP> are stored as written.
				termForm=termForm.toLowerCase(lang.getLocale());
				terms.add(termForm);
				termList.add(termForm);
				// The set is stored by reference, not copied, so <EXP> lines that come after
				// <TEXT> in the same block still land in this term's expected forms. Several
				// <TEXT> lines in one block share a single set.
				form2expectedForms.put(termForm, expectedForms);
				boolean stripDiacritcs=false;
				// dictionary.componentize needs the dictionary, so setUpDictionary must run before
				// any loader.
				for (String component : dictionary.componentize(termForm,stripDiacritcs)) 
				{
					Integer cnt=words.get(component);
					if(cnt==null) cnt=0;
					words.put(component, ++cnt) ;
				}
			}
			else 
				System.err.println("Can't read line (unexpected tag?):"+line);
			return;
		}

		System.err.println("Can't read line:"+line);
	}

	

	/**
	 * reader/parser method for test data, that reads input words from a terms CSV file.
	 * 
	 * The format of the CSV file is the same as the output file produced by the
	 * method writeTermListFile
	 * 
	 * @param inputTermCSVFile
	 */
	void readTermList(String inputTermCSVFile)
	{
		int nbLines = 0;

		CSVParser csvParser = new CSVParser();

		try {
			csvParser.open(inputTermCSVFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		List<String> line = new ArrayList<String>();
		try {
			while ((line = csvParser.next()) != null)
			{
				// The first column is the term. In files from writeTermListFile the other columns
				// are type and occurrence count.
				String term=line.get(0).trim();
				int nbOccs=1;
				boolean isTerm=true;
				if(line.size()>1){}
				if( (line.size()>2) & (nbLines>0))nbOccs=Integer.parseInt(line.get(2).trim());
				terms.add(term);
				boolean stripDiacritcs=false;
				for (String component : dictionary.componentize(term,stripDiacritcs)) 
				{
					Integer cnt=words.get(component);
					if(cnt==null) cnt=0;
					words.put(component, ++cnt) ;
				}
				
			}
			csvParser.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
	}

	/**
	 * method allowing to produce a test file for the WordNormalizer (SQ and/or MR).
	 * 
	 * @param fileName
	 *            output file
	 * @throws IOException
	 */

	void writeGlobalWordlistFile(String fileName) throws IOException
	{

		// Writes one row per distinct word as "word","count","0|1". Rows follow HashMap order, so
		// the order can change between runs.
		BufferedWriter fw = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(fileName), "UTF-8"));
		int nbWords = 0;
		for (String word : words.keySet()) 
		{
			int nbTerms = words.get(word);		
			// The flag is "1" when the word is itself a whole term, i.e. a single-word term.
			boolean isTerm=terms.contains(word);
			fw.write("\"" + word + "\"");
			fw.write(",");
			fw.write("\"" + nbTerms + "\"");
			fw.write(",");
			fw.write("\""+(isTerm?"1":"0")+"\"");
			fw.newLine();
			nbWords++;
		}
		fw.close();
		System.out.println("Nb words in global word list:" + nbWords);
	}
	/**
	 * method allowing to produce a test file for the WordNormalizer (SQ and/or MR).
	 * 
	 * @param fileName
	 *            output file
	 * @throws IOException
	 */

	void writeTermListFile(String fileName) throws IOException
	{
		BufferedWriter fw = new BufferedWriter(new OutputStreamWriter( new FileOutputStream(fileName), "UTF-8"));
		for (String term : terms) 
		{
			// Terms from regression files carry no type or frequency, so every row gets "Unknown"
			// and 1.
			int nbOcc = 1;
			String type="Unknown";
			fw.write("\"" + term + "\"");
			fw.write(",");
			fw.write("\"" + type + "\"");
			fw.write(",");
			fw.write("\"" + nbOcc + "\"");
			fw.newLine();
		}
		fw.close();
	}

	/**
	 * method allowing to produce a test file for the WordNormalizer (SQ and/or MR).
	 * 
	 * @param fileName
	 *            output file
	 * @throws IOException
	 */

	void writeTermListFile(String fileName,Iterator<TermInfo> termInfos) throws IOException
	{
		BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(fileName), "UTF-8"));
		while (termInfos.hasNext())
		{
			TermInfo trmInfo=termInfos.next();
			String type=trmInfo.getType();
				String term=trmInfo.getForm();
				int nbDoc=trmInfo.getDocFreq();
				writeLine(fw,term,type,nbDoc);
				for(String followTerm:trmInfo.getFollowTerms())
				{
					// Follow terms inherit the lead term's type but are counted once each.
					writeLine(fw,followTerm,type,1);
				}
		}

		fw.close();
	}

	/**
	 * writes one quoted CSV line: term, type, number of occurrences.
	 * 
	 * @param fw
	 * @param term
	 * @param type
	 * @param nbOcc
	 * @throws IOException
	 */
	private void writeLine(BufferedWriter fw, String term, String type, int nbOcc) throws IOException
	{
		fw.write("\"" + term + "\"");
		fw.write(",");
		fw.write("\"" + type + "\"");
		fw.write(",");
		fw.write("\"" + nbOcc + "\"");
		fw.newLine();
	}

	/**
	 * Sets the language, loads the dictionary, and dumps the lead terms of the extraction index at
	 * repository to a term CSV. It returns that file's path.
	 */
	private String prepareTermsCSVFile(Language lang, String repository) throws IOException, GrouperException,
			StorageException
	{
		this.lang=lang;

		System.out.println("Preparing: Loading dictionary and user resources");
		setUpDictionary( lang);
		System.out.println("Preparing: Creating term csv file from leadterm mapping index");
		ExtractionReaderLucene extractionReader=new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		Iterator<TermInfo> it=extractionReader.getLeadTermInfos();
		// This fixed temporary file is overwritten by every corpus and regression run.
		String fileContainingTermsToGroup=morphoResourceDir+"/"+"tmpTermList.csv";
		System.out.println("Preparing: Writing term csv file");
		writeTermListFile( fileContainingTermsToGroup,it);
		// The reader is closed only after writeTermListFile has drained the iterator.
		extractionReader.close();
		return fileContainingTermsToGroup;
	}
	
	/**
	 * Rebuilds terms and word counts from the term CSV and writes the global word list beside it.
	 * It returns its path.
	 */
	private String prepareGlobalWordListFile( String fileContainingTermsToGroup) throws IOException, GrouperException, StorageException
	{
		System.out.println("Preparing: reading term csv file ");
		// terms and words are instance fields and are never reset, so a second run on the same
		// instance adds to the first run's data.
		readTermList(fileContainingTermsToGroup);
		System.out.println("Preparing: writing global wordlist to file ");
		String globalWordListFile=morphoResourceDir+"/"+"tmpGlobalWordList.csv";
		writeGlobalWordlistFile( globalWordListFile);
		return globalWordListFile;

	}


	/**
	 * method to de-serialize a corpora of previously extracted terms, then to rebuild the
	 * the components of these terms, and then run the word normalizer on these data.
	 * 
	 * @param lang : language of normalized 
	 * @param params : param of word normalizer (e.g turn ON/OFF suffix stripper, compound analyser etc.)
	 * @param repository : directory containing the extraction index to load 
	 * @throws GrouperException 
	 * @throws IOException 
	 * @throws StorageException 
	 */
	public void runCorpusTests_SQ(Language lang,WordNormalizerParams params, String repository) throws GrouperException, IOException, StorageException 
	{
		String fileContainingTermsToGroup = prepareTermsCSVFile(lang, repository);
		String globalWordListFile = prepareGlobalWordListFile(fileContainingTermsToGroup);

		WordNormalizer_SQ wordNormalizer = new WordNormalizer_SQ(dictionary,params);

		wordNormalizer.setGlobalWordListFile(globalWordListFile);
		wordNormalizer.setTermListFile(fileContainingTermsToGroup);
		System.out.println("Word Normalization:");
		long tStart=System.currentTimeMillis();
		// Chooses between feeding records through an iterator and letting the normalizer read the
		// two files itself.
		boolean useWordRecordIteratorAsInput=true;
		if( useWordRecordIteratorAsInput)
		{ 
			Iterator<WordNormalizerRecord_MR> iter=wordNormalizer.makeIteratorForTest();
			wordNormalizer.loadWordsAndTerms( iter);
		}
		else wordNormalizer.loadWordsAndTerms();
		long tEnd=System.currentTimeMillis();
		System.out.println("Word Nomalization: load GlobalWord and Term Lists "+ (tEnd-tStart) +" mSec");
		tStart=tEnd;
		List<WordLink> wordLinks = wordNormalizer.run();
		tEnd=System.currentTimeMillis();
		for(WordLink wordLink:wordLinks)
		{
			System.out.println(wordLink);
		}
		System.out.println("Word Nomalization:"+ (tEnd-tStart) +" mSec ");
	}

	/**
	 * method to de-serialize a corpora of previously extracted terms, then to rebuild the
	 * the components of these terms, and then run the word normalizer on these data.
	 * 
	 * @param lang : language of normalized 
	 * @param params : param of word normalizer (e.g turn ON/OFF suffix stripper, compound analyser etc.)
	 * @param repository : directory containing the extraction index to load 
	 * @throws GrouperException 
	 * @throws IOException 
	 * @throws StorageException 
	 */
	public void runCorpusTests_MR(Language lang,WordNormalizerParams params, String repository) throws GrouperException, IOException, StorageException 
	{
		String fileContainingTermsToGroup = prepareTermsCSVFile(lang, repository);
		String globalWordListFile = prepareGlobalWordListFile(fileContainingTermsToGroup);

		System.out.println("Component Analysis:");
		long tStart=System.currentTimeMillis();

		wordNormalizer = new WordNormalizer_MRSimulator(dictionary,params);
		
		wordNormalizer.setGlobalWordListFile(globalWordListFile);
		wordNormalizer.setTermListFile(fileContainingTermsToGroup);
		String outputFile="./testData/compoundAnalyserOut.txt";
		wordNormalizer.setOutputFile(outputFile);
		int maxLines=8000000;
		List<String> inputRecords=wordNormalizer.buildInputRecords( maxLines);
		// runMR leaves termNormalizer set up from the resulting word links. The key loop below
		// depends on that.
		runMR(inputRecords);
		long tEnd=System.currentTimeMillis();
		System.out.println("Component Analysis:"+ (tEnd-tStart) +" mSec  (including load of global word list");
		tStart=tEnd;

		// The keys are computed only to time term normalization and are then discarded.
		for(String term:terms)
		{
			//WARNING ! we use "Unknown as term category => no PoS tags
			termNormalizer.makeNormalizedKey(term, "Unknown");
		}
		tEnd=System.currentTimeMillis();
		System.out.println("Term normalization:"+ (tEnd-tStart) +" mSec ");
	}
	/**
	 * test data scanner, to test word normalizer from regression test file.
	 * Use this method with regression test items where words<0>!=components<0> : ie derivation or inflection tests.

	 * @param lang: language to test
	 * @param params: parameters (e.g turn ON/OFF suffix stripper)
	 * @param regresssionTestFile
	 * @throws GrouperException
	 * @throws IOException 
	 */

	public void runRegressionTests_SQ(Language lang,WordNormalizerParams params,String regresssionTestFile) throws GrouperException, IOException 
	{
		this.lang=lang;

		// The dictionary is loaded before the test file because loading componentizes each term.
		setUpDictionary( lang);

		loadFromRegressionTestFile(regresssionTestFile);

		String globalWordListFile=morphoResourceDir+"/"+"tmpGlobalWordList.csv";
		writeGlobalWordlistFile( globalWordListFile);
		String termListFile=morphoResourceDir+"/"+"tmpTermList.csv";
		writeTermListFile( termListFile);

		WordNormalizer_SQ wordNormalizer = new WordNormalizer_SQ(dictionary,params);
		wordNormalizer.setGlobalWordListFile(globalWordListFile);
		wordNormalizer.setTermListFile(termListFile);

		String outputFile="./testData/compoundAnalyserOut.txt";
		 wordNormalizer.loadWordsAndTerms();
		List<WordLink> wordLinks = wordNormalizer.run();
		
		boolean showWordLinks=true;
		// showNormalizedTermKeys needs termNormalizer, which is created here from the SQ links.
		loadWordLinksToTermNormalizer(wordLinks, showWordLinks);
		showNormalizedTermKeys();

	 }
	
	/**
	 * Same flow as runRegressionTests_SQ, but the word links come from the simulated map/reduce
	 * cycles in runMR.
	 */
	public void runRegressionTests_MR(Language lang,WordNormalizerParams params,String regresssionTestFile) throws GrouperException, IOException 
	{
		this.lang=lang;

		setUpDictionary( lang);

		loadFromRegressionTestFile(regresssionTestFile);

		String globalWordListFile=morphoResourceDir+"/"+"tmpGlobalWordList.csv";
		writeGlobalWordlistFile( globalWordListFile);
		String termListFile=morphoResourceDir+"/"+"tmpTermList.csv";
		writeTermListFile( termListFile);

		wordNormalizer = new WordNormalizer_MRSimulator(dictionary,params);

		wordNormalizer.setGlobalWordListFile(globalWordListFile);
		wordNormalizer.setTermListFile(termListFile);
		String outputFile="./testData/compoundAnalyserOut.txt";
		wordNormalizer.setOutputFile(outputFile);
		int maxLines=8000000;
		List<String> inputRecords=wordNormalizer.buildInputRecords( maxLines);
		runMR(inputRecords);

		showNormalizedTermKeys();

	 }
	
	/**
	 * Set-up the dictionary for the testcase
	 * 
	 * @param lang
	 *            language to load
	 * @throws GrouperException
	 */

	void setUpDictionary(Language lang) throws GrouperException
	{
		dictionary = new Dictionary(lang);

		// Load golden list containing frequent inflected forms

		dictionary.loadGoWords();

		String userResourceSPSSMLFile="";
		switch( lang)
		{
		case de:
			userResourceSPSSMLFile= userResourceSPSSMLFileDir+"/"+"extract_inputBasicGerman.xml";
			break;
		case en:
			userResourceSPSSMLFile= userResourceSPSSMLFileDir+"/"+"extract_inputBasicEnglish.xml";
			break;
		case es:
			userResourceSPSSMLFile= userResourceSPSSMLFileDir+"/"+"extract_inputBasicSpanish.xml";
			break;
		case fr:
			userResourceSPSSMLFile= userResourceSPSSMLFileDir+"/"+"extract_inputBasicFrench.xml";
			break;
		case it:
			userResourceSPSSMLFile= userResourceSPSSMLFileDir+"/"+"extract_inputBasicItalian.xml";
			break;
		case nl:
			userResourceSPSSMLFile= userResourceSPSSMLFileDir+"/"+"extract_inputBasicDutch.xml";
			break;
		case pt:
			userResourceSPSSMLFile= userResourceSPSSMLFileDir+"/"+"extract_inputBasicPortuguese.xml";
			break;
		default:
			
		}
		dictionary.loadUserResourceFromSpssml( userResourceSPSSMLFile);

	}


	/**
	 * simulates the map/reduce cycles: the input records are mapped, then shuffled and reduced;
	 * the reduced records are fed back as input until no more reduction happens.
	 * The final records are written to the output file, turned into word links
	 * and loaded into the term normalizer.
	 *  
	 * @param inputRecords
	 */
	void runMR(List<String> inputRecords) 
	{
		int nbCycles=1;
		while(true)
		{
			//1. Map the input records
			System.out.println("Map (InputRecords):");
			if( trace)
			{
				for( String record:inputRecords)
				{
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
					System.out.println(r);
				}
			}
			System.out.println();
			List<String> mapOutputRecords = wordNormalizer.map(inputRecords);

			System.out.println("Reduce (Input Records):");

			if( trace)
			{
				for( String record:mapOutputRecords)
				{
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
					System.out.println(r);
				}
			}

			//2. shuffle and reduce the mapped records
			System.out.println(nbCycles);		

			List<String> reduceOutputRecords=new ArrayList<String>();
			boolean reduced = wordNormalizer.shuffleAndReduce(mapOutputRecords,reduceOutputRecords);
			// The loop ends only when shuffleAndReduce reports that nothing was reduced. The last
			// cycle's records are then the final result.
			if( !reduced)
			{
				for( String record:reduceOutputRecords)
				{
					WordNormalizerRecord_MR r = new WordNormalizerRecord_MR(record);
					List<String> path=r.getPath();
					String pathString=StringUtil.join(path);
					// Records with an empty path carry no analysis and are not written, except
					// spell-corrector records.
					if( (r.getRecordType()!=WordNormalizerRecord_MR.RecordType.SPELL_CORRECTOR) 
							&&(path.size()<1)) continue;
					// Output line: source word, field separator FS, then the joined path.
					String compoundResult = r.getSourceWord()+ WordNormalizerRecord_MR.FS +
												pathString;
					wordNormalizer.testWriteToFile(compoundResult);
				}
				System.out.println(nbCycles);	
				List<WordLink>wordLinks=wordNormalizer.makeLinks(reduceOutputRecords);			
				System.out.println("Nb component links created:"+wordLinks.size());

				boolean showWordLinks=true;
				loadWordLinksToTermNormalizer(wordLinks, showWordLinks);

				break;
			}

			//3. Go back to 1 with the reduced records as input
			inputRecords=reduceOutputRecords;
			nbCycles++;
		}

	}

	private void loadWordLinksToTermNormalizer( List<WordLink> wordLinks, boolean showLinks )
	{
		// A fresh normalizer is built on each call, so only the links passed here are used for
		// later keys.
		termNormalizer= new TermNormalizer(dictionary);
		if(showLinks)
		{
			for( WordLink compLink : wordLinks)
			{
				System.out.println(compLink);
			}
		}
		termNormalizer.load(wordLinks);
	}

	/**
	 * For each test term in file order, compares its normalized key with the keys of its expected
	 * forms, all built by the same termNormalizer. It prints OK when any expected key matches and
	 * NOK otherwise. Terms with no expected forms get WARN only.
	 */
	void showNormalizedTermKeys()
	{
		// termList is used instead of terms to keep file order and repeated test terms.
		for( String testTerm:termList)
		{
			Set<String> expectedForms=form2expectedForms.get(testTerm);
			Set<String> expectedKeys=new HashSet<String>();
			if(expectedForms==null||expectedForms.isEmpty())
			{
				System.out.println("WARN\tno expected form for:"+testTerm);
			}
			else
			{
				for( String expectedForm:expectedForms)
				{
					//WARNING ! we use "Unknown as term category => no PoS tags
					String expectedKey=termNormalizer.makeNormalizedKey(expectedForm, "Unknown");
					expectedKeys.add(expectedKey);
				}
			}
			//WARNING ! we use "Unknown as term category => no PoS tags
			String key=termNormalizer.makeNormalizedKey(testTerm, "Unknown");
			if( !expectedKeys.isEmpty())
			{
				if( expectedKeys.contains(key))
					System.out.println("OK\t"+testTerm+" =KEY=> "+key);
				else
					System.out.println("NOK\t"+testTerm+" =KEY=> "+key+"\tExpected:"+expectedKeys);
			}

		}

	}


	/**
	 * @param args: not used (we use directly value of Language enumeration)
	 * @throws IOException 
	 * @throws GrouperException 
	 * @throws StorageException 
	 */
	public static void main(String[] args) throws IOException, GrouperException, StorageException
	{
		TestWordNormalizer tca=new TestWordNormalizer();

		WordNormalizerParams params = new WordNormalizerParams();

		// Only suffix stripping and spelling correction are enabled. Compound split and join are
		// off.
		params.getOptions().suffixStripper=true;
		params.getOptions().compoundAnalyser_Split=false;
		params.getOptions().compoundAnalyser_Join=false;
		
		//test Spelling correction
		params.getOptions().spellCorrector=true;

		boolean doCorpusTests=false;
		if(doCorpusTests)
		{
			String repository="C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/FoodForStudents_271115";
			tca.runCorpusTests_SQ( Language.en,params,repository);
		}

		boolean doRegressionTests=true;
		
		if( doRegressionTests)
		{
			tca.trace=true;
			String regresssionTestFile_fr="../RegressionTests/French/Basic/groupingDerivation.txt";
			String regresssionTestFile_nl="../RegressionTests/Dutch/Basic/groupingInflection.txt";
			String regressionTestFile_en = "../RegressionTests/English/Basic/groupingDerivation.txt";
			String regressionTestFile_de = "../RegressionTests/German/Basic/tmp.txt";
			String regressionTestFile_es = "../RegressionTests/Spanish/Opinions/tmp.txt";

			tca.runRegressionTests_SQ( Language.en,params,regressionTestFile_es);
		}


	}


}
