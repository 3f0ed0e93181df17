package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.utils.CSVParser;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.PerfTimer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.DBMaker;

public class Components {

	private final static  Logger log = Logger.getLogger(Components.class);

	private int totalNbOcc = 0;
	public static String FILE_FIELD_SEP =",";

	public static Components newInstance_MEMORY(Dictionary dictionary) {
		return new Components(false, dictionary, new ComponentLinkManager_MapDB_Mem());
	}

	public static Components newInstance_DISK(Dictionary dictionary) {
		return new Components(true, dictionary, new ComponentLinkManager_MapDB_DB());
	}

	public static Components newInstance_LUCENE(Dictionary dictionary, String storageDir) {
		return new Components(true, dictionary, new ComponentLinkManager_Lucene(storageDir));
	}


	private Components(boolean useDisk, Dictionary dictionary, ComponentLinkManager linkManager) {

		// With a null dictionary, lang and dictionary stay null. add, get and getStripped strip
		// diacritics through the dictionary, so they need a non-null one.
		if (dictionary != null) {
			lang = dictionary.getLanguage();
			this.dictionary = dictionary;
		}
		// Both maps must exist before the link manager and the linker receive this instance, since
		// they work on its components.
		initComponentMap(useDisk);
		initStrippedMap(useDisk);
		componentLinkManager = linkManager;
		linkManager.setComponents(this);
		componentLinker = useDisk ? ComponentLinker.newInstance_DISK(this, dictionary) : ComponentLinker.newInstance_MEMORY(this, dictionary);
	}

	private void initComponentMap(boolean onDisk) {
		DB componentDb= null;

		if(onDisk){//Save the forms in a mapdb on disk database

			File mapdbFile=null;
			try {mapdbFile = File.createTempFile("mapdb", null);
			} catch (IOException e) {e.printStackTrace();}

			//Open a DB
			componentDb = DBMaker.newFileDB(mapdbFile).closeOnJvmShutdown().transactionDisable()
					.deleteFilesAfterClose()
					.cacheDisable()
					.make();

			//Create component map
			//It maps the component names to instances of Component class
			//(holding fine-grained information about component, such as linked components
			componentMap = componentDb.createHashMap("gworlist").make();
		}else{ //Save the forms in memory
			componentDb = DBMaker.newMemoryDB()
					.closeOnJvmShutdown().transactionDisable()
					.make();
			componentMap = new HashMap<String,Component>();

		}
	}

	private void initStrippedMap(boolean onDisk) {
		DB strippedMapDB= null;

		if(onDisk){ //Save the forms in a mapdb on disk database

			File strippedMapDBFile=null;
			try {strippedMapDBFile = File.createTempFile("mapdb", null);
			} catch (IOException e) {e.printStackTrace();}

			//Open a DB
			strippedMapDB = DBMaker.newFileDB(strippedMapDBFile).closeOnJvmShutdown().transactionDisable()
					.deleteFilesAfterClose()
					.cacheDisable()
					.make();

			//Create stripped component map
			//It maps the component names (stripped from diactritics!) to instances of Component class
			//(holding fine-grained information about component, such as linked components.
			strippedComponentMap = strippedMapDB.createHashMap("strippedMap").make();
		}else{ //Save the forms in memory
			strippedMapDB = DBMaker.newMemoryDB()
					.closeOnJvmShutdown().transactionDisable()
					.deleteFilesAfterClose()
					.cacheDisable()
					.make();
			strippedComponentMap = new HashMap<String,Component>();

		}
	}

	private ComponentLinker componentLinker;


	private Language lang=null;
	private CSVParser csvParser=null;
	private Dictionary dictionary=null;

	//Map to get Component entry associated to a component form
	private Map<String,Component>componentMap;
	//Map to get component entry associated to a form stripped from its diacritics
	private Map<String,Component> strippedComponentMap;

	private ComponentLinkManager componentLinkManager;

	//Temp test
	private boolean testKeyBasedGrouping=false;

	//~ Getter ~================================================================================================

	ComponentLinkManager getComponentLinkManager() {return componentLinkManager;}


	/**
	 * Get the Component entry associated to a string representing a component form in the component
	 * map. If the string matches no component form then the function tries with the string which results
	 * from the application of getStripped function
	 * @param form the component form
	 * @return the component entry or null if no entry found
	 */
	public Component get(String form){//Will return deserialized elements rather than java references!!
		Component c;
		// An exact match wins, and the stripped map is tried only on a miss. Once "café" is
		// stored, get("cafe") also returns it through its stripped key "cafe".
		if(null!=(c=componentMap.get(form))) return c;
		else return getStripped(form);
	}

	/**
	 * Add a component to the componentMap and the strippedComponentMap
	 * @param node component to add
	 * @return true if the addition is completed, false otherwise
	 */
	public boolean add(Component node) {
		String form = node.getForm();
		componentMap.put(form, node);
		String strippedForm = dictionary.stripDiacritics(form);
		// Only forms that change when stripped go into the stripped map. A plain form is found
		// through componentMap alone. A later form with the same stripped spelling replaces the
		// earlier entry.
		if(!strippedForm.equals(form)){
			strippedComponentMap.put(strippedForm, node);
		}
		return true;
	}

	/**
	 * Get the correctly spelled form of the given component, as known by the link manager.
	 * @param comp component to check
	 * @return the correctly spelled component
	 */
	Component getCorrectlySpelledForm(Component comp) {
		return componentLinkManager.getCorrectlySpelledForm(comp);
	}

	/**
	 * Get the component which is the reference form of a set of linked components. Two components
	 * are linked if there is a path between them following hop by hop HAS_BASE links and possibly
	 * also DERIVED_FROM links.
	 * @param comp component on which to do processing
	 * @param bFollowDerivation boolean indicating if the derivation links shall be followed
	 * @return the lead component
	 */
	public Component getLeadComp(Component comp, boolean bFollowDerivation) {
		return componentLinkManager.getLeadComp(comp, bFollowDerivation);
	}

	/**
	 * Get the components targeted by the HAS_BASE links of the given component.
	 * @param comp component whose HAS_BASE list is searched
	 * @return list of components specified by the HAS_BASE links
	 */
	public Iterable<Component> getHAS_BASE(Component comp){
		return componentLinkManager.getHAS_BASE(comp);
	}

	/**
	 * Iterate over all the components of the component map.
	 * @return iterator on the components
	 */
	Iterator<Component> getComponents() {
		// For the disk-backed map, values come back as deserialized copies. Changes to them are
		// not written back unless the entry is put again.
		return componentMap.values().iterator();
	}

	/**
	 * Get the component in the component map which has the same name as form except for diacritics.
	 * @param form form of the looked for component, the diacritics are stripped to retrieve the form of
	 * the component looked for
	 * @return the component or null if no component in Component map having the form as specified to the function
	 * except for diacritics
	 */
	public Component getStripped(String form) {//Will return deserialized elements rather than java references!!
		//Looked for component without diacritics
		String stripped = dictionary.stripDiacritics(form);

		return strippedComponentMap.get(stripped);
	}



	/**
	 * Get the Component entry associated to a string representing a component form in the component
	 * map. If the string matches no component form then the function creates a new component
	 * @param form component name
	 * @return the component node
	 */
	public Component getOrCreate(String form) {
		// get may return a component stored under a differently accented form. In that case no new
		// entry is made for this spelling, and the caller gets the existing component.
		Component comp = get(form);
		if (comp == null) {
			comp = new Component(form);
			add(comp);
		}
		return comp;
	}


	/**
	 * Add the components of a terms in the component map
	 * @param term term to process
	 */
	public void addComponents(Term term) {
		for (Component comp : term.getComponents()) {
			getOrCreate(comp.getName());
		}
	}

	//~ Linking ================================================================================================

	public void link(boolean bAlsoLinkByDerivation) throws GrouperException, StorageException {
		componentLinker.link(bAlsoLinkByDerivation);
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

	//++++++++++++++
	public static boolean globalWordListSizeIsGreaterThan(int threshold, GrouperEnvirProvider envProvider) throws GrouperException {

		int nbLinesLoaded=0;
		try {
			CSVParser csvParser = new CSVParser();
			InputStream inputStream = envProvider.getGlobalWordList();
			if (inputStream == null) {
				log.warn("grouping: no global word list to count");
				return false;
			}

			csvParser.open(inputStream);
			List<String> line = null;

			do {
				line = csvParser.next();
				if (line == null) {
					csvParser.close();
					return false;
				}

			} while (++nbLinesLoaded < threshold);



			return true;

		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
		return false;
	}
	//++++++++++++++
	public void loadComponentList(GrouperEnvirProvider envProvider) throws GrouperException {
		try {
			csvParser = new CSVParser();

			InputStream inputStream = envProvider.getGlobalWordList();
			if (inputStream == null) {
				log.warn("grouping: no global word list to load");
				return;
			}
			csvParser.open(inputStream);

			List<String> line = null;
			// Every line goes through loadLine. The totals accumulate on top of any components
			// already in the maps.
			while ((line = csvParser.next()) != null) {
				this.loadLine(line);
			}
			csvParser.close();
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}

	}

	/**
	 * A reduced per-form record used only by the lite loading path. It keeps the form as UTF-8
	 * bytes together with counts and flags.
	 */
	static class ComponentLite{
		private static final long serialVersionUID = 1L;
		private int nbOcc=0;
		private boolean isExtractedTerm=false;
		private byte[] form;
		private int nbTerms=0;
		private boolean isKnown=false;
	}


	//+++++++++++++++++
	Map<byte[],ComponentLite> term2comp = new HashMap<byte[],ComponentLite>();
	Charset utf8 = Charset.forName("UTF-8");
	//+++++++++++++++++
	private void loadLineLite(List<String> line) throws IOException {

		String compForm = line.get(0).trim();
		byte[] form = compForm.getBytes(utf8);

		compForm = null;
		ComponentLite component = new ComponentLite();
		component.form = form;

		// Keys are byte arrays, which hash and compare by identity in a HashMap. Each line
		// therefore adds its own entry, even when the form repeats.
		this.term2comp.put(form, component);

		int nbOccs = 1;
		// A missing second column counts as one occurrence. A non-numeric value throws
		// NumberFormatException, which the IOException handlers of the callers do not catch.
		if (line.size() > 1) {nbOccs = Integer.parseInt(line.get(1).trim());}
		component.nbOcc =nbOccs;
		this.totalNbOcc += nbOccs;

		if (line.size() > 2) {
			component.isExtractedTerm = line.get(2).trim().equals("1");
		}

		component.nbTerms = 1;
	}
	//+++++++++++++++++


	Map<String,Integer>key2cnt = testKeyBasedGrouping?(new HashMap<String,Integer>()):null;


	private void loadLine(List<String> line) throws IOException {

		String compForm = null;

		compForm = line.get(0).trim();

		if(this.testKeyBasedGrouping){
			//Count the components sharing the same 2-character fuzzy key prefix
			Set<String> otherForm = dictionary.getLexicalException(compForm, LinkType.HAS_BASE);
			if(otherForm==null) otherForm = dictionary.getLexicalException(compForm, LinkType.DERIVED_FROM);
			String fkey=null;
			if (otherForm != null) {
				System.out.println(compForm+" => "+otherForm);
				String otherFormString = otherForm.iterator().next();
				fkey = MorphoUtils.makeFuzzyKey(otherFormString);
			} else {
				fkey = MorphoUtils.makeFuzzyKey(compForm);
			}

			// This happens only while testKeyBasedGrouping is on. A fuzzy key shorter than two
			// characters returns before getOrCreate, so that line adds no component and no
			// occurrences.
			if(fkey.length()<2) return;

			int lenKey=2;
			String key = fkey.substring(0,lenKey);
			Integer cnt = this.key2cnt.get(key);
			this.key2cnt.put(key, cnt==null?1:cnt+1);
		}

		Component component = this.getOrCreate(compForm);

		// The flag is cleared first so that it comes only from the third column. Only "1" marks an
		// extracted term; anything else, or no column, leaves it false.
		component.setExtractedTerm(false);

		int nbOccs = 1;
		if (line.size() > 1) {nbOccs = Integer.parseInt(line.get(1).trim());}
		// setNbOcc overwrites the count. If a form appears twice in the list, it keeps the last
		// count while totalNbOcc adds both.
		component.setNbOcc(nbOccs);
		this.totalNbOcc += nbOccs;

		if (line.size() > 2) {
			component.setExtractedTerm(line.get(2).trim().equals("1"));
		}

		component.setNbTerms(1);
		this.add(component);
	}

	public void writeComponentList(File componentList) {

		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(componentList));

			for (Component component : componentMap.values()) {
				// Writes one line per component as form, separator and term count, e.g. "house,1".
				// The order follows the map's iteration order, not load order.
				writer.write(component.getForm() + FILE_FIELD_SEP + component.getNbTerms());
				writer.newLine();
			}
			writer.close();

		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
	}

	//==========================================
	int test_loading(String filepath, int maxLines) {
		int nbLines=0;
		try {
			csvParser = new CSVParser();
			csvParser.open(filepath);

			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				loadLine(line);

				if (nbLines>=maxLines) break;
				nbLines++;

				// Reports progress every 100000 lines.
				if(nbLines%100000==0){log.info(nbLines);}

			}
			csvParser.close();

			return nbLines;
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
		return nbLines;
	}
	//==========================================
	int test_loading_lite(String filepath, int maxLines) {
		int nbLines=0;
		try {
			csvParser = new CSVParser();
			csvParser.open(filepath);

			List<String> line = null;
			while ((line = csvParser.next()) != null) {
				loadLineLite(line);

				if (nbLines>=maxLines) break;
				nbLines++;


				if(nbLines%100000==0){log.info(nbLines);}

			}
			csvParser.close();



			return nbLines;
		} catch (IOException x) {
			System.err.format("IOException: %s%n", x);
		}
		return nbLines;
	}
	//==========================================


	//==========================================
	public static void main(String[] args) throws GrouperException, StorageException {
		System.out.println("OS properties:"+System.getProperty("os.arch"));

		//++++++++++++++++++++++++++++++++++++
		Dictionary dictionary = new Dictionary(Language.en);
		dictionary.loadGoWords();

		String bigFilePath = "./testData/gwordlist_wikipedia.txt";

		String STORAGE_DIR = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/enron";

		//Do the loading
		PerfTimer timer = new PerfTimer();


		//Create the global list of components
		Components components = Components.newInstance_MEMORY(dictionary);

		timer.start();

		int maxWordsToLoad=7000000;
		int nbLines = components.test_loading(bigFilePath, maxWordsToLoad);

		timer.printSecs("Loaded "+ nbLines + " lines");


		int nbStrippedComp = components.strippedComponentMap.size();
		System.out.println("Stripped component map size: " + nbStrippedComp);
		int nbComp = components.componentMap.size();
		System.out.println("Component map size: " + nbComp);

		System.out.println("Linking ...");
		// Linking runs only after the whole list is loaded, so that every form it may link to is
		// already in the maps.
		components.link(true);

		timer.printSecs("Linking ... DONE");


		// ++++++++++++++++++++++++++++++++
		CompoundAnalyser compoundAnalyser = null;

		compoundAnalyser = CompoundAnalyser.newInstance_MEMORY(components, dictionary);

		int maxCompleteSolutions=10;
		compoundAnalyser.setMaxCompleteSolutions(maxCompleteSolutions);

		//Split
		//Class holding the split parameters
		CompoundAnalyser.Split_Parameters compoundAnalyserSplitParams = new CompoundAnalyser.Split_Parameters();
		//The minimum number of occurrences a word must have to be considered for split
		compoundAnalyserSplitParams.minNbOcc = 3;
		//The extracted components must also be terms
		compoundAnalyserSplitParams.componentsMustBeTerms = true;
		//Should words containing digits be skipped from split
		compoundAnalyserSplitParams.skipWordsContainingDigits = true;
		//At least 3 letters in the extracted components
		compoundAnalyserSplitParams.minimumComponentLength = 3;
		//Maximum number of components to consider in the word
		compoundAnalyserSplitParams.maxSplitSize = 4;
		//Perform the analysis with a right to left processing
		compoundAnalyserSplitParams.useRightToLeftAnalysis = false;
		//Set the parameters
		compoundAnalyser.setSplitParameters(compoundAnalyserSplitParams);


		//Join
		//Class holding the join parameters
		CompoundAnalyser.Join_Parameters  compoundAnalyserJoinParams = new CompoundAnalyser.Join_Parameters();
		//The words to be joined must be terms of the corpus, e.g, freeware, comprise, package
		compoundAnalyserJoinParams.solidFormMustBeATerm = true;
		//At least 2 letters for each component
		compoundAnalyserJoinParams.minimumComponentLength = 2;
		//Set the parameters
		compoundAnalyser.setJoinParameters(compoundAnalyserJoinParams);

		log.info("Compound analysis (Split) ...");
		//Do the compound analysis
		compoundAnalyser.analyse_Split();
		log.info("compound analysis (Split) completed");

		timer.printCumulSecs();
	}







}
