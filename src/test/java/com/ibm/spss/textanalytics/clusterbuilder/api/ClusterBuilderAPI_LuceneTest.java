/*
 * JUnit tests that run ClusterBuilderAPI_Lucene against an extraction repository on local disk.
 * One test builds clusters and pages through them; the others read stored clusters sorted by
 * concept count and round-trip each one through its formatted JSON. ClusterAPIException and
 * IOException are caught and printed, so only the cluster-count assertion can fail a test. The
 * read tests rely on clusters already stored at the path, such as those test_buildClusters writes,
 * and JUnit does not guarantee which test runs first.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;

import java.io.IOException;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test class for ClusterBuilderAPI
 */
public class ClusterBuilderAPI_LuceneTest {

    /**
     * Absolute local path; every test reads or writes this repository and needs it to exist.
     */
    String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/repository-public";

    /**
     * One API instance per test object; JUnit creates a new object for each test method.
     */
    ClusterBuilderAPI api;

    public ClusterBuilderAPI_LuceneTest() {
        api 
                = new ClusterBuilderAPI_Lucene();
    }

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public final void test_buildClusters() {
        // Minimum link value 20, disk-backed building and the single allowed type Unknown; the
        // top-concept count stays at the ClusterParams default.
        ClusterBuilderAPI.ClusterParams params = new ClusterBuilderAPI.ClusterParams();
        params.setMinLinkValue(20);
        params.setUseDisk(true);
        params.addAllowedTypeName("Unknown");
        try {
            ClusterBuilderAPI.BuildClustersResult result = api.buildClusters(repository, params);
            System.out.println("Number clusters built:" + result.iNbClustersBuilt);
            // The only assertion: at least one cluster must be built.
            Assert.assertTrue(result.iNbClustersBuilt > 0);
            ClusterBuilderAPI.ClusterSortConfig sortConfig = new ClusterBuilderAPI.ClusterSortConfig();
            // Sort order is left at the ClusterSortConfig default.
            sortConfig.setSortField(ClusterBuilderAPI.ClusterSortConfig.SortFieldParamValue.nbConcepts);
            int _pageNum = 1;
            int _perPage = 100;
            PagedResult<ClusterInfo> pagedResult = api.getClusters(repository, sortConfig, _pageNum, _perPage);
            List<ClusterInfo> clusters = pagedResult.getList();
            for (ClusterInfo cluster : clusters) {
                System.out.println(cluster.toJSON_Formatted());
            }
            System.out.println("Nb Clusters retrieved:" + clusters.size());
        } catch (ClusterAPIException e) {
            e.printStackTrace();
        }
    }

    @Test
    public final void test_getClusters() {
        try {
            ClusterBuilderAPI.ClusterSortConfig sortConfig = new ClusterBuilderAPI.ClusterSortConfig();
            sortConfig.setSortField(ClusterBuilderAPI.ClusterSortConfig.SortFieldParamValue.nbConcepts);
            int _pageNum = 1;
            int _perPage = 10;
            PagedResult<ClusterInfo> pagedResult = api.getClusters(repository, sortConfig, _pageNum, _perPage);
            List<ClusterInfo> clusters = pagedResult.getList();
            int i = 1;
            for (ClusterInfo cluster : clusters) {
                cluster.getInternalLinks();
                try {
                    // Rebuilding from parsed JSON checks that the formatted output carries enough
                    // data to restore the cluster, including the per-term counts printed for each
                    // internal link.
                    JSONObject obj = JSONObject.parse(cluster.toJSON_Formatted());
                    ClusterInfo info = new ClusterInfo(obj);
                    System.out.println("Cluster " + i++);
                    System.out.println(info.toJSON_Formatted());

                    for (CoocLinkInfo coocLink : info.getInternalLinks()) {
                        System.out.println(coocLink);
                        System.out.println(info.getTermNbOcc(coocLink.getSourceTerm()));
                        System.out.println(info.getTermNbOcc(coocLink.getTargetTerm()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            System.out.println("Nb Clusters:" + clusters.size());
        } catch (ClusterAPIException e) {
            e.printStackTrace();
        }

    }

    @Test
    public final void test_ExternalLinks() {
        try {
            int nbExternalLinksTested = 0;
            ClusterBuilderAPI.ClusterSortConfig sortConfig = new ClusterBuilderAPI.ClusterSortConfig();
            sortConfig.setSortField(ClusterBuilderAPI.ClusterSortConfig.SortFieldParamValue.nbConcepts);
            int _pageNum = 1;
            // A large page size so that one request covers the stored clusters, up to 10000 of
            // them.
            int _perPage = 10000;
            PagedResult<ClusterInfo> pagedResult = api.getClusters(repository, sortConfig, _pageNum, _perPage);
            List<ClusterInfo> clusters = pagedResult.getList();
            int i = 1;
            for (ClusterInfo cluster : clusters) {
                cluster.getInternalLinks();

                try {
                    JSONObject obj = JSONObject.parse(cluster.toJSON_Formatted());
                    ClusterInfo info = new ClusterInfo(obj);
                    System.out.println("Cluster " + info.getName() + " " + i++);
                    System.out.println("\t" + info.getInternalTerms());
                    boolean ensureTargetTermIsExternal = true;
                    // true is passed as ensureTargetTermIsExternal; each link returned is printed
                    // and counted.
                    for (CoocLinkInfo coocLink : info.getExternalLinks(ensureTargetTermIsExternal)) {
                        System.out.println("\t" + coocLink.getSourceTerm() + "\t" + coocLink.getTargetTerm());
                        nbExternalLinksTested++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            System.out.println("Nb Clusters:" + clusters.size());
            System.out.println(" ... having " + nbExternalLinksTested + " external links");
        } catch (ClusterAPIException e) {
            e.printStackTrace();
        }

    }

}
