/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Element &lt;yd y=../&gt;: a type descriptor. y refers to a &lt;type&gt; by id or by name; the
 * reader resolves it, to a placeholder type (id = name = the reference) when nothing matches.
 */
public class SPSSMLTypeDescriptorBean extends AbstractSPSSMLDescriptorBean {

	/** prefix of type ids */
	public static final String ID_PREFIX = "y";

	SPSSMLTypeBean y;

	public SPSSMLTypeDescriptorBean() {
		super("yd");
	}

	public SPSSMLTypeBean getY() {
		return y;
	}

	/** sets the type; it is written as its id, or its name when it has no id */
	public void setY(SPSSMLTypeBean y) {
		this.y = y;
		attrs.remove("y");
	}

	@Override
	String userForm() {
		return "<" + (y != null ? y.getName() : attrOrEmpty("y")) + ">";
	}

	@Override
	Map<String, String> attrsForWrite() {
		if (y == null || attrs.containsKey("y")) {
			return attrs;
		}
		Map<String, String> all = new LinkedHashMap<String, String>(attrs);
		String id = y.getId();
		String ref = id != null && !id.isEmpty() ? id : y.getName();
		if (ref != null) {
			all.put("y", ref);
		}
		return all;
	}
}
