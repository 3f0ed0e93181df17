/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;types role=..&gt;, a block of type declarations.
 */
public class SPSSMLTypesBean extends SPSSMLBean {

	private List<SPSSMLTypeBean> types = new ArrayList<SPSSMLTypeBean>();

	public SPSSMLTypesBean() {
		super("types");
	}

	/** attribute role, or "" when absent */
	public String getRole() {
		return attrOrEmpty("role");
	}

	public List<SPSSMLTypeBean> getTypes() {
		return types;
	}

	public void addType(SPSSMLTypeBean type) {
		types.add(type);
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLTypeBean) {
			types.add((SPSSMLTypeBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(types, others);
	}
}
