/*
 * Builds a Lucene index from extraction results, one Lucene document per source document, each
 * holding a "docid" field and an analyzed "content" field. The constructor prepares one reusable
 * Document and its two fields. open() picks a directory and creates the IndexWriter and analyzer,
 * so it must run before indexOneDoc or any merge, since writer and analyzer are null until then.
 * indexOneDoc hands the result's TLA records to the analyzer before each addDocument, and the
 * analyzer's per-document count is summed for getTotalElemIndexed. serialize and the merge
 * overloads move index contents between writers as bytes, repository folders or directories.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.RAMDirectorySerializable;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;
import com.ibm.spss.textanalytics.tla.lucene.AnalyzerForIndexer.TlaAnalyzerForIndexer;
import com.ibm.spss.textanalytics.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class TLAIndexWriterLucene implements TLAWriter{
	

	private StorageManagerLucene parent = null;
	private String indexName = null;
	private Directory directory = null;
	private IndexWriter writer = null;
	private TlaAnalyzerForIndexer analyzer = null;
	/**
	 * Type for the content field; it stores term vectors with positions, offsets and payloads, so
	 * readers can recover each token's location and payload per document.
	 */
	private FieldType type = null;
	/**
	 * Running sum of the analyzer's per-document count; it is held as an int although the getter
	 * returns a long.
	 */
	private int totalElemIndexed = 0;
	
	/**
	 * One Document and its two Field objects are shared by every indexOneDoc call, which only
	 * overwrites their values, so concurrent calls would overwrite each other's values.
	 */
	Document doc = null;
	Field fieldDocId = null;
	Field fieldContent = null;
	
	public TLAIndexWriterLucene(StorageManagerLucene parent, String indexName){
		this.parent = parent;
		this.indexName = indexName;
		
		type = new FieldType();
        type.setIndexOptions(FieldInfo.IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
        type.setIndexed(true);
        type.setStored(true);
        type.setTokenized(true);
        type.setStoreTermVectorPayloads(true);
        type.setStoreTermVectors(true);
        type.setStoreTermVectorPositions(true);
        type.setStoreTermVectorOffsets(true);
        
        // Reuse Lucene Document for performance 
        doc = new Document();
        fieldDocId = new Field("docid", "", TextField.TYPE_STORED);
        fieldContent = new Field("content", "", type);
        doc.add(fieldDocId);
        doc.add(fieldContent);
        
	}

	public Directory getDirectory() {
		return directory;
	}

	public void setDirectory(Directory directory) {
		this.directory = directory;
	}

	@Override
	public void open() throws IOException {
		// A directory given through setDirectory beforehand is kept; otherwise in-memory mode gets
		// a serializable RAM directory and file mode gets a folder named after the index under the
		// storage path.
		if (directory == null){
			if (parent.isStorageInMemoryMode()) {
				directory = new RAMDirectorySerializable();
			}
			else {
				this.directory = FSDirectory.open(new File(parent.getStoragePath() + "//" + indexName));
			}			
		}
		analyzer = new TlaAnalyzerForIndexer(StorageManagerLucene.LUCENE_VERSION, indexName);
		IndexWriterConfig iwc = new IndexWriterConfig(StorageManagerLucene.LUCENE_VERSION, analyzer);
	    // CREATE mode replaces any index already present in the directory rather than appending to
	    // it.
	    iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		writer = new IndexWriter(directory, iwc);
	}

	@Override
	public void close() throws IOException{
		if (writer != null){
			writer.close();
		}
	}

	@Override
	public void delete() throws IOException {
		// The folder is removed only when no directory has been set or opened and storage is on
		// disk; after open() the directory is non-null, so this does nothing.
		if ((directory == null) && (! parent.isStorageInMemoryMode())){
			FileUtils.deletePath(parent.getStoragePath() + File.separatorChar + indexName, true);
		}
	}

	@Override
	public void indexOneDoc(XtrResult result, String docId,
			String docContent) throws IOException {
		
		// The records must reach the analyzer before addDocument, because the content field is
		// analyzed during that call.
		Iterator<TLARecord> tlaRecords = result.getTLARecords();
		analyzer.setTlaRecords(tlaRecords);	

		// Add the docId as a field in lucene document
        fieldDocId.setStringValue(docId);

        // Add the contents as a field named "content". Calling TokenStream
        // causes the contents to be analyzed
        // contents can be an empty String.
        // the text added will be dependent on the tokenStream set by the Analyzer
        fieldContent.setStringValue(docContent);
        
        fieldDocId.setStringValue(docId);
        fieldContent.setStringValue(docContent);
        writer.addDocument(doc);
        // The analyzer's count is read only after addDocument, once analysis of this document has
        // finished.
        totalElemIndexed += analyzer.getTotalElemIndexed();

	}

	/**
	 * Only an in-memory directory can be turned into bytes; a file-system directory yields null.
	 */
	public byte[] serialize() throws StorageException {
		if (directory instanceof RAMDirectorySerializable){
			try {
				return ((RAMDirectorySerializable)directory).toBytes();
			} catch (IOException e) {
				throw new StorageException("error when merging Term Index\n caused by " + e);
			}
		}
		else {
			return null;
		}
	}

	/**
	 * Rebuilds an in-memory directory from bytes such as those returned by serialize and adds its
	 * segments to this writer.
	 */
	public void merge(byte[] bytes) throws StorageException {
		RAMDirectorySerializable ramdir = new RAMDirectorySerializable(bytes);
		try {
			writer.addIndexes(new Directory[]{ramdir});
		} catch (IOException e) {
			throw new StorageException("error when merging Pattern Index\n caused by " + e);
		}
	}
	
	/**
	 * Merges the index of the same name from another repository folder; the opened directory is
	 * closed after its segments are added.
	 */
	public void merge(String repositoryPath) throws StorageException {
		Directory dirToMerge;
		try {
			dirToMerge = FSDirectory.open(new File(repositoryPath + File.separatorChar + indexName));
			writer.addIndexes(new Directory[]{dirToMerge});
			dirToMerge.close();
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
	}
	
	/**
	 * The caller's directory is closed after merging, so it cannot be used again.
	 */
	public void merge(Directory directory) throws StorageException {
		try {
			writer.addIndexes(new Directory[]{directory});
			directory.close();
		} catch (IOException e) {
			throw new StorageException("error when merging Term Index\n caused by " + e);
		}
	}
	

	@Override
	public long getTotalElemIndexed() {
		return totalElemIndexed;
	}

}
