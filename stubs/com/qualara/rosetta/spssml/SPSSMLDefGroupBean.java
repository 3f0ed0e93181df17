/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;defGroup role lang name status&gt;, holding defGroups and defs.
 */
public class SPSSMLDefGroupBean extends SPSSMLBean {

	private List<SPSSMLDefGroupBean> defGroups = new ArrayList<SPSSMLDefGroupBean>();
	private List<SPSSMLDefBean> defs = new ArrayList<SPSSMLDefBean>();

	public SPSSMLDefGroupBean() {
		super("defGroup");
	}

	/** attribute role, or "" when absent */
	public String getRole() {
		return attrOrEmpty("role");
	}

	/** attribute lang, or "" when absent */
	public String getLang() {
		return attrOrEmpty("lang");
	}

	public String getName() {
		return attr("name");
	}

	/** attribute status (a SPSSMLUtils.SPSSML_STATUS_FLAG name in a delta), or "" when absent */
	public String getStatus() {
		return attrOrEmpty("status");
	}

	public List<SPSSMLDefGroupBean> getDefGroups() {
		return defGroups;
	}

	public List<SPSSMLDefBean> getDefs() {
		return defs;
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLDefGroupBean) {
			defGroups.add((SPSSMLDefGroupBean) child);
		} else if (child instanceof SPSSMLDefBean) {
			defs.add((SPSSMLDefBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(defGroups, defs, others);
	}
}
