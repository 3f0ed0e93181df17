/*
 * Stand-in for com.ibm.json.java.JSONArray. The maker's own JSON library is not taken from a
 * registry: this is a small working replacement written from what this project's callers
 * use (the List methods, serialize(boolean)). Left out: serialize to a Writer, static parse
 * and the other members of the original.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A JSON array: a list of values (String, Number, Boolean, null, JSONObject, JSONArray).
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	/**
	 * Writes this array as JSON text.
	 * @param verbose true for indented output over several lines, false for one compact line
	 * @return the JSON text
	 * @throws IOException kept from the original signature
	 */
	public String serialize(boolean verbose) throws IOException {
		StringBuilder sb = new StringBuilder();
		JSON.write(sb, this, verbose, 0);
		return sb.toString();
	}

	/** The compact JSON text of this array. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		JSON.write(sb, this, false, 0);
		return sb.toString();
	}
}
