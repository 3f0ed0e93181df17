/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes; internal base class of the beans, not part of the
 * original API. Left out: schema validation and any element or member this project never uses.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One SPSSML element: its attributes in document order, its children and its text content.
 * Children and attributes that no getter knows are kept, so that write emits what was read.
 */
abstract class SPSSMLBean {

	/** the element name */
	final String element;
	/** every attribute, in the order read or set */
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	/** children that no typed list holds */
	final List<SPSSMLBean> others = new ArrayList<SPSSMLBean>();
	/** non-blank text content (trimmed), or null */
	String text;

	SPSSMLBean(String element) {
		this.element = element;
	}

	String attr(String name) {
		return attrs.get(name);
	}

	/** the attribute, or "" when absent */
	String attrOrEmpty(String name) {
		String v = attrs.get(name);
		return v == null ? "" : v;
	}

	/** sets the attribute; null removes it */
	void setAttr(String name, String value) {
		if (value == null) {
			attrs.remove(name);
		} else {
			attrs.put(name, value);
		}
	}

	/** adds a child read from a document or copied; typed beans sort it into their lists */
	void addChild(SPSSMLBean child) {
		others.add(child);
	}

	/** all children, in the order they are written */
	List<SPSSMLBean> children() {
		return others;
	}

	/** the attributes as written; beans holding references add them here */
	Map<String, String> attrsForWrite() {
		return attrs;
	}

	/** a new empty bean of the same kind with the same attributes (no children) */
	SPSSMLBean shallowCopy() {
		SPSSMLBean copy = SPSSMLXercesReader.createBean(element);
		copy.attrs.putAll(attrsForWrite());
		copy.text = text;
		return copy;
	}

	/**
	 * Appends this element (no XML declaration) to the buffer.
	 */
	public void write(StringBuffer sb) {
		sb.append('<').append(element);
		for (Map.Entry<String, String> e : attrsForWrite().entrySet()) {
			sb.append(' ').append(e.getKey()).append("=\"");
			escape(sb, e.getValue(), true);
			sb.append('"');
		}
		List<SPSSMLBean> children = children();
		if (children.isEmpty() && text == null) {
			sb.append("/>\n");
			return;
		}
		sb.append('>');
		if (!children.isEmpty()) {
			sb.append('\n');
		}
		if (text != null) {
			escape(sb, text, false);
		}
		for (SPSSMLBean child : children) {
			child.write(sb);
		}
		sb.append("</").append(element).append(">\n");
	}

	/** the written element, as a String */
	String writeToString() {
		StringBuffer sb = new StringBuffer();
		write(sb);
		return sb.toString();
	}

	/** the written element */
	@Override
	public String toString() {
		return writeToString();
	}

	static void escape(StringBuffer sb, String s, boolean inAttribute) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
			case '\n': sb.append(inAttribute ? "&#10;" : "\n"); break;
			case '\r': sb.append("&#13;"); break;
			case '\t': sb.append(inAttribute ? "&#9;" : "\t"); break;
			default: sb.append(c);
			}
		}
	}

	/** the concatenation of several typed lists and the other children */
	@SafeVarargs
	static List<SPSSMLBean> concat(List<? extends SPSSMLBean>... lists) {
		List<SPSSMLBean> all = new ArrayList<SPSSMLBean>();
		for (List<? extends SPSSMLBean> l : lists) {
			all.addAll(l);
		}
		return all;
	}
}
