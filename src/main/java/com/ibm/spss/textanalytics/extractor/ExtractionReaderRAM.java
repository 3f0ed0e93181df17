package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene.TermTypePair;
import com.ibm.spss.textanalytics.tla.TLAReader;
import com.ibm.spss.textanalytics.utils.MorphoUtils;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Based on an ExtractionReaderLucene, build some structures in RAM to speed up 
 * the processing of extractions with large numbers of lead-terms (order of 100k-1M+ 
 * terms) such as finding lead-terms matching a categoryDescriptor with as filter.
 */
public class ExtractionReaderRAM implements ExtractionReader {

	/**
	 * Source of all data loaded by init(); after init() no query method reads it again.
	 */
	ExtractionReader reader; // the wrapped ExtractionReader used as basis for the ExtractionReaderRAM
	Map<String, TermInfo> leadTerm2TermInfo = new HashMap<String, TermInfo>(); // lead-term --> TermInfo
	Map<String, Set<String>> component2leadTerms = new HashMap<String, Set<String>>();// component of lead-term --> terms having this component
	/**
	 * Follow lists are stored exactly as TermInfo.getFollowTerms() returned them, and
	 * getFollowTerms(String) hands out these same lists.
	 */
	Map<String, List<String>> lead2follows = new HashMap<String, List<String>>();
	/**
	 * Running total of follow-list sizes counted while init() loads; getNbFollowTerms() returns it
	 * without rescanning.
	 */
	int nbFollows = 0;
	/**
	 * The component index is built lazily on the first query without a leading or trailing star,
	 * not in init(). Only lead-terms present in leadTerm2TermInfo at that moment are indexed.
	 */
	boolean component2leadTermsBuilt = false;
	Set<String> types = new HashSet<String>();
	
	/**
	 * Builds an ExtractionReaderRAM (need to init() to load the index into memory)
	 * @param reader the wrapped ExtractionReader used as basis for the ExtractionReaderRAM
	 */
	public ExtractionReaderRAM(ExtractionReader reader) {
		this.reader = reader;
		// No IO happens here. Until init() runs, every lookup sees empty maps and returns null, 0
		// or an empty result.
		component2leadTermsBuilt = false;
	}

	/**
	 * Initializes the ExtractionReaderRAM from the info in the wrapped ExtractionReader<br>
	 * (Various Maps are built storing the indexes TermInfo info to save some IO with the
	 * original ExtractionReader we are using as a basis)
	 * 
	 */
	public void init() {
		try {
			// The wrapped reader is opened and closed here. This class's own open() and close()
			// throw UnsupportedOperationException, so init() is the only loading step.
			reader.open();
			Iterator<TermInfo> it = reader.getLeadTermInfos();
			while(it.hasNext()) {
				TermInfo termInfo = it.next();
				// Keyed by form: a later TermInfo with the same form replaces the earlier one.
				this.leadTerm2TermInfo.put(termInfo.getForm(), termInfo);
				this.types.add(termInfo.getType());
				List<String> follows = termInfo.getFollowTerms();
				this.lead2follows.put(termInfo.getForm(), follows);
				this.nbFollows += follows.size();
			}
			reader.close();
		} catch (StorageException e) {
			// The exception is rethrown unchecked, as init() declares no checked exception.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Build the index component-->set(containing lead_term) so we can quickly find all terms containing
	 * specific token(s).
	 */
	void buildComponentIndex() {
		// Each lead-term is filed under every token MorphoUtils.tokenize yields, e.g. "apple pie"
		// goes into the sets for "apple" and for "pie". A repeated token adds the term only once,
		// since the sets are HashSets.
		for(String leadTerm: this.leadTerm2TermInfo.keySet()) {
			for(String comp: MorphoUtils.tokenize(leadTerm)) {
				Set<String> leadTerms = component2leadTerms.get(comp);
				if(leadTerms == null) {
					leadTerms = new HashSet<String>();
					this.component2leadTerms.put(comp, leadTerms);
				}
				leadTerms.add(leadTerm);
			}
		}
		// Set only after the whole loop, so a query never sees a half-built index flagged as
		// ready.
		this.component2leadTermsBuilt = true;
	}
	
	@Override
	public void open() throws StorageException {
		// Loading goes through init(), which drives the wrapped reader's open/close.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isOpen() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void close() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TLAReader getTLAReader() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<String> getTerms() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<TermInfo> getExtractedTermInfos() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLeadTermType(String leadTerm) throws StorageException {
		TermInfo info = this.leadTerm2TermInfo.get(leadTerm);
		if(info != null) {
			return info.getType();
		}
		// Unknown lead-terms give null rather than an exception.
		return null;
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfos() throws StorageException {
		// Iterates the live map values in HashMap order.
		return this.leadTerm2TermInfo.values().iterator();
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(int idoc) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<String> getFollowTerms() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<TermInfo> getFollowTermInfos() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public TermInfo getLeadTermInfo(String leadTermForm) {
		return this.leadTerm2TermInfo.get(leadTermForm);
	}

	@Override
	public TermInfo getFollowTermInfo(String followTermForm) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getTermType(String term) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLeadTerm(String leadTermForm) throws StorageException {
		return this.leadTerm2TermInfo.containsKey(leadTermForm);
	}

	@Override
	public boolean isType(String typeName) throws StorageException {
		return this.types.contains(typeName);
	}

	@Override
	public String getLeadTerm(String followTermForm) throws StorageException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public int getLeadTermNbDoc(String leadTermForm) throws StorageException {
		TermInfo info = this.leadTerm2TermInfo.get(leadTermForm);
		if(info != null) {
			return info.getDocFreq();
		}
		return 0;
	}

	@Override
	public long getLeadTermNbOcc(String termForm) throws StorageException {
		TermInfo info = this.leadTerm2TermInfo.get(termForm);
		if(info != null) {
			return info.getTermFreq();
		}
		return 0;
	}

	@Override
	public List<String> getFollowTerms(String leadTerm) throws StorageException {
		List<String> follows = this.lead2follows.get(leadTerm);
		// An unknown lead-term gives an empty immutable list, never null.
		return follows == null ? Collections.<String>emptyList():follows;
	}

	@Override
	public int getFollowTermNbDoc(String followTermForm) throws StorageException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public int getLeadtermNbDocs(String leadTermForm) throws StorageException {
		TermInfo info = this.leadTerm2TermInfo.get(leadTermForm);
		if(info != null) {
			return info.getDocFreq();
		}
		return 0;
	}

	@Override
	public long getTermNbOcc(String termForm) throws StorageException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public int getTypeNbDoc(String typeName) throws StorageException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public long getTypeNbOcc(String typeName) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public Iterator<String> getTypes() throws StorageException {
		return this.types.iterator();
	}

	@Override
	public Iterator<String> getLeadTermsByType(String typeName) throws StorageException {
		Set<String> terms = new HashSet<String>();
		// Linear scan over every lead-term on each call; no per-type index is kept.
		for(TermInfo termInfo: this.leadTerm2TermInfo.values()) {
			if(termInfo.getType().equals(typeName)) {
				terms.add(termInfo.getForm());
			}
		}
		return terms.iterator();
	}

	@Override
	public int getTermCumulNbDoc(String leadTerm) throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getTermNbDoc() {
		throw new UnsupportedOperationException();		
	}

	@Override
	public long getNbTerms() throws StorageException {
		throw new UnsupportedOperationException();
	}

	@Override
	public long getNbTypes() throws StorageException {
		return this.types.size();
	}

	@Override
	public long getNbLeadTerms() throws StorageException {
		return this.leadTerm2TermInfo.size();
	}

	@Override
	public long getNbFollowTerms() throws StorageException {
		return this.nbFollows;
	}

	@Override
	public int getLeadTermNbDoc() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNbLeadFollowGroups() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setStoragePath(String storagePath) throws StorageException {
		throw new UnsupportedOperationException();
	}

	/**
	 * From a list of words, returns the smallest set of lead-terms containing one of the words
	 * (an empty set if a word is contained in no lead-term)
	 * @param components the words to look up
	 * @return the smallest set of containing lead-terms
	 */
	private Set<String> getMinNbTermComponent(List<String> components)	{
		        
	    int            min = 1;
	    String    minComp = null;
	    Set<String> minTermSet = null;
	    int nbTerms = 0;
	    		
	    for (String comp : components) {
	    	Set<String> leadTerms = this.component2leadTerms.get(comp);
	        if (leadTerms==null || leadTerms.isEmpty())  {
	        	minTermSet=Collections.emptySet();
	        	continue;
	        }

	        nbTerms = leadTerms.size();
	        if (nbTerms <= min) {
	        	minComp = comp;
		        min    = nbTerms;
		        minTermSet = leadTerms;
	        }
	    }

	    return minTermSet;
	}
	
	/**
	 * From the list of words of the wild-card-free part of the descriptor, find and return 
	 * the lead-terms that may contain the wildcard-free part of the descriptor <br>
	 * (check that it has all the components of wf part of descriptor and take if it's the case)
	 * @param components the components of the wf part of the wildcardDescriptor
	 * @return the lead-terms containing all the components
	 */
	private Set<String> getExtendingTerms(List<String> components) {
		// Counts, for each lead-term, how many of the listed components index it. A term is kept
		// only when its count equals components.size(). With [download, music], "download music"
		// counts 2 and is kept, while "music" counts 1 and is dropped.
		Map<String,Integer> term2count = new HashMap<String,Integer>();
		Set<String> result = new HashSet<String>();
		for(String comp: components) {
			Set<String> termSet = this.component2leadTerms.get(comp);
			if(termSet != null) {
				for(String term: termSet) {
					Integer count = term2count.get(term);
					if(count == null) {
						term2count.put(term, 1);
					} else {
						term2count.put(term, count+1);
					}
				}
			}
		}
		for(Map.Entry<String, Integer> entry: term2count.entrySet()) {
			// A component listed twice is counted twice, so ["pie","pie"] still needs a count of
			// 2. An empty list produces no counts and therefore an empty result.
			if(entry.getValue() == components.size()) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
	
	@Override
	/**
	 * Given a wilcard descriptor, search all lead terms that match the descriptor and optionally are of a certain type.
	 * The structures built in RAM are used to speed-up the process of finding the terms that require
	 * less post-filtering.<br>
	 * Several cases<br>
	 *  A) a star at the start or the end of the descriptor<br>
	 *     --> no possible speed-up as we will need to check all the terms (currently regexp on all lead-terms)<br>
	 *  B) otherwise <br>
	 * 		--> use the 'component2leadTerms' to keep only the terms containing ALL the components of the wf part,
	 * 		    then check them with the regexp<br>
	 *   
	 *    	 <br>
	 *  TODO: Find a better way to intersect the sets of words that minimize the number of terms to test<br> 
	 *  TODO: Extend '?' when it is within a word and set of loaded terms is smaller than set of regexp matching terms.
	 */
	public List<TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName) throws StorageException {
		// The wild-card-free form only narrows the candidates; the full regex built from the
		// descriptor value decides each match.
		String wcFreeForm = wildcardDescriptor.getWildCardFreeForm();
		String regexString = WildCardUtils.wildCard2Regex(wildcardDescriptor.getValue());
		Pattern regex = Pattern.compile(regexString);

		List<TermTypePair> matchingTerms = new ArrayList<TermTypePair>();
		
		// A star at either end means a term may contain more tokens, so no component can be
		// required and every lead-term is tested.
		if(wildcardDescriptor.isAStarSTART() || wildcardDescriptor.isAStarEND()) {
			// no speed-up yet, check all lead-terms
		    for(String term: this.leadTerm2TermInfo.keySet()) {
				Matcher m = regex.matcher(term);
				if(m.matches()) {
					String termType = this.getLeadTermType(term);
					// A null typeName disables the type filter.
					if((typeName == null) || (termType.equals(typeName))) {
						matchingTerms.add(new TermTypePair(term, termType));
					}
				}
			}
		} else  {
			// use components to speed up a bit
			if(!component2leadTermsBuilt) {
				// Built on first need, then reused by later queries.
				buildComponentIndex();
			}
			List<String> termComponents = MorphoUtils.tokenize(wcFreeForm);
			// If any component occurs in no lead-term, or the free form has no tokens, this set is
			// empty and no matches are returned.
			Set<String> extendingTerms = getExtendingTerms(termComponents);
		    if(!extendingTerms.isEmpty()) {
			    for(String term: extendingTerms) {
					// Candidates contain every component but not necessarily in order or adjacent,
					// so the regex is still required.
					Matcher m = regex.matcher(term);
					if(m.matches()) {
						String termType = this.getLeadTermType(term);
						if((typeName == null) || (termType.equals(typeName))) {
							matchingTerms.add(new TermTypePair(term, termType));
						}
					}
				}
		    }
		}

		return matchingTerms;	
	}
	

}
