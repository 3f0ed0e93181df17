/*
 * Turns a Lucene TermsEnum into a String iterator by reading one term ahead. The constructor and
 * every next call fetch the following term into term and record in hasNext whether one was found,
 * so hasNext never touches the index. The TermsEnum is read only forward, and only through
 * advance.
 */
package com.ibm.spss.textanalytics.lucene;

import com.ibm.spss.textanalytics.StorageException;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

/**
 * 
 * A wrapper that makes a <code>TermsEnum</code> into an Iterator that returns
 * the terms of the TermsEnum as strings.
 */

public class TermsEnumWrapper implements Iterator<String>{

	protected TermsEnum termsEnum = null;
	protected boolean hasNext = false;
	protected String term = null;
	
	
	/**
	 * 
	 * Advance to the next term in the <code>TermsEnum</code>
	 * 
	 * @throws StorageException
	 */
	void advance() throws StorageException{
	
		try {
			// Cleared before the read, so a failed read also ends the iteration.
			hasNext = false;
			// TermsEnum.next returns null once the terms are exhausted, which leaves hasNext
			// false.
			BytesRef bytes = termsEnum.next();
			if (bytes != null) {
				term = bytes.utf8ToString();
				hasNext = true;
			}
		} catch (IOException e) {
			throw new StorageException("error in advance");
		}
	}
	
	/**
	 * Creates a Iterator that returns the terms in the <code>TermsEnum</code>
	 * and reads the first element.
	 * 
	 * @throws StorageException 
	 */
	public TermsEnumWrapper(TermsEnum termsEnum) throws StorageException{
		this.termsEnum = termsEnum;
		advance();
	}
	
	/**
	 * test if there is another element
	 * @return true if there is another element
	 */
	public boolean hasNext() {
		return hasNext;
	}

	/**
	 * get the next element
	 * @return the next element
	 */
	public String next() {
		// The buffered term is taken before the look-ahead replaces it; a StorageException from
		// advance is printed, not thrown, because Iterator.next cannot throw a checked exception,
		// and hasNext is then false.
		String next = term;
		try {
			advance();
		} catch (StorageException e) {
			e.printStackTrace();
		}
		return next;
	}

	/**
	 * not supported
	 * @throws UnsupportedOperationException
	 */
	public void remove() {
		throw new UnsupportedOperationException();
	}

}
