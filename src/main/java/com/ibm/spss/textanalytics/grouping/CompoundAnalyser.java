/*
 * Works on a Components inventory in two independent passes. analyse_Split tries each form that
 * occurs often enough, searches recursively for ways to cut it into other inventory forms, ranks
 * the complete cuts and records the best in bestSplits. analyse is called once per Term: it
 * concatenates the term's components and records the join in bestJoins when the solid form is
 * itself in the inventory. Both maps are TreeMaps, so printBestSolutions writes the splits and
 * then the joins in form order.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Compound analysis over a Components inventory: splitting solid compounds into known components
 * ("accountlist" -> "account list") and joining the components of an open compound term into a
 * known solid form ("law suit" -> "lawsuit").
 */
public class CompoundAnalyser {

	private static final Logger log = Logger.getLogger(CompoundAnalyser.class);

	/**
	 * Parameters of the split analysis
	 */
	public static class Split_Parameters {
		/** The minimum number of occurrences a word must have to be considered for split */
		public int minNbOcc = 2;
		/** The minimum length of an extracted component */
		public int minimumComponentLength = 3;
		/** The maximum number of components of a split */
		public int maxSplitSize = 4;
		/** The extracted components must also be terms */
		public boolean componentsMustBeTerms = false;
		/** Words containing digits are not split */
		public boolean skipWordsContainingDigits = true;
		/** Analyse from the end of the word to its start */
		public boolean useRightToLeftAnalysis = false;
	}

	/**
	 * Parameters of the join analysis
	 */
	public static class Join_Parameters {
		/** The solid form must be an extracted term */
		public boolean solidFormMustBeATerm = false;
		/** The minimum length of each component */
		public int minimumComponentLength = 2;
	}

	private Components components;
	private Dictionary dictionary;
	/**
	 * Caps the complete splits collected per word; the search stops once this many are found, so
	 * the best split is chosen only among them.
	 */
	private int maxCompleteSolutions = 10;
	private Split_Parameters splitParams = new Split_Parameters();
	private Join_Parameters joinParams = new Join_Parameters();

	/** compound form to its best split (components joined by a space) */
	private Map<String, String> bestSplits = new TreeMap<String, String>();
	/** solid form to the open compound it joins */
	private Map<String, String> bestJoins = new TreeMap<String, String>();

	private CompoundAnalyser(Components components, Dictionary dictionary) {
		this.components = components;
		this.dictionary = dictionary;
	}

	public static CompoundAnalyser newInstance_MEMORY(Components components, Dictionary dictionary) {
		return new CompoundAnalyser(components, dictionary);
	}

	/**
	 * @param maxCompleteSolutions the maximum number of complete splits searched for one word
	 */
	public void setMaxCompleteSolutions(int maxCompleteSolutions) {
		this.maxCompleteSolutions = maxCompleteSolutions;
	}

	public void setSplitParameters(Split_Parameters splitParams) {
		this.splitParams = splitParams;
	}

	public void setJoinParameters(Join_Parameters joinParams) {
		this.joinParams = joinParams;
	}

	/**
	 * Split every candidate compound of the inventory into known components, keeping for each the
	 * split with the fewest components (then the most frequent weakest component).
	 */
	public void analyse_Split() {
		int nbSplits = 0;
		for (Iterator<Component> it = components.getComponents(); it.hasNext();) {
			Component comp = it.next();
			String form = comp.getForm();
			// With the defaults, a form needs 2 occurrences and at least 6 characters (room for
			// two components of 3), and a form with any digit is skipped.
			if (comp.getNbOcc() < splitParams.minNbOcc
					|| form.length() < 2 * splitParams.minimumComponentLength
					|| (splitParams.skipWordsContainingDigits && form.matches(".*\\d.*"))) {
				continue;
			}
			List<List<String>> solutions = new ArrayList<List<String>>();
			split(form, form, new ArrayList<String>(), solutions);
			if (!solutions.isEmpty()) {
				Collections.sort(solutions, bySplitQuality);
				bestSplits.put(form, join(solutions.get(0)));
				nbSplits++;
			}
		}
		log.info(nbSplits + " compounds split");
	}

	private void split(String compound, String rest, List<String> path, List<List<String>> solutions) {
		// A call entered with maxSplitSize parts already collected returns at once, so with the
		// default of 4 a complete split has at most 4 parts.
		if (solutions.size() >= maxCompleteSolutions || path.size() >= splitParams.maxSplitSize)
			return;
		int minLen = splitParams.minimumComponentLength;
		// The longest part is tried first, so the earliest solutions use long components;
		// minimumComponentLength is the shortest part tried.
		for (int len = rest.length(); len >= minLen; len--) {
			String part = splitParams.useRightToLeftAnalysis ? rest.substring(rest.length() - len) : rest.substring(0, len);
			// The compound is never a part of its own split; it can only match here when rest is
			// the whole word.
			if (part.equals(compound) || !isComponent(part))
				continue;
			String remainder = splitParams.useRightToLeftAnalysis ? rest.substring(0, rest.length() - len) : rest.substring(len);
			// A non-empty remainder shorter than the minimum could never become a part, so that
			// cut is dropped at once.
			if (!remainder.isEmpty() && remainder.length() < minLen)
				continue;
			List<String> nextPath = new ArrayList<String>(path);
			// Right-to-left parts are prepended, so the path always reads in word order.
			if (splitParams.useRightToLeftAnalysis)
				nextPath.add(0, part);
			else
				nextPath.add(part);
			// Example: for "accountlist" with "account" and "list" known, the prefix "account"
			// leaves "list", which the recursion takes whole, giving the solution [account, list].
			if (remainder.isEmpty()) {
				if (nextPath.size() > 1)
					solutions.add(nextPath);
			} else {
				split(compound, remainder, nextPath, solutions);
			}
		}
	}

	private boolean isComponent(String form) {
		Component comp = components.get(form);
		// Only a component whose stored form equals the candidate exactly counts as a part.
		if (comp == null || !comp.getForm().equals(form))
			return false;
		return !splitParams.componentsMustBeTerms || comp.isExtractedTerm();
	}

	private final Comparator<List<String>> bySplitQuality = new Comparator<List<String>>() {
		@Override
		public int compare(List<String> s1, List<String> s2) {
			// Fewer parts rank first, then the split whose rarest part occurs most often, then the
			// joined text alphabetically, so the choice is deterministic and a two-part split
			// always beats any three-part one.
			if (s1.size() != s2.size())
				return s1.size() - s2.size();
			int diff = minNbOcc(s2) - minNbOcc(s1);
			return diff != 0 ? diff : join(s1).compareTo(join(s2));
		}
	};

	private int minNbOcc(List<String> split) {
		int min = Integer.MAX_VALUE;
		for (String form : split) {
			// Every part passed isComponent, so get finds it here.
			min = Math.min(min, components.get(form).getNbOcc());
		}
		return min;
	}

	/**
	 * Join the components of an open compound term: if their concatenation is a known component,
	 * the solid form is recorded as joining the term.
	 */
	public void analyse(Term term) {
		List<Component> termComps = term.getComponents();
		if (termComps.size() < 2)
			return;
		StringBuilder solid = new StringBuilder();
		List<String> forms = new ArrayList<String>();
		for (Component comp : termComps) {
			// A single component shorter than the minimum (default 2) rules the whole term out.
			if (comp.getForm().length() < joinParams.minimumComponentLength)
				return;
			solid.append(comp.getForm());
			forms.add(comp.getForm());
		}
		Component solidComp = components.get(solid.toString());
		if (solidComp == null || !solidComp.getForm().equals(solid.toString()))
			return;
		if (joinParams.solidFormMustBeATerm && !solidComp.isExtractedTerm())
			return;
		// Keyed by solid form, so a later term joining to the same form replaces the earlier
		// entry: components "law" and "suit" record lawsuit mapped to "law suit".
		bestJoins.put(solidComp.getForm(), join(forms));
	}

	/**
	 * Print the splits and joins found, one per line: "form\tSPLIT|JOIN\tcomponents".
	 */
	public void printBestSolutions() {
		for (Map.Entry<String, String> split : bestSplits.entrySet()) {
			System.out.println(split.getKey() + "\tSPLIT\t" + split.getValue());
		}
		for (Map.Entry<String, String> join : bestJoins.entrySet()) {
			System.out.println(join.getKey() + "\tJOIN\t" + join.getValue());
		}
	}

	/**
	 * Single spaces go between forms; an empty list gives an empty string.
	 */
	private static String join(List<String> forms) {
		StringBuilder sb = new StringBuilder();
		for (String form : forms) {
			if (sb.length() > 0)
				sb.append(' ');
			sb.append(form);
		}
		return sb.toString();
	}
}
