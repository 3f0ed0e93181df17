/*
 * Finds, for each word, the chains of lemma and root links reachable from it by simulating
 * map/reduce cycles over tab-separated text records. Each word gives one WORD record listing its
 * dictionary targets and one one-hop ACTIVE_PATH record per target. In each cycle, map keys an
 * active path by its last word and every other record by its source word. Reduce, called through
 * the inherited shuffleAndReduce, then extends each path arriving at a word with that word's
 * targets, or marks it complete when the word has no targets. main repeats cycles until one
 * changes nothing or MAX_NB_CYCLES is passed, then writes the source word and path of each
 * complete path.
 */
package com.ibm.spss.textanalytics.grouping.legacy;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ComponentLinker_MR extends AbstractMRSimulator {
	private static final Logger log = Logger.getLogger(ComponentLinker_MR.class);
	
	/**
	 * FS separates record fields and PATH_SEP joins the words inside the path field, so words
	 * containing either string would split wrongly.
	 */
	static String FS = "\t";
	static String PATH_SEP = "->";
	
	private Dictionary dictionary;
	
	/**
	 * Caps the cycles run by main; once passed, the records left by the last cycle are written as
	 * they stand.
	 */
	public static int MAX_NB_CYCLES = 10;
	
	/**
	 * Reduce drops incoming paths longer than this many words, so chains that loop back on
	 * themselves stop growing.
	 */
	private int MAX_PATH_LENGTH = 6;
	
	int nbCycles = 0;

	CSVParser csvParser = new CSVParser();
	private BufferedWriter ow;	
	
	/**
	 * Stored by name in the last field and read back with valueOf, so the names are part of the
	 * record format.
	 */
	enum RecordType {
		WORD, // content: source word, nbOcc, list of targets
		ACTIVE_PATH, // content: of path
		COMPLETE_PATH // content: of path
	};	

	/**
	 * Only state is the fields array, indexed as listed in NB_FIELDS; every getter and setter
	 * reads or writes one slot as text.
	 */
	private static class RecordMR {
		/**
		 * Sorts longest path first; for equal lengths, a shorter last word comes first. Reduce
		 * keeps only the first record after this sort.
		 */
		static Comparator<RecordMR> BY_DECREASING_PATH_LENGTH = new Comparator<RecordMR>() {
		    @Override
			public int compare(RecordMR object1, RecordMR object2) {
		        int val = object2.getPathLength() - object1.getPathLength();
		        if (val == 0)
		        	val = object1.peekFromPath().length() - object2.peekFromPath().length();
		        return val;
		    }
		};
		
		static final int NB_FIELDS = 7; // key, word, nbOcc, path, targets, isTerm, type.
		
		protected String[] fields = new String[NB_FIELDS];
		
		/**
		 * Every field starts empty so that getters and toRecordString never meet null.
		 */
		RecordMR() {
			for (int i = 0; i < NB_FIELDS; i++)
				fields[i] = "";
		}
		
		RecordMR(String word, int nbOcc, List<String> targets) {
			this();
			setSourceWord(word);
			setNbOcc(nbOcc);
			setTargetsString(StringUtil.join(targets, ","));
			setRecordType(RecordType.WORD);
		}
		
		/**
		 * The key stays empty until map sets it.
		 */
		RecordMR(String word, String nextWord) {
			this();
			setSourceWord(word);
			pushToPath(nextWord);
			setRecordType(RecordType.ACTIVE_PATH);
		}		

		String getKey() {
			return fields[0];
		}
		
		void setKey(String key) {
			fields[0] = key;
		}
		
		String getSourceWord() {
			return fields[1];			
		}
		
		String setSourceWord(String word) {
			return fields[1] = word;
		}
		
		int getNbOcc() {
			// An empty count reads as 0.
			return fields[2].isEmpty() ? 0 : Integer.parseInt(fields[2]);
		}
		
		String setNbOcc(int nbOcc) {
			return fields[2] = Integer.toString(nbOcc);
		}		

		void setPathString(String path) {
			fields[3] = path;
		}
		
		String getPathString() {
			return fields[3];
		}

		String getTargetsString() {
			return fields[4];
		}
		
		void setTargetsString(String targets) {
			fields[4] = targets;
		}
		
		boolean isTerm() {
			// Empty or "0" reads as false; any other text reads as true.
			return !fields[5].isEmpty() && !fields[5].equals("0");
		}
		
		void setIsTerm(boolean b) {
			if (b)
				fields[5] = "1";
			else
				fields[5] = "0";
		}	

		void setRecordType(RecordType type) {
			fields[6] = type.toString();
		}
		
		RecordType getRecordType() {
			return RecordType.valueOf(fields[6]);
		}		

		List<String> getTargets() {
			if (getTargetsString().isEmpty())
				return Collections.emptyList();
			// Arrays.asList returns a fixed-size view, so callers cannot add to it.
			return Arrays.asList(getTargetsString().split(","));
		}		

		RecordMR(String record) {
			// With a positive limit, split keeps trailing empty fields, so a string from
			// toRecordString reads back into all seven slots.
			fields = record.split(FS, NB_FIELDS);
		}

		/**
		 * Copies the field references into this object's own array, so pushToPath on the copy
		 * leaves the original record unchanged.
		 */
		RecordMR(RecordMR original) {
			int i = 0;
			for (String field : original.fields)
				fields[i++] = field;
		}

		List<String> getPath() {
			String pathStr = getPathString();
			if (pathStr.isEmpty())
				return Collections.emptyList();
			List<String> path = new ArrayList<String>();
			for (String word : pathStr.split(PATH_SEP))
				path.add(word);
			return path;
		}

		/**
		 * Compares the paths as word collections, ignoring order: "a->b" counts as a sub-path of
		 * "b->c->a".
		 */
		boolean isSubPathOf(RecordMR otherPath) {
			assert getRecordType() == otherPath.getRecordType();
			
			List<String> myPath = getPath();
			List<String> oPath = otherPath.getPath();
			if (oPath.size() < myPath.size())
				return false;
			return oPath.containsAll(myPath);	
		}

		String pushToPath(String word) {
			// Example: pushing "b" onto an empty path gives "b"; pushing "c" onto "b" then gives
			// "b->c".
			String path = getPathString().isEmpty() ? word : getPathString() + PATH_SEP + word;
			setPathString(path);
			return path;
		}

		int getPathLength() {
			// An empty path still counts as 1, because splitting "" yields one empty element.
			return getPathString().split(PATH_SEP).length;
		}

		/**
		 * Example: "a->b->c" becomes "a->b" and "c" is returned; a one-word path becomes empty.
		 */
		String popFromPath() {
			String path = getPathString();
			if (path.isEmpty())
				return "";
			String[] words = getPathString().split(PATH_SEP);
			String lastWord = words[words.length - 1];
			String newPath = "";
			for (int i = 0; i < words.length - 1; i++) {
				if (i > 0) {
					newPath += PATH_SEP; // Removes heading PATH_SEP if needed
				}
				newPath += words[i];
			}
			setPathString(newPath);
			return lastWord;
		}

		String peekFromPath() {
			String path = getPathString();
			if (path.isEmpty())
				return "";
			String[] words = getPathString().split(PATH_SEP);
			String lastWord = words[words.length - 1];
			return lastWord;
		}

		/**
		 * After map, an active path is keyed by its last word. It is incoming when that word
		 * differs from the word where the path started.
		 */
		boolean isIncoming() {
			return !getKey().equals(getSourceWord());
		}

		public String toRecordString() {
			return StringUtil.join(this.fields, FS);
		}

		@Override
		public String toString() {
			return "RecordMR [key=" + getKey() + ", word=" + getSourceWord() + ", data=" + getNbOcc() + ", targets=" + getTargets() + ", path=" + getPathString() +
					", type=" + getRecordType() + "]";
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(fields);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RecordMR other = (RecordMR) obj;
			if (!Arrays.equals(fields, other.fields))
				return false;
			return true;
		}
	}

	public ComponentLinker_MR(Dictionary dictionary) {
		super();
		
		this.dictionary = dictionary;
	}
	
	/**
	 * Opens the output as UTF-8 and the input CSV; an IOException is only printed, leaving the
	 * writer or parser unprepared.
	 */
	public ComponentLinker_MR(Dictionary dictionary, String inputFile, String outputFile) {
		this(dictionary);
		
		try {
			OutputStreamWriter char_output;
			char_output = new OutputStreamWriter(
				    new FileOutputStream(outputFile), Charset.forName("UTF-8").newEncoder() );
			ow =  new BufferedWriter(char_output);

			csvParser = new CSVParser();
			csvParser.open(inputFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	@Override
	public List<String> buildInputRecords() {
		List<String> records = new ArrayList<String>();

		// Let's create a toy example that covers the functions scenarios:
		String[] words = {"functioning", "functionalizing", "functionalities", "functionalists", "functionalist", "functionalizing",
			"functionalize", "functionalized", "functionalization", "functionalizations", "function", "functions", "functional", "functionalism",
			"functionalisms", "functionality"};
		
		Map<String, String[]> word2roots = new HashMap<String, String[]>();
		word2roots.put("functionalities", new String[] {"functionalities"});
		word2roots.put("functionality", new String[] {"functional"});
		word2roots.put("functional", new String[] {"function"});
		word2roots.put("functions", new String[] {"functions"});
		word2roots.put("function", new String[] {"function"});		

		String key = "";
		for (String word : words) {
			int nbOcc = 1;
			boolean isTerm = true;
			createInputRecords(word, nbOcc, isTerm, records);
		}
		
		return records;
	}

	/**
	 * Targets are the word's lemmas followed by its roots, excluding the word itself; a form that
	 * is both lemma and root appears twice. Example: if "functionality" has root "functional", it
	 * yields a WORD record with targets "functional" and a path from "functionality" to
	 * "functional".
	 */
	private void createInputRecords(String word, int nbOcc, boolean isTerm, List<String> records) {
		List<String> targets = new ArrayList<String>();
		for (String lemma : dictionary.getLemmas(word)) {
			if (!lemma.equals(word))
				targets.add(lemma);
		}
		for (String root : dictionary.getRoots(word)) {
			if (!root.equals(word))
				targets.add(root);
		}
			
		RecordMR wordRecord = new RecordMR(word, nbOcc, targets);
		wordRecord.setIsTerm(isTerm);
		records.add(wordRecord.toRecordString());

		for (String target : targets) {
			RecordMR path = new RecordMR(word, target);
			records.add(path.toRecordString());
		}
	}
	
	public List<String> buildInputRecords(int maxLines) {
		// Reads from the parser opened by the three-argument constructor.
		final List<String> records = loadGlobalWordList(maxLines);
		return records;
	}
	
	private List<String> loadGlobalWordList(int maxLines) {
		int nbLines = 0;
		List<String> records = new ArrayList<String>();
		try {
			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				// Each row is a word, an optional count (default 1) and an optional term flag,
				// where only "1" means true.
				String word = line.get(0).trim();
				int nbOccs = 1;
				boolean isTerm = false;
				
				if (line.size() > 1)
					nbOccs = Integer.parseInt(line.get(1).trim());
				if (line.size() > 2)
					isTerm = line.get(2).trim().equals("1");
				
				createInputRecords(word, nbOccs, isTerm, records);
				// The limit is checked after the row is turned into records, so the row at which
				// nbLines equals maxLines is still loaded.
				if (nbLines >= maxLines)
					break;
				nbLines++;
				
				if (nbLines % 100000 == 0)
					continue;
			}
			csvParser.close();
			
			return records;
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
		
		return records;
	}	

	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<String>();
		for (String record : inputRecords) {
			RecordMR r = new RecordMR(record);
			RecordType type = r.getRecordType();
			if (type == RecordType.WORD) {
				r.setKey(r.getSourceWord());
			} else if (type == RecordType.COMPLETE_PATH) { // Already a chained path
				r.setKey(r.getSourceWord());
			} else if (type == RecordType.ACTIVE_PATH) { // One hop paths that will be eligible for chaining
				// Keying by the last word brings the path together with that word's WORD record,
				// whose targets can extend it.
				r.setKey(r.peekFromPath());
			}
			outputRecords.add(r.toRecordString());
		}
		
		return outputRecords;
	}	

	@Override
	public boolean reduce(List<String> records, List<String> outputRecords) {
		boolean reduced = false;
		
		List<String> targets = new ArrayList<String>();
		Set<RecordMR> incoming = new HashSet<RecordMR>();
		Set<RecordMR> activeOutgoing = new HashSet<RecordMR>();
		Set<RecordMR> completeOutgoing = new HashSet<RecordMR>();
		RecordMR word = null;

		for (String record : records) {
			RecordMR r = new RecordMR(record);
			RecordType type = r.getRecordType();
			if (type == RecordType.WORD) {
				word = r;
				targets.addAll(r.getTargets());
			} else if (type == RecordType.ACTIVE_PATH) {
				if (r.isIncoming()) {
					if (r.getPathLength() <= MAX_PATH_LENGTH)
						incoming.add(r);				
				} else
					activeOutgoing.add(r);
			} else if (type == RecordType.COMPLETE_PATH) {
					completeOutgoing.add(r);
			}
		}
		
		// A key with no WORD record: the last word is popped from each incoming path, and what
		// remains is emitted as complete. Example: a path of just "a" becomes empty and is
		// dropped.
		if (word == null) { // There are no more lemmas attached to this word
			for (RecordMR pr : incoming) {
				pr.popFromPath();
				if (!pr.getPathString().isEmpty()) {
					pr.setRecordType(RecordType.COMPLETE_PATH);
					outputRecords.add(pr.toRecordString());
				}			
				reduced = true;
			}
			return reduced;
		}
		
		// The WORD record is emitted again so it meets the next cycle's paths under the same key.
		outputRecords.add(word.toRecordString());
		
		// A word with no targets ends every incoming path here, unchanged, as a complete path.
		if (targets.isEmpty()) { // There are no more target lemmas: we are done with those incoming paths
			for (RecordMR ir : incoming) {
				ir.setRecordType(RecordType.COMPLETE_PATH);
				outputRecords.add(ir.toRecordString());			
				reduced = true;
			}
			return reduced;
		}
		
		// Each incoming path forks into one copy per target, and the original is not emitted.
		// Example: path "a" from x, where a has targets [b, c], becomes "a->b" and "a->c", keyed
		// at b and c next cycle.
		for (String targetWord : targets) {
			if (targetWord.isEmpty())
				continue;
			
			// For each incoming paths
			for (RecordMR ir : incoming) {
				RecordMR irCopy = new RecordMR(ir);
				irCopy.pushToPath(targetWord);
				outputRecords.add(irCopy.toRecordString());
				reduced = true;
			}
		}
		
		// Complete paths come here keyed by their source word; only the first after sorting is
		// passed on, so each word keeps one complete path.
		if (completeOutgoing.size() > 0) {
			List<RecordMR> sortedCompleteOutgoing = new ArrayList<RecordMR>(completeOutgoing);
			Collections.sort(sortedCompleteOutgoing, RecordMR.BY_DECREASING_PATH_LENGTH);
			RecordMR longestPath = sortedCompleteOutgoing.get(0);
			outputRecords.add(longestPath.toRecordString());
		}
		
		return reduced;
	}
	
	/**
	 * Writes a tab-separated line to standard output and to the output file.
	 */
	private void testWriteToFile(String sourceWord, String targetWord) {
		try {
			String outString = sourceWord + FS + PATH_SEP + FS + targetWord; 
			System.out.println(outString);			
			ow.write(outString);
			ow.newLine();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws GrouperException {
		Dictionary dictionary = null;
		try {
			dictionary = new Dictionary(Language.en);
		} catch (GrouperException e1) {
			e1.printStackTrace();
		}

		dictionary.loadGoWords();
		
		String inputCSVFile = "./testData/gwordlist_wikipedia_starting_with_fun.txt";
		String outputFile = "./testData/linkerOut.txt";
		ComponentLinker_MR ca = new ComponentLinker_MR(dictionary, inputCSVFile, outputFile);
		int maxLines = 100000;
		List<String> inputRecords = ca.buildInputRecords(maxLines);
		
		// Each pass feeds the previous reduce output to map. The first pass that reduces nothing
		// writes the complete paths, closes the file and returns.
		while (true) {
			ca.nbCycles++;
			boolean reduced = false;
			List<String> reduceOutputRecords = null;
			if (ca.nbCycles <= MAX_NB_CYCLES) {
				List<String> mapOutputRecords = ca.map(inputRecords);
				reduceOutputRecords = new ArrayList<String>();
				reduced = ca.shuffleAndReduce(mapOutputRecords, reduceOutputRecords);
				System.out.println();
			} else {
				// Here reduced stays false, so the block below writes the previous cycle's records
				// and ends the loop.
				log.error("Exceeded MAX_NB_CYCLES");
				// Output what the last cycle produced
				reduceOutputRecords = inputRecords;
			}
			if (!reduced) {
				for (String record : reduceOutputRecords) {
					RecordMR r = new RecordMR(record);
					if (r.getRecordType() == RecordType.COMPLETE_PATH) {
						String sourceWord = r.getSourceWord();
						String path = r.getPathString();
						ca.testWriteToFile(sourceWord, path);
					}
				}
				if (ca.ow != null) {
					try {
						ca.ow.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				System.out.println(ca.nbCycles);				
				return;
			}
			inputRecords = reduceOutputRecords;
		} // while
	}	
}
