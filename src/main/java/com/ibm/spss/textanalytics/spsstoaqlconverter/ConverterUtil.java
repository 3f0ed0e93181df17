/*
 * Static helpers that turn free text into identifier-safe names and rewrite regular-expression
 * quantifiers; sanitizeName calls toSgml to spell out accented letters as entity-style names.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

public class ConverterUtil {
	/**
	 * Drops each "$", spells each "?" as "Optional", keeps letters and digits, and turns anything
	 * else into an underscore; e.g. "$my?name-1" becomes "myOptionalname_1".
	 */
	public static String sanitizeName(String in) {
		String name = in.replace("$", "").replace("?", "Optional");
		String result = "";
		for (char c:name.toCharArray()) {
			if (Character.isLetterOrDigit(c)) {
				// Letters listed in toSgml come out as their spelled name, e.g. 'é' as "eacute";
				// any other letter or digit, including non-ASCII ones not listed, is kept as is.
				result += toSgml(c);
			}
			else {
				result += "_";
			}
		}
		return result;
	}
	
	/**
	 * For example "[0-9]{3}" becomes "[0-9]{3, 3}", while a range such as {2,5} does not match the
	 * pattern and stays unchanged.
	 */
	public static String sanitizePattern(String value) {
		// expands each {n} quantifier into {n, n}
		return value.replaceAll("\\{([0-9]+)\\}", "{$1, $1}");
	}
	
	/**
	 * Returns the spelled name for each accented letter in the switch, and otherwise the character
	 * itself as a one-character string.
	 */
	static String toSgml(char c) {
		switch (c) {
			case 0x00c0:
			return "Agrave";
			case 0x00c1:
			return "Aacute";
			case 0x00c2:
			return "Acirc";
			case 0x00c3:
			return "Atilde";
			case 0x00C4:
			return "Auml";
			case 0x00C5:
			return "Aring";
			case 0x00C7:
			return "Ccedil";
			case 0x00c8:
			return "Egrave";
			case 0x00c9:
			return "Eacute";
			case 0x00CA:
			return "Ecirc";
			case 0x00Cb:
			return "Euml";
			case 0x00cc:
			return "Igrave";
			case 0x00Cd:
			return "Iacute";
			case 0x00Ce:
			return "Icirc";
			case 0x00Cf:
			return "Iuml";
			case 0x00D0:
			return "ETH";
			case 0x00D1:
			return "Ntilde";
			case 0x00D2:
			return "Ograve";
			case 0x00D3:
			return "Oacute";
			case 0x00D4:
			return "Ocirc";
			case 0x00d5:
			return "Otilde";
			case 0x00D6:
			return "Ouml";
			case 0x00d8:
			return "0slash";
			case 0x00d9:
			return "Ugrave";
			case 0x00DA:
			return "Uacute";
			case 0x00Db:
			return "Ucirc";
			case 0x00Dc:
			return "Uuml";
			case 0x00Dd:
			return "Yacute";
			case 0x00e0:
			return "agrave";
			case 0x00e1:
			return "aacute";
			case 0x00e2:
			return "acirc";
			case 0x00e3:
			return "atilde";
			case 0x00E4:
			return "auml";
			case 0x00e5:
			return "aring";
			case 0x00e7:
			return "ccedil";
			case 0x00e8:
			return "egrave";
			case 0x00e9:
			return "eacute";
			case 0x00eA:
			return "ecirc";
			case 0x00eB:
			return "euml";
			case 0x00eC:
			return "igrave";
			case 0x00eD:
			return "iacute";
			case 0x00eE:
			return "icirc";
			case 0x00eF:
			return "iuml";
			case 0x00f1:
			return "ntilde";
			case 0x00f2:
			return "ograve";
			case 0x00f3:
			return "oacute";
			case 0x00f4:
			return "ocirc";
			case 0x00f5:
			return "otilde";
			case 0x00f6:
			return "ouml";
			case 0x00f8:
			return "oslash";
			case 0x00f9:
			return "ugrave";
			case 0x00fa:
			return "uacute";
			case 0x00fb:
			return "ucirc";
			case 0x00fc:
			return "uuml";
			case 0x00fd:
			return "yacute";
			case 0x00ff:
			return "yuml";
			case 0x0178:
			return "Yuml";
		}
		String ch = "";
		ch += c;
		return ch;

	}
}
