/*
 * Contract for storing extraction results one document at a time, with open, close and delete
 * managing the underlying indices.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.XtrResult;

import java.io.IOException;

public interface ExtractionWriter {

	public abstract void open() throws IOException;

	public abstract void close() throws IOException;

	public abstract void indexOneDoc(XtrResult xtrResult, String docId, String docContent) throws IOException;

	/**
	 * The Lucene implementation sums the counts of its term and type indices.
	 */
	public abstract long getTotalElemIndexed();

	public abstract void delete() throws IOException;

}
