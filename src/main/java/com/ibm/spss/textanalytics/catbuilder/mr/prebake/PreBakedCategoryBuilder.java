package com.ibm.spss.textanalytics.catbuilder.mr.prebake;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryReader;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.catbuilder.mr.AssignMPDescriptorToTopTerm_MR;
import com.ibm.spss.textanalytics.catbuilder.mr.BuildCategories_MR;
import com.ibm.spss.textanalytics.catbuilder.mr.BuildCategories_MR.BuildCategoriesRecord;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuildContext;
import com.ibm.spss.textanalytics.catbuilder.mr.CategoryBuilder_MR;
import com.ibm.spss.textanalytics.utils.PerfTimer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Creates all pre-baked categories
 * Categories have restrictions on shared descriptors, inclusion and semantic links,
 * and generalization to W* only.
 * The number of pre-baked categories can be reduced after creation by
 * defining a CategoryParams to select a subset. Restrictions on that subset
 * are limited to the attributes handled when the pre-baked categories are built.
 */
public class PreBakedCategoryBuilder {

	private String repository = null;
	
	// Output directories are named as a prefix followed by getFlags(), e.g.
	// prebakedcat_+INC-SEM-GEN+SHR

	static String PREBAKED_CAT_PREFIX = "prebakedcat_";
	static String TERM2TOP_CAT_PREFIX = "term2top_";
	static String SHARE_FLAG = "SHR";
	static String INCLUSION_FLAG = "INC";
	static String SEMANTICS_FLAG = "SEM";
	static String GENERALIZE_FLAG = "GEN";
	/**
	 * build() reads each entry with startsWith("+INC") and endsWith("+SEM"), so INC must stay
	 * first and SEM last. The -INC-SEM combination is never built.
	 */
	static String[] ALGORITHM_COMBINATIONS = new String[]{
		"+"+INCLUSION_FLAG+"-"+SEMANTICS_FLAG,
		"-"+INCLUSION_FLAG+"+"+SEMANTICS_FLAG,
		"+"+INCLUSION_FLAG+"+"+SEMANTICS_FLAG
	};
	static String[] GENERALIZE_COMBINATIONS = new String[]{
		"-"+GENERALIZE_FLAG,
		"+"+GENERALIZE_FLAG
	};
	
	public PreBakedCategoryBuilder (String repository) {
		this.repository = repository;
	}
	
	/**
	 * Flags are always in the order INC, SEM, GEN, SHR, each prefixed by + or -, e.g.
	 * "+INC-SEM-GEN+SHR". Writers and readers locate directories through this string, so its
	 * format and order must stay fixed.
	 */
	public static String getFlags (CategoryParams params) {
		String flags = "";
		flags = (params.inclusionAlgorithm()) ? flags+"+"+INCLUSION_FLAG : flags + "-"+INCLUSION_FLAG;
		flags = (params.semanticsAlgorithm()) ? flags+"+"+SEMANTICS_FLAG : flags + "-"+SEMANTICS_FLAG;
		flags = (params.isGeneralizeWStar()) ? flags+"+"+GENERALIZE_FLAG : flags + "-"+GENERALIZE_FLAG;
		flags = (params.isAllowSharedDescriptors()) ? flags+"+"+SHARE_FLAG : flags + "-"+SHARE_FLAG;
		return flags;
	}
	
	public static String getDirName (CategoryParams params) {
		return PREBAKED_CAT_PREFIX+getFlags(params);
	}
	
	/**
	 * Returns the number of categories associated with a particular type name
	 * For example, type Unknown may have thousands of categories, type Movie only a few dozen, etc.
	 * Useful util, but not used per se by build process
	 * Takes set of desired allowed type names from incoming CategoryParams object
	 * NB: data itself might include other types not in this list, these categories will not be counted 
	 */
	public int getMaxCategories (CategoryParams params) throws StorageException {
		int maxCats = 0;
		// The directory comes from the flags in params, so those flags must match a combination
		// that build() has written. Otherwise no categories of that combination are read.
		SerializedCategoryReader preBakedCatReader = createCategoryReader (repository, params);
		preBakedCatReader.open();
		Iterator<SerializedCategory> it = preBakedCatReader.iterator();
		while (it.hasNext()) {
			SerializedCategory cat = it.next();
			// Categories whose top-term type is not in the allowed list are skipped, so an empty
			// list gives 0.
			if (params.isAllowedTypeName(cat.getTopTermType())) maxCats++;
		}
		preBakedCatReader.close();
		return maxCats;
	}
	
	public static SerializedCategoryReader createCategoryReader (String repository, CategoryParams params) throws StorageException {
		String serializedCatDirName = PreBakedCategoryBuilder.getDirName(params);
		SerializedCategoryReader preBakedCatReader 
			= new SerializedCategoryReader(repository, serializedCatDirName);
		return preBakedCatReader;
	}

	/**
	 * Builds all pre-baked categories
	 * @throws StorageException 
	 */
	public void build () throws CategoryBuilderException, StorageException {
		// Semantic links are built at most once, before the first combination that uses the
		// semantics algorithm. All later combinations reuse them.
		boolean builtSemanticLinks = false;
		boolean appendSemanticLinksToLinkStore = false;
		for (String algo : ALGORITHM_COMBINATIONS) {
			boolean useSemanticsAlgorithm = algo.endsWith("+"+SEMANTICS_FLAG);
			boolean useInclusionAlgorithm = algo.startsWith("+"+INCLUSION_FLAG);
			// A fresh CategoryParams is created per combination, because build(params, flags)
			// changes the share flag on the object it is given.
			CategoryParams params = new CategoryParams();
			params.setInclusionAlgorithm(useInclusionAlgorithm);
			params.setSemanticsAlgorithm(useSemanticsAlgorithm);

			if (params.semanticsAlgorithm() && !builtSemanticLinks) {
				CategoryBuilder_MR b = new CategoryBuilder_MR(repository);
				buildSemanticLinksAndRemoveCycles (appendSemanticLinksToLinkStore);
				builtSemanticLinks = true;
			}
			
			/* Prebaked categories are built once for each generalize setting */

			// Each build(params, ...) call sets the share flag itself, so only the generalize
			// flag is set in this loop before building.
			for (String generalize : GENERALIZE_COMBINATIONS) {
				boolean useGeneralization = (generalize.equals("+"+GENERALIZE_FLAG)) ? true : false;
				params.setGeneralizeWStar(useGeneralization);

				String algorithmPlusGeneralization = algo + generalize;
				build (params, algorithmPlusGeneralization);
			}
		}
	}

	/**
	 * Constructs the pre-baked categories for a given combination of algorithms
	 * Works in 3 steps :  
	 * 1/ Build all categories involving all MP descs, including generalized ones,
	 * with no restrictions on descriptor sharing among the different categories
	 * 2/ Assign MP descs back to their parent categories as new 'has_pref_top' links
	 * Note : this will possibly cause a single MP desc to be assigned to multiple categories !
	 * 3/ Produce categories without shared descriptors, using the 'has_pref_top' links
	 * to keep each MP desc only in the single parent category indicated for it.
	 */
	public void build (CategoryParams params, String flags) throws StorageException {
		
		// Build #1 : keeps all shared descriptors
		params.setAllowSharedDescriptors(true);
		CategoryBuildContext context = new CategoryBuildContext(repository);
		context.setParams(params);
		BuildCategories_MR ca = new BuildCategories_MR(context);	
		List<String> inputRecords = ca.buildInputRecords();
		List<String> outputFromMap = ca.map(inputRecords);
		// intialCatRecords is reused by the assign step and by the removal step, so it must not be
		// modified after this point.
		List<String> intialCatRecords = ca.shuffleAndReduce(outputFromMap);

		String dirName = getDirName(params);
		SerializedCategoryWriter prebakedCatWriter = new SerializedCategoryWriter (repository, dirName);
		prebakedCatWriter.open();
		int cnt = 0;
		for (String intialCatRecord : intialCatRecords) {
			BuildCategoriesRecord r = new BuildCategoriesRecord (intialCatRecord);
			SerializedCategory preBakedCategory 
				= new SerializedCategory(r.getTerm(), r.getType(), r.getNbDescR(), r.getCategoryTree());
			prebakedCatWriter.write(preBakedCategory);
			// Only the first 30 records are printed; every record is still written.
			if (cnt++ < 30) {
				if (r.getTerm().equals("breakfast")) System.out.println(r.getCategoryTree());
				System.out.println(r.getTerm()+"\t"+r.getNbDescR()+"\t"+getFlags(params));
			}
		}
		prebakedCatWriter.close();

		// Assign #1 : assign MP descriptors to parent category as preferred top term, stored as term2top links
		AssignMPDescriptorToTopTerm_MR assign = new AssignMPDescriptorToTopTerm_MR(repository, params);
		List<String> assignMapOutputRecords = assign.map(intialCatRecords);

		List<String> assignOutputRecords = assign.shuffleAndReduce(assignMapOutputRecords);
		// This uses +SHR because sharing is still on. Build #2 reads from this same directory
		// through term2topDirName.
		String term2topDirName = TERM2TOP_CAT_PREFIX+getFlags(params);
		LinkWriter term2topWriter = new LinkWriterLucene (repository, term2topDirName);
		term2topWriter.open();
		for (String assignOutputRecord : assignOutputRecords) {
			// Each record is tab-separated: MP descriptor, top term, top-term type, descriptor
			// count. A record with fewer than 4 fields, or a non-numeric count, throws here.
			String[] fields = assignOutputRecord.split("\t");
			String mpDescriptor = fields[0];
			String topTerm = fields[1];
			String topTermType = fields[2];
			int nbDescrR = Integer.parseInt(fields[3]);
			term2topWriter.write (mpDescriptor, topTermType, LinkType.HAS_PREF_TOP, nbDescrR, -1, topTerm, topTermType);
		}
		term2topWriter.close();
		
		// Build #2 : no shared descriptors, resolved through the 'has_pref_top' links
		params.setAllowSharedDescriptors(false);
		LinkReader term2topReader = new LinkReaderLucene (repository, term2topDirName);
		term2topReader.open();
		List<String> noShareOutputRecords = new ArrayList<String>();
		
		// Either remove shared descriptors from the initial categories, or rebuild the categories from scratch
		boolean HANDLE_SHARING_BY_REMOVAL = true;		
		if (HANDLE_SHARING_BY_REMOVAL) {
			RemoveSharedDescriptors_MR removeSharedDescriptor = new RemoveSharedDescriptors_MR(term2topReader, params);
			List<String> removeSharedMapOutputRecords = removeSharedDescriptor.map(intialCatRecords);
			noShareOutputRecords = removeSharedDescriptor.shuffleAndReduce(removeSharedMapOutputRecords);		
		}
		else {
			BuildCategories_MR buildInitialCatsNoShare = new BuildCategories_MR(context, term2topReader);
			List<String> inputRecordsNoShare = buildInitialCatsNoShare.buildInputRecords();
			List<String> outputFromMapNoShare = buildInitialCatsNoShare.map(inputRecordsNoShare);
			noShareOutputRecords = buildInitialCatsNoShare.shuffleAndReduce(outputFromMapNoShare);
		}

		// Serialization #2 : always no share
		term2topReader.close();
		dirName = getDirName(params);
		prebakedCatWriter = new SerializedCategoryWriter (repository, dirName);
		prebakedCatWriter.open();
		cnt = 0;
		for (String rebuiltCatOutputRecord : noShareOutputRecords) {
			BuildCategoriesRecord r = new BuildCategoriesRecord (rebuiltCatOutputRecord);
			SerializedCategory preBakedCategory 
				= new SerializedCategory(r.getTerm(), r.getType(), r.getNbDescR(), r.getCategoryTree());
			prebakedCatWriter.write(preBakedCategory);
			if (cnt++ < 30) {
				if (r.getTerm().equals("breakfast")) System.out.println(r.getCategoryTree());
				System.out.println(r.getTerm()+"\t"+r.getNbDescR()+"\t"+getFlags(params));
			}
		}
		prebakedCatWriter.close();		
	}

	/**
	 * Builds semantic links and removes cycles
	 * Currently only starts a timer and reports progress.
	 */
	public void buildSemanticLinksAndRemoveCycles (boolean appendToLinkStore) throws CategoryBuilderException, StorageException {
		PerfTimer timer = new PerfTimer();
		timer.start();
		System.out.println("SEMANTIC LINKS ...");
	}

	public static void main (String[] args) throws CategoryBuilderException, StorageException {
		String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";
		
		PreBakedCategoryBuilder preBakedCategoryBuilder = new PreBakedCategoryBuilder(storageDir);
		PerfTimer timer = new PerfTimer();
		timer.start();
		
		preBakedCategoryBuilder.build();
		timer.printSecs("Creation of prebaked categories");
		
		// sample request : number of categories per type
		String[] allowedTypeNames = new String[]{"Unknown", "Positive", "Budget"};
		
		for (String typeName : allowedTypeNames) {
			CategoryParams params = new CategoryParams();
			params.addAllowedTypeName(typeName);
			params.setAllowSharedDescriptors(true);
			
			int max = preBakedCategoryBuilder.getMaxCategories(params);
			System.out.println("Max cats for type "+typeName+": "+max);				
		}
	}
}
