/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
/**
 * Element &lt;sd s=.. aStar=.. wStar=../&gt;: a wildcard descriptor. aStar (a star inside the word)
 * and wStar (a star word) take START, END or START_AND_END.
 */
public class SPSSMLWildCardDescriptorBean extends AbstractSPSSMLDescriptorBean {

	public SPSSMLWildCardDescriptorBean() {
		super("sd");
	}

	public String getS() {
		return attr("s");
	}

	/** attribute aStar, or null */
	public String getAStar() {
		return attr("aStar");
	}

	/** attribute wStar, or null */
	public String getWStar() {
		return attr("wStar");
	}

	/** for example s="food" wStar="END" gives "food *", aStar="START" gives "*food" */
	@Override
	String userForm() {
		String s = attrOrEmpty("s");
		s = star(s, getAStar(), "*", "*");
		return star(s, getWStar(), "* ", " *");
	}

	private static String star(String s, String where, String before, String after) {
		if ("START".equals(where)) {
			return before + s;
		}
		if ("END".equals(where)) {
			return s + after;
		}
		if ("START_AND_END".equals(where)) {
			return before + s + after;
		}
		return s;
	}
}
