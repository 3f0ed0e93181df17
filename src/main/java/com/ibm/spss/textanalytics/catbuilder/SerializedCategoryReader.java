/*
 * Opens the Lucene index directory under the repository and walks its documents by id, skipping
 * deleted ones. Each document becomes a SerializedCategory rebuilt from the stored fields named by
 * the writer's constants. open must run before iterator, and the iterator reads through the same
 * reader, so it must not be used after close.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * Reads the serialized categories written by {@link SerializedCategoryWriter}, in write order.
 */
public class SerializedCategoryReader extends StorageManagerLucene {

	private final String dirName;
	private DirectoryReader reader;

	public SerializedCategoryReader(String repository) throws StorageException {
		// Defaults to the SERIALIZED_CAT_DIR_NAME directory inherited from StorageManagerLucene.
		this(repository, SERIALIZED_CAT_DIR_NAME);
	}

	public SerializedCategoryReader(String repository, String dirName) throws StorageException {
		setStoragePath(repository);
		this.dirName = dirName;
	}

	public void open() throws StorageException {
		try {
			// Lucene throws an IOException when the directory holds no index, which surfaces here
			// as StorageException.
			reader = DirectoryReader.open(FSDirectory.open(new File(getStoragePath() + File.separatorChar + dirName)));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public Iterator<SerializedCategory> iterator() throws StorageException {
		// Null when the index has no deletions, in which case every id below maxDoc is live.
		final Bits liveDocs = MultiFields.getLiveDocs(reader);
		return new Iterator<SerializedCategory>() {
			int docId = 0;

			@Override
			public boolean hasNext() {
				// Skips deleted ids only; calling hasNext again does not move past a live
				// document.
				while (docId < reader.maxDoc() && liveDocs != null && !liveDocs.get(docId)) {
					docId++;
				}
				return docId < reader.maxDoc();
			}

			@Override
			public SerializedCategory next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				try {
					// The post-increment moves the cursor past the document just read, so the next
					// hasNext starts after it.
					Document doc = reader.document(docId++);
					// A null top term or type comes back as an empty string, since the writer
					// stores null as "".
					return new SerializedCategory(doc.get(SerializedCategoryWriter.TOP_TERM_FIELD),
							doc.get(SerializedCategoryWriter.TOP_TERM_TYPE_FIELD),
							doc.getField(SerializedCategoryWriter.NB_DESCRIPTORS_R_FIELD).numericValue().intValue(),
							doc.get(SerializedCategoryWriter.TREE_FIELD));
				} catch (IOException e) {
					// Iterator.next cannot throw a checked exception, so read errors are wrapped
					// in an unchecked one.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public void close() throws StorageException {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				throw new StorageException(e);
			}
			// Nulling the reader makes a second close do nothing.
			reader = null;
		}
	}
}
