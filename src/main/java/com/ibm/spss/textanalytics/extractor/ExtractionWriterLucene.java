package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

import org.apache.lucene.store.Directory;

/**
 * Writes each document to both the extractedterm and type indexes, each built on this object as
 * its storage environment.
 */
public class ExtractionWriterLucene extends StorageManagerLucene implements ExtractionWriter {

	// --- extraction indices writers
	ExtractionIndexWriterLucene extractedtermIndex 	 = new ExtractionIndexWriterLucene(this, "extractedterm");
	ExtractionIndexWriterLucene typeIndex 			= new ExtractionIndexWriterLucene(this, "type");
	
	private ExtractionFreqWriter 	leadTermNbDocWriter = new ExtractionFreqWriter(this, LEADTERM_NBDOC_INDEX.DIR_NAME);
	private ExtractionFreqWriter 				typeNbDocWriter = new ExtractionFreqWriter(this, TYPE_NBDOC_INDEX.DIR_NAME);
	private ExtractionFreqWriter 	leadTermNbOccWriter = new ExtractionFreqWriter(this, LEADTERM_NBOCC_INDEX.DIR_NAME);
	private ExtractionFreqWriter 				typeNbOccWriter = new ExtractionFreqWriter(this, TYPE_NBOCC_INDEX.DIR_NAME);

	private boolean bDoIndexType = true;
	private boolean bDoIndexTerm = true;
	
	/**
	 * for each index opens an IndexWriter
	 * @throws IOException 
	 */
	@Override
	public void open() throws IOException {
		// The term index opens first; if it throws, the type index stays unopened.
		extractedtermIndex.open();
		typeIndex.open();
	}
	
	/**
	 * for each index close the associated IndexWriter
	 * @throws IOException 
	 */
	@Override
	public void close() throws IOException  {
		extractedtermIndex.close();
		typeIndex.close();
	}
	
	/**
	 * Deletes the term and type indices.
	 * @throws IOException 
	 */
	@Override
	public void delete() throws IOException {
		extractedtermIndex.delete();
		typeIndex.delete();
	}
	
	/**
	 * The four frequency writers are opened and closed only through these two helpers; open and
	 * close of this class leave them alone.
	 */
	private void openFreqWriters() throws StorageException {
		leadTermNbDocWriter.open();
		typeNbDocWriter.open();
		leadTermNbOccWriter.open();
		typeNbOccWriter.open();
	}
	
	private void closeFreqWriters() throws StorageException {
		leadTermNbDocWriter.close();
		typeNbDocWriter.close();
		leadTermNbOccWriter.close();
		typeNbOccWriter.close();
	}
	
	/**
	 * Return the directory of the term index
	 */
	
	public Directory getTermDirectory() {
		return extractedtermIndex.getDirectory();
	}
	
	
	/**
	 * Return the directory of the type index
	 */
	
	public Directory getTypeDirectory() {
		return typeIndex.getDirectory();
	}
	
	
	/**
	 * Force the term directory to the given argument.
	 */
	
	public void setTermDirectory(Directory directory) {
		extractedtermIndex.setDirectory(directory);
	}
	
	
	/**
	 * Force the type directory to the given argument.
	 */
	
	public void setTypeDirectory(Directory directory) {
		typeIndex.setDirectory(directory);
	}
	
	public void setDoIndexType(boolean bDoIndexType) {
		this.bDoIndexType=bDoIndexType;
	}
	
	public void setDoIndexTerm(boolean bDoIndexTerm) {
		this.bDoIndexTerm=bDoIndexTerm;
	}	
	
	@Override
	public void indexOneDoc(XtrResult xtrResult, String docId, String docContent) throws IOException {
		
		// --- To index the result in each index, 
		// each index writer goes through the results and indexes the tokens that are relevant for it (type or term)
		
		if (bDoIndexTerm)
			this.extractedtermIndex.indexOneDoc(xtrResult, docId, docContent);

		if (bDoIndexType)
			this.typeIndex.indexOneDoc(xtrResult, docId, docContent);
	}
	
	public byte[] serializeTermIndex() throws StorageException {
		return extractedtermIndex.serialize();
	}

	public byte[] serializeTypeIndex() throws StorageException {
		return typeIndex.serialize();
	}
	
	public void mergeTermIndex(byte[] bytes) throws StorageException {
		extractedtermIndex.merge(bytes);
	}
	
	public void mergeTypeIndex(byte[] bytes) throws StorageException {
		typeIndex.merge(bytes);
	}
	
	public void mergeTermIndex(Directory directory) throws StorageException {
		extractedtermIndex.merge(directory);
	}
	
	public void mergeTypeIndex(Directory directory) throws StorageException {
		typeIndex.merge(directory);
	}
	
	public void merge(String repositoryPath) throws StorageException {

		// Both indexes merge from the same repository path; a failure in the term merge stops
		// before the type merge.
		extractedtermIndex.merge(repositoryPath);
		typeIndex.merge(repositoryPath);
	}
	
	@Override
	public long getTotalElemIndexed() {
		// Sums the counts of both indexes, including one whose indexing was switched off by a
		// flag.
		return extractedtermIndex.getTotalElemIndexed() + typeIndex.getTotalElemIndexed();
	}

}
