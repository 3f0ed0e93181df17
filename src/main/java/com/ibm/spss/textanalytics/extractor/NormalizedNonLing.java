/*
 * Immutable value: the constructor sets every field once and there are no setters; the normalized
 * form can be read only through toString.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;

/**
 * A non-linguistic entity as found in the text of one language and its normalized form, which is
 * also its string form.
 */
public class NormalizedNonLing {
	private String originalForm;
	private String normalizedForm;
	private Language lang;

	public NormalizedNonLing(String originalForm, String normalizedForm, Language lang) {
		this.originalForm = originalForm;
		this.normalizedForm = normalizedForm;
		this.lang = lang;
	}

	public Language getLang() {
		return lang;
	}

	public String getOriginalForm() {
		return originalForm;
	}

	@Override
	public String toString() {
		return normalizedForm;
	}
}
