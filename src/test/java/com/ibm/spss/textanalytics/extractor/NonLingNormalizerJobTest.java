/*
 * Builds a NonLingNormalizer from SPSSML normalization groups, one group per entity name and
 * language. It then turns dates, currencies, percents and Portuguese times into fixed forms. Most
 * tests read the shared SPSSML text. The European date test changes its format value first, and
 * the concept test gives the normalizer its pairs directly.
 */
package com.ibm.spss.textanalytics.extractor;

import com.ibm.spss.textanalytics.Language;
import com.qualara.rosetta.spssml.SPSSMLRawBean;
import com.qualara.rosetta.spssml.SPSSMLXercesReader;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Test;

/**
 * Normalizes non-linguistic entities with resources read from an SPSSML document.
 */
public class NonLingNormalizerJobTest {

	/**
	 * Each val lists colon-separated forms: ten:NUM:10 makes ten the number 10, 7:july:jul maps
	 * the month names to 7, and $:dollar:dollars gives the words for the dollar sign.
	 */
	static final String SPSSML = "<spssml lang=\"en\"><textService name=\"Extractor\">"
			+ "<defGroup role=\"NONLINGUISTIC_ENTITIES\">"
			+ "<defGroup role=\"NORMALIZATION\" name=\"Digit\" lang=\"en\"><def name=\"line\"><val v=\"ten:NUM:10\"/></def></defGroup>"
			+ "<defGroup role=\"NORMALIZATION\" name=\"Digit\" lang=\"pt\"><def name=\"line\"><val v=\"cinco:NUM:5\"/><val v=\"sete:NUM:7\"/><val v=\"vinte:NUM:20\"/></def></defGroup>"
			+ "<defGroup role=\"NORMALIZATION\" name=\"Date\" lang=\"en\"><def name=\"line\"><val v=\"format:US\"/><val v=\"7:july:jul\"/></def></defGroup>"
			+ "<defGroup role=\"NORMALIZATION\" name=\"Currency\" lang=\"all\"><def name=\"line\"><val v=\"$:dollar:dollars\"/></def></defGroup>"
			+ "<defGroup role=\"NORMALIZATION\" name=\"Percent\" lang=\"\"><def name=\"line\"><val v=\"%:percent\"/></def></defGroup>"
			+ "</defGroup></textService></spssml>";

	/**
	 * Reads the SPSSML into a raw bean, then builds the normalizer from that bean.
	 */
	private static NonLingNormalizer normalizer(String spssml) throws Exception {
		SPSSMLRawBean bean = new SPSSMLRawBean();
		new SPSSMLXercesReader().readSPSSML(new StringReader(spssml), bean);
		NonLingNormalizer normalizer = new NonLingNormalizer();
		normalizer.initFromSPSSML(bean);
		return normalizer;
	}

	@Test
	public void testNormalizeDateCurrencyPercent() throws Exception {
		NonLingNormalizer normalizer = normalizer(SPSSML);

		// july is month 7 in the Date group, and the result is written year/month/day.
		Assert.assertEquals("2009/07/18", normalizer.normalizeNonLing("July 18, 2009", "Date", Language.en));
		// dollars is matched to $, which goes in front of the amount.
		Assert.assertEquals("$12", normalizer.normalizeNonLing("12 dollars", "Currency", Language.en));
		Assert.assertEquals("15%", normalizer.normalizeNonLing("15 percent", "Percent", Language.en));
		// no resource for French: the entity comes back as it is
		Assert.assertEquals("15 pour cent", normalizer.normalizeNonLing("15 pour cent", "Percent", Language.fr));
	}

	@Test
	public void testNormalizeConceptWithRepeatedEntity() {
		NonLingNormalizer normalizer = new NonLingNormalizer();
		// One pair, ten to 10, for English.
		normalizer.initFromNormalizedPairs(Arrays.asList(new NormalizedNonLing("ten", "10", Language.en)), Language.en);
		// Every occurrence is replaced, not only the first.
		Assert.assertEquals("we ate 10 or 10 more", normalizer.normalizeConcept("we ate ten or ten more"));
	}

	@Test(expected = NonLingNormalizerException.class)
	public void testPercentWithoutSymbolIsRefused() throws Exception {
		NonLingNormalizer normalizer = normalizer(SPSSML);
		// The Percent group knows percent and %, and fifteen carries neither.
		normalizer.normalizeNonLing("fifteen", "Percent", Language.en);
	}

	@Test
	public void testNormalizePortugueseTime() throws Exception {
		NonLingNormalizer normalizer = normalizer(SPSSML);

		// "sete e meia": the hour and the half stay apart; "vinte e cinco" is still one number
		Assert.assertEquals("07:30:00", normalizer.normalizeNonLing("sete e meia", "Time", Language.pt));
		// vinte is 20 in the Portuguese Digit group, so the hour is 20.
		Assert.assertEquals("20:30:00", normalizer.normalizeNonLing("vinte e meia", "Time", Language.pt));
		// After the first e the rest is read as minutes: vinte e cinco is 20 + 5 = 25.
		Assert.assertEquals("07:25:00", normalizer.normalizeNonLing("sete e vinte e cinco", "Time", Language.pt));
	}

	@Test
	public void testNormalizeDateEuropeanFormat() throws Exception {
		// Only format:US becomes format:EU; every other group stays as it is.
		NonLingNormalizer normalizer = normalizer(SPSSML.replace("format:US", "format:EU"));

		// day first: 5 July, not May 7
		Assert.assertEquals("2009/07/05", normalizer.normalizeNonLing("05/07/2009", "Date", Language.en));
	}
}
