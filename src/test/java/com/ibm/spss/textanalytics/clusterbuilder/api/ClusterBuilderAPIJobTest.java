/*
 * Builds a five-document repository of food and drink terms and checks cluster building on it
 * through the Lucene cluster API. writeRepository fills the extraction and TLA indexes, closes
 * both writers and then runs the storage update. Every test here calls it before building, and
 * DataDisplayAPIJobTest reuses it. The TemporaryFolder rule gives each test a fresh folder, so
 * clusters from one test never reach another. Listings take a page number counted from 1 and then
 * a page size: page 2 of size 1 over two clusters holds only the second one.
 */
package com.ibm.spss.textanalytics.clusterbuilder.api;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageUpdaterLucene;
import com.ibm.spss.textanalytics.XtrResultStorageUpdater;
import com.ibm.spss.textanalytics.catbuilder.CoocLinkInfo;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterBuildContext;
import com.ibm.spss.textanalytics.clusterbuilder.ClusterInfo;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI.ClusterSortConfig;
import com.ibm.spss.textanalytics.clusterbuilder.mr.BuildClusters_MR_V1;
import com.ibm.spss.textanalytics.extractor.ExtractionWriterLucene;
import com.ibm.spss.textanalytics.extractor.XtrRecord;
import com.ibm.spss.textanalytics.extractor.XtrRecordApi;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.ibm.spss.textanalytics.synorules.SynoRulesManager;
import com.ibm.spss.textanalytics.tla.TLARecord;
import com.ibm.spss.textanalytics.tla.TLAWriterLucene;
import com.qualara.rosetta.spssml.SPSSMLRawBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Builds the clusters of a small extraction repository (the co-occurrence links computed on the
 * way), lists them paged and sorted, and deletes them.
 */
public class ClusterBuilderAPIJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * pizza, cheese and tomato share documents 0 and 1, beer, wine and glass share 2 and 3, and
	 * document 4 has pizza with beer; on these texts the tests expect two clusters, named cheese
	 * and beer.
	 */
	static final String[] TEXTS = { "pizza with cheese and tomato", "cheese, tomato, pizza", "beer and wine in a glass",
			"a glass of wine or beer", "pizza and beer" };

	public static void writeRepository(String repository) throws Exception {
		ExtractionWriterLucene writer = new ExtractionWriterLucene();
		writer.setStoragePath(repository);
		writer.open();
		TLAWriterLucene tlaWriter = new TLAWriterLucene();
		tlaWriter.setStoragePath(repository);
		tlaWriter.open();
		for (int doc = 0; doc < TEXTS.length; doc++) {
			List<XtrRecordApi> records = new ArrayList<XtrRecordApi>();
			for (String term : Arrays.asList("pizza", "cheese", "tomato", "beer", "wine", "glass")) {
				// indexOf finds only the first, case-sensitive occurrence, so each term gives at
				// most one record per document; in text 0 "cheese" starts at 11 and ends at 17,
				// passed on as the strings "11" and "17".
				int begin = TEXTS[doc].indexOf(term);
				if (begin >= 0) {
					XtrRecord record = new XtrRecord();
					record.init(term, "" + begin, "" + (begin + term.length()), "en", "1", "Unknown", null, "0");
					records.add(record);
				}
			}
			// One result object carries the same records to both writers, and the TLA writer also
			// gets an empty list of TLA records.
			XtrResultStorageUpdater result = new XtrResultStorageUpdater();
			result.setXtrRecord(records);
			// Document ids are the index of the text as a string, "0" to "4".
			writer.indexOneDoc(result, Integer.toString(doc), TEXTS[doc]);
			result.setXtrRecord(records);
			result.setTLARecord(new ArrayList<TLARecord>());
			tlaWriter.indexOneDoc(result, Integer.toString(doc), TEXTS[doc]);
		}
		// Both writers are closed before the storage update, which builds the lead term indexes
		// from what they wrote.
		writer.close();
		tlaWriter.close();
		// The normalizer gets no word links and the rules come from an empty SPSSML bean, so no
		// synonym group is given to the update.
		TermNormalizer termNormalizer = new TermNormalizer(new Dictionary(Language.en));
		termNormalizer.load(Collections.<WordLink>emptyList());
		SynoRulesManager synoRulesManager = new SynoRulesManager();
		synoRulesManager.initFromSPSSML(new SPSSMLRawBean(), termNormalizer);
		new StorageUpdaterLucene().updateStorage(repository, synoRulesManager);
	}

	/**
	 * Keeps the page's order, so a name-sorted page gives its names in that order.
	 */
	static List<String> names(PagedResult<ClusterInfo> page) {
		List<String> names = new ArrayList<String>();
		for (ClusterInfo cluster : page.getList()) {
			names.add(cluster.getName());
		}
		return names;
	}

	@Test
	public void testBuildListAndDeleteClusters() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		writeRepository(repository);
		ClusterBuilderAPI api = new ClusterBuilderAPI_Lucene();
		// Default parameters give two clusters on these five texts.
		ClusterBuilderAPI.BuildClustersResult result = api.buildClusters(repository, new ClusterBuilderAPI.ClusterParams());
		Assert.assertEquals(2, result.iNbClustersBuilt);

		ClusterSortConfig byName = new ClusterSortConfig();
		byName.setSortField(ClusterSortConfig.SortFieldParamValue.name);
		byName.setSortOrder(ClusterSortConfig.SortOrderParamValue.ascending);
		// Ascending by name, the clusters are beer then cheese; page 2 with one element per page
		// therefore holds cheese alone, while the total still counts both.
		PagedResult<ClusterInfo> page = api.getClusters(repository, byName, 2, 1);
		Assert.assertEquals(2, page.getTotalElem());
		Assert.assertEquals(1, page.getList().size());
		ClusterInfo cheese = page.getList().get(0);
		Assert.assertEquals("cheese", cheese.getName());
		// Compared as sets, since the order of the internal terms is not checked.
		Assert.assertEquals(new TreeSet<String>(Arrays.asList("cheese", "pizza", "tomato")), new TreeSet<String>(cheese.getInternalTerms()));
		// tomato occurs once in each of documents 0 and 1, hence 2.
		Assert.assertEquals(2, cheese.getTermNbOcc("tomato"));
		// Parsing the JSON back into a ClusterInfo and writing it out again must give the same
		// string.
		Assert.assertEquals(cheese.toJSON(), new ClusterInfo(com.ibm.json.java.JSONObject.parse(cheese.toJSON())).toJSON());

		ClusterSortConfig bySize = new ClusterSortConfig();
		bySize.setSortField(ClusterSortConfig.SortFieldParamValue.nbConcepts);
		// Only the default sort order is used here; the check is that both clusters fit on page 1
		// of size 10.
		Assert.assertEquals(2, api.getClusters(repository, bySize, 1, 10).getList().size());

		// Deleting by name removes only cheese; the later call with no names removes the clusters
		// that remain.
		api.delete(repository, Arrays.asList("cheese"));
		Assert.assertEquals(Arrays.asList("beer"), names(api.getClusters(repository, byName, 1, 10)));
		api.delete(repository);
		PagedResult<ClusterInfo> empty = api.getClusters(repository, byName, 1, 10);
		Assert.assertEquals(0, empty.getTotalElem());
		Assert.assertTrue(empty.getList().isEmpty());
	}

	@Test
	public void testRefusedBuildKeepsTheClusters() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		writeRepository(repository);
		ClusterBuilderAPI api = new ClusterBuilderAPI_Lucene();
		api.buildClusters(repository, new ClusterBuilderAPI.ClusterParams());
		ClusterBuilderAPI.ClusterParams tooMany = new ClusterBuilderAPI.ClusterParams();
		// One over the limit makes buildClusters throw ClusterAPIException, and the clusters of
		// the first build are left in place.
		tooMany.iNbTopConcepts = ClusterBuilderAPI_Lucene.MAX_TOP_CONCEPTS + 1;
		try {
			api.buildClusters(repository, tooMany);
			Assert.fail("built with too many top concepts");
		} catch (ClusterAPIException e) {
			// refused
		}
		// The two clusters of the first build are still listed after the refusal, and asking a
		// second time gives the same count.
		Assert.assertEquals(2, api.getClusters(repository, new ClusterSortConfig(), 1, 10).getTotalElem());
		Assert.assertEquals(2, api.getClusters(repository, new ClusterSortConfig(), 1, 10).getTotalElem());
	}

	@Test
	public void testFullClusterIsSaturatedAndLinksToTheOthers() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		writeRepository(repository);
		ClusterBuilderAPI api = new ClusterBuilderAPI_Lucene();
		ClusterBuilderAPI.ClusterParams params = new ClusterBuilderAPI.ClusterParams();
		// With at most two elements and at least one per cluster, the terms split into four
		// clusters.
		params.iMaxClusterElements = 2;
		params.iMinClusterElements = 1;
		Assert.assertEquals(4, api.buildClusters(repository, params).iNbClustersBuilt);
		ClusterSortConfig bySaturation = new ClusterSortConfig();
		bySaturation.setSortField(ClusterSortConfig.SortFieldParamValue.isSaturated);
		ClusterInfo cheese = api.getClusters(repository, bySaturation, 2, 1).getList().get(0); // saturated first, names descending
		// cheese-tomato (co-word 1000, rescaled 100) filled it; cheese-pizza and pizza-tomato stay outside
		Assert.assertEquals("cheese", cheese.getName());
		Assert.assertTrue(cheese.isSaturated());
		Assert.assertEquals(100, cheese.getThreshold());
		// Both links left outside, cheese-pizza and pizza-tomato, reach the cluster named pizza,
		// so that name comes once per link.
		Assert.assertEquals(Arrays.asList("pizza", "pizza"), new ArrayList<String>(cheese.getExternalLinkTargetClusterNames()));
		// Every external link returned for true points at the term pizza.
		for (CoocLinkInfo link : cheese.getExternalLinks(true)) {
			Assert.assertEquals("pizza", link.getTargetTerm());
		}
	}

	@Test
	public void testMRClusterBuilderSeedsAClusterPerCoocLink() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		writeRepository(repository);
		// Only the input records of the map-reduce builder are built here, from the repository and
		// default parameters.
		List<String> records = new BuildClusters_MR_V1(new ClusterBuildContext(repository, new ClusterBuilderAPI.ClusterParams()))
				.buildInputRecords();
		// each link gives one cluster record and one link record per endpoint
		int nbClusters = 0;
		// Cluster records are told apart by their trailing tab and CLS.
		for (String record : records) {
			if (record.endsWith("\tCLS"))
				nbClusters++;
		}
		Assert.assertTrue(records.toString(), nbClusters > 0);
		// Under the one-plus-two rule above, 4 cluster records would mean 12 records in all; the
		// record list is the failure message.
		Assert.assertEquals(records.toString(), 3 * nbClusters, records.size());
	}
}
