/*
 * Sorts line-based files in two steps. sortAndSaveInPlace loads one file, sorts its lines with a
 * comparator and rewrites it. mergeSortedFiles then combines several such files through a priority
 * queue that holds the current line of each file. The merge assumes every input is already sorted
 * in the order it uses, and the public merge uses natural String order, so inputs must be sorted
 * with that order. Inputs are deleted after a merge when the instance was built to do so.
 */
package com.ibm.spss.textanalytics.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Sorts text files line by line: each file is sorted in memory, and sorted files are merged
 * into one. Files are read and written in the platform encoding, like the files their callers
 * write.
 */
public class ExternalSort {

	/** When true, progress is printed on the standard output. */
	public boolean DEBUG = false;

	/**
	 * Read only after a merge has finished writing, so an exception during the merge leaves the
	 * inputs in place.
	 */
	private final boolean deleteSortedFiles;

	/**
	 * @param deleteSortedFiles true to delete the input files once they are merged
	 */
	public ExternalSort(boolean deleteSortedFiles) {
		this.deleteSortedFiles = deleteSortedFiles;
	}

	/**
	 * Sorts the lines of a file in memory and writes them back into the same file.
	 * @param file the file
	 * @param cmp the order of the lines
	 */
	public void sortAndSaveInPlace(File file, Comparator<String> cmp) throws IOException {
		List<String> lines = new ArrayList<String>();
		// The whole file is held in memory, so the file must fit in the heap.
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			String line;
			while ((line = reader.readLine()) != null)
				lines.add(line);
		} finally {
			reader.close();
		}
		Collections.sort(lines, cmp);
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		try {
			for (String line : lines) {
				writer.write(line);
				// newLine writes the platform separator, so every line, including the last, ends
				// with a terminator after sorting.
				writer.newLine();
			}
		} finally {
			writer.close();
		}
		if (DEBUG)
			System.out.println("sorted " + lines.size() + " lines of " + file);
	}

	/**
	 * Merges files sorted in natural String order into one sorted file.
	 * @param sortedFiles the sorted files
	 * @param outputFile the merged file
	 * @return the number of lines written
	 */
	public int mergeSortedFiles(List<File> sortedFiles, File outputFile) throws IOException {
		return mergeSortedFiles(sortedFiles, outputFile, new Comparator<String>() {
			public int compare(String s1, String s2) {
				return s1.compareTo(s2);
			}
		});
	}

	/**
	 * Merges sorted files into one sorted file.
	 * @param sortedFiles the files, each sorted with cmp
	 * @param outputFile the merged file
	 * @param cmp the order of the lines
	 * @return the number of lines written
	 */
	private int mergeSortedFiles(List<File> sortedFiles, File outputFile, final Comparator<String> cmp) throws IOException {
		// Pairs a reader with its current line, which is the key the queue orders by.
		final class Source {
			BufferedReader reader;
			String line;
		}
		// Initial capacity is at least 1 because PriorityQueue rejects a smaller one, which would
		// happen for an empty file list.
		PriorityQueue<Source> queue = new PriorityQueue<Source>(Math.max(1, sortedFiles.size()), new Comparator<Source>() {
			public int compare(Source s1, Source s2) {
				return cmp.compare(s1.line, s2.line);
			}
		});
		List<BufferedReader> readers = new ArrayList<BufferedReader>();
		int nbLines = 0;
		BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile));
		try {
			for (File file : sortedFiles) {
				Source source = new Source();
				source.reader = new BufferedReader(new FileReader(file));
				// Every reader is recorded before its first read, so the finally block closes all
				// of them, including readers of empty files that never enter the queue.
				readers.add(source.reader);
				source.line = source.reader.readLine();
				// An empty file adds no source and so contributes nothing.
				if (source.line != null)
					queue.add(source);
			}
			while (!queue.isEmpty()) {
				// Takes the smallest current line over all files. Equal lines from different files
				// come out in no fixed file order.
				Source source = queue.poll();
				writer.write(source.line);
				writer.newLine();
				nbLines++;
				if (DEBUG && nbLines % 1000000 == 0)
					System.out.println("merged " + nbLines + " lines");
				// Refilling from the same file keeps at most one line per file in the queue. Files
				// [a, c] and [b] are written as a, b, c.
				source.line = source.reader.readLine();
				if (source.line != null)
					queue.add(source);
			}
		} finally {
			writer.close();
			for (BufferedReader reader : readers)
				reader.close();
		}
		if (deleteSortedFiles) {
			// The result of delete is ignored, so a file that cannot be deleted stays without
			// notice.
			for (File file : sortedFiles)
				file.delete();
		}
		if (DEBUG)
			System.out.println("merged " + sortedFiles.size() + " files, " + nbLines + " lines into " + outputFile);
		return nbLines;
	}
}
