/*
 * Checks the scorer end to end. Each test writes three files into a fresh temporary folder: a
 * categories SPSSML file, a corpus with one document per line, and an ini file. It passes their
 * paths to SPSSTextScorer.main and compares the lines of the CSV that comes back. A third test
 * checks only the underscore helpers of DocumentMatchReaderLucene.
 */
package com.ibm.spss.textanalytics.scoring;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the scorer command line: categories (SPSSML) converted into the scoring AQL module,
 * compiled and run on a text corpus, one CSV row per line.
 */
public class SPSSTextScorerJobTest {

	/**
	 * A new folder is made for each test, so the fixed file names used by score never clash across
	 * tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * There are two categories over one type: Pizza matches term x1 and Cheese matches term x2.
	 * "pizzas" is a follow term linked by l to x1, which is how a plural can still score Pizza.
	 */
	static final String CATEGORIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<spssml lang=\"en\"><types><type id=\"y1\" name=\"Food\"/></types><textModel>"
			+ "<lexGroup role=\"XT_LEAD_TERMS\" type=\"y1\"><tm id=\"x1\" f=\"pizza\"/><tm id=\"x2\" f=\"cheese\"/></lexGroup>"
			+ "<lexGroup role=\"XT_FOLLOW_TERMS\" type=\"y1\"><tm id=\"x3\" f=\"pizzas\" l=\"x1\"/></lexGroup>"
			+ "<lexGroup role=\"TAXONOMY\" elem=\"category\">"
			+ "<category id=\"cat1\" name=\"Pizza\"><descriptors id=\"d1\" op=\"OR\" descs=\"pizza\"><td t=\"x1\"/></descriptors></category>"
			+ "<category id=\"cat2\" name=\"Cheese\"><descriptors id=\"d2\" op=\"OR\" descs=\"cheese\"><td t=\"x2\"/></descriptors></category>"
			+ "</lexGroup></textModel></spssml>\n";

	@Test
	public void testScoreCorpus() throws Exception {
		// Document ids count the corpus lines from 0. "pizzas" gives Pizza=T through its link to
		// x1, and the last line matches no term, so both of its columns are F. The header lists
		// Cheese before Pizza even though the ini names Pizza first.
		Assert.assertEquals(Arrays.asList("DocId,Text,Cheese,Pizza", "0,Two pizzas please.,F,T", "1,Some cheese on my pizza.,T,T",
				"2,The waiter was friendly.,F,F"), score("Two pizzas please.\nSome cheese on my pizza.\nThe waiter was friendly.\n", "-lang", "en"));
	}

	@Test
	public void testScoreWithoutLangOptionQuotesTextWithComma() throws Exception {
		// The comma inside the text puts the Text field in double quotes, so the row still has
		// four columns.
		Assert.assertEquals(Arrays.asList("DocId,Text,Cheese,Pizza", "0,\"Some cheese, then pizza.\",T,T"),
				score("Some cheese, then pizza.\n"));
	}

	@Test
	public void testUnderscoresAroundPlusRoundTrip() {
		// Stripping the underscores and then adding them back must give the same string.
		Assert.assertEquals("pizza_+_cheese",
				DocumentMatchReaderLucene.addUnderscoresToTL(DocumentMatchReaderLucene.stripUnderscoresFromTL("pizza_+_cheese")));
	}

	/** Scores the corpus text against CATEGORIES through the command line, with the given options first. */
	List<String> score(String corpusText, String... options) throws Exception {
		File categories = write("categories.xml", CATEGORIES);
		File corpus = write("corpus.txt", corpusText);
		File ini = write("scoring.ini", "Category.1=Pizza\nCategory.2=Cheese\n");
		File csv = new File(folder.getRoot(), "scores.csv");
		List<String> args = new ArrayList<String>(Arrays.asList(options));
		// newFolder fails when "root" already exists, so score can be called only once per test.
		args.addAll(Arrays.asList("-rootdir", folder.newFolder("root").getPath(), "-ini", ini.getPath(),
				"-genaql", categories.getPath(), "-corpus", corpus.getPath(), "-mode", "text", "-output", csv.getPath()));
		SPSSTextScorer.main(args.toArray(new String[args.size()]));
		return Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
	}

	File write(String name, String content) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}
}
