/*
 * Builds categories under a root category named _ROOT_ from a fixed extraction store and times the
 * build. It then reads serialized categories back from the same directory and prints each one's
 * top term, descriptor count and tree.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategory;
import com.ibm.spss.textanalytics.catbuilder.SerializedCategoryReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.utils.PerfTimer;

import java.util.Iterator;

public class TestCategoryBuilder {


	public static void main (String[] args) throws CategoryBuilderException {
		CategoryBuilderAPI.CategoryParams categoryParams = new CategoryBuilderAPI.CategoryParams();
		categoryParams.setAllowSharedDescriptors(false);
		categoryParams.setStartFromUnused(false);
		categoryParams.setSemanticsAlgorithm(true);
		categoryParams.setInclusionAlgorithm(false);
		categoryParams.setUsePatterns(false);
		categoryParams.setGeneralizeWStar(false);
		// usePatterns was just set false, so only the Unknown type is allowed; the three qualified
		// types apply only when patterns are on.
		if (categoryParams.usePatterns()) {
			categoryParams.addAllowedTypeName("Unknown_+_Positive");
			categoryParams.addAllowedTypeName("Unknown_+_Negative");	
			categoryParams.addAllowedTypeName("Unknown_+_Contextual");
		} else {
			categoryParams.addAllowedTypeName("Unknown");
		}
		String storageDir = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/food4students";
		try {
			CategoryBuilder_MR categoryBuilder = new CategoryBuilder_MR(storageDir);
			PerfTimer timer = new PerfTimer();
			timer.start();
			CategoryInfo parentCat = new CategoryInfo();
			parentCat.setName("_ROOT_");
			categoryBuilder.buildCategories(categoryParams,parentCat);
			timer.printSecs("Created categories");
			int cnt = 0;
			// The reader opens the same storage directory that the builder was given.
			SerializedCategoryReader serializedCategoryReader =
					new SerializedCategoryReader(storageDir);
			serializedCategoryReader.open();
			for (Iterator<SerializedCategory> it = serializedCategoryReader.iterator(); 
					it.hasNext();) {
				SerializedCategory cat = it.next();
				System.out.println(cat.getTopTerm()+"\t"+
						cat.getNbDescriptorsR()+"\t"+
						cat.getSerializedCategoryTree());
				// Post-increment compares the count from before the category just printed, so the
				// loop stops after printing 102 categories.
				if (cnt++ > 100) break;
			}
		} catch (StorageException ex) {
			ex.printStackTrace();
		}
	}
}
