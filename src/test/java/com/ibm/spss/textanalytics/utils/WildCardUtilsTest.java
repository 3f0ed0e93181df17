/*
 * Exercises component2Regex on anchored single-word patterns with leading, trailing and inner
 * stars and with backslash-escaped literal stars. It then checks the output of wildCard2Regex for
 * multi-word descriptors against terms joined by spaces and hyphens.
 */
package com.ibm.spss.textanalytics.utils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WildCardUtilsTest {

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public final void testComponent2Regex() {
        String componentToMatch = "iphones";
        Assert.assertTrue(componentToMatch.matches(WildCardUtils.component2Regex("iphones",true)));
        Assert.assertTrue(componentToMatch.matches(WildCardUtils.component2Regex("iphone*",true)));
        Assert.assertTrue(componentToMatch.matches(WildCardUtils.component2Regex("*phones",true)));
        Assert.assertTrue(componentToMatch.matches(WildCardUtils.component2Regex("*phon*",true)));
        Assert.assertTrue(componentToMatch.matches(WildCardUtils.component2Regex("*iphone*",true)));
        Assert.assertTrue(componentToMatch.matches(WildCardUtils.component2Regex("ip*ne*",true)));
        Assert.assertTrue("london-based".matches(WildCardUtils.component2Regex("*-based",true)));
        // The Java literal gives iphone\** as the pattern: the escaped star must match a literal
        // star, and the second star matches "s".
        Assert.assertTrue("iphone*s".matches(WildCardUtils.component2Regex("iphone\\**",true)));
        Assert.assertTrue("iphone*s".matches(WildCardUtils.component2Regex("iphone\\*s",true)));

        Assert.assertFalse(componentToMatch.matches(WildCardUtils.component2Regex("phone*",true)));
        Assert.assertFalse(componentToMatch.matches(WildCardUtils.component2Regex("*iphone",true)));
        Assert.assertFalse(componentToMatch.matches(WildCardUtils.component2Regex("i*love",true)));
        Assert.assertFalse(componentToMatch.matches(WildCardUtils.component2Regex("*phon\\*",true)));
        // With the star escaped, the pattern needs a literal star, so plain "iphones" fails.
        Assert.assertFalse("iphones".matches(WildCardUtils.component2Regex("iphone\\*s",true)));
        
        // Produces ^([^\*\s]+[ \-]+)*apple[^\*\s]*([ \-]+[^\*\s]+)*$; in "crab-apples pie" the
        // leading group takes "crab-", the in-word star takes "s", and the trailing group takes "
        // pie".
        String appleRegex = WildCardUtils.wildCard2Regex("* apple* *");
        System.out.println(appleRegex);
        Assert.assertTrue("crab-apples pie".matches(appleRegex));
        Assert.assertTrue("crab apples-pie".matches(appleRegex));
        Assert.assertTrue("red crab-apples-pie".matches(appleRegex));
        
        
        // Produces ^69[^\*\s]*([ \-]+[^\*\s]+)*$; "69" passes because both expansions can be
        // empty, and "69-years" passes because the in-word star's class includes the hyphen.
        String annéeErotiqueRegex = WildCardUtils.wildCard2Regex("69* *");
        System.out.println(annéeErotiqueRegex);
        Assert.assertTrue("69".matches(annéeErotiqueRegex));
        Assert.assertTrue("69-years".matches(annéeErotiqueRegex));
        Assert.assertTrue("69 years old".matches(annéeErotiqueRegex));
        Assert.assertTrue("69 yrs old".matches(annéeErotiqueRegex));
        
    }

}
