package com.ibm.spss.textanalytics.lucene;

import com.ibm.spss.textanalytics.StorageException;

import java.io.IOException;
import java.util.Iterator;

import org.apache.lucene.index.DocsEnum;

/**
 * 
 * A wrapper that makes a <code>DocsEnum</code> that contains docIDs
 * into an Iterator that returns the docIds in the DocsEnum.
 */

public class DocsEnumWrapper implements Iterator<Integer>{

	protected DocsEnum docsEnum = null;
	protected boolean hasNext = false;
	protected int docId = -1;
	
	
	/**
	 * 
	 * Advance to the next docId in the <code>DocsEnum</code>
	 * 
	 * @throws StorageException
	 */
	void advance() throws StorageException{
	
		try {
			// Cleared before the read, so a failed nextDoc leaves the iterator exhausted instead
			// of repeating the previous docId.
			hasNext = false;
			if( (docId = docsEnum.nextDoc()) != DocsEnum.NO_MORE_DOCS){
				hasNext=true;
			}
		} catch (IOException e) {
			throw new StorageException("error in advance");
		}
	}
	
	/**
	 * Creates a Iterator that returns the docIds in the <code>DocsEnum</code>
	 * and reads the first element.
	 * 
	 * @throws StorageException 
	 */
	DocsEnumWrapper(DocsEnum docsEnum) throws StorageException{
		this.docsEnum = docsEnum;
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
	public Integer next() {
		// One-element look-ahead: docId already holds the value to return, and advance() then
		// loads the following one and updates hasNext.
		int next = docId;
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
