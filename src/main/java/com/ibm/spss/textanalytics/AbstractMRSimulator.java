/*
 * Runs a map/reduce job inside one process. buildInputRecords supplies the records, and map turns
 * them into key-first tab-separated lines. shuffleAndReduce then sorts those lines, cuts them into
 * runs of equal keys and passes each run to a reduce method. A subclass can run several cycles and
 * read nbCycles to tell which cycle it is in. The two reduce overloads call each other by default,
 * so one of them must be overridden to end the recursion.
 */
package com.ibm.spss.textanalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * In-process map/reduce simulator. A subclass builds its input records, maps them, and the
 * shuffle sorts the map output, groups the records by key and reduces each group.
 * <p>
 * A record is a line of tab-separated fields whose first field is the key (the text before the
 * first tab; the empty key is a valid key). By default the shuffle sorts the records by key in
 * natural String order; with {@link #setSortComparator(Comparator)} it sorts the whole records
 * with the given comparator. The sort is stable, so records inside a group keep their order.
 * Groups are reduced, and their outputs concatenated, in sorted order.
 * <p>
 * A subclass overrides {@link #map(List)} and at least one of the two reduce methods.
 */
public abstract class AbstractMRSimulator {

	/** The field separator of the records. */
	private static final String SEPARATOR = "\t";

	/**
	 * Number of shuffle/reduce cycles done so far: 0 during the first cycle, incremented after
	 * each call to shuffleAndReduce.
	 */
	protected int nbCycles = 0;

	/** When not null, the shuffle sorts the whole records with it. */
	private Comparator<String> sortComparator = null;

	/** Orders records by their key in natural String order. */
	private static final Comparator<String> BY_KEY = new Comparator<String>() {
		public int compare(String record1, String record2) {
			// Only the text before the first tab is compared. Records with the same key therefore
			// compare equal, and the stable Collections.sort keeps them in map output order.
			return getKey(record1).compareTo(getKey(record2));
		}
	};

	public AbstractMRSimulator() {
	}

	/**
	 * @return the input records of the first map; none by default
	 */
	public List<String> buildInputRecords() {
		// Returns a fresh empty list, so without an override the first map gets no input.
		return new ArrayList<String>();
	}

	/**
	 * @param inputRecords the input records
	 * @return the map output records, key first
	 */
	public abstract List<String> map(List<String> inputRecords);

	/**
	 * Reduces one group of records that share a key.
	 * By default it calls {@link #reduce(List, List)}.
	 * @param records the records of the group
	 * @return the output records
	 */
	public List<String> reduce(List<String> records) {
		List<String> outputRecords = new ArrayList<String>();
		// This delegates to reduce(List, List), whose default delegates back here. A subclass must
		// override one of the two, or the calls recurse until the stack overflows.
		reduce(records, outputRecords);
		return outputRecords;
	}

	/**
	 * Reduces one group of records that share a key.
	 * By default it adds the output of {@link #reduce(List)} and returns false.
	 * @param records the records of the group
	 * @param outputRecords receives the output records
	 * @return true if a reduction occurred
	 */
	public boolean reduce(List<String> records, List<String> outputRecords) {
		outputRecords.addAll(reduce(records));
		// Reports no reduction, so shuffleAndReduce(List, List) returns false whenever only
		// reduce(List) is overridden.
		return false;
	}

	/**
	 * Sorts the map output, groups it by key and reduces each group with {@link #reduce(List)}.
	 * @param mapOutput the map output records (sorted in place)
	 * @return the reduce output records of all groups, in group order
	 */
	public List<String> shuffleAndReduce(List<String> mapOutput) {
		List<String> reduceOutput = new ArrayList<String>();
		// shuffle sorts mapOutput in place, so the caller's list is reordered.
		for (List<String> group : shuffle(mapOutput)) {
			reduceOutput.addAll(reduce(group));
		}
		nbCycles++;
		return reduceOutput;
	}

	/**
	 * Sorts the map output, groups it by key and reduces every group with
	 * {@link #reduce(List, List)}.
	 * @param mapOutput the map output records (sorted in place)
	 * @param reduceOutput receives the reduce output records of all groups, in group order
	 * @return true if the reduce of any group reported a reduction
	 */
	public boolean shuffleAndReduce(List<String> mapOutput, List<String> reduceOutput) {
		boolean reduced = false;
		for (List<String> group : shuffle(mapOutput)) {
			// Every group is reduced; a true result only sets the flag and does not stop the loop.
			if (reduce(group, reduceOutput))
				reduced = true;
		}
		nbCycles++;
		return reduced;
	}

	/**
	 * @param comparator the order of the whole records in the shuffle; null for the key order
	 */
	public void setSortComparator(Comparator<String> comparator) {
		this.sortComparator = comparator;
	}

	/**
	 * Sorts the records and splits them into runs of equal keys.
	 */
	private List<List<String>> shuffle(List<String> mapOutput) {
		// With a custom comparator the groups are still cut where the key changes. If that
		// comparator does not keep equal keys together, one key can yield several groups.
		Collections.sort(mapOutput, sortComparator != null ? sortComparator : BY_KEY);
		List<List<String>> groups = new ArrayList<List<String>>();
		List<String> group = null;
		String lastKey = null;
		for (String record : mapOutput) {
			String key = getKey(record);
			// group is null only for the first record, since lastKey starts null. Example: "b\t1",
			// "a\t2", "b\t3" sort to "a\t2", "b\t1", "b\t3" and give the groups [a\t2] and [b\t1,
			// b\t3].
			if (group == null || !key.equals(lastKey)) {
				group = new ArrayList<String>();
				groups.add(group);
				lastKey = key;
			}
			group.add(record);
		}
		return groups;
	}

	/**
	 * @return the key of a record: the text before the first tab, or the whole record
	 */
	private static String getKey(String record) {
		int idx = record.indexOf(SEPARATOR);
		// Example: "k\tv" gives "k", "\tv" gives the empty key, and "k" with no tab is its own
		// key.
		return idx < 0 ? record : record.substring(0, idx);
	}

	/**
	 * Splits a record on tabs into exactly nbFields fields: the last field keeps any further
	 * tabs, and missing fields are "".
	 */
	protected String[] parseRecord(String record, int nbFields) {
		String[] fields = new String[nbFields];
		// A positive limit stops splitting after nbFields - 1 tabs and keeps trailing empty
		// fields. Example: parseRecord("k\ta\tb", 2) gives ["k", "a\tb"], and parseRecord("k", 3)
		// gives ["k", "", ""].
		String[] parts = record.split(SEPARATOR, nbFields);
		for (int i = 0; i < nbFields; i++) {
			fields[i] = i < parts.length ? parts[i] : "";
		}
		return fields;
	}
}
