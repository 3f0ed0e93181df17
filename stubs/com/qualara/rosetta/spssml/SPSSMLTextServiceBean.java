/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;textService name=..&gt; with its parameters, lexGroups and defGroups.
 */
public class SPSSMLTextServiceBean extends SPSSMLBean {

	private List<SPSSMLParametersBean> parameterss = new ArrayList<SPSSMLParametersBean>();
	private List<SPSSMLLexGroupBean> lexGroups = new ArrayList<SPSSMLLexGroupBean>();
	private List<SPSSMLDefGroupBean> defGroups = new ArrayList<SPSSMLDefGroupBean>();

	public SPSSMLTextServiceBean() {
		super("textService");
	}

	/** attribute name, or "" when absent */
	public String getName() {
		return attrOrEmpty("name");
	}

	public List<SPSSMLLexGroupBean> getLexGroups() {
		return lexGroups;
	}

	public List<SPSSMLDefGroupBean> getDefGroups() {
		return defGroups;
	}

	public List<SPSSMLParametersBean> getParameterss() {
		return parameterss;
	}

	/** replaces the whole list of parameters */
	public void setParameterss(List<SPSSMLParametersBean> parameterss) {
		this.parameterss = parameterss == null ? new ArrayList<SPSSMLParametersBean>() : parameterss;
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLParametersBean) {
			parameterss.add((SPSSMLParametersBean) child);
		} else if (child instanceof SPSSMLLexGroupBean) {
			lexGroups.add((SPSSMLLexGroupBean) child);
		} else if (child instanceof SPSSMLDefGroupBean) {
			defGroups.add((SPSSMLDefGroupBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(parameterss, lexGroups, defGroups, others);
	}
}
