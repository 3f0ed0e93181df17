/*
 * Declares how categories are stored: open and close bracket a session, write stores a whole
 * category and delete removes one by its UID.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.StorageException;

/**
 * Write side of a category store; {@link CategoryReader} is its read side.
 */
public interface CategoryWriter {

	void open() throws StorageException;

	void close() throws StorageException;

	void write(AbstractCategory category) throws StorageException;

	void delete(String catUID) throws StorageException;
}
