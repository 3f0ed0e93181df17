/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;

import java.util.ArrayList;
import java.util.List;

/**
 * The document root, element &lt;spssml lang=..&gt;, holding types, text services and text models.
 */
public class SPSSMLRawBean extends SPSSMLBean {

	private List<SPSSMLTypesBean> typess = new ArrayList<SPSSMLTypesBean>();
	private List<SPSSMLTextServiceBean> textServices = new ArrayList<SPSSMLTextServiceBean>();
	private List<SPSSMLTextModelBean> textModels = new ArrayList<SPSSMLTextModelBean>();

	public SPSSMLRawBean() {
		super("spssml");
	}

	/** attribute lang, or "" when absent */
	public String getLang() {
		return attrOrEmpty("lang");
	}

	public List<SPSSMLTypesBean> getTypess() {
		return typess;
	}

	public void addTypes(SPSSMLTypesBean types) {
		typess.add(types);
	}

	public List<SPSSMLTextServiceBean> getTextServices() {
		return textServices;
	}

	public List<SPSSMLTextModelBean> getTextModels() {
		return textModels;
	}

	public void addTextModel(SPSSMLTextModelBean textModel) {
		textModels.add(textModel);
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLTypesBean) {
			typess.add((SPSSMLTypesBean) child);
		} else if (child instanceof SPSSMLTextServiceBean) {
			textServices.add((SPSSMLTextServiceBean) child);
		} else if (child instanceof SPSSMLTextModelBean) {
			textModels.add((SPSSMLTextModelBean) child);
		} else {
			super.addChild(child);
		}
	}

	/** types first (readers take types only before the first text service), then services, models */
	@Override
	List<SPSSMLBean> children() {
		return concat(typess, textServices, textModels, others);
	}

	/**
	 * Appends the whole document, XML declaration included.
	 */
	@Override
	public void write(StringBuffer sb) {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		super.write(sb);
	}

	/** the whole document as a String */
	public String write() {
		StringBuffer sb = new StringBuffer();
		write(sb);
		return sb.toString();
	}
}
