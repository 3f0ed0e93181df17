/*
 * Names a type after a TLA's type pattern, so text-link patterns can be handled as types; its
 * descriptor is that name in square brackets.
 */
package com.ibm.spss.textanalytics.catbuilder.graph;

import com.ibm.spss.textanalytics.TLAInfo;

/**
 * The type pattern of text links (e.g. [&lt;Unknown&gt;+&lt;Positive&gt;]).
 */
public class TextLinkType extends Type {

	TextLinkType(TLAInfo tlaInfo) {
		super(tlaInfo.getFancyTypePattern());
	}

	/**
	 * @return the descriptor form, e.g. [&lt;Unknown&gt;+&lt;Positive&gt;]
	 */
	public String getDescriptor() {
		return '[' + getName() + ']';
	}
}
