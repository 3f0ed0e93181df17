/*
 * Command-line driver that maps a job name and its positional arguments onto the Lucene
 * implementations of the category, cluster, scoring and data-display APIs, and prints the result
 * as JSON or a short text. main builds one CategoryBuilderAPI_Lucene and passes it to run. run's
 * switch handles category jobs itself and hands link, scoring, cluster and document jobs to helper
 * methods that create their own API objects. Exceptions from those helpers are wrapped in
 * CategoryAPIException, so main prints them as an error object. Page and perPage default to 1 and
 * 100.
 */
package com.ibm.spss.textanalytics.example;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.spss.textanalytics.JSONable;
import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryAPIException;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategorySortConfig.SortOrderParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.SearchCategoriesConfig.SearchFieldParamValue;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.catbuilder.frequency.ConceptModelBuilder;
import com.ibm.spss.textanalytics.catbuilder.mr.prebake.PreBakedCategoryBuilder;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI;
import com.ibm.spss.textanalytics.clusterbuilder.api.ClusterBuilderAPI_Lucene;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI;
import com.ibm.spss.textanalytics.datadisplay.DataDisplayAPI_Lucene;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.linkbuilder.InclusionGraphBuilder_MR;
import com.ibm.spss.textanalytics.linkbuilder.LinkBuildContext;
import com.ibm.spss.textanalytics.linkbuilder.SemanticsGraphBuilder;
import com.ibm.spss.textanalytics.scoring.CatDocRelevanceReaderLucene;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI;
import com.ibm.spss.textanalytics.scoring.api.InteractiveScoringAPI_Lucene;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Does the web front end's part: runs one API job on a repository (the store id) and prints
 * the JSON the API returns.
 * 
 * usage: ApiExample repository job [args]
 */
public class ApiExample {

	static final String USAGE = "usage: ApiExample <repository> <job> [args]; jobs:\n"
			+ "  createStore | clear | root | get <id> | list [page perPage sortField ascending|descending]\n"
			+ "  subcats <id> [page perPage] | descriptors <id> [page perPage] | search <field> <form> [page perPage]\n"
			+ "  create <name> [parentId|\"\"] [descriptor...] | rename <id> <name> | move <id> <parentId>\n"
			+ "  code <id> <code> | genCodes [sortField] | addDescriptors <id> <descriptor...> | delete <id...>\n"
			+ "  export <file> (SPSSML v18) | import <file> [legacy]\n"
			+ "  links [type,...] | build [param=value...] | buildFromTerm <term> <type> [param=value...]\n"
			+ "  extend <id> [param=value...] | conceptModel <paramsSpssmlFile> | prebake [type...]\n"
			+ "  score <resourcesSpssmlFile> | scores <id...> | webTable <id...> | relevance <id> <docId>\n"
			+ "  buildClusters [minLinkValue minClusterElements] | clusters [page perPage sortField ascending|descending]\n"
			+ "  deleteClusters [name...] (none: all) | docs <kind> <page> <perPage> <item...> | docText <kind> <docIdx> <item...>\n"
			+ "  (kind: categories (ids), descriptors, terms, types, tlTerms or tlTypes)\n"
			+ "  (param: a CategoryParams property, e.g. strategy=FROM_DOC_FREQUENCY bUseSemantics=true allowedTypeNames=Food)";

	public static void main(String[] args) throws IOException {
		// Without both a repository and a job, prints the usage and exits with status 2.
		if (args.length < 2) {
			System.err.println(USAGE);
			System.exit(2);
		}
		try {
			// The arguments after the job become a, e.g. "repo list 2 50 name" gives a = [2, 50,
			// name].
			System.out.println(run(new CategoryBuilderAPI_Lucene(), args[0], args[1], Arrays.copyOfRange(args, 2, args.length)));
		} catch (CategoryAPIException e) {
			JSONObject error = new JSONObject();
			error.put("error", e.getMessage());
			System.out.println(error.serialize(true));
		}
	}

	static String run(CategoryBuilderAPI_Lucene api, String repo, String job, String[] a) throws CategoryAPIException, IOException {
		// A default GetCategoriesConfig shared by the listing jobs and by the jobs that list
		// categories after changing them.
		CategoryBuilderAPI.GetCategoriesConfig config = new CategoryBuilderAPI.GetCategoriesConfig();
		switch (job) {
		case "createStore":
			return json(api.createCategoryStore(repo));
		case "clear":
			return json(api.clearStore(repo));
		case "root":
			return json(api.getRootCategory(repo, config));
		case "get":
			return json(api.getCategory(repo, a[0], config));
		case "list":
			// The sort is set only when a third argument is present, and the order then defaults
			// to ascending; valueOf throws IllegalArgumentException on an unknown name.
			if (a.length > 2) {
				config.setSortField(SortFieldParamValue.valueOf(a[2]));
				config.setSortOrder(SortOrderParamValue.valueOf(a.length > 3 ? a[3] : "ascending"));
			}
			return json(api.getCategories(repo, config, page(a, 0), perPage(a, 1)));
		case "subcats":
			return json(api.getSubcategories(repo, a[0], config, page(a, 1), perPage(a, 2)));
		case "descriptors":
			return json(api.getDescriptors(repo, a[0], page(a, 1), perPage(a, 2)));
		case "search":
			CategoryBuilderAPI.SearchCategoriesConfig searchConfig = new CategoryBuilderAPI.SearchCategoriesConfig();
			searchConfig.setSearchField(SearchFieldParamValue.valueOf(a[0]));
			searchConfig.setSearchForm(a[1]);
			return json(api.searchCategories(repo, searchConfig, page(a, 2), perPage(a, 3)));
		case "create":
			// Arguments after the name and parent become descriptors; with two or fewer arguments
			// null is passed.
			List<String> descriptors = a.length > 2 ? Arrays.asList(a).subList(2, a.length) : null;
			return json(api.createCategory(repo, a[0], a.length > 1 ? a[1] : null, null, null, null, descriptors));
		case "rename":
			return json(api.renameCategory(repo, a[0], a[1], null, null));
		case "move":
			return json(api.moveCategories(repo, Collections.singletonList(a[0]), Collections.singletonList(a[1])));
		case "code":
			return json(api.setCategoryCode(repo, a[0], a[1]));
		case "genCodes":
			CategoryBuilderAPI.CategorySortConfig sortConfig = new CategoryBuilderAPI.CategorySortConfig();
			sortConfig.setSortField(SortFieldParamValue.valueOf(a.length > 0 ? a[0] : "name"));
			sortConfig.setSortOrder(SortOrderParamValue.ascending);
			api.autogenerateCategoryCodes(repo, sortConfig);
			// After regenerating codes, returns the first 100 categories so the new codes show.
			return json(api.getCategories(repo, config, 1, 100));
		case "addDescriptors":
			return json(api.addDescriptors(repo, a[0], Arrays.asList(a).subList(1, a.length)));
		case "delete":
			api.delete(repo, Arrays.asList(a));
			// After deleting, returns the root category so the result of the deletion shows.
			return json(api.getRootCategory(repo, config));
		case "export":
			CategoryBuilderAPI.ExportCategoriesConfig exportConfig = new CategoryBuilderAPI.ExportCategoriesConfig();
			exportConfig.setSPSSMLVersion(CategoryBuilderAPI.ExportCategoriesConfig.SPSSMLVersion.v18);
			exportConfig.setTermModel(CategoryBuilderAPI.ExportCategoriesConfig.TermModel.NONE);
			String spssml = api.exportCategories(repo, exportConfig, null, 1, 10000);
			// The exported SPSSML is written to the file in UTF-8 and also returned for printing.
			Files.write(new File(a[0]).toPath(), spssml.getBytes(StandardCharsets.UTF_8));
			return spssml;
		case "import":
			CategoryBuilderAPI.ImportCategoriesConfig importConfig = new CategoryBuilderAPI.ImportCategoriesConfig();
			importConfig.setLegacyFormat(a.length > 1 && a[1].equals("legacy"));
			String text = new String(Files.readAllBytes(new File(a[0]).toPath()), StandardCharsets.UTF_8);
			return json(api.importCategories(repo, importConfig, text));
		case "build":
			// Prints the build result's JSON, then the first 100 categories of the store.
			return api.buildCategories(repo, params(a, 0)).toJSON() + "\n" + json(api.getCategories(repo, config, 1, 100));
		case "buildFromTerm":
			// The term and type come before the param=value pairs, so params start at index 2.
			return json(api.buildCategories(repo, params(a, 2), a[0], a[1]));
		case "extend":
			return json(api.extendCategories(repo, params(a, 1), new ArrayList<String>(Arrays.asList(a[0]))));
		case "links":
		case "conceptModel":
		case "prebake":
			// The helpers throw plain Exception; wrapping keeps run's throws clause narrow and
			// lets main print the message as JSON.
			try {
				return buildJob(repo, job, a);
			} catch (Exception e) {
				throw new CategoryAPIException(e);
			}
		case "score":
		case "scores":
		case "webTable":
		case "relevance":
			try {
				return scoringJob(repo, job, a);
			} catch (Exception e) {
				throw new CategoryAPIException(e);
			}
		case "buildClusters":
		case "clusters":
		case "deleteClusters":
		case "docs":
		case "docText":
			try {
				return clusterOrDocsJob(repo, job, a);
			} catch (Exception e) {
				throw new CategoryAPIException(e);
			}
		default:
			// An unknown job returns the usage text instead of failing.
			return USAGE;
		}
	}

	/** Clusters (built from the co-occurrence links, listed, deleted) and the documents of a selection with highlighted text */
	static String clusterOrDocsJob(String repo, String job, String[] a) throws Exception {
		ClusterBuilderAPI_Lucene clusters = new ClusterBuilderAPI_Lucene();
		if (job.equals("buildClusters")) {
			ClusterBuilderAPI.ClusterParams params = new ClusterBuilderAPI.ClusterParams();
			// Defaults to a minimum link value of 0 and a minimum of 3 elements.
			params.setMinLinkValue(a.length > 0 ? Integer.parseInt(a[0]) : 0);
			params.setMinClusterElements(a.length > 1 ? Integer.parseInt(a[1]) : 3);
			return "clusters built: " + clusters.buildClusters(repo, params).iNbClustersBuilt;
		} else if (job.equals("clusters")) {
			ClusterBuilderAPI.ClusterSortConfig sortConfig = new ClusterBuilderAPI.ClusterSortConfig();
			if (a.length > 2) {
				sortConfig.setSortField(ClusterBuilderAPI.ClusterSortConfig.SortFieldParamValue.valueOf(a[2]));
				sortConfig.setSortOrder(ClusterBuilderAPI.ClusterSortConfig.SortOrderParamValue.valueOf(a.length > 3 ? a[3] : "ascending"));
			}
			return json(clusters.getClusters(repo, sortConfig, page(a, 0), perPage(a, 1)));
		} else if (job.equals("deleteClusters")) {
			clusters.delete(repo, Arrays.asList(a));
			return "clusters deleted";
		}
		DataDisplayAPI_Lucene display = new DataDisplayAPI_Lucene(repo);
		// Items start after kind, page and perPage for docs (index 3), or after kind and docIdx
		// for docText (index 2), e.g. "docs terms 1 20 apple pear" gives [apple, pear].
		List<String> items = Arrays.asList(a).subList(job.equals("docs") ? 3 : 2, a.length);
		if (job.equals("docText")) {
			int docIdx = Integer.parseInt(a[1]);
			// Any kind not listed, including a misspelled one, falls to the tlTypes variant.
			switch (a[0]) {
			case "categories": return display.getDocumentTextForCategories(repo, items, docIdx);
			case "descriptors": return display.getDocumentTextForDescriptors(repo, items, docIdx);
			case "terms": return display.getDocumentTextForTerms(repo, items, docIdx);
			case "types": return display.getDocumentTextForTypes(repo, items, docIdx);
			case "tlTerms": return display.getDocumentTextForTLTerms(repo, items, docIdx);
			default: return display.getDocumentTextForTLTypes(repo, items, docIdx);
			}
		}
		DataDisplayAPI.DataDisplayConfig config = new DataDisplayAPI.DataDisplayConfig();
		int pageNum = Integer.parseInt(a[1]), perPage = Integer.parseInt(a[2]);
		// The extraction reader is opened only for docs, because the categories and descriptors
		// queries need its lead-term reader; finally closes it even when a query throws.
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repo);
		reader.open();
		try {
			switch (a[0]) {
			case "categories": return json(display.getMatchingDocInfoForCategories(repo, config, items, pageNum, perPage, reader.getLeadTermReader()));
			case "descriptors": return json(display.getMatchingDocInfoForDescriptors(repo, config, null, items, pageNum, perPage, reader.getLeadTermReader()));
			case "terms": return json(display.getMatchingDocInfoForTerms(repo, config, items, pageNum, perPage));
			case "types": return json(display.getMatchingDocInfoForTypes(repo, config, items, pageNum, perPage));
			case "tlTerms": return json(display.getMatchingDocInfoForTLTerms(repo, config, items, pageNum, perPage));
			default: return json(display.getMatchingDocInfoForTLTypes(repo, config, items, pageNum, perPage));
			}
		} finally {
			reader.close();
		}
	}

	/** Interactive scoring: categories of the store scored into docMatch (with relevance), score trees, web table, relevance rank */
	static String scoringJob(String repo, String job, String[] a) throws Exception {
		InteractiveScoringAPI_Lucene scoring = new InteractiveScoringAPI_Lucene(repo);
		if (job.equals("score")) {
			InteractiveScoringAPI.ScoreConfig scoreConfig = new InteractiveScoringAPI.ScoreConfig();
			scoreConfig.setCalculateRelevance(true);
			// Reads the resources SPSSML file as UTF-8 and scores with relevance calculation
			// turned on.
			return scoring.scoreCategories(repo, scoreConfig, new String(Files.readAllBytes(new File(a[0]).toPath()), StandardCharsets.UTF_8)).toJSON();
		} else if (job.equals("scores")) {
			return json(scoring.getCategoryScoresFromIds(repo, Arrays.asList(a)));
		} else if (job.equals("webTable")) {
			return json(scoring.getCategoryWebInfoForCategories(repo, new InteractiveScoringAPI.CategoryWebTableSortConfig(), Arrays.asList(a), 1, 100));
		}
		CatDocRelevanceReaderLucene relevance = new CatDocRelevanceReaderLucene(repo);
		relevance.open();
		// a[0] is the category id and a[1] the document id.
		String rank = relevance.getRelevance(a[0], a[1]);
		relevance.close();
		return "relevance of " + a[1] + " in " + a[0] + ": " + rank;
	}

	/** The link store, the concept model and the pre-baked categories, which the host builds beside the API. */
	static String buildJob(String repo, String job, String[] a) throws Exception {
		if (job.equals("links")) { // inclusion links (HAS_SPE), then the semantic ones added to the same store
			LinkBuildContext context = new LinkBuildContext(repo, Language.en);
			// Type names come comma-separated in one argument, default "Unknown", and are added to
			// the context's allowed types.
			context.getParams().getAllowedTypeNames().addAll(Arrays.asList((a.length > 0 ? a[0] : "Unknown").split(",")));
			// This is a static field, so it stays set for every later InclusionGraphBuilder_MR in
			// the same JVM.
			InclusionGraphBuilder_MR.WRITE_LINKS = true;
			new InclusionGraphBuilder_MR(context).testMapReduceWithExtraction(repo, "link");
			new SemanticsGraphBuilder(context, true).loadAndRun(Language.en);
			return "links built";
		} else if (job.equals("conceptModel")) {
			ByteArrayOutputStream spssml = new ByteArrayOutputStream();
			// Reads the parameter SPSSML from the file and collects the output in memory, decoded
			// as UTF-8 below.
			new ConceptModelBuilder(repo).build(new FileInputStream(a[0]), spssml);
			return spssml.toString("UTF-8");
		}
		// Builds the pre-baked categories once, then reports the maximum for each type argument
		// with shared descriptors allowed; with no types it only builds and returns an empty
		// string.
		PreBakedCategoryBuilder builder = new PreBakedCategoryBuilder(repo);
		builder.build();
		StringBuilder maxCategories = new StringBuilder();
		for (String type : a) {
			CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
			params.addAllowedTypeName(type);
			params.setAllowSharedDescriptors(true);
			maxCategories.append("max categories of type " + type + ": " + builder.getMaxCategories(params) + "\n");
		}
		return maxCategories.toString();
	}

	/** CategoryParams from param=value arguments */
	static CategoryBuilderAPI.CategoryParams params(String[] a, int from) {
		Properties properties = new Properties();
		for (int i = from; i < a.length; i++) {
			// Splits at the first '=', so "a=b=c" gives key a and value b=c; an argument without
			// '=' gives indexOf -1 and substring throws StringIndexOutOfBoundsException.
			properties.setProperty(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
		}
		return new CategoryBuilderAPI.CategoryParams(properties);
	}

	static int page(String[] a, int i) {
		// A non-numeric argument throws NumberFormatException rather than falling back to the
		// default.
		return a.length > i ? Integer.parseInt(a[i]) : 1;
	}

	static int perPage(String[] a, int i) {
		return a.length > i ? Integer.parseInt(a[i]) : 100;
	}

	/**
	 * null prints as "null", and CategoryInfo and PagedResult use their own JSON forms; anything
	 * else must be a List of JSONable, or the casts throw ClassCastException.
	 */
	static String json(Object result) throws IOException {
		if (result == null) {
			return "null";
		}
		if (result instanceof CategoryInfo) {
			return ((CategoryInfo) result).toJSON_Formatted();
		}
		if (result instanceof PagedResult) {
			return ((JSONObject) ((PagedResult<?>) result).toJSONObject()).serialize(true);
		}
		JSONArray array = new JSONArray();
		for (Object item : (List<?>) result) {
			array.add(((JSONable) item).toJSONObject());
		}
		return array.serialize(true);
	}
}
