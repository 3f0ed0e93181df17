/*
 * Runs SPSSIndexingToAQLConverter's command line on an SPSSML file and on a path that does not
 * exist, which must not throw. It then calls convertSPSSML on a loaded bean and checks the
 * dictionary file and AQL modules written under the out folder. The input holds one lead term and
 * its follow term, both of type Food.
 */
package com.ibm.spss.textanalytics.indexing.spsstoaqlconverter;

import static org.junit.Assert.assertTrue;

import com.qualara.rosetta.spssml.SPSSMLHelperException;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line only parses its input; the library call writes the concept modules of the lead
 * and follow terms.
 */
public class SPSSIndexingToAQLConverterJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The follow term points at its lead through l="x1", and both groups carry type y1, which the
	 * types list names Food.
	 */
	static final String SPSSML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<spssml lang=\"en\">\n"
			+ "<types><type id=\"y1\" name=\"Food\"/></types>\n"
			+ "<textModel>\n"
			+ "<lexGroup role=\"XT_LEAD_TERMS\" type=\"y1\"><tm id=\"x1\" f=\"pizza\"/></lexGroup>\n"
			+ "<lexGroup role=\"XT_FOLLOW_TERMS\" type=\"y1\"><tm id=\"x2\" f=\"pizzas\" l=\"x1\"/></lexGroup>\n"
			+ "</textModel>\n"
			+ "</spssml>\n";

	@Test
	public void parseThenConvert() throws IOException, SPSSMLHelperException {
		File spssml = tmp.newFile("input.xml");
		FileUtils.writeStringToFile(spssml, SPSSML, "UTF-8");
		// The test only needs this call to return; no output of the command line is checked.
		SPSSIndexingToAQLConverter.main(new String[] {"-input", spssml.getPath(), "-lang", "en"});
		// a missing input file is reported, not thrown
		SPSSIndexingToAQLConverter.main(new String[] {"-input", new File(tmp.getRoot(), "none.xml").getPath(), "-lang", "en"});

		SPSSMLRawBean bean = SPSSMLUtils.loadSPSSML(new ByteArrayInputStream(SPSSML.getBytes("UTF-8")));
		File out = new File(tmp.getRoot(), "out");
		// The out folder is not created beforehand; the languages to convert are given as an
		// array.
		new SPSSIndexingToAQLConverter(false).convertSPSSML(new String[] {"en"}, bean, out.getPath());
		// Lead and follow forms land together in one dictionary file named after the type and
		// language.
		String dict = FileUtils.readFileToString(new File(out, "textAnalytics/src/concepts_en/dict/Food_en.dict"), "UTF-8");
		assertTrue(dict.contains("pizza") && dict.contains("pizzas"));
		String aql = FileUtils.readFileToString(new File(out, "textAnalytics/src/concepts_en/concepts_en.aql"), "UTF-8");
		// The language module selects the type name as a string literal.
		assertTrue(aql.contains("select 'Food' as typeName"));
		// A language-independent concepts module is written next to the per-language one.
		assertTrue(new File(out, "textAnalytics/src/concepts/concepts.aql").exists());
	}
}
