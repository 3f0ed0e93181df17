/*
 * JUnit tests for CategoryDescription_MR: each test builds its own description from descriptor
 * expression strings via addDescriptorExpr, then checks TL extraction or duplicate removal by list
 * size or by the exact toString output. Tests share no state, and setUp does nothing.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderException;
import com.ibm.spss.textanalytics.category.DescriptorExpr;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CategoryDescription_MR_Test {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void testGetNbTerms() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testGetTLsR() throws CategoryBuilderException {
		CategoryDescription_MR description = new CategoryDescription_MR();
		description.addDescriptorExpr("[* food * & <Negative>]");
		description.addDescriptorExpr("pizza *");
		description.addDescriptorExpr("[* food * & <Positive>] | [* food * & <Negative>] | [food+tasty]");
		List<DescriptorExpr> tls = description.getTLsR();
		// Four are expected, matching the bracketed terms: one from the first expression and three
		// from the third, while "pizza *" contributes none.
		Assert.assertTrue(tls.size() == 4);
		System.out.println(tls);
	}

	@Test
	public final void testGetDuplicateTLs() throws CategoryBuilderException {
		CategoryDescription_MR description = new CategoryDescription_MR();
		description.addDescriptorExpr("[* food * & <Negative>]");
		description.addDescriptorExpr("pizza *");
		description.addDescriptorExpr("[* food * & <Positive>] | [* food * & <Negative>] | [food+tasty]");
		// This expression repeats two bracketed terms already present in the first and third
		// expressions; the resulting set is only printed.
		description.addDescriptorExpr("[* food * & <Positive>] | [* food * & <Negative>]");
		Set<DescriptorExpr> duplicateTLs = description.getDuplicateTLsR();
		System.out.println(duplicateTLs);
	}

	@Test
	public final void testRemoveDuplicateTLsR() throws CategoryBuilderException {
		CategoryDescription_MR description = new CategoryDescription_MR();
		description.addDescriptorExpr("[* food * & <Negative>]");
		description.addDescriptorExpr("pizza *");
		description.addDescriptorExpr("[* food * & <Positive>] | [* food * & <Negative>] | [food+tasty]");
		description.addDescriptorExpr("[* food * & <Positive>] | [* food * & <Negative>]");
		description.removeDuplicateTLsR();
		System.out.println(description);
		// The Negative term is kept in the first expression and dropped from the third, and both
		// terms of the fourth expression were already seen, so that whole expression disappears,
		// leaving three.
		Assert.assertTrue(description.toString().equals("[[(* food * & <Negative>)], pizza *, [(* food * & <Positive>)] | [food+tasty]]"));
		
		// clear empties the description so the next case starts fresh.
		description.clear();
		description
				.addDescriptorExpr("[(* students * & <Negative>)] | [(* students * & <Negative>)] | [* students *+not affordable] | [(* students * & <Negative>)]");
		description.removeDuplicateTLsR();
		System.out.println(description);
		// Repeats inside a single expression collapse to the first occurrence, which keeps its
		// place ahead of the "+not affordable" term.
		Assert.assertTrue(description.toString().equals("[[(* students * & <Negative>)] | [* students *+not affordable]]"));
		
		description.clear();
		description.addDescriptorExpr("apple");
		description.addDescriptorExpr("orange");
		description.removeDuplicateTLsR();
		// Plain terms with no bracketed parts have nothing to deduplicate, so the description is
		// unchanged.
		Assert.assertTrue(description.toString().equals("[apple, orange]"));
		System.out.println(description);
		
	}

	@Test
	public final void testSimplify() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testPromoteSeqToAndR() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testReduceOrSomethingOr() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testReduceOrOr() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testReduceRedundancyR() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testFactorizeTL_R() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testFactorizeR() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testNoTLsubTLsR() {
		Assert.fail("Not yet implemented"); // TODO
	}

	@Test
	public final void testRemoveUnnecessaryParenthesisR() {
		Assert.fail("Not yet implemented"); // TODO
	}

}
