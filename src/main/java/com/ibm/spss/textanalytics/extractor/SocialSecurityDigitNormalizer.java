/*
 * Rewrites a social security number written with any separators into the ddd-dd-dddd layout.
 * Anything without exactly nine digits is rejected with NonLingNormalizerException.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

/**
 * Social security numbers of nine digits, whatever their separators, are written ddd-dd-dddd:
 * "123 45 6789" gives "123-45-6789". Needs no resources.
 */
public class SocialSecurityDigitNormalizer extends NonLingEntityNormalizer {

	public SocialSecurityDigitNormalizer(String name, NonLingEntityNormalizers normalizers, SPSSMLRawBean bean) {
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
		// Every character that is not an ASCII digit is stripped first, so "123.45.6789" and "SSN
		// 123456789" both reduce to "123456789". Eleven digits, as in "1234-56-78901", are
		// rejected.
		String digits = sString.replaceAll("[^0-9]", "");
		if (digits.length() != 9) {
			throw new NonLingNormalizerException("SocialSecurityNumber can't be normalized");
		}
		return digits.substring(0, 3) + "-" + digits.substring(3, 5) + "-" + digits.substring(5);
	}

	@Override
	int manageResourceLine(String sLine) {
		return 0;
	}
}
