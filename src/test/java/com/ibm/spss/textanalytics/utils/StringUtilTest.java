/*
 * Checks that trimAndNormaliseSpacing trims both ends, collapses inner runs to one space, leaves
 * spaceless text alone and turns all-blank input into an empty string.
 */
package com.ibm.spss.textanalytics.utils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class StringUtilTest {

    @Before
    public void setUp() throws Exception {
    }

    @Test
    public final void test_trimAndNormaliseSpacing() {
        Assert.assertTrue(StringUtil.trimAndNormaliseSpacing("  apple  pie  ").equals("apple pie"));
        Assert.assertTrue(StringUtil.trimAndNormaliseSpacing("applepie").equals("applepie"));
        Assert.assertTrue(StringUtil.trimAndNormaliseSpacing("  ").isEmpty());
    }

}
