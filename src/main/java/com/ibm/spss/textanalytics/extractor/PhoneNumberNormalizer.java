/*
 * Normalizes a phone entity by keeping only its digit characters, prefixed by "+" when the trimmed
 * text starts with one. Text that yields no digit raises NonLingNormalizerException.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

/**
 * Phone numbers are reduced to their digits, keeping a leading "+": "(555) 123-4567" gives
 * "5551234567". Needs no resources.
 */
public class PhoneNumberNormalizer extends NonLingEntityNormalizer {

	public PhoneNumberNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
		super(name, normalizers, bean);
	}

	@Override
	public int initialize(Language language) {
		m_bInitialized = true;
		m_language = language;
		return 0;
	}

	@Override
	String normalize(String sString) throws NonLingNormalizerException {
		StringBuilder sb = new StringBuilder();
		String trimmed = sString.trim();
		// Only a leading "+" survives, because the digit loop drops any "+" inside the number: "
		// +33 1-23" gives "+33123".
		if (trimmed.startsWith("+")) {
			sb.append('+');
		}
		for (char c : trimmed.toCharArray()) {
			if (Character.isDigit(c)) {
				sb.append(c);
			}
		}
		if (sb.length() == 0 || (sb.length() == 1 && sb.charAt(0) == '+')) {
			throw new NonLingNormalizerException("PhoneNumber can't be normalized");
		}
		return sb.toString();
	}

	@Override
	int manageResourceLine(String sLine) {
		return 0;
	}
}
