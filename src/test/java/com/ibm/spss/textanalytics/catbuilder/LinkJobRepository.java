/*
 * Builds a small extraction repository for the catbuilder tests. write indexes five texts, each
 * with its concepts and one opinion pattern, then runs StorageUpdaterLucene with an empty synonym
 * rule set to build the lead-term indexes. writeRecords can also be called alone with other texts
 * and concepts. TEXTS and CONCEPTS are parallel by document index.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLARecordMultiSlots;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A small food corpus written into an extraction repository through the project's extraction and
 * TLA writers, with its lead-term indexes built by StorageUpdaterLucene (used by the link and
 * legacy category builder tests).
 */
public class LinkJobRepository {

	public static final String[] TEXTS = { "The pizza was good.", "Good cheese pizza and a soda.",
			"Cheese pizza with a soft drink.", "Good pizza, good food.", "Pepperoni pizza and a soda, good." };
	// per document, in text order: concept, type
	public static final String[][] CONCEPTS = { { "pizza", "Unknown", "good", "Positive" },
			{ "good", "Positive", "cheese pizza", "Unknown", "soda", "Unknown" },
			{ "cheese pizza", "Unknown", "soft drink", "Unknown" },
			{ "good", "Positive", "pizza", "Unknown", "food", "Unknown" },
			{ "pepperoni pizza", "Unknown", "soda", "Unknown", "good", "Positive" } };

	public static void write(String repository) throws Exception {
		writeRecords(repository, TEXTS, CONCEPTS);
		// The normalizer gets no word links and the rule manager an empty SPSSML bean, so storage
		// is updated with no synonym rules.
		TermNormalizer termNormalizer = new TermNormalizer(new Dictionary(Language.en));
		termNormalizer.load(Collections.<WordLink>emptyList());
		SynoRulesManager synoRulesManager = new SynoRulesManager();
		synoRulesManager.initFromSPSSML(new SPSSMLRawBean(), termNormalizer);
		// Runs after writeRecords has closed both writers, over the indexes they wrote.
		new StorageUpdaterLucene().updateStorage(repository, synoRulesManager);
	}

	/**
	 * Writes one document a text, a line feed pair after it, with its concepts (concept, type pairs in
	 * text order) and one pattern of its first two concepts, through the extraction and TLA writers.
	 */
	public static void writeRecords(String repository, String[] texts, String[][] concepts) throws Exception {
		ExtractionWriterLucene extractionWriter = new ExtractionWriterLucene();
		extractionWriter.setStoragePath(repository);
		extractionWriter.open();
		TLAWriterLucene tlaWriter = new TLAWriterLucene();
		tlaWriter.setStoragePath(repository);
		tlaWriter.open();
		for (int doc = 0; doc < texts.length; doc++) {
			// Two line feeds end each text. Offsets are computed against this extended text, which
			// is also the text indexed.
			String text = texts[doc] + "\n\n";
			List<XtrRecordApi> records = new ArrayList<XtrRecordApi>();
			for (int i = 0; i < concepts[doc].length; i += 2) {
				// indexOf finds the first occurrence only, so good in document 3 gets offset 0. A
				// concept missing from the text would give -1.
				int begin = text.toLowerCase().indexOf(concepts[doc][i]);
				XtrRecord record = new XtrRecord();
				// Offsets are passed as strings, and the end is the begin plus the concept length:
				// pizza at 4 in document 0 ends at 9.
				record.init(concepts[doc][i], "" + begin, "" + (begin + concepts[doc][i].length()), "en", "1", concepts[doc][i + 1], null, "0");
				records.add(record);
			}
			List<TLARecord> tlas = new ArrayList<TLARecord>();
			// A document with fewer than two concepts gets no pattern.
			if (records.size() > 1) {
				XtrRecordApi first = records.get(0), second = records.get(1);
				// The pattern text spans from the first concept's start to the second concept's
				// end: in document 0, pizza at 4 and good ending at 18 give "pizza was good".
				TLARecordMultiSlots tla = new TLARecordMultiSlots("Opinions", "Topic + Opinion",
						text.substring(first.getOffsetBegin(), second.getOffsetEnd()), first.getOffsetBegin(), second.getOffsetEnd(), "1");
				tla.addSlot(first.getConcept(), first.getTypeName(), first.getOffsetBegin(), first.getOffsetEnd());
				tla.addSlot(second.getConcept(), second.getTypeName(), second.getOffsetBegin(), second.getOffsetEnd());
				tlas.add(tla);
			}
			XtrResultStorageUpdater result = new XtrResultStorageUpdater();
			result.setXtrRecord(records);
			result.setTLARecord(tlas);
			// Both writers index the document under the same id, its index as a string, so their
			// entries refer to the same document.
			extractionWriter.indexOneDoc(result, Integer.toString(doc), text);
			result.setXtrRecord(records);
			tlaWriter.indexOneDoc(result, Integer.toString(doc), text);
		}
		extractionWriter.close();
		tlaWriter.close();
	}
}
