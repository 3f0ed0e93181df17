/*
 * Prunes each category record so that MP descriptors linked by term2top to another top term are
 * dropped, then re-keys the record by its pruned descriptor count and passes it through reduce
 * unchanged. The constructor stores the link reader, picks link types from the params and sets
 * descending-size sorting for the shuffle. The caller must keep the reader open until
 * shuffleAndReduce has finished, since map reads it for every record.
 */
package com.ibm.spss.textanalytics.catbuilder.mr.prebake;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI.CategoryParams;
import com.ibm.spss.textanalytics.catbuilder.mr.BuildCategories_MR;
import com.ibm.spss.textanalytics.catbuilder.mr.BuildCategories_MR.BuildCategoriesRecord;
import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class RemoveSharedDescriptors_MR extends AbstractMRSimulator {
	
	EnumSet<LinkType> linkTypes = null;
	LinkReader term2topReader = null;
	
	public RemoveSharedDescriptors_MR(LinkReader term2topReader, CategoryParams params) {
		this.term2topReader = term2topReader;
		setLinkTypes (params);
		setSortComparator (BuildCategories_MR.BY_DESCENDING_SIZE);
	}

	/**
	 * Inclusion gives HAS_SPE, adding HAS_SPE_SEM when semantics is also on; semantics alone gives
	 * only HAS_SPE_SEM.
	 */
	void setLinkTypes (CategoryParams params) {
		if (params.inclusionAlgorithm()) {
			linkTypes = EnumSet.of(LinkType.HAS_SPE);
			if (params.semanticsAlgorithm()) {
				linkTypes.add(LinkType.HAS_SPE_SEM);
			}
		} else {
			linkTypes = EnumSet.of(LinkType.HAS_SPE_SEM);
		}
	}
	
	/**
	 * Map for prebaked categories ONLY
	 * Removes from each category the MP descriptors assigned to another top term
	 * and keys the record by its pruned descriptor count.
	 */
	@Override
	public List<String> map (List<String> inputRecords) {
		List<String> output = new ArrayList<String>();
		for (String inputRecord : inputRecords) {
			BuildCategoriesRecord r = new BuildCategoriesRecord (inputRecord);
			String topTerm = r.getTerm();
			String topTermType = r.getType();
			int topTermDescriptorCount = r.getNbDescR();
			String serializedCategoryTree = r.getCategoryTree();
			int prunedTreeSize = -1;
			try {
				CategoryInfo categoryTree 
					= CategoryInfo.deserialize(serializedCategoryTree);
				// The top term is passed so the category can tell its own assigned descriptors
				// from those assigned elsewhere.
				categoryTree.removeMPDescriptors(term2topReader, topTerm);
				// reset the descriptor count so it is recomputed on the pruned tree
				categoryTree.setNbDescriptorsR(-1);
				prunedTreeSize =  categoryTree.getNbDescriptorsR();

				r.setCategoryTree (categoryTree.toJSON());
				r.setNbDescR (prunedTreeSize);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (StorageException e) {
				e.printStackTrace();
			} catch (DescriptorParseException e) {
				e.printStackTrace();
			}

			// The key is the pruned count, or the original count if pruning failed, so the
			// shuffle's descending-size sort orders categories by size.
			r.setKey(Integer.toString(r.getNbDescR()));
			output.add(r.toRecordString()); 
		}
		return output;
	}
	
	// Passes all records through unchanged
	@Override
	public boolean reduce (List<String> records, List<String> outputRecords) {
		boolean reduced = false;
		outputRecords.addAll(records);
		return reduced;
	}
	
}
