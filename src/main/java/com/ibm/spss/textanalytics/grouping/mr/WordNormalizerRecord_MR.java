/*
 * Carries one record of the Map/Reduce word normalization as eight string fields in a fixed array,
 * so the record round-trips through one tab-separated line. The string constructor parses what
 * toRecordString writes. The path and target fields hold joined lists, and push, pop and peek
 * treat the path as a stack of steps. Records compare by all their fields, and
 * BY_DECREASING_PATH_LENGTH orders them longest path first.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A record of the word normalization Map/Reduce process. As a string (toRecordString), its
 * fields are joined with FS in this order: key, source word, nbOcc, path (steps joined with
 * PATH_SEP), targets (joined with ','), isTerm (1|0), record type, record status.
 */
public class WordNormalizerRecord_MR {

	/** Field separator of the record strings */
	public static final String FS = "\t";
	/**
	 * Path steps must not contain "->", targets must not contain ",", and no field may contain a
	 * tab; otherwise the joined strings split wrongly when read back.
	 */
	static final String PATH_SEP = "->";
	static final String TARGET_SEP = ",";

	/** The normalizer a record belongs to */
	public enum RecordType { SPELL_CORRECTOR, SUFFIX_STRIPPER, COMPOUND_ANALYSER_SPLIT, COMPOUND_ANALYSER_JOIN }

	/** INIT: new word record; WORD: word record; ACTIVE_PATH: path to be extended; COMPLETE_PATH: final path */
	public enum RecordStatus { INIT, WORD, ACTIVE_PATH, COMPLETE_PATH }

	/**
	 * Longest paths first; equal lengths with the shorter last step first, then by record string.
	 */
	public static final Comparator<WordNormalizerRecord_MR> BY_DECREASING_PATH_LENGTH = new Comparator<WordNormalizerRecord_MR>() {
		@Override
		public int compare(WordNormalizerRecord_MR r1, WordNormalizerRecord_MR r2) {
			// A 3-step path sorts before a 2-step one. For two 2-step paths ending in "act_R" and
			// "action_1L", the one ending in "act_R" comes first because its last step is shorter.
			int val = r2.getPathLength() - r1.getPathLength();
			if (val == 0)
				val = r1.peekFromPath().length() - r2.peekFromPath().length();
			if (val == 0)
				val = r1.toRecordString().compareTo(r2.toRecordString());
			return val;
		}
	};

	private static final int NB_FIELDS = 8;
	/**
	 * These are the array positions of the fields and match their order in the record string.
	 */
	private static final int KEY = 0, WORD = 1, NBOCC = 2, PATH = 3, TARGETS = 4, IS_TERM = 5, TYPE = 6, STATUS = 7;

	private String[] fields = new String[NB_FIELDS];

	public WordNormalizerRecord_MR() {
		// Every field starts as an empty string, never null, and isTerm starts as "0", so the
		// getters and join work on a fresh record.
		Arrays.fill(fields, "");
		setIsTerm(false);
	}

	public WordNormalizerRecord_MR(WordNormalizerRecord_MR original) {
		// Copies the field array, so changing the copy leaves the original alone; the strings
		// themselves are shared because they are immutable.
		fields = original.fields.clone();
	}

	/**
	 * Parse a record string written by toRecordString.
	 */
	public WordNormalizerRecord_MR(String record) {
		this();
		// The -1 limit keeps trailing empty fields. A shorter line leaves the remaining fields at
		// their defaults, and extra values are ignored.
		String[] values = record.split(FS, -1);
		System.arraycopy(values, 0, fields, 0, Math.min(values.length, NB_FIELDS));
	}

	public WordNormalizerRecord_MR(String word, long nbOcc, List<String> targets) {
		this();
		setSourceWord(word);
		setNbOcc(nbOcc);
		setTargetsList(targets);
	}

	/**
	 * A path from the source word, with its first step.
	 */
	public WordNormalizerRecord_MR(String sourceWord, String pathStep, RecordStatus status) {
		this();
		setSourceWord(sourceWord);
		pushToPath(pathStep);
		setRecordStatus(status);
	}

	public String getKey() {
		return fields[KEY];
	}

	public void setKey(String key) {
		fields[KEY] = key;
	}

	public String getSourceWord() {
		return fields[WORD];
	}

	public void setSourceWord(String word) {
		fields[WORD] = word;
	}

	public long getNbOcc() {
		// An empty count reads as 0.
		return fields[NBOCC].isEmpty() ? 0 : Long.parseLong(fields[NBOCC]);
	}

	public void setNbOcc(long nbOcc) {
		fields[NBOCC] = Long.toString(nbOcc);
	}

	public boolean isTerm() {
		return fields[IS_TERM].equals("1");
	}

	public void setIsTerm(boolean isTerm) {
		fields[IS_TERM] = isTerm ? "1" : "0";
	}

	/**
	 * @return the type, or null if not set
	 */
	public RecordType getRecordType() {
		// A non-empty name that is not one of the constants makes valueOf throw
		// IllegalArgumentException.
		return fields[TYPE].isEmpty() ? null : RecordType.valueOf(fields[TYPE]);
	}

	public void setRecordType(RecordType type) {
		fields[TYPE] = type.name();
	}

	/**
	 * @return the status, or null if not set
	 */
	public RecordStatus getRecordStatus() {
		return fields[STATUS].isEmpty() ? null : RecordStatus.valueOf(fields[STATUS]);
	}

	public void setRecordStatus(RecordStatus status) {
		fields[STATUS] = status.name();
	}

	/**
	 * @return a modifiable copy of the path steps
	 */
	public List<String> getPath() {
		List<String> path = new ArrayList<String>();
		if (!fields[PATH].isEmpty())
			path.addAll(Arrays.asList(fields[PATH].split(PATH_SEP, -1)));
		return path;
	}

	public int getPathLength() {
		// An empty field counts as 0 steps, and the -1 limit also counts empty steps between
		// separators.
		return fields[PATH].isEmpty() ? 0 : fields[PATH].split(PATH_SEP, -1).length;
	}

	public void pushToPath(String step) {
		// Appending to an empty path sets the field to the step alone, so no leading separator
		// appears.
		fields[PATH] = fields[PATH].isEmpty() ? step : fields[PATH] + PATH_SEP + step;
	}

	/**
	 * Remove the last step of the path.
	 * @return the step removed, or "" if the path is empty
	 */
	public String popFromPath() {
		List<String> path = getPath();
		if (path.isEmpty())
			return "";
		String last = path.remove(path.size() - 1);
		// The remaining steps are joined again, and popping the only step leaves an empty field.
		fields[PATH] = join(path, PATH_SEP);
		return last;
	}

	/**
	 * @return the last step of the path, or "" if the path is empty
	 */
	public String peekFromPath() {
		List<String> path = getPath();
		return path.isEmpty() ? "" : path.get(path.size() - 1);
	}

	public List<String> getTargets() {
		if (fields[TARGETS].isEmpty())
			return Collections.emptyList();
		// Unlike the path, trailing empty targets are dropped here because split is called without
		// a limit; the returned list is a fresh modifiable copy.
		return new ArrayList<String>(Arrays.asList(fields[TARGETS].split(TARGET_SEP)));
	}

	public void setTargetsList(List<String> targets) {
		fields[TARGETS] = join(targets, TARGET_SEP);
	}

	public String getTargetsString() {
		return fields[TARGETS];
	}

	public void setTargetsString(String targets) {
		fields[TARGETS] = targets;
	}

	public String toRecordString() {
		// A fresh record with word "chairs" and count 5 gives tab-separated values: empty, chairs,
		// 5, empty, empty, 0, empty, empty.
		return join(Arrays.asList(fields), FS);
	}

	private static String join(List<String> values, String sep) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0)
				sb.append(sep);
			sb.append(values.get(i));
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(fields);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof WordNormalizerRecord_MR))
			return false;
		return Arrays.equals(fields, ((WordNormalizerRecord_MR) obj).fields);
	}

	@Override
	public String toString() {
		return "[" + getRecordType() + " " + getRecordStatus() + " key=" + getKey() + " word=" + getSourceWord()
				+ " nbOcc=" + getNbOcc() + " path=" + getPath() + " targets=" + getTargetsString()
				+ (isTerm() ? " term" : "") + "]";
	}
}
