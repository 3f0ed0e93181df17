/*
 * Checks that luceneTermPatternToNormalForm turns term patterns into bracketed sequence strings.
 */
package com.ibm.spss.textanalytics.category;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * JUnit tests for DescriptorExpr
 * 
 *
 */
public class DescriptorExprTest {

	@Before
	public void setUp() throws Exception {
		
	}

	@Test
	public void test_luceneTermPatternToNormalForm() {
		Assert.assertTrue(DescriptorExpr.luceneTermPatternToNormalForm("music").equals("[music+.]"));
		// The expected form drops the underscores around '+', keeping both terms.
		Assert.assertTrue(DescriptorExpr.luceneTermPatternToNormalForm("music_+_good").equals("[music+good]"));
	}	
}
