/*
 * Holds comparators shared by the grouping code; the class cannot be instantiated.
 */
package com.ibm.spss.textanalytics.grouping.utils;

import java.util.Comparator;

/**
 * Comparators shared by the grouping classes.
 */
public class Comparators {

	/**
	 * Longer strings first; equal lengths in alphabetical order.
	 */
	public static final Comparator<String> BY_DESCENDING_LENGTH = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			int len1 = s1.length();
			int len2 = s2.length();
			if (len1 == len2)
				return s1.compareTo(s2);
			// "chairs", "table", "chair" sort as "chairs", "chair", "table".
			return len2 - len1;
		}
	};

	private Comparators() {
	}
}
