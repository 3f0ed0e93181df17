/*
 * Builds one category tree per top term and serializes it as a tab-separated record for later
 * stages. buildInputRecords collects candidate top terms, either type patterns from the TLA index
 * or lead terms from the extraction index. Candidates are filtered by allowed type, by
 * user-descriptor use and by top-ness under the configured link types. map builds each tree,
 * optionally generalizes and rebuilds it, and keys the record by a descriptor count so
 * BY_DESCENDING_SIZE orders larger categories first; reduce passes records through. The context
 * supplies params and link readers, which each step opens and closes itself, while
 * hasPrefTopReader belongs to the caller.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.category.DescriptorParseException;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;
import com.ibm.spss.textanalytics.utils.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class BuildCategories_MR extends AbstractMRSimulator {

	static String VALUE_SEP = ",";
	static String FS = "\t";
	static boolean DEBUG = false;

	/**
	 * Five tab-separated fields in fixed order: key, term, type, descriptor count and serialized
	 * tree; the getters and setters address them by index.
	 */
	public static class BuildCategoriesRecord {

		static final int NB_FIELDS = 5;

		enum RecordType { NODE, MESSAGE };

		protected String [] fields = new String[NB_FIELDS];

		/**
		 * Every field starts as an empty string so a fresh record still serializes to five fields,
		 * e.g. a record with only term and type set gives "\tterm\ttype\t\t".
		 */
		BuildCategoriesRecord() {
			for (int i = 0; i < NB_FIELDS; i++) {
				fields[i] = "";
			}
		}

		public BuildCategoriesRecord(String record) {
			// The limit of NB_FIELDS keeps any tab inside the last field, the tree, unsplit, and
			// trailing empty fields are kept; a line with fewer tabs gives a shorter array, and
			// getters past its end throw.
			this.fields = record.split("\t", NB_FIELDS);
		}

		public String getKey() {
			return fields[0];
		}
		public void setKey(String key) {
			fields[0] = key;
		}
		public String getTerm() {
			return fields[1];
		}
		public String setTerm(String word) {
			fields[1] = word;
			return word;
		}
		public String getType() {
			return fields[2];
		}
		public String setType(String type) {
			fields[2] = type;
			return type;
		}
		public int getNbDescR() {
			// Throws NumberFormatException on the empty value left by the default constructor, so
			// it only works once setNbDescR or an earlier stage has filled the field.
			return Integer.parseInt(fields[3]);
		}
		public String setNbDescR(int nbDescR) {
			return fields[3] = Integer.toString(nbDescR);
		}
		public String getCategoryTree() {
			return fields[4];
		}
		public String setCategoryTree(String cat) {
			fields[4] = cat;
			return cat;
		}
		public String toRecordString() {
			return StringUtil.join(fields, FS);
		}



	}

	private CategoryBuildTools categoryBuildTools = null;
	private CategoryBuilderAPI.CategoryParams params = null;
	private boolean buildFinalCats = false;		// do we build full (generalized) categories (true), or abbreviated ones (false)
	private EnumSet<LinkType> linkTypes = null;
	private LinkReader hasPrefTopReader = null;
	private String repository;

	/**
	 * Orders records by their key parsed as an integer, largest first; a non-numeric key, such as
	 * the empty key of an input record, makes compare throw NumberFormatException.
	 */
	public static Comparator<String> BY_DESCENDING_SIZE = new Comparator<String>() {
		public int compare(String object1, String object2) {
			BuildCategoriesRecord r1 = new BuildCategoriesRecord(object1);
			BuildCategoriesRecord r2 = new BuildCategoriesRecord(object2);

			int i1 = Integer.parseInt(r1.getKey());
			int i2 = Integer.parseInt(r2.getKey());

			return i2 - i1;
		}
	};

	public BuildCategories_MR(CategoryBuildContext context) throws StorageException {
		this.categoryBuildTools = new CategoryBuildTools(context);
		this.repository = context.getRepository();
		this.params = categoryBuildTools.getContext().getParams();
		this.setSortComparator(BY_DESCENDING_SIZE);
		setLinkTypes(params);
	}

	/**
	 * Adds a reader that is handed to the tree builder for every term; the assert requires shared
	 * descriptors to be off, and the caller owns the reader's lifetime while map only makes sure
	 * it is open.
	 */
	public BuildCategories_MR(CategoryBuildContext context, LinkReader hasPrefTopReader) throws StorageException {

		this(context);
		assert(!params.isAllowSharedDescriptors());
		this.hasPrefTopReader = hasPrefTopReader;

	}

	public boolean isBuildFinalCats() {
		return buildFinalCats;
	}

	public void setBuildFinalCats(boolean buildFinalCats) {
		this.buildFinalCats = buildFinalCats;
	}

	/**
	 * Inclusion on gives HAS_SPE, plus HAS_SPE_SEM with semantics; inclusion off gives only
	 * HAS_SPE_SEM.
	 */
	private void setLinkTypes(CategoryBuilderAPI.CategoryParams params) {
		if (params.inclusionAlgorithm()) {
			linkTypes = EnumSet.of(LinkType.HAS_SPE);
			if (params.semanticsAlgorithm()) {
				linkTypes.add(LinkType.HAS_SPE_SEM);
			}
		} else {
			linkTypes = EnumSet.of(LinkType.HAS_SPE_SEM);
		}
	}

	@Override
	public List<String> buildInputRecords() {
		if (params.usePatterns()) {
			return buildInputRecordsTLs();
		} else {
			return buildInputRecordsTerms();
		}
	}

	/**
	 * Emits one record per most generic term of the TL link reader, typed "SLOT_TERM", with no
	 * type, user-descriptor or top-ness filtering and no key.
	 */
	private List<String> buildInputRecordsTLs_newStyle() {
		List<String> records = new ArrayList<String>();

		categoryBuildTools.getContext().openTLLinkReader();
		Iterator<String> mostGenericIter = categoryBuildTools.getContext().getTLLinkReader().getMostGenericTerms();
		while (mostGenericIter.hasNext()) {
			String slotTerm = mostGenericIter.next();
			BuildCategoriesRecord r = new BuildCategoriesRecord();
			r.setTerm(slotTerm);
			r.setType("SLOT_TERM");
			records.add(r.toRecordString());
		}

		categoryBuildTools.getContext().closeTLLinkReader();

		return records;

	}


	public static final boolean TL_TL_LINKS_INCLUDE_CONCEPT_TL_LINKS = false;

	private List<String> buildInputRecordsTLs_oldStyle() {
		List<String> records = new ArrayList<String>();

		CategoryBuildContext context = categoryBuildTools.getContext();
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSearchKind(TopMostFreqConfig.SearchKind.TERM);
		config.setSortOrder(TopMostFreqConfig.SortOrder.DESCENDING);
		config.setSortKind(TopMostFreqConfig.SortKind.NONE);

		// Only page 1 is read, so at most 10,000,000 patterns are considered.
		int maxPerPage = 10000000;
		int pageNum = 1;
		boolean filterTypesByConfig = true;

		// restrict the TLA search to the allowed type patterns
		for (String typePattern: params.getAllowedTypeNames()) {
			// Each allowed name must be two parts without "<" joined by "_+_", e.g. "A_+_B"; the
			// check runs only with assertions enabled.
			assert(typePattern.matches("[^<]+_\\+_[^<]+"));
			config.addTypePattern(typePattern);
		}

		context.openTLLinkReader();

		TLAReaderLucene tlaReader = new TLAReaderLucene();
		try {
			tlaReader.setStoragePath(repository);
			tlaReader.open();
			try {

			PagedResult<TLAInfo> tlas = tlaReader.getTopMostFreq(config, maxPerPage, pageNum);

			Iterator<TLAInfo> it = tlas.getList().iterator();
			while (it.hasNext()) {
				TLAInfo info = it.next();

				String fancyTermPattern = info.getFancyTermPattern();
				String typePattern = info.getTypePattern();

				// types are already filtered by the config when filterTypesByConfig is set
				if (!filterTypesByConfig && !params.isAllowedTypeName(typePattern)) continue;

				// Unless shared descriptors are allowed, a pattern already used as a user
				// descriptor is not offered as a top term.
				if (!params.isAllowSharedDescriptors() && context.getUserDescriptorManager().isUserDescriptor(fancyTermPattern)) continue;

				boolean isTopTerm = context.getTLLinkReader().isTop(fancyTermPattern, linkTypes);

				if (!isTopTerm) continue;

				BuildCategoriesRecord r = new BuildCategoriesRecord();
				r.setTerm(fancyTermPattern);
				r.setType(typePattern);
				records.add(r.toRecordString());


			}
			context.closeTLLinkReader();
			} finally {
				tlaReader.close();
			}

		} catch (StorageException e) {
			// Storage failures surface unchecked, so buildInputRecords declares no checked
			// exception.
			throw new IllegalStateException(e);
		}

		return records;
	}

	private List<String> buildInputRecordsTLs() {
		return buildInputRecordsTLs_oldStyle();
	}

	private List<String> buildInputRecordsTerms() {
		List<String> records = new ArrayList<String>();

		int cnt = 0;
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		try {	
			extractionReader.setStoragePath(repository);
			extractionReader.open();
			try {
			Iterator<TermInfo> ltIter = extractionReader.getLeadTermInfos(); 
			categoryBuildTools.getContext().openTermLinkReader();
			while (ltIter.hasNext()) {
				TermInfo info = ltIter.next();
				// Terms with no document occurrences are dropped before any type or link lookup.
				if (info.getDocFreq() <= 0) continue;
				BuildCategoriesRecord r = new BuildCategoriesRecord();

				String term = info.getForm();
				String type = info.getType();

				if (!params.isAllowedTypeName(type)) continue;
				if (!params.isAllowSharedDescriptors() && categoryBuildTools.getContext().getUserDescriptorManager().isUserDescriptor(term)) continue;

				boolean isTopTerm = categoryBuildTools.getContext().getTermLinkReader().isTop(term, linkTypes);

				if (!isTopTerm) continue;

				r.setTerm(term);
				r.setType(type);

				records.add(r.toRecordString());

				// With cnt starting at 0, a line prints at the 1st, 10001st, 20001st record and so
				// on; the 75000 cap is tested only at those points, so the loop ends after the
				// 80001st record.
				if (DEBUG) {
					if (cnt++ % 10000 != 0) {continue;}
					System.out.println((cnt-1) + " input records built");
					if (cnt >= 75000) {break;}
				}
			}
			categoryBuildTools.getContext().closeTermLinkReader();
			} finally {
				extractionReader.close();
			}

		} catch (StorageException e) {
			throw new IllegalStateException(e);
		} 
		return records;
	}

	/**
	 * Map stage of Map/Reduce process to build categories from a condensed form of the TermLink extractions.
	 * @param inputRecords The input records, each holding at least a term and its type
	 * @return list of output records (also as delimited strings) of the form: 
	 * 	"key", "Term", "TermType", "#Descriptors", "categorytree serialized to JSON"
	 */
	@Override
	public List<String> map(List<String> inputRecords) {
		List<String> outputRecords = new ArrayList<String>();

		if (params.usePatterns()) {
			categoryBuildTools.getContext().openTLLinkReader();
		} else { 
			categoryBuildTools.getContext().openTermLinkReader();
		}
		if (hasPrefTopReader != null) {
			try {
				hasPrefTopReader.ensureOpen();	// opened and closed by the caller
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		int cnt = 0;
		int maxNbDesc = 0;
		try {

			for (String record: inputRecords) {
				BuildCategoriesRecord r = new BuildCategoriesRecord(record); 
				String term = r.getTerm();
				String termType = r.getType();

				boolean isTopTerm = true;  
				// (input records are pretested to be top terms)


				if (isTopTerm) {

					// A null tree means nothing could be built for this term, and the record is
					// dropped.
					Category_MR cat = categoryBuildTools.buildInitialCategoryTree(term, termType, null, hasPrefTopReader);
					if (cat == null) continue;
					// Counted before generalization because, with star generalization on, this
					// count becomes the sort key.
					int nbDescriptorsR_beforeGeneralize = cat.calculateNbDescriptorsR();

					// only build final cats if instructed
					int nbTermsGeneralized = 0;
					// When buildFinalCats is false the tree stays as first built and
					// nbTermsGeneralized stays 0.
					if (buildFinalCats) {

						if (params.isGeneralizeWStar()) {
							nbTermsGeneralized = categoryBuildTools.generalize(cat);
							cat.setNbDescriptorsGenR(nbTermsGeneralized);
						}

						cat = categoryBuildTools.reBuildCategoryTreeAfterBuild(cat);
					}

					int nbDescriptorsR = cat.calculateNbDescriptorsR();
					String key = Integer.toString(nbDescriptorsR);
					// With star generalization, the minimum size is ignored and any tree with at
					// least one descriptor is kept, keyed by its count before generalization, e.g.
					// 4 descriptors growing to 6 give key "4" and count 6. If showOnlyGeneralized
					// is set while buildFinalCats is false, every tree is dropped here, since
					// nothing was generalized.
					if (params.isGeneralizeWStar()) {
						if (nbTermsGeneralized == 0 && params.isShowOnlyGeneralized()) continue;
						if (nbDescriptorsR < 1) {continue;}
						key = Integer.toString(nbDescriptorsR_beforeGeneralize);
					} else {
						// Here the key equals the final descriptor count, and trees below
						// getMinElementsPerCat are dropped.
						if (nbDescriptorsR < params.getMinElementsPerCat()) continue;
					}



					r.setKey(key);
					r.setNbDescR(nbDescriptorsR);
					String serializedCategory = cat.toJSON(); 
					// A tree that serializes to an empty string produces no output record.
					if (!serializedCategory.isEmpty()) {
						r.setCategoryTree(serializedCategory);
						outputRecords.add(r.toRecordString());     // add the record to the output. 

						if (DEBUG) {
							if (cnt++ % 1000 == 0) {}
							if (nbDescriptorsR > maxNbDesc) {
								maxNbDesc = nbDescriptorsR;
							}
						}


					}

				}

			}

			if (params.usePatterns()) {
				categoryBuildTools.getContext().closeTLLinkReader();
			} else { 
				categoryBuildTools.getContext().closeTermLinkReader();
			}

		} catch (StorageException e) {
			throw new IllegalStateException(e);
		} catch (CategoryBuilderException e) {
			throw new IllegalStateException(e);
		} catch (DescriptorParseException e) {
			throw new IllegalStateException(e);
		}
		return outputRecords;
	}


	@Override
	public boolean reduce(List<String> records, List<String> outputRecords) {
		boolean reduced = false;

		outputRecords.addAll(records);
		return reduced;
	}



	/**
	 * Runs the stage end to end on an extraction repository with inclusion links only (HAS_SPE):
	 * builds the input records, maps them, runs shuffleAndReduce and prints each resulting record.
	 */
	public static void main(String[] args) throws StorageException {

		String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/enron";
		CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
		params.setInclusionAlgorithm(true);
		params.setSemanticsAlgorithm(false);

		CategoryBuildContext context = new CategoryBuildContext(storageDir);
		context.setParams(params);
		BuildCategories_MR ca = new BuildCategories_MR(context);

		List<String> inputRecords = ca.buildInputRecords();
		List<String> outputFromMap = ca.map(inputRecords);
		System.out.println("BUILT " + outputFromMap.size() + " mapped records");
		List<String> reducedRecords = ca.shuffleAndReduce(outputFromMap);

		for (String reducedRecord: reducedRecords) {
			System.out.println(reducedRecord);
		}
	}
}
