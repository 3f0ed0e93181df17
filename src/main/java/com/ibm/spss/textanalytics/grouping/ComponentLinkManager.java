/*
 * Contract through which ComponentLinker stores and queries typed links between components. It is
 * package-private; ComponentLinker calls open before adding links and calls buildLeadMap once
 * linking is done.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.LinkType;

/**
 * Store of the links (HAS_BASE, DERIVED_FROM, MISSPELLING_OF, lead links) between the components of
 * a Components inventory.
 */
interface ComponentLinkManager {

	void setComponents(Components components);

	/**
	 * Add a link from srcComp to trgComp.
	 * @return true if the link was stored as a new link
	 */
	boolean addLink(Component srcComp, LinkType linkType, Component trgComp);

	int getNbLinks(LinkType linkType);

	/**
	 * ComponentLinker walks these targets to refuse duplicate links and links that would close a
	 * cycle of one type.
	 */
	Iterable<Component> getTargets(String srcForm, LinkType linkType);

	void open();

	void close();

	/**
	 * Link every component to its lead component (see getLeadComp).
	 * @param useDerivation whether DERIVED_FROM links are followed as well as HAS_BASE links
	 */
	void buildLeadMap(boolean useDerivation);

	/**
	 * @return the lead component of comp, or comp itself if it has none
	 */
	Component getLeadComp(Component comp, boolean withDerivation);

	Iterable<Component> getHAS_BASE(Component comp);

	/**
	 * @return the correctly spelled form comp is a misspelling of, or null
	 */
	Component getCorrectlySpelledForm(Component comp);
}
