/*
 * Serves read-only queries over a Lucene index stored in the "category" folder under the storage
 * path, where each document describes one category: its id, name and parentId, its comma-separated
 * subcatIds and descriptors, and the literal, rule-literal and wildcard terms used for membership
 * tests. open() or open(IndexWriter) must run before any query, because they set the reader, the
 * merged index fields and the searcher that every method shares. When a writer is supplied,
 * lookups by id or name first call refresh() so that they see uncommitted changes. Readers
 * replaced this way stay open until close(), because iterators handed out earlier still read from
 * them. getCategoryTree builds a category tree recursively, shaped and sorted by a CategoryConfig,
 * and adds each child's totals into its parent's.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.AbstractCategory;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryReader;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReader;
import com.ibm.spss.textanalytics.scoring.DocumentMatchReaderLucene;
import com.ibm.spss.textanalytics.utils.StringUtil;
import com.ibm.spss.textanalytics.utils.WildCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * The reader, indexFields and indexSearcher fields always change together through open or
 * setReader. A method that reads them without calling refresh works on whatever reader was last
 * installed.
 */
public class CategoryReaderLucene
		extends StorageManagerLucene implements CategoryReader{

	/** Create logging instance for the class */
	private static final Logger log = Logger.getLogger(CategoryReaderLucene.class);
	
	/**
	 * Creates both terms enums once, from the indexFields current at construction, so repeated
	 * membership checks reuse them instead of building two new iterators per call as the outer
	 * methods do. A later refresh does not replace them.
	 */
	public class InCategoryFlagsCache{
		TermsEnum ruleLiteralsTermsEnum = null;
		TermsEnum literalsTermsEnum = null;
		public InCategoryFlagsCache() throws StorageException {
			literalsTermsEnum = getLiteralsTermsEnum();
			ruleLiteralsTermsEnum = getRuleLiteralsTermsEnum();
		}
		
		public boolean isInRule(String descriptor) throws StorageException {
			// Wildcards are tested before the exact rule literals. A null enum means the index has
			// no terms in that field, so the answer is false.
			if( matchesWildCard(descriptor)) {
				return true;
			}
			if ( ruleLiteralsTermsEnum != null ){
				return isInTermsEnum(ruleLiteralsTermsEnum, descriptor);
			} else{
				return false;
			}
		}
		public boolean isInCategory(String descriptor) throws StorageException {
			if ( literalsTermsEnum != null ){
				return isInTermsEnum(literalsTermsEnum, descriptor);
			} else{
				return false;
			}
		}
	}
	
	/**
	 * Pairs a stored document with its index doc id, so callers can either read fields or go back
	 * to the index without another lookup.
	 */
	public static class Doc_DocId{
		public Document doc;
		public int docId;
	}
	
	/**
	 * Shared static configuration that getCategories passes to every iterator it creates.
	 */
	public static CategoryConfig defaultConfig = new CategoryConfig();
	private IndexReader  reader = null;
	private Fields indexFields;
	private IndexSearcher indexSearcher;
	/**
	 * Built lazily by compileWildCardRegex. The flag is set only after the wildcard terms have
	 * been enumerated successfully. If the wildcards field is missing, the flag stays false and
	 * every call checks the index again. Once compiled, the pattern is never rebuilt after a
	 * refresh.
	 */
	private Pattern wildCardMatcher = null;
	boolean wildCardMatcherCompiled = false;
	private DocumentMatchReader documentMatchReader = null;
	/**
	 * A non-null writer is what makes refresh() do anything. previousReaders keeps replaced
	 * readers open until close().
	 */
	private IndexWriter nrtWriter = null;
	private List<IndexReader> previousReaders = new ArrayList<IndexReader>();
	
	//PRE_TAGS and POST_TAGS are used to wrap the matching contexts contained in the snippets
	public static final String[] PRE_TAGS = {"{"};
	public static final String[] POST_TAGS = {"}"};
	
    /**
     * Only records the path. open() must follow before any query, since reader, indexFields and
     * indexSearcher start as null.
     */
    public CategoryReaderLucene(String storagePath)
			throws StorageException {
		setStoragePath(storagePath);
	}


	public IndexReader getIndexReader(){
		return reader;
	}
    public IndexSearcher getIndexSearcher(){
    	return indexSearcher;
    }

	@Override
	public void open() throws StorageException {
		// The index is expected in a "category" subfolder of the storage path.
		File dirPath = new File(getStoragePath()+ File.separatorChar + "category");
		Directory directory;
		try {
			directory = FSDirectory.open(dirPath);
			reader = DirectoryReader.open(directory);
			indexFields = MultiFields.getFields(reader);
			if( reader != null){
				indexSearcher = new IndexSearcher(reader);
			}
		} catch (IOException e) {
			throw new StorageException("error while opening " + dirPath + " : " + e);
		}
	}

	/**
	 * Opens a reader that also sees the changes of the given writer that are not yet committed
	 * (a plain open() when the writer is null).
	 */
	public void open(IndexWriter writer) throws StorageException {
		if ( writer == null ){
			open();
			return;
		}
		try {
			nrtWriter = writer;
			// The second argument asks the near-real-time reader to apply the writer's pending
			// deletes, so deleted categories are not seen.
			setReader(DirectoryReader.open(writer, true));
		} catch (IOException e) {
			throw new StorageException("error while opening category reader: " + e);
		}
	}

	/**
	 * Replaces all three shared fields together so that searches, term lookups and stored-field
	 * reads use the same point-in-time view.
	 */
	private void setReader(IndexReader newReader) throws IOException {
		reader = newReader;
		indexFields = MultiFields.getFields(reader);
		indexSearcher = new IndexSearcher(reader);
	}

	/**
	 * Moves to the writer's current state, keeping the previous reader open until close() for
	 * the iterators still reading it.
	 */
	private void refresh() throws StorageException {
		if ( nrtWriter == null ){
			return;
		}
		try {
			// openIfChanged returns null when the writer has nothing new, and the current reader
			// is then kept. The cast holds because both open paths install a DirectoryReader.
			DirectoryReader newReader = DirectoryReader.openIfChanged((DirectoryReader) reader, nrtWriter, true);
			if ( newReader != null ){
				// The old reader is not closed here, because a StorageCategoryIterator or
				// getSubcats iterator created earlier may still be reading from it.
				previousReaders.add(reader);
				setReader(newReader);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void close() throws StorageException {
		try {
			// Closes replaced readers first, then the current one, then any DocumentMatchReader
			// opened for document-count sorts. Clearing nrtWriter makes any later refresh do
			// nothing.
			for ( IndexReader previousReader: previousReaders ){
				previousReader.close();
			}
			previousReaders.clear();
			nrtWriter = null;
			if ( reader != null ){
				reader.close();
			}
			if (documentMatchReader != null ){
				documentMatchReader.close();
			}
		} catch (IOException e) {
			throw new StorageException("error while closing category");
		}
	}
	
	/**
	 * Walks doc ids from 0 to maxDoc-1 of the reader captured at construction, so a later refresh
	 * does not affect it. It returns identity fields only, without descriptors or subcategory ids.
	 */
	private class StorageCategoryIterator implements Iterator<CategoryInfo> {
		
		protected CategoryConfig config = null;
		protected boolean hasNext = false;
		protected int docId = 0;
		Bits liveDocs = null;
		IndexReader reader = null;
		
		StorageCategoryIterator(CategoryConfig config)
				throws StorageException {
			reader = CategoryReaderLucene.this.reader;
			liveDocs = MultiFields.getLiveDocs(reader);
			this.config = config;
		}
		
		@Override
		public boolean hasNext() {
			// A null liveDocs means the segment has no deletions. hasNext moves docId past deleted
			// documents, so next() depends on hasNext having run first; calling next alone can
			// land on a deleted document.
			while ( liveDocs != null && docId < reader.maxDoc() && !liveDocs.get(docId) ){
				docId++; // skip deleted documents
			}
			return docId < reader.maxDoc();
		}

		@Override
		public CategoryInfo next() {
			CategoryInfo storageCategory = null;
			try {
				// On a StorageException the trace is printed and null is returned, but docId still
				// advances, so iteration continues.
				storageCategory = createFromDocId(reader, docId);
			} catch (StorageException e) {
				e.printStackTrace();
			}
			docId++;
			return storageCategory;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Visits live documents whose indexed name term equals subCatName. The first one whose stored
	 * name matches exactly and whose parentId equals catUID is returned as an identity. Returns
	 * null when the term is absent or no candidate has that parent.
	 */
	@Override
	public CategoryInfo getSubcatNamed(String catUID, String subCatName)
			throws StorageException {
	    refresh();
	    try {
        	Bits liveDocs = MultiFields.getLiveDocs(reader);
        	DocsEnum de = MultiFields.getTermDocsEnum(reader, liveDocs, "name", new BytesRef(subCatName));
        	if ( de == null ){
        		return null;
        	}
        	int docId = -1;
    	    while( (docId = de.nextDoc()) != DocsEnum.NO_MORE_DOCS ) {
    	    	Document doc = reader.document(docId);
    	    	String subCatName0 = doc.get("name");
    	    	if ( subCatName0.equals(subCatName)){
    	    		String subcatParentId = doc.get("parentId");
    	    		if ( subcatParentId.equals(catUID)){
    	    			return getCategoryIdentity(doc);
    	    		}
    	    	}
    	    }
        } catch (IOException e) {
			throw new StorageException(e);
		}
		return null;
	}

	@Override
	public List<String> getSubcategoryNames(String catUID)
			throws StorageException {
		// Takes the ordered ids from the parent's stored subcatIds field and resolves each one.
		// Ids with no live document are skipped, so the list can be shorter than subcatIds. It is
		// empty when the parent itself is missing.
		List<String> subcategoryNames = new ArrayList<>();
		CategoryInfo rootCat = getCategory(catUID);
		if ( rootCat != null ){
			for ( String subcatId: rootCat.getSubcatIds() ){
				Doc_DocId doc_docId = getCategoryDoc(subcatId);
				if ( doc_docId != null ){
					Document doc = doc_docId.doc;
					String subCatName = doc.get("name");
					subcategoryNames.add(subCatName);
				}
			}
		}
		return subcategoryNames;
	}

    /**
     * Same search as getSubcatNamed, but through the merged name terms; it assumes the index has a
     * name field. It stops at the first live document whose parentId equals catUID.
     */
    public boolean hasSubcategoryName(String catUID, String categoryName) throws StorageException {
        refresh();
        try {
        	Terms terms = indexFields.terms("name");
        	TermsEnum termsEnum = terms.iterator(null);
        	if ( termsEnum.seekExact(new BytesRef(categoryName)) ) {
        		Bits liveDocs = MultiFields.getLiveDocs(reader);
        		DocsEnum docsEnum = null;
        		DocsEnum subcatDocs = termsEnum.docs(liveDocs, docsEnum);
        		int docId = 0;
        		while( (docId = subcatDocs.nextDoc()) != DocsEnum.NO_MORE_DOCS ) {
        			Document doc = reader.document(docId);
        			if ( doc.get("parentId").equals(catUID) ){
        				return true;
        			}
        		}
        	}
        } catch (IOException e) {
			throw new StorageException(e);
		}
		return false;
   }
    
    /**
     * Same lookup as hasSubcategoryName, returning the matching category's identity instead of
     * true.
     */
    public CategoryInfo getSubcategoryWithName(String catUID, String categoryName) throws StorageException {
        refresh();
        try {
        	Terms terms = indexFields.terms("name");
        	TermsEnum termsEnum = terms.iterator(null);
        	if ( termsEnum.seekExact(new BytesRef(categoryName)) ) {
        		Bits liveDocs = MultiFields.getLiveDocs(reader);
        		DocsEnum docsEnum = null;
        		DocsEnum subcatDocs = termsEnum.docs(liveDocs, docsEnum);
        		int docId = 0;
        		while( (docId = subcatDocs.nextDoc()) != DocsEnum.NO_MORE_DOCS ) {
        			Document doc = reader.document(docId);
        			if ( doc.get("parentId").equals(catUID) ){
        				return getCategoryIdentity(doc);
        			}
        		}
        	}
        } catch (IOException e) {
			throw new StorageException(e);
		}
		return null;
   }

	/**
	 * Yields the distinct indexed terms of the name field in the index's term order. There is no
	 * refresh, and the terms are not filtered by live documents.
	 */
	@Override
	public Iterator<String> getCategoryNames() throws StorageException {
		TermsEnum termsEnum;
		try {
			Terms terms = indexFields.terms("name"); 
			termsEnum = terms.iterator(null);
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return new TermsEnumWrapper(termsEnum);
	}	

	@Override
	public boolean isInCategory(String descriptor)
			throws StorageException {
		// A new enum is built on every call. InCategoryFlagsCache avoids this when many
		// descriptors are tested.
		TermsEnum literalsTermsEnum = getLiteralsTermsEnum();
		if ( literalsTermsEnum != null ){
			return isInTermsEnum(literalsTermsEnum, descriptor);
		} else{
			return false;
		}
	}

	@Override
	public boolean isInRule(String descriptor)
			throws StorageException {
		if( matchesWildCard(descriptor)) {
			return true;
		}
		TermsEnum ruleLiteralsTermsEnum = getRuleLiteralsTermsEnum();
		if ( ruleLiteralsTermsEnum != null ){
			return isInTermsEnum(ruleLiteralsTermsEnum, descriptor);
		} else{
			return false;
		}
	}
	
	/**
	 * Tests against one pattern that ORs every wildcard's regex. For example, two regexes A and B
	 * become "A|B", and matches() requires the whole descriptor to fit one alternative, not just a
	 * substring. If the index has no wildcard terms, the result is false.
	 */
	public boolean matchesWildCard(String descriptor)
			throws StorageException {
		if ( wildCardMatcher == null ){
			if ( wildCardMatcherCompiled ){
				return false;
			}
			compileWildCardRegex();
			if ( wildCardMatcher == null ){
				return false;
			}
		}
		Matcher m = wildCardMatcher.matcher(descriptor);
		
		return m.matches();
	}

	private TermsEnum getLiteralsTermsEnum() throws StorageException {
		try {
			Terms terms = indexFields.terms("literals");
			if ( terms == null ){
				return null;
			}
			return terms.iterator(null);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private TermsEnum getRuleLiteralsTermsEnum() throws StorageException {
		try {
			Terms terms = indexFields.terms("ruleLiterals");
			if ( terms == null ){
				return null;
			}

			return terms.iterator(null);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private TermsEnum getWildcardTermsEnum() throws StorageException {
		try {
			Terms terms = indexFields.terms("wildcards");
			if ( terms == null ){
				return null;
			}

			return terms.iterator(null);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Converts each wildcard term with WildCardUtils and compiles the alternation once. On
	 * IOException the trace is printed and the flag stays false, so the next call tries again.
	 */
	private void compileWildCardRegex() throws StorageException {
		TermsEnum termsEnum = getWildcardTermsEnum();
		if ( termsEnum == null ){
			return;
		}
		List<String> wildCardRegexes = new ArrayList<String>();
		try {
			while( termsEnum.next() != null ){
				String wildCard = termsEnum.term().utf8ToString();
				String wildCardRegex  = WildCardUtils.wildCard2Regex(wildCard);
				wildCardRegexes.add(wildCardRegex);
			}
			if ( !wildCardRegexes.isEmpty() ){
				String wildCardRegexOR = StringUtil.join(wildCardRegexes, "|");
				wildCardMatcher = Pattern.compile(wildCardRegexOR);
			}
			wildCardMatcherCompiled = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Seeks the exact term and then requires at least one live posting, since a term can remain in
	 * the dictionary after its documents are deleted. Live docs are taken from the current reader,
	 * not from the one that produced the enum.
	 */
	public boolean isInTermsEnum(TermsEnum termsEnum, String term){
		try {
			if ( ! termsEnum.seekExact( new BytesRef(term) ) ){
					return false;
			}
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			DocsEnum docsEnum = null;
			DocsEnum mappingDocs = termsEnum.docs(liveDocs, docsEnum);
			if ( mappingDocs.nextDoc() == DocsEnum.NO_MORE_DOCS  ){
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Reads live documents in doc-id order. The counter counts every descriptor, duplicates
	 * included, so the set can hold fewer than maxDescriptors entries. For example, with max 3 and
	 * a first document holding a,b,a, the result is {a,b} once a fourth descriptor is reached.
	 * With max 0 the result is empty.
	 */
	public Set<String> getDescriptors(int maxDescriptors) throws StorageException {
		Set<String> descs = new HashSet<String>();
		Bits liveDocs = MultiFields.getLiveDocs(reader);
		int nbDescriptors = 0;
	    for( int docId = 0; docId < reader.maxDoc(); docId++ ) {
	    	if ( liveDocs == null || liveDocs.get(docId) ){
	    		try {
	    			Document doc = reader.document(docId);
	    			List<String> catDescs = getDescriptors(doc);
	    			for( String desc: catDescs ){
	    				if ( nbDescriptors++ >=  maxDescriptors){
	    					return descs;
	    				} else {
	    					descs.add(desc);
	    				}
	    			}
	    		} catch (IOException e) {
	    			throw new StorageException(e);
	    		}
	    	}
	    }
	    return descs;
	}	
	
	/**
	 * There is no refresh here, so the iterator sees the reader installed at call time.
	 */
	@Override
	public Iterator<CategoryInfo> getCategories() throws StorageException {
		return new StorageCategoryIterator(defaultConfig);
	}
	
	/**
	 * Adds descriptors and subcategory ids to the identity, but not subcategory objects or any
	 * counts.
	 */
	@Override
	public CategoryInfo getCategory(String catUID) throws StorageException{
		Doc_DocId ddid = getCategoryDoc(catUID);
		if ( ddid == null ){
			return null;
		}
		CategoryInfo cat = getCategoryIdentity(ddid.doc);
		cat.setDescriptors(getDescriptors(ddid.doc));
		cat.setSubcatIds(getSubcatIds(ddid.doc));
		return cat;
	}
	
	/**
	 * Builds a slash-separated name path from the top-level ancestor down, for example "A/B" for B
	 * under A under the root. The root itself yields "".
	 */
	@Override
	public String getCategoryPath(String catUID) throws StorageException{
		if ( isRootID(catUID) ){
			return "";
		}
		StringBuilder sb = new StringBuilder();
		getCategoryPathR(catUID, sb);
		return sb.toString();
	}

	// walks up to the root, prepending each ancestor's name
	private void getCategoryPathR(String catUID, StringBuilder sb) throws StorageException{
		Doc_DocId ddid = getCategoryDoc(catUID);
		if ( ddid == null ){
			return;
		}
		CategoryInfo cat = getCategoryIdentity(ddid.doc);
		String parentId = cat.getParentId();
		if ( isRootID(parentId) ){
			sb.insert(0, cat.getName());
		}else{
			sb.insert(0, cat.getName());
			sb.insert(0, '/');
			getCategoryPathR(parentId, sb);
		}
	}

	
	/**
	 * The root category is identified by the fixed id "__ROOT__", and catId must be non-null.
	 */
	public boolean isRootID(String catId){
		return catId.equals("__ROOT__");
	}

	/**
	 * Finds documents containing the exact term fieldValue in fieldName, with no analysis, asks
	 * for every hit, and returns their identities in score order. There is no refresh.
	 */
	public List<CategoryInfo> findCategories(String fieldName, String fieldValue) throws StorageException{
		List<CategoryInfo> foundCategories = new ArrayList<CategoryInfo>();
		
		Query q = new TermQuery(new Term(fieldName,fieldValue));
		try {
			TopDocs hits = indexSearcher.search(q, Integer.MAX_VALUE);
			if ( hits == null ){
				return foundCategories;
			}
			int totalHits = hits.totalHits;
			ScoreDoc[] scoreDocs = hits.scoreDocs;
			for( ScoreDoc scoreDoc: scoreDocs ){
				int docId = scoreDoc.doc;
				if ( docId != DocsEnum.NO_MORE_DOCS ){
					Document doc = reader.document(docId);
					CategoryInfo catStats = getCategoryIdentity(doc);
					foundCategories.add(catStats);
				}
			}
		} catch (IOException e) {
			throw new StorageException("Unable to find: "+e);
		}
		return foundCategories;
	}
	
	/**
	 * Entry point that starts the recursion at depth 0. An unknown catUID yields null.
	 */
	@Override
	public CategoryInfo getCategoryTree( String catUID, CategoryConfig config ) throws StorageException{
		Doc_DocId doc_docId = getCategoryDoc(catUID);
		return getCategoryTree(doc_docId, config, 0);
	}

	public CategoryInfo getCategoryTree( String catUID, CategoryConfig config, int depth ) throws StorageException{
		Doc_DocId doc_docId = getCategoryDoc(catUID);
		return getCategoryTree(doc_docId, config, depth);
	}
	
	/**
	 * Returns null once depth exceeds maxSubcategoryDepth. The caller skips that null, so with a
	 * maximum of 0 only the starting category is built. Each "R" total is the category's own value
	 * plus each child's R value above -1, and a child sets its value only when the matching show
	 * flag is on.
	 */
	public CategoryInfo getCategoryTree( Doc_DocId doc_docId, CategoryConfig config, int depth ) throws StorageException{
		if ( depth > config.maxSubcategoryDepth ){
			return null;
		}
		Comparator<AbstractCategory> comparator = setUpSort(config);
		CategoryInfo cat = null;
		if ( doc_docId != null ){
			cat = getCategoryIdentity(doc_docId.doc);
			if ( !config.showParentId ){
				cat.setParentId(null);
			}
			if ( !config.showId){
				cat.setId(null);
			}
			
			int nbDescriptors = 0;
			int nbDescriptorsR = 0;
			int nbCodes = 0;
			int nbCodesR = 0;
			int nbAnnotations = 0;
			int nbAnnotationsR = 0;
			int nbSubcats = 0;
			int nbSubcatsR = 0;
			// Descriptors are also loaded for document-count sorts, so the category carries them
			// when it is passed to getMatchingDocsForCategory below.
			if ( config.showDescriptors || config.sortField == CategoryConfig.SortField.nbDocsR || config.sortField == CategoryConfig.SortField.nbDocs ){
				List<String> descriptors = getDescriptors(doc_docId.doc);
				cat.setDescriptors(descriptors);
				nbDescriptors = descriptors.size();
			}
			if ( config.showNbDescriptors || config.showNbDescriptorsR ){
				if (  !config.showDescriptors ){
					// otherwise nbDescriptors has been set above
					nbDescriptors = getNbDescriptors(doc_docId.doc);
				}
				assert nbDescriptors >= 0;
				if ( config.showNbDescriptors ){
					cat.setNbDescriptors(nbDescriptors);
				}
			}
			if ( config.sortField == CategoryConfig.SortField.nbDocsR || config.sortField == CategoryConfig.SortField.nbDocs ){
				// Opened lazily on the first document-count sort and kept for later calls. close()
				// releases it. Without scoring results (no docMatch store) the counts stay unknown.
				if ( documentMatchReader == null && new File(getStoragePath(), "docMatch").exists() ){
					documentMatchReader = new DocumentMatchReaderLucene(getStoragePath());
					documentMatchReader.open();
				}
				if ( documentMatchReader != null ) documentMatchReader.getMatchingDocsForCategory(cat);
			}
			if ( config.showNbAnnotationsR ){
				// A category contributes 1 to the annotation or code total when that stored field
				// is non-empty, otherwise 0.
				nbAnnotations  = hasAnnotation(doc_docId.doc) ? 1 : 0;
			}
			if ( config.showNbCodesR ){
				nbCodes = hasCode(doc_docId.doc) ? 1 : 0;
			}
			// Children are read only if some flag needs them. Any recursive total, or showSubcats,
			// needs full recursive trees; showSubcatIds alone needs only each child's identity.
			if ( config.showSubcatIds || config.showSubcats || config.showNbSubcats || 
					config.showNbSubcatsR || config.showNbDescriptorsR || config.showNbAnnotationsR || config.showNbCodesR ){
				List<String> subcatIds = getSubcatIds(doc_docId.doc);
				nbSubcats = subcatIds.size();
				List<CategoryInfo> subcats = new ArrayList<CategoryInfo>(nbSubcats);
				for( String subcatId: subcatIds ){
					CategoryInfo subCat = null;
					if ( config.showSubcats || config.showNbSubcatsR || config.showNbDescriptorsR || config.showNbAnnotationsR || config.showNbCodesR ){
						subCat = getCategoryTree(subcatId, config, depth+1);
					} else {
						assert (config.showSubcatIds);
						subCat = getCategory(subcatId);
					}
					if ( subCat == null ){
						continue;
					}
					subcats.add(subCat);
					// Merges the child's matching document ids into the parent's collection, so
					// the parent's nbDocsR total covers its whole subtree.
					if ( config.sortField == CategoryConfig.SortField.nbDocsR ){ // parent count subcat docs
						cat.getMatchingDocsIds().addAll(subCat.getMatchingDocsIds());
					}
					int subCatNbDescriptorsR = subCat.getNbDescriptorsR();
					if ( subCatNbDescriptorsR > -1 ){
						nbDescriptorsR += subCatNbDescriptorsR;
					}
					int subCatNbAnnotationsR = subCat.getNbAnnotationsR();
					if ( subCatNbAnnotationsR > -1 ){
						nbAnnotationsR += subCatNbAnnotationsR;
					}
					int subCatNbCodesR = subCat.getNbCodesR();
					if ( subCatNbCodesR > -1 ){
						nbCodesR += subCatNbCodesR;
					}
					// Worked example with showNbSubcatsR: leaves report 0, and a child with one
					// leaf reports 1+0=1. A root with two such children reports 2+1+1=4 after
					// nbSubcats is added below.
					int subCatNbSubcatsR = subCat.getNbSubcatsR();
					if ( subCatNbSubcatsR > -1 ){
						nbSubcatsR += subCatNbSubcatsR;
					}
				}
				// Sorting waits until every child is built, because comparators such as
				// BY_NB_DESCRIPTORS_R need the children's totals. The order applies to both
				// subcats and subcatIds.
				if ( comparator != null ){
					Collections.sort(subcats, comparator);
				}
				for( CategoryInfo subCat: subcats ){
					if ( config.showSubcats ){
						cat.addSubcat(subCat);
					}
					if ( config.showSubcatIds ){
						cat.addSubcatId(subCat.getId());
					}
				}
			}
			// nbSubcats counts every id in subcatIds, including children skipped above as missing
			// or too deep.
			nbSubcatsR += nbSubcats;
			if ( config.showNbDescriptorsR ){
				// Reuses nbDescriptors when an earlier branch already computed it, and otherwise
				// counts the descriptors here.
				if ( !config.showDescriptors && !config.showNbDescriptors ){
					nbDescriptorsR += getNbDescriptors(doc_docId.doc);
				} else {
					nbDescriptorsR += nbDescriptors;
				}
				cat.setNbDescriptorsR(nbDescriptorsR);
			}
			if ( config.showNbAnnotationsR ){
				nbAnnotationsR += nbAnnotations;
				cat.setNbAnnotationsR(nbAnnotationsR);
			}
			if ( config.showNbCodesR ){
				nbCodesR += nbCodes;
				cat.setNbCodesR(nbCodesR);
			}
			if ( config.showNbSubcats ){
				cat.setNbSubcats(nbSubcats);
			}
			if ( config.showNbSubcatsR ){
				cat.setNbSubcatsR(nbSubcatsR);
			}
		}
		return cat;
	}

	/**
	 * Collects descendant ids depth-first in pre-order, each child's id followed by all of its
	 * descendants. A child with no document still has its id listed but adds no descendants.
	 */
	public List<String> getSubcatIdsR(Doc_DocId doc_DocId) throws IOException, StorageException{
		List<String> ids = new ArrayList<String>();
		if ( doc_DocId == null ){
			return ids;
		}
		for( String subcatId : getSubcatIds(doc_DocId.doc) ){
			ids.add(subcatId);
			Doc_DocId subcat = getCategoryDoc(subcatId);
			ids.addAll(getSubcatIdsR(subcat));
		}
		return ids;
	}
	
	public boolean hasRootCategory() throws StorageException{
		Doc_DocId doc_docId = getCategoryDoc("__ROOT__");
		return doc_docId != null;
	}
	
	/**
	 * Calls refresh, then returns the first live document, in doc-id order, whose indexed id term
	 * equals catUID. It returns null when none exists.
	 */
	public Doc_DocId getCategoryDoc(String catUID) throws StorageException{
		refresh();
		Bits liveDocs = MultiFields.getLiveDocs(reader);
	    try {
			DocsEnum de = MultiFields.getTermDocsEnum(reader, liveDocs, "id", new BytesRef(catUID));
			if ( de == null ){
				return null;
			}
			int docId = de.nextDoc();
			if ( docId == DocsEnum.NO_MORE_DOCS ){
				return null;
			}
		    Document doc = reader.document(docId);
		    if ( doc == null ){
		    	return null;
		    }	
		    Doc_DocId doc_docId = new Doc_DocId();
		    doc_docId.doc = doc;
		    doc_docId.docId = docId;
		    return doc_docId;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public CategoryInfo getCategoryIdentity(String catUID) throws StorageException {
		Doc_DocId ddid = getCategoryDoc(catUID);
		if ( ddid == null ){
			return null;
		}
		return getCategoryIdentity(ddid.doc);
	}

	/**
	 * Requires stored creationTime and modificationTime fields, since Long.valueOf throws
	 * NumberFormatException on null. nbDescriptorsGenR is optional.
	 */
	public CategoryInfo getCategoryIdentity(Document doc) {
	    String name = doc.get("name");
		CategoryInfo cat = new CategoryInfo(name);
	    cat.setId( doc.get("id"));
	    cat.setParentId( doc.get("parentId"));
	    cat.setAnnotation( doc.get("annotation"));
	    cat.setLabel( doc.get("label"));
	    cat.setCode( doc.get("code"));
	    cat.setCreationTime(  Long.valueOf(doc.get("creationTime")));
	    cat.setModificationTime (  Long.valueOf(doc.get("modificationTime")));
	    String nbDescriptorsGenR = doc.get( "nbDescriptorsGenR");
	    if ( nbDescriptorsGenR != null ){
	    	cat.setNbDescriptorsGenR(Integer.parseInt(nbDescriptorsGenR));
	    }
	    return cat;
	}

	/**
	 * subcatIds and descriptors are stored as comma-separated strings in which commas can be
	 * escaped, and splitWithEscape honours those escapes.
	 */
	public List<String> getSubcatIds(Document doc){
		String subcatIds = doc.get("subcatIds");
		return StringUtil.splitWithEscape(subcatIds, ',');
	}
	
	/**
	 * Counts raw commas plus one, so "a,b,c" gives 3. A missing or empty field gives 0.
	 */
	public int getNbSubcats(Document doc){
		String subcatIds = doc.get("subcatIds");
		if ( subcatIds == null || subcatIds.isEmpty() ){
			return 0;
		} else {
			return StringUtil.count(subcatIds, ',') + 1;
		}
	}

	public List<String> getDescriptors(Document doc){
		String descriptors = doc.get("descriptors");
		return StringUtil.splitWithEscape(descriptors, ',');
	}
  
   public enum ConceptOrTypeInCategoryStatus{
	   IN_RULE, DESCRIPTOR, BOTH, NEITHER
   }
  
   /**
    * Searches descriptors with a term query, or a phrase query when the input contains a space,
    * and looks at the top 10 hits only. A hit whose stored descriptor list contains the exact
    * string counts as DESCRIPTOR. A hit that matched the indexed tokens without an exact
    * descriptor counts as IN_RULE. Seeing both kinds gives BOTH.
    */
   public ConceptOrTypeInCategoryStatus getConcepttOrTypeInCategoryStatus(String termOrType) throws StorageException{
   	Query query = null;
   	int maxHits = 10000;
   	ConceptOrTypeInCategoryStatus status = ConceptOrTypeInCategoryStatus.NEITHER;
   	
   	if ( termOrType.indexOf(" ") < 0 ){
   		Term t = new Term("descriptors", termOrType);
   		query = new TermQuery(t);
   	} else {
   		// use phrasequery
   		List<String> components = StringUtil.splitWithEscape(termOrType, ' ');
   		PhraseQuery phraseQuery = new PhraseQuery();
   		for( String component: components){
   			Term t = new Term("descriptors", component);
   			phraseQuery.add(t);
   		}
   		query = phraseQuery;
   	}

   	try {
   		TopDocs topDocs = indexSearcher.search(query, 10); 
   		if ( topDocs.totalHits == 0 ){
   			return status;
   		}

   		String atStart = "^" + Pattern.quote(termOrType) + ',';
   		String middle  = "," + Pattern.quote(termOrType) + ',';
   		String atEnd   = "," + Pattern.quote(termOrType) + "$";
   		
   		Pattern.compile(atStart + "|" + middle + "|" + atEnd);
   		ScoreDoc[] scoreDocsArray = topDocs.scoreDocs;
   		// For "red car", a hit holding descriptor "red car" moves NEITHER to DESCRIPTOR. A later
   		// hit whose descriptors only contain the phrase inside a longer one moves it to BOTH. Hits
   		// with no stored descriptors change nothing.
   		for (ScoreDoc scoredoc : scoreDocsArray) {
   			if ( status == ConceptOrTypeInCategoryStatus.BOTH ){
   				return status; // can't improve on BOTH
   			}
   			Document doc = indexSearcher.doc(scoredoc.doc);
   			if ( doc == null ){
   				continue;
   			}
   			List<String> descriptors = getDescriptors(doc);
   			if ( !descriptors.isEmpty() ){
   				Set<String> descriptorsSet = new HashSet<String>(descriptors);
   				if ( descriptorsSet.contains(termOrType) ){
   					// prio is 1. BOTH, 2. DESC, 3. INRULE, 4. NONE
   					switch( status ){
   						case NEITHER:
   							status = ConceptOrTypeInCategoryStatus.DESCRIPTOR;
   							break;
   						case IN_RULE:
   							status = ConceptOrTypeInCategoryStatus.BOTH;
   							break;
						default: // nothing to do
   					}
   				} else {
   					// prio is 1. BOTH, 2. DESC, 3. INRULE, 4. NONE
   					switch( status ){
   						case NEITHER:
   							status = ConceptOrTypeInCategoryStatus.IN_RULE;
   							break;
   						case DESCRIPTOR:
   							status = ConceptOrTypeInCategoryStatus.BOTH;
   							break;
						default: // nothing to do
   					}
   				}
   			}
		}
   	} catch (IOException e) {
   		throw new StorageException(e);
   	}
   	return status;
   }

	private boolean hasAnnotation(Document doc){
		String annotation = doc.get("annotation");
		return annotation != null && !annotation.isEmpty();
	}

	private boolean hasCode(Document doc){
		String code = doc.get("code");
		return code != null && !code.isEmpty();
	}

	/**
	 * Wraps the IOException from reading the stored fields as a StorageException for the iterator.
	 */
	private CategoryInfo createFromDocId(IndexReader reader, int docId) throws StorageException {
		try {
			Document doc = reader.document(docId);
			return getCategoryIdentity(doc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	private int getNbDescriptors(Document doc) {
		return getDescriptors(doc).size();
	}

	/**
	 * Any hit of the anchored query built by LuceneUtils means the descriptor is present.
	 * Integer.MAX_VALUE asks for every hit although only the count is read.
	 */
	@Override
	public boolean isDescriptor(Anchor anchor, String descriptor) throws StorageException {
		Query q = LuceneUtils.makeAnchoredQuery(descriptor, anchor, "descriptors");
		try {
			TopDocs hits = indexSearcher.search(q, Integer.MAX_VALUE);
			return hits.totalHits > 0;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	 
	/**
	 * Builds the same term or phrase query as getConcepttOrTypeInCategoryStatus and returns true
	 * on any hit. A phrase appearing inside a longer descriptor therefore also counts.
	 */
	@Deprecated
	public boolean isDescriptor(String descriptor) throws StorageException {
	   	Query query = null;
	   	int maxHits = 10;
	   	ConceptOrTypeInCategoryStatus status = ConceptOrTypeInCategoryStatus.NEITHER;
	   	
	   	if ( descriptor.indexOf(" ") < 0 ){
	   		Term t = new Term("descriptors", descriptor);
	   		query = new TermQuery(t);
	   	} else {
	   		// use phrasequery
	   		List<String> components = StringUtil.splitWithEscape(descriptor, ' ');
	   		PhraseQuery phraseQuery = new PhraseQuery();
	   		for( String component: components){
	   			Term t = new Term("descriptors", component);
	   			phraseQuery.add(t);
	   		}
	   		query = phraseQuery;
	   	}

	   	try {
	   		TopDocs topDocs = indexSearcher.search(query, maxHits);
	   		if ( topDocs.totalHits > 0 ){
	   			return true;
	   		}
		} catch (IOException e) {
	   		throw new StorageException(e);
	   	}
	   	return false;
	}

	/**
	 * Finds children through their parentId postings rather than the parent's stored subcatIds, so
	 * the order is doc-id order. It assumes the index has a parentId field, and there is no
	 * refresh.
	 */
	public List<String> getSubcatIds(String parentId) throws StorageException {
		List<String> subcatIds = new ArrayList<String>();
		try {
			Terms terms = indexFields.terms("parentId");
			TermsEnum termsEnum = terms.iterator(null);
			if ( termsEnum.seekExact(new BytesRef(parentId)) ) {
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum subcatDocs = termsEnum.docs(liveDocs, docsEnum);
				int docId = 0;
				while ( (docId = subcatDocs.nextDoc()) != DocsEnum.NO_MORE_DOCS ){
	        		Document doc = reader.document(docId);
	        		String subCatId = doc.get("id");
	        		subcatIds.add(subCatId);
	        	}
	        }
		} catch (IOException e) {
			throw new StorageException(e);
		}
		return subcatIds;
	}
	
	/**
	 * next() returns null instead of throwing, and remove does nothing.
	 */
	static <T> Iterator<T> emptyIterator() {
		return new Iterator<T>() {
			
			@Override public void remove(){}
			
			@Override public T next() {
				return null;
			}
			
			@Override public boolean hasNext() {
				return false;
			}
		};		
	}

	/**
	 * Returns an empty iterator when no category has this parentId. The returned iterator
	 * advances the postings inside hasNext, so each hasNext call must be followed by exactly one
	 * next; calling hasNext twice in a row skips a subcategory.
	 */
	public Iterator<Doc_DocId> getSubcats(String parentId) throws StorageException {
		try {
			Terms terms = indexFields.terms("parentId");
			if ( terms == null ){
				return emptyIterator();
			}
			TermsEnum termsEnum = terms.iterator(null);
			if ( !termsEnum.seekExact(new BytesRef(parentId)) ) {
				return emptyIterator();
			}
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			DocsEnum docsEnum = null;
			final DocsEnum subcatDocs = termsEnum.docs(liveDocs, docsEnum);
			// Keeps the reader captured at call time, so reads stay consistent even if a later
			// refresh installs a new reader; refresh keeps this one open until close().
			final IndexReader subcatReader = reader;
			return new Iterator<Doc_DocId>() {
				int docId;
				Document doc = null;
				@Override
				public boolean hasNext() {
					try {
						return ( docId = subcatDocs.nextDoc()) != DocsEnum.NO_MORE_DOCS;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
				}
				@Override
				public Doc_DocId next() {
					try {
        				doc = subcatReader.document(docId);
        			} catch (IOException e) {
					e.printStackTrace();
					}
					Doc_DocId doc_docId = new Doc_DocId();
					doc_docId.doc = doc;
					doc_docId.docId = docId;
					return doc_docId;
				}
				
				@Override public void remove(){}
			};
        } catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * SortField.NONE means no sorting at all and yields null. A null sortField falls back to name
	 * order. SortOrder.descending reverses whichever comparator is chosen.
	 */
	private Comparator<AbstractCategory> setUpSort(final CategoryConfig config) {
		CategoryConfig.SortField sortField = config.sortField;
		CategoryConfig.SortOrder sortOrder = config.sortOrder;
		if ( sortField == CategoryConfig.SortField.NONE ){
			return null;
		}
		Comparator<AbstractCategory> comparator = AbstractCategory.BY_NAME;
		if ( sortField == null || sortField == CategoryConfig.SortField.NONE ){
			return comparator;
		}
		comparator = getSortFieldComparator(sortField);
		
		if ( sortOrder == CategoryConfig.SortOrder.descending ){
			comparator = Collections.reverseOrder(comparator);
		}
		
		return comparator;
	}

	/**
	 * A sort field with no case here throws UnsupportedOperationException, which aborts
	 * getCategoryTree before it reads any category.
	 */
	private Comparator<AbstractCategory> getSortFieldComparator(CategoryConfig.SortField sortField) {
		Comparator<AbstractCategory> comparator = null;
		switch( sortField ){
			case name:
				comparator = AbstractCategory.BY_NAME;
				break;
			case nbDescriptorsR:
				comparator = AbstractCategory.BY_NB_DESCRIPTORS_R;
				break;
			case nbDescriptorsGenR:
				comparator = AbstractCategory.BY_NB_DESCRIPTORS_GEN_R;
				break;
			case code:
				comparator = AbstractCategory.BY_CODE;
				break;
			case nbDocs:
				comparator = AbstractCategory.BY_NB_DOCS;
				break;
			case nbDocsR:
				comparator = AbstractCategory.BY_NB_DOCSR;
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return comparator;
	}

}
