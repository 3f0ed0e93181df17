/*
 * Declares how links are added to and removed from a term link store. open or openForAppend begins
 * a session and close ends it. The write overloads add one link, either from a LinkInfo or from
 * its parts, and differ in whether term types, a link value and a link count are given. delete
 * removes one link, and deleteAll removes every link.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;

/**
 * Write side of a term link store.
 */
public interface LinkWriter {

	/** Opens the store, discarding any links already there. */
	void open() throws StorageException;

	/** Opens the store, keeping the links already there. */
	void openForAppend() throws StorageException;

	void close() throws StorageException;

	void deleteAll() throws StorageException;

	void delete(String srcTerm, LinkType linkType, String trgTerm) throws StorageException;

	void write(LinkInfo link) throws StorageException;

	void write(String srcTerm, String srcType, LinkType linkType, int linkValue, int nbLinks, String trgTerm, String trgType) throws StorageException;

	void write(String srcTerm, String srcType, LinkType linkType, String trgTerm, String trgType) throws StorageException;

	void write(String srcTerm, LinkType linkType, int linkValue, int nbLinks, String trgTerm) throws StorageException;

	void write(String srcTerm, LinkType linkType, int linkValue, String trgTerm) throws StorageException;
}
