/*
 * Turns extracted indexes into lead-term indexes in two ways: as serialized bytes handled wholly
 * in memory (updateSerializedIndex), or as a repository directory rebuilt in place
 * (updateStorage). In the byte path, the input is merged into an in-memory writer, which is then
 * closed and read back through a reader on its directory. If that reader holds no documents, the
 * input bytes are returned as they are; otherwise a lead-term index is written into a new
 * in-memory store and its serialized form is returned. The directory path runs the mapping, lead
 * term, pattern, TLA and term component steps in order, then reads the repository back for a text
 * summary.
 */
package com.ibm.spss.textanalytics;

import com.ibm.spss.textanalytics.extractor.ExtractionIndexReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionIndexWriterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionUpdaterLucene;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.grouping.lucene.TermComponentWriterLucene;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLADetailWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAIndexWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAUpdaterLucene;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.ibm.spss.textanalytics.utils.TimeUtil;

import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Builds lead term indexes from extracted term, term pattern and TLA detail indexes.
 */
public class StorageUpdaterLucene {
    /**
     * Chooses the branch in updateSerializedIndex: TYPE and TYPEPATTERN bytes pass through
     * unchanged, TERM becomes a "leadterm" index, TERMPATTERN a "leadtermpattern" index, TLADETAIL
     * a "tla" index, and EMPTY yields null.
     */
    public static enum IndexName {INDEX_TERM_______, INDEX_TYPE_______, INDEX_TERMPATTERN, INDEX_TYPEPATTERN, INDEX_TLADETAIL__, INDEX_EMPTY______};
	private static final Logger log = Logger.getLogger(StorageUpdaterLucene.class);

    /**
     * @param args command-line arguments
     */
    public static void main(String[] args) {
		log.info("SPSS TA Extractor Prototype for v17 - Leadterm Lucene Index Module Started (type -help for details).");
		log.info("");

        String path = "";

        // Arguments are read in pairs, and only a "-path" key (in any case) is used; when it is
        // absent, path stays the empty string.
        for (int i = 0; i < args.length; i+=2) {
            if (args[i].equalsIgnoreCase("-path"))
            	path = args[i+1];
        }
        // Prints the summary text that updateStorage returns, which is empty if a StorageException
        // was caught.
        System.out.println(new StorageUpdaterLucene().updateStorage(path, null)); // no synonym rules
    }

    /**
     * The mapping reader (and, in the two TLA branches, the synonym rules manager) decides which
     * lead term each indexed term is stored under.
     */
    public static byte[] updateSerializedIndex(byte[] serializedIndex, //
            IndexName indexName, //
            LeadTermMappingReaderLucene leadTermMappingReader, //
            SynoRulesManager synoRulesManager) {
        try {
            if (indexName.equals(IndexName.INDEX_TYPE_______)) {
                return serializedIndex;
            } 
            else if (indexName.equals(IndexName.INDEX_TYPEPATTERN)) {
                return serializedIndex;
            }
            else if (indexName.equals(IndexName.INDEX_TERM_______)) {
            	ExtractionWriterLucene extractionIndexMerger = new ExtractionWriterLucene();
            	// In-memory mode keeps the merged copy of the input out of the file system; it is
            	// read back through getTermDirectory.
            	extractionIndexMerger.setStorageInMemoryMode(true);        	
        		extractionIndexMerger.open();
        		if(indexName.equals(IndexName.INDEX_TERM_______)) {
        			extractionIndexMerger.mergeTermIndex(serializedIndex);
        		}
        		else {
        			extractionIndexMerger.mergeTypeIndex(serializedIndex);       				
        		}        		
        		extractionIndexMerger.close();
        		ExtractionIndexReaderLucene extractionReader = new ExtractionIndexReaderLucene();
        		extractionReader.setDirectory(extractionIndexMerger.getTermDirectory());
        		extractionReader.open();
        		
        		// A maxDoc of 0 means the merged input has no documents, so no lead-term index is
        		// built and the input bytes are handed back as they came.
        		if(extractionReader.getReader().maxDoc() == 0) {
        			extractionReader.close();
        			return serializedIndex; // Empty index
        		}

        		// A separate in-memory storage environment holds the output index, so it never
        		// shares a directory with the merged input.
        		StorageManagerLucene storageEnv = new StorageManagerLucene();
				storageEnv.setStorageInMemoryMode(true);        	
        		ExtractionIndexWriterLucene leadtermIndexWriter = new ExtractionIndexWriterLucene(storageEnv, "leadterm");  
        		leadtermIndexWriter.open();
        		// Unlike the two TLA branches, this call gets no synonym rules manager; only the
        		// mapping reader shapes the lead terms.
        		ExtractionUpdaterLucene.createLeadTermIndex(extractionReader, leadtermIndexWriter, leadTermMappingReader);
        		extractionReader.close();
        		leadtermIndexWriter.close();

        		// Serialization comes after the writer is closed, the same order used by both TLA
        		// branches.
        		return leadtermIndexWriter.serialize();            	              	
            }
            else {//INDEX_TERM_PATTERN and INDEX_TLA_DETAIL
            	// TERMPATTERN and TLADETAIL share one merger, but each merges into and reads back
            	// from its own directory: the term pattern directory or the TLA directory.
            	TLAWriterLucene tlaIndexMerger = new TLAWriterLucene();
            	tlaIndexMerger.setStorageInMemoryMode(true);        	
        		tlaIndexMerger.open();
        		if(indexName.equals(IndexName.INDEX_TERMPATTERN)) {
        			tlaIndexMerger.mergeTermPatternIndex(serializedIndex);	
            		tlaIndexMerger.close();
            		TLAIndexReaderLucene tlaReader = new TLAIndexReaderLucene();
            		tlaReader.setDirectory(tlaIndexMerger.getTermPatternIndexDirectory());	
            		tlaReader.open();
            		if(tlaReader.getReader().maxDoc() == 0) {
            			tlaReader.close();
	        			return serializedIndex; // Empty index
	        		}
            		StorageManagerLucene storageEnv = new StorageManagerLucene();
    				storageEnv.setStorageInMemoryMode(true);
            		TLAIndexWriterLucene leadtermPatternIndexWriter = new TLAIndexWriterLucene(storageEnv, "leadtermpattern");
            		leadtermPatternIndexWriter.open();
            		TLAUpdaterLucene.createLeadTermPatternIndex(tlaReader, leadtermPatternIndexWriter, leadTermMappingReader, synoRulesManager);
            		tlaReader.close();
            		leadtermPatternIndexWriter.close();
            		return leadtermPatternIndexWriter.serialize();            	
        		}
        		else if(indexName.equals(IndexName.INDEX_TLADETAIL__)) {
        			tlaIndexMerger.mergeTlaDetailIndex(serializedIndex);
        			tlaIndexMerger.close();
        			TLAIndexReaderLucene tlaReader = new TLAIndexReaderLucene();
            		tlaReader.setDirectory(tlaIndexMerger.getTlaIndexDirectory());	
            		tlaReader.open();
            		if(tlaReader.getReader().maxDoc() == 0) {
            			tlaReader.close();
	        			return serializedIndex; // Empty index
	        		}
            		StorageManagerLucene storageEnv = new StorageManagerLucene();
    				storageEnv.setStorageInMemoryMode(true);
        			TLADetailWriterLucene tlaDetailsIndexWriter = new TLADetailWriterLucene(storageEnv, "tla");
            		tlaDetailsIndexWriter.open();
            		// This branch hands over the raw Lucene reader from getReader, while the term
            		// pattern branch passes the wrapper itself.
            		TLAUpdaterLucene.createLeadTermTLAIndex(tlaReader.getReader(), tlaDetailsIndexWriter, leadTermMappingReader, synoRulesManager);
            		tlaReader.close();
            		tlaDetailsIndexWriter.close();
            		return tlaDetailsIndexWriter.serialize();            	
        		}
    			else {
            		// Any other name, here INDEX_EMPTY, closes the merger without merging and
            		// returns null, unlike the empty-index cases, which return the input.
            		tlaIndexMerger.close();
            		return null;
        		}
            }
        } catch (IOException e) {
			e.printStackTrace();
		} catch (StorageException e) {
			e.printStackTrace();
		}
        // Reached only after an IOException or StorageException has been caught and printed, so a
        // failure hands back the input bytes unchanged.
        return serializedIndex;
    }
    
    /**
     * Builds the lead/follow mapping from the extracted terms (grouped by the synonym rules, none
     * when synoRulesManager is null), then rebuilds the lead term, lead term pattern and lead term
     * TLA indexes under the repository root, in that order, then builds a summary from the lead
     * term index. Returns an empty summary on StorageException.
     */
    public String updateStorage(String repositoryRoodDir, SynoRulesManager synoRulesManager) {
    	// The summary is built only after every rebuild step has succeeded. A StorageException
    	// thrown earlier leaves it empty.
    	String summary = "";
    	try {
	        Date start = new Date();
	        Date date = new Date();
			date = new Date();
	        log.info("create lead term index from extracted term index...");
	        ExtractionUpdaterLucene xtrUpdater = new ExtractionUpdaterLucene();
			xtrUpdater.createLeadTermMappingIndex(repositoryRoodDir, synoRulesManager);
			xtrUpdater.createLeadTermIndex(repositoryRoodDir);
	        log.info("create lead term index from extracted term index completed in " + TimeUtil.getElapsedTime(date));
	        date = new Date();
	        log.info("create TLA lead term pattern index from term pattern index...");
	        TLAUpdaterLucene tlaUpdater = new TLAUpdaterLucene();
			tlaUpdater.createLeadTermPatternIndex(repositoryRoodDir, synoRulesManager);
	        log.info("create TLA lead term pattern index from term pattern index completed in " + TimeUtil.getElapsedTime(date));
	        date = new Date();
	        log.info("create TLA lead term pattern index from term pattern index...");
			tlaUpdater.createLeadTermTLAIndex(repositoryRoodDir, synoRulesManager);
	        log.info("create TLA lead term pattern index from term pattern index completed in " + TimeUtil.getElapsedTime(date));
	        date = new Date();        
	        log.info("create Term Component table");
			// The writer is opened and closed with nothing written in between, so these two calls
			// alone produce the term component table.
			TermComponentWriterLucene termComponentWriter = new TermComponentWriterLucene(repositoryRoodDir);
			termComponentWriter.open();
			termComponentWriter.close();
	        log.info("Overall time to update lucene storage : " + TimeUtil.getElapsedTime(start));
			log.info("");
			
			// The summary counts are read back from the repository after all the lead-term indexes
			// have been rebuilt.
			ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
			extractionReader.setStoragePath(repositoryRoodDir);
			extractionReader.open();
			summary += "Repository status:\n";
			summary += extractionReader.getLeadTermNbDoc() + " docs having ";
			summary += extractionReader.getNbLeadTerms() + " matched lead terms\n";
			summary += "Total of lead + forced terms is " + extractionReader.getNbLeadAndForcedTerms() + "\n";
			summary += "Total of matches is " + extractionReader.getSumTotalTermFreq() + "\n";
			// The ternary avoids dividing by zero when there are no lead terms, giving 0 instead.
			// For example, 1000 matches over 250 lead terms gives 4.
			summary += "Average matches per lead terms is " + (extractionReader.getNbLeadTerms() == 0 ? 0 : extractionReader.getSumTotalTermFreq()/extractionReader.getNbLeadTerms()) + "\n";
			// The float cast makes the ratio a fraction instead of an integer division that would
			// round it down to 0. For example, 300 lead-term docs and 100 follow terms give 300 /
			// 400 = 0.75.
			summary += "Lead/Follow mapping table created (" + extractionReader.getNbFollowTerms() + " follow terms. Ratio Lead/Total is " + extractionReader.getLeadTermNbDoc()/((float) extractionReader.getLeadTermNbDoc() + extractionReader.getNbFollowTerms()) + ")\n";
	        log.info(summary);
			extractionReader.close();
    	} catch (StorageException e) {
    		e.printStackTrace();
    	}
		return summary;
    }
}
