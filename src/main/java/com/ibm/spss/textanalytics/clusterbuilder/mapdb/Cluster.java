/*
 * Holds one cluster's terms and links while the builder grows it, and turns it into a ClusterInfo
 * at the end. Terms join only through addInternalLink or merge. External links are added to both
 * sides at once by addExternalLinkToCluster. Every mutator that changes state sets status to
 * modified, so the caller can tell which clusters to write back. countNbLinksAfterMerge lets a
 * caller test a merge against the limits before it calls merge, and merge then rechecks saturation
 * itself.
 */
package com.ibm.spss.textanalytics.clusterbuilder.mapdb;

import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A cluster under construction, kept in the MapDB store of ClusterBuilder_MapDB (hence
 * Serializable, with all its fields). It grows from its seed term: its elements are its terms
 * (with their types), its internal links join two of its terms and its external links join one of
 * its terms to a term of another cluster. The same external link is recorded in both clusters.
 * Its name is its seed. Every change sets its status to modified, so that the builder puts it back
 * into the store (MapDB hands out copies).
 */
public class Cluster implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * created: new, not in the store yet; retrieved: read from the store; modified: changed since.
	 */
	public enum ClusterStatus {created, retrieved, modified}

	/**
	 * Numbers of links of the union of two clusters.
	 */
	public static class LinkCount {
		/**
		 * Only countNbLinksAfterMerge fills these fields; they are package-private and read
		 * directly within the package.
		 */
		int nbInternalLinksInUnion;
		int nbExternalLinksInUnion;
	}

	/**
	 * Package-private so that package code can read and set it; it starts as created and every
	 * mutator here moves it to modified.
	 */
	ClusterStatus status = ClusterStatus.created;
	private String seed;
	/**
	 * Maps each term to its type in insertion order, seed first, and that order carries into
	 * getClusterElements and toClusterInfo; addElement never overwrites, so the first type seen
	 * for a term is kept.
	 */
	private Map<String, String> elements = new LinkedHashMap<String, String>();
	private List<LinkInfo> internalLinks = new ArrayList<LinkInfo>();
	private List<LinkInfo> externalLinks = new ArrayList<LinkInfo>();
	/**
	 * Maps a term of another cluster to that cluster's name for toClusterInfo; merge drops entries
	 * for terms that have become members.
	 */
	private Map<String, String> externalTerm2ClusterName = new HashMap<String, String>();
	private boolean saturated = false;
	/**
	 * Stays -1 until setSaturated records a value.
	 */
	private int threshold = -1;

	public Cluster(String seedTerm, String type) {
		this.seed = seedTerm;
		this.elements.put(seedTerm, type);
	}

	public String getSeed() {
		return seed;
	}

	public String getName() {
		return seed;
	}

	public Iterable<String> getClusterElements() {
		return elements.keySet();
	}

	public int getNbClusterElements() {
		return elements.size();
	}

	public int getNbInternalLinks() {
		return internalLinks.size();
	}

	public int getNbExternalLinks() {
		return externalLinks.size();
	}

	public boolean isSaturated() {
		return saturated;
	}

	/**
	 * Only the first call records the threshold (the value of the link that the cluster could not
	 * take).
	 */
	public void setSaturated(int threshold) {
		// Later calls do nothing, so the first threshold is kept and status is not touched again.
		if (!saturated) {
			saturated = true;
			this.threshold = threshold;
			status = ClusterStatus.modified;
		}
	}

	private String getExternalTerm(LinkInfo link) {
		// Returns whichever end is not a member; when the source is not a member, the source is
		// returned without checking the target.
		return elements.containsKey(link.getSourceTerm()) ? link.getTargetTerm() : link.getSourceTerm();
	}

	/**
	 * @return a copy of the terms of other clusters that this one links to
	 */
	public Iterable<String> getExternalClusterElements() {
		// The set drops a term that several links reach and keeps first-seen order, e.g. links
		// a-x, b-x, a-y give [x, y].
		Set<String> terms = new LinkedHashSet<String>();
		for (LinkInfo link : externalLinks) {
			terms.add(getExternalTerm(link));
		}
		return new ArrayList<String>(terms);
	}

	public void addExternalTerm2ClusterName(String externalTerm, String clusterName) {
		externalTerm2ClusterName.put(externalTerm, clusterName);
		status = ClusterStatus.modified;
	}

	public void removeExternalLink(String externalTerm) {
		// Rebuilds the list, dropping every link whose outer end is externalTerm, and removes the
		// name mapping so toClusterInfo no longer looks that term up.
		List<LinkInfo> kept = new ArrayList<LinkInfo>();
		for (LinkInfo link : externalLinks) {
			if (!getExternalTerm(link).equals(externalTerm)) {
				kept.add(link);
			}
		}
		externalLinks = kept;
		externalTerm2ClusterName.remove(externalTerm);
		status = ClusterStatus.modified;
	}

	/**
	 * Adds a link between two terms of the cluster, or between one of its terms and a new term,
	 * which joins the cluster.
	 * @param checkSaturation true to mark the cluster saturated, at threshold iValue, once one of
	 *            its limits is reached
	 */
	public void addInternalLink(LinkInfo link, boolean checkSaturation, int iValue, ClusterBuilderAPI.ClusterParams params) {
		addElement(link.getSourceTerm(), link.getSourceType());
		addElement(link.getTargetTerm(), link.getTargetType());
		// Duplicates are detected with LinkInfo.equals through contains, so adding the same link
		// twice only adds its terms.
		if (!internalLinks.contains(link)) {
			internalLinks.add(link);
		}
		status = ClusterStatus.modified;
		// The check runs after the link is counted, so the link that reaches a limit is kept and
		// the cluster saturates at iValue.
		if (checkSaturation) {
			checkSaturation(iValue, params);
		}
	}

	private void addElement(String term, String type) {
		if (!elements.containsKey(term)) {
			elements.put(term, type);
		}
	}

	private void checkSaturation(int iValue, ClusterBuilderAPI.ClusterParams params) {
		// The limits are inclusive: with a maxClusterElements of 10, the tenth term already
		// saturates the cluster.
		if (getNbClusterElements() >= params.getMaxClusterElements() || getNbInternalLinks() >= params.getMaxInternalLinks()
				|| getNbExternalLinks() >= params.getMaxExternalLinks()) {
			setSaturated(iValue);
		}
	}

	/**
	 * Takes in the terms and links of another cluster. The external links between the two become
	 * internal.
	 */
	public void merge(Cluster other, int iValue, ClusterBuilderAPI.ClusterParams params) {
		for (Map.Entry<String, String> element : other.elements.entrySet()) {
			addElement(element.getKey(), element.getValue());
		}
		for (LinkInfo link : other.internalLinks) {
			if (!internalLinks.contains(link)) {
				internalLinks.add(link);
			}
		}
		// Pools both external lists and re-sorts each link: if both ends are now members it is
		// internal, otherwise external. A link between the two clusters sits in both lists, and
		// contains keeps it from moving twice.
		List<LinkInfo> allExternalLinks = new ArrayList<LinkInfo>(externalLinks);
		allExternalLinks.addAll(other.externalLinks);
		externalLinks = new ArrayList<LinkInfo>();
		for (LinkInfo link : allExternalLinks) {
			List<LinkInfo> links = (elements.containsKey(link.getSourceTerm()) && elements.containsKey(link.getTargetTerm())) ? internalLinks : externalLinks;
			if (!links.contains(link)) {
				links.add(link);
			}
		}
		externalTerm2ClusterName.putAll(other.externalTerm2ClusterName);
		// Terms that just became members are no longer external.
		externalTerm2ClusterName.keySet().removeAll(elements.keySet());
		status = ClusterStatus.modified;
		// Unlike addInternalLink, merge always checks saturation.
		checkSaturation(iValue, params);
	}

	/**
	 * Records the link between a term of this cluster and a term of the other one in both.
	 */
	public void addExternalLinkToCluster(Cluster other, LinkInfo link, ClusterBuilderAPI.ClusterParams params) {
		// Each side's list is deduplicated on its own, and each status changes only if that side's
		// list grew.
		if (!externalLinks.contains(link)) {
			externalLinks.add(link);
			status = ClusterStatus.modified;
		}
		if (!other.externalLinks.contains(link)) {
			other.externalLinks.add(link);
			other.status = ClusterStatus.modified;
		}
	}

	/**
	 * Counts the links of the union of the two clusters, including the link that joins them: the
	 * external links between them become internal.
	 */
	public LinkCount countNbLinksAfterMerge(Cluster other) {
		// Counts this cluster's external links whose outer end belongs to other.
		int nbBetween = 0;
		for (LinkInfo link : externalLinks) {
			if (other.elements.containsKey(getExternalTerm(link))) {
				nbBetween++;
			}
		}
		LinkCount count = new LinkCount();
		// For example, this has 3 internal and 4 external links, other has 2 and 5, and there are
		// 2 links between them: 3+2+2+1 = 8 internal. The +1 is the joining link, which is not
		// recorded yet.
		count.nbInternalLinksInUnion = getNbInternalLinks() + other.getNbInternalLinks() + nbBetween + 1;
		// Same example: 4+5-2*2 = 5 external, since each link between the two is counted once in
		// each list.
		count.nbExternalLinksInUnion = getNbExternalLinks() + other.getNbExternalLinks() - 2 * nbBetween;
		return count;
	}

	/**
	 * The stored form; the names of the external clusters are those added with
	 * addExternalTerm2ClusterName.
	 */
	public ClusterInfo toClusterInfo() {
		// The seed is passed as both the first argument and the name, since getName returns the
		// seed.
		ClusterInfo info = new ClusterInfo(seed, getName(), saturated, threshold);
		for (Map.Entry<String, String> element : elements.entrySet()) {
			info.addTerm(element.getKey(), element.getValue());
		}
		for (LinkInfo link : internalLinks) {
			// Each link is copied into a new CoocLinkInfo carrying source, value, link count and
			// target.
			info.addInternalLink(new CoocLinkInfo(link.getSourceTerm(), link.getiValue(), link.getNbLinks(), link.getTargetTerm()));
		}
		for (LinkInfo link : externalLinks) {
			String src = link.getSourceTerm();
			String trg = link.getTargetTerm();
			// Each end is named after this cluster when it is a member, otherwise after the name
			// mapped by addExternalTerm2ClusterName, or null when none was added.
			info.addExternalLink(new CoocLinkInfo(src, link.getiValue(), link.getNbLinks(), trg),
					elements.containsKey(src) ? getName() : externalTerm2ClusterName.get(src),
					elements.containsKey(trg) ? getName() : externalTerm2ClusterName.get(trg));
		}
		return info;
	}
}
