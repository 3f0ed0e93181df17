/*
 * Reads a Lucene index in which each document links one lead term (field "leadterm") to its follow
 * terms ("term"), with the lead's type ("leadtermType"), its occurrence count ("leadtermNboccs")
 * and a "type" field. open() must run before any lookup: it opens the reader, caches the merged
 * Fields view and, based on the follow-posting count, either loads every follow term into a set or
 * sets up an LRU cache of follow-to-lead answers. Most lookups seek a value in one field's
 * TermsEnum, take the live documents that contain it, and read another field of those documents
 * from their term vectors. Wildcard and substring searches instead go through a query parser and a
 * lazily created IndexSearcher, and close() drops the reader and searcher.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * This class defines the strategy used when we need to store/retrieve the Lead term mapping, that is an association between a leadterm L and a set of follows F1, .. Fn.
 * It also keeps the type of the leadTerm (LNP, LNEFT, ..) and the nbOccurrences of the leadterm.
 */
public class LeadTermMappingReaderLucene {
	
	protected static final Logger log = Logger.getLogger(LeadTermMappingReaderLucene.class);
	
	/**
	 * Upper bound on the number of entries in the follow-to-lead LRU cache; open() caps the cache
	 * at min(follow count, this value).
	 */
	protected static final int CACHE_MAX_SIZE = 5000000; 
	/**
	 * open() loads the follow-term set only when the follow count is strictly between
	 * MAX_FOLLOW_TERMS_TO_USE_CACHE and this value; it also caps the number of hits returned by
	 * query searches.
	 */
	protected static final int MAX_FOLLOW_TERMS_TO_LOAD_IN_SET = 10000000;
	protected static final int MAX_FOLLOW_TERMS_TO_USE_CACHE = 100000;
	
	protected StorageManagerLucene parent = null;
	protected String dirName = StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME;
	/**
	 * When setDirectory() supplied a directory before open(), it is used as is; otherwise open()
	 * creates an FSDirectory under the storage path.
	 */
	protected Directory directory = null;
	protected DirectoryReader reader = null; // for read only (search) mode only
	/**
	 * Merged view of all segments' fields, filled by open(); every TermsEnum lookup goes through
	 * it, and null is treated as an index with no terms.
	 */
	protected Fields indexFields;
	protected IndexSearcher searcher = null;
	/**
	 * Non-null only when open() chose the set strategy; getLeadTerm() then returns any term not in
	 * this set unchanged without touching the index.
	 */
	protected Set<String> follows = null;
	/**
	 * Non-null only when open() chose the cache strategy; maps each looked-up follow to its lead,
	 * or to itself when no other lead was found.
	 */
	protected Map<String, String> mapFollow2Lead = null;

	public LeadTermMappingReaderLucene(StorageManagerLucene parent) {
		super();
		this.parent = parent;
	}
	public void setDirectory(Directory dir) throws StorageException {
		directory = dir;
	}
	/**
	 * Must be called before any lookup, because the reader and indexFields are read by every other
	 * method.
	 */
	public void open() throws StorageException {
		String path = parent.getStoragePath() + File.separatorChar + dirName;
		try {
			if (directory==null) {
				directory = FSDirectory.open(new File(path));
			}
			setReader(DirectoryReader.open(directory));
			try {
				// Fields must be set before getNbFollowTerms() below, since that count is read
				// through indexFields.
				indexFields = MultiFields.getFields(reader);
			} catch (IOException e) {
				throw new StorageException( "error ... " );
			}
			int nbFollowTerms = (int) getNbFollowTerms();
			log.debug("LeadTermMappingReader: total number of follows is "+nbFollowTerms);
			// Example: 50,000 follows (at most 100,000) or 12,000,000 (at least 10,000,000) take
			// the cache branch, while 500,000 loads the full set.
			if (!(nbFollowTerms <= MAX_FOLLOW_TERMS_TO_USE_CACHE || nbFollowTerms >= MAX_FOLLOW_TERMS_TO_LOAD_IN_SET)) {
				Date date = new Date();
				follows = getFollowTerms();
				log.debug("LeadTermMappingReader: load only real follow terms: "+follows.size()+" completed in "+TimeUtil.getElapsedTime(date));
			} 
			else {
				// Example: 12,000,000 follows give a cache of 5,000,000 entries, and 50,000
				// follows give 50,000.
				final int cache = nbFollowTerms>CACHE_MAX_SIZE? CACHE_MAX_SIZE : nbFollowTerms;
				log.debug("LeadTermMappingReader: use cache of size : "+cache);
				// accessOrder=true makes each get/put move an entry to the end, so
				// removeEldestEntry evicts the least recently used entry once size exceeds the
				// cap; the synchronized wrapper locks each single map call.
				mapFollow2Lead = Collections.synchronizedMap(new LinkedHashMap<String,String>(cache, 0.75f, true) {
						private static final long serialVersionUID = 1L;
						@Override
						protected boolean removeEldestEntry(Map.Entry<String,String> eldest) {
					        return size() > cache;
					    }
				});
			}
		} catch (IOException e) {
			throw new StorageException("error while opening " + path);
		}
		log.debug("LeadTermMapping lucene index opened");
	}
	
	/**
	 * Only the reader and searcher are cleared; the directory, indexFields, follows and
	 * mapFollow2Lead keep their values, and a later open() reuses the same directory.
	 */
	public void close() throws StorageException {
		log.debug("LeadTermMapping lucene index closed");
		try {
			if (reader != null)
				reader.close();
			reader = null;
			searcher = null;
		} catch (IOException e) {
			throw new StorageException("error while closing " + File.separatorChar + StorageManagerLucene.LEADERM_MAPPING_INDEX.DIR_NAME);
		}
	}
	
	public boolean isOpen() {
		return reader != null;	
	}
	
	public void setReader(DirectoryReader reader) {
		this.reader = reader;
	}
	
	public DirectoryReader getReader() {
		return reader;
	}
	
	public Fields getIndexFields() {
		return this.indexFields;
	}
	
	/**
	 * Counts live (non-deleted) documents, one per lead-follow group; getNbLeadAndForcedTerms()
	 * returns the same count.
	 */
	public int getNbLeadFollowGroups(){
		return reader.numDocs();
	}
	
	public long getNbLeadAndForcedTerms() {
		return reader.numDocs();				
	}
	/**
	 * Sums the document frequency of every distinct value in the "term" field, so a follow
	 * appearing in 3 documents counts 3; returns 0 when the field or the index fields are absent.
	 */
	public long getNbFollowTerms() throws StorageException {
		Terms follows = getFollowTerms_Terms();
		try {
			if (follows==null) {
				return 0; 
			}
			return follows.getSumDocFreq(); // not getDocCount()
		} catch (IOException e) { throw new StorageException("error ... "); }
	}
	
	private Terms getFollowTerms_Terms() throws StorageException {
		Terms follows = null;
		try {
			Fields fields = indexFields;
			if (fields==null) {
				return null;
			}
			follows =  fields.terms("term");
		} catch (IOException e) { throw new StorageException("error ... "); }
		return follows;
	}
	/**
	 * Iterates the distinct values of the "term" field across the whole index; the set is presized
	 * with the posting count, which is at least the number of distinct values.
	 */
	public Set<String> getFollowTerms() throws StorageException {
		int nbfollowterms = (int) getNbFollowTerms();
		Set<String> followTerms = new HashSet<String>(nbfollowterms); 
		Terms follows = getFollowTerms_Terms();
		try {
			if (follows!=null) {
				TermsEnum followEnum = follows.iterator(null);
				BytesRef follow;
				while ((follow=followEnum.next())!=null) {
					followTerms.add(follow.utf8ToString());
				}
			}
		} catch (IOException e) { throw new StorageException("error ... "); }

		return followTerms;
	}
	
	/**
	 * Takes the first live document whose "leadterm" matches and returns the first value in its
	 * "leadtermType" term vector; logs a warning and returns null when the lead, a live document
	 * or a type is missing.
	 */
	public String getLeadTermType(String leadTerm) throws StorageException {
		try {
			TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
			if (leadTermsEnum.seekExact(new BytesRef(leadTerm))) {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum  mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);
				int docId;
				if ((docId=mappingDocs.nextDoc())!= DocsEnum.NO_MORE_DOCS) {
					// use reader.document(docId).get("leadtermType"); if the info is not in vector
					
					Terms lt= reader.getTermVector(docId, "leadtermType");
					TermsEnum typeNames = lt.iterator(null);
					BytesRef typeName;
					if ( (typeName = typeNames.next()) != null) {
						return typeName.utf8ToString();
					}
					else {
						log.warn("no type in leadterm mapping for \""+leadTerm+'"');
					}
					
				}
				else {
					log.warn("no entry found in leadterm mapping for \""+leadTerm+'"');
				}
			}
			else {
				log.warn("no entry found in leadterm mapping for \""+leadTerm+'"');
			}
		} catch (IOException e) { throw new StorageException("error ... "); }
		return null;
	}
	
	/**
	 * Same lookup as getLeadTermType() but reads the "leadtermNboccs" term vector and parses its
	 * first value as an int; returns -1 when the lead or the value is missing.
	 */
	public int getLeadTermNboccs(String leadTerm) throws StorageException {
		try {
			TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
			if (leadTermsEnum.seekExact(new BytesRef(leadTerm))){
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum  docs = leadTermsEnum.docs(liveDocs, docsEnum);
				int docId;
				if ((docId=docs.nextDoc())!= DocsEnum.NO_MORE_DOCS) {
					
					Terms lt = reader.getTermVector(docId, "leadtermNboccs");
					TermsEnum typeNames = lt.iterator(null);
					BytesRef nboocs;
					if ((nboocs = typeNames.next()) != null) {
						return Integer.parseInt(nboocs.utf8ToString());
					}
					else {
						log.debug("no nboccs in leadterm mapping for \""+leadTerm+'"');
					}
					
				}
				else {
					log.debug("no entry found in leadterm mapping for \""+leadTerm+'"');
				}
			}
			else {
				log.debug("no entry found in leadterm mapping for \""+leadTerm+'"');
			}
		} catch (IOException e) { throw new StorageException("error ... "); }
		return -1;
	}

	/**
	 * Finds the first live document whose "term" field contains termForm and returns the first
	 * value of its "type" term vector, or null if none is found.
	 */
	public String getTermType(String termForm) throws StorageException  {
		String stype = null;
		try {
			TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byFollow();
			if (leadTermsEnum.seekExact(new BytesRef(termForm))){
				
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum  mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);
				int docId;
				if ((docId=mappingDocs.nextDoc())!= DocsEnum.NO_MORE_DOCS) {
					Terms lt = reader.getTermVector(docId, "type");
					TermsEnum typeEnum = lt.iterator(null);
					BytesRef typeForm;
					if ((typeForm = typeEnum.next()) != null) {
						stype = typeForm.utf8ToString();
					}
				}
			}
		} catch (IOException e) { throw new StorageException("error ... "); }
		return stype;
	}
	
	
	// return term if it is a leadterm 
	public String getLeadTerm(String followTerm) throws StorageException {
		// check if the term is in the follows
		if (follows!=null && !follows.contains(followTerm)) 
			return followTerm;		
		
		// check if the term is already in the map
		if (mapFollow2Lead!=null && mapFollow2Lead.containsKey(followTerm))
			return mapFollow2Lead.get(followTerm);
		
		// The index is consulted only after the set and cache checks fail; a missing "term" field
		// means there are no follows, so the term is its own lead.
		TermsEnum followTermEnum = getLeadFollowMapTermsEnum_byFollow();
		if (followTermEnum==null) {
			return followTerm;
		}
		try {
			if (followTermEnum.seekExact(new BytesRef(followTerm))) {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum  followDocs = followTermEnum.docs(liveDocs, docsEnum);
				int docId;
				// Documents are scanned in id order, and the first one whose lead differs from
				// followTerm gives the answer; documents where the term is its own lead are
				// skipped.
				while ((docId=followDocs.nextDoc())!= DocsEnum.NO_MORE_DOCS) {
					// get termVector on "leadterm" term enum
					Terms lt = reader.getTermVector(docId, "leadterm");
					TermsEnum leads = lt.iterator(null);
					BytesRef leadForm;
					if ((leadForm = leads.next()) != null) {
						String sLeadForm = leadForm.utf8ToString();
						// Example: "cars" in a document whose lead is "car" returns "car" and
						// caches cars→car, while "car" found only in its own group falls through
						// and caches car→car.
						if (!sLeadForm.equals(followTerm)) {
							// must check that "term" != "leadterm"  and term might be an astart or word*, etc.
							if (mapFollow2Lead!=null)
								mapFollow2Lead.put(followTerm, sLeadForm);
							return sLeadForm;
						}
					}
				}
			}
		} catch (IOException e) { throw new StorageException("error ... "); }
		// Caching the identity result lets repeated lookups of lead terms or unknown terms skip
		// the index.
		if (mapFollow2Lead!=null)
			mapFollow2Lead.put(followTerm, followTerm);
		return followTerm; 
	}

	/**
	 * Collects the "term" term vectors of every live document whose lead is leadTerm, leaving out
	 * the lead itself; a follow present in two such documents appears twice.
	 */
	public List<String> getFollowTerms(String leadTerm) throws StorageException {
		List<String> followTermsList = null;
		try {
			TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
			if (leadTermsEnum.seekExact(new BytesRef(leadTerm))) {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum  mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);
				int docId;
				while ((docId=mappingDocs.nextDoc())!= DocsEnum.NO_MORE_DOCS) {
					// get termVector on "term" term enum
					Terms lt = reader.getTermVector(docId, "term");
					if (lt != null) {
						TermsEnum follows = lt.iterator(null);
						BytesRef followForm;
						// Follows are "variants" too ! A follow might be equal to a lead, but there are diff indexes for lead and follow terms	
						while ((followForm = follows.next()) != null) {
							String followTermForm = followForm.utf8ToString();			
							if (!followTermForm.equals(leadTerm))  {
								if (followTermsList == null)				
									followTermsList = new ArrayList<String>();
								followTermsList.add(followTermForm);
							}
						}
					}							
				}
			}
		} catch (IOException e) { throw new StorageException("error ... "); }
		// The empty result is Collections.emptyList(), which cannot be modified, while a non-empty
		// result is a new ArrayList.
		return (followTermsList==null)? Collections.<String>emptyList() : followTermsList;
	}

	/**
	 * Mutable holder of a term and its type name; toString prints both.
	 */
	public static class TermTypePair  {
		String term ;
		String type ;
		public TermTypePair(String term, String type) {
			super();
			this.term = term;
			this.type = type;
		}
		public String getTerm() {
			return term;
		}
		public void setTerm(String term) {
			this.term = term;
		}
		public String getType() {
			return type;
		}
		public void setType(String type) {
			this.type = type;
		}
		public String toString() {
			return "[term="+term+", type="+type+"]";
		}
	}
	
	public static class TermTypePairWithDocIndex extends TermTypePair {
		/**
		 * Lucene document id the pair was read from; -1 only if never set.
		 */
		int docIndex = -1; // store index of doc
		public TermTypePairWithDocIndex(String term, String type, int docIndex) {
			super(term,type);
			this.docIndex = docIndex;
		}
		public int getDocIndex() {
			return docIndex;
		}
		public void setDocIndex(int docIndex) {
			this.docIndex = docIndex;
		}
	}
	
	// iterator on the leadterms
	public Iterator<TermTypePairWithDocIndex> getLeadTermTypePairs() {
		return getLeadTermTypePairs(0);
	}
	
	/**
	 * The iterator walks document ids from startIndex up to maxDoc(), reading the stored
	 * "leadterm" and "leadtermType" fields; hasNext() must be called before each next(), because
	 * only hasNext() skips deleted documents.
	 */
	public Iterator<TermTypePairWithDocIndex> getLeadTermTypePairs(int startIndex) {
		Iterator<TermTypePairWithDocIndex> termIter = new Iterator<TermTypePairWithDocIndex>() {
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			int i=startIndex;
			@Override
			public boolean hasNext() {
				if (liveDocs != null) {
					// A null liveDocs means the index has no deletions, so every id below maxDoc()
					// is returned.
					while (i<reader.maxDoc() && ! liveDocs.get(i)) { ++i; }
				}
				return i < reader.maxDoc();
			}
			
			@Override
			public TermTypePairWithDocIndex next() {
				try {
					// The post-increment moves past the document just read, which is why the
					// returned pair records i-1; an IOException yields a null element.
					Document doc = reader.document(i++);
					String leadTerm = doc.get("leadterm");
					String typeName = doc.get("leadtermType");
					return new TermTypePairWithDocIndex(leadTerm,typeName,i-1);
				} catch (IOException e) {
					return null;
				}
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		}; 
		return termIter;		
	}
	
	/**
	 * Returns null when document i is deleted or cannot be read; reads the same stored fields as
	 * the iterator above.
	 */
	public TermTypePairWithDocIndex getLeadTermTypePair(int i) {
		try {
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			// no live docs bits means no deleted documents
			if (liveDocs == null || liveDocs.get(i)) {
				Document doc = reader.document(i);
				String leadTerm = doc.get("leadterm");
				String typeName = doc.get("leadtermType");
				return new TermTypePairWithDocIndex(leadTerm,typeName,i);			
			}
		} catch (IOException e) { e.printStackTrace();}
		return null;
	}
	
	
	/**
	 * Seeks typeName in "leadtermType" and, for each live document with that type, adds every
	 * value of its "leadterm" term vector; returns an empty immutable list when there are none.
	 */
	public List<String> getLeadTermsByType(String typeName) throws StorageException {
		List<String> leadTerms = null;
		try {
			TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
			if (leadTermsEnum.seekExact(new BytesRef(typeName))) {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum  mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);
				int docId;
				while ((docId=mappingDocs.nextDoc())!= DocsEnum.NO_MORE_DOCS) {
					// get termVector on "leadterm" term enum
					Terms lt = reader.getTermVector(docId, "leadterm");
					if (lt != null) {
						TermsEnum leads = lt.iterator(null);
						BytesRef leadForm;
						while ((leadForm = leads.next()) != null) {
							String leadTermForm = leadForm.utf8ToString();						
							if (leadTerms == null)				
								leadTerms = new ArrayList<String>();
							leadTerms.add(leadTermForm);
						}
					}							
				}
			}
		} catch (IOException e) { throw new StorageException("error ... "); }
		return (leadTerms==null)? Collections.<String>emptyList() : leadTerms;
	}
	
	
	/**
	 * Counts live documents per listed type and sums the counts, so a type listed twice is counted
	 * twice; types absent from the index add nothing.
	 */
	public long getNbLeadTermsHavingType(List<String> typeNames) throws StorageException {
		log.info("starting getNbLeadTermsHavingType with "+typeNames);
		long result=0;
		try {
			TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLeadTermType();
			// A single TermsEnum is reused, since seekExact repositions it for each type name.
			for (String typeName : typeNames) {
				if (leadTermsEnum.seekExact(new BytesRef(typeName))) {
					Bits liveDocs = MultiFields.getLiveDocs(reader);
					DocsEnum docsEnum = null;
					DocsEnum  mappingDocs = leadTermsEnum.docs(liveDocs, docsEnum);
					while (mappingDocs.nextDoc()!= DocsEnum.NO_MORE_DOCS) {
						result++;			
					}
				}
			}
		} catch (IOException e) { throw new StorageException("error ... "); }
		log.info("getNbLeadTermsHavingType completed. returns: "+result);
		return result; 
	}
	
	public Iterator<String> getLeadTerms() {
		
		// hasNext() itself advances this enum, so it must be called exactly once before each
		// next(): a second call skips a term, and next() without hasNext() repeats the current
		// one.
		final TermsEnum leadTermsEnum = getLeadFollowMapTermsEnum_byLead();
		
		Iterator<String> termIter = new Iterator<String>() {
			@Override
			public boolean hasNext() {
				boolean hasNext = false;
				try {
					// An IOException is printed and treated as the end of the iteration; remove()
					// below does nothing.
					hasNext = leadTermsEnum.next()!=null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return hasNext;
			}

			@Override
			public String next() {
				String term = null;
				try {
					term = leadTermsEnum.term().utf8ToString();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return term;
			}
			@Override
			public void remove() {
			}
		}; 
		return termIter;		
	}
	
	// lucene index leadfollowmap must be open
	// call open() and close() methods to highest level
	public HashMap<String, ArrayList<String>> getLeadFollowsNbOccsThreshold(int nbOccsThreshold) throws StorageException {
		// Maps each lead type to a flat list made of each qualifying lead followed by its follows,
		// for example "LNP" → [car, cars, bank, banks]; the keys come from getLeadTermType(), so a
		// null type becomes a null key.
		HashMap<String, ArrayList<String>> lTypeLeadFollowTerms = new HashMap<String, ArrayList<String>>();
		final Iterator<String> itLeadTerm = getLeadTerms();
		String leadterm;
		ArrayList<String> current;
		while(itLeadTerm.hasNext()){
			leadterm = itLeadTerm.next();
			int nboccs = getLeadTermNboccs(leadterm);
			String typeName = getLeadTermType(leadterm);
			// Leads with no stored count get -1 from getLeadTermNboccs(), so they are kept only
			// when the threshold is -1 or lower.
			if(nboccs>=nbOccsThreshold){
				current = null;
				if(lTypeLeadFollowTerms.containsKey(typeName)){
					current = lTypeLeadFollowTerms.get(typeName);
				}else{
					current = new ArrayList<String>();
					lTypeLeadFollowTerms.put(typeName, current);
				}
				current.add(leadterm);
				final List<String> follows = getFollowTerms(leadterm);
				for (final String follow : follows) {
					current.add(follow);
				}
			}
		}
		return lTypeLeadFollowTerms;		
	}
	
	/**
	 * These three helpers return an unpositioned TermsEnum over one field, or null when the field
	 * does not exist.
	 */
	TermsEnum getLeadFollowMapTermsEnum_byFollow() {
		return getLeadFollowMapTermsEnum("term");
	}
	
	TermsEnum getLeadFollowMapTermsEnum_byLead() {
		return getLeadFollowMapTermsEnum("leadterm");
	}
	
	TermsEnum getLeadFollowMapTermsEnum_byLeadTermType() {
		return getLeadFollowMapTermsEnum("leadtermType");	
	}

	private TermsEnum getLeadFollowMapTermsEnum(String field) {
		return getTermsEnum(getIndexFields(), field);
	}
		
	/**
	 * Returns null when fields is null, the field has no terms, or an IOException occurs (the
	 * exception is printed).
	 */
	private TermsEnum getTermsEnum(Fields fields, String field) {
		Terms terms;
		try {
			if (fields == null) {
				return null;
			}
			terms = fields.terms(field);
			if (terms==null) {
				return null;
			}
			final TermsEnum iterator = terms.iterator(null);
			return iterator;
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return null;
	}

	
	/**
	 * Each hit is returned as a pair of its lead and the lead's type, with at most
	 * MAX_FOLLOW_TERMS_TO_LOAD_IN_SET hits.
	 */
	public List<TermTypePair> getLeadTermsWhichContainString(String substring, String typeName) throws StorageException {
		// Matches leads containing substring anywhere in the default leadterm field. For example,
		// "ab" with type "LNP" gives "*ab* AND leadtermType:LNP".
		// Query syntax in substring is escaped here, all but '"', which parseQueryString escapes.
		String queryString = "*"+StringUtil.escape(substring, "\\+-!():^[]{}~*?|&/ \t")+"*";
		// A null or empty typeName adds no type clause, so leads of all types match; the type name
		// is appended without escaping.
		if(typeName!=null&&!typeName.isEmpty())
			queryString = queryString+" AND leadtermType:"+typeName; 
		try {
			Query query = parseQueryString(queryString);
			return getQueryResult(query, MAX_FOLLOW_TERMS_TO_LOAD_IN_SET);
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
		catch (ParseException e) {
			throw new StorageException(e);
		}
	}

	
	/**
	 * Builds the pattern with makePrefixQueryFromWildCardDescriptor(), then filters and searches
	 * the same way as getLeadTermsWhichContainString().
	 */
	public List<TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName) throws StorageException {
		String queryString = makePrefixQueryFromWildCardDescriptor(wildcardDescriptor); ;
		if(typeName!=null&&!typeName.isEmpty())
			queryString = queryString+" AND leadtermType:"+typeName; 	
		try {
			Query query = parseQueryString(queryString);
			return getQueryResult(query, MAX_FOLLOW_TERMS_TO_LOAD_IN_SET);
		} catch (IOException e) {
			throw new StorageException("error ... ");
		}
		catch (ParseException e) {
			throw new StorageException(e);
		}
	}


	private Query parseQueryString(String queryString) throws ParseException {
		// Escaping '"' over the whole string means quotes in the input are matched literally
		// instead of starting a phrase.
		String escapedQueryString = StringUtil.escape(queryString,'"'); 
		// Unqualified clauses search "leadterm", and WhitespaceAnalyzer splits only on whitespace,
		// so terms are matched with their case as given.
		QueryParser myParser = new QueryParser(StorageManagerLucene.LUCENE_VERSION, "leadterm", new  WhitespaceAnalyzer(StorageManagerLucene.LUCENE_VERSION));
		// Needed because the substring queries begin with '*', which the classic parser rejects by
		// default.
		myParser.setAllowLeadingWildcard(true);
		Query query = myParser.parse(escapedQueryString);
		return query;
	}
	/**
	 * Takes the top maxResults hits by score, reads the lead from the stored "leadterm" field, and
	 * takes the first value of the "leadtermType" term vector as the type, or "" when it has none.
	 */
	protected List<TermTypePair> getQueryResult(Query query, int maxResults) throws IOException {
		List<TermTypePair> leadTerms = new ArrayList<TermTypePair>();

		ensureSearcher();
		
		TopDocs topDocs = searcher.search(query, maxResults);
		ScoreDoc[] hits =topDocs.scoreDocs; 
		for (int i=0; i<hits.length; ++i) {
			ScoreDoc scoreDoc = hits[i];
			int docId = scoreDoc.doc; 
			Document doc = searcher.doc(docId);
			String leadTerm = doc.get("leadterm");
			Terms lt= reader.getTermVector(docId, "leadtermType");
			TermsEnum typeNames = lt.iterator(null);
			BytesRef typeName;
			String leadTermType = "";
			if ((typeName = typeNames.next()) != null) {
				leadTermType = typeName.utf8ToString();
			}
			leadTerms.add(new TermTypePair(leadTerm,leadTermType));
		}
		return leadTerms;
	}
	/**
	 * The searcher is created once per open reader; close() sets it to null, so the next search
	 * after reopening builds one on the new reader.
	 */
	private void ensureSearcher() {
		if (searcher ==null) {
			searcher = new IndexSearcher(reader);
		}
	}
	/**
	 * Turns a wildcard descriptor into a query pattern: for example, free form "bank" with a start
	 * star and an end star gives "*bank*", and with only an end star gives "bank*".
	 */
	private String makePrefixQueryFromWildCardDescriptor(
			DescriptorExpr wc) {

		assert(wc.isWildCard());
		String wildCardFreeForm = wc.getWildCardFreeForm();
		String exp = wildCardFreeForm;
		if (wc.isWStarEND() || wc.isAStarEND()) {
			exp += '*'; 
		}
		if (wc.isWStarSTART() || wc.isAStarSTART()) {
			exp = '*' + exp; 
		}
		return exp;
	}
}
