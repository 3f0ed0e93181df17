/*
 * Collects named lists of string values. addValueList starts or restarts the list for a name,
 * addValueToCurrentList appends to it, and getValue reads only its first element.
 */
package com.ibm.spss.textanalytics.parameters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parameters of one text service: each name holds a list of values, in the order read.
 */
public class Parameters {

	/**
	 * Insertion-ordered, so getAttributeNames gives names in the order they were first added;
	 * restarting a list keeps the name at its first position.
	 */
	private Map<String, List<String>> valueLists = new LinkedHashMap<String, List<String>>();

	/**
	 * Starts a fresh value list for the name; it replaces any earlier list of that name.
	 */
	public void addValueList(String name) {
		valueLists.put(name, new ArrayList<String>());
	}

	/**
	 * Appends a value to the current list of the name (started if there is none yet).
	 */
	public void addValueToCurrentList(String name, String value) {
		List<String> values = valueLists.get(name);
		if (values == null) {
			addValueList(name);
			values = valueLists.get(name);
		}
		values.add(value);
	}

	/**
	 * @return the first value of the name, or null when it has none
	 */
	public String getValue(String name) {
		List<String> values = valueLists.get(name);
		// A name started by addValueList but given no value also yields null.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public Set<String> getAttributeNames() {
		// The map's own key set, so it also shows names added later.
		return valueLists.keySet();
	}

	public String toString() {
		return valueLists.toString();
	}
}
