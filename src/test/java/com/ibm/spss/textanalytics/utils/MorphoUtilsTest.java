/*
 * Unit tests for MorphoUtils. getLeftExtension is checked on phrases where the term matches,
 * matches with a space and hyphen swapped, starts the phrase, sits inside a word, is absent, or is
 * empty. makeFuzzyKey is checked to give one key for spellings that differ only in doubled
 * consonants.
 */
package com.ibm.spss.textanalytics.utils;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class MorphoUtilsTest {

	@Before
	public void setUp() throws Exception {
	}
	

	@Test
	public final void test_getLeftExtension() {
		System.out.println(MorphoUtils.getLeftExtension("download", "load"));
		Assert.assertTrue(MorphoUtils.getLeftExtension("download picture files", "picture").equals("download"));
		Assert.assertTrue(MorphoUtils.getLeftExtension("download picture files", "files").equals("download picture"));
		// A space and a hyphen compare as equal, so "picture-files" matches and the prefix before
		// the separator is "download".
		Assert.assertTrue(MorphoUtils.getLeftExtension("download picture files", "picture-files").equals("download"));
		Assert.assertTrue(MorphoUtils.getLeftExtension("download picture-files", "picture files").equals("download"));
		Assert.assertTrue(MorphoUtils.getLeftExtension("download picture files", "download picture").equals(""));
		// "load" matches at index 4, but the preceding 'n' is not a separator, so the result is
		// empty.
		Assert.assertTrue(MorphoUtils.getLeftExtension("download", "load").equals(""));
		Assert.assertTrue(MorphoUtils.getLeftExtension("download files", "picture files").equals(""));
		Assert.assertTrue(MorphoUtils.getLeftExtension("download files", "").equals(""));
		Assert.assertTrue(MorphoUtils.getLeftExtension("", "files").equals(""));



	}

	@Test
	public final void test_makeFuzzyKey(){
		// Both spellings reduce to "acmdtn": the first vowel is kept, later vowels and repeated
		// consonants are dropped.
		Assert.assertTrue(MorphoUtils.makeFuzzyKey("accommodation").equals(MorphoUtils.makeFuzzyKey("acommodation")));
		Assert.assertTrue(MorphoUtils.makeFuzzyKey("accommodation").equals(MorphoUtils.makeFuzzyKey("accomodation")));
		Assert.assertTrue(MorphoUtils.makeFuzzyKey("accommodation").equals(MorphoUtils.makeFuzzyKey("acomodation")));
	}


}
