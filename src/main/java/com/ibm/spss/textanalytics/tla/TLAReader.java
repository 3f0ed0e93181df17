/*
 * Declares the read side of the pattern storage: a reader is opened, queried with a Lucene query
 * string for TLAInfo matches, then closed, and each step may throw StorageException.
 */
package com.ibm.spss.textanalytics.tla;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;

import java.util.List;

/**
 * Read API of the TLA (pattern) storage, to decouple the callers from the Lucene implementation.
 */
public interface TLAReader {

	public void open() throws StorageException;

	public void close() throws StorageException;

	/**
	 * TLA matches selected by a Lucene query on the TLA fields (type_1, term_1, ...).
	 */
	public List<TLAInfo> getTlaMatches(String luceneQuery) throws StorageException;
}
