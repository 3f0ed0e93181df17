/*
 * Parses a small SPSSML file with two synonym groups into an SPSSMLRawBean and builds synonym
 * rules from it, using a term normalizer with an English dictionary and no word links. It then
 * checks how concepts are rewritten. A matching multiword synonym, or the plural of a synonym, is
 * replaced by the first term of its group, and other words keep their form. A second test shows
 * that an empty bean with a null normalizer leaves concepts unchanged.
 */
package com.ibm.spss.textanalytics.synorules;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.grouping.Dictionary;
import com.ibm.spss.textanalytics.grouping.mr.TermNormalizer;
import com.ibm.spss.textanalytics.grouping.mr.WordLink;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Synonym rules read from a small SPSSML file, applied to concepts.
 */
public class SynoRulesManagerJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void appliesSynonymRulesFromSpssml() throws Exception {
		File spssml = tmp.newFile("synonyms.xml");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<spssml lang=\"en\"><textService name=\"Extractor\">"
				+ "<lexGroup role=\"SYNONYM_TERMS\"><tm id=\"t1\" f=\"motorbike\"/><tm id=\"t2\" f=\"motor cycle\"/></lexGroup>"
				+ "<lexGroup role=\"SYNONYM_TERMS\"><tm id=\"t3\" f=\"boss\"/><tm id=\"t4\" f=\"manager\"/></lexGroup>"
				+ "</textService></spssml>";
		Files.write(spssml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		SPSSMLRawBean bean = new SPSSMLRawBean();
		Reader reader = new InputStreamReader(Files.newInputStream(spssml.toPath()), StandardCharsets.UTF_8);
		new SPSSMLXercesReader().readSPSSML(reader, bean);
		reader.close();

		TermNormalizer termNormalizer = new TermNormalizer(new Dictionary(Language.en));
		// The normalizer is loaded with no word links; still the plural managers maps to boss, as
		// the second check below shows.
		termNormalizer.load(Collections.<WordLink>emptyList());
		SynoRulesManager manager = new SynoRulesManager();
		manager.initFromSPSSML(bean, termNormalizer);

		Assert.assertEquals("old motorbike", manager.applySynoRules("old motor cycle").form);
		// the lemma rule matches the plural, the other words keep their form
		Assert.assertEquals("boss of stores", manager.applySynoRules("managers of stores").form);
		Assert.assertEquals("bicycle", manager.applySynoRules("bicycle").form);
		// Only the group's first term, motorbike, is expected among the targets; motor cycle is
		// the form it replaces.
		Assert.assertTrue(manager.getTargets().contains("motorbike"));
	}

	@Test
	public void leavesConceptsAloneWithoutNormalizer() throws Exception {
		SynoRulesManager manager = new SynoRulesManager();
		// A null normalizer is accepted here because the empty bean yields no rules, so the
		// concept comes back as given.
		manager.initFromSPSSML(new SPSSMLRawBean(), null);
		Assert.assertEquals("old motor cycle", manager.applySynoRules("old motor cycle").form);
	}
}
