/*
 * Groups small file operations: recursive deletion of a path, and reading a whole file as a UTF-8
 * string.
 */
package com.ibm.spss.textanalytics.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Deletes a file or a directory.
	 * @param path the file or directory; a missing path is not an error
	 * @param recursive true to delete a directory with all its content; false deletes a
	 * directory only when it is empty
	 * @return true if the path no longer exists
	 */
	public static boolean deletePath(String path, boolean recursive) {
		return deletePath(new File(path), recursive);
	}

	private static boolean deletePath(File file, boolean recursive) {
		if (!file.exists())
			return true;
		// Children are deleted first because File.delete fails on a directory that still has
		// entries.
		if (recursive && file.isDirectory()) {
			File[] children = file.listFiles();
			// listFiles returns null when the directory cannot be listed; the directory delete
			// below then fails and false is returned.
			if (children != null) {
				for (File child : children)
					deletePath(child, true);
			}
		}
		// Also counts as success when the path has already gone by the time delete runs. Failures
		// of children are not returned, only that of this path.
		return file.delete() || !file.exists();
	}

	/**
	 * Reads a whole UTF-8 text file.
	 * @param path the file
	 * @return its content
	 * @throws IOException if the file cannot be read
	 */
	public static String readFile(String path) throws IOException {
		// The whole file is loaded into memory at once.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}
}
