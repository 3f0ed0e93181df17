/*
 * Each test writes its input into a fresh temporary folder: the LinkJobRepository food corpus for
 * the builders, or plain text files for LogLikelihood. It then runs one builder and checks what
 * comes out. CoocBuilder returns a co-occurrence model that is queried for its best links and its
 * connected terms. CategoryBuilder reads SPSSML category build settings, stores categories and
 * links in its context and writes SPSSML to a stream. LogLikelihood loads its reference, test and
 * stop-word files and prints a ranking to System.out, which the test captures and splits into
 * lines.
 */
package com.ibm.spss.textanalytics.catbuilder;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The co-occurrence model, the legacy category builder and the keyness of a corpus, on a small
 * food corpus.
 */
public class LegacyCategoryBuilderJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The category build settings document holding the given parameters. */
	private static String buildSettings(String params) {
		// The params fragment goes in as it is, without escaping, so callers must pass well-formed
		// param elements.
		return "<spssml><textService name=\"CLASSIFIER\"><parameters name=\"CategoryBuildSettings\">" + params
				+ "</parameters></textService></spssml>";
	}

	@Test
	public void testCoocBuilderBuildsModelAndBestLinks() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		CoocModel model = new CoocBuilder(new CategoryBuilderContext(repository)).build();
		List<CoocLinkInfo> best = model.getNBestCoocLinks(1);
		Assert.assertEquals(1, best.size());
		// good-pizza and good-soda: 2 shared documents of 4 and 2, 1000*2*2/(4*2)
		Assert.assertEquals(500, best.get(0).getiValue());
		Assert.assertTrue(model.getConnectedTerms("pizza").contains("good"));
		Assert.assertTrue(model.getConnectedTerms("pizza").contains("soda"));
		Assert.assertFalse(model.getConnectedTerms("pizza").contains("cheese pizza"));
		Assert.assertEquals(LinkType.HAS_COOC, best.get(0).getLinkType());
	}

	@Test
	public void testCoocWindowInTermsIsRefusedForSentences() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		// A sentence text unit with a window counted in terms is a combination the builder must
		// refuse rather than quietly reinterpret. Here the window is 2.
		String params = buildSettings("<param name=\"eCoocTextUnit\"><val v=\"sentence\"/></param>"
				+ "<param name=\"eCoocWindowUnit\"><val v=\"terms\"/></param>"
				+ "<param name=\"iCoocWindowSize\"><val v=\"2\"/></param>");
		CategoryBuilderContext context = new CategoryBuilderContext(repository);
		// The settings must be set on the context before build, because the builder reads them
		// from the context.
		context.setParams(new ByteArrayInputStream(params.getBytes("UTF-8")));
		try {
			new CoocBuilder(context).build();
			Assert.fail("a window of 2 terms was read as 2 characters");
		} catch (UnsupportedOperationException e) {
			Assert.assertEquals("Unrecognised CoocParameters setting", e.getMessage());
		}
	}

	@Test
	public void testConceptModelFromAnExtractionReader() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		ExtractionReaderLucene reader = new ExtractionReaderLucene();
		reader.setStoragePath(repository);
		// the builder keeps its model to itself: the build must run on the reader's context
		new ConceptModelBuilder(reader).build();
		reader.close();
	}

	@Test
	public void testBuildMakesCategoriesFromInclusionLinks() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		// Categories are made from links, using both the inclusion and the semantic links, and
		// only terms of type Unknown are allowed.
		String params = buildSettings("<param name=\"eCreateCategoriesBy\"><val v=\"links\"/></param>"
				+ "<param name=\"eCreateLinksBy\"><val v=\"Inclusion\"/><val v=\"Semantics\"/></param>"
				+ "<param name=\"eAllowedTypeNameCombination\"><val v=\"Unknown\"/></param>");
		CategoryBuilderContext context = new CategoryBuilderContext(repository);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new CategoryBuilder(context).build(new ByteArrayInputStream(params.getBytes("UTF-8")), out);

		Category root = context.getCategories().getRoot();
		// The root's toString is used as the failure message so that an unexpected tree is shown
		// in full.
		Assert.assertEquals(root.toString(), 1, root.getChildren().size());
		Category pizza = root.getChildren().get(0);
		Assert.assertEquals("pizza", pizza.getName());
		// The head term comes first, followed by the two longer terms that include it.
		Assert.assertEquals("[pizza, cheese pizza, pepperoni pizza]", pizza.getDescriptors().toString());
		String spssml = out.toString("UTF-8");
		Assert.assertTrue(spssml, spssml.contains("name=\"pizza\"") && spssml.contains("pepperoni pizza"));
		// the semantic links went to the link store: soda and soft drink are synonyms
		LinkReader reader = context.getLinkReader();
		reader.open();
		Assert.assertTrue(reader.getEquTerms("soda").contains("soft drink"));
		reader.close();
	}

	@Test
	public void testLogLikelihoodRanksCorpusWordsByKeyness() throws Exception {
		File reference = folder.newFile("reference.txt");
		File corpus = folder.newFile("corpus.txt");
		File stopWords = folder.newFile("stopwords.txt");
		// Each reference line has three space-separated fields that end with the word. "the" is
		// very frequent there, while "player" appears only once.
		write(reference, "1 6000.0 the\n2 50.0 music\n3 1.0 player\n");
		write(corpus, "The player. The music player, the player!\n");
		// The leading empty line comes before the stop word, so "the" is the only word to be
		// excluded.
		write(stopWords, "\nthe\n");
		LogLikelihood ll = new LogLikelihood();
		ll.loadReferenceCorpus(reference.getPath());
		ll.loadTestCorpus(corpus.getPath());
		ll.loadStopwords(stopWords.getPath());
		// System.out is restored in finally, so a compare that throws does not leave later output
		// captured.
		java.io.PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
		try {
			ll.compare(false);
		} finally {
			System.setOut(stdout);
		}
		// The pattern accepts both \n and \r\n line ends. The first line is not a word row, and
		// the two rows after it are player and music, with "the" left out.
		String[] lines = printed.toString("UTF-8").split("\\r?\\n");
		// player: 3 of 8 corpus words, rare in the reference, ranks first; "the" is a stop word
		Assert.assertTrue(lines[1], lines[1].startsWith("player\t1\t1\t"));
		Assert.assertTrue(lines[2], lines[2].startsWith("music\t2\t2\t"));
		// Three lines in total proves that no row was printed for the stop word.
		Assert.assertEquals(3, lines.length);
	}

	@Test
	public void testLogLikelihoodCountsNoEmptyWords() throws Exception {
		File corpus = folder.newFile("corpus.txt");
		// The seven words are The, player, The, music, player, the and player. The blank line and
		// the leading space on the third line must not add an empty word.
		write(corpus, "The player.\n\n The music player, the player!\n");
		LogLikelihood ll = new LogLikelihood();
		ll.loadTestCorpus(corpus.getPath());
		Assert.assertEquals(7, ll.sizeOfCorpus1);
	}

	private static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
