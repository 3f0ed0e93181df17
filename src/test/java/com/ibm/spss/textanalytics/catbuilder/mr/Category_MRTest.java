/*
 * Builds a "pizza" category with descriptors and one subcategory, "Pizza Crust", then prints the
 * result of testCalc. Nothing is asserted, so the test fails only if construction or testCalc
 * throws.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.category.DescriptorParseException;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class Category_MRTest {

	@Before
	public void setUp() throws Exception {
	}

	@Test
	public final void test_Generalize() throws DescriptorParseException {
		Category_MR cat = new Category_MR("pizza", Arrays.asList("pizza", "cheese pizza"), new Category_MR("Pizza Crust", Arrays.asList("deep-crust pizza", "this-crust pizza")));
		
		System.out.println(cat.testCalc());
	}

}
