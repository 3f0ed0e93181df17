/*
 * Stand-in for com.ibm.json.java.OrderedJSONObject. The maker's own JSON library is not taken
 * from a registry: this is a small working replacement written from what this project's
 * callers use (it is only subclassed). Since the replacement JSONObject already keeps
 * insertion order, this class adds nothing; the original's own members are left out.
 */
package com.ibm.json.java;

/**
 * A JSON object whose keys are serialized in the order in which they were first put.
 */
public class OrderedJSONObject extends JSONObject {

	private static final long serialVersionUID = 1L;

	public OrderedJSONObject() {
		super();
	}
}
