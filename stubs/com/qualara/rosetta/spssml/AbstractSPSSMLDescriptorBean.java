/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
/**
 * Base of the leaf descriptors of a &lt;descriptors&gt; rule: &lt;td&gt;, &lt;yd&gt; and &lt;sd&gt;.
 */
public abstract class AbstractSPSSMLDescriptorBean extends SPSSMLBean {

	AbstractSPSSMLDescriptorBean(String element) {
		super(element);
	}

	/** the user form of this leaf, as in the category descriptor syntax */
	abstract String userForm();
}
