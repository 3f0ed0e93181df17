/*
 * Runs the semantic and inclusion link builders on the repository that LinkJobRepository.write
 * creates. The two semantic tests build either from a LinkBuildContext or from category
 * parameters. They then read the HAS_EQU and HAS_SPE_SEM links back from the "link" index. The
 * inclusion test runs the map-reduce builder on the extraction and checks the links it prints to
 * standard output.
 */
package com.ibm.spss.textanalytics.linkbuilder;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkJobRepository;
import com.ibm.spss.textanalytics.catbuilder.api.CategoryBuilderAPI;
import com.ibm.spss.textanalytics.catbuilder.lucene.LinkReaderLucene;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The semantic and inclusion link builders on a repository written from a small food corpus.
 */
public class LinkBuildersJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each link becomes "source > target", and repeated links collapse into one entry of the set.
	 */
	private static Set<String> links(LinkReaderLucene reader, LinkType linkType) throws Exception {
		Set<String> links = new HashSet<String>();
		for (Iterator<LinkInfo> it = reader.getLinks(linkType); it.hasNext();) {
			LinkInfo link = it.next();
			links.add(link.getSourceTerm() + " > " + link.getTargetTerm());
		}
		return links;
	}

	@Test
	public void testSemanticsGraphBuilderWritesSynonymAndSpecificLinks() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		LinkBuildContext context = new LinkBuildContext(repository, Language.en);
		// Unknown is added as an allowed type before the builder runs.
		context.getParams().addAllowedTypeName("Unknown");
		new SemanticsGraphBuilder(context, false).loadAndRun(Language.en);

		// Links are read back from the index named "link" once the builder has finished.
		LinkReaderLucene reader = new LinkReaderLucene(repository, "link");
		reader.open();
		Set<String> synonyms = links(reader, LinkType.HAS_EQU);
		Set<String> specifics = links(reader, LinkType.HAS_SPE_SEM);
		reader.close();
		// soda (2 documents) and soft drink (1) are synonyms in the semantic net
		Assert.assertEquals(synonyms.toString(), 1, synonyms.size());
		Assert.assertTrue(synonyms.toString(), synonyms.contains("soda > soft drink"));
		// food > dish > pizza: dish is not in the corpus, one step within iMaxSteps
		Assert.assertTrue(specifics.toString(), specifics.contains("dish > pizza"));
		// The path from food to pizza needs both steps as separate links.
		Assert.assertTrue(specifics.toString(), specifics.contains("food > dish"));
		// soda, not soft drink, is the target of this link.
		Assert.assertTrue(specifics.toString(), specifics.contains("beverage > soda"));
	}

	@Test
	public void testSemanticsGraphBuilderOnCategoryParams() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		CategoryBuilderAPI.CategoryParams params = new CategoryBuilderAPI.CategoryParams();
		params.addAllowedTypeName("Unknown");
		// The same build, from the repository and category parameters instead of a link context.
		new SemanticsGraphBuilder(repository, params).loadAndRun(Language.en);

		LinkReaderLucene reader = new LinkReaderLucene(repository, "link");
		reader.open();
		Set<String> synonyms = links(reader, LinkType.HAS_EQU);
		Set<String> specifics = links(reader, LinkType.HAS_SPE_SEM);
		reader.close();
		Assert.assertTrue(synonyms.toString(), synonyms.contains("soda > soft drink"));
		Assert.assertTrue(specifics.toString(), specifics.contains("food > dish"));
	}

	@Test
	public void testInclusionGraphBuilderMRLinksPizzaToCheesePizza() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		LinkBuildContext context = new LinkBuildContext(repository, Language.en);
		// The allowed type is the context's own unknown type name rather than a literal.
		context.getParams().addAllowedTypeName(context.getUnknownTypeName());
		// Standard output is swapped for a UTF-8 buffer, and the finally block puts it back even
		// when the builder throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new InclusionGraphBuilder_MR(context).testMapReduceWithExtraction(repository, "link");
		} finally {
			System.setOut(out);
		}
		// Decoded with the same UTF-8 that the PrintStream used.
		String output = printed.toString("UTF-8");
		Assert.assertFalse(InclusionGraphBuilder_MR.WRITE_LINKS);
		// Lines are matched exactly as printed, the star included.
		Assert.assertTrue(output, output.contains("cheese pizza -HAS_GENERALIZE-> * pizza"));
		Assert.assertTrue(output, output.contains("pepperoni pizza -HAS_GENERALIZE-> * pizza"));
		// No printed generalization link goes from soda.
		Assert.assertFalse(output, output.contains("soda -HAS_GENERALIZE->"));
	}
}
