/*
 * Declares the write side of the document-match store: open it, record which categories and
 * descriptors each document matches together with the matched terms and text links, commit, and
 * close; deleteAll empties it. Every operation reports failure as a StorageException.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;

import java.util.Set;

import org.apache.lucene.index.IndexWriterConfig;

/**
 * API for writing the store of document matches against categories and descriptors (the writer
 * side of {@link DocumentMatchReader}).
 */
public interface DocumentMatchWriter {
	/**
	 * The mode is Lucene's IndexWriterConfig.OpenMode: CREATE, APPEND or CREATE_OR_APPEND.
	 */
	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException;
	public void open() throws StorageException;
	public void commit() throws StorageException;
	public void openForAppend() throws StorageException;
	public void close() throws StorageException;
	public void deleteAll() throws StorageException;
	/**
	 * Stores that a document matches a category, with the terms and text links it matched on.
	 */
	public void writeCat(String catId, String catPath, String docId, Set<String> matchedTerms, Set<String> matchedTLs) throws StorageException;
	/**
	 * Stores that a document matches a descriptor (or rule), with the terms and text links it matched on.
	 */
	public void writeDesc(String desc, String docId, Set<String> matchedTerms, Set<String> matchedTLs) throws StorageException;
}
