/*
 * Writes clusters into the Lucene cluster store, one document per cluster, and deletes them by
 * name. open must precede the other calls, which use the IndexWriter it creates, and its OpenMode
 * decides whether the store is created anew or appended to. Deletions are committed at once. Added
 * documents reach new readers only after a commit, which closing the writer performs.
 */
package com.ibm.spss.textanalytics.clusterbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterWriter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;

/**
 * Writes the cluster store (StorageManagerLucene.CLUSTER_INDEX): one document per cluster. The
 * list fields hold one value per term or per link, in the same order, so that the values of a
 * term (or of a link) are found at the same position in each of its fields.
 */
public class ClusterWriterLucene extends StorageManagerLucene implements ClusterWriter {

	/**
	 * Null until open and again after close.
	 */
	private IndexWriter writer = null;

	public ClusterWriterLucene(String storageDir) throws StorageException {
		setStoragePath(storageDir);
	}

	@Override
	public void open(IndexWriterConfig.OpenMode openMode) throws StorageException {
		try {
			File dirPath = new File(getStoragePath() + File.separatorChar + CLUSTER_INDEX.DIR_NAME);
			IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION, new KeywordAnalyzer());
			iwc.setOpenMode(openMode);
			writer = new IndexWriter(FSDirectory.open(dirPath), iwc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void close() throws StorageException {
		if (writer != null) {
			try {
				writer.close();
				// Reset so that a second close does nothing.
				writer = null;
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}
	}

	@Override
	public void deleteAll() throws StorageException {
		try {
			writer.deleteAll();
			// Committed at once, so a reader opened right after sees the store empty.
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void delete(String clusterName) throws StorageException {
		try {
			// Removes every document whose indexed name equals the given one, so all clusters
			// sharing that name go.
			writer.deleteDocuments(new Term(CLUSTER_INDEX.CLUSTER_NAME_FIELD, clusterName));
			writer.commit();
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void write(ClusterInfo cluster) throws StorageException {
		Document doc = new Document();
		// Name, id and saturation are StringFields, each indexed as one untokenized term, which
		// lets delete and getSaturation find a cluster by exact name.
		doc.add(new StringField(CLUSTER_INDEX.CLUSTER_NAME_FIELD, cluster.getName(), Field.Store.YES));
		doc.add(new StringField(CLUSTER_INDEX.CLUSTER_ID_FIELD, cluster.getId(), Field.Store.YES));
		// Stored only, as text, and parsed back with Integer.parseInt.
		doc.add(new StoredField(CLUSTER_INDEX.CLUSTER_THRESHOLD_FIELD, Integer.toString(cluster.getThreshold())));
		doc.add(new StringField(CLUSTER_INDEX.CLUSTER_SATURATED_FIELD, Boolean.toString(cluster.isSaturated()), Field.Store.YES));
		// One value in each of the three fields per term, in term order, keeps the fields aligned
		// for the reader.
		for (String term : cluster.getTerms()) {
			doc.add(new StringField(CLUSTER_INDEX.TERMS_FIELD, term, Field.Store.YES));
			// String.valueOf writes a term with no type as the text "null", which is read back as
			// that text.
			doc.add(new StoredField(CLUSTER_INDEX.TYPES_FIELD, String.valueOf(cluster.getTermType(term))));
			doc.add(new StoredField(CLUSTER_INDEX.NBOCCS_FIELD, Integer.toString(cluster.getTermNbOcc(term))));
		}
		for (CoocLinkInfo link : cluster.getInternalLinks()) {
			doc.add(new StoredField(CLUSTER_INDEX.INTERNAL_LINK_SRC_TERMS_FIELD, link.getSourceTerm()));
			doc.add(new StoredField(CLUSTER_INDEX.INTERNAL_LINK_TRG_TERMS_FIELD, link.getTargetTerm()));
			doc.add(new StoredField(CLUSTER_INDEX.INTERNAL_LINK_VALUES_FIELD, Integer.toString(link.getiValue())));
			doc.add(new StoredField(CLUSTER_INDEX.INTERNAL_LINK_SUPPORTS_FIELD, Integer.toString(link.getNbLinks())));
		}
		// Position i of these lists belongs to the i-th external link, since addExternalLink fills
		// them together.
		List<String> srcClusterNames = cluster.getExternalLinkSrcClusterNames();
		List<String> trgClusterNames = cluster.getExternalLinkTrgClusterNames();
		int i = 0;
		// false keeps the stored orientation, so the source and target cluster names still match
		// the ends of each link.
		for (CoocLinkInfo link : cluster.getExternalLinks(false)) {
			doc.add(new StoredField(CLUSTER_INDEX.EXTERNAL_LINK_SRC_TERMS_FIELD, link.getSourceTerm()));
			doc.add(new StoredField(CLUSTER_INDEX.EXTERNAL_LINK_TRG_TERMS_FIELD, link.getTargetTerm()));
			doc.add(new StoredField(CLUSTER_INDEX.EXTERNAL_LINK_SRC_CLUSTER_NAMES_FIELD, srcClusterNames.get(i)));
			doc.add(new StoredField(CLUSTER_INDEX.EXTERNAL_LINK_TRG_CLUSTER_NAMES_FIELD, trgClusterNames.get(i++)));
			// The support of external links is not written, so the reader restores it as 0.
			doc.add(new StoredField(CLUSTER_INDEX.EXTERNAL_LINK_VALUES_FIELD, Integer.toString(link.getiValue())));
		}
		try {
			// Not committed here; the document becomes visible to readers after the writer
			// commits.
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
