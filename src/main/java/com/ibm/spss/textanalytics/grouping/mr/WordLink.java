/*
 * Immutable link from one form to another under a link type. Links compare by value, so a link
 * gathered into a hash set is kept only once.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A normalization link between two word (or term) forms, e.g. "chairs" HAS_BASE "chair".
 */
public class WordLink {

	private final String sourceForm;
	private final LinkType linkType;
	private final String targetForm;

	public WordLink(String sourceForm, LinkType linkType, String targetForm) {
		this.sourceForm = sourceForm;
		this.linkType = linkType;
		this.targetForm = targetForm;
	}

	public String getSourceForm() {
		return sourceForm;
	}

	public LinkType getLinkType() {
		return linkType;
	}

	public String getTargetForm() {
		return targetForm;
	}

	@Override
	public int hashCode() {
		// The two forms must not be null, because their hashCode is called directly; only the link
		// type may be null.
		int result = 31 + sourceForm.hashCode();
		result = 31 * result + (linkType == null ? 0 : linkType.hashCode());
		return 31 * result + targetForm.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof WordLink))
			return false;
		WordLink other = (WordLink) obj;
		// The link type is compared by identity, which matches the null-tolerant hash above; the
		// two forms are compared by value.
		return linkType == other.linkType && sourceForm.equals(other.sourceForm)
				&& targetForm.equals(other.targetForm);
	}

	@Override
	public String toString() {
		return sourceForm + " -" + linkType + "-> " + targetForm;
	}
}
