/*
 * Declares the queries on a store of typed links between terms: opening and closing, iteration and
 * paging over a GetLinksConfig selection, and lookups of the terms linked to a given term. Fields
 * declared in an interface are implicitly public static final, so every implementer and caller
 * shares the same EnumSet instances. Only the references are final, and the sets themselves stay
 * mutable. They serve as ready-made link type filters for parameters such as authorisedLinkTypes
 * or speLinks.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read side of a term link store (links between terms, types or text links).
 * Virtual link types are looked up as their inverse.
 */
public interface LinkReader {

	/** Specialization links only. Shared: do not modify. */
	EnumSet<LinkType> SPE_ONLY = EnumSet.of(LinkType.HAS_SPE);
	/** Semantic specialization links only. Shared: do not modify. */
	EnumSet<LinkType> SPE_SEM_ONLY = EnumSet.of(LinkType.HAS_SPE_SEM);
	/** Specialization or semantic specialization links. Shared: do not modify. */
	EnumSet<LinkType> SPE_OR_SPE_SEM = EnumSet.of(LinkType.HAS_SPE, LinkType.HAS_SPE_SEM);
	/** Specialization, semantic specialization or both. Shared: do not modify. */
	EnumSet<LinkType> SPE_AND_OR_SPE_SEM = EnumSet.of(LinkType.HAS_SPE, LinkType.HAS_SPE_SEM, LinkType.HAS_SPE_AND_SEM);

	void open() throws StorageException;

	boolean isOpen();

	void ensureOpen() throws StorageException;

	int getNbLinks();

	Iterator<String> getMostSpecificTerms();

	Iterator<String> getMostGenericTerms();

	void close() throws StorageException;

	Iterator<LinkInfo> getLinks(GetLinksConfig config) throws StorageException;

	/**
	 * Returns one page of the links selected by the same kind of config as getLinks, holding at
	 * most maxPerPage links, with pageNum choosing the page.
	 */
	PagedResult<LinkInfo> getLinksPaged(GetLinksConfig config, int maxPerPage, int pageNum) throws StorageException;

	boolean hasSpecificR(String genTerm, String speTargetTerm) throws StorageException;

	/**
	 * Each inner list of the result is one cycle given as term strings, for the single link type
	 * passed.
	 */
	List<List<String>> findCycles(LinkType linkType) throws StorageException;

	Set<String> getSpeTermsR(String term) throws StorageException;

	/**
	 * Each inner list is one path made of links, and the EnumSet limits which link types a path
	 * may use, for example SPE_OR_SPE_SEM.
	 */
	List<List<LinkInfo>> getPathsToTop(String term, EnumSet<LinkType> authorisedLinkTypes) throws StorageException;

	Set<String> getGeneralizedTerms(String term) throws StorageException;

	Set<String> getTerms(String term, LinkType linkType) throws StorageException;

	/**
	 * The getSpeTerms overloads differ only in their filters: the link types to follow, and
	 * optionally the allowed term type names; getSpeTermsR can also take a maximum depth.
	 */
	Set<String> getSpeTerms(EnumSet<LinkType> speLinks, String term) throws StorageException;

	Set<String> getSpeTerms(EnumSet<LinkType> speLinks, Set<String> allowedTypeNames, String term) throws StorageException;

	Set<String> getSpeTermsR(EnumSet<LinkType> speLinks, int maxDepth, String term) throws StorageException;

	Set<LinkInfo> getLinkSet(Set<LinkType> speLinks, String term) throws StorageException;

	Set<String> getEquTerms(String term) throws StorageException;

	Set<String> getEquOfTerms(String term) throws StorageException;

	Set<String> getSpeTerms(String term) throws StorageException;

	boolean isTop(String term, EnumSet<LinkType> linkTypes) throws StorageException;

	boolean isMultiParent(String term, EnumSet<LinkType> linkTypes) throws StorageException;

	Set<String> getGenTerms(String term) throws StorageException;

	/**
	 * One overload matches both terms and both term types, and the other overload only a term and
	 * a link type.
	 */
	boolean hasLinks(String srcTerm, String srcType, LinkType linkType, String trgTerm, String trgType) throws StorageException;

	Iterator<LinkInfo> getLinks(String term, LinkType linkType) throws StorageException;

	String getTrgTermType(String term) throws StorageException;

	String getSrcTermType(String term) throws StorageException;

	Map<String, Integer> getStatistics() throws StorageException;

	boolean hasLinks(String term, LinkType linkType) throws StorageException;

	boolean hasLinkR(String srcTerm, LinkType linkType, String trgTerm) throws StorageException;

	/**
	 * These three queries take a set of type names to keep and an ivalueThreshold on the link
	 * value, with getLinks also naming the link type.
	 */
	Iterator<LinkInfo> getCoocLinks(Set<String> ltypes, int ivalueThreshold) throws StorageException;

	Iterator<LinkInfo> getSpeLinks(Set<String> termTypes, int ivalueThreshold) throws StorageException;

	Iterator<LinkInfo> getLinks(LinkType linkType, Set<String> termTypes, int ivalueThreshold) throws StorageException;
}
