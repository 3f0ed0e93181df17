/*
 * Builds a LinkInfo whose link type is always HAS_COOC, handing the value, link count and both
 * terms to LinkInfo.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;

/**
 * A co-occurrence link between two terms.
 */
public class CoocLinkInfo extends LinkInfo {

	public CoocLinkInfo(String sourceTerm, int iValue, int nbLinks, String targetTerm) {
		super(sourceTerm, LinkType.HAS_COOC, iValue, nbLinks, targetTerm);
	}
}
