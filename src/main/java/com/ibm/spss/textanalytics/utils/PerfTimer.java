/*
 * Measures wall-clock time with two start marks: one for the current measure, moved by start, and
 * one for the total, moved only by clear. The reporting methods read the clock without changing
 * either mark, so they can be called repeatedly for split times.
 */
package com.ibm.spss.textanalytics.utils;

/**
 * A simple wall-clock timer. start() marks the beginning of a measure; secs/milliSecs report
 * the time elapsed since then without stopping the timer. The cumulative time runs from the
 * creation of the timer or the last clear().
 */
public class PerfTimer {

	private long startTime;
	private long cumulStartTime;

	/** Creates a timer, already started. */
	public PerfTimer() {
		// clear sets both marks to the same instant.
		clear();
	}

	/** Starts (or restarts) the current measure. */
	public void start() {
		// Only the current measure moves; the total keeps counting from creation or the last
		// clear.
		startTime = System.currentTimeMillis();
	}

	/** Restarts both the current measure and the cumulative time. */
	public void clear() {
		startTime = System.currentTimeMillis();
		cumulStartTime = startTime;
	}

	/**
	 * @param label text put before the time
	 * @return the label followed by the seconds elapsed since start(), e.g. "Loaded 1.234 secs"
	 */
	public String secs(String label) {
		long elapsed = System.currentTimeMillis() - startTime;
		return label + " " + formatSecs(elapsed) + " secs";
	}

	/**
	 * @param label text put before the time
	 * @return the label followed by the milliseconds elapsed since start(), e.g. "Loaded 1234 ms"
	 */
	public String milliSecs(String label) {
		long elapsed = System.currentTimeMillis() - startTime;
		// The label is joined directly to the number, so "Loaded" gives "Loaded1234 ms"; the label
		// must carry its own trailing space.
		return label + elapsed + " ms";
	}

	/** Prints {@link #secs(String)} on the standard output. */
	public void printSecs(String label) {
		System.out.println(secs(label));
	}

	/** Prints the seconds elapsed since the timer was created or cleared. */
	public void printCumulSecs() {
		long elapsed = System.currentTimeMillis() - cumulStartTime;
		System.out.println("Total time: " + formatSecs(elapsed) + " secs");
	}

	private static String formatSecs(long millis) {
		// Locale.ROOT keeps a dot as the decimal mark: 1234 ms gives "1.234".
		return String.format(java.util.Locale.ROOT, "%.3f", millis / 1000.0);
	}
}
