/*
 * Writes specific links through the link writer of a CategoryBuilderContext, forming two cycles
 * and one branch outside any cycle. It then runs GraphCycleRemover on HAS_SPE and reads the store
 * back through the same context. The run must report two removed links, leave no cycle, and keep
 * the link that was never in a cycle.
 */
package com.ibm.spss.textanalytics.catbuilder.mr;

import com.ibm.spss.textanalytics.Language;
import com.ibm.spss.textanalytics.LinkType;
import com.ibm.spss.textanalytics.catbuilder.CategoryBuilderContext;
import com.ibm.spss.textanalytics.catbuilder.LinkInfo;
import com.ibm.spss.textanalytics.catbuilder.LinkReader;
import com.ibm.spss.textanalytics.catbuilder.LinkWriter;

import java.util.Iterator;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GraphCycleRemover on the link store of a legacy build context.
 */
public class GraphCycleRemoverJobTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void testRunRemovesOneLinkOfEachCycle() throws Exception {
		CategoryBuilderContext context = new CategoryBuilderContext(Language.en, folder.getRoot().getAbsolutePath());
		LinkWriter writer = context.getLinkWriter();
		writer.open();
		// fruit > apple > crab apple > fruit, kiwi <> kiwi fruit, and fruit > orange (no cycle)
		writer.write("fruit", LinkType.HAS_SPE, -1, "apple");
		writer.write("apple", LinkType.HAS_SPE, -1, "crab apple");
		writer.write("crab apple", LinkType.HAS_SPE, -1, "fruit");
		writer.write("fruit", LinkType.HAS_SPE, -1, "orange");
		writer.write("kiwi", LinkType.HAS_SPE, -1, "kiwi fruit");
		writer.write("kiwi fruit", LinkType.HAS_SPE, -1, "kiwi");
		writer.close();

		// One link goes per cycle: the three-link fruit loop and the two-link kiwi pair each lose
		// one, giving 2.
		Assert.assertEquals(2, new GraphCycleRemover(context).run(LinkType.HAS_SPE));

		LinkReader reader = context.getLinkReader();
		reader.open();
		Assert.assertTrue(reader.findCycles(LinkType.HAS_SPE).isEmpty());
		int nbLinks = 0;
		// The loop only counts; it.next() in the update clause advances the iterator.
		for (Iterator<LinkInfo> it = reader.getLinks(LinkType.HAS_SPE, null, -1); it.hasNext(); it.next())
			nbLinks++;
		// Six links were written and two removed, so four remain.
		Assert.assertEquals(4, nbLinks);
		// fruit > orange was in no cycle and must survive.
		Assert.assertTrue(reader.getSpeTerms("fruit").contains("orange"));
		reader.close();
	}
}
