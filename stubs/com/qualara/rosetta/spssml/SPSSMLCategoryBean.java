/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;category id name annotation iCode label creationTime modificationTime&gt; with its
 * &lt;descriptors&gt; and its subcategories.
 */
public class SPSSMLCategoryBean extends SPSSMLBean {

	private List<SPSSMLDescriptorsBean> descriptorss = new ArrayList<SPSSMLDescriptorsBean>();
	private List<SPSSMLCategoryBean> categorys = new ArrayList<SPSSMLCategoryBean>();

	public SPSSMLCategoryBean() {
		super("category");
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

	/** attribute iCode (the name the project's writers use), else code; null when absent */
	public String getCode() {
		String code = attr("iCode");
		return code != null ? code : attr("code");
	}

	public String getLabel() {
		return attr("label");
	}

	public String getAnnotation() {
		return attr("annotation");
	}

	/** attribute creationTime, or "" when absent */
	public String getCreationTime() {
		return attrOrEmpty("creationTime");
	}

	/** attribute modificationTime, or "" when absent */
	public String getModificationTime() {
		return attrOrEmpty("modificationTime");
	}

	public List<SPSSMLDescriptorsBean> getDescriptorss() {
		return descriptorss;
	}

	public void addDescriptors(SPSSMLDescriptorsBean descriptors) {
		descriptorss.add(descriptors);
	}

	/** the subcategories */
	public List<SPSSMLCategoryBean> getCategorys() {
		return categorys;
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLDescriptorsBean) {
			descriptorss.add((SPSSMLDescriptorsBean) child);
		} else if (child instanceof SPSSMLCategoryBean) {
			categorys.add((SPSSMLCategoryBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(descriptorss, categorys, others);
	}
}
