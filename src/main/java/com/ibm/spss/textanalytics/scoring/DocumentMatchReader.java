/*
 * Declares the read side of a store recording which documents match which categories and
 * descriptors: lookups in both directions, match details as DocMatchInfo records, and an int
 * result for a CategoryInfo. open, isOpen, ensureOpen and close manage the store's lifecycle, and
 * every operation except isOpen may throw StorageException.
 */
package com.ibm.spss.textanalytics.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.util.List;
import java.util.Set;

/**
 * API for store of document matches against categories.
 */
public interface DocumentMatchReader {
	/**
	 * Pairs a category id with its path; the constructor is package-private, so only code in this
	 * package creates instances, and callers read them through the getters.
	 */
	public static class CatIdWithPath {
		String catId;
		String path;
		CatIdWithPath(String catId,String path) {
			this.catId=catId;
			this.path=path;
		}
		public String getCatId() {
			return catId;
		}
		public String getPath() {
			return path;
		}
	}
	
	public void close() throws StorageException ;
	public void open() throws StorageException;
	public boolean isOpen();
	public void ensureOpen() throws StorageException;
	public List<String> getCatIds() throws StorageException;
	public List<String> getDocIdsForDescriptor(String descriptor) throws StorageException;
	public List<String> getDocIdsForCategory(String catId) throws StorageException;
	public List<String> getDescsForDoc(String docId) throws StorageException;
	public List<String> getCatIdsForDoc(String docId) throws StorageException;
	public List<CatIdWithPath> getCatIdWithPathsForDoc(String docId) throws StorageException;
	public List<String> getDescriptorsForDoc(String docId) throws StorageException;
	public List<DocMatchInfo> getDocMatchesForCategory(String catId) throws StorageException;
	public List<DocMatchInfo> getDocMatchesForDescriptor(String descriptor) throws StorageException;
	public DocMatchInfo getDocMatchInfoForCategories(String docId, Set<String> catIds) throws StorageException;
	public DocMatchInfo getDocMatchInfoForDescriptors(String docId, Set<String> descriptors) throws StorageException;
	public int getMatchingDocsForCategory(CategoryInfo category) throws StorageException;
	
}
