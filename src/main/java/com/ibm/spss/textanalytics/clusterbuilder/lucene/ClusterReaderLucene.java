/*
 * Reads the cluster store back into ClusterInfo objects. open must come before any other method,
 * since each one uses the IndexReader it creates, and close releases it. A store that cannot be
 * opened is reported with the storage path in the message. Clusters are rebuilt from the list
 * fields written by ClusterWriterLucene, where the values at one position in each field belong to
 * the same term or link.
 */
package com.ibm.spss.textanalytics.clusterbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterReader;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * Reads the cluster store that ClusterWriterLucene writes.
 */
public class ClusterReaderLucene extends StorageManagerLucene implements ClusterReader {

	/**
	 * Null until open and again after close.
	 */
	private IndexReader reader = null;

	public ClusterReaderLucene(String storageDir) throws StorageException {
		setStoragePath(storageDir);
	}

	@Override
	public void open() throws StorageException {
		File dirPath = new File(getStoragePath() + File.separatorChar + CLUSTER_INDEX.DIR_NAME);
		try {
			reader = DirectoryReader.open(FSDirectory.open(dirPath));
		} catch (IOException e) {
			throw new StorageException("No cluster store in " + getStoragePath() + " (" + e.getMessage() + ")");
		}
	}

	@Override
	public void close() throws StorageException {
		if (reader != null) {
			try {
				reader.close();
				// Reset so that a second close does nothing.
				reader = null;
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	}

	@Override
	public int getNbClusters() throws StorageException {
		// Counts live documents only, while getClusters also walks deleted slots. With 5 documents
		// of which 1 is deleted, this returns 4, and the iterator yields 5 items, one of them
		// null.
		return reader.numDocs();
	}

	@Override
	public Iterator<ClusterInfo> getClusters() throws StorageException {
		// Lucene returns null here when the index has no deletions, which the null check in next
		// accounts for.
		final Bits liveDocs = MultiFields.getLiveDocs(reader);
		return new Iterator<ClusterInfo>() {
			int docId = 0;

			@Override
			public boolean hasNext() {
				// Bounded by maxDoc, which includes deleted documents, so hasNext stays true
				// across deleted slots.
				return docId < reader.maxDoc();
			}

			@Override
			public ClusterInfo next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				int doc = docId++;
				// A deleted slot still uses up a call to next and yields null, so callers must
				// skip nulls.
				if (liveDocs != null && !liveDocs.get(doc)) {
					return null;
				}
				try {
					return toClusterInfo(reader.document(doc));
				} catch (IOException e) {
					// Iterator methods cannot throw checked exceptions, so read failures are
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public Boolean getSaturation(String clusterName) throws StorageException {
		try {
			// Exact match on the untokenized name field. Only the best hit is read, so when names
			// are duplicated, one of those documents decides.
			TopDocs topDocs = new IndexSearcher(reader).search(new TermQuery(new Term(CLUSTER_INDEX.CLUSTER_NAME_FIELD, clusterName)), 1);
			if (topDocs.totalHits == 0) {
				return null;
			}
			// The field holds the text of Boolean.toString; Boolean.valueOf reads anything other
			// than a case-insensitive "true" as false.
			return Boolean.valueOf(reader.document(topDocs.scoreDocs[0].doc).get(CLUSTER_INDEX.CLUSTER_SATURATED_FIELD));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	private static ClusterInfo toClusterInfo(Document doc) {
		ClusterInfo cluster = new ClusterInfo(doc.get(CLUSTER_INDEX.CLUSTER_ID_FIELD), doc.get(CLUSTER_INDEX.CLUSTER_NAME_FIELD),
				Boolean.parseBoolean(doc.get(CLUSTER_INDEX.CLUSTER_SATURATED_FIELD)), Integer.parseInt(doc.get(CLUSTER_INDEX.CLUSTER_THRESHOLD_FIELD)));
		String[] terms = doc.getValues(CLUSTER_INDEX.TERMS_FIELD);
		String[] types = doc.getValues(CLUSTER_INDEX.TYPES_FIELD);
		String[] nbOccs = doc.getValues(CLUSTER_INDEX.NBOCCS_FIELD);
		// The term, type and occurrence arrays are read by the same index. The writer adds one
		// value of each per term, so their lengths match; shorter type or count arrays would throw
		// here.
		for (int i = 0; i < terms.length; i++) {
			cluster.addTerm(terms[i], types[i]);
			cluster.setTermNbOcc(terms[i], Integer.parseInt(nbOccs[i]));
		}
		// Internal links use four aligned fields, including the support that external links do not
		// store; numbers are parsed back from their stored text.
		String[] srcs = doc.getValues(CLUSTER_INDEX.INTERNAL_LINK_SRC_TERMS_FIELD);
		String[] trgs = doc.getValues(CLUSTER_INDEX.INTERNAL_LINK_TRG_TERMS_FIELD);
		String[] values = doc.getValues(CLUSTER_INDEX.INTERNAL_LINK_VALUES_FIELD);
		String[] supports = doc.getValues(CLUSTER_INDEX.INTERNAL_LINK_SUPPORTS_FIELD);
		for (int i = 0; i < srcs.length; i++) {
			cluster.addInternalLink(new CoocLinkInfo(srcs[i], Integer.parseInt(values[i]), Integer.parseInt(supports[i]), trgs[i]));
		}
		// No target saturations are stored, so clusters read here have none until
		// addExternalLinkTargetClusterSaturation is called.
		srcs = doc.getValues(CLUSTER_INDEX.EXTERNAL_LINK_SRC_TERMS_FIELD);
		trgs = doc.getValues(CLUSTER_INDEX.EXTERNAL_LINK_TRG_TERMS_FIELD);
		values = doc.getValues(CLUSTER_INDEX.EXTERNAL_LINK_VALUES_FIELD);
		String[] srcClusterNames = doc.getValues(CLUSTER_INDEX.EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD);
		String[] trgClusterNames = doc.getValues(CLUSTER_INDEX.EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD);
		for (int i = 0; i < srcs.length; i++) {
			// the store keeps no support for external links
			cluster.addExternalLink(new CoocLinkInfo(srcs[i], Integer.parseInt(values[i]), 0, trgs[i]), srcClusterNames[i], trgClusterNames[i]);
		}
		return cluster;
	}
}
