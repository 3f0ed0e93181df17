/*
 * Builds in-memory Components from a word list given as CSV lines and links them. It then checks
 * base, lead and spelling lookups and the total occurrence count. The second test shows that link
 * refuses to run when no go words were loaded on the Dictionary.
 */
package com.ibm.spss.textanalytics.grouping;

import com.ibm.spss.textanalytics.Language;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Assert;
import org.junit.Test;

/**
 * Component linking of a small global word list with the shipped English resources.
 */
public class ComponentsJobTest {

	@Test
	public void linksWordsToBasesMisspellingsAndLeads() throws Exception {
		Dictionary dictionary = new Dictionary(Language.en);
		dictionary.loadGoWords();
		// Each line is form, count and a flag; the counts 3+5+1+9+2+4+6 add up to the 30 checked
		// at the end.
		final String wordList = "chairs,3,1\nchair,5,1\nseperate,1,0\nseparate,9,1\npayments,2,1\npayment,4,1\npay,6,1\n";
		Components components = Components.newInstance_MEMORY(dictionary);
		// The anonymous provider overrides only getGlobalWordList and returns a fresh stream on
		// each call.
		components.loadComponentList(new GrouperEnvirProvider() {
			@Override
			public java.io.InputStream getGlobalWordList() {
				return new ByteArrayInputStream(wordList.getBytes(StandardCharsets.UTF_8));
			}
		});
		// link runs after loadComponentList and relies on the go words loaded above.
		components.link(true);

		Component chairs = components.get("chairs");
		Assert.assertEquals("chair", components.getHAS_BASE(chairs).iterator().next().getForm());
		Assert.assertEquals("chair", components.getLeadComp(chairs, true).getForm());
		// payments -HAS_BASE-> payment -DERIVED_FROM-> pay
		Assert.assertEquals("pay", components.getLeadComp(components.get("payments"), true).getForm());
		// The misspelled form, seen once, resolves to the form seen nine times.
		Assert.assertEquals("separate", components.getCorrectlySpelledForm(components.get("seperate")).getForm());
		Assert.assertEquals(30, components.getTotalNbOcc());
	}

	@Test
	public void linkingNeedsGoWords() throws Exception {
		Components components = Components.newInstance_MEMORY(new Dictionary(Language.en));
		// Here loadGoWords is never called on the Dictionary, which is what makes link throw.
		components.getOrCreate("chairs");
		try {
			components.link(false);
			Assert.fail("linking without go words must fail");
		} catch (GrouperException e) {
			Assert.assertEquals("Need go-word list", e.getMessage());
		}
	}
}
