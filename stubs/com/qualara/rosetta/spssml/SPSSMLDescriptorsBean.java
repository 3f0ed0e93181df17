/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;descriptors id op descs&gt;: a rule node. Its children are nested &lt;descriptors&gt;
 * and leaves (&lt;td&gt;, &lt;yd&gt;, &lt;sd&gt;); a v18 document holds the comma-separated user
 * forms as text content instead.
 */
public class SPSSMLDescriptorsBean extends SPSSMLBean {

	private List<SPSSMLDescriptorsBean> descriptors = new ArrayList<SPSSMLDescriptorsBean>();
	private List<AbstractSPSSMLDescriptorBean> descripts = new ArrayList<AbstractSPSSMLDescriptorBean>();
	/** all children, in document order */
	private List<Object> ruleOrder = new ArrayList<Object>();

	public SPSSMLDescriptorsBean() {
		super("descriptors");
	}

	public String getId() {
		return attr("id");
	}

	/** attribute op (OR, AND, NOT, TL, SEQUENCE), or "" when absent */
	public String getOp() {
		return attrOrEmpty("op");
	}

	public void setOp(String op) {
		setAttr("op", op);
	}

	/** attribute descs: the comma-separated user forms of the rules, or null */
	public String getDescs() {
		return attr("descs");
	}

	/** the nested descriptors */
	public List<SPSSMLDescriptorsBean> getDescriptors() {
		return descriptors;
	}

	/** the leaf descriptors */
	public List<AbstractSPSSMLDescriptorBean> getDescripts() {
		return descripts;
	}

	/** every child, nested descriptors and leaves, in document order */
	public List<Object> getRuleOrder() {
		return ruleOrder;
	}

	/**
	 * The user forms of the rules, in rule order: from descs when present, else built from the
	 * children.
	 */
	public ArrayList<String> getDescriptorsList(boolean unused) {
		String descs = getDescs();
		if (descs != null) {
			return splitUserForms(descs);
		}
		return toUserForms();
	}

	/** adds a leaf; with inRuleOrder it is also a rule of this node, as when read */
	public void addDescript(AbstractSPSSMLDescriptorBean descript, boolean inRuleOrder) {
		descripts.add(descript);
		if (inRuleOrder) {
			ruleOrder.add(descript);
		}
	}

	/** one user form per rule (child); for a v18 text node, its text split on unescaped commas */
	public ArrayList<String> toUserForms() {
		if (ruleOrder.isEmpty() && text != null) {
			return splitUserForms(text);
		}
		ArrayList<String> forms = new ArrayList<String>();
		for (Object rule : ruleOrder) {
			forms.add(userForm(rule, getOp()));
		}
		return forms;
	}

	/** the whole rule as one user form */
	public String toUserForm() {
		return userForm(this, null);
	}

	@Override
	public String toString() {
		return writeToString();
	}

	/**
	 * User form of a node: OR "a | b" (parenthesised inside another operator), AND "a &amp; b",
	 * NOT "!(a)", TL "[a]", SEQUENCE "a+b" ("a+." or "&lt;T&gt;+&lt;&gt;" with one element).
	 */
	private static String userForm(Object node, String parentOp) {
		if (node instanceof AbstractSPSSMLDescriptorBean) {
			return ((AbstractSPSSMLDescriptorBean) node).userForm();
		}
		SPSSMLDescriptorsBean d = (SPSSMLDescriptorsBean) node;
		if (d.ruleOrder.isEmpty()) {
			return d.text != null ? d.text : "";
		}
		String op = d.getOp();
		List<String> parts = new ArrayList<String>();
		for (Object child : d.ruleOrder) {
			parts.add(userForm(child, op));
		}
		if (op.equals("OR")) {
			String s = join(parts, " | ");
			boolean nested = parentOp != null && !parentOp.isEmpty() && !parentOp.equals("OR");
			return nested && parts.size() > 1 ? "(" + s + ")" : s;
		}
		if (op.equals("AND")) {
			return join(parts, " & ");
		}
		if (op.equals("SEQUENCE")) {
			if (parts.size() == 1) {
				return parts.get(0) + (d.ruleOrder.get(0) instanceof SPSSMLTypeDescriptorBean ? "+<>" : "+.");
			}
			return join(parts, "+");
		}
		if (op.equals("NOT")) {
			return "!(" + join(parts, " & ") + ")";
		}
		if (op.equals("TL")) {
			return "[" + join(parts, " & ") + "]";
		}
		return join(parts, " | ");
	}

	private static String join(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/** splits on commas not preceded by a backslash, trims, drops empty items */
	static ArrayList<String> splitUserForms(String s) {
		ArrayList<String> forms = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		char last = 0;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ',';
			if (c == ',' && (last != '\\' || i == s.length())) {
				String form = sb.toString().trim();
				if (!form.isEmpty()) {
					forms.add(form);
				}
				sb.setLength(0);
			} else {
				sb.append(c);
			}
			last = c;
		}
		return forms;
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLDescriptorsBean) {
			descriptors.add((SPSSMLDescriptorsBean) child);
			ruleOrder.add(child);
		} else if (child instanceof AbstractSPSSMLDescriptorBean) {
			addDescript((AbstractSPSSMLDescriptorBean) child, true);
		} else {
			super.addChild(child);
		}
	}

	/** the rules, then leaves and nested descriptors that are not rules, then the others */
	@Override
	List<SPSSMLBean> children() {
		List<SPSSMLBean> all = new ArrayList<SPSSMLBean>();
		for (Object rule : ruleOrder) {
			all.add((SPSSMLBean) rule);
		}
		for (SPSSMLBean b : concat(descripts, descriptors)) {
			if (!ruleOrder.contains(b)) {
				all.add(b);
			}
		}
		all.addAll(others);
		return all;
	}
}
