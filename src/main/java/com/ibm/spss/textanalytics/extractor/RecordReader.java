package com.ibm.spss.textanalytics.extractor;

/**
 * Reads the records of an input corpus one after the other, whatever its source (text file,
 * datacache, extraction repository).
 */
public interface RecordReader {

	/**
	 * Opens the corpus at path, decoded with the given encoding where the source needs one.
	 */
	public void init(String path, String encoding);

	/**
	 * @return the next record, or null at the end of the corpus
	 */
	public Record getNextRecord();

	/**
	 * @return the number of records when the source knows it beforehand, 0 otherwise
	 */
	public int getNbRecords();
}
