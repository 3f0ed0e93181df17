/*
 * Prepares what the cluster builders read: the repository, its parameters, an optional set of top
 * concepts, and a reader over a store of co-occurrence links sorted strongest first. The
 * constructor writes that sorted store only when it is absent. If needed, it first builds the
 * concept co-occurrence store. So the first context on a repository pays for the sort, and later
 * ones reuse the stored result as is. The reader is created but not opened, so callers open and
 * close it themselves.
 */
package com.ibm.spss.textanalytics.clusterbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CoocBuilder;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Context of the cluster builders: the repository, the parameters, the top concepts to keep, and
 * the term link store they read, sorted_cooc_link: the co-occurrence (HAS_COOC) links of the
 * repository, strongest first.
 */
public class ClusterBuildContext {

	private String repository;
	private ClusterBuilderAPI.ClusterParams params;
	/**
	 * Null until setTopMostConcepts is called; the setter keeps the set it is given rather than a
	 * copy.
	 */
	private Set<String> topMostConcepts = null;
	private LinkReader termLinkReader;

	/**
	 * Writes the sorted_cooc_link store when the repository has none yet.
	 */
	public ClusterBuildContext(String repository, ClusterBuilderAPI.ClusterParams params) throws StorageException {
		this.repository = repository;
		this.params = params;
		// Only existence is checked, so a sorted store already present is kept even if the
		// co-occurrence store changed after it was written.
		if (!StorageManagerLucene.indexExists(repository, StorageManagerLucene.SORTED_COOC_LINK_INDEX.DIR_NAME)) {
			writeSortedCoocLinks();
		}
		this.termLinkReader = new LinkReaderLucene(repository, StorageManagerLucene.SORTED_COOC_LINK_INDEX.DIR_NAME);
	}

	/**
	 * With the default parameters (co-occurrence clusters do not depend on the language).
	 */
	public ClusterBuildContext(String repository, Language language) throws StorageException {
		this(repository, new ClusterBuilderAPI.ClusterParams());
	}

	/**
	 * The co-occurrence links are those of the concept co-occurrence store (cooclink_concept),
	 * computed by CoocBuilder with its default parameters when the repository has none, and
	 * written in descending order of value.
	 */
	private void writeSortedCoocLinks() throws StorageException {
		String coocStore = StorageManagerLucene.CONCEPT_COOC_LINK_INDEX.DIR_NAME;
		try {
			if (!StorageManagerLucene.indexExists(repository, coocStore)) {
				// Builds the concept co-occurrence store through CoocBuilder. Its IOException and
				// CategoryBuilderException are wrapped as StorageException, so callers handle one
				// checked type.
				new CoocBuilder(new CategoryBuilderContext(repository)).buildConceptCoocModel();
			}
		} catch (IOException | CategoryBuilderException e) {
			throw new StorageException(e);
		}
		LinkReaderLucene coocReader = new LinkReaderLucene(repository, coocStore);
		coocReader.open();
		// Every HAS_COOC link is loaded into memory before sorting, so memory use grows with the
		// number of links in the repository.
		List<LinkInfo> links = new ArrayList<LinkInfo>();
		for (Iterator<LinkInfo> it = coocReader.getLinks(LinkType.HAS_COOC); it.hasNext();) {
			links.add(it.next());
		}
		coocReader.close();
		// Sorting before writing is what leaves the new store holding the links strongest first.
		Collections.sort(links, LinkInfo.BY_DESCENDING_VALUE);
		LinkWriterLucene writer = new LinkWriterLucene(repository, StorageManagerLucene.SORTED_COOC_LINK_INDEX.DIR_NAME);
		writer.open();
		for (LinkInfo link : links) {
			// Each link is rewritten with the HAS_COOC type, keeping its value, support, terms and
			// term types unchanged.
			writer.write(link.getSourceTerm(), link.getSourceType(), LinkType.HAS_COOC, link.getiValue(), link.getNbLinks(),
					link.getTargetTerm(), link.getTargetType());
		}
		writer.close();
	}

	public String getRepository() {
		return repository;
	}

	public ClusterBuilderAPI.ClusterParams getParams() {
		return params;
	}

	public Set<String> getTopMostConcepts() {
		return topMostConcepts;
	}

	public void setTopMostConcepts(Set<String> topMostConcepts) {
		this.topMostConcepts = topMostConcepts;
	}

	/**
	 * @return the reader of sorted_cooc_link (not opened)
	 */
	public LinkReader getTermLinkReader() {
		return termLinkReader;
	}
}
