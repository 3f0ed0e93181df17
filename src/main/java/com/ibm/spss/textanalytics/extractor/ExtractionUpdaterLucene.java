package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.DocsAndPositionsEnum;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * Class responsible for building the leadterm index from the extracted term index,
 * attaching to each record the lead term found in the lead term mapping.
 *
 */

public class ExtractionUpdaterLucene extends StorageManagerLucene {
	
	private static final Logger log = Logger.getLogger(ExtractionUpdaterLucene.class);

	
	/**
	 * creates the lead term mapping index (leadterm_mapping) from the extracted term index: each
	 * extracted term is grouped under the form the synonym rules rewrite it to (its lead term, the
	 * term itself when no rule applies, or when synoRulesManager is null) and is a follow of it when
	 * it differs. A lead takes its own type when it was extracted, else the type of its first follow,
	 * and the occurrences of its whole group.
	 * @param indexPath the path of the *parent* directory of the extracted term index.
	 */
	public void createLeadTermMappingIndex(String indexPath, SynoRulesManager synoRulesManager) throws StorageException {
		try {
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(indexPath);
			ExtractionIndexReaderLucene extractionReader = new ExtractionIndexReaderLucene(storageEnv, "extractedterm");
			extractionReader.open();
			Map<String, LeadTermInfo> leadTermInfos = new TreeMap<String, LeadTermInfo>();
			TermsEnum termsEnum = extractionReader.getTermEnums("content");
			BytesRef term;
			while (termsEnum != null && (term = termsEnum.next()) != null) {
				String form = term.utf8ToString();
				// the type is the payload of the first occurrence
				DocsAndPositionsEnum positions = termsEnum.docsAndPositions(null, null, DocsAndPositionsEnum.FLAG_PAYLOADS);
				positions.nextDoc();
				positions.nextPosition();
				String type = positions.getPayload() == null ? null : positions.getPayload().utf8ToString();
				String lead = form;
				if (synoRulesManager != null) {
					SynoRulesManager.SynoRuleResult result = synoRulesManager.applySynoRules(form);
					if (result != null && result.nbRulesApplied > 0) {
						lead = result.form;
					}
				}
				LeadTermInfo leadTermInfo = leadTermInfos.get(lead);
				if (leadTermInfo == null) {
					leadTermInfo = new LeadTermInfo(lead);
					leadTermInfo.setLeadtype(type);
					leadTermInfos.put(lead, leadTermInfo);
				}
				if (lead.equals(form)) {
					leadTermInfo.setLeadtype(type);
				} else {
					leadTermInfo.addFollow(form, type);
				}
				leadTermInfo.setLeadnboccs(leadTermInfo.getLeadnboccs() + (int) termsEnum.totalTermFreq());
			}
			extractionReader.close();

			LeadTermMappingWriterLucene mappingWriter = new LeadTermMappingWriterLucene();
			mappingWriter.setStoragePath(indexPath);
			mappingWriter.open();
			for (LeadTermInfo leadTermInfo : leadTermInfos.values()) {
				mappingWriter.indexOneDoc(leadTermInfo);
			}
			mappingWriter.close();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * creates a LeadTermIndex starting from the extracted term index.
	 * @param indexPath the path of the *parent* directory of the leadterm index. 
	 * @throws StorageException 
	 */
	public void createLeadTermIndex(String indexPath) throws StorageException {
		try {
			// All three indexes share one storage environment rooted at indexPath.
			StorageManagerLucene storageEnv = new StorageManagerLucene();
			storageEnv.setStoragePath(indexPath);
			
			LeadTermMappingReaderLucene leadTermMappingReader = new LeadTermMappingReaderLucene(storageEnv);
			leadTermMappingReader.open();
			
			// --- opens a reader on the existing extracted term index
			ExtractionIndexReaderLucene extractionReader = new ExtractionIndexReaderLucene(storageEnv, "extractedterm");
			extractionReader.open();
			
			// --- Opens a writer on a new leadterm index.
			ExtractionIndexWriterLucene termIndexWriter = new ExtractionIndexWriterLucene(storageEnv, "leadterm");
			termIndexWriter.open();
			
			createLeadTermIndex(extractionReader, termIndexWriter, leadTermMappingReader);
			
			extractionReader.close();
			termIndexWriter.close();
			leadTermMappingReader.close();
		} catch (IOException e) {
	    	throw new StorageException("error ...");
		}
	}
	
	/**
	 * The caller opens and closes all three arguments; this method only reads and writes through
	 * them.
	 */
	public static void createLeadTermIndex(ExtractionIndexReaderLucene extractionReader, ExtractionIndexWriterLucene termIndexWriter, LeadTermMappingReaderLucene	leadTermMappingReader) throws IOException, StorageException {

		DirectoryReader reader = extractionReader.getReader();
		AtomicReader sr = reader.leaves().get(0).reader();
		Bits liveDocs = MultiFields.getLiveDocs(reader);		// list of live entries in documents (all documents when no updates were issued)

		List<XtrRecordApi> xtrRecords = new ArrayList<XtrRecordApi>();		// list of XtrRecord used to index each document
		XtrResultStorageUpdater	results = new XtrResultStorageUpdater();	// object that set xtrRecords into the XtrResult interface

		long  maxNbTerms = 0;
		int nbhits = 0;
		int maxDoc = reader.maxDoc();
		long cumulSort = 0;
		long cumulGetLead = 0;
		
		for (int iDoc=0;iDoc<maxDoc;iDoc++)
		{						
			if (liveDocs != null && !liveDocs.get(iDoc))
				continue;
			// Document 0 is logged too, so progress appears from the start.
			if (iDoc % 1000 == 0)	// display once every 1000 docs
				log.info("Update LeadTermIndex document #" +iDoc + "/" + maxDoc);

			Document doc = reader.document(iDoc);
			// Every stored document must carry "docid" and "content" fields; if one is missing,
			// getField returns null and this line throws.
			String docId = doc.getField("docid").stringValue();
			String docContent = doc.getField("content").stringValue();

			// --- builds the XtrRecord list with all terms from the 'extractedterm' index
			Terms terms = reader.getTermVector(iDoc, "content");
			if (terms != null) {
				TermsEnum termsEnum = null;
				termsEnum = terms.iterator(termsEnum);
				nbhits = 0;
				BytesRef term = null;

				// explore the term vector of the current document
				while ((term = termsEnum.next()) != null) {
					String form = termsEnum.term().utf8ToString();
					
					Date date=new Date();
					// Lookup time is summed across all terms and logged once at the end.
					String lead = leadTermMappingReader.getLeadTerm(form);
					cumulGetLead+= TimeUtil.getElapsedDuration(date);

					// get the postings of the term with offsets and payloads (flags = 3)
					DocsAndPositionsEnum currDocsAndPositions = termsEnum.docsAndPositions(null, null, 3);

					// for this precise term, get all its posting (= its positions and payloads of type or base form)
					if (currDocsAndPositions.nextDoc() != DocsAndPositionsEnum.NO_MORE_DOCS) {

						// add as many XtrRecord as their is frequency of the current term in the current document
						for (int iPos = 0; iPos < currDocsAndPositions.freq() && currDocsAndPositions.nextPosition() != -1; iPos++) {
							// Each position must carry a payload, which is read here as the term
							// type.
							String type = currDocsAndPositions.getPayload().utf8ToString();

							String offsetBegin = Integer.toString(currDocsAndPositions.startOffset());
							String offsetEnd   = Integer.toString(currDocsAndPositions.endOffset());
							XtrRecordLight record = new XtrRecordLight();
							record.init(form, offsetBegin, offsetEnd, type, lead);
							xtrRecords.add(record);
							nbhits++;
						}
					}
				}
			}

			// Debug: just want to know which document has the biggest number of hits
			if (maxNbTerms < nbhits) {
				maxNbTerms = nbhits;
				log.debug("LeadTermIndex document #" +iDoc + " has " + maxNbTerms + " hits");
			}
	      
			Date date=new Date();
			// --- sort on offset begin ascending order
			Collections.sort(xtrRecords, XtrRecord.BY_ASCENDING_OFFSETS);
			cumulSort+= TimeUtil.getElapsedDuration(date);

			// --- update the XtrResult with the sorted XtrRecord list of current document
			results.setXtrRecord(xtrRecords);

			// --- add the XtrResult with the sorted XtrRecord list of current document to the leadterm index
			termIndexWriter.indexOneDoc(results, docId, docContent);

			// --- reset input for next doc
			xtrRecords.clear();
		}
		log.info("createLeadTermIndex: total to do lookup in leadterm mapping is " + TimeUtil.getElapsedTime(cumulGetLead));
	}

}
