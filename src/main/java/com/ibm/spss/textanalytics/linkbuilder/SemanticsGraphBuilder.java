package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.graph.Concept;
import com.ibm.spss.textanalytics.catbuilder.graph.LeadTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.Path;
import com.ibm.spss.textanalytics.catbuilder.graph.SkosConcept;
import com.ibm.spss.textanalytics.catbuilder.graph.SkosGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.SkosTerm;
import com.ibm.spss.textanalytics.catbuilder.graph.TermGraph;
import com.ibm.spss.textanalytics.catbuilder.graph.Type;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReader;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.GrouperException;
import com.ibm.spss.textanalytics.linkbuilder.api.LinkBuilderAPI;
import com.ibm.spss.textanalytics.utils.PerfTimer;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Builds an extraction ontology from the semantic network. It finds network terms attested in the
 * corpus, disambiguates that subgraph, adds synonyms and generic-to-specific links, writes them to
 * the link store, and then adds follow forms.
 */
public class SemanticsGraphBuilder{    
	static final Logger logger = Logger.getLogger(SemanticsGraphBuilder.class);
	
	private SkosGraph semanticNet = new SkosGraph();
	private ExtractionReader extractionReader;
	private LinkWriter linkWriter;
	private boolean appendToLinkStore=true;
	
	private SkosGraph corpusSkosGraph; // Skos concepts from semantic network whose terms occur in corpus 
	private TermGraph extractedTermGraph  = new TermGraph(); // The links extracted to match the corpus skos concepts
	
	private Map<String,String> follow2leadTerm	= new HashMap<String, String>(); // Matching follow form in extraction to lead term form
	private Map<String,String> variant2leadTerm = new HashMap<String, String>(); // Matching variant form in extraction to lead term form

	
	private LinkBuilderAPI.LinkParams params;
	private LinkBuildContext context;
	private Type unknownType;
 
	/**
	 * unknownType is created in the term graph's type set before the reader is opened, so
	 * getAndSetTermType can fall back to it.
	 */
	public SemanticsGraphBuilder(LinkBuildContext context, boolean appendToLinkStore) throws StorageException{
		this.extractionReader=context.getExtractionReader();
		this.params=context.getParams();
		this.context=context;
		this.appendToLinkStore=appendToLinkStore;
		unknownType=extractedTermGraph.getTypes().create(context.getUnknownTypeName());
		linkWriter=context.getTermLinkWriter();
		init();
	}
	
	/**
	 * Opens the reader on the repository and writes links to its "link" directory. The context
	 * takes the language and allowed type names of the category parameters.
	 */
	public SemanticsGraphBuilder(String repository, CategoryBuilderAPI.CategoryParams params) throws StorageException{
		this.context=new LinkBuildContext(repository, params.getLanguage());
		context.getParams().getAllowedTypeNames().addAll(params.getAllowedTypeNames());
		this.params=context.getParams();
		unknownType=extractedTermGraph.getTypes().create(context.getUnknownTypeName());
		this.extractionReader=new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		this.linkWriter=new LinkWriterLucene(repository, "link"); 
		init();
	}
	public void setLoggerLevel (Level l){
		logger.setLevel(l);
	}
	
	public LinkWriter getLinkWriter() {
		return linkWriter;
	}

	public void setLinkWriter(LinkWriter linkWriter) {
		this.linkWriter = linkWriter;
	}
	
	private void init() throws StorageException{
		extractionReader.open();
	}

	/** 
	* Given an ontology concept, returns the extractedTermGraph concept relating to it.
	* @param concept A concept to map to the corresponding concept in the extraction ontology 
	* @return concept
	*/
	private Concept getOrCopyOntologyConcept(SkosConcept concept) {
		// A concept with no attested terms is represented by its display term, marked as not
		// attested in the corpus.
		if (!concept.hasAttestedTerms()){
			SkosTerm preferredTerm = concept.getDisplayTerm();
			LeadTerm ontLeadTerm= getOrCreateOntologyTerm(preferredTerm);
			ontLeadTerm.setCorpusAttested(false);
			return ontLeadTerm.getConcept();
		}
		// All attested terms are expected to map to the same concept
		Concept ontologyConcept=null;
		for( SkosTerm attestedTerm:concept.getAttestedTerms()){ 
			LeadTerm ontLeadTerm = getOrCreateOntologyTerm(attestedTerm);
			Concept leadConcept = ontLeadTerm.getConcept();
			if (ontologyConcept==null){
				ontologyConcept=leadConcept;
			}
			else{
				assert ontologyConcept.equals(leadConcept);

			}
			ontLeadTerm.setCorpusAttested(true);
		}
		return ontologyConcept;
	}

	/**
	 * Returns null when the concept has neither attested terms nor a display term. With several
	 * attested terms, it returns the lead term of the last one.
	 */
	private LeadTerm getOrCopyOntologyTerms(SkosConcept concept) {
		if (!concept.hasAttestedTerms()){
			SkosTerm preferredTerm = concept.getDisplayTerm();
			if (preferredTerm==null)
				return null;
			LeadTerm ontLeadTerm= getOrCreateOntologyTerm(preferredTerm);
			ontLeadTerm.setCorpusAttested(false);
			return ontLeadTerm;
		}
		// All attested terms are expected to map to the same concept
		Concept ontologyConcept=null;
		LeadTerm ontLeadTerm=null;
		for( SkosTerm attestedTerm:concept.getAttestedTerms()){ 
			ontLeadTerm = getOrCreateOntologyTerm(attestedTerm);
			Concept leadConcept = ontLeadTerm.getConcept();
			if (ontologyConcept==null){
				ontologyConcept=leadConcept;
			}
			else{
				logger.error(ontologyConcept+" not same as "+leadConcept);

			}
			ontLeadTerm.setCorpusAttested(true);
		}
		return ontLeadTerm;
	}


	/**
	 * Lookup order is lead form, then follow map, then variant map, then the raw form. Both maps
	 * are only filled by getAttestedTerms, so this must run after that pass.
	 */
	private LeadTerm getOrCreateOntologyTerm(SkosTerm term) {
		String form = term.getName();
		LeadTerm ontLeadTerm=null;
		if (term.isLeadTerm()){ // Usual case, our term is attested as a lead term in the corpus
			ontLeadTerm=extractedTermGraph.getOrCreate(form);
		}
		else{ // Fallback case, map the form to a lead term
			String leadForm = follow2leadTerm.get(form);
			if (leadForm!=null){ // Try to get a lead term from a matched follow
				ontLeadTerm=extractedTermGraph.getOrCreate(leadForm);
				extractedTermGraph.addFollow(ontLeadTerm, form);
				assert(!leadForm.equals(form));
			}
			else {
				leadForm = variant2leadTerm.get(form);

				if (leadForm!=null){
					ontLeadTerm=extractedTermGraph.getOrCreate(leadForm);
				}
				else {// term is truly not attested as a lead in the corpus; add to ontology anyway

					ontLeadTerm=extractedTermGraph.getOrCreate(form);
				}
			}
		}
		return ontLeadTerm;
	}

	private void loadSemanticNetFromJAR(Language lang) throws LinkBuilderException {
		PerfTimer tim = new PerfTimer();
		try {
			semanticNet.loadSpssmlLITEfromJAR(lang);
		} catch (CategoryBuilderException e) {
			throw new LinkBuilderException(e);
		}
		logger.info(tim.secs("Semantics:load:"));
	}
	
	/** Using the strict definition of "attested", i.e. must be a lead term attested in corpus */
	private Set<SkosTerm> getAttestedTerms_LookupInExtraction() throws StorageException {
		int hits=0;
		int sts=0;
		Set<SkosTerm> attestedTerms = new HashSet<SkosTerm>();
		 PerfTimer tim =new PerfTimer();
		for (SkosTerm st: semanticNet.getTerms()){
			sts++;
			int nbDocs=extractionReader.getLeadTermNbDoc(st.getName());
			if (nbDocs>0) {
				hits++;
				attestedTerms.add(st);
			}
		}
		logger.info(tim.secs("Looked up "+sts+" SkosTerms, found "+hits+" lead terms in semantic net"));
		return attestedTerms;
	}
	
	// Using a wider definition of corpus attested: its lead, follow or variant forms occur in the corpus
	private int leadHits=0;
	private int followHits=0;
	private int variantHits=0;
	private int nbTermsTested=0;
	private PerfTimer tim = new PerfTimer();
	private Set<SkosTerm> getAttestedTerms() throws StorageException, GrouperException, LinkBuilderException {
		leadHits=0;
		followHits=0;
		variantHits=0;
		nbTermsTested=0;

		 Set<SkosTerm> attestedTerms = new HashSet<SkosTerm>();
		Set<String> allowedTypeNames = params.getAllowedTypeNames();
		getAttestedTerms(allowedTypeNames, attestedTerms);
		return attestedTerms;
	}

	
	/**
	 * For every extracted lead term of an allowed type, this tries the lead form first, then each
	 * of its follow forms. Variant forms are tried only when neither matched. A lead term with no
	 * type is logged and skipped.
	 */
	private void getAttestedTerms(Set<String> allowedTypeNames, Set<SkosTerm> attestedTerms) throws StorageException,
	GrouperException, LinkBuilderException {
		Iterator<TermInfo> leadTermIterator = extractionReader.getLeadTermInfos();

		while (leadTermIterator.hasNext()) {
			nbTermsTested++;
			TermInfo leadTermInfo = leadTermIterator.next();
			String leadTermForm = leadTermInfo.getForm();
			// TODO filter out non-preferred lead terms
			String leadTermType = leadTermInfo.getType();
			if (leadTermType == null) {
				logger.warn("Missing type for lead term:" + leadTermForm);
				continue;
			}
			if (!allowedTypeNames.contains(leadTermType))
				continue;
			
			// Not limited to lead terms here 
		
			boolean foundLeadOrFollow=false;
			
			SkosTerm t = checkForAttestedForm(leadTermForm, attestedTerms);
			if (t!=null){
				t.setNbDocs(leadTermInfo.getDocFreq());
				leadHits++;
				foundLeadOrFollow=true;
				t.setLeadTerm(true);
			}

			List<String> followTerms = leadTermInfo.getFollowTerms();
			for (String followTermForm : followTerms) {
				SkosTerm tf = checkForAttestedForm(followTermForm, attestedTerms);
				if (tf != null) {	
					follow2leadTerm.put(followTermForm,leadTermForm);
					followHits++;
					// A follow match takes the document frequency of its lead term, replacing any
					// count set earlier for the same SkosTerm.
					tf.setNbDocs(leadTermInfo.getDocFreq());
					foundLeadOrFollow=true;
				}
			}
			// Secondary handling of variant forms
			if (!foundLeadOrFollow){
				SkosTerm tv = checkForAttestedVariantForms(leadTermForm, attestedTerms);
				if (tv!=null){
					tv.setNbDocs(leadTermInfo.getDocFreq());
					variant2leadTerm.put(tv.getForm(), leadTermForm);
					variantHits++;
				}
			}
			
			// Logs progress every 100000 lead terms.
			if (nbTermsTested % 100000==0)
					logger.info("Looked at "+nbTermsTested+" terms");
		}
		logger.info(tim.secs("Tried to find "+nbTermsTested+" terms in semantic net"+"\n"
				+ "Found : "+"\n"
				+ "\t"+leadHits +" skos terms matching a LEAD term in extraction" +"\n"
				+ "\t"+followHits +" skos terms matching a FOLLOW term in extraction" +"\n"
				+ "\t"+variantHits +" skos terms matching a lead term VARIANT  in extraction"+"\n"
				));
		logger.info(tim.secs("Semantics:Get attested terms:"));

	}

	
	/**
	 * Adds the found term to attestedTerms as a side effect.
	 */
	private SkosTerm checkForAttestedForm(String form, Set<SkosTerm> attestedTerms) {
		SkosTerm t=semanticNet.getTerms().get(form);
		if (t!=null)
			attestedTerms.add(t);
		return t;
	}
	/**
	 * The form itself is skipped because checkForAttestedForm already tried it. Returns the first
	 * variant found in the semantic net in set iteration order, or null.
	 */
	private SkosTerm checkForAttestedVariantForms(String form, Set<SkosTerm> attestedTerms) throws GrouperException, LinkBuilderException {
		SkosTerm t=null;
		Set<String> variants = context.getDictionary().generateVariantTerms(form);
		for (String variant:variants){
			if (variant.equals(form))
				continue;
			t = semanticNet.getTerms().get(variant);
			if (t!=null){
				attestedTerms.add(t);
				return t;
			}

		}					
		return t;
	}
	/**
	 * Order matters: the subgraph must exist before disambiguation, and addToOntology reads the
	 * disambiguated graph.
	 */
	private void loadAndRun(Set<SkosTerm> attestedTerms)
			throws StorageException, GrouperException, LinkBuilderException {
		PerfTimer tim = new PerfTimer();
		corpusSkosGraph = semanticNet.createSubGraph(attestedTerms);
		logger.info(tim.secs("Semantics:added terms to skos corpus ontology :"));
		corpusSkosGraph.disambiguate();
		logger.info(tim.secs("Semantics:disambiguated skos corpus ontology :"));
		
		addToOntology();
		logger.info(tim.secs("Semantics: added links in extraction ontology to corpus ontology:"));
	}

	/**
	 * The extraction reader is closed only when both steps succeed.
	 */
	public void loadAndRun(Language lang) throws LinkBuilderException {
		loadSemanticNetFromJAR(lang);
		Set<SkosTerm> attestedTerms =null;
		try {
			attestedTerms = getAttestedTerms();

			loadAndRun(attestedTerms);
			extractionReader.close();
		} catch (StorageException e) {
			throw new LinkBuilderException(e);
		} catch (GrouperException e) {
			throw new LinkBuilderException(e);
		}
	}
	
	/**
	 * Adds OR-synonym relationships to the Extraction-Ontology
	 * @throws StorageException 
	 */
	private void addSynonymsToOntology() throws StorageException {
		for (SkosConcept concept: corpusSkosGraph.getConcepts()){
			// Only concepts with at least two attested terms can give a synonym pair. Each
			// attested term is linked to the previous one, so n terms give n-1 links in a chain.
			if (concept.getNbTerms()<2||concept.getNbAttestedTerms()<2)
				continue;
			LeadTerm prevLeadTerm=null;
			for (SkosTerm st:concept.getAttestedTerms()){
				LeadTerm leadTerm = extractedTermGraph.getOrCreate(st.getName());
				leadTerm.setCorpusAttested(true);
				leadTerm.setNbDocs(st.getNbD());
				if (prevLeadTerm!=null){
					getAndSetTermType(leadTerm); // TODO optimise: only get types once
					getAndSetTermType(prevLeadTerm);
					extractedTermGraph.addSynonym(leadTerm, prevLeadTerm);
					logger.debug("Semantics: "+leadTerm.getForm()+"\tHAS_SYN\t"+prevLeadTerm.getForm());
				}
				prevLeadTerm=leadTerm;
			}
			if (prevLeadTerm!=null){
				logger.debug("Syn set: "+prevLeadTerm.toString_FULL());								
			}
		}
	}

	/**
	 * Caches the type on the term, so the reader is queried once per term.
	 */
	private Type getAndSetTermType(LeadTerm term) throws StorageException {
		Type type = term.getType();
		if (type!=null) // Already got type
			return type;
		type = getAndSetTermType(term.getForm());	
		term.setType(type);
		return type;
	}
		
	/**
	 * A type name not seen before is created once and allowed only if it is in the allowed type
	 * names. A null or empty name maps to unknownType.
	 */
	private Type getAndSetTermType(String leadTermForm)  throws StorageException {		
		Type type=null;
		String typeName = extractionReader.getLeadTermType(leadTermForm);
		if (typeName!=null && !typeName.isEmpty()){
			type = extractedTermGraph.getTypes().get(typeName);
			if (type==null){
				type =extractedTermGraph.getTypes().create(typeName);
				// Only allow that type dynamically if the term type is specifically requested
				boolean allowed = params.getAllowedTypeNames().contains(typeName);
				type.setAllowed(allowed);
			}
			
		}else
			type = unknownType;
			
		return type;
	}
	/**
	 * Add FOLLOW associations to the extraction-Ontology for every lead-term in the extracted term graph
	 * @throws StorageException 
	 */
	private void addFollowsToAttestedLeads() throws StorageException {
		// This runs after links have been written, so the follows added here never reach the link
		// store in this run.
		Iterator<LeadTerm> ltit = extractedTermGraph.getTerms();
		while(ltit.hasNext()){
			LeadTerm leadTerm = ltit.next();
			List<String> follows = extractionReader.getFollowTerms(leadTerm.getForm());
			for (String follow:follows){
				if (!leadTerm.hasFollow(follow)){
					extractedTermGraph.addFollow(leadTerm, follow);
				}
			}
		}
	}

	/**
	 * Creates a directed graph between the corpus "attested" categories and some ancestors.
	 * The link source and/or target may be non-attested lead terms standing in for
	 * categories that don't have a term attested in the corpus.
	 * @throws LinkBuilderException 
	 */
	void addToOntology() throws StorageException, GrouperException, LinkBuilderException {
		Dictionary dictionary = context.getDictionary();
		// Kept false, so links are written in bulk by writeLinksToLinkStore after all paths are
		// processed.
		boolean writeLinksToLinkStoreDuringConstruction=false;// Otherwise written to link store after ontology is built 
		boolean linkReaderOpened=false;// Only used to check against cycles while building ontology
		
		addSynonymsToOntology();
		int nbPaths=0;
		
		/* Collect the set of all paths from concepts in the (possibly disambiguated) corpus skos graph to ontological ancestors */
		Set<Path<SkosConcept>> allPathsToRoot = new HashSet<Path<SkosConcept>>();
		// Concepts with no terms or no attested terms start no path. The set merges paths shared
		// by several concepts.
		for (SkosConcept concept: corpusSkosGraph.getConcepts()){
			if (concept.getNbTerms()==0) //Synthetic category, not a real concept  
				continue;
			if (!concept.hasAttestedTerms())
				continue;
			Set<Path<SkosConcept>> paths = concept.getPaths(LinkType.HAS_GEN); // paths from bottom level to ancestors
			nbPaths+=paths.size();
			allPathsToRoot.addAll(paths);
		}
		int iMaxSteps = params.getMaxSteps();
		int nbLinksAdded=0;
		for (Path<SkosConcept> path :allPathsToRoot){
			// iSteps counts non-attested ancestors met on this path, and the path is cut once it
			// exceeds maxSteps. For example, with maxSteps 1 and path A(attested)->B->C, neither B
			// nor C attested: the A-B link is added with iSteps 1, then at B-C iSteps is 2 and the
			// loop stops.
			int iSteps=0;// Number of non-attested generic concepts met along the path
			SkosConcept previousAttestedSkos=null; // Starts with before 0th node which is always attested as it defines the path
			for (int ij=0;ij<path.length()-1;ij++){
				SkosConcept speSkos = path.get(ij);
				SkosConcept genSkos = path.get(ij+1);
				assert ij>0||speSkos.hasAttestedTerms();
				// Node 0 is always taken as attested because paths start at attested concepts.
				if (ij==0||speSkos.hasAttestedTerms()){
					previousAttestedSkos=speSkos;
				}
				// A synthetic root ends the path, and no link is made to it.
				if (genSkos.getNbTerms()==0)// Synthetic root, not a real concept
					break;
				assert (previousAttestedSkos!=null);
				if (speSkos==genSkos) // Sanity check only: log an illegal self link
					logger.error("!! Illegal Reflexive concept:"+speSkos);
					
				if (!genSkos.isCorpusAttested()){
					// Counted at the PATH level: the specific concept may have multiple ancestors
					iSteps++;
				}

				if (iSteps>iMaxSteps)
					break;
				final LeadTerm genTerm = getOrCopyOntologyTerms(genSkos);
				final LeadTerm speTerm = getOrCopyOntologyTerms(speSkos);
								
				// Anti-linked pairs are skipped after iSteps has already counted the step.
				if (dictionary.areAntiLinked(genTerm.getForm(), speTerm.getForm())) { 
					continue;
				}
				
				getAndSetTermType(genTerm); // Lazy creation of type on first need
				getAndSetTermType(speTerm);
				extractedTermGraph.addSpecific(genTerm, speTerm);								
				// Concept attestation flags come from the skos concepts once the link exists.
				genTerm.getConcept().setCorpusAttested(genSkos.hasAttestedTerms()); 
				speTerm.getConcept().setCorpusAttested(speSkos.hasAttestedTerms());
				if (writeLinksToLinkStoreDuringConstruction){
					writeLinkToLinkStore(genTerm, speTerm, nbLinksAdded, linkReaderOpened);
				}
				logger.debug("Semantics_AddToOntology: "+genTerm.getConcept()+"\tHAS_SPE\t"+speTerm.getConcept());
				nbLinksAdded++;
			}
		}
		
		logger.info(nbLinksAdded+" links added to extraction ontology");
		if (! writeLinksToLinkStoreDuringConstruction){
			writeLinksToLinkStore(appendToLinkStore);
		}
		addFollowsToAttestedLeads();
	}

	/**
	 * Each synonym set is written once. Its source is the member with the most documents, and the
	 * other members are recorded so they are not used as sources again. Because the comparison is
	 * strict and starts at 0, ties keep the first maximum found, and a set whose members all have
	 * 0 documents keeps the iterated term as source. For example, a(5), b(9), c(9) gives source b,
	 * which writes b->a and b->c.
	 */
	private void writeLinksToLinkStore(boolean append) throws StorageException {
		
		if (append){
			linkWriter.openForAppend();
		}
		else{
			linkWriter.open();
		}
		Iterator<LeadTerm> it = extractedTermGraph.iterator();
		Set<String> equivalentTermForms  = new HashSet<String>(); // Synonyms already linked from the source term of their set
		while(it.hasNext()){
			LeadTerm srcTerm=it.next();
			String srcTermForm = srcTerm.getForm();
			Type srcType = srcTerm.getType();
			String srcTypeName = srcType==null?"":srcType.getName();
			if (equivalentTermForms.contains(srcTermForm)){
				continue;
			}
			Set<LeadTerm> synSet = srcTerm.getSynonymSet();
			
			int maxNbD=0;
			if (synSet.size()>1){
				for (LeadTerm term:synSet){// Pick the synonym with the most documents as source
					if (term.getNbDocs()>maxNbD){
						maxNbD=term.getNbDocs();
						srcTerm=term;
					}
				}
				srcType = srcTerm.getType();
				srcTypeName = srcType==null?"":srcType.getName();
				srcTermForm = srcTerm.getForm();
				for (LeadTerm term:synSet){// Write links from the source term to the other synonyms
					String termForm = term.getForm();
					Type termType = term.getType();
					String termTypeName = termType==null?"":termType.getName();
					if (!termForm.equals(srcTermForm)){
						linkWriter.write(srcTermForm, srcTypeName, LinkType.HAS_EQU, termForm, termTypeName);					
						equivalentTermForms.add(term.getForm());
					}
				}				
			}
			//TODO Add transitivity... propagate synset affiliation down to specifics.
			for (Concept specific :srcTerm.getSpecifics()){
				for (LeadTerm trgTerm:specific.getTerms()){
					Type trgType = trgTerm.getType();
					String trgTypeName = trgType==null?"":trgType.getName();
					linkWriter.write(srcTerm.getForm(), srcTypeName, LinkType.HAS_SPE_SEM, trgTerm.getForm(), trgTypeName);
				}
			}
		}
		linkWriter.close();
	}
	
	/**
	 * Used only when writeLinksToLinkStoreDuringConstruction is true. Self links are never
	 * written.
	 */
	private void writeLinkToLinkStore(LeadTerm genTerm, LeadTerm speTerm, int nbLinksAdded, boolean linkReaderOpened) throws StorageException {
		String genForm = genTerm.getForm();
		String speForm = speTerm.getForm();
		if (!genForm.equals(speForm)){ // Sanity check only, avoid writing an illegal self link to link store
			boolean checkForCycles=false;
			// checkForCycles is fixed false, so the write branch is the one taken.
			if (checkForCycles){
				checkForCycles(nbLinksAdded, linkReaderOpened);
			}
			else
				linkWriter.write(genForm, genTerm.getType().getName(), LinkType.HAS_SPE_SEM, speForm, speTerm.getType().getName());
		}
	}
	private void checkForCycles(int nbLinksAdded, boolean linkReaderOpened) {}
	
	/**
	 * Demo run on a test repository allowing the Unknown and Location types and appending to its
	 * "link" store.
	 */
	public static void main(String[] args) throws IOException, StorageException, GrouperException, LinkBuilderException {
		String repository = "./test_data/extractions/food4students";

		LinkBuildContext context = new LinkBuildContext(repository,Language.en);
		context.getParams().addAllowedTypeName("Unknown");
		context.getParams().addAllowedTypeName("Location");
		
		String semanticLinkDir = "link";
		boolean appendToLinkStore=true;
		context.setTermLinkWriter(new LinkWriterLucene(repository, semanticLinkDir));
				
		SemanticsGraphBuilder sn = new SemanticsGraphBuilder(context, appendToLinkStore);
		sn.loadAndRun(context.getLanguage());			
	}
}
