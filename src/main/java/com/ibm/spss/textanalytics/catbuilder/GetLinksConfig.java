/*
 * Holds the settings for one link lookup: a direction relative to a term, the term itself, the
 * link types to match, the allowed target term types, an integer threshold, which link value to
 * use, and an optional extraction filter. The constructors chain so that each adds one setting to
 * the previous one, and every field also has a plain getter and setter that do no validation.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;

import java.util.HashSet;
import java.util.Set;

public class GetLinksConfig {
	
	public enum LinkDirection {
		OUTGOING, INCOMING;
	}	
	
	public enum LinkValueType {
		SIMILARITY, NBOCC;
	}
	
	private GetLinksConfig.LinkDirection linkDirection;  // requested direction (from source term / toward target term)
	private String srcTerm;
	
	/**
	 * Both sets start empty, and the getters return the live sets, so a caller that changes them
	 * changes this config.
	 */
	private Set<LinkType> linkTypes = new HashSet<LinkType>();
	private Set<String> targetTermTypes = new HashSet<String>();
	/**
	 * Stays -1 unless the four-argument constructor or setThreshold supplies a minimum.
	 */
	private int iThreshold = -1;
	private GetLinksConfig.LinkValueType linkValueType = LinkValueType.SIMILARITY; 
	
	private XtrTopMostFreqConfig currentExtractionFilter = null;
			
	public GetLinksConfig(GetLinksConfig.LinkDirection linkDirection) {
		this.linkDirection = linkDirection;
	}
	
	public GetLinksConfig(GetLinksConfig.LinkDirection linkDirection, LinkType linkType) {
		this(linkDirection);
		this.linkTypes.add(linkType);
	}
	
	public GetLinksConfig(GetLinksConfig.LinkDirection linkDirection, LinkType linkType, Set<String> allowedTypes) {
		this(linkDirection, linkType);
		// Stores the caller's set itself, so later changes to it show up here; a null argument
		// replaces the empty default with null.
		this.targetTermTypes = allowedTypes;
	}

	public GetLinksConfig(GetLinksConfig.LinkDirection linkDirection, LinkType linkType, Set<String> allowedTypes, int minLinkValue) {
		this(linkDirection, linkType, allowedTypes);
		this.iThreshold = minLinkValue;
	}
	/*
	 * For computing links of a given term
	 */
	public GetLinksConfig(GetLinksConfig.LinkDirection linkDirection, String srcTerm) {
		this(linkDirection);
		this.srcTerm = srcTerm;
	}
	/*
	 * For computing links of a given term for a specific link type
	 */
	public GetLinksConfig(GetLinksConfig.LinkDirection incoming, String term, LinkType linkType) {
		this(incoming, term);
		this.linkTypes = new HashSet<LinkType>();
		this.linkTypes.add(linkType);
	}

	public LinkDirection getLinkDirection() {
		return linkDirection;
	}

	public void setLinkDirection(LinkDirection linkDirection) {
		this.linkDirection = linkDirection;
	}

	public String getSrcTerm() {
		return srcTerm;
	}

	public void setSrcTerm(String srcTerm) {
		this.srcTerm = srcTerm;
	}
	
	public Set<LinkType> getLinkTypes() {
		return linkTypes;
	}

	public void setLinkTypes(Set<LinkType> linkTypes) {
		this.linkTypes = linkTypes;
	}
	
	/**
	 * Returns false when the type is already in the set.
	 */
	public boolean addLinkType(LinkType linkType) {
		return this.linkTypes.add(linkType);
	}

	public Set<String> getTargetTermTypes() {
		return targetTermTypes;
	}

	public void setTargetTermTypes(Set<String> targetTermTypes) {
		this.targetTermTypes = targetTermTypes;
	}

	public int getThreshold() {
		return iThreshold;
	}

	public void setThreshold(int ivalueThreshold) {
		this.iThreshold = ivalueThreshold;
	}

	public GetLinksConfig.LinkValueType getLinkValueType() {
		return linkValueType;
	}

	public void setLinkValueType(GetLinksConfig.LinkValueType linkValueType) {
		this.linkValueType = linkValueType;
	}

	public XtrTopMostFreqConfig getCurrentExtractionFilter() {
		return currentExtractionFilter;
	}

	public void setCurrentExtractionFilter(XtrTopMostFreqConfig currentExtractionFilter) {
		this.currentExtractionFilter = currentExtractionFilter;
	}
	
	@Override
	public String toString() {
		return "GetLinksConfig [linkDirection=" + linkDirection
				+ ", srcTerm=" + srcTerm + ", linkTypes=" + linkTypes
				+ ", targetTermTypes=" + targetTermTypes
				+ ", ivalueThreshold=" + iThreshold + ", linkValueType="
				+ linkValueType + ", currentExtractionFilter=" + currentExtractionFilter + "]";
	}
	
}
