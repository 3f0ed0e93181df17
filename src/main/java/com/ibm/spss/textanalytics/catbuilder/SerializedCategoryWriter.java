/*
 * Stores each SerializedCategory as one Lucene document. The top term and its type go in as
 * untokenized strings that are indexed and stored, and the descriptor count and the tree are
 * stored only. open recreates the index, so each session replaces any earlier categories, and
 * write is meant to be called between open and close. Document ids follow write order, which is
 * the order SerializedCategoryReader returns them in.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogDocMergePolicy;
import org.apache.lucene.store.FSDirectory;

/**
 * Writes serialized categories into a Lucene index (by default &lt;repository&gt;/serializedcat),
 * one document per category, read back in write order by {@link SerializedCategoryReader}.
 */
public class SerializedCategoryWriter extends StorageManagerLucene {

	/**
	 * Shared with SerializedCategoryReader, which looks the values up by these same names.
	 */
	static final String TOP_TERM_FIELD = "topTerm";
	static final String TOP_TERM_TYPE_FIELD = "topTermType";
	static final String NB_DESCRIPTORS_R_FIELD = "nbDescriptorsR";
	static final String TREE_FIELD = "tree";

	private final String dirName;
	private IndexWriter writer;

	public SerializedCategoryWriter(String repository) throws StorageException {
		this(repository, SERIALIZED_CAT_DIR_NAME);
	}

	public SerializedCategoryWriter(String repository, String dirName) throws StorageException {
		setStoragePath(repository);
		this.dirName = dirName;
	}

	/**
	 * Opens an empty store: one build gives one set of categories.
	 */
	public void open() throws StorageException {
		try {
			// StringField values bypass the analyzer, and the other fields are stored only, so
			// KeywordAnalyzer never tokenizes anything written here.
			IndexWriterConfig iwc = new IndexWriterConfig(LUCENE_VERSION, new KeywordAnalyzer());
			// CREATE drops whatever index the directory already held.
			iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			// merges only adjacent segments, so document ids keep the write order
			iwc.setMergePolicy(new LogDocMergePolicy());
			writer = new IndexWriter(FSDirectory.open(new File(getStoragePath() + File.separatorChar + dirName)), iwc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void write(SerializedCategory category) throws StorageException {
		Document doc = new Document();
		// A StringField needs a non-null value, so a null top term or type is stored as "" and
		// read back as "".
		doc.add(new StringField(TOP_TERM_FIELD, category.getTopTerm() == null ? "" : category.getTopTerm(), Field.Store.YES));
		doc.add(new StringField(TOP_TERM_TYPE_FIELD, category.getTopTermType() == null ? "" : category.getTopTermType(), Field.Store.YES));
		// Stored only and not searchable; the reader gets it back through numericValue().
		doc.add(new StoredField(NB_DESCRIPTORS_R_FIELD, category.getNbDescriptorsR()));
		doc.add(new StoredField(TREE_FIELD, category.getSerializedCategoryTree()));
		try {
			// Added documents are buffered and become visible to readers once close commits them.
			writer.addDocument(doc);
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void close() throws StorageException {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				throw new StorageException(e);
			}
			// A second close does nothing.
			writer = null;
		}
	}
}
