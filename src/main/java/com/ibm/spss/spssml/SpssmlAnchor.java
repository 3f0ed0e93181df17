/*
 * Builds a regular expression that matches a literal term, with * as a within-word wildcard, at
 * chosen word positions inside a space-separated string. The overload with all four arguments does
 * the work; the two shorter overloads pass false for the flags they lack. The anchor code picks
 * one or more of four positional patterns, and these are joined as alternatives.
 */
package com.ibm.spss.spssml;

import java.util.ArrayList;
import java.util.List;

public class SpssmlAnchor {

	public static final String ANY = "A";
	public static final String ENTIRE = "ENT";
	public static final String START = "S";
	public static final String END = "E";
	public static final String START_OR_END = "S_OR_E";
	public static final String ENTIRE_START = "ENT_S";
	public static final String ENTIRE_START_OR_END = "ENT_S_OR_E";
	public static final String ENTIRE_END = "ENT_E";
	public static final String ENTIRE_ANY = "ENT_A";

	public static String convertToRegexp(String exp, String anchor) {
		return convertToRegexp(exp, anchor, false, false);
	}

	public static String convertToRegexp(String exp, String anchor, boolean withGroup) {
		return convertToRegexp(exp, anchor,withGroup, false);
	}

	public static String convertToRegexp(String exp, String anchor, boolean withGroup, boolean hyphenInsensitive) {

		String result = "";
		List<String> lsourceRegexps = new ArrayList<String>();

		// escape reserved chars
		exp = exp.replace("\\", "\\\\");
		// Backslashes are doubled before any other escape, so the backslashes added by these steps
		// are not doubled again; * is left unescaped for the wildcard step below.
		exp = exp.replace("?", "\\?");
		exp = exp.replace("/", "\\/");
		exp = exp.replace("$", "\\$");
		exp = exp.replace("[", "\\[");
		exp = exp.replace("]", "\\]");
		exp = exp.replace("(", "\\(");
		exp = exp.replace(")", "\\)");
		exp = exp.replace("-", "\\-");
		exp = exp.replace("+", "\\+");
		exp = exp.replace("|", "\\|");
		exp = exp.replace("^", "\\^");
		exp = exp.replace(".", "\\.");

		// Runs after escaping, so the brackets and hyphen of [ -] stay active; for example, new
		// york becomes new[ -]york, which matches both new york and new-york.
		if (hyphenInsensitive) {
			exp = exp.replace(" ", "[ -]");
		}

		// turn wildcards into "any chars within a word"
		exp = exp.replaceAll("\\*", "[^ ]*");

		// With several anchors, each alternative carries its own copy of this group, so with ENT_S
		// the term is group 1 for a whole-string match and group 2 for a start match.
		if (withGroup){
			exp = "("+exp+")";
		}
		
		// Words are separated by single spaces; for ab* these four patterns are ^ab[^ ]*$, ^ab[^
		// ]* .*, .* ab[^ ]*$ and .* ab[^ ]* .* in turn.
		String regexp_entire = "^" + exp + "$";
		String regexp_start = "^" + exp + " .*";
		String regexp_end = ".* " + exp + "$";
		String regexp_middle = ".* " + exp + " .*";

		// Anchor codes are compared case-insensitively, so ent_s selects the same patterns as
		// ENT_S.
		if (anchor.equalsIgnoreCase(ANY)) {
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_middle);
			lsourceRegexps.add(regexp_end);
		} else if (anchor.equalsIgnoreCase(ENTIRE)) {
			lsourceRegexps.add(regexp_entire);
		} else if (anchor.equalsIgnoreCase(START)) {
			lsourceRegexps.add(regexp_start);
		} else if (anchor.equalsIgnoreCase(END)) {
			lsourceRegexps.add(regexp_end);
		} else if (anchor.equalsIgnoreCase(START_OR_END)) {
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_end);
		} else if (anchor.equalsIgnoreCase(ENTIRE_START)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_start);
		} else if (anchor.equalsIgnoreCase(ENTIRE_START_OR_END)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_end);
		} else if (anchor.equalsIgnoreCase(ENTIRE_END)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_end);
		} else if (anchor.equalsIgnoreCase(ENTIRE_ANY)) {
			lsourceRegexps.add(regexp_entire);
			lsourceRegexps.add(regexp_start);
			lsourceRegexps.add(regexp_middle);
			lsourceRegexps.add(regexp_end);
		} else {
			// unknown anchor: use the expression without anchoring
			lsourceRegexps.add(exp);
		}

		// Each alternative keeps its own ^ or $, so joining them with | needs no extra grouping;
		// ENT_S for foo yields ^foo$|^foo .*.
		if (lsourceRegexps.size() > 1) {
			boolean first = true;
			for (String regexp : lsourceRegexps) {
				if (first) {
					first = false;
				} else {
					result += "|";
				}
				result += regexp;

			}
		} else {
			result = lsourceRegexps.get(0);
		}

		return result;
	}
}
