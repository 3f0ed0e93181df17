/*
 * Covers two stages of word grouping. WordNormalizer_SQ takes global word lists and a term list as
 * record iterators, and run returns the WordLink list it derives. TermNormalizer loads such links
 * and builds a grouping key from a term and its type. An SPSSML settings stream switches on fuzzy
 * and person grouping for it.
 */
package com.ibm.spss.textanalytics.grouping.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.grouping.Dictionary;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Word normalization (WordNormalizer_SQ) of a small word and term list, and the grouping keys that
 * TermNormalizer makes from normalization links.
 */
public class WordNormalizerJobTest {

	/**
	 * Arguments alternate word and count, so an odd number of them throws on the last pair; every
	 * record gets the same isTerm flag and an empty third list.
	 */
	private static List<WordNormalizerRecord_MR> records(boolean isTerm, Object... wordsAndCounts) {
		List<WordNormalizerRecord_MR> records = new ArrayList<WordNormalizerRecord_MR>();
		for (int i = 0; i < wordsAndCounts.length; i += 2) {
			WordNormalizerRecord_MR r = new WordNormalizerRecord_MR((String) wordsAndCounts[i],
					(Integer) wordsAndCounts[i + 1], Collections.<String>emptyList());
			r.setIsTerm(isTerm);
			records.add(r);
		}
		return records;
	}

	@Test
	public void wordNormalizerLinksWordsOfTheCorpus() throws Exception {
		Dictionary dictionary = new Dictionary(Language.en);
		// Go words are loaded before the normalizer is built; ComponentsJobTest shows that linking
		// fails without them.
		dictionary.loadGoWords();
		WordNormalizer_SQ normalizer = new WordNormalizer_SQ(dictionary);
		normalizer.loadGlobalWordList(records(true, "chairs", 3, "chair", 5, "separate", 9, "account", 5,
				"list", 5, "accountlist", 3, "payments", 2, "payment", 4, "pay", 6).iterator());
		// A second loadGlobalWordList call adds "seperate" to the words already loaded, marked as
		// not a term.
		normalizer.loadGlobalWordList(records(false, "seperate", 1).iterator());
		// The term list holds the joined and the split spelling of one term, which gives the join
		// link asserted below.
		normalizer.loadTermList(records(true, "lawsuit", 1, "law suit", 1).iterator());

		List<WordLink> links = normalizer.run();

		// containsAll lets run return more links than these six; only their presence is checked.
		Assert.assertTrue(links.toString(), links.containsAll(Arrays.asList(
				new WordLink("chairs", LinkType.HAS_BASE, "chair"),
				new WordLink("payments", LinkType.HAS_BASE, "payment"),
				new WordLink("payments", LinkType.HAS_LEAD, "pay"),
				new WordLink("seperate", LinkType.MISSPELLING_OF, "separate"),
				new WordLink("accountlist", LinkType.HAS_COMPONENTS_SPLIT, "account list"),
				new WordLink("lawsuit", LinkType.HAS_COMPONENTS_JOIN, "law suit"))));
	}

	@Test
	public void termNormalizerMakesGroupingKeys() throws Exception {
		Dictionary dictionary = new Dictionary(Language.en);
		String settings = "<spssml><textService name=\"EXTRACTOR\">"
				+ "<param name=\"FuzzyGrouping\"><val v=\"1\"/></param>"
				+ "<param name=\"PersonGrouping\"><val v=\"1\"/></param>"
				+ "</textService></spssml>";
		TermNormalizer normalizer = new TermNormalizer(dictionary,
				new ByteArrayInputStream(settings.getBytes(StandardCharsets.UTF_8)));
		normalizer.load(Arrays.asList(
				new WordLink("seperate", LinkType.MISSPELLING_OF, "separate"),
				new WordLink("chairs", LinkType.HAS_BASE, "chair"),
				new WordLink("lawsuit", LinkType.HAS_COMPONENTS_JOIN, "law suit")));

		// The misspelling and the plural are replaced by their targets from the loaded links, so
		// "seperate chairs" keys as separate.chair.
		Assert.assertEquals("separate.chair", normalizer.makeNormalizedKey("seperate chairs", "Unknown"));
		// The same key comes from the reordered phrase with "of the", so neither word order nor
		// those words change the key.
		Assert.assertEquals("separate.chair", normalizer.makeNormalizedKey("chair of the separate", "Unknown"));
		// The joined form and the split form share one key thanks to the HAS_COMPONENTS_JOIN link.
		Assert.assertEquals(normalizer.makeNormalizedKey("law suit", "Unknown"), normalizer.makeNormalizedKey("lawsuit", "Unknown"));
		// person grouping drops the first names
		Assert.assertEquals("kennedy", normalizer.makeNormalizedKey("john kennedy", "Person"));
		// With type Unknown the first name stays in the key, so person grouping applies only to
		// the Person type.
		Assert.assertEquals("kennedy.john", normalizer.makeNormalizedKey("john kennedy", "Unknown"));
	}
}
