/*
 * Builds a Lucene index with one document per lead term, kept either in memory as a serializable
 * RAM directory or on disk under the storage path plus dirName. open must run first, because it
 * creates the IndexWriter, the per-field analyzers and a single Document whose five Field objects
 * are reused for every entry. indexOneDoc refills those fields from a LeadTermInfo and adds the
 * document. merge brings in other indexes, serialize exports the in-memory form, and
 * deleteRecordsBelowNbOccsThreshold prunes rare lead terms before close.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.AnalyzerForLeadTermMapping;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LiveIndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LeadTermMappingWriterLucene extends StorageManagerLucene {
	protected static final Logger log = Logger.getLogger(LeadTermMappingWriterLucene.class);
	
	protected IndexWriter writer = null;
	
	protected AnalyzerForLeadTermMapping typeAnalyzer = null;
	protected AnalyzerForLeadTermMapping termAnalyzer = null;
	protected FieldType type = null;
	
	protected Document doc = null;
	protected Field fieldLeaderm = null;
	protected Field fieldLeadTermType = null;
	protected Field fieldLeadTermNbOccs = null;
	protected Field fieldTerm = null;
	protected Field fieldType = null;
	
	/**
	 * When set through setDirectory before open, this directory is used as is; otherwise open
	 * creates one for the current storage mode.
	 */
	protected Directory directory = null;
	/**
	 * Incremented in indexOneDocSetUp, before addDocument is attempted.
	 */
	protected long nbElemIndexed = 0;
	
	/**
	 * Subclasses replace this before open so that their index lives in its own subdirectory.
	 */
	protected String dirName = LEADERM_MAPPING_INDEX.DIR_NAME; // specialized directory name
	protected Map<String, Analyzer> analyzerPerField = null;
	
	public void setDirectory(Directory directory){
		this.directory = directory;
	}
	
	public void open() throws IOException{
		open(false);
	}
	
	public void open(boolean append) throws IOException{
		if (directory == null) {
        	if (isStorageInMemoryMode()) {
        		directory = new RAMDirectorySerializable();
		    }
        	else 
        		directory = FSDirectory.open(new File(getStoragePath() + File.separatorChar + dirName));
		}
		
		typeAnalyzer = new AnalyzerForLeadTermMapping();
		termAnalyzer = new AnalyzerForLeadTermMapping();
		
		// Fields missing from this map, such as leadtermNboccs, fall back to the KeywordAnalyzer
		// default, so each count is indexed as one exact token that
		// deleteRecordsBelowNbOccsThreshold can match.
		analyzerPerField = new HashMap<String, Analyzer>();
	    analyzerPerField.put("leadterm", new KeywordAnalyzer());
	    analyzerPerField.put("leadtermType", new KeywordAnalyzer());
	    analyzerPerField.put("term", termAnalyzer);
	    analyzerPerField.put("type", typeAnalyzer);
	    
		PerFieldAnalyzerWrapper aWrapper =
		    new PerFieldAnalyzerWrapper(new KeywordAnalyzer(), analyzerPerField);
		
		IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, aWrapper);
		// CREATE discards any index already in the directory, while append keeps its documents.
		if (append)
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		else
		    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		
		writer = new IndexWriter(directory, iwc);
		
		// All five fields share one stored, tokenized type with term vectors.
		type = new FieldType(TextField.TYPE_STORED);
		type.setIndexed(true);
		type.setStored(true);
		type.setTokenized(true);
		type.setStoreTermVectors(true); // we store term vector
		
		// The Document and its Fields are created once and refilled for each entry, so each add
		// must finish before the next setup overwrites the values.
		doc = new Document();
		// leadterm
		fieldLeaderm = new Field("leadterm", "", type);
		// lead term type
		fieldLeadTermType = new Field("leadtermType", "", type);
		fieldLeadTermNbOccs = new Field("leadtermNboccs", "", type);
		
		// term
		fieldTerm = new Field("term", "", type);
		// term type
		fieldType = new Field("type", "", type);
		
		doc.add(fieldLeaderm);
		doc.add(fieldLeadTermType);
		doc.add(fieldLeadTermNbOccs);
		doc.add(fieldTerm);
		doc.add(fieldType);
		
		LiveIndexWriterConfig config = writer.getConfig(); 
		
		log.debug("LeadTermMapping lucene index (writer) opened");
		log.info("LeadTermMappingWriterLucene config.getRAMBufferSizeMB() : " + config.getRAMBufferSizeMB());
		log.info("LeadTermMappingWriterLucene config.getMaxBufferedDocs() : " + config.getMaxBufferedDocs());
	}

	public void close() throws IOException{
		log.debug("LeadTermMapping lucene index (writer) closed");
		writer.close();
	}

	/**
	 * Removes the on-disk index only while directory is still null, that is before open or
	 * setDirectory, and never in memory mode.
	 */
	public void delete() throws IOException{
		if (directory == null) { 
			if (!isStorageInMemoryMode()) {
				FileUtils.deletePath(getStoragePath() + File.separatorChar + dirName, true);
			}
		}
	}
	
    /**
     * Indexes the lead term information
     */
	public void indexOneDoc(LeadTermInfo leadTermInfo)
	{
		indexOneDocSetUp(leadTermInfo);
		try {
			// Failures are printed and not rethrown, so the caller goes on with the next entry.
			writer.addDocument(doc);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void indexOneDocSetUp(LeadTermInfo leadTermInfo)
	{
		
		// Loads this entry's follow lists into the analyzers mapped to the term and type fields,
		// so the analysis run during addDocument uses them.
		termAnalyzer.setValues(leadTermInfo.getListFollows());
		typeAnalyzer.setValues(leadTermInfo.getListFollowTypes());

		String leadType = leadTermInfo.getLeadtype();
		// A missing lead type is stored as Unknown, so both type fields always get a value.
		if (leadType == null) {
			log.warn("warning type null for " + leadTermInfo.getLeadform());
			leadType = "Unknown";
		}
		
		fieldLeaderm.setStringValue(leadTermInfo.getLeadform()); // the lead term
		fieldLeadTermType.setStringValue(leadType); // keywordAnalyser
		fieldLeadTermNbOccs.setStringValue(Integer.toString(leadTermInfo.getLeadnboccs())); // keywordAnalyser
		
	    fieldTerm.setStringValue(leadTermInfo.getLeadform());
	    fieldType.setStringValue(leadType);
		
		nbElemIndexed++;
	}
	
	public long getTotalElemIndexed(){
		return nbElemIndexed;
	}

	/**
	 * Returns bytes only for an in-memory index; a file-system index yields null.
	 */
	public byte[] serialize() throws StorageException{
		if (directory instanceof RAMDirectorySerializable)
		try {
			return ((RAMDirectorySerializable)directory).toBytes();
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by "+e);
		}
		
		return null;
	}

	public void merge(byte[] bytes) throws StorageException {
		// Expects bytes produced by serialize on another writer; that index's documents are
		// appended to this one.
		RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);
			try {
				writer.addIndexes(new Directory[]{ramdir});
			} catch (IOException e) {
				throw new StorageException("error when merging Term Index\n caused by "+e);
			}
			
	}
	
	public void merge(Directory directory) throws StorageException {
		try {
			writer.addIndexes(new Directory[]{directory});
			// The added directory is closed here, so the caller must not use it afterwards.
			directory.close();
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by "+e);
		}
		
	}

	/**
	 * Deletes by exact count string, one term per value from 1 to threshold-1. For example,
	 * threshold 3 removes entries whose count is 1 or 2, and a threshold of 1 or less deletes
	 * nothing.
	 */
	public void deleteRecordsBelowNbOccsThreshold(int threshold) throws StorageException {
		try {
			for (int i = 1; i < threshold; i++) {
				log.debug("delete records where leadtermNboccs equals "+Integer.toString(i));
				Term term = new Term("leadtermNboccs", Integer.toString(i));
				writer.deleteDocuments(term);
			}
		} catch (IOException e) {
			throw new StorageException("error when deleting records\n caused by "+e);
		}
		
		
	}
}
