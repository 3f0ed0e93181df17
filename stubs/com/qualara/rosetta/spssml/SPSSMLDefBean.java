/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;def name=..&gt; with its &lt;val v=../&gt; children.
 */
public class SPSSMLDefBean extends SPSSMLBean {

	private List<SPSSMLValBean> vals = new ArrayList<SPSSMLValBean>();

	public SPSSMLDefBean() {
		super("def");
	}

	public String getName() {
		return attr("name");
	}

	public List<SPSSMLValBean> getVals() {
		return vals;
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLValBean) {
			vals.add((SPSSMLValBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(vals, others);
	}
}
