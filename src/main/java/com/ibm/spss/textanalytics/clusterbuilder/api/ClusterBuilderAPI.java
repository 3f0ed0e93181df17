/*
 * Declares the cluster operations on a repository (build, paged read, delete by name) and the
 * value objects they exchange. ClusterParams carries the build settings with their defaults.
 * ClusterSortConfig gives the field and order of the paged read. BuildClustersResult reports how
 * many clusters a build produced.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * API for building clusters of co-occurring concepts in a repository, and for reading and deleting
 * them.
 */
public interface ClusterBuilderAPI {

	/**
	 * Deletes all the clusters of the repository.
	 */
	void delete(String repository) throws ClusterAPIException;

	/**
	 * Deletes the named clusters of the repository (all of them when the collection is null or
	 * empty).
	 */
	void delete(String repository, Collection<String> clusterNames) throws ClusterAPIException;

	/**
	 * Builds the clusters of the repository from its co-occurrence links and stores them, replacing
	 * the clusters already there.
	 */
	BuildClustersResult buildClusters(String repository, ClusterParams params) throws ClusterAPIException;

	/**
	 * A page of the stored clusters, sorted as the config asks.
	 */
	PagedResult<ClusterInfo> getClusters(String repository, ClusterSortConfig sortConfig, int pageNum, int perPage)
			throws ClusterAPIException;

	/**
	 * Cluster building parameters. Link values are compared once rescaled (co-word similarity
	 * values in 1/1000 are divided by 10).
	 */
	public static class ClusterParams {

		int iMinLinkValue = 0;
		boolean bUseDisk = false;
		Set<String> allowedTypeNames = new HashSet<String>();
		// 0 or less: all concepts
		int iNbTopConcepts = 0;
		/**
		 * Default cluster size is 3 to 10 terms, with at most 20 internal and 20 external links.
		 * Only the minimum size has a setter; the other limits are package-private fields that
		 * only code in this package can change.
		 */
		int iMinClusterElements = 3;
		int iMaxClusterElements = 10;
		int iMaxInternalLinks = 20;
		int iMaxExternalLinks = 20;

		public ClusterParams() {
		}

		public int getMinLinkValue() {
			return iMinLinkValue;
		}

		public void setMinLinkValue(int minLinkValue) {
			this.iMinLinkValue = minLinkValue;
		}

		public boolean isUseDisk() {
			return bUseDisk;
		}

		public void setUseDisk(boolean useDisk) {
			this.bUseDisk = useDisk;
		}

		/**
		 * An empty set allows every type.
		 */
		public Set<String> getAllowedTypeNames() {
			return allowedTypeNames;
		}

		public boolean addAllowedTypeName(String typeName) {
			// Returns false when the name was already present, as Set.add does.
			return allowedTypeNames.add(typeName);
		}

		public boolean isAllowedTypeName(String typeName) {
			// Tests membership only: with an empty set it returns false, so the every-type case
			// has to be checked through getAllowedTypeNames first.
			return allowedTypeNames.contains(typeName);
		}

		/**
		 * No setter exists, so the value stays 0, meaning all concepts, unless code in this
		 * package sets the field.
		 */
		public int getiNbTopConcepts() {
			return iNbTopConcepts;
		}

		public int getMinClusterElements() {
			return iMinClusterElements;
		}

		public void setMinClusterElements(int minClusterElements) {
			this.iMinClusterElements = minClusterElements;
		}

		public int getMaxClusterElements() {
			return iMaxClusterElements;
		}

		public int getMaxInternalLinks() {
			return iMaxInternalLinks;
		}

		public int getMaxExternalLinks() {
			return iMaxExternalLinks;
		}
	}

	/**
	 * Sort of the clusters read back.
	 */
	public static class ClusterSortConfig {

		/**
		 * NONE is the default sort field and names no field.
		 */
		public enum SortFieldParamValue {NONE, name, nbConcepts, nbInternalLinks, nbExternalLinks, isSaturated, threshold}
		public enum SortOrderParamValue {ascending, descending}

		SortFieldParamValue sortField = SortFieldParamValue.NONE;
		SortOrderParamValue sortOrder = SortOrderParamValue.descending;

		public ClusterSortConfig() {
		}

		public SortFieldParamValue getSortField() {
			return sortField;
		}

		public void setSortField(SortFieldParamValue sortField) {
			this.sortField = sortField;
		}

		public SortOrderParamValue getSortOrder() {
			return sortOrder;
		}

		public void setSortOrder(SortOrderParamValue sortOrder) {
			this.sortOrder = sortOrder;
		}
	}

	/**
	 * Result of a build.
	 */
	public static class BuildClustersResult {

		/**
		 * Public field with no getter.
		 */
		public int iNbClustersBuilt;

		public BuildClustersResult(int nbClustersBuilt) {
			this.iNbClustersBuilt = nbClustersBuilt;
		}
	}
}
