/*
 * Checks that XMLUtils.stripTags removes span elements carrying attributes but keeps their inner
 * text and the surrounding spacing and punctuation.
 */
package com.ibm.spss.textanalytics.utils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class XMLUtilsTest {

    @Before
    public void setUp() throws Exception {
    }

    /**
     * Test method for {@link com.ibm.spss.textanalytics.utils.XMLUtils#stripTags(java.lang.String)}.
     */
    @Test
    public final void test_StripTags() {
        String xmlString = "...un <span title=\"Unknown - cheval\" class=\"UnknownAndHit\">cheval</span> mais des <span title=\"Unknown - cheval\" class=\"UnknownAndHit\">chevaux</span>, ...";
        System.out.println(XMLUtils.stripTags(xmlString));
        // Each opening tag, quoted attributes included, and each closing tag must vanish entirely,
        // leaving "cheval" and "chevaux" in place.
        Assert.assertTrue(XMLUtils.stripTags(xmlString).equals("...un cheval mais des chevaux, ..."));
        
    }


}
