/*
 * Declares the contract of a repository-backed store. setStoragePath may reject a directory with
 * StorageException, and isStoragePathValid tells whether a valid path has been set. A separate
 * flag chooses memory over disk.
 */
package com.ibm.spss.textanalytics;

/**
 * A store under a repository directory: the base of every reader and writer that names a
 * repository.
 */
public interface StorageManager {

	/**
	 * @param storagePath the repository directory
	 * @throws StorageException if the path is not a valid repository directory
	 */
	public void setStoragePath(String storagePath) throws StorageException;

	public String getStoragePath();

	/**
	 * @return true if the repository path has been set to a valid directory
	 */
	public boolean isStoragePathValid();

	/**
	 * @param inMemoryMode true to keep the store in memory rather than on disk
	 */
	public void setStorageInMemoryMode(boolean inMemoryMode);

	public boolean isStorageInMemoryMode();
}
