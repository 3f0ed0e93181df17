/*
 * Three of the tests run DescriptorParser, TLRuleMatcher and DescriptorExpr without a repository.
 * The last one writes the food repository, stores a category with a term-pattern descriptor and
 * pages through the TLA patterns sorted by category flags. For flagging, each parsed descriptor is
 * routed by its kind: term patterns and type patterns are added as strings, and any other
 * expression is added as a rule. matchRuleOrPattern then answers BOTH, RULE, PATTERN or NEITHER
 * for a normal-form pattern and its list of types.
 */
package com.ibm.spss.textanalytics.category;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.TLAInfo;
import com.ibm.spss.textanalytics.TopMostFreqConfig;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkJobRepository;
import com.ibm.spss.textanalytics.catbuilder.lucene.CategoryWriterLucene;
import com.ibm.spss.textanalytics.tla.TLAReaderLucene;
import com.ibm.spss.textanalytics.tla.TLATopMostFreqConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The descriptor jobs as their callers run them: the parser's sample program, the flagging of TLA
 * patterns by the category rules (as TLAIndexReaderLucene loads and queries them), and the
 * references collected for an SPSSML export.
 */
public class DescriptorJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void test_main_printsParsesAndErrors() {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is restored in finally, so a main that throws does not keep the output
		// captured.
		System.setOut(new PrintStream(bytes));
		try {
			DescriptorParser.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String printed = bytes.toString();
		Assert.assertTrue(printed.contains("[t1 + t2 & t3]\t=> error: AND not allowed in SEQ"));
		Assert.assertTrue(printed.contains("(t1 | t2 & t3)\t=> t1 | (t2 & t3)\t(OR t1 (AND t2 t3))"));
		// Either line ending is accepted, because PrintStream writes the platform line separator.
		Assert.assertTrue(printed.endsWith("[t1+t2]\n(TL (SEQUENCE t1 t2))\n") || printed.endsWith("[t1+t2]\r\n(TL (SEQUENCE t1 t2))\r\n"));
	}

	@Test
	public void test_flagTLAPatterns() throws DescriptorParseException {
		DescriptorParser parser = new DescriptorParser();
		TLRuleMatcher matcher = new TLRuleMatcher();
		for (String descriptor : new String[] { "[food+good]", "[<Food>+<Positive>]", "[food & !(bad | cold)]" }) {
			DescriptorExpr expr = parser.parse(descriptor);
			if (expr.isTermPattern()) {
				matcher.addTermPattern(descriptor);
			} else if (expr.isTypePattern()) {
				matcher.addTypePattern(descriptor);
			} else {
				matcher.addRule(expr);
			}
		}
		String foodGood = DescriptorExpr.luceneTermPatternToNormalForm("food_+_good");
		// food_+_good matches the term pattern, and the rule holds because food is present and
		// neither bad nor cold is, so the answer is BOTH. drink_+_good matches neither the term
		// pattern, nor the types Food+Positive, nor the rule.
		Assert.assertEquals(TLRuleMatcher.MatchFlag.BOTH, matcher.matchRuleOrPattern(foodGood, Arrays.asList("Food", "Positive")));
		String drinkGood = DescriptorExpr.luceneTermPatternToNormalForm("drink_+_good");
		Assert.assertEquals(TLRuleMatcher.MatchFlag.NEITHER, matcher.matchRuleOrPattern(drinkGood, Arrays.asList("Drink", "Positive")));
		// a single term gets the "any term" slot, and the rule holds on it
		String food = DescriptorExpr.luceneTermPatternToNormalForm("food");
		Assert.assertEquals(TLRuleMatcher.MatchFlag.RULE, matcher.matchRuleOrPattern(food, Arrays.asList("Food")));
		String types = DescriptorExpr.luceneTypePatternToNormalForm("Food_+_Positive");
		// The type form matches the type pattern, but the rule does not hold on it, so only
		// PATTERN is flagged.
		Assert.assertEquals(TLRuleMatcher.MatchFlag.PATTERN, matcher.matchRuleOrPattern(types, Arrays.asList("Food", "Positive")));
	}

	@Test
	public void test_exportReferences() throws DescriptorParseException {
		Map<String, Integer> type2id = new HashMap<String, Integer>();
		// Food is given id 7 in advance, so the export uses y7 for it instead of assigning a new
		// id.
		type2id.put("Food", 7);
		DescriptorExpr.TermAndTypeReferencesWithIds context = new DescriptorExpr.TermAndTypeReferencesWithIds();
		context.setType2IdMap(type2id);
		DescriptorExpr expr = new DescriptorParser().parse("[<Food> & !(cold | * soup)] | pizza* | [<Drink>+.]");
		expr.updateTermModelContext(context);
		// cold is the only plain term. The types are listed in order of appearance, the two star
		// forms are collected as wildcards, and both members under the NOT count as negated.
		Assert.assertEquals("[cold]", context.getTerms().toString());
		Assert.assertEquals("[Food, Drink]", context.getTypeDescriptors().toString());
		Assert.assertEquals("[* soup, pizza*]", context.getWildCards().toString());
		Assert.assertEquals("[cold, * soup]", context.getNegatedTermsInTLs().toString());
		// cold becomes t1, "* soup" is written as a start-star string, "pizza*" as an end-star
		// string, and Drink takes y8.
		Assert.assertEquals("<descriptors id=\"desc1\" op=\"OR\"><descriptors id=\"desc2\" op=\"TL\"><descriptors id=\"desc3\" op=\"AND\">"
				+ "<yd y=\"y7\"/><descriptors id=\"desc4\" op=\"NOT\"><descriptors id=\"desc5\" op=\"OR\"><td t=\"t1\"/><sd s=\"soup\" wStar=\"START\"/>"
				+ "</descriptors></descriptors></descriptors></descriptors><sd s=\"pizza\" aStar=\"END\"/>"
				+ "<descriptors id=\"desc6\" op=\"TL\"><descriptors id=\"desc7\" op=\"SEQUENCE\"><yd y=\"y8\"/></descriptors></descriptors></descriptors>",
				expr.toSPSSML_v17(context));
		// the new type gets the next id in the caller's own map
		Assert.assertEquals(Integer.valueOf(8), type2id.get("Drink"));
	}

	@Test
	public void test_flagTLAPatterns_starInsideWord() throws DescriptorParseException {
		TLRuleMatcher matcher = new TLRuleMatcher();
		// The star sits inside the word, so "f*d" must match food and let the rule hold.
		matcher.addRule(new DescriptorParser().parse("[f*d & good]"));
		String foodGood = DescriptorExpr.luceneTermPatternToNormalForm("food_+_good");
		Assert.assertEquals(TLRuleMatcher.MatchFlag.RULE, matcher.matchRuleOrPattern(foodGood, Arrays.asList("Food", "Positive")));
	}

	/**
	 * The TLA patterns of a repository listed by their category flags: those the category
	 * descriptor "[pizza+good]" flags first, then all others (they rate equal), none lost.
	 */
	@Test
	public void test_flagTLAPatterns_sortedPage() throws Exception {
		String repository = folder.getRoot().getAbsolutePath();
		LinkJobRepository.write(repository);
		CategoryWriterLucene categoryWriter = new CategoryWriterLucene(repository);
		categoryWriter.open();
		CategoryInfo goodFood = new CategoryInfo("Good food", Arrays.asList("[pizza+good]"));
		goodFood.setId("goodFood");
		categoryWriter.write(goodFood);
		// The writer is closed so that the category is stored before the TLA reader loads the
		// category rules.
		categoryWriter.close();
		TLAReaderLucene tlaReader = new TLAReaderLucene();
		tlaReader.setStoragePath(repository);
		tlaReader.open();
		TLATopMostFreqConfig config = new TLATopMostFreqConfig();
		config.setSortKind(TopMostFreqConfig.SortKind.BY_IN_CATEGORY_OR_RULE);
		config.setSortOrder(TopMostFreqConfig.SortOrder.ASCENDING);
		// All five patterns of the corpus fit on this first page of size 10.
		PagedResult<TLAInfo> page = tlaReader.getTopMostFreq(config, 10, 1);
		tlaReader.close();
		List<String> termPatterns = new ArrayList<String>();
		for (TLAInfo tla : page.getList()) {
			termPatterns.add(tla.getTermPattern());
		}
		Assert.assertEquals(Arrays.asList("pizza_+_good", "cheese pizza_+_soft drink", "good_+_cheese pizza", "good_+_pizza", "pepperoni pizza_+_soda"),
				termPatterns);
		// isDescriptor marks the first entry as the pattern flagged by the "[pizza+good]"
		// descriptor.
		Assert.assertTrue(page.getList().get(0).isDescriptor());
	}
}
