/*
 * Registry of types by name, in insertion order. create always replaces an entry, add never does,
 * and getOrCreate creates only when the name is missing. Since Type equality goes by name, a
 * replaced object still equals its replacement, while other holders keep the old object and its
 * settings.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The set of types known to a build, by name, in the order they were added.
 */
public class Types implements Iterable<Type> {

	private Map<String, Type> types = new LinkedHashMap<String, Type>();

	public Types() {}

	/**
	 * @return the type of that name, or null
	 */
	public Type get(String name) {
		return types.get(name);
	}

	/**
	 * Creates a new type of that name; it replaces any type of the same name.
	 */
	public Type create(String name) {
		Type type = new Type(name);
		types.put(name, type);
		return type;
	}

	public Type getOrCreate(String name) {
		Type type = types.get(name);
		return type == null ? create(name) : type;
	}

	/**
	 * @return false when a type of the same name is already there (it is kept)
	 */
	public boolean add(Type type) {
		if (types.containsKey(type.getName()))
			return false;
		types.put(type.getName(), type);
		return true;
	}

	public int size() {
		return types.size();
	}

	@Override
	public Iterator<Type> iterator() {
		return types.values().iterator();
	}
}
