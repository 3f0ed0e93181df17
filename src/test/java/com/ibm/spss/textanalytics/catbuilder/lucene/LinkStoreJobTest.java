/*
 * Writes term links with LinkWriterLucene into a temporary folder and reads them back with
 * LinkReaderLucene on the same path. The tests check lookups by link type, the inverse lookup of a
 * virtual type, and the lookups that follow chains of specific links, including a cycle. In each
 * test the writer is closed before the reader is opened on the repository.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The term link store: links written are found by the type they have.
 */
public class LinkStoreJobTest {

	/**
	 * A fresh folder per test, so the two tests never share a link store.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void test_hasLinks() throws Exception {
		String repo = tmp.getRoot().getPath();
		LinkWriter writer = new LinkWriterLucene(repo);
		writer.open();
		// One specific link, food > pizza, with weight 1; it is the only link in this store.
		writer.write("food", LinkType.HAS_SPE, 1, "pizza");
		writer.close();
		LinkReader reader = new LinkReaderLucene(repo);
		reader.open();
		assertTrue(reader.hasLinks("food", LinkType.HAS_SPE));
		// No co-occurrence link was written, so the same term answers false for that type.
		assertFalse(reader.hasLinks("food", LinkType.HAS_COOC));
		// a virtual type is looked up as its inverse
		assertTrue(reader.hasLinks("pizza", LinkType.HAS_GEN));
		assertTrue(reader.hasSpecificR("food", "pizza"));
		reader.close();
	}

	@Test
	public void test_cyclicLinks() throws Exception {
		String repo = tmp.getRoot().getPath();
		LinkWriter writer = new LinkWriterLucene(repo);
		writer.open();
		writer.write("food", LinkType.HAS_SPE, 1, "pizza");
		// pizza > food closes a cycle with the first link, and cheese pizza hangs below pizza.
		writer.write("pizza", LinkType.HAS_SPE, 1, "food");
		writer.write("pizza", LinkType.HAS_SPE, 1, "cheese pizza");
		writer.close();
		LinkReader reader = new LinkReaderLucene(repo);
		reader.open();
		// Following specific links from food reaches pizza, then food again through the cycle,
		// then cheese pizza, so food itself is in the set and each term appears once.
		assertEquals(new HashSet<String>(Arrays.asList("food", "pizza", "cheese pizza")), reader.getSpeTermsR("food"));
		assertTrue(reader.hasLinkR("food", LinkType.HAS_SPE, "cheese pizza"));
		// The overload with a type set and a limit of 10000 gives the same three terms, so the
		// limit is not reached here.
		assertEquals(3, reader.getSpeTermsR(EnumSet.of(LinkType.HAS_SPE), 10000, "food").size());
		reader.close();
	}
}
