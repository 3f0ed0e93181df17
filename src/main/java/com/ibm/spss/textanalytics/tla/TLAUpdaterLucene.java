package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Builds derived Lucene indexes in which terms are replaced by their lead terms.
 */
public class TLAUpdaterLucene extends StorageManagerLucene {

	static final Logger log = Logger.getLogger(TLAUpdaterLucene.class);

	/**
	 * Reads the "termpattern" index under indexPath and writes a "leadtermpattern" index, one
	 * output document per input document.
	 */
	public void createLeadTermPatternIndex(String indexPath, SynoRulesManager synoRulesManager)
			throws StorageException {
		try {
			// Open LeadTermMappingReader + Lucene LeadTermPattern subIndex in read/write
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(indexPath);

			LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageEnv);
			leadTermMappingReader.open();
			
			TLAIndexReaderLucene termPatternIndexReader = new TLAIndexReaderLucene(storageEnv, "termpattern");
			termPatternIndexReader.open();

			TLAIndexWriterLucene leadtermPatternIndexWriter = new TLAIndexWriterLucene(storageEnv, "leadtermpattern");
			leadtermPatternIndexWriter.open();

			// Create Lucene index
			createLeadTermPatternIndex(
					termPatternIndexReader,
					leadtermPatternIndexWriter,
					leadTermMappingReader,
					synoRulesManager);

			leadtermPatternIndexWriter.close();
			termPatternIndexReader.close();
			leadTermMappingReader.close();

		} catch (IOException e) {
			throw new StorageException("error ...");
		}
	}

	/**
	 * Each occurrence of each term in a document's "content" term vector becomes one TLARecord
	 * whose slots hold lead terms. The records are sorted by begin offset before the document is
	 * indexed.
	 */
	public static void createLeadTermPatternIndex(TLAIndexReaderLucene termPatternIndexReader,
			TLAIndexWriterLucene leadtermPatternIndexWriter, LeadTermMappingReaderLucene leadTermMappingReader,
			SynoRulesManager synoRulesManager)
			throws StorageException {

		try {

			// Get the subreader
			DirectoryReader reader = termPatternIndexReader.getReader();
			List<AtomicReaderContext> l = reader.leaves();
			// An index with no segments produces no output.
			if ((l == null) || (l.isEmpty())) {
				return;
			}

			AtomicReader sr = l.get(0).reader();
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			long maxNbTerms = 0;

			// Loop on all the documents of the index
			for (int iDoc = 0, maxDoc = reader.maxDoc(); iDoc < maxDoc; iDoc++) {

				// Logs progress every 1000 documents.
				if ((iDoc % 1000) == 0) {
					log.info("Update LeadTermPattern document #" + iDoc + "/" + maxDoc);
				}

				// Skip deleted documents
				if ((liveDocs != null) && !liveDocs.get(iDoc)) {
					continue;
				}

				// Get the document
				Document doc = reader.document(iDoc);

				// Get the docId attribute
				String docId = doc.getField("docid").stringValue();
				
				// Get the content attribute
				String docContent = null;
				// When content is absent, null is handed to the writer.
				IndexableField contentField = doc.getField("content");
				if (contentField != null) {
					docContent = contentField.stringValue();
				}

				// Get the Term vectors
				Terms terms = reader.getTermVector(iDoc, "content");
				
				// store all the TLARecords for this document
				List<TLARecord> tlaRecords = new ArrayList<TLARecord>();
				
				int nbhits = 0;
				
				// A document without a term vector still gets indexed, with an empty record list.
				if (terms != null) {
					
					// Get the Term enum
					TermsEnum termsEnum = null;
					termsEnum = terms.iterator(termsEnum);
					
					BytesRef term = null;
					
					while ((term = termsEnum.next()) != null) {
						
						// Get the string representation of this term
						String form = termsEnum.term().utf8ToString();
						
						// Get all the occurrences (term freq) of this term => PostingsEnum of This docId
						DocsAndPositionsEnum currDocsAndPositions = termsEnum.docsAndPositions(null, null,
								DocsAndPositionsEnum.FLAG_OFFSETS | DocsAndPositionsEnum.FLAG_PAYLOADS);
						
						// Loop on all the term freq
						if (currDocsAndPositions.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
							// A term vector covers a single document, so one nextDoc() is enough.
							// freq() is the number of occurrences of the term in it. The offset
							// and payload flags above are what make startOffset, endOffset and
							// getPayload usable here.
							for (int iPos = 0; (iPos < currDocsAndPositions.freq())
									&& (currDocsAndPositions.nextPosition() != -1); iPos++) {

								// Decode the payload
								String patternSetName = null;
								String namePattern = null;
								String outputRank = null;
								// "Null" is the default so that slots without a payload type are
								// dropped by the case-insensitive "null" filter in TLARecord.
								String type = "Null";
								if (currDocsAndPositions.getPayload() != null) {
									String payload = currDocsAndPositions.getPayload().utf8ToString();
									// The payload is laid out as "patternSet : name : rank :
									// type", and missing trailing fields keep their defaults. For
									// example, "ps : n1 : 2" leaves the type as "Null".
									String[] s = payload.split(" : ");
									if (s.length > 0) {
										patternSetName = s[0];
									}
									if (s.length > 1) {
										namePattern = s[1];
									}
									if (s.length > 2) {
										outputRank = s[2];
									}
									if (s.length > 3) {
										type = s[3];
									}
								}
								
								// Get the offsets of the occurrence
								int offsetBegin = currDocsAndPositions.startOffset();
								int offsetEnd = currDocsAndPositions.endOffset();

								// create TLARecord for this occurence and compute the corresponding lead term and lead term type
								// store all this stuffs into the XtrResultStorageUpdater object
								
								List<String> lterms = TLAInfo.getTermsFromTermPattern(form);
								// Types are read by the same position as terms. A type pattern
								// with fewer entries than the term pattern makes ltypes.get throw
								// IndexOutOfBoundsException.
								List<String> ltypes = TLAInfo.getTypesFromTypePattern(type);
								TLARecord record = null;
								// Exactly one term gives a single-slot record. Any other count,
								// including zero, gives a multi-slot record.
								if (lterms.size() == 1) {
									record = new TLARecordSingleSlot(
											patternSetName, namePattern, null, offsetBegin, offsetEnd, outputRank);
								} else {
									record = new TLARecordMultiSlots(
											patternSetName, namePattern, null, offsetBegin, offsetEnd, outputRank);
								}
								int ielem = 0;
								for (String elem : lterms) {
									String lead;
									String stype;
									// "<*>" marks a pseudo-term whose parts are each mapped to a
									// lead term and then combined.
									if (elem.contains("<*>")) {
										// This slot contains a pseudo-term (= a term pattern [<*>]
										// which will be converted in one lead terms
										
										// Compute a canonical form by concat all the leadterm...
										lead = computeLeadForPseudoTerm(
												elem,
												leadTermMappingReader,
												synoRulesManager);
										stype = ltypes.get(ielem);
									} else {
										// This slot contains a term => lead term() is a canonical form for this slot
										lead = leadTermMappingReader.getLeadTerm(elem);
										
										stype = ltypes.get(ielem);
										// The stored type is kept only when the term is its own
										// lead. Otherwise the lead term's type is used.
										if (!lead.equals(elem)) {
											// this slot contains a term variant of lead term
											// => compute the type of the lead term
											stype = leadTermMappingReader.getLeadTermType(lead);
										}
									}
									record.addSlot(lead, stype, -1, -1); // slot offsets are not computed
									ielem++;
								}
								
								tlaRecords.add(record);

								nbhits++;
							}
						}
					}
				}
				// Tracks the largest hit count seen so far and logs only when a new maximum
				// appears.
				if (maxNbTerms < nbhits) {
					maxNbTerms = nbhits;
					log.debug("LeadTermPattern document #" + iDoc + " has " + maxNbTerms + " hits");
				}

				// Sort the List<TLARecord> by ascending offset order
				Collections.sort(tlaRecords, TLARecord.BY_ASCENDING_OFFSETS);
				
				// index the TLARecord objects
				XtrResultStorageUpdater result = new XtrResultStorageUpdater();
				result.setTLARecord(tlaRecords);
				leadtermPatternIndexWriter.indexOneDoc(result, docId, docContent);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Splits on "<*>", maps each trimmed part to its lead term and joins the results with single
	 * spaces before applying synonym rules. For example, "a <*> b" becomes lead(a) + " " +
	 * lead(b).
	 */
	private static String computeLeadForPseudoTerm(String pseudoterm,
			LeadTermMappingReaderLucene leadTermMappingReader,
			SynoRulesManager synoRulesManager)
			throws StorageException {
		String[] subexpr = pseudoterm.split("<\\*>");
		String slead = "";
		for (String expr : subexpr) {
			if (!slead.isEmpty()) {
				slead += " ";
			}
			slead += leadTermMappingReader.getLeadTerm(expr.trim());
		}
		SynoRulesManager.SynoRuleResult result = synoRulesManager == null ? null : synoRulesManager.applySynoRules(slead);
		// The joined form is replaced only when at least one rule fired. A null result keeps it.
		if ((result != null) && (result.nbRulesApplied > 0)) {
			log.debug("applySynoRules on PseudoTerm  (nbRulesApplied=" + result.nbRulesApplied + ") " + slead + "->"
					+ result.form);
			slead = result.form;
		}
		log.debug("Pseudo term: " + pseudoterm + " converted into: " + slead);
		return slead;
	}

	/**
	 * Opens the detailed "tla" index straight from disk and writes a "tlalead" index whose slots
	 * hold lead terms.
	 */
	public void createLeadTermTLAIndex(String indexPath, SynoRulesManager synoRulesManager)
			throws StorageException {
		try {
			// Open LeadTermMappingReader
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(indexPath);

			LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageEnv);
			leadTermMappingReader.open();
			
			// Open the detailed TLA index
			String path = storageEnv.getStoragePath() + File.separatorChar
					+ "tla";
			Directory directory = FSDirectory.open(new File(path));
			DirectoryReader reader = DirectoryReader.open(directory);
			
			TLADetailWriterLucene tlaWriter = new TLADetailWriterLucene(storageEnv, "tlalead");
			tlaWriter.open();

			// Create Lucene index
			createLeadTermTLAIndex(
					reader,
					tlaWriter,
					leadTermMappingReader,
					synoRulesManager);

			tlaWriter.close();
			reader.close();
			leadTermMappingReader.close();
			directory.close();

		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
	
	/**
	 * Writes one record per stored document. Only docid, tlaid, typePattern and termPattern are
	 * read, so the pattern set name is empty, the rank is "-1" and the offsets are -1.
	 */
	public static void createLeadTermTLAIndex(
				DirectoryReader reader,
				TLADetailWriterLucene tlaWriter,
				LeadTermMappingReaderLucene leadTermMappingReader,
				SynoRulesManager synoRulesManager)
			throws StorageException {
		try {
			Bits liveDocs = MultiFields.getLiveDocs(reader);
			// Loop on all the documents of the index
			for (int i = 0; i < reader.maxDoc(); i++) {
				// Skip deleted documents
				if ((liveDocs != null) && !liveDocs.get(i)) {
					continue;
				}
				// Get the document
				Document doc = reader.document(i);

				// fetch stored fields from selected doc
				String docId = doc.getField("docid").stringValue();
				// All four fields must be stored on every document. A missing one gives a
				// NullPointerException on stringValue().
				String tlaId = doc.getField("tlaid").stringValue();
				String typePattern = doc.getField("typePattern").stringValue();
				String termPattern = doc.getField("termPattern").stringValue();

				// store all the TLARecords for this document
				List<TLARecord> tlaRecords = new ArrayList<TLARecord>();

				List<String> lterms = TLAInfo.getTermsFromTermPattern(termPattern);
				List<String> ltypes = TLAInfo.getTypesFromTypePattern(typePattern);
				TLARecord record = null;
				if (lterms.size() == 1) {
					record = new TLARecordSingleSlot(
							"", tlaId, null, -1, -1, "-1");
				} else {
					record = new TLARecordMultiSlots(
							"", tlaId, null, -1, -1, "-1");
				}
				int ielem = 0;
				for (String elem : lterms) {
					String lead;
					String stype;
					if (elem.contains("<*>")) {
						// This slot contains a pseudo-term (= a term pattern [<*>]
						// which will be converted in one lead terms

						// Compute a canonical form by concat all the leadterm...
						lead = computeLeadForPseudoTerm(
								elem,
								leadTermMappingReader,
								synoRulesManager);
						stype = ltypes.get(ielem);
					} else {
						// This slot contains a term => lead term() is a canonical form for this slot
						lead = leadTermMappingReader.getLeadTerm(elem);

						stype = ltypes.get(ielem);
						if (!lead.equals(elem)) {
							// this slot contains a term variant of lead term
							// => compute the type of the lead term
							stype = leadTermMappingReader.getLeadTermType(lead);
						}
					}
					record.addSlot(lead, stype, -1, -1); // slot offsets are not computed
					ielem++;
				}

				tlaRecords.add(record);

				// index the TLARecord object
				XtrResultStorageUpdater result = new XtrResultStorageUpdater();
				result.setTLARecord(tlaRecords);
				// No content is indexed for these documents.
				tlaWriter.indexOneDoc(result, docId, null);
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}	

}
