/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

/**
 * Element &lt;type id name color poses keyWordAnchor inflected/&gt;.
 */
public class SPSSMLTypeBean extends SPSSMLBean {

	public SPSSMLTypeBean() {
		super("type");
	}

	public String getId() {
		return attr("id");
	}

	public void setId(String id) {
		setAttr("id", id);
	}

	public String getName() {
		return attr("name");
	}

	public void setName(String name) {
		setAttr("name", name);
	}

	public void setColor(String color) {
		setAttr("color", color);
	}

	/** attribute poses, or null */
	public String getPoses() {
		return attr("poses");
	}

	/** attribute keyWordAnchor (an SpssmlAnchor code), or null */
	public String getKeyWordAnchor() {
		return attr("keyWordAnchor");
	}

	/** attribute inflected ("1" means true), or null */
	public String getInflected() {
		return attr("inflected");
	}
}
