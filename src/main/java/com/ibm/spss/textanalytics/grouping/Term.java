/*
 * Holds a term's form and its ordered Component list, filled through the package-private
 * addComponent as Terms builds the term.
 */
package com.ibm.spss.textanalytics.grouping;

import java.util.ArrayList;
import java.util.List;

/**
 * A (possibly multi-word) term with its components.
 */
public class Term {

	private String form;
	private List<Component> components = new ArrayList<Component>();

	public Term(String form) {
		this.form = form;
	}

	public String getForm() {
		return form;
	}

	public List<Component> getComponents() {
		return components;
	}

	/**
	 * Appends in call order; a component repeated in the term is kept each time.
	 */
	void addComponent(Component component) {
		components.add(component);
	}

	@Override
	public String toString() {
		return "Term [form=" + form + "]";
	}
}
