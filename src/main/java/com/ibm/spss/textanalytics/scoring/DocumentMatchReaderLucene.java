package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Reads document matches written by {@link DocumentMatchWriterLucene}.
 */

public class DocumentMatchReaderLucene extends StorageManagerLucene implements DocumentMatchReader
{
	/**
	 * Stays null until open() succeeds; close() checks for null, so closing an unopened reader
	 * does nothing.
	 */
	private IndexReader reader = null;
	private Fields indexFields;
	private IndexSearcher indexSearcher;
	private String dirname = "docMatch";

/*
 * Stores state for an in category flag calculation which allows the TLs and categories to be searched one at a time
 */
	public class InCategoryFlagsCache
	{
		/**
		 * Both enums are fetched once in the constructor and reused for every lookup, so repeated
		 * status checks avoid re-reading the field terms. Either may be null when the index has no
		 * such field, and getMatchStatus then answers NONE.
		 */
		TermsEnum tlMatchesTermsEnum = null;
		TermsEnum termMatchesEnum = null;

		public InCategoryFlagsCache() throws StorageException
		{
			termMatchesEnum = getTermMatchesEnum();
			tlMatchesTermsEnum = getTLMatchesEnum();
		}

		/**
		 * Returns whether and how this textlink is used within the task
		 */
		public MatchStatus getTLMatchStatus(String textLink) throws StorageException
		{
			// Lookups are made on the bracketed form, so "abc" is searched as "[abc]". An empty
			// textLink throws, because the bracket check reads charAt(0).
			if (!isConceptPatternWrappedInBrackets(textLink))
				textLink = wrapConceptPatterninBrackets(textLink);
			return getMatchStatus(tlMatchesTermsEnum, textLink);
		}

		/**
		 * Returns whether and how this term is used within the task
		 */
		public MatchStatus getTermMatchStatus(String textLink) throws StorageException
		{
			return getMatchStatus(termMatchesEnum, textLink);
		}
	}

/**
 * Tells whether a TL or term is used in categories, in rules, in both, or in neither.
 */
	public enum MatchStatus
	{
		IN_RULE, IN_CATEGORY, BOTH, NONE
	};

	/**
	 * Construct a reader from the given path
	 */
	public DocumentMatchReaderLucene(String storagePath) throws StorageException
	{
		setStoragePath(storagePath);
	}

	@Override
	public void close() throws StorageException
	{
		try
		{
			if (reader != null)
				reader.close();
		}
		catch (IOException e)
		{
			throw new StorageException("error while closing " + dirname);
		}
	}

	@Override
	public void open() throws StorageException
	{
		// Same subdirectory name that DocumentMatchWriterLucene uses by default, so both sides
		// agree on where the index lives.
		File dirPath = new File(getStoragePath() + File.separatorChar + dirname);
		try
		{
			Directory directory = FSDirectory.open(dirPath);
			reader = DirectoryReader.open(directory);
			// Merged view over all segments, so a single seekExact sees terms from the whole
			// index.
			indexFields = MultiFields.getFields(reader);
			if (reader != null)
				indexSearcher = new IndexSearcher(reader);
		}
		catch (IOException e)
		{
			throw new StorageException("error while opening " + dirPath);
		}
	}

	@Override
	public boolean isOpen()
	{
		return false;
	}

	@Override
	public void ensureOpen() throws StorageException
	{

	}

	/**
	 * Get document IDs for a descriptor
	 */
	@Override
	public List<String> getDocIdsForDescriptor(String descId) throws StorageException
	{
		return getDocIds(false, descId);
	}

	private List<String> getDocIds(boolean isCat, String catIdOrDesc) throws StorageException
	{
		List<String> results = new ArrayList<>();
		try
		{
			// Null when no indexed document has this field, which yields an empty list rather than
			// an error.
			Terms terms = indexFields.terms(isCat ? "catId" : "desc");
			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator(null);
			// Exact whole-term match with no prefix or case folding. The writer stores these
			// fields as single untokenized terms.
			if (termsEnum.seekExact(new BytesRef(catIdOrDesc)))
			{
				// Deleted documents are left out; a null result means there are no deletions, and
				// docs() then treats every document as live.
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					// One entry per matching index document, so a docid written twice for the same
					// key appears twice.
					Document d = reader.document(docNum);
					results.add(d.get("docid"));
				}
			}
			return results;
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public List<String> getCatIds() throws StorageException
	{
		List<String> results = new ArrayList<>();
		try
		{
			Terms terms = indexFields.terms("catId");
			if (terms == null)
				return results;
			TermsEnum termsEnum = terms.iterator(null);
			BytesRef text;
			// Terms come back in sorted byte order, and each distinct catId appears once however
			// many documents carry it.
			while ((text = termsEnum.next()) != null) {
				results.add(text.utf8ToString());
			}

			return results;
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public List<DocMatchInfo> getDocMatchesForDescriptor(String descId) throws StorageException
	{
		return getDocMatches(false, descId);
	}

	@Override
	public List<DocMatchInfo> getDocMatchesForCategory(String catId) throws StorageException
	{
		return getDocMatches(true, catId);
	}

	private List<DocMatchInfo> getDocMatches(boolean isCat, String descOrCatId) throws StorageException
	{
		// true -> cat id
		List<DocMatchInfo> results = new ArrayList<>();
		if (descOrCatId == null || descOrCatId.isEmpty())
		{
			int i = 1;
		}

		try
		{
			String descOrCatIdField = isCat ? "catId" : "desc";
			Terms terms = indexFields.terms(descOrCatIdField);
			if (terms == null)
				return results;

			TermsEnum termsEnum = terms.iterator(null);
			if (termsEnum.seekExact(new BytesRef(descOrCatId)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docNum);
					String docId = d.get("docid");
					// Term and TL lists come from this index document's term vectors, not from the
					// stored joined string.
					DocMatchInfo docMatch = new DocMatchInfo(docId,
					                                         getTermMatches(docNum),
					                                         getTLMatches(docNum));
					results.add(docMatch);
				}
			}
			return results;
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	/**
	 * Return the list of term matches stored in the term matches field
	 */
	private List<String> getTermMatches(int docNum) throws IOException
	{
		return getMatches(docNum, "matchTerms");
	}

	/**
	 * Return the list of TL matches stored in the TL matches field
	 */
	private List<String> getTLMatches(int docNum) throws IOException
	{
		return getMatches(docNum, "matchTLs");
	}

	/**
	 * Return the list of matches stored in the field fieldName
	 */
	private List<String> getMatches(int docId, String fieldName) throws IOException
	{
		List<String> result = new ArrayList<>();
		// Null when this document has no term vector for the field; the result is then empty.
		// Terms come sorted, each distinct value once.
		Terms matches = reader.getTermVector(docId, fieldName);
		if (matches != null)
		{
			TermsEnum termsEnum = matches.iterator(null);
			BytesRef match;
			while ((match = termsEnum.next()) != null)
				result.add(match.utf8ToString());
		}

		return result;
	}



	@Override
	public int getMatchingDocsForCategory(CategoryInfo category) throws StorageException
	{
		// Each descriptor's own hit count is recorded before its ids are merged into the category.
		// NbDocs and the return value both use the merged id collection's size.
		for (String descriptor : category.getDescriptors())
		{
			List<String> docIdsForDescriptor = getDocIdsForDescriptor(descriptor);
			category.addDescriptorNbMatches(docIdsForDescriptor.size());
			category.addMatchingDocsIds(docIdsForDescriptor);
		}
		// "NbDocs" is the same as "Matching Docs Ids".
		category.setNbDocs(category.getMatchingDocsIds().size());

		return category.getMatchingDocsIds().size();
	}

	@Override
	public List<String> getDocIdsForCategory(String catId) throws StorageException
	{
		return getDocIds(true, catId);
	}

	@Override
	public List<String> getDescsForDoc(String docId) throws StorageException
	{
		return null;
	}

	@Override
	public List<String> getCatIdsForDoc(String docId) throws StorageException
	{
		return getCatOrDescIds(true, docId);
	}

	@Override
	public List<CatIdWithPath> getCatIdWithPathsForDoc(String docId) throws StorageException {
		
		List<CatIdWithPath> results = new ArrayList<CatIdWithPath>();
		 
		try
		{
			// The docid term leads to every index document written for that id, one per category
			// or descriptor. Descriptor entries have no catId and are skipped below.
			Terms terms = indexFields.terms("docid");
			TermsEnum termsEnum = terms.iterator(null);
			if (termsEnum.seekExact(new BytesRef(docId)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docNum);
					String catId = d.get("catId");
					if (catId != null && !catId.isEmpty()) {
						String catPath = d.get("catPath");
						results.add(new CatIdWithPath(catId, catPath));
					}
				}
			}
			return results;
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	@Override
	public List<String> getDescriptorsForDoc(String docId) throws StorageException
	{
		return getCatOrDescIds(false, docId);
	}

	private List<String> getCatOrDescIds(boolean isCat, String docId) throws StorageException
	{
		List<String> results = new ArrayList<>();
		try
		{
			Terms terms = indexFields.terms("docid");
			TermsEnum termsEnum = terms.iterator(null);
			if (termsEnum.seekExact(new BytesRef(docId)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docNum);
					// Index documents of the other kind lack this field, so they are skipped.
					String id = d.get(isCat ? "catId" : "desc");
					if (id != null)
						results.add(id);
				}
			}
			return results;
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	/**
	 * Return the doc match info (if any) for the given docId, for the union of
	 * all of the given categories
	 */
	@Override
	public DocMatchInfo getDocMatchInfoForCategories(String docId, Set<String> catIds) throws StorageException
	{
		return getDocMatchInfo(true, docId, catIds);
	}

	/**
	 * Return the doc match info (if any) for the given docId, for the union of
	 * all of the given descriptors.
	 */
	@Override
	public DocMatchInfo getDocMatchInfoForDescriptors(String docId, Set<String> descriptors) throws StorageException
	{
		return getDocMatchInfo(false, docId, descriptors);
	}

	/**
	 * Return the doc match info (if any) for the given docId, for the union of
	 * all of the given descriptors or categories Return the union of term and TL
	 * matches for the specified documents
	 * @param isCat == true --> given categories
	 *               == false --> given descriptors
	 * @throws StorageException
	 */
	private DocMatchInfo getDocMatchInfo(boolean isCat, String docId, Set<String> catIdsOrDescriptors) throws StorageException
	{
		// Sets merge matches from several index documents for the same docid. A DocMatchInfo is
		// always returned, with empty sets when nothing matched.
		Set<String> termMatches = new HashSet<String>();
		Set<String> TLMatches = new HashSet<String>();

		try
		{
			Terms terms = indexFields.terms("docid");
			TermsEnum termsEnum = terms.iterator(null);
			if (termsEnum.seekExact(new BytesRef(docId)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int docNum = -1;
				while ((docNum = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docNum);
					String catIdOrDescriptor = d.get(isCat ? "catId" : "desc");
					// Entries of the other kind give null here and match only if the given set
					// contains null.
					if (catIdsOrDescriptors.contains(catIdOrDescriptor))
					{
						termMatches.addAll(getTermMatches(docNum));
						TLMatches.addAll(getTLMatches(docNum));
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
		return new DocMatchInfo(docId, termMatches, TLMatches);
	}

	/**
	 * Return a sorted enumeration of the descriptors that were used in a
	 * document roll-up.
	 */
	private TermsEnum getDescriptorEnum() throws StorageException
	{
		try
		{
			Terms terms = indexFields.terms("desc");
			if (terms == null)
				return null;

			return terms.iterator(null);
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	/**
	 * Return a sorted enumeration of the term matches lists used in a document
	 * roll-up
	 */
	private TermsEnum getTermMatchesEnum() throws StorageException
	{
		try
		{
			Terms terms = indexFields.terms("matchTerms");
			if (terms == null)
				return null;

			return terms.iterator(null);
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	/**
	 * Return a sorted enumeration of the TL matches lists used in a document
	 * roll-up
	 */
	private TermsEnum getTLMatchesEnum() throws StorageException
	{
		try
		{
			Terms terms = indexFields.terms("matchTLs");
			if (terms == null)
				return null;

			return terms.iterator(null);
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
	}

	/**
	 * Checks to see if the term is in the given term enumeration
	 */
	public boolean isInTermsEnum(TermsEnum termsEnum, String term)
	{
		if (termsEnum == null)
			return false;

		try
		{
			// True only when at least one live document carries the term; a term found only in
			// deleted documents gives false.
			if (termsEnum.seekExact(new BytesRef(term)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = null;
				DocsEnum mappingDocs = termsEnum.docs(liveDocs, docsEnum);
				return mappingDocs.nextDoc() != DocIdSetIterator.NO_MORE_DOCS;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	public static String wrapConceptPatterninBrackets(String tl)
	{
		return '[' + tl + ']';
	}

	public static boolean isConceptPatternWrappedInBrackets(String tl)
	{
		// Precondition: tl is non-empty, otherwise charAt(0) throws
		// StringIndexOutOfBoundsException.
		return (tl.charAt(0) == '[' && tl.charAt(tl.length() - 1) == ']');
	}

	/**
	 * Replaces underscores surrounding '+' signs in TLs ("_+_") with a bare '+'.
	 */
	public static String stripUnderscoresFromTL(String tl)
	{
		// '+' is escaped because it is a regex quantifier; "a_+_b" becomes "a+b".
		return tl.replaceAll("_\\+_", "+");
	}

	/**
	 * Reverses {@link #stripUnderscoresFromTL(String)}: '+' becomes "_+_".
	 */
	public static String addUnderscoresToTL(String tl)
	{
		return tl.replaceAll("\\+", "_+_");
	}

	/**
	 * Returns whether and how a TL is used within the task
	 */
	public MatchStatus getTLMatchStatus(String textLink) throws StorageException
	{
		// Builds a fresh enum on every call; InCategoryFlagsCache reuses one across many lookups.
		TermsEnum termsEnum = getTLMatchesEnum();
		if (!isConceptPatternWrappedInBrackets(textLink))
			textLink = wrapConceptPatterninBrackets(textLink);
		return getMatchStatus(termsEnum, textLink);
	}

	/**
	 * Returns whether and how a term is used within the task
	 */
	public MatchStatus getTermMatchStatus(String textLink) throws StorageException
	{
		TermsEnum termsEnum = getTermMatchesEnum();

		return getMatchStatus(termsEnum, textLink);
	}

	/**
	 * Returns whether and how a term/textLink is used within the task
	 */
	public MatchStatus getMatchStatus(TermsEnum termsEnum, String textLink) throws StorageException
	{
		MatchStatus matchStatus = MatchStatus.NONE;
		if (termsEnum != null)
		{
			try
			{
				if (termsEnum.seekExact(new BytesRef(textLink)))
				{
					Bits liveDocs = MultiFields.getLiveDocs(reader);
					DocsEnum docsEnum = null;

					DocsEnum mappingDocs = termsEnum.docs(liveDocs, docsEnum);
					int docNum;
					while ((docNum = mappingDocs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
					{
						Document d = reader.document(docNum);
						String descriptor = d.get("desc");
						// Category entries carry no desc, so they never change the status.
						if (descriptor != null && !descriptor.isEmpty())
						{
							// if it is used in any descriptor, then it is used in a cat
							// or a rule
							String descriptorIsCategoryRuleStr = d.get("descIsRule");
							// Boolean.valueOf gives true only for "true", ignoring case. A missing
							// or other value counts as a category descriptor, not a rule.
							boolean descriptorIsCategoryRule = Boolean.valueOf(descriptorIsCategoryRuleStr);

							if (descriptorIsCategoryRule)
							{
								// Once both kinds have been seen the answer cannot change, so the
								// scan stops early.
								if (matchStatus == MatchStatus.IN_CATEGORY)
									return MatchStatus.BOTH;
								matchStatus = MatchStatus.IN_RULE;
							}
							else
							{
								if (matchStatus == MatchStatus.IN_RULE)
									return MatchStatus.BOTH;
								matchStatus = MatchStatus.IN_CATEGORY;
							}
						}
					}
					// The term was found, but without any descriptor entries this remains NONE.
					return matchStatus;
				}
			}
			catch (IOException e)
			{
				throw new StorageException(e);
			}
		}

		return matchStatus;
	}
}
