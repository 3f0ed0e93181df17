/*
 * Writes each document's extraction results into three sub-indexes at once: a detailed index and
 * indexes keyed by term pattern and by type pattern. Each sub-index is built around this manager,
 * and open, close, delete and indexOneDoc forward to all three in the same order. Four frequency
 * writers, one for each pattern kind and count (documents or occurrences), are opened and closed
 * as their own group, apart from the sub-indexes. Serialized bytes or a repository path can be
 * merged into each sub-index.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

import org.apache.lucene.store.Directory;

public class TLAWriterLucene extends StorageManagerLucene implements TLAWriter {

  TLADetailWriterLucene tlaIndex = new TLADetailWriterLucene(this);

  TLAIndexWriterLucene termPatternIndex = new TLAIndexWriterLucene(this, "termpattern");
  TLAIndexWriterLucene typePatternIndex = new TLAIndexWriterLucene(this, "typepattern");

  /* For each leadterm pattern, store the number of docs that contain this pattern */
  private TLAFreqWriter leadTermPatternNbDocWriter = new TLAFreqWriter(this,
  		StorageManagerLucene.LEADTERMPATTERN_NBDOC_INDEX.DIR_NAME);
	/* For each type pattern, store the number of docs that contain this pattern */
	private TLAFreqWriter typePatternNbDocWriter = new TLAFreqWriter(this,
			StorageManagerLucene.TYPEPATTERN_NBDOC_INDEX.DIR_NAME);
	/* For each leadterm pattern, store the number of occurences */
	private TLAFreqWriter leadTermPatternNbOccWriter = new TLAFreqWriter(this,
			StorageManagerLucene.LEADTERMPATTERN_NBOCC_INDEX.DIR_NAME);
	/* For each type pattern, store the number of occurences */
	private TLAFreqWriter typePatternNbOccWriter = new TLAFreqWriter(this,
			StorageManagerLucene.TYPEPATTERN_NBOCC_INDEX.DIR_NAME);

  /**
   * Only the three sub-indexes are opened here; the frequency writers have their own open and
   * close pair.
   */
  public void open() throws IOException {
    
  	tlaIndex.open();
  	termPatternIndex.open();
  	typePatternIndex.open();
  }

	/**
	 * Opens the four frequency writers in the order they are declared; an exception from one stops
	 * the writers after it from being opened.
	 */
	private void openFreqWriters() throws StorageException {
		
		leadTermPatternNbDocWriter.open();
	  typePatternNbDocWriter.open();
	  leadTermPatternNbOccWriter.open();
	  typePatternNbOccWriter.open();
	  
  }
	
	

	/**
	 * Closes the sub-indexes in the order they were opened; an exception from one leaves the later
	 * ones open.
	 */
	public void close() throws IOException {
  	tlaIndex.close();
  	termPatternIndex.close();
  	typePatternIndex.close();  	
  }

  public void delete() throws IOException {
  	tlaIndex.delete();
  	termPatternIndex.delete();
  	typePatternIndex.delete();  	
  }
  
	private void closeFreqWriters() throws StorageException {
  	
		leadTermPatternNbDocWriter.close();
	  typePatternNbDocWriter.close();
	  leadTermPatternNbOccWriter.close();
	  typePatternNbOccWriter.close();
	}
	

	public Directory getTlaIndexDirectory() {
  	return tlaIndex.getDirectory();
  }
  public void setTlaIndexDirectory(Directory directory) {
  	tlaIndex.setDirectory(directory);
  }
  
  public Directory getTermPatternIndexDirectory() {
  	return termPatternIndex.getDirectory();
  }
  public void setTermPatternIndexDirectory(Directory directory) {
  	termPatternIndex.setDirectory(directory);
  }
  
  
  public void setTypePatternIndexDirectory(Directory directory) {
  	typePatternIndex.setDirectory(directory);
  }
  public Directory getTypePatternIndexDirectory() {
  	return typePatternIndex.getDirectory();
  }
  
  /**
   * The same results, document id and content go to every sub-index; if one throws, the ones after
   * it never receive this document.
   */
  public void indexOneDoc(XtrResult xtrResult, String docId, String docContent) throws IOException {
  	tlaIndex.indexOneDoc(xtrResult, docId, docContent);
  	termPatternIndex.indexOneDoc(xtrResult, docId, docContent);
  	typePatternIndex.indexOneDoc(xtrResult, docId, docContent);
  }
  
  
  /**
   * The serialize and merge pairs move one sub-index at a time as bytes, so each byte array must
   * be merged into the matching kind of sub-index.
   */
  public byte[] serializeTermPatternIndex() throws StorageException {
  	return termPatternIndex.serialize();
  }
  public void mergeTermPatternIndex(byte[] bytes) throws StorageException {
  	termPatternIndex.merge(bytes);
  }
  public byte[] serializeTypePatternIndex() throws StorageException {
  	return typePatternIndex.serialize();
  }
  public void mergeTypePatternIndex(byte[] bytes) throws StorageException {
  	typePatternIndex.merge(bytes);
  }
  public byte[] serializeTlaDetailIndex() throws StorageException {
  	return tlaIndex.serialize();
  }
  public void mergeTlaDetailIndex(byte[] bytes) throws StorageException {
  	tlaIndex.merge(bytes);
  }

  /**
   * Merges the two pattern indexes before the detail index, all from the same repository path.
   */
  public void merge(String repositoryPath) throws StorageException {
		termPatternIndex.merge(repositoryPath);
		typePatternIndex.merge(repositoryPath);
		tlaIndex.merge(repositoryPath);
  }
  
  public long getTotalElemIndexed() {
  	// Counts only the term and type pattern indexes; elements in the detail index are not added.
  	return termPatternIndex.getTotalElemIndexed()
  			+ typePatternIndex.getTotalElemIndexed();
  }
  

}
