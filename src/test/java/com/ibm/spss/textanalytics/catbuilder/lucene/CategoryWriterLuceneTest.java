/*
 * Exercises CategoryWriterLucene against a fresh temporary store root for each test. Each test
 * opens the writer, which recreates the category index, writes categories and closes it. The
 * reader is built on the same root but is not used by these tests.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class CategoryWriterLuceneTest {
	
	Path tempRepositoryPath = null;

	CategoryWriterLucene writer = null;
	CategoryReaderLucene reader = null;
	
	@Before
	public void setUp() throws Exception
	{
		tempRepositoryPath = Files.createTempDirectory("testCateoryWriter");
		
		System.out.println("Temp repository:" + tempRepositoryPath);
		
		this.writer = new CategoryWriterLucene(tempRepositoryPath.toString());
		this.reader = new CategoryReaderLucene(tempRepositoryPath.toString());
	}

	@Test
	public final void test_write() throws StorageException {
		CategoryInfo cat = new CategoryInfo();
		cat.setId("Variety_");
		cat.setName("variety");
		// The descriptor is parsed while the document is built, so a parse failure would surface
		// from write as a StorageException.
		cat.addDescriptor("* variety* *");
		this.writer.open();
		this.writer.write(cat);
		this.writer.close();
	}

	
	@Test
	public final void test_writeCategories() throws StorageException  {
		int maxEmptyCats = 100;
		this.writer.open();
		long start = System.currentTimeMillis();
		for (int i = 0;i < maxEmptyCats; i++) {
			CategoryInfo cat = new CategoryInfo("Category" + i, Arrays.asList("desc"+i));
			cat.setId("c"+i);
			this.writer.write(cat);
			System.out.println(i + " ");
		}
		long time = (System.currentTimeMillis() - start);
		// Integer division: 250 ms over 100 categories gives 2.
		long mSecPerCat = time / maxEmptyCats;
		this.writer.close();
		System.out.println("Wrote " + maxEmptyCats + " cats at " + mSecPerCat + " mSec per cat");
		
	}

	
	@Test
	public final void test_writeOrUpdateCategories() throws StorageException  {
		
		int maxEmptyCats = 100;
		String rootId = "_root_";
		CategoryInfo root = new CategoryInfo("_ROOT_"); 
		root.setId(rootId);
		this.writer.open();
		long start = System.currentTimeMillis();
		this.writer.write(root);
		for (int i = 0;i < maxEmptyCats; i++) {
			CategoryInfo cat = new CategoryInfo("Category" + i, Arrays.asList("desc"+i));
			cat.setId("c"+i);
			// The id is already set, so the tree method replaces the document by id unless the
			// category is flagged createMe. Either path fills in the category's parentId with
			// rootId if it is unset.
			this.writer.writeOrUpdateCategoryTree(cat, rootId);
			root.addSubcatId(cat.getId());
			System.out.println(i + " ");
		}
		// Replaces the root document once, now carrying all 100 subcategory ids.
		this.writer.update(root);
		long time = (System.currentTimeMillis() - start);
		long mSecPerCat = time / maxEmptyCats;
		this.writer.close();
		System.out.println("Wrote " + maxEmptyCats + " cats at " + mSecPerCat + " mSec per cat");
		
	}

	
}
