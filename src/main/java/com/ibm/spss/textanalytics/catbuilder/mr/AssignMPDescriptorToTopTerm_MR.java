/*
 * Picks, for each descriptor reachable from a top term's category tree, the single top term with
 * the most descriptors. map reads records produced by BuildCategories_MR (key, term, type,
 * descriptor count, serialized tree). It opens the term link reader for the whole batch and emits
 * one descriptor-first line per descriptor found through the configured link types. reduce
 * receives lines that share a descriptor and keeps only the line with the largest descriptor
 * count. map relies on setLinkTypes having run, which the constructor does.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.AbstractMRSimulator;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AssignMPDescriptorToTopTerm_MR extends AbstractMRSimulator {

	CategoryBuildTools categoryBuilder = null;
	EnumSet<LinkType> linkTypes = null;

	public AssignMPDescriptorToTopTerm_MR(String repository, CategoryBuilderAPI.CategoryParams params) throws StorageException {
		this.categoryBuilder = new CategoryBuildTools(repository);
		setLinkTypes(params);
	}

	/**
	 * Inclusion on gives HAS_SPE, plus HAS_SPE_SEM when semantics is also on; inclusion off gives
	 * only HAS_SPE_SEM, whatever the semantics flag says.
	 */
	void setLinkTypes(CategoryBuilderAPI.CategoryParams params) {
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
	public List<String> map(List<String> inputRecords) {
		List<String> output = new ArrayList<String>();

		categoryBuilder.getContext().openTermLinkReader();

		for (String inputRecord: inputRecords) {
			BuildCategories_MR.BuildCategoriesRecord r = new BuildCategories_MR.BuildCategoriesRecord(inputRecord);
			String topTerm = r.getTerm();
			String type = r.getType();
			int nbDescriptorsR = r.getNbDescR();
			String serializedCategoryTree = r.getCategoryTree();

			try {
				CategoryInfo categoryTree = CategoryInfo.deserialize(serializedCategoryTree);

				Set<String> mpDescriptors = new HashSet<String>();

				// Filling a set means a descriptor reached through several branches of one tree is
				// emitted only once for that top term.
				categoryBuilder.getMPDescriptors(categoryTree, linkTypes, mpDescriptors);

				for (String mpdescriptor: mpDescriptors) {
					String outputRecord = mpdescriptor
										+ "\t" + topTerm
										+ "\t" + type
										+ "\t" + nbDescriptorsR;
					output.add(outputRecord);
				}
			} catch (IOException e) {
				// A record whose tree cannot be read or parsed is logged and skipped, and the rest
				// of the batch goes on.
				e.printStackTrace();
			} catch (StorageException e) {
				e.printStackTrace();
			} catch (DescriptorParseException e) {
				e.printStackTrace();
			}
		}
		categoryBuilder.getContext().closeTermLinkReader();
		return output;

	}

	private static class TopTermRank {
		String topTerm = null;
		String topTermType = null;
		int nbDescR = -1;
		TopTermRank(String topTerm, String topTermType, int nbDescR) {
			this.topTerm = topTerm;
			this.topTermType = topTermType;
			this.nbDescR = nbDescR;
		}
	}

	@Override
	public List<String> reduce(List<String> records) {
		List<String> outputRecords = new ArrayList<String>();

		String mpTerm = null;
		List<TopTermRank> topTermRanks = new ArrayList<TopTermRank>();
		for (String record: records) {
			String[] fields = record.split("\t");
			mpTerm = fields[0];
			String topTerm = fields[1];
			String topTermType = fields[2];
			String nbDescR = fields[3];

			TopTermRank ttr = new TopTermRank(topTerm, topTermType, Integer.parseInt(nbDescR));
			topTermRanks.add(ttr);			
		}

		Collections.sort(topTermRanks, new Comparator<TopTermRank>() {
			public int compare(TopTermRank object1, TopTermRank object2) {
				// Sorts by descriptor count, largest first; Collections.sort is stable, so among
				// equal counts the earliest record wins, e.g. counts 3, 7, 7 pick the first 7.
				return object2.nbDescR - object1.nbDescR;
			}
		});

		// mpTerm holds the first field of the last record read, so the records of one call are
		// expected to share that field.
		TopTermRank theWinner = topTermRanks.get(0);

		String outputRecord = mpTerm
				+ "\t" + theWinner.topTerm
				+ "\t" + theWinner.topTermType
				+ "\t" + theWinner.nbDescR;

		outputRecords.add(outputRecord);


		return outputRecords;

	}

}
