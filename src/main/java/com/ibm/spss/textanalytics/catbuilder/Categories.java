/*
 * Holds the category tree under a fixed root named ROOT that is never itself output. Top-level
 * categories are created as children of that root. Iteration lists the root first, then each
 * subtree depth-first, parents before children.
 */
package com.ibm.spss.textanalytics.catbuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The category tree of a legacy build: a root (not itself output) and its descendants.
 */
public class Categories implements Iterable<Category> {

	private final Category root = new Category("ROOT");

	public Category getRoot() {
		return root;
	}

	/**
	 * @return a new top-level category (the concept model and frequency builds make one per
	 * descriptor)
	 */
	public Category createForConceptModel(String name) {
		return root.createChild(name);
	}

	/**
	 * @return the root and all its descendants, parents before children
	 */
	@Override
	public Iterator<Category> iterator() {
		List<Category> all = new ArrayList<Category>();
		collect(root, all);
		return all.iterator();
	}

	/**
	 * Pre-order walk: a category is added before any of its descendants.
	 */
	private static void collect(Category category, List<Category> all) {
		all.add(category);
		for (Category child : category.getChildren())
			collect(child, all);
	}

	public int size() {
		int size = 0;
		for (Iterator<Category> it = iterator(); it.hasNext(); it.next())
			size++;
		// The iterator also yields the root, so subtracting one counts only real categories; an
		// empty tree gives 0.
		return size - 1;
	}
}
