/*
 * Runs the scoring converter's command line in spssml mode on an SPSSML text model with one type,
 * two categories and a follow term. It then reads the generated files back from a temporary
 * folder. It checks text fragments in the scoring module's four AQL files and in the type's
 * concept dictionary. No file is compared whole, so layout changes in the output still pass as
 * long as the checked fragments stay.
 */
package com.ibm.spss.textanalytics.scoring.spsstoaqlconverter;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line on a small category SPSSML file: the scoring module gets a view per category.
 */
public class SPSSScoringToAQLConverterJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Category cat1 matches term x1 alone, while cat2 nests an AND of x2 and x1 inside an OR, so
	 * nested descriptors must convert. Term x3 points to x1 through attribute l; the check on
	 * 'pizzas' in base_descriptors.aql depends on that link.
	 */
	static final String SPSSML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<spssml lang=\"en\">\n"
			+ "<types><type id=\"y1\" name=\"Food\"/></types>\n"
			+ "<textModel>\n"
			+ "<lexGroup role=\"XT_LEAD_TERMS\" type=\"y1\"><tm id=\"x1\" f=\"pizza\"/><tm id=\"x2\" f=\"cheese\"/></lexGroup>\n"
			+ "<lexGroup role=\"XT_FOLLOW_TERMS\" type=\"y1\"><tm id=\"x3\" f=\"pizzas\" l=\"x1\"/></lexGroup>\n"
			+ "<lexGroup role=\"TAXONOMY\" elem=\"category\">\n"
			+ "<category id=\"cat1\" name=\"Pizza\"><descriptors id=\"d1\" op=\"OR\"><td t=\"x1\"/></descriptors></category>\n"
			+ "<category id=\"cat2\" name=\"Cheese pizza\"><descriptors id=\"d2\" op=\"OR\">"
			+ "<descriptors id=\"d3\" op=\"AND\"><td t=\"x2\"/><td t=\"x1\"/></descriptors></descriptors></category>\n"
			+ "</lexGroup>\n"
			+ "</textModel>\n"
			+ "</spssml>\n";

	/**
	 * A missing file makes readFileToString throw an IOException, which fails the test with an
	 * error rather than a failed assertion.
	 */
	private static String read(File dir, String path) throws IOException {
		return FileUtils.readFileToString(new File(dir, path), "UTF-8");
	}

	@Test
	public void categoriesToScoringModule() throws IOException {
		File spssml = tmp.newFile("categories.xml");
		FileUtils.writeStringToFile(spssml, SPSSML, "UTF-8");
		// out is not created here, so main must create it before the files below can be read.
		File out = new File(tmp.getRoot(), "out");

		SPSSScoringToAQLConverter.main(new String[] {"-mode", "spssml", "-lang", "en", "-input", spssml.getPath(), "-outputdir", out.getPath()});

		String categories = read(out, "textAnalytics/src/scoring/categories.aql");
		assertTrue(categories.contains("create view category_Pizza_cat1_"));
		// The view name carries the category name with its space turned into an underscore, then
		// the id; only this prefix is checked.
		assertTrue(categories.contains("create view category_Cheese_pizza_cat2_"));
		// The display name in the Name column keeps its space.
		assertTrue(categories.contains("'Cheese pizza' as Name"));
		assertTrue(read(out, "textAnalytics/src/scoring/base_descriptors.aql").contains("Equals('pizzas', ToLowerCase(GetText(X.concept)))"));
		assertTrue(read(out, "textAnalytics/src/scoring/target_descriptors.aql").contains("module scoring;"));
		assertTrue(read(out, "textAnalytics/src/scoring/matching_targets.aql").contains("output view MatchingTargets;"));
		String dict = read(out, "textAnalytics/src/concepts_en/dict/Food_en.dict");
		assertTrue(dict.contains("pizza") && dict.contains("cheese"));
	}
}
