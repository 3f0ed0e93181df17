package com.ibm.spss.textanalytics.grouping.legacy;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
Compound analysis by mapping / joining term forms on keys built from their shared token components.
**/
public class CompoundAnalyser_Join_MR extends AbstractMRSimulator {

	/**
	 * Field separator of every map/reduce record; a term containing a tab would shift all later
	 * fields.
	 */
	static String FS = "\t";
	
	private Language language = Language.en;
	
	Dictionary dictionary = null;

	boolean SKIP_TERMS_CONTAINING_DIGITS = false;
	int MIN_COMPONENT_LENGTH = 2;
	int MIN_NB_COMPONENTS = 2;
	boolean ALLOW_DEINFLECTION = true;
	boolean IGNORE_DIACRITICS = true; // DON'T MODIFY THIS ONE AS SOLID FORMS ARE NOT NORMALIZED
	boolean ALLOW_INVERSION = false;
	
	static final String SORTED_KEY_PREFIX = "_";
	
	/**
	 * Terms are split with the language's own dictionary. Deinflection is turned off so key
	 * generation never asks for lemmas.
	 */
	public CompoundAnalyser_Join_MR() throws GrouperException {
		super();
		this.dictionary = new Dictionary(language);
		this.ALLOW_DEINFLECTION = false;
	}
	
	public CompoundAnalyser_Join_MR(Dictionary dictionary) {
		super();
		this.dictionary = dictionary;
	}
	
	/**
	 * One map/reduce record as five tab-joined fields: key, term, occurrence count, is-term flag
	 * ("1"/"0") and component count. An empty numeric field reads as 0.
	 */
	private class RecordMR {
		
		static final int NB_FIELDS = 5;
		protected String[] fields = new String[NB_FIELDS];
		
		RecordMR() {
			for(int i=0; i<NB_FIELDS; ++i)
				this.fields[i] = "";
		}
		
		/**
		 * Copies the field references, so map output records differ from the input only in the
		 * fields set afterwards.
		 */
		RecordMR(RecordMR original) {
			int i = 0;
			for(String field : original.fields)
				this.fields[i++] = field;
		}
		
		String getKey() { return this.fields[0]; }
		void setKey(String key) { this.fields[0] = key; }
		
		String getTerm() { return this.fields[1]; }
		void setTerm(String prefix) { this.fields[1] = prefix; }
		
		int getNbOcc() { return this.fields[2].isEmpty() ? 0 : Integer.parseInt(this.fields[2]); }
		void setNbOcc(int data) { this.fields[2] = Integer.toString(data); }
		
		boolean isTerm() { return !this.fields[3].isEmpty() && !this.fields[3].equals("0"); }
		void setIsTerm(boolean b) { 
			if(b) 
				this.fields[3] = "1";
			else
				this.fields[3]= "0";
		}

		int getNbComps() { return this.fields[4].isEmpty() ? 0 : Integer.parseInt(this.fields[4]); }
		void setNbComps(int data) { this.fields[4] = Integer.toString(data); }
		
		RecordMR(String record) {
			this.fields = CompoundAnalyser_Join_MR.this.parseRecord(record, NB_FIELDS);	// TODO CHECK FIELD COUNT?
		}
		
		public String toRecordString() {
			return StringUtil.join(this.fields, FS);
		}
		
		@Override
		public String toString() {
			return "RecordMR [key=" + this.getKey() + ", term=" + this.getTerm() + "\"]";
		}

	}
	
	/**
	 * Emits one record per generated key. Records that share a key meet in the same reduce call,
	 * which pairs a solid form with an open form.
	 */
	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<String>();
		
		for(String record : inputRecords) {

			RecordMR r = new RecordMR(record);
			
			String termForm = r.getTerm(); // use the POS-tagged form? --> not straightforward 
			
			// skip if unwanted number
			if(this.SKIP_TERMS_CONTAINING_DIGITS && StringUtil.containsDigit(termForm))
				continue;
			
			List<String> tokens = dictionary.tokenize(termForm); // to detect any words filtered by componentization (e.g. I, E, & stop words)
			List<String> components = dictionary.componentize(termForm, IGNORE_DIACRITICS);
			int nbComps = components.size();
			
			// RULES TO FILTER OUT NON-COMPOUND ENTRIES
			if(nbComps < 1)
				continue;
			
			if(nbComps > 1 && components.size() < this.MIN_NB_COMPONENTS)
				continue;

			if(!componentsAreLongEnough(components))
				continue;
			
			String key;
			boolean sortKeyChars;
						
			// INFLECTED FORM --- MAP ONLY A KEY MADE OF CONCATENATED WORDS IN ORDER OF APPARITION
			key = null;
			sortKeyChars = false;
			
			generateMapRecords(r, key, sortKeyChars, components, outputRecords);

			// UNINFLECTED FORM --- MAP ALSO KEYS MADE OF THE SORTED CHARACTERS OF THE CONCATENATED WORDS
			boolean hasIgnorables = components.size() < tokens.size(); 
			if(!(this.ALLOW_INVERSION || hasIgnorables || nbComps == 1))
				continue;
			
			key = SORTED_KEY_PREFIX;
			sortKeyChars = true;
			
			generateMapRecords(r, key, sortKeyChars, components, outputRecords);
		}
		
		return outputRecords;
	}
	
	/**
	 * Spaces are removed from each key. When sortKeyChars is set, the characters are sorted, so
	 * "applepie" becomes "aeeilppp", and the prefix "_" gives "_aeeilppp".
	 */
	void generateMapRecords(RecordMR inputRecord, String keyPrefix, boolean sortKeyChars, List<String> components, List<String> outputRecords) {
		
		List<String> generatedKeys = new ArrayList<String>();
		generateKeys("", components, 0, generatedKeys);
		
		for(int i=0; i<generatedKeys.size(); ++i) {
			String keyWithSpaces = generatedKeys.get(i);
			String key = keyWithSpaces.replaceAll(" ", "");	// TODO replace with join
			
			if(sortKeyChars) {
				char[] keyChars = key.toCharArray();
				Arrays.sort(keyChars);
				key = new String(keyChars);
				// TODO PROVIDE A JOINED (SPACE-SEPARATED) KEY FOR WRITING RESULTS (in RecordMR?)? (WAIT AND SEE)
			}
			if(keyPrefix != null)
				key = keyPrefix + key;
			RecordMR r = new RecordMR(inputRecord);
			r.setKey(key);
			r.setNbComps(components.size());
			outputRecords.add(r.toRecordString());
		}
	}
		
	/**
	 * Rejects the term if any single component is shorter than MIN_COMPONENT_LENGTH (2 by
	 * default).
	 */
	private boolean componentsAreLongEnough(List<String> components) {
		boolean ok = true;
		for(String token : components) {
			if(token.length() < this.MIN_COMPONENT_LENGTH) {
				ok = false;
				break;
			}
		}
		return ok;
	}
	
	/**
	 * Gets every record sharing one key. A single record has nothing to pair with, so it gives no
	 * output.
	 */
	@Override
	public List<String> reduce(List<String> records) {
		List<String> outputRecords = new ArrayList<String>();
			
		if(records.size() <= 1)
			return outputRecords;
		
		RecordMR solidCompound = null;
		int maxNbOcc = 0;
		RecordMR bestOpenCompound = null;
		
		for(String record : records) {
			RecordMR r = new RecordMR(record);
			
			String term = r.getTerm();
		
			// One-component records are solid forms. If several share the key, the last one wins.
			if(r.getNbComps() == 1) { // TODO is Lucene outputting compounds without dash and blanks?
				solidCompound = r;
				continue;
			}
			else {	// note that there might be several open compounds
				// A strict ">" keeps the first of equal counts, and a record with 0 occurrences is
				// never chosen.
				if(r.getNbOcc() > maxNbOcc) {
					bestOpenCompound = r;
					maxNbOcc = r.getNbOcc();
				}
			}
		}
		
		// here bestOpenCompound is the entry with max nb occ
		// solidCompound must not be null
		
		if(bestOpenCompound != null && solidCompound != null) {
			
			String solidForm = solidCompound.getTerm();	// TODO DIACRITICS
			
			// Sorted-character keys can match unrelated words, so each open component, or else its
			// lemma, must appear as a substring of the solid form.
			if(solidCompound.getKey().startsWith(SORTED_KEY_PREFIX)) {	// TODO is this condition realistic?
				
				boolean foundComponentsInSolidForm = true;
				List<String> comps = dictionary.componentize(bestOpenCompound.getTerm(), this.IGNORE_DIACRITICS);				
				for(String comp : comps) {
					if(!solidForm.contains(comp)) {	// TODO not only simple 'contains', need to normalize
						String lemma = dictionary.getLemma(comp);
						if(!lemma.equals(comp)) {
							if(!solidForm.contains(lemma))
								foundComponentsInSolidForm = false;
						}
						else
							foundComponentsInSolidForm = false;	// we might have found an unrelated term like 'strawberry' for "strawberries and cream"
					}
					
					if(!foundComponentsInSolidForm)
						break;
				}
				
				if(!foundComponentsInSolidForm)
					return outputRecords;	// TODO NORMALIZE LEMMATIZE...	
			}
			
			// Output line: solid form, tab, best open form.
			outputRecords.add(solidCompound.getTerm() + FS + bestOpenCompound.getTerm());
			return outputRecords;
		}
		else {
			return outputRecords;
		}		
	}
	
	// TODO: GET LEMMA OF A TOKEN FROM *EITHER* RCM *OR* GO
	private void generateKeys(String keyPrefix, List<String> words, int index, List<String> generatedKeys) {
	
		if(index >= words.size()) {
			generatedKeys.add(keyPrefix);

			return;
		}
		
		String word = words.get(index);
		
		// GENERATE A KEY WITH THE ORIGINAL FORM
		String keyPrefix2 = keyPrefix;
		keyPrefix2 += keyPrefix.isEmpty() ? word : " " + word;
		generateKeys(keyPrefix2, words, index+1, generatedKeys); // TODO PUT KEYS IN RESULT MAP
		
		
		// Without deinflection, exactly one key is produced: the words in order.
		if(!this.ALLOW_DEINFLECTION)
			return;

		// GENERATE A KEY WITH THE LEMMA	// TODO IMPROVE LEMMA PRODUCTION WITH RCM OR GO
		String baseForm = dictionary.getLemma(word);
		
		if(!baseForm.equals(word)) { // TODO or WARN IF CASE-INSENSITIVE MISMATCH?
			keyPrefix2 = keyPrefix;
			keyPrefix2 += keyPrefix.isEmpty() ? baseForm : " " + baseForm;
			generateKeys(keyPrefix2, words, index+1, generatedKeys); 		
		}
		
	}
	
	List<String> buildInputRecords_UNIT_TEST() {
		List<String> records = new ArrayList<String>();
		
		String[] words = {
			"onlinecheckin", "check-in online", "online check-in", 
			"lawsuits", "law suit",
			"führerbunker" , "führer bunker", 
			"applepie", "apple pies",
			"foodchoice", "choice of food",
			"foodchoices", "choice of food",
			"foodchoice", "choices of food",
			};

		for(String word : words) {
			
			int nbOcc = 1000; // dummy value
			boolean isTerm = true;
			
			createInputRecords(word, nbOcc, isTerm, records);
		}

		return records;
	}
	
	private List<String> loadTermList(String inputCSVFile, int maxLines) {

		int nbLines = 0;
				
		CSVParser csvParser = new CSVParser();
        try {
			csvParser.open(inputCSVFile);
		} catch (FileNotFoundException e) {
			// gestion de l'erreur du fichier introuvable
			e.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			// gestion de l'erreur d'unsupported encoding
			e1.printStackTrace();
		}

		/////////////////////////////////////////////////////////////	
		
		List<String> records = new ArrayList<String>();
        
		try {
            //lecture des lignes
        	List<String> line = null;
            while((line=csvParser.next())!=null) {
            	
				String word = line.get(0).trim();	// TODO assuming term in first col...
				int nbOccs = 1;
				boolean isTerm = true;

				if(line.size() > 1) { // assuming is_term in second col
				}
				
				// The third column is read as the count only after the first line, so the first
				// line always counts as 1.
				if(line.size() > 2 & nbLines > 0) // assuming nb_occs in third col				
					nbOccs = Integer.parseInt(line.get(2).trim());	// TODO assuming nb_occ in third col...
				
				createInputRecords(word, nbOccs, isTerm, records);
				
				// TEMP
				if(nbLines >= maxLines) 
					break;
            	
         		nbLines++;
         		
         		if(nbLines%100000 == 0) {
         		}
           	
            }

            //fermeture du fichier en lecture
            csvParser.close();

        } catch (IOException x) {
           System.err.format("IOException: %s%n", x);
        }

        return records;		
	}
		
	/**
	 * The term must hold at least MIN_NB_COMPONENTS * MIN_COMPONENT_LENGTH characters, which is 2
	 * * 2 = 4 by default. The key and component fields stay empty until map.
	 */
	private void createInputRecords(String word, int nbOcc, boolean isTerm, List<String> records) {
		
		if(word.length() < this.MIN_NB_COMPONENTS * MIN_COMPONENT_LENGTH)
			return;
		
		RecordMR record = new RecordMR();

		record.setTerm(word);	// TODO normalize?
		
		record.setNbOcc(nbOcc);
		record.setIsTerm(isTerm);
		
		records.add(record.toRecordString());
		
	}
	
	/**
	 * @param args
	 * @throws GrouperException 
	 */
	public static void main(String[] args) throws IOException, GrouperException {
		
		// DICTIONARY
		Dictionary dictionary = null;
		try {
			dictionary = new Dictionary(Language.en);	// TEMP
		} catch (GrouperException e) {
			// gestion de l'erreur si echec
			e.printStackTrace();
		}
		
		// INIT GROUPER (load POS'd dictionary!)
		dictionary.loadGoWords();

		// LOAD PRODUCT CSV  FOR UNIT TESTS
		String inputCSVFile = "./testData/500K_en_terms.csv";  

		// RUN MAPREDUCE
		CompoundAnalyser_Join_MR analyser = new CompoundAnalyser_Join_MR(dictionary);
		
		// build inputRecords
		List<String> inputRecords = null;
		boolean doUnitTest = false;
		if(doUnitTest)
			inputRecords = analyser.buildInputRecords_UNIT_TEST();
		else {
			int maxLines = 500000;	// TEMP (TO BE REMOVED WHEN USING ACTUAL MR
			inputRecords = analyser.loadTermList(inputCSVFile, maxLines);
		}
		
		// map
		List<String> mapOutputRecords = analyser.map(inputRecords);
		for(String s : mapOutputRecords) {
		}		
				
		// reduce
		List<String> reduceOutputRecords = analyser.shuffleAndReduce(mapOutputRecords);
		for(String record : reduceOutputRecords) {
			
			// Dashes in both output columns are printed as spaces.
			String record2 = record.replace('-', ' ');	// TODO replace with join + DO NOT SORT THE COMPOUNDS?
			System.out.println(record2);
		}
		
		System.out.println();
		
		
	}

}
