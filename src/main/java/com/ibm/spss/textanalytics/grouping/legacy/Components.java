/*
 * Keeps the word components of a vocabulary, indexed by exact form and by form with diacritics
 * stripped through the dictionary, and fills them from a global word list. loadComponentList reads
 * CSV rows from the environment's stream, and loadLine creates or updates one component per row
 * while adding its count to a running total. Linking is delegated to a ComponentLinker built over
 * this container in the constructor. main loads a large file through test_loading and then links.
 */
package com.ibm.spss.textanalytics.grouping.legacy;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.AbstractContainer;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperEnvirProvider;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Components extends AbstractContainer<Component> {
	private static final Logger log = Logger.getLogger(Components.class);

	/**
	 * Separator between form and term count in writeComponentList output.
	 */
	public static String FILE_FIELD_SEP = ",";
	
	private ComponentLinker componentLinker;
	private Language lang = null;
	private Dictionary dictionary = null;
	private CSVParser csvParser = null;
	/**
	 * Second index by stripped form; get falls back to it when no exact form matches.
	 */
	protected Map<String, Component> diacriticStrippedNodeMap = new HashMap<>();
	/**
	 * Sum of the counts of every row loaded, so a form that appears again adds its count again.
	 */
	private int totalNbOcc = 0;

	private Components() {
	}
	
	/**
	 * The language comes from the dictionary only when one is given. The linker gets this
	 * container itself, so it sees components added after construction.
	 */
	public Components(Dictionary dictionary) {
		this.dictionary = dictionary;
		if (dictionary != null)
			this.lang = dictionary.getLanguage();
		componentLinker = new ComponentLinker(this, dictionary);
	}

	@Override
	public Component get(String form) {
		Component c = super.get(form);
		if (c != null)
			return c;
		return getStripped(form);
	}
	
	@Override
	public boolean add(Component node) {
		String form = node.getName();
		nodeMap.put(form, node);
		String strippedForm = dictionary.stripDiacritics(form);
		// Compared by reference, so the stripped index is updated only when stripDiacritics
		// returns a different object. A later form with the same stripped form replaces the
		// earlier entry.
		if (strippedForm != form)
			diacriticStrippedNodeMap.put(strippedForm, node);
		return nodeList.add(node);
	}

	public Component getStripped(String form) {
		String stripped = dictionary.stripDiacritics(form);
		return diacriticStrippedNodeMap.get(stripped);
	}

	@Override
	public Component getOrCreate(String form) {
		// Goes through get, so a form that matches only after stripping reuses that component
		// instead of creating one.
		Component comp = get(form);
		if (comp == null) {
			comp = new Component(form);
			add(comp);
		}
		return comp;
	}

	public void link(boolean bAlsoLinkByDerivation) throws GrouperException {
		componentLinker.link(bAlsoLinkByDerivation);
	}

	public List<Component> getComponents() {
		// Returns the container's own list, not a copy.
		return nodeList;
	}

	public Language getLang() {
		return lang;
	}

	public void setLang(Language lang) {
		this.lang = lang;
	}

	public int getTotalNbOcc() {
		return totalNbOcc;
	}	

	/**
	 * Load comma separated value file of the form: <word, nbOcc, isTerm>
	 * where "isTerm" is either "1" (global term) or "0" (sub-component).
	 * Note: this method adds any form that does not yet exist in the components' nodes.
	 * @throws GrouperException 
	 */
	public void loadComponentList(GrouperEnvirProvider envProvider) throws GrouperException {
		try {
			csvParser = new CSVParser();
			
			InputStream inputStream = envProvider.getGlobalWordList();

			// A missing word list is logged and nothing is loaded.
			if (inputStream == null) {
				log.warn("grouping: no global word list to load");
				return;
			}
			
			csvParser.open(inputStream);
			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				loadLine(line);
			}
			csvParser.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
	}
	
	/**
	 * Load a line of a word list consisting of a single word or of <word, nbOcc, isTerm>
	 * where "isTerm" is either "1" (global term) or "0" (sub-component) in the form: ["word", nbOcc, isTerm].
	 * where nbOcc can be >= 1 and the isTerm flag is optional.
	 * Note: this method adds any form that does not yet exist in the components' nodes.
	 * @throws IOException
	 */
	private void loadLine(List<String> line) throws IOException {
		// Example: the row "cat,3,1" sets the count to 3, marks it as an extracted term and adds 3
		// to the total; the row "cat" alone gives count 1 and no term. The count replaces any
		// earlier count on the component.
		String compForm = line.get(0).trim();

		Component component = getOrCreate(compForm);
		// Reset first, so a row without a third field leaves the component unmarked.
		component.setExtractedTerm(false);

		int nbOccs = 1;
		if (line.size() > 1)
			nbOccs = Integer.parseInt(line.get(1).trim());
		component.setNbOcc(nbOccs);
		totalNbOcc += nbOccs;
		
		if (line.size() > 2)
			component.setExtractedTerm(line.get(2).trim().equals("1"));

		component.setNbTerms(1);
	}
	
	public void writeComponentList(File componentList) {
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(componentList));
			for (Component component : this) {
				// One line per component: its form, then its term count.
				writer.write(component.getForm() + FILE_FIELD_SEP + component.getNbTerms());
				writer.newLine();
			}
			writer.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}		
	}
	
	//Test stuff
	
	private int test_loading(String filepath, int maxLines) {
		int nbLines = 0;
		try {
			csvParser = new CSVParser();
			csvParser.open(filepath);
			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				loadLine(line);
				nbLines++;
				if (nbLines % 500000 == 0) {
					System.out.println(nbLines);
					if (nbLines >= maxLines)
						break;
				}
			}
			csvParser.close();

			return nbLines;
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
		return nbLines;
	}	
	
	static String[] wordSuffixes = new String[] { "", "apple", "pear", "banana", "lemon", "orange", "quince", "raspberry", "strawberry" };
	static String[] wordPrefixes = new String[] { "", "prefix" };
	
	/**
	 * Writes every prefix and suffix combination for each input line: 2 × 9 = 18 lines, one of
	 * them the line itself because both lists start with "".
	 */
	private int test_build_bigWordList(String filepath, String outFilePath) {
		int nbLines = 0;
		int nbLinesOut = 0;
		long totalCharLength = 0;
		try {
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(filepath), "UTF-8"));		
			
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(outFilePath), "UTF-8"));
					
			String line = null;
			while ((line = reader.readLine()) != null) {
				for (String prefix : wordPrefixes) {
					for (String suffix : wordSuffixes) {
						String word = prefix + line + suffix;
						writer.write(word);
						writer.newLine();
						nbLinesOut++;
						totalCharLength += word.length();
					}
				}
			}
			reader.close();
			writer.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
		// Integer division, so the average is truncated.
		long avWordLength = totalCharLength / nbLinesOut;
		System.out.println("Average word length: " + avWordLength);
		return nbLinesOut;
	}

	public static void main(String[] args) throws GrouperException {
		// Builds an English dictionary, loads up to 3000000 rows of the word list and links them,
		// including by derivation.
		Dictionary dictionary = new Dictionary(Language.en);
		dictionary.loadGoWords();
		
		String bigFilePath = "./testData/gwordlist_wiki_clean.txt";
		
		Components components = new Components(dictionary);
		components.test_loading(bigFilePath, 3000000);
		
		components.link(true);
	}	
}
