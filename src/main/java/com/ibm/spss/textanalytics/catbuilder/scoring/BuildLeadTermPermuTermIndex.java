/*
 * Reads each lead term of a repository from its mapping index and writes one document per term to
 * the permuterm index at the same storage path. Each document holds the term's type, its
 * occurrence count, and its follow terms with their types. Once both handles are open, the finally
 * block closes them even when reading or writing fails.
 */
package com.ibm.spss.textanalytics.catbuilder.scoring;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.StorageManagerLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermMappingReaderLucene;
import com.ibm.spss.textanalytics.extractor.LeadTermPermutermWriterLucene;
import com.ibm.spss.textanalytics.extractor.lucene.AnalyzerForLeadTermMapping.LeadTermInfo;

import java.io.IOException;
import java.util.Iterator;

/**
 * Builds the permuterm index of a repository's lead terms (read by
 * extractor.LeadTermPermuTermReaderLucene to match wildcard descriptors) from its lead term
 * mapping index.
 */
public class BuildLeadTermPermuTermIndex {

	private final String repository;

	public BuildLeadTermPermuTermIndex(String repository) {
		this.repository = repository;
	}

	public void build() throws StorageException, IOException {
		StorageManagerLucene parent = new StorageManagerLucene();
		parent.setStoragePath(repository);
		LeadTermMappingReaderLucene mappingReader = new LeadTermMappingReaderLucene(parent);
		mappingReader.open();
		LeadTermPermutermWriterLucene permuTermWriter = new LeadTermPermutermWriterLucene();
		permuTermWriter.setStoragePath(repository);
		permuTermWriter.open();
		try {
			Iterator<LeadTermMappingReaderLucene.TermTypePairWithDocIndex> leadTerms = mappingReader.getLeadTermTypePairs();
			while (leadTerms.hasNext()) {
				LeadTermMappingReaderLucene.TermTypePairWithDocIndex leadTerm = leadTerms.next();
				LeadTermInfo leadTermInfo = new LeadTermInfo(leadTerm.getTerm());
				leadTermInfo.setLeadtype(leadTerm.getType());
				// Counts and follows are looked up by form for each term, so every lead term costs
				// further lookups into the mapping index.
				leadTermInfo.setLeadnboccs(mappingReader.getLeadTermNboccs(leadTerm.getTerm()));
				for (String follow : mappingReader.getFollowTerms(leadTerm.getTerm())) {
					// Each follow carries its own type, looked up by its form.
					leadTermInfo.addFollow(follow, mappingReader.getTermType(follow));
				}
				permuTermWriter.indexOneDoc(leadTermInfo);
			}
		} finally {
			permuTermWriter.close();
			mappingReader.close();
		}
	}
}
