package com.ibm.spss.textanalytics.catbuilder.lucene;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The term link store: links written are found by the type they have.
 */
public class LinkStoreJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void test_hasLinks() throws Exception {
		String repo = tmp.getRoot().getPath();
		LinkWriter writer = new LinkWriterLucene(repo);
		writer.open();
		writer.write("food", LinkType.HAS_SPE, 1, "pizza");
		writer.close();
		LinkReader reader = new LinkReaderLucene(repo);
		reader.open();
		assertTrue(reader.hasLinks("food", LinkType.HAS_SPE));
		assertFalse(reader.hasLinks("food", LinkType.HAS_COOC));
		// a virtual type is looked up as its inverse
		assertTrue(reader.hasLinks("pizza", LinkType.HAS_GEN));
		assertTrue(reader.hasSpecificR("food", "pizza"));
		reader.close();
	}
}
