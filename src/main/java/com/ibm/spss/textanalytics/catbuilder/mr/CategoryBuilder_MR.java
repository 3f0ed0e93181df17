package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryWriter;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkWriterLucene;
import com.ibm.spss.textanalytics.grouping.GrouperException;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class CategoryBuilder_MR extends CategoryBuildContextUser {

	static final Logger logger = Logger.getLogger(CategoryBuilder_MR.class);
	
	static Language language = Language.en;
	
	static final String RECORD_FIELD_SEPARATOR = "\t";
		

	public CategoryBuilder_MR() throws StorageException {
		
		context = new CategoryBuildContext();
	
		
	}

	public CategoryBuilder_MR(String repository) throws StorageException {
		
		context = new CategoryBuildContext(repository);
	
	}

	/**
	 * Sequences calls the various map reduce shuffle modules.
	 * <br>Builds the individual categories (which are trees of <code>CatWrapper</code>),
	 * optionally performs a second phase of category building in which categories
	 * that share multiword descriptors are allowed to separate on the descriptor elements,
	 * serializes the categories in a form that prepares them for creation of the category rules in the final stage of category building.
	 * 
	 */
	public int buildCategories(CategoryBuilderAPI.CategoryParams categoryParams, CategoryInfo parentCategory) throws StorageException, CategoryBuilderException  {
		
		context.setParams(categoryParams);
		
		int nbCategoriesSerialized = 0;
		
		context.getUserDescriptorManager();  // do this here to load the UD and log the descriptors from the file
		
		if (categoryParams.createCategoriesByFrequency() || categoryParams.createCategoriesForConceptModel() ) {
			// Only descriptor-based building is handled here; asking for frequency or
			// concept-model categories always throws before anything is built.
			throw new CategoryBuilderException("Frequency methods not handled - see CategoryBuilder_byFrequence");

		} else { 
		
			List<String> finalSerializedCategoryRecords = null;
			
			// A storage error in the steps below stops the build unchecked; opening the link store the build
			// reads here reports a repository without it to the caller.
			LinkReader linkReader = categoryParams.usePatterns() ? context.getTLLinkReader() : context.getTermLinkReader();
			try {
				linkReader.open();
			} catch (StorageException e) {
				throw new CategoryBuilderException(e);
			}
			linkReader.close();

			BuildCategories_MR ca = new BuildCategories_MR(context);
			ca.setBuildFinalCats(categoryParams.isAllowSharedDescriptors());
			List<String> inputRecords = ca.buildInputRecords();
			List<String> outputFromMap = ca.map(inputRecords);
			List<String> intialCatRecords = ca.shuffleAndReduce(outputFromMap);
			
			// When shared descriptors are allowed, the first pass already yields the final
			// categories and the second, no-share pass is skipped.
			if (ca.isBuildFinalCats()) { 
				finalSerializedCategoryRecords = intialCatRecords;
				
			} else {

				// Second pass: each multiword descriptor is assigned to one top term, so
				// categories no longer share it.
				AssignMPDescriptorToTopTerm_MR assign = new AssignMPDescriptorToTopTerm_MR(getRepository(), categoryParams);
				List<String> assignMapOutputRecords = assign.map(intialCatRecords);
				List<String> assignOutputRecords = assign.shuffleAndReduce(assignMapOutputRecords);


				LinkWriter term2topWriter = new LinkWriterLucene(getRepository(), "term2top");
				term2topWriter.open();
				
				for (String assignOutputRecord: assignOutputRecords) {
					
					// Each assign record is tab-separated as descriptor, top term, term type,
					// count; fewer than four fields or a non-integer count fails here.
					String[] fields = assignOutputRecord.split("\t");
					String mpDescriptor = fields[0];
					String topTerm = fields[1];
					String topTermType = fields[2];
					int nbDescrR = Integer.parseInt(fields[3]);

					term2topWriter.write(mpDescriptor, topTermType, LinkType.HAS_PREF_TOP, nbDescrR, -1, topTerm, topTermType);
				}
				// The writer is closed before the reader opens the same "term2top" store, so the
				// rebuild below sees every link written above.
				term2topWriter.close();
				
				LinkReader term2topReader = new LinkReaderLucene(getRepository(), "term2top");
				term2topReader.open();
				// This build is given the term-to-top links, and its output replaces the first
				// pass results.
				BuildCategories_MR buildCatsNoShare = new BuildCategories_MR(context, term2topReader);
				buildCatsNoShare.setBuildFinalCats(true);
				List<String> inputRecordsNoShare = buildCatsNoShare.buildInputRecords();
				List<String> outputFromMapNoShare =buildCatsNoShare.map(inputRecordsNoShare);
				List<String> noShareOutputRecords = buildCatsNoShare.shuffleAndReduce(outputFromMapNoShare);
				finalSerializedCategoryRecords = noShareOutputRecords;
				term2topReader.close();

			}

			
			// writing out the serialized records
			SerializedCategoryWriter serializedCategoryWriter =  new SerializedCategoryWriter(context.getRepository());
			serializedCategoryWriter.open();
			// Records are written in list order, and the returned count equals the number of
			// records, so an empty list writes nothing and returns 0.
			nbCategoriesSerialized = writeSerializedCategories(finalSerializedCategoryRecords, serializedCategoryWriter);
			serializedCategoryWriter.close();
			return nbCategoriesSerialized;
		}

	}
	
	/**
	 * set up to write out the serialized records
	 * 
	 * @param serializedCatRecords
	 */
	private int writeSerializedCategories(List<String> serializedCatRecords, SerializedCategoryWriter serializedCategoryWriter) throws StorageException {
		
		int nbCategoriesSerialized = 0;
		
		for (String serializedCatRecord: serializedCatRecords) {
			// Each record is parsed back into its term, type, descriptor count and category tree.
			BuildCategories_MR.BuildCategoriesRecord r = new BuildCategories_MR.BuildCategoriesRecord(serializedCatRecord);
			SerializedCategory serializedCat = new SerializedCategory(r.getTerm(), r.getType(), r.getNbDescR(), r.getCategoryTree());
			serializedCategoryWriter.write(serializedCat);
			nbCategoriesSerialized++;
		}
		return nbCategoriesSerialized;
		
	}
 	
	public static void main(String[] args) throws StorageException, IOException, GrouperException {
	
		String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";
 		
		// Only constructs the builder against the storage directory; no categories are built.
		new CategoryBuilder_MR(storageDir);
		
	}
	
	
}
