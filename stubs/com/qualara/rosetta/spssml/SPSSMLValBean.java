/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

/**
 * Element &lt;val v=../&gt;, one value of a param or a def.
 */
public class SPSSMLValBean extends SPSSMLBean {

	public SPSSMLValBean() {
		super("val");
	}

	public String getV() {
		return attr("v");
	}
}
