/*
 * Reads text line by line in UTF-8, either from a file path or from a class-path resource, into a
 * list. The two entry points share readLines but report failure differently: a file error is
 * printed and yields an empty list, while a resource error is raised unchecked.
 */
package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads UTF-8 text files, or text resources of the class path, as lists of lines.
 * A file that cannot be read is reported and gives no lines; a missing resource of the class path
 * raises an UncheckedIOException.
 */
public class FileContentProvider {

	/**
	 * @param path a UTF-8 text file
	 * @return its lines, without line terminators; none when the file cannot be read (reported)
	 */
	public static List<String> getFileAsList(String path) {
		try {
			// FileNotFoundException from opening is an IOException too, so a missing file also
			// ends in the catch below.
			return readLines(new FileInputStream(path));
		} catch (IOException e) {
			System.err.println("Cannot read " + path + ": " + e.getMessage());
			// A new mutable list, so callers may add to it.
			return new ArrayList<String>();
		}
	}

	/**
	 * @param clazz the class whose loader finds the resource
	 * @param resource the resource name, e.g. "/aql/tla.aql"
	 * @return the lines of the UTF-8 resource, without line terminators
	 */
	public static List<String> getEmbededFileAsList(Class<?> clazz, String resource) {
		// getResourceAsStream returns null when nothing is found, which is turned into an
		// exception below.
		InputStream in = clazz.getResourceAsStream(resource);
		try {
			// Throwing FileNotFoundException here sends a missing resource through the same catch,
			// which wraps it as UncheckedIOException.
			if (in == null)
				throw new FileNotFoundException("resource " + resource);
			return readLines(in);
		} catch (IOException e) {
			throw new UncheckedIOException("cannot read " + resource, e);
		}
	}

	private static List<String> readLines(InputStream in) throws IOException {
		List<String> lines = new ArrayList<String>();
		// Bytes that are not valid UTF-8 are decoded with replacement characters rather than
		// raising an error.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} finally {
			// Closing the reader closes the stream it wraps, so the stream passed in is consumed
			// and closed here.
			reader.close();
		}
		return lines;
	}
}
