/*
 * Checks that TAQueryParser.parse turns STE query strings into Lucene queries whose toString text
 * matches the expected form, covering a single item, an AND pair, a parenthesized OR group and a
 * group that mixes operators.
 */
package com.ibm.spss.textanalytics;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TAQueryParserTest {

	@Before
	public void setUp() throws Exception {
	}


	/**
	 * Test {@link com.ibm.spss.textanalytics.TAQueryParser#parse(java.lang.String)}.
	 */
	@Test
	public final void test_parse() {
		TAQueryParser tap = new TAQueryParser();
		try { 
			// The trailing space is trimmed by parse. The lone item is the only clause of the
			// root, so it prints without a + sign.
			Assert.assertTrue(tap.parse("type1:*Unknown* ").toString()
					.equals("type1:/.*Unknown.*/"));
			Assert.assertTrue(tap.parse("type1:*Unknown* AND type2:Positive").toString()
					.equals("+type1:/.*Unknown.*/ +type2:/Positive/"));
			Assert.assertTrue(tap.parse("type1:*Unknown* AND (type2:Positive OR type2:PositiveAttitude )").toString()
					.equals("+type1:/.*Unknown.*/ +(type2:/Positive/ type2:/PositiveAttitude/)"));

		} catch (TAQueryParserException e) {
			Assert.fail(e.toString());
		}
	}

	/**
	 * A parenthesized group that mixes OR and AND stays inside its parent.
	 */
	@Test
	public final void test_parseMixedOperatorsInGroup() throws TAQueryParserException {
		TAQueryParser tap = new TAQueryParser();
		// Trace: "(" opens an OR group holding a and b. AND then wraps that group in a new AND
		// node that also takes c, and ")" returns to the root. The root has only one child, so the
		// next AND switches its op in place before d is added.
		Assert.assertEquals("+(+(type1:/a/ type1:/b/) +type1:/c/) +type2:/d/",
				tap.parse("(type1:a OR type1:b AND type1:c) AND type2:d").toString());
	}
}
