/*
 * Interface for storing each term form with its ordered list of components, with open and close
 * bracketing the writes.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.StorageException;

import java.util.List;

/**
 * Write access to the store of term forms and their components.
 */
public interface TermComponentWriter {

	void open() throws StorageException;

	void close() throws StorageException;

	void write(String termForm, List<String> components) throws StorageException;
}
