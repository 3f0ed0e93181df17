/*
 * Writing contract for the cluster store: open with a Lucene OpenMode that decides whether the
 * store is created or appended to, then write or delete clusters by name, then close.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.StorageException;

import org.apache.lucene.index.IndexWriterConfig;

/**
 * Write side of the cluster store.
 */
public interface ClusterWriter {

	void open(IndexWriterConfig.OpenMode openMode) throws StorageException;

	void close() throws StorageException;

	void deleteAll() throws StorageException;

	void delete(String clusterName) throws StorageException;

	void write(ClusterInfo cluster) throws StorageException;
}
