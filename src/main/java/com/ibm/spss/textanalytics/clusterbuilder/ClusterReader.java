/*
 * Reading contract for stored clusters, implemented over Lucene by ClusterReaderLucene: open
 * before the other calls and close afterwards, with storage failures reported as StorageException.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.StorageException;

import java.util.Iterator;

/**
 * Read side of the cluster store.
 */
public interface ClusterReader {

	void open() throws StorageException;

	void close() throws StorageException;

	int getNbClusters() throws StorageException;

	/**
	 * All the clusters, in store order; a deleted cluster comes back as null.
	 */
	Iterator<ClusterInfo> getClusters() throws StorageException;

	/**
	 * @return whether the named cluster is saturated, or null when there is no such cluster
	 */
	Boolean getSaturation(String clusterName) throws StorageException;
}
