/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
/**
 * A link between two terms with its value and support. Nothing in this project reads links back;
 * it is written as &lt;tv src trg value support/&gt; (the element name is an assumption).
 */
public class SPSSMLTermLinkBean extends SPSSMLBean {

	public SPSSMLTermLinkBean(String sourceTerm, String targetTerm, int value, int support) {
		super("tv");
		setAttr("src", sourceTerm);
		setAttr("trg", targetTerm);
		setAttr("value", String.valueOf(value));
		setAttr("support", String.valueOf(support));
	}
}
