/*
 * Interface for querying a term/component store in both directions: the components of one term
 * form, and the term forms of a component or of a set of components, either any of them
 * (Including) or all of them (Having). Results that may be large come back as iterators; only one
 * term's components come back as a list.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.StorageException;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Read access to the store of term forms and their components.
 */
public interface TermComponentReader {

	void open() throws StorageException;

	void close() throws StorageException;

	/**
	 * @return all the components of the store
	 */
	Iterator<String> getComponents() throws StorageException;

	/**
	 * @return the components of the given term form
	 */
	List<String> getComponents(String termForm) throws StorageException;

	/**
	 * @return the term forms having the given component
	 */
	Iterator<String> getTermForms(String component) throws StorageException;

	/**
	 * @return the term forms having at least one of the given components
	 */
	Iterator<String> getTermFormsIncluding(Set<String> components) throws StorageException;

	/**
	 * @return the term forms having all of the given components
	 */
	Iterator<String> getTermFormsHaving(Set<String> components) throws StorageException;
}
