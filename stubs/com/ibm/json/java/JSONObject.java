/*
 * Stand-in for com.ibm.json.java.JSONObject. The maker's own JSON library is not taken from a
 * registry: this is a small working replacement written from what this project's callers
 * use (no-arg constructor, the Map methods, serialize(boolean), static parse(String)).
 * Keys keep their insertion order. Left out: serialize to a Writer, parse from streams or
 * readers, isValidObject/isValidType checks and the other members of the original.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * A JSON object: a map of String keys to values (String, Number, Boolean, null,
 * JSONObject, JSONArray). Values are stored as given.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * This stub's JSONObject keeps keys in insertion order because it is a LinkedHashMap, unlike
	 * the JSON4J JSONObject, which is a HashMap with no set key order, leaving ordered output to
	 * OrderedJSONObject; code that relies on a plain JSONObject's key order works only with this
	 * stub.
	 */
	public JSONObject() {
		super();
	}

	/**
	 * Parses a JSON object text.
	 * @param str the text, as written by serialize
	 * @return the object, integers as Long
	 * @throws IOException if the text is not a well-formed JSON object
	 */
	public static JSONObject parse(String str) throws IOException {
		Object value = JSON.parse(str);
		if (!(value instanceof JSONObject))
			throw new IOException("JSON text is not an object");
		return (JSONObject) value;
	}

	/**
	 * Writes this object as JSON text.
	 * @param verbose true for indented output over several lines, false for one compact line
	 * @return the JSON text
	 * @throws IOException kept from the original signature
	 */
	public String serialize(boolean verbose) throws IOException {
		StringBuilder sb = new StringBuilder();
		JSON.write(sb, this, verbose, 0);
		return sb.toString();
	}

	/** The compact JSON text of this object. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		JSON.write(sb, this, false, 0);
		return sb.toString();
	}
}
