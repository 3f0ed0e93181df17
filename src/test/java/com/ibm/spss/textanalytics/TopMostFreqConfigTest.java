/*
 * Prints name() and toString() of one SortOrder constant without asserting; with no toString
 * override both print the constant's name.
 */
package com.ibm.spss.textanalytics;

import org.junit.Before;
import org.junit.Test;

public class TopMostFreqConfigTest 
{

	@Before
	public void setUp() throws Exception 
	{
	}
	
	@Test
	public final void test_enumHandling()
	{
		 System.out.println(TopMostFreqConfig.SortOrder.ASCENDING.name());
		 System.out.println(TopMostFreqConfig.SortOrder.ASCENDING.toString());
	}

}
