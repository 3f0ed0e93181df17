/*
 * Exercises CategoryWriterLucene and CategoryReaderLucene as a pair: each test writes categories
 * with descriptor rules through the writer, closes it, then opens the reader on the same
 * repository and queries it. setUp makes a fresh temporary repository before every test, so tests
 * that use it see only the categories they write themselves. Two tests instead read an extraction
 * index at a fixed absolute path and print the terms flagged as descriptors. test_getDescriptors
 * prints its results and does not assert them.
 */
package com.ibm.spss.textanalytics.catbuilder.lucene;

import com.ibm.spss.textanalytics.PagedResult;
import com.ibm.spss.textanalytics.StorageException;
import com.ibm.spss.textanalytics.TermInfo;
import com.ibm.spss.textanalytics.catbuilder.CategoryInfo;
import com.ibm.spss.textanalytics.extractor.ExtractionReaderLucene;
import com.ibm.spss.textanalytics.extractor.XtrTopMostFreqConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CategoryReaderLuceneTest {

	Path tempRepositoryPath = null;
	CategoryWriterLucene writer = null;
	CategoryReaderLucene reader = null;

	@Before
	public void setUp() throws Exception {
		// Writer and reader both point at this new folder, so the reader sees only what the writer
		// stored in the same test.
		tempRepositoryPath = Files.createTempDirectory("testCateoryWriter");
		writer = new CategoryWriterLucene(tempRepositoryPath.toString());
		reader = new CategoryReaderLucene(tempRepositoryPath.toString());
		System.out.println("Temp repository:"+tempRepositoryPath);
	}

	@Test
	public final void test_getDescriptors() throws StorageException {
		//create and write one category		
		CategoryInfo cat = new CategoryInfo();
		cat.setName("variety");
		cat.setId("cat1");

		// The descriptors mix an OR rule with a negated operand, a phrase, a single word and an
		// operator preceded by a backslash, so the printed list shows how each form comes back
		// after writing and reading.
		cat.addDescriptor("variety of food | !food choices");
		cat.addDescriptor("variety | choices");
		cat.addDescriptor("late breakfast");
		cat.addDescriptor("breakfast");
		cat.addDescriptor("drag \\& drop");

		writer.open();
		writer.write(cat);
		
		writer.close();

		//now read and check if descriptors remain the same
		reader.open();
		CategoryInfo retrievedCat = reader.getCategory("cat1");
		System.out.println(retrievedCat.getDescriptors());

		System.out.println(reader.isDescriptor("variety of food"));
		System.out.println(reader.isDescriptor("food choices"));
		System.out.println(reader.isDescriptor("food"));
		System.out.println(reader.isDescriptor("choices"));
		System.out.println(reader.isDescriptor("variety"));
		System.out.println(reader.isDescriptor("late breakfast"));
		System.out.println(reader.isDescriptor("breakfast"));
		System.out.println(reader.isDescriptor("bread"));

		
		reader.close();

	}


	@Test
	public final void test_getInCategoryInfo() throws StorageException {

		// This writes into a fixed repository outside the temp folder, so the test depends on
		// extraction data already stored there.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
		CategoryWriterLucene myWriter = new CategoryWriterLucene(repository);
		CategoryInfo cat = new CategoryInfo();
		cat.setName("variety");
		cat.setId("cat1");		
		
		cat.addDescriptor("variety of food | food choices");
		cat.addDescriptor("variety");
		cat.addDescriptor("variety of food");
		cat.addDescriptor("breakfast");
		cat.addDescriptor("desserts & !ice cream");

		myWriter.open();
		myWriter.write(cat);
		myWriter.close();

		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		PagedResult<TermInfo> result = extractionReader.getTopMostFreq(config, 10000, 1);
		extractionReader.close();

		List<TermInfo> terms = result.getList();
		for(TermInfo termInfo : terms){
			if(termInfo.isDescriptor())
				System.out.println(termInfo.getForm()+ " " + termInfo.isDescriptor());
		}
	}

	@Test
	public final void test_getInCategoryInfo_NO_Cats() throws StorageException {

		// This prints the same listing as test_getInCategoryInfo without writing a category first,
		// so the flags come only from what the repository already holds.
		String repository = "C:/viewstor/TA_BigData/TMWBServer/BigData/CategoryBuilder/test_data/extractions/foodForStudents_EnglishOpinion";
	
		ExtractionReaderLucene extractionReader = new ExtractionReaderLucene();
		extractionReader.setStoragePath(repository);
		extractionReader.open();
		XtrTopMostFreqConfig config = new XtrTopMostFreqConfig();
		PagedResult<TermInfo> result = extractionReader.getTopMostFreq(config, 10000, 1);
		extractionReader.close();

		List<TermInfo> terms = result.getList();
		for(TermInfo termInfo : terms){
			if(termInfo.isDescriptor())
				System.out.println(termInfo.getForm()+ " " + termInfo.isDescriptor());
		}
	}

	@Test
	public final void test_isInCategory() throws StorageException {
		
		
		// A single writer session stores all four categories, and closing it before reader.open
		// lets the reader see all of them.
		writer.open(); //now open and write;

		CategoryInfo cat = null;

		cat = new CategoryInfo();
		cat.setId("Variety_");
		cat.setName("Variety");
		cat.addDescriptor("variety of food | food choices | * choice* *");		
		cat.addDescriptor("variety");
		cat.addDescriptor("desserts & !ice cream");
		writer.write(cat);

		cat = new CategoryInfo();
		cat.setId("Fruit_");
		cat.setName("Fruit");
		cat.addDescriptor("apple | orange");		
		cat.addDescriptor("cherry");
		cat.addDescriptor("!(vegetable)");
		cat.addDescriptor("!(<Meat> | <Vegetable>)");
		cat.addDescriptor("!<Meat>");
		cat.addDescriptor("* *melon *");
		writer.write(cat);

		cat = new CategoryInfo();
		cat.setName("Citrus Fruit");
		cat.setId("CitrusFruit_");
		cat.addDescriptor("<CitrusFruit>");
		writer.write(cat);

		cat = new CategoryInfo();
		cat.setName("Tasty Meals");
		cat.setId("TastyMeals_");
		cat.addDescriptor("[meal & tasty]");
		cat.addDescriptor("[lunch + delicious]");
		writer.write(cat);

		writer.close(); //now close and read index

	
		reader.open(); // open to read the above categories

		// asks in category for term or cat built with a middle line rule
		Assert.assertFalse(reader.isInCategory("<Meat>"));
		// Per these assertions, isInCategory holds for a term that is a whole descriptor on its
		// own, such as cherry or variety. It fails for apple, which appears only inside apple |
		// orange, and for vegetable and <Meat>, which appear only under negation.
		Assert.assertTrue(reader.isInCategory("cherry"));
		Assert.assertFalse(reader.isInCategory("apple"));
		Assert.assertTrue(reader.isInCategory("variety"));
		Assert.assertTrue(reader.isInCategory("<CitrusFruit>"));
		Assert.assertFalse(reader.isInCategory("vegetable"));


		//Test if a phrase is in a given rule like "meal & tasty" in "TastyMeals_" cat
		Assert.assertTrue(reader.isInRule("food choices"));
		// isInRule is broader: a term counts if it is an operand anywhere in a rule, including OR
		// branches and negated groups.
		Assert.assertTrue(reader.isInRule("apple"));
		Assert.assertTrue(reader.isInRule("orange"));
		Assert.assertTrue(reader.isInRule("vegetable"));

		Assert.assertTrue(reader.isInRule("ice cream")); //firts level arguments will be checked within second level
		Assert.assertTrue(reader.isInRule("desserts"));
		Assert.assertTrue(reader.isInRule("<Meat>"));
		
		

		
		//Test InCategoryFlagsCache
		CategoryReaderLucene.InCategoryFlagsCache cache = reader.new InCategoryFlagsCache();
		
		// The cache is an inner-class instance built from this reader, so it is used here while
		// the reader is still open.
		Assert.assertTrue(cache.isInRule("apple"));
		Assert.assertTrue(cache.isInRule("vegetable"));
		Assert.assertTrue(cache.isInRule("<Vegetable>"));
		Assert.assertTrue(cache.isInRule("<Meat>"));
		
		// These cases rest on the wildcard descriptor * *melon *, which matches a word ending in
		// melon with any words around it. The green-melon and melon-salad cases show that a hyphen
		// also acts as a word break.
		Assert.assertTrue(cache.isInRule("melon"));
		Assert.assertTrue(cache.isInRule("green melon"));
		Assert.assertTrue(cache.isInRule("watermelon"));
		Assert.assertTrue(cache.isInRule("juicy watermelon"));
		Assert.assertTrue(cache.isInRule("melon salad"));
		Assert.assertTrue(cache.isInRule("green melon salad"));
		Assert.assertTrue(cache.isInRule("green-melon salad"));
		Assert.assertTrue(cache.isInRule("green melon-salad"));
		
		// *melon needs the word to end in melon, so the trailing s stops the match.
		Assert.assertFalse(cache.isInRule("melons")); //word break
		

		
		
		// These match the * choice* * operand of Variety_: choice* covers choices, and the
		// trailing * covers words such as "of vegetables".
		Assert.assertTrue(cache.isInRule("healthy choice"));
		Assert.assertTrue(cache.isInRule("healthy food choices"));
		Assert.assertTrue(cache.isInRule("choice of vegetables"));

		
		// Each word inside the bracketed rules [meal & tasty] and [lunch + delicious] counts as a
		// rule term on its own.
		Assert.assertTrue(cache.isInRule("tasty"));
		Assert.assertTrue(cache.isInRule("meal"));
		Assert.assertTrue(cache.isInRule("lunch"));
		Assert.assertTrue(cache.isInRule("delicious"));
		
		
		
		reader.close();

	}


}
