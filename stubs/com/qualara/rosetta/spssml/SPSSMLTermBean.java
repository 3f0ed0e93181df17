/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Element &lt;tm f id l keyWordAnchor poses inflected gOcc gNbD nbD/&gt;. The attribute l refers to
 * the lead term; the reader resolves it to that term's bean.
 */
public class SPSSMLTermBean extends SPSSMLBean {

	/** the lead term, resolved from l or set */
	SPSSMLTermBean lead;

	public SPSSMLTermBean() {
		super("tm");
	}

	public String getF() {
		return attr("f");
	}

	public void setF(String f) {
		setAttr("f", f);
	}

	public String getId() {
		return attr("id");
	}

	public void setId(String id) {
		setAttr("id", id);
	}

	/** the lead term of this (follow) term, or null */
	public SPSSMLTermBean getL() {
		return lead;
	}

	/** sets the lead term; it is written as its id, or its form when it has no id */
	public void setL(SPSSMLTermBean l) {
		lead = l;
		attrs.remove("l");
	}

	/** attribute keyWordAnchor (an SpssmlAnchor code), or null */
	public String getKeyWordAnchor() {
		return attr("keyWordAnchor");
	}

	/** attribute poses, or null */
	public String getPoses() {
		return attr("poses");
	}

	/** attribute inflected ("1" means true), or null */
	public String getInflected() {
		return attr("inflected");
	}

	public void setgOcc(int gOcc) {
		setAttr("gOcc", String.valueOf(gOcc));
	}

	public void setgNbD(int gNbD) {
		setAttr("gNbD", String.valueOf(gNbD));
	}

	public void setNbD(int nbD) {
		setAttr("nbD", String.valueOf(nbD));
	}

	/** the reference written for a term: its id, or its form when it has no id */
	static String ref(SPSSMLTermBean term) {
		String id = term.getId();
		return id != null && !id.isEmpty() ? id : term.getF();
	}

	@Override
	Map<String, String> attrsForWrite() {
		if (lead == null || attrs.containsKey("l")) {
			return attrs;
		}
		Map<String, String> all = new LinkedHashMap<String, String>(attrs);
		String ref = ref(lead);
		if (ref != null) {
			all.put("l", ref);
		}
		return all;
	}
}
