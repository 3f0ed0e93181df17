/*
 * Reads a stored text-extraction result from several Lucene indexes that share one storage path: a
 * lead-term index, a type index, an optional extracted-term index, an optional lead/follow mapping
 * index, four frequency readers and a TLA reader. open() must run before any query, because it
 * opens the sub-readers and sets the shared terms enum that getLeadTermNbDoc seeks on; close()
 * releases them. Per-term data flows from Lucene term enums and term vectors into TermInfo values.
 * Doc counts come from a cached lookup on the lead-term index, and types and follow terms come
 * from the mapping index. Most query methods only pick the lead-term or type sub-reader and
 * delegate, and main drives the same calls from the command line.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Anchor;
import com.ibm.spss.textanalytics.DescriptorFilter;
import com.ibm.spss.textanalytics.DocInfo;
import com.ibm.spss.textanalytics.DocTextSort;
import com.ibm.spss.textanalytics.DocumentRecord;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.GetLinksConfig;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.category.DescriptorExpr;
import com.ibm.spss.textanalytics.lucene.LuceneUtils;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.LRUCache;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * StorageManager subclass for reading
 *
 */
public class ExtractionReaderLucene extends StorageManagerLucene implements ExtractionReader
{

	private final static Logger log = Logger.getLogger(ExtractionReaderLucene.class);

	/**
	 * Static, so it is shared by every instance; main fills it from the -types option, and the
	 * links action passes it as the target term types of each link query.
	 */
	private static Set<String> ltypes = new HashSet<String>();

	/**
	 * Lead-term index; its "content" field backs term counts, document lookups, per-document term
	 * vectors and the enum used by getLeadTermNbDoc.
	 */
	private ExtractionIndexReaderLucene leadtermIndexReader = new ExtractionIndexReaderLucene(this, "leadterm");

	/**
	 * Extracted-term index, opened on a best-effort basis: openExtractionReaders only logs when it
	 * is missing, so isTerm and getExtractedTermInfos depend on it being present.
	 */
	private ExtractionIndexReaderLucene extractedtermIndexReader = new ExtractionIndexReaderLucene(this, "extractedterm");

	private ExtractionIndexReaderLucene typeIndexReader = new ExtractionIndexReaderLucene(this, "type");

	/**
	 * Lead/follow mapping index, also optional at open time; it supplies the types and follow
	 * terms that the term iterators attach, and its open state is part of isOpen.
	 */
	LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(this);

	private TLAReaderLucene tlaReader = new TLAReaderLucene();

	/**
	 * Set by open() to an enum over the lead-term index's "content" terms. Every getLeadTermNbDoc
	 * call repositions it with seekExact, so it holds no position of its own between calls; it
	 * stays null if the field has no terms.
	 */
	TermsEnum termsEnumForGetNbDocs = null;

	/**
	 * The four frequency readers are chosen in getTopMostFreq_v2 by search kind (lead term or
	 * type) crossed with sort kind (doc count or occurrence count).
	 */
	private ExtractionFreqReader leadTermNbDocReader = new ExtractionFreqReader(this, LEADTERM_NBDOC_INDEX.DIR_NAME);

	private ExtractionFreqReader typeNbDocReader = new ExtractionFreqReader(this, TYPE_NBDOC_INDEX.DIR_NAME);

	private ExtractionFreqReader leadTermNbOccReader = new ExtractionFreqReader(this, LEADTERM_NBOCC_INDEX.DIR_NAME);

	private ExtractionFreqReader typeNbOccReader = new ExtractionFreqReader(this, TYPE_NBOCC_INDEX.DIR_NAME);

	/**
	 * Maps a lead-term form to its document frequency; getLeadTermNbDoc fills it, and it also
	 * stores a zero for forms that are not in the index.
	 */
	private LRUCache<String, Integer> termFormToNbDocCache = new LRUCache<String, Integer>(300000);

	/**
	 * The usage text is empty, so -help and any rejected option value print an empty line and then
	 * stop.
	 */
	private static void showHelp()
	{
		String usage = "";
		System.out.println(usage);
	}

	/*
	 * main is only for test/debug purpose
	 */
	public static void main(String[] args)
	{

		// extr -mode term|type -action top|disp|lead|follow|tla|links -max 50 -docFreqThreshold 0 -globalFreqThreshold 0 -sort doc|global -search term [-query "BOOLEXPR"] [-anchor EXACT|STARTWITH|ENDWITH|CONTAINS] [-types
		// object|nono] [-typepattern typepattern] [-list "lead1,follow1,follow2,lead2"] [-linktypes SYN,SPEC,NEGSYN,USE,NEGUSE]
		String path = "./talucene";
		// Defaults used when an option is absent: term mode, the top action and 50 results; the
		// path default is on the line above.
		String mode = "term";
		String action = "top";
		int max = 50;
		List<String> llist = null;
		List<String> lslinktypes = null;
		String dispquery = null;
		System.out.println("SPSS TA Extractor Prototype for v17 - Storage Viewer Module Started (type -help for details).");
		System.out.println("");
		XtrTopMostFreqConfig xtrTopMostFreqConfig = new XtrTopMostFreqConfig();
		TLATopMostFreqConfig tlaTopMostFreqConfig = new TLATopMostFreqConfig();

		// Options are read in flag/value pairs, so i steps by two and each recognised flag takes
		// args[i + 1] as its value; unrecognised flags are skipped together with their value.
		for (int i = 0; i < args.length; i = i + 2)
		{
			if (args[i].equalsIgnoreCase("-help"))
			{
				showHelp();
				return;
			}
			if (args[i].equalsIgnoreCase("-path"))
			{
				path = args[i + 1];
			}
			else if (args[i].equalsIgnoreCase("-mode"))
			{
				mode = args[i + 1];
				// Term and type modes set the extraction config, while tlaterm and tlatype set the
				// TLA config; any other mode prints help and ends the run.
				if (mode.equalsIgnoreCase("type"))
				{
					xtrTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
				}
				else if (mode.equalsIgnoreCase("term"))
				{
					xtrTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
				}
				else if (mode.equalsIgnoreCase("tlatype"))
				{
					tlaTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TYPE);
				}
				else if (mode.equalsIgnoreCase("tlaterm"))
				{
					tlaTopMostFreqConfig.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
				}
				else
				{
					showHelp();
					return;
				}
			}
			else if (args[i].equalsIgnoreCase("-action"))
			{
				action = args[i + 1];
				if (!action.equalsIgnoreCase("top") && !action.equalsIgnoreCase("disp") && !action.equalsIgnoreCase("lead") && !action.equalsIgnoreCase("follow") && !action.equalsIgnoreCase("tla")
						&& !action.equalsIgnoreCase("links"))
				{
					showHelp();
					return;
				}
			}
			else if (args[i].equalsIgnoreCase("-max"))
			{
				// The same max value serves as the page size for top, as the document id for disp,
				// and as the page size for tla queries.
				max = new Integer(args[i + 1]).intValue();
			}
			else if (args[i].equalsIgnoreCase("-docFreqThreshold"))
			{
				// Thresholds go to both configs, because which one is used depends on the mode
				// chosen, and the options can come in any order.
				xtrTopMostFreqConfig.setMinNbD(Integer.parseInt(args[i + 1]));
				tlaTopMostFreqConfig.setMinNbD(Integer.parseInt(args[i + 1]));
			}
			else if (args[i].equalsIgnoreCase("-globalFreqThreshold"))
			{
				xtrTopMostFreqConfig.setMinNbOcc(Integer.parseInt(args[i + 1]));
				tlaTopMostFreqConfig.setMinNbOcc(Integer.parseInt(args[i + 1]));
			}
			else if (args[i].equalsIgnoreCase("-sort"))
			{
				String ssort = args[i + 1];
				if (ssort.equalsIgnoreCase("doc"))
				{
					xtrTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
					tlaTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_DOC_FREQ);
				}
				else if (ssort.equalsIgnoreCase("global"))
				{
					xtrTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
					tlaTopMostFreqConfig.setSortKind(TopMostFreqConfig.SortKind.BY_GLOBAL_FREQ);
				}
				else
				{
					showHelp();
					return;
				}
			}
			else if (args[i].equalsIgnoreCase("-search"))
			{
				xtrTopMostFreqConfig.setSearchForm(args[i + 1]);
			}
			else if (args[i].equalsIgnoreCase("-query"))
			{
				dispquery = args[i + 1];
			}
			else if (args[i].equalsIgnoreCase("-anchor"))
			{
				String sanchor = args[i + 1];
				if (sanchor.equalsIgnoreCase("EXACT"))
				{
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.EXACT);
				}
				else if (sanchor.equalsIgnoreCase("CONTAINS"))
				{
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.CONTAINS);
				}
				else if (sanchor.equalsIgnoreCase("STARTWITH"))
				{
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.STARTWITH);
				}
				else if (sanchor.equalsIgnoreCase("ENDWITH"))
				{
					xtrTopMostFreqConfig.setSearchFormAnchor(Anchor.ENDWITH);
				}
				else
				{
					showHelp();
					return;
				}
			}
			else if (args[i].equalsIgnoreCase("-types"))
			{
				// The comma-split list goes both into the static ltypes set, which is used by the
				// links action, and into the config's type filter used by the top action.
				ltypes.addAll(Arrays.asList(args[i + 1].split(",")));
				xtrTopMostFreqConfig.setTypes(Arrays.asList(args[i + 1].split(",")));
			}
			else if (args[i].equalsIgnoreCase("-list"))
			{
				llist = Arrays.asList(args[i + 1].split(","));
			}
			else if (args[i].equalsIgnoreCase("-typepattern"))
			{
				tlaTopMostFreqConfig.setTypePattern(args[i + 1]);
			}
			else if (args[i].equalsIgnoreCase("-linktypes"))
			{
				lslinktypes = Arrays.asList(args[i + 1].split(","));
			}

		}
		try
		{
			Date start = new Date();
			// The extraction reader, a separate TLA reader and a standalone lead-term index reader
			// are all opened on the same path; the last one is what the TLA text methods receive
			// for highlighting.
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(path);
			extractionReader.open();
			// TLAs
			TLAReaderLucene tlaReader = new TLAReaderLucene();
			tlaReader.setStoragePath(path);
			tlaReader.open();
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(path);
			ExtractionIndexReaderLucene leadtermIndexReader = new ExtractionIndexReaderLucene(storageEnv, "leadterm");
			leadtermIndexReader.open();
			if (action.equalsIgnoreCase("top"))
			{
				// Both term and type modes use the extraction reader, whose getTopMostFreq picks
				// the index from the config's search kind; the tla modes use the TLA reader
				// instead.
				if (mode.equalsIgnoreCase("term") || mode.equalsIgnoreCase("type"))
				{
					extractionReader.doTopMostFreqTest(xtrTopMostFreqConfig, max);

				}
				else
				{
					doTlaTopMostFreqTest(tlaReader, tlaTopMostFreqConfig, max);
				}
			}
			else if (action.equalsIgnoreCase("disp"))
			{
				if (mode.equalsIgnoreCase("term"))
				{
					System.out.println("best highlight:");
					// Here max is taken as a document id; the first call prints only the best
					// highlighted fragment, and the second prints the whole document with
					// highlights.
					System.out.println(extractionReader.getDocForTerm(max, dispquery, true));
					System.out.println("entire highlighted doc:");
					System.out.println(extractionReader.getDocForTerm(max, dispquery, false));
				}
				else if (mode.equalsIgnoreCase("type"))
				{
					System.out.println(extractionReader.getDocForType(max, dispquery, true));
				}
				else if (mode.startsWith("tlaterm"))
				{
					System.out.println(tlaReader.getDocTextForTerm(max, dispquery, false, true, leadtermIndexReader));
				}
				else if (mode.startsWith("tlatype"))
				{
					System.out.println(tlaReader.getDocTextForType(max, dispquery, false, true, leadtermIndexReader));
				}
			}
			else if (action.equalsIgnoreCase("tla"))
			{
				// With no query, every TLA match is listed. Its text is first highlighted by term
				// pattern, and if that gives nothing, by type pattern, so each printed line names
				// whichever pattern produced the text.
				if (dispquery == null)
				{
					Iterator<TLAInfo> tlaIterator = tlaReader.getTlaMatches();
					int i = 0;
					while (tlaIterator.hasNext())
					{
						TLAInfo tla = tlaIterator.next();
						String pattern = tla.getTermPattern();
						String text = tlaReader.getDocTextForTerm(tla.getDocId(), pattern, true, true, leadtermIndexReader);
						if (text.isEmpty())
						{
							pattern = tla.getTypePattern();
							text = tlaReader.getDocTextForType(tla.getDocId(), pattern, true, true, leadtermIndexReader);
						}
						System.out.println(tla.toTlaNodeString() + "\t" + pattern + "\t" + text);
						i++;
					}
				}
				else
				{
					// With a query, it is set as the filter query and only the first page of max
					// matches is printed.
					tlaTopMostFreqConfig.setFilterQuery(dispquery);
					PagedResult<TLAInfo> tlaInfos = tlaReader.getTlaMatches(tlaTopMostFreqConfig, max, 1);
					System.out.println(tlaInfos.toString());
				}
			}
			else if (action.equalsIgnoreCase("lead"))
			{
				// The lead action needs -list; each list entry is treated as a follow term and
				// mapped back to its lead term.
				for (String follow : llist)
				{
					System.out.println("leadterm for '" + follow + "=" + extractionReader.getLeadTerm(follow));
				}
				System.out.println("");
			}
			else if (action.equalsIgnoreCase("follow"))
			{
				for (String lead : llist)
				{
					System.out.println("follow(s) for '" + lead + "'");
					List<String> follows = extractionReader.getFollowTerms(lead);
					for (String follow : follows)
					{
						System.out.println(follow);
					}
					System.out.println("");
				}
			}
			else if (action.equalsIgnoreCase("links"))
			{
				LinkReader linkReader = new LinkReaderLucene(path);
				linkReader.open();
				// Link type names must match LinkType constants exactly, because valueOf throws
				// IllegalArgumentException for any other name.
				Set<LinkType> llinktypes = new HashSet<LinkType>();
				for (String slinkType : lslinktypes)
				{
					LinkType linkType = LinkType.valueOf(slinkType);
					llinktypes.add(linkType);
				}
				for (String srcTerm : llist)
				{
					// Only outgoing links from each source term are read, limited to the given
					// link types and to the target types gathered in ltypes.
					GetLinksConfig config = new GetLinksConfig(GetLinksConfig.LinkDirection.OUTGOING, srcTerm);
					config.setLinkTypes(llinktypes);
					config.setTargetTermTypes(ltypes);
					Iterator<LinkInfo> links = linkReader.getLinks(config);
					while (links.hasNext())
					{
						LinkInfo linkInfo = links.next();
						System.out.println(linkInfo.toString());
					}
				}
				linkReader.close();
			}
			// The readers are closed only on the success path; when a StorageException is thrown,
			// the catch block prints the trace without closing them.
			leadtermIndexReader.close();
			extractionReader.close();
			tlaReader.close();
			System.out.println("");
			System.out.println("Overall time to perform this search : " + TimeUtil.getElapsedTime(start));
			System.out.println("");
		}
		catch (StorageException e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Prints the first page of the top-most-frequent lead terms or types, with maxPerPage entries,
	 * after echoing the settings used.
	 */
	void doTopMostFreqTest(XtrTopMostFreqConfig xtrTopMostFreqConfig, int maxPerPage) throws StorageException
	{
		PagedResult<TermInfo> termInfos = this.getTopMostFreq(xtrTopMostFreqConfig, maxPerPage, 1);
		System.out.println("Top most frequent Lead :");
		System.out.println("------------------------");
		System.out.println("Setting: " + xtrTopMostFreqConfig.toString());
		System.out.println("------------------------");
		for (TermInfo term : termInfos.getList())
		{
			System.out.println(term.toString());
		}

	}

	/**
	 * Prints the first page of the top-most-frequent TLAs; it is static because it only uses the
	 * TLA reader it is given.
	 */
	static void doTlaTopMostFreqTest(TLAReaderLucene tlaReader, TLATopMostFreqConfig tlaTopMostFreqConfig, int maxPerPage) throws StorageException
	{
		PagedResult<TLAInfo> tlaInfos = tlaReader.getTopMostFreq(tlaTopMostFreqConfig, maxPerPage, 1);
		System.out.println("Top most frequent TLAs :");
		System.out.println("------------------------");
		System.out.println("Setting: " + tlaTopMostFreqConfig.toString());
		System.out.println("------------------------");
		for (TLAInfo tla : tlaInfos.getList())
		{
			System.out.println(tla.toString());
		}

	}

	@Override
	public boolean isOpen()
	{
		// This is true only when both the lead-term index and the mapping index are open, so a
		// missing mapping index makes the reader report closed even after open().
		return isOpenExtractionReaders();
	}

	public LeadTermMappingReaderLucene getFollowTermReader()
	{
		return leadTermMappingReader;
	}

	public ExtractionIndexReaderLucene getLeadTermReader()
	{
		return leadtermIndexReader;
	}

	@Override
	public TLAReaderLucene getTLAReader()
	{
		return tlaReader;
	}

	/**
	 * Shared stepping logic for the term iterators: advance() loads the next term from termsEnum
	 * together with its type, doc count, occurrence count and follow terms into fields, and next()
	 * returns those fields before advancing again. This keeps one term of look-ahead, which is
	 * what hasNext reports.
	 */
	private static abstract class AbstractTermIterator
	{

		/**
		 * When this stays null, as it does in TermIterator, advance() skips the mapping lookup, so
		 * only the term and its occurrence count are filled and nbDoc stays -1.
		 */
		protected ExtractionReaderLucene extractionReader = null;

		protected TermsEnum termsEnum = null;

		protected boolean hasNext = false;

		protected String term = null;

		protected String type = null;

		protected int nbDoc = -1;

		protected long nbOcc = -1;

		protected List<String> followTerms = null;

		/**
		 * When false, the follow-term vectors are not read, and followTerms stays null for every
		 * term.
		 */
		protected boolean includeFollowTerms = true;

		/** The mapping index's lead-term enum, taken on the first step and reused for every term. */
		protected TermsEnum mappingTerms = null;

		void advance() throws StorageException
		{
			try
			{
				// Every field is cleared first, so a term that has no mapping document or no type
				// gets null or -1 rather than the previous term's values.
				followTerms = null;
				type = null;
				term = null;
				nbDoc = -1;
				nbOcc = -1;
				hasNext = false;
				// hasNext becomes true only when the source enum yields another term; at the end
				// of the enum all fields stay cleared.
				if (termsEnum.next() != null)
				{

					term = termsEnum.term().utf8ToString();
					if (extractionReader != null)
					{
						// The term is looked up in the mapping index, since the enum may come from
						// another index. A term can map to several mapping documents: follow terms
						// from all of them accumulate, and the type of the last one read wins.
						Bits liveDocs = MultiFields.getLiveDocs(extractionReader.leadTermMappingReader.getReader());
						DocsEnum docsEnum = null;
						// The mapping enum is fetched once and kept for the life of the iterator;
						// each term then seeks it exactly, and a term not found in the mapping
						// index gets no follow terms and no type.
						if (mappingTerms == null)
							mappingTerms = extractionReader.leadTermMappingReader.getLeadFollowMapTermsEnum_byLead();
						DocsEnum mappingDocs = mappingTerms.seekExact(termsEnum.term()) ? mappingTerms.docs(liveDocs, docsEnum) : null;
						int docId;
						while (mappingDocs != null && (docId = mappingDocs.nextDoc()) != Integer.MAX_VALUE)
						{
							if (includeFollowTerms)
							{
								Terms lt = extractionReader.leadTermMappingReader.getReader().getTermVector(docId, "term");
								if (lt != null)
								{
									TermsEnum follows = lt.iterator(null);
									BytesRef followForm;
									while ((followForm = follows.next()) != null)
									{
										String followTermForm = followForm.utf8ToString();
										// The lead term also appears in its own mapping document's
										// "term" vector, so it is left out, and only the other
										// forms count as follow terms.
										if (!followTermForm.equals(term))
										{
											if (followTerms == null)
											{
												followTerms = new ArrayList<String>();
											}
											followTerms.add(followTermForm);
										}
									}
								}
							}

							Terms ltTypes = extractionReader.leadTermMappingReader.getReader().getTermVector(docId, "leadtermType");
							if (ltTypes != null)
							{
								TermsEnum typeNames = ltTypes.iterator(null);

								BytesRef typeName;
								// Only the first term of the type vector is used. If a term has
								// several mapping documents, each one overwrites type, so the type
								// from the last document visited is kept.
								if ((typeName = typeNames.next()) != null)
								{
									type = null;
									type = typeName.utf8ToString();
								}
								else
								{
									// this should not happen
									log.warn("no type found for \"" + term + "\"");
								}
							}
							else
							{
								// this should not happen
								type = null;
								log.warn("no type field found for \"" + term + "\"");
							}

						}

						// The doc count comes from the lead-term index through the cached lookup,
						// whatever index the source enum walks.
						nbDoc = extractionReader.getLeadTermNbDoc(term);
					}
					// The occurrence count is read from the source enum, so it reflects the index
					// that the iterator walks.
					nbOcc = termsEnum.totalTermFreq();
					hasNext = true;
				}
			}
			catch (IOException e)
			{
				throw new StorageException("error in advance");
			}
		}
	}

	/**
	 * Yields bare term strings. No extraction reader is set here, so stepping never touches the
	 * mapping index.
	 */
	private static class TermIterator extends AbstractTermIterator implements Iterator<String>
	{

		TermIterator(TermsEnum termsEnum) throws StorageException
		{
			this.termsEnum = termsEnum;
			advance();
		}

		@Override
		public boolean hasNext()
		{
			return hasNext;
		}

		@Override
		public String next()
		{
			String next = term;
			try
			{
				advance();
			}
			catch (StorageException e)
			{
				e.printStackTrace();
			}
			return next;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	private static class TermInfoIterator extends AbstractTermIterator implements Iterator<TermInfo>
	{

		TermInfoIterator(ExtractionReaderLucene extractionReaderLucene, TermsEnum termsEnum) throws StorageException
		{
			this.extractionReader = extractionReaderLucene;
			this.termsEnum = termsEnum;
			advance();
		}

		/**
		 * Iterators built with this constructor skip follow-term collection and attach only type
		 * and counts.
		 */
		TermInfoIterator(ExtractionReaderLucene extractionReaderLucene, TermsEnum termsEnum, boolean includeFollowTerms) throws StorageException
		{
			this.extractionReader = extractionReaderLucene;
			this.termsEnum = termsEnum;
			this.includeFollowTerms = false;
			advance();
		}

		@Override
		public boolean hasNext()
		{
			return hasNext;
		}

		@Override
		public TermInfo next()
		{
			// The TermInfo is built from the look-ahead fields before advance() replaces them; an
			// advance failure is printed, which leaves the iterator reporting no further elements.
			TermInfo termInfo = new TermInfo(term, type, nbDoc, nbOcc, followTerms);
			try
			{
				advance();
			}
			catch (StorageException e)
			{
				e.printStackTrace();
			}
			return termInfo;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Inner class, so it reads documents through the enclosing reader's mapping index. It walks a
	 * postings list and yields each document's stored "leadterm" field.
	 */
	public class TermFormIterator implements Iterator<String>
	{

		protected DocsEnum docsEnum = null;

		protected boolean hasNext = false;

		protected int docId = -1;

		protected Document document = null;

		void advance() throws StorageException
		{
			try
			{
				hasNext = false;
				// A null postings enum, as with the no-argument constructor, gives an iterator
				// that is empty from the start.
				if (docsEnum != null)
				{
					// Integer.MAX_VALUE is Lucene's NO_MORE_DOCS marker, meaning the postings are
					// exhausted.
					if ((docId = docsEnum.nextDoc()) != Integer.MAX_VALUE)
					{
						document = leadTermMappingReader.getReader().document(docId);
						hasNext = true;
					}
				}
			}
			catch (IOException e)
			{
				throw new StorageException(e);
			}
		}

		TermFormIterator(DocsEnum docsEnum) throws StorageException
		{
			this.docsEnum = docsEnum;
			advance();
		}

		TermFormIterator() throws StorageException
		{
			advance();
		}

		@Override
		public boolean hasNext()
		{
			return hasNext;
		}

		@Override
		public String next()
		{
			String termForm = null;
			try
			{
				// The current document's stored lead term is read before advancing, because
				// advance() replaces the document field.
				termForm = document.get("leadterm");
				advance();
			}
			catch (StorageException e)
			{
				e.printStackTrace();
			}
			return termForm;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Each call asks the index reader for a terms enum, and callers then seek on it.
	 */
	private TermsEnum getLeadTermsEnum() throws StorageException
	{
		return leadtermIndexReader.getTermEnums("content");
	}

	private TermsEnum getExtractedTermsEnum() throws StorageException
	{
		return extractedtermIndexReader.getTermEnums("content");
	}

	@Override
	public Iterator<String> getLeadTermsByType(String typeName) throws StorageException
	{
		try
		{
			// The mapping index is looked up by type name. The postings for that type list the
			// mapping documents whose lead terms carry it, and TermFormIterator turns those
			// documents into lead-term forms.
			TermsEnum typeEnum = leadTermMappingReader.getLeadFollowMapTermsEnum_byLeadTermType();
			if (typeEnum.seekExact(new BytesRef(typeName)))
			{
				Bits liveDocs = MultiFields.getLiveDocs(leadTermMappingReader.getReader());
				DocsEnum docsEnum = null;
				DocsEnum mappingDocs = typeEnum.docs(liveDocs, docsEnum);
				return new TermFormIterator(mappingDocs);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// An unknown type, or an I/O error that is only printed, yields an empty iterator rather
		// than null.
		return new TermFormIterator();
	}

	@Override
	public Iterator<TermInfo> getLeadTermInfos() throws StorageException
	{
		// Walks every lead term of the mapping index, attaching type, doc count and follow terms
		// through TermInfoIterator.
		return new TermInfoIterator(this, leadTermMappingReader.getLeadFollowMapTermsEnum_byLead());
	}

	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsWhichContainString(String substring, String typeName) throws StorageException
	{
		return leadTermMappingReader.getLeadTermsWhichContainString(substring, typeName);
	}

	@Override
	public List<LeadTermMappingReaderLucene.TermTypePair> getLeadTermsMatching(DescriptorExpr wildcardDescriptor, String typeName) throws StorageException
	{
		return leadTermMappingReader.getLeadTermsMatching(wildcardDescriptor, typeName);
	}

	public List<TermInfo> getTopMostFreq_v2(XtrTopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException
	{
		return getTopMostFreq_v2(config, maxPerPage, pageNum, null);
	}

	/**
	 * Pages through a frequency-ordered reader chosen by search kind and sort kind. It keeps
	 * entries that pass isValidTerm_V2 and the optional type set, skips the ones before the
	 * requested page, and returns at most maxPerPage of them.
	 */
	public List<TermInfo> getTopMostFreq_v2(XtrTopMostFreqConfig config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException
	{
		ExtractionFreqReader extractionFreqReader = null;
		boolean searchKindIsTerm = config.getSearchKind() == TopMostFreqConfig.SearchKind.TERM;
		boolean sortByDocFreq = config.getSortKind() == TopMostFreqConfig.SortKind.BY_DOC_FREQ;
		if (sortByDocFreq)
		{
			extractionFreqReader = searchKindIsTerm ? leadTermNbDocReader : typeNbDocReader;
		}
		else
		{
			extractionFreqReader = searchKindIsTerm ? leadTermNbOccReader : typeNbOccReader;
		}
		Set<String> validTypes = null;
		// An empty type list means no type filter, and validTypes stays null.
		if (!config.getTypes().isEmpty())
		{
			validTypes = new HashSet<String>(config.getTypes());
		}
		List<TermInfo> result = new ArrayList<TermInfo>();
		int count = 0;
		int i = 0;
		Iterator<TermInfo> tops = extractionFreqReader.getTermInfosByFreq();
		while (tops.hasNext())
		{
			TermInfo top = tops.next();
			// The scan stops at the first entry below the threshold for the chosen sort, which
			// treats the rest of the frequency order as lower still; the other threshold is still
			// checked per entry inside isValidTerm_V2.
			if (sortByDocFreq)
			{
				if (top.getDocFreq() < config.getMinNbD())
				{
					/*
					 * stop at first item which has a freq lower than the minNbD config setting
					 */
					return result;
				}
			}
			else
			{
				if (top.getTermFreq() < config.getMinNbOcc())
				{
					/*
					 * stop at first item which has a freq lower than the minNbOcc config setting
					 */
					return result;
				}
			}
			if (isValidTerm_V2(top, config, filter))
			{
				if (validTypes != null)
				{
					if (!validTypes.contains(top.getType()))
					{
						continue;
					}
				}
				/*
				 * manage pagination
				 */
				i++;
				if (i <= maxPerPage * (pageNum - 1))
				{
					continue;
				}
				result.add(top);
				count++;
				if (count >= maxPerPage)
				{
					/*
					 * reach page size limitation
					 */
					return result;
				}
			}
		}
		return result;
	}

	/* config.getMinNbD() is used as threshold for both sort cases (by doc and by occ) */
	private boolean isValidTerm_V2(TermInfo termInfo, XtrTopMostFreqConfig config, DescriptorFilter filter) throws StorageException
	{
		// Entries are rejected if their doc frequency falls outside the closed range [minNbD,
		// maxNbD], or if their occurrence count is below minNbOcc. For example, minNbD 2 rejects a
		// term found in 1 document.
		if (config.getMinNbD() > termInfo.getDocFreq())
		{
			return false;
		}
		if (termInfo.getDocFreq() > config.getMaxNbD())
		{
			return false;
		}
		if (config.getMinNbOcc() > termInfo.getTermFreq())
		{
			return false;
		}
		// The descriptor filter and the anchor match both apply only when a search form is set;
		// with no search form, any entry within the frequency bounds passes, whatever the filter
		// says.
		if (config.getSearchForm() != null && !config.getSearchForm().isEmpty())
		{
			String form = termInfo.getForm();
			if (filter != null && !filter.isValid(form))
			{
				return false;
			}
			String match;
			// The search form is quoted into a regular expression, so regex metacharacters in it
			// match literally. String.matches needs the whole form
			// to match, so "bank" with CONTAINS becomes ".*bank.*" and accepts "central bank".
			switch (config.getSearchFormAnchor())
			{
			case EXACT:
				match = "^" + Pattern.quote(config.getSearchForm()) + "$";
				break;
			case CONTAINS:
				match = ".*" + Pattern.quote(config.getSearchForm()) + ".*";
				break;
			case STARTWITH:
				match = "^" + Pattern.quote(config.getSearchForm()) + ".*";
				break;
			case ENDWITH:
				match = ".*" + Pattern.quote(config.getSearchForm()) + "$";
				break;
			default:
				throw new StorageException("unexpacted Anchor: " + config.getSearchFormAnchor());
			}
			if (form.matches(match))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	/*
	 * return all extracted TermInfos.
	 */
	@Override
	public Iterator<TermInfo> getExtractedTermInfos() throws StorageException
	{
		// Walks the extracted-term index's "content" terms, so it needs that optional index to
		// have opened.
		return new TermInfoIterator(this, getExtractedTermsEnum());
	}

	/*
	 * return all leadTerms of a document.
	 */
	public Set<TermInfo> getLeadTermInfoSetByDoc(int idoc, int minNbDoc) throws StorageException
	{
		// Reads the document's term vector in the lead-term index. It keeps terms whose doc count
		// across the index is at least minNbDoc, and tags each with the type stored as the payload
		// of its first position.
		DirectoryReader reader = leadtermIndexReader.getReader();
		Set<TermInfo> result = null;
		try
		{
			Terms terms = reader.getTermVector(idoc, "content");
			if (terms == null)
			{
				// A document with no stored term vector for "content" gives an empty set.
				return Collections.emptySet();
			}
			TermsEnum termsEnum = terms.iterator(null);

			while (termsEnum.next() != null)
			{
				String term = termsEnum.term().utf8ToString();
				int nbDoc = getLeadTermNbDoc(term);
				// The doc count here is index-wide, so for example minNbDoc 2 drops every term
				// that occurs in only this one document.
				if (nbDoc < minNbDoc) continue;
				// The term vector is per document, so totalTermFreq here counts occurrences inside
				// this document only.
				long nbOcc = termsEnum.totalTermFreq();

				// Offsets and payloads are requested because the type name is carried as each
				// position's payload.
				DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
				if (positionsEnum.nextDoc() == Integer.MAX_VALUE)
				{
					// cannot actually happen..
					continue;
				}
				// the type is taken from the first position only
				if (positionsEnum.freq() > 0 && positionsEnum.nextPosition() != -1)
				{
					String typeName = positionsEnum.getPayload().utf8ToString();
					TermInfo termInfo = new TermInfo(term, typeName, nbDoc, nbOcc);
					if (result == null)
					{
						result = new HashSet<TermInfo>();
					}
					result.add(termInfo);
				}
			}
			// Result is created lazily; when no term passes, the shared empty set is returned
			// instead.
			return result == null ? Collections.<TermInfo> emptySet() : result;
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	/*
	 * return all leadTerms of a document.
	 * 
	 * result is sorted by original occurrence order of terms in document: offsets, left to right.
	 */
	@Override
	public Iterator<TermInfo> getLeadTermInfosByDocInOriginalOrder(int idoc) throws StorageException
	{
		// Builds one TermInfo per occurrence rather than per term, each with its type payload and
		// character offsets, and then orders them by start offset. For example, "bank" at 0 and 20
		// and "loan" at 10 come out as bank, loan, bank.
		DirectoryReader reader = leadtermIndexReader.getReader();
		try
		{
			Terms terms = reader.getTermVector(idoc, "content");
			if (terms == null)
			{
				// A document without a term vector gets an iterator that never has elements.
				return new Iterator<TermInfo>()
				{
					@Override
					public boolean hasNext()
					{
						return false;
					}

					@Override
					public TermInfo next()
					{
						return null;
					}

					@Override
					public void remove()
					{
					}
				};
			}
			TermsEnum termsEnum = terms.iterator(null);
			List<TermInfo> terminfos = new ArrayList<TermInfo>();
			while (termsEnum.next() != null)
			{
				String term = termsEnum.term().utf8ToString();
				int nbDoc = getLeadTermNbDoc(term);
				long nbOcc = termsEnum.totalTermFreq();
				DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
				if (positionsEnum.nextDoc() == Integer.MAX_VALUE)
				{
					// cannot actually happen...
					continue;
				}
				// freq() is the number of positions of the term in this document, so the loop
				// visits each occurrence once.
				for (int i = 0; i < positionsEnum.freq(); ++i)
				{
					// TODO: not clear when -1 is possible...
					if (positionsEnum.nextPosition() == -1) break;
					String typeName = positionsEnum.getPayload().utf8ToString();
					int startOffset = positionsEnum.startOffset();
					int endOffset = positionsEnum.endOffset();
					TermInfo termInfo = new TermInfo(term, typeName, nbDoc, nbOcc, startOffset, endOffset);
					terminfos.add(termInfo);
				}
			}
			Collections.sort(terminfos, TermInfo.StartOffsetComparator);
			return terminfos.iterator();
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	/*
	 * return all leadTerms of a document.
	 */
	public List<TermInfo> getLeadTermInfosListByDoc(int idoc) throws StorageException
	{
		// Gives the same per-occurrence entries as getLeadTermInfosByDocInOriginalOrder, but
		// leaves them in term-vector order, which is sorted by term, with positions in order
		// within each term.
		DirectoryReader reader = leadtermIndexReader.getReader();
		List<TermInfo> result = new ArrayList<TermInfo>();
		try
		{
			Terms terms = reader.getTermVector(idoc, "content");
			if (terms == null)
			{
				// An empty list, not null, is returned when the document has no term vector.
				return result;
			}
			TermsEnum termsEnum = terms.iterator(null);

			while (termsEnum.next() != null)
			{
				String term = termsEnum.term().utf8ToString();
				int nbDoc = getLeadTermNbDoc(term);
				long nbOcc = termsEnum.totalTermFreq();
				DocsAndPositionsEnum positionsEnum = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS | DocsAndPositionsEnum.FLAG_OFFSETS);
				if (positionsEnum.nextDoc() == Integer.MAX_VALUE)
				{
					// cannot actually happen...
					continue;
				}
				for (int i = 0; i < positionsEnum.freq(); ++i)
				{
					// TODO: not clear when -1 is possible...
					if (positionsEnum.nextPosition() == -1) break;
					String typeName = positionsEnum.getPayload().utf8ToString();
					int startOffset = positionsEnum.startOffset();
					int endOffset = positionsEnum.endOffset();
					TermInfo termInfo = new TermInfo(term, typeName, nbDoc, nbOcc, startOffset, endOffset);
					result.add(termInfo);
				}
			}
			return result;
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	@Override
	public Iterator<String> getFollowTerms() throws StorageException
	{
		// Walks the mapping index's follow-term field; these are bare strings with no counts
		// attached.
		return new TermIterator(leadTermMappingReader.getLeadFollowMapTermsEnum_byFollow());
	}

	@Override
	public int getNbLeadFollowGroups()
	{
		return leadTermMappingReader.getNbLeadFollowGroups();
	}

	@Override
	public long getNbTerms() throws StorageException
	{
		// Counts distinct terms of the lead-term index's "content" field, which is also what
		// getNbLeadTerms returns.
		return leadtermIndexReader.getNbElems("content");
	}

	@Override
	public long getNbTypes() throws StorageException
	{
		return typeIndexReader.getNbElems("content");
	}

	@Override
	public Iterator<String> getTerms() throws StorageException

	{
		return new TermIterator(leadtermIndexReader.getTermEnums("content"));
	}

	@Override
	public Iterator<String> getTypes() throws StorageException

	{
		return new TermIterator(typeIndexReader.getTermEnums("content"));
	}

	public long getNbLeadAndForcedTerms()
	{
		return leadTermMappingReader.getNbLeadAndForcedTerms();
	}

	public long getNbLeadTermsHavingType(List<String> typeNames) throws StorageException
	{
		return leadTermMappingReader.getNbLeadTermsHavingType(typeNames);
	}

	@Override
	public long getNbLeadTerms() throws StorageException
	{
		return getNbTerms();
	}

	@Override
	public long getNbFollowTerms() throws StorageException
	{
		return leadTermMappingReader.getNbFollowTerms();
	}

	@Override
	public int getTermNbDoc()
	{
		// numDocs is the number of live, non-deleted documents in the lead-term index, whatever
		// the term.
		return leadtermIndexReader.getReader().numDocs();
	}

	@Override
	public int getLeadtermNbDocs(String termForm) throws StorageException
	{
		return leadtermIndexReader.getNbDocs("content", termForm);
	}

	@Override
	public int getTypeNbDoc(String typeName) throws StorageException
	{
		return typeIndexReader.getNbDocs("content", typeName);
	}

	@Override
	public long getTermNbOcc(String termForm) throws StorageException
	{
		return leadtermIndexReader.getNbOccs("content", termForm);
	}

	@Override
	public long getTypeNbOcc(String typeName) throws StorageException
	{
		return typeIndexReader.getNbOccs("content", typeName);
	}

	@Override
	public long getLeadTermNbOcc(String termForm) throws StorageException
	{
		try
		{
			// totalTermFreq sums the term's occurrences over all documents in the lead-term index.
			return leadtermIndexReader.getReader().totalTermFreq(new Term("content", termForm));
		}
		catch (IOException e)
		{
			throw new StorageException("error while computing getLeadTermNbOcc");
		}
	}

	@Override
	public int getLeadTermNbDoc()
	{
		return leadtermIndexReader.getReader().numDocs();
	}

	@Override
	public int getLeadTermNbDoc(String leadTermForm) throws StorageException
	{
		// Needs open() to have run, because the lookup seeks the shared enum that open() sets. A
		// form not found is cached and returned as 0, so repeated misses also skip the seek.
		Integer nbdocs;
		// doc frequency of the term in the lead term index, cached per form
		if ((nbdocs = termFormToNbDocCache.get(leadTermForm)) != null) return nbdocs;
		try
		{
			nbdocs = termsEnumForGetNbDocs.seekExact(new BytesRef(leadTermForm)) ? termsEnumForGetNbDocs.docFreq() : 0;
			termFormToNbDocCache.put(leadTermForm, nbdocs);
			return nbdocs;
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}

	}

	@Override
	public int getFollowTermNbDoc(String followTermForm) throws StorageException
	{
		try
		{
			// The follow form is counted in the lead-term index, so it reports how many documents
			// contain that form as a lead-term entry.
			return leadtermIndexReader.getReader().docFreq(new Term("content", followTermForm));
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	@Override
	public boolean isLeadTerm(String leadTermForm) throws StorageException
	{
		try
		{
			// Each call takes a terms enum and asks whether the exact form exists in the lead-term
			// index.
			return getLeadTermsEnum().seekExact(new BytesRef(leadTermForm));
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	@Override
	public boolean isType(String typeName) throws StorageException
	{
		try
		{
			return typeIndexReader.getTermEnums("content").seekExact(new BytesRef(typeName));
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	public boolean isTerm(String leadOrFollow) throws StorageException
	{
		try
		{
			// The check runs against the extracted-term index, which may hold both lead and follow
			// forms, rather than the lead-term index.
			return getExtractedTermsEnum().seekExact(new BytesRef(leadOrFollow));
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	@Override
	public TermInfo getLeadTermInfo(String leadTermForm) throws StorageException
	{
		return getTermInfo(getLeadTermsEnum(), leadTermForm);
	}

	@Override
	public TermInfo getFollowTermInfo(String followTermForm) throws StorageException
	{
		return null;
	}

	@Override
	public Iterator<TermInfo> getFollowTermInfos() throws StorageException
	{
		return null;
	}

	private TermInfo getTermInfo(TermsEnum termsEnum, String termForm) throws StorageException
	{
		try
		{
			// A form not in the index gives null. The type is left empty, because a terms enum
			// carries only the form and its counts.
			if (!termsEnum.seekExact(new BytesRef(termForm)))
			{
				return null;
			}
			return new TermInfo(termsEnum.term().utf8ToString(), "", termsEnum.docFreq(), termsEnum.totalTermFreq());
		}
		catch (IOException e)
		{
			throw new StorageException("error ... ");
		}
	}

	public Iterator<String> getLeadTerms()
	{
		return leadTermMappingReader.getLeadTerms();
	}

	@Override
	public String getLeadTermType(String leadTerm) throws StorageException
	{
		return leadTermMappingReader.getLeadTermType(leadTerm);
	}

	@Override
	public String getTermType(String termForm) throws StorageException
	{
		return leadTermMappingReader.getTermType(termForm);
	}

	@Override
	public String getLeadTerm(String followTerm) throws StorageException
	{
		return leadTermMappingReader.getLeadTerm(followTerm);
	}

	@Override
	public List<String> getFollowTerms(String leadTerm) throws StorageException
	{
		return leadTermMappingReader.getFollowTerms(leadTerm);
	}

	@Override
	@Deprecated
	public int getTermCumulNbDoc(String leadterm) throws StorageException
	{
		return getLeadtermNbDocs(leadterm);
	}

	public PagedResult<TermInfo> getTopMostFreq(XtrTopMostFreqConfig config, int maxPerPage, int pageNum) throws StorageException
	{
		// Type search uses the type index; every other search kind falls through to the lead-term
		// index. Both receive this reader so that they can call back for counts and types.
		if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE)
		{
			log.debug("Get top most frequent types");
			return typeIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum);
		}
		log.debug("Get top most frequent terms");
		return leadtermIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum);

	}

	public PagedResult<TermInfo> getTopMostFreq(XtrTopMostFreqConfig config, int maxPerPage, int pageNum, DescriptorFilter filter) throws StorageException
	{
		if (config.getSearchKind() == TopMostFreqConfig.SearchKind.TYPE)
		{
			log.debug("Get top most frequent types");
			return typeIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum, filter);
		}
		log.debug("Get top most frequent terms");
		return leadtermIndexReader.getTopMostFreq(this, config, maxPerPage, pageNum, filter);

	}

	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp, DocTextSort sortConfig) throws StorageException
	{
		// The expression is turned into a boolean query over the "content" field, and matching
		// documents of the lead-term index are paged with the given sort.
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return leadtermIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery, sortConfig);
	}

	public PagedResult<DocInfo> getDocsForTerm(int maxPerPage, int pageNum, String sexp) throws StorageException
	{
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return leadtermIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery);
	}

	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp, DocTextSort sortConfig) throws StorageException
	{
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery, sortConfig);
	}

	public PagedResult<DocInfo> getDocsForType(int maxPerPage, int pageNum, String sexp) throws StorageException
	{
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocs(this, "content", maxPerPage, pageNum, luceneQuery);
	}

	public String getNthDocForTerm(int nthdoc, String sexp, boolean besthighlight) throws StorageException
	{
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		// The nth matching document is resolved to a document id first, and its text is then
		// highlighted with the same query.
		return leadtermIndexReader.getDocText(this, "content", leadtermIndexReader.getDocId(nthdoc, luceneQuery), luceneQuery, besthighlight);

	}

	public String getNthDocForType(int nthdoc, String sexp, boolean besthighlight) throws StorageException
	{
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocText(this, "content", typeIndexReader.getDocId(nthdoc, luceneQuery), luceneQuery, besthighlight);
	}

	public String getDocForTerm(int docid, String sexp, boolean besthighlight) throws StorageException
	{
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		// Here docid is used directly as a Lucene document id in the lead-term index, and only its
		// highlighted text is returned.
		return leadtermIndexReader.getDocText(this, "content", docid, luceneQuery, besthighlight);
	}

	public String getDocForType(int docid, String sexp, boolean besthighlight) throws StorageException
	{
		Query luceneQuery = LuceneUtils.convertToBoolQuery("content", sexp);
		return typeIndexReader.getDocText(this, "content", docid, luceneQuery, besthighlight);
	}

	@Override
	public void open() throws StorageException
	{
		// The readers must open before the terms below are read, since the enum is taken from the
		// lead-term reader.
		openExtractionReaders();
		try
		{
			// MultiFields merges the terms of every segment, so one enum covers the whole index;
			// if the field is absent, the enum stays null.
			Terms terms = MultiFields.getTerms(leadtermIndexReader.getReader(), "content");
			if (terms != null)
			{
				termsEnumForGetNbDocs = terms.iterator(null);
			}
		}
		catch (IOException e)
		{
			throw new StorageException(e);
		}

	}

	void openExtractionReaders() throws StorageException
	{
		// The lead-term and type indexes are required, and a failure to open either one
		// propagates; the extracted-term and mapping indexes are optional, and their failures are
		// only logged at debug level.
		leadtermIndexReader.open();
		typeIndexReader.open();
		try
		{
			extractedtermIndexReader.open();
		}
		catch (StorageException e)
		{
			log.debug("extractedtermindex is not available");
		}
		try
		{
			leadTermMappingReader.open();
		}
		catch (StorageException e)
		{
			log.debug(LEADERM_MAPPING_INDEX.DIR_NAME + "index is not available");
		}
		// The TLA reader is pointed at this reader's own storage path before opening, so both read
		// the same storage.
		tlaReader.setStoragePath(getStoragePath());
		tlaReader.open();
	}

	public boolean isOpenExtractionReaders()
	{
		return leadtermIndexReader.isOpen() && leadTermMappingReader.isOpen();
	}

	void closeExtractionReaders() throws StorageException
	{
		// Close errors from the lead-term index, the type index, the mapping index or the TLA
		// reader propagate. Errors from the extracted-term index are ignored, since that index may
		// never have opened.
		if (leadtermIndexReader != null) leadtermIndexReader.close();
		if (typeIndexReader != null) typeIndexReader.close();
		if (leadTermMappingReader != null) leadTermMappingReader.close();
		if (extractedtermIndexReader != null)
		{
			try
			{
				extractedtermIndexReader.close();
			}
			catch (StorageException e)
			{
			}
		}
		if (tlaReader != null)
		{
			tlaReader.close();
		}
	}

	@Override
	public void close() throws StorageException
	{
		closeExtractionReaders();
	}

	private void openFreqReaders() throws StorageException
	{
		// Opens the four frequency readers that getTopMostFreq_v2 iterates.
		leadTermNbDocReader.open();
		typeNbDocReader.open();
		leadTermNbOccReader.open();
		typeNbOccReader.open();
	}

	private void closeFreqReaders() throws StorageException
	{
		leadTermNbDocReader.close();
		typeNbDocReader.close();
		leadTermNbOccReader.close();
		typeNbOccReader.close();
	}

	public long getSumTotalTermFreq() throws StorageException
	{
		// Delegates to the lead-term index reader for the sum of all term occurrences.
		return leadtermIndexReader.getSumTotalTermFreq();
	}

	// sum all occurrences of (leadings) terms of a doc
	public int getSumNbOccForDoc(int docId) throws StorageException
	{
		return leadtermIndexReader.getSumNbOccForDoc(docId);
	}

	public String getDocText(int id) throws StorageException
	{
		// Returns the stored text of the document with this id in the lead-term index.
		return leadtermIndexReader.getDocText(id);
	}

	Iterator<DocumentRecord> getDocumentRecords() throws StorageException
	{
		// Document records are read from the lead-term index reader.
		return leadtermIndexReader.getDocumentRecords();
	}

}
