/*
 * JUnit 4 tests for the language-dependent Dictionary: each test builds a fresh Dictionary for one
 * Language, sometimes loads extra resources, then checks variant generation, componentizing,
 * tokenizing, roots or lemmas against literal expectations. No state is shared between tests, so
 * they can run in any order. Many expectations compare a returned Set's toString() with a literal,
 * so they depend on the iteration order that set gives back. Several tests only print results, and
 * they fail only if a GrouperException is thrown.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DictionaryTest {

	/**
	 * Left empty because every test creates its own Dictionary, so there is no common fixture to
	 * prepare or reset.
	 */
	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void test_en_load_security_intelligence() {
		try {
			Dictionary d = new Dictionary(Language.en);
			// The path is relative, so this test passes only when the working directory sits next
			// to a LinguisticResources folder that holds this application file.
			String spssmlFilePath = "../LinguisticResources/applications/" +
					"English Security Intelligence/Security__Intelligence__(English).xml";
			// The resource has to be loaded before the two checks below, because they test that
			// the load filled in the optional elements and the fuzzy excludes.
			d.loadUserResourceFromSpssml(spssmlFilePath);
			Assert.assertTrue("Expect optional elements to have been loaded", !d.getUserOptionalElements().isEmpty());
			// The null check comes first so that a missing collection fails the assertion with its
			// message instead of throwing a NullPointerException.
			Assert.assertTrue("Expect fuzzy excludeelements to have been loaded", d.getFuzzyExcludes() != null && !d.getFuzzyExcludes().isEmpty());
		} catch (GrouperException e) {
			System.err.println(e);
			Assert.fail("Dictionary initialization exception: " + e);
		}		
	}

	@Test
	public final void test_pt() {
		try {
			Dictionary d = new Dictionary(Language.pt);
			// This test has no assertions; it prints the derived-from data, a form with and one
			// without an accent, and the variants after loading a user resource, for inspection by
			// eye.
			d.printDerivedFrom();
			System.out.println(d.getDerivedFrom("cardíacas"));
			System.out.println(d.getRoots("cardiacas"));
			String spssmlFilePath = "../LinguisticResources/applications/" +
					"Portuguese Opinions/Opinions__(Portuguese).xml";
			d.loadUserResourceFromSpssml(spssmlFilePath);
			Set<String> variants = d.generateVariantTerms("disponivel");
			System.out.println(variants);
		} catch (GrouperException e) {
			System.err.println(e);
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_generateVariantTerms_en() {
		try {
			Dictionary d = new Dictionary(Language.en);
			// Go words are loaded before any variant is generated, as every variant test in this
			// class does.
			d.loadGoWords();
			// Only the last word of a multi-word term is pluralised here, and the input itself is
			// not part of the result set.
			Assert.assertEquals(d.generateVariantTerms("androgen dependent epididymal secretory protein").toString(), "[androgen dependent epididymal secretory proteins]");
			Assert.assertEquals(d.generateVariantTerms("warm apple pie").toString(), "[warm apple pies]");
			Set<String> variants = d.generateVariantTerms("horse-shoe");
			Assert.assertEquals(variants.toString(), "[horse-shoes]");
			// One phrase with "of" gives three variants: the flipped compound "food selection",
			// its plural, and the plural of the head before "of".
			Assert.assertEquals(d.generateVariantTerms("selection of food").toString(), "[food selection, food selections, selections of food]");
			// An input with no plural form comes back as the only member of the set, unlike the
			// inputs above.
			Assert.assertEquals(d.generateVariantTerms("o.k.").toString(), "[o.k.]");
			Assert.assertEquals(d.generateVariantTerms("prime-minister's question time").toString(), "[prime-minister's question times]");
			System.out.println(d.generateVariantTerms("prime-minister's question time"));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception:" + e);
		}
	}

	@Test
	public final void test_generateVariantTerms_it() {
		try {
			Dictionary d = new Dictionary(Language.it);
			d.loadGoWords();
			// The Italian expectation pluralises only the first word and leaves the "della" phrase
			// after it unchanged.
			Assert.assertEquals(d.generateVariantTerms("personale della reception").toString(), "[personali della reception]");
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_generateVariantTerms_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			d.loadGoWords();
			System.out.println(d.generateVariantTerms("tarte tatin"));
			Assert.assertEquals(d.generateVariantTerms("tarte tatin").toString(), "[tartes tatin]");
			System.out.println(d.generateVariantTerms("prise d'otage"));
			// Both parts of a hyphenated compound are inflected, giving "beaux-frères".
			Assert.assertEquals(d.generateVariantTerms("beau-frère").toString(), "[beaux-frères]");
			Assert.assertEquals(d.generateVariantTerms("dextérité").toString(), "[dextérités]");
			// The unaccented final "e" leads to three candidates, including the shortened stem
			// "dextérit", while "dextérité" on the line above yields only its plural.
			Assert.assertEquals(d.generateVariantTerms("dextérite").toString(), "[dextérit, dextérites, dextérits]");
			Assert.assertEquals(d.generateVariantTerms("dexterité").toString(), "[dexterités]");
			Assert.assertEquals(d.generateVariantTerms("digne d'intérêt").toString(), "[dignes d'intérêt]");
			Assert.assertEquals(d.generateVariantTerms("bouffée d'oxygène").toString(), "[bouffées d'oxygène]");
			Assert.assertEquals(d.generateVariantTerms("idée d'amélioration").toString(), "[idées d'amélioration]");
			// contains is used instead of a full comparison, so other variants may appear without
			// failing the test.
			Assert.assertTrue(d.generateVariantTerms("ideé d'amelioration").contains("ideés d'amelioration"));
			Assert.assertEquals(d.generateVariantTerms("ultra-propre").toString(), "[ultra-propres]");
			Assert.assertTrue(d.generateVariantTerms("ultra-precis").contains("ultra-precises"));
			// A masculine adjective is also expected to yield its feminine form, not only plurals.
			Assert.assertTrue(d.generateVariantTerms("discret").contains("discrète"));
			Assert.assertTrue(d.generateVariantTerms("livré dans les temps").toString().contains("livrés dans les temps"));
			Assert.assertTrue(d.generateVariantTerms("point d'amélioration").toString().contains("points d'amélioration"));
			// The variants of "aujourd'hui", where the apostrophe is inside the word, are only
			// printed and not asserted.
			Set<String> variants = d.generateVariantTerms("aujourd'hui");
			System.out.println(variants);
			Assert.assertTrue(d.generateVariantTerms("armée de l'air").toString().contains("armées de l'air"));
			Assert.assertTrue(d.generateVariantTerms("haut de gamme").toString().contains("hauts de gamme"));
			// Both noun and adjective are expected to be pluralised together, with "commercial"
			// going to "commerciaux".
			Assert.assertTrue(d.generateVariantTerms("geste commercial").toString().contains("gestes commerciaux"));
			Assert.assertTrue(d.generateVariantTerms("proche de l'excellence").toString().contains("proches de l'excellence"));
			System.out.println(d.generateVariantTerms("chahuteur"));
			System.out.println(d.generateVariantTerms("austérité"));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_generateVariantComponents_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			d.loadGoWords();
			System.out.println(d.generateVariantComponents("chahuteur"));
			// generateVariantComponents is checked with the same literal-order toString
			// comparison, here giving plural and feminine forms of a single adjective.
			Assert.assertEquals(d.generateVariantComponents("complet").toString(), "[complets, complètes, complète]");
			Assert.assertEquals(d.generateVariantComponents("dextérité").toString(), "[dextérités]");
			Assert.assertEquals(d.generateVariantComponents("dexterité").toString(), "[dexterités]");
			Assert.assertEquals(d.generateVariantComponents("dextérite").toString(), "[dextérit, dextérits, dextérites]");
			// In a multi-word phrase only the final word gets the masculine plural and feminine
			// forms; "très peu" stays the same in each variant.
			Assert.assertEquals(d.generateVariantComponents("très peu varié").toString(), "[très peu variés, très peu variée, très peu variées]");
			System.out.println(d.generateVariantComponents("austérité"));
			System.out.println(d.generateVariantComponents("austèrite"));
			System.out.println(d.generateVariantComponents("ultrafrais"));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_generateVariantComponents_de() {
		try {
			Dictionary d = new Dictionary(Language.de);
			d.loadGoWords();
			// "weise" and "weis" are each expected to give the other as a variant, along with the
			// four inflected endings.
			Assert.assertEquals(d.generateVariantComponents("weise").toString(), "[weisem, weisen, weiser, weises, weis]");
			Assert.assertEquals(d.generateVariantComponents("weis").toString(), "[weisem, weisen, weiser, weises, weise]");
			// For these single German words the component variants and the term variants must be
			// equal sets.
			Assert.assertEquals(d.generateVariantComponents("weis"), d.generateVariantTerms("weis"));
			Assert.assertEquals(d.generateVariantComponents("weise"), d.generateVariantTerms("weise"));
			Assert.assertEquals(d.generateVariantComponents("böse"), d.generateVariantTerms("böse"));
			Assert.assertEquals(d.generateVariantComponents("kostengründe"), d.generateVariantTerms("kostengründe"));
			// Only the size is asserted; the message lists the five forms expected, among them
			// ones with the umlaut removed.
			Assert.assertTrue("Expect: [kostengrundes, kostengrunds, kostengrund, kostengrunde, kostengründ]", d.generateVariantComponents("kostengründe").size()==5);
			Assert.assertEquals(d.generateVariantComponents("vage").toString(), "[vagem, vagen, vager, vages, vag]");
			Assert.assertEquals(d.generateVariantComponents("vage").toString(), "[vagem, vagen, vager, vages, vag]");
			// A word spelled with "ue" and "ß" keeps both, and only endings are added.
			Assert.assertEquals(d.generateVariantComponents("mueßig").toString(), "[mueßige, mueßigem, mueßigen, mueßiger, mueßiges]");
			// The term variants of "schätze" include forms without the umlaut as well as
			// "schätzen".
			Assert.assertEquals(d.generateVariantTerms("schätze").toString(), "[schatz, schatze, schatzes, schätzen]");
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_generateVariantTerms_de() {
		try {
			Dictionary d = new Dictionary(Language.de);
			d.loadGoWords();
			// Slash and hyphen spellings of the same compound are printed rather than asserted, so
			// output changes here cannot fail the test.
			System.out.println(d.generateVariantComponents("preis/leistungsverhältnis"));
			System.out.println(d.generateVariantComponents("preis-/leistungsverhältnis"));
			Assert.assertEquals(d.generateVariantTerms("mueßig").toString(), "[mueßige, mueßigem, mueßigen, mueßiger, mueßiges]");
			System.out.println(d.generateVariantTerms("preis-leistungsverhältnis"));
			System.out.println(d.generateVariantTerms("preis - leistungsverhältnis"));
			System.out.println(d.generateVariantTerms("preis -leistungsverhältnis"));
			System.out.println(d.generateVariantTerms("preis- leistungsverhältnis"));
			System.out.println(d.generateVariantTerms("preis/leistungsverhältnis"));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_GoSuffixes_de() {
		try {
			Dictionary d = new Dictionary(Language.de);
			d.loadGoWords();
			// The suffix is added and then compileGoSuffixes is called before the isGoWord checks,
			// so the checks run against the compiled suffixes that include the new entry.
			d.addGoSuffix("*möglichkeit");
			d.compileGoSuffixes();
			Assert.assertTrue(d.isGoWord("möglichkeit"));
			Assert.assertTrue(d.isGoWord("fitnessmöglichkeit"));
			// The non-strict check accepts the "oe" spelling of the suffix, while isGoWordStrict
			// on the next line rejects that same spelling.
			Assert.assertTrue(d.isGoWord("fitnessmoeglichkeit"));
			Assert.assertFalse(d.isGoWordStrict("fitnessmoeglichkeit"));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_getRoots_de() {
		try {
			Dictionary d = new Dictionary(Language.de);
			// No go words are loaded here; the roots of the noun are expected to be the adjective
			// "kompetent" and its five inflected forms, in this exact order.
			Set<String> lemmas = d.getRoots("kompetenz");
			Assert.assertTrue(lemmas.toString().equals("[kompetent, kompetentes, kompetenter, kompetente, kompetenten, kompetentem]"));
			System.out.println(d.getLemmaList("sympatischer"));
		} catch (GrouperException e) {
			e.printStackTrace();
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_Componentize_en() {
		try {
			Dictionary d = new Dictionary(Language.en);
			// The regex treats runs of whitespace, hyphens or slashes as one separator, which is
			// why "apple - pie- maker" gives three parts, like "apple pie maker".
			String groupingWordSeparatorRegexString = "[\\s-/]+";
			// The separator regex must be built and compiled before componentize is called, so
			// that every assertion below uses it.
			d.buildAndCompileGroupingWordSeparatorRegex(groupingWordSeparatorRegexString);
			Assert.assertTrue(d.componentize("price/quality", false).size()==2);
			System.out.println(d.componentize("women's", false));
			Assert.assertTrue(d.componentize("apple pie maker", false).size()==3);
			Assert.assertTrue(d.componentize("apple-pie maker", false).size()==3);
			Assert.assertTrue(d.componentize("apple - pie- maker", false).size()==3);
			// The possessive "'s" is removed, so "women's rights" gives "women" and "rights".
			Assert.assertTrue(d.componentize("women's rights", false).size()==2);
			Assert.assertTrue(d.componentize("women's rights", false).get(0).equals("women"));
			// With the second argument true, diacritics are stripped, and "of the" does not count
			// as a component, so index 1 holds "cafe".
			Assert.assertTrue(d.componentize("owner of the café", true).get(1).equals("cafe"));
			// With stripping off, the accented "café" is kept as written while its possessive is
			// still removed.
			Assert.assertEquals(d.componentize("café's owner", false).toString(), "[café, owner]");
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_Componentize_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			// Both the straight and the curly apostrophe are tested; each must split off the
			// elided "d" so that "alzheimer" stands alone as the second component.
			System.out.println(d.componentize("maladie d’alzheimer", false));
			Assert.assertTrue(d.componentize("propreté du salon", false).size()==2);
			Assert.assertTrue(d.componentize("maladie d'alzheimer", false).size()==2);
			Assert.assertTrue(d.componentize("maladie d'alzheimer", false).get(1).equals("alzheimer"));
			Assert.assertTrue(d.componentize("maladie d’alzheimer", false).size()==2);
			Assert.assertTrue(d.componentize("maladie d’alzheimer", false).get(1).equals("alzheimer"));
			Assert.assertTrue(d.componentize("maître d'hôtel", false).size()==2);
			Assert.assertTrue(d.componentize("maître d'hôtel", false).get(1).equals("hôtel"));
			// The words "de" and "l'" are both dropped, leaving "armée" and "air".
			Assert.assertTrue(d.componentize("armée de l'air", false).size()==2);
			Assert.assertTrue(d.componentize("armée de l'air", false).get(1).equals("air"));
			Assert.assertTrue(d.componentize("chef d'état", false).get(0).equals("chef"));
			Assert.assertTrue(d.componentize("chef d'état", false).get(1).equals("état"));
			Assert.assertTrue(d.componentize("maître d'hôtel", true).get(0).equals("maitre"));
			Assert.assertTrue(d.componentize("maître d'hôtel", true).get(1).equals("hotel"));
			Assert.assertTrue(d.componentize("armée de l'air", true).get(0).equals("armee"));
			// The longer overload takes an explicit separator pattern, two sets (empty here), a
			// ComponentPosition and the diacritics flag; its result is only printed.
			List<String> components = d.componentize(
				"maître d'hôtel",
				d.getVariationRuleWordSeparatorRegex(),
				Collections.emptySet(),
				Dictionary.ComponentPosition.ANY,
				Collections.emptySet(),
				false);
			System.out.println(components);
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_tokenizeWithSeparators_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			// The first alternative is zero-width: it splits right after an elided "d'" or "l'"
			// that starts a word, when a word character follows, so the apostrophe stays with the
			// article. The second alternative splits on runs of whitespace or slashes.
			Pattern p = Pattern.compile("(((?<=\\b[dl]')(?=\\w))|([\\s/]+))");
			String[] comps0 = p.split("maître d'hôtel");
			System.out.println(Arrays.toString(comps0));
			List<String> components = d.componentize(
				"maître d'hôtel",
				p,
				Collections.emptySet(),
				Dictionary.ComponentPosition.ANY,
				Collections.emptySet(),
				false);
			System.out.println(components);
			List<String> separators = d.getSeparators("maître d'hôtel à Paris", p);
			System.out.println(separators);
			boolean stripDiacritics = false;
			// A string that is only whitespace gives one token, the separator itself.
			List<Dictionary.Token> tokens = d.tokenizeWithSeparators(" ", p, stripDiacritics);
			System.out.println(tokens);
			Assert.assertTrue(tokens.size()==1);
			tokens = d.tokenizeWithSeparators("maître", p, stripDiacritics);
			System.out.println(tokens);
			Assert.assertTrue(tokens.size()==1);
			tokens = d.tokenizeWithSeparators("d'hôtel", p, stripDiacritics);
			System.out.println(tokens);
			// "d'hôtel" gives two tokens, "d'" and "hôtel"; the zero-width split adds no empty
			// separator token between them.
			Assert.assertTrue(tokens.size()==2);
			tokens = d.tokenizeWithSeparators("maître d'hôtel", p, stripDiacritics);
			System.out.println(tokens);
			// Four tokens: "maître", the space, "d'" and "hôtel"; the eight expected for the
			// longer phrase below add two more space tokens, "à" and "Paris".
			Assert.assertTrue(tokens.size()==4);
			tokens = d.tokenizeWithSeparators("maître d'hôtel à Paris", p, stripDiacritics);
			Assert.assertTrue(tokens.size()==8);
			System.out.println(tokens);
			tokens = d.tokenizeWithSeparators("aujourd'hui", p, stripDiacritics);
			System.out.println(tokens);
			// "aujourd'hui" stays one token because the "d" has a letter before it, so the
			// word-boundary test in the pattern fails.
			Assert.assertTrue(tokens.size()==1);
			tokens = d.tokenizeWithSeparators("maître", p, stripDiacritics);
			System.out.println(tokens);
			Assert.assertTrue(tokens.size()==1);
			tokens = d.tokenizeWithSeparators("ultra-précis", p, stripDiacritics);
			System.out.println(tokens);
			// The hyphen is not a separator in this pattern, so "ultra-précis" is one token.
			Assert.assertTrue(tokens.size()==1);
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_regex_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			// Unlike the pattern above, this one consumes "d'" or "l'" as part of the separator
			// and also splits on hyphens; the results are only printed for comparison.
			Pattern p = Pattern.compile("((?:\\b[dl]'))|([\\s-/]+)");
			String[] comps = p.split("maître-d'hôtel à Paris");
			System.out.println(Arrays.toString(comps));
			System.out.println(d.tokenizeWithSeparators("maître d'hôtel à Paris", p, false));
			System.out.println(d.tokenizeWithSeparators("aujourd'hui à Paris", p, false));
			System.out.println(d.tokenizeWithSeparators("d'hôtel", p, false));
			System.out.println(d.tokenizeWithSeparators("hôtel", p, false));
			System.out.println(d.tokenizeWithSeparators(" ", p, false));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_Componentize_de() {
		try {
			Dictionary d = new Dictionary(Language.de);
			Assert.assertTrue(d.componentize("fußball", false).get(0).equals("fußball"));
			// Stripping diacritics also turns "ß" into "ss" in this German example.
			Assert.assertTrue(d.componentize("fußball", true).get(0).equals("fussball"));
			Assert.assertTrue(d.componentize("abhägngigkeit vom erdöl", false).get(0).equals("abhägngigkeit"));
			// "vom" is not kept as a component, so "erdöl" comes second.
			Assert.assertTrue(d.componentize("abhägngigkeit vom erdöl", false).get(1).equals("erdöl"));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void test_Componentize_it() {
		try {
			Dictionary d = new Dictionary(Language.it);
			// The elided Italian article "dell'" is split off and dropped, leaving two components.
			Assert.assertTrue(d.componentize("historia dell'inde", false).size()==2);
			Assert.assertTrue(d.componentize("historia dell'inde", false).get(1).equals("inde"));
		} catch (GrouperException e) {
			Assert.fail("Dictionary initialization exception");
		}
	}

	@Test
	public final void testGetIgnorableComponentsRegex() {
		try {
			Dictionary d = new Dictionary(Language.en);
			boolean stripDiacritics=false;
			// The flag is set before the wildcard entries are added and before any componentize
			// call, so patterns such as "item*" act as wildcards.
			d.ALLOW_WILDCARD_IGNORABLES=true;
			d.getIgnorableComponents().add("of");
			d.getIgnorableComponents().add("by");
			d.getIgnorableComponents().add("item*");
			d.getIgnorableComponents().add("*time*");
			d.getIgnorableComponents().add("*-based");
			Assert.assertTrue(d.componentize("salad bar items", stripDiacritics).size()==2);
			// "times" matches "*time*" and "of" is listed, so only "day" remains.
			Assert.assertTrue(d.componentize("times of day", stripDiacritics).size()==1);
			Assert.assertTrue(d.componentize("lunchtime menu", stripDiacritics).size()==1);
			Assert.assertTrue(d.componentize("part-time staff", stripDiacritics).size()==2);
			// Three components are expected, so the "*-based" entry removes nothing from this
			// hyphenated term.
			Assert.assertTrue(d.componentize("cloud-based services", stripDiacritics).size()==3);
		} catch (GrouperException e) {
			e.printStackTrace();
			Assert.fail("Dictionary initialization exception");
		}
	}


	// nl
	@Test
	public final void test_getLemmas_nl() {
		try {
			Dictionary d = new Dictionary(Language.nl);
			// Each lookup below asks for the lemmas of a plural or other inflected form and
			// expects the base form among them; the first two only check that there are exactly
			// two lemmas.
			Set<String> lemmas = d.getLemmas("groepen"); 
		    Assert.assertTrue(lemmas.size()==2);
		    lemmas = d.getLemmas("groepjes"); 
		    Assert.assertTrue(lemmas.size()==2);
		    lemmas = d.getLemmas("delen"); 
		    Assert.assertTrue(lemmas.contains("deel"));
		    lemmas = d.getLemmas("bioscoopzalen"); 
		    Assert.assertTrue(lemmas.contains("bioscoopzaal"));
		    lemmas = d.getLemmas("bananen");
		    Assert.assertTrue(lemmas.contains("banaan"));
		    lemmas = d.getLemmas("prinsdommen");
		    Assert.assertTrue(lemmas.contains("prinsdom"));
		    lemmas = d.getLemmas("arbeitspotentielen");
		    Assert.assertTrue(lemmas.contains("arbeitspotentieel"));
		    lemmas = d.getLemmas("zwamneuzen");
		    Assert.assertTrue(lemmas.contains("zwamneus"));
		    lemmas = d.getLemmas("wetenschapslieden");
		    Assert.assertTrue(lemmas.contains("wetenschapsman"));
		    lemmas = d.getLemmas("boeien");
		    Assert.assertTrue(lemmas.contains("boei"));
		    lemmas = d.getLemmas("boei");
		    System.out.println(lemmas);
		    // The lookup also works from a base form: "boei" is expected to give "boeus" among its
		    // lemmas.
		    Assert.assertTrue(lemmas.contains("boeus"));
		    lemmas = d.getLemmas("telefoonen");
		    Assert.assertTrue(lemmas.contains("telefoon"));
		    lemmas = d.getLemmas("arbeitsmiddelingen");
		    Assert.assertTrue(lemmas.contains("arbeitsmiddeling"));
		} catch (GrouperException e) {
			e.printStackTrace();
			Assert.fail("Dictionary initialization exception");
		}
	}
	
	// fr
	@Test
	public final void test_getLemmas_fr() {
		try {
			Dictionary d = new Dictionary(Language.fr);
			// Masculine, feminine and plural forms, with and without the accent, are printed so
			// their lemmas can be compared; nothing is asserted.
			System.out.println(d.getLemmas("diagnostiqué"));
			Set<String> lemmas = d.getLemmas("prises");
			System.out.println(lemmas);
			lemmas = d.getLemmas("prise");
			System.out.println(lemmas);
			lemmas = d.getLemmas("diagnostiqué");
			System.out.println(lemmas);
			lemmas = d.getLemmas("diagnostique");
			System.out.println(lemmas);
			lemmas = d.getLemmas("diagnostiques");
			System.out.println(lemmas);
			lemmas = d.getLemmas("diagnostiqués");
			System.out.println(lemmas);
		} catch (GrouperException e) {
			e.printStackTrace();
			Assert.fail("Dictionary initialization exception");
		}
	}

}
