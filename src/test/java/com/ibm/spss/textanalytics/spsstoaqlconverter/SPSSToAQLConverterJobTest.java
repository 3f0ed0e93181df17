/*
 * Runs SPSSToAQLConverter.main and one manager class on small inputs written to a temporary
 * folder, then checks the generated dictionaries and AQL files by substring or regex. The main
 * test runs the three modes in order against one output directory. dict builds the language and
 * type base modules, and spssml adds user terms, excludes, concepts, nonling and TLA modules.
 * final then writes the cross-language tla and concepts modules that refer to the per-language
 * views. Other tests cover a missing input file, a TLA pattern set with no patterns, and
 * part-of-speech patterns read straight into a bean.
 */
package com.ibm.spss.textanalytics.spsstoaqlconverter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The three steps of the command line (dict, spssml, final) on a small language dictionary and a
 * small SPSSML resource file.
 */
public class SPSSToAQLConverterJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Holds one type Food, two type terms, one excluded term and a synonym group. It has no
	 * nonling entity and no TLA pattern set, and the assertions on those modules rely on that.
	 */
	static final String SPSSML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<spssml lang=\"en\">\n"
			+ "<types><type id=\"y1\" name=\"Food\" keyWordAnchor=\"ENT\"/></types>\n"
			+ "<textService name=\"Extractor\">\n"
			+ "<lexGroup role=\"TYPE_TERM\" type=\"y1\"><tm f=\"pizza\"/><tm f=\"garlic bread\"/></lexGroup>\n"
			+ "<lexGroup role=\"EXCLUDED_EXTRACT_TERM\"><tm f=\"thing\"/></lexGroup>\n"
			+ "<lexGroup role=\"SYNONYM_TERMS\"><tm f=\"pizza\"/><tm f=\"pizzas\"/></lexGroup>\n"
			+ "</textService>\n"
			+ "</spssml>\n";

	private static String read(File dir, String path) throws IOException {
		return FileUtils.readFileToString(new File(dir, path), "UTF-8");
	}

	/** true when some "create view X as" is followed directly by ";" */
	private static boolean hasViewWithoutBody(String aql) {
		// For example "create view V as ;" matches, while a view with a select after "as" does
		// not. \w+ allows only a single word as the name.
		return Pattern.compile("create view \\w+\\s+as\\s*;").matcher(aql).find();
	}

	@Test
	public void dictThenSpssmlThenFinal() throws IOException {
		File in = tmp.newFolder("dicts");
		// Each line is a term followed by a colon and a part-of-speech tag; the n tag is what puts
		// pizza into pos_n_en.dict.
		FileUtils.writeStringToFile(new File(in, "english.txt"), "pizza:n\ngarlic bread:sn\ncold:a\n", "UTF-8");
		// All four type files are written even when empty, and only Location has a term, so naples
		// is what must reach type_base.aql.
		for (String type : new String[] {"Organization", "Product", "Location", "Name"})
			FileUtils.writeStringToFile(new File(in, type + ".txt"), type.equals("Location") ? "naples\n" : "", "UTF-8");
		File spssml = tmp.newFile("resources.xml");
		FileUtils.writeStringToFile(spssml, SPSSML, "UTF-8");
		File out = new File(tmp.getRoot(), "out");

		SPSSToAQLConverter.main(new String[] {"-mode", "dict", "-lang", "en", "-input", in.getPath(), "-outputdir", out.getPath()});
		assertTrue(read(out, "textAnalytics/src/pos_base_en/dict/pos_n_en.dict").contains("pizza"));
		assertTrue(read(out, "textAnalytics/src/pos_base_en/pos_base_en.aql").contains("create dictionary dict_pos_n_en"));
		assertTrue(read(out, "textAnalytics/src/type_base/type_base.aql").contains("naples"));
		assertTrue(read(out, "textAnalytics/src/sentence_en/sentence_en.aql").contains("create view Sentences_en"));

		// spssml mode writes into the same out directory that dict mode filled.
		SPSSToAQLConverter.main(new String[] {"-mode", "spssml", "-lang", "en", "-input", spssml.getPath(), "-outputdir", out.getPath()});
		String userDict = read(out, "textAnalytics/externalDicts/pos_en/user_forced_concept_en.dict");
		assertTrue(userDict.contains("pizza") && userDict.contains("garlic bread"));
		String typeUser = read(out, "textAnalytics/src/type_user_en/type_user_en.aql");
		assertTrue(typeUser.contains("'Food'") && typeUser.contains("garlic bread"));
		assertTrue(read(out, "textAnalytics/externalDicts/excludes_en/excludes_en.dict").contains("thing"));
		assertTrue(read(out, "textAnalytics/src/concepts_en/concepts_en.aql").contains("create view Final_Concepts_en"));
		// no nonling entity and no TLA pattern set: the unions of both still have a body
		String nonling = read(out, "textAnalytics/src/nonling_en/nonling_en.aql");
		assertTrue(nonling.contains("create view Nonling_union_unconsolidated_en as"));
		assertFalse(hasViewWithoutBody(nonling));
		assertFalse(hasViewWithoutBody(read(out, "textAnalytics/src/tla_en/tlasets_en.aql")));

		// final mode takes no input and reads what the two earlier runs left in out, so it must
		// come last.
		SPSSToAQLConverter.main(new String[] {"-mode", "final", "-lang", "en", "-outputdir", out.getPath()});
		assertTrue(read(out, "textAnalytics/src/tla/tla.aql").contains("output view Final_Tlas;"));
		assertTrue(read(out, "textAnalytics/src/concepts/concepts.aql").contains("concepts_en.Final_Concepts_en"));
	}

	@Test
	public void missingInputIsReportedNotThrown() {
		File out = new File(tmp.getRoot(), "out");
		// main gets a path that does not exist. The test passes only if no exception escapes and
		// no concepts_en module was written.
		SPSSToAQLConverter.main(new String[] {"-mode", "spssml", "-lang", "en", "-input", new File(tmp.getRoot(), "none.xml").getPath(), "-outputdir", out.getPath()});
		assertTrue(!new File(out, "textAnalytics/src/concepts_en").exists());
	}

	@Test
	public void tlaPatternSetWithoutPatternsHasItsFinalView() throws IOException {
		File spssml = tmp.newFile("resources.xml");
		// Inserts a TLA pattern set named ps, with no patterns, just before the end of
		// textService.
		FileUtils.writeStringToFile(spssml, SPSSML.replace("</textService>", "<defGroup role=\"TLA\"><defGroup role=\"PATTERN_SETS\">"
				+ "<defGroup role=\"PATTERN_SET\" name=\"ps\"/></defGroup></defGroup></textService>"), "UTF-8");
		File out = new File(tmp.getRoot(), "out");

		SPSSToAQLConverter.main(new String[] {"-mode", "spssml", "-lang", "en", "-input", spssml.getPath(), "-outputdir", out.getPath()});
		// the sets union selects the final view of set 0
		assertTrue(read(out, "textAnalytics/src/tla_en/tlasets_en.aql").contains("tla_en.Final_Tlas_set0_unconsolidated_en"));
		// Set 0 is the only set here, and its own module must define the final view that the union
		// selects.
		assertTrue(read(out, "textAnalytics/src/tla_en/tlapatterns_set0_en.aql").contains("create view Final_Tlas_set0_unconsolidated_en as"));
	}

	@Test
	public void posPatternsWithoutSetValidPoses() throws Exception {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		// Parsed straight into a bean with two candidate patterns, mm and nv.
		new SPSSMLXercesReader().readSPSSML(new StringReader("<spssml lang=\"en\"><textService name=\"Extractor\">"
				+ "<defGroup role=\"DYNAMIC_POS_PATTERNS\"><def name=\"pattern\"><val v=\"mm\"/><val v=\"nv\"/></def></defGroup>"
				+ "</textService></spssml>"), bean);
		// without setValidPoses only m, u and z are known
		new PartOfSpeechPatternsManager().generateAqlFromSPSSML(bean, "en", tmp.getRoot().getPath(), new ConverterSettings());
		String aql = read(tmp.getRoot(), "textAnalytics/src/pospatterns_en/pospatterns_en.aql");
		assertTrue(aql.contains("create view PosPattern_mm_en"));
		assertFalse(aql.contains("PosPattern_nv_en"));
	}
}
