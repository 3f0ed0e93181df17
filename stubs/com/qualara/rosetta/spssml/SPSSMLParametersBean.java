/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;parameters name=..&gt;, a named group of params.
 */
public class SPSSMLParametersBean extends SPSSMLBean {

	private List<SPSSMLParamBean> params = new ArrayList<SPSSMLParamBean>();

	public SPSSMLParametersBean() {
		super("parameters");
	}

	public String getName() {
		return attr("name");
	}

	public List<SPSSMLParamBean> getParams() {
		return params;
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLParamBean) {
			params.add((SPSSMLParamBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(params, others);
	}
}
