/*
 * Runs Dictionary's command line on a small term file and checks the variants file it writes. A
 * second test loads a user SPSSML resource and checks optional elements and fuzzy-grouping
 * exclusions. A third shows that the constructor throws for a language with no resources.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Dictionary command (-lang -input -output) on a small term file.
 */
public class DictionaryJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheVariantsOfEachTerm() throws Exception {
		File input = tmp.newFile("terms.txt");
		File output = new File(tmp.getRoot(), "variants.txt");
		// Four input lines give three output lines because the line starting with # is skipped.
		Files.write(input.toPath(), "selection of food\n# comment\nmice\nnews\n".getBytes(StandardCharsets.UTF_8));
		Dictionary.main(new String[] { "-lang", "en", "-input", input.getPath(), "-output", output.getPath() });
		List<String> lines = Files.readAllLines(output.toPath(), StandardCharsets.UTF_8);
		// Output lines come ordered by term, not in input order: "selection of food" was first in
		// the file but is written last.
		Assert.assertEquals(3, lines.size());
		// Each line is the term, a tab, HAS_VAR, a tab, then its variants in brackets.
		Assert.assertEquals("mice\tHAS_VAR\t[mouse]", lines.get(0));
		// an invariant term has no variant: the term itself is written
		Assert.assertEquals("news\tHAS_VAR\t[news]", lines.get(1));
		Assert.assertEquals("selection of food\tHAS_VAR\t[food selection, food selections, selections of food]", lines.get(2));
	}

	@Test
	public void loadsOptionalElementsAndFuzzyExcludesOfAUserResource() throws Exception {
		File spssml = tmp.newFile("user.xml");
		Files.write(spssml.toPath(), ("<spssml lang=\"en\"><textService name=\"EXTRACTOR\">"
				+ "<lexGroup role=\"OPTIONAL_ELEMENTS\"><tm id=\"o1\" f=\"bbc\"/></lexGroup>"
				+ "<lexGroup role=\"FUZZY_GROUPING_EXCEPTIONS\"><tm id=\"f1\" f=\"bush\"/><tm id=\"f2\" f=\"push\"/>"
				+ "<tv ts=\"f1 f2\"/></lexGroup></textService></spssml>").getBytes(StandardCharsets.UTF_8));
		Dictionary d = new Dictionary(Language.en);
		d.loadUserResourceFromSpssml(spssml.getPath());
		// "bbc" is declared an optional element, so componentizing "bbc news" drops it and keeps
		// only "news".
		Assert.assertEquals("[news]", d.componentize("bbc news", false).toString());
		// The tv element ties the terms f1 and f2, and the check asks in the reverse order from
		// the one they are declared in.
		Assert.assertTrue(d.areFuzzyExcluded("push", "bush"));
	}

	@Test(expected = GrouperException.class)
	public void aLanguageWithoutResourcesFails() throws Exception {
		new Dictionary(Language.jp);
	}
}
