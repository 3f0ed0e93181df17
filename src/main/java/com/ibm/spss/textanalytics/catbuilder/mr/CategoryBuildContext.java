package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.graph.Types;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.category.DescriptorParser;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractorException;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.SPSSTextExtractor;
import com.ibm.spss.textanalytics.grouping.Dictionaries;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.indexing.spsstoaqlconverter.SPSSIndexingToAQLConverter;
import com.ibm.spss.textanalytics.parameters.ParameterException;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLTextModelBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Context wrapper object that contains commnon information required by all classes of the CategoryBuilder.
 * The Context object also gives access to the various storages required to run the algorithm.
 * The Context object also provides processor "lifecycle" access from the MR job to the Category Navigator processors.
 */
public class CategoryBuildContext {

    /**
     * Without a repository these readers and writers stay null, so the link, TLA and extraction
     * queries need setters to be called first.
     */
    private String repository;                      //location of the dataset used by the graph
    private DescriptorParser descriptorParser;      //the Descriptor parser to use
    private SPSSTextExtractor spssTextExtractor;    //the indexer used to tokenize descriptors - lazy created
    private Dictionary dictionary;                  //the SPSS dictionary used for the language specified
    private Dictionaries dictionaries;              //the SPSS dictionaries to use to perform indexing ops
    private LinkReader termLinkReader;              //reader pointing to term links storage
    private LinkWriter termLinkWriter;              //writer pointing to term links storage
    private LinkReader tlLinkReader;                //reader pointing to TL links storage
    private EnumSet<LinkType> allowedSpeLinkTypes;  //allowed link types used to retrieve Sps links
    private ExtractionReaderLucene extractionReader;         //reader pointing to extraction storage
    private TLAReaderLucene tlaReader;              //reader pointing to TLA storage
    private CategoryBuilderAPI.CategoryParams params; //CategoryParams for the requested code
    private Language language;                      //language of the category (API supports only one language)
    private String unknownTypeName;                 //The name used inside Category Builder when no type info is available about a concept
    private UserDescriptorManager userDescriptorManager; //Accessor to user descriptors stored in the Link storage
    private SPSSMLRawBean spssmlBean;
    private Types inputTypes;						//Case types of the Input SPSSML
    private Set <String> pseudoTerms;				// a list of 'PseudoTerms' which appear in the 'inputGrouper' grouping file
    
    /**
     * Builds a context with no storage. The term, TL and extraction readers stay null until they
     * are set.
     */
    public CategoryBuildContext () throws StorageException {
        repository = null;
        pseudoTerms = new HashSet<String>();
        descriptorParser = new DescriptorParser();
        spssTextExtractor = null;
        dictionary = null;
        dictionaries = new Dictionaries();
        termLinkReader = null;
        termLinkWriter = null;
        tlLinkReader = null;
        allowedSpeLinkTypes = null;
        extractionReader = null;
        tlaReader = null;
        params = new CategoryBuilderAPI.CategoryParams();
        language = Language.en;
        unknownTypeName = "Unknown";
        userDescriptorManager = null;
        spssmlBean = null;
        inputTypes = new Types();
    }
    
 	public CategoryBuildContext (String repository) throws StorageException {
		pseudoTerms = new HashSet<String>();
		descriptorParser = new DescriptorParser();
		spssTextExtractor = null;
		dictionary = null;
		dictionaries = new Dictionaries();
		termLinkWriter = null;
		// Each reader gets only its storage path here. It is opened on first use.
		extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		// Term links and TL links sit in two storages under the same repository, named "link" and
		// "tl_tl_link". The term link writer uses "link" as well.
		termLinkReader = new LinkReaderLucene(repository,"link");
		tlLinkReader = new LinkReaderLucene(repository,"tl_tl_link");
        this.repository = repository;
        params = new CategoryBuilderAPI.CategoryParams();
        // Link types are worked out from the default params. setParams is the only other place
        // that works them out again.
        allowedSpeLinkTypes = getAllowedSpeLinkTypes(params);
        language = Language.en;
        unknownTypeName = "Unknown";
        userDescriptorManager = null;
        spssmlBean = null;
        inputTypes = new Types();
	}
	
	public CategoryBuildContext (String repository, Language language) throws StorageException {
		this(repository);
		this.language = language;
		// Sets both the field and the params, so getLanguage and params.getLanguage agree.
		params.setLanguage(language);
	}
	
	public CategoryBuildContext (String repository, CategoryBuilderAPI.CategoryParams params) throws StorageException {
		this(repository);
		setParams(params);
		language = params.getLanguage();
	}

	/**
	 * Returns a list of "pseudoTerms" (ie. a list of leading terms which don't refer to "real" leading terms in the IndexedDocuments)
	 * @return a set of pseudo leading terms
	 */
	public Set<String> getPseudoTerms() {
		return pseudoTerms;
	}

	/**
	 * Sets the list of pseudo terms used as a Grouping filter for the algorithm Resume capability
	 * @param pseudoTerms A set of "pseudo terms" to filter the findTCs method with during a "resume" job.
	 */
	public void setPseudoTerms(Set<String> pseudoTerms) {
		// Keeps the caller's set itself, not a copy. Later addPseudoTerms calls change that set.
		this.pseudoTerms = pseudoTerms;
	}

	/**
	 * Adds some more "pseudoTerms" during algorithm execution (ie. a list of leading terms which don't refer to "real" leading terms in the IndexedDocuments)
	 * @param pseudoTerms A set of "pseudo terms" to add to the current set
	 */
	public void addPseudoTerms(Set<String> pseudoTerms) {
		// Needs a non-null current set. Passing null to setPseudoTerms makes this call fail.
		this.pseudoTerms.addAll(pseudoTerms);
	}

	/**
	 * A SPSSMLRawBean used during the SPSSML output stage of the Category Builder.
	 * Created lazily on first access.
	 * @return the main SPSSML object
	 */
	public SPSSMLRawBean getSpssmlBean() {
		if (spssmlBean == null)
			createSpssmlBean();
		return spssmlBean;
	}
	
    /**
     * Creates the SPSSMLRawBean object and creates a text model inside of it.
     */
    private void createSpssmlBean() {
        spssmlBean = new SPSSMLRawBean();
        SPSSMLTextModelBean textModelBean = new SPSSMLTextModelBean();
        spssmlBean.addTextModel(textModelBean);
    }
    
    /**
     * Writes the current SPSSML bean content to a string.
     * @return A compact string containing the XML categories output.
     */
    public String writeToSpssmlString() {
    	StringBuffer buf = new StringBuffer();
    	// With no bean yet, an empty one is built, so the output always holds one text model.
    	if (spssmlBean == null)
    		createSpssmlBean();
    	spssmlBean.write(buf);
    	return buf.toString();
    }
    
    /**
     * Returns the Types object, filled with the case structure of the input SPSSML special variables.
     * @return A case structure built from the input SPSSML
     */
    public Types getInputTypes() {
    	return inputTypes;
    }
    
	public LinkReader getTermLinkReader () {
		return termLinkReader;
	}
	
	public void setTermLinkReader (LinkReader termLinkReader) {
		this.termLinkReader = termLinkReader;
	}
	
	public TLAReaderLucene getTLAReader () {
		return tlaReader;
	}
	
	public UserDescriptorManager getUserDescriptorManager() throws StorageException {
		// Built once, from the params current at that moment. A later setParams does not rebuild
		// it.
		if (userDescriptorManager == null) {
			userDescriptorManager = new UserDescriptorManager(repository,params);
			// Loads the user descriptors only when the job starts from unused descriptors.
			if (params.startFromUnused())
				userDescriptorManager.init();
		}
		return userDescriptorManager;
	}
	
	public void setUserDescriptorManager(UserDescriptorManager userDescriptorManager) {
		this.userDescriptorManager = userDescriptorManager;
	}

	public LinkWriter getTermLinkWriter() throws StorageException {
		if (termLinkWriter == null) {
			// Built on first request, on the same "link" storage that the term link reader uses.
			termLinkWriter = new LinkWriterLucene(repository,"link");
		}
		return termLinkWriter;
	}
	
	public void setTermLinkWriter (LinkWriter termLinkWriter) {
		this.termLinkWriter = termLinkWriter;
	}

	public LinkReader getTLLinkReader () {
		return tlLinkReader;
	}
	
	public void setTlLinkReader (LinkReader tlLinkReader) {
		this.tlLinkReader = tlLinkReader;
	}
	
	public CategoryBuilderAPI.CategoryParams getParams() {
		return params;
	}

	public Dictionary getDictionary () throws CategoryBuilderException {
		// The first lookup is cached. Changing the language afterwards does not reload the
		// dictionary.
		if (dictionary == null) {
			try {
				dictionary = dictionaries.get(language);
			} catch (GrouperException gx) {
				throw new CategoryBuilderException(gx);
			}
		}
		return dictionary;
	}

	/**
	 * Return true if the two term are anti-linked
	 * @param term1
	 * @param term2
	 * @return true if the two term are anti-linked
	 */
	public boolean areAntilinked (String term1, String term2) {
		// Reads the dictionary field directly. getDictionary or setDictionary must have run first,
		// or this field is null.
		return dictionary.areAntiLinked(term1, term2);
	}

	/**
	 * Return the set of anti links for the specified term
	 * @param term
	 * @return the anti links (null if none)
	 */
	public Set<String> getAntilinks (String term) {
		return dictionary.getAntilinks(term);
	}

	/**
	 * Get the type of leadTerm passed as argument
	 * @param leadTerm
	 * @return the type of leadTerm or null if not found
	 */
	public String getLeadTermType (String leadTerm) throws StorageException {
		ensureExtractionReaderIsOpen();
		return extractionReader.getLeadTermType(leadTerm);
	}

	/**
	 * Gets the number of leading terms in the dataset.
	 * @return The number of leading terms in the dataset
	 */
	public long getNbLeadTerms () throws StorageException {
		ensureExtractionReaderIsOpen();
		return extractionReader.getNbLeadTerms();
	}

	/**
	 * Checks whether the term is a leading term in the extraction storage.
	 * @param leadTerm the term to check
	 * @return true if the term is a leading term
	 * @throws StorageException 
	 */
	public boolean isLeadTerm(String leadTerm) throws StorageException {
		ensureExtractionReaderIsOpen();
		return extractionReader.isLeadTerm(leadTerm);
	}

	/**
	 * Checks whether the type name is known to the extraction storage.
	 * @param typeName the type name to check
	 * @return true if the type is valid
	 * @throws StorageException 
	 */
	public boolean isType(String typeName) throws StorageException {
		ensureExtractionReaderIsOpen();
		return extractionReader.isType(typeName);
	}

	/**
	 * Get the type name of of the specified lead term
	 * @param leadTerm 
	 * @return null if the leadTerm is not found in the extraction Reader, 
	 *                    otherwise return the type name associated with leadTerm
	 * @throws StorageException 
	 */
	public String getTermType(String leadTerm) throws StorageException  {
		ensureExtractionReaderIsOpen();
		return extractionReader.getTermType(leadTerm);
	}

	/**
	 * Get the term-follows associated with the leadTerm passed as argument.
	 * @param leadTerm
	 * @return a List of all the term-follows associated with the leadTerm.
	 * if leadTerm is not in the extraction Reader db or if it has no term-follows 
	 * this List is empty. 
	 * @throws StorageException 
	 */
	public List<String> getFollowTerms(String leadTerm) throws StorageException {
		ensureExtractionReaderIsOpen();
		return extractionReader.getFollowTerms(leadTerm);
	}

	public Iterator<String> getLeadTermsByType(String typeName) throws StorageException {
		ensureExtractionReaderIsOpen();
		return extractionReader.getLeadTermsByType(typeName);
	}

	/**
	 * Return the  set of generalized terms for a given leading term
	 * @param term top term
	 * @return the generalized terms (empty set if none)
	 * @throws StorageException 
	 */
	public Set<String> getGeneralizedTerms (CategoryBuilderAPI.CategoryParams params, String term) throws StorageException {
        // Always reads term links, whatever usePatterns says. The reader is opened on first use
        // and left open.
        LinkReader linkReader = termLinkReader;
        if (!linkReader.isOpen())
        	linkReader.open();
        return linkReader.getGeneralizedTerms(term);
    }

	/**
	 * Return the static plus synonym hierarchical terms for a given TL
	 * @param term top term
	 * @return the set of Spe terms found for the specified tl
	 * @throws StorageException 
	 */
	public Set<String> getSpeTerms (CategoryBuilderAPI.CategoryParams params,String term) throws StorageException {
        // With patterns, queries run on TL links and are filtered by the allowed type names.
        // Otherwise they run on term links with a null type filter.
        LinkReader linkReader = params.usePatterns()? tlLinkReader : termLinkReader;
        Set<String> allowedTypeNames = params.usePatterns() ? params.getAllowedTypeNames() : null;
        if (!linkReader.isOpen())
        	linkReader.open();
		return linkReader.getSpeTerms(allowedSpeLinkTypes, allowedTypeNames, term);
    }

	/**
	 * Return the static plus synonym hierarchical terms for a given TL, recursive version
	 * @param term top term
	 * @return the set of Spe terms found for the specified tl
	 * @throws StorageException 
	 */
	public Set<String> getSpeTermsR (CategoryBuilderAPI.CategoryParams params,String term, int maxDepth) throws StorageException {
        // Same storage choice as getSpeTerms, but with no type-name filter. Depth is bounded by
        // maxDepth.
        LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;
        if (!linkReader.isOpen())
        	linkReader.open();
		return linkReader.getSpeTermsR(allowedSpeLinkTypes, maxDepth, term);
    }
	
	private EnumSet<LinkType> getAllowedSpeLinkTypes(CategoryBuilderAPI.CategoryParams params) {
		// Default when only inclusion is on. It is also what gets returned when both algorithms
		// are off and assertions are disabled.
		EnumSet<LinkType> allowedSpeLinkTypes = LinkReader.SPE_ONLY; //inclusion algorithm only
		if (params.inclusionAlgorithm()) {
	        if (params.semanticsAlgorithm()) {
	        	// Inclusion plus semantics: patterns choose the AND/OR variant of the combined
	        	// set.
	        	if (params.usePatterns())
	        		allowedSpeLinkTypes = LinkReader.SPE_AND_OR_SPE_SEM;
	        	else
	        		allowedSpeLinkTypes = LinkReader.SPE_OR_SPE_SEM;
	        }
		}
		else {							   //must be semantic algorithm (with or without inclusion filter)
	        if (params.semanticsAlgorithm()) {
	        	allowedSpeLinkTypes = LinkReader.SPE_SEM_ONLY;
	        }
	        else {
	        	// Fails only when the JVM runs with -ea. Otherwise SPE_ONLY is returned.
	        	assert(false); //we may sometimes end up here for test where both algorithms are deactivated
	        }
		}
        return allowedSpeLinkTypes;
	}

	/**
	 * Return the static plus synonym hierarchical terms for a given TL, full LinkInfo set
	 * @param term top term
	 * @return the set of Spe terms found for the specified tl
	 * @throws StorageException 
	 */
	public Set<LinkInfo> getSpeLinks (CategoryBuilderAPI.CategoryParams params, String term) throws StorageException {
        LinkReader linkReader = params.usePatterns()? tlLinkReader : termLinkReader;
        if (!linkReader.isOpen())
        	linkReader.open();
		return linkReader.getLinkSet(allowedSpeLinkTypes, term);
    }

	/**
	 * Return the set of  entity level equivalent terms
	 * @param term top term
	 * @return the set of  entity level equivalent terms
	 * @throws StorageException 
	 */
	public Set<String> getEquTerms (String term) throws StorageException {
        // Storage follows the context's own params here, not a params argument.
        LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;
        if (!linkReader.isOpen())
        	linkReader.open();
		return linkReader.getEquTerms(term);
    }

	/**
	 * Return the set of inverted entity level equivalent terms
	 * @param term top term
	 * @return a Set of "Single term of Equivalent-of links_). Or null, if none.
	 * @throws StorageException 
	 */
	public Set<String> getEquOfTerms (String term) throws StorageException {
        LinkReader linkReader = params.usePatterns() ? tlLinkReader : termLinkReader;
        if (!linkReader.isOpen())
        	linkReader.open();
		return linkReader.getEquOfTerms(term);
    }

	/**
	 * Given the TL passed as argument, return the equivalence class
	 * as a List of strings, each string representing a tl that may have 
	 * slots and is wrapped with a square bracket (as required by the 
	 * C++ code). The first element of List is the tl passed as argument, 
	 * unless it is a user descriptor while starting from unused descriptors.
	 * User descriptors are left out in that case.
	 * @param tl
	 * not null
	 * @return
	 * a List containing the tl argument in first position, 
	 * plus all the equivalent TLs
	 */
	public List<String> getEquivalenceClassAsORExpr(String tl) throws StorageException {
		List<String> wrappedTLs = new ArrayList<String>();
		// Lookups use the bare TL, while the returned entries stay bracketed for the C++ side.
		String unwrappedTL = DescriptorExpr.removeSquareBrackets(tl);
		// User descriptors are dropped only when starting from unused descriptors. Otherwise the
		// input TL is always first.
		boolean canAddEqu = !params.startFromUnused() 
				            ||
				            !getUserDescriptorManager().isUserDescriptor(tl); 					
		if (canAddEqu) wrappedTLs.add(tl); //add tl first
			
		Set<String> equTLs = getEquTerms(unwrappedTL);
		String wrappedEquTL;
		if (!equTLs.isEmpty()) {
			Iterator<String> itr = equTLs.iterator();
			while (itr.hasNext()) {
				// Equivalents come back unwrapped. They are wrapped before the user-descriptor
				// check so the check sees the same form as the input TL.
				wrappedEquTL = DescriptorExpr.wrapWithSquareBrackets(itr.next());
				canAddEqu = !params.startFromUnused() 
			                ||
			                !getUserDescriptorManager().isUserDescriptor(wrappedEquTL);
				if (canAddEqu) wrappedTLs.add(wrappedEquTL);
			}
		}
		return wrappedTLs;
	}
	
	public Language getLanguage() {
		return language;
	}

	public void setLanguage (Language language) {
		this.language = language;
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
	}

	public void setExtractionReader (ExtractionReaderLucene extractionReader) {
		this.extractionReader = extractionReader;
	}

	public DescriptorParser getDescriptorParser() {
		return descriptorParser;
	}

	public void setDescriptorParser(DescriptorParser descriptorParser) {
		this.descriptorParser = descriptorParser;
	}

	public void setParams(CategoryBuilderAPI.CategoryParams params) {
		this.params = params;
		// Keeps the SPE link types in step with the new params, since the link queries read the
		// cached set.
		allowedSpeLinkTypes = getAllowedSpeLinkTypes(params);
	}

	public ExtractionReader getExtractionReader () {
		return extractionReader;
	}

	private void ensureExtractionReaderIsOpen() throws StorageException {
		// Opened once and left open for later queries.
		if (!extractionReader.isOpen()) {
			extractionReader.open();
		}
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getUnknownTypeName() {
		return unknownTypeName;
	}

	public void setUnknownTypeName(String unknownTypeName) {
		this.unknownTypeName = unknownTypeName;
	}

	/**
	 * Errors are printed, not thrown. The reader may stay closed, and each link query then tries
	 * to open it again through its isOpen check.
	 */
	public void openTLLinkReader() {
		try {
			tlLinkReader.open();
		}
		catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	public void closeTLLinkReader() {
		try {
			tlLinkReader.close();
		}
		catch (StorageException e) {
			e.printStackTrace();
		}
	}

	public void openTermLinkReader() {
		try {
			termLinkReader.open();
		}
		catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	public void closeTermLinkReader() {
		try {
			termLinkReader.close();
		}
		catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Initializes the Extractor (used to compute TM scores of TCs)
	 * @return the SPSSTextExtractor, or null if the text analytics paths are not set
	 * @throws CategoryBuilderException 
	 */
	private SPSSTextExtractor initialiseIndexer() throws CategoryBuilderException {
		// Both paths must be set. If either is null or empty this returns null, and each
		// getIndexer call tries again.
		if (spssTextExtractor == null) {
			String textAnalyticsIdxPath = getParams().getTextAnalyticsIdxPath();
			String textAnalyticsXtrPath = getParams().getTextAnalyticsXtrPath();
			if ((textAnalyticsIdxPath == null) || (textAnalyticsIdxPath.isEmpty())) return null;
			if ((textAnalyticsXtrPath == null) || (textAnalyticsXtrPath.isEmpty())) return null;
			String lang = getLanguage().toString();
			String [] langs = {lang};

			try {
				// Convert concept dictionaries to a compiled dictionary
				StorageManagerLucene sm = new StorageManagerLucene();
				// The lead-term mapping is read from the same repository as the other storages.
				sm.setStoragePath(repository);
			    
			    LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(sm);
			    leadTermMappingReader.open();
			    HashMap<String, ArrayList<String>> mapTypeToConcepts = leadTermMappingReader.getLeadFollowsNbOccsThreshold(1); // Get concepts
			    // Closed before conversion, since only the in-memory map is needed from here on.
			    leadTermMappingReader.close();
			    
			    //TODO split the leading term dictionary containing lead and term in two in order to compile one .aqlZtokDict file per lead type
			    SPSSIndexingToAQLConverter converter = new SPSSIndexingToAQLConverter(true);
			    // External dictionaries are written under the extractor's root dir, at
			    // idxPath/textAnalytics/externalDicts, before init.
			    converter.createExternalDicts(mapTypeToConcepts, lang, textAnalyticsIdxPath + File.separator + "textAnalytics" + File.separator + "externalDicts");
			    spssTextExtractor = new SPSSTextExtractor();
			    spssTextExtractor.setRootDir(textAnalyticsIdxPath);
			    spssTextExtractor.setExtractionWorkingDir(textAnalyticsXtrPath);
			    spssTextExtractor.setIndexingMode(true);
			    spssTextExtractor.setModuleLangs(langs);
			    spssTextExtractor.setCompil(SPSSTextExtractor.CompilationMode.none);
			    // TL patterns extract TLAs, plain mode extracts concepts, matching the link
			    // storage chosen elsewhere by usePatterns.
			    if (getParams().usePatterns())
			    	spssTextExtractor.setExtract("tla");
			    else
			    	spssTextExtractor.setExtract("concept");
			    spssTextExtractor.init();
			} 
			catch (StorageException e) {
				throw new CategoryBuilderException(e);
			} 
			catch (ExtractorException e) {
				throw new CategoryBuilderException(e);
			} 
			catch (IOException e) {
				throw new CategoryBuilderException(e);
			}

		}
		return spssTextExtractor;
	}
	
	
	/**
	 * Returns the ready initialized Extractor
	 * @return the SPSSTextExtractor, or null if it could not be initialized
	 * @throws CategoryBuilderException 
	 */
	public SPSSTextExtractor getIndexer () throws CategoryBuilderException {
		if (spssTextExtractor == null) {
			initialiseIndexer();
		}
		return spssTextExtractor;
	}
	
	/**
	 * Loads case types and category builder parameters overrides from an SPSSML input stream.
	 * @param inputStream The input stream
	 * @throws ParameterException
	 */
	public void loadFromSPSSML(InputStream inputStream) throws ParameterException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);

        // The handler gets the live inputTypes and params objects, so parsing changes them in
        // place.
        ContentHandler handler = new CategoryBuildParamsHandler(inputTypes, params);

        try {
            // Do not resolve external entities or DTDs
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Passing a Reader makes the input decode as UTF-8, whatever encoding the XML
            // declaration names.
            BufferedReader reader = new BufferedReader(new InputStreamReader (inputStream,"UTF-8"));
            SAXParser saxParser = spf.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(handler);
            xmlReader.parse(new InputSource(reader));
        }
        catch (Exception ex) {
            // Any failure, parse, I/O or configuration, is reported as a ParameterException.
            throw new ParameterException(ex);
        }
	}

	
	/**
	 * Loads case types and category builder parameters overrides from an SPSSML input file.
	 * @param filePath The path to the SPSSML file
	 * @throws ParameterException 
	 */
	public void loadFromSPSSML(String filePath) throws ParameterException {
		// The stream is closed on every path.
		try (FileInputStream fis = new FileInputStream(filePath)) {
			loadFromSPSSML(fis);
		}
		catch (Exception ex) {
			// A ParameterException from the stream overload is caught here too and wrapped a
			// second time.
			throw new ParameterException(ex);
		}
	}
}
