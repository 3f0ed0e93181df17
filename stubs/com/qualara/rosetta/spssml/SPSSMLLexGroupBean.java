/*
 * Replacement (stand-in) for the SPSSML library com.qualara.rosetta.spssml, which can't be had.
 * Written from the calls this project makes: only the members it calls. Attributes and children
 * without a getter are kept for write-back; nothing is validated against a schema.
 */
package com.qualara.rosetta.spssml;
import java.util.ArrayList;
import java.util.List;

/**
 * Element &lt;lexGroup role lang type name&gt;: a list of terms (&lt;tm&gt;) or, with role TAXONOMY,
 * of categories.
 */
public class SPSSMLLexGroupBean extends SPSSMLBean {

	private List<SPSSMLTermBean> tms = new ArrayList<SPSSMLTermBean>();
	private List<SPSSMLCategoryBean> categories = new ArrayList<SPSSMLCategoryBean>();

	public SPSSMLLexGroupBean() {
		super("lexGroup");
	}

	private static SPSSMLLexGroupBean withRole(String role) {
		SPSSMLLexGroupBean bean = new SPSSMLLexGroupBean();
		bean.setAttr("role", role);
		return bean;
	}

	/** a new lexGroup with role TAXONOMY, to hold categories */
	public static SPSSMLLexGroupBean createCategoryLexGroupBeanInstance() {
		return withRole("TAXONOMY");
	}

	/** a new lexGroup with role XT_LEAD_TERMS */
	public static SPSSMLLexGroupBean createLeadTermLexGroupBeanInstance() {
		return withRole("XT_LEAD_TERMS");
	}

	/** a new lexGroup with role XT_FOLLOW_TERMS */
	public static SPSSMLLexGroupBean createFollowTermLexGroupBeanInstance() {
		return withRole("XT_FOLLOW_TERMS");
	}

	/** attribute role, or "" when absent */
	public String getRole() {
		return attrOrEmpty("role");
	}

	/** attribute lang, or "" when absent */
	public String getLang() {
		return attrOrEmpty("lang");
	}

	/** attribute type: a type id or a type name as the document has it; null when absent */
	public String getType() {
		return attr("type");
	}

	public void setType(String type) {
		setAttr("type", type);
	}

	public String getName() {
		return attr("name");
	}

	public List<SPSSMLTermBean> getTms() {
		return tms;
	}

	public void addTm(SPSSMLTermBean tm) {
		tms.add(tm);
	}

	/** the top-level categories */
	public List<SPSSMLCategoryBean> getCategories() {
		return categories;
	}

	public void addCategory(SPSSMLCategoryBean category) {
		categories.add(category);
	}

	@Override
	void addChild(SPSSMLBean child) {
		if (child instanceof SPSSMLTermBean) {
			tms.add((SPSSMLTermBean) child);
		} else if (child instanceof SPSSMLCategoryBean) {
			categories.add((SPSSMLCategoryBean) child);
		} else {
			super.addChild(child);
		}
	}

	@Override
	List<SPSSMLBean> children() {
		return concat(tms, categories, others);
	}
}
