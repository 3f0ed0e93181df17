/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;textModel&gt;: lead, follow and pseudo term lexGroups and the TAXONOMY lexGroup.
 */
public class SPSSMLTextModelBean extends SPSSMLBean {

	private List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();

	public SPSSMLTextModelBean() {
		super("textModel");
	}

	public List<SPSSMLLexGroupBean> getLexGroups() {
		return lexGroups;
	}

	/** appended; lexGroups are written in the order added */
	public void addLexGroup(SPSSMLLexGroupBean lexGroup) {
		lexGroups.add(lexGroup);
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLLexGroupBean) {
			lexGroups.add((SPSSMLLexGroupBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(lexGroups, others);
	}
}
