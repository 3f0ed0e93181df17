/*
 * Answers questions about a graph of term links stored in a Lucene index, where each document is
 * one link carrying the stored fields src, trg, lt (link type), srctype, trgtype, lv and nbl.
 * open() must run first: it fills the shared reader, the merged field view and the searcher, which
 * every query then reads. Single-step lookups seek a term in the src or trg postings, walk the
 * live documents and keep those whose lt matches, and virtual link types are answered through
 * their stored inverse from the other side. Recursive walks such as closures, roots, paths to top,
 * reachability and cycles are built on those lookups, with a visited set ending each walk on
 * cyclic data.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.PagedResultProvider;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig.LinkDirection;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.lucene.TermsEnumWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Lucene specific LinkReaders.
 */
public class LinkReaderLucene extends StorageManagerLucene implements LinkReader
{
	/**
	 * Null until open() succeeds; isOpen and ensureOpen test it, and getNbLinks, close and
	 * document loading dereference it.
	 */
	private IndexReader reader = null;
	/**
	 * Term dictionary merged across all index segments, so one seek covers the whole index; the
	 * lookups return empty or false results when it is null.
	 */
	private Fields indexFields;
	/**
	 * Used only by the BooleanQuery lookup near the end of the class; the rest of the reader works
	 * on postings directly.
	 */
	private IndexSearcher indexSearcher;
	/**
	 * Subdirectory under the storage path that holds the link index; it stays "link" unless the
	 * two-argument constructor supplies another name.
	 */
	private String dirname = "link";

	public LinkReaderLucene(String storagePath) throws StorageException 
	{
		setStoragePath( storagePath );
	}
	/**
	 * Same as the one-argument constructor, but reads the index from the given subdirectory
	 * instead of "link".
	 */
	public LinkReaderLucene(String storagePath, String dirname) throws StorageException 
	{
	
		setStoragePath( storagePath );
		this.dirname = dirname;
	}
 	
    
    
    @Override
	public void open() throws StorageException
	{
        // For example, storage path "/data" with the default dirname resolves to "/data/link".
        File dirPath = new File(getStoragePath()+File.separatorChar+dirname);
        try
        {
		
        	Directory directory = FSDirectory.open(dirPath);
			reader = DirectoryReader.open(directory);
			indexFields = MultiFields.getFields(reader);
			if(reader != null)
			{
				indexSearcher = new IndexSearcher(reader);
			}
		}
        catch (IOException e)
        {
            // The directory path is appended to the Lucene message so the failing location shows
            // up in the StorageException.
            throw new StorageException(e.getMessage()+" "+dirPath);
        }
	}
    
    /**
     * Exposes the open reader, or null before open(), for callers that need raw Lucene access.
     */
    public IndexReader getIndexReader()
    {
    	return reader;
    }

		
	@Override
	public boolean isOpen()
	{
		return reader != null;
	}
	@Override
	public void ensureOpen() throws StorageException
	{
		// Lazily opens on first use; once the reader is set, repeated calls do nothing.
		if(reader == null) open();
	}
	@Override
	public int getNbLinks()
	{
		// maxDoc counts every document slot, including deleted links not yet merged away, so this
		// is an upper bound on the live links.
		return reader.maxDoc();
	}
	
	/**
	 * Yields terms that appear as a link target but never as a link source; presence is tested on
	 * the whole field, so every link type takes part.
	 */
	@Override
	public Iterator<String> getMostSpecificTerms()
	{
//		first get terms in field trg
//		then get terms in field src
//		then do difference
		return this.new TermIterator(LinkType.HAS_SPE, LinkDirection.OUTGOING);
	}
	/**
	 * Mirror of getMostSpecificTerms: yields terms that appear as a source but never as a target.
	 */
	@Override
	public Iterator<String> getMostGenericTerms()
	{
		return this.new TermIterator(LinkType.HAS_SPE, LinkDirection.INCOMING);
	}
	
	/**
	 * Prefetching iterator: advance() finds the next qualifying term ahead of time, so hasNext
	 * only reports a flag and next hands back the stored term.
	 */
	private class TermIterator implements Iterator<String>
	{
		private int docId = 0;
		private String term = null;
		private boolean hasNext = false;
		private LinkType linkType = LinkType.HAS_SPE;
		/**
		 * field1 is the field whose terms are enumerated; field2 is the field in which each
		 * candidate must be absent.
		 */
		private String field1 = "trg";
		private String field2 = "src";
		Terms terms;
		TermsEnum termsEnum;
		
		TermIterator(LinkType linkType, LinkDirection linkDirection)
		{
			this.linkType = linkType;
			// OUTGOING walks targets and rejects those that are also sources; INCOMING walks
			// sources and rejects those that are also targets.
			if(linkDirection == LinkDirection.OUTGOING) { field1 = "trg"; field2 = "src"; }
			else { field2 = "trg"; field1 = "src";}
			try
			{
				terms = indexFields.terms(field1);
				termsEnum = terms.iterator(null);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			// Primes the first element so hasNext is correct before next is ever called.
			advance();
		}

		/**
		 * Steps the field1 enumerator until a term is found that has no exact match in field2; it
		 * stores that term and sets hasNext, and it clears hasNext when field1 runs out.
		 */
		private void advance()
		{
			BytesRef term = null;
			try
			{
				while(true)
				{
					// go through the terms of field1, then for each term, see if it exists in field2
					if((term = termsEnum.next()) != null )
					{
						// A fresh enumerator for field2 is opened per candidate; it shadows the
						// field1 enumerator, which keeps its position for the next call.
						Terms terms = indexFields.terms(field2);
						TermsEnum termsEnum = terms.iterator(null);
						if(!termsEnum.seekExact(term))
						{ this.term = term.utf8ToString(); hasNext=true; return; }
					}
					else break;
				}
				if(term == null) hasNext=false;
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public boolean hasNext() { return hasNext; }

		@Override
		public String next()
		{
			// The term is captured before advance() overwrites this.term with the following
			// candidate.
			String term = this.term;
			advance();
			return term;
		}

		@Override
		public void remove()
		{
		}
		
	}
	/**
	 * Closes the reader opened by open(); a Lucene IOException is turned into a StorageException.
	 */
	@Override
	public void close() throws StorageException
	{
		try
		{
			reader.close();
		} 
		catch (IOException e)
		{
			throw new StorageException("error while closing category");
		}
	}
	
	/**
	 * Returns the links touching config's term as a lazy iterator: OUTGOING looks the term up
	 * among sources, any other direction among targets, and LinkInfoIterator then applies config's
	 * link-type, term-type and threshold filters.
	 */
	@Override
	public Iterator<LinkInfo> getLinks(GetLinksConfig config) throws StorageException
	{ 
		try
		{
			String fieldName = config.getLinkDirection() == LinkDirection.OUTGOING ? "src" : "trg" ;
			if(indexFields == null) 
				return Collections.<LinkInfo>emptyList().iterator();
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			// An unknown term falls through to the empty iterator at the end rather than throwing.
			if(termsEnum.seekExact(new BytesRef(config.getSrcTerm())))
			{
				// Live-docs bits make the postings skip deleted links; Lucene returns null here
				// when the index has no deletions, which means every document is live.
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				return new LinkInfoIterator(docsEnum, config);
			}
		}
		catch(IOException e)
		{
			throw new StorageException(e);
		}

		return Collections.<LinkInfo>emptyList().iterator();
	}

	
	/**
	 * Pages over the full getLinks iterator; PagedResultProvider selects the requested slice of
	 * maxPerPage items for pageNum.
	 */
	@Override
	public PagedResult<LinkInfo> getLinksPaged(GetLinksConfig config, int maxPerPage, int pageNum) throws StorageException
	{
		Iterator<LinkInfo> iter = getLinks(config);
		PagedResultProvider<LinkInfo> result = new PagedResultProvider<LinkInfo>(iter, maxPerPage, pageNum, -1);
		return result.getPagedResult();
	}
	
	/**
	 * Two cheap existence checks run first: genTerm must have an outgoing HAS_SPE link and the
	 * target must have a HAS_GEN link, and only then does the depth-first search run.
	 */
	@Override
	public boolean hasSpecificR(String genTerm, String speTargetTerm) throws StorageException
	{
		//genTerm is presumed to be an ancestor of 'trg'
		if(!hasLinks(genTerm, LinkType.HAS_SPE)) return false;
		if(!hasLinks(speTargetTerm, LinkType.HAS_GEN)) return false;
		
		return findRecursiveSpe(genTerm, speTargetTerm, new HashSet<String>());
	}
	/**
	 * Depth-first search down HAS_SPE links with a shared visited set; for example, with a->b->c
	 * and target c, a is visited, b is not c so the search recurses into b, and b's specific c
	 * matches, giving true.
	 */
	private boolean findRecursiveSpe(String genTerm, String trg, Set<String> visited) throws StorageException
	{
		// A term already visited is not expanded again, which ends the search on cyclic data and
		// keeps each term expanded at most once.
		if(!visited.add(genTerm)) return false;
		for(String spe : getSpeTerms(genTerm))
		{
			if(spe.equals(trg)) return true;
			boolean foundTarget = findRecursiveSpe(spe, trg,  visited);
			if(foundTarget) return foundTarget;
		}
		return false;
	}
	
	/**
	 * Depth-first search for a HAS_SPE path from genTerm back to trg, or to a self-loop, returning
	 * the terms in order with the closing term repeated at the end.
	 */
	private List<String> findCyclePath(String genTerm, String trg, Set<String> visited, List<String> path) throws StorageException
	{
		// visited is shared by all branches, so a term reached first through a branch that failed
		// is not tried again through another branch.
		if(!visited.add(genTerm)) return null; // there are cycles not going through trg
		path.add(genTerm);
		for(String spe : getSpeTerms(genTerm))
		{
			// Only a specific equal to trg or to genTerm itself closes the path; every other
			// specific is explored recursively.
			if(!spe.equals(trg) && !spe.equals(genTerm))
			{
				// Each branch gets its own copy of the path so siblings do not see each other's
				// additions; for example, a->b->a called as (a, a) grows [a], then [a, b], and
				// returns [a, b, a].
				List<String> cyclePath = findCyclePath(spe, trg,  visited, new ArrayList<String>(path));
				if(cyclePath != null) return cyclePath;
				continue;
			}
			path.add(spe);
			return path;
		}
		return null;
	}

	/**
	 * Lazily yields two-term cycles of the given link type: for each source term and each of its
	 * links x->y, it reports x->y when y also has a link of that type back to x. Each hasNext call
	 * advances, so callers must call hasNext exactly once before each next.
	 */
	public Iterator<LinkInfo> findCycleLocal(final LinkType linkType)
	{
		Iterator<LinkInfo> iter = null;
		try
		{
			iter = new Iterator<LinkInfo>() 
			{
				// These field initialisers run when the anonymous iterator is built, so an
				// IOException from terms() or iterator() reaches the catch below.
				String fieldName = "src" ;
				Terms terms = indexFields.terms(fieldName);
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				TermsEnum termsEnum = terms.iterator(null);
				DocsEnum docsEnum = null;
				LinkInfo info = null;
				@Override
				public boolean hasNext()
				{
					try
					{
						// Work happens here rather than in next(); the found link is cached in
						// info for next() to return.
						info = advance();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					if(info == null) return false;
					
					return true;
				}

				@Override
				public LinkInfo next()
				{
					return info;
				}

				@Override
				public void remove()
				{
				}
				
				// Resumes where the last call stopped: docsEnum keeps its position within the
				// current source term, so the remaining links of that term are checked before
				// moving on.
				private LinkInfo advance() throws IOException {
					
					while(true)
					{
						BytesRef term = null;
						// A null docsEnum means the current source term is used up; when the term
						// dictionary is exhausted too, the iteration ends.
						if(docsEnum == null) if(!advanceTermsEnum()) 
						{
							return null;
						}
						int docId = -1;
						while((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
						{
							Document d = reader.document(docId);
							LinkType lt = LinkType.valueOf(d.get("lt"));
							if(lt != null && lt != linkType) continue;
							
							String srcTerm = d.get("src");
							String trgTerm = d.get("trg");
							
							// for each target, see if it exists as a src term
							
							Terms terms = indexFields.terms("src");
							TermsEnum termsEnum = terms.iterator(null);
							// Looks up the link's target as a source to find links leaving it,
							// which are the candidates for a link back to srcTerm.
							if(termsEnum.seekExact(new BytesRef(trgTerm)))
							{
								DocsEnum prevDocsEnum = null;
								DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
								int docId2 = -1;
								while( (docId2 = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
								{
									Document d2 = reader.document(docId2);
									LinkType lt2 = LinkType.valueOf(d2.get("lt"));
									if(lt2 != null && lt2 != linkType) continue;
									String srcTerm2 = d2.get("src");
									assert(srcTerm2.equals(trgTerm));
									String trgTerm2 = d2.get("trg");
									if(srcTerm.equals(trgTerm2))
									{
										return new LinkInfo(srcTerm, linkType, trgTerm);
									}
								}
							}
						}	
						// Clearing docsEnum makes the next loop pass fetch postings for the next
						// source term.
						docsEnum = null;
					}
				}

				// Moves to the next source term and loads its live postings; it returns false once
				// no source terms remain.
				private boolean advanceTermsEnum() throws IOException
				{
					BytesRef term = null;
					if((term = termsEnum.next()) != null ) 
					{
						DocsEnum prevDocsEnum = null;
						docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
						return true;
					}
					return false;
				}
			};
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return iter;
	}
	/**
	 * Scans every source term that has a link of linkType and also appears as a target, and runs
	 * findCyclePath from the term back to itself; each closed path found, such as [a, b, a], is
	 * added once.
	 */
	@Override
	public List<List<String>> findCycles(final LinkType linkType) throws StorageException
	{
		List<List<String>> cycles = new ArrayList<List<String>>();
		try
		{
			String fieldName = "src" ;
			if(indexFields == null) return cycles;
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			BytesRef term = null;
			Set<String> termsInCycle = new HashSet<String>();
			while ((term = termsEnum.next()) != null)
			{
				// Terms already on a reported cycle are skipped, so the same loop is not reported
				// again once for each of its members.
				if(termsInCycle.contains(term.utf8ToString())) continue;
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					if(LinkType.valueOf(d.get("lt")) == linkType)
					{
						Terms terms2 = indexFields.terms("trg");
						TermsEnum termsEnum2 = terms2.iterator(null);
						boolean found = false;
						if(termsEnum2.seekExact(term))
						{
							DocsEnum docsEnum2 = termsEnum.docs(liveDocs, prevDocsEnum);
							int docId2 = -1;
							while ((docId2 = docsEnum2.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
							{
								Document d2 = reader.document(docId2);
								if(LinkType.valueOf(d2.get("lt")) == LinkType.HAS_SPE)
								{
									// Start and target are the same term, so any path returned is
									// a closed loop.
									List<String> cycle = findCyclePath(term.utf8ToString(), term.utf8ToString(), new HashSet<String>(), new ArrayList<String>());
									if(cycle != null)
									{
										termsInCycle.addAll(cycle);
										cycles.add(cycle);
									}
									found = true;
									break;
								}
							}
						}
						// One cycle search per source term is enough, so the remaining documents
						// of that term are not scanned.
						if(found) break; // one occurrence is sufficient
						
					}
				}
								
			}
			
		}
		catch(IOException e)
		{
			throw new StorageException(e);
		}
		return cycles;
	}
	/**
	 * Transitive closure of HAS_SPE specifics below term; the start term itself appears only if a
	 * cycle leads back to it.
	 */
	@Override
	public Set<String> getSpeTermsR(String term) throws StorageException
	{
		Set<String> specificsR = new HashSet<String>();
		getSpeTermsR(term, specificsR);
		return specificsR;
	}
	private void getSpeTermsR(String term, Set<String> specificsR) throws StorageException
	{
		for(String specific : getSpeTerms(term))
		{
			// Set.add returns false for a term already collected, and skipping recursion there is
			// what stops infinite descent on cycles.
			if(!specificsR.add(specific)) continue;  // there are cycles
			getSpeTermsR(specific, specificsR);
		}
	}

	/**
	 * Transitive closure of generics above term, found by walking incoming HAS_SPE links upward.
	 */
	public Set<String> getGenTermsR(String term) throws StorageException
	{
		Set<String> genericsR = new HashSet<String>();
		getGenTermsR(term, genericsR);
		return genericsR;
	}
	private void getGenTermsR(String term, Set<String> genericsR) throws StorageException
	{
		for(String generic : getGenTerms(term))
		{
			if(!genericsR.add(generic)) continue; // there are cycles
			getGenTermsR(generic, genericsR);
		}
	}

	/**
	 * Returns the root terms reached by walking generics upward; for example, with c under b under
	 * a and a having no generic, the call for c returns {a}, and a term with no generics returns
	 * itself.
	 */
	public Set<String> getMostGenTermsR(String term) throws StorageException
	{
		Set<String> genericsR = new HashSet<String>();
		Set<String> tops = new HashSet<String>();
		getMostGenTermsR(term, genericsR, tops);
		return tops;
	}
	private void getMostGenTermsR(String term, Set<String> genericsR, Set<String> tops) throws StorageException
	{
		// The start term is marked visited too, so a cycle back to it is cut off.
		if(!genericsR.add(term)) return; // there are cycles
		Set<String> generics = getGenTerms(term);
		if(generics.isEmpty()) tops.add(term);
		else
		{
			for(String generic : generics)
			{
				getMostGenTermsR(generic, genericsR, tops);
			}
		}
	}
	/**
	 * Lists every upward path of authorised link types from term to a term with no further
	 * generics; each path is a list of LinkInfo steps from child to parent.
	 */
	@Override
	public List<List<LinkInfo>> getPathsToTop(String term, EnumSet<LinkType> authorisedLinkTypes) throws StorageException 
	{
		List<List<LinkInfo>> paths = new ArrayList<List<LinkInfo>>();
		// The assertion requires at least one generalising link type, since otherwise no step ever
		// leads upward.
		assert(authorisedLinkTypes.contains(LinkType.HAS_GEN) ||  authorisedLinkTypes.contains(LinkType.HAS_GEN_SEM));
		getPathsToTopR(term, authorisedLinkTypes, new HashSet<String>(), paths, new ArrayList<LinkInfo>());
		return paths;
		
	}
	private void getPathsToTopR(String term, EnumSet<LinkType> authorisedLinkTypes, Set<String> genericsR, List<List<LinkInfo>> paths, List<LinkInfo> currentPath) throws StorageException 
	{
		// genericsR is shared across branches, so in a diamond d->b->a and d->c->a only the first
		// path reaching a is recorded; the branch through c finds a already visited and adds
		// nothing.
		if(!genericsR.add(term)) return; // there are cycles
		
		boolean termHasGenerics = false;
		
		for(LinkType linkType : authorisedLinkTypes)
		{		
			Set<String> generics = getTerms(term, linkType);
			if(!generics.isEmpty()) termHasGenerics= true;
			for(String generic : generics)
			{
				if(linkType == LinkType.HAS_GEN_SEM)
				{
					int i=1;
				}
				
				// Copying the path per generic lets sibling branches extend independent paths.
				List<LinkInfo> nextPath = new ArrayList<LinkInfo>(currentPath);
				nextPath.add(new LinkInfo(term, linkType, generic));
				getPathsToTopR(generic, authorisedLinkTypes, genericsR, paths, nextPath);	
			}
			
			
		}
		if(!termHasGenerics)
		{
			// A start term with no generics yields no paths at all rather than an empty path.
			if(currentPath.isEmpty()) return; // query terms are themselves top
			paths.add(currentPath);
		}
	}

	@Override
	public Set<String> getGeneralizedTerms(String term) throws StorageException
	{
		// Terms linked from term by HAS_GENERALIZE links.
		return getTerms(term, LinkType.HAS_GENERALIZE);
	}
	/**
	 * Returns the terms one step from term along linkType; a virtual type V is not stored, so the
	 * method finds links of V's inverse whose target is term and returns their sources.
	 */
	@Override
	public Set<String> getTerms(String term, LinkType linkType) throws StorageException
	{
		boolean linkIsVirtual = linkType.isVirtual();
		LinkType realLinkType = linkIsVirtual ? linkType.inverse() : linkType;
		
		try
		{
			String fieldName = linkIsVirtual ? "trg" : "src" ;
			if(indexFields == null) 
				return Collections.emptySet();
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(term)))
			{ 
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				Set<String> results = new HashSet<String>();
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					// Documents whose stored type differs are skipped; both fields hold plain term
					// strings, so one term can have links of many types.
					if(LinkType.valueOf(d.get("lt")) != realLinkType) continue;
					results.add(linkIsVirtual ? d.get("src") : d.get("trg"));
				}

				return results;
			}
		}
		catch(IOException e)
		{
			throw new StorageException(e);
		}
		
		return Collections.emptySet();
	}
	
	/**
	 * Union of getTerms over each type in linkTypes, with the same inverse handling for virtual
	 * types; an empty set of types or no match gives the shared empty set.
	 */
	public Set<String> getTerms(String term, EnumSet<LinkType> linkTypes) throws StorageException
	{
		Set<String> results = null;
		try
		{
			for(LinkType linkType : linkTypes)
			{
				boolean linkIsVirtual = linkType.isVirtual();
				String fieldName = linkIsVirtual ? "trg" : "src" ;
				if(indexFields == null) 
					return Collections.emptySet();
				Terms terms = indexFields.terms(fieldName);
				TermsEnum termsEnum = terms.iterator(null);
				if (termsEnum.seekExact(new BytesRef(term)))
				{
					Bits liveDocs = MultiFields.getLiveDocs(reader);
					DocsEnum prevDocsEnum = null;
					DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
					int docId = -1;
					while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
					{
						Document d = reader.document(docId);
						LinkType theLinkType = LinkType.valueOf(d.get("lt"));
						if(!(linkIsVirtual ? linkType.inverse() : linkType).equals(theLinkType)) continue;
						// Allocated on first match only, so a query with no matches allocates
						// nothing.
						if(results == null) results = new HashSet<String>();
						results.add(linkIsVirtual ? d.get("src") : d.get("trg"));
					}
				}
			}
		}
		catch(IOException e)
		{
			throw new StorageException(e);
		}
		
		return results == null ? (Set<String>)Collections.<String>emptySet() : results;
	}
	/**
	 * Specifics reached by outgoing links of the given types, with no filter on target term type.
	 */
	@Override
	public Set<String> getSpeTerms(EnumSet<LinkType> speLinks, String term) throws StorageException
	{
		return getSpeTerms(speLinks, null/*allowedTypeNames*/, term);
	}
	/**
	 * Collects targets of outgoing links from term whose type is in speLinks; a null or empty
	 * allowedTypeNames disables the check on the target's trgtype.
	 */
	@Override
	public Set<String> getSpeTerms(EnumSet<LinkType> speLinks, Set<String> allowedTypeNames, String term) throws StorageException
	{
		try
		{
			String fieldName =  "src";
			if(indexFields == null) 
				return Collections.emptySet();
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(term)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				Set<String> specifics = new HashSet<String>();
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					if(!speLinks.contains(LinkType.valueOf(d.get("lt")))) continue;
					
					if(allowedTypeNames != null && !allowedTypeNames.isEmpty())
					{
						String targetType = d.get("trgtype");
						if(!allowedTypeNames.contains(targetType))
							continue;
					}
					
					specifics.add(d.get("trg"));
				}

				return specifics;
			}
		} catch (IOException e )
		{
			throw new StorageException(e);
		}

		return Collections.emptySet();
	}
	/**
	 * Bounded closure of specifics: direct specifics are gathered at depth 0, so maxDepth 0
	 * returns only direct specifics, maxDepth 1 adds their specifics, and a negative maxDepth
	 * returns an empty set.
	 */
	@Override
	public Set<String> getSpeTermsR(EnumSet<LinkType> speLinks, int maxDepth, String term) throws StorageException
	{
		Set<String> speTerms  = new HashSet<String>();
		int currentDepth = 0;
		getSpeTermsR(speLinks, maxDepth, term, speTerms, currentDepth);
		return speTerms;
	}
	private void getSpeTermsR(EnumSet<LinkType> speLinks, int maxDepth, String term, Set<String> speTerms, int currentDepth) throws StorageException
	{
		// The depth test comes before expansion, so calls at depth maxDepth + 1 return without
		// adding anything.
		if(currentDepth > maxDepth) return;
		for(String specific : getSpeTerms(speLinks, term))
		{
			if(!speTerms.add(specific)) continue; // there are cycles
			getSpeTermsR( speLinks, maxDepth,specific, speTerms, currentDepth+1);
		}
	}
	/**
	 * Like getSpeTerms but returns full LinkInfo records, including the link's lv and nbl values
	 * parsed as integers, for outgoing links of the given types.
	 */
	@Override
	public Set<LinkInfo> getLinkSet(Set<LinkType> speLinks, String term) throws StorageException
	{
		try
		{
			String fieldName =  "src";
			if(indexFields == null) 
				return Collections.emptySet();
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(term)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				Set<LinkInfo> specifics = new HashSet<LinkInfo>();
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					LinkType linkType = LinkType.valueOf(d.get("lt"));
					if(!speLinks.contains(linkType)) continue;
					LinkInfo linkInfo = new LinkInfo(d.get("src"), d.get("srctype"), linkType, Integer.parseInt(d.get("lv")), Integer.parseInt(d.get("nbl")), d.get("trg"), d.get("trgtype"));

					specifics.add(linkInfo);
				}

				return specifics;
			}
		} catch (IOException e )
		{
			throw new StorageException(e);
		}

		return Collections.emptySet();
	}
	@Override
	public Set<String> getEquTerms(String term) throws StorageException
	{
		// Terms linked from term by HAS_EQU.
		return getTerms(term, LinkType.HAS_EQU);
	}
	@Override
	public Set<String> getEquOfTerms(String term) throws StorageException
	{
		// Terms linked from term by EQU_OF.
		return getTerms(term, LinkType.EQU_OF);
	}
	@Override
	public Set<String> getSpeTerms(String term)	throws StorageException 
	{
		// Specifics restricted to the SPE_ONLY link-type set.
		return getSpeTerms(SPE_ONLY, term);
	}
	
	public Set<String> getSpeOrSpeSemTerms(String term) throws StorageException
	{
		// Specifics through either link type in the SPE_OR_SPE_SEM set.
		return getSpeTerms(SPE_OR_SPE_SEM, term);
	}
	public Set<String> getSpeSemTerms(String term) throws StorageException
	{
		// Specifics restricted to the SPE_SEM_ONLY link-type set.
		return getSpeTerms(SPE_SEM_ONLY, term);
	}
	/**
	 * A term is top unless some incoming link has a type in linkTypes; a term never seen as a
	 * target is top, while a missing field dictionary gives false.
	 */
	@Override
	public boolean isTop(String term, EnumSet<LinkType> linkTypes) throws StorageException
	{
		try
		{
			String fieldName = "trg";
			if(indexFields == null) return false;
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(term)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				Set<String> generics = new HashSet<String>();
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					// The first qualifying incoming link is enough to decide, so the scan stops
					// there.
					if(linkTypes.contains(LinkType.valueOf(d.get("lt"))))
					{
						return false;
					}
					
				}
				return true; 
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
		
		
		return true; // no target link
	}
	
	/**
	 * Counts incoming links whose type is in linkTypes and returns true as soon as the count
	 * reaches two; for example, three matching parents return after the second one is found.
	 */
	@Override
	public boolean isMultiParent(String term, EnumSet<LinkType> linkTypes) throws StorageException
	{
		
		try
		{
			String fieldName = "trg";
			if(indexFields == null) return false;
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(term)))
			{
				
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				Set<String> generics = new HashSet<String>();
				int docId = -1;
				int nbParents = 0;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					if(linkTypes.contains(LinkType.valueOf(d.get("lt"))))
					{
						nbParents++;
					}
					if(nbParents > 1) return true;
				}
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
		
		return false; // no target link
	}
	/**
	 * Generics are the sources of HAS_SPE links that point to term, found through the trg
	 * postings.
	 */
	@Override
	public Set<String> getGenTerms(String term) throws StorageException
	{	
		try
		{
			String fieldName = "trg";
			if(indexFields == null) 
				return Collections.emptySet();
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(term)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				Set<String> generics = new HashSet<String>();
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					if(LinkType.valueOf(d.get("lt")) != LinkType.HAS_SPE) continue;
					generics.add(d.get("src"));
				}
	
				return generics;
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
		
		return Collections.emptySet();
	}
	
	/**
	 * Lazy iterator over the distinct terms in the trg field, in the order of the Lucene term
	 * dictionary.
	 */
	public Iterator<String> getTrgTerms() throws StorageException
	{
		Terms terms;
		TermsEnum termsEnum;
		try
		{
			terms = indexFields.terms("trg");
			termsEnum = terms.iterator(null);
		} catch (IOException e)
		{
			throw new StorageException(e.getMessage());
		}
		return new TermsEnumWrapper(termsEnum); 
	}

	/**
	 * Lazy iterator over the distinct terms in the src field, in term-dictionary order.
	 */
	public Iterator<String> getSrcTerms() throws StorageException
	{
		Terms terms;
		TermsEnum termsEnum;
		try
		{
			terms = indexFields.terms("src");
			termsEnum = terms.iterator(null);
		} catch (IOException e)
		{
			throw new StorageException(e.getMessage());
		}
		return new TermsEnumWrapper(termsEnum); 
			 
	}

	
	/**
	 * Reports whether at least one link matches every non-null argument; null arguments act as
	 * wildcards. The lookup seeks srcTerm among sources when it is given, otherwise trgTerm among
	 * targets, and the other criteria are then compared against each document.
	 */
	@Override
	public boolean hasLinks(String srcTerm, String srcType, LinkType linkType, String trgTerm, String trgType) throws StorageException
	{	
		try
		{
			String fieldName = srcTerm != null ? "src" : "trg";
			
			if(indexFields == null) 
				return false;
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(srcTerm != null ? srcTerm : trgTerm)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				String linkTypeStr = linkType == null ? null : linkType.toString();
				int docId;
				
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document document = reader.document(docId);
					if( (trgTerm != null && !trgTerm.equals(document.get("trg"))))
						continue;
					if(linkType != null && !linkTypeStr.equals(document.get("lt"))) 
						continue;
					if(srcType != null && !srcType.equals(document.get("srctype")))
						continue;
					if(trgType != null && !trgType.equals(document.get("trgtype")))
						continue;
					return true;
				}
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
		
		return false;
	}

	
	/**
	 * Counts incoming links of exactly the stored type linkType; unlike most methods here it lets
	 * IOException through unwrapped.
	 */
	public int getNbInLinks(String term, LinkType linkType) throws IOException
	{
		int nbIncomingLinks = 0;
		Terms terms = indexFields.terms("trg");
		TermsEnum termsEnum = terms.iterator(null);
		if(termsEnum.seekExact(new BytesRef(term)))
		{
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			DocsEnum prevDocsEnum = null;
			DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
			int docId = -1;
			while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
			{
				Document d = reader.document(docId);
				if(LinkType.valueOf(d.get("lt")) != linkType) continue;
				nbIncomingLinks++;
			}
		}
		return nbIncomingLinks;
	}
	
	@Override
	public Iterator<LinkInfo> getLinks(String term, LinkType linkType) throws StorageException
	{
		Set<LinkType> linkTypes = new HashSet<LinkType>();
		linkTypes.add(linkType);
		
		// Virtual types are answered by reading incoming links of their inverse, concrete types by
		// reading outgoing links.
		LinkDirection linkDirection = linkType.isVirtual() ? LinkDirection.INCOMING : LinkDirection.OUTGOING;
		
		GetLinksConfig config = new GetLinksConfig(linkDirection, term, linkType.isVirtual() ? linkType.inverse() : linkType);
		return getLinks(config);
	}
	
	@Override
	public String getTrgTermType(String term) throws StorageException 
	{
		return getTermType(term, true/*trg*/);
	}
	@Override
	public String getSrcTermType(String term) throws StorageException 
	{
		return getTermType(term, false /*src*/);
	}
	/**
	 * The type is read from the first live document in which term occurs in the chosen field, so a
	 * term stored with different types on different links reports whichever document comes first.
	 */
	private String getTermType(String term, boolean wantTargetType) throws StorageException 
	{
		if(indexFields == null) return null;
		try
		{
			Terms terms = indexFields.terms(wantTargetType ? "trg" : "src");
			TermsEnum termsEnum = terms.iterator(null);
			if(term == null || !termsEnum.seekExact(new BytesRef(term)))
				return null;
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			DocsEnum prevDocsEnum = null;
			DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
			int docId;
			if((docId = docsEnum.nextDoc()) == DocIdSetIterator.NO_MORE_DOCS)
				return null;
			Document document = reader.document(docId);
			return document.get(wantTargetType ? "trgtype" : "srctype");
		} catch (IOException e)
		{
			throw new StorageException(e);
		}
	}
	
	/**
	 * Maps each stored link-type name to its number of documents; docFreq also counts deleted
	 * documents not yet merged away.
	 */
	@Override
	public Map<String, Integer> getStatistics() throws StorageException
	{
		Map<String, Integer> linkType2cnt = new HashMap<String, Integer>();
		if(indexFields == null) return linkType2cnt;
		try {
			Terms terms = indexFields.terms("lt");
			TermsEnum termsEnum = terms.iterator(null);
			BytesRef linkTypeBR;
			while((linkTypeBR = termsEnum.next()) != null)
			{
				String linkType = linkTypeBR.utf8ToString();
				linkType2cnt.put(linkType, termsEnum.docFreq());
			}
			return linkType2cnt;
		} catch (IOException e)
		{
			throw new StorageException(e);
		}
	}
	
	
	/**
	 * Reports whether term has at least one link of linkType, looking among sources for concrete
	 * types and among targets for virtual ones.
	 */
	@Override
	public boolean hasLinks(String term, LinkType linkType) throws StorageException
	{
		try
		{
			String fieldName = !linkType.isVirtual() ? "src" : "trg";
			if(indexFields == null) return false;
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(term)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int docId;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document document = reader.document(docId);
					
					// a virtual type is stored as its inverse
					if(linkType == null || (linkType.isVirtual() ? linkType.inverse() : linkType) == LinkType.valueOf(document.get("lt")))
					{
						return true;
					}
				}
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}
		return false;
	}
	

	/**
	 * Depth-first reachability from srcTerm to trgTerm following links of linkType, with a visited
	 * set against cycles; for example, with a->b->c it checks a, steps to b, and b's link to c
	 * matches.
	 */
	@Override
	public boolean hasLinkR(String srcTerm, LinkType linkType, String trgTerm) throws StorageException
	{
		return hasLinkR(srcTerm, linkType, trgTerm, new HashSet<String>());
	}
	private boolean hasLinkR(String srcTerm, LinkType linkType, String trgTerm, Set<String> visited) throws StorageException
	{
		if(!visited.add(srcTerm)) return false;
		
		// Pruning step: if the target has no link of the inverse type, nothing of this type can
		// reach it, so the branch ends without listing links.
		if(!hasLinks(trgTerm, linkType.inverse()))
		{
			return false;
		}
		Iterator<LinkInfo> linkIter = getLinks(srcTerm, linkType);
		while(linkIter.hasNext())
		{
			LinkInfo link = linkIter.next();
			String nextTrg = link.getTargetTerm();
			// For a virtual type the stored link runs the other way, so the next step is its
			// source term.
			if(linkType.isVirtual()) nextTrg = link.getSourceTerm();
			if(nextTrg.equals(trgTerm)) return true;
			else if(hasLinkR(nextTrg, linkType, trgTerm, visited)) return true;
		}

		return false;
	}

	@Override
	public Iterator<LinkInfo> getCoocLinks(Set<String> ltypes, int ivalueThreshold) throws StorageException 
	{
		// All HAS_COOC links whose target type is in ltypes and whose lv is at least the
		// threshold, with -1 disabling the threshold.
		return getLinks(LinkType.HAS_COOC, ltypes, ivalueThreshold);
	}

	@Override
	public Iterator<LinkInfo> getSpeLinks(Set<String> termTypes, int ivalueThreshold) throws StorageException 
	{
		// All HAS_SPE links filtered the same way by target type and lv threshold.
		return getLinks(LinkType.HAS_SPE, termTypes, ivalueThreshold);
	}
	
	/**
	 * Counts target terms that have more than one incoming link of linkType, walking the whole trg
	 * dictionary once.
	 */
	public int getIncomingCounts(LinkType linkType) throws StorageException
	{
		int nbMultiParents = 0;
		try
		{
			Terms terms = indexFields.terms("trg");
			TermsEnum termsEnum = terms.iterator(null);
			BytesRef text = null;
			DocsEnum prevDocsEnum = null;
			while( (text = termsEnum.next()) != null)
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				int nb = 0;
				String term = null;
				int docId = -1;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					Document d = reader.document(docId);
					term = d.get("trg");
					if( linkType == LinkType.valueOf(d.get("lt")) ) nb++;
				}
				if(nb > 1)
				{
					nbMultiParents++;
					getMostGenTermsR(term);
				}
				// Passing the previous postings enum back to docs() lets Lucene reuse it instead
				// of allocating one per term.
				prevDocsEnum = docsEnum;
			}
			
			return nbMultiParents;
		}
		catch(IOException e)
		{
			throw new StorageException(e);
		}
	}
	
			
	/**
	 * Streams every link of linkType by seeking its name in the lt field; the null direction makes
	 * LinkInfoIterator filter on trgtype, and the empty source term is never used for lookup.
	 */
	@Override
	public Iterator<LinkInfo> getLinks(LinkType linkType, Set<String> termTypes, int ivalueThreshold) throws StorageException
	{ 
		try
		{
			String fieldName = "lt"  ;
			if(indexFields == null) return Collections.<LinkInfo>emptyList().iterator();
			Terms terms = indexFields.terms(fieldName);
			TermsEnum termsEnum = terms.iterator(null);
			if(termsEnum.seekExact(new BytesRef(linkType.name())))
			{
				Bits liveDocs = MultiFields.getLiveDocs(reader);
				DocsEnum prevDocsEnum = null;
				DocsEnum docsEnum = termsEnum.docs(liveDocs, prevDocsEnum);
				GetLinksConfig.LinkDirection linkDirection = null;
				GetLinksConfig config = new GetLinksConfig(linkDirection, "", linkType);
				config.setTargetTermTypes(termTypes);
				config.setThreshold(ivalueThreshold);
				return new LinkInfoIterator(docsEnum, config);
			}
		}
		catch(IOException e)
		{
			throw new StorageException(e);
		}

		return Collections.<LinkInfo>emptyList().iterator();
	}

	public Iterator<LinkInfo> getLinks(LinkType linkType) throws StorageException
	{
		// All links of one type, with no term-type or lv filtering.
		return getLinks(linkType, (Set<String>)null, -1);
	}

	/**
	 * Collects the targets of all links from srcTerm with the given type through a BooleanQuery
	 * requiring both terms, loading every hit into a list at once instead of streaming postings.
	 */
	@SuppressWarnings("unused")
	private Iterator<String> getTrgTerms_MemoryIntensive(String srcTerm, String linkType) throws StorageException
	{
		List<String> trgTerms = Collections.emptyList();
		try
		{
			BooleanQuery bq = new BooleanQuery();
			Term srcTermTerm = new Term("src", srcTerm);
			bq.add(new TermQuery(srcTermTerm), BooleanClause.Occur.MUST);
			Term linkTypeTerm = new Term("lt", linkType);
			bq.add(new TermQuery(linkTypeTerm), BooleanClause.Occur.MUST);
			TopDocs topDocs = indexSearcher.search(bq, 1000000000);
			if(topDocs.totalHits <= 0) return trgTerms.iterator();
			
			ScoreDoc[] scoreDocs = topDocs.scoreDocs;
			trgTerms=new ArrayList<String>(scoreDocs.length);
			for(int i=0; i<scoreDocs.length; i++)
			{
				ScoreDoc sd = scoreDocs[i];
				Document d = reader.document(sd.doc);
				trgTerms.add(d.get("trg"));
			}
		} catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
		
		return trgTerms.iterator();
	}


	/**
	 * Prefetching iterator over a postings list: advance() moves docId to the next document that
	 * passes config's filters, and next() builds the LinkInfo for that document before advancing
	 * again.
	 */
	public class LinkInfoIterator implements Iterator<LinkInfo> {
		protected DocsEnum docsEnum = null;
		protected boolean hasNext = false;
		protected int docId = -1;
		protected Document document = null;
		GetLinksConfig config = null;

		void advance() 
		{
			try
			{
				// Cleared first so that running out of postings leaves hasNext false.
				hasNext = false;
				while ((docId = docsEnum.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS)
				{
					document = reader.document(docId);
					LinkType linkType = LinkType.valueOf(document.get("lt"));
					
					// An empty link-type set lets every type through; when target types are set,
					// INCOMING checks the source's srctype and OUTGOING or no direction check
					// trgtype. For example, INCOMING with types {X} keeps only links whose source
					// type is X.
					if(
							(!config.getLinkTypes().isEmpty() && !config.getLinkTypes().contains(linkType)) ||
							(config.getTargetTermTypes() != null && !config.getTargetTermTypes().isEmpty() && (
										(config.getLinkDirection() == null && !config.getTargetTermTypes().contains(document.get("trgtype")) && !config.getTargetTermTypes().contains(document.get("trgtype"))) || // indifferent of ancestor or direction -> do not filter on direction
										(config.getLinkDirection() == LinkDirection.OUTGOING && !config.getTargetTermTypes().contains(document.get("trgtype"))) || // direction=outgoing and parent must be a token with valid type
										(config.getLinkDirection() == LinkDirection.INCOMING && !config.getTargetTermTypes().contains(document.get("srctype")))  // direction=incoming and child must be a token with a valid type
							))
					)
					{
						continue;
					}
					int iValue = config.getThreshold();
					if(iValue != -1) // -1 means no filter
					{
						
						// lv is parsed only when a threshold is set; with threshold 3, a link
						// whose lv is 2 is skipped.
						int foundiValue = Integer.parseInt(document.get("lv"));
						if(foundiValue < iValue) continue;
					}
					
					hasNext = true;
					return;
				}
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		
		LinkInfoIterator(DocsEnum docsEnum) throws StorageException
		{
			this.docsEnum = docsEnum;
			advance();
		}
		LinkInfoIterator(DocsEnum docsEnum, GetLinksConfig config) throws StorageException
		{
			this.docsEnum = docsEnum;
			this.config = config;
			advance();
		}
		
		@Override
		public boolean hasNext() {
			return hasNext;
		}

		@Override
		public LinkInfo next() {
			LinkInfo linkInfo = null;
			try
			{
				// docId still points at the document accepted by the last advance(), so it is read
				// before advance() moves on.
				Document d = reader.document(docId);
				linkInfo = new LinkInfo
						( d.get("src"),d.get("srctype"), LinkType.valueOf(d.get("lt")), Integer.parseInt(d.get("lv")), Integer.parseInt(d.get("nbl")),  d.get("trg"), d.get("trgtype") );
				advance();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return linkInfo;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}


}
