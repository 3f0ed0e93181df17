/*
 * Makes a text link a concept of the term graph, named by the TLA's term pattern and keeping the
 * TLA it came from.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.TLAInfo;

/**
 * A text link (TL, term pattern such as [food+good]) as a concept of the term graph.
 */
public class TextLink extends Concept {

	private final TLAInfo tlaInfo;

	TextLink(TLAInfo tlaInfo) {
		super(tlaInfo.getFancyTermPattern());
		this.tlaInfo = tlaInfo;
	}

	@Override
	public boolean isTextLink() {
		return true;
	}

	public TLAInfo getTLAInfo() {
		return tlaInfo;
	}

	/**
	 * @return the descriptor form, e.g. [food+good]
	 */
	public String getDescriptor() {
		// The name is wrapped without any check for brackets that are already there.
		return '[' + getName() + ']';
	}
}
