/*
 * Base for node collections indexed by name: a hash map gives lookup by name and a parallel list
 * gives iteration in insertion order. Subclasses supply getOrCreate.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A container of nodes, keyed by name and kept in insertion order.
 * @param <T> the node type
 */
public abstract class AbstractContainer<T extends Node> implements Iterable<T> {

	protected Map<String, T> nodeMap = new HashMap<String, T>();
	protected List<T> nodeList = new ArrayList<T>();

	protected AbstractContainer() {
	}

	/**
	 * @return the node of the given name, or null
	 */
	public T get(String name) {
		return nodeMap.get(name);
	}

	public boolean add(T node) {
		// A node whose name is already present replaces the map entry while the list keeps both,
		// so get returns the newer node and iteration yields both.
		nodeMap.put(node.getName(), node);
		return nodeList.add(node);
	}

	/**
	 * @return the node of the given name, created and added if it does not exist yet
	 */
	public abstract T getOrCreate(String name);

	@Override
	public Iterator<T> iterator() {
		return nodeList.iterator();
	}
}
