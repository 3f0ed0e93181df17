/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Element &lt;td t=../&gt;: a term descriptor. t refers to a &lt;tm&gt; by id or by form (see
 * SPSSMLXercesReader.DescriptorRefMode); the reader resolves it to the term's bean.
 */
public class SPSSMLTermDescriptorBean extends AbstractSPSSMLDescriptorBean {

	/** prefix of term ids */
	public static final String ID_PREFIX = "x";

	/** the term, or null when the reference did not resolve */
	SPSSMLTermBean t;

	public SPSSMLTermDescriptorBean() {
		super("td");
	}

	public SPSSMLTermBean getT() {
		return t;
	}

	/** sets the term; it is written as its id, or its form when it has no id */
	public void setT(SPSSMLTermBean t) {
		this.t = t;
		attrs.remove("t");
	}

	@Override
	String userForm() {
		return t != null ? t.getF() : attrOrEmpty("t");
	}

	@Override
	Map<String, String> attrsForWrite() {
		if (t == null || attrs.containsKey("t")) {
			return attrs;
		}
		Map<String, String> all = new LinkedHashMap<String, String>(attrs);
		String ref = SPSSMLTermBean.ref(t);
		if (ref != null) {
			all.put("t", ref);
		}
		return all;
	}
}
