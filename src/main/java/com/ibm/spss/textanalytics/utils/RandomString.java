/*
 * Builds strings of a fixed length by picking characters at random from a 36-symbol alphabet.
 */
package com.ibm.spss.textanalytics.utils;

import java.util.Random;

/**
 * Generates random strings of lower-case letters and digits, of a fixed length.
 */
public class RandomString {

	private static final char[] SYMBOLS = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

	private final Random random = new Random();
	/**
	 * Shared by all calls: each call overwrites it and copies it into a new String.
	 */
	private final char[] buf;

	/**
	 * @param length the length of the generated strings (at least 1)
	 */
	public RandomString(int length) {
		if (length < 1)
			throw new IllegalArgumentException("length < 1: " + length);
		buf = new char[length];
	}

	/**
	 * @return a new random string
	 */
	public String nextString() {
		for (int i = 0; i < buf.length; i++)
			buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
		return new String(buf);
	}
}
