/*
 * Appends XML markup to a caller's StringBuilder, encodes attribute values through
 * encodeHTMLCharacters, and removes tags from text with one regular expression.
 */
package com.ibm.spss.textanalytics.utils;

import java.util.regex.Pattern;

/**
 * Helpers to write XML into a StringBuilder, and to encode or strip markup.
 * Tags are written without line breaks: callers add them.
 */
public class XMLUtils {

	/** A tag, whose quoted attribute values may hold '&gt;'. */
	private static final Pattern TAG = Pattern.compile("<(?:[^>\"']|\"[^\"]*\"|'[^']*')*>");

	/**
	 * Writes the XML declaration and a line break.
	 */
	public static void startDocumentXML(StringBuilder sb, String encoding) {
		// The encoding is written as given, without encoding.
		sb.append("<?xml version=\"1.0\" encoding=\"").append(encoding).append("\"?>\n");
	}

	/**
	 * Writes &lt;tag name1="value1" ...&gt;.
	 * @param nameValuePairs attribute names and values, alternating; an attribute whose value is
	 * null is left out; values are encoded
	 */
	public static void startTagXML(StringBuilder sb, String tag, String... nameValuePairs) {
		sb.append('<').append(tag);
		appendAttributes(sb, nameValuePairs);
		sb.append('>');
	}

	/**
	 * Writes &lt;tag name1="value1" .../&gt;.
	 * @param nameValuePairs attribute names and values, alternating; an attribute whose value is
	 * null is left out; values are encoded
	 */
	public static void emptyTagXML(StringBuilder sb, String tag, String... nameValuePairs) {
		sb.append('<').append(tag);
		appendAttributes(sb, nameValuePairs);
		sb.append("/>");
	}

	/**
	 * Writes &lt;/tag&gt;.
	 */
	public static void endTagXML(StringBuilder sb, String tag) {
		// The tag name is written as given; only attribute values are encoded.
		sb.append(endTagXML(tag));
	}

	/**
	 * @return &lt;/tag&gt;
	 */
	public static String endTagXML(String tag) {
		return "</" + tag + ">";
	}

	private static void appendAttributes(StringBuilder sb, String... nameValuePairs) {
		// The bound i + 1 < length drops a trailing name without a value: ("id", "7", "class")
		// writes only id="7".
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			String value = nameValuePairs[i + 1];
			if (value == null)
				continue;
			sb.append(' ').append(nameValuePairs[i]).append("=\"").append(encodeHTMLCharacters(value)).append('"');
		}
	}

	/**
	 * Replaces the characters that have a meaning in HTML/XML (&amp; &lt; &gt; " ') by their
	 * entities.
	 * @param text the text (null gives null)
	 * @return the encoded text
	 */
	public static String encodeHTMLCharacters(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			// A numeric reference is used for the apostrophe.
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Removes every tag, keeping the text between tags unchanged.
	 * @param text the marked-up text (null gives null)
	 * @return the text without tags
	 */
	public static String stripTags(String text) {
		if (text == null)
			return null;
		// A '<' with no closing '>' is not a tag and stays in the text.
		return TAG.matcher(text).replaceAll("");
	}
}
