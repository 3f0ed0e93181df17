package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facade for the word normalization process.
 * Responsible for loading word lists and term lists and running
 * each of the use cases.
 *
 */
public class WordNormalizer_SQ {
	

	// ************** Protected Variables ***********************************

	protected Dictionary dictionary;

	protected WordNormalizerHelper wordNormalizerHelper;

	// ************** Variables ***********************************
	//
	String globalWordListFile = null;

	String termListFile = null;

	protected Map<String, Word> globalWordList = new HashMap<String, Word>();
	
	protected Set<String> strippedGlobalWordList = new HashSet<String>();

	protected List<String> globalTermList = new ArrayList<String>();

	private SuffixStripper_SQ suffixStripper;
	private CompoundAnalyserJoin_SQ compoundAnalyserJoin;
	private SpellCorrector_SQ spellCorrector;
	private CompoundAnalyserSplit_SQ compoundAnalyserSplit;

	// ************** Default Parameters ***********************************
	private WordNormalizerParams params = new WordNormalizerParams();

	public WordNormalizer_SQ(Dictionary dictionary) {
		this(dictionary, new WordNormalizerParams());
	}
	
	public WordNormalizer_SQ(Dictionary dictionary, WordNormalizerParams params) {
		this.setParams(params);
		this.wordNormalizerHelper = new WordNormalizerHelper(dictionary, params);
		
		this.dictionary = dictionary;
		
		// These four must be built after wordNormalizerHelper is assigned, because each of their
		// constructors creates an inner helper through wordNormalizerHelper.new; built earlier
		// they would get a NullPointerException.
		suffixStripper = new SuffixStripper_SQ();
		compoundAnalyserJoin = new CompoundAnalyserJoin_SQ();
		compoundAnalyserSplit = new CompoundAnalyserSplit_SQ();
		spellCorrector = new SpellCorrector_SQ();
	}

	// *****************************************************
	//
	// PUBLIC INTERFACE
	//
	// *****************************************************

	/**
	 * Gets the global word list file.
	 * 
	 * @return the global word list file
	 */
	public String getGlobalWordListFile() {
		return globalWordListFile;
	}

	/**
	 * Sets the global word list file.
	 * 
	 * @param globalWordListFile
	 *            the new global word list file
	 */
	public void setGlobalWordListFile(String globalWordListFile) {
		this.globalWordListFile = globalWordListFile;
	}

	/**
	 * Gets the term list file.
	 * 
	 * @return the term list file
	 */
	public String getTermListFile() {
		return termListFile;
	}

	/**
	 * Sets the term list file.
	 * 
	 * @param termListFile
	 *            the new term list file
	 */
	public void setTermListFile(String termListFile) {
		this.termListFile = termListFile;
	}

	/**
	 * Returns -1 for a form not in the global word list, which ranks it below every listed form in
	 * BY_DECREASING_LENGTH.
	 */
	public long getWordNbOcc(String word) {
		Word wrd = globalWordList.get(word);
		if (wrd == null) {
			return -1;
		}

		return wrd.getNbOcc();
	}

	
	// *****************************************************
	//
	// LOAD Methods and Iterator
	//
	// *****************************************************
	/**
	 * Load term list.
	 * 
	 * @param inputCSVFile
	 *            the input csv file
	 * @param maxLines
	 *            the maximum number of lines to read
	 * @return the list
	 */
	protected List<String> loadTermList(String inputCSVFile, int maxLines) {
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

			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				String word = line.get(0).trim();
				int nbOccs = 1;
				boolean isTerm = true;
				if (line.size() > 1) {
				}
				// Rows with more than three columns are dropped.
				if (line.size() > 3) {
					continue;
				}
				// Column three is parsed only from the second row on; a non-numeric value there
				// throws NumberFormatException, which the IOException handler does not catch.
				if (line.size() > 2 & nbLines > 0) {
					nbOccs = Integer.parseInt(line.get(2).trim());
				}
				records.add(word);
				// The check follows the add, so up to maxLines + 1 records are kept; e.g. maxLines
				// 2 keeps three.
				if (nbLines >= maxLines) {
					break;
				}
				nbLines++;
				if (nbLines % 100000 == 0) {
				}
			}
			csvParser.close();

		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}

		return records;
	}

	/**
	 * Returns a list of all word forms that appear in the corpus (in any
	 * postag), along with the number of occurrences (total in all modes) of each
	 * word form
	 * 
	 * 
	 * @param globalWordListFile
	 *            the global word list file
	 * @return the list
	 */
	private List<Word> loadGlobalWordList(String globalWordListFile) {
		int nbLines = 0;
		List<Word> records = new ArrayList<Word>();
		CSVParser csvParser = new CSVParser();
		try {
			csvParser.open(globalWordListFile);
			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				String word = line.get(0).trim();
				int nbOccs = 1;
				boolean isTerm = false;
				if (line.size() > 1) {
					// Column two is the occurrence count; a non-numeric value throws
					// NumberFormatException, which is not caught here.
					nbOccs = Integer.parseInt(line.get(1).trim());
				}
				if (line.size() > 2) {
					String termFlag = line.get(2).trim();
					// Only the exact text "1" marks a term.
					isTerm = termFlag.equals("1");
				}
				records.add(new Word(word, nbOccs, isTerm));
			}
			csvParser.close();

		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}

		return records;
	}

	/**
	 * Loads the global word list and the term list from their files,
	 * depending on the enabled options.
	 */
	@Deprecated
	public void loadWordsAndTerms() {
		if (this.getParams().options.compoundAnalyser_Split || this.getParams().options.spellCorrector || this.getParams().options.suffixStripper) {
			for (Word word : loadGlobalWordList(this.globalWordListFile)) {
				// A later row with the same form replaces the earlier one.
				globalWordList.put(word.getForm(), word);
			}
		}
		if (this.getParams().options.compoundAnalyser_Join) {
			for (String term : loadTermList(this.termListFile, Integer.MAX_VALUE)) {
				globalTermList.add(term);
			}
		}
	}
	
	/**
	 * Reads the word list and term list files into records, so the same
	 * loading code can be exercised in tests.
	 */
	public Iterator<WordNormalizerRecord_MR> makeIteratorForTest() {
		List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
		if (this.getParams().options.compoundAnalyser_Split || this.getParams().options.spellCorrector || this.getParams().options.suffixStripper) {
			for (Word word : loadGlobalWordList(this.globalWordListFile)) {
				// word form, nbOccurrences, total modes occurrence [isTerm or not if translated]  
				WordNormalizerRecord_MR wordRecord = new WordNormalizerRecord_MR(word.getForm(), word.getNbOcc(), Collections.<String>emptyList());
				wordRecord.setIsTerm(word.isTerm());
				records.add(wordRecord);
			}
		}
		if (this.getParams().options.compoundAnalyser_Join) {
			for (String term : loadTermList(this.termListFile, Integer.MAX_VALUE)) {
				// TODO termFreq could be important if we want to use it, will need to add a weight column to the file
				WordNormalizerRecord_MR termRecord = new WordNormalizerRecord_MR(term, -1, Collections.<String>emptyList()); 
				termRecord.setIsTerm(true);
				records.add(termRecord);
			}
		}
		return records.iterator();		
	}
	

	/**
	 * 
	 * Terms with acceptable components go into the term list; words made of a
	 * single component go into the global word list.
	 * 
	 * @param recordIter
	 */
	public void loadWordsAndTerms(Iterator<WordNormalizerRecord_MR> recordIter) {

		while (recordIter.hasNext()){
			WordNormalizerRecord_MR record = recordIter.next();
			String wordOrTerm = record.getSourceWord();
			int nbOcc = (int) record.getNbOcc();
			boolean isTerm = record.isTerm();

			List<String> components = compoundAnalyserJoin.helper
					.componentize(wordOrTerm);
			// Terms enter the term list only with the Join option enabled; the word list is filled
			// regardless of options.
			if (getParams().options.compoundAnalyser_Join
					&& isTerm && compoundAnalyserJoin.helper
							.componentsOk(components)
					&& compoundAnalyserJoin.helper
							.componentsOk(components)) {
				globalTermList.add(wordOrTerm);
			}

			// Only single-component forms go into the global word list, so a term can land in both
			// lists.
			if (components.size() == 1) {

				globalWordList.put(wordOrTerm, new Word(wordOrTerm, nbOcc,
						isTerm));

			}
		}
	}

	/**
	 * Whether the global word list is needed by the enabled options.
	 */
	public boolean doLoadGlobalWordList(){
		return (params.options.compoundAnalyser_Split || params.options.spellCorrector || params.options.suffixStripper);
	}
	/**
	 * Whether the term list is needed by the enabled options.
	 */
	public boolean doLoadTermList(){
		return params.options.compoundAnalyser_Join;
	}	

	/**
	 * Not gated by the options; doLoadGlobalWordList tells whether to call it. A repeated form
	 * keeps its last record.
	 */
	public void loadGlobalWordList(Iterator<WordNormalizerRecord_MR> recordIter) {
		
		while(recordIter.hasNext()){
			WordNormalizerRecord_MR record = recordIter.next();

			String word = record.getSourceWord();
			int nbOcc = (int) record.getNbOcc();
			boolean isTerm = record.isTerm();
			
			globalWordList.put(word, new Word(word, nbOcc, isTerm));
		}
	}

	public void loadTermList(Iterator<WordNormalizerRecord_MR> recordIter) {
		// Returns without consuming the iterator when Join is disabled.
		if (!getParams().options.compoundAnalyser_Join) {
			return;
		}


		while(recordIter.hasNext())
		{
			WordNormalizerRecord_MR record = recordIter.next();
			String term = record.getSourceWord();
			int nbOcc = (int) record.getNbOcc();
			boolean isTerm = record.isTerm();

			// TODO SHOULDN'T THIS JUST DO THE COMPONENTIZATION AND USE THAT TO
			// SEE IF IT BELONGS IN GlobalWordList or globalTermList.
			List<String> components = compoundAnalyserJoin.helper.componentize(term);

			if (isTerm
					&& compoundAnalyserJoin.helper.componentsOk(components)
					&& compoundAnalyserJoin.helper.componentsOk(components)) {
				globalTermList.add(term);
			}

		}
	}



	/**
	 * Links are appended in the fixed order Join, suffix stripping, spell correction, Split. The
	 * word and term lists must be loaded before this runs.
	 */
	public List<WordLink> run() {
		List<WordLink> links = new ArrayList<WordLink>();

		if (params.options.compoundAnalyser_Join) {
			links.addAll(compoundAnalyserJoin.run());
		}

		if (params.options.suffixStripper) {
			links.addAll(suffixStripper.run());
		}

		if (params.options.spellCorrector) {
			links.addAll(spellCorrector.run());
		}

		if (params.options.compoundAnalyser_Split) {
			links.addAll(compoundAnalyserSplit.run());
		}

		return links;
	}

	
	public WordNormalizerParams getParams() {
		return params;
	}

	public void setParams(WordNormalizerParams params) {
		this.params = params;
	}
	
	
	/**
	 * The Compound Analyzer - Split Component runs as follows:
	 * <p>map() collects the candidate compounds and indexes the candidate
	 * components by key.
	 * 
	 * <p>reduce() splits each candidate compound into indexed components and
	 * links the compound to its split with the fewest components.
	 *
	 */
	public class CompoundAnalyserSplit_SQ {

		private static final boolean DEBUG = true;
		private WordNormalizerHelper.CompoundAnalyserSplitHelper helper;

		CompoundAnalyserSplit_SQ() {
			this.helper = wordNormalizerHelper.new CompoundAnalyserSplitHelper();
		}

		// **************** Local Variables *******************************
		private Map<String, Set<String>> key2components = new HashMap<String, Set<String>>();
		private List<String> candidateCompounds = new ArrayList<String>();

		public List<WordLink> run() {
			map();
			return reduce();
		}

		// **************** MAP *******************************

		private void map() {
			for (Map.Entry<String, Word> entry : globalWordList.entrySet()) {
				String word = entry.getKey();
				Word wordProps = entry.getValue();
				
				// A word can be both a candidate compound and a candidate component, so both
				// checks run.
				if (helper.isCandidateComponentOrCompound(word)) {						

					if (helper.isCandidateCompound(word, wordProps.getNbOcc(), wordProps.isTerm())) {
						candidateCompounds.add(word);
					}

					if (helper.isCandidateComponent(word, wordProps.getNbOcc(), wordProps.isTerm())) {
						// Components are grouped by key; splitCompound finds them through the key
						// of each remaining suffix.
						String key = helper.makeKey(word);
						Set<String> words = key2components.get(key);
						if (words == null) {
							words = new HashSet<String>();
							key2components.put(key, words);
						}
						words.add(word);
					}
				}
			}
		}

		// *************** REDUCE *******************************
		/**
		 * Splits each candidate compound into components and links it to
		 * the split with the fewest components.
		 */
		private List<WordLink> reduce() {
			List<WordLink> links = new ArrayList<WordLink>();

			for (String candidateCompound : candidateCompounds) {

				List<Edge> completedEdges = splitCompound(candidateCompound);
				if (!completedEdges.isEmpty()) {
					for (Edge completedEdge : splitCompound(candidateCompound)) {
						if (!completedEdge.path.isEmpty()) {
							System.out.println(candidateCompound + "\t" + completedEdge.path + "\tSPLIT");
						}
					}
					Edge edgeWithShortestPath = findShortestEdge(completedEdges);

					// The link target is the chosen components joined by single spaces.
					String separatorFreeBestOpenForm = StringUtil.join(
							edgeWithShortestPath.path, ' ');
					WordLink link = new WordLink(candidateCompound,
							LinkType.HAS_COMPONENTS_SPLIT,
							separatorFreeBestOpenForm);
					links.add(link);
				}

			}

			return links;
		}

		/**
		 * TODO why not just use a path and nbComponents (== path.size)
		 *
		 */
		private class Edge {

			List<String> path = new ArrayList<String>();

			int startOfSuffix = 0;

			Edge() {

			}

			Edge(List<String> path, int startOfSuffix) {
				this.path = path;
				this.startOfSuffix = startOfSuffix;
			}

			int getNbComponents() {
				return path.size();
			}
		}

		List<Edge> splitCompound(String compound) {

			List<Edge> completedEdges = new ArrayList<Edge>();

			List<Edge> activeEdges = new ArrayList<Edge>();
			activeEdges.add(new Edge());

			// Breadth-first search where each round extends every open edge by one component, so
			// the loop ends once edges reach getMaxNbComponents or find no prefix. Example:
			// compound "sunflower", edge at 0, component "sun" moves the suffix start to 3; then
			// "flower" (length 6) reaches 9, the compound length, and completes the edge.
			while (!activeEdges.isEmpty()) {

				List<Edge> nextEdges = new ArrayList<Edge>();

				for (Edge edge : activeEdges) {

					if (edge.getNbComponents() >= helper
							.getMaxNbComponents()) {
						continue;
					}

					String suffix = compound.substring(edge.startOfSuffix);

					String key = helper.makeKey(suffix);

					// Components are looked up under the key of the remaining suffix, so a
					// component is only tried when it shares that key and is also a literal prefix
					// of the suffix.
					Set<String> components = key2components.get(key);
					if (components == null) {
						continue;
					}
					for (String component : components) {

						// A component equal to the whole compound would split it into itself and
						// is skipped.
						if (component.equals(compound)) {
							continue;
						}
						if (component.length() <= suffix.length()
								&& suffix.startsWith(component)) {

							List<String> nextPath = new ArrayList<String>(
									edge.path);
							nextPath.add(component);

							int nextStartOfSuffix = edge.startOfSuffix
									+ component.length();
							Edge nextEdge = new Edge(nextPath, nextStartOfSuffix);

							if (nextStartOfSuffix == compound.length()) {
								completedEdges.add(nextEdge);
							} else {
								//An edge that will possibly be extended
								nextEdges.add(nextEdge);
							}

						} 

					}
				}

				activeEdges = nextEdges;
			}

			return completedEdges;
		}

		private final Comparator<Edge> BY_DECREASING_PATH_LENGTH = new Comparator<Edge>() {

			@Override
			public int compare(Edge object1, Edge object2) {
				return BY_DECREASING_LENGTH.compare(object1.path, object2.path);
			}
		};

		private Edge findShortestEdge(List<Edge> edges) {

			if (edges.size() > 0) {

				// Sorting by decreasing length and taking the last element yields the edge with
				// the fewest components; ties follow BY_DECREASING_LENGTH. The list passed in is
				// reordered.
				Collections.sort(edges, BY_DECREASING_PATH_LENGTH);

				return edges.get(edges.size() - 1);
			}

			return null;
		}
	}
	
	/**
	 * The Compound Analyzer - Join Component runs as follows:
	 * <p>map() groups the selected candidate terms under each of the keys
	 * generated for them.
	 * 
	 * <p>reduce() compares the terms sharing a key and collects the resulting links.
	 *
	 */
	public class CompoundAnalyserJoin_SQ {

		private static final boolean DEBUG = false;

		// ************** Local Variables ***********************************
		private WordNormalizerHelper.CompoundAnalyserJoinHelper helper;
		private Map<String, List<Word>> key2Terms = new HashMap<String, List<Word>>();

		public CompoundAnalyserJoin_SQ() {

			this.helper = wordNormalizerHelper.new CompoundAnalyserJoinHelper();
		}

		// ******** MAP *************************
		public void map() {

			for (String termForm : globalTermList) {
				// Terms are counted once each here.
				int nbOcc = 1;
				
				// A null result means the form is not a candidate and is left out of every group.
				String term = helper.selectAndMaybeStripCandidate(termForm);

				if (term != null) {
					// A term is listed under every key generated for it, so it is compared within
					// each of those groups.
					for (String key : helper.generateKeys(term)) {

						List<Word> terms = key2Terms.get(key);

						if (terms == null) {
							terms = new ArrayList<Word>();
							key2Terms.put(key, terms);
						}

						terms.add(new Word(term, nbOcc, true));
					}
				}
			}
		}

		// ******** REDUCE *************************

		/**
		 * Here terms is can be thought of as a list of things that map to the
		 * key
		 */
		public List<WordLink> reduce() {
			int nbLinks = 0;
			List<WordLink> result = new ArrayList<WordLink>();
			for (String key : key2Terms.keySet()) {

				List<String> termForms = new ArrayList<String>();

				for (Word term : key2Terms.get(key)) {
					termForms.add(term.getForm());
				}

				// compareCompounds returns a set for one key; results from different keys are
				// concatenated without merging.
				Set<WordLink> links = helper.compareCompounds(termForms, key);
				// TODO this could be a run time issue.. may be better to just
				// get a final list of links, avoid sort & compare and pass
				// a reference to a list of results to be populated.
				result.addAll(links);
			}

			return result;
		}

		public List<WordLink> run() {
			map();
			return reduce();
		}

	}

	public class SpellCorrector_SQ {

		private static final boolean DEBUG = false;

		// *********************************** Local Variables
		// *********************************************************
		private WordNormalizerHelper.SpellCorrectorHelper spellCorrectorHelper;
		private Map<String, List<Word>> key2Components = new HashMap<String, List<Word>>();

		// ************************* Constructors
		// ****************************************************

		public SpellCorrector_SQ() {

			this.spellCorrectorHelper = wordNormalizerHelper.new SpellCorrectorHelper();
		}

		// *************************** MAP
		// ********************************************************
		private void map() {

			for (String word : globalWordList.keySet()) {

				String key = spellCorrectorHelper.makeFuzzyKey(word);
				Word component = globalWordList.get(word);

				// Words whose fuzzy key is null or empty are never compared with anything.
				if (key != null && !key.isEmpty()) {
					List<Word> components = key2Components.get(key);
					if (components == null) {
						components = new ArrayList<Word>();
						key2Components.put(key, components);
					}
					components.add(component);
				}
			}

		}

		/**
		 * Words are grouped by fuzzy key, and only the words sharing a key
		 * are compared with each other to find links.
		 */
		private List<WordLink> reduce() {
			List<WordLink> links = new ArrayList<WordLink>();
			for (String key : key2Components.keySet()) {

				// Only words sharing a fuzzy key are compared, which keeps the comparisons within
				// each group.
				List<WordLink> linksForKey = spellCorrectorHelper.findLinks(key2Components.get(key));

				links.addAll(linksForKey);
			}
			return links;
		}

		public List<WordLink> run() {
			map();
			return reduce();
		}

	}

	/**
	 * Links each word to the longest path of lemmas and roots it can be
	 * reduced to.
	 */
	public class SuffixStripper_SQ {

		private static final boolean DEBUG = false;

		// *********************************** Local Variables *******************
		private WordNormalizerHelper.SuffixStripperHelper helper;

		// ************************* Constructors ************
		public SuffixStripper_SQ() {
			this.helper = wordNormalizerHelper.new SuffixStripperHelper();
		}

		// *************************** Accessors ******************************

		public WordNormalizerHelper.SuffixStripperHelper getHelper() {
			return helper;
		}

		public void setHelper(WordNormalizerHelper.SuffixStripperHelper helper) {
			this.helper = helper;
		}

		// ***************************** MAP
		// ********************************************************
		public void map() {
			// strippedGlobalWordList is filled only here and only read by isAttested under the
			// same flag, so map must run before reduce.
			if (getParams().getSuffixStripperParams().isIGNORE_DIACRITICS()) {
				for (String word : globalWordList.keySet()) {
					strippedGlobalWordList.add(dictionary.stripDiacritics(word));
				}
			}
		}
		
		// ***************************** REDUCE
		// ********************************************************
		public List<WordLink> reduce() {
			List<WordLink> links = new ArrayList<WordLink>();

			for (String word : globalWordList.keySet()) {
				// The path is searched from the original form; only the link source is stripped of
				// diacritics afterwards.
				List<String> longestPath = findLongestPath(word);
				if (getParams().getSuffixStripperParams().isIGNORE_DIACRITICS()) {
					word = dictionary.stripDiacritics(word);
				}
				helper.makeLinks(word, longestPath, links);
			}

			return links;
		}

		public List<WordLink> reduceDebug() {
			List<WordLink> result = new ArrayList<WordLink>();

			try {

				// **** Output
					int maxLen = -1;
					// The output path is relative to the working directory.
					String morphoResourceDir = "../ResourceProviderMorpho/src/morpho/";

					String tmpOutputFile = morphoResourceDir + "/"
							+ "tmpComponentLinkerOutput.txt";
					BufferedWriter fw = new BufferedWriter(
							new OutputStreamWriter(new FileOutputStream(
									tmpOutputFile), "UTF-8"));

					List<String> sortedWords = new ArrayList<String>(
							globalWordList.keySet());
					Collections.sort(sortedWords);

					for (String word : sortedWords) {
						List<String> longestPath = findLongestPath(word);

						if (longestPath.size() > 1) {
							System.out.println(word + "\t" + longestPath);
							maxLen = longestPath.size();
						}

						System.out.print(word + "\t" + longestPath);
						fw.write(word + "\t" + longestPath);

						// TODO use result here b\c it has lemmas in it, need to
						// think about a unit test for this and the getLemmas
						// function in the helper.
						List<WordLink> links = new ArrayList<WordLink>();
						helper.makeLinks(word, longestPath, links);

						for (WordLink link : links) {
							fw.write("\t" + link);
							System.out.print("\t" + link);
						}

						fw.newLine();
						result.addAll(links);
					}

					fw.close();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		public List<WordLink> run() {
			map();
			return reduce();
		}

		public boolean TRY_JUST_ONE_LEMMA = true;
		

		public List<String> findLongestPath(String word) {
			List<List<String>> paths = new ArrayList<List<String>>();
			findPathsR(word, word, "", new ArrayList<String>(), paths, new HashSet<String>());

			// The empty result is immutable.
			if (paths.isEmpty()) {
				return Collections.emptyList();
			}

			Collections.sort(paths, BY_DECREASING_LENGTH);

			List<String> longestPath = paths.get(0);

			return longestPath;
		}

		/**
		 * A form counts as attested if it is in the global word list, or in the diacritic-stripped
		 * list when IGNORE_DIACRITICS is set, or a dictionary word when USE_GO_WORDS is set.
		 */
		boolean isAttested(String word) {
			if (globalWordList.get(word) != null
					|| (getParams().getSuffixStripperParams().isIGNORE_DIACRITICS()
					&& strippedGlobalWordList.contains(word))
					|| (getParams().getSuffixStripperParams().USE_GO_WORDS
					&& helper.isDictionaryWord(word))) {
				return true;
			}


			return false;
		}

		/**
		 * TODO why are we doing this?  acutally when is the strippedWord differnet than the word.  If we're not remving diacritics that would never happen.
		 */
		private void findPathsR(String word, String strippedWord, String flag,
				List<String> path, List<List<String>> paths, Set<String> wordsAlreadyVisited) {

			// wordsAlreadyVisited is shared by every branch of one search, so cycles between
			// lemmas and roots end, and a form reached first through one branch is never expanded
			// again through another.
			if (!wordsAlreadyVisited.add(word))
				return;

			boolean isAttested = isAttested(word);

			if (isAttested) {

				// The top-level call passes an empty flag, so the word itself is never put on its
				// own path; paths hold only lemmas and roots.
				if (flag != null && !flag.isEmpty()) {
					
					String wordForm = word;
					boolean ignoreDiacritics = getParams().getSuffixStripperParams().isIGNORE_DIACRITICS();
					if (ignoreDiacritics) {
						wordForm = strippedWord;
					}
					path.add(wordForm + flag);
				}

				// Whether lemmas are tried depends on the path built so far, not only on the word.
				boolean canDeinflectWord = helper.canDeinflectWord(path);
				if (canDeinflectWord) {

					Set<String> seen = new HashSet<String>();
		
					// nth stops at 9, so the ninth and later distinct lemmas all get the flag
					// "_9L"; a repeated lemma does not advance it.
					int nth = 1; // nth lemma is used, starting at 1, to flag words coming from differing lemmata in output.
					
					for (String lemma : helper.getLemmas(word)) {
						String strippedLemma = lemma;
						if (helper.getParams().isIGNORE_DIACRITICS()) {
							strippedLemma = dictionary.stripDiacritics(lemma);
						}

						if (!seen.add(lemma))
							continue;
						
						// Path entries are the form plus a flag, e.g. the second lemma "run" is
						// stored as "run_2L"; roots get "_R".
						String nextFlag = "_" + nth + "L";
						// Each branch gets its own copy of the path so sibling lemmas and roots do
						// not share entries.
						findPathsR(lemma, strippedLemma, nextFlag,
								new ArrayList<String>(path), paths, wordsAlreadyVisited);
						// With TRY_JUST_ONE_LEMMA set, lemmas after the first attested one are not
						// explored.
						if (TRY_JUST_ONE_LEMMA && isAttested(lemma)) {
							break;
						}
						if (nth < 9) {
							nth++;
						}
					}
				}

				if (helper.getParams().isUSE_DERIVATION()) {
					for (String root : helper.getRoots(word)) {
						String strippedRoot = root;
						if (helper.getParams().isIGNORE_DIACRITICS()) {
							strippedRoot = dictionary.stripDiacritics(root);
						}
						findPathsR(root, strippedRoot, "_R",
								new ArrayList<String>(path), paths, wordsAlreadyVisited);
					}
				}

				// Only add non-empty paths to the list of given paths.
				if (!path.isEmpty()) {
					paths.add(path);
				}

			} else  {
				// Only add non-empty paths to the list of given paths.
				if (!path.isEmpty()) {
					paths.add(path);
				}
			}
			
		}

	}

	/**
	 * Orders paths by more elements first, then by higher count of the last element with its flag
	 * stripped (forms absent from the global word list count as -1), then by shorter last element,
	 * then lexicographically. Lists of equal size must not be empty, since their last element is
	 * read.
	 */
	Comparator<List<String>> BY_DECREASING_LENGTH = new Comparator<List<String>>() {
		@Override
		public int compare(List<String> object1, List<String> object2) {

			// First sort by nb Components
			int val = object2.size() - object1.size();
			if (val == 0) {

				// If # components is same, sort by nb occurrences in the
				// global word list
				String word1 = WordNormalizerHelper.stripPathFlag(object1.get(object1.size() - 1));
				String word2 = WordNormalizerHelper.stripPathFlag(object2.get(object2.size() - 1));
				val = (int) (getWordNbOcc(word2) - getWordNbOcc(word1));

				if (val == 0) {

					// If occurrences are equals sort by shorter root
					val = word1.length() - word2.length();

					if (val == 0) {
						// Order lexicographically
						val = word1.compareTo(word2);
					}
				}

			}

			return val;
		}
	};
}
